/*
 * Drives the login and password-reset screens against the stub server. The first test signs up,
 * activates and records a login, then restarts and expects MainActivity to open login with the
 * email filled in. It then has a reset code emailed, rejects a wrong code, accepts the right one,
 * refuses the old password and logs in with the new one. The second test rotates the reset screen
 * while a code request is still pending.
 */
package com.solrodor.walkingchallenge.app;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.solrodor.TestSupport;
import com.solrodor.model.User;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Objects;

import static com.solrodor.TestSupport.click;
import static com.solrodor.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void loginAfterRestartAndPasswordReset() throws Exception {
        // Clears the singletons and session left by earlier tests before signing up.
        TestSupport.resetApp();
        Context context = RuntimeEnvironment.getApplication();
        User user = TestSupport.signUp(context, "WALK2026");
        new UserService(context).recordLogin();
        // A second reset acts as an app restart, so the prefilled email must come from stored
        // data, not from memory.
        TestSupport.resetApp();

        Activity login = TestSupport.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(user.getEmail(), ((EditText) login.findViewById(R.id.loginEmail)).getText().toString());
        login.findViewById(R.id.forgotPassword).performClick();
        Activity forgot = TestSupport.follow(login);
        type(forgot, R.id.resetemail, user.getEmail());
        assertEquals("Emailed Reset Code: Check your email inbox for the code",
                click(forgot, R.id.tokenbutton, "Emailed Reset Code"));
        // Prefixing "x" to the server's last emailed code makes it wrong on purpose.
        type(forgot, R.id.resetcode, "x" + TestSupport.server().lastCode());
        type(forgot, R.id.newpassword, "walk2027");
        type(forgot, R.id.newpasswordconfirmation, "walk2027");
        assertEquals("Password Reset Error: Reset code is invalid", click(forgot, R.id.resetbutton, "Password Reset Error"));
        type(forgot, R.id.resetcode, TestSupport.server().lastCode());
        assertEquals("Password Reset: Your password has been successfully reset",
                click(forgot, R.id.resetbutton, "Password Reset"));

        type(login, R.id.loginPassword, "secret1");
        assertEquals("Login Failed: Invalid email or password", click(login, R.id.loginButton, "Login Failed"));
        type(login, R.id.loginPassword, "walk2027");
        // The title only shapes click's wait condition; a successful login starts the dashboard,
        // which also ends the wait.
        click(login, R.id.loginButton, "Login Failed");
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Two logins: the one recorded after sign-up and this one. The failed attempt must not
        // count, or this would be three.
        assertEquals(2, new UserService(context).getNumLogins());
    }

    @Test
    public void resetCodeReplyAfterARotationIsLeftToTheNewScreen() throws Exception {
        TestSupport.resetApp();
        User user = TestSupport.signUp(RuntimeEnvironment.getApplication(), null);
        ActivityController<ForgotActivity> forgot = Robolectric.buildActivity(ForgotActivity.class).setup();
        type(forgot.get(), R.id.resetemail, user.getEmail());
        String before = TestSupport.server().lastCode();
        forgot.get().findViewById(R.id.tokenbutton).performClick();
        // Rotates right after the click, before the server's reply has been handled.
        forgot.recreate(); // before the reply
        // The changed last code shows the first request reached the server.
        TestSupport.await(() -> !Objects.equals(before, TestSupport.server().lastCode()));
        type(forgot.get(), R.id.resetemail, user.getEmail());
        assertEquals("Emailed Reset Code: Check your email inbox for the code",
                click(forgot.get(), R.id.tokenbutton, "Emailed Reset Code"));
    }
}
