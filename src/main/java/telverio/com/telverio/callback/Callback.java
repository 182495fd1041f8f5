/*
 * Handles the peripheral side of a BLE link: it reports how advertising started and answers GATT
 * server events for connection changes, characteristic reads and writes, and sent notifications.
 * Connection changes work out whether a device is the left or right leg by comparing its address
 * with the BleDeviceDetails held in the SDKUtil singleton. They then update SDKUtil and SetupUtil
 * and post a MessageEvent on the default EventBus. Read requests pick their response bytes from
 * ReadCharacteristics, and write requests pass the payload to WriteCharacteristics, both keyed by
 * characteristic UUID. Replies go out through the left, right or general GATT server, chosen by
 * that same address match. The Activity used for toasts is a static field, so both callbacks share
 * whatever the latest constructor call stored.
 */
package telverio.com.telverio.callback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import telverio.com.telverio.Characteristics.ReadCharacteristics;
import telverio.com.telverio.Characteristics.WriteCharacteristics;
import telverio.com.telverio.R;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.constants.uuiddata.NovusDeviceIDServiceUUID;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BleDeviceDetails;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.SDKUtil;
import telverio.com.telverio.utill.SetupUtil;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * This is a callback class
 **/

public class Callback {
    /**
     * Static even though the constructor sets it, so each new Callback replaces the Activity used
     * by the static advertising callback and by every instance's GATT callback; until a
     * constructor runs it is null.
     */
    private static Activity mActivity;

