/*
 * Holds the device's reply to authentication. updateData copies the incoming bytes and reads the
 * first byte into auth_status. validateData then turns status 1 into 0 and any other value into
 * BluetoothGatt.GATT_FAILURE, and updateData returns that result to its caller.
 */
package telverio.com.telverio.model;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleAuthWriteData extends BleCharacteristic
{
	public final String TAG = "BLE:";
	public byte auth_status;

	public BleAuthWriteData(Enums.LegType legType) {
		super(legType);
	}

	@Override
	public String getName() {
		return "EPG Authentication Write Data for";
	}

	@Override
	public synchronized byte[] getData() {
		return rawData;
	}

	public int validateData() {
		int error = 0;
		if(auth_status == 1)
		{
			error = 0;
		}
		else
		{
			error = BluetoothGatt.GATT_FAILURE;
		}

		Log.d(TAG, "Auth Write Data Status : " + auth_status);
		return error;

	}

	@Override
	public synchronized int updateData(byte[] rawData) {
		// An empty array is still copied into rawData, but dataBuffer.get() then throws
		// BufferUnderflowException.
		super.rawData = new byte[rawData.length];

		System.arraycopy(rawData, 0, this.rawData, 0, rawData.length);

		ByteBuffer dataBuffer = ByteBuffer.wrap(rawData);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		auth_status = dataBuffer.get();

		return validateData();
	}

}
