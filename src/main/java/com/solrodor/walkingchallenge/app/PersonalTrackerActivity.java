/*
 * Shows the personal tracker screen and, when the result for the Garmin connect request arrives,
 * resumes the pending connection of the device being paired.
 */
package com.solrodor.walkingchallenge.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.Garmin;
import com.solrodor.devices.ServerConnectedTracker;

public class PersonalTrackerActivity extends BluetoothActivity {

    protected static String TAG = PersonalTrackerActivity.class.getSimpleName();

    /**
     * The device whose connection waits on the activity result. When it is null or not a
     * ServerConnectedTracker, the result is ignored.
     */
    public ConnectedDevice pairingDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_tracker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Called onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Only the request code is checked. Any result code or data for this request resumes the
        // pending connection.
        if (requestCode == Garmin.CONNECT_REQUEST_CODE && pairingDevice != null && pairingDevice instanceof ServerConnectedTracker) {
            Log.v(TAG, "Calling callPendingConnectHandler() device: " + pairingDevice.getName());
            ((ServerConnectedTracker) pairingDevice).callPendingConnectionHandler();
        }
    }

}
