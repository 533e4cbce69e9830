/*
 * Walks the account settings screen through four steps. It shows the signed-up user, rejects a
 * save with an empty first name, makes a good save that survives a fresh login, and opens the two
 * legal pages from bundled assets.
 */
package com.solrodor.walkingchallenge.app.account;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.TestSupport;
import com.solrodor.model.User;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solrodor.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEditsAndSavesTheStoredUser() throws Exception {
        // The reset is done here rather than in a setup method, as this is the class's only test.
        TestSupport.resetApp();
        Context context = RuntimeEnvironment.getApplication();
        User user = TestSupport.signUp(context, "WALK2026");
        Activity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        assertEquals(user.getEmail(), text(settings, R.id.email));
        assertEquals(user.getNickName(), text(settings, R.id.nickname));
        // A new account has no steps, so both counts are zero.
        assertEquals("Steps Uploaded: 0 of 0", text(settings, R.id.stepsuploaded));
        assertEquals("Version 3.7.0 build 2017101001", text(settings, R.id.version));

        MenuItem edit = TestSupport.menuItem(settings, R.id.action_edit);
        assertEquals("Edit", edit.getTitle().toString());
        // Selecting the item switches the form into editing and retitles it Save.
        settings.onOptionsItemSelected(edit);
        assertEquals("Save", edit.getTitle().toString());
        type(settings, R.id.firstname, "");
        settings.onOptionsItemSelected(edit);
        shadowOf(Looper.getMainLooper()).idle();
        // Validation keeps the form in edit mode and leaves the stored first name as it was at
        // sign-up.
        assertEquals("First Name is required", ((EditText) settings.findViewById(R.id.firstname)).getError().toString());
        assertEquals("Save", edit.getTitle().toString());
        assertEquals("Test", new UserService(context).getCurrentUser().getFirstName());

        type(settings, R.id.firstname, "Test");
        type(settings, R.id.nickname, "Strider");
        settings.onOptionsItemSelected(edit);
        // The save finishes asynchronously; the title returns to Edit once it is done.
        TestSupport.await(() -> edit.getTitle().toString().equals("Edit"));
        UserService users = new UserService(context);
        assertEquals("Strider", users.getCurrentUser().getNickName());
        // Logging in again stores the server's copy locally.
        TestSupport.run(users, () -> users.login(user.getEmail(), "secret1"));
        assertEquals("Strider", users.getCurrentUser().getNickName());

        // Each pair is a link id and the asset file it should load in the web view.
        for (Object[] page : new Object[][]{{R.id.terms, "termsofuse.htm"}, {R.id.policy, "privacypolicy.htm"}}) {
            settings.findViewById((Integer) page[0]).performClick();
            Activity web = TestSupport.follow(settings);
            assertEquals("file:///android_asset/" + page[1],
                    shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            // Opening the asset proves the file is bundled; a missing file throws.
            context.getAssets().open((String) page[1]).close();
        }
    }
}
