/*
 * Tests the dashboard against a StubBand and the REST server, with a user signed up and activated
 * before each test. pairedBand creates the band and pairs a device with the same name and address,
 * synced to the server. The tests then record steps or set flags on the band, build the dashboard
 * and advance the main looper's clock. The checks cover step blocks stored locally and on the
 * server, battery rereads, the find-tracker buzz, a missing or silent tracker, and logout.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.solrodor.TestSupport;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.rest.RestStepsBlock;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.stubband.StubBand;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.PairActivity;
import com.solrodor.walkingchallenge.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Before
    public void fresh() throws Exception {
        TestSupport.resetApp();
        TestSupport.signUp(RuntimeEnvironment.getApplication(), "WALK2026");
    }

    /**
     * The app's ModelManager, for direct DAO and REST access.
     */
    private static ModelManager app() {
        return ModelManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private StubBand pairedBand() {
        StubBand band = new StubBand("ATS-1234", "00:11:22:33:44:55");
        // A paired device with the same name and address as the stub band, also registered on the
        // server.
        new DeviceService(RuntimeEnvironment.getApplication()).newPairedDevice("ATS-1234", "00:11:22:33:44:55");
        new DeviceService(RuntimeEnvironment.getApplication()).syncPairedDeviceWithServer();
        return band;
    }

    private Device paired() {
        return new DeviceService(RuntimeEnvironment.getApplication()).getPairedDevice();
    }

    private List<StepsBlock> localBlocks() {
        try {
            List<StepsBlock> blocks = app().getModel().getStepsBlockDao().queryForAll();
            // Sorted by start so indexes follow recording order.
            blocks.sort(Comparator.comparing(StepsBlock::getStart));
            return blocks;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's clock run on until done holds. */
    private static void until(BooleanSupplier done) {
        // Each poll advances the main looper one second of scheduled time before checking.
        TestSupport.await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return done.getAsBoolean();
        });
    }

    private static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    @Test
    public void syncStoresCommitsAndUploadsWhatTheBandRecorded() {
        StubBand band = pairedBand();
        long now = System.currentTimeMillis();
        // Three recordings 15, 10 and 5 minutes ago, of 100, 200 and 300 steps.
        band.record(new Date(now - 900000), 100);
        band.record(new Date(now - 600000), 200);
        band.record(new Date(now - 300000), 300);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Five seconds of scheduled time let the dashboard's first sync run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(1, band.times.size());
        // The band's times list has a single entry within a minute of now.
        assertTrue(Math.abs(band.times.get(0).getTime() - now) < 60000);
        List<StepsBlock> blocks = localBlocks();
        assertEquals(List.of(100, 200, 300), blocks.stream().map(StepsBlock::getCount).collect(Collectors.toList()));
        for (int i = 0; i < 3; i++) {
            // Each block lasts 300 seconds and starts 300000 ms after the one before: the same
            // five minutes in two units.
            assertEquals(300, blocks.get(i).getDuration());
            assertEquals(blocks.get(0).getStart().getTime() + i * 300000L, blocks.get(i).getStart().getTime());
        }
        // Server answers to earlier device updates write back their own copy; the newest lands last.
        long firstSync = blocks.get(2).getStart().getTime() + 300000;
        TestSupport.await(() -> paired().getLastSync().getTime() == firstSync);
        assertTrue(text(dashboard, R.id.syncMessage).startsWith("Last steps synced "));
        RestStepsBlock rest = app().getRest().getRestStepsBlock();
        // Waits until the server lists all three blocks.
        TestSupport.await(() -> TestSupport.<RestStepsBlock.StepsBlockList>call(rest::get).getStepsBlocks().size() == 3);

        // The band dropped what was committed: only the block recorded since comes over.
        Date since = new Date(now / 1000 * 1000);
        // Flags the stub as holding fresh data for the next read.
        band.newData = true;
        band.record(since, 50);
        // Tapping the top panel starts another sync.
        dashboard.findViewById(R.id.topPanel).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        blocks = localBlocks();
        // The three earlier blocks plus the new one make 4 in all, none duplicated.
        assertEquals(4, blocks.size());
        assertEquals(since, blocks.get(3).getStart());
        assertEquals(50, blocks.get(3).getCount());
        TestSupport.await(() -> paired().getLastSync().getTime() == since.getTime() + 300000);
        TestSupport.await(() -> TestSupport.<RestStepsBlock.StepsBlockList>call(rest::get).getStepsBlocks().size() == 4);
        // Every local block ends with an id above zero, and the local and server id sets then
        // match.
        TestSupport.await(() -> localBlocks().stream().allMatch(b -> b.getId() > 0));
        assertEquals(localBlocks().stream().map(StepsBlock::getId).collect(Collectors.toSet()),
                TestSupport.<RestStepsBlock.StepsBlockList>call(rest::get).getStepsBlocks().stream().map(StepsBlock::getId).collect(Collectors.toSet()));
    }

    @Test
    public void anOldBatteryReadingIsReadAgain() throws Exception {
        // The stub band will report 80 percent.
        pairedBand().percent = 80;
        Device device = paired();
        device.setBatteryPercent(50);
        // The stored reading of 50 percent is six minutes (360000 ms) old.
        device.setLastBatteryUpdate(new Date(System.currentTimeMillis() - 360000));
        app().getModel().getDeviceDao().update(device);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The stored value shows first.
        assertEquals("50%", text(dashboard, R.id.batteryLabel));

        // The old reading is replaced by the band's 80 percent.
        until(() -> text(dashboard, R.id.batteryLabel).equals("80%"));
    }

    @Test
    public void findMyTrackerBuzzesTheBand() {
        StubBand band = pairedBand();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        // Selecting find my tracker sends the band one buzz with the value true.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.action_find_my_tracker));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(true), band.buzzer);
    }

    @Test
    public void aMissingOrSilentTrackerIsReported() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // With no device paired, the dashboard offers pairing at once.
        assertEquals("There is no tracker paired: Pair Tracker ?", TestSupport.latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting the dialog opens pairing.
        assertEquals(PairActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Now a band is paired that does not answer.
        pairedBand().answering = false;
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After four seconds of scheduled time, the dashboard is trying to connect.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting to bluetooth tracker ATS-1234...", shadowOf(connecting).getTitle().toString());
        // Ten more seconds and the connection attempt is given up; both the progress dialog and
        // the sync message report it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Tracker did not connect!", shadowOf(connecting).getMessage().toString());
        assertEquals("Tracker did not connect", text(dashboard, R.id.syncMessage));
    }

    @Test
    public void logoutForgetsTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A paired device and boosted steps, for logout to clear.
        new DeviceService(context).newPairedDevice("Band", "00:11:22:33:44:55");
        new StepsBlockService(context).addLocalStepboost(70);
        // The default cookie handler holds one cookie for the server from signing up.
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        assertEquals(1, cookies.getCookieStore().get(new URI("http://127.0.0.1:8080/")).size());

        // Logging out starts the login screen and clears the user, devices, local steps and
        // cookies.
        dashboard.onOptionsItemSelected(TestSupport.menuItem(dashboard, R.id.action_logout));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertNull(new UserService(context).getCurrentUser());
        assertEquals(0, ModelManager.getInstance(context).getModel().getDeviceDao().countOf());
        assertEquals(0L, (long) new StepsBlockService(context).countSteps(false));
        assertTrue(cookies.getCookieStore().getCookies().isEmpty());
    }
}
