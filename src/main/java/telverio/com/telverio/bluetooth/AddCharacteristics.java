/*
 * Builds the two primary GATT services that this app hosts on a BluetoothGattServer for one leg: a
 * data service with 35 characteristics and a device-ID service with three. The constructor picks
 * the leg once. It creates every characteristic, wraps them in services whose UUIDs depend on the
 * leg, and fills the public fields. The characteristic UUIDs are the same for both legs, so only
 * the two service UUIDs tell a left instance from a right one. Callers then hand the finished
 * services to a server through AddDeviceService and AddDeviceIDService, which register them and
 * log any failure.
 */
package telverio.com.telverio.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.constants.uuiddata.NovusDeviceIDServiceUUID;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

import java.util.UUID;

/**
 * This class is used to add characteristics used UNDER each Service Type
 */
public class AddCharacteristics
{

    /**
     * The leg chosen at construction; after that it is read only to label the error log lines in
     * AddDeviceService and AddDeviceIDService.
     */
    Enums.LegType legPosition;


    /**
     * Primary data service for the chosen leg, holding the 35 characteristics created by
     * CreateCharacteristicsForDataService; the constructor sets it on every path, so it is
     * non-null once construction finishes.
     */
    public BluetoothGattService novusDeviceService;
    /**
     * Primary device-ID service for the chosen leg, holding the peripheral, central and
     * authentication device-info characteristics in that order.
     */
    public BluetoothGattService novusDeviceIDService;
    
    /**
     * The characteristic fields hold the same objects that this class adds to the two services,
     * and each instance creates its own, so a left and a right AddCharacteristics never share
     * characteristic objects. Unless noted, each has the read and write properties and the read
     * and write permissions.
     */
    public BluetoothGattCharacteristic upperEPGTimeCharacteristic;
    public BluetoothGattCharacteristic lowerEPGTimeCharacteristic;
    public BluetoothGattCharacteristic upperLegStatusCharacteristic;
    public BluetoothGattCharacteristic lowerLegStatusCharacteristic;
    public BluetoothGattCharacteristic footSensorStatusCharacteristic;
    public BluetoothGattCharacteristic upperEPGConfigurationCharacteristic;
    public BluetoothGattCharacteristic lowerEPGConfigurationCharacteristic;
    public BluetoothGattCharacteristic upperDailyStepCountCharacteristic;
    public BluetoothGattCharacteristic lowerDailyStepCountCharacteristic;
    public BluetoothGattCharacteristic upperEPGDailyLogChannelCharacteristic;
    public BluetoothGattCharacteristic lowerEPGDailyLogChannelCharacteristic;
    public BluetoothGattCharacteristic upperEPGStartingLogIndexCharacteristic;
    public BluetoothGattCharacteristic lowerEPGStartingLogIndexCharacteristic;
    public BluetoothGattCharacteristic upperEPGStimulationLevelCharacteristic;
    public BluetoothGattCharacteristic lowerEPGStimulationLevelCharacteristic;
    /**
     * The only characteristic with the indicate property and the only one given a descriptor.
     */
    public BluetoothGattCharacteristic notificationOrCommandCharacteristic;
    public BluetoothGattCharacteristic centralDoneProcessingUUIDsCharacteristic;
    public BluetoothGattCharacteristic centralDoneWithConnectionProcessingCharacteristic;
    public BluetoothGattCharacteristic upperEPGStimulationFeedbackCharacteristic;
    public BluetoothGattCharacteristic lowerEPGStimulationFeedbackCharacteristic;
    public BluetoothGattCharacteristic upperEPGChannelAmplitudeGaitCharacteristic;
    public BluetoothGattCharacteristic lowerEPGChannelAmplitudeGaitCharacteristic;
    public BluetoothGattCharacteristic upperEPGStimulationTimingModeCharacteristic;
    public BluetoothGattCharacteristic lowerEPGStimulationTimingModeCharacteristic;
    public BluetoothGattCharacteristic upperEPGChannelAmplitudeTrainingCharacteristic;
    public BluetoothGattCharacteristic lowerEPGChannelAmplitudeTrainingCharacteristic;
    public BluetoothGattCharacteristic upperEPGTrainingSettingsCharacteristic;
    public BluetoothGattCharacteristic lowerEPGTrainingSettingsCharacteristic;
    public BluetoothGattCharacteristic patientInfoField1Characteristic;
    public BluetoothGattCharacteristic patientInfoField2Characteristic;
    public BluetoothGattCharacteristic patientInfoField3Characteristic;
    public BluetoothGattCharacteristic patientInfoField4Characteristic;
    public BluetoothGattCharacteristic remotePatientInfoTransferCharacteristic;
    /**
     * This field and the next two are set by the leg-specific builders rather than
     * CreateCharacteristicsForDataService, and they go into novusDeviceIDService instead of the
     * data service.
     */
    public BluetoothGattCharacteristic peripheralDeviceInfoCharacteristic;
    public BluetoothGattCharacteristic centralDeviceInfoCharacteristic;
    public BluetoothGattCharacteristic authenticationDeviceInfoCharacteristic;
    public BluetoothGattCharacteristic authenticationReadCharacteristic;
    public BluetoothGattCharacteristic authenticationWriteCharacteristic;












