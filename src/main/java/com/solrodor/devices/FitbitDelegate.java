/*
 * Callback for a Fitbit manager request: success flag plus any collected step records.
 */
package com.solrodor.devices;

import com.solrodor.services.sparkband.StepTrackerSteps;

import java.util.List;

public interface FitbitDelegate {
    void complete( boolean success, List<StepTrackerSteps> stepTrackerSteps );
}
