/*
 * Common contract for every tracker, Bluetooth LE or not: identity, signal strength, connection
 * control and whether connecting needs user approval.
 */
package com.solrodor.devices;

import java.util.Date;

public interface ConnectedDevice {
    int getProximity();
    String getName();
    String getAddress();
    Date getTimeLastSeen();
    void connect();
    void connect( DeviceConnectionHandler handler );
    void disconnect();
    void reconnect();
    boolean isConnected();
    boolean connectRequiresApproval();
}
