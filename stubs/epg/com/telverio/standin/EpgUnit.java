// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stand-in for an EPG unit (a leg-worn stimulator), the part that talks to the app's GATT
 * server: a plain model of one unit, not its firmware. It connects to the server the app opened
 * (see ShadowGattServerWithIndications), pairs or re-authenticates, subscribes to the command
 * characteristic (0x2000) and writes its status, all encoded from its own state below. Each
 * indication the app sends either names a characteristic ({id,0x00}: the unit reads it and takes
 * the value over) or is a command ({op,0x30}: the unit carries it out); the unit then writes
 * "central done processing" (0x2001). Its steps run on the main looper, one message each, as
 * radio events would; tests move them on with ShadowLooper.
 */
public class EpgUnit {
    public enum Mode { OFF, GAIT, TRAINING, BIKE, MANUAL }

    private static final Map<String, EpgUnit> units = new HashMap<>();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final boolean left, upper;
    public final String address, name;
    public final BluetoothDevice device;

    // state
    public Mode mode = Mode.OFF;
    public int level = 3, gaitDefault = 5, trainingDefault = 5, bikeDefault = 5;
    public boolean audio, gaitAudioFeedback, gaitVibration, trainingAudioFeedback, trainingVibration;
    public int bikeStart = 90, bikeEnd = 270;
    public int batteryMv = 3900, fault;
    public int[] appVersion = {2, 7, 1}, connectivityVersion = {1, 4, 4}, softDeviceVersion = {7, 2, 0};
    /** Foot sensor: status bits (0 paired, 1 present, 2 faulted, 3 disabled, 4 hibernated), battery %, fault. */
    public int footSensorBits = 0b11, footSensorBattery = 90, footSensorFault, footSensorPlacement;
    public int todaySteps;
    /** Stored daily log, oldest first: {year, month, day, steps, amplitude, gait min, walking min, training min, pace, swing/stance}. */
    public final List<int[]> dailyLog = new ArrayList<>();
    /** The unit's clock, as an offset from the phone's. */
    public long clockOffsetMs;
    /** Stimulation parameters (gait and training amplitudes, training settings); null on a new unit, which reads them from the phone. */
    public byte[] gaitAmplitudes, trainingAmplitudes, trainingSettings;
    /** The key the unit shares with the phone; null until paired. */
    public String key;

    /** What the unit saw: each indication the app sent, and whether the link is up. */
    public final List<byte[]> indications = new ArrayList<>();
    public boolean connected, subscribed;
    byte[] response;
    private int logCursor;
    private int requestId;
    private final Handler air = new Handler(Looper.getMainLooper());

    public EpgUnit(boolean left, boolean upper, String address) {
        this.left = left;
        this.upper = upper;
        this.address = address;
        this.name = "EPG " + (left ? "Left" : "Right");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        units.put(address, this);
    }

    public static EpgUnit at(BluetoothDevice device) {
        return device == null ? null : units.get(device.getAddress());
    }

    /** Forgets every unit, the app's server and what it advertised (between tests). */
    public static void clear() {
        units.clear();
        ShadowGattServerWithIndications.current = null;
        ShadowGattServerWithIndications.Advertiser.onAir.clear();
    }

    public void logDay(Calendar date, int steps, int amplitude, int gaitMin, int walkMin, int trainMin) {
        dailyLog.add(new int[]{date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                steps, amplitude, gaitMin, walkMin, trainMin, steps / Math.max(1, walkMin) * 60, 60});
    }

    /** Powers up next to the phone and connects: pairs if it holds no key, else re-authenticates. */
    public void connect() {
        air.post(() -> {
            connected = true;
            ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
            server().notifyConnection(device);
            subscribed = key != null;                         // a bonded unit's subscription outlasts the link
            if (server().services().size() < 4) {
                return;                                       // the app's services are not up yet: nothing to talk to
            }
            if (key == null) {
                steps(() -> write("2202", 0x00, 0x02),      // app-level authentication, system version 2.0
                      this::readPeripheralInfo,
                      () -> write("2101", 0x00, 0x02, nodePosition(), left ? 0 : 1, 0x00, 0xD1),
                      this::authenticate);
            } else {
                steps(this::authenticate);
            }
        });
    }

    /** The unit drops the link itself (switched off, walked away). */
    public void disconnect() {
        air.post(() -> {
            if (connected) {
                linkLost();
            }
        });
    }

    void linkLost() {
        connected = false;
        subscribed = false;
        server().notifyDisconnection(device);
    }

    private void readPeripheralInfo() {
        byte[] info = read("2100");
        if (info == null || info.length < 19 || info[3] != 0x02 || info[4] != (left ? 0 : 1)) {
            linkLost();                      // not the phone app of this leg
            return;
        }
        key = new String(info, 11, 8);
    }

    private void authenticate() {
        if (!connected) {
            return;
        }
        byte[] auth = read("2200");
        boolean passkey = false;
        for (int i = 8; auth != null && i < auth.length && i < 20; i++) {
            passkey |= auth[i] != 0;
        }
        boolean ok = key != null && passkey;
        write("2201", ok ? 1 : 0);
        if (!ok) {
            key = null;
            linkLost();
            return;
        }
        key = new String(auth, 0, 8);
        steps(this::subscribe, this::readParametersIfNew, () -> writeStatus(false), () -> write("2002", 0x01));
    }

