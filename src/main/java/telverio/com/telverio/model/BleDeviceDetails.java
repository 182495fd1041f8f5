/*
 * Plain holder that pairs a BluetoothDevice with its MAC address string and leg position label;
 * every field starts null and is set only through the setters.
 */
package telverio.com.telverio.model;

import android.bluetooth.BluetoothDevice;

public class BleDeviceDetails {
    private BluetoothDevice bleDevices;
    private String macAddress;
    /**
     * The leg is kept as free text rather than Enums.LegType, so nothing checks its value.
     */
    private String legPosition;

    public BluetoothDevice getBleDevices() {
        return bleDevices;
    }

    public void setBleDevices(BluetoothDevice bleDevices) {
        this.bleDevices = bleDevices;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLegPosition() {
        return legPosition;
    }

    public void setLegPosition(String legPosition) {
        this.legPosition = legPosition;
    }
}