    /**
     * Only stores the Activity; both callback objects are built as field initialisers, the static
     * one once per class and the GATT one per instance.
     */
    public Callback(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Shared by all instances because it is static; it only reports the advertising outcome as a
     * toast and changes no connection state.
     */
    public static AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e("BLE", "Advertising failed: "+errorCode);
            // Holds a string resource id picked from the failure code, not the text itself.
            int statusText;
            // Each known AdvertiseCallback failure constant maps to its own status string; any
            // other code falls back to the not-advertising string.
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    statusText = R.string.status_advertising;
                    // Already-started is the only failure that also logs a warning, in addition to
                    // the error logged above for every failure.
                    Log.w("BLE", "App was already advertising");
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    statusText = R.string.status_advDataTooLarge;
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    statusText = R.string.status_advFeatureUnsupported;
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    statusText = R.string.status_advInternalError;
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    statusText = R.string.status_advTooManyAdvertisers;
                    break;
                default:
                    statusText = R.string.status_notAdvertising;
                    break;
            }
            AppUtil.showToast("errorCode" + statusText, mActivity);

        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // Success gives a fixed toast and ignores the settings the platform reports as in
            // effect.
            AppUtil.showToast("Broadcasting", mActivity);

        }
    };


    /**
     * One per Callback instance; all the state it reads and writes lives in the SDKUtil and
     * SetupUtil singletons, not in this object.
     */
    public BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState) {

            super.onConnectionStateChange(device, status, newState);

            // Only a successful status or a disconnect changes leg state. Any other status just
            // shows a toast with the raw status code.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                // On connect the device is first handed to setBleDevices, then matched by address
                // against the stored left details and, failing that, the right details; left is
                // tested first, so if both held the same address left would win. A device matching
                // neither is only recorded by setBleDevices and no event is posted.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    SDKUtil.getInstance().setBleDevices(device);

                    // The comparison ignores case, so a stored "aa:bb:cc:dd:ee:ff" matches a
                    // device reporting "AA:BB:CC:DD:EE:FF"; the null check keeps an unassigned
                    // side from being dereferenced.
                    if(SDKUtil.getInstance().getBleLeftDevices()!=null && SDKUtil.getInstance().getBleLeftDevices().getMacAddress().equalsIgnoreCase(device.getAddress())){
                        SDKUtil.getInstance().setDeviceLeftStatus(true);
                        SetupUtil.getInstance().setLeftLeg(1);

                        // Replaces the stored left details with a fresh object holding the live
                        // device, the position "left" and the same address, so later address
                        // matches keep working.
                        BleDeviceDetails bleLeftDeviceDetails=new BleDeviceDetails();
                        bleLeftDeviceDetails.setBleDevices(device);
                        bleLeftDeviceDetails.setLegPosition("left");
                        bleLeftDeviceDetails.setMacAddress(device.getAddress());
                        SDKUtil.getInstance().setBleLeftDevices(bleLeftDeviceDetails);
                        // The same "Connected" text is posted for both legs, so a subscriber
                        // cannot tell the side from the message text alone.
                        EventBus.getDefault().post(new MessageEvent("Connected"));
                        Log.v("TejaLeft", "Connected to device: " + device.getAddress());

                    } else if (SDKUtil.getInstance().getBleRightDevices()!=null && SDKUtil.getInstance().getBleRightDevices().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                        SDKUtil.getInstance().setDeviceRightStatus(true);
                        SetupUtil.getInstance().setRightLeg(1);

                        BleDeviceDetails bleRightDeviceDetails=new BleDeviceDetails();
                        bleRightDeviceDetails.setBleDevices(device);
                        bleRightDeviceDetails.setLegPosition("right");
                        bleRightDeviceDetails.setMacAddress(device.getAddress());
                        SDKUtil.getInstance().setBleRightDevices(bleRightDeviceDetails);
                        EventBus.getDefault().post(new MessageEvent("Connected"));
                        Log.v("TejaRight", "Connected to device: " + device.getAddress());
                    }

                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                    // On disconnect the stored details object is kept and only its device
                    // reference is cleared, so its address can still match the next connect; the
                    // leg value goes to -1, against 1 on connect.
                    if(SDKUtil.getInstance().getBleLeftDevices()!=null && SDKUtil.getInstance().getBleLeftDevices().getMacAddress().equalsIgnoreCase(device.getAddress())){
                        SDKUtil.getInstance().getBleLeftDevices().setBleDevices(null);
                        SDKUtil.getInstance().setDeviceLeftStatus(false);
                        SetupUtil.getInstance().setLeftLeg(-1);
                        // Unlike the connect case, the posted text names the side that dropped.
                        EventBus.getDefault().post(new MessageEvent("DisConnectedLeft"));
                        Log.v("TejaLeft", "Disconnected from device" + device.getAddress());
                    } else if (SDKUtil.getInstance().getBleRightDevices()!=null && SDKUtil.getInstance().getBleRightDevices().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                        SDKUtil.getInstance().getBleRightDevices().setBleDevices(null);
                        SDKUtil.getInstance().setDeviceRightStatus(false);
                        SetupUtil.getInstance().setRightLeg(-1);
                        EventBus.getDefault().post(new MessageEvent("DisConnectedRight"));
                        Log.v("TejaRight", "Disconnected from device" + device.getAddress());
                    }
                    // Logged for every disconnect, including devices that matched neither leg.
                    Log.v("Teja", "Disconnected from device" + device.getAddress());

                }
            } else {
                // Reached when the status is not success and the new state is not disconnected;
                // the toast shows the localized error string followed by the raw numeric status.
                AppUtil.showToast(mActivity.getString(R.string.status_errorWhenConnecting) + ": " + status, mActivity);

            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            // Starts empty, so the device-info characteristic, whose branch does nothing, and any
            // unlisted UUID are answered with zero bytes.
            byte[] responseData = new byte[0];
            // Device Info
            if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID))
                    ) {
            }

            // EPG Data
            else if ( characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID))) {
                // For EPG time and starting log index the same handler serves both
                // characteristics; true selects the upper one and false the lower one.
                responseData = ReadCharacteristics.getInstance().handleEPGTimeCharacteristicReadRequest(true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID))) {
            responseData = ReadCharacteristics.getInstance().handleEPGTimeCharacteristicReadRequest(false);
            }
            else if ( characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID))) {
                responseData = ReadCharacteristics.getInstance().handleEPGStartingLogIndexCharacteristicReadRequest(true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID))){
                responseData = ReadCharacteristics.getInstance().handleEPGStartingLogIndexCharacteristicReadRequest(false);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID))){
                // Upper and lower stimulation level call the same handler without a side flag, so
                // both reads get whatever it returns.
                responseData = ReadCharacteristics.getInstance().handleEPGChangeStimulation();
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID))){
                responseData = ReadCharacteristics.getInstance().handleEPGChangeStimulation();

            }

            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))){
                // As with stimulation level, the feedback handler takes no side flag and serves
                // both characteristics.
                responseData = ReadCharacteristics.getInstance().handleEPGStimulationFeedback();

            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))){
                responseData = ReadCharacteristics.getInstance().handleEPGStimulationFeedback();
            }



            // A read at a non-zero offset is refused with GATT_INVALID_OFFSET through the left
            // server only, whichever device asked, and the method returns before any success reply
            // or notification.
            if (offset != 0) {
                if(SDKUtil.getInstance().getmGattLeftServer()!=null){
                    SDKUtil.getInstance().getmGattLeftServer().sendResponse(device, requestId,
                            BluetoothGatt.GATT_INVALID_OFFSET, offset,
                            /* value (optional) */ null);
                }
                return;
            }

            // The server is chosen by address: left details first, then right, otherwise the
            // general server. If the chosen server is null, no response is sent at all.
            if (SDKUtil.getInstance().getBleLeftDevices() != null && SDKUtil.getInstance().getBleLeftDevices().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                if(SDKUtil.getInstance().getmGattLeftServer()!=null){
                    SDKUtil.getInstance().getmGattLeftServer().sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, responseData);
                }

            } else if (SDKUtil.getInstance().getBleRightDevices() != null && SDKUtil.getInstance().getBleRightDevices().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                if(SDKUtil.getInstance().getmGattRightServer()!=null){
                    SDKUtil.getInstance().getmGattRightServer().sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, responseData);
                }
            } else {
                if(SDKUtil.getInstance().getmGattServer()!=null) {
                    SDKUtil.getInstance().getmGattServer().sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, responseData);
                }
            }


            // Runs after the response, so a read of the device-info characteristic is answered
            // first and then followed by a fixed two-byte notification sent through SDKUtil.
            if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID))) {
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{0x12, 0x30}, "");
            }

        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // Starts as success; only the central-device-info and daily-step-count handlers
            // overwrite it with their return value, the other handlers leave it at success, and an
            // unlisted UUID turns it into GATT_FAILURE.
            int result = BluetoothGatt.GATT_SUCCESS;
            // Central Device Info
            if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID))) {
                // Each branch converts its constant through AppUtil.setUuid again before
                // comparing, so a write runs one conversion per branch tested until one matches.
                result = WriteCharacteristics.getInstance().handleCentralDeviceInfoCharacteristicWriteRequest(value);

                // EPG Time
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID)))
            {
                WriteCharacteristics.getInstance().handleEPGTimeCharacteristicWriteRequest(value, true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEPGTimeCharacteristicWriteRequest(value, false);
            }

                // Daily Step Count
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)
            )) {
                // Daily step count is the only write handler that also receives the Activity; the
                // true or false argument selects upper or lower, as in the other paired branches.
                result = WriteCharacteristics.getInstance().handleDailyStepCountCharacteristicWriteRequest(mActivity,value, true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)
            )) {
                result = WriteCharacteristics.getInstance().handleDailyStepCountCharacteristicWriteRequest(mActivity,value, false);

                // Leg Status
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID)
            )) {
                // Leg status handlers also receive the writing device, alongside the upper or
                // lower flag.
                WriteCharacteristics.getInstance().handleLegStatusCharacteristicWriteRequest(value, true ,device);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleLegStatusCharacteristicWriteRequest(value, false ,device);

                // Foot Sensor Status
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_FOOT_SENSOR_STATUS__CHARACTERISTIC_ID)
                       )) {
                // Foot sensor status has a single characteristic, so there is no side flag.
                WriteCharacteristics.getInstance().handleFootSensorStatusCharacteristicWriteRequest(value);

                // EPG Config
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEPGConfigurationCharacteristicWriteRequest(value, true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEPGConfigurationCharacteristicWriteRequest(value, false);

                // EPG Daily Log
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEpgDailyLogChannelCharacteristicWriteRequest(value,true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEpgDailyLogChannelCharacteristicWriteRequest(value,false);

                // Central Done Processing UUIDs
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID)
            )) {
                // Both central "done" writes pass only the payload; their handlers' return values
                // are ignored, so the result stays at success.
                WriteCharacteristics.getInstance().handleCentralDoneProcessingUUIDsCharacteristicWriteRequest(value);

                // Central Done With Connection Processing
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_WITH_CONNECTION_PROCESSING__CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleCentralDoneWithConnectionProcessingCharacteristicWriteRequest(value);

                // Stimulation Level
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEPGStimulationLevel(value,true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID)
            )) {
                WriteCharacteristics.getInstance().handleEPGStimulationLevel(value,false);
            }

            //Stimulation Feedback
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID)
                    )
                ) {
                WriteCharacteristics.getInstance().handleEPGStimulationFeedback(value,true);
            }
            else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))) {
                WriteCharacteristics.getInstance().handleEPGStimulationFeedback(value,false);
            }
            else {
                // With an unknown UUID nothing is dispatched, but the failure status is still sent
                // back below if a response was requested.
                result = BluetoothGatt.GATT_FAILURE;
            }




            // For daily step count and done-processing UUIDs the result is logged only when it is
            // non-zero; for every other characteristic it is logged unconditionally.
            if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)) ||
                    characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID)) ||
                    characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID))) {
                // Zero is the value of BluetoothGatt.GATT_SUCCESS, so this logs only failures from
                // these handlers.
                if (result != 0) {
                    Log.v("", "(%@) WRITE RESPONSE %@ with status: %ld" + result);
                }
            } else {
                Log.v("", "(%@) WRITE RESPONSE %@ with status: %ld" + result);
            }

            // Writes sent without response skip this block. Otherwise the received value is echoed
            // back with the computed status and original offset, routed to the left, right or
            // general server by the same address match as reads.
            if (responseNeeded) {
                if (SDKUtil.getInstance().getBleLeftDevices() != null && SDKUtil.getInstance().getBleLeftDevices().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                    if(SDKUtil.getInstance().getmGattLeftServer()!=null) {
                        SDKUtil.getInstance().getmGattLeftServer().sendResponse(device, requestId,
                                result, offset, value);
                    }

                } else if (SDKUtil.getInstance().getBleRightDevices() != null && SDKUtil.getInstance().getBleRightDevices().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                    if(SDKUtil.getInstance().getmGattRightServer()!=null) {
                        SDKUtil.getInstance().getmGattRightServer().sendResponse(device, requestId,
                                result, offset, value);
                    }
                } else {
                    if(SDKUtil.getInstance().getmGattServer()!=null) {
                        SDKUtil.getInstance().getmGattServer().sendResponse(device, requestId,
                                result, offset, value);
                    }
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            // Only logs the delivery status of each notification; a failed status triggers no
            // retry or state change.
            Log.v("TAG", "Notification sent. Status: " + status);
        }
    };


}