    private void subscribe() {
        BluetoothGattDescriptor cccd = characteristic("2000").getDescriptor(CCCD);
        callback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        subscribed = true;
    }

    /** A unit put in place of another has no parameters yet: it takes the ones the phone stored. */
    private void readParametersIfNew() {
        if (gaitAmplitudes != null) {
            return;
        }
        gaitAmplitudes = read(own(0x05));
        trainingAmplitudes = read(own(0x0B));
        trainingSettings = read(own(0x0D));
        take(own(0x09), read(own(0x09)));
        take(own(0x16), read(own(0x16)));
    }

    /** Its status while connecting; all it has on a refresh, the lower unit's training settings (connection complete) last. */
    private void writeStatus(boolean all) {
        writeLegStatus();
        write("0002", footSensorFault, footSensorBattery, footSensorBits, 2, 1, 0, 7, 2, 0);
        if (!all) {
            return;
        }
        write(own(0x07), config());
        write(own(0x05), params(gaitAmplitudes));
        write(own(0x0B), params(trainingAmplitudes));
        write(own(0x09), timing());
        write(own(0x03), levels());
        write(own(0x16), feedback());
        write(own(0x0D), params(trainingSettings));
    }

    private void writeLegStatus() {
        int status = mode == Mode.GAIT ? 1 : mode == Mode.TRAINING ? 2 : mode == Mode.BIKE ? 3 : mode == Mode.MANUAL ? 7 : 6;
        int percent = Math.max(0, Math.min(100, (batteryMv - 3400) / 8));
        write(own(0x00), fault, percent, nodePosition(), status, audio ? 1 : 0, batteryMv & 0xFF, batteryMv >> 8,
                appVersion[0], appVersion[1], appVersion[2], connectivityVersion[0], connectivityVersion[1],
                connectivityVersion[2], softDeviceVersion[0], softDeviceVersion[1], softDeviceVersion[2], 0, 0, 0, 0);
    }

    /** The app sent an indication on the command characteristic. */
    boolean indicate(byte[] value) {
        if (!connected || !subscribed) {
            return false;
        }
        indications.add(value);
        air.post(() -> {
            if (!connected) {
                return;
            }
            if (value[1] == 0x00) {
                String id = String.format("%04X", value[0] & 0xFF);
                take(id, read(id));
            } else {
                command(value[0] & 0xFF);
            }
            if (connected) {
                write("2001", value[0], value[1]);
            }
        });
        return true;
    }

