// Stand-in for an EPG unit (a device that can't be had here), for runs under Robolectric.
package com.telverio.standin.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * A stand-in for an EPG unit, its radio side: the part of the phone's Bluetooth stack between the
 * library's L300GattServer and a {@link CentralUnit}. Robolectric's server only records; this one
 * reports each added service back, hands indications and read answers to the unit they are
 * addressed to (confirming each indication with onNotificationSent), and tells a unit when the
 * phone drops its link. Its advertiser reports a started advertisement as the stack does. Use with
 * {@code @Config(shadows = {ShadowPhoneRadio.class, ShadowPhoneRadio.Advertiser.class})}.
 */
@Implements(BluetoothGattServer.class)
public class ShadowPhoneRadio extends ShadowBluetoothGattServer {
    /** The server the phone opened last; units connect to it. */
    static ShadowPhoneRadio current;
    /** The status the phone reports for each indication it sends. */
    public static int notifyStatus = BluetoothGatt.GATT_SUCCESS;

    @Override
    public void setGattServerCallback(android.bluetooth.BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        current = this;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        // Always reports GATT_SUCCESS, even when added is false; on Android the stack passes its
        // own status and can report a failure.
        new Handler(Looper.myLooper()).post(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return added;
    }

    /**
     * The confirm argument is ignored: the value always reaches a subscribed unit and
     * onNotificationSent always follows, whereas on Android confirm chooses an indication, which
     * the remote must confirm, over a plain notification.
     */
    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
        CentralUnit unit = CentralUnit.at(device);
        if (unit == null || !unit.subscribed) return false;
        unit.indicated(c.getValue().clone());
        new Handler(Looper.myLooper()).post(() -> getGattServerCallback().onNotificationSent(device, notifyStatus));
        return true;
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        boolean sent = super.sendResponse(device, requestId, status, offset, value);
        CentralUnit unit = CentralUnit.at(device);
        if (unit != null) unit.answered(requestId, status == BluetoothGatt.GATT_SUCCESS ? value : null);
        return sent;
    }

    /** One of the server's characteristics, as a unit finds it after discovery. */
    BluetoothGattCharacteristic characteristic(java.util.UUID service, java.util.UUID id) {
        for (BluetoothGattService s : getServices()) {
            if (s.getUuid().equals(service)) return s.getCharacteristic(id);
        }
        return null;
    }

    @Implementation
    @Override
    protected void cancelConnection(BluetoothDevice device) {
        super.cancelConnection(device);
        CentralUnit unit = CentralUnit.at(device);
        if (unit != null) unit.linkLost();
    }

    /** The phone's advertiser: an advertisement it is asked for starts, and is reported started. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        /** What the phone advertises now, or null. */
        public static AdvertiseData on = null;

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            on = null;
        }

        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            on = data;
            // Every start is reported as a success; on Android the stack can call onStartFailure
            // instead.
            new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
        }
    }
}
