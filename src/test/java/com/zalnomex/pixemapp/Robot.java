package com.zalnomex.pixemapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The robot on the far side of the BLE link, played through Robolectric's Bluetooth shadows: it is
 * seen by the scan, accepts the connection, answers each write and sends notifications.
 */
public class Robot {
    static final UUID SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    static final UUID CHARACTERISTIC = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    /** Each chunk the app wrote, in order. */
    final List<String> writes = new ArrayList<>();
    BluetoothGatt gatt;
    private BluetoothGattCallback app;

    Robot(String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /** The app's log file name.log (SimpleLogger), empty while it does not exist. */
    static String log(Context context, String name) {
        try {
            return Files.readString(new File(context.getExternalFilesDir(null), name + ".log").toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /** Is seen by the app's scan; the app connects once the 3 s scan ends. */
    void advertise(int rssi) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0L));
        }
    }

    /** Waits for the app's connection, then accepts it and offers the service. */
    void acceptConnection() {
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        // Robolectric acknowledges each write at once; the robot notes the chunk first.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                synchronized (writes) {
                    writes.add(new String(c.getValue(), StandardCharsets.UTF_8));
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Answers the key that the app sends with its own, then reports its recording state. */
    void handshake(String key) {
        waitFor(() -> written().contains("c_conKey,"));
        notify("\nc_conKey," + key + "\n");
        notify("c_rec,0\n");
    }

    /** Sends text as one notification. */
    void notify(String text) {
        characteristic.setValue(text.getBytes(StandardCharsets.UTF_8));
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** All that the app wrote so far, joined. */
    String written() {
        synchronized (writes) {
            return String.join("", writes);
        }
    }

    /** Idles the main looper in 10 ms steps, while the BLE thread runs, until the condition holds (30 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A robot of that name, seen by the scan, connected and past the handshake with key: the app has sent c_date. */
    static Robot connected(String name, String key) {
        Robot robot = new Robot(name);
        robot.advertise(-40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        robot.acceptConnection();
        robot.handshake(key);
        waitFor(() -> robot.written().contains("c_date,"));
        return robot;
    }

    /** A connected robot that has the activity record once: c_rec,1 until REC shows, then c_rec,0 until STBY. */
    static Robot recordedOnce(Activity activity) {
        Robot robot = connected("P1a2bp", "1234abcd");
        TextView rec = activity.findViewById(R.id.rec_sts);
        robot.notify("c_rec,1\n");
        waitFor(() -> "REC".contentEquals(rec.getText()));
        robot.notify("c_rec,0\n");
        waitFor(() -> "STBY".contentEquals(rec.getText()));
        return robot;
    }

    /** Reports its battery once a second, as a running robot does, while the main looper's clock runs for that long. */
    void talkFor(Duration time) {
        long end = SystemClock.uptimeMillis() + time.toMillis();
        for (long next = 0; SystemClock.uptimeMillis() < end; ) {
            if (SystemClock.uptimeMillis() >= next) {
                notify("c_bat,100\n");
                next = SystemClock.uptimeMillis() + 1000;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
