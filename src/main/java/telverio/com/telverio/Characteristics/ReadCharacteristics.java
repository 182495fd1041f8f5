/*
 * Builds the byte payloads returned for EPG characteristic reads. Each handler reads the device
 * clock or shared state (SetupUtil, EPGDailyLogData, ManageDeviceUtil, DeviceControl) at call time
 * and returns a new array. Most arrays are 20 bytes with the unused bytes set to zero; the
 * intensity payload is one byte. The class holds no state of its own.
 */
package telverio.com.telverio.Characteristics;

import android.util.Log;

import telverio.com.telverio.constants.BNSEpgRequestedLogIndex;
import telverio.com.telverio.constants.EPGDailyLogData;
import telverio.com.telverio.model.DeviceControl;
import telverio.com.telverio.utill.ManageDeviceUtil;
import telverio.com.telverio.utill.SetupUtil;

import java.util.Calendar;

public class ReadCharacteristics {

    private static ReadCharacteristics ourInstance = new ReadCharacteristics();

    public static ReadCharacteristics getInstance() {
        return ourInstance;
    }


    /**
     * Encodes the local date and time as six bytes: the year as an offset from 2000, then month,
     * day, hour, minute and second, followed by fourteen zero bytes. For 2024-03-07 14:05:09 the
     * array starts 24, 3, 7, 14, 5, 9.
     */
    public byte[] handleEPGTimeCharacteristicReadRequest(boolean isLeft){
        Log.v("Read request2", "handleEPGTimeCharacteristicReadRequest");
        Calendar calendar = Calendar.getInstance();
        int year =calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; the month is sent 1-based, so January is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day= calendar.get(Calendar.DAY_OF_MONTH);
        // The hour is sent 0-23 (HOUR_OF_DAY), not as the 12-hour field.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute =calendar.get(Calendar.MINUTE);
        int second =calendar.get(Calendar.SECOND);
        byte[] values = new byte[20];
        for(int i=0;i<20 ;i++) {
            if(i == 0)
                values[i] = (byte) (year-2000);
            else if(i == 1)
                values[i] = (byte) month;
            else if(i == 2)
                values[i] = (byte) day;
            else if(i == 3)
                values[i] = (byte) hour;
            else if(i == 4)
                values[i] = (byte) minute;
            else if(i == 5)
                values[i] = (byte) second;
            else
                values[i] = 0;
        }
        return values;
    }

    /**
     * The first byte is the all-records request index when the chosen upper side has daily EPG
     * data, and that side's current log index when it does not. The other nineteen bytes are zero.
     */
    public byte[] handleEPGStartingLogIndexCharacteristicReadRequest(boolean isLeft){
        Log.v("Read request3", "handleEPGStartingLogIndexCharacteristicReadRequest");
        boolean _hasEpgData = false;
        if(isLeft) {
            // The side comes from SetupUtil's leg selection: upper-left when a leg is selected,
            // otherwise upper-right.
            _hasEpgData = SetupUtil.getInstance().isLegSelected() ? EPGDailyLogData._upperLeftEpgHasData : EPGDailyLogData._upperRightEpgHasData;
        }
        else {
            _hasEpgData = SetupUtil.getInstance().isLegSelected() ? EPGDailyLogData._upperLeftEpgHasData : EPGDailyLogData._upperRightEpgHasData;
        }
        byte values[] = new byte[20];
        if(_hasEpgData)
            values[0] = (byte)(BNSEpgRequestedLogIndex.BNSEpgRequestedLogAllRecords & 0xFFFF);
        else {
            values[0] = SetupUtil.getInstance().isLegSelected() ?(byte)EPGDailyLogData._upperLeftEpgCurrentIndex : (byte)EPGDailyLogData._upperRightEpgCurrentIndex ;
        }
        for(int i=1; i<20; i++) {
            values[i] = 0;
        }
        return values;
    }

    public byte[] handleEPGChangeStimulation(){
        byte[] values = new byte[1];
        // Only the low eight bits of the intensity survive the cast, so 300 is sent as 44.
        values[0] = (byte)ManageDeviceUtil.getInstance().getIntensity();
        return values;
    }

    /**
     * Bytes 0 to 3 are each 1 only when both the mode and the feedback type are on: gait with
     * volume, gait with vibration, training with volume, and training with vibration.
     */
    public byte[] handleEPGStimulationFeedback(){
        byte[]values = new byte[20];
        for(int i=0;i<20;i++) {
            if(i == 0) {
                values[i] = (DeviceControl.getInstance().isGaitMode() && DeviceControl.getInstance().isVolume()) ? (byte) 1 : (byte) 0;
            }
            else if(i == 1) {
                values[i] = (DeviceControl.getInstance().isGaitMode() && DeviceControl.getInstance().isVibration()) ? (byte) 1 : (byte) 0;
            }
            else if(i == 2) {
                values[i] = (DeviceControl.getInstance().isTrainingMode() && DeviceControl.getInstance().isVolume()) ? (byte) 1 : (byte) 0;
            }
            else if(i == 3) {
                values[i] = (DeviceControl.getInstance().isTrainingMode() && DeviceControl.getInstance().isVibration()) ? (byte) 1 : (byte) 0;
            }
            else {
                values[i] = 0;
            }
        }
        return values;
    }

}
