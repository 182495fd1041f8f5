/*
 * Serves one leg's side of a Bluetooth LE GATT server where the EPG nodes read and write
 * characteristics whose values live in the shared BNSBodyData leg map. Read and write callbacks
 * are routed by characteristic UUID to small handlers. Those handlers update the model, post
 * EventBus messages for the UI and sometimes queue notification commands back through
 * NovusBluetoothManager. Timers watch connection setup, dropping the link when expected writes do
 * not arrive, and pace the daily-log download. Bond state moves through the EpgState values and is
 * persisted per leg in TelverioPreferences. AddServices must run before anything is sent, since
 * every send uses the characteristic set it creates.
 */
package telverio.com.telverio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.constants.LegStatusConsts;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.constants.uuiddata.NovusDeviceIDServiceUUID;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.AuthenticationDeviceInfo;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSEpgData;
import telverio.com.telverio.model.BleCharacteristic;
import telverio.com.telverio.model.BleEpgConfiguration;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.model.BleEpgStimulationFeedback;
import telverio.com.telverio.model.BleEpgStimulationLevel;
import telverio.com.telverio.model.BleEpgStimulationTiming;
import telverio.com.telverio.model.BleEpgTime;
import telverio.com.telverio.model.BleFootSensorStatus;
import telverio.com.telverio.model.BleLegStatus;
import telverio.com.telverio.model.CentralDeviceInfo;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.model.PeripheralDeviceInfo;
import telverio.com.telverio.utill.AppUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Each instance serves the leg given to its constructor; that leg selects the characteristic map,
 * the preference keys and the EPG positions used everywhere below.
 */
public class NovusLegNetwork {
    private static final String TAG = "BLE:";
    /**
     * Device and server of the most recent connection or command, set by
     * connectionProcessingTimer, sendRefreshCommand and EPGBondedWithMapp; the timer tasks and the
     * device-less send overloads act on whatever was stored here last.
     */
    public BluetoothDevice mLastCmdBluetoothDevice;
    public BluetoothGattServer mLastBluetoothGattServer;

    /**
     * Static, so every instance sees the same value; when true, the next peripheral-device-info
     * read returns upgrade data and posts EPG_FW_UPDATE_REQ instead of running the normal
     * handshake. This class reads it but does not set it.
     */
    public static boolean dfuNextConnection;
    private BluetoothManager mBluetoothManager;
    /**
     * Which node, upper or lower, made the last next-day daily-log request; the timer tasks take
     * no arguments, so they read this to pick the command.
     */
    private boolean mLastIsUpper = false;
    /**
     * Changed only through deviceConnected and read only through getConnectedStatus.
     */
    private boolean isConnected = false;
    /**
     * True from a central-device-info write until the authentication write completes bonding;
     * handleCentralDeviceInfoWriteRequests shows the order that produces this.
     */
    private boolean bondingInProgress = false;

    /**
     * Bond lifecycle: NotBonded at start or after a failed authentication, BondedAppStarting when
     * preferences show an earlier bond, BondingInProgress after a central-device-info write, and
     * BondedNormal after bonding or after a lower node's training-settings write.
     */
    public enum EpgState {
        NotBonded,
        BondingInProgress,
        BondedAppStarting,
        BondedNormal,
    }

    /**
     * Public, so other classes may read or change it; authentication writes and
     * connectionProcessingTimer branch on it.
     */
    public EpgState curEpgState = EpgState.NotBonded;
    /**
     * Set by initLegNetwork and cleared after the first completed connection processing, so EPG
     * time requests go out once per initialisation rather than on every reconnection.
     */
    private boolean mUpdateEpgTime = false;
    /**
     * Records whether a non-legacy authentication-device-info write has arrived; a later
     * peripheral-info read checks it to choose between legacy and app-level secure connection.
     */
    private boolean haveRecvdAuthDevInfo = false;
    private Timer mRetryTimer = null;
    /**
     * Milliseconds, as java.util.Timer takes them: the refresh retry first runs 3000 ms after
     * sendRefreshCommand and then every 3000 ms until cancelled, and CMD_TIMEOUT also sets the
     * one-shot daily-log retry delay.
     */
    final int CMD_TIMEOUT = 3000;
    final int CMD_RETRY_TIMEOUT = 3000;
    private int retryCounter = 0;
    private Timer mConnectionTimer = null;
    /**
     * Both delays are 6000 ms, so connectionProcessingTimer waits the same time whichever branch
     * it takes.
     */
    final int CONNECTION_TIMEOUT = 6000;			//6 second timeout.
    final int RECONNECTION_TIMEOUT = 6000;			//6 second timeout.

    //daily log index request
    private Timer mDailyLogRetryTimer = null;
    /**
     * Runs the next-log request 50 ms after a next-day entry; the retry timer declared above it
     * re-sends that request once if no further entry cancels it within CMD_TIMEOUT.
     */
    private Timer mRequestNextDailyLogTimer = null;

    /**
     * Fixed at construction; picks the left or right leg map, preference keys and EPG positions.
     */
    private Enums.LegType legPosition;

    private Context mContext;
    /**
     * Created by AddServices and cleared by RemoveServices; every sendNotificationCommand overload
     * reads its notificationOrCommandCharacteristic, so nothing can be sent while it is null.
     */
    public AddCharacteristics mServiceCharacteristics;
    public NovusBluetoothManager mNovusBluetoothManager;

    /**
     * Only stores references and resets state; services are added later by AddServices, and bonded
     * state is restored later by initLegNetwork.
     */
    public NovusLegNetwork(Enums.LegType legType, Context mContext, NovusBluetoothManager mNovusBluetoothManager) {
        super();

        this.legPosition = legType;
        this.mContext = mContext;
        this.mServiceCharacteristics = null;
        this.isConnected = false;
        this.bondingInProgress = false;
        this.curEpgState = EpgState.NotBonded;
        this.mNovusBluetoothManager = mNovusBluetoothManager;

    }

    /**
     * Must run after construction to restore bond state: if this leg's BONDED_LEFT or BONDED_RIGHT
     * preference is true, the state becomes BondedAppStarting, which lets a later authentication
     * write skip EPGBondedWithMapp. It also arms the one-time EPG time request.
     */
    public void initLegNetwork(BluetoothManager bluetoothManager) {
        this.mBluetoothManager = bluetoothManager;

        //load preferences.
        boolean leftBonded = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        // Both flags are read, but only the one matching legPosition is used below.
        boolean rightBonded = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");


        if (legPosition == Enums.LegType.LEFT_LEG && leftBonded == true)
            this.curEpgState = EpgState.BondedAppStarting;

        if (legPosition == Enums.LegType.RIGHT_LEG && rightBonded == true)
            this.curEpgState = EpgState.BondedAppStarting;

        this.mUpdateEpgTime = true;
    }

