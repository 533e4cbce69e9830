/*
 * Covers signing up through the registration form. A good form stores the user locally and opens
 * activation, and the same email sent twice is refused by the server. A recreated form keeps its
 * already-registered view and the stored user. Invalid fields are flagged, with nothing stored or
 * started. The register helpers fill every field with a fixed name and password, so only the
 * email, nickname and confirmation differ.
 */
package com.solrodor.walkingchallenge.app.account;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.solrodor.TestSupport;
import com.solrodor.model.User;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.MainActivity;
import com.solrodor.walkingchallenge.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import static com.solrodor.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Each test starts with no local user, which is the first start on which MainActivity
        // opens the registration form.
        TestSupport.resetApp();
    }

    /** Fills the registration form that MainActivity opens on a first start, and sends it. */
    private static Activity register(String email, String nick, String confirmation) {
        return register(TestSupport.follow(Robolectric.buildActivity(MainActivity.class).setup().get()), email, nick, confirmation);
    }

    /**
     * Fills a form already on screen, sends it, and returns the same activity so callers can check
     * its field errors and started activity.
     */
    private static Activity register(Activity a, String email, String nick, String confirmation) {
        type(a, R.id.email, email);
        type(a, R.id.firstname, "Ann");
        type(a, R.id.lastname, "Walker");
        type(a, R.id.nickname, nick);
        type(a, R.id.password, "secret1");
        type(a, R.id.confirmpassword, confirmation);
        TestSupport.click(a, R.id.register, "Save Error");
        return a;
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into the text null, so a failed assert shows it
        // instead of throwing.
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    @Test
    public void registerStoresUserAndOpensActivation() {
        // A random address, so each run registers an email the server has not seen before.
        String email = "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Activity form = register(email, "Annie", "secret1");
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        User local = new UserService(form).getCurrentUser();
        assertEquals(email, local.getEmail());
        assertEquals("Annie", local.getNickName());
        assertTrue(local.getId() > 0);

        // The server holds it now: the same email is refused there.
        form = register(email, "Annie", "secret1");
        // The second form, with the same email, ends in the server's error dialog and starts
        // nothing.
        assertEquals("Save Error: Email has already been taken", TestSupport.latestDialog());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void rotatedLaunchScreenKeepsItsLinkAndTheRegisteredUser() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The form is built from the intent MainActivity started, then recreated as on a rotation.
        ActivityController<AccountSettingsActivity> form =
                Robolectric.buildActivity(AccountSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        form.recreate();
        // The already-registered view is still shown after recreation.
        assertEquals(View.VISIBLE, form.get().findViewById(R.id.alreadyregistered).getVisibility());
        String email = "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        register(form.get(), email, "Annie", "secret1");
        form.recreate(); // back from activation to a screen the system had dropped
        assertEquals(email, new UserService(form.get()).getCurrentUser().getEmail());
        assertEquals(View.VISIBLE, form.get().findViewById(R.id.alreadyregistered).getVisibility());
    }

    @Test
    public void mistakesAreShownAndNothingIsSent() {
        // An empty nickname is caught on the form before anything is sent.
        Activity form = register("x@example.com", "", "secret1");
        assertEquals("Nickname is required", error(form, R.id.nickname));
        assertEquals("Save Error: Please complete required fields", TestSupport.latestDialog());
        // A malformed email is flagged on its own field.
        assertEquals("Invalid email address format", error(register("not-an-email", "Annie", "secret1"), R.id.email));
        form = register("x@example.com", "Annie", "secret2");
        // A confirmation that differs from the password is flagged on the confirmation field.
        assertEquals("Your passwords must match", error(form, R.id.confirmpassword));
        assertNull(shadowOf(form).getNextStartedActivity());
        // No user was stored by any of these forms, and the last one started nothing.
        assertNull(new UserService(form).getCurrentUser());
    }
}
