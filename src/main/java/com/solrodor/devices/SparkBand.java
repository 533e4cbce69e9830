/*
 * Drives a Bluetooth LE step-tracking band over one GATT service. Commands are framed and written
 * to a write characteristic, and replies arrive as notifications on a second characteristic.
 * Services must be discovered before any command goes out, because transmit only logs until the
 * write characteristic has been found. Notifications are then enabled, and a successful descriptor
 * write completes the connection. Outgoing payloads are packed to 7 bits by SparkProtocol inside a
 * header, length and checksum frame, and incoming fragments collect in a shared buffer until whole
 * frames can be cut out, decoded and routed by header to the history or battery handler, which
 * report to the delegate.
 */
package com.solrodor.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.solrodor.helpers.ByteHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SparkBand extends BLEDevice implements StepTracker, BatteryPowered {

    private static final String TAG = SparkBand.class.getSimpleName();

    /**
     * UUID of the band's service; the write and notify characteristics below are taken only from a
     * service with this UUID.
     */
    public static final UUID serviceUUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID writerCharUUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID notifyCharUUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");


    /**
     * Frame headers, one per message family; every value here is 0x80 or above, which the receive
     * path relies on when it rejects a buffer whose first byte has bit 7 clear.
     */
    private enum HeaderEnum {
        HEART_RATE(0x80),
        PEDOMETER_REAL_TIME(0x81),
        NAP(0x82),
        ANTI_LOST(0x83),
        ALARM(0x84),
        CALL_REMINDER(0x85),
        HISTORY(0x90),
        PERSONAL_INFO(0xb0),
        CONNECTION_INFO(0xe0),
        DEVICE_INFO(0xf0),
        BATTERY_POWER(0xf1),
        FIRMWARE_UPDATE(0xf2),
        LOGGING(0xf3),
        TEST_ITEMS(0xf4);

        private final byte value;

        private HeaderEnum(int value) {
            // The cast turns values of 0x80 and above into negative Java bytes, e.g. 0xb0 becomes
            // -80; frame bytes and map keys both use these signed values, so lookups still match.
            this.value = (byte)value;
        }

        public byte getValue() {
            return this.value;
        }

        public String getHexValue() {
            return ByteHelpers.stringByte(getValue());
        }

        @Override
        public String toString() {
            return super.toString() + "(" + getHexValue() + ")";
        }

        /**
         * Reverse lookup from header byte to constant, used when parsing received frames.
         */
        public static Map<Byte, HeaderEnum> buildMap() {
            Map<Byte, HeaderEnum> map = new HashMap<Byte, HeaderEnum>();

            for(HeaderEnum headerEnum : HeaderEnum.values())
                map.put(headerEnum.getValue(), headerEnum);

            return map;
        }
    }

    private BluetoothGattService readerService;
    private BluetoothGattCharacteristic writerChar;
    private BluetoothGattCharacteristic notifyChar;

    private final Map<Byte, HeaderEnum> headerMap = HeaderEnum.buildMap();

    private StepTrackerDelegate delegate = null;
    private final SparkBandHistoryHandler historyHandler = new SparkBandHistoryHandler();
    private final SparkBandBatteryPowerHandler batteryPowerHandler = new SparkBandBatteryPowerHandler();

    /**
     * Bytes received but not yet consumed as whole frames; fragments from successive notifications
     * are appended, and complete frames are removed from the front.
     */
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();


    public SparkBand(String deviceName, BluetoothDevice btDevice, Context context) {
        super(deviceName, btDevice, context);
    }

    /**
     * True only for a non-null name with one of these prefixes; connectRequiresApproval negates
     * it, so any other name, and null, needs approval.
     */
    public static boolean isNewSparkband(String name) {
        if (name != null)
            return name.startsWith("FITs") || name.startsWith("ATS") || name.startsWith("ADA") || name.startsWith("DD");
        return false;
    }


    /* BLEDevice */
    @Override
    public boolean connectRequiresApproval() {
        return !SparkBand.isNewSparkband(getName());
    }

    /* StepTracker */
    public void synchronizeTime() {
        byte[] payload = ByteHelpers.encodeDateTimeNow();
        Log.v(TAG, "Synchronizing date and time " + ByteHelpers.stringBytes(payload) + ", " + ByteHelpers.stringBytesDecimal(payload));
        // The time goes out under the ALARM header with id 0x01.
        transmit(HeaderEnum.ALARM, (byte)0x01, payload);
    }
    public void reset() {
        Log.v(TAG, "Reset band");
        // An empty payload still yields a frame because the id byte is always prepended; this call
        // writes b0 03 04 00 49.
        transmit(HeaderEnum.PERSONAL_INFO, (byte)0x04, new byte[0]);
    }
    public void buzzer(boolean on) {
        Log.v(TAG, "Setting buzzer to " + on);
        int value = (on) ? 1: 0;
        byte[] payload = {(byte)value};
        transmit(HeaderEnum.ANTI_LOST, (byte)0x01, payload);
    }
    public boolean providesIntradaySteps() {
        return true;
    }
    /* SparkBand */
    public void requestDeviceInfo() {
        transmit(HeaderEnum.DEVICE_INFO, (byte)0x02, new byte[0]);
    }
    /* StepTracker */
    public void stopReadPedometer() {
        transmit(HeaderEnum.PEDOMETER_REAL_TIME, (byte)0x01, new byte[]{0});
    }
    public void startReadBatteryStatus() {
        Log.v(TAG, "Start read battery status");
        transmit(HeaderEnum.BATTERY_POWER, (byte)0x02, new byte[0]);
    }
    public void startReadPedometerHistory(Date startTime) {
        Log.v(TAG, "Start read pedometer history");
        transmit(HeaderEnum.HISTORY, (byte)0x01, new byte[0]);
    }
    public void commitReadPedometerHistory() {
        Log.v(TAG, "Commit read pedometer history");
        // Commit and rollback share id 0x02 and differ only in the payload byte, 1 to commit and 0
        // to roll back; the history handler picks one after the delegate has seen the extracted
        // steps.
        transmit(HeaderEnum.HISTORY, (byte)0x02, new byte[]{1});
    }
    public void rollbackReadPedometerHistory() {
        Log.v(TAG, "Rollback read pedometer history");
        transmit(HeaderEnum.HISTORY, (byte)0x02, new byte[]{0});
    }
    public void setDelegate(StepTrackerDelegate delegate) {
        this.delegate = delegate;
    }
    public StepTrackerDelegate getDelegate() { return this.delegate; }

    /**
     * Frames and writes one command, or only logs while the write characteristic is still null,
     * that is before onServicesDiscovered has found it.
     */
    private void transmit(HeaderEnum header, byte id, byte[] payload) {
        if (writerChar != null) {
            SparkProtocol protocol = new SparkProtocol();

            // Payload includes id
            byte[] idPayload = new byte[payload.length + 1];
            idPayload[0] = id;
            System.arraycopy(payload, 0, idPayload, 1, payload.length);
            Log.i(TAG, "Transmitting header " + header.toString() + ", id " + ByteHelpers.stringByte(id) + ", payload " + ByteHelpers.stringBytes(idPayload));

            byte[] encodedPayload = protocol.encode(idPayload);
            // The length counts the encoded bytes plus the checksum, not the header or itself, so
            // the whole frame is length + 2 bytes, the same as expectedPacketLength on receive.
            byte length = (byte)(encodedPayload.length + 1);
            int sum = 0;
            for (byte b : encodedPayload)
                sum += b;
            // Two's complement of header + length + payload sum, kept to 7 bits. For reset: header
            // -80, length 3 and sum 4 give -73, ~(-73) + 1 = 73, so the checksum is 0x49.
            byte checksum = (byte)((~(header.getValue() + length + sum) + 1) & 0x7f);

            byte[] packet = new byte[encodedPayload.length + 3];
            packet[0] = header.getValue();
            packet[1] = length;
            System.arraycopy(encodedPayload, 0, packet, 2, encodedPayload.length);
            packet[packet.length - 1] = checksum;

            Log.i(TAG, "Writing bytes to band " + ByteHelpers.stringBytes(packet));
            writerChar.setValue(packet);
            // Completion arrives in onCharacteristicWrite, which passes it on to the delegate.
            btGatt.writeCharacteristic(writerChar);
        } else {
            Log.i(TAG, "SparkBand writer characteristic not available");
        }
    }

    /**
     * Only HISTORY and BATTERY_POWER replies have handlers; every other known header is logged and
     * dropped.
     */
    private void receive(HeaderEnum header, byte id, byte[] payload) {
        Log.i(TAG, "Receiving header " + header.toString() + ", id " + ByteHelpers.stringByte(id) + ", payload " + ByteHelpers.stringBytes(payload));
        SparkBandHandler handler = null;
        switch (header) {
            case HISTORY: handler = historyHandler; break;
            case BATTERY_POWER: handler = batteryPowerHandler; break;
            default:
                Log.i(TAG, "Unhandled response with header " + header.toString());
                break;
        }
        if (handler != null)
            handler.handle(this, id, payload);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for( BluetoothGattService gattService : gatt.getServices() ) {
                Log.i(TAG, "Discovered service " + gattService.getUuid() );
                if( gattService.getUuid().equals(serviceUUID) ) {
                    readerService = gattService;
                    for( BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics() ) {
                        if ( gattCharacteristic.getUuid().equals(writerCharUUID) ) {
                            writerChar = gattCharacteristic;
                        } else if( gattCharacteristic.getUuid().equals(notifyCharUUID) ) {
                            notifyChar = gattCharacteristic;
                        }
                    }
                }
            }

            // Notifications are enabled only when both characteristics were found; otherwise no
            // descriptor write is started here.
            if (writerChar != null && notifyChar != null) {
                enableNotifications(gatt, notifyChar);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "Notifications enabled " + status);
        // Any descriptor write result is taken as the notification setup, and only success reports
        // the connection complete to deviceConnectionHandler.
        if( status == BluetoothGatt.GATT_SUCCESS )
        {
            if (deviceConnectionHandler != null)
                deviceConnectionHandler.onComplete(this);
        } else {
            Log.e(TAG, "Notifications enabling failed");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "Written bytes to band " );
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The delegate hears of every finished write, whatever its status.
        if (delegate != null)
            delegate.writeCompleted();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        Log.i(TAG, "Reading bytes from band " + ByteHelpers.stringBytes(value));

        if (value != null && value.length > 0) {
            // A non-empty buffer holds a partial frame from earlier notifications, so the new
            // bytes are appended to complete it.
            if (receiveBuffer.size() > 0)
                receiveBuffer.addAll(ByteHelpers.asList(value));
            else
                receiveBuffer = new ArrayList<>(ByteHelpers.asList(value));

            // A frame must start with a header byte whose bit 7 is set; if the first buffered byte
            // lacks it, the whole buffer is discarded rather than searched for a later header.
            if ((receiveBuffer.get(0) & 0x80) == 0) {
                // Header high bit is not set
                Log.e(TAG, "Invalid packet received: " + ByteHelpers.stringByte(value[0]));
                receiveBuffer.clear();
                return;
            } else {
                // One buffer can hold several frames, so frames are cut out until only an
                // incomplete one remains. Example: a 5-byte frame arriving as 3 then 2 bytes waits
                // after the first notification (5 > 3) and is handled on the second.
                while (receiveBufferContainsPacket()) {
                    // position 0: header
                    // position 1: size
                    // position 2 to size: encoded payload with id
                    // position size+1: checksum
                    if (ByteHelpers.makeInt(receiveBuffer.get(1)) < 1) {
                        Log.e(TAG, "Invalid packet length received: " + ByteHelpers.stringByte(receiveBuffer.get(1)));
                        receiveBuffer.clear();
                        break;
                    }
                    SparkProtocol protocol = new SparkProtocol();
                    // The slice starts after the length byte, and its end is given as the
                    // checksum's index. Decode always returns at least one byte, so rawPayload[0]
                    // exists.
                    byte[] rawPayload = protocol.decode(ByteHelpers.rangeFromList(receiveBuffer, 2, (expectedPacketLength() - 1)));

                    byte headerVal = receiveBuffer.get(0);
                    HeaderEnum header = headerMap.get(headerVal);
                    // The frame is removed before dispatch, so a frame with an unknown header is
                    // still consumed and the next one can be parsed.
                    receiveBuffer.subList(0, expectedPacketLength()).clear();
                    if (header != null) {
                        byte id = rawPayload[0];
                        // The handler's payload is everything after the id byte; it may end with
                        // an extra byte built from the packing's leftover bits.
                        byte[] payload = Arrays.copyOfRange(rawPayload, 1, rawPayload.length);
                        receive(header, id, payload);
                    } else {
                        Log.e(TAG, "Ignoring packet with unrecognized header: " + ByteHelpers.stringByte(headerVal));
                    }
                }
            }
        } else {
            Log.e(TAG, "Empty packet received");
        }

        super.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Header byte, length byte, then as many bytes as the length value gives; a length of 3 means
     * 5 bytes in all.
     */
    private int expectedPacketLength() {
        return 1 + 1 + ByteHelpers.makeInt(receiveBuffer.get(1));
    }

    private boolean receiveBufferContainsPacket() {
        // At least three bytes are required first, so reading the length byte at index 1 never
        // goes out of range.
        return receiveBuffer.size() > 2 && expectedPacketLength() <= receiveBuffer.size();
    }
}
