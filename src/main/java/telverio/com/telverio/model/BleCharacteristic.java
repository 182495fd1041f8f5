/*
 * Abstract base for one BLE characteristic tied to a leg and, optionally, an EPG position.
 * Subclasses implement getName, getData and updateData around the shared rawData buffer. The base
 * turns the position into a description suffix and into the preference and map keys that
 * BleEpgDailyLogData uses. setEPGPosition(boolean) derives the position from the leg passed to the
 * constructor.
 */
package telverio.com.telverio.model;

public abstract class BleCharacteristic {
	/**
	 * BleEpgDailyLogData drops any update that arrives while this is false. It clears the flag
	 * itself when a log run ends or stimulation mode is reported.
	 */
	public boolean uuidInProgress = false;//to track proper request

	/**
	 * Holds the last payload stored by a subclass's updateData or setDefaultData. It is null until
	 * one of them runs, and several subclasses return it from getData as is.
	 */
	protected byte[] rawData = null;

	protected Enums.LegType	mLegPosition;
	public Enums.EpgPositionType mEpgPostion = null;

	/**
	 * Only BleEpgConfiguration.updateData sets this true among the shown classes; it is reset only
	 * through setValueChanged.
	 */
	protected boolean mValueChanged = false;

	public BleCharacteristic(Enums.LegType legType)
	{
		mLegPosition = legType;
	}

	abstract public String getName();

	abstract public byte[] getData();

	abstract public int updateData(byte[] rawData);

	/**
	 * Appends a space and the position words to the name, so "EPG Configuration for" with
	 * UpperLeft gives "EPG Configuration for Upper Left". With no position only the name is
	 * returned, and a null name returns null.
	 */
	public String getDescription() {
		String result = "";

		result = getName();
		if (result != null) {
			String extra = "";
			if (mEpgPostion != null) {
				switch (mEpgPostion) {
					case UpperRight    :
						extra = " Upper Right";
						break;
					case UpperLeft    :
						extra = " Upper Left";
						break;
					case LowerRight    :
						extra = " Lower Right";
						break;
					case LowerLeft    :
						extra = " Lower Left";
						break;
					default:
						break;
				}
			}

			result += extra;
		}

		return result;
	}

	public void setValueChanged(boolean value)
	{
		mValueChanged = value;
	}

	public boolean getValueChanged()
	{
		return mValueChanged;
	}

	public void setEPGPosition(Enums.EpgPositionType position)
	{
		mEpgPostion = position;
	}

	/**
	 * Preference key under which BleEpgDailyLogData saves the last log index for this position; it
	 * is an empty string when no position is set.
	 */
	public String getEPGPositionStringIndex()
	{
		if(mEpgPostion == null) {
			return "";
		}
		if(mEpgPostion == Enums.EpgPositionType.LowerLeft)
		{
			return "LOWER_LEFT_START_INDEX";
		}
		else if(mEpgPostion == Enums.EpgPositionType.LowerRight)
		{
			return "LOWER_RIGHT_START_INDEX";
		}
		else if(mEpgPostion == Enums.EpgPositionType.UpperLeft)
		{
			return "UPPER_LEFT_START_INDEX";
		}
		else if(mEpgPostion == Enums.EpgPositionType.UpperRight)
		{
			return "UPPER_RIGHT_START_INDEX";
		}

		return "";

	}


	/**
	 * Key for this position inside each day's map built by
	 * BleEpgDailyLogData.addToEpgDailyLodData.
	 */
	public String getEPGPositionString()
	{
		if(mEpgPostion == null) {
			return "";
		}
		if(mEpgPostion == Enums.EpgPositionType.LowerLeft)
		{
			return "LOWER_LEFT";
		}
		else if(mEpgPostion == Enums.EpgPositionType.LowerRight)
		{
			return "LOWER_RIGHT";
		}
		else if(mEpgPostion == Enums.EpgPositionType.UpperLeft)
		{
			return "UPPER_LEFT";
		}
		else if(mEpgPostion == Enums.EpgPositionType.UpperRight)
		{
			return "UPPER_RIGHT";
		}

		return "";

	}

	/**
	 * Preference key for the flag BleEpgDailyLogData sets once this position's log has been read
	 * to its end.
	 */
	public String getEPGHasLogDataString()
	{
		if(mEpgPostion == null) {
			return "";
		}

		if(mEpgPostion == Enums.EpgPositionType.LowerLeft)
		{
			return "LOWER_LEFT_HAS_LOG_DATA";
		}
		else if(mEpgPostion == Enums.EpgPositionType.LowerRight)
		{
			return "LOWER_RIGHT_HAS_LOG_DATA";
		}
		else if(mEpgPostion == Enums.EpgPositionType.UpperLeft)
		{
			return "UPPER_LEFT_HAS_LOG_DATA";
		}
		else if(mEpgPostion == Enums.EpgPositionType.UpperRight)
		{
			return "UPPER_RIGHT_HAS_LOG_DATA";
		}

		return "";

	}
	/**
	 * A leg value other than RIGHT_LEG or LEFT_LEG leaves mEpgPostion as it was.
	 */
	public void setEPGPosition(boolean isUpper)
	{
		if(mLegPosition == Enums.LegType.RIGHT_LEG)
		{
			if(isUpper)
			{
				mEpgPostion = Enums.EpgPositionType.UpperRight;
			}
			else
			{
				mEpgPostion = Enums.EpgPositionType.LowerRight;

			}
		}
		else if(mLegPosition == Enums.LegType.LEFT_LEG)
		{
			if(isUpper)
			{
				mEpgPostion = Enums.EpgPositionType.UpperLeft;
			}
			else
			{
				mEpgPostion = Enums.EpgPositionType.LowerLeft;
			}
		}
	}
}
