package com.solrodor.devices;

/**
 * Provide a callback to handle the device landed on
 */
public interface DeviceCentralDelegate {
    /**
     * Receives null when a lookup by address fails or bluetooth is refused.
     */
    void deviceFound( ConnectedDevice d );
}
