/*
 * Keeps one shared, lazily created model of a left and a right leg, each holding a lower and an
 * upper EPG record, and answers whole-body questions by combining those four records. Position and
 * device-type enums are turned into a leg plus an upper/lower flag, and each request is passed to
 * that leg's data. Connect, disconnect and processing-completed events change a leg's flags first
 * and then call UpdateUniversalData, which rebuilds the body-wide flags from scratch. Battery,
 * mode, pending-request and step-count queries scan the EPGs marked available and return the first
 * match, the minimum or the maximum.
 */
package telverio.com.telverio.model;

import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.fragment.TelverioServiceFragment;
import telverio.com.telverio.model.Database.BNSDatabaseController;
import telverio.com.telverio.model.Database.EPGParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

public class BNSBodyData
{
    /**
     * Created by the first call to getSingleton and never cleared afterwards; resetData clears its
     * contents but keeps the same instance.
     */
    private static BNSBodyData mBodyData = null;

    //central
    public static final int ANDROID_CENTRAL_MAJOR_VERSION = 1;
    /**
     * With the central major version, this sets the lowest accepted central firmware: 1.53 or any
     * 2.x passes, 1.52 fails.
     */
    public static final int ANDROID_CENTRAL_MINOR_VERSION = 53;

    //peripheral
    public static final int ANDROID_PERIPHERAL_MAJOR_VERSION = 1;
    /**
     * With the peripheral major version, this sets the lowest accepted peripheral firmware: 1.44
     * or higher passes, 1.43 fails.
     */
    public static final int ANDROID_PERIPHERAL_MINOR_VERSION = 44;

    /**
     * Static and shared by every instance, and resetData and the event handlers never clear it.
     * The comparator gives plain ascending order, so keys iterate from lowest to highest.
     */
    public static TreeMap<Integer, HashMap> uuidEpgDailyLogData =new TreeMap<Integer, HashMap>(new Comparator<Integer>() {
        @Override public int compare(Integer o1, Integer o2) {
            return o1.compareTo(o2);
        }
    });

    // combined state of all available EPGs
    public boolean audioOn = false;
    /**
     * This and the next flags are recomputed by UpdateUniversalData as an OR over available EPGs
     * on connected legs.
     */
    public boolean vibrationFeedbackGaitOn = false;
    public boolean vibrationFeedbackTrainOn = false;
    public boolean manualStimOn = false;

    // true when at least two EPGs are available
    public boolean canBeInUniversalMode = false;

    // whether the managed screen will be displayed
    public boolean managedScreenActive = false;

    /**
     * Holds the highest daily count among available EPGs, not their sum; calculateTodayStepCount
     * sets it and a disconnect sets it to zero.
     */
    public int todayStepCount = 0;

    // left and right leg data handles each legs data
    public BNSLegData leftLegData;
    public BNSLegData rightLegData;

    /**
     * Private so that getSingleton is the only way to get an instance; both legs exist from the
     * start, so the leg fields are never null.
     */
    private BNSBodyData()
    {
        leftLegData = new BNSLegData(Enums.LegType.LEFT_LEG);
        rightLegData = new BNSLegData(Enums.LegType.RIGHT_LEG);
    }

    static public BNSBodyData getSingleton()
    {
        if (mBodyData == null)
        {
            mBodyData = new BNSBodyData();
        }

        return mBodyData;
    }

    /**
     * Clears the body-wide flags and both legs, but leaves the static daily-log map alone.
     */
    public void resetData()
    {
        audioOn = false;
        vibrationFeedbackGaitOn = false;
        vibrationFeedbackTrainOn = false;
        manualStimOn = false;
        canBeInUniversalMode = false;
        managedScreenActive = false;
        todayStepCount = 0;

        leftLegData.resetData();
        rightLegData.resetData();
    }

    /**
     * Lower positions pass false and upper positions pass true to the leg's getEPGData; any other
     * value returns null.
     */
    public BNSEpgData getEpgData(Enums.EpgPositionType positionType)
    {
        if (positionType == Enums.EpgPositionType.LowerLeft)
        {
            return leftLegData.getEPGData(false);
        }
        else if (positionType == Enums.EpgPositionType.LowerRight)
        {
            return rightLegData.getEPGData(false);
        }
        else if (positionType == Enums.EpgPositionType.UpperLeft)
        {
            return leftLegData.getEPGData(true);
        }
        else if (positionType == Enums.EpgPositionType.UpperRight)
        {
            return rightLegData.getEPGData(true);
        }

        return null;
    }

