/*
 * Checks where MainActivity sends a user. A fresh install opens AccountSettingsActivity in
 * registration mode, titled "Register". Once a login has been recorded, it opens LoginActivity
 * instead.
 */
package com.solrodor.walkingchallenge.app;

import android.content.Intent;

import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void freshInstallOpensRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so an intent without the extra fails this assert.
        assertTrue(next.getBooleanExtra("IsRegistration", false));
        AccountSettingsActivity register = Robolectric.buildActivity(AccountSettingsActivity.class, next).setup().get();
        assertEquals("Register", register.getTitle().toString());
    }

    @Test
    public void afterARecordedLoginOpensLogin() {
        // Recording a login, with no sign-up, is enough to change the start screen.
        new UserService(RuntimeEnvironment.getApplication()).recordLogin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
