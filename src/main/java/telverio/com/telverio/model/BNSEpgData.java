/*
 * Keeps the last known state of one stimulator at a fixed leg position and turns incoming BLE
 * characteristics into flags, levels, versions and battery readings. The handle methods each cast
 * a received characteristic to its concrete type and copy its fields in. The getters and checks
 * then derive answers such as the active mode, battery percentage, firmware generation and
 * opposite-leg wiring from those stored values. handleEpgLegStatus and handleStimulationLevel
 * share the stimulation level and per-mode defaults, so the order in which they arrive decides
 * which value stands.
 */
package telverio.com.telverio.model;

import java.util.Calendar;

import telverio.com.telverio.model.Enums.EpgPositionType;
import telverio.com.telverio.model.Enums.MuscleSelection;
import telverio.com.telverio.model.Enums.UpperPosition;

public class BNSEpgData {
    public boolean isLeft;
    public boolean isCuffUpper;
    public boolean isEpgAvail = false;
    public boolean isCentral = false;
    public MuscleSelection muscleSelection = MuscleSelection.Hamstring;
    public UpperPosition upperPosition = UpperPosition.NA;
    public int nodePosition = 0;
    public int appVersion1;
    public int appVersion2;
    public int appVersion3;
    public Calendar epgTime;

    public String applicationVerStr;
    public String connectivityVerStr;
    public String softDeviceVerStr;

    /**
     * The three mode flags are private and change only in handleEpgLegStatus, where each is true
     * when epgStatus equals its own status constant, and in resetEPG.
     */
    private boolean gaitOn = false;
    private boolean trainingOn = false;
    private boolean bikeOn = false;

    public boolean faulted = false;

    public boolean manualStimOn = false;
    public boolean audioOn = false;

    public boolean gaitStimVibrationFeedback = false;
    public boolean trainingStimVibrationFeedback = false;
    public boolean gaitAudioFeedbackOn = false;
    public boolean trainingAudioFeedbackOn = false;

    public int stimulationLevel = 0;
    public int gaitModeDefaultStimLevel = 5;
    public int bikeModeDefaultStimLevel = 5;
    public int trainingModeDefaultStimLevel = 5;

    public float bikeStartAngle = 0.0f;
    public float bikeEndAngle = 0.0f;

    public int batteryVoltage = 0;

    public boolean touchEnabled = false;

    /**
     * Holds the last stimulation-level characteristic received. setDefaultStimLevel writes the
     * defaults back into this same object, so handleStimulationLevel must have run before it.
     */
    private BleEpgStimulationLevel bleEpgStimulationLevel;

    public int epgStatus = 0;
    public boolean Post_v_2_6_FW = false;

    public EpgPositionType position;

    /**
     * Side and cuff height come only from the position. LowerLeft and UpperLeft give isLeft, and
     * UpperLeft and UpperRight give isCuffUpper.
     */
    public BNSEpgData(EpgPositionType pEpgPositionType){
        position = pEpgPositionType;
        isLeft = (position == EpgPositionType.LowerLeft || position == EpgPositionType.UpperLeft);
        isCuffUpper = (position == EpgPositionType.UpperLeft || position == EpgPositionType.UpperRight);
    }

    /**
     * Clears the live link state only. Position, isCentral, muscle selection, upper position, node
     * position, the numeric versions, Post_v_2_6_FW and the per-mode defaults keep their values,
     * so isFWUpdateAvailable still answers from the old firmware numbers. The version strings
     * become empty rather than null.
     */
    public void resetEPG(){
        isEpgAvail = false;
        gaitOn = false;
        trainingOn = false;
        bikeOn = false;
        faulted = false;
        manualStimOn = false;
        audioOn = false;
        gaitStimVibrationFeedback = false;
        trainingStimVibrationFeedback = false;
        gaitAudioFeedbackOn = false;
        trainingAudioFeedbackOn = false;
        stimulationLevel = 0;
        bikeStartAngle = 0f;
        bikeEndAngle = 0f;
        batteryVoltage = 0;
        touchEnabled = false;
        epgStatus = 0;

        applicationVerStr = "";
        connectivityVerStr = "";
        softDeviceVerStr = "";
        epgTime = null;
    }

