// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.le.AdvertiseData;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A stand-in for an EPG unit acting as the central (GATT client) of a phone that runs the
 * library's L300GattServer: the central EPG of one leg, reporting for both positions on it.
 * Unpaired, it pairs while the phone advertises the pairing service (f010): it marks itself
 * protocol V2 (0x2202), reads the peripheral info (0x2100), keeps the key sent there and writes its
 * own central info (0x2101). Paired, it reconnects while the phone advertises the whitelist
 * service (f011): it reads the phone's auth data (0x2200), checks the passkey against the one it
 * derives from its key, writes the result (0x2201: 1 good, 3 wrong), takes the next key and
 * subscribes to the command characteristic (0x2000). Each indication either names a
 * characteristic ({id,0x00}: the unit reads it and takes the value over, writing it back) or is a
 * command ({op,0x30}: it carries it out); then it writes "central done processing" (0x2001).
 * Its steps run on the main looper, one radio event each.
 */
public class CentralUnit {
    public enum Mode { OFF, MANUAL, GAIT, TRAINING, BIKE }

    private static final Map<String, CentralUnit> units = new HashMap<>();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final boolean left;
    /** The key shared with the phone; null until paired. */
    public byte[] key = null;
    public byte[] phoneAdvId = null;
    public Mode upper = Mode.OFF, lower = Mode.OFF;
    public boolean heel = false, connected = false, subscribed = false, authenticated = false;
    /** A unit of protocol version 1: it pairs without marking itself V2. */
    public boolean v1 = false;
    /** The unit's characteristics by id, as it reports them. */
    public final Map<Integer, byte[]> values = new HashMap<>();
    /** Commands it carried out and characteristics it was asked to read, in order. */
    public final java.util.List<Integer> requests = new java.util.ArrayList<>();

    private final Handler air = new Handler(Looper.getMainLooper());
    private final Map<Integer, Consumer<byte[]>> pending = new HashMap<>();
    private int requestId = 0;
    private boolean doneConnecting = false;

    public CentralUnit(String address, boolean left) {
        this.left = left;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        units.put(address, this);
        for (int upperId : new int[] {0, 3, 5, 7, 9, 0x16}) {
            values.put(upperId, status(upperId, 2));
            values.put(upperId + 1, status(upperId + 1, 3));
        }
    }

    /** What the unit reports at start: leg status, level, amplitudes, config, timing, feedback. */
    private byte[] status(int id, int nodePosition) {
        switch (id) {
            case 0: case 1: return bytes(0, 80, left ? nodePosition : nodePosition + 2, 0, 0, 0, 0, 2, 7, 1, 1, 4, 4, 7, 2, 0);
            case 3: case 4: return bytes(4, 5, 5, 5);
            case 5: case 6: return bytes(20, 25, 0, 30, 0, 0, 0);
            case 7: case 8: return bytes(3, 0, 0, 40, 0x2C, 1, 50, 0, 45, 1, 0, 2, 0xA0, 0x0F, 0, 0, 0, 0, 0);
            case 9: case 10: return bytes(100, 0, 100, 0, 1, 0, 10, 1, 90, 0, 0, 0, 0, 0, 2, 0, 20, 60, 0);
            default: return bytes(1, 0, 1, 0);
        }
    }

    public static CentralUnit at(BluetoothDevice device) {
        return device == null ? null : units.get(device.getAddress());
    }

    /** Forgets every unit (between tests). */
    public static void clear() {
        units.clear();
    }

    /** Comes in range and connects, if the phone advertises what it looks for. */
    public void connect() {
        air.post(() -> {
            AdvertiseData ad = ShadowPhoneRadio.Advertiser.on;
            ParcelUuid wanted = new ParcelUuid(uuid(key == null ? 0xF010 : 0xF011));
            if (ad == null || !ad.getServiceUuids().contains(wanted)) return;
            connected = true;
            server().notifyConnection(device);
            if (key == null) pair();
            else authenticate();
        });
    }

    private void pair() {
        if (!v1) write(deviceInfo(0x2202), bytes(0x00, 0x02));
        read(deviceInfo(0x2100), info -> {
            // system version (2), node position, node type (2: phone app), leg, bond status, tx power, adv id, key
            if (info == null || info[3] != 2) return;
            phoneAdvId = Arrays.copyOfRange(info, 7, 11);
            key = Arrays.copyOfRange(info, 11, 19);
            write(deviceInfo(0x2101), bytes(0x00, 0x01, left ? 3 : 5, left ? 0 : 1, 0x00, 0xD1));
        });
    }

