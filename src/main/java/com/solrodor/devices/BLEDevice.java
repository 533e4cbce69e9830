/*
 * Base class for Bluetooth LE trackers. It is its own GATT callback, so the connection it opens
 * reports state changes back into this object. connect(handler) stores the handler, then
 * performConnect either opens a new GATT connection or asks the existing one to connect again.
 * disconnect closes and drops the GATT, so the next connect starts fresh. Once connected it starts
 * service discovery, and enableNotifications lets subclasses subscribe to a characteristic, while
 * equality and hashing use only the device name.
 */
package com.solrodor.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

/**
 * Base class for bluetooth devices
 */
public abstract class BLEDevice extends BluetoothGattCallback implements ConnectedDevice {

    private static final String TAG = BLEDevice.class.getSimpleName();
    /**
     * Descriptor that enableNotifications writes ENABLE_NOTIFICATION_VALUE to, given in the
     * Bluetooth base-UUID form.
     */
    protected static final UUID updateDescriptorUUID = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );
    /**
     * Null until the first connect and again after disconnect; DeviceCentral.isConnected treats
     * null as not connected without asking the Bluetooth manager.
     */
    protected BluetoothGatt btGatt;
    private final String name;
    private final BluetoothDevice btDevice;
    private final Context context;
    /**
     * Set once in the constructor and never updated here, so it holds the creation time, not the
     * latest sighting.
     */
    private final Date timeLastSeen;
    /**
     * Signal strength in dBm copied from the scan by DeviceCentral, 0 until then; getProximity
     * returns it as is.
     */
    public int rssi = 0;
    protected DeviceConnectionHandler deviceConnectionHandler = null;


    public BLEDevice(String name, BluetoothDevice btDevice, Context context) {
        this.name = name;
        this.btDevice = btDevice;
        this.context = context;
        this.timeLastSeen = new Date();
        Log.v(TAG, "Created BLE device with mac " + btDevice.getAddress() );
    }


    public BluetoothDevice getBluetoothDevice() {
        return btDevice;
    }

    @Override
    public int getProximity() {
        return rssi;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return btDevice.getAddress();
    }

    @Override
    public Date getTimeLastSeen() {
        return this.timeLastSeen;
    }



    /**
     * The handler stays in the protected field for subclasses to call. reconnect() reaches
     * performConnect through connect() without replacing it, so a reconnect reports to the same
     * handler.
     */
    @Override
    public void connect( DeviceConnectionHandler deviceConnectionHandler ) {
        this.deviceConnectionHandler = deviceConnectionHandler;
        this.connect();
    }

    @Override
    public void connect() {
        performConnect();
    }

    @Override
    public void reconnect() {
        this.connect();
    }

    /**
     * With no GATT yet, connectGatt with autoConnect false makes one direct attempt and registers
     * this object as the callback. Otherwise the existing GATT object is reused.
     */
    void performConnect() {
        if ( btGatt == null ) {
            btGatt = btDevice.connectGatt(context, false, this);
        } else {
            btGatt.connect();
        }
    }

    @Override
    public void disconnect() {
        if ( this.btGatt != null ) {
            try {
                this.btGatt.disconnect();
                this.btGatt.close();
            } catch ( NullPointerException e ) {
                // nothing to do here
            }
            // Dropping the reference makes the next performConnect open a new GATT rather than
            // call connect on a closed one.
            this.btGatt = null;
        }
    }


    /**
     * Check to see if we are connected
     * @return connection state
     */
    @Override
    public boolean isConnected() {
        // defaulting to not connected
        return false;
    }

    /**
     * Check to see if you need to connect by hand or not
     * @return  does connect require additional approval
     */
    @Override
    abstract public boolean connectRequiresApproval();

    /**
     * Discovery starts only on a transition to connected; other states are just logged, and
     * discovery results arrive later through onServicesDiscovered.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.v(TAG, "Old connection state: " + status + ", New connection state: " + newState );
        if ( newState == BluetoothProfile.STATE_CONNECTED ) {
            Log.i(TAG, "Connected to Gatt server, discovering services");
            gatt.discoverServices();
        }
    }

    /**
     * Takes two steps: setCharacteristicNotification turns on local delivery, and writing the
     * enable value to the descriptor asks the device to send. The descriptor write completes
     * asynchronously, through onDescriptorWrite.
     */
    protected void enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if ( gatt.setCharacteristicNotification(characteristic, true) ) {
            Log.v(TAG, "notifications enabled");
            characteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(updateDescriptorUUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            Log.v(TAG, "notifications enabling failed");
        }
    }


    @Override
    public String toString() {
        return name;
    }

    /**
     * Two devices are equal when their names match, whatever their MAC addresses; hashCode uses
     * the same name, so sets and maps stay consistent with equals.
     */
    @Override
    public boolean equals(Object obj) {
        if ( !( obj instanceof BLEDevice ) ) return false;
        return  ( ( BLEDevice ) obj ).name.equals( this.name );
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
}
