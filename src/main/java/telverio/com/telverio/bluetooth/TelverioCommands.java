/*
 * Builds and dispatches Bluetooth commands to up to four EPG positions (lower or upper, on the
 * left or right leg), using the shared BNSBodyData singleton as both the source of which positions
 * are available and a cache of per-characteristic values. Each single-position method picks the
 * lower or upper variant of a command constant. Some of them first mark a status entry as in
 * progress, or write new values into a cached model object. All of them finish in
 * sendBleNotificationCommand, which maps the position to a leg and hands the bytes to the manager
 * from BLEService. The "Universal" methods repeat a single-position call for every position whose
 * EPG is flagged available.
 */
package telverio.com.telverio.bluetooth;

import android.util.Log;

import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.BleEpgStimulationFeedback;
import telverio.com.telverio.model.BleEpgStimulationLevel;
import telverio.com.telverio.model.BleEpgStimulationTiming;
import telverio.com.telverio.model.Enums;

/**
 * Holds only static helpers, so callers use it without an instance; all state it reads or changes
 * lives in BNSBodyData and the Bluetooth manager.
 */
public class TelverioCommands{
	
	/**
	 * Captured once when the class loads; the methods below fetch the singleton again with their
	 * own getSingleton() call rather than reading this field.
	 */
	static BNSBodyData myBodyData = BNSBodyData.getSingleton();
	
	
	/**
	 * Common exit point for every command in this class: the position only decides which leg
	 * receives the bytes, since the upper/lower choice is already built into the command array.
	 */
	public static void sendBleNotificationCommand(byte[] command, Enums.EpgPositionType epgPositionType){

		// A null command is silently dropped, so nothing is sent and no error is raised.
		if(command !=null){

			// Right leg is the default: only LowerLeft and UpperLeft switch to LEFT_LEG, so
			// LowerRight, UpperRight or any other value, null included, go to the right leg.
			Enums.LegType legType = Enums.LegType.RIGHT_LEG;
			if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.UpperLeft)
				legType = Enums.LegType.LEFT_LEG;
			// The manager is looked up on each call, so it must already exist in BLEService
			// whenever a command is sent; the meaning of the trailing true is defined by the
			// manager.
			BLEService.getNovusBluetoothManager().sendBleNotificationCommand(command, legType, true);
		}
	}

	/**
	 * Turns gait mode on or off for one position. The status entry for that level is flagged
	 * first, then the matching on or off constant is sent.
	 */
	public static void sendStimulationGaitModeCommand(boolean enabled, Enums.EpgPositionType epgPositionType){
        byte[] stimulationGaitModeOnOffCommand;
        // Only LowerLeft and LowerRight take the lower branch; every other position is treated as
        // upper.
        if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight){
            // Sets the in-progress flag on the lower status characteristic of the leg that owns
            // this position, before the command is handed to the manager.
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID);
            stimulationGaitModeOnOffCommand = enabled ?
                    NovusDataServiceUUID.BNS_BT_LOWER_EPG_GAIT_MODE_ON_COMMAND_ID :
                    NovusDataServiceUUID.BNS_BT_LOWER_EPG_GAIT_MODE_OFF_COMMAND_ID;
        }else{
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID);
            stimulationGaitModeOnOffCommand = enabled ?
                    NovusDataServiceUUID.BNS_BT_UPPER_EPG_GAIT_MODE_ON_COMMAND_ID :
                    NovusDataServiceUUID.BNS_BT_UPPER_EPG_GAIT_MODE_OFF_COMMAND_ID;
        }
        // The pending flag is already set by this point, so it stays true even if the command
        // array turns out to be null and nothing is sent.
        sendBleNotificationCommand(stimulationGaitModeOnOffCommand, epgPositionType);
    }
	
	/**
	 * Same shape as the gait-mode method, but with the bike-mode on/off constants; it also flags
	 * the lower or upper status entry before sending.
	 */
	public static void sendStimulationBikeModeCommand(boolean enabled, Enums.EpgPositionType epgPositionType){
        byte[] stimulationBikeModeOnOffCommand;
        if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight){
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID);
            stimulationBikeModeOnOffCommand = enabled ?
                    NovusDataServiceUUID.BNS_BT_LOWER_EPG_BIKE_MODE_ON_COMMAND_ID :
                    NovusDataServiceUUID.BNS_BT_LOWER_EPG_BIKE_MODE_OFF_COMMAND_ID;
        }else{
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID);
            stimulationBikeModeOnOffCommand = enabled ?
                    NovusDataServiceUUID.BNS_BT_UPPER_EPG_BIKE_MODE_ON_COMMAND_ID :
                    NovusDataServiceUUID.BNS_BT_UPPER_EPG_BIKE_MODE_OFF_COMMAND_ID;
        }
        sendBleNotificationCommand(stimulationBikeModeOnOffCommand, epgPositionType);
    }
	
	/**
	 * Sends bike mode to each available position in the order LowerLeft, UpperLeft, LowerRight,
	 * UpperRight. With all four available that is four separate sends; with none available nothing
	 * is sent.
	 */
	public static void sendStimulationBikeModeCommandUniversal(boolean enabled){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationBikeModeCommand(enabled, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationBikeModeCommand(enabled, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationBikeModeCommand(enabled, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationBikeModeCommand(enabled, Enums.EpgPositionType.UpperRight);
	}

    /**
     * Precondition: the leg chosen for this position must already hold an entry under uuid. If get
     * returns null for that key, the field write throws NullPointerException and the caller's send
     * never happens.
     */
    public static void setUUIDPending(Enums.EpgPositionType epgPositionType, String uuid){
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        // The position is first turned into a leg through getLegPosition, then into that leg's
        // data, so upper and lower positions on one leg share the same uuidLegData map.
        bnsBodyData.getLegData(bnsBodyData.getLegPosition(epgPositionType)).uuidLegData.get(uuid).uuidInProgress = true;
    }
    /**
     * Fans the gait-mode toggle out to every position whose EPG is available, in the same fixed
     * left-then-right, lower-then-upper order as the other universal methods.
     */
    public static void sendStimulationGaitModeCommandUniversal(boolean enabled){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationGaitModeCommand(enabled, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationGaitModeCommand(enabled, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationGaitModeCommand(enabled, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationGaitModeCommand(enabled, Enums.EpgPositionType.UpperRight);
	}
	/**
	 * Training-mode toggle for one position, following the same lower/upper split and
	 * status-flagging as the gait and bike mode methods.
	 */
	public static void sendStimulationTrainingModeCommand(boolean enabled, Enums.EpgPositionType epgPositionType){
        byte[] stimulationTrainingModeOnOffCommand;
        if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight){
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID);
            stimulationTrainingModeOnOffCommand = enabled ?
                    NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_MODE_ON_COMMAND_ID :
                    NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_MODE_OFF_COMMAND_ID;
        }else{
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID);
            stimulationTrainingModeOnOffCommand = enabled ?
                    NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_MODE_ON_COMMAND_ID :
                    NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_MODE_OFF_COMMAND_ID;
        }
        sendBleNotificationCommand(stimulationTrainingModeOnOffCommand, epgPositionType);

    }
	
	/**
	 * Calls the training-mode toggle once for each available position; positions not flagged
	 * available are skipped without any send.
	 */
	public static void sendStimulationTrainingModeCommandUniversal(boolean enabled){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationTrainingModeCommand(enabled, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationTrainingModeCommand(enabled, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationTrainingModeCommand(enabled, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationTrainingModeCommand(enabled, Enums.EpgPositionType.UpperRight);
	}
	/**
	 * Unlike the mode toggles, this picks the stimulation on/off constant and sends it without
	 * calling setUUIDPending for any status entry.
	 */
	public static void sendManualStimulationCommand(boolean enabled, Enums.EpgPositionType epgPositionType){
        byte[] manualStimulationOnOffCommand = null;
        if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight)
            manualStimulationOnOffCommand = enabled ? NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_ON_COMMAND_ID : NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_OFF_COMMAND_ID;
        else
            manualStimulationOnOffCommand = enabled ? NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_ON_COMMAND_ID : NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_OFF_COMMAND_ID;

        sendBleNotificationCommand(manualStimulationOnOffCommand, epgPositionType);
    }
	
	/**
	 * Sends the manual stimulation on/off command to each available position, one call per
	 * position.
	 */
	public static void sendManualStimulationCommandUniversal(boolean enabled){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendManualStimulationCommand(enabled, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendManualStimulationCommand(enabled, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendManualStimulationCommand(enabled, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendManualStimulationCommand(enabled, Enums.EpgPositionType.UpperRight);
	}
	/**
	 * Stores the requested level in the cached level object for this position, then sends the
	 * lower or upper level command for it.
	 */
	public static void sendStimulationLevel(int stimulationLevelInt, Enums.EpgPositionType epgPositionType){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        // The upper constant is the default and is replaced only for the two lower positions, so
        // any other value keeps the upper command.
        byte[] stimulationLevelCommand = NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_LEVEL_COMMAND_ID;
        if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight)
            stimulationLevelCommand = NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_LEVEL_COMMAND_ID;

		// Each position reads the user-stimulation-level entry from its own leg's map; the upper
		// and lower keys differ, so both levels coexist in one leg's map.
		BleEpgStimulationLevel epgStimulationLevel = null;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft)
			epgStimulationLevel = (BleEpgStimulationLevel)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationLevel = (BleEpgStimulationLevel)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID);

		else if(epgPositionType == Enums.EpgPositionType.UpperLeft)
			epgStimulationLevel = (BleEpgStimulationLevel)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.UpperRight)
			epgStimulationLevel = (BleEpgStimulationLevel)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID);
		
		// A missing cache entry only skips the update; the command below is still sent either way.
		if(epgStimulationLevel!=null)
		{
			// Narrowing cast keeps the low 8 bits: 20 stays 20, 200 becomes -56 and 300 becomes
			// 44, because 300 minus 256 is 44.
			epgStimulationLevel.stimulationLevel = (byte) stimulationLevelInt;

			// Logs the cached gaitModeDefault right after the level is written, to check it in
			// debug output.
			Log.d("Default Stim","Check if default stim is set at this point. It should be... " + epgStimulationLevel.gaitModeDefault);

		}
		// Sent even when no cached level object was found.
		sendBleNotificationCommand(stimulationLevelCommand, epgPositionType);
	}
	
	/**
	 * Applies one level to every available position. Each position's cache gets the same byte, and
	 * each gets its own send.
	 */
	public static void sendStimulationLevelUniversal(int stimulationLevel){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
		
		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationLevel(stimulationLevel, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationLevel(stimulationLevel, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendStimulationLevel(stimulationLevel, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendStimulationLevel(stimulationLevel, Enums.EpgPositionType.UpperRight);
	}


	/**
	 * Audio on/off for one position: it flags the matching lower or upper status entry, then sends
	 * the on or off audio constant.
	 */
	public static void sendAudioOnOffCommand(boolean enabled, Enums.EpgPositionType epgPositionType){
        byte[] audioModeOnOffCommand;
        if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight){
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID);
            audioModeOnOffCommand = enabled ? NovusDataServiceUUID.BNS_BT_LOWER_EPG_AUDIO_ON_COMMAND_ID : NovusDataServiceUUID.BNS_BT_LOWER_EPG_AUDIO_OFF_COMMAND_ID;
        }else{
            setUUIDPending(epgPositionType, NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID);
            audioModeOnOffCommand = enabled ? NovusDataServiceUUID.BNS_BT_UPPER_EPG_AUDIO_ON_COMMAND_ID : NovusDataServiceUUID.BNS_BT_UPPER_EPG_AUDIO_OFF_COMMAND_ID;
        }
        TelverioCommands.sendBleNotificationCommand(audioModeOnOffCommand, epgPositionType);
    }

	/**
	 * Repeats the audio toggle for each position whose EPG is available.
	 */
	public static void sendAudioOnOffCommandUniversal(boolean enabled){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendAudioOnOffCommand(enabled, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendAudioOnOffCommand(enabled, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendAudioOnOffCommand(enabled, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendAudioOnOffCommand(enabled, Enums.EpgPositionType.UpperRight);
	}
	/**
	 * Writes the vibration flag into the cached feedback object for this position and sends the
	 * feedback command. Unlike the level and timing methods, nothing is sent if the cache entry is
	 * missing.
	 */
	public static void sendVibrationFeedbackCommand(boolean enabled, Enums.EpgPositionType epgPositionType){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		// Upper feedback command by default, replaced by the lower one only for LowerLeft and
		// LowerRight.
		byte[] epgStimulationFeedbackCommand = NovusDataServiceUUID.BNS_BT_UPPER_STIMULATION_FEEDBACK_COMMAND_ID;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationFeedbackCommand = NovusDataServiceUUID.BNS_BT_LOWER_STIMULATION_FEEDBACK_COMAMND_ID;

		BleEpgStimulationFeedback epgStimulationFeedback = null;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);

		else if(epgPositionType == Enums.EpgPositionType.UpperLeft)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.UpperRight)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);

		// Both send and cache update depend on finding the entry, so a position without a feedback
		// object gets no command at all.
		if(epgStimulationFeedback!=null){
			// Training and gait vibration are always set together to the same value, 1 when
			// enabled and 0 when disabled; the audio fields of the same object are left untouched.
			epgStimulationFeedback.trainingVibrationOn = enabled ? (byte)1 : (byte)0;
			epgStimulationFeedback.gaitVibrationOn = enabled ? (byte)1 : (byte)0;
			TelverioCommands.sendBleNotificationCommand(epgStimulationFeedbackCommand, epgPositionType);
		}

	}
	
	/**
	 * Calls the vibration toggle once per available position; positions without a cached feedback
	 * object send nothing inside that call.
	 */
	public static void sendVibrationFeedbackCommandUniversal(boolean enabled){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendVibrationFeedbackCommand(enabled, Enums.EpgPositionType.LowerLeft);
		if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendVibrationFeedbackCommand(enabled, Enums.EpgPositionType.UpperLeft);
		if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
			TelverioCommands.sendVibrationFeedbackCommand(enabled, Enums.EpgPositionType.LowerRight);
		if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail)
			TelverioCommands.sendVibrationFeedbackCommand(enabled, Enums.EpgPositionType.UpperRight);
	}
	/**
	 * Mirrors the vibration method but writes the two audio flags. Because both methods change the
	 * same cached feedback object, an audio change keeps whatever vibration values were stored
	 * earlier.
	 */
	public static void sendAudioFeedbackCommand(boolean enabled, Enums.EpgPositionType epgPositionType){
		
		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
		
		byte[] epgStimulationFeedbackCommand = NovusDataServiceUUID.BNS_BT_UPPER_STIMULATION_FEEDBACK_COMMAND_ID;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationFeedbackCommand = NovusDataServiceUUID.BNS_BT_LOWER_STIMULATION_FEEDBACK_COMAMND_ID;
		

		BleEpgStimulationFeedback epgStimulationFeedback = null;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);

		else if(epgPositionType == Enums.EpgPositionType.UpperLeft)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.UpperRight)
			epgStimulationFeedback = (BleEpgStimulationFeedback)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);

		// Training and gait audio are set together to 1 or 0, and the command goes out only when
		// the feedback entry exists.
		if(epgStimulationFeedback != null){
			epgStimulationFeedback.trainingAudioOn = enabled ? (byte)1 : (byte)0;
			epgStimulationFeedback.gaitAudioOn = enabled ? (byte)1 : (byte)0;
			TelverioCommands.sendBleNotificationCommand(epgStimulationFeedbackCommand, epgPositionType);
		}

	}
	
	/**
	 * Requests today's step count with at most one request per leg. Both legs'
	 * stimulation-in-progress state is reset first, whether or not anything is then sent.
	 */
	public static void sendTodayStepCountCommand(){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
		// Both legs are reset even if neither has an available EPG.
		bnsBodyData.leftLegData.resetStimulationInProgress();
		bnsBodyData.rightLegData.resetStimulationInProgress();

        // The lower EPG is preferred. For example, a left leg with both lower and upper available
        // gets only the LowerLeft request.
        if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
            TelverioCommands.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_DAILY_STEP_COUNT__COMMAND_ID, Enums.EpgPositionType.LowerLeft);
        // The upper request is sent only when the same leg has no available lower EPG, which is
        // what keeps each leg to a single request.
        if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail && !bnsBodyData.leftLegData.lowerEpgData.isEpgAvail)
            TelverioCommands.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_DAILY_STEP_COUNT__COMMAND_ID, Enums.EpgPositionType.UpperLeft);

        if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
            TelverioCommands.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_DAILY_STEP_COUNT__COMMAND_ID, Enums.EpgPositionType.LowerRight);

        if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail && !bnsBodyData.rightLegData.lowerEpgData.isEpgAvail)
            TelverioCommands.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_DAILY_STEP_COUNT__COMMAND_ID, Enums.EpgPositionType.UpperRight);
	}
	
	/**
	 * Empties the shared static daily-log map, then asks each leg for its logs. The right leg goes
	 * first, then the left.
	 */
	public static void sendDailyLogCommands(){

		// Cleared before any request goes out, so entries from an earlier run are gone before new
		// log commands are issued.
		BNSBodyData.uuidEpgDailyLogData.clear();
		
		sendDailyLogCommandForLegType(Enums.LegType.RIGHT_LEG);
		sendDailyLogCommandForLegType(Enums.LegType.LEFT_LEG);

	}
	
	/**
	 * Requests daily logs from one EPG on the given leg, preferring the lower one. Any leg type
	 * other than LEFT_LEG or RIGHT_LEG returns without doing anything.
	 */
	public static void sendDailyLogCommandForLegType(Enums.LegType legType){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        // Fetched before the leg type is checked, so the manager is looked up even when the method
        // then returns early.
        NovusBluetoothManager novusBluetoothManager = BLEService.getNovusBluetoothManager();

        BNSLegData bnsLegData = null;

        if(legType == Enums.LegType.LEFT_LEG)
            bnsLegData = bnsBodyData.leftLegData;
        else if(legType == Enums.LegType.RIGHT_LEG)
            bnsLegData = bnsBodyData.rightLegData;
        else
            return;

        // The boolean tells the manager which EPG to read: false for the lower one, true for the
        // upper. A leg with neither available gets no request.
        if(bnsLegData.lowerEpgData.isEpgAvail){
            novusBluetoothManager.sendDailyLogCommands(legType, false);
        }else if(bnsLegData.upperEpgData.isEpgAvail){
            novusBluetoothManager.sendDailyLogCommands(legType, true);
        }

	}

	/**
	 * Asks each connected leg to refresh its status. Both legs' stimulation-in-progress state is
	 * reset first.
	 */
	public static void sendRefreshStatusCommand(){
		
		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		bnsBodyData.leftLegData.resetStimulationInProgress();
		bnsBodyData.rightLegData.resetStimulationInProgress();

        // This check uses the leg's isConnected flag rather than any EPG availability. LowerLeft
        // and LowerRight are passed only to route the single refresh command to the left or right
        // leg.
        if(bnsBodyData.leftLegData.isConnected)
            TelverioCommands.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_REFRESH_STATUS_COMMAND_ID, Enums.EpgPositionType.LowerLeft);
        if(bnsBodyData.rightLegData.isConnected)
            TelverioCommands.sendBleNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_REFRESH_STATUS_COMMAND_ID, Enums.EpgPositionType.LowerRight);

	}
	
	/**
	 * Writes new bike-mode on and off thresholds into the cached timing object for one position,
	 * then sends the lower or upper timing command.
	 */
	public static void sendBikeModeAnglesUpdateCommand(Enums.EpgPositionType epgPositionType, float onThreshold, float offThreshold){

		BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

		// Upper timing command by default, switched to the lower one for the two lower positions.
		byte[] epgStimulationTimingCommand = NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_COMMAND_ID;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft || epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationTimingCommand = NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_COMMAND_ID;

		BleEpgStimulationTiming epgStimulationTiming = null;
		if(epgPositionType == Enums.EpgPositionType.LowerLeft)
			epgStimulationTiming = (BleEpgStimulationTiming)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.LowerRight)
			epgStimulationTiming = (BleEpgStimulationTiming)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID);
		
		else if(epgPositionType == Enums.EpgPositionType.UpperLeft)
			epgStimulationTiming = (BleEpgStimulationTiming)bnsBodyData.leftLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID);
		else if(epgPositionType == Enums.EpgPositionType.UpperRight)
			epgStimulationTiming = (BleEpgStimulationTiming)bnsBodyData.rightLegData.uuidLegData.get(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID);
		
		// Both thresholds are stored unchanged as floats; if no timing object is cached for this
		// position, nothing is stored.
		if(epgStimulationTiming !=null){
			epgStimulationTiming.bikeStimOn = onThreshold;
			epgStimulationTiming.bikeStimOff = offThreshold;
		}
		
		// The timing command is sent whether or not a cached timing object was found and updated.
		sendBleNotificationCommand(epgStimulationTimingCommand, epgPositionType);
	}
	
	
}
