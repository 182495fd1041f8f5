/*
 * Maps the 20-byte EPG configuration record to public fields and back. updateData decodes a
 * little-endian payload in a fixed field order and sets mValueChanged. setDefaultData assigns
 * default values and encodes them in the same order into rawData. Both paths must keep the same
 * layout: 2+1+1+2+2+1+1+1+1+2 bytes of settings followed by six date and time bytes.
 */
package telverio.com.telverio.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleEpgConfiguration extends BleCharacteristic
{
	public final String TAG = "BLE:";

	public int channelConfigurationBitFields;
	public int epgWaveform;
	public int epgPulseRate;
	public int epgPulseWidth;//in usec
	public int epgInterphasePeriod;//in usec
	public int epgAngleOrientation;
	public int defaultToAlgorithm;
	public int footSensorPlacement;
	public int electrodeType;
	public int maxStrimulaitonOnPeriod;
	public byte year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;

	public BleEpgConfiguration(Enums.LegType legType, boolean isUpper) {
		super(legType);
		setEPGPosition(isUpper);

	}
	@Override
	public String getName() {
		return "EPG Configuration for";
	}


	@Override
	public synchronized byte[] getData() {
		return rawData;
	}

	public int validateData()
	{
		int error = 0;
		return error;
	}

	@Override
	public synchronized int updateData(byte[] rawData) {
		super.rawData = new byte[rawData.length];

		System.arraycopy(rawData, 0, this.rawData, 0, rawData.length);

		//set data member in this object
		ByteBuffer dataBuffer = ByteBuffer.wrap(rawData);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The masks read signed Java bytes and shorts as unsigned values, so a pulse-rate byte
		// 0xC8 becomes 200, not -56. A payload shorter than 20 bytes throws
		// BufferUnderflowException partway, leaving earlier fields updated and rawData already
		// replaced.
		channelConfigurationBitFields = dataBuffer.getShort() & 0xffff;

		epgWaveform = dataBuffer.get() & 0xff;

		epgPulseRate = dataBuffer.get() & 0xff;

		epgPulseWidth = dataBuffer.getShort() & 0xffff;

		epgInterphasePeriod = dataBuffer.getShort() & 0xffff;

		epgAngleOrientation = dataBuffer.get() & 0xff;

		defaultToAlgorithm = dataBuffer.get() & 0xff;

		footSensorPlacement = dataBuffer.get() & 0xff;

		electrodeType = dataBuffer.get() & 0xff;

		maxStrimulaitonOnPeriod = dataBuffer.getShort() & 0xffff;

		// The date and time bytes are stored signed, without masking.
		year = dataBuffer.get();
		month = dataBuffer.get();
		day = dataBuffer.get();
		hour = dataBuffer.get();
		minute = dataBuffer.get();
		second = dataBuffer.get();

		// Only this path sets the changed flag; setDefaultData leaves it as it was.
		mValueChanged = true;

		return validateData();

	}

	public synchronized void setDefaultData()
	{
		byte[]  byteArray = new byte[20];
		channelConfigurationBitFields = 0x0001;
		epgWaveform = 0;
		epgPulseRate = 40;//40Hz
		epgPulseWidth = 300;
		epgInterphasePeriod = 50;//50us, 0.05ms
		epgAngleOrientation = 45;//45°
		defaultToAlgorithm = 1;//Enable
		footSensorPlacement = 0;
		// The electrode default depends on the position set by the constructor: lower positions
		// get 2, while upper positions and a missing position get 4.
		if(mEpgPostion == Enums.EpgPositionType.LowerLeft || mEpgPostion == Enums.EpgPositionType.LowerRight)
		{
			electrodeType = 2;
		}
		else
		{

			electrodeType = 4;
		}

		maxStrimulaitonOnPeriod = 4000;
		year = 0;
		month = 1;
		day = 1;
		hour = 0;
		minute = 0;
		second = 0;

		ByteBuffer dataBuffer = ByteBuffer.wrap(byteArray);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Fields are narrowed back to byte or short in little-endian order, so 300 is written as
		// 0x2C 0x01 and 4000 as 0xA0 0x0F.
		dataBuffer.putShort((short)channelConfigurationBitFields);
		dataBuffer.put((byte)epgWaveform);
		dataBuffer.put((byte)epgPulseRate);
		dataBuffer.putShort((short)epgPulseWidth);
		dataBuffer.putShort((short)epgInterphasePeriod);
		dataBuffer.put((byte)epgAngleOrientation);
		dataBuffer.put((byte)defaultToAlgorithm);
		dataBuffer.put((byte)footSensorPlacement);
		dataBuffer.put((byte)electrodeType);
		dataBuffer.putShort((short)maxStrimulaitonOnPeriod);
		dataBuffer.put(year);
		dataBuffer.put(month);
		dataBuffer.put(day);
		dataBuffer.put(hour);
		dataBuffer.put(minute);
		dataBuffer.put(second);

		// array() returns the wrapped byteArray itself, which is exactly the 20 bytes written
		// above.
		super.rawData = dataBuffer.array();

	}
}