    public boolean isVibrationOn() {
        return gaitStimVibrationFeedback || trainingStimVibrationFeedback;
    }
    public boolean isAudioFeedbackOn() {
        return gaitAudioFeedbackOn || trainingAudioFeedbackOn;
    }

    /**
     * Only ever turns touch on, and only for an available unit. It never turns touch off; resetEPG
     * does that.
     */
    public void handleConectionProcessingCompleted() {
        if(isEpgAvail) touchEnabled = true;
    }

    public void handleEpgLegStatus(EpgPositionType epgPositionType, BleCharacteristic bleCharacteristic) {
        BleLegStatus pBleLegStatus = (BleLegStatus) bleCharacteristic;
        int epgStatus = pBleLegStatus.epgStatus;
        this.epgStatus = epgStatus;

        // The old mode flags are captured first so the change check below can compare against
        // them.
        boolean lWasGaitOn = gaitOn;
        boolean lWasTrainingOn = trainingOn;
        boolean lWasBikeOn = bikeOn;

        gaitOn = (epgStatus == BleLegStatus.BNS_BT_EPG_STATUS__GAIT_MODE_STIM_ENABLED);
        trainingOn = (epgStatus == BleLegStatus.BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_ENABLED);
        bikeOn = (epgStatus == BleLegStatus.BNS_BT_EPG_STATUS__BIKE_MODE_STIM_ENABLED);

        // A change of running mode starts that mode at its default level.
        if(lWasGaitOn != gaitOn || lWasTrainingOn != trainingOn || lWasBikeOn != bikeOn){
            stimulationLevel = getDefaultStimLevel();
        }

        // Reads the stored field, which was assigned from the local epgStatus above, so both hold
        // the same value.
        manualStimOn = (this.epgStatus == BleLegStatus.BNS_BT_EPG_STATUS__MANUAL_STIM);

        faulted = pBleLegStatus.faultID > 0;
        audioOn = pBleLegStatus.audioOn > 0;

        applicationVerStr = pBleLegStatus.applicationVerStr;
        connectivityVerStr = pBleLegStatus.connectivityVerStr;
        softDeviceVerStr = pBleLegStatus.softDeviceVerStr;
        appVersion1 = pBleLegStatus.appVersion1;
        appVersion2 = pBleLegStatus.appVersion2;
        appVersion3 = pBleLegStatus.appVersion3;

        Post_v_2_6_FW = false;
        // The check passes for 2.6 and later. For example, 2.6 and 2.9 pass through the minor
        // check, and 3.0 passes because the major is above 2. Versions 2.5 and 1.9 stay false.
        if(pBleLegStatus.appVersion1 >= 2 && (pBleLegStatus.appVersion2 >= 6 || pBleLegStatus.appVersion1 > 2)) Post_v_2_6_FW = true;

        isEpgAvail = pBleLegStatus.epgAvail;

        batteryVoltage = pBleLegStatus.epgBatteryVoltage;

        nodePosition = pBleLegStatus.nodePosition;
    }

    public boolean isFWUpdateAvailable() {
        // Covers exactly the versions that Post_v_2_6_FW rejects, such as 1.x and 2.0 to 2.5.
        // Before any status arrives the versions are 0, so this returns true.
        return appVersion1 < 2 || appVersion1 == 2 && appVersion2 < 6;
    }

    // Maps battery millivolts linearly from 3400 (0%) to 4200 (100%)
    public int getBatteryChargePercentage() {
        int lChargePercentage = 0;
        int lVoltage = batteryVoltage;
        lVoltage -= 3400;
        if (lVoltage >= 800) {
            lChargePercentage = 100;
        } else if (lVoltage <= 0) {
            lChargePercentage = 0;
        } else {
            // The cast truncates. For example, 3800 mV gives 400/800 and so 50, and 4199 mV gives
            // 99.875 and so 99. A reading of 3400 mV or less gives 0.
            lChargePercentage = (int) ((lVoltage / 800.0f) * 100.0f);
        }
        return lChargePercentage;
    }

    public boolean getBatteryLow() {
        boolean lIsLow;
        // The comparison is inclusive, so a charge equal to the threshold in BNSLegData already
        // counts as low. getBatteryWarn applies the same rule with the warning threshold.
        lIsLow = getBatteryChargePercentage() <= BNSLegData.BATTERY_EMPTY_PERCENTAGE;
        return lIsLow;
    }

