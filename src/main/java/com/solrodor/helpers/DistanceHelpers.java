package com.solrodor.helpers;

/**
 * Distance walked from a step count, with a fixed average stride: 2,000 steps make a mile and
 * 1,250 steps a kilometer.
 */
public class DistanceHelpers {

    private static final double STEPS_PER_MILE = 2000.0;
    private static final double STEPS_PER_KILOMETER = 1250.0;

    public static double stepsToMiles(int steps) {
        return steps / STEPS_PER_MILE;
    }

    public static double stepsToKilometers(int steps) {
        return steps / STEPS_PER_KILOMETER;
    }
}
