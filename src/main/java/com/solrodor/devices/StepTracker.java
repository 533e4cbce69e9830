/*
 * Commands a step-counting band accepts; its replies are reported through the StepTrackerDelegate
 * passed to setDelegate.
 */
package com.solrodor.devices;

import java.util.Date;

public interface StepTracker {

    void synchronizeTime();

    void reset();

    void buzzer(boolean enableBuzzer);

    boolean providesIntradaySteps();

    void stopReadPedometer();

    void startReadPedometerHistory(Date startDate);

    void setDelegate(StepTrackerDelegate delegate);
}
