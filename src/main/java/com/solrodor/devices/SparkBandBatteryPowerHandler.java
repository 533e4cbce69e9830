/*
 * Turns a battery reply into a delegate callback: id 0x81 with at least two payload bytes yields a
 * status from the first byte and a charge percentage from the second, and anything else is logged
 * as invalid.
 */
package com.solrodor.devices;

import android.util.Log;

import com.solrodor.helpers.ByteHelpers;

public class SparkBandBatteryPowerHandler implements SparkBandHandler {

    protected static String TAG = SparkBandBatteryPowerHandler.class.getSimpleName();

    public void handle(SparkBand band, byte id, byte[] payload) {
        if (id == (byte)0x81 && payload.length > 1) {
            int status    = ByteHelpers.makeInt(payload[0]);
            int percentCharge = ByteHelpers.makeInt(payload[1]);
            if (band.getDelegate() != null)
                band.getDelegate().batteryPowerUpdated(band, status, percentCharge);
            Log.i(TAG, "Updated battery power status " + status + ", percentcharge " + percentCharge);
        } else {
            Log.e(TAG, "Invalid battery power frame");
        }
    }
}
