/*
 * Decodes the byte payloads that connected devices write to GATT characteristics and turns them
 * into app state, GATT status codes and outgoing notifications. Each handler first converts the
 * raw bytes with getValueArray, rejects arrays too short for its record, then reads fields with
 * convertHexValueToInt. The results go into shared singletons (SetupUtil, SDKUtil,
 * DeviceDetailsUtil, ManageDeviceUtil, AppUtil), into the step-count database and preferences, and
 * out as EventBus MessageEvents. Some handlers answer by sending a command through
 * SDKUtil.sendNotificationToDevices, picking an upper or lower command ID. The leg status handler
 * writes the SetupUtil leg flags and leg position flags that
 * handleCentralDoneWithConnectionProcessingCharacteristicWriteRequest and requestStepCount later
 * read to choose upper or lower.
 */
package telverio.com.telverio.Characteristics;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.format.Time;
import android.util.Log;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.constants.DeviceDetails;
import telverio.com.telverio.constants.FootSensor;
import telverio.com.telverio.constants.HandleCentralDeviceInfo;
import telverio.com.telverio.constants.LegStatusConsts;
import telverio.com.telverio.constants.PatientDataLogStructure;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BleDeviceDetails;
import telverio.com.telverio.model.StepCount;
import telverio.com.telverio.model.StepData;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.DeviceDetailsUtil;
import telverio.com.telverio.utill.ManageDeviceUtil;
import telverio.com.telverio.utill.SDKUtil;
import telverio.com.telverio.utill.SetupUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no instance fields. Every handler works only on its arguments and on the shared singletons
 * it calls, so one instance can serve every characteristic callback.
 */
public class WriteCharacteristics {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static WriteCharacteristics ourInstance = new WriteCharacteristics();

    public static WriteCharacteristics getInstance() {
        return ourInstance;
    }

    /**
     * Validates the central's identity record and returns a GATT status for the write response.
     * GATT_FAILURE is returned when there are fewer than six entries, when the central's major
     * version is newer than this device supports, or when the leg network position is neither LEFT
     * nor RIGHT. Node position is only logged and never changes the result.
     */
    public int handleCentralDeviceInfoCharacteristicWriteRequest(byte[] value) {
        Log.v("Write request1", "handleCentralDeviceInfoCharacteristicWriteRequest");
        int status = BluetoothGatt.GATT_SUCCESS;

        String[] values = AppUtil.getInstance().getValueArray(value);
        // The length check comes before any indexing, so a null or short payload fails here
        // instead of throwing on values[5].
        if (values == null || values.length < 6) {
            status = BluetoothGatt.GATT_FAILURE;
            return status;
        }

        // values[1] is placed before values[0] in the string, so values[1] supplies the leading
        // digits of the two-entry field.
        int majorAndMinorVersion = AppUtil.getInstance().convertHexValueToInt(values[1] + values[0]);
        int nodePosition = AppUtil.getInstance().convertHexValueToInt(values[2]);
        int networkConnected = AppUtil.getInstance().convertHexValueToInt(values[3]);
        int legNetworkPosition = AppUtil.getInstance().convertHexValueToInt(values[4]);
        int reserved = AppUtil.getInstance().convertHexValueToInt(values[5]);

        // The major version sits in the high byte. For example, if the pair reads as 0x0205 (517),
        // shifting right by 8 leaves 2.
        final int systemMajorVersion = majorAndMinorVersion >> 8;
        // Only a newer major version is rejected. An equal or older one passes, and the low byte
        // (minor) is never compared.
        if (systemMajorVersion > HandleCentralDeviceInfo.BNS_SYSTEM_VERSION__MAJOR_VERSION) {
            Log.v("", "******ERROR***** Central's majorVersion:" + systemMajorVersion + " is greater than this device's major version " + HandleCentralDeviceInfo.BNS_SYSTEM_VERSION__MAJOR_VERSION);
            status = BluetoothGatt.GATT_FAILURE;
            return status;
        }

        switch (nodePosition) {
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__NOT_APPLICABLE:
                Log.v("", "centralDeviceIDData.nodePosition: Not Applicable");
                break;
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_LEFT_LEG:
                Log.v("", "centralDeviceIDData.nodePosition: Adult upper left leg");
                break;
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_LEFT_LEG:
                Log.v("", "centralDeviceIDData.nodePosition: Adult lower left leg");
                break;
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_RIGHT_LEG:
                Log.v("", "centralDeviceIDData.nodePosition: Adult upper right leg");
                break;
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_RIGHT_LEG:
                Log.v("", "centralDeviceIDData.nodePosition: Adult lower right leg");
                break;
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_LEFT_LEG:
                Log.v("", "centralDeviceIDData.nodePosition: Small lower left leg");
                break;
            case HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_RIGHT_LEG:
                Log.v("", "centralDeviceIDData.nodePosition: Small lower right leg");
                break;
            default:
                Log.v("", "******ERROR***** centralDeviceIDData.nodePosition: UNKNOWN RESERVED: %d for %@" + nodePosition);
                break;
        }

        // An unexpected leg position sets GATT_FAILURE but does not return early. The method still
        // falls through to the single return at the end, and values[5] is never checked.
        if (legNetworkPosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__LEG_POSITION__LEFT) {
            Log.v("", "*** Central leg position and self.legPosition are both LEFT. This is correct.");
        } else if (legNetworkPosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__LEG_POSITION__RIGHT) {
            Log.v("", "*** Central leg position and self.legPosition are both RIGHT. This is correct.");
        } else {
            Log.v("", "*** UNLIKELY ERROR: INCORRECT OR UNKNOWN LEG NETWORK POSITION TYPE: %d should be %lu for %@" + legNetworkPosition);
            status = BluetoothGatt.GATT_FAILURE;
        }

        return status;
    }


