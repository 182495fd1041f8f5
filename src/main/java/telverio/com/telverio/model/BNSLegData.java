/*
 * Holds the state of one leg's link: connection flags, foot-sensor status, an upper and a lower
 * BNSEpgData, and a map from characteristic ID strings to BleCharacteristic objects built once by
 * the constructor. Incoming characteristics are passed to handleFootSensorStatus or
 * handleEPGConfiguration, which copy their values into this object's public fields. EPG parameter
 * sets move between the map and an EPGParams object through getEPGParams and setEPGParams, or
 * return to defaults through setDefaultEPGParams, each picking the upper or lower set by a
 * boolean. Pending-request flags live on the map entries, so the paired is/set methods read and
 * write those entries.
 */
package telverio.com.telverio.model;

import android.util.Log;

import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.constants.uuiddata.NovusDeviceIDServiceUUID;
import telverio.com.telverio.model.Database.EPGParams;

import java.util.HashMap;

public class BNSLegData 
{
	public static final int BATTERY_EMPTY_PERCENTAGE	= 0;
	public static final int BATTERY_WARN_PERCENTAGE	= 20;
	/**
	 * Fixed at construction and passed to every characteristic object and to the EPG position
	 * choice, so one instance serves one leg.
	 */
	public Enums.LegType		legPosition;
	// Leg connection status
	public boolean isConnected;
	
	/**
	 * Cleared along with isConnected by the constructor, initData and resetData; no method in this
	 * class sets it to true.
	 */
	public boolean connectionProcessingCompleted;
	
	// Foot-sensor Information
	public boolean fs_paired;
	public boolean fs_present;
	public boolean fs_faulted;
	public boolean fs_disabled;
	/**
	 * An int copied from the status object's batteryLevel, unlike the boolean fields around it;
	 * resetData sets it to 0.
	 */
	public int fs_battery_low;
	/**
	 * True when the last configuration handled had footSensorPlacement above 0; read it together
	 * with fs_placement_initialized, which tells whether any configuration has been handled since
	 * initFootSensorData.
	 */
	public boolean fs_plcaement;
	public boolean fs_placement_initialized;
	public int fs_faultID;
	/**
	 * Filled from the foot-sensor status; resetData returns both to empty strings rather than
	 * null.
	 */
	public String appVersion = "";
	public String softwareVersion = "";
	
	/**
	 * Created by the constructor and never replaced; resetData clears them in place through
	 * resetEPG, so references held elsewhere stay valid.
	 */
	public BNSEpgData upperEpgData;
	public BNSEpgData lowerEpgData;
	
	// EPG Data objects
	public HashMap<String, BleCharacteristic> uuidLegData;
	
	/**
	 * A LEFT_LEG argument gives the EPGs the UpperLeft and LowerLeft positions; any other leg type
	 * falls through to UpperRight and LowerRight. The map must exist before initData fills it.
	 */
	public BNSLegData(Enums.LegType aLegType)
	{
		// Set the leg position
		legPosition = aLegType;
		isConnected = false;
		connectionProcessingCompleted = false;
		uuidLegData = new HashMap<String, BleCharacteristic>();
		
		// Initialize the upper and lower EPG data objects
		upperEpgData 	= new BNSEpgData(aLegType == Enums.LegType.LEFT_LEG ? Enums.EpgPositionType.UpperLeft: Enums.EpgPositionType.UpperRight);
		lowerEpgData 	= new BNSEpgData(aLegType == Enums.LegType.LEFT_LEG ? Enums.EpgPositionType.LowerLeft: Enums.EpgPositionType.LowerRight);
		
		// Runs last so that legPosition is already set, because every entry built in initData is
		// constructed with it.
		initData();
	}
	