    /**
     * Creates the characteristic set only once; later calls do nothing until RemoveServices clears
     * it. An exception is logged and leaves mServiceCharacteristics as it was.
     */
    public void AddServices(BluetoothGattServer gattServer) {
        Log.d(TAG, "Adding Services for : " + this.legPosition);
        try {
            if (this.mServiceCharacteristics == null) {
                this.mServiceCharacteristics = new AddCharacteristics(gattServer, this.legPosition);
            }

        } catch(Exception ex) {
            Log.d(TAG, "Unexpected Error adding Services for : " + this.legPosition + ". Error : " + ex.toString());
        }
    }

    /**
     * Delegates to the characteristic set; if AddServices has not created it, the exception is
     * caught and logged like any other failure.
     */
    public void AddDeviceDataService(BluetoothGattServer gattServer) {
        try {
            this.mServiceCharacteristics.AddDeviceService(gattServer);
        } catch(Exception ex) {
            Log.d(TAG, "Unexpected Error adding Data Services for : " + this.legPosition + ". Error : " + ex.toString());
        }
    }

    /**
     * Same pattern as AddDeviceDataService, for the device ID service.
     */
    public void AddDeviceIDService(BluetoothGattServer gattServer) {
        try {
            this.mServiceCharacteristics.AddDeviceIDService(gattServer);
        } catch(Exception ex) {
            Log.d(TAG, "Unexpected Error adding Data ID Services for : " + this.legPosition + ". Error : " + ex.toString());
        }
    }

    /**
     * clearServices removes every service on the given server, not only this leg's. It runs only
     * when this instance had created its characteristics, and clearing the reference lets a later
     * AddServices build a fresh set.
     */
    public void RemoveServices(BluetoothGattServer gattServer) {
        try {
            Log.d(TAG, "Removing Services for : " + this.legPosition);
            if (this.mServiceCharacteristics != null) {
                gattServer.clearServices();
                this.mServiceCharacteristics = null;
            }
        } catch(Exception ex) {
            Log.d(TAG, "Unexpected Error removing Services for : " + this.legPosition + ". Error : " + ex.toString());
        }
    }

    /**
     * Begins watching a new connection: it stores the device and server for later sends and timer
     * tasks, clears both refresh preconditions, and arms a one-shot timer that drops the link
     * after 6000 ms unless something cancels it first.
     */
    public void connectionProcessingTimer(BluetoothGattServer gattServer,
                                          BluetoothDevice device) {

        this.mLastCmdBluetoothDevice = device;
        this.mLastBluetoothGattServer = gattServer;

        didSubscribeReceived = false;
        connectionProcessingCompletedReceived = false;
        // Cancelling first means a reconnection never leaves an older timer running next to the
        // new one.
        cancelConnectionTimer();

        this.mConnectionTimer = new Timer();
        if (this.curEpgState == EpgState.BondedNormal)
            this.mConnectionTimer.schedule(new ConnectionTimerTask(), CONNECTION_TIMEOUT);
        else
            this.mConnectionTimer.schedule(new ConnectionTimerTask(), RECONNECTION_TIMEOUT);

    }

    /**
     * Runs on the Timer's own thread. It is cancelled when connection processing completes, on a
     * peripheral-device-info read, on a lower node's training-settings write, or by the next
     * connectionProcessingTimer call; otherwise it calls connect with autoConnect false and then
     * cancelConnection on the stored device.
     */
    class ConnectionTimerTask extends  TimerTask {
        public void run() {
            //cancel connection.
            NovusLegNetwork.this.mLastBluetoothGattServer.connect(NovusLegNetwork.this.mLastCmdBluetoothDevice, false);

            NovusLegNetwork.this.mLastBluetoothGattServer.cancelConnection(NovusLegNetwork.this.mLastCmdBluetoothDevice);
        }
    }

    public void deviceConnected( boolean state) {
        isConnected = state;
    }

    public boolean getConnectedStatus() {
        return isConnected;
    }

    public boolean isBondingInProgress() {
        return bondingInProgress;
    }

    /**
     * Idempotent: a null timer is skipped, and nulling the field means a second call finds nothing
     * to cancel.
     */
    public void cancelConnectionTimer() {
        if (this.mConnectionTimer != null) {
            this.mConnectionTimer.cancel();
            this.mConnectionTimer = null;
        }
    }

    //the refresh is sent only once both the subscribe and the
    //connection processing completed have been received.
    public boolean didSubscribeReceived = false;
    /**
     * connectionProcessingTimer clears both flags; this class sets only
     * connectionProcessingCompletedReceived, in handleConnectionProcessingCompleted, while
     * didSubscribeReceived is public so callers can set it.
     */
    public boolean connectionProcessingCompletedReceived = false;

    //return, true if refresh was actually sent.
    public boolean ConnectionProcessingCompletedSendRefreshIfNeeded() {
        boolean refreshSent = false;

        // Example: if the subscribe arrives first, only didSubscribeReceived is true and nothing
        // is sent; the later completion write sets the other flag, and this call then cancels the
        // connection timer and sends the refresh. Both flags stay true until
        // connectionProcessingTimer clears them, so calling again would send again.
        if (didSubscribeReceived == true && connectionProcessingCompletedReceived == true) {
            if (this.mConnectionTimer != null) {
                this.mConnectionTimer.cancel();
                this.mConnectionTimer = null;
            }

            this.sendRefreshCommand(this.mLastBluetoothGattServer, this.mLastCmdBluetoothDevice);
            refreshSent = true;
        }

        return refreshSent;
    }

    /**
     * Unconditional variant: cancels the connection timer and sends the refresh without checking
     * either flag.
     */
    public void ConnectionProcessingCompletedSendRefresh() {
        if (this.mConnectionTimer != null) {
            this.mConnectionTimer.cancel();
            this.mConnectionTimer = null;
        }

        this.sendRefreshCommand(this.mLastBluetoothGattServer, this.mLastCmdBluetoothDevice);
    }

    /**
     * Returns an empty record with status 0, which equals BluetoothGatt.GATT_SUCCESS, and null
     * data.
     */
    public BleResponseType getBleResponseRec() {
        return new BleResponseType();
    }

