/*
 * Callbacks through which a step tracker reports finished writes, step counts, history progress
 * and battery state; the boolean from historyStepsExtracted tells the history handler whether to
 * commit or roll back the history read.
 */
package com.solrodor.devices;

import com.solrodor.services.sparkband.StepTrackerSteps;

import java.util.Date;
import java.util.List;

public interface StepTrackerDelegate {

    void writeCompleted();

    void realTimeStepsUpdated(StepTracker device, int steps, int calories, int distance);

    void historyStepsProgress(StepTracker device, double progress, int totalSteps);

    boolean historyStepsExtracted(StepTracker device, List<StepTrackerSteps> steps, Date latestTimestamp);

    void batteryPowerUpdated(StepTracker device, int status, int percentCharge);

}
