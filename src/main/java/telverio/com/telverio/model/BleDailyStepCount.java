/*
 * Parses the device's reply to a step-count request for one EPG position. The reply is a status
 * byte followed, on success, by an unsigned 16-bit little-endian count. The constructor fixes the
 * position from the leg and the upper/lower flag.
 */
package telverio.com.telverio.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleDailyStepCount extends BleCharacteristic
{
	public final String TAG = "BLE:";
	public byte requestStatus;

	public int stepCount;

	public static final byte BNS_BT_DAILY_STEP_COUNT_REJECTED = 0;
	public static final byte BNS_BT_DAILY_STEP_COUNT_SUCCESS = 1;

	public BleDailyStepCount(Enums.LegType legType, boolean isUpper)
	{
		super(legType);
		setEPGPosition(isUpper);
	}

	@Override
	public String getName()
	{
		return "EPG Today Step Count for";
	}

	@Override
	public synchronized byte[] getData()
	{
		return rawData;
	}

	public int validateData()
	{
		int error = 0;
		// A rejection is only logged and 0 is still returned, so requestStatus is the only record
		// of the outcome.
		if(requestStatus == BNS_BT_DAILY_STEP_COUNT_REJECTED)
		{
			Log.d(TAG, "***Error***, Daily Step Count Rejected");
		}

		return error;

	}

	@Override
	public synchronized int updateData(byte[] rawData)
	{
		super.rawData = new byte[rawData.length];

		System.arraycopy(rawData, 0, this.rawData, 0, rawData.length);

		ByteBuffer dataBuffer = ByteBuffer.wrap(rawData);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		requestStatus = dataBuffer.get();

		// On any other status stepCount keeps its previous value. For example, bytes 01 34 12 give
		// 0x1234 = 4660, and the mask keeps counts above 32767 positive.
		if(requestStatus == BNS_BT_DAILY_STEP_COUNT_SUCCESS)
		{
			stepCount = dataBuffer.getShort() & 0xffff;
		}

		return validateData();
	}
}