    /**
     * Both services are fully built before the constructor returns; registering them with a server
     * is a separate step done by AddDeviceService and AddDeviceIDService.
     */
    public AddCharacteristics(BluetoothGattServer mGattServer, Enums.LegType leg)
    {
        legPosition = leg;
        // Only RIGHT_LEG takes the right-hand builder; any other value, including null, builds the
        // left-leg services, because the == comparison is simply false.
        if(leg == Enums.LegType.RIGHT_LEG)
        {
            addRightCharacteristics();
        }
        else
        {
            addLeftCharacteristics();
        }
    }

    /**
     * Android's addService completes asynchronously and reports through
     * BluetoothGattServerCallback.onServiceAdded, and a second addService issued before that
     * callback may be rejected, so callers registering both services need to sequence this call
     * and AddDeviceIDService.
     */
    public void AddDeviceService(BluetoothGattServer mGattServer)
    {
        try
        {
            // The server is not null-checked here; a null server throws NullPointerException,
            // which the catch below logs like any other failure.
            mGattServer.addService(novusDeviceService);
        }
        catch (Exception e)
        {
            // Exceptions are logged at debug level with the leg and then swallowed, so the method
            // returns normally whether or not registration worked.
            Log.d("BLE:", "Error adding Device Data Service for " + legPosition +  " Error : " + e.toString());
        }
    }
    
    /**
     * Registers the device-ID service following the same pattern as AddDeviceService, with the
     * same asynchronous completion on the server callback.
     */
    public void AddDeviceIDService(BluetoothGattServer mGattServer)
    {
        try
        {
            mGattServer.addService(novusDeviceIDService);
        }
        catch (Exception e)
        {
            // Same log tag as the data-service error, so only the message text shows which service
            // failed.
            Log.d("BLE:", "Error adding Device ID for " + legPosition +  " Error : " + e.toString());
        }
    }

