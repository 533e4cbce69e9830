/*
 * Exercises the activation screen against the REST server, each test starting from a reset app and
 * a user signed up without a code. The cases are a wrong code, and a first activation that clears
 * local steps and goes on to pairing. A second event attended from settings reloads steps from the
 * server and goes to the dashboard. The rest cover a local user lost before the reply, a recreated
 * screen, and a personal code request.
 */
package com.solrodor.walkingchallenge.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solrodor.TestSupport;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.User;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.PairActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static com.solrodor.TestSupport.click;
import static com.solrodor.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void activationPairsThenAttendingAnotherEventRefreshesSteps() {
        // Signed up with no code, so the account is not yet attending an event.
        TestSupport.signUp(context, null);
        StepsBlockService steps = new StepsBlockService(context);
        StepsBlock block = steps.findOrCreateStepsBlock(new Date());
        block.setCount(500);
        // A 500-step block for today is put on the server, and 70 more steps are boosted only
        // locally.
        TestSupport.run(steps, () -> steps.createStepsBlockOnServer(block));
        steps.addLocalStepboost(70);

        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        type(screen, R.id.activationcode, "NOPE");
        assertEquals("Activation Failed: Invalid activation code", click(screen, R.id.activate, "Activation Failed"));
        // A refused code leaves the user on this screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        type(screen, R.id.activationcode, "WALK2026");
        click(screen, R.id.activate, "Activation Failed");
        Intent pair = shadowOf(screen).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), pair.getComponent().getClassName());
        // A first activation asks pairing to reset the tracker.
        assertTrue(pair.getBooleanExtra("ResetTrackerOnPair", false));
        // Both the local block and the boost are cleared: 500 + 70 drops to 0.
        assertEquals(0L, (long) steps.countSteps(false));

        Activity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.attend).performClick();
        // Attending another event reopens the activation screen from settings.
        screen = TestSupport.follow(settings);
        type(screen, R.id.activationcode, "STRIDE27");
        click(screen, R.id.activate, "Activation Failed");
        // This second activation goes to the dashboard rather than to pairing.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Steps are refreshed from the server: the 500 uploaded earlier come back, without the 70
        // of local boost.
        assertEquals(500L, (long) steps.countSteps(true));
        settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        assertEquals("Currently attending Stride Together 2026-2027",
                ((TextView) settings.findViewById(R.id.attending)).getText().toString());
    }

    @Test
    public void activationWithTheLocalUserLostIsReportedAsFailed() {
        TestSupport.signUp(context, null);
        // Removes the local user, so the server accepts the code but the local update has no user
        // to change.
        new UserService(context).deleteAll();
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        type(screen, R.id.activationcode, "WALK2026");
        assertEquals("Activation Failed: User activation succeeded on server, but failed to update locally",
                click(screen, R.id.activate, "Activation Failed"));
    }

    @Test
    public void rotatedFirstActivationStillClearsStepsAndOpensPairing() {
        TestSupport.signUp(context, null);
        StepsBlockService steps = new StepsBlockService(context);
        steps.addLocalStepboost(70);
        // Recreated before typing, as after a turn of the device.
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().recreate().get();
        type(screen, R.id.activationcode, "WALK2026");
        click(screen, R.id.activate, "Activation Failed");
        assertEquals(PairActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The recreated screen still clears the 70 boosted steps.
        assertEquals(0L, (long) steps.countSteps(false));
    }

    @Test
    public void personalCodeRequestNamesTheUsersEmail() {
        User user = TestSupport.signUp(context, null);
        Activity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // The theme hides the button; its click listener still runs the request.
        assertEquals(View.GONE, screen.findViewById(R.id.requestCode).getVisibility());
        // The confirmation names the address the code goes to.
        assertEquals("Activation code requested: Check your email inbox for " + user.getEmail(),
                click(screen, R.id.requestCode, "Activation code requested"));
    }
}