    /**
     * Compares the date and time in a six-entry payload with the phone's clock. When they differ
     * by more than five minutes in either direction, it sends the upper or lower time notification
     * back. Fewer than six entries make it return without doing anything.
     */
    public void handleEPGTimeCharacteristicWriteRequest(byte[] value, boolean isUpper) {
        Log.v("Write request2", "handleEPGTimeCharacteristicWriteRequest");

        String[] values = AppUtil.getInstance().getValueArray(value);
        if (values == null || values.length < 6) {
            return;
        }

        int theYear = AppUtil.getInstance().convertHexValueToInt(values[0]);
        int theMonth = AppUtil.getInstance().convertHexValueToInt(values[1]);
        int theDay = AppUtil.getInstance().convertHexValueToInt(values[2]);
        int theHour = AppUtil.getInstance().convertHexValueToInt(values[3]);
        int theMinute = AppUtil.getInstance().convertHexValueToInt(values[4]);
        int theSecond = AppUtil.getInstance().convertHexValueToInt(values[5]);

        Time time = new Time();
        // The year entry counts from 2000, so an entry of 24 becomes 2024. This Time object feeds
        // only the log line below and plays no part in the comparison.
        time.set(theSecond, theMinute, theHour, theDay, theMonth, 2000 + theYear);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Fields are joined without zero padding. For example, year 24, month 3, day 7, 9:05:00
        // gives "2024-3-7 9:5:0", which the default lenient SimpleDateFormat still parses, in the
        // default time zone.
        String dateToStr = (2000 + theYear) + "-" + theMonth + "-" + theDay + " " + theHour + ":" + theMinute + ":" + theSecond;
        long timestampLong = 0;
        // If parsing throws, timestampLong stays 0. The difference then equals the whole current
        // epoch time, which is far past five minutes, so the notification path runs.
        try {
            timestampLong = simpleDateFormat.parse(dateToStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long millis = Calendar.getInstance().getTimeInMillis();

        Log.i("DateTime", time.format("%d.%m.%Y %H:%M:%S"));

        // The absolute value makes an EPG clock that runs ahead count the same as one that runs
        // behind.
        long timeDifferenceInMillis = millis - timestampLong;
        if (timeDifferenceInMillis < 0) {
            timeDifferenceInMillis = -timeDifferenceInMillis;
        }

        // 5 minutes in milliseconds
        if (timeDifferenceInMillis > 5L * 60L * 1000L) {

            // Upper is the default and isUpper == false swaps in the lower ID. The empty string is
            // passed as the leg argument.
            byte[] commandId = NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_NOTIFICATION_ID;
            if (!isUpper) {
                commandId = NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_NOTIFICATION_ID;
            }
            final BluetoothGattCharacteristic data = SDKUtil.getInstance().getNotification();
            SDKUtil.getInstance().sendNotificationToDevices(data, commandId, "");
        } else {
            Log.v("", "%@ EPG Time is within 5 min of MAPP. This is normal" + ((isUpper ? "Upper" : "Lower")));
        }

    }

    /**
     * Decodes a leg status record. It records which leg (left or right) the sender reports, stores
     * version details, battery status and the per-leg position flags, and posts fault and "Leg
     * Position" events. The device argument is dereferenced for node position codes 2 to 7.
     */
    public void handleLegStatusCharacteristicWriteRequest(byte[] value, boolean isUpper, BluetoothDevice device) {

        Log.v("Write request3", "handleLegStatusCharacteristicWriteRequest");
        String[] values = AppUtil.getInstance().getValueArray(value);
        // The leg status record needs at least 7 bytes. Bytes 0 to 6 hold fault, battery,
        // node position, EPG status, volume and a two-byte flags field.
        if (values == null || values.length < 7) {
            return;
        }
        Log.v("", "legNetworkType WRITE request %@ %@LegStatusCharacteristic:" + Arrays.toString(value));

        // strLeg stays "" for the not-applicable and unknown node positions. Every later
        // strLeg.equals check then fails, so device details and the leg position flags are left
        // untouched, while battery status and events are still updated.
        String strLeg = "";

        final int faultCode = AppUtil.getInstance().convertHexValueToInt(values[0]);
        final int batteryStatus = AppUtil.getInstance().convertHexValueToInt(values[1]);

        final int nodePosition = AppUtil.getInstance().convertHexValueToInt(values[2]);
        final int epgStatus = AppUtil.getInstance().convertHexValueToInt(values[3]);
        final int volume = AppUtil.getInstance().convertHexValueToInt(values[4]);

        // Volume is stored before the node position is examined, so it is saved even when the node
        // position is unknown.
        ManageDeviceUtil.getInstance().setVolumeData(volume);

        // The flags field is read from values[6] then values[5], following the same
        // high-entry-first order as other two-entry fields.
        final int deviceIDFlagsBitMask = AppUtil.getInstance().convertHexValueToInt(values[6] + values[5]);

        // These nodePosition codes follow the central device info numbering: 1 not
        // applicable, 2 and 4 upper, 3 and 6 lower left, 5 and 7 lower right. Only the lower
        // positions store a BleDeviceDetails and change legSelected: false for left and true for
        // right. Codes 2 to 7 call device.getAddress(), so device must be non-null for them.
        if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__NOT_APPLICABLE) {

            Log.v("", "centralDeviceIDData.nodePosition: Not Applicable");

        } else if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_LEFT_LEG) {

            Log.v("", "centralDeviceIDData.nodePosition: Adult upper left leg");
            Log.v("SampleLeft", "Connected from device" + device.getAddress());
            SDKUtil.getInstance().setDeviceLeftStatus(true);
            SetupUtil.getInstance().setLeftLeg(1);
            strLeg = "left";

        } else if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_RIGHT_LEG) {

            Log.v("", "centralDeviceIDData.nodePosition: Adult upper right leg");
            Log.v("SampleRight", "Connected from device" + device.getAddress());

            SDKUtil.getInstance().setDeviceRightStatus(true);
            SetupUtil.getInstance().setRightLeg(1);
            strLeg = "right";

        } else if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_LEFT_LEG) {

            Log.v("", "centralDeviceIDData.nodePosition: Adult lower left leg");
            Log.v("SampleLeft", "Connected from device" + device.getAddress());

            SDKUtil.getInstance().setDeviceLeftStatus(true);
            SetupUtil.getInstance().setLeftLeg(1);
            strLeg = "left";

            BleDeviceDetails bleDeviceDetails = new BleDeviceDetails();
            bleDeviceDetails.setBleDevices(device);
            bleDeviceDetails.setLegPosition("left");
            bleDeviceDetails.setMacAddress(device.getAddress());
            SDKUtil.getInstance().setBleLeftDevices(bleDeviceDetails);
            SetupUtil.getInstance().setLegSelected(false);

        } else if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_LOWER_RIGHT_LEG) {
            Log.v("", "centralDeviceIDData.nodePosition: Adult lower right leg");
            Log.v("SampleLRight", "Connected from device" + device.getAddress());
            SDKUtil.getInstance().setDeviceRightStatus(true);
            SetupUtil.getInstance().setLegSelected(true);
            SetupUtil.getInstance().setRightLeg(1);
            strLeg = "right";

            BleDeviceDetails bleDeviceDetails = new BleDeviceDetails();
            bleDeviceDetails.setBleDevices(device);
            bleDeviceDetails.setLegPosition("right");
            bleDeviceDetails.setMacAddress(device.getAddress());
            SDKUtil.getInstance().setBleRightDevices(bleDeviceDetails);
        } else if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_LEFT_LEG) {
            Log.v("", "centralDeviceIDData.nodePosition: Small lower left leg");
            Log.v("SampleLeft", "Connected from device" + device.getAddress());
            SDKUtil.getInstance().setDeviceLeftStatus(true);
            SetupUtil.getInstance().setLeftLeg(1);

            BleDeviceDetails bleDeviceDetails = new BleDeviceDetails();
            SetupUtil.getInstance().setLegSelected(false);
            bleDeviceDetails.setBleDevices(device);
            bleDeviceDetails.setLegPosition("left");
            bleDeviceDetails.setMacAddress(device.getAddress());
            SDKUtil.getInstance().setBleLeftDevices(bleDeviceDetails);
            strLeg = "left";
        } else if (nodePosition == HandleCentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__SMALL_LOWER_RIGHT_LEG) {
            Log.v("", "centralDeviceIDData.nodePosition: Small lower right leg");
            Log.v("SampleRight", "Connected from device" + device.getAddress());
            SDKUtil.getInstance().setDeviceRightStatus(true);
            SetupUtil.getInstance().setLegSelected(true);
            SetupUtil.getInstance().setRightLeg(1);
            BleDeviceDetails bleDeviceDetails = new BleDeviceDetails();
            bleDeviceDetails.setBleDevices(device);
            bleDeviceDetails.setLegPosition("right");
            bleDeviceDetails.setMacAddress(device.getAddress());
            SDKUtil.getInstance().setBleRightDevices(bleDeviceDetails);
            strLeg = "right";
        } else {
            Log.v("", "******ERROR***** centralDeviceIDData.nodePosition: UNKNOWN RESERVED: %d for %@" + nodePosition);
        }

        // Checking device details
        if (values.length > 15) {
            // Version details need at least 16 entries (index 15). Shorter records skip this block
            // but are still processed below. Entries 7 to 9 become the application version, for
            // example 1, 2, 3 giving "1.2.3", and entries 13 to 15 become the software version.
            String strMajor = AppUtil.getInstance().convertHexValueToInt(values[7]) + "";
            String strMinor = AppUtil.getInstance().convertHexValueToInt(values[8]) + "";
            String strBuild = AppUtil.getInstance().convertHexValueToInt(values[9]) + "";

            String strAppVersion = strMajor + "." + strMinor + "." + strBuild;

            // Bytes 10-12 are read but not used
            AppUtil.getInstance().convertHexValueToInt(values[10]);
            AppUtil.getInstance().convertHexValueToInt(values[11]);
            AppUtil.getInstance().convertHexValueToInt(values[12]);

            String strSoftwareVersion = AppUtil.getInstance().convertHexValueToInt(values[13]) + "." + AppUtil.getInstance().convertHexValueToInt(values[14]) + "." + AppUtil.getInstance().convertHexValueToInt(values[15]);

            // isUpper picks the Top or Lower slots and strLeg picks left or right. getLeftLeg() or
            // getRightLeg() equals 1 here whenever the node position branch above set strLeg,
            // because that branch also called setLeftLeg(1) or setRightLeg(1).
            if (isUpper) {
                if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                    // The slot is cleared before a fresh DeviceDetails is built, so the previous
                    // object is replaced instead of modified.
                    DeviceDetailsUtil.getInstance().setDeviceDetailsLeftTop(null);
                    DeviceDetails deviceDetails = new DeviceDetails();
                    // The device type is copied from the leg flag, which is 1 on this path.
                    deviceDetails.setDeviceType(SetupUtil.getInstance().getLeftLeg());
                    deviceDetails.setApplicationSoftwareVersion(strAppVersion);
                    deviceDetails.setSoftwareVersion(strSoftwareVersion);
                    DeviceDetailsUtil.getInstance().setDeviceDetailsLeftTop(deviceDetails);
                }
                if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                    DeviceDetailsUtil.getInstance().setDeviceDetailsRightTop(null);

                    DeviceDetails deviceDetails = new DeviceDetails();
                    deviceDetails.setDeviceType(SetupUtil.getInstance().getRightLeg());
                    deviceDetails.setApplicationSoftwareVersion(strAppVersion);
                    deviceDetails.setSoftwareVersion(strSoftwareVersion);
                    DeviceDetailsUtil.getInstance().setDeviceDetailsRightTop(deviceDetails);
                }
            } else {
                if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                    DeviceDetailsUtil.getInstance().setDeviceDetailsLeftLower(null);

                    DeviceDetails deviceDetails = new DeviceDetails();
                    deviceDetails.setDeviceType(SetupUtil.getInstance().getLeftLeg());
                    deviceDetails.setApplicationSoftwareVersion(strAppVersion);
                    deviceDetails.setSoftwareVersion(strSoftwareVersion);
                    DeviceDetailsUtil.getInstance().setDeviceDetailsLeftLower(deviceDetails);
                }
                if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                    DeviceDetailsUtil.getInstance().setDeviceDetailsRightLower(null);

                    DeviceDetails deviceDetails = new DeviceDetails();
                    deviceDetails.setDeviceType(SetupUtil.getInstance().getRightLeg());
                    deviceDetails.setApplicationSoftwareVersion(strAppVersion);
                    deviceDetails.setSoftwareVersion(strSoftwareVersion);
                    DeviceDetailsUtil.getInstance().setDeviceDetailsRightLower(deviceDetails);
                }


            }

        }

        String batteryStatusStr;
        // Only 0 counts as normal, and every non-zero value is reported as low.
        if (batteryStatus == 0) {
            batteryStatusStr = "normal";
        } else {
            batteryStatusStr = "low";
        }

        // There is a single battery status shared by all legs, so the most recently handled record
        // overwrites it.
        AppUtil.getInstance().setBatteryStatus(batteryStatusStr);

        // Codes 4, 5 and 17 clear the position flag for the matching leg. Codes 1 to 3, 6 to 9 and
        // 16 set it. Every other code, including 0, clears it. Upper or lower is chosen by
        // isUpper, not by nodePosition.
        switch (epgStatus) {
            case LegStatusConsts.BNS_BT_EPG_STATUS__NOT_PRESENT:
            case LegStatusConsts.BNS_BT_EPG_STATUS__PRESENT_BUT_NOT_CONNECTED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__IDLE:

                if (isUpper) {
                    if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                        SetupUtil.getInstance().setUpperLeftLegPosition(false);
                    }
                    if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                        SetupUtil.getInstance().setUpperRightLegPosition(false);
                    }

                } else {
                    if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                        SetupUtil.getInstance().setLowerLeftLegPosition(false);
                    }
                    if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                        SetupUtil.getInstance().setLowerRightLegPosition(false);
                    }
                }
                break;

            case LegStatusConsts.BNS_BT_EPG_STATUS__GAIT_MODE_STIM_ENABLED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_ENABLED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__BIKE_MODE_STIM_ENABLED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__GAIT_MODE_STIM_DISABLED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__MANUAL_STIM:
            case LegStatusConsts.BNS_BT_EPG_STATUS__TRAINING_MODE_STIM_DISABLED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__BIKE_MODE_STIM_DISABLED:
            case LegStatusConsts.BNS_BT_EPG_STATUS__BONDING:
                if (isUpper) {
                    if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                        SetupUtil.getInstance().setUpperLeftLegPosition(true);
                    }
                    if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                        SetupUtil.getInstance().setUpperRightLegPosition(true);
                    }

                } else {
                    if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                        SetupUtil.getInstance().setLowerLeftLegPosition(true);
                    }
                    if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                        SetupUtil.getInstance().setLowerRightLegPosition(true);
                    }
                }

                break;

            default:

                if (isUpper) {
                    if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                        SetupUtil.getInstance().setUpperLeftLegPosition(false);
                    }
                    if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                        SetupUtil.getInstance().setUpperRightLegPosition(false);
                    }
                } else {
                    if (SetupUtil.getInstance().getLeftLeg() == 1 && strLeg.equals("left")) {
                        SetupUtil.getInstance().setLowerLeftLegPosition(false);
                    }
                    if (SetupUtil.getInstance().getRightLeg() == 1 && strLeg.equals("right")) {
                        SetupUtil.getInstance().setLowerRightLegPosition(false);
                    }
                }
                break;
        }


        // Only codes 1 to 23 raise a fault event, carrying the code. Code 0 and anything outside
        // the range post nothing.
        if (faultCode >= 1 && faultCode <= 23) {
            Log.d("BLE:", "Alert Message ID : " + faultCode);
            EventBus.getDefault().post(new MessageEvent("Fault message", faultCode));
        }
        // Posted for every record that passed the length check, whatever the node position or
        // fault code.
        EventBus.getDefault().post(new MessageEvent("Leg Position"));


    }

    /**
     * Handles a step-count write whose first entry is a command. Command 1 carries today's count
     * in entries 1 and 2 and stores it, command 0 is accepted with no action, and any other
     * command returns GATT_FAILURE. A null or empty payload also fails.
     */
    public int handleDailyStepCountCharacteristicWriteRequest(Activity context, byte[] value, boolean isUpper) {
        Log.v("Write request4", "handleDailyStepCountCharacteristicWriteRequest");
        int status = BluetoothGatt.GATT_SUCCESS;

        // The date string is the key used to find today's database row, formatted in the default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        long millis = Calendar.getInstance().getTimeInMillis();
        calendar.setTimeInMillis(millis);

        String strCurrentDate = sdf.format(calendar.getTime());

        String[] values = AppUtil.getInstance().getValueArray(value);
        if (values == null || values.length < 1) {
            status = BluetoothGatt.GATT_FAILURE;
            return status;
        }

        int commandID = AppUtil.getInstance().convertHexValueToInt(values[0]);

        DatabaseHelper db;

        // A fresh StepData is built on each call, so only the slot filled below holds this write's
        // value.
        StepData stepData = new StepData();

        switch (commandID) {
            case 1:

                // Command 1 needs three entries. A shorter payload sets failure and breaks out,
                // skipping the database.
                if (values.length < 3) {
                    status = BluetoothGatt.GATT_FAILURE;
                    break;
                }

                if (isUpper) {
                    // Left is checked before right, so when both leg flags are 1 the count goes
                    // only into the left slot. When neither flag is 1, no slot is set.
                    if (SetupUtil.getInstance().getLeftLeg() == 1) {
                        stepData.setStepCountTodayUpperLeft(AppUtil.getInstance().convertHexValueToInt(values[2] + values[1]));
                    } else if (SetupUtil.getInstance().getRightLeg() == 1) {
                        stepData.setStepCountTodayUpperRight(AppUtil.getInstance().convertHexValueToInt(values[2] + values[1]));
                    }
                } else {
                    if (SetupUtil.getInstance().getLeftLeg() == 1) {
                        stepData.setStepCountTodayLowerLeft(AppUtil.getInstance().convertHexValueToInt(values[2] + values[1]));
                    } else if (SetupUtil.getInstance().getRightLeg() == 1) {
                        stepData.setStepCountTodayLowerRight(AppUtil.getInstance().convertHexValueToInt(values[2] + values[1]));
                    }
                }

                // Counts that stepCountToday() reports as zero are never written to the database,
                // to preferences or as events.
                if (stepData.stepCountToday() != 0) {
                    StepCount stepCount = new StepCount();
                    stepCount.setStepCount(stepData.stepCountToday());
                    stepCount.setDate(strCurrentDate);
                    stepCount.setTime(Calendar.getInstance().getTimeInMillis());

                    // The database is opened for each write and closed after the update or insert.
                    db = DatabaseHelper.createInstance(context);

                    // A rowId of -1 means today has no row yet, so a new row is inserted.
                    // Otherwise the existing row is overwritten, which keeps one row per date.
                    int rowId = db.checkCurrentDayStepCount(strCurrentDate);
                    if (rowId != -1) {
                        db.updateEveryDay(stepCount, rowId);

                    } else {
                        db.insertEveryDay(stepCount);
                    }
                    db.closeDB();

                    // The same count is mirrored under the "step_today" preference before the
                    // "Step Count" event is posted.
                    TelverioPreferences.getInstance().putLongInPrefs(context, "step_today", stepData
                            .stepCountToday());

                    EventBus.getDefault().post(new MessageEvent("Step Count"));

                }
                break;

            // Command 0 leaves status at GATT_SUCCESS and changes nothing.
            case 0:

                break;

            default:
                status = BluetoothGatt.GATT_FAILURE;

                break;
        }
        return status;
    }

    /**
     * Decodes a foot sensor status record of at least nine entries. It records the sensor's
     * versions in DeviceDetailsUtil and a presence flag in SetupUtil, and raises fault events for
     * error codes 1 to 23 and 100 to 102.
     */
    public void handleFootSensorStatusCharacteristicWriteRequest(byte[] value) {
        Log.v("Write request5", "handleFootSensorStatusCharacteristicWriteRequest");


        String[] values = AppUtil.getInstance().getValueArray(value);
        if (values == null || values.length < 9) {
            return;
        }

        final int errorCode = AppUtil.getInstance().convertHexValueToInt(values[0]);
        final int reserved1 = AppUtil.getInstance().convertHexValueToInt(values[1]);
        // Only the third entry is masked with the FootSensor bits, and the first entry is the
        // error code used at the end.
        final int deviceIDFlagsBitmask = AppUtil.getInstance().convertHexValueToInt(values[2]);

        final int foot_sensor_status_paired = (deviceIDFlagsBitmask & FootSensor.BNSFootSensorStatusPaired );
        final int foot_sensor_status_present = FootSensor.BNSFootSensorStatusPresent;
        final int foot_sensor_status_faulted = (deviceIDFlagsBitmask & FootSensor.BNSFootSensorStatusFaulted );
        final int foot_sensor_status_disabled = (deviceIDFlagsBitmask & FootSensor.BNSFootSensorStatusDisabled );

        int major = AppUtil.getInstance().convertHexValueToInt(values[3]);

        int minor = AppUtil.getInstance().convertHexValueToInt(values[4]);

        int revision = AppUtil.getInstance().convertHexValueToInt(values[5]);

        // Application version entries 3 to 5, for example 2, 0, 1, become "2.0.1". The software
        // version below uses entries 6 to 8 the same way.
        String appVersion = major + "." + minor + "." + revision;

        String strSoftwareVersion = (AppUtil.getInstance().convertHexValueToInt(values[6]) + "." + AppUtil.getInstance().convertHexValueToInt(values[7]) + "." + AppUtil.getInstance().convertHexValueToInt(values[8]));

        // If either version is "0.0.0", the sensor is marked with -1 and no details are stored.
        if (!((strSoftwareVersion.equalsIgnoreCase("0.0.0") || appVersion.equalsIgnoreCase("0.0.0")))) {

            boolean isAdded = true;

            // Any existing entry whose application version matches, ignoring case, clears isAdded.
            // The loop does not stop at the first match.
            for (int i = 0; i < DeviceDetailsUtil.getInstance().getDeviceFootSensor().size(); i++) {
                if (DeviceDetailsUtil.getInstance().getDeviceFootSensor().get(i).getApplicationSoftwareVersion().equalsIgnoreCase(appVersion)) {
                    isAdded = false;
                }
            }

            if (isAdded) {
                // A new one-entry list replaces the whole foot sensor list instead of being
                // appended to it.
                ArrayList<DeviceDetails> deviceDetailsArrayList = new ArrayList<>();
                DeviceDetails deviceDetails = new DeviceDetails();

                deviceDetails.setApplicationSoftwareVersion(appVersion);
                deviceDetails.setSoftwareVersion(strSoftwareVersion);
                deviceDetailsArrayList.add(deviceDetails);

                DeviceDetailsUtil.getInstance().setDeviceFootSensor(deviceDetailsArrayList);
                // The flag and the "Foot Sensor" event change only for a version not already
                // listed, so repeating the same version leaves state as it is.
                SetupUtil.getInstance().setFootSensor(1);
                EventBus.getDefault().post(new MessageEvent("Foot Sensor"));
            }

        } else {
            SetupUtil.getInstance().setFootSensor(-1);
        }


        // This fault range is wider than the leg status handler's, adding codes 100 to 102.
        if ((errorCode >= 1 && errorCode <= 23) || (errorCode >= 100 && errorCode <= 102)) {
            EventBus.getDefault().post(new MessageEvent("Fault message", errorCode));
        }

    }

    /**
     * Needs at least 18 entries, and returns at once on a null or shorter payload. Fields are read
     * into locals in record order.
     */
    public void handleEPGConfigurationCharacteristicWriteRequest(byte[] value, boolean isUpper) {
        Log.v("Write request6", "handleEPGConfigurationCharacteristicWriteRequest");


        String[] values = AppUtil.getInstance().getValueArray(value);
        if (values == null || values.length < 18) {
            return;
        }
        // Two-entry field read with values[1] leading, like the system version in the central
        // device info record.
        final int majorAndMinorSystemVersionInt = AppUtil.getInstance().convertHexValueToInt(values[1] + values[0]);

        final int feedbackLevelRequestedInt = AppUtil.getInstance().convertHexValueToInt(values[2]);
        final int controlModeInt = AppUtil.getInstance().convertHexValueToInt(values[3]);
        final int vThresholdMissedStepsInt = AppUtil.getInstance().convertHexValueToInt(values[4]);
        final int vThresholdHeelStrikeInt = AppUtil.getInstance().convertHexValueToInt(values[5]);
        final int enabledFeedbackTypesBitmaskInt = AppUtil.getInstance().convertHexValueToInt(values[6]);
        final int maxAmplitudeInt = AppUtil.getInstance().convertHexValueToInt(values[7]);
        final int minAmplitudeInt = AppUtil.getInstance().convertHexValueToInt(values[8]);
        final int minPulseRateInt = AppUtil.getInstance().convertHexValueToInt(values[9]);
        // Pulse width is the only two-entry field inside the record, read from values[11] then
        // values[10].
        final int pulseWidthInt = AppUtil.getInstance().convertHexValueToInt(values[11] + values[10]);
        final int personalAmpMultInt = AppUtil.getInstance().convertHexValueToInt(values[12]);
        final int userPauseCodeInt = AppUtil.getInstance().convertHexValueToInt(values[13]);
        final int restIntervalInt = AppUtil.getInstance().convertHexValueToInt(values[14]);
        final int restDurationInt = AppUtil.getInstance().convertHexValueToInt(values[15]);
        final int heelStrikesPerActiveIntervalInt = AppUtil.getInstance().convertHexValueToInt(values[16]);
        final int reservedInt = AppUtil.getInstance().convertHexValueToInt(values[17]);
    }

    /**
     * Interprets the status flags of a daily log record and returns a GATT status. A two-bit
     * request status decides whether to stop, ask for the log index to be reset, or go on. A full
     * log record (19 entries) is read only when the corrupt-or-invalid flag bit is set.
     */
    public int handleEpgDailyLogChannelCharacteristicWriteRequest(byte[] value, boolean isUpper) {
        Log.v("Write request7", "handleEpgDailyLogChannelCharacteristicWriteRequest");

        String[] values = AppUtil.getInstance().getValueArray(value);
        // Two entries are needed for the flags field, and anything shorter fails.
        if (values == null || values.length < 2) {
            return BluetoothGatt.GATT_FAILURE;
        }

        final int epgDailyLogStatusFlagsBitMask = AppUtil.getInstance().convertHexValueToInt(values[1] + values[0]);
        int logRequestStatusBit0 = 0;
        if ((epgDailyLogStatusFlagsBitMask & PatientDataLogStructure.BNSEpgDailyLogStatusLogRequestStatusBit0 ) != 0) {
            logRequestStatusBit0 = 1;
        }
        int logRequestStatusBit1 = 0;
        if ((epgDailyLogStatusFlagsBitMask & PatientDataLogStructure.BNSEpgDailyLogStatusLogRequestStatusBit1 ) != 0) {
            logRequestStatusBit1 = 1;
        }

        // Bit1 is shifted above bit0, so the result is always 0 to 3. For example, bit1 set and
        // bit0 clear gives 2.
        int logRequestStatus = (logRequestStatusBit1 << 1) + logRequestStatusBit0;

        if (logRequestStatus == 0) {
            Log.v("", "LogRequestStatus: 0 = successful.");
        } else if (logRequestStatus == 1) {
            // Status 1 returns success at once, without reading the rest of the record.
            return BluetoothGatt.GATT_SUCCESS;
        } else if (logRequestStatus == 2) {
            Log.v("", "LogRequestStatus: 2. REQUEST FAILED BECAUSE INVALID INDEX. Resetting index to None, so gets all data next time.");
            // Status 2 sends the upper or lower starting-log-index notification with an empty leg
            // argument, then returns success.
            final BluetoothGattCharacteristic data =
                    SDKUtil.getInstance().getNotification();

            byte[] commandId = NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_NOTIFICATION_ID;
            if (!isUpper) {
                commandId = NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_NOTIFICATION_ID;
            }

            SDKUtil.getInstance().sendNotificationToDevices(data, commandId, "");
            return BluetoothGatt.GATT_SUCCESS;
        } else if (logRequestStatus == 3) {
            // Status 3 only logs and then continues the same way as status 0.
            Log.v("", "LogRequestStatus: 3. RESERVED. Not expected in this version of the app. Ignoring and continuing.");
        } else {
            Log.v("", "WARNING: UNKNOWN LogRequestStatus. Ignoring and continuing. Status reported: %ld." + (long) logRequestStatus);
        }

        // When the corrupt-or-invalid bit is clear, the method returns success without reading any
        // record fields.
        if ((epgDailyLogStatusFlagsBitMask & PatientDataLogStructure.BNSEpgDailyLogStatusLogDataCorruptOrInvalid ) == 0) {
            return BluetoothGatt.GATT_SUCCESS;
        }

        // The record fields run to index 18, so fewer than 19 entries fail here instead of
        // throwing.
        if (values.length < 19) {
            return BluetoothGatt.GATT_FAILURE;
        }

        final int startingLogIndexInt = AppUtil.getInstance().convertHexValueToInt(values[3] + values[2]);
        final int activeTypeInt = AppUtil.getInstance().convertHexValueToInt(values[4]);
        final int reps_requestedInt = AppUtil.getInstance().convertHexValueToInt(values[6] + values[5]);
        final int reps_performedInt = AppUtil.getInstance().convertHexValueToInt(values[8] + values[7]);
        // A three-entry field, with values[11] leading, values[10] in the middle and values[9]
        // last.
        final int logTimestampToUint32Int = AppUtil.getInstance().convertHexValueToInt(values[11] + values[10] + values[9]);
        final int pulsesInt = AppUtil.getInstance().convertHexValueToInt(values[13] + values[12]);
        final int reservedInt = AppUtil.getInstance().convertHexValueToInt(values[15] + values[14]);
        final int stim_restStepCyclesTotalInt = AppUtil.getInstance().convertHexValueToInt(values[16]);
        final int stim_restStepCyclesMissedInt = AppUtil.getInstance().convertHexValueToInt(values[17]);
        final int missedSteps_restInt = AppUtil.getInstance().convertHexValueToInt(values[18]);


        // The end-of-logs flag is only logged. Success is returned whether it is set or not.
        if ((epgDailyLogStatusFlagsBitMask & PatientDataLogStructure.BNSEpgDailyLogStatusEndOfLogs ) != 0) {
            Log.v("", "\n\nEND OF PATIENT LOG DATA. SENDING NOTIFICATION.\n\n");

        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Accepts a one-entry completion status and only logs when that status is 0. It returns
     * nothing and changes no state.
     */
    public void handleCentralDoneProcessingUUIDsCharacteristicWriteRequest(byte[] value) {
        Log.v("Write request8", "handleCentralDoneProcessingUUIDsCharacteristicWriteRequest");

        String[] values = AppUtil.getInstance().getValueArray(value);
        if (values == null || values.length < 1) {
            return;
        }

        final int completeStatusInt = AppUtil.getInstance().convertHexValueToInt(values[0]);
        if (completeStatusInt == 0) {
            Log.v("", ">>>>>>>>>> EPG CentralDoneProcessingUUIDsCharacteristic completion status is NO (%du). Not sure what to do.");
        }

    }

    /**
     * When the central reports a non-zero completion status, asks the connected devices for their
     * time. A zero status only logs, and a null or empty payload returns without action.
     */
    public void handleCentralDoneWithConnectionProcessingCharacteristicWriteRequest(byte[] value) {
        Log.v("Write request9", "handleCentralDoneWithConnectionProcessingCharacteristicWriteRequest");
        Log.v("", "(%@) WRITE request %@ CentralDoneWithConnectionProcessingCharacteristic: %@");

        String[] values = AppUtil.getInstance().getValueArray(value);
        if (values == null || values.length < 1) {
            return;
        }

        final int completeStatusInt = AppUtil.getInstance().convertHexValueToInt(values[0]);
        if (completeStatusInt == 0) {
            Log.v("", ">>>>>>>>>> EPG CentralDoneWithConnectionProcessing completion status is NO. Not sure what to do.");
        } else {

            byte[] commandId = NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_TIME__COMMAND_ID;

            // The lower time request is used when either lower leg position flag is set, as the
            // leg status handler sets them. Otherwise the upper request is sent.
            if (SetupUtil.getInstance().isLowerLeftLegPosition() || SetupUtil.getInstance().isLowerRightLegPosition()) {
                commandId = NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_TIME__COMMAND_ID;
            }

            final BluetoothGattCharacteristic data = SDKUtil.getInstance().getNotification();

            SDKUtil.getInstance().sendNotificationToDevices(data, commandId, "");
        }

    }

    /**
     * Sends a daily step count request whose upper or lower command and leg string depend on
     * SetupUtil.getLegUpperLower().
     */
    public void requestStepCount() {
        Log.v("request", "requestStepCount");

        // With -1, the leg position flags decide: an upper flag wins over a lower one. With no
        // flag set, lower is used with an empty leg string.
        if (SetupUtil.getInstance().getLegUpperLower() == -1) {
            if (SetupUtil.getInstance().isUpperLeftLegPosition() || SetupUtil.getInstance().isUpperRightLegPosition()) {
                requestStepCountToday(true, "");
            } else if (SetupUtil.getInstance().isLowerLeftLegPosition() || SetupUtil.getInstance().isLowerRightLegPosition()) {
                requestStepCountToday(false, "");
            } else {
                requestStepCountToday(false, "");
            }

        } else if (SetupUtil.getInstance().getLegUpperLower() == 0) {
            // Codes 0 to 3 map to lower right, lower left, upper right and upper left in turn. Any
            // other code falls back to lower with an empty leg string.
            requestStepCountToday(false, "right");

        } else if (SetupUtil.getInstance().getLegUpperLower() == 1) {
            requestStepCountToday(false, "left");

        } else if (SetupUtil.getInstance().getLegUpperLower() == 2) {
            requestStepCountToday(true, "right");

        } else if (SetupUtil.getInstance().getLegUpperLower() == 3) {
            requestStepCountToday(true, "left");

        } else {
            requestStepCountToday(false, "");
        }
    }

    /**
     * Chooses the upper or lower daily step count command from isUpper and sends it with SDKUtil's
     * notification characteristic.
     */
    private void requestStepCountToday(boolean isUpper, String strLeg) {
        Log.v("request", "requestStepCountToday");

        byte[] commandId = NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_DAILY_STEP_COUNT__COMMAND_ID;
        if (!isUpper) {
            commandId = NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_DAILY_STEP_COUNT__COMMAND_ID;
        }

        final BluetoothGattCharacteristic data = SDKUtil.getInstance().getNotification();
        // strLeg is passed on unchanged, so the -1 and fallback paths of requestStepCount send an
        // empty string here.
        SDKUtil.getInstance().sendNotificationToDevices(data, commandId, strLeg);
    }


    /**
     * Reads only the first entry, and returns before indexing when the array is null or empty.
     */
    public void handleEPGStimulationFeedback(byte[] value, boolean isUpperTop) {

        String[] valuesString = AppUtil.getInstance().getValueArray(value);
        if (valuesString == null || valuesString.length < 1) {
            return;
        }
        final int eStimulationFeedbackCurrent = AppUtil.getInstance().convertHexValueToInt(valuesString[0]);
    }

    /**
     * Stores the first entry as the stimulation intensity in ManageDeviceUtil. The same setter is
     * called whatever isUpperTop is, and a null or empty payload returns without change.
     */
    public void handleEPGStimulationLevel(byte[] value, boolean isUpperTop) {

        String[] valuesString = AppUtil.getInstance().getValueArray(value);
        if (valuesString == null || valuesString.length < 1) {
            return;
        }
        final int intensity = AppUtil.getInstance().convertHexValueToInt(valuesString[0]);
        ManageDeviceUtil.getInstance().setIntensity(intensity);
    }

}
