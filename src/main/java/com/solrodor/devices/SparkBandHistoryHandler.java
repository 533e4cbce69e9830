/*
 * Assembles the band's step history from a sequence of reply frames and hands it to the delegate.
 * One instance keeps state across calls. A start frame (id 0x81) sets the block count, a starting
 * time and a fresh list, and data frames (0x82) or new data frames (0x84) each add one entry and
 * report progress. The end frame (0x83) passes the list on and commits or rolls back the read on
 * the band, depending on the delegate's answer. An empty-history reply (0x80) reports full
 * progress and an empty list at once.
 */
package com.solrodor.devices;

import android.util.Log;

import com.solrodor.helpers.ByteHelpers;
import com.solrodor.services.sparkband.StepTrackerSteps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SparkBandHistoryHandler implements SparkBandHandler {

    protected static String TAG = SparkBandHistoryHandler.class.getSimpleName();

    private SparkBand band = null;
    private Date timestamp = null;
    /**
     * Zero means no history read is open: data frames are refused until a start frame sets it, and
     * the end frame clears it.
     */
    private int totalBlocks = 0;
    private int cumulativeSteps = 0;
    private List<StepTrackerSteps> stepsArray = null;

    public void handle(SparkBand band, byte id, byte[] payload) {
        // Stored on every call, so the private methods and the delegate lookup use the band that
        // sent this frame.
        this.band = band;
        switch(id) {
            case (byte)0x80: emptyHistory(); break;
            case (byte)0x81: historyStartFrame(payload); break;
            case (byte)0x82: historyDataFrame(payload); break;
            case (byte)0x83: historyEndFrame(); break;
            case (byte)0x84: historyNewDataFrame(payload); break;
            default:
                Log.i(TAG, "Unrecognized id in history response " + ByteHelpers.stringByte(id));
                break;
        }
    }

    private void emptyHistory() {
        StepTrackerDelegate delegate = getSparkBandDelegate();
        if (delegate != null) {
            // Progress jumps from 0 straight to 1.0 so listeners see a finished read, followed by
            // an empty list.
            delegate.historyStepsProgress(band, 0, 0);
            delegate.historyStepsProgress(band, 1.0, 0);
            delegate.historyStepsExtracted(band, new ArrayList<StepTrackerSteps>(), null);
        }
        Log.i(TAG, "Empty step history");
    }

    private void historyStartFrame(byte[] payload) {
        Log.v(TAG, "historyStartFrame");
        if (payload.length > 8) {
            int year    = ByteHelpers.makeInt(payload[0], payload[1]);
            int count   = ByteHelpers.makeInt(payload[7], payload[8]);
            int month   = ByteHelpers.makeInt(payload[2]);
            int day     = ByteHelpers.makeInt(payload[3]);
            int hours   = ByteHelpers.makeInt(payload[4]);
            int minutes = ByteHelpers.makeInt(payload[5]);
            int seconds = ByteHelpers.makeInt(payload[6]);

            // The start time comes from the phone clock, stepping back five minutes per block: a
            // count of 12 puts the start 3600 seconds before now.
            Calendar calendar = Calendar.getInstance();
            int startOffsetSeconds = count * 300; // 5 min in seconds per block
            calendar.add(Calendar.SECOND, -startOffsetSeconds);

            timestamp = calendar.getTime();
            totalBlocks = count;
            stepsArray = new ArrayList<StepTrackerSteps>(count);
            cumulativeSteps = 0;

            StepTrackerDelegate delegate = getSparkBandDelegate();
            if (delegate != null)
                delegate.historyStepsProgress(band, 0, 0);

            Log.i(TAG, "Start of step history " + timestamp + ", block count " + totalBlocks);
        } else {
            Log.e(TAG, "Malformed historyStartFrame received");
        }
    }

    private void historyDataFrame(byte[] payload) {
        Log.v(TAG, "historyDataFrame");
        // This also keeps the progress division below from dividing by zero; a start frame with
        // count 0 leaves every later data frame refused.
        if (totalBlocks == 0) {
            Log.e(TAG, "Received history data frame before history start frame");
            return;
        }
        if (payload.length >= 10) {
            int index = ByteHelpers.makeInt(payload[0], payload[1]);
            int steps = ByteHelpers.makeInt(payload[2], payload[3]);
            int distance = ByteHelpers.makeInt(payload[4], payload[5]);
            int calories = ByteHelpers.makeInt(payload[6], payload[7]);
            int duration = ByteHelpers.makeInt(payload[8], payload[9]);

            if (timestamp != null) {
                StepTrackerSteps stepsData = new StepTrackerSteps();
                stepsData.date = timestamp;
                stepsData.count = steps;
                // Each block gets a fixed five-minute length, and the running timestamp then moves
                // on by the same step, so entries are spaced 5 minutes apart from the start time.
                stepsData.duration = 300; // 5 min in seconds
                stepsArray.add(stepsData);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(timestamp);
                calendar.add(Calendar.MINUTE, 5);
                timestamp = calendar.getTime();
            }

            cumulativeSteps += steps;
            StepTrackerDelegate delegate = getSparkBandDelegate();
            if (delegate != null)
                delegate.historyStepsProgress(band, ((double)index / totalBlocks), cumulativeSteps);

            Log.i(TAG, "Step history data " + timestamp + ", step count " + steps + ", block " + index + "/" + totalBlocks + ", cumulative " + cumulativeSteps);
        } else {
            Log.e(TAG, "Malformed historyDataFrame received");
        }
    }

    private void historyEndFrame() {
        Log.v(TAG, "historyEndFrame");
        StepTrackerDelegate delegate = getSparkBandDelegate();
        if (delegate != null) {
            // The delegate's boolean decides whether the band is told to commit (true) or roll
            // back (false) the history read; with no delegate, neither is sent.
            if (delegate.historyStepsExtracted(band, stepsArray, null))
                band.commitReadPedometerHistory();
            else
                band.rollbackReadPedometerHistory();
        }

        // The list itself is kept here; the next start frame replaces it.
        totalBlocks = 0;
        cumulativeSteps = 0;
    }

    private void historyNewDataFrame(byte[] payload) {
        Log.v(TAG, "historyNewDataFrame");
        if (totalBlocks == 0) {
            Log.e(TAG, "Received history new data frame before history start frame");
            return;
        }
        if (payload.length >= 16) {
            int index = ByteHelpers.makeInt(payload[0], payload[1]);
            // Each entry in these frames carries its own time, as seconds since the epoch.
            long unixTS = ByteHelpers.makeInt(payload[2], payload[3], payload[4], payload[5]);

            long offsetTS = -(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            Calendar calendar = Calendar.getInstance();
            // The local zone offset is subtracted and a fixed 28800000 ms added: at UTC+2,
            // offsetTS is -7200000, so the result is unixTS*1000 + 21600000.
            long fixedUnixTS = unixTS * 1000 + offsetTS + 28800000;
            calendar.setTimeInMillis(fixedUnixTS);
            // This local shadows the field, so the running timestamp used by older data frames
            // stays as it was.
            Date timestamp = calendar.getTime();

            Log.v(TAG, "epoch: " + unixTS + ", offset: " + offsetTS + ", adjusted:" + fixedUnixTS + ", timestamp: " + timestamp);

            int steps = ByteHelpers.makeInt(payload[6], payload[7]);
            // Duration is read from the frame (bytes 14 and 15), unlike the fixed 300 seconds used
            // for older data frames.
            int duration = ByteHelpers.makeInt(payload[14], payload[15]);
            StepTrackerSteps stepsData = new StepTrackerSteps();

            stepsData.date = timestamp;
            stepsData.count = steps;
            stepsData.duration = duration;
            stepsArray.add(stepsData);

            cumulativeSteps += steps;

            StepTrackerDelegate delegate = getSparkBandDelegate();
            if (delegate != null)
                delegate.historyStepsProgress(band, ((double)index / totalBlocks), cumulativeSteps);

            Log.i(TAG, "Step history new data " + timestamp + ", step count " + steps + ", block " + index + "/" + totalBlocks + ", cumulative " + cumulativeSteps);
        } else {
            Log.e(TAG, "Malformed historyNewDataFrame received");
        }
    }

    private StepTrackerDelegate getSparkBandDelegate() {
        return band.getDelegate();
    }
}