    private void authenticate() {
        read(data(0x2200), auth -> {
            // next key (8 bytes), then passkey bytes 4..15
            boolean good = auth != null && auth.length >= 20
                    && Arrays.equals(Arrays.copyOfRange(passkey(key), 4, 16), Arrays.copyOfRange(auth, 8, 20));
            write(data(0x2201), bytes(good ? 1 : 3));
            if (!good) return;
            authenticated = true;
            key = Arrays.copyOf(auth, 8);
            subscribed = true;
            BluetoothGattDescriptor cccd = data(0x2000).getDescriptor(CCCD);
            callback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        });
    }

    /** The passkey both sides derive from the shared key. */
    static byte[] passkey(byte[] k) {
        byte[] a = "SECRET01".getBytes(), b = "SECRET0123456789".getBytes();
        byte[] mixed = new byte[16], p = new byte[16];
        for (int i = 0; i < 8; i++) {
            mixed[2 * i] = a[i];
            mixed[2 * i + 1] = k[i];
        }
        for (int i = 0; i < 8; i++) {
            int t = mixed[i] + b[15 - i];
            p[i] = (byte) (t + k[i]);
            p[15 - i] = (byte) (t + k[7 - i]);
        }
        return p;
    }

    /** The phone sent an indication on the command characteristic. */
    void indicated(byte[] v) {
        air.post(() -> {
            if (!connected) return;
            int id = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
            requests.add(id);
            if (id >= 0x3000) {
                command(id);
                write(data(0x2001), v);
                if (id == 0x3012 && !doneConnecting) {
                    doneConnecting = true;
                    write(data(0x2002), bytes(1));
                }
            } else {
                read(data(id), value -> {
                    if (value != null && value.length > 0) values.put(id, value);
                    write(data(id), values.get(id));
                    write(data(0x2001), v);
                });
            }
        });
    }

    private void command(int op) {
        switch (op) {
            case 0x3039: write(data(0), values.get(0)); write(data(1), values.get(1)); break;
            case 0x3012: for (int id : new java.util.TreeSet<>(values.keySet())) write(data(id), values.get(id)); break;
            case 0x3000: upper = Mode.MANUAL; break;
            case 0x3001: upper = Mode.OFF; break;
            case 0x3002: lower = Mode.MANUAL; break;
            case 0x3003: lower = Mode.OFF; break;
            case 0x3004: heel = true; break;
            case 0x3005: heel = false; break;
            case 0x3008: upper = Mode.GAIT; break;
            case 0x3009: lower = Mode.GAIT; break;
            case 0x3010: case 0x3013: case 0x303c: upper = Mode.OFF; break;
            case 0x3011: case 0x3014: case 0x303d: lower = Mode.OFF; break;
            case 0x300e: upper = Mode.TRAINING; break;
            case 0x300f: lower = Mode.TRAINING; break;
            case 0x303a: upper = Mode.BIKE; break;
            case 0x303b: lower = Mode.BIKE; break;
            default: break;
        }
    }

    /** The phone answered a read. */
    void answered(int id, byte[] value) {
        Consumer<byte[]> then = pending.remove(id);
        if (then != null) air.post(() -> then.accept(value));
    }

    /** Reads the command characteristic's configuration descriptor; then has the phone's answer. */
    public void readConfig(Consumer<byte[]> then) {
        air.post(() -> {
            pending.put(++requestId, then);
            callback().onDescriptorReadRequest(device, requestId, 0, data(0x2000).getDescriptor(CCCD));
        });
    }

    /** The unit goes out of range: the link drops from its side. */
    public void leave() {
        air.post(() -> {
            if (connected) linkLost();
        });
    }

    /** The phone dropped the link. */
    void linkLost() {
        if (!connected) return;
        connected = false;
        subscribed = false;
        air.post(() -> server().notifyDisconnection(device));
    }

    private void read(BluetoothGattCharacteristic c, Consumer<byte[]> then) {
        pending.put(++requestId, then);
        callback().onCharacteristicReadRequest(device, requestId, 0, c);
    }

    private void write(BluetoothGattCharacteristic c, byte[] value) {
        if (connected) callback().onCharacteristicWriteRequest(device, ++requestId, c, false, true, 0, value);
    }

    private BluetoothGattCharacteristic data(int id) {
        return server().characteristic(uuid(left ? 0xF002 : 0xF004), uuid(id));
    }

    private BluetoothGattCharacteristic deviceInfo(int id) {
        return server().characteristic(uuid(left ? 0xF003 : 0xF005), uuid(id));
    }

    static UUID uuid(int id) {
        return UUID.fromString(String.format("c113%04x-632f-4648-b494-b69bed68c72d", id));
    }

    private static ShadowPhoneRadio server() {
        return ShadowPhoneRadio.current;
    }

    private static BluetoothGattServerCallback callback() {
        return server().getGattServerCallback();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
