// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for an EPG unit, its radio side: the part of the phone's Bluetooth stack between the
 * app's GATT server and the stand-in units (EpgUnit). Robolectric's server records responses but
 * hands nothing on; this shadow does what the stack does: it reports each added service back
 * (onServiceAdded), delivers the indications the app sends (notifyCharacteristicChanged) and the
 * answers to reads (sendResponse) to the unit they are addressed to, and tells a unit when the
 * app drops its link (cancelConnection). A server an earlier test opened reaches no unit (its
 * timers may still run). Use with @Config(shadows = ShadowGattServerWithIndications.class).
 * Its Advertiser shows what the phone advertises.
 */
@Implements(BluetoothGattServer.class)
public class ShadowGattServerWithIndications extends ShadowBluetoothGattServer {
    /** The server the app opened last; the units connect to it. */
    static ShadowGattServerWithIndications current;

    final Handler air = new Handler(Looper.getMainLooper());

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        current = this;
    }

    /** The services the app added so far. */
    java.util.List<BluetoothGattService> services() {
        return getServices();
    }

    /** A characteristic of one of the services the app added. */
    BluetoothGattCharacteristic characteristic(java.util.UUID service, java.util.UUID characteristic) {
        return getService(service).getCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        // This stub always reports the service as GATT_SUCCESS, posted on the main looper,
        // whatever super.addService returned. The Android stack can pass a failure status to
        // onServiceAdded.
        air.post(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return added;
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        EpgUnit unit = this == current ? EpgUnit.at(device) : null;
        byte[] value = characteristic.getValue();
        return unit != null && value != null && unit.indicate(value.clone());
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        boolean sent = super.sendResponse(device, requestId, status, offset, value);
        EpgUnit unit = EpgUnit.at(device);
        if (unit != null) {
            unit.response = value;
        }
        return sent;
    }

    @Implementation
    @Override
    protected void cancelConnection(BluetoothDevice device) {
        super.cancelConnection(device);
        EpgUnit unit = this == current ? EpgUnit.at(device) : null;
        if (unit != null) {
            air.post(unit::linkLost);
        }
    }

    /**
     * The phone's advertiser, for seeing what is on air: as the stack does, it runs one
     * advertisement per callback and refuses a second start on a running one.
     * Use with @Config(shadows = ShadowGattServerWithIndications.Advertiser.class).
     */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        static final Map<AdvertiseCallback, AdvertiseData> onAir = new HashMap<>();

        /** The service UUIDs the phone advertises now. */
        public static List<ParcelUuid> onAir() {
            List<ParcelUuid> uuids = new ArrayList<>();
            onAir.values().forEach(data -> uuids.addAll(data.getServiceUuids()));
            return uuids;
        }

        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            if (onAir.containsKey(callback)) {
                main.post(() -> callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED));
            } else {
                onAir.put(callback, data);
                main.post(() -> callback.onStartSuccess(settings));
            }
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            onAir.remove(callback);
        }
    }
}
