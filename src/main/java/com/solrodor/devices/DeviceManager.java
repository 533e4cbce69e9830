/*
 * Singleton that turns the user's stored paired device into a connected ConnectedDevice.
 * connectIfNeeded stops any running scan and, if no device is active, first runs discoverActive.
 * discoverActive installs itself as DeviceCentral's delegate and finds the paired device by stored
 * MAC, by scanning, or among the trackers startScan reports directly. attemptToConnectToActive
 * then connects, checks again after a delay and, if still not connected, shows an approval dialog
 * or a progress dialog with a timeout before disconnecting and reconnecting. Results go back
 * through ConnectCallback and DiscoverCallback, and the timeout handlers and runners are kept in
 * fields so that success can cancel them.
 */
package com.solrodor.devices;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.Device;
import com.solrodor.services.device.DeviceService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;

public class DeviceManager implements DeviceCentralDelegate {

    private static final String TAG = DeviceManager.class.getSimpleName();
    /**
     * Counted from the verification check, not from the first connect: failure is declared about 4
     * + 10 = 14 seconds after the attempt starts.
     */
    public static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /**
     * Delay before checking whether the first connect took hold.
     */
    public static final int CONNECT_VERIFY_DELAY_MILLIS = 4000;
    /**
     * Counted from the start of a scan for a new-type band.
     */
    public static final int DISCOVER_TIMEOUT_MILLIS = 20000;
    /**
     * How long a failure message stays on the progress dialog before it is dismissed.
     */
    public static final int DELAY_MILLIS = 4000;
    /**
     * Recreated on every attempt, so only the latest timeout can be cancelled through these
     * fields.
     */
    private Handler connectHandler;
    private Handler discoverHandler;
    private Runnable connectRunner;
    private Runnable discoverRunner;
    private ConnectedDevice active = null;
    /**
     * Used by discoverActive; attemptToConnectToActive creates its own local pair instead.
     */
    private Dialogs.StepSyncDialog dialog = new Dialogs.StepSyncDialog();
    private Dialogs.Progress progress = new Dialogs.Progress();
    private static DeviceManager ourInstance = new DeviceManager();
    private BluetoothActivity context;


    /**
     * Like DeviceCentral.getInstance, every call replaces the activity used for dialogs and
     * threading.
     */
    public static synchronized DeviceManager getInstance( BluetoothActivity activity ) {
        ourInstance.setContext( activity );
        return ourInstance;
    }

    public void setActive( ConnectedDevice active ) {
        this.active = active;
    }

    public void setContext( BluetoothActivity context ) {
        this.context = context;
    }

    public ConnectedDevice getActive() {
        return active;
    }

    private DeviceManager() {
    }

    private DeviceCentral getCentral() {
        return DeviceCentral.getInstance( this.context );
    }


    /**
     *
     * See if an active connected device exists. If so, try to reconnect to the active sparkband device
     * If not, then attempt discover device in the background
     *
     * callback Callback for managing the connection
     */
    public void connectIfNeeded( final boolean withProgress, final ConnectCallback callback ) {
        Log.v( TAG, "connect if needed");
        // Stops any scan left over from an earlier attempt before a new discovery or connection
        // begins.
        getCentral().stopScan();

        if ( active == null ) {
            Log.v( TAG, "active is null, calling discoverActive" );
            discoverActive( new DiscoverCallback() {
                @Override
                public void discoverSuccess( ConnectedDevice device ) {
                    Log.v(TAG, "active discovered, attempting connect to " + device.getName());
                    attemptToConnectToActive( withProgress, callback );
                }

                @Override
                public void discoverFail( ConnectedDevice device ) {
                    Log.v(TAG, "active not rediscovered");
                    // false means a device is paired but was not found; true (below) means nothing
                    // is paired at all.
                    callback.connectFail( false );
                }

                @Override
                public void noDevicePaired() {
                    callback.connectFail( true );
                }
            } );
        } else {
            Log.v( TAG, "active is present, calling attemptToConnectToActive" );
            attemptToConnectToActive( withProgress, callback );
        }
    }