    /**
     * Queues the refresh command and arms a repeating retry timer that only a
     * central-done-processing write or the next sendRefreshCommand cancels. A null device returns
     * before the timer is armed, so no retry follows.
     */
    public void sendRefreshCommand(BluetoothGattServer gattServer, BluetoothDevice device) {
        this.mLastCmdBluetoothDevice = device;
        this.mLastBluetoothGattServer = gattServer;

        if (this.mLastCmdBluetoothDevice == null) {
            Log.e(TAG, "send refresh cmd to null device");
            return;
        }
        else {
            // Both the stored device and the argument now refer to the same device, so the log and
            // the queued command agree.
            Log.d(TAG , "Sending Refresh Command for " + AppUtil.getBluetoothDeviceName(mLastCmdBluetoothDevice) + " " + mLastCmdBluetoothDevice.getAddress());
            // The refresh goes through the manager's command queue on the notification/command
            // characteristic rather than being notified directly.
            this.sendNotificationCommand(gattServer, device, NovusDataServiceUUID.BNS_BT_REQUEST_DATA_REFRESH_COMMAND_ID, true);
        }

        retryCounter = 0;
        this.cancelRetryTimer();
        this.mRetryTimer = new Timer();
        // First run after 3000 ms, then every 3000 ms; each run drops the link, so the central has
        // 3000 ms to acknowledge the refresh before being disconnected.
        this.mRetryTimer.schedule(new retryCmdTask(), CMD_TIMEOUT, CMD_RETRY_TIMEOUT);
    }

    /**
     * Same disconnect sequence as ConnectionTimerTask, reading the outer fields at run time;
     * because the timer repeats, it keeps doing this until cancelRetryTimer runs.
     */
    class retryCmdTask extends TimerTask {

        public void run() {

            mLastBluetoothGattServer.connect(mLastCmdBluetoothDevice, false);
            mLastBluetoothGattServer.cancelConnection(mLastCmdBluetoothDevice);
        }
    }

    /**
     * Wraps the payload in a BLECommand bound to this leg's notification/command characteristic
     * and hands it to NovusBluetoothManager's queue.
     */
    public void sendNotificationCommand(BluetoothGattServer gattServer,
                                        BluetoothDevice device,
                                        byte[] _data,

                                        boolean responseNeeded) {

        BLECommand cmd = new BLECommand(device ,this.mServiceCharacteristics.notificationOrCommandCharacteristic, _data, responseNeeded);
        mNovusBluetoothManager.queueCommand(cmd);

    }

    /**
     * Same as above without a server argument; like every overload it reads
     * mServiceCharacteristics, so AddServices must have run.
     */
    public void sendNotificationCommand(BluetoothDevice device,
                                        byte[] _data,
                                        boolean responseNeeded) {

        BLECommand cmd = new BLECommand(device, this.mServiceCharacteristics.notificationOrCommandCharacteristic, _data, responseNeeded);
        mNovusBluetoothManager.queueCommand(cmd);
    }

    /**
     * Targets mLastCmdBluetoothDevice, so the recipient is whichever device was stored last;
     * sendStartDailyLogCommand uses this form.
     */
    public void sendNotificationCommand(byte[] _data,
                                        boolean responseNeeded)

    {
            this.sendNotificationCommand( this.mLastCmdBluetoothDevice, _data, responseNeeded);
    }

