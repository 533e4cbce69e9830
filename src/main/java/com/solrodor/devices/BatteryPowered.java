package com.solrodor.devices;

/**
 * A tracker that can report its battery level. The reading arrives through the tracker's
 * StepTrackerDelegate.batteryPowerUpdated.
 */
public interface BatteryPowered {
    void startReadBatteryStatus();
}
