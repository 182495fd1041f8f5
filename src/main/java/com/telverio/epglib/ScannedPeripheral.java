package com.telverio.epglib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * Class to hold BLE Peripherals.
 * Derived classes should instantiate these based on device_types, and should not directly deal with them beyond that.
 * This is for STORAGE, not for CONNECTED entities.  Derived classes should detect connection capability and provide a 'connect' method themselves.
 */
public class ScannedPeripheral {
    public ScannedPeripheral(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        mBluetoothGatt = null;
        // The ID is read from the device at construction, so bluetoothDevice must not be null.
        deviceID = mBluetoothDevice.getAddress();
    }

    private static final String TAG = "ScannedPeripheral";

    private long rssiSum = 0;
    private long rssiCount = 0;

    protected long mRSSI = 0;                           // Average RSSI within a RSSI collection window
    protected Boolean isFresh = false;                  // Took an RSSI reading on the last update cycle

    protected BluetoothDevice mBluetoothDevice = null;  // Store the device representation
    protected BluetoothGatt mBluetoothGatt = null;                    // Lazy-instantiate the GATT connection as needed

    public String deviceID = "";                            // Unique ID for device (its address)

    /**
     * Return the current RSSI
     * @return The average RSSI of the last collection window.
     */
    public long getRSSI() {
        return mRSSI;
    }

    /**
     * @return A BluetoothDevice representing the device we've discovered
     */
    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    // Rely on BLE API to detect whether devices have been discovered.
    public Boolean hasBLEDevice(BluetoothDevice device) {
        // Returns false when either device is null rather than throwing.
        if (device != null && mBluetoothDevice != null && mBluetoothDevice.equals(device))
            return true;
        return false;
    }

    // Update the next period's average RSSI as we run scan timers to detect signal strength.
    public void addRSSI(int RSSI) {
        // Readings are summed in a long, so a long scan window cannot overflow the sum.
        rssiSum += RSSI;
        rssiCount++;
    }

    public void updateRSSI() {
        // Device was scanned.  Update scanResult's rssi info for this period.
        if (rssiCount > 0) {
            // Integer division truncates toward zero. For example, readings -60 and -63 give a sum
            // of -123 and an average of -61.
            mRSSI = rssiSum / rssiCount;
            isFresh = true;
        }
        else {
            // With no readings, mRSSI keeps the previous window's average, and only isFresh shows
            // that it is stale.
            isFresh = false;
        }
        // Each call closes the current window; readings added afterwards count toward the next
        // window.
        rssiCount = 0;      // Initialize RSSI counter for next iteration
        rssiSum = 0;
    }
}
