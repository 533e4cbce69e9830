/*
 * Tests PairActivity against StubBand advertisements. Scanning lists bands after a delay, leaves
 * out the weaker one and puts the stronger one first. Picking a band saves it, resets it when the
 * intent asks for that, and opens the dashboard later; the pairing also reaches the server, and
 * the local record takes the server's id. Further tests cover rotation, leaving the screen during
 * a reset, and a scan stopped while Bluetooth is being enabled.
 */
package com.solrodor.walkingchallenge.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.solrodor.TestSupport;
import com.solrodor.devices.DeviceCentral;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestUser;
import com.solrodor.services.device.DeviceService;
import com.solrodor.stubband.StubBand;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    /**
     * New DeviceCentral and DeviceManager instances per test keep scans and pairings from leaking
     * between tests.
     */
    @Before
    public void fresh() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void listsBandsAndPairsTheChosenOne() {
        User user = TestSupport.signUp(RuntimeEnvironment.getApplication(), "WALK2026");
        StubBand band = new StubBand("ATS-1234", "00:11:22:33:44:55");
        StubBand far = new StubBand("ATS-0001", "00:11:22:33:44:01");
        // As activation opens it.
        Intent afterActivation = new Intent(RuntimeEnvironment.getApplication(), PairActivity.class).putExtra("ResetTrackerOnPair", true);
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, afterActivation).setup().get();
        ShadowActivity screen = shadowOf(pair);

        // The numbers are the signal strengths the bands advertise with.
        band.advertise(-60);
        far.advertise(-80);
        ListView list = pair.findViewById(R.id.deviceList);
        // Nothing is listed right after advertising; entries appear only once looper time passes.
        assertEquals(0, list.getCount());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only one band appears: the one advertising at -80 is left out.
        assertEquals(1, list.getCount());
        assertEquals("ATS-1234", list.getItemAtPosition(0).toString());

        new StubBand("ATS-5678", "00:11:22:33:44:78").advertise(-50);
        SwipeRefreshLayout swipe = pair.findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(2, list.getCount());
        // The newer, stronger band at -50 is listed first, which moves ATS-1234 to position 1.
        assertEquals("ATS-1234", list.getItemAtPosition(1).toString());

        // The footer and the skip item both leave the screen without pairing anything.
        pair.findViewById(R.id.pairFooter).performClick();
        assertEquals(PersonalTrackerActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        pair.onOptionsItemSelected(new RoboMenuItem(R.id.action_skip));
        assertEquals(DashboardActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).performItemClick(1);
        shadowOf(getMainLooper()).idle();
        Device paired = new DeviceService(pair).getPairedDevice();
        assertEquals("ATS-1234", paired.getName());
        assertEquals("00:11:22:33:44:55", paired.getAddress());
        // One reset, because the intent asked for it.
        assertEquals(1, band.resets);
        // Nothing opens right away; the dashboard starts only after a delay, here covered by 10
        // seconds of looper time.
        assertEquals(null, screen.getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(DashboardActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertTrue(pair.isFinishing());

        // The server's view of the user, asked until the pairing has reached it.
        user.setPassword("secret1");
        RestUser rest = ModelManager.getInstance(pair).getRest().getRestUser();
        Device[] onServer = new Device[1];
        // Each check logs in again and reads the paired device, until the server reports one.
        TestSupport.await(() -> (onServer[0] = TestSupport.<RestUser.Wrapper>call(cb -> rest.login(new RestUser.Wrapper(user), cb)).user.getPairedDevice()) != null);
        assertEquals("ATS-1234 00:11:22:33:44:55", onServer[0].getName() + " " + onServer[0].getAddress());
        // The server's id is kept, so later syncs update that device instead of making another.
        TestSupport.await(() -> new DeviceService(pair).getPairedDevice().getId() == onServer[0].getId());
    }

    /** Opens the screen with intent, rotates it, lets the band be seen and picks it. */
    private static ActivityController<PairActivity> pairScreen(Intent intent, StubBand band) {
        ActivityController<PairActivity> screen = Robolectric.buildActivity(PairActivity.class, intent).setup();
        // Rotating before the band shows makes the new instance carry out the pairing with the
        // intent it was given.
        screen.recreate(); // a rotation
        band.advertise(-60);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf((ListView) screen.get().findViewById(R.id.deviceList)).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    @Test
    public void rotatedScreenKeepsTheCallersResetChoice() {
        TestSupport.signUp(RuntimeEnvironment.getApplication(), "WALK2026");
        StubBand band = new StubBand("ATS-1234", "00:11:22:33:44:55");
        // With no intent, ResetTrackerOnPair is never set.
        PairActivity pair = pairScreen(null, band).get();
        assertEquals(0, band.resets);
        // Without a reset, the dashboard starts after just one idle, with no delay to wait out.
        assertEquals(DashboardActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheBandResetsGoesNowhere() {
        TestSupport.signUp(RuntimeEnvironment.getApplication(), "WALK2026");
        StubBand band = new StubBand("ATS-1234", "00:11:22:33:44:55");
        ActivityController<PairActivity> screen = pairScreen(new Intent(RuntimeEnvironment.getApplication(),
                PairActivity.class).putExtra("ResetTrackerOnPair", true), band);
        assertEquals(1, band.resets);
        screen.pause().stop().destroy();
        // 70 seconds of looper time lets any delayed navigation fire; the destroyed screen still
        // starts nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void scanStoppedWhileTheUserIsAskedForBluetoothStaysStopped() {
        // No sign-up: this test covers only the scan and the Bluetooth prompt.
        StubBand band = new StubBand("ATS-1234", "00:11:22:33:44:55");
        PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
        DeviceCentral central = DeviceCentral.getInstance(pair);
        band.advertise(-60); // the screen's own scan has started
        central.stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, starting a scan asks the user to enable it through an activity for
        // result.
        central.startScan(true);
        ShadowActivity.IntentForResult ask = shadowOf(pair).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The scan is stopped while the prompt is still open.
        central.stopScan();
        shadowOf(adapter).setEnabled(true);
        shadowOf(pair).receiveResult(ask.intent, Activity.RESULT_OK, null);
        band.advertise(-60); // once the scan tasks have run
        // No LE scan callbacks remain, so the OK result did not restart the stopped scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
