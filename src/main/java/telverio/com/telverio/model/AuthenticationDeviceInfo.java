package telverio.com.telverio.model;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 	Authentication Device Info Characteristic
 */
public class AuthenticationDeviceInfo extends BleCharacteristic {

	public final String TAG = "BLE:";
	
    public byte bt_version_minor = 0;
    public byte bt_version_major = 1;

	public boolean fwVersion_legacy;
    
	public AuthenticationDeviceInfo(Enums.LegType legType) {
		super(legType);
	}

	@Override
	public String getName() {
		return "EPG Authentication Device ID for";
	}

	public int validateData(){
		int ret=0;

		// fwVersion_legacy changes only on a match. An unsupported version keeps its previous
		// value and returns 257.
		if ((bt_version_major == PeripheralDeviceInfo.BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1 &&
				bt_version_minor == PeripheralDeviceInfo.BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_0)) {
			fwVersion_legacy = false;
		} else if ((bt_version_major == PeripheralDeviceInfo.BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1_LEGACY &&
				bt_version_minor == PeripheralDeviceInfo.BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_0)) {
			fwVersion_legacy = true;
		} else {
			// Unsupported firmware version
			ret = BluetoothGatt.GATT_FAILURE;
		}

		return ret;
	}

	/**
	 * Get data as a byte array.
	 * 
	 * @return The byte array representing the data.
	 */
	synchronized public byte[] getData() {
		return rawData;
	}
	
	/**
	 * Use byte array as the data source. i.e. write or store the supplied data.
	 * 
	 * @param bytes the byte array to use for the data source
	 * 
	 * @return The result of {@link #validateData()}
	 */
	synchronized public int updateData(byte [] bytes) {
		// Store raw data
		rawData = new byte[bytes.length];
		// Copying keeps rawData unaffected by later writes to the caller's array.
		System.arraycopy(bytes, 0, rawData, 0, bytes.length);
		
		// The first two bytes are minor, then major, so {3, 7} gives minor 3, major 7. Single-byte
		// reads ignore byte order. Fewer than two bytes throws BufferUnderflowException.
		ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        bt_version_minor = buf.get();
        bt_version_major =  buf.get();

		return validateData();
	}

}