    public boolean getBatteryWarn() {
        boolean lIsLow;
        lIsLow = getBatteryChargePercentage() <= BNSLegData.BATTERY_WARN_PERCENTAGE;
        return lIsLow;
    }

    public void handleVibrationFeedback(EpgPositionType epgPositionType, BleCharacteristic bleCharacteristic) {

        BleEpgStimulationFeedback pBleEpgStimulationFeedback = (BleEpgStimulationFeedback) bleCharacteristic;

        gaitStimVibrationFeedback = pBleEpgStimulationFeedback.gaitVibrationOn > 0;
        trainingStimVibrationFeedback = pBleEpgStimulationFeedback.trainingVibrationOn > 0;

        gaitAudioFeedbackOn = pBleEpgStimulationFeedback.gaitAudioOn > 0;
        trainingAudioFeedbackOn = pBleEpgStimulationFeedback.trainingAudioOn > 0;
    }

    /**
     * Overwrites the current level and all three defaults at once. A later mode change in
     * handleEpgLegStatus then resets the level from these defaults.
     */
    public void handleStimulationLevel(EpgPositionType epgPositionType, BleCharacteristic bleCharacteristic) {
        bleEpgStimulationLevel = (BleEpgStimulationLevel) bleCharacteristic;
        stimulationLevel = bleEpgStimulationLevel.stimulationLevel;

        gaitModeDefaultStimLevel = bleEpgStimulationLevel.gaitModeDefault;
        bikeModeDefaultStimLevel = bleEpgStimulationLevel.bikeModeDefault;
        trainingModeDefaultStimLevel = bleEpgStimulationLevel.trainingModeDefault;
    }

    public int getDefaultStimLevel(){
        int lDefaultStimLevel;
        // Bike takes priority, then training. When no mode flag is set, the gait default is used.
        if (bikeOn) {
            lDefaultStimLevel = bikeModeDefaultStimLevel;
        } else if (trainingOn) {
            lDefaultStimLevel = trainingModeDefaultStimLevel;
        } else {
            lDefaultStimLevel = gaitModeDefaultStimLevel;
        }
        return lDefaultStimLevel;
    }

    public void setDefaultStimLevel(int value) {
        // Only 1 to 9 is accepted, and any other value is ignored silently. The value goes to
        // whichever mode is running, or to gait when none is.
        if(value <= 0 || value > 9) return;

        if (bikeOn) {
            bikeModeDefaultStimLevel = value;
        } else if (trainingOn) {
            trainingModeDefaultStimLevel = value;
        } else {
            gaitModeDefaultStimLevel = value;
        }

        // All three defaults are copied into the stored characteristic so it matches this object.
        bleEpgStimulationLevel.gaitModeDefault = gaitModeDefaultStimLevel;
        bleEpgStimulationLevel.trainingModeDefault = trainingModeDefaultStimLevel;
        bleEpgStimulationLevel.bikeModeDefault = bikeModeDefaultStimLevel;
    }

    public void handleStimulationTiming(EpgPositionType epgPositionType,BleEpgStimulationTiming pStimulationTiming) {
        muscleSelection = pStimulationTiming.muscleSelection;
        upperPosition = pStimulationTiming.upperPosition;

        bikeStartAngle = pStimulationTiming.bikeStimOn;
        bikeEndAngle = pStimulationTiming.bikeStimOff;
    }

    public boolean isOppositeLeg(){
        boolean lOppositeLeg;
        // Requires a central, upper-cuff unit, and then acts as an exclusive or. Hamstring with a
        // non-Medial position gives true, any other muscle with Medial gives true, and Hamstring
        // with Medial gives false.
        lOppositeLeg = isCentral && isCuffUpper && (muscleSelection == MuscleSelection.Hamstring) != (upperPosition == UpperPosition.Medial);
        return lOppositeLeg;
    }

    public boolean isL100(){
        return nodePosition == CentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__L100_LOWER_LEFT_LEG
                || nodePosition == CentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__L100_LOWER_RIGHT_LEG;
    }
    public boolean isGaitOn() {
        return gaitOn;
    }
    public boolean isTrainingOn() {
        return trainingOn;
    }
    public boolean isBikeOn() {
        return bikeOn;
    }
}
