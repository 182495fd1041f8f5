/*
 * Defines the Bluetooth contract for a leg-worn device link. It has string keys for connection,
 * stimulation, log, step-count, sensor and leg events, and methods to advertise, bind a bonded
 * device, manage services and attach an Android Handler. The interface holds no state, so the
 * order in which calls are valid is left to implementations.
 */
package telverio.com.telverio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import telverio.com.telverio.model.Enums;

/**
 * Any implementation of this interface is expected to support L300Go bluetooth functionality
 */
public interface IL300Go {

    /**
     * Interface fields are implicitly public static final, and string constants are inlined into
     * callers at compile time. Changing a value therefore needs every comparing class recompiled,
     * and matching uses the value rather than the constant's name.
     */
    String MSG_CONNECT_PROCESS_COMPLETED    = "MSG_CONNECT_COMPLTED";
    String MSG_CONNECTED                    = "MSG_CONNECTED";
    String MSG_DISCONNECTED                 = "MSG_DISCONNECTED";
    String EPG_FW_UPDATE_REQ                = "EPG_FW_UPDATE_REQ";
    String BLE_INITIALIZATION_COMPLETED     = "BLE_INIT";
    String MSG_STIMULATION_TIMING           = "MSG_STIMULATION_TIMING";
    String MSG_DID_SUBSCRIBE                = "MSG_DID_SUBSCRIBE";
    String MSG_DAILY_LOG_END_OF_LOG         = "MSG_DAILY_LOG_END_OF_LOG";
    String MSG_DAILY_LOG_INDEX              = "MSG_DAILY_LOG_INDEX";
    String MSG_TODAY_STEP_COUNT             = "MSG_TODAY_STEP_COUNT";
    String  MSG_FAULT_STATUS                = "MSG_FAULT_STATUS";
    String MSG_STOP_ADVERTISING             = "MSG_STOP_ADVERTISING";
    String MSG_STIMULATION_LEVEL            = "MSG_STIMULATION_LEVEL";

    /**
     * Each NOTIFY_ key below pairs with a MSG_ key for the same event, though not every MSG_ key
     * has a NOTIFY_ partner.
     */
    String MSG_EPG_CONFIGURATION            = "MSG_EPG_CONFIGURATION";
    String NOTIFY_EPG_CONFIGURATION         = "NOTIFY_EPG_CONFIGURATION";
    String NOTIFY_TODAY_STEP_COUNT          = "NOTIFY_TODAY_STEP_COUNT";
    String NOTIFY_CONNECTED                 = "NOTIFY_CONNECTED";
    String NOTIFY_DISCONNECTED              = "NOTIFY_DISCONNECTED";
    String NOTIFY_CONNECT_PROCESS_COMPLETED = "NOTIFY_CONNECT_PROCESS_COMPLETED";
    String NOTIFY_DAILY_LOG_END_OF_LOG      = "NOTIFY_DAILY_LOG_END_OF_LOG";
    String NOTIFY_STIMULATION_LEVEL         = "NOTIFY_STIMULATION_LEVEL";
    String NOTIFY_STIMULATION_TIMING        = "NOTIFY_STIMULATION_TIMING";

    String MSG_FOOT_SENSOR_STATUS           = "MSG_FOOT_SENSOR_STATUS";
    String NOTIFY_FOOT_SENSOR_STATUS        = "NOTIFY_FOOT_SENSOR_STATUS";
    String MSG_VIBRATION_FFEDBACK           = "MSG_VIBRATION_FEEDBACK";
    String NOTIFY_VIBRATION_FEEDBACK        = "NOTIFY_VIBRATION_FEEDBACK";
    String MSG_LEG_STATUS                   = "MSG_LEG_STATUS";
    String NOTIFY_LEG_STATUS                = "NOTIFY_LEG_STATUS";

    boolean isBluetoothEnabled();

    void startAdvertisingFromGUI();

    void stopAdvertisingFromGUI();

    void shutdownBluetooth();

    /**
     * Takes the same LegType that shouldAdvertise returns, so one result can feed the other
     * directly.
     */
    void startAdvertising(Enums.LegType legType);

    void stopAdvertising(boolean clearBondedDevice);

    boolean isAdvertising();

    Enums.LegType shouldAdvertise();

    /**
     * Handler messages run on the thread of the Looper the Handler was built with.
     */
    void setCallbackHandler(Handler handler);

    void removeCallbackHandler();

    void setBondedDevice(BluetoothDevice device, boolean writeUserDefaults);

    void setData();

    void initBLE();

    void removeServices();

    void addServices();
}
