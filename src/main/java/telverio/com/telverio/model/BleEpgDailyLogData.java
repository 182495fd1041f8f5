/*
 * Receives daily activity log records for one leg's EPG position, one day per update. updateData
 * ignores data unless uuidInProgress is set, then decodes the packed 20-byte little-endian record.
 * validateData acts on the record's status. A normal record is copied into the shared
 * BNSBodyData.uuidEpgDailyLogData map, keyed by days since 2000 and then by position. It then
 * either marks the log finished in preferences or asks for the next day. requestForNextDay,
 * inStimulationMode and isDataValid are recomputed on each update for callers to read.
 */
package telverio.com.telverio.model;

import android.util.Log;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.application.MyApplication;
import telverio.com.telverio.utill.AppUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BleEpgDailyLogData extends BleCharacteristic
{
	public final String TAG = "BLE:";

	public int logStatus;
	public boolean endOfLog;
	public boolean corrupted;
	public int remainingCount;

	/**
	 * Filled by validateData from year, month and day; the same value keys the shared per-day map.
	 */
	public Integer daysSince2000;
	public Calendar logDate;

	public int logIndex;
	public int stepCount;
	public int currentAmplitude;
	public int gaitModeTime;//in minutes
	public int walkingTime;//in minutes
	public int trainingModeTime;//in minutes
	public int pace;//pace in steps/hour
	public int swingToStanceRatio;
	public byte year;
	public byte month;
	public byte day;


	public boolean isDataValid;

	public boolean requestForNextDay;

	public boolean inStimulationMode;

	public boolean remainingCountValid;

	public BleEpgDailyLogData(Enums.LegType legType) {
		super(legType);
	}

	@Override
	public String getName() {
		return "EPG Daily Log Data for";
	}

	@Override
	public synchronized byte[] getData() {
		return rawData;
	}

	public int validateData() {
		// These flags are reset first so each record's outcome stands on its own.
		requestForNextDay = false;
		inStimulationMode = false;
		isDataValid = false;

		// The year byte is an offset from 2000 and the month is 1-based, so bytes 24, 3, 15 give
		// 15 March 2024 (Calendar month 2). Hour and minute are zeroed, but seconds and
		// milliseconds keep the current time's values.
		logDate = Calendar.getInstance();
		logDate.set(year + 2000, month - 1, day, 0, 0);

		daysSince2000 = AppUtil.getDaysSince2000(logDate.getTime());

		switch(logStatus)
		{
			case 0:
				// The record is stored before the end-of-log check, so the final record of a run
				// is kept as well.
				addToEpgDailyLodData();

				if(endOfLog) {
					TelverioPreferences.getInstance().putBooleanInPrefs(MyApplication.getInstance().getApplicationContext(),
							getEPGHasLogDataString(), true);

					TelverioPreferences.getInstance().putIntegerInPrefs(MyApplication.getInstance().getApplicationContext(),
							getEPGPositionStringIndex(), logIndex);

					// Clearing the flag makes updateData drop any later record until the flag is
					// set again.
					uuidInProgress = false;

					isDataValid = true;
				}
				else
				{
					requestForNextDay = true;
					isDataValid = true;
				}


				inStimulationMode = false;

				break;
			// Status 2 stores nothing and zeroes the saved index for this position, then still
			// requests the next day; isDataValid stays false.
			case 2:
				TelverioPreferences.getInstance().putIntegerInPrefs(MyApplication.getInstance().getApplicationContext(),
						getEPGPositionStringIndex(), 0);

				requestForNextDay = true;
				break;
			// Status 1 means stimulation mode is active: the run stops and no data is kept.
			case 1:
				uuidInProgress = false;
				inStimulationMode = true;
				break;
			default:
				Log.d(TAG, "Unexpected Daily Log Request Status : " + logStatus);
				break;
		}

		return 0;
	}

	@Override
	public synchronized int updateData(byte[] rawData)
	{
		// This early return keeps rawData and every parsed field from the previous record.
		if(!uuidInProgress)
		{
			Log.d(TAG, "Unexpected Epg Daily Log Write Request, ignoring Write Request.");

			isDataValid = false;
			return 0;
		}
		super.rawData = new byte[rawData.length];

		System.arraycopy(rawData, 0, this.rawData, 0, rawData.length);

		ByteBuffer dataBuffer = ByteBuffer.wrap(rawData);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// low 12 bits: log index, bits 12-13: status, bit 14: end of log, bit 15: corrupted
		int logIndexWithStatus = dataBuffer.getShort() & 0xffff;
		logIndex = logIndexWithStatus & 0xfff;
		int tempStatus = logIndexWithStatus & 0x3000;

		// For example, first bytes 0x05 0x60 give 0x6005: index 5, status (0x2000 >> 12) = 2, bit
		// 14 set so endOfLog is true, and bit 15 clear.
		logStatus = tempStatus >> 12;

		endOfLog = AppUtil.getBitAsBoolean(logIndexWithStatus, 14);
		corrupted = AppUtil.getBitAsBoolean(logIndexWithStatus, 15);
		stepCount = dataBuffer.getShort() & 0xffff;
		currentAmplitude = dataBuffer.get() & 0xff;
		remainingCount = dataBuffer.getShort() & 0xffff;
		gaitModeTime = dataBuffer.getShort() & 0xffff;
		walkingTime = dataBuffer.getShort() & 0xffff;
		trainingModeTime = dataBuffer.getShort() & 0xffff;
		pace = dataBuffer.getShort() & 0xffff;
		swingToStanceRatio = dataBuffer.getShort() & 0xffff;
		// The record is 20 bytes in this order. Shorter data throws BufferUnderflowException after
		// rawData has been replaced.
		year = dataBuffer.get();
		month = dataBuffer.get();
		day = dataBuffer.get();

		// the top nibble 0xB marks the remaining count as valid
		if((remainingCount & 0xf000) == 0xb000)
		{
			// For example, 0xB00C yields a valid count of 12, while 0x000C is treated as no count
			// and stored as 0.
			remainingCount = remainingCount & 0xfff;
			remainingCountValid  = true;
		}
		else
		{
			remainingCount = 0;
			remainingCountValid  = false;
		}
		int ret = validateData();
		// Debug logging runs after validation, so it shows the adjusted remainingCount.
		logDailyLogDataForDebug();
		return ret;

	}

	public void addToEpgDailyLodData()
	{
		// Records for the same day are merged: each position gets its own slot in that day's map,
		// and a repeat for the same position replaces the earlier copy.
		if(BNSBodyData.uuidEpgDailyLogData.containsKey(daysSince2000))
		{
			Map<String, BleEpgDailyLogData> savedData = BNSBodyData.uuidEpgDailyLogData.get(daysSince2000);
			savedData.put(getEPGPositionString(), copyEpgDailyLogData(this));
			Log.d(TAG, "Found matching date in TreeMap : " + daysSince2000);
		}
		else
		{
			HashMap<String, BleEpgDailyLogData> newData = new HashMap<>();
			newData.put(getEPGPositionString(), copyEpgDailyLogData(this));
			BNSBodyData.uuidEpgDailyLogData.put(daysSince2000, newData);
		}

	}

	/**
	 * Stores a snapshot, so the next updateData on this instance does not change what was stored.
	 * logIndex, logStatus, corrupted, remainingCountValid and uuidInProgress are not copied. The
	 * EPG position is not copied either, so stored entries have a null mEpgPostion.
	 */
	private BleEpgDailyLogData copyEpgDailyLogData(BleEpgDailyLogData original)
	{
		BleEpgDailyLogData legData = new BleEpgDailyLogData(original.mLegPosition);
		legData.swingToStanceRatio = original.swingToStanceRatio;
		legData.walkingTime = original.walkingTime;
		legData.gaitModeTime = original.gaitModeTime;
		legData.stepCount = original.stepCount;
		legData.endOfLog = original.endOfLog;
		legData.isDataValid = original.isDataValid;
		legData.requestForNextDay = original.requestForNextDay;
		legData.inStimulationMode = original.inStimulationMode;
		legData.currentAmplitude = original.currentAmplitude;
		legData.remainingCount = original.remainingCount;
		legData.trainingModeTime = original.trainingModeTime;
		legData.pace = original.pace;
		legData.year = original.year;
		legData.month = original.month;
		legData.day = original.day;

		// A new Calendar is built, so the copy and the original never share one mutable date.
		legData.logDate = Calendar.getInstance();
		legData.logDate.set(original.year + 2000, original.month - 1, original.day, 0, 0);
		legData.daysSince2000 = original.daysSince2000;

		return legData;
	}

	public void logDailyLogDataForDebug()
	{
		Log.d(TAG, getName() + " legPosition : " + (mLegPosition) + ", logIndex : " + logIndex + ", logStatus : "
				+ logStatus + ", endOfLog : " + endOfLog + ", stepCount : " + stepCount + ", remainingCount : " + remainingCount );

		Log.d(TAG, getName() +  " Year : " + (year + 2000) + " Month " + month + " Day " + day);

	}
}
