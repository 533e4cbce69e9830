/*
 * Holds one tracker reading: its start date, its step count and its duration in seconds.
 */
package com.solrodor.services.sparkband;

import java.util.Date;

public class StepTrackerSteps {

    public Date date;
    public int count;
    public int duration;

}
