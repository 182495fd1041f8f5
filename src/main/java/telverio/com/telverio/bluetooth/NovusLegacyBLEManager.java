/*
 * Runs the phone as a Bluetooth LE GATT server (peripheral) for two leg devices, left and right,
 * each served by its own NovusLegNetwork, and decides when and with which service UUID to
 * advertise. Startup is deferred: initBLE schedules a timer task, initBluetooth opens the GATT
 * server with mGattServerCallbackLegacy, creates both leg networks and starts adding services, and
 * onServiceAdded chains each further service 100 ms after the previous one succeeds. Advertising
 * depends on the BONDED_LEFT/BONDED_RIGHT preferences, each leg's connected status, and the GUI
 * pairing flags. The callback routes connections, reads and writes to the matching leg network,
 * updates per-leg device fields and SDK state, restarts advertising when needed, and posts
 * MSG_CONNECTED/MSG_DISCONNECTED events on EventBus.
 */
package telverio.com.telverio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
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

import java.util.Timer;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton subclass of NovusBluetoothManager; the GATT server, advertiser, handlers, leg networks
 * and advertising flags it uses are inherited fields shared by the manager methods and the
 * callback below.
 */
public class NovusLegacyBLEManager extends NovusBluetoothManager {

    private final static String TAG = "BLE:";
    /**
     * Standard Client Characteristic Configuration descriptor UUID (0x2902); a write to it is how
     * a central subscribes to a characteristic, and onDescriptorWriteRequest matches on it.
     */
    static public UUID ClientCharacteristicConfigurationUUID  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created lazily by the two-argument getInstance; the check-then-create is not synchronized.
     */
    private static NovusLegacyBLEManager anInstance = null;
    /**
     * Only the first call uses its arguments; every later call returns the existing instance and
     * ignores the manager and context passed in.
     */
    static public NovusLegacyBLEManager getInstance(BluetoothManager bluetoothManager, Context bluetoothContext)
    {
        if (anInstance == null)
            anInstance = new NovusLegacyBLEManager(bluetoothManager, bluetoothContext);

        return anInstance;
    }

    /**
     * Returns null until the two-argument getInstance has run once.
     */
    static public NovusLegacyBLEManager getInstance()
    {
        return anInstance;
    }

    protected NovusLegacyBLEManager(BluetoothManager bluetoothManager, Context bluetoothContext)
    {
        super(bluetoothManager, bluetoothContext);
    }


    @Override
    public void initBLE()
    {
        // No Bluetooth work happens here: after the base-class reset, InitStartupTimerTask runs on
        // a new Timer thread once STARTUP_DELAY has passed.
        resetBluetoothManager();
        mInitTimer = new Timer();
        mInitTimer.schedule(new InitStartupTimerTask(), STARTUP_DELAY);
    }

    /**
     * Static access to the singleton's context; returns null before the instance exists.
     */
    public static Context GetContext() {
        if (anInstance != null)
            return anInstance.mContext;
        else
            return null;
    }

    @Override
    public void initBluetooth()
    {
        // The server is opened with the legacy callback before services are added, so
        // onServiceAdded results arrive at that callback and drive addNextService.
        mGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallbackLegacy);

        Log.d(TAG, "After openGattServer (2) : " + mGattServer);


        // Each leg network is created only while its field is null, so calling initBluetooth again
        // keeps the existing leg networks and their state and only reopens the server and re-adds
        // services.
        if (mLeftLeg == null) {
            mLeftLeg = new NovusLegNetwork(Enums.LegType.LEFT_LEG, mContext, this);
            mLeftLeg.initLegNetwork(mBluetoothManager);
        }

        if (mRightLeg == null) {
            mRightLeg = new NovusLegNetwork(Enums.LegType.RIGHT_LEG, mContext, this);
            mRightLeg.initLegNetwork(mBluetoothManager);
        }

