/*
 * Builds the GATT services that one leg exposes: a device ID service with peripheral info, central
 * info and authentication characteristics, and a data service. The data service holds an
 * indicate-capable notify characteristic, four control characteristics and DATA_CH_ID_COUNT
 * generic read/write ones. L300GattServer creates one instance per leg and registers both of its
 * services. Every characteristic UUID is built from an integer ID by L300.UUIDFromID, and the
 * server maps UUIDs back with L300.IDFromUUID to route requests.
 */
package com.telverio.epglib.L300;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.telverio.epglib.EPGData;

import java.util.UUID;

public class L300Service {
    public final static String                                      TAG = "L300Service";
    public BluetoothGattService                                     deviceIDService;
    public BluetoothGattCharacteristic                              peripheralDeviceInfoCharacteristic;
    public BluetoothGattCharacteristic                              centralDeviceInfoCharacteristic;
    public BluetoothGattCharacteristic                              authenticationCharacteristic;
    public BluetoothGattService                                     dataService;
    public BluetoothGattCharacteristic notificationOrCommandCharacteristic;
    public BluetoothGattCharacteristic                              centralDoneProcessingUUIDsCharacteristic;
    public BluetoothGattCharacteristic                              centralDoneWithConnectionProcessingCharacteristic;
    public BluetoothGattCharacteristic                              authenticationReadCharacteristic;
    public BluetoothGattCharacteristic                              authenticationWriteCharacteristic;
    /**
     * Generic characteristics with IDs 0 to DATA_CH_ID_COUNT - 1; the server passes reads and
     * writes on them to L300Central.
     */
    private BluetoothGattCharacteristic[]                           dataServiceCharacteristics = new BluetoothGattCharacteristic[L300.DATA_CH_ID_COUNT];

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID; the server watches
     * writes to it to detect subscriptions.
     */
    public final static UUID                               ClientCharacteristicConfigurationUUID    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A null leg matches neither branch and leaves deviceIDService null, so the first
     * addCharacteristic call throws NullPointerException.
     */
    public L300Service(EPGData.LEG whichLeg) {
        if (whichLeg == EPGData.LEG.LEFT) {
            deviceIDService = new BluetoothGattService(L300.UUIDFromID(L300.DEVICE_SERVICE_LEFT_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        } else if (whichLeg == EPGData.LEG.RIGHT) {
            deviceIDService = new BluetoothGattService(L300.UUIDFromID(L300.DEVICE_SERVICE_RIGHT_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }

        // All device ID characteristics are plain read/write, with no notify or indicate property.
        peripheralDeviceInfoCharacteristic = createReadWriteChar(L300.PERIPH_DEVICE_INFO_CH_ID);
        deviceIDService.addCharacteristic(peripheralDeviceInfoCharacteristic);
        centralDeviceInfoCharacteristic = createReadWriteChar(L300.CENTRAL_DEVICE_INFO_CH_ID);
        deviceIDService.addCharacteristic(centralDeviceInfoCharacteristic);
        authenticationCharacteristic = createReadWriteChar(L300.AUTHENTICATION_CH_ID);
        deviceIDService.addCharacteristic(authenticationCharacteristic);

        if (whichLeg == EPGData.LEG.LEFT) {
            dataService = new BluetoothGattService(L300.UUIDFromID(L300.DATA_SERVICE_LEFT_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        } else if (whichLeg == EPGData.LEG.RIGHT) {
            dataService = new BluetoothGattService(L300.UUIDFromID(L300.DATA_SERVICE_RIGHT_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }

        // The only characteristic with PROPERTY_INDICATE, so L300GattServer sends its updates as
        // confirmed indications; the descriptor below is what a central writes to subscribe.
        notificationOrCommandCharacteristic = new BluetoothGattCharacteristic(L300.UUIDFromID(L300.NOTIFY_UUID_CH_ID), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor's permissions reuse the characteristic permission constants.
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(ClientCharacteristicConfigurationUUID, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notificationOrCommandCharacteristic.addDescriptor(descriptor);
        dataService.addCharacteristic(notificationOrCommandCharacteristic);
        centralDoneProcessingUUIDsCharacteristic = createReadWriteChar(L300.CENTRAL_DONE_PROC_CH_ID);
        dataService.addCharacteristic(centralDoneProcessingUUIDsCharacteristic);
        centralDoneWithConnectionProcessingCharacteristic = createReadWriteChar(L300.CENTRAL_DONE_CONN_PROC_CH_ID);
        dataService.addCharacteristic(centralDoneWithConnectionProcessingCharacteristic);
        authenticationReadCharacteristic = createReadWriteChar(L300.AUTHENTICATION_READ_CH_ID);
        dataService.addCharacteristic(authenticationReadCharacteristic);
        authenticationWriteCharacteristic = createReadWriteChar(L300.AUTHENTICATION_WRITE_CH_ID);
        dataService.addCharacteristic(authenticationWriteCharacteristic);

        // The loop index is used directly as the characteristic ID.
        for (int x = 0 ; x < L300.DATA_CH_ID_COUNT ; x++) {
            dataServiceCharacteristics[x] = new BluetoothGattCharacteristic(L300.UUIDFromID(x), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            dataService.addCharacteristic(dataServiceCharacteristics[x]);
        }
    }

    /**
     * Read and write are set both as properties and as permissions.
     */
    private static BluetoothGattCharacteristic createReadWriteChar(int id) {
        return new BluetoothGattCharacteristic(L300.UUIDFromID(id), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
    }
}
