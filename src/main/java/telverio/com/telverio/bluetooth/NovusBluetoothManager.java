/*
 * Runs the phone as one BLE peripheral that hosts a GATT server for two leg devices, advertises as
 * one leg at a time, and hands each leg's GATT traffic to its own leg network object. Startup goes
 * initBLE, then a short timer calls initBluetooth, which builds both leg networks and adds
 * services one at a time through addServices and addNextService. Advertising begins only after the
 * last service step. The leg to advertise comes from the bonding flags in preferences and the live
 * connection status, and a timer alternates legs while both are waiting. Connection callbacks
 * reject a leg that was not the one advertised, record the device, and re-advertise for the other
 * leg. Outgoing notifications pass through a FIFO queue whose head waits for a done-processing
 * write or a timeout before the next one is sent.
 */
package telverio.com.telverio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.constants.uuiddata.NovusDeviceIDServiceUUID;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.SDKUtil;
import telverio.com.telverio.utill.SetupUtil;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Manages Bluetooth communications with the left and right leg devices
 */

public class NovusBluetoothManager extends Binder implements IL300Go {
    final int CMD_DELAY = 250;

    /**
     * Per-leg network objects, null until initBluetooth runs and set back to null by
     * resetBluetoothManager. The connection and selection checks below treat a null leg as not
     * connected.
     */
    protected NovusLegNetwork mLeftLeg = null;
    protected NovusLegNetwork mRightLeg = null;

    /**
     * Adapter taken from the manager in the constructor and used for enable checks and
     * bonded-device lists. The advertising paths instead fetch
     * BluetoothAdapter.getDefaultAdapter() each time.
     */
    protected BluetoothAdapter mBluetoothAdapter = null;
    protected BluetoothManager mBluetoothManager = null;
    protected Context mContext;

    /**
     * The single GATT server shared by both legs. Service additions, read and write responses,
     * queued notifications and disconnect commands all go through whichever instance initBluetooth
     * opened last.
     */
    protected BluetoothGattServer mGattServer;
    /**
     * Last known device for each leg. It is set on connection, by getLegType(device,
     * characteristic) on any resolved read or write, or by setBondedDevice, and cleared on
     * disconnect. Notifications and disconnect commands without an explicit device are addressed
     * to these.
     */
    protected BluetoothDevice mBluetoothDeviceLeft = null;
    protected BluetoothDevice mBluetoothDeviceRight = null;

    /**
     * Addresses paired with the devices above. A disconnect sets them to an empty string, while
     * setBondedDevice(null) sets them to null.
     */
    protected String mMacAddressLeft = null;
    protected String mMacAddressRight = null;

    protected BluetoothLeAdvertiser mAdvertiser;
    /**
     * Handlers bound to the thread that built the singleton. Connection processing, delayed
     * re-advertising and delayed disconnects are posted here so they run on that thread, not on
     * the Binder or Timer thread that triggered them.
     */
    protected Handler mHandler = new Handler();
    protected Handler mAdvertiseHandler = new Handler();

    /**
     * Stored by setCallbackHandler and cleared by removeCallbackHandler, both under the instance
     * lock.
     */
    private Handler mCbHandler;
    private Handler mDisconnectHandler = new Handler();
    /**
     * FIFO of outgoing notification commands. The head is the command in flight: it stays queued
     * until it is acknowledged, times out, or is sent without needing a response.
     */
    private Queue<BLECommand> cmdQueue = new LinkedList<BLECommand>();

    /**
     * Non-null while the head command waits for acknowledgement. cancelQueueCommandTimer resets it
     * to null; a timeout leaves it set.
     */
    private Timer mCommandTimer = null;
    /**
     * Milliseconds the head command may wait for a done-processing write before CommandTimerTask
     * drops it and sends the next one.
     */
    final int COMMAND_TIMEOUT = 3000;

    /**
     * Started by advertiseBleData when both legs are waiting. After LEG_SWITCH_TIMEOUT (5000 ms)
     * LegSwitchTimerTask re-runs leg selection, which flips advertising to the other leg.
     */
    private Timer mLegSwitchTimer = null;
    final int LEG_SWITCH_TIMEOUT = 5000;

    /**
     * Defers initBluetooth by STARTUP_DELAY (100 ms) after initBLE has asked for Bluetooth to be
     * enabled.
     */
    protected Timer mInitTimer = null;
    final int STARTUP_DELAY = 100;

    /**
     * After a stop request, StopAndStartTimerTask waits STOP_ADVERTISING_DELAY (100 ms) before
     * clearing mIsAdvertising and starting any pending leg.
     */
    private Timer mStopAndStartAdvertiseTimer = null;
    final int STOP_ADVERTISING_DELAY = 100;

    private static final String TAG = "BLE:";

    /**
     * Becomes true at the first advertise or once the last service step has run. A connection that
     * arrives while it is false is recorded as too early and disconnected later.
     */
    protected boolean mBluetoothInitCompleted = false;
    /**
     * Leg of the most recent accepted connection. Any disconnect resets it to NA, and
     * sendDisconnectCommand falls back to it when given NA.
     */
    private Enums.LegType mConnectedLeg = Enums.LegType.NA;
    /**
     * Leg currently advertised. It is set as soon as the start request is issued, before the
     * advertise callback confirms it, and it decides which connections count as wrong.
     */
    private Enums.LegType mAdvertiseLeg = Enums.LegType.NA;
    /**
     * Leg this manager asked to disconnect, so that its disconnect callback is taken as
     * intentional and the leg cleanup is skipped.
     */
    private Enums.LegType mSwitchDisconnectLeg = Enums.LegType.NA;
    /**
     * A start request deferred until a stop finishes. StopAndStartTimerTask consumes it and resets
     * both fields.
     */
    private boolean mAdvertisePending = false;
    private Enums.LegType mAdvertisePendingLeg = Enums.LegType.NA;
    /**
     * True while advertising was started from the UI; it selects the GUI rules, which ignore the
     * bonding flags. It is cleared by the done-with-connection write, by stopAdvertisingFromGUI,
     * or when the GUI start finds nothing to advertise.
     */
    protected boolean mAdvertisingFromGUI = false;

    /**
     * Devices that connected before init completed. The final service step sends each one a
     * disconnect command and then clears these fields, while the Detected flags stay set.
     */
    protected boolean mTooEarlyConnection = false;
    protected BluetoothDevice mTooEarlyLeftDevice = null;
    protected BluetoothDevice mTooEarlyRightDevice = null;
    protected boolean mTooEarlyLeftDetected = false;
    protected boolean mTooEarlyRightDetected = false;

    /**
     * Lazily created singleton. The no-argument getInstance returns null until the two-argument
     * form has run once.
     */
    private static NovusBluetoothManager anInstance;

    /**
     * Only the first call builds the instance; later calls ignore their arguments and return that
     * same object.
     */
    public static NovusBluetoothManager getInstance(BluetoothManager bluetoothManager, Context context) {
        if (anInstance == null) {
            anInstance = new NovusBluetoothManager(bluetoothManager, context);
        }

        return anInstance;
    }

    public static NovusBluetoothManager getInstance() {
        return anInstance;
    }

    /**
     * Marks which service addition is in progress so that addNextService knows the next step; NA
     * means no chain is running.
     */
    protected Enums.BleServiceType mCurService = Enums.BleServiceType.NA;