    /**
     * Same mapping as the position overload; a device type with no single EPG, such as Universal,
     * returns null.
     */
    public BNSEpgData getEpgData(Enums.SelectedDeviceType type)
    {
        if (type == Enums.SelectedDeviceType.UpperRight)
        {
            return rightLegData.getEPGData(true);
        }
        else if (type == Enums.SelectedDeviceType.LowerRight)
        {
            return rightLegData.getEPGData(false);
        }
        else if (type == Enums.SelectedDeviceType.UpperLeft)
        {
            return leftLegData.getEPGData(true);
        }
        else if (type == Enums.SelectedDeviceType.LowerLeft)
        {
            return leftLegData.getEPGData(false);
        }

        return null;
    }

    /**
     * The list order is always lower-left, lower-right, upper-left, upper-right, with or without
     * filtering. When checkAvail is true, EPGs not marked available are dropped, so the list can
     * be empty.
     */
    public ArrayList<BNSEpgData> getAllEpgData(boolean checkAvail)
    {
        ArrayList<BNSEpgData> list = new ArrayList<>();

        BNSEpgData lowerLeft = leftLegData.getEPGData(false);
        BNSEpgData upperLeft = leftLegData.getEPGData(true);
        BNSEpgData lowerRight = rightLegData.getEPGData(false);
        BNSEpgData upperRight = rightLegData.getEPGData(true);

        if (checkAvail)
        {
            if (lowerLeft.isEpgAvail) {list.add(lowerLeft);}
            if (lowerRight.isEpgAvail) {list.add(lowerRight);}
            if (upperLeft.isEpgAvail) {list.add(upperLeft);}
            if (upperRight.isEpgAvail) {list.add(upperRight);}
        }
        else
        {
            list.add(lowerLeft);
            list.add(lowerRight);
            list.add(upperLeft);
            list.add(upperRight);
        }

        return list;
    }

    /**
     * Any value not matched here, including Universal, falls through to LowerLeft.
     */
    public Enums.EpgPositionType getEpgPosition(Enums.SelectedDeviceType selectedDeviceType)
    {

        if (selectedDeviceType == Enums.SelectedDeviceType.UpperRight) {
            return Enums.EpgPositionType.UpperRight;
        }
        else if (selectedDeviceType == Enums.SelectedDeviceType.LowerRight) {
            return Enums.EpgPositionType.LowerRight;
        }
        else if (selectedDeviceType == Enums.SelectedDeviceType.UpperLeft) {
            return Enums.EpgPositionType.UpperLeft;
        }

        return Enums.EpgPositionType.LowerLeft;
    }

    /**
     * Returns NA only for a value that is neither an upper nor a lower position on either side.
     */
    public Enums.LegType getLegPosition(Enums.EpgPositionType epgPositionType)
    {

        if(epgPositionType == Enums.EpgPositionType.UpperLeft || epgPositionType == Enums.EpgPositionType.LowerLeft)
        {
            return Enums.LegType.LEFT_LEG;
        }

        if(epgPositionType == Enums.EpgPositionType.UpperRight || epgPositionType == Enums.EpgPositionType.LowerRight)
        {
            return Enums.LegType.RIGHT_LEG;
        }

        return Enums.LegType.NA;
    }

    /**
     * NA and any other unmatched value return the left leg, so callers never get null from this
     * method.
     */
    public BNSLegData getLegData(Enums.LegType legType)
    {
        if (legType == Enums.LegType.LEFT_LEG)
        {
            return leftLegData;
        }
        else if (legType == Enums.LegType.RIGHT_LEG)
        {
            return rightLegData;
        }

        // fall back to the left leg
        return leftLegData;
    }

    public boolean isConnected()
    {
        return leftLegData.isConnected || rightLegData.isConnected;
    }

    /**
     * The left leg is checked first, so if both legs report the placement, LEFT_LEG is returned.
     */
    public Enums.LegType isFootSensorInContralateral()
    {
        if (leftLegData.fs_placement_initialized == true &&
                leftLegData.fs_plcaement == true)
        {
            return Enums.LegType.LEFT_LEG;
        }

        if (rightLegData.fs_placement_initialized == true &&
                rightLegData.fs_plcaement == true)
        {
            return Enums.LegType.RIGHT_LEG;
        }

        return Enums.LegType.NA;
    }

