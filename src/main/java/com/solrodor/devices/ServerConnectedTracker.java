package com.solrodor.devices;

import android.app.Activity;
import android.util.Log;

import java.util.Date;

/**
 * A tracker whose maker's cloud feeds the app's server, so the phone holds no link of its own:
 * it counts as connected, and its steps are read from the server. Linking happens in a web page
 * opened for a result; the host activity hands the result back through
 * callPendingConnectionHandler.
 */
public abstract class ServerConnectedTracker implements ConnectedDevice, StepTracker {

    private static final String TAG = ServerConnectedTracker.class.getSimpleName();

    protected final Activity activity;
    protected StepTrackerDelegate delegate;
    /**
     * Set by connect while the link page is open; run once when its result comes back.
     */
    protected DeviceConnectionHandler pendingConnectionHandler = null;

    public ServerConnectedTracker( Activity activity ) {
        this.activity = activity;
    }

    /**
     * Runs the handler that connect left pending, once; without one it does nothing.
     */
    public void callPendingConnectionHandler() {
        DeviceConnectionHandler handler = pendingConnectionHandler;
        pendingConnectionHandler = null;
        if ( handler == null ) {
            Log.w( TAG, "no pending connection handler for " + getName() );
            return;
        }
        handler.onComplete( this );
    }

    @Override
    public int getProximity() {
        return 0;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public Date getTimeLastSeen() {
        return null;
    }

    @Override
    public void connect() {
        // nothing to do here. The link lives on the server; connect( handler ) makes it
    }

    @Override
    public void disconnect() {
        // nothing to disconnect on the phone
    }

    @Override
    public void reconnect() {
        // nothing to do here
    }

    /**
     * The link lives on the server, so there is never a phone-side connection to wait for.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean connectRequiresApproval() {
        return false;
    }

    @Override
    public void synchronizeTime() {
        // nothing to do here
    }

    @Override
    public void reset() {
        // nothing to do here
    }

    @Override
    public void buzzer( boolean enableBuzzer ) {
        // nothing to do here
    }

    @Override
    public boolean providesIntradaySteps() {
        return true;
    }

    @Override
    public void stopReadPedometer() {
        // nothing to do here
    }

    @Override
    public void setDelegate( StepTrackerDelegate delegate ) {
        this.delegate = delegate;
    }
}