    /**
     * Protected so that instances come through getInstance. The Handlers above are created here,
     * on the calling thread.
     */
    protected NovusBluetoothManager(BluetoothManager bluetoothManager, Context context) {
        mBluetoothManager = bluetoothManager;
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mAdvertisingFromGUI = false;
        mContext = context;
    }

    /**
     * Resets all state first so that a re-init starts with no leg networks, an empty queue and
     * servicesAdded false. It then asks for Bluetooth to be enabled and defers the real setup to a
     * Timer thread. The server opened here is closed right away, with any exception swallowed;
     * initBluetooth opens the one that stays in use.
     */
    @Override
    public void initBLE() {
        resetBluetoothManager();

        mGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallback);

        Log.d(TAG, "Turning ON the Bluetooth...");
        // setBluetooth only requests the state change, which is why the rest of the setup waits
        // for the timer below.
        setBluetooth(true);

        try {
            mGattServer.close();
        } catch (Exception e) {
        }

        // InitStartupTimerTask calls initBluetooth on the Timer's own thread 100 ms later, not on
        // the caller's thread.
        mInitTimer = new Timer();
        mInitTimer.schedule(new InitStartupTimerTask(), STARTUP_DELAY);
    }

    /**
     * Puts every connection, advertising and too-early field back to its idle value. The MAC
     * address fields and mCurService are not touched here.
     */
    protected void resetBluetoothManager() {
        servicesAdded = false;
        mLeftLeg = null;
        mRightLeg = null;
        mBluetoothDeviceLeft = null;
        mBluetoothDeviceRight = null;
        mConnectedLeg = Enums.LegType.NA;
        mAdvertiseLeg = Enums.LegType.NA;
        mSwitchDisconnectLeg = Enums.LegType.NA;
        mAdvertisePending = false;
        mAdvertisePendingLeg = Enums.LegType.NA;
        mAdvertisingFromGUI = false;
        mBluetoothInitCompleted = false;
        mStopAndStartAdvertiseTimer = null;
        mTooEarlyConnection = false;
        mTooEarlyLeftDevice = null;
        mTooEarlyRightDevice = null;
        mTooEarlyLeftDetected = false;
        mTooEarlyRightDetected = false;

        // A fresh queue drops any queued commands. A CommandTimerTask that is already scheduled
        // can still fire and will find this empty queue.
        cmdQueue = new LinkedList<>();
    }

    /**
     * Order matters here: both leg networks must exist before addServices, which skips any null
     * leg, and the server must be open before the legs add their services to it.
     */
    public void initBluetooth() {

        // Setup the necessary code to start the advertising process.
        mGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallback);

        mLeftLeg = new NovusLegNetwork(Enums.LegType.LEFT_LEG, mContext, this);
        mLeftLeg.initLegNetwork(mBluetoothManager);

        mRightLeg = new NovusLegNetwork(Enums.LegType.RIGHT_LEG, mContext, this);
        mRightLeg.initLegNetwork(mBluetoothManager);

        addServices();
    }

    /**
     * Only logs the addresses of GATT-connected devices. It is called at the start of every
     * connection-state change, and any failure is logged and ignored.
     */
    public void getConnectedDevices() {
        try {
            List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    try {
                        Log.d(TAG, "*** Device already connected. " + device.getAddress());
                    } catch (Exception ee) {

                    }

                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to get list of connected devices : " + e.toString());
        }

    }

    /**
     * True once advertising has started or the service chain has finished. While it is false,
     * incoming connections are treated as too early.
     */
    public boolean isBluetoothInitCompleted() {
        return mBluetoothInitCompleted;
    }

    @Override
    public synchronized void setCallbackHandler(final Handler aCbHandler) {
        mCbHandler = aCbHandler;
    }

    @Override
    public synchronized void removeCallbackHandler() {
        mCbHandler = null;
    }


    /**
     * Set true only by a successful advertise callback, or by the left callback's already-started
     * failure. The stop paths clear it either immediately (no-argument stopAdvertising) or 100 ms
     * later via StopAndStartTimerTask.
     */
    protected boolean mIsAdvertising = false;

    /**
     * Runs on a Timer thread 100 ms after a stop. mIsAdvertising is cleared here rather than at
     * the stop, so start calls made during that window still see advertising on and are recorded
     * as pending instead of starting at once.
     */
    class StopAndStartTimerTask extends TimerTask {
        @Override
        public void run() {
            mIsAdvertising = false;

            if (mAdvertisePending) {
                advertiseBleData(mAdvertisePendingLeg);
                mAdvertisePending = false;
                mAdvertisePendingLeg = Enums.LegType.NA;
            }
        }
    }

    /**
     * Start advertising BLE data for the selected leg
     */
    @Override
    public synchronized void startAdvertising(Enums.LegType advertiseLeg) {
        // Starts the given leg with no bonding or connection check; the disconnect handler uses it
        // to force a retry for a leg that was bonding. When already advertising, the stop runs
        // before the pending flag is set, so the stop step does not preset the name;
        // advertiseBleData sets it when the pending start runs.
        if (mIsAdvertising) {
            stopAdvertising(false);
            mAdvertisePending = true;
            mAdvertisePendingLeg = advertiseLeg;
        } else {
            mAdvertisePending = false;
            advertiseBleData(advertiseLeg);
        }
    }

    /**
     * Chooses the leg with shouldAdvertiseSwitch. Here the pending fields are set before the stop,
     * so stopAndStartAdverisingTimer presets the adapter name for the new leg. restartService
     * forces the stop call even when mIsAdvertising is false. When no leg qualifies, advertising
     * stops and mAdvertiseLeg becomes NA.
     */
    public synchronized void startAdvertising(boolean restartService) {
        Enums.LegType advertiseLeg = shouldAdvertiseSwitch();

        if (advertiseLeg != Enums.LegType.NA) {
            if (mIsAdvertising) {
                mAdvertisePending = true;
                mAdvertisePendingLeg = advertiseLeg;
                stopAdvertising(restartService);
            } else {
                mAdvertisePending = false;
                advertiseBleData(advertiseLeg);
            }
        } else {
            if (mIsAdvertising) {
                mAdvertisePending = false;
                stopAdvertising(restartService);
            }

            mAdvertiseLeg = Enums.LegType.NA;
        }
    }

    /**
     * Same flow as startAdvertising(boolean), but the leg comes from shouldAdvertiseSwitchGUI,
     * which ignores bonding. The GUI flag is set before advertiseBleData so that the GUI
     * switch-timer rule applies. When nothing qualifies, the flag is cleared only if advertising
     * was on.
     */
    @Override
    public synchronized void startAdvertisingFromGUI() {
        Enums.LegType advertiseLeg = shouldAdvertiseSwitchGUI();

        if (advertiseLeg != Enums.LegType.NA) {
            mAdvertisingFromGUI = true;

            if (mIsAdvertising) {
                stopAdvertising(true);
                mAdvertisePending = true;
                mAdvertisePendingLeg = advertiseLeg;
            } else {
                mAdvertisePending = false;
                advertiseBleData(advertiseLeg);
            }
        } else {
            if (mIsAdvertising) {
                mAdvertisePending = false;
                stopAdvertising();
                mAdvertisingFromGUI = false;
            }

            mAdvertiseLeg = Enums.LegType.NA;
        }
    }

    @Override
    public synchronized void stopAdvertisingFromGUI() {
        // The GUI flag is cleared first so that later timer-driven switches use the bonding-based
        // rules.
        mAdvertisingFromGUI = false;
        stopAdvertising();
    }

    @Override
    public synchronized void stopAdvertising(boolean restartService) {
        try {
            if (mIsAdvertising || restartService) {
                mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
                Log.d(TAG, "Stop Adverising " + mAdvertiseLeg);

                if (mAdvertiseLeg == Enums.LegType.LEFT_LEG) {
                    mAdvertiser.stopAdvertising(mAdvLeftCallback);
                } else if (mAdvertiseLeg == Enums.LegType.RIGHT_LEG) {
                    mAdvertiser.stopAdvertising(mAdvRightCallback);
                }

                stopAndStartAdverisingTimer();
            }
        } catch (Exception e) {
        }
    }

    public synchronized void stopAdvertising(Enums.LegType stopAdvertiseLeg) {
        // Stops the leg recorded in mAdvertiseLeg, and only when advertising, then uses the same
        // 100 ms restart task.
        if (mIsAdvertising) {
            mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();

            if (mAdvertiseLeg == Enums.LegType.LEFT_LEG) {
                mAdvertiser.stopAdvertising(mAdvLeftCallback);
            } else if (mAdvertiseLeg == Enums.LegType.RIGHT_LEG) {
                mAdvertiser.stopAdvertising(mAdvRightCallback);
            }

            stopAndStartAdverisingTimer();
        }
    }

    public void stopAdvertising() {
        // Immediate stop of both callbacks, with the flag and leg cleared at once. No restart task
        // is scheduled, so a pending start is not consumed here.
        mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        mAdvertiser.stopAdvertising(mAdvLeftCallback);
        mAdvertiser.stopAdvertising(mAdvRightCallback);
        mAdvertiseLeg = Enums.LegType.NA;
        mIsAdvertising = false;
    }

    /**
     * Presets the adapter name for the pending leg during the gap between stop and start. Each
     * call schedules a new Timer without cancelling an earlier one.
     */
    public void stopAndStartAdverisingTimer() {
        if (mAdvertisePending) {
            setAdvertiseName(mAdvertisePendingLeg);
        }

        mStopAndStartAdvertiseTimer = new Timer();
        mStopAndStartAdvertiseTimer.schedule(new StopAndStartTimerTask(), STOP_ADVERTISING_DELAY);
    }

    @Override
    public boolean isAdvertising() {
        return mIsAdvertising;
    }

    @Override
    public Enums.LegType shouldAdvertise() {
        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean leftLegConnected = false;
        boolean rightLegConnected = false;

        if (mLeftLeg != null) {
            leftLegConnected = mLeftLeg.getConnectedStatus();
        }

        if (mRightLeg != null) {
            rightLegConnected = mRightLeg.getConnectedStatus();
        }

        if (bondedLeft && !leftLegConnected)
        {
            return Enums.LegType.LEFT_LEG;
        }

        if (bondedRight && !rightLegConnected)
        {
            return Enums.LegType.RIGHT_LEG;
        }

        return Enums.LegType.NA;
    }

    /**
     * Alternates between legs without checking the bonding flags. Example: mAdvertiseLeg is
     * LEFT_LEG and neither leg is connected, so RIGHT_LEG is returned; on the next call with
     * RIGHT_LEG advertised, LEFT_LEG is returned. If only one leg is disconnected, that leg is
     * returned whatever is being advertised.
     */
    public Enums.LegType shouldAdvertiseSwitchGUI() {
        boolean leftLegConnected = false;
        boolean rightLegConnected = false;

        if (mLeftLeg != null) {
            leftLegConnected = mLeftLeg.getConnectedStatus();
        }

        if (mRightLeg != null) {
            rightLegConnected = mRightLeg.getConnectedStatus();
        }

        if (mAdvertiseLeg == Enums.LegType.NA || mAdvertiseLeg == Enums.LegType.RIGHT_LEG) {
            if (!leftLegConnected) {
                return Enums.LegType.LEFT_LEG;
            } else if (!rightLegConnected) {
                return Enums.LegType.RIGHT_LEG;
            }
        } else if (mAdvertiseLeg == Enums.LegType.LEFT_LEG) {
            if (!rightLegConnected) {
                return Enums.LegType.RIGHT_LEG;
            } else if (!leftLegConnected) {
                return Enums.LegType.LEFT_LEG;
            }
        }

        return Enums.LegType.NA;
    }

    /**
     * True only when the requested leg is bonded in preferences and its leg network does not
     * report it as connected; NA always gives false.
     */
    public boolean shouldAdvertise(Enums.LegType advertiseLeg) {
        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean leftLegConnected = false;
        boolean rightLegConnected = false;

        if (mLeftLeg != null) {
            leftLegConnected = mLeftLeg.getConnectedStatus();
        }

        if (mRightLeg != null) {
            rightLegConnected = mRightLeg.getConnectedStatus();
        }

        if ((advertiseLeg == Enums.LegType.LEFT_LEG) && bondedLeft && !leftLegConnected)
            return true;
        else if ((advertiseLeg == Enums.LegType.RIGHT_LEG) && bondedRight && !rightLegConnected)
            return true;

        return false;
    }

    /**
     * Alternating selection limited to legs that are bonded and not connected; it is the default
     * chooser behind startAdvertising(boolean). Example: both bonded, neither connected,
     * mAdvertiseLeg LEFT_LEG, so it returns RIGHT_LEG. With only the left eligible it returns
     * LEFT_LEG regardless of the current leg, and with none eligible it returns NA.
     */
    public Enums.LegType shouldAdvertiseSwitch() {
        boolean eligibleBondedLeft = false;
        boolean eligibleBondedRight = false;
        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean leftLegConnected = false;
        boolean rightLegConnected = false;

        if (mLeftLeg != null) {
            leftLegConnected = mLeftLeg.getConnectedStatus();
        }

        if (mRightLeg != null) {
            rightLegConnected = mRightLeg.getConnectedStatus();
        }

        if (bondedLeft && !leftLegConnected) {
            eligibleBondedLeft = true;
        }

        if (bondedRight && !rightLegConnected) {
            eligibleBondedRight = true;
        }

        if (mAdvertiseLeg == Enums.LegType.NA || mAdvertiseLeg == Enums.LegType.RIGHT_LEG) {
            if (eligibleBondedLeft) {
                return Enums.LegType.LEFT_LEG;
            } else if (eligibleBondedRight) {
                return Enums.LegType.RIGHT_LEG;
            }
        } else if (mAdvertiseLeg == Enums.LegType.LEFT_LEG) {
            if (eligibleBondedRight) {
                return Enums.LegType.RIGHT_LEG;
            } else if (eligibleBondedLeft) {
                return Enums.LegType.LEFT_LEG;
            }
        }

        return Enums.LegType.NA;
    }

    /**
     * The switch timer is needed only when both legs are bonded and both are disconnected, since
     * only then is there another leg to alternate to.
     */
    public boolean shouldStartSwitchTimer() {
        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean leftLegConnected = false;
        boolean rightLegConnected = false;

        if (mLeftLeg != null) {
            leftLegConnected = mLeftLeg.getConnectedStatus();
        }

        if (mRightLeg != null) {
            rightLegConnected = mRightLeg.getConnectedStatus();
        }

        if ((bondedLeft && !leftLegConnected) && (bondedRight && !rightLegConnected)) {
            return true;
        }

        return false;
    }

    /**
     * Both clauses reduce to neither leg being connected, which is the case where the GUI rules
     * have two legs to alternate between.
     */
    public boolean shouldStartSwitchTimerGUI() {
        boolean leftLegConnected = false;
        boolean rightLegConnected = false;

        if (mLeftLeg != null) {
            leftLegConnected = mLeftLeg.getConnectedStatus();
        }

        if (mRightLeg != null) {
            rightLegConnected = mRightLeg.getConnectedStatus();
        }

        if ((!leftLegConnected && !leftLegConnected) ||
                (!leftLegConnected && !rightLegConnected)) {
            return true;
        }

        return false;
    }

    /**
     * The adapter name is what goes out in the advertisement, because getAdvertiseData includes
     * the device name. NA leaves it as an empty string.
     */
    public void setAdvertiseName(Enums.LegType advertiseLeg) {
        String advName = "";

        if (advertiseLeg == Enums.LegType.LEFT_LEG) {
            advName = "LDroid";
        } else if (advertiseLeg == Enums.LegType.RIGHT_LEG) {
            advName = "RDroid";
        }

        BluetoothAdapter.getDefaultAdapter().setName(advName);
    }

    /**
     * Advertising callback for the left leg
     */
    public AdvertiseCallback mAdvLeftCallback = new AdvertiseCallback() {
        // Left-leg advertise callback. Any failure except already-started retries after 1 s
        // through startAdvertising(true), which re-runs leg selection rather than retrying the
        // same leg. Already-started is taken to mean advertising is on.
        @Override
        public synchronized void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e("BLE", "Advertising failed: " + errorCode);
            String errStr;
            switch (errorCode) {
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    errStr = "Not Advertising.  Advertisement is larger than 31 bytes";
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    errStr = "Not Advertising. Too many advertisers.";
                    break;
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    errStr = "App was already advertising";
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    errStr = "Not Advertising.  Internal error occurred.";
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    errStr = "Not Advertising.  Advertising not supported.";
                    break;
                default: {
                    errStr = "Not Advertising";
                }
            }
            Log.d("BLE", errStr);

            //Restart advertising eventually
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED) {
                mAdvertiseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAdvertising(true);
                    }
                }, 1000);
            } else {
                mIsAdvertising = true;
            }
        }

        @Override
        public synchronized void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

            Log.d(TAG, "Advertising Successful settingsInEffect : " + settingsInEffect.toString());
            Log.d(TAG, "Advertising Successful Name : " + BluetoothAdapter.getDefaultAdapter().getName());
            mIsAdvertising = true;
        }
    };

    /**
     * Advertising callback for the right leg
     */
    public AdvertiseCallback mAdvRightCallback = new AdvertiseCallback() {
        // Right-leg advertise callback with the same retry rule as the left one. On the
        // already-started failure it only logs and leaves mIsAdvertising unchanged.
        @Override
        public synchronized void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e("BLE", "Advertising failed: " + errorCode);
            String errStr;
            switch (errorCode) {
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    errStr = "Not Advertising.  Advertisement is larger than 31 bytes";
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    errStr = "Not Advertising. Too many advertisers.";
                    break;
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    errStr = "App was already advertising";
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    errStr = "Not Advertising.  Internal error occurred.";
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    errStr = "Not Advertising.  Advertising not supported.";
                    break;
                default: {
                    errStr = "Not Advertising";
                }
            }
            Log.d("BLE", errStr);

            //Restart advertising eventually
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED) {
                mAdvertiseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAdvertising(true);
                    }
                }, 1000);
            }
        }

        @Override
        public synchronized void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(TAG, "Advertising Successful settingsInEffect : " + settingsInEffect.toString());
            Log.d(TAG, "Advertising Successful Name : " + BluetoothAdapter.getDefaultAdapter().getName());
            mIsAdvertising = true;
        }
    };

    /**
     * Advertise the data
     */
    private synchronized void advertiseBleData(Enums.LegType advertiseLeg) {
        // Builds connectable, balanced, high-power settings with timeout 0, so advertising runs
        // until stopped. The name is set before the data is built so that the included device name
        // matches the leg. A null data object, which happens for NA, starts nothing but still
        // leaves the name changed.
        mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).setTimeout(0).build();
        setAdvertiseName(advertiseLeg);
        AdvertiseData advertiseData = getAdvertiseData(advertiseLeg);

        if (advertiseData != null) {
            // Any earlier switch timer is cancelled, and a new one is started only when the
            // applicable rule says the other leg is waiting, so exactly one switch timer is ever
            // pending.
            cancelLegSwitchTimer();

            boolean startLegSwitchTimer = false;

            if (mAdvertisingFromGUI && shouldStartSwitchTimerGUI()) {
                startLegSwitchTimer = true;
            } else if (shouldStartSwitchTimer()) {
                startLegSwitchTimer = true;
            }

            if (startLegSwitchTimer) {
                mLegSwitchTimer = new Timer();
                mLegSwitchTimer.schedule(new LegSwitchTimerTask(), LEG_SWITCH_TIMEOUT);
            }

            // Every leg other than LEFT_LEG uses the right callback, but NA never gets here
            // because its data is null.
            if (advertiseLeg == Enums.LegType.LEFT_LEG) {
                mAdvertiser.startAdvertising(settings, advertiseData, mAdvLeftCallback);
            } else {
                mAdvertiser.startAdvertising(settings, advertiseData, mAdvRightCallback);
            }

            if (!mBluetoothInitCompleted) {
                mBluetoothInitCompleted = true;
            }

            // Recorded before the start callback reports success, so a connection arriving early
            // is already checked against this leg.
            mAdvertiseLeg = advertiseLeg;

            Log.d(TAG, "Started Advertising " + advertiseLeg);
        }
    }

    /**
     * The advertisement carries one fixed service UUID per leg plus the device name; NA yields
     * null, which advertiseBleData treats as nothing to advertise.
     */
    public AdvertiseData getAdvertiseData(Enums.LegType advertiseLeg) {
        ParcelUuid advertiseService = null;

        if (advertiseLeg == Enums.LegType.LEFT_LEG) {
            advertiseService = getLeftAdvertiseService();
        } else if (advertiseLeg == Enums.LegType.RIGHT_LEG) {
            advertiseService = getRightAdvertiseService();
        }

        if (advertiseService != null) {
            return new AdvertiseData.Builder().addServiceUuid(advertiseService).setIncludeDeviceName(true).build();
        }

        return null;
    }

    /**
     * Cancels and forgets the switch timer. It is safe to call when none is set, which happens on
     * every connection and every new advertise.
     */
    public void cancelLegSwitchTimer() {
        if (mLegSwitchTimer != null) {
            mLegSwitchTimer.cancel();
            mLegSwitchTimer = null;
        }
    }

    /**
     * Runs on a Timer thread after LEG_SWITCH_TIMEOUT and acts only if still advertising.
     * Re-running selection moves advertising to the other waiting leg, and that start in turn
     * schedules the next switch.
     */
    class LegSwitchTimerTask extends TimerTask {
        @Override
        public void run() {
            if (isAdvertising()) {
                if (mAdvertisingFromGUI) {
                    startAdvertisingFromGUI();
                } else {
                    startAdvertising(false);
                }
            }
        }
    }

    /**
     * GATT server callbacks, each synchronized on this anonymous callback object, not on the
     * manager. Methods they call on the manager take its own lock separately.
     */
    public BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public synchronized void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            getConnectedDevices();
            super.onConnectionStateChange(device, status, newState);

            NovusLegNetwork legNetwork = null;

            // Disconnects are processed even when the status is an error; a connect is processed
            // only with GATT_SUCCESS.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Enums.LegType connectedLeg = getLegType(device);

                    // Before init completes, the device is remembered per leg and the connection
                    // is otherwise ignored. The final service step later disconnects it and starts
                    // advertising.
                    if (!mBluetoothInitCompleted) {
                        mTooEarlyConnection = true;
                        if (connectedLeg == Enums.LegType.RIGHT_LEG)
                            mTooEarlyRightDevice = device;
                        else if (connectedLeg == Enums.LegType.LEFT_LEG)
                            mTooEarlyLeftDevice = device;

                        Log.d(TAG, "Ignoring too early connection : " + AppUtil.getBluetoothDeviceName(device) + " " + device.getAddress());
                        return;
                    }

                    // A connection from the leg that was not advertised is rejected with a
                    // disconnect command to that exact device. Example: advertising LEFT_LEG and a
                    // device named with Right connects; RIGHT_LEG is sent a disconnect and
                    // mSwitchDisconnectLeg becomes RIGHT_LEG.
                    if (isWrongConnection(connectedLeg)) {
                        Log.d(TAG, "Connected to the WRONG leg. Send Disconnect " + connectedLeg);
                        sendDisconnectCommand(connectedLeg, device);
                    } else {
                        // An accepted connection stops the pending leg switch so that advertising
                        // does not change while this leg is set up.
                        cancelLegSwitchTimer();

                        if (connectedLeg == Enums.LegType.LEFT_LEG) {
                            mConnectedLeg = Enums.LegType.LEFT_LEG;
                            legNetwork = mLeftLeg;
                            mBluetoothDeviceLeft = device;
                            mMacAddressLeft = device.getAddress();
                            mLeftLeg.mLastCmdBluetoothDevice = device;
                        } else if (connectedLeg == Enums.LegType.RIGHT_LEG) {
                            mConnectedLeg = Enums.LegType.RIGHT_LEG;
                            legNetwork = mRightLeg;
                            mBluetoothDeviceRight = device;
                            mMacAddressRight = device.getAddress();
                            mRightLeg.mLastCmdBluetoothDevice = device;
                        }

                        if (legNetwork != null) {
                            boolean restartAdvertising = false;
                            boolean doProcessingTimer = false;

                            // A BondedNormal leg gets connection processing and re-advertising for
                            // the other leg. BondedAppStarting gets processing only, and any other
                            // state gets neither.
                            switch (legNetwork.curEpgState) {
                                case BondedNormal: {
                                    doProcessingTimer = true;
                                    restartAdvertising = true;
                                    break;
                                }
                                case BondedAppStarting: {
                                    doProcessingTimer = true;
                                    break;
                                }
                            }

                            // The leg is marked connected before startAdvertising below re-runs
                            // leg selection.
                            legNetwork.deviceConnected(true);

                            if (doProcessingTimer) {
                                if (connectedLeg == Enums.LegType.LEFT_LEG) {
                                    // Posted to mHandler so that connection processing runs on the
                                    // handler thread. The leg device is read when the runnable
                                    // runs, not when it is posted.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLeftLeg.connectionProcessingTimer(mGattServer, mBluetoothDeviceLeft);
                                        }
                                    });
                                } else if (connectedLeg == Enums.LegType.RIGHT_LEG) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRightLeg.connectionProcessingTimer(mGattServer, mBluetoothDeviceRight);
                                        }
                                    });
                                }
                            }

                            if (restartAdvertising) {
                                startAdvertising(false);
                            }

                            Log.d(TAG, "Connected Device Name : " + AppUtil.getBluetoothDeviceName(device) + " " + device.getAddress());
                            EventBus.getDefault().post(new MessageEvent("MSG_CONNECTED", connectedLeg));
                        } else {
                            // Reached when the device's leg could not be resolved to LEFT_LEG or
                            // RIGHT_LEG.
                            Log.d(TAG, "Connected but not bonded yet.");
                        }
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Enums.LegType disconnectedLeg = getLegType(device);
                    // Cleared on any disconnect, even when the disconnecting leg is not the last
                    // one that connected.
                    mConnectedLeg = Enums.LegType.NA;

                    // This disconnect was requested by this manager. The early return skips the
                    // leg cleanup and the event, and advertising restarts after 2.5 s only if the
                    // disconnected leg is still the advertised one. After a wrong-leg rejection
                    // the advertised leg differs, so advertising simply continues.
                    if (mSwitchDisconnectLeg == disconnectedLeg) {
                        Log.d(TAG, "Disconnected by Android Command : " + AppUtil.getBluetoothDeviceName(device));
                        mSwitchDisconnectLeg = Enums.LegType.NA;

                        if (mAdvertiseLeg == disconnectedLeg) {
                            mDisconnectHandler.postDelayed(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   startAdvertising(true);
                                                               }
                                                           }, 2500
                            );
                        }

                        return;
                    } else {
                        Log.d(TAG, "Disconnected for : " + AppUtil.getBluetoothDeviceName(device));

                        if (disconnectedLeg == Enums.LegType.LEFT_LEG) {
                            legNetwork = mLeftLeg;
                        } else if (disconnectedLeg == Enums.LegType.RIGHT_LEG) {
                            legNetwork = mRightLeg;
                        }
                    }

                    boolean retryConnect = false;
                    boolean restartAdvertising = false;

                    // A leg dropped while BondingInProgress is retried directly only if nothing is
                    // being advertised; otherwise advertising continues so the device can
                    // reconnect. Bonded legs restart normal leg selection.
                    if (legNetwork != null) {
                        switch (legNetwork.curEpgState) {
                            case BondingInProgress: {
                                if (!isAdvertising()) {
                                    retryConnect = true;
                                } else {
                                    // continue to advertise and let the APP connect back
                                    retryConnect = false;
                                }

                                break;
                            }
                            case BondedNormal:
                            case BondedAppStarting: {
                                restartAdvertising = true;
                                break;
                            }
                        }
                    }

                    // Cleanup needs a non-null device name, because the side is chosen by whether
                    // the name contains Left or Right, not by disconnectedLeg. The leg's timers
                    // are cancelled and the shared device status is reset, with -1 written to the
                    // setup leg value.
                    if (device.getName() != null && legNetwork != null) {
                        legNetwork.deviceConnected(false);
                        legNetwork.cancelRetryTimer();
                        legNetwork.cancelConnectionTimer();

                        if (device.getName().contains("Left")) {
                            if (SDKUtil.getInstance().getBleLeftDevices() != null) {
                                SDKUtil.getInstance().getBleLeftDevices().setBleDevices(null);
                                SDKUtil.getInstance().setDeviceLeftStatus(false);
                                SetupUtil.getInstance().setLeftLeg(-1);
                            }
                            mBluetoothDeviceLeft = null;
                            mMacAddressLeft = "";
                        } else if (device.getName().contains("Right")) {
                            if (SDKUtil.getInstance().getBleRightDevices() != null) {
                                SDKUtil.getInstance().getBleRightDevices().setBleDevices(null);
                                SDKUtil.getInstance().setDeviceRightStatus(false);
                                SetupUtil.getInstance().setRightLeg(-1);
                            }
                            mBluetoothDeviceRight = null;
                            mMacAddressRight = "";
                        }

                        // restartAdvertising re-runs selection, while retryConnect forces
                        // advertising of the leg that just dropped even if it is not bonded.
                        if (restartAdvertising) {
                            startAdvertising(true);
                        } else if (retryConnect) {
                            startAdvertising(disconnectedLeg);
                        }

                        EventBus.getDefault().post(new MessageEvent("MSG_DISCONNECTED", disconnectedLeg));
                    }

                }
            } else {
                Log.d(TAG, "onConnectionStateChange status (Unexpected) : " + status);
            }
        }

        @Override
        public synchronized void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Service add failed : " + service.getUuid() + ", Error : " + status);
            } else {
                Log.d(TAG, "Service added successfully : " + service.getUuid());

                if (service.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_RIGHT))) {
                    mAdvertiseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAdvertising(true);
                        }
                    }, 500);
                }
            }
        }

        @Override
        public synchronized void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            Log.d(TAG, "Read Request for " + AppUtil.getBluetoothDeviceName(device) + " " + characteristic.getUuid().toString());

            Enums.LegType leg = getLegType(device, characteristic);
            NovusLegNetwork.BleResponseType data;

            if (leg == Enums.LegType.LEFT_LEG) {
                data = mLeftLeg.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            } else if (leg == Enums.LegType.RIGHT_LEG) {
                data = mRightLeg.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            } else if (characteristic.getUuid().equals(mLeftLeg.mServiceCharacteristics.peripheralDeviceInfoCharacteristic.getUuid())) {
                data = mLeftLeg.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            } else {
                data = mLeftLeg.getBleResponseRec();
                data.status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
            }

            if (data.status == BluetoothGatt.GATT_SUCCESS) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data.data);
            } else {
                mGattServer.sendResponse(device, requestId, data.status, offset, null);
            }
        }

        @Override
        public synchronized void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            Log.d(TAG, "Write Request for " + AppUtil.getBluetoothDeviceName(device) + " " + characteristic.getUuid().toString());
            int writeStatus = BluetoothGatt.GATT_SUCCESS;
            NovusLegNetwork leg = null;
            Enums.LegType legType = getLegType(device, characteristic);

            if (legType == Enums.LegType.LEFT_LEG) {
                leg = mLeftLeg;
            } else if (legType == Enums.LegType.RIGHT_LEG) {
                leg = mRightLeg;
            } else {
                Log.d(TAG, "Write Request.  Unable to determine Leg Type, sending GATT_REQUEST_NOT_SUPPORTED.");
                writeStatus = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
            }

            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, writeStatus, 0, value);
                Log.d(TAG, "send Response for " + characteristic.getUuid() + " status : " + writeStatus + " " + device.getAddress());
            }

            // A done-processing write acknowledges the in-flight queued command. The timer is
            // cancelled before the head is dropped and the next command is sent, and this happens
            // even for an unknown leg.
            if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID))) {
                cancelQueueCommandTimer();
                deQueueCommand();
            }

            // The leg's own write handling runs after the queue has advanced, so anything it
            // queues lands behind the next command.
            if (leg != null) {
                leg.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            }

            // A done-with-connection write ends GUI-driven advertising, so later switches use the
            // bonding-based rules.
            if (characteristic.getUuid().equals(AppUtil.setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_WITH_CONNECTION_PROCESSING__CHARACTERISTIC_ID))) {
                mAdvertisingFromGUI = false;
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);

            Log.d(TAG, "Notification sent. Status: " + status + " for " + AppUtil.getBluetoothDeviceName(device));
        }
    };

    public void restartGattServer()
    {
        shutdownBluetooth();
    }

    /**
     * The name decides first, then the characteristic's service UUID, matching both the data and
     * device-ID services of each leg. As a side effect, a resolved leg updates that leg's stored
     * device and address. Example: a device with a null name writes to a characteristic in the
     * right data service, so RIGHT_LEG is returned and mBluetoothDeviceRight becomes this device.
     */
    protected Enums.LegType getLegType(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        Enums.LegType retLegType = Enums.LegType.NA;
        String name = device.getName();

        if (name != null) {
            if (retLegType == Enums.LegType.NA) {
                if (name.contains("Left")) {
                    retLegType = Enums.LegType.LEFT_LEG;
                } else if (name.contains("Right")) {
                    retLegType = Enums.LegType.RIGHT_LEG;
                }
            }
        }

        if (retLegType == Enums.LegType.NA) {
            if (characteristic.getService().getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_RIGHT))) {
                retLegType = Enums.LegType.RIGHT_LEG;
            } else if (characteristic.getService().getUuid().equals(AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID_RIGHT))) {
                retLegType = Enums.LegType.RIGHT_LEG;
            } else if (characteristic.getService().getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_LEFT))) {
                retLegType = Enums.LegType.LEFT_LEG;
            } else if (characteristic.getService().getUuid().equals(AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_NOVUS_DEVICE_ID__SERVICE_ID_LEFT))) {
                retLegType = Enums.LegType.LEFT_LEG;
            }
        }

        if (retLegType == Enums.LegType.LEFT_LEG) {
            mMacAddressLeft = device.getAddress();
            mBluetoothDeviceLeft = device;
        } else if (retLegType == Enums.LegType.RIGHT_LEG) {
            mMacAddressRight = device.getAddress();
            mBluetoothDeviceRight = device;
        }

        return retLegType;
    }

    /**
     * The name decides first, then the MAC addresses saved in preferences. Unlike the two-argument
     * form, this one stores nothing. Example: a device with a null name whose address equals the
     * saved left MAC resolves to LEFT_LEG.
     */
    public Enums.LegType getLegType(BluetoothDevice device) {
        Enums.LegType retLegType = Enums.LegType.NA;
        String macId = device.getAddress();


        String macId_left_leg = TelverioPreferences.getInstance().getStringFromPrefs(mContext.getApplicationContext(), "MAC_ID_LEFT");
        String macId_right_leg = TelverioPreferences.getInstance().getStringFromPrefs(mContext.getApplicationContext(), "MAC_ID_RIGHT");

        if (device.getName() != null) {
            if (device.getName().contains("Left")) {
                retLegType = Enums.LegType.LEFT_LEG;
            } else if (device.getName().contains("Right")) {
                retLegType = Enums.LegType.RIGHT_LEG;
            }
        }

        if (retLegType == Enums.LegType.NA) {
            if (macId.equals(macId_left_leg)) {
                retLegType = Enums.LegType.LEFT_LEG;
            } else if (macId.equals(macId_right_leg)) {
                retLegType = Enums.LegType.RIGHT_LEG;
            }
        }

        int status = device.getBondState();

        return retLegType;
    }

    /**
     * Any value other than LEFT_LEG or RIGHT_LEG yields null.
     */
    public NovusLegNetwork getLegNetwork(Enums.LegType legType) {
        if (legType == Enums.LegType.LEFT_LEG)
            return mLeftLeg;
        else if (legType == Enums.LegType.RIGHT_LEG)
            return mRightLeg;

        return null;
    }

    /**
     * A known leg counts as wrong whenever it differs from the advertised leg, including when
     * nothing is advertised. Example: mAdvertiseLeg is NA and LEFT_LEG connects, so this returns
     * true; an unresolved NA connection is never wrong.
     */
    public boolean isWrongConnection(Enums.LegType connectedLeg) {
        if (connectedLeg != Enums.LegType.NA && mAdvertiseLeg != connectedLeg) {
            return true;
        }

        return false;
    }

    public synchronized void sendBleNotificationCommand(byte[] dataBytes, Enums.LegType legType, boolean responseNeeded) {
        // Anything other than RIGHT_LEG, including NA, goes to the left leg's stored device.
        if (legType == Enums.LegType.RIGHT_LEG)
            mRightLeg.sendNotificationCommand(mBluetoothDeviceRight, dataBytes, responseNeeded);

        else
            mLeftLeg.sendNotificationCommand(mBluetoothDeviceLeft, dataBytes, responseNeeded);
    }

    /**
     * When the new command is the only one queued, it is sent at once. Otherwise, if no
     * acknowledgement timer exists, the current head is treated as finished: deQueueCommand drops
     * it and sends the next. With a timer running, the command just waits its turn.
     */
    public synchronized void queueCommand(BLECommand command) {
        try {
            cmdQueue.add(command);
            if (cmdQueue.size() == 1) {
                sendCommandFromQueue();
            } else if (mCommandTimer == null) {
                deQueueCommand();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to queueCommand " + e.toString());
        }
    }

    /**
     * Drops the head, whose value is not needed, and sends the next command if any. It does not
     * cancel the timer, so callers that received an acknowledgement cancel it first.
     */
    public synchronized void deQueueCommand() {
        try {
            if (!cmdQueue.isEmpty()) {
                BLECommand command = cmdQueue.remove();

                if (!cmdQueue.isEmpty()) {
                    sendCommandFromQueue();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to deQueueCommand " + e.toString());
        }
    }

    /**
     * Sends the head without removing it. The confirm flag is true, an indication, when the
     * characteristic lacks the NOTIFY property. Example: properties include NOTIFY, so confirm is
     * false and a plain notification is sent. Commands needing a response start the 3000 ms timer;
     * all others are removed at once and the next is sent recursively, so a run of no-response
     * commands drains in one call.
     */
    public synchronized void sendCommandFromQueue() {
        try {
            if (!cmdQueue.isEmpty()) {
                BLECommand command = cmdQueue.peek();

                boolean isConfirm = (command.mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                // The value is set on the shared characteristic object just before notifying,
                // because notifyCharacteristicChanged sends the characteristic's current value.
                command.mCharacteristic.setValue(command.mCommand);
                mGattServer.notifyCharacteristicChanged(command.mDevice, command.mCharacteristic, isConfirm);

                if (command.mResponseNeeded) {
                    mCommandTimer = new Timer();
                    mCommandTimer.schedule(new CommandTimerTask(), COMMAND_TIMEOUT);
                } else {
                    cmdQueue.remove();
                    sendCommandFromQueue();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to send Command : " + e.toString());
        }
    }

    /**
     * Runs on a Timer thread when no acknowledgement arrives. It drops the head and moves on
     * without resetting mCommandTimer.
     */
    class CommandTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Command Timed Out");
            deQueueCommand();
        }
    }

    /**
     * Safe to call with no timer set; it runs before every acknowledged dequeue so that a stale
     * timeout cannot drop the following command.
     */
    public void cancelQueueCommandTimer() {
        if (mCommandTimer != null) {
            mCommandTimer.cancel();
            mCommandTimer = null;
        }
    }

    /**
     * NA resolves to the last connected leg. The command goes as a notification to that leg's
     * stored device, and the leg is recorded as an intentional disconnect so that its disconnect
     * callback skips the leg cleanup.
     */
    public void sendDisconnectCommand(Enums.LegType disconnectLeg) {
        Enums.LegType localDisconnectLeg = Enums.LegType.NA;

        if (disconnectLeg == Enums.LegType.NA) {
            localDisconnectLeg = mConnectedLeg;
        } else {
            localDisconnectLeg = disconnectLeg;
        }

        Log.d(TAG, "Sending Disconnect Command for " + localDisconnectLeg);

        if (localDisconnectLeg == Enums.LegType.LEFT_LEG) {
            mLeftLeg.sendNotificationCommand(mGattServer, mBluetoothDeviceLeft, NovusDataServiceUUID.BNS_BT_REQUEST_DISCONNECT_COMMAND_ID, false);
        } else if (localDisconnectLeg == Enums.LegType.RIGHT_LEG) {
            mRightLeg.sendNotificationCommand(mGattServer, mBluetoothDeviceRight, NovusDataServiceUUID.BNS_BT_REQUEST_DISCONNECT_COMMAND_ID, false);
        }

        mSwitchDisconnectLeg = localDisconnectLeg;
    }

    /**
     * Same as the one-argument form but addressed to an explicit device. It is used for wrong-leg
     * and too-early connections, whose device may not be the one stored for the leg.
     */
    public void sendDisconnectCommand(Enums.LegType disconnectLeg, BluetoothDevice disconnectBluetoothDevice) {
        Enums.LegType localDisconnectLeg = Enums.LegType.NA;

        if (disconnectLeg == Enums.LegType.NA) {
            localDisconnectLeg = mConnectedLeg;
        } else {
            localDisconnectLeg = disconnectLeg;
        }

        Log.d(TAG, "Sending Disconnect Command for " + localDisconnectLeg);

        if (localDisconnectLeg == Enums.LegType.LEFT_LEG) {
            mLeftLeg.sendNotificationCommand(mGattServer, disconnectBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_DISCONNECT_COMMAND_ID, false);
        } else if (localDisconnectLeg == Enums.LegType.RIGHT_LEG) {
            mRightLeg.sendNotificationCommand(mGattServer, disconnectBluetoothDevice, NovusDataServiceUUID.BNS_BT_REQUEST_DISCONNECT_COMMAND_ID, false);
        }

        mSwitchDisconnectLeg = localDisconnectLeg;
    }

    /**
     * Waits 1 s on mDisconnectHandler. An NA leg is resolved to mConnectedLeg when the runnable
     * runs, not when it is posted.
     */
    public void sendDelayedDisconnectCommand(final Enums.LegType disconnectLeg) {
        mDisconnectHandler.postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               sendDisconnectCommand(disconnectLeg);
                                           }
                                       }, 1000
        );
    }

    /**
     * Anything other than RIGHT_LEG is sent to the left leg.
     */
    public void sendDailyLogCommands(Enums.LegType activityLeg, boolean reviewDailyLog) {
        Log.d(TAG, "Sending Daily Log Command to Leg : " + activityLeg + ", isUpper : " + reviewDailyLog);
        if (activityLeg == Enums.LegType.RIGHT_LEG) {
            mRightLeg.sendStartDailyLogCommand(reviewDailyLog);
        } else {
            mLeftLeg.sendStartDailyLogCommand(reviewDailyLog);
        }
    }

    @Override
    public void setData() {

    }

    /**
     * Runs initBluetooth on the init Timer's thread STARTUP_DELAY after initBLE.
     */
    class InitStartupTimerTask extends TimerTask {
        @Override
        public void run() {
            initBluetooth();
        }
    }

    /**
     * Prevents a second service setup; it becomes true only at the last step of addNextService and
     * false again in resetBluetoothManager.
     */
    protected boolean servicesAdded = false;

    @Override
    public synchronized void addServices() {
        try {
            if (!servicesAdded) {
                if (mLeftLeg != null)
                    mLeftLeg.AddServices(mGattServer);

                if (mRightLeg != null)
                    mRightLeg.AddServices(mGattServer);


                // Remaining services are added one at a time through addNextService()
                if (mLeftLeg != null) {
                    mLeftLeg.AddDeviceIDService(mGattServer);
                    mCurService = Enums.BleServiceType.leftDeviceIDService;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to addServices : " + e.toString());
        }
    }

    /**
     * Each call adds one service and advances the step: left ID, left data, right ID, right data,
     * then done. If a needed leg network is null, the step does not advance. The final step marks
     * services added and, 500 ms later, marks init complete, disconnects too-early devices and
     * starts advertising.
     */
    public synchronized void addNextService() {
        switch (mCurService) {
            case leftDeviceIDService: {
                if (mLeftLeg != null) {
                    mLeftLeg.AddDeviceDataService(mGattServer);
                    mCurService = Enums.BleServiceType.leftDeviceDataService;
                }

                break;
            }
            case leftDeviceDataService: {
                if (mRightLeg != null) {
                    mRightLeg.AddDeviceIDService(mGattServer);
                    mCurService = Enums.BleServiceType.rightDeviceIDService;
                }

                break;
            }
            case rightDeviceIDService: {
                if (mRightLeg != null) {
                    mRightLeg.AddDeviceDataService(mGattServer);
                    mCurService = Enums.BleServiceType.rightDeviceDataService;
                }

                break;
            }
            case rightDeviceDataService: {
                servicesAdded = true;
                mCurService = Enums.BleServiceType.NA;
                mAdvertiseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mBluetoothInitCompleted) {
                            mBluetoothInitCompleted = true;
                        }

                        if (mTooEarlyConnection) {
                            // Too-early devices are disconnected through their explicit device
                            // objects, since they were never stored as leg devices. Their Detected
                            // flags stay set after the device fields are cleared.
                            if (mTooEarlyLeftDevice != null) {
                                sendDisconnectCommand(Enums.LegType.LEFT_LEG, mTooEarlyLeftDevice);
                                mTooEarlyLeftDetected = true;
                            }

                            if (mTooEarlyRightDevice != null) {
                                sendDisconnectCommand(Enums.LegType.RIGHT_LEG, mTooEarlyRightDevice);
                                mTooEarlyRightDetected = true;
                            }

                            mTooEarlyConnection = false;
                            mTooEarlyLeftDevice = null;
                            mTooEarlyRightDevice = null;
                        }

                        startAdvertising(true);
                    }
                }, 500);
                break;
            }
        }
    }

    @Override
    public synchronized void removeServices() {
        // Each leg removes its own services from the shared server; a null leg is skipped.
        if (mLeftLeg != null) mLeftLeg.RemoveServices(mGattServer);
        if (mRightLeg != null) mRightLeg.RemoveServices(mGattServer);
    }

    @Override
    public void shutdownBluetooth() {
        try {
            stopAdvertising();
            mGattServer.clearServices();
            mGattServer.close();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean isBluetoothEnabled() {
        // With no adapter this reports false rather than throwing.
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * An uncreated leg network counts as not connected.
     */
    public boolean isLegConnected(boolean isLeftLeg) {
        if (isLeftLeg) {
            if (mLeftLeg != null) {
                return mLeftLeg.getConnectedStatus();
            }
        } else {
            if (mRightLeg != null) {
                return mRightLeg.getConnectedStatus();
            }
        }

        return false;
    }

    /**
     * Remove paired devices
     */
    public synchronized void removePairedDevices() {
        // Unpairs every bonded device whose upper-cased name contains the fixed model text,
        // calling removeBond through reflection. An error on one device is logged and the loop
        // continues with the rest.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                try {
                    if (device.getName() != null) {
                        if (device.getName().toUpperCase().contains("L300 GO")) {
                            Log.d(TAG, "Removing Bonded Device " + device.getName());
                            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                        }
                    }
                } catch (Exception e) {
                    Log.v("Removing", "" + e.getMessage());
                }
            }
        }
    }

    /**
     * Remove paired devices for the given leg
     */
    synchronized void removeEPGPairedDevice(Enums.LegType legDevice) {
        // Like removePairedDevices, but the upper-cased name must also contain LEFT or RIGHT for
        // the given leg. Example: LEFT_LEG matches a name containing left in any letter case
        // together with the model text. For NA the extra text is "NA".
        String legStr = "NA";

        if (legDevice == Enums.LegType.LEFT_LEG) {
            legStr = "LEFT";
        } else if (legDevice == Enums.LegType.RIGHT_LEG) {
            legStr = "RIGHT";
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                try {
                    if (device.getName() != null) {
                        if (device.getName().toUpperCase().contains("L300 GO") && device.getName().toUpperCase().contains(legStr)) {
                            Log.d(TAG, "Removing Bonded Device " + device.getName());
                            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                        }
                    }
                } catch (Exception e) {
                    Log.v("Removing", "" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void setBondedDevice(BluetoothDevice bluetoothDevice, boolean isLeft) {
        if (isLeft) {
            mBluetoothDeviceLeft = bluetoothDevice;

            if (bluetoothDevice != null) {
                mMacAddressLeft = mBluetoothDeviceLeft.getAddress();
            } else {
                mMacAddressLeft = null;
            }
        } else {
            mBluetoothDeviceRight = bluetoothDevice;

            if (bluetoothDevice != null) {
                mMacAddressRight = mBluetoothDeviceRight.getAddress();
            } else {
                mMacAddressRight = null;
            }
        }
    }

    /******************************************************************************************************************************************************************************
     Tools
     ******************************************************************************************************************************************************************************/
    private ParcelUuid getAdvertiseService() {
        UUID uuidRes = UUID.fromString("c113f010-632f-4648-b494-b69bed68c72d");
        return new ParcelUuid(uuidRes);
    }

    private ParcelUuid getLeftAdvertiseService() {
        // Fixed service UUID carried in left-leg advertisements by getAdvertiseData.
        UUID uuidRes = UUID.fromString("c113f008-632f-4648-b494-b69bed68c72d");
        return new ParcelUuid(uuidRes);
    }

    private ParcelUuid getRightAdvertiseService() {
        // Fixed service UUID carried in right-leg advertisements.
        UUID uuidRes = UUID.fromString("c113f009-632f-4648-b494-b69bed68c72d");
        return new ParcelUuid(uuidRes);
    }

    /**
     * Requests a change only when the adapter state differs and returns the result of that
     * request, which does not wait for the adapter to switch. When no change is needed it returns
     * true.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();

        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }

        // No need to change bluetooth state
        return true;
    }
}
