package com.solrodor.devices;

/**
 * Account-based tracker with no radio link, like Fitbit, signed in and read through
 * JawboneManager.
 */
public class Jawbone extends Fitbit {

    @Override
    protected FitbitManager manager() {
        return JawboneManager.getInstance();
    }

    @Override
    public String getName() {
        return "Jawbone";
    }
}
