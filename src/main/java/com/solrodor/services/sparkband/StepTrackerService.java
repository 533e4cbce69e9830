/*
 * Drives the active step tracker for a Bluetooth activity. Each public command looks up the active
 * band, registers this service as its delegate and starts a history read, battery read, clock
 * sync, pedometer stop or reset; with no band it reports "No tracker connected" to its own
 * delegate. Results come back through the StepTrackerDelegate callbacks, which write battery data
 * and step history into the paired Device and StepsBlock rows, push the device to the server and
 * report progress and completion. History is stored one of three ways: trackers with intraday
 * blocks save each block, others add only steps beyond what is stored once they have synced
 * before, and a first sync writes a true-up for today.
 */
package com.solrodor.services.sparkband;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.devices.BatteryPowered;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.StepTracker;
import com.solrodor.devices.StepTrackerDelegate;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.StepsBlock;
import com.solrodor.services.AbstractService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StepTrackerService extends AbstractService implements StepTrackerDelegate {

    /**
     * Kept as BluetoothActivity and passed to DeviceManager to find the active band.
     */
    private BluetoothActivity context;
    private DeviceService deviceService;
    private StepsBlockService stepService;
    private static final String TAG = StepTrackerService.class.getSimpleName();

    public StepTrackerService(BluetoothActivity context) {
        super(context);
        this.context = context;
        stepService = new StepsBlockService(context);
        deviceService = new DeviceService(context);
    }

    public StepTracker getActiveBand() {
        // A null active device comes back as null, while a non-null device that is not a
        // StepTracker makes the cast throw ClassCastException.
        return (StepTracker) DeviceManager.getInstance(this.context).getActive();
    }

    public void extractStepHistory() {

        Log.v(TAG, "extractStepHistory");
        final StepTracker tracker = getActiveBand();
        Device device = deviceService.getPairedDevice();

        // A paired device is needed as well as a band, because the history start point comes from
        // its lastSync.
        if (tracker == null || device == null) {
            noband();
        }
        else {

            tracker.setDelegate(this);
            Date lastSync = device.getLastSync();

            // A device that has never synced reads history from now on.
            if (lastSync == null) {
                lastSync = new Date();
            }

            Log.d(TAG, "startReadPedometerHistory, fromDate = "+lastSync);
            // The data arrives later through historyStepsProgress and historyStepsExtracted.
            tracker.startReadPedometerHistory(lastSync);
        }
    }


    public void extractBatteryStatus() {
        Log.v(TAG, "extract battery status");
        final StepTracker tracker = getActiveBand();
        // Only trackers that implement BatteryPowered can report battery status; any other tracker
        // is handled as if no band were connected.
        if ((tracker == null) || !(tracker instanceof BatteryPowered)) {
            noband();
        }
        else {
            tracker.setDelegate(this);
            ((BatteryPowered) tracker).startReadBatteryStatus();
        }
    }

    public void synchronizeTime() {
        Log.v(TAG, "synchronize time");
        final StepTracker tracker = getActiveBand();
        if (tracker == null) {
            noband();
        }
        else {
            tracker.setDelegate(this);
            tracker.synchronizeTime();
        }
    }


    public void stopRealtimePedometer() {
        Log.v(TAG, "stop realtime pedometer");
        final StepTracker tracker = getActiveBand();
        if (tracker == null) {
            noband();
        }
        else {
            tracker.setDelegate(this);
            tracker.stopReadPedometer();
        }
    }

    public void resetBand() {
        Log.v(TAG, "reset band");
        final StepTracker tracker = getActiveBand();
        if (tracker == null) {
            noband();
        }
        else {
            tracker.setDelegate(this);
            tracker.reset();
            // Success is reported right after the reset is requested, without waiting for any
            // reply from the band.
            success();
        }
    }

    private void success() {
        if (delegate != null) {
            delegate.serviceFinished(this);
        }
    }

    private void noband() {
        Log.e(TAG, "no band connected");
        if (delegate != null) {
            delegate.serviceFailed(this, "No tracker connected");
        }
    }

    @Override
    public void batteryPowerUpdated(StepTracker stepTracker, int status, int percent) {
        Log.v(TAG, "battery power updated");
        Device paired = deviceService.getPairedDevice();
        if (paired != null) {
            paired.setBatteryPercent(percent);
            paired.setLastBatteryUpdate(new Date());
            try {
                getModel().getDeviceDao().update(paired);
                if (delegate != null) {
                    delegate.serviceFinished(this);
                }
                Log.v(TAG, "battery power updated in db");
                deviceService.updateDeviceOnServer(paired);
            }
            catch(SQLException exc) {
                Log.e(TAG, "unable to update paired device in db", exc);
            }
        }
        else {
            Log.wtf(TAG, "battery power update received but no device paired");
        }

    }

    @Override
    public void realTimeStepsUpdated(StepTracker stepTracker, int steps, int calories, int distance) {
        Log.v(TAG, "real time steps updated");
    }

    @Override
    public void historyStepsProgress(StepTracker stepTracker, double progress, int totalSteps) {
        Log.v(TAG, "history steps progress");
        if (delegate != null) {
            // Progress is taken as a fraction and sent as a truncated percent, for example 0.456
            // becomes 45.
            delegate.serviceProgress(this, (int)(progress*100));
        }

    }

    @Override
    public boolean historyStepsExtracted(StepTracker stepTracker, List<StepTrackerSteps> trackerSteps, Date latestTimestamp) {
        Log.v(TAG, "history steps extracted");
        boolean success = true;
        Device paired = deviceService.getPairedDevice();
        if (paired != null) {
            if (trackerSteps != null && trackerSteps.size() != 0) {
                HekaModel model = getModel();
                SQLiteDatabase db = model.getWritableDatabase();
                // All block writes and the lastSync update share one transaction, so a failure
                // rolls every one of them back.
                db.beginTransaction();

                Date lastSync = null;
                if (stepTracker.providesIntradaySteps()) {

                    StepTrackerSteps lastTS = null;
                    Iterator<StepTrackerSteps> trackerStepsIt = trackerSteps.iterator();
                    // The loop stops at the first failed save; lastTS then points to that block,
                    // but it is not used since success is false.
                    while (success && trackerStepsIt.hasNext()) {
                        StepTrackerSteps ts = trackerStepsIt.next();
                        try {
                            persistStepsBlock(ts.date, ts.count, ts.duration, false);
                        } catch (SQLException exc) {
                            Log.wtf(TAG, "stepsblock could not be saved", exc);
                            success = false;
                        }
                        lastTS = ts;
                    }

                    if (success && lastTS != null) {
                        // The sync point is the end of the last block in the list, from its start
                        // plus its duration in seconds; a block at 10:00 lasting 900 seconds gives
                        // 10:15.
                        lastSync = new Date(lastTS.date.getTime() + (lastTS.duration * 1000));
                        paired.setLastSync(lastSync);
                        try {
                            model.getDeviceDao().update(paired);
                            deviceService.updateDeviceOnServer(paired);
                        } catch (SQLException exc) {
                            Log.wtf(TAG, "lastSync attribute could not be updated on paired device", exc);
                            success = false;
                        }

                    }
                } else if (paired.getLastSync() != null) {
                    Log.v(TAG, "tracker has been synced before, calculating the delta");
                    for (StepTrackerSteps ts : trackerSteps) {
                        Log.v(TAG, "block, date = " + ts.date + ", count = " + ts.count + ", duration = " + ts.duration);
                        Date end;

                        // Today's total is compared with steps stored up to now, an earlier day's
                        // with steps stored up to the end of that day.
                        if (DateHelpers.isToday(ts.date)) {
                            Log.v(TAG, "block was for today");
                            end = new Date();
                        } else {
                            Log.v(TAG, "block was for previous day, date = " + ts.date);
                            end = DateHelpers.endOfDay(ts.date);
                        }

                        try {
                            // For example, a tracker total of 5200 with 4800 already stored gives
                            // a delta of 400; a delta of zero or less stores nothing.
                            int delta = ts.count - stepService.countStepsForDayUpTo(end, true);
                            Log.v(TAG, "calulated delta = " + delta + ", start = " + ts.date + ", count = " + ts.count);

                            if (delta > 0) {
                                StepsBlock lastBlock = stepService.findMostRecentStepsBlockFor(ts.date);
                                int duration = 0;
                                if (lastBlock != null) {
                                    // The new block spans from the start of the day's most recent
                                    // block to the end point, in seconds; 14:00 to 14:30 gives
                                    // 1800, and abs keeps it non-negative.
                                    duration = (int) ((end.getTime() - lastBlock.getStart().getTime()) / 1000);
                                }

                                Log.v(TAG, "calculated duration = " + duration);
                                persistStepsBlock(end, delta, Math.abs(duration), false);
                                // lastSync moves forward only when new steps were actually stored.
                                lastSync = end;
                            }
                        } catch (SQLException exc) {
                            Log.wtf(TAG, "lastSync attribute could not be updated on paired device", exc);
                            success = false;
                            break;
                        }
                    }
                } else {
                    // On a first sync only today's entry is used; totals for earlier days are
                    // ignored.
                    Log.v(TAG, "tracker was never synced, initializing with true-up data");

                    for (StepTrackerSteps ts : trackerSteps) {
                        if (DateHelpers.isToday(ts.date)) {
                            try {

                                Date start = DateHelpers.startOfDay(ts.date, 0);
                                // The start-of-day block is first forced to 0, since override
                                // skips the zero-count check, and then the day's stored steps are
                                // counted. The difference from the tracker total goes into that
                                // same block; a total of 6000 with 2500 present stores 3500.
                                persistStepsBlock(start, 0, 0, true);
                                Date now = new Date();
                                int stepsForDay = stepService.countStepsForDayUpTo(now, false);
                                Log.v(TAG, "steps already present = " + stepsForDay + ", steps from tracker = " + ts.count);
                                persistStepsBlock(start, ts.count - stepsForDay, 0, false);
                                lastSync = now;
                            } catch (SQLException exc) {
                                Log.wtf(TAG, "true-up stepsblock could not be saved", exc);
                                success = false;
                                break;
                            }
                        }
                    }
                }

                // Shared final step: the lastSync chosen by whichever branch ran is saved locally
                // and sent to the server.
                if (success && lastSync != null) {
                    paired.setLastSync(lastSync);
                    try {
                        model.getDeviceDao().update(paired);
                        deviceService.updateDeviceOnServer(paired);
                    } catch (SQLException exc) {
                        Log.wtf(TAG, "lastSync attribute could not be updated on paired device", exc);
                        success = false;
                    }

                }

                if (success) {
                    db.setTransactionSuccessful();
                }
                // If success was never set, endTransaction discards every block written above.
                db.endTransaction();
            }
            else {
                // With no history, lastSync becomes latestTimestamp when given. Otherwise it
                // becomes now, but only if the device has never synced, so an existing sync point
                // is kept.
                Log.v(TAG, "history steps extracted 0 steps");
                if (paired.getLastSync() == null) {
                    paired.setLastSync((latestTimestamp==null ? new Date() : latestTimestamp));
                }
                else if (latestTimestamp != null) {
                    paired.setLastSync(latestTimestamp);
                }

                try {
                    getModel().getDeviceDao().update(paired);
                    deviceService.updateDeviceOnServer(paired);
                }
                catch(SQLException exc) {
                    Log.wtf(TAG, "lastSync attribute could not be updated on paired device", exc);
                }
            }

            // Reports finished whether or not the writes succeeded; only the return value shows
            // failure.
            if (delegate != null) {
                delegate.serviceFinished(this);
            }

        }
        else {
            Log.wtf(TAG, "no device paired");
            if (delegate != null) {
                delegate.serviceFinished(this);
            }
        }

        return success;
    }

    /**
     * A zero count is skipped unless override is set. Otherwise the block at that start time is
     * found or created and its count and duration are replaced rather than added to. SQLException
     * reaches the caller so the surrounding transaction can be marked as failed.
     */
    private void persistStepsBlock(Date start, int count, int duration, boolean override) throws SQLException {
        Log.v(TAG, "persistStepsBlock start = "+start+", count= "+count+", duration = "+duration);

        if (!override && count == 0) {
            Log.v(TAG, "count is 0, skipping persist");
        }
        else {
            StepsBlock step = stepService.findOrCreateStepsBlock(start);
            step.setCount(count);
            step.setDuration(duration);
            step.setId(0);

            getModel().getStepsBlockDao().update(step);
        }
    }

    @Override
    public void writeCompleted() {
        // Only logs; nothing waits on this.
        Log.v(TAG, "write completed");
    }
}
