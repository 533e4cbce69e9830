package com.solrodor.walkingchallenge.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that talk to trackers. checkBluetoothEnabled asks the user to turn
 * Bluetooth on when it is off, and answers once the user has decided.
 */
public class BluetoothActivity extends AppCompatActivity {

    private static final String TAG = BluetoothActivity.class.getSimpleName();

    private static final int REQUEST_ENABLE_BT = 1;

    public interface BluetoothActivityDelegate {
        void complete( Boolean success, BluetoothAdapter btAdapter );
    }

    /**
     * Checks made while the user is being asked wait here, so the request is shown only once.
     */
    private final List<BluetoothActivityDelegate> pendingDelegates = new ArrayList<BluetoothActivityDelegate>();

    /**
     * Answers at once when Bluetooth is on or the phone has none; otherwise asks the user and
     * answers from onActivityResult.
     */
    public void checkBluetoothEnabled( BluetoothActivityDelegate delegate ) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if ( adapter == null ) {
            Log.w( TAG, "no bluetooth adapter on this device" );
            delegate.complete( false, null );
            return;
        }
        if ( adapter.isEnabled() ) {
            delegate.complete( true, adapter );
            return;
        }

        pendingDelegates.add( delegate );
        if ( pendingDelegates.size() > 1 ) {
            // already asking the user
            return;
        }
        Log.v( TAG, "asking the user to enable bluetooth" );
        try {
            startActivityForResult( new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE ), REQUEST_ENABLE_BT );
        } catch ( ActivityNotFoundException e ) {
            Log.e( TAG, "bluetooth enable request not available", e );
            completePending( false );
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = getBluetoothManager();
        return manager == null ? null : manager.getAdapter();
    }

    public BluetoothManager getBluetoothManager() {
        return ( BluetoothManager ) getSystemService( Context.BLUETOOTH_SERVICE );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if ( requestCode == REQUEST_ENABLE_BT ) {
            Log.v( TAG, "bluetooth enable request answered, resultCode: " + resultCode );
            completePending( resultCode == RESULT_OK );
        }
    }

    private void completePending( boolean success ) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        List<BluetoothActivityDelegate> delegates = new ArrayList<BluetoothActivityDelegate>( pendingDelegates );
        pendingDelegates.clear();
        for ( BluetoothActivityDelegate d : delegates ) {
            d.complete( success, adapter );
        }
    }
}
