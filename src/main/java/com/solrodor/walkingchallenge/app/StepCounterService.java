package com.solrodor.walkingchallenge.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solrodor.services.sparkband.StepTrackerSteps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Turns the cumulative step counter sensor into per-period step counts. Each period spans at most
 * MAX_MS_PER_PERIOD, and closed periods wait in receivedSteps until a client extracts them.
 */
public class StepCounterService extends Service {
    /**
     * This is a local binder: clients in the same process get the service object itself.
     */
    public class StepBinder extends Binder {
        public StepCounterService getService() {
            return StepCounterService.this;
        }
    }

    protected static String TAG = StepCounterService.class.getSimpleName();

    /** staging area a maximum of 60 (1 min) secs */
    private static long MAX_MS_PER_PERIOD = 60 * 1000;
    /** for showing step counter in the notification area */
    private static int NOTIFICATION_ID = 5729;

    /* attributes, populated in onCreate() */
    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener listener;

    /** This is the object that receives interactions from clients. */
    private final IBinder binder = new StepBinder();

    // keep track of previous step count
    private int previousCount;
    private Date previousDate;

    private StepTrackerSteps staging;
    /**
     * Periods are ordered by start date. The TreeSet treats two periods with equal dates as
     * duplicates, so adding the second one has no effect.
     */
    private SortedSet<StepTrackerSteps> receivedSteps = new TreeSet<StepTrackerSteps>(new Comparator<StepTrackerSteps>() {
        @Override
        public int compare(StepTrackerSteps lhs, StepTrackerSteps rhs) {
            return lhs.date.compareTo(rhs.date);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // The first period opens at service creation with a count of zero.
        newStaging(new Date(), 0);

        // acquire the sensors service and register for updates
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sensorManager.registerListener(listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The sensor reports a running total, so only the difference between events is
                // staged. For example, a previous total of 1200 and a current total of 1215 add 15
                // steps.
                int currCount = (int) event.values[0];
                Date currDate = new Date();
                Log.i(TAG, "stepcount event, current: " + currCount + ", timestamp: " + new Date(getEventTimestampInMillis(event)));

                // ignore dummy events
                if (currCount == 0) { return; }

                // If this is the first event, we skip adding to the staging area, although
                // we always keep track of the count and date.
                if ((previousCount != 0) && (previousDate != null)) {
                    addSteps(currDate, currCount - previousCount);
                }
                previousCount = currCount;
                previousDate = currDate;
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensor, SensorManager.SENSOR_DELAY_UI);
    }


    /**
     * Returns the closed periods and empties the queue, so each period is handed out once. The
     * open staging period is not included. This method is synchronized with addSteps.
     */
    public synchronized List<StepTrackerSteps> extractLatestSteps() {
        // copy to a list
        List<StepTrackerSteps> ret = new ArrayList<StepTrackerSteps>(receivedSteps);
        receivedSteps.clear();
        return ret;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart");
        // turn this into a foreground process otherwise android may kill it
        startForeground(NOTIFICATION_ID, getCompatNotification());
        // START_STICKY asks the system to restart the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        sensorManager.unregisterListener(listener);
    }
    
    /**
     * Event timestamps are in nanoseconds. Uptime-based values are shifted by the gap to
     * System.nanoTime(): an event 2 s old gives currentTimeMillis() - 2000.
     */
    protected long getEventTimestampInMillis(SensorEvent event) {
        long ret = event.timestamp / 1000 / 1000;
        // if we have an older (pre 2010) date, then assume that this a uptime
        // in nanos instead of an epoch time.

        // this is 2010-01-01 in epoch nanoseconds
        if (event.timestamp < 1262304000000000000l) {
            // offset from the current uptime, then convert to milliseconds
            ret = System.currentTimeMillis() + (event.timestamp - System.nanoTime())/ (1000 * 1000);
        }

        return ret;
    }

    private Notification getCompatNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setColor(getResources().getColor(R.color.heka_primary_color))
                .setSmallIcon(R.drawable.steps_icon)
                .setContentTitle("Heka Walk Step Counter")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setTicker("Counting Steps")
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }



    /**
     * Adds steps to the staging area, flushing it once it spans more than MAX_MS_PER_PERIOD.
     */
    private synchronized void addSteps(Date date, int steps) {
        Log.v(TAG, "addSteps, date = " + date + ", count = " + steps);
        // have we exceeded the max MS/period?
        if (date.getTime() - staging.date.getTime() > MAX_MS_PER_PERIOD) {
            // we've exceeded, so flush the staging area
            staging.duration = (int) (previousDate.getTime() - staging.date.getTime()) / 1000;
            // previousDate still holds the last event of the closing period, because
            // onSensorChanged updates it only after this call. Example: a period starting at
            // 10:00:00 with its last event at 10:00:50 is flushed by an event at 10:01:05 (65000
            // ms > 60000), giving a duration of 50 s.
            Log.v(TAG, "flushing staging area, count = " + staging.count + ", duration = " + staging.duration);
            receivedSteps.add(staging);

            // we also need to create a new container with the new date
            newStaging(date, steps);
        } else {
            staging.count += steps;
        }
    }

    /**
     * The steps that triggered a flush open the new period. Its duration is set only when it is
     * flushed.
     */
    private void newStaging(Date date, int count) {
        staging = new StepTrackerSteps();
        staging.date = date;
        staging.count = count;
        staging.duration = 0;  // no duration at first
    }

}