    /**
     * Stops the refresh retry task started by sendRefreshCommand; does nothing when none is armed.
     */
    public void cancelRetryTimer() {
        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer = null;
        }
    }

    //--------------------------- read and write requests  ------------------------------

    public class BleResponseType {
        /**
         * Status and payload chosen by onCharacteristicReadRequest for one read.
         */
        public int status;
        public byte[] data;
    }

    /**
     * Answers a read from an EPG by matching the UUID against this leg's upper and lower IDs and
     * returning that model entry's bytes. An unmatched UUID keeps the zero-length array, so it is
     * answered with empty data. Whatever status is computed (GATT_INVALID_OFFSET for a nonzero
     * offset, GATT_FAILURE for null data or an exception), the finally block rewrites it to
     * GATT_SUCCESS, and its return replaces every other exit, so the record always reports
     * success.
     */
    public BleResponseType onCharacteristicReadRequest( BluetoothDevice device,
                                                        int requestId, int offset,
                                                        BluetoothGattCharacteristic characteristic) {

        BleResponseType responseRec = new BleResponseType();
        byte[] rawBytes = new byte[0];

        Context context = NovusLegacyBLEManager.GetContext();
        TelverioPreferences preferences = TelverioPreferences.getInstance();

        try {

            BNSBodyData.getSingleton();

            {
                if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID)))
                {
                    BleCharacteristic bleCharacteristic = this.getBleCharacteristic(NovusDeviceIDServiceUUID.BNS_BT_PERIPHERAL_DEVICE_INFO__CHARACTERISTIC_ID);

                    if (bleCharacteristic != null)
                    {
                        // Firmware-upgrade path: returns the upgrade form of the peripheral info,
                        // stops the connection timer, posts EPG_FW_UPDATE_REQ with "true "
                        // followed by the device address, and returns early. The finally block
                        // still runs, but the status is already success.
                        if (dfuNextConnection)
                        {
                            rawBytes = ((PeripheralDeviceInfo)bleCharacteristic).getDataUpgrade();
                            cancelConnectionTimer();
                            Log.d(TAG , "**dfu mode start " + bleCharacteristic.getName() + " Read Request :  - " + device.getAddress());
                            responseRec.data = rawBytes;
                            responseRec.status = BluetoothGatt.GATT_SUCCESS;
                            EventBus.getDefault().post(new MessageEvent("EPG_FW_UPDATE_REQ" , "true " + device.getAddress()));
                            return responseRec;
                        }
                        else
                        {
                            // The handshake order selects the mode named in the logs: when this
                            // read comes before any non-legacy authentication-device-info write,
                            // byte 1 of the data becomes the legacy system-version constant and
                            // USE_LEGACY_ADVERTISING is stored true. Otherwise the flag is stored
                            // false and the data goes out as is. Either way the connection timer
                            // is cancelled.
                            if (this.haveRecvdAuthDevInfo == false)
                            {
                                Log.d(TAG, "**Recvd peripheralDevice info req before auth data. Uses BLE Secure Connection.");
                                rawBytes = bleCharacteristic.getData();
                                // Writes into the array getData returned, so that payload needs at
                                // least two bytes.
                                rawBytes[1] = PeripheralDeviceInfo.BNS_BT_PERIPHERAL_DATA__SYSTEM_VERSION__CURRENT_1_LEGACY;

                                preferences.putBooleanInPrefs(context.getApplicationContext(), "USE_LEGACY_ADVERTISING", true);

                                cancelConnectionTimer();
                                Log.d(TAG , bleCharacteristic.getName() + " Read Request : " + this.legPosition);
                            }
                            else
                            {
                                Log.d(TAG, "**Recvd Authentication Device ID before peripheralDevice info. Use App Level Secure Connection.");
                                preferences.putBooleanInPrefs(context.getApplicationContext(), "USE_LEGACY_ADVERTISING", false);
                                rawBytes = bleCharacteristic.getData();

                                cancelConnectionTimer();
                                Log.d(TAG , bleCharacteristic.getName() + " Read Request : " + this.legPosition);
                            }
                        }
                    }
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID))) {
                    // The log line reads bytes 0 to 5 as year, month, day, hour, minute and
                    // second.
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID, true);
                    Log.d("BLE", "Upper EPG Time Year : " + rawBytes[0] + ", Month : " + rawBytes[1] + ", Day : " + rawBytes[2] + ", Hour : " + rawBytes[3] + ", Min : " + rawBytes[4] + ", Sec : " + rawBytes[5]);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID, false);
                    Log.d("BLE", "Lower EPG Time Year : " + rawBytes[0] + ", Month : " + rawBytes[1] + ", Day : " + rawBytes[2] + ", Hour : " + rawBytes[3] + ", Min : " + rawBytes[4] + ", Sec : " + rawBytes[5]);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID))) {
                    // Starting-log-index reads use their own handler, which sets the EPG position
                    // like handleReadRequests but logs nothing.
                    rawBytes = handleEPGStartingLogIndexReadRequest(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID))) {
                    rawBytes = handleEPGStartingLogIndexReadRequest(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID))) {
                    // Stimulation-level reads may be cut to one byte, depending on the firmware
                    // flag from the last leg-status write.
                    rawBytes = handleStimLevelReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID))) {
                    rawBytes = handleStimLevelReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID, false);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID, true);
                }
                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID))) {
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID, false);
                }

                else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_READ__CHARACTERISTIC_ID))) {
                    // Passed isUpper false, so the authentication characteristic's position is set
                    // to this leg's lower EPG.
                    rawBytes = handleReadRequests(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_READ__CHARACTERISTIC_ID, false);
                }

                responseRec.data = rawBytes;

                // The data is attached whatever the offset; the INVALID_OFFSET status set here is
                // replaced by success in finally.
                if(offset != 0) {
                    responseRec.status = BluetoothGatt.GATT_INVALID_OFFSET;
                } else {
                    responseRec.status = BluetoothGatt.GATT_SUCCESS;
                }

                if (rawBytes == null) {
                    responseRec.status = BluetoothGatt.GATT_FAILURE;
                }
            }
        } catch(Exception ex) {
            responseRec.status = BluetoothGatt.GATT_FAILURE;
        } finally {

            // The original status survives only in this log line.
            if (responseRec.status != BluetoothGatt.GATT_SUCCESS) {

                Log.d(TAG, "(%@) READ ERROR RESPONSE %@ with status: " + responseRec.status + ". But sending GATT_SUCCESS to EPG.");
                responseRec.status = BluetoothGatt.GATT_SUCCESS;
            }

            return responseRec;
        }
    }

    /**
     * Shared read path: looks up the characteristic in this leg's map, sets its mEpgPostion from
     * legPosition and isUpper before calling getData, and returns null when the ID has no entry.
     */
    private byte[] handleReadRequests(String id, boolean isUpper) {
        byte rawData[] = null;

        BNSBodyData.getSingleton();

        BleCharacteristic bleCharacteristic = this.getBleCharacteristic(id);

        if (bleCharacteristic != null)
        {
            bleCharacteristic.mEpgPostion = this.getEpgPosition(isUpper);
            rawData = bleCharacteristic.getData();
            Log.d(TAG , bleCharacteristic.getName() + " Read Request : " + this.legPosition + ", isUpper : " + isUpper);
        }

        return rawData;
    }

    /**
     * Example: with mPost_v_2_6_FW false and rawData {5, 7}, the result is the one-byte array {5};
     * with it true the full array is returned. Only leg-status writes set the flag, so reads
     * before the first leg status return one byte.
     */
    private byte[] handleStimLevelReadRequests(String id, boolean isUpper)
    {
        byte stimLevelData[] = new byte[1];
        byte rawData[] = handleReadRequests(id, isUpper);

        //firmware before 2.6 only takes the first byte.
        if (this.mPost_v_2_6_FW == false)
        {
            stimLevelData[0] = rawData[0];
            rawData = stimLevelData;
        }

        return rawData;
    }

    /**
     * Same lookup as handleReadRequests without the log line; null when the ID has no entry.
     */
    private byte[] handleEPGStartingLogIndexReadRequest(String id, boolean isUpper)
    {
        byte rawData[] = null;
        //get BleCharacteristic Object for EPG Starting Index
        BleCharacteristic bleCharacteristic = this.getBleCharacteristic(id);

        //send data back to EPG upon read request.
        if (bleCharacteristic != null)
        {
            bleCharacteristic.mEpgPostion = this.getEpgPosition(isUpper);
            rawData = bleCharacteristic.getData();
        }

        return rawData;
    }

    /**
     * Handles a write from an EPG. The short UUID, upper-cased, is looked up only for the log
     * line; the full UUID then picks a handler that stores the value in the leg model and reacts
     * with events, state changes or follow-up commands. The result is always GATT_SUCCESS: unknown
     * UUIDs, failed updates and exceptions are logged and replaced in finally.
     */
    public int onCharacteristicWriteRequest(
            BluetoothDevice device,
            int requestId,
            BluetoothGattCharacteristic characteristic,
            boolean preparedWrite,

            boolean responseNeeded,
            int offset,
            byte[] value) {

        int status = BluetoothGatt.GATT_SUCCESS;

        try {

            // Used only as a logging key; a characteristic missing from the map, or no stored
            // device, logs just the raw ID.
            String modifiedUUID = AppUtil.getShortUUID(characteristic.getUuid());
            if (modifiedUUID != null) {
                String UUID = modifiedUUID.toUpperCase();

                BleCharacteristic bleCharacteristic = this.getBleCharacteristic(UUID);
                if (bleCharacteristic != null && this.mLastCmdBluetoothDevice != null)
                {
                    Log.d(TAG , "Write Request for Characteristic: " + bleCharacteristic.getName() + " on " + AppUtil.getBluetoothDeviceName(mLastCmdBluetoothDevice) + " " + mLastCmdBluetoothDevice.getAddress());
                }
                else
                    Log.d(TAG, "Write Request for ID: " + UUID);
            }

            // Must be handled before a peripheral-info read for haveRecvdAuthDevInfo to affect
            // that read.
            if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDeviceIDServiceUUID.BNS_BT_AUTHENTICATION_DEVICE_INFO__CHARACTERISTIC_ID))) {
                status = this.handleAuthenticationDeviceIDWriteRequest(device, NovusDeviceIDServiceUUID.BNS_BT_AUTHENTICATION_DEVICE_INFO__CHARACTERISTIC_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID))) {
                // A central-device-info write starts bonding; see
                // handleCentralDeviceInfoWriteRequests.
                status = this.handleCentralDeviceInfoWriteRequests(device, NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID))) {
                status = this.handleEPGTimeWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID))) {
                status = this.handleEPGTimeWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID))) {
                status = this.handleEPGLegStatusWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID))) {
                status = this.handleEPGLegStatusWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_FOOT_SENSOR_STATUS__CHARACTERISTIC_ID))) {
                status = this.handleFootSensorStatusWriteRequests(NovusDataServiceUUID.BNS_BT_FOOT_SENSOR_STATUS__CHARACTERISTIC_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID))) {
                status = this.handleEPGConfigurationWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CONFIGURATION__CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID))) {
                status = this.handleEPGConfigurationWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CONFIGURATION__CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID))) {
                status = this.handleEPGChannelAmplitudeGaitModeWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID))) {
                status = this.handleEPGChannelAmplitudeGaitModeWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID))) {
                status = this.handleEPGStimulationTimingWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID))) {
                status = this.handleEPGStimulationTimingWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_TIMING_CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID))) {
                status = this.handleEPGChannelAmplitudeTrainingModeWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID))) {
                status = this.handleEPGChannelAmplitudeTrainingModeWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_TRAINING_CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID))) {
                status = this.handleEPGTrainingSettingsWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID))) {
                status = this.handleEPGTrainingSettingsWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_TRAINING_SETTINGS_CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID))) {
                status = this.handleDailyStepCountWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_DAILY_STEP_COUNT__CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID))) {
                status = this.handleDailyStepCountWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_DAILY_STEP_COUNT__CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID))) {
                status = this.handleDailyLogChannelWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID))) {
                status = this.handleDailyLogChannelWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID))) {
                // Starting-log-index writes only update the model; the patient-info and
                // remote-transfer writes below use the overload that leaves mEpgPostion unchanged.
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID))) {
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_1_CHRACTERISTICS_ID))) {
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_1_CHRACTERISTICS_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_2_CHRACTERISTICS_ID))) {
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_2_CHRACTERISTICS_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_3_CHRACTERISTICS_ID))) {
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_3_CHRACTERISTICS_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_4_CHRACTERISTICS_ID))) {
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_PATIENT_INFO_FIELD_4_CHRACTERISTICS_ID, value);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID))) {
                status = this.handleEpgStimulationLevelWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID))) {
                status = this.handleEpgStimulationLevelWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_USER_STIMULATION_LEVEL_CHARACTERISTIC_ID, value, false);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))) {
                status = this.handleEpgStimulationFeedbackWriteRequests(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID, value, true);
            }
            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID))) {
                status = this.handleEpgStimulationFeedbackWriteRequests(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STIMULATION_FEEDBACK_CHARACTERISTIC_ID, value, false);
            }

            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_REMOTE_PATIENT_INFO_TRANFER_CHARACTERISTICS_ID))) {
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_REMOTE_PATIENT_INFO_TRANFER_CHARACTERISTICS_ID, value);
            }

            else if(characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_WRITE__CHARACTERISTIC_ID))) {
                // The authentication result drives the bond. On success, an EPG not yet bonded
                // (NotBonded or BondingInProgress) is recorded through EPGBondedWithMapp, moving
                // it to BondedNormal. On failure, an EPGNeedsToRepair fault event is posted and
                // the bond flag cleared, returning to NotBonded. Example: after a central-info
                // write the state is BondingInProgress, so a successful write here completes
                // bonding.
                status = this.handleWriteRequests(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_WRITE__CHARACTERISTIC_ID, value);

                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    if (this.curEpgState != EpgState.BondedAppStarting && this.curEpgState != EpgState.BondedNormal)
                        EPGBondedWithMapp(device);
                }
                else
                {
                    EventBus.getDefault().post(new MessageEvent("MSG_FAULT_STATUS", LegStatusConsts.EPGNeedsToRepair));
                    EPGRemoveBondWithMapp(device);
                }
            }

            else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID))) {
                // This write is the acknowledgement the refresh retry timer waits for; cancelling
                // that timer stops the repeated disconnects.
                this.cancelRetryTimer();
                Log.d(TAG, "Central Done Processing Command : " + AppUtil.bytesToHex(value) + " for " + this.legPosition);
            }

            else if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_WITH_CONNECTION_PROCESSING__CHARACTERISTIC_ID))) {
                Log.d(TAG, "Central Done Connection Processing Write Request : " + this.legPosition);
                // May send the refresh and the one-time EPG time requests; see
                // handleConnectionProcessingCompleted.
                handleConnectionProcessingCompleted();
            }

            else
                status = BluetoothGatt.GATT_FAILURE;

        } catch (Exception ex) {
            Log.d(TAG, "onCharacteristicWriteRequest (Leg) : " + ex.toString());
            // An exception is reported as success, like every other outcome.
            status = BluetoothGatt.GATT_SUCCESS;
        }
        finally {

            // GATT_FAILURE is converted without logging; any other non-success value is logged
            // first and then converted.
            if(status ==  BluetoothGatt.GATT_FAILURE)
                status = BluetoothGatt.GATT_SUCCESS;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "(%@) WRITE RESPONSE %@ with status: " + status + ". But sending GATT_SUCCESS to EPG.");
                status = BluetoothGatt.GATT_SUCCESS;
            }

        }

        return status;
    }

    /**
     * Position-aware store: it sets mEpgPostion from legPosition and isUpper, then lets the
     * characteristic parse the bytes and return a GATT status. uuidInProgress is cleared because
     * this write answers a pending request. Returns GATT_FAILURE when the ID has no entry in the
     * map.
     */
    private int handleWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        BleCharacteristic bleCharacteristic = this.getBleCharacteristic(id);

        if (bleCharacteristic != null)
        {

            bleCharacteristic.mEpgPostion = this.getEpgPosition(isUpper);
            status = bleCharacteristic.updateData(data);

            bleCharacteristic.uuidInProgress = false;					//response received.
        }

        return status;
    }

    /**
     * Same as above but leaves mEpgPostion as it was; used for characteristics that are not tied
     * to one upper or lower node.
     */
    private int handleWriteRequests(String id, byte[] data) {
        int status = BluetoothGatt.GATT_FAILURE;

        BleCharacteristic bleCharacteristic = this.getBleCharacteristic(id) ;


        if (bleCharacteristic != null)
        {

            status = bleCharacteristic.updateData(data);

            bleCharacteristic.uuidInProgress = false;					//response received.
        }

        return status;
    }

    /**
     * After the data is stored, the parsed fwVersion_legacy decides haveRecvdAuthDevInfo. A
     * non-legacy value sets it true, so a later peripheral-info read uses app-level secure
     * connection; legacy firmware sets it false. A failed update leaves the flag unchanged.
     */
    private int handleAuthenticationDeviceIDWriteRequest(BluetoothDevice device, String id, byte[] data) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            AuthenticationDeviceInfo authDevInfo = (AuthenticationDeviceInfo)this.getBleCharacteristic(id);

            if (authDevInfo.fwVersion_legacy == false)
                haveRecvdAuthDevInfo = true;
            else
                haveRecvdAuthDevInfo = false;
        }

        return status;
    }

    /**
     * If the parsed time sets updateEPGTime, the matching upper or lower time notification is
     * queued back to the last device.
     */
    private int handleEPGTimeWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleEpgTime epgTime = (BleEpgTime)this.getBleCharacteristic(id);

            if (epgTime.updateEPGTime)
            {
                if (isUpper)
                    this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_UPPER_EPG_TIME__CHARACTERISTIC_NOTIFICATION_ID, true);
                else
                    this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_LOWER_EPG_TIME__CHARACTERISTIC_NOTIFICATION_ID, true);
            }
        }

        return status;
    }

    /**
     * Posts MSG_EPG_CONFIGURATION with the position that handleWriteRequests just set and the
     * model object itself.
     */
    private int handleEPGConfigurationWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleEpgConfiguration epgConfig = (BleEpgConfiguration)this.getBleCharacteristic(id);

            EventBus.getDefault().post(new MessageEvent("MSG_EPG_CONFIGURATION", epgConfig.mEpgPostion, epgConfig));
        }

        return status;
    }

    /**
     * Set from the latest leg-status write and read by handleStimLevelReadRequests; stays false
     * until a leg status arrives.
     */
    public boolean mPost_v_2_6_FW = false;

    /**
     * Marks this leg bonded: it persists BONDED_LEFT or BONDED_RIGHT, moves to BondedNormal and
     * clears bondingInProgress. It also stores the device address and whether the upper node is
     * central under this leg's keys, which isCentralUpper reads later. The central flag comes from
     * the central-device-info characteristic's nodePosition, so that entry must exist in the leg
     * map.
     */
    private void EPGBondedWithMapp(BluetoothDevice device) {

        String bondString = (this.legPosition == Enums.LegType.LEFT_LEG) ? "BONDED_LEFT" : "BONDED_RIGHT";
        TelverioPreferences.getInstance().putBooleanInPrefs(mContext.getApplicationContext(),bondString,true);

        this.curEpgState = EpgState.BondedNormal;
        this.bondingInProgress = false;

        //nodePosition 2 or 4 marks the upper node as central.
        boolean isCentral = false;
        BleCharacteristic characteristic = this.getBleCharacteristic(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID);
        CentralDeviceInfo centralDeviceData = (CentralDeviceInfo)characteristic;

        if (centralDeviceData.nodePosition == CentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_LEFT_LEG || centralDeviceData.nodePosition == CentralDeviceInfo.BNS_BT_CENTRAL_DATA__NODE_POSITION__ADULT_UPPER_RIGHT_LEG)
            isCentral = true;

        // Later device-less sends and timer tasks target this device.
        this.mLastCmdBluetoothDevice = device;

        //Store Mac ID. that EPG has bonded too.
        if (legPosition == Enums.LegType.RIGHT_LEG)
        {
            TelverioPreferences.getInstance().putStringInPrefs(mContext.getApplicationContext(), "MAC_ID_RIGHT", device.getAddress());
            TelverioPreferences.getInstance().putBooleanInPrefs(mContext.getApplicationContext(), "RIGHT_UPPER_IS_CENTRAL", isCentral);
        }
        else if (legPosition == Enums.LegType.LEFT_LEG)
        {
            TelverioPreferences.getInstance().putStringInPrefs(mContext.getApplicationContext(), "MAC_ID_LEFT", device.getAddress());
            TelverioPreferences.getInstance().putBooleanInPrefs(mContext.getApplicationContext(), "LEFT_UPPER_IS_CENTRAL", isCentral);
        }

    }

    /**
     * Clears only the bond flag and state; the stored MAC and central flags stay in preferences.
     */
    private void EPGRemoveBondWithMapp(BluetoothDevice device) {
        String bondString = (this.legPosition == Enums.LegType.LEFT_LEG) ? "BONDED_LEFT" : "BONDED_RIGHT";
        TelverioPreferences.getInstance().putBooleanInPrefs(mContext.getApplicationContext(), bondString, false);
        this.curEpgState = EpgState.NotBonded;
    }

    /**
     * Order matters: EPGBondedWithMapp sets BondedNormal and bondingInProgress false, then these
     * lines override both, leaving BondingInProgress and true until the authentication write calls
     * EPGBondedWithMapp again. The address and central flag are already stored at this point.
     */
    private int handleCentralDeviceInfoWriteRequests(BluetoothDevice device, String id, byte[] data) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            this.EPGBondedWithMapp(device);
            this.curEpgState = EpgState.BondingInProgress;
            this.bondingInProgress = true;
        }

        return status;
    }

    /**
     * On a successful store it recomputes the firmware flag, posts a fault event when faultID is
     * positive, and always posts MSG_LEG_STATUS.
     */
    private int handleEPGLegStatusWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleLegStatus epgLegStatus = (BleLegStatus)this.getBleCharacteristic(id);

            //post_v-2-6-FW tells us that the new firmware of >= 2.6.0
            //has a different operation of stimulation levels.
            this.mPost_v_2_6_FW = false;
            // Example: version 2.5 gives false, while 2.6 and 2.9 give true. Version 3.0 gives
            // true through appVersion1 > 2, and 1.9 gives false. The flag is reset to false first,
            // so each write recomputes it from scratch.
            if (epgLegStatus.appVersion1 >= 2)
            {
                if (epgLegStatus.appVersion2 >= 6 || epgLegStatus.appVersion1 > 2)
                    this.mPost_v_2_6_FW = true;
            }

            if (epgLegStatus.faultID > 0)
            {
                Log.d(TAG, "Alert Message ID from " + epgLegStatus.mEpgPostion + " : " + epgLegStatus.faultID);
                EventBus.getDefault().post(new MessageEvent("MSG_FAULT_STATUS", epgLegStatus.faultID));
            }

            EventBus.getDefault().post(new MessageEvent("MSG_LEG_STATUS", epgLegStatus.mEpgPostion , epgLegStatus));
        }

        return status;
    }

    /**
     * Foot sensor status covers the whole leg, so the event carries legPosition rather than an EPG
     * position.
     */
    private int handleFootSensorStatusWriteRequests(String id, byte[] data) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleFootSensorStatus footSensorStatus = (BleFootSensorStatus)this.getBleCharacteristic(id);

            EventBus.getDefault().post(new MessageEvent("MSG_FOOT_SENSOR_STATUS", this.legPosition, footSensorStatus));
        }

        return status;
    }

    //post event for gui to update steps tViews.
    private int handleDailyStepCountWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            // The event carries only the leg, not the count.
            EventBus.getDefault().post(new MessageEvent("MSG_TODAY_STEP_COUNT" , this.legPosition));
        }

        return status;
    }

    //each received index requests the next one.
    //if no response comes in 3 seconds, the next index is requested again.
    private int handleDailyLogChannelWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {

            BleEpgDailyLogData epgDailyLogData = (BleEpgDailyLogData)this.getBleCharacteristic(id);

            // The stimulation-mode fault event is posted whether or not the entry is valid.
            if (epgDailyLogData.inStimulationMode == true) {
                EventBus.getDefault().post(new MessageEvent("MSG_FAULT_STATUS", LegStatusConsts.EPGStimEnabledNoDailyLogData));
            }

            //only if data is valid.
            if (epgDailyLogData.isDataValid == true)
            {
                //if end of log msg recvd, cancel the retry timer.
                if (epgDailyLogData.endOfLog == true)
                {
                    if (mDailyLogRetryTimer != null)
                    {
                        mDailyLogRetryTimer.cancel();
                        mDailyLogRetryTimer = null;
                    }
                    EventBus.getDefault().post(new MessageEvent("MSG_DAILY_LOG_END_OF_LOG" , this.legPosition, epgDailyLogData));
                }
                else
                {
                    //if request for next day log, then restart daily log request timer
                    //and start a new timer.
                    //if no response incoming in 3 seconds, then re-request for index.
                    if (epgDailyLogData.requestForNextDay == true)
                    {
                        // Stored before the timers start because both tasks read this field, not
                        // this method's isUpper.
                        this.mLastIsUpper = isUpper;
                        this.mRequestNextDailyLogTimer = new Timer();
                        // The next-index request goes out 50 ms later on its own timer thread
                        // rather than from inside this callback.
                        this.mRequestNextDailyLogTimer.schedule(new RequestNextLogTask(), 50);

                        // Any pending retry is cancelled before a new one is armed, so only one
                        // 3000 ms one-shot retry waits for the next entry.
                        if (this.mDailyLogRetryTimer != null)
                        {
                            this.mDailyLogRetryTimer.cancel();
                            this.mDailyLogRetryTimer = null;
                        }

                        this.mDailyLogRetryTimer = new Timer();
                        this.mDailyLogRetryTimer.schedule(new DailyLogRetryTimerTask(), CMD_TIMEOUT);
                        epgDailyLogData.uuidInProgress = true;
                    }

                    // Posted for every valid entry that is not end-of-log, whether or not a next
                    // day was requested.
                    EventBus.getDefault().post(new MessageEvent("MSG_DAILY_LOG_INDEX" , this.legPosition, epgDailyLogData));


                }
            }
            else
            {
                // An invalid entry that asks for the next day restarts the download from the
                // starting index through sendStartDailyLogCommand.
                if (epgDailyLogData.requestForNextDay == true)
                    this.sendStartDailyLogCommand(isUpper);
            }

        }


        return status;
    }

    /**
     * Fires once, CMD_TIMEOUT after a next-day request, unless an end-of-log entry or another
     * next-day entry cancels or replaces it first. It re-sends the same next-log command as
     * RequestNextLogTask and does not rearm itself.
     */
    class DailyLogRetryTimerTask extends TimerTask {
        public void run() {
            Log.d(TAG, "Daily Log Retry");
            if (mLastIsUpper == true)
                NovusLegNetwork.this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_LOG_NEXT_COMMAND_ID, true);
            else
                NovusLegNetwork.this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_LOG_NEXT_COMMAND_ID, true);
        }
    }

    /**
     * Picks the upper or lower next-log command from mLastIsUpper and queues it for the last
     * device.
     */
    class RequestNextLogTask extends TimerTask {

        public void run() {
            Log.d(TAG, "Daily Log Requesting for Next Index");
            if (mLastIsUpper == true)
                NovusLegNetwork.this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_LOG_NEXT_COMMAND_ID, true);
            else
                NovusLegNetwork.this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_LOG_NEXT_COMMAND_ID, true);
        }
    }

    /**
     * Starts a daily-log download for one node: queues the starting-log-index notification and
     * then the request-for-logs command, both to the last device, and marks the daily-log
     * characteristic in progress. Writes to that characteristic then drive the rest of the
     * download. Always returns 0.
     */
    public int sendStartDailyLogCommand(boolean isUpper) {
        BleEpgDailyLogData epgDailyLogData = null;

        if (isUpper)
        {
            epgDailyLogData = (BleEpgDailyLogData)this.getBleCharacteristic(NovusDataServiceUUID.BNS_BT_UPPER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID);
            this.sendNotificationCommand(NovusDataServiceUUID.BNS_BT_UPPER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_NOTIFICATION_ID,  true);	//communicate daily log request to the node.

            this.sendNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_LOGS__COMMAND_ID, true);			//communicate start of daily log to the node.
        }
        else
        {
            epgDailyLogData = (BleEpgDailyLogData)this.getBleCharacteristic(NovusDataServiceUUID.BNS_BT_LOWER_EPG_DAILY_LOG_CHANNEL__CHARACTERISTIC_ID);
            this.sendNotificationCommand(NovusDataServiceUUID.BNS_BT_LOWER_EPG_STARTING_LOG_INDEX__CHARACTERISTIC_NOTIFICATION_ID,  true);	//communicate daily log request to the node.

            this.sendNotificationCommand(NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_LOGS__COMMAND_ID, true);			//communicate start of daily log to the node.
        }

        if (epgDailyLogData != null)
            epgDailyLogData.uuidInProgress = true;

        return 0;
    }

    /**
     * Gait and training amplitude writes only update the model; no event is posted.
     */
    private int handleEPGChannelAmplitudeGaitModeWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        return status;
    }

    private int handleEPGChannelAmplitudeTrainingModeWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        return status;
    }

    /**
     * Posts MSG_STIMULATION_TIMING with the updated model once the store succeeds.
     */
    private int handleEPGStimulationTimingWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleEpgStimulationTiming epgStimTiming = (BleEpgStimulationTiming)this.getBleCharacteristic(id);

            EventBus.getDefault().post(new MessageEvent("MSG_STIMULATION_TIMING", epgStimTiming.mEpgPostion , epgStimTiming));
        }

        return status;
    }

    /**
     * A lower node's training-settings write ends connection setup for this leg: the state becomes
     * BondedNormal, the connection timer is cancelled, startAdvertising is called with false, and
     * MSG_CONNECT_COMPLTED is posted. Upper-node writes only update the model.
     */
    private int handleEPGTrainingSettingsWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            //if this is a lower node, confirm connection completion to gui.
            if (isUpper == false)
            {
                this.curEpgState = EpgState.BondedNormal;

                this.cancelConnectionTimer();

                mNovusBluetoothManager.startAdvertising(false);

                EventBus.getDefault().post(new MessageEvent("MSG_CONNECT_COMPLTED" , this.legPosition));

                Log.d(TAG, "Sending Connect Process Completed MSG for : " + this.legPosition);

            }
        }

        return status;
    }

    /**
     * Posts MSG_STIMULATION_LEVEL with the model's position after a successful store.
     */
    private int handleEpgStimulationLevelWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleEpgStimulationLevel stimulationLevel = (BleEpgStimulationLevel) this.getBleCharacteristic(id);

            EventBus.getDefault().post(new MessageEvent("MSG_STIMULATION_LEVEL", stimulationLevel.mEpgPostion, stimulationLevel));
        }

        return status;
    }

    /**
     * Posts MSG_VIBRATION_FEEDBACK for a stimulation-feedback write after a successful store.
     */
    private int handleEpgStimulationFeedbackWriteRequests(String id, byte[] data, boolean isUpper) {
        int status = BluetoothGatt.GATT_FAILURE;

        status = this.handleWriteRequests(id, data, isUpper);

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BleEpgStimulationFeedback stimulationFeedback = (BleEpgStimulationFeedback) this.getBleCharacteristic(id);
            EventBus.getDefault().
                    post(new MessageEvent("MSG_VIBRATION_FEEDBACK", stimulationFeedback.mEpgPostion, stimulationFeedback));
        }

        return status;
    }

    /**
     * Runs when the central writes done-with-connection-processing. It persists the bond flag,
     * marks completion and sends the refresh if the subscribe was also seen. Then, once per
     * initLegNetwork, it queues a time request to each EPG whose model has isEpgAvail set. Any leg
     * other than RIGHT_LEG uses the left positions.
     */
    private void handleConnectionProcessingCompleted() {
        String bondString = (this.legPosition == Enums.LegType.LEFT_LEG) ? "BONDED_LEFT" : "BONDED_RIGHT";

        BNSBodyData bodyData = BNSBodyData.getSingleton();

        // Persisted here whether or not EPGBondedWithMapp ran during this connection.
        TelverioPreferences.getInstance().putBooleanInPrefs(mContext.getApplicationContext(), bondString, true);

        this.connectionProcessingCompletedReceived = true;

        this.ConnectionProcessingCompletedSendRefreshIfNeeded();

        if (this.mUpdateEpgTime == true)
        {
            BNSEpgData upperEpgData = null;
            BNSEpgData lowerEpgData = null;

            if (this.legPosition == Enums.LegType.RIGHT_LEG)
            {
                upperEpgData = bodyData.getEpgData(Enums.EpgPositionType.UpperRight);
                lowerEpgData = bodyData.getEpgData(Enums.EpgPositionType.LowerRight);
            }
            else
            {
                upperEpgData = bodyData.getEpgData(Enums.EpgPositionType.UpperLeft);
                lowerEpgData = bodyData.getEpgData(Enums.EpgPositionType.LowerLeft);
            }

            if (upperEpgData.isEpgAvail == true)
            {
                Log.d(TAG, "Request Upper EPG Time Notification Command for " + this.legPosition);

                //Request for EPG Sync times from the EPG

                this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_FOR_UPPER_EPG_TIME__COMMAND_ID, true);
            }
            if (lowerEpgData.isEpgAvail == true)
            {
                Log.d(TAG, "Request Lower EPG Time Notification Command for " + this.legPosition);

                //Request for EPG Sync times from the EPG

                this.sendNotificationCommand(mLastCmdBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_FOR_LOWER_EPG_TIME__COMMAND_ID, true);
            }

            // Cleared whether or not any request was sent, so later reconnections skip this block.
            this.mUpdateEpgTime = false;
        }
    }

    /**
     * Returns this leg's characteristic map, keyed by ID string, from the shared BNSBodyData, so
     * the handlers read and update the same model objects as other code; null when legPosition is
     * neither leg.
     */
    public HashMap<String, BleCharacteristic> getBleLegData() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();

        HashMap<String, BleCharacteristic> legData = null;

        if (this.legPosition == Enums.LegType.LEFT_LEG) {

            legData = bodyData.leftLegData.uuidLegData;

        } else if (this.legPosition == Enums.LegType.RIGHT_LEG) {

            legData = bodyData.rightLegData.uuidLegData;
        }

        return legData;
    }

    /**
     * Returns null when the ID has no entry; callers cast the result to the concrete type expected
     * for that ID.
     */
    public BleCharacteristic getBleCharacteristic(String id )
    {
        HashMap<String, BleCharacteristic> legData = this.getBleLegData();

        return legData.get(id);
    }

    /**
     * Example: RIGHT_LEG with isUpper true gives UpperRight, and LEFT_LEG with false gives
     * LowerLeft. Any other leg value keeps the LowerLeft default.
     */
    public Enums.EpgPositionType getEpgPosition(boolean isUpper) {
        Enums.EpgPositionType epgPosition = Enums.EpgPositionType.LowerLeft; //setting default position

        if(this.legPosition == Enums.LegType.RIGHT_LEG) {
            if(isUpper)
                epgPosition = Enums.EpgPositionType.UpperRight;
            else
                epgPosition = Enums.EpgPositionType.LowerRight;
        } else if(this.legPosition == Enums.LegType.LEFT_LEG) {
            if(isUpper)
                epgPosition = Enums.EpgPositionType.UpperLeft;
            else
                epgPosition = Enums.EpgPositionType.LowerLeft;
        }

        return epgPosition;
    }

    /**
     * Reads the flag EPGBondedWithMapp stored for this leg; false for a leg that is neither left
     * nor right.
     */
    public boolean isCentralUpper()
    {
        boolean isCentralUpper = false;

        if (this.legPosition == Enums.LegType.RIGHT_LEG)
        {
            isCentralUpper = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "RIGHT_UPPER_IS_CENTRAL");
        }
        else if (this.legPosition == Enums.LegType.LEFT_LEG)
        {
            isCentralUpper = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "LEFT_UPPER_IS_CENTRAL");
        }

        return isCentralUpper;
    }

    /**
     * Drops the current link using the stored device and server; does nothing if either is null,
     * and touches no timers or state.
     */
    public void disconnect()
    {
        if (this.mLastCmdBluetoothDevice != null && this.mLastBluetoothGattServer != null)
        {
            this.mLastBluetoothGattServer.cancelConnection(this.mLastCmdBluetoothDevice);
        }
    }
}
