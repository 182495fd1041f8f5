/*
 * Bundles a device, a characteristic, a command byte array and a response-needed flag into one
 * object whose public fields the constructor sets, keeping the array by reference.
 */
package telverio.com.telverio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

public class BLECommand
{
    public BluetoothDevice mDevice;
    public BluetoothGattCharacteristic mCharacteristic;
    public byte[] mCommand;
    public boolean mResponseNeeded;

    public BLECommand(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] command, boolean responseNeeded) {
        mDevice = device;
        mCharacteristic = characteristic;
        mCommand = command;
        mResponseNeeded = responseNeeded;
    }
}
