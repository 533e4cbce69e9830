package com.solrodor.devices;

/**
 * Called once a device has connected. Garmin's disconnect also answers through it, with null on
 * failure.
 */
public interface DeviceConnectionHandler {
    void onComplete( ConnectedDevice device );
}