        addServices();
    }


    @Override
    public synchronized void startAdvertising(boolean isRetry)
    {
        // Advertises when any bonded leg is disconnected, or always when isRetry forces it;
        // otherwise it stops only if advertising is active. Example: left bonded and connected,
        // right not bonded, isRetry false, so shouldAdvertiseLegacy is false and an active
        // advertisement is stopped.
        if (shouldAdvertiseLegacy() || isRetry)
        {
            advertiseBleDataLegacy();

        }
        else if (!isRetry && mIsAdvertising)
        {
           stopAdvertising();
        }
    }

    @Override
    public synchronized void startAdvertisingFromGUI() {
        // mAdvertisingFromGUI makes getAdvertiseService choose the first of its two UUIDs.
        // mPairingInProgress lets a disconnect from an unknown, unbonded device restart
        // advertising.
        mAdvertisingFromGUI = true;
        mPairingInProgress = true;
        advertiseBleDataLegacy();
    }

    @Override
    public synchronized void stopAdvertisingFromGUI() {
        // Both flags are cleared before stopping, so the startAdvertising(false) that follows uses
        // the normal bonded/connected rule and, if it advertises, uses the second UUID unless the
        // USE_LEGACY_ADVERTISING preference is set.
        mAdvertisingFromGUI = false;
        mPairingInProgress = false;
        stopAdvertising();
        startAdvertising(false);
    }

    @Override
    public synchronized void stopAdvertising(boolean force)
    {
        try
        {
            // With force the stop is sent even when mIsAdvertising is false; without it, only when
            // the flag says advertising is on. Any exception is dropped.
            if (force)
                stopAdvertising();
            else if (mIsAdvertising)
            {
                stopAdvertising();
            }
        }
        catch(Exception e)
        {

        }
    }


    @Override
    public void stopAdvertising()
    {
        try
        {
            Log.d(TAG, "Stop Advertising");
            // The advertiser is taken fresh from the default adapter each time, and the stop
            // targets mAdvLeftCallback, the same callback advertiseLowLevel starts with.
            // mIsAdvertising is cleared only if the stop call does not throw.
            mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            mAdvertiser.stopAdvertising(mAdvLeftCallback);
            mIsAdvertising = false;
        }
        catch(Exception e)
        {
        }
    }

    public boolean bothLegsConnected() {

        // A leg network that has not been created counts as not connected, so this returns true
        // only when both exist and both report connected.
        boolean connectedLeft =  mLeftLeg != null ? mLeftLeg.getConnectedStatus() : false;
        boolean connectedRight = mRightLeg != null ? mRightLeg.getConnectedStatus() : false;

        if (connectedLeft && connectedRight)
        {
            return true;
        }
        return false;
    }
    @Override
    public boolean shouldAdvertise(Enums.LegType legType){

        // Per-leg variant: a leg qualifies when it is bonded in preferences and not connected. Any
        // leg type other than LEFT_LEG or RIGHT_LEG gives false.
        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean connectedLeft =  mLeftLeg != null ? mLeftLeg.getConnectedStatus() : false;
        boolean connectedRight = mRightLeg != null ? mRightLeg.getConnectedStatus() : false;

        if (legType == Enums.LegType.LEFT_LEG)
        {
            if (bondedLeft && !connectedLeft)
                return true;
            else
                return false;
        }

        else if (legType == Enums.LegType.RIGHT_LEG)
        {
            if (bondedRight && !connectedRight)
                return true;
            else
                return false;
        }

        return false;
    }

    // Advertise while any bonded leg is not connected.
    public boolean shouldAdvertiseLegacy() {

        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean connectedLeft = mLeftLeg != null ? mLeftLeg.getConnectedStatus() : false;
        boolean connectedRight = mRightLeg != null ? mRightLeg.getConnectedStatus() : false;

        // Example: bondedLeft true and connectedLeft true, bondedRight true and connectedRight
        // false, so the right term is true and advertising continues.
        return (bondedLeft && !connectedLeft) || (bondedRight && !connectedRight);
    }
    @Override
    public boolean shouldStartSwitchTimer()
    {

        boolean bondedLeft = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_LEFT");
        boolean bondedRight = TelverioPreferences.getInstance().getBooleanFromPrefs(mContext.getApplicationContext(), "BONDED_RIGHT");

        boolean connectedLeft = mLeftLeg != null ? mLeftLeg.getConnectedStatus() : false;
        boolean connectedRight = mRightLeg != null ? mRightLeg.getConnectedStatus() : false;

        // True only when both legs are bonded and neither is connected; with one leg bonded or
        // either connected it returns false.
        if (bondedLeft && !connectedLeft) {
            if (bondedRight && !connectedRight)
                return true;
        }

        return false;
    }

    @Override
    public boolean shouldStartSwitchTimerGUI()
    {

        boolean connectedLeft = mLeftLeg != null ? mLeftLeg.getConnectedStatus() : false;
        boolean connectedRight = mRightLeg != null ? mRightLeg.getConnectedStatus() : false;

        // Ignores bonding: true whenever neither leg network reports connected, and a null leg
        // counts as not connected.
        if (!connectedLeft) {
            if (!connectedRight)
                return true;
        }

        return false;
    }
    private void setAdvertismentName() {

        // Sets the local adapter's friendly name to a fixed value. Because getAdvertiseDataLegacy
        // includes the device name, this is the name centrals see.
        String localName = "MDroid";
        BluetoothAdapter.getDefaultAdapter().setName(localName);
        Log.d(TAG, "Advertising Name set to :" + localName);
    }

    private synchronized void advertiseLowLevel()
    {
        try
        {
            Log.d("TAG", "Start Advertising Now");
            mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            // Balanced interval, high transmit power, and connectable so centrals can open GATT
            // connections to this server. A timeout of 0 means no time limit.
            AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).setTimeout(0).build();

            AdvertiseData advertiseData = getAdvertiseDataLegacy();

            // The data is null only when getAdvertiseService gives no UUID, and then nothing is
            // started.
            if (advertiseData != null) {

                // A running advertisement on this callback is stopped first; the stack refuses a
                // second start (ALREADY_STARTED) and would keep the old service UUID on air.
                mAdvertiser.stopAdvertising(mAdvLeftCallback);
                mAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvLeftCallback);
            }

        }
        catch(Exception e)
        {
            Log.d("TAG", "advertiseLowLevel exception : " + e.toString() );
        }
    }

    private synchronized void advertiseBleDataLegacy()
    {
        try
        {

            // Returns quietly when the adapter is off; nothing here retries later.
            if (!mBluetoothAdapter.isEnabled())
                return;

            // The name is set right away, but the start itself runs on mAdvertiseHandler 250 ms
            // later, so this method returns before advertising begins. Several quick calls each
            // post a start, and each start stops the previous advertisement first.
            setAdvertismentName();


            mAdvertiseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advertiseLowLevel();
                }
            }, 250);

        }
        catch(Exception e)
        {
            Log.d("TAG", "advertiseBleDataLegacy exception : " + e.toString());
        }
    }

    /**
     * Builds data with one service UUID plus the device name; it is public so callers outside the
     * start path can get the same data.
     */
    public AdvertiseData getAdvertiseDataLegacy(){

        AdvertiseData advertiseData = null;
        ParcelUuid uuid = getAdvertiseService();
        if (uuid != null)
        {
            advertiseData = new AdvertiseData.Builder().addServiceUuid(uuid).setIncludeDeviceName(true).build();
        }
        return advertiseData;
    }
    private ParcelUuid getAdvertiseService()
    {
        ParcelUuid uuid;
        Context context = NovusLegacyBLEManager.GetContext();
        // Reads the preference through the static context of the singleton rather than this
        // instance's own field.
        Boolean isLegacyAdvertsing = TelverioPreferences.getInstance().getBooleanFromPrefs(context.getApplicationContext(), "USE_LEGACY_ADVERTISING");


        // Example: after startAdvertisingFromGUI the first UUID is used; once a central writes the
        // device-info characteristic successfully, mAdvertisingFromGUI is cleared and the next
        // start uses the second UUID, unless USE_LEGACY_ADVERTISING is true. The two UUIDs differ
        // only in their first group.
        if (mAdvertisingFromGUI || isLegacyAdvertsing) {
            uuid = new ParcelUuid(UUID.fromString("c113f010-632f-4648-b494-b69bed68c72d"));

        }
        else {
            uuid = new ParcelUuid(UUID.fromString("c113f011-632f-4648-b494-b69bed68c72d"));
        }
        return uuid;
    }



    /**
     * Two passes: it first sends a disconnect command to each connected leg, blocks the calling
     * thread for 250 ms, then, for any leg still connected, calls connect without auto-connect and
     * cancelConnection on that leg's mLastCmdBluetoothDevice. If a leg network was never created,
     * the exception ends the method silently and skips the other leg too.
     */
    public void DisconnectOnExit() {

        try {
            if (mLeftLeg.getConnectedStatus()) {
                sendDisconnectCommand(Enums.LegType.LEFT_LEG);
                Log.d(TAG, "Disconnecting On Exit for Left Leg");
            }
            if (mRightLeg.getConnectedStatus()) {
                sendDisconnectCommand(Enums.LegType.RIGHT_LEG);
                Log.d(TAG, "Disconnecting On Exit for Right Leg");
            }

            Thread.sleep(250);

            if (mLeftLeg.getConnectedStatus()) {
                mGattServer.connect(mLeftLeg.mLastCmdBluetoothDevice, false);
                mGattServer.cancelConnection(mLeftLeg.mLastCmdBluetoothDevice);
                Log.d(TAG, "Disconnecting On Exit for Left Leg");
            }
            if (mRightLeg.getConnectedStatus()) {
                mGattServer.connect(mRightLeg.mLastCmdBluetoothDevice, false);
                mGattServer.cancelConnection(mRightLeg.mLastCmdBluetoothDevice);
                Log.d(TAG, "Disconnecting On Exit for Right Leg");
            }
        } catch (Exception e) {

        }
    }


    public void preventDfuMode()
    {
        // dfuNextConnection is a static field on NovusLegNetwork, so this setting and the one
        // below apply to both legs at once.
        NovusLegNetwork.dfuNextConnection = false;
    }

    public void enterDfuModeOnNextConnect()
    {
        NovusLegNetwork.dfuNextConnection = true;
    }

    /**
     * Set by startAdvertisingFromGUI, cleared by stopAdvertisingFromGUI or by a successful
     * authentication write in the callback.
     */
    private boolean mPairingInProgress = false;


    //  Callback for low level BLE.
    public BluetoothGattServerCallback mGattServerCallbackLegacy = new BluetoothGattServerCallback() {


        @Override
        public synchronized void onConnectionStateChange(BluetoothDevice bluetoothDevice, int status, int newState)
        {
            super.onConnectionStateChange(bluetoothDevice, status, newState);

            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    NovusLegNetwork legNetwork = null;
                    boolean advertise = false;
                    boolean startTimer = false;
                    // Maps the device to a leg; a result other than LEFT_LEG or RIGHT_LEG leaves
                    // legNetwork null further down.
                    Enums.LegType legType = getLegType(bluetoothDevice);

                    // Connections arriving before Bluetooth init has completed are only remembered.
                    if (!mBluetoothInitCompleted)
                    {
                        // The return skips all leg state, timers, advertising and events. The
                        // stored device lets the disconnect branch clear it later when that same
                        // object disconnects.
                        mTooEarlyConnection = true;
                        if (legType == Enums.LegType.RIGHT_LEG)
                            mTooEarlyRightDevice = bluetoothDevice;
                        else if (legType == Enums.LegType.LEFT_LEG)
                            mTooEarlyLeftDevice = bluetoothDevice;

                        Log.d(TAG, "Disconnecting too early connection : " + AppUtil.getBluetoothDeviceName(bluetoothDevice) + " " + bluetoothDevice.getAddress() + ", For Leg : " + legType );

                        return;
                    }

                    // The leg's device, address and mLastCmdBluetoothDevice are set together;
                    // DisconnectOnExit later uses mLastCmdBluetoothDevice to cancel the
                    // connection.
                    if (legType == Enums.LegType.LEFT_LEG)
                    {
                        legNetwork = mLeftLeg;
                        mBluetoothDeviceLeft = bluetoothDevice;
                        mMacAddressLeft = bluetoothDevice.getAddress();
                        mLeftLeg.mLastCmdBluetoothDevice = bluetoothDevice;
                    }
                    else if (legType == Enums.LegType.RIGHT_LEG)
                    {
                        legNetwork = mRightLeg;
                        mBluetoothDeviceRight = bluetoothDevice;
                        mMacAddressRight = bluetoothDevice.getAddress();
                        mRightLeg.mLastCmdBluetoothDevice = bluetoothDevice;

                    }

                    if (legNetwork != null)
                    {
                        // NotBonded leads to neither step; BondingInProgress and BondedAppStarting
                        // start only the processing timer; BondedNormal starts the timer and also
                        // rechecks advertising, which may still be needed for the other leg.
                        switch (legNetwork.curEpgState)
                        {
                            case NotBonded:
                                advertise = false;
                                startTimer = false;
                                break;
                            case BondingInProgress:
                                advertise = false;
                                startTimer = true;
                                break;
                            case BondedAppStarting:
                                advertise = false;
                                startTimer = true;
                                break;
                            case BondedNormal:
                                advertise = true;
                                startTimer = true;
                                break;
                        }

                        // This runs before the advertising recheck below, so
                        // startAdvertising(false) sees the new connection state.
                        legNetwork.deviceConnected(true);
                        if (startTimer)
                        {
                            if (legType == Enums.LegType.LEFT_LEG) {
                                if (mTooEarlyLeftDetected)
                                    mTooEarlyLeftDetected = false;

                                // connectionProcessingTimer runs on mHandler rather than the
                                // binder callback thread, and it reads mBluetoothDeviceLeft when
                                // it runs, not when it is posted.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLeftLeg.connectionProcessingTimer(mGattServer, mBluetoothDeviceLeft);
                                    }
                                });
                            }
                            else if (legType == Enums.LegType.RIGHT_LEG) {
                                if (mTooEarlyRightDetected)
                                    mTooEarlyRightDetected = false;

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRightLeg.connectionProcessingTimer(mGattServer, mBluetoothDeviceRight);
                                    }
                                });
                            }
                        }

                        if (advertise)
                        {
                            // Example: left connects in BondedNormal while right is bonded but
                            // disconnected, so advertising continues; once both are connected, an
                            // active advertisement is stopped.
                            startAdvertising(false);
                        }


                        Log.d(TAG, "Connected Device Name : " + AppUtil.getBluetoothDeviceName(bluetoothDevice) + " " + bluetoothDevice.getAddress() );

                        // Posted only when the device mapped to a leg; an unmapped connection is
                        // only logged.
                        EventBus.getDefault().post(new MessageEvent( "MSG_CONNECTED", legType));
                    }
                    else
                    {
                        Log.d(TAG, "Connected but not bonded yet.");
                    }
                }

                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // The stored device is compared by reference, so only the same BluetoothDevice
                    // object clears the too-early slot.
                    if (mTooEarlyRightDevice == bluetoothDevice)
                    {
                        mTooEarlyRightDevice = null;
                        Log.d(TAG, "Disconnected for : " + AppUtil.getBluetoothDeviceName(bluetoothDevice) + ", Too Early Connection, For Right Leg." );
                    }
                    if (mTooEarlyLeftDevice == bluetoothDevice)
                    {
                        mTooEarlyLeftDevice = null;
                        Log.d(TAG, "Disconnected for : " + AppUtil.getBluetoothDeviceName(bluetoothDevice) + ", Too Early Connection, For Left Leg : " );
                    }

                    Enums.LegType legType = getLegType(bluetoothDevice);

                    Log.d(TAG, "Disconnected for : " + AppUtil.getBluetoothDeviceName(bluetoothDevice) + ", Status : " + status + ", For Leg : " + legType);

                    boolean scanStart = false;
                    boolean advertise = false;
                    NovusLegNetwork legNetwork = null;
                    if (legType == Enums.LegType.LEFT_LEG)
                        legNetwork = mLeftLeg;
                    else if (legType == Enums.LegType.RIGHT_LEG)
                        legNetwork = mRightLeg;

                    if (legNetwork != null)
                    {
                        Log.d(TAG, "Disconnect : EPG State (" + legNetwork.curEpgState.toString() +  ")");
                        // On disconnect, BondingInProgress sets scanStart, the two bonded states
                        // set advertise, and NotBonded sets neither; either flag forces
                        // advertising below.
                        switch(legNetwork.curEpgState)
                        {
                            case NotBonded:
                                scanStart = false;
                                advertise = false;
                                break;
                            case BondingInProgress:
                                Log.d("BLE:", "Bondng In Progress (Disconnect) : " + isAdvertising());
                                scanStart = true;
                                advertise = false;
                                break;
                            case BondedAppStarting:
                                scanStart = false;
                                advertise = true;
                                break;
                            case BondedNormal:
                                scanStart = false;
                                advertise = true;
                                break;
                        }
                    }

                    if (legType != Enums.LegType.NA) {

                        // A leg type other than NA means legNetwork was set above. The leg is
                        // marked disconnected and both of its timers are cancelled before shared
                        // state is cleared.
                        legNetwork.deviceConnected(false);
                        legNetwork.cancelRetryTimer();
                        legNetwork.cancelConnectionTimer();

                        // Notify app of disconnection.
                        if (legType == Enums.LegType.LEFT_LEG) {
                            // SDK and setup state are reset only when the SDK holds a device list
                            // for that leg, but the stored device and address are cleared in every
                            // case.
                            if (SDKUtil.getInstance().getBleLeftDevices() != null) {
                                SDKUtil.getInstance().getBleLeftDevices().setBleDevices(null);
                                SDKUtil.getInstance().setDeviceLeftStatus(false);
                                SetupUtil.getInstance().setLeftLeg(-1);
                            }

                            mBluetoothDeviceLeft = null;
                            mMacAddressLeft = "";
                        }

                        if (legType == Enums.LegType.RIGHT_LEG) {
                            if (SDKUtil.getInstance().getBleRightDevices() != null) {
                                SDKUtil.getInstance().getBleRightDevices().setBleDevices(null);
                                SDKUtil.getInstance().setDeviceRightStatus(false);
                                SetupUtil.getInstance().setRightLeg(-1);
                            }
                            mBluetoothDeviceRight = null;
                            mMacAddressRight = "";
                        }

                        if (advertise || scanStart)
                        {
                            // The forced restart bypasses shouldAdvertiseLegacy. Example: a leg in
                            // BondingInProgress disconnects, scanStart is true, and advertising
                            // restarts even if preferences do not yet mark that leg bonded.
                            startAdvertising(true);
                        }

                        EventBus.getDefault().post(new MessageEvent( "MSG_DISCONNECTED", legType ));
                    }
                    else if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if(mPairingInProgress) {
                            startAdvertising(true);
                        }
                    }
                }
            }
            else
            {
                // A connect with any non-success status leaves leg state, timers and
                // advertising untouched. A disconnect is handled whatever its status.
                Log.d(TAG, "onConnectionStateChange status (Unexpected) : " + status);
            }
        }


        @Override
        public synchronized void onServiceAdded(int status, BluetoothGattService service)
        {
            super.onServiceAdded(status, service);
            // A failure returns without scheduling the next add, so later services in the sequence
            // are not added.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG, "Service add failed : " + service.getUuid() + ", Error : " + status);
                return;
            }


            Log.d(TAG, "Service added successfully : " + service.getUuid());

            // Services are added one at a time; each success schedules addNextService 100 ms later
            // on mAdvertiseHandler.
            mAdvertiseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addNextService();
                }
            }, 100);

        }

        @Override
        public synchronized void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor)
        {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            // Not used
            Log.i(TAG, "Descriptor Read Request");
        }


        @Override
        public synchronized void onDescriptorWriteRequest(BluetoothDevice device,
                                                             int requestId,
                                                             BluetoothGattDescriptor descriptor,
                                                             boolean preparedWrite,
                                                             boolean responseNeeded,
                                                             int offset,
                                                             byte[] value
                                                         )
        {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,responseNeeded, offset, value);


            // The leg type is used only in the log line below.
            Enums.LegType legType = getLegType(device);

            if (descriptor.getUuid().equals(ClientCharacteristicConfigurationUUID))
            {
                Log.i(TAG, "Client Characteristic value written " + AppUtil.getShortUUID(descriptor.getCharacteristic().getUuid()) + (responseNeeded ? ". Respond" : ". Don't Respond , For Leg : " + legType));

                // Only subscriptions to the left or right data service mark that leg subscribed
                // and let it finish connection processing; other subscriptions just get the
                // response below.
                if (descriptor.getCharacteristic().getService().getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_LEFT))) {
                    Log.i(TAG, "Did Subscribed Received for Left Leg");
                    mLeftLeg.didSubscribeReceived = true;
                    mLeftLeg.ConnectionProcessingCompletedSendRefreshIfNeeded();
                }
                else if (descriptor.getCharacteristic().getService().getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_NOVUS_DATA__SERVICE_ID_RIGHT))) {
                    Log.i(TAG,  "Did Subscribed Received for Right Leg");
                    mRightLeg.didSubscribeReceived = true;
                    mRightLeg.ConnectionProcessingCompletedSendRefreshIfNeeded();
                }
            }

            if (responseNeeded)
            {
                // The response echoes the written value with success for any descriptor, whether
                // or not it is the configuration descriptor.
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }

        @Override
        public synchronized void onCharacteristicReadRequest(android.bluetooth.BluetoothDevice device,
                                                                int requestId,
                                                                int offset,
                                                                android.bluetooth.BluetoothGattCharacteristic characteristic) {
            // Central device has attempted to read a characteristic.
            try {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                Log.d(TAG, "Read Request for " +  AppUtil.getBluetoothDeviceName(device) + " " + characteristic.getUuid().toString());

                NovusLegNetwork.BleResponseType bleResp;
                // The two-argument getLegType takes the characteristic into account. If no leg
                // matches, the left leg still answers reads of its peripheral device-info
                // characteristic, and any other read reuses the left leg's response record marked
                // GATT_REQUEST_NOT_SUPPORTED.
                Enums.LegType legType = getLegType(device, characteristic);
                if (legType == Enums.LegType.LEFT_LEG){
                    bleResp = mLeftLeg.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                }
                else if (legType == Enums.LegType.RIGHT_LEG){
                    bleResp = mRightLeg.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                } else if (characteristic.getUuid().equals(mLeftLeg.mServiceCharacteristics.peripheralDeviceInfoCharacteristic.getUuid()))
                {
                    bleResp = mLeftLeg.onCharacteristicReadRequest(device, requestId, offset, characteristic);

                }
                else {
                    bleResp = mLeftLeg.getBleResponseRec();
                    bleResp.status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;

                }


                // Data is sent only with success; any other status goes back with a null value.
                if (bleResp.status == BluetoothGatt.GATT_SUCCESS) {
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, bleResp.data);
                }
                else
                {

                    mGattServer.sendResponse(device, requestId, bleResp.status, offset, null);
                }
            }
            catch (Exception e) {
                Log.d(TAG, "onCharacteristicReadRequest Exception : " + e.toString());
            }
        }



        @Override
        public synchronized void onCharacteristicWriteRequest(android.bluetooth.BluetoothDevice device,
                                                                 int requestId,
                                                                 android.bluetooth.BluetoothGattCharacteristic characteristic,
                                                                 boolean preparedWrite,
                                                                 boolean responseNeeded,
                                                                 int offset,
                                                                 byte[] value) {
            // Central device has written a characteristic.
            try {

                int status;
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);


                Enums.LegType legType = getLegType(device, characteristic);
                NovusLegNetwork legNetwork = null;

                if (legType == Enums.LegType.LEFT_LEG) {
                    legNetwork = mLeftLeg;
                    status = BluetoothGatt.GATT_SUCCESS;
                } else if (legType == Enums.LegType.RIGHT_LEG) {
                    legNetwork = mRightLeg;
                    status = BluetoothGatt.GATT_SUCCESS;
                } else {
                    Log.d(TAG, "Write Request.  Unable to determine Leg Type, sending GATT_REQUEST_NOT_SUPPORTED.");
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                }

                // The response is sent before the leg handles the write. Its status depends only
                // on whether a leg was found, and it echoes the value at offset 0.
                if (responseNeeded) {
                    mGattServer.sendResponse(device, requestId, status, 0, value);
                    Log.d(TAG, "Sending Write Response for " + characteristic.getUuid() + " status : " + status + " " + device.getAddress() );

                }

                // This applies whatever the leg: the central's done-processing write cancels the
                // command queue timer and then sends the next queued command.
                if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_PROCESSING_UUIDS__CHARACTERISTIC_ID))) {
                    cancelQueueCommandTimer();
                    deQueueCommand();
                }

                if (legNetwork != null) {
                    // The leg's returned status replaces the response status for the checks below.
                    // With no leg, status stays GATT_REQUEST_NOT_SUPPORTED, so neither flag below
                    // is cleared.
                    status = legNetwork.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                }

                // The central finishing connection processing triggers an advertising recheck. A
                // successful device-info write ends GUI advertising, so the second UUID is used
                // from then on. A successful authentication write ends pairing.
                if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_CENTRAL_DONE_WITH_CONNECTION_PROCESSING__CHARACTERISTIC_ID))) {
                    startAdvertising(false);
                } else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDeviceIDServiceUUID.BNS_BT_CENTRAL_DEVICE_INFO__CHARACTERISTIC_ID))) {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        mAdvertisingFromGUI = false;
                } else if (characteristic.getUuid().equals(AppUtil.getInstance().setUuid(NovusDataServiceUUID.BNS_BT_AUTHENTICATION_WRITE__CHARACTERISTIC_ID))) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mPairingInProgress = false;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onCharacteristicWriteRequest, Exception : " + e.toString());
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice bluetoothDevice, int status)
        {
            super.onNotificationSent(bluetoothDevice, status);
            // Only logs the delivery status of each notification; nothing waits on it.
            Log.d(TAG, "Notification sent. Status: " + status + " for " + AppUtil.getBluetoothDeviceName(bluetoothDevice) + " " + bluetoothDevice.getAddress());
        }
    };


}