    private void attemptToConnectToActive( final boolean withProgress, final ConnectCallback callback ) {
        Log.v( TAG, "attempt to connect to active" );
        // When the device is already connected, success is reported on the caller's thread with no
        // dialog and no reconnect.
        if ( getCentral().isConnected( active ) ) {
            callback.connectSuccess( active );
            return;
        }

        context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // These locals shadow the fields of the same name, so this attempt's dialogs are
                // separate from discoverActive's.
                final Dialogs.StepSyncDialog dialog = new Dialogs.StepSyncDialog();
                final Dialogs.Progress progress = new Dialogs.Progress();
                // attempt to connect to device
                dialog.delegate = new Dialogs.DialogDelegate() {
                    @Override
                    public void onOk() {
                    }

                    // Cancelling the approval dialog drops the connection attempt and reports a
                    // plain failure.
                    @Override
                    public void onCancel() {
                        Log.v(TAG, "connect canceled");
                        active.disconnect();
                        callback.connectFail( false );
                    }
                };

                // Make sure that there isn't a preexisting connection if one exists.
                active.disconnect();
                // On success the handler cancels the pending timeout, if one was posted, and
                // closes whichever of this attempt's dialogs is showing.
                active.connect( new DeviceConnectionHandler() {
                    @Override
                    public void onComplete( ConnectedDevice device ) {
                        Log.i(TAG, "connect success");
                        if ( connectHandler != null ) connectHandler.removeCallbacks(connectRunner);
                        if ( dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                            dialog.dismiss();
                        }
                        if ( progress.getDialog() != null && progress.getDialog().isShowing()) {
                            progress.dismiss();
                        }
                        callback.connectSuccess( device );
                    }
                } );

                // We need to wait and confirm the connection did occur.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        if ( active != null && !(getCentral().isConnected(active) ) ) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG, "reconnect attempt");

                                    // Devices needing approval get the dialog and no timeout; the
                                    // user either connects or cancels.
                                    if ( active.connectRequiresApproval()) {
                                        dialog.show( context.getSupportFragmentManager(), "stepsyncs" );
                                    } else if ( active instanceof BLEDevice ) {
                                        progress.setProgressTitle("Connecting to bluetooth tracker " + active.getName() + "...");
                                        if ( withProgress ) {
                                            try {
                                                // Showing a dialog after the activity has saved its
                                                // state throws IllegalStateException; the attempt
                                                // then continues without the dialog.
                                                progress.show(context.getSupportFragmentManager(), "connectprogress");
                                            } catch ( IllegalStateException e ) {
                                                // nothing to do here
                                            }
                                        }
                                        // Posted CONNECT_TIMEOUT_MILLIS after this check;
                                        // onComplete removes it if the device connects first.
                                        connectHandler = new Handler();
                                        connectRunner = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.v(TAG, "connect timed out");
                                                getCentral().stopScan();
                                                // The failure text appears only if the progress
                                                // dialog is visible, which means withProgress was
                                                // true and the show succeeded. It stays DELAY_MILLIS
                                                // before dismissal.
                                                if ( progress.getDialog() != null && progress.getDialog().isShowing() ) {
                                                    String message = "Tracker did not connect!";
                                                    if ( ! context.isBluetoothEnabled() ) {
                                                        message += " Bluetooth is not enabled";
                                                    }
                                                    ((ProgressDialog) progress.getDialog()).setMessage(message);
                                                    connectHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress.dismiss();
                                                        }
                                                    }, DELAY_MILLIS);
                                                }
                                                // The fail callback runs whether or not the dialog
                                                // was shown.
                                                active.disconnect();
                                                callback.connectFail( false );
                                            }
                                        };
                                        connectHandler.postDelayed( connectRunner, CONNECT_TIMEOUT_MILLIS);
                                    }
                                    // Runs in every branch. For a BLEDevice, disconnect drops the
                                    // GATT, so reconnect opens a fresh one and reports to the
                                    // handler stored by connect above; for Fitbit, both calls do
                                    // nothing.
                                    active.disconnect();
                                    active.reconnect();
                                }
                            });
                        } else {
                            Log.v( TAG, "connected, no reconnect attempt needed" );
                        }
                    }
                }, CONNECT_VERIFY_DELAY_MILLIS );
            }
        } );

    }

    /**
     * Discover in the background the paired device for the step syncs.
     */
    private void discoverActive( final DiscoverCallback callback ) {
        // Ends in exactly one of discoverSuccess, discoverFail or noDevicePaired, unless a scan
        // finds nothing and no timeout or dialog was set up.
        Log.v(TAG, "discover paired device and make it active");

        context.runOnUiThread( new Runnable() {
            @Override
            public void run() {

                // see if we even have a paired device I can run with
                final Device paired = new DeviceService(context).getPairedDevice();
                if ( paired != null ) {
                    final String name = paired.getName();
                    Log.v(TAG, "paired device = " + name);
                    // Replaces any earlier delegate, so results from this point go only to this
                    // pairing search.
                    getCentral().setDelegate(new DeviceCentralDelegate() {

                        @Override
                        public void deviceFound(ConnectedDevice device) {
                            // A null device is how getDeviceByAddress reports a refused Bluetooth
                            // request or a bad MAC address.
                            if ( paired == null || device == null || device.getName() == null )  {
                                Log.wtf( TAG, "invalid device found" );
                                // The failure is reported here, so the discover timeout must not
                                // report it again.
                                if (discoverHandler != null)
                                    discoverHandler.removeCallbacks(discoverRunner);
                                getCentral().stopScan();
                                callback.discoverFail(null);
                                return;
                            }
                            Log.v( TAG, "device found = " + device.getName() + " paired = " + paired.getName() );
                            // Exact, case-sensitive name match; other devices are ignored, and
                            // only the timeout or the dialog's cancel ends a search that finds
                            // nothing.
                            if ( device.getName().equals(paired.getName()) ) {
                                Log.v(TAG, "discover success");
                                if (discoverHandler != null)
                                    discoverHandler.removeCallbacks(discoverRunner);
                                getCentral().stopScan();
                                // Set before the callback, because connectIfNeeded's success path
                                // connects to this field.
                                active = device;

                                if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                                    dialog.getDialog().dismiss();
                                }
                                if ( progress.getDialog() != null && progress.getDialog().isShowing() ) {
                                    Log.v( TAG, "removing progress dialog" );
                                    if ( progress.getDialog() != null ) {
                                        progress.getDialog().dismiss();
                                    }
                                } else {
                                    Log.v( TAG, "dialog is not valid " + progress.getDialog() );
                                }
                                callback.discoverSuccess(active);
                            }
                        }
                    });

                    // we have the MAC address stored against the device by prior
                    // experience, pair directly. This does not require a discovery
                    // process to find the device
                    if ( paired.getAddress() != null ) {
                        Log.v( TAG, "initiating direct connect with MAC address " + paired.getAddress() );
                        // The result comes back through the delegate above once Bluetooth is
                        // confirmed; this path shows no dialog and sets no timeout.
                        getCentral().getDeviceByAddress( name, paired.getAddress() );
                    } else {
                        // New-type bands are scanned for, with a progress dialog and a
                        // DISCOVER_TIMEOUT_MILLIS limit.
                        if (SparkBand.isNewSparkband(name)) {

                            progress.setProgressTitle( "Looking for tracker " + name + "..." );
                            // Kept in fields so a matching deviceFound can cancel it before it
                            // reports failure.
                            discoverHandler = new Handler();
                            discoverRunner = new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG, "discover paired device timed out");
                                    getCentral().stopScan();

                                    if ( progress.getDialog() != null && progress.getDialog().isShowing() ) {
                                        ((ProgressDialog) progress.getDialog()).setMessage( "Tracker not found !" );
                                        discoverHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if ( progress.getDialog() != null ) {
                                                    progress.getDialog().dismiss();
                                                }
                                            }
                                        }, DELAY_MILLIS);
                                    }
                                    // Reported even when no dialog is visible.
                                    callback.discoverFail( null );
                                }
                            };
                            discoverHandler.postDelayed( discoverRunner, DISCOVER_TIMEOUT_MILLIS);
                            Log.v( TAG, "Displaying progress dialog while scanning for new type sparkband" );
                            progress.show(context.getSupportFragmentManager(), "discoverprogress");
                        } else if ( PhoneStepTracker.isPhoneStepTracker( name ) || FitbitManager.isFitbit( name ) || JawboneManager.isJawbone( name )  || Garmin.is( name ) ) {
                            // Phone pedometer
                            // or expecting this to come synchronously
                            Log.v( TAG, "Expecting tracker to connect synchronously: " + name );
                        } else {
                            // Old-type bands get a dialog and no timeout; only cancel ends the
                            // scan without a match.
                            Log.v( TAG, "Looking for old type sparkband" );
                            dialog.delegate = new Dialogs.DialogDelegate() {
                                @Override
                                public void onOk() {
                                }

                                @Override
                                public void onCancel() {
                                    Log.v(TAG, "discover canceled");
                                    getCentral().stopScan();
                                    callback.discoverFail(null);
                                }
                            };
                            dialog.show(context.getSupportFragmentManager(), "stepsyncs");
                        }
                        // Deduplicated scan. If the paired name equals a directly reported
                        // tracker's name (for example "Fitbit" from Fitbit.getName), the match
                        // happens inside startScan's synchronous reports, and the stopScan in the
                        // delegate makes startScan skip the Bluetooth scan.
                        getCentral().startScan( true );
                    }
                } else {
                    Log.v(TAG, "discover: no device paired");
                    // No scan, dialog or timeout is started when nothing is paired.
                    callback.noDevicePaired();
                }
            }
        } );
    }

    /**
     * Makes any reported device the active one without comparing names, unlike the delegate that
     * discoverActive installs.
     */
    @Override
    public void deviceFound( ConnectedDevice active ) {
        Log.v( TAG, "deviceFound called " + active.getName() );
        this.active = active;
    }


    /**
     * connectFail(true) is used only when no device is paired; every other failure passes false.
     */
    public interface ConnectCallback {
        void connectSuccess( ConnectedDevice device );
        void connectFail( boolean noDevice );
    }

    /**
     * Each discoverFail call in this class passes null.
     */
    public interface DiscoverCallback {
        void discoverSuccess( ConnectedDevice device );
        void discoverFail( ConnectedDevice device );
        void noDevicePaired();
    }
}
