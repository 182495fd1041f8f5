/*
 * Keeps the training-mode channel amplitude record for one EPG position as a raw byte copy with no
 * parsing. updateData always returns 0, and setDefaultData resets the record to 20 zero bytes.
 */
package telverio.com.telverio.model;

import java.util.Arrays;

public class BleEpgChannelAmplitudeTraining extends BleCharacteristic
{
	public final String TAG = "BLE:";

	public BleEpgChannelAmplitudeTraining(Enums.LegType legType, boolean isUpper) {
		super(legType);
		setEPGPosition(isUpper);
	}

	@Override
	public String getName() {
		return "EPG Channel Amplitude Training for";
	}

	@Override
	public synchronized byte[] getData() {
		return rawData;
	}

	public int validateData() {
		int error = 0;
		return error;
	}

	@Override
	public synchronized int updateData(byte[] rawData) {
		// A fresh copy is taken so later changes to the caller's array do not alter what getData
		// returns.
		super.rawData = new byte[rawData.length];

		System.arraycopy(rawData, 0, this.rawData, 0, rawData.length);

		return 0;

	}

	public synchronized void setDefaultData()
	{
		super.rawData = new byte[20];
		Arrays.fill(super.rawData,(byte)0);
	}

}
