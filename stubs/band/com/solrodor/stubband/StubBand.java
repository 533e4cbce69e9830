/*
 * Stand-in for the Bluetooth step band the app pairs with (the SparkBand: an "ATS-..." wristband
 * that advertises service FFF0, takes commands written to FFF1 and answers with notifications on
 * FFF2). No band exists under Robolectric, so this plain peripheral plays one through Robolectric's
 * Bluetooth shadows: it switches the phone's Bluetooth on, advertises to the adapter's LE scan
 * callbacks, accepts GATT connections (unless told not to answer), offers FFF1/FFF2 with the 0x2902
 * descriptor, and answers the app's frames (decoded and encoded with the app's SparkProtocol, framed
 * as SparkBand.transmit frames them) in notifications of at most 20 bytes: history requests with
 * start, data (or new data) and end frames, which a commit drops and a rollback keeps; battery
 * requests with status and percent. It records reset, time and buzzer commands.
 */
package com.solrodor.stubband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.solrodor.devices.SparkProtocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class StubBand {
    private static final UUID SERVICE = uuid("FFF0");

    public final BluetoothDevice device;
    /** False: connection attempts are never answered. */
    public boolean answering = true;
    /** True: history is sent as new data frames (each with its band time) instead of data frames. */
    public boolean newData;
    public int status = 1;
    public int percent = 80;
    public int resets;
    public final List<Date> times = new ArrayList<>();
    public final List<Boolean> buzzer = new ArrayList<>();

    private record Block(Date start, int steps) {
    }

    private final List<Block> history = new ArrayList<>();
    private int sent;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(uuid("FFF2"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StubBand(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFF1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** Adds a 5-minute block that the band recorded. */
    public void record(Date start, int steps) {
        history.add(new Block(start, steps));
    }

    /** One advertisement to every running LE scan; returns once the phone's scan tasks have run. */
    public void advertise(int rssi) {
        settle();
        byte[] record = {3, 3, (byte) 0xF0, (byte) 0xFF, 0};
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
        settle();
    }

    private static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Called by connectGatt: the band answers a moment later, as a radio does. */
    private void connecting(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                callback.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                callback.onDescriptorWrite(g, d, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                callback.onCharacteristicWrite(g, c, status);
                receive(c.getValue());
            }
        });
        if (answering) {
            main.post(() -> {
                gatt = newGatt;
                app = callback;
                shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadow.notifyConnection(device.getAddress());
            });
        }
    }

    private void receive(byte[] frame) {
        byte[] body = new SparkProtocol().decode(Arrays.copyOfRange(frame, 2, frame[1] + 1));
        switch (frame[0] & 0xff) {
            case 0x90:
                if (body[0] == 0x01) {
                    sendHistory();
                } else if (body[1] == 1) {
                    history.subList(0, sent).clear();
                }
                break;
            case 0xf1:
                send(0xf1, 0x81, status, percent);
                break;
            case 0xb0:
                resets++;
                break;
            case 0x84:
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set((body[1] & 0xff) + ((body[2] & 0xff) << 8), body[3] - 1, body[4], body[5], body[6], body[7]);
                times.add(c.getTime());
                break;
            case 0x83:
                buzzer.add(body[1] == 1);
                break;
        }
    }

    private void sendHistory() {
        sent = history.size();
        if (sent == 0) {
            send(0x90, 0x80);
            return;
        }
        Calendar first = Calendar.getInstance();
        first.setTime(history.get(0).start());
        int year = first.get(Calendar.YEAR);
        send(0x90, 0x81, year & 0xff, year >> 8, first.get(Calendar.MONTH) + 1, first.get(Calendar.DAY_OF_MONTH),
                first.get(Calendar.HOUR_OF_DAY), first.get(Calendar.MINUTE), first.get(Calendar.SECOND), sent & 0xff, sent >> 8);
        for (int i = 1; i <= sent; i++) {
            int steps = history.get(i - 1).steps();
            if (newData) {
                // The band counts its local clock as if it ran on UTC+8.
                long start = history.get(i - 1).start().getTime();
                long epoch = (start + TimeZone.getDefault().getOffset(System.currentTimeMillis()) - 28800000) / 1000;
                send(0x90, 0x84, i, 0, (int) epoch, (int) (epoch >> 8), (int) (epoch >> 16), (int) (epoch >> 24),
                        steps & 0xff, steps >> 8, 0, 0, 0, 0, 0, 0, 300 & 0xff, 300 >> 8);
            } else {
                send(0x90, 0x82, i, 0, steps & 0xff, steps >> 8, 0, 0, 0, 0, 300 & 0xff, 300 >> 8);
            }
        }
        send(0x90, 0x83);
    }

    /** Header, length, 7-bit-encoded (id + payload), checksum: what SparkBand.transmit writes. */
    public static byte[] frame(int header, int id, int... payload) {
        byte[] idPayload = new byte[payload.length + 1];
        idPayload[0] = (byte) id;
        for (int i = 0; i < payload.length; i++) {
            idPayload[i + 1] = (byte) payload[i];
        }
        byte[] encoded = new SparkProtocol().encode(idPayload);
        byte[] frame = new byte[encoded.length + 3];
        frame[0] = (byte) header;
        frame[1] = (byte) (encoded.length + 1);
        System.arraycopy(encoded, 0, frame, 2, encoded.length);
        int sum = frame[0] + frame[1];
        for (byte b : encoded) {
            sum += b;
        }
        frame[frame.length - 1] = (byte) ((~sum + 1) & 0x7f);
        return frame;
    }

    private void send(int header, int id, int... payload) {
        byte[] frame = frame(header, id, payload);
        for (int i = 0; i < frame.length; i += 20) {
            byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            main.post(() -> {
                notifier.setValue(part);
                app.onCharacteristicChanged(gatt, notifier);
            });
        }
    }
}