    /**
     * Any device type without a case here returns 0.
     */
    public int getBatteryVoltagePercentage(Enums.SelectedDeviceType selectedDeviceType)
    {
        int percentage = 0;

        switch(selectedDeviceType)
        {
            case LowerLeft:
            {
                percentage = leftLegData.lowerEpgData.getBatteryChargePercentage();
                break;
            }
            case LowerRight:
            {
                percentage = rightLegData.lowerEpgData.getBatteryChargePercentage();
                break;
            }
            case UpperLeft:
            {
                percentage = leftLegData.upperEpgData.getBatteryChargePercentage();
                break;
            }
            case UpperRight:
            {
                percentage = rightLegData.upperEpgData.getBatteryChargePercentage();
                break;
            }
            // Takes the minimum over available EPGs, starting from 100. For example, readings of
            // 80 and 45 give 45; if no EPG is available, the result stays 100.
            case Universal:
            {
                percentage = 100;
                for (BNSEpgData epgData : this.getAllEpgData(true))
                {
                    if (percentage > epgData.getBatteryChargePercentage())
                    {
                        percentage = epgData.getBatteryChargePercentage();
                    }
                }
                break;
            }
        }
        return percentage;
    }

    /**
     * True as soon as any available EPG reports low battery; an empty list gives false.
     */
    public boolean getBatteryLow()
    {
        for (BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.getBatteryLow())
            {
                return true;
            }
        }
        return false;
    }

    public boolean getBatteryWarn()
    {
        for(BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.getBatteryWarn())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The leg is marked connected before the universal data is recomputed, so its EPGs count
     * toward the aggregate flags.
     */
    public void handleConnectedEvent(Enums.LegType legType)
    {
        // set connected state
        getLegData(legType).isConnected = true;

        // clear some data
        getLegData(legType).initFootSensorData();

        // update some data related with universal mode
        UpdateUniversalData();
    }

    /**
     * Clearing connectionProcessingCompleted stops this leg from turning managedScreenActive on.
     * The step count is zeroed even if the other leg is still connected; calculateTodayStepCount
     * has to run again to restore it.
     */
    public void handleDisconnectedEvent(Enums.LegType legType)
    {
        // set connected state
        getLegData(legType).isConnected = false;

        // set these values for proper use
        getLegData(legType).connectionProcessingCompleted = false;

        // reset EPG data
        getLegData(legType).lowerEpgData.resetEPG();
        getLegData(legType).upperEpgData.resetEPG();

        // reset all leg Data
        getLegData(legType).resetData();

        // reset todayStepCount
        todayStepCount = 0;

        // update some data related with universal mode
        UpdateUniversalData();
    }

    /**
     * The flag is set before UpdateUniversalData so that the recompute can switch
     * managedScreenActive on for this leg. Component-replacement data is stored last, after both
     * EPGs have been told that processing is done.
     */
    public void handleConnectionProcessingCompletedEvent(Enums.LegType legType)
    {
        // set connection processing completed state
        getLegData(legType).connectionProcessingCompleted = true;

        // notify both EPGs that connection processing is completed
        getLegData(legType).lowerEpgData.handleConectionProcessingCompleted();
        getLegData(legType).upperEpgData.handleConectionProcessingCompleted();

        // get some values that can be displayed in Universal screen
        UpdateUniversalData();

        // update component replacement data
        BNSDatabaseController.updateComponentReplacement(getLegData(legType), legType);
    }

    /**
     * Each unavailable EPG counts as 0, and the cast entry is read only for available EPGs. The
     * result is the largest of the four counts: left upper 1200 and right lower 1350 give 1350.
     * Since the scan starts at 0, negative counts never win.
     */
    public void calculateTodayStepCount()
    {
        int upperLeftDailyStepCount = (leftLegData.upperEpgData.isEpgAvail ?
                ((BleDailyStepCount)leftLegData.uuidLegData.get(
                NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)).stepCount : 0);

        int lowerLeftDailyStepCount = (leftLegData.lowerEpgData.isEpgAvail ?
                ((BleDailyStepCount)leftLegData.uuidLegData.get(
                        NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)).stepCount : 0);

        int upperRightDailyStepCount = (rightLegData.upperEpgData.isEpgAvail ?
                ((BleDailyStepCount)rightLegData.uuidLegData.get(
                        NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)).stepCount : 0);

        int lowerRightDailyStepCount = (rightLegData.lowerEpgData.isEpgAvail ?
                ((BleDailyStepCount)rightLegData.uuidLegData.get(
                        NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)).stepCount : 0);

        // Running maximum; starting at 0 means the result is 0 when no EPG is available.
        int tempHolder = 0;

        if (upperLeftDailyStepCount > tempHolder)
        {
            tempHolder = upperLeftDailyStepCount;
        }

        if (lowerLeftDailyStepCount > tempHolder)
        {
            tempHolder = lowerLeftDailyStepCount;
        }

        if (upperRightDailyStepCount > tempHolder)
        {
            tempHolder = upperRightDailyStepCount;
        }

        if (lowerRightDailyStepCount > tempHolder)
        {
            tempHolder = lowerRightDailyStepCount;
        }

        todayStepCount = tempHolder;
    }

    /**
     * Pending if either leg has a request pending.
     */
    public boolean isDailyLogRequestPending()
    {
        return leftLegData.isDailyLogRequestPending() || rightLegData.isDailyLogRequestPending();
    }

    public boolean isLegStatusRequestPending()
    {
        return leftLegData.isLegStatusRequestPending() || rightLegData.isLegStatusRequestPending();
    }

    /**
     * Writes the same value to both legs; there is no per-leg form here.
     */
    public void setDailyLogsPending(boolean dailyLogsPending)
    {
        leftLegData.setDailyLogsPending(dailyLogsPending);
        rightLegData.setDailyLogsPending(dailyLogsPending);
    }

    public void setLegStatusPending(boolean legStatusPending)
    {
        leftLegData.setLegStatusPending(legStatusPending);
        rightLegData.setLegStatusPending(legStatusPending);
    }

    /**
     * Both EPGs of the leg are enabled or disabled together, depending only on whether connection
     * processing has completed.
     */
    public void updateTouchEnabled(Enums.LegType legType)
    {
        if(getLegData(legType).connectionProcessingCompleted == true)
        {
            // enable both EPGs of the leg
            getLegData(legType).lowerEpgData.touchEnabled = true;
            getLegData(legType).upperEpgData.touchEnabled = true;
        }
        else
        {
            // disable all epg's mode
            getLegData(legType).lowerEpgData.touchEnabled = false;
            getLegData(legType).upperEpgData.touchEnabled = false;
        }
    }

    /**
     * Uses the same upper-true/lower-false convention as getEpgData; an unmatched position returns
     * null.
     */
    public EPGParams getEPGParams(Enums.EpgPositionType epgPositionType)
    {
        EPGParams ret = null;

        if (epgPositionType == Enums.EpgPositionType.UpperLeft)
        {
            ret = leftLegData.getEPGParams(true);
        }
        else if (epgPositionType == Enums.EpgPositionType.UpperRight)
        {
            ret = rightLegData.getEPGParams(true);
        }
        else if (epgPositionType == Enums.EpgPositionType.LowerLeft)
        {
            ret = leftLegData.getEPGParams(false);
        }
        else if (epgPositionType == Enums.EpgPositionType.LowerRight)
        {
            ret = rightLegData.getEPGParams(false);
        }

        return ret;
    }

    /**
     * An unmatched position stores nothing.
     */
    public void setEPGParams(EPGParams params, Enums.EpgPositionType epgPositionType)
    {
        if (epgPositionType == Enums.EpgPositionType.UpperLeft)
        {
            leftLegData.setEPGParams(params, true);
        }
        else if (epgPositionType == Enums.EpgPositionType.UpperRight)
        {
            rightLegData.setEPGParams(params, true);
        }
        else if (epgPositionType == Enums.EpgPositionType.LowerLeft)
        {
            leftLegData.setEPGParams(params, false);
        }
        else if (epgPositionType == Enums.EpgPositionType.LowerRight)
        {
            rightLegData.setEPGParams(params, false);
        }
    }

    public void setDefaultEPGParams(Enums.EpgPositionType epgPositionType)
    {
        if (epgPositionType == Enums.EpgPositionType.UpperLeft)
        {
            leftLegData.setDefaultEPGParams(true);
        }
        else if (epgPositionType == Enums.EpgPositionType.UpperRight)
        {
            rightLegData.setDefaultEPGParams(true);
        }
        else if (epgPositionType == Enums.EpgPositionType.LowerLeft)
        {
            leftLegData.setDefaultEPGParams(false);
        }
        else if (epgPositionType == Enums.EpgPositionType.LowerRight)
        {
            rightLegData.setDefaultEPGParams(false);
        }
    }

    /**
     * If the lower EPG is available, it must pass the central check. The upper EPG is then checked
     * as central when it is the only one available, or as peripheral when the lower one is also
     * there. With neither available the result stays true. Example: lower 1.53 passes, upper 1.43
     * fails the peripheral check, so the result is false.
     */
    public boolean checkCompatibleFirmware(Enums.LegType legType)
    {
        boolean retVal = true;

        if (getLegData(legType).lowerEpgData.isEpgAvail)
        {
            retVal = isCentralFirmwareValid(getLegData(legType).lowerEpgData);
        }

        // The upper check is skipped once the lower one fails, so a failed lower check is never
        // overwritten by a passing upper one.
        if (retVal == true)
        {

            if (getLegData(legType).lowerEpgData.isEpgAvail == false && getLegData(legType).upperEpgData.isEpgAvail == true)
            {
                // EPG Card
                retVal = isCentralFirmwareValid( getLegData(legType).upperEpgData );
            }
            else if (getLegData(legType).upperEpgData.isEpgAvail)
            {
                // peripheral
                retVal = isPeripheralFirmwareValid( getLegData(legType).upperEpgData );
            }
        }

        return retVal;
    }

    /**
     * Needs an available lower EPG plus one more condition: either the first gait amplitude in the
     * leg's getEPGParams(true) result is 0, or TelverioServiceFragment.isPhoneSupported is true.
     * Only then is the lower EPG asked whether an update exists.
     */
    public boolean checkForLowerEPGFirmwareUpdate(Enums.LegType legType)
    {
        BNSEpgData dataLowerEPG = getLegData(legType).lowerEpgData;
        boolean retVal = false;

        // The || is short-circuited, so gaitAmplitudes is read before isPhoneSupported, and only
        // when the lower EPG is available.
        if ((dataLowerEPG.isEpgAvail == true) &&
                (getLegData(legType).getEPGParams(true).gaitAmplitudes[0] == 0
                        || TelverioServiceFragment.isPhoneSupported == true))
        {
            if (dataLowerEPG.isFWUpdateAvailable() == true)
            {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Unlike the lower check, this needs only availability and an update being available.
     */
    public boolean checkForUpperEPGFirmwareUpdate(Enums.LegType legType)
    {
        BNSEpgData dataUpperEPG = getLegData(legType).upperEpgData;
        boolean retVal = false;

        if (dataUpperEPG.isEpgAvail)
        {
            if (dataUpperEPG.isFWUpdateAvailable() == true)
            {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Compares major version first and looks at minor only when the majors are equal. For example,
     * 2.0 passes because 2 > 1, and 1.60 passes because 60 >= 53.
     */
    public boolean isCentralFirmwareValid(BNSEpgData dataToControl)
    {
        boolean retVal = false;

        if (dataToControl.appVersion1 > ANDROID_CENTRAL_MAJOR_VERSION)
        {
            retVal = true;

        }
        else if ((dataToControl.appVersion1 == ANDROID_CENTRAL_MAJOR_VERSION) &&
                (dataToControl.appVersion2 >= ANDROID_CENTRAL_MINOR_VERSION))
        {
            retVal = true;
        }

        return retVal;
    }

    public boolean isPeripheralFirmwareValid(BNSEpgData dataToControl)
    {
        boolean retVal = false;

        if (dataToControl.appVersion1 > ANDROID_PERIPHERAL_MAJOR_VERSION)
        {
            retVal = true;
        }
        else if ((dataToControl.appVersion1 == ANDROID_PERIPHERAL_MAJOR_VERSION) &&
                (dataToControl.appVersion2 >= ANDROID_PERIPHERAL_MINOR_VERSION))
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Rebuilds every body-wide flag from false, so a leg that disconnected no longer counts toward
     * them.
     */
    public void UpdateUniversalData()
    {
        audioOn = false;
        vibrationFeedbackGaitOn = false;
        vibrationFeedbackTrainOn = false;
        manualStimOn = false;
        canBeInUniversalMode = false;
        managedScreenActive = false;

        // Counts only available EPGs on connected legs; for example, one EPG on each connected leg
        // makes 2, which is enough for universal mode.
        int availableEpgCount = 0;
        if (leftLegData.isConnected == true)
        {
            if (leftLegData.lowerEpgData.isEpgAvail == true)
            {
                availableEpgCount++;
                audioOn = leftLegData.lowerEpgData.audioOn || audioOn;
                vibrationFeedbackGaitOn = leftLegData.lowerEpgData.gaitStimVibrationFeedback || vibrationFeedbackGaitOn;
                vibrationFeedbackTrainOn = leftLegData.lowerEpgData.trainingStimVibrationFeedback || vibrationFeedbackTrainOn;
                manualStimOn = leftLegData.lowerEpgData.manualStimOn || manualStimOn;
            }
            if (leftLegData.upperEpgData.isEpgAvail == true)
            {
                availableEpgCount++;
                audioOn = leftLegData.upperEpgData.audioOn || audioOn;
                vibrationFeedbackGaitOn = leftLegData.upperEpgData.gaitStimVibrationFeedback || vibrationFeedbackGaitOn;
                vibrationFeedbackTrainOn = leftLegData.upperEpgData.trainingStimVibrationFeedback || vibrationFeedbackTrainOn;
                manualStimOn = leftLegData.upperEpgData.manualStimOn || manualStimOn;
            }
        }

        if (rightLegData.isConnected == true)
        {
            if (rightLegData.lowerEpgData.isEpgAvail == true)
            {
                availableEpgCount++;
                audioOn = rightLegData.lowerEpgData.audioOn || audioOn;
                vibrationFeedbackGaitOn = rightLegData.lowerEpgData.gaitStimVibrationFeedback || vibrationFeedbackGaitOn;
                vibrationFeedbackTrainOn = rightLegData.lowerEpgData.trainingStimVibrationFeedback || vibrationFeedbackTrainOn;
                manualStimOn = rightLegData.lowerEpgData.manualStimOn || manualStimOn;
            }

            if (rightLegData.upperEpgData.isEpgAvail == true)
            {
                availableEpgCount++;
                audioOn = rightLegData.upperEpgData.audioOn || audioOn;
                vibrationFeedbackGaitOn = rightLegData.upperEpgData.gaitStimVibrationFeedback || vibrationFeedbackGaitOn;
                vibrationFeedbackTrainOn = rightLegData.upperEpgData.trainingStimVibrationFeedback || vibrationFeedbackTrainOn;
                manualStimOn = rightLegData.upperEpgData.manualStimOn || manualStimOn;
            }
        }

        canBeInUniversalMode = (availableEpgCount >= 2);

        // The first two checks turn the flag on when any connected leg has finished processing.
        // The last two, run after them, turn it off if any connected leg is still processing.
        // Example: left finished and right connected but not finished gives false.
        if (rightLegData.connectionProcessingCompleted == true && rightLegData.isConnected == true)
        {
            managedScreenActive = true;
        }

        if (leftLegData.connectionProcessingCompleted == true && leftLegData.isConnected == true)
        {
            managedScreenActive = true;
        }

        if (rightLegData.isConnected == true && rightLegData.connectionProcessingCompleted == false)
        {
            managedScreenActive = false;
        }

        if (leftLegData.isConnected == true && leftLegData.connectionProcessingCompleted == false)
        {
            managedScreenActive = false;
        }
    }

    /**
     * Available and marked by isOppositeLeg; the next three methods cover the other side/placement
     * combinations.
     */
    public boolean upperLeftIsAvailableAsRight()
    {
        return leftLegData.upperEpgData.isEpgAvail
                && leftLegData.upperEpgData.isOppositeLeg();
    }

    public boolean upperRightIsAvailableAsLeft()
    {
        return rightLegData.upperEpgData.isEpgAvail
                && rightLegData.upperEpgData.isOppositeLeg();
    }

    public boolean upperLeftIsAvailableAsLeft()
    {
        return leftLegData.upperEpgData.isEpgAvail
                && !leftLegData.upperEpgData.isOppositeLeg();
    }

    public boolean upperRightIsAvailableAsRight()
    {
        return rightLegData.upperEpgData.isEpgAvail
                && !rightLegData.upperEpgData.isOppositeLeg();
    }

    /**
     * True when any available EPG reports gait on; it does not check whether the leg is connected.
     */
    public boolean isGaitOn()
    {
        for (BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.isGaitOn())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isTrainingOn()
    {
        for(BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.isTrainingOn())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isBikeOn()
    {
        for(BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.isBikeOn())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads each available EPG's audioOn directly, so unlike the aggregate audioOn field it also
     * counts EPGs on legs not marked connected.
     */
    public boolean isAudioOn()
    {
        for(BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.audioOn)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isVibrationOn()
    {
        for(BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.isVibrationOn())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any available EPG reports audio feedback on; an empty list gives false.
     */
    public boolean isAudioFeedbackOn()
    {
        for(BNSEpgData data : this.getAllEpgData(true))
        {
            if(data.isAudioFeedbackOn())
            {
                return true;
            }
        }
        return false;
    }
}
