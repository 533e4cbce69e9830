/*
 * Adapts the Fitbit account, reached through FitbitManager, to the StepTracker and ConnectedDevice
 * contracts. Connecting means authenticating through the manager, and the device counts as
 * connected while that is in progress or once a credential exists. History reads go through the
 * manager's collectSteps and reach the StepTrackerDelegate in a single batch. There is no intraday
 * data, signal strength, address or last-seen time, and reset, buzzer, time sync and plain connect
 * do nothing.
 */
package com.solrodor.devices;

import com.solrodor.services.sparkband.StepTrackerSteps;

import java.util.Date;
import java.util.List;

public class Fitbit implements StepTracker, ConnectedDevice {

    /**
     * True from connect(handler) until authenticate's callback runs, whether it succeeds or not.
     */
    private boolean connecting;
    private StepTrackerDelegate delegate;

    @Override
    public void startReadPedometerHistory( Date earliestInterest ) {
        // Progress jumps from 0 to 1 before the request is sent. setDelegate must be called first,
        // since these two calls do not check for null.
        this.delegate.historyStepsProgress( this, 0.0, 0 );
        this.delegate.historyStepsProgress( this, 1.0, 0 );

        manager().collectSteps(earliestInterest, new FitbitDelegate() {
            @Override
            public void complete( boolean success, List<StepTrackerSteps> stepTrackerSteps ) {
                // On failure, or with no delegate, no steps are reported and no error is raised.
                if ( success && delegate != null ) {
                    delegate.historyStepsExtracted( Fitbit.this, stepTrackerSteps, null );
                }
            }
        });
    }

    @Override
    public void stopReadPedometer() {
        // nothing to do here
    }

    @Override
    public void synchronizeTime() {
        // nothing to do here
    }


    @Override
    public void reset() {
    }

    @Override
    public void buzzer( boolean on ) {
        // nothing to do here
    }

    @Override
    public boolean providesIntradaySteps() {
        return false;
    }

    @Override
    public void setDelegate( StepTrackerDelegate delegate ) {
        this.delegate = delegate;
    }

    @Override
    public int getProximity() {
        return 0;
    }

    @Override
    public String getName() {
        return "Fitbit";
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
    public void connect( final DeviceConnectionHandler handler ) {
        connecting = true;
        manager().authenticate( new FitbitDelegate() {
            public void complete( boolean success, List<StepTrackerSteps> stepTrackerStepsList ) {
                // The handler is called only on success; a failed sign-in just clears the flag,
                // with no callback.
                if ( success ) {
                    handler.onComplete( Fitbit.this );
                }
                connecting = false;
            }
        });
    }

    @Override
    public void connect() {
        // nothing to do here. You must call connect( handler ) above and get an active credential
    }

    @Override
    public void disconnect() {
        // nothing to disconnect
    }

    @Override
    public void reconnect() {
        // not supported for Fitbit
    }

    /**
     * The maker's sign-in and steps; Jawbone answers its own.
     */
    protected FitbitManager manager() {
        return FitbitManager.getInstance();
    }

    /**
     * Clearing is left entirely to the manager; this object keeps no credential itself.
     */
    public void forget() {
        manager().forget( );
    }

    @Override
    public boolean isConnected() {
        // During sign-in this is true even with no credential; afterwards it follows the
        // credential alone, e.g. a failed sign-in with no stored credential gives false.
        return connecting || manager().getCredential() != null;
    }

    @Override
    public boolean connectRequiresApproval() {
        return false;
    }
}
