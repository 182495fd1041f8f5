// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telverio.epglib.BLEThread;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for an EPG unit on the air, the part its modes share: it advertises one service (a
 * scan result every running scan whose filters let it through sees), and when the phone connects
 * it serves its GATT services, sees each write the phone makes and answers with notifications.
 */
public abstract class StandInUnit {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final List<StandInUnit> onAir = new ArrayList<>();

    public final BluetoothDevice device;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    private final UUID advertisedService;
    public int rssi = -60;
    /** False while the unit has no power: it neither connects nor answers. */
    protected boolean powered = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    protected StandInUnit(String address, UUID advertisedService) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.advertisedService = advertisedService;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::onConnect);
    }

    /** A write the phone made to one of this unit's characteristics. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    public void advertise() {
        if (!onAir.contains(this)) onAir.add(this);
        broadcast();
    }

    public void stopAdvertising() {
        onAir.remove(this);
    }

    /** Takes every unit off the air (between tests). */
    public static void offAir() {
        onAir.clear();
    }

    /** One advertising interval: each running scan sees each unit on the air that its filters pass. */
    public static void air() {
        for (StandInUnit unit : new ArrayList<>(onAir)) unit.broadcast();
    }

    /** One advertisement of this unit. */
    private void broadcast() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanResult result = scanResult();
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                // Every running scan gets each advertisement through onScanResult as
                // CALLBACK_TYPE_ALL_MATCHES, whatever its ScanSettings ask for; on Android a scan
                // set to CALLBACK_TYPE_FIRST_MATCH hears of a device once, under that type, and a
                // scan with a report delay gets its results through onBatchScanResults instead.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Lets the BLE thread, the air and the main thread run until all is quiet. */
    public static void settle() {
        for (int i = 0; i < 12; i++) {
            ShadowLooper.shadowMainLooper().idle();
            ((ShadowLooper) Shadow.extract(BLEThread.handler().getLooper())).idle();
            air();
        }
    }

    /** Lets time pass in steps of a quarter second, everything running as it comes due. */
    public static void pass(Duration time) {
        settle();
        for (long t = 0; t < time.toMillis(); t += 250) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            settle();
        }
    }

    private ScanResult scanResult() {
        // flags, then the complete list of 128-bit service UUIDs (little-endian)
        ByteBuffer ad = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        ad.putLong(advertisedService.getLeastSignificantBits()).putLong(advertisedService.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    private void onConnect(BluetoothGatt newGatt) {
        if (!powered) return;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(link);
        for (BluetoothGattService s : services) shadow.addDiscoverableService(s);
        gatt = newGatt;
        // the link comes up a moment after the request, as on the air
        new Handler(Looper.myLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The unit ends the link from its side (it restarts or loses power). */
    protected void dropLink() {
        if (gatt != null) ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
        gatt = null;
    }

    /** Sends a notification, if the phone has enabled them on that characteristic. */
    protected void notify(BluetoothGattCharacteristic c, byte... value) {
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        if (gatt == null || cccd == null || cccd.getValue() == null || cccd.getValue()[0] != 1) return;
        c.setValue(value);
        phone.onCharacteristicChanged(gatt, c);
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notifies) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Passes everything on to the phone's callback, and lets the unit see each write. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            phone.onConnectionStateChange(g, status, state);
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            phone.onCharacteristicWrite(g, c, status);
            if (powered && status == BluetoothGatt.GATT_SUCCESS) onWrite(c.getUuid(), value);
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(g, c);
        }
    };
}
