/*
 * Feeds raw byte chunks to a SparkBand as characteristic notifications and checks which battery
 * percentages reach its delegate. The notify helper joins its parts into one value, so a test can
 * split one frame over two notifications or put stray bytes and several frames into a single one.
 * Each percent passed to batteryPowerUpdated is appended to percents in order, so the list shows
 * exactly which replies were decoded.
 */
package com.solrodor.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.solrodor.services.sparkband.StepTrackerSteps;
import com.solrodor.stubband.StubBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SparkBandTest {
    private final List<Integer> percents = new ArrayList<>();
    private final SparkBand band = new SparkBand("ATS-1234", new StubBand("ATS-1234", "00:11:22:33:44:55").device,
            RuntimeEnvironment.getApplication());
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);

    /**
     * Joins the parts end to end: a 3-byte part and a 2-byte part give a 5-byte value, with the
     * second part copied from offset 3.
     */
    private void notify(byte[]... parts) {
        byte[] value = new byte[0];
        for (byte[] part : parts) {
            int at = value.length;
            value = Arrays.copyOf(value, at + part.length);
            System.arraycopy(part, 0, value, at, part.length);
        }
        notifier.setValue(value);
        // The gatt argument is null here; the test supplies only the characteristic and its value.
        band.onCharacteristicChanged(null, notifier);
    }

    @Test
    public void framesAreReassembledAndBadOnesSkipped() {
        band.setDelegate(new StepTrackerDelegate() {
            public void writeCompleted() {
            }

            public void realTimeStepsUpdated(StepTracker device, int steps, int calories, int distance) {
            }

            public void historyStepsProgress(StepTracker device, double progress, int totalSteps) {
            }

            public boolean historyStepsExtracted(StepTracker device, List<StepTrackerSteps> steps, Date latest) {
                return true;
            }

            public void batteryPowerUpdated(StepTracker device, int status, int percent) {
                percents.add(percent);
            }
        });
        byte[] reply = StubBand.frame(0xf1, 0x81, 1, 55);

        // The first three bytes alone report nothing, so the band must hold an incomplete frame
        // until the rest arrives.
        notify(Arrays.copyOfRange(reply, 0, 3));
        assertEquals(List.of(), percents);
        notify(Arrays.copyOfRange(reply, 3, reply.length));
        assertEquals(List.of(55), percents);

        // A stray byte followed by a whole reply leaves the list unchanged, so this reply is not
        // reported.
        notify(new byte[]{0x05}, reply);
        assertEquals(List.of(55), percents);

        // A frame built from other arguments, followed by a battery frame: only the second one
        // reports, with 56.
        notify(StubBand.frame(0xa0, 0x01, 7), StubBand.frame(0xf1, 0x81, 1, 56));
        assertEquals(List.of(55, 56), percents);
    }
}
