/*
 * Drives the personal tracker chooser under Robolectric for each kind of tracker and follows each
 * choice onto the dashboard. Phone steps come from a step counter sensor added to the shadow
 * sensor manager and a StepCounterService bound by hand. The Fitbit and Jawbone tests share one
 * routine. Garmin goes through a web page whose result is fed back to the chooser. Steps reach the
 * app from records posted to the REST endpoint, and the dashboard, sync, runClock and todaysSteps
 * helpers wait for them to show as today's steps.
 */
package com.solrodor.walkingchallenge.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodor.TestSupport;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.rest.RestModel;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.sparkband.StepTrackerSteps;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalTrackerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base URL of the REST server, read from the app's own string resource so posted records reach
     * the server the app talks to.
     */
    private final String endpoint = app.getString(R.string.rest_endpoint);

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset app, since the tests sign up and pair devices.
        TestSupport.resetApp();
    }

    @Test
    public void phoneCountsStepSensorPeriods() throws Exception {
        TestSupport.signUp(app, "WALK2026");
        PersonalTrackerActivity screen = Robolectric.buildActivity(PersonalTrackerActivity.class).setup().get();
        // With no step counter sensor yet, the phone choice is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.phoneIcon).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.phoneLabel).getVisibility());

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Registers a step counter sensor so the screen built below has one to offer.
        shadowOf(sensors).addSensor(sensor);
        ServiceController<StepCounterService> running = Robolectric.buildService(StepCounterService.class).create();
        StepCounterService service = running.get();
        ComponentName name = new ComponentName(app, StepCounterService.class);
        // Binding to StepCounterService now hands back this very service's binder, so the test can
        // read its private state through open.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        // A new screen is built here, because the first one was checked before the sensor existed.
        screen = Robolectric.buildActivity(PersonalTrackerActivity.class).setup().get();
        screen.findViewById(R.id.phoneLabel).performClick();
        DashboardActivity dashboard = dashboard(screen, "Phone", R.drawable.phone_icon);
        // Choosing the phone both starts the service and binds it exactly once.
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // The values are cumulative counter totals. The first is taken as a baseline and 1215 puts
        // 15 into the open period. 1300 comes after that period is backdated past a minute, so it
        // closes the 15 and opens a new period of 1300 - 1215 = 85, which is what the asserts
        // below expect.
        for (int total : new int[]{1200, 1215, 1300}) {
            if (total == 1300) {
                open(service).date.setTime(System.currentTimeMillis() - 61000); // a minute passes
            }
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{total}).build());
        }
        assertEquals(85, open(service).count);
        // Only the closed period has reached today's total; the open 85 is still staged.
        sync(dashboard, "15");
        running.destroy();
        // Destroying the service unregisters its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void fitbitTruesUpThenAddsDeltas() throws Exception {
        maker(R.id.fitbitLabel, "fitbit", "Fitbit", R.drawable.fitbit_logo);
    }

    @Test
    public void jawboneTruesUpThenAddsDeltas() throws Exception {
        maker(R.id.jawboneLabel, "jawbone", "Jawbone", R.drawable.jawbone_logo);
    }

    /**
     * Shared by the Fitbit and Jawbone tests. maker is the path segment of the server's record
     * endpoint, tracker the expected paired device name, and icon the drawable the dashboard
     * should show.
     */
    private void maker(int label, String maker, String tracker, int icon) throws Exception {
        PersonalTrackerActivity screen = Robolectric.buildActivity(PersonalTrackerActivity.class).setup().get();
        screen.findViewById(label).performClick(); // no user to sign in with: the sign-in fails
        // Lets the failed sign-in finish before checking that the screen stayed open and started
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        String email = TestSupport.signUp(app, "WALK2026").getEmail();
        // A local boost of 100 steps is in place before the first sync.
        new StepsBlockService(app).addLocalStepboost(100);
        String today = LocalDate.getToday().toString();
        String yesterday = LocalDate.getToday().before(1).toString();
        record(maker, email, today, 500);
        screen.findViewById(label).performClick();
        DashboardActivity dashboard = dashboard(screen, tracker, icon);
        // Worked example: the server reports 500 for today and 100 are boosted locally. So the
        // block for today is trued up to 400, and the screen shows 400 + 100 = 500.
        runClock(() -> "500".equals(todaysSteps(dashboard)));
        StepsBlockService blocks = new StepsBlockService(app);
        assertEquals(400, blocks.findOrCreateStepsBlock(new LocalDate(today).getDateValue()).getCount());

        // last synced yesterday: yesterday is read up to its end, today only the new steps
        Device paired = new DeviceService(app).getPairedDevice();
        // Stored straight through the DAO so the next sync starts from yesterday.
        paired.setLastSync(new LocalDate(yesterday).getDateValue());
        ModelManager.getInstance(app).getModel().getDeviceDao().update(paired);
        record(maker, email, yesterday, 300);
        record(maker, email, today, 650);
        // Today shows the new total of 650, and yesterday's 300 are stored as that day's own sum
        // rather than added to today.
        sync(dashboard, "650");
        assertEquals(300, (int) blocks.getStepSumsByDay().get(new LocalDate(yesterday)));
    }

    @Test
    public void garminLinksInItsPageAndCollectsServerBlocks() throws Exception {
        String email = TestSupport.signUp(app, "WALK2026").getEmail();
        PersonalTrackerActivity screen = Robolectric.buildActivity(PersonalTrackerActivity.class).setup().get();
        screen.findViewById(R.id.garminLabel).performClick();
        // The Garmin choice opens its link page for a result; the wait covers any background work
        // before it starts.
        TestSupport.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult link = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5729, link.requestCode);

        // turned while the page is up
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, link.intent).setup().recreate().get();
        WebView page = (WebView) web.findViewById(R.id.webView);
        assertEquals(endpoint + "/garmin/connect", shadowOf(page).getLastLoadedUrl());
        // Simulates the page navigating to the connected address, which the page's client answers
        // with a confirmation dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, endpoint + "/garmin/connected");
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Garmin: You are now connected", TestSupport.latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog closes the page; its result code is then handed back to the
        // chooser as the result of the request above.
        TestSupport.await(web::isFinishing);
        shadowOf(screen).receiveResult(link.intent, shadowOf(web).getResultCode(), null);
        DashboardActivity dashboard = dashboard(screen, "Garmin", R.drawable.garmin_logo_on_w);

        // Sync time after the dashboard's first sync, kept to compare with the time after the
        // server block is collected.
        Date lastSync = new DeviceService(app).getPairedDevice().getLastSync();
        // A server-side block starting now with 700 steps. Its start is written with RestModel's
        // Gson, the same serializer the app's REST model holds.
        post("/garmin/records", "{\"account\":\"" + email + "\",\"start\":"
                + RestModel.GSON.toJson(new Date()) + ",\"count\":700,\"duration\":600}");
        sync(dashboard, "700");
        // Collecting the block moved the paired device's last sync forward.
        assertTrue(new DeviceService(app).getPairedDevice().getLastSync().after(lastSync));
    }

    /** The tracker screen left for the dashboard with the tracker paired; the dashboard shows its icon. */
    private DashboardActivity dashboard(PersonalTrackerActivity screen, String tracker, int icon) {
        // Waits for the chooser to close before reading the activity it started.
        TestSupport.await(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tracker, new DeviceService(app).getPairedDevice().getName());
        // The dashboard is built from the started intent so it gets the same extras.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        ImageView image = (ImageView) dashboard.findViewById(R.id.trackerImage);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        runClock(() -> new DeviceService(app).getPairedDevice().getLastSync() != null); // its first sync
        return dashboard;
    }

    /** Taps the dashboard's top panel and runs the clock until today's page shows steps. */
    private void sync(DashboardActivity dashboard, String steps) {
        dashboard.findViewById(R.id.topPanel).performClick();
        runClock(() -> steps.equals(todaysSteps(dashboard)));
    }

    /**
     * Looks through the dashboard's fragments for the page whose date label reads Today's Steps
     * and returns its step count text. It returns null while no such page has a view, which keeps
     * runClock waiting.
     */
    private static String todaysSteps(DashboardActivity dashboard) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            if (v != null && v.findViewById(R.id.stepcount) != null
                    && "Today's Steps".contentEquals(((TextView) v.findViewById(R.id.date)).getText())) {
                return ((TextView) v.findViewById(R.id.stepcount)).getText().toString();
            }
        }
        return null;
    }

    private static void runClock(BooleanSupplier done) {
        // Allows fifteen seconds of real time at most. Each pass advances the main looper by 100
        // ms of scheduled time, then sleeps 10 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reads the service's private staging field by reflection; if that field is renamed, this
     * throws NoSuchFieldException.
     */
    private static StepTrackerSteps open(StepCounterService service) throws Exception {
        Field staging = StepCounterService.class.getDeclaredField("staging");
        staging.setAccessible(true);
        return (StepTrackerSteps) staging.get(service);
    }

    private void record(String maker, String email, String day, int steps) throws Exception {
        // Posts one day's step total for the account to the maker's record endpoint. The JSON is
        // built by plain concatenation with no escaping, so the values must hold no quotes.
        post("/" + maker + "/records", "{\"account\":\"" + email + "\",\"date\":\"" + day + "\",\"steps\":" + steps + "}");
    }

    private void post(String path, String json) throws Exception {
        // Any status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