    /** Takes over a characteristic the app asked it to read. */
    private void take(String id, byte[] v) {
        if (v == null || v.length == 0) {
            return;
        }
        int low = Integer.parseInt(id, 16) - (upper ? 0 : 1);
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (low) {
            case 0x03:                                   // stimulation level (+ the three defaults)
                level = v[0];
                if (v.length >= 4) {
                    gaitDefault = v[1];
                    trainingDefault = v[2];
                    bikeDefault = v[3];
                }
                write(own(0x03), levels());
                break;
            case 0x09:                                   // stimulation timing: bike angles in steps of 5
                bikeStart = (v[16] & 0xFF) * 5;
                bikeEnd = (v[17] & 0xFF) * 5;
                write(own(0x09), timing());
                break;
            case 0x16:                                   // feedback: gait audio, gait vibration, training audio, training vibration
                gaitAudioFeedback = v[0] != 0;
                gaitVibration = v[1] != 0;
                trainingAudioFeedback = v[2] != 0;
                trainingVibration = v[3] != 0;
                write(own(0x16), feedback());
                break;
            case 0x1A:                                   // daily log start index; bit 15 asks for all
                int index = in.getShort() & 0xFFFF;
                logCursor = (index & 0x8000) != 0 ? 0 : index & 0x0FFF;
                break;
            case 0x20:                                   // the phone's time
                Calendar phone = Calendar.getInstance();
                phone.set(v[0] + 2000, v[1] - 1, v[2], v[3], v[4], v[5]);
                clockOffsetMs = phone.getTimeInMillis() - System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    private void command(int op) {
        Mode before = mode;
        if (op == 0x12) {                                 // data refresh
            writeStatus(true);
        } else if (op == 0x39) {                          // status refresh
            writeLegStatus();
        } else if (op == 0x38) {                          // disconnect
            linkLost();
        } else if (op == (upper ? 0x07 : 0x15)) {         // today's step count
            write(own(0x11), 1, todaySteps & 0xFF, todaySteps >> 8);
        } else if (op == (upper ? 0x1E : 0x1F)) {         // the unit's time
            write(own(0x20), time(System.currentTimeMillis() + clockOffsetMs));
        } else if (op == (upper ? 0x16 : 0x17)) {         // daily log: first entry from the start index
            writeLogEntry();
        } else if (op == (upper ? 0x30 : 0x31)) {         // daily log: next entry
            writeLogEntry();
        } else if (op == (upper ? 0x00 : 0x02)) {
            mode = Mode.MANUAL;
        } else if (op == (upper ? 0x01 : 0x03)) {
            mode = Mode.OFF;
        } else if (op == (upper ? 0x08 : 0x09) || op == (upper ? 0x0E : 0x0F) || op == (upper ? 0x3A : 0x3B)) {
            mode = op <= 0x09 ? Mode.GAIT : op <= 0x0F ? Mode.TRAINING : Mode.BIKE;
        } else if (op == (upper ? 0x10 : 0x11) || op == (upper ? 0x13 : 0x14) || op == (upper ? 0x3C : 0x3D)) {
            Mode off = op <= 0x11 ? Mode.GAIT : op <= 0x14 ? Mode.TRAINING : Mode.BIKE;
            mode = mode == off ? Mode.OFF : mode;
        } else if (op == (upper ? 0x0A : 0x0B) || op == (upper ? 0x0C : 0x0D)) {
            audio = op == (upper ? 0x0A : 0x0B);
        } else {
            return;                                       // another unit's command
        }
        if (mode != before && mode != Mode.OFF && mode != Mode.MANUAL) {
            level = mode == Mode.GAIT ? gaitDefault : mode == Mode.TRAINING ? trainingDefault : bikeDefault;
            write(own(0x03), levels());
        }
        if (op != 0x12 && op != 0x38 && (mode != before || (op >= 0x0A && op <= 0x0D))) {
            writeLegStatus();
        }
    }

    /** One daily log entry: stored days, then today; the last one carries the end-of-log bit. */
    private void writeLogEntry() {
        List<int[]> log = new ArrayList<>(dailyLog);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        log.add(new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                todaySteps, level, 0, 0, 0, 0, 0});
        int i = Math.min(logCursor++, log.size() - 1);
        int[] e = log.get(i);
        int remaining = log.size() - 1 - i;
        int status = mode == Mode.OFF ? 0 : 1;          // 1: stimulating, no log now
        int head = i | status << 12 | (remaining == 0 ? 1 << 14 : 0);
        ByteBuffer b = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) head).putShort((short) e[3]).put((byte) e[4]).putShort((short) (0xB000 | remaining));
        for (int k = 5; k < 10; k++) {
            b.putShort((short) e[k]);
        }
        b.put((byte) (e[0] - 2000)).put((byte) e[1]).put((byte) e[2]);
        write(own(0x18), b.array());
    }

    // encoders

    private byte[] config() {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).put((byte) 0).put((byte) 40).putShort((short) 300).putShort((short) 50)
                .put((byte) 45).put((byte) 1).put((byte) footSensorPlacement).put((byte) (upper ? 4 : 2)).putShort((short) 4000);
        return b.put(time(System.currentTimeMillis() + clockOffsetMs)).array();
    }

    private byte[] timing() {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 100).putShort((short) 100).position(14);
        return b.put((byte) (upper ? 1 : 0)).put((byte) 0).put((byte) (bikeStart / 5)).put((byte) (bikeEnd / 5)).array();
    }

    private byte[] levels() {
        return bytes(level, gaitDefault, trainingDefault, bikeDefault);
    }

    private byte[] feedback() {
        return bytes(gaitAudioFeedback ? 1 : 0, gaitVibration ? 1 : 0, trainingAudioFeedback ? 1 : 0, trainingVibration ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private static byte[] params(byte[] p) {
        return p != null ? p : new byte[20];
    }

    private static byte[] time(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return bytes(c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private int nodePosition() {
        return left ? (upper ? 2 : 3) : (upper ? 4 : 5);
    }

    /** Id of this unit's own characteristic of a pair (upper id given; the lower one is one more). */
    private String own(int upperId) {
        return String.format("%04X", upperId + (upper ? 0 : 1));
    }

    // the air

    private void steps(Runnable... steps) {
        if (steps.length == 0) {
            return;
        }
        air.post(() -> {
            if (!connected) {
                return;
            }
            steps[0].run();
            Runnable[] rest = new Runnable[steps.length - 1];
            System.arraycopy(steps, 1, rest, 0, rest.length);
            steps(rest);
        });
    }

    private byte[] read(String id) {
        response = null;
        callback().onCharacteristicReadRequest(device, ++requestId, 0, characteristic(id));
        return response;
    }

    private void write(String id, int... values) {
        write(id, bytes(values));
    }

    private void write(String id, byte[] value) {
        callback().onCharacteristicWriteRequest(device, ++requestId, characteristic(id), false, true, 0, value);
    }

    private BluetoothGattCharacteristic characteristic(String id) {
        boolean deviceId = id.startsWith("21") || id.equals("2202");
        int service = deviceId ? (left ? 0xF003 : 0xF005) : (left ? 0xF002 : 0xF004);
        return server().characteristic(uuid(service), uuid(Integer.parseInt(id, 16)));
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("c113%04x-632f-4648-b494-b69bed68c72d", id));
    }

    private static ShadowGattServerWithIndications server() {
        return ShadowGattServerWithIndications.current;
    }

    private static BluetoothGattServerCallback callback() {
        return server().getGattServerCallback();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