	/**
	 * Registers one characteristic object per ID; where a boolean second argument appears, true
	 * builds the upper EPG variant and false the lower. Later methods fetch these entries by the
	 * same constants and dereference them directly, so any ID they use must be registered here or
	 * they throw NullPointerException.
	 */
	private void initData()
	{
		// Device ID service uuids
		uuidLegData.put(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID,				new PeripheralDeviceInfo(legPosition));
		uuidLegData.put(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID,				new CentralDeviceInfo(legPosition));
		uuidLegData.put(NovusDeviceIDServiceUUID.BNS_BT_AUTHENTICATION_DEVICE_INFO__CHARACTERISTIC_ID,			new AuthenticationDeviceInfo(legPosition));
		
		// Data service uuids
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID,					new BleLegStatus(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID,					new BleLegStatus(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID,						new BleEpgTime(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID,						new BleEpgTime(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_FOOT_SENSOR_STATUS__CHARACTERISTIC_ID,					new BleFootSensorStatus(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID,				new BleEpgConfiguration(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID,				new BleEpgConfiguration(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID,  	new BleEpgChannelAmplitudeGait(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID,	new BleEpgChannelAmplitudeGait(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID,  new BleEpgChannelAmplitudeTraining(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID,	new BleEpgChannelAmplitudeTraining(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID,  		new BleEpgStimulationTiming(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID,		new BleEpgStimulationTiming(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID,  		new BleEpgTrainingSettings(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID,			new BleEpgTrainingSettings(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID,			new BleDailyStepCount(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID,			new BleDailyStepCount(legPosition, true));
		// Both daily-log entries use the single-argument constructor, so unlike the other paired
		// entries they carry no upper/lower flag; only the map key tells them apart.
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID,		new BleEpgDailyLogData(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID,		new BleEpgDailyLogData(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID,		new BleEpgStartLogIndex(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID,		new BleEpgStartLogIndex(legPosition, true));
		// Each of the four patient-info fields gets its own BlePatientInfo instance under its own
		// key.
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_1_CHRACTERISTICS_ID, 					new BlePatientInfo(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_2_CHRACTERISTICS_ID, 					new BlePatientInfo(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_3_CHRACTERISTICS_ID, 					new BlePatientInfo(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_4_CHRACTERISTICS_ID, 					new BlePatientInfo(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID,		new BleEpgStimulationLevel(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID,		new BleEpgStimulationLevel(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID,			new BleEpgStimulationFeedback(legPosition, false));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID,			new BleEpgStimulationFeedback(legPosition, true));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_REMOTE_PATIENT_INFO_TRANFER_CHARACTERISTICS_ID,			new BleRemoteInfoTransfer(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_READ__CHARACTERISTIC_ID,					new BleAuthReadData(legPosition));
		uuidLegData.put(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_WRITE__CHARACTERISTIC_ID,					new BleAuthWriteData(legPosition));
		
		
		// Set the leg connection status
		isConnected = false;
		connectionProcessingCompleted = false;
	}
	
	/**
	 * Clears connection, foot-sensor status and version state and resets both EPGs, but leaves the
	 * map entries and the fs_plcaement and fs_placement_initialized fields as they are;
	 * initFootSensorData resets those.
	 */
	public void resetData()
	{
		// Set the leg connection status
		isConnected = false;
		connectionProcessingCompleted = false;
		
		//// Initialize values of foot-sensor
		fs_paired = false;
		fs_present = false;
		fs_faulted = false;
		fs_disabled = false;
		fs_battery_low = 0;
		fs_faultID = 0;
		appVersion = "";
		softwareVersion = "";
		
		upperEpgData.resetEPG();
		lowerEpgData.resetEPG();
	}
	
	/**
	 * Marks the placement as unknown again; handleEPGConfiguration sets fs_placement_initialized
	 * back to true when the next configuration is handled.
	 */
	public void initFootSensorData()
	{
		fs_plcaement = false;
		fs_placement_initialized = false;
	}
	
	/**
	 * Returns the held object itself, so changes a caller makes affect this leg's state.
	 */
	public BNSEpgData getEPGData(boolean isUpperLeg)
	{
		if(isUpperLeg)
			return upperEpgData;
		else
			return lowerEpgData;
	}
	
	public boolean isDailyLogRequestPending()
	{
		// True if either EPG's daily-log entry has its uuidInProgress flag set; the flag lives on
		// the map entry, not in this class.
		return(uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID).uuidInProgress ||
			   uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID).uuidInProgress);
	}
	
	public boolean isLegStatusRequestPending()
	{
		// The same either-or check as for daily logs, over the two leg-status entries.
		return(uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID).uuidInProgress ||
			   uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID).uuidInProgress);
	}
	
	/**
	 * Sets both entries together, so afterwards isDailyLogRequestPending returns exactly aStatus.
	 */
	public void setDailyLogsPending(boolean aStatus)
	{
		uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID).uuidInProgress = aStatus;
		uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID).uuidInProgress = aStatus;
	}
	
	/**
	 * Sets both leg-status entries together, so afterwards isLegStatusRequestPending returns
	 * exactly aStatus.
	 */
	public void setLegStatusPending(boolean aStatus)
	{
		uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID).uuidInProgress = aStatus;
		uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID).uuidInProgress = aStatus;
	}
	
	public int getBatteryChargePercentage(boolean isUpperEPG)
	{
		if(isUpperEPG)
		{
			return upperEpgData.getBatteryChargePercentage();
		}
		else
		{
			return lowerEpgData.getBatteryChargePercentage();
		}
	}
	
	public void handleFootSensorStatus(BleCharacteristic aCharacteristic)
	{
		// Throws ClassCastException for anything other than a BleFootSensorStatus, so only the
		// foot-sensor characteristic may be routed here.
		BleFootSensorStatus status = (BleFootSensorStatus)aCharacteristic;
		
		// Copy the foot-sensor status
		fs_faultID   		= status.faultID;
		fs_paired			= status.paired;
		fs_present			= status.present;
		fs_faulted			= status.faulted;
		fs_disabled			= status.disabled;
		fs_battery_low		= status.batteryLevel;
		appVersion			= status.applicationVerStr;
		softwareVersion		= status.softDeviceVerStr;
		
		Log.d("BLE:", "Foot Sesnor present :"+fs_present+", leg : "+legPosition);
	}
	
	/**
	 * Upper and lower configuration objects both feed the same two fields, so the placement
	 * reflects whichever configuration was handled last.
	 */
	public void handleEPGConfiguration(BleCharacteristic aCharacteristic)
	{
		BleEpgConfiguration epg  = (BleEpgConfiguration)aCharacteristic;
		
		// For example, a footSensorPlacement of 2 gives true, while 0 or any negative value gives
		// false.
		if(epg.footSensorPlacement > 0)
		{
			fs_plcaement = true;
		}
		else
		{
			fs_plcaement = false;
		}
		// Set whatever the value, so a false fs_plcaement after a configuration can be told apart
		// from one that is still unknown.
		fs_placement_initialized = true;
	}
	
	/**
	 * Clears inStimulationMode on both daily-log entries; the casts need those keys to still hold
	 * the BleEpgDailyLogData objects registered in initData.
	 */
	public void resetStimulationInProgress()
	{
		BleEpgDailyLogData lowerLeg = (BleEpgDailyLogData) uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID);
		lowerLeg.inStimulationMode = false;
		
		BleEpgDailyLogData upperLeg = (BleEpgDailyLogData)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID);
		upperLeg.inStimulationMode = false;
	}
	
	/**
	 * Builds a new EPGParams from the chosen EPG's six configuration entries, each field taking
	 * what getData returns for its entry; setEPGParams writes back over the same six keys.
	 */
	public EPGParams getEPGParams(boolean isUpperEPG)
	{
		// EPG Parameters
		EPGParams params = new EPGParams();
		
		// True selects the UPPER IDs and false the LOWER ones; the branches differ in nothing
		// else.
		if(isUpperEPG)
		{
			// Read the current values from the objects
			params.gaitAmplitudes 		= uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID).getData();
			params.trainingAmplitudes 	= uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID).getData();
			params.epgConfig 			= uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID).getData();
			params.epgTiming 			= uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID).getData();
			params.trainingSettings 	= uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID).getData();
			params.stimFeedback			= uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID).getData();
		}
		else
		{
			// Read the current values from the objects
			params.gaitAmplitudes 		= uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID).getData();
			params.trainingAmplitudes 	= uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID).getData();
			params.epgConfig 			= uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID).getData();
			params.epgTiming 			= uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID).getData();
			params.trainingSettings 	= uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID).getData();
			params.stimFeedback			= uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID).getData();
		}	
		