    /**
     * Creates all 35 data-service characteristics and stores them in the fields without attaching
     * them to any service; addCharacteristicsToDataService does that afterwards. Each one takes
     * two steps: turn a NovusDataServiceUUID constant into a UUID through AppUtil, then construct
     * the characteristic with it. It is called once per instance from whichever leg builder the
     * constructor picks; a second call would replace every field with new objects.
     */
    private void CreateCharacteristicsForDataService()
    {
        // The uuid local is reused for every characteristic; each constructor call reads its value
        // at that moment, and UUID is immutable, so reassigning it later leaves earlier
        // characteristics unchanged.
        UUID uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID);
        upperEPGTimeCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID);
        lowerEPGTimeCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID);
        upperLegStatusCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID);
        lowerLegStatusCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_FOOT_SENSOR_STATUS__CHARACTERISTIC_ID);
        footSensorStatusCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID);
        upperEPGConfigurationCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID);
        lowerEPGConfigurationCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID);
        upperDailyStepCountCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID);
        // Differs from the rest: its properties are read and notify, with no write property, while
        // its permissions still include write, and it gets no descriptor here.
        lowerDailyStepCountCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID);
        upperEPGDailyLogChannelCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID);
        lowerEPGDailyLogChannelCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID);
        upperEPGStartingLogIndexCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID);
        lowerEPGStartingLogIndexCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID);
        upperEPGStimulationLevelCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID);
        lowerEPGStimulationLevelCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOTIFICATION_OR_COMMAND__CHARACTERISTIC_ID);
        // Indicate is added on top of read and write; no other characteristic in this class has
        // it.
        notificationOrCommandCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor UUID is taken from NovusLegacyBLEManager rather than the UUID constant
        // classes; going by that name it is the client characteristic configuration descriptor,
        // which under the GATT standard is where a central writes to turn indications on.
        UUID descriptorUUID = NovusLegacyBLEManager.ClientCharacteristicConfigurationUUID;
        // Descriptor permissions are given with BluetoothGattCharacteristic constants; on Android
        // the read and write values match those of BluetoothGattDescriptor.
        BluetoothGattDescriptor clientConfigDescriptor = new BluetoothGattDescriptor(descriptorUUID, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor is attached before the characteristic is added to any service, so it is
        // already part of the characteristic when the service is registered.
        notificationOrCommandCharacteristic.addDescriptor(clientConfigDescriptor);

        // Both central-done characteristics are plain read/write; nothing in this class writes to
        // them or listens on them.
        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID);
        centralDoneProcessingUUIDsCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_WITH_CONNECTION_PROCESSING__CHARACTERISTIC_ID);
        centralDoneWithConnectionProcessingCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);
        upperEPGStimulationFeedbackCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID);
        lowerEPGStimulationFeedbackCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID);
        upperEPGChannelAmplitudeGaitCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID);
        lowerEPGChannelAmplitudeGaitCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID);
        upperEPGStimulationTimingModeCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID);
        lowerEPGStimulationTimingModeCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID);
        upperEPGChannelAmplitudeTrainingCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID);
        lowerEPGChannelAmplitudeTrainingCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID);
        upperEPGTrainingSettingsCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID);
        lowerEPGTrainingSettingsCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // The four patient-info fields and the transfer characteristic that follows share the
        // standard read/write setup.
        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_1_CHRACTERISTICS_ID);
        patientInfoField1Characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_2_CHRACTERISTICS_ID);
        patientInfoField2Characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_3_CHRACTERISTICS_ID);
        patientInfoField3Characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_4_CHRACTERISTICS_ID);
        patientInfoField4Characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_REMOTE_PATIENT_INFO_TRANFER_CHARACTERISTICS_ID);
        remotePatientInfoTransferCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // The authentication read and write characteristics both get read and write properties and
        // sit in the data service; the separate authentication device-info characteristic is
        // created by the leg builders for the device-ID service.
        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_READ__CHARACTERISTIC_ID);
        authenticationReadCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_WRITE__CHARACTERISTIC_ID);
        authenticationWriteCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

    }


    /**
     * Adds all 35 characteristic fields to novusDeviceService, so it must run after
     * CreateCharacteristicsForDataService and after novusDeviceService is created; if called
     * before either, it would be working on null. The order of these calls, not the creation
     * order, is the order in which getCharacteristics lists them.
     */
    private void addCharacteristicsToDataService()
    {
        // The time, leg status, foot sensor, configuration, gait amplitude, timing mode and
        // training pairs go first.
        novusDeviceService.addCharacteristic(upperEPGTimeCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGTimeCharacteristic);
        novusDeviceService.addCharacteristic(upperLegStatusCharacteristic);
        novusDeviceService.addCharacteristic(lowerLegStatusCharacteristic);
        novusDeviceService.addCharacteristic(footSensorStatusCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGConfigurationCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGConfigurationCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGChannelAmplitudeGaitCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGChannelAmplitudeGaitCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGStimulationTimingModeCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGStimulationTimingModeCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGChannelAmplitudeTrainingCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGChannelAmplitudeTrainingCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGTrainingSettingsCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGTrainingSettingsCharacteristic);

        // The step count, daily log channel and starting log index pairs come next.
        novusDeviceService.addCharacteristic(upperDailyStepCountCharacteristic);
        novusDeviceService.addCharacteristic(lowerDailyStepCountCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGDailyLogChannelCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGDailyLogChannelCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGStartingLogIndexCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGStartingLogIndexCharacteristic);

        // Stimulation level and feedback pairs.
        novusDeviceService.addCharacteristic(upperEPGStimulationLevelCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGStimulationLevelCharacteristic);
        novusDeviceService.addCharacteristic(upperEPGStimulationFeedbackCharacteristic);
        novusDeviceService.addCharacteristic(lowerEPGStimulationFeedbackCharacteristic);

        // Patient-info fields followed by the transfer characteristic.
        novusDeviceService.addCharacteristic(patientInfoField1Characteristic);
        novusDeviceService.addCharacteristic(patientInfoField2Characteristic);
        novusDeviceService.addCharacteristic(patientInfoField3Characteristic);
        novusDeviceService.addCharacteristic(patientInfoField4Characteristic);
        novusDeviceService.addCharacteristic(remotePatientInfoTransferCharacteristic);

        // The indicate-capable command characteristic, with its descriptor, and the two
        // central-done flags.
        novusDeviceService.addCharacteristic(notificationOrCommandCharacteristic);
        novusDeviceService.addCharacteristic(centralDoneProcessingUUIDsCharacteristic);
        novusDeviceService.addCharacteristic(centralDoneWithConnectionProcessingCharacteristic);

        // The authentication pair is added last, making 35 in total.
        novusDeviceService.addCharacteristic(authenticationReadCharacteristic);
        novusDeviceService.addCharacteristic(authenticationWriteCharacteristic);

    }

    /**
     * Left-leg builder. It creates the shared data characteristics, wraps them in the data service
     * under the left service UUID, then builds the three device-ID characteristics and the left
     * device-ID service. It matches addRightCharacteristics except for the two service UUID
     * constants.
     */
    private void addLeftCharacteristics()
    {
        // Must come first, because addCharacteristicsToDataService reads the fields it fills.
        CreateCharacteristicsForDataService();
        // The service UUID is the only thing in the data service that depends on the leg.
        UUID uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_LEFT);
        novusDeviceService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        
        // Must follow the service creation above, since it adds to novusDeviceService.
        addCharacteristicsToDataService();
        
        // Device-ID characteristic UUIDs come from NovusDeviceIDServiceUUID and, like the data
        // characteristics, are the same for both legs.
        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID);
        peripheralDeviceInfoCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        
        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID);
        centralDeviceInfoCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_AUTHENTICATION_DEVICE_INFO__CHARACTERISTIC_ID);
        authenticationDeviceInfoCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // The characteristics are created before this service and added to it below, so it lists
        // them as peripheral, central, authentication.
        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID_LEFT);
        novusDeviceIDService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        novusDeviceIDService.addCharacteristic(peripheralDeviceInfoCharacteristic);
        novusDeviceIDService.addCharacteristic(centralDeviceInfoCharacteristic);
        novusDeviceIDService.addCharacteristic(authenticationDeviceInfoCharacteristic);
        
    }

    /**
     * Right-leg builder, following addLeftCharacteristics step for step but using the RIGHT
     * service UUID constants for both services.
     */
    private void addRightCharacteristics()
    {
        // Same shared characteristic set as the left leg, freshly created for this instance.
        CreateCharacteristicsForDataService();
        // The right data service UUID is what lets a central tell this leg's data service from the
        // left one.
        UUID uuid = AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_RIGHT);
        novusDeviceService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Runs only after novusDeviceService exists, for the same reason as in the left builder.
        addCharacteristicsToDataService();

        // The device-ID characteristics use the same UUID constants as on the left.
        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID);
        peripheralDeviceInfoCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if(peripheralDeviceInfoCharacteristic == null)
        {
            Log.d("BLE:", "Peripheral Device Info Characteristics is NULL");
        }

        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID);
        centralDeviceInfoCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if(centralDeviceInfoCharacteristic == null)
        {
            Log.d("BLE:", "Central Device Info Characteristics is NULL");
        }
        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_AUTHENTICATION_DEVICE_INFO__CHARACTERISTIC_ID);
        // Same read/write setup as the other two device-ID characteristics.
        authenticationDeviceInfoCharacteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // The right device-ID service UUID, the second of the two values that differ between legs.
        uuid = AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID_RIGHT);
        novusDeviceIDService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Added in the same order as on the left, so both legs' device-ID services list their
        // characteristics identically.
        novusDeviceIDService.addCharacteristic(peripheralDeviceInfoCharacteristic);
        novusDeviceIDService.addCharacteristic(centralDeviceInfoCharacteristic);
        novusDeviceIDService.addCharacteristic(authenticationDeviceInfoCharacteristic);

    }
}
