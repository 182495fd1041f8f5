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
    private BluetoothGattCharacteristic[]                           dataServiceCharacteristics = new BluetoothGattCharacteristic[35];

    public final static UUID                               ClientCharacteristicConfigurationUUID    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public L300Service(EPGData.LEG whichLeg) {
        if (whichLeg == EPGData.LEG.LEFT) {
            deviceIDService = new BluetoothGattService(L300.UUIDFromID(61443), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        } else if (whichLeg == EPGData.LEG.RIGHT) {
            deviceIDService = new BluetoothGattService(L300.UUIDFromID(61445), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }

        peripheralDeviceInfoCharacteristic = createReadWriteChar(8448);
        deviceIDService.addCharacteristic(peripheralDeviceInfoCharacteristic);
        centralDeviceInfoCharacteristic = createReadWriteChar(8449);
        deviceIDService.addCharacteristic(centralDeviceInfoCharacteristic);
        authenticationCharacteristic = createReadWriteChar(8706);
        deviceIDService.addCharacteristic(authenticationCharacteristic);

        if (whichLeg == EPGData.LEG.LEFT) {
            dataService = new BluetoothGattService(L300.UUIDFromID(61442), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        } else if (whichLeg == EPGData.LEG.RIGHT) {
            dataService = new BluetoothGattService(L300.UUIDFromID(61444), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }

        notificationOrCommandCharacteristic = new BluetoothGattCharacteristic(L300.UUIDFromID(8192), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(ClientCharacteristicConfigurationUUID, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notificationOrCommandCharacteristic.addDescriptor(descriptor);
        dataService.addCharacteristic(notificationOrCommandCharacteristic);
        centralDoneProcessingUUIDsCharacteristic = createReadWriteChar(8193);
        dataService.addCharacteristic(centralDoneProcessingUUIDsCharacteristic);
        centralDoneWithConnectionProcessingCharacteristic = createReadWriteChar(8194);
        dataService.addCharacteristic(centralDoneWithConnectionProcessingCharacteristic);
        authenticationReadCharacteristic = createReadWriteChar(8704);
        dataService.addCharacteristic(authenticationReadCharacteristic);
        authenticationWriteCharacteristic = createReadWriteChar(8705);
        dataService.addCharacteristic(authenticationWriteCharacteristic);

        for (int x = 0 ; x < 35 ; x++) {
            dataServiceCharacteristics[x] = new BluetoothGattCharacteristic(L300.UUIDFromID(x), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            dataService.addCharacteristic(dataServiceCharacteristics[x]);
        }
    }

    private static BluetoothGattCharacteristic createReadWriteChar(int id) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(L300.UUIDFromID(id), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        return characteristic;
    }
}