		return params;
	}
	
	/**
	 * Pushes each EPGParams field into its matching entry through updateData, using the same
	 * field-to-key pairing that getEPGParams reads from.
	 */
	public void setEPGParams(EPGParams aParams, boolean isUpperEPG)
	{
		if(isUpperEPG)
		{
			// Set the new values into the objects
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID).updateData(aParams.gaitAmplitudes);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID).updateData(aParams.trainingAmplitudes);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID).updateData(aParams.epgConfig);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID).updateData(aParams.epgTiming);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID).updateData(aParams.trainingSettings);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID).updateData(aParams.stimFeedback);
		}
		else
		{
			// Set the new values into the objects
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID).updateData(aParams.gaitAmplitudes);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID).updateData(aParams.trainingAmplitudes);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID).updateData(aParams.epgConfig);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID).updateData(aParams.epgTiming);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID).updateData(aParams.trainingSettings);
			uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID).updateData(aParams.stimFeedback);
		}
	}
	
	public void setDefaultEPGParams(boolean isUpperEPG)
	{
		// Resets the same six entries that getEPGParams and setEPGParams use; each cast throws
		// ClassCastException if an entry's type differs from the one initData registered.
		if(isUpperEPG)
		{
			// Reset the objects to their default values
			((BleEpgChannelAmplitudeGait)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgChannelAmplitudeTraining)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgConfiguration)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgStimulationTiming)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgTrainingSettings)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgStimulationFeedback)uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID)).setDefaultData();
		}
		else
		{
			// Reset the objects to their default values
			((BleEpgChannelAmplitudeGait)uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgChannelAmplitudeTraining)uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgConfiguration)uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgStimulationTiming)uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgTrainingSettings)uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID)).setDefaultData();
			((BleEpgStimulationFeedback)uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID)).setDefaultData();
		}	
	}
}
