/*
 * Singleton that finds trackers and hands each one to a single DeviceCentralDelegate. startScan
 * first reports the trackers that need no radio scan, then, once the activity confirms Bluetooth
 * is on, starts an LE scan on a background thread. Each scan result must pass an RSSI threshold, a
 * name check and optional name deduplication before its advertised service UUIDs are parsed. A
 * match on the SparkBand service UUID is reported as a new SparkBand. getDeviceByAddress skips
 * scanning and builds a SparkBand straight from a stored MAC address.
 */
package com.solrodor.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.util.Log;

import com.solrodor.walkingchallenge.app.BluetoothActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DeviceCentral implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = DeviceCentral.class.getSimpleName();

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Created eagerly, so getInstance never needs to construct it; the context is only filled in
     * by getInstance.
     */
    private static DeviceCentral ourInstance = new DeviceCentral();

    private BluetoothActivity context;
    private DeviceCentralDelegate delegate = null;
    private final UUID scanForUUID = SparkBand.serviceUUID;
    /**
     * Names already reported since the last confirmed startScan; used only when deduplicate is
     * true.
     */
    private final Set<String> discoveredDeviceNames;
    private boolean deduplicate;
    private boolean stopRequested;
    /**
     * Minimum signal in dBm: a result at -70 is dropped, while one at -60 goes on to parsing.
     */
    public int RSSI_THRESHOLD = -67;

    /**
     * Every call replaces the context and re-initialises the step, Jawbone and Fitbit managers, so
     * the most recent caller's activity is the one used for Bluetooth checks and dialogs.
     */
    public static synchronized DeviceCentral getInstance( BluetoothActivity context ) {
        ourInstance.setContext( context );
        return ourInstance;
    }

    private DeviceCentral() {
        // Cleared on the main thread while the scan tasks add and read it on the background one.
        discoveredDeviceNames = Collections.synchronizedSet( new HashSet<String>() );
        deduplicate = true;
        stopRequested = false;
    }

    public void setContext( BluetoothActivity context ) {
        this.context = context;
        PhoneStepTracker.init( context );
        JawboneManager.init( context );
        FitbitManager.init( context );
    }

    public void setDelegate( DeviceCentralDelegate delegate ) {
        this.delegate = delegate;
    }

    public void startScan( final boolean deduplicate ) {
        Log.v( TAG, "startScan" );
        // Cleared first, so a stop from an earlier scan does not block this one.
        this.stopRequested = false;

        // These reports run synchronously on the caller's thread, before Bluetooth is checked. A
        // delegate may call stopScan from inside them.
        if ( delegate != null ) {
            if ( PhoneStepTracker.isAvailable( context) ) {
                delegate.deviceFound( PhoneStepTracker.getInstance() );
            }
            delegate.deviceFound( new Fitbit() );
            delegate.deviceFound( new Jawbone() );
            delegate.deviceFound( new Garmin( context ) );
        }

        // Catches a stopScan made by the delegate during the reports above, so no Bluetooth prompt
        // or scan follows a match already found.
        if ( ! stopRequested ) context.checkBluetoothEnabled( new BluetoothActivity.BluetoothActivityDelegate() {
            @Override
            public void complete( Boolean success, final BluetoothAdapter btAdapter ) {
                if ( !success ) {
                    Log.d( TAG, "bluetooth enable refused by user" );
                    return;
                }

                // Cleared only once Bluetooth is confirmed, so each successful start can report
                // every matching band once more.
                discoveredDeviceNames.clear();
                DeviceCentral.this.deduplicate = deduplicate;
                AsyncTask.execute( new Runnable() {
                    @Override
                    public void run() {
                        // Classic discovery competes with the LE scan for the radio, so it is
                        // cancelled first. This runs off the calling thread, so a stopScan made
                        // since (or while the user was asked) is honoured here, under its lock.
                        btAdapter.cancelDiscovery();
                        synchronized ( DeviceCentral.this ) {
                            if ( !stopRequested ) btAdapter.startLeScan( DeviceCentral.this );
                        }
                    }
                } );
            }
        } );

    }

    /**
     * Holds the same lock as the scan-start block, so either the flag is set before startLeScan is
     * checked, or stopLeScan runs after the scan has begun.
     */
    public synchronized void stopScan() {
        Log.v( TAG, "stopScan" );
        this.stopRequested = true;
        if ( context.isBluetoothEnabled() ) {
            context.getBluetoothAdapter().stopLeScan( this );
        }
    }

    /**
     * A BLE device counts as connected only if it has a GATT and the system Bluetooth manager
     * reports the GATT profile as connected. Any other tracker answers through its own
     * isConnected.
     */
    public boolean isConnected( ConnectedDevice d ) {

        if ( d instanceof BLEDevice ) {
            // make sure that we've got an gatt
            if ( ( ( BLEDevice ) d ).btGatt == null ) {
                return false;
            } else {
                int state = context.getBluetoothManager().getConnectionState(((BLEDevice) d).getBluetoothDevice(), BluetoothGatt.GATT);
                // is it actually connected?
                return state == BluetoothProfile.STATE_CONNECTED;
            }
        } else {
            return d.isConnected();
        }
    }

    /**
     * Reports exactly one result to the delegate: a SparkBand for the MAC address, or null if
     * Bluetooth was refused or the address is malformed.
     */
    public void getDeviceByAddress( final String name, final String address ) {
        context.checkBluetoothEnabled( new BluetoothActivity.BluetoothActivityDelegate() {
            @Override
            public void complete( Boolean success, BluetoothAdapter btAdapter ) {
                if ( !success ) {
                    Log.d( TAG, "bluetooth enable refused by user" );
                    // Failure is signalled as deviceFound(null), so the delegate in place must
                    // accept null.
                    delegate.deviceFound( null );
                    return;
                }

                try {
                    BluetoothDevice dev = btAdapter.getRemoteDevice( address );
                    delegate.deviceFound( new SparkBand( name, dev, context ) );
                } catch ( IllegalArgumentException e ) {
                    Log.e( TAG, "illegal mac address", e );
                    delegate.deviceFound( null );
                }

            }
        } );
    }

    @Override
    public void onLeScan( final BluetoothDevice device, final int rssi, final byte[] scanRecord ) {
        // Ignore devices whose signal is too weak, i.e. that are too far away.
        if ( rssi < RSSI_THRESHOLD )
            return;
        // AsyncTask.execute uses the serial executor, so results are handled one at a time in
        // arrival order, off the scan callback thread.
        AsyncTask.execute( new Runnable() {
            @Override
            public void run() {
                String name = device.getName();
                // Devices that advertise no name are skipped, since names drive both deduplication
                // and pairing.
                if ( name == null ) return;
                // With deduplicate false, a band is reported again on every advertisement it
                // sends.
                if ( discoveredDeviceNames.contains( name ) && deduplicate ) return;
                for ( UUID t : parseUuids( scanRecord ) ) {
                    if ( delegate == null ) continue;
                    if ( t.equals( scanForUUID ) ) {
                        SparkBand sparkband = new SparkBand( name, device, context );
                        sparkband.rssi = rssi;
                        // The name is recorded before the delegate runs, so later results for the
                        // same band are filtered even while the delegate is still working.
                        discoveredDeviceNames.add( name );
                        delegate.deviceFound( sparkband );
                    }
                }
            }
        });
    }

    /**
     * Walks the advertisement's length-type-data fields and collects the 16-bit and 128-bit
     * service UUIDs. For example, bytes 03 03 AA FE give length 3, type 3 and dataLength 2, and so
     * one 16-bit UUID.
     */
    private List<UUID> parseUuids( byte[] adv) {
        List<UUID> uuids = new ArrayList<UUID>();
        ByteBuffer buffer = ByteBuffer.wrap(adv).order( ByteOrder.LITTLE_ENDIAN );
        // A length byte of zero marks the end of the meaningful data (trailing padding). A length
        // longer than what remains stops parsing instead of reading past the buffer.
        while ( buffer.remaining() > 2 ) {
            int length = buffer.get() & 0xFF;
            if ( length == 0 ) break;
            if ( length > buffer.remaining() ) break;
            byte type = buffer.get();
            int dataLength = length - 1;
            int end = buffer.position() + dataLength;
            switch ( type ) {
                case 0x02 :// Partial list of 16-bit UUIDs
                case 0x03 : {// Complete list of 16-bit UUIDs
                    while ( dataLength >= 2 ) {
                        // 16-bit UUIDs are expanded into the base UUID. Little-endian bytes AA FE
                        // read as short 0xFEAA, which formats as
                        // 0000feaa-0000-1000-8000-00805f9b34fb, since %x treats a negative short
                        // as unsigned.
                        uuids.add( UUID.fromString( String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() ) ) );
                        dataLength -= 2;
                    }
                    break;
                }

                case 0x06 :// Partial list of 128-bit UUIDs
                case 0x07 : {// Complete list of 128-bit UUIDs
                    while ( dataLength >= 16 ) {
                        // The advertisement stores the 128 bits little-endian, so the first eight
                        // bytes are the low half and the next eight the high half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add( new UUID( msb, lsb ) );
                        dataLength -= 16;
                    }
                    break;
                }

                default: {
                    break;
                }
            }
            // Jumping to the field's end skips unknown types and any leftover bytes, for example
            // the odd byte in a 3-byte 16-bit list.
            buffer.position( end );
        }

        return uuids;
    }

}
