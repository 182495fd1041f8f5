/*
 * Decodes a six-byte device info payload from the central into public byte fields and checks its
 * version. setData must run before validateData, which only reads majorVer; the bond status
 * constants give the codes 0 through 8 that the bondStatus byte can be compared with.
 */
package com.telverio.epglib.L300.Characteristics;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implementation of the services Device Info characteristic
 */

public class CentralDeviceInfo {
    /* Major and Minor versions */
    public static final byte MAJOR_VERSION = 0x01;
    public static final byte MINOR_VERSION = 0x00;

    public final String TAG = "Central Device Info";

    public byte minorVer;
    public byte majorVer;
    public byte nodePosition;
    public byte legPosition;
    public byte bondStatus;
    public byte transmitPower;

    public static final byte BOND_STATUS_SUCCESS = 0;
    public static final byte BOND_STATUS_REPLACE_SUCCESS = 1;
    public static final byte BOND_STATUS_WRONG_NODE_FAILED = 2;
    public static final byte BOND_STATUS_WRONG_LEG_FAILED = 3;
    public static final byte BOND_STATUS_INVALID_BLUETOOTH_VERSION_FAILED = 4;
    public static final byte BOND_STATUS_INVALID_DEVICE_DATA_FAILED = 5;
    public static final byte BOND_STATUS_CHARACTERISTIC_DISCOVERY_FAILED = 6;
    public static final byte BOND_STATUS_NOT_IN_PROXIMITY_FAILED = 7;
    public static final byte BOND_STATUS_UNKNOWN_ERROR = 8;

    public int validateData() {

        // Only a newer major version fails, and the minor version is ignored: majorVer 2 returns
        // GATT_FAILURE, while 1 or 0 returns GATT_SUCCESS.
        if (majorVer > MAJOR_VERSION) {
            // newer major version than supported
            return BluetoothGatt.GATT_FAILURE;
        }

        return BluetoothGatt.GATT_SUCCESS;
    }

    public void setData(byte[] data) {

        // Each get reads one byte, so little-endian order has no effect here; fewer than six bytes
        // throws BufferUnderflowException, and bytes past the sixth are ignored.
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        minorVer = wrapped.get();
        majorVer = wrapped.get();
        nodePosition = wrapped.get();
        legPosition = wrapped.get();
        bondStatus = wrapped.get();
        transmitPower = wrapped.get();
    }

    public byte[] getData() {

        final int size = 20;
        byte[] pairingData = new byte[size];

        return pairingData;
    }
}
