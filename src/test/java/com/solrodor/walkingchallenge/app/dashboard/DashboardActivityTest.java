package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.content.Context;

import com.solrodor.TestSupport;
import com.solrodor.model.ModelManager;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Test
    public void logoutForgetsTheAccount() throws Exception {
        TestSupport.resetApp();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.signUp(context, "WALK2026");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        new DeviceService(context).newPairedDevice("Band", "00:11:22:33:44:55");
        new StepsBlockService(context).addLocalStepboost(70);
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        assertEquals(1, cookies.getCookieStore().get(new URI("http://127.0.0.1:8080/")).size());

        dashboard.onOptionsItemSelected(TestSupport.menuItem(dashboard, R.id.action_logout));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertNull(new UserService(context).getCurrentUser());
        assertEquals(0, ModelManager.getInstance(context).getModel().getDeviceDao().countOf());
        assertEquals(0L, (long) new StepsBlockService(context).countSteps(false));
        assertTrue(cookies.getCookieStore().getCookies().isEmpty());
    }
}
