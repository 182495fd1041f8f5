/*
 * Hosts the app's main screens in one fragment container under a four-tab bottom bar, and links
 * the user interface to a bound Bluetooth LE service. After permission checks it binds the service
 * and keeps the returned IL300Go handle. A broadcast receiver, registered between onResume and
 * onPause, tracks bonding and adapter power. EventBus messages from the BLE layer are routed by
 * event ID to handlers that update the shared BNSBodyData singleton and the static selected EPG in
 * ManageDeviceFragment, refresh the Manage Device tab's dimming, and then repost NOTIFY_ events
 * for the screens. mIntent is built in onCreate, so any bind must come after it.
 */
package telverio.com.telverio.activity;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import telverio.com.telverio.R;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.IL300Go;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.custom.GoalAxisValueFormatter;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.fragment.ActivityFragment;
import telverio.com.telverio.fragment.TelverioServiceFragment;
import telverio.com.telverio.fragment.ManageDeviceFragment;
import telverio.com.telverio.fragment.MoreFragment;
import telverio.com.telverio.fragment.QuickControlFragment;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.BleEpgStimulationTiming;
import telverio.com.telverio.model.Database.EPGParams;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AlertDialogTelverio;
import telverio.com.telverio.utill.AlertDialogListener;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.SetupUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity itself is the click listener for the four tab layouts, wired up in getView.
 */
public class AdvertiseActivity extends BaseActivity  implements View.OnClickListener {

    private Context mContext;
    private static final String TAG = "BLE:";

    /**
     * Views of the bottom bar: the whole bar, then the four tappable tab layouts that getView
     * wires to onClick.
     */
    private LinearLayout bottomBarLL, setUpLayout, manageDeviceLayout, activityLayout, moreLayout;
    private Timer bottomToolBarTimer = null;

    /**
     * Last tab image ID passed to setImageBackground; it is written only through
     * setBottomToolBarID.
     */
    private int bottomToolBarID = 0;
    private int showBottomBarID = 0;

    /**
     * Tab icons and labels, switched between their selected and unselected looks by
     * highlightToolbarTab.
     */
    private ImageView setUpIM, manageDeviceIM, activityIM,moreIM;
    private TextView setupText, manageDeviceText, activityText,moreText;

    /**
     * Tracks whether mBTUpdateReceiver is registered, so registerBluetoothReceiver never registers
     * it twice; onPause clears it after unregistering.
     */
    private boolean bluetoothRadioRegistered = false;

    private static final int REQUEST_ENABLE_BT = 1;
    public static final int MY_PERMISSION_CALL_PHONE = 2;
    private static final int REQUEST_FINE_LOCATION = 3;

    /**
     * Set when bindService is first called and never reset in this class, so at most one bind
     * request is made per activity instance.
     */
    private boolean bleServiceBound = false;
    private boolean permissionsRefused = false; // denied for good: the system refuses new requests at once
    /**
     * Binder returned by the BLE service. It is null until onServiceConnected runs and again after
     * onServiceDisconnected, so callers of getBluetoothManager may get null.
     */
    private IL300Go mIL300Go;

    /**
     * Explicit intent for BLEService, reused for bind, start and stop so that all three address
     * the same service.
     */
    private Intent mIntent;

    /**
     * Connection callbacks for the bind made in bindBleService.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If the cast throws, the catch only logs it: mIL300Go keeps its old value and
                // startService is skipped. On success the service is also started, so it keeps
                // running past unbind until stopService is called in onDestroy.
                mIL300Go = (IL300Go)service;
                startService(mIntent);
                Log.d(TAG, "BLE Service connected.");
            }
            catch (Exception ex){
                Log.d(TAG, "Unexpected error in onServiceConnected : " + ex.toString());
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "BLE Service disconnected. ");
            // With the handle gone, onDestroy skips unbind and stop, and the receiver ignores bond
            // changes.
            mIL300Go =null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Views must be looked up right after setContentView, before anything touches the bottom
        // bar.
        setContentView(R.layout.activity_control);
        getView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d(TAG, "BLE bindService called.");
        // Only the intent is built here; the bind itself waits for bindBleService, which runs
        // after the permission checks.
        mIntent = new Intent(this, BLEService.class);

        // AppUtil's static fragmentHashMap is emptied before the first screen is placed, so
        // entries from an earlier instance do not carry over.
        AppUtil.fragmentHashMap.clear();
        // The setup screen is placed as the first screen of the container.
        AppUtil.getInstance().replaceFragment(new TelverioServiceFragment(), getSupportFragmentManager(), R.id.fragment_container, true);
        // The body-data singleton is reset so the new session starts from fresh device data.
        BNSBodyData.getSingleton().resetData();
        mContext = this;
        // Passes the localized thousand string to the static chart formatter.
        GoalAxisValueFormatter.setThousand(getResources().getString(R.string.thousand));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Getting id of all views used in activity
     */
    private void getView() {

        bottomBarLL=findViewById(R.id.bottom_bar);
        setUpIM = findViewById(R.id.set_up);
        manageDeviceIM=findViewById(R.id.manage_device);
        activityIM = findViewById(R.id.activity);
        moreIM = findViewById(R.id.more);

        setUpLayout=findViewById(R.id.setup_layout);
        manageDeviceLayout=findViewById(R.id.manage_device_layout);
        activityLayout=findViewById(R.id.activity_layout);
        moreLayout = findViewById(R.id.more_layout);

        setupText = findViewById(R.id.set_up_text);
        manageDeviceText=findViewById(R.id.manage_device_text);
        activityText=findViewById(R.id.activity_text);
        moreText=findViewById(R.id.more_text);

        // All four layouts get this activity as their listener. Manage Device also starts at half
        // alpha, and onClick ignores taps on it while managedScreenActive is false.
        setUpLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        manageDeviceLayout.setAlpha(0.5f);

        activityLayout.setOnClickListener(this);
        manageDeviceLayout.setOnClickListener(this);
    }

    /**
     * Runs when activity is on front
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The return value is discarded; the call only makes sure the legacy manager instance is
        // obtained before the receiver starts.
        NovusLegacyBLEManager.getInstance();

        // Paired with the unregister call in onPause, so broadcasts arrive only while the activity
        // is in front.
        registerBluetoothReceiver();
    }

    /**
     * Also called on the BLE_INIT event. The flag keeps that path and onResume from registering
     * the same receiver twice.
     */
    public void registerBluetoothReceiver()
    {
        if (!bluetoothRadioRegistered)
        {
            Log.d(TAG, "Registering Bluetooth Receiver");
            // The filter comes from AppUtil; onReceive acts on bond, adapter state, local name and
            // adapter connection state actions.
            registerReceiver(mBTUpdateReceiver, AppUtil.getInstance().makeServiceIntentFilter());
            bluetoothRadioRegistered = true;
        }
    }
    /**
     * Runs when activity moves to back
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBTUpdateReceiver);
        // Clearing the flag lets the next onResume or BLE_INIT register the receiver again.
        bluetoothRadioRegistered = false;
        Log.d(TAG, "UnRegistering Bluetooth Receiver");
    }

    @Override
    protected void onDestroy() {

        // Unbind and stop run only when a service handle exists; a bind that never connected is
        // not undone here.
        if (mIL300Go!=null)
        {
            Log.d(TAG, "AdvertiseActivity, calling unbindService");
            unbindService(mConn);
            // stopService ends the started state begun in onServiceConnected; unbinding alone
            // would leave the service running.
            stopService(mIntent);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // With two or more back-stack entries, back pops one screen. With one entry or none, the
        // exit dialog appears instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {

            new AlertDialogTelverio.Builder(this)
                    .setCancel(true)
                    .setDialogType(AlertDialogTelverio.dialog_type.question)
                    .setMessage(getString(R.string.exit_instructions))
                    .setTitle(getString(R.string.exit_title))
                    .setNegativeBtnText(getString(R.string.cancel).toUpperCase())
                    .setPositiveBtnText(getString(R.string.exit))
                    .setPositiveBtnBackground(R.color.green_dark)
                    .setNegativeBtnBackground(R.color.yellow_dark)
                    .OnPositiveClicked(new AlertDialogListener() {
                        @Override
                        public void OnClick() {
                            try {
                                // Bluetooth is shut down through the service handle first. After a
                                // 100 ms pause, the task is finished and removed from recents. Any
                                // exception, including an interrupted sleep, skips the finish.
                                if (mIL300Go != null) {
                                    mIL300Go.shutdownBluetooth();
                                }
                                Thread.sleep(100);
                                finishAndRemoveTask();
                            } catch (Exception ex) {

                            }
                        }
                    })
                    .OnNegativeClicked(null)
                    .show();
        }
    }
    /**
     * Finds the top fragment by taking the name of the last back-stack entry and looking it up as
     * a fragment tag, so it relies on each entry being named with its fragment's tag. Returns null
     * when the back stack is empty.
     */
    public Fragment getTopFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        } else {
            String fragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            return currentFragment;
        }
    }
    /**
     * Highlights the tab that matches the top fragment by comparing exact class names. A subclass
     * or any other fragment leaves the bar unchanged.
     */
    public void setToolbarImage() {
        Fragment fragment = getTopFragment();

        if (fragment.getClass().getName().equals("telverio.com.telverio.fragment.ActivityFragment")) {
            setImageBackground(R.id.activity);
        }
        else if (fragment.getClass().getName().equals("telverio.com.telverio.fragment.TelverioServiceFragment")) {
            setImageBackground(R.id.set_up);
        }
        else if (fragment.getClass().getName().equals("telverio.com.telverio.fragment.ManageDeviceFragment")) {
            setImageBackground(R.id.manage_device);
        }
        else if (fragment.getClass().getName().equals("telverio.com.telverio.fragment.MoreFragment")) {
            setImageBackground(R.id.more);
        }
    }
    /**
     * Highlights the setup tab, then shows the cached TelverioServiceFragment if
     * checkIfFragmentExists finds one, otherwise a new instance.
     */
    public void showSetupView() {
        setImageBackground(R.id.set_up);
        Fragment fragment = AppUtil.getInstance().checkIfFragmentExists(TelverioServiceFragment.class);
        if (fragment != null) {
            AppUtil.getInstance().replaceFragment(fragment, getSupportFragmentManager(), R.id.fragment_container, true);

        } else {
            AppUtil.getInstance().replaceFragment(new TelverioServiceFragment(), getSupportFragmentManager(), R.id.fragment_container, true);

        }
    }
    @Override
    public void onClick(View view) {
        Fragment fragment;

        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        // Each tab first highlights its icon, then shows a cached fragment if AppUtil has one,
        // otherwise a new one. Taps from views not listed here do nothing.
        switch (view.getId())
        {
            case R.id.activity_layout:
                setImageBackground(R.id.activity);
                fragment = AppUtil.getInstance().checkIfFragmentExists(ActivityFragment.class);
                if (fragment != null) {
                    AppUtil.getInstance().replaceFragment(fragment, getSupportFragmentManager(), R.id.fragment_container, true);

                } else {
                    AppUtil.getInstance().replaceFragment(new ActivityFragment(), getSupportFragmentManager(), R.id.fragment_container, true);

                }
                break;

            case R.id.manage_device_layout:

                // The universal flags are refreshed before they are read. While
                // managedScreenActive is false the tap does nothing, not even the highlight.
                bnsBodyData.UpdateUniversalData();
                if (!bnsBodyData.managedScreenActive)
                    break;

                setImageBackground(R.id.manage_device);

                // canBeInUniversalMode picks the screen: true shows ManageDeviceFragment and false
                // shows QuickControlFragment.
                if (bnsBodyData.canBeInUniversalMode) {
                    fragment = AppUtil.getInstance().checkIfFragmentExists(ManageDeviceFragment.class);
                    if (fragment == null)
                        fragment = new ManageDeviceFragment();
                }
                else {
                    // Go to quick control screen and select first available EPG
                    fragment = AppUtil.getInstance().checkIfFragmentExists(QuickControlFragment.class);
                    // setSelectedEpg runs on the cached instance and on a new one alike, before
                    // the fragment is placed.
                    if (fragment == null)
                        fragment = new QuickControlFragment();

                    ((QuickControlFragment)fragment).setSelectedEpg();
                }
                AppUtil.getInstance().replaceFragment(fragment, getSupportFragmentManager(), R.id.fragment_container, true);
                break;

            case R.id.more_layout:
                setImageBackground(R.id.more);
                fragment = AppUtil.getInstance().checkIfFragmentExists(MoreFragment.class);  
                if (fragment != null) 
                {
                    AppUtil.getInstance().replaceFragment(fragment, getSupportFragmentManager(), R.id.fragment_container, true);

                } else {
                    AppUtil.getInstance().replaceFragment(new MoreFragment(), getSupportFragmentManager(), R.id.fragment_container, true);

                }
                break;
            case R.id.setup_layout:
                SetupUtil.getInstance().setLegType("");
                showSetupView();
                break;
        }
    }

    /**
     * Timer task whose run hops to the UI thread and shows the bottom bar.
     */
    class bottomToolBarTimerTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    visibleBottomBar();
                }
            });
        }
    }

    /**
     * Posts to the UI thread, so callers on worker threads can use it; a call already on the UI
     * thread runs at once.
     */
    public void visibleBottomBar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "visibleBottomBar called : ");
                bottomBarLL.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE, so the bar's space is released to the rest of the layout.
     */
    public void inVisibleBottomBar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomBarLL.setVisibility(View.GONE);
            }
        });
    }


    /**
     * May return null before the service connects or after it disconnects.
     */
    public IL300Go getBluetoothManager()
    {
        return mIL300Go;
    }

    /**
     * Reads the adapter's power state from the system BluetoothManager.
     */
    public boolean isBluetoothEnabled()
    {
        // Check if Bluetooth is On
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
        return bluetoothManager.getAdapter().isEnabled();
    }

    /**
     * Above Android 11 (API level 30, R) it needs BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE; on
     * older versions it needs ACCESS_FINE_LOCATION. When all needed permissions are granted it
     * binds the service; otherwise both the rationale and the no-rationale branches show the
     * request. It must run after onCreate, since binding uses mIntent.
     */
    public void checkPermissions ()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_ADVERTISE)) {

                    showPermissionsDialog();

                } else {

                    showPermissionsDialog();
                }
            } else {
                bindBleService();
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    showPermissionsDialog();

                } else {

                    showPermissionsDialog();
                }
            } else {
                bindBleService();
            }
        }

    }
    /**
     * Asks for the permissions that fit this Android version with request code 1, which
     * onRequestPermissionsResult matches. Once permissionsRefused is set, it returns without
     * asking.
     */
    public void showPermissionsDialog()
    {
        if (permissionsRefused)
            return;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, 1);
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands fragments' own requests (the Contact screen's call permission) back to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1: {
                // Only grantResults[0] decides. For the two-permission request, CONNECT granted
                // with ADVERTISE denied still binds. An empty result array, as from a cancelled
                // request, neither binds nor asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted, bind the BLE service
                    bindBleService();

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){

                    // Permission denied, ask again, unless it was denied for good (no rationale
                    // offered any more)
                    permissionsRefused = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                    // After a denial where a rationale is still offered, the flag stays false and
                    // the request repeats. Once the system stops offering a rationale, the flag is
                    // set and showPermissionsDialog returns at once, which ends the loop.
                    showPermissionsDialog();

                }
                return;
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the flag keeps a repeated grant
     * or check from binding again.
     */
    private void bindBleService()
    {
        if (!bleServiceBound)
        {
            bindService(mIntent, mConn, Service.BIND_AUTO_CREATE);
            bleServiceBound = true;
        }
    }

    /**
     * Takes an image ID (set_up, manage_device, activity or more), not a layout ID. The chosen tab
     * gets its select icon and the toolbar colour, and the other three get their unselect icons
     * and gray. Any other ID only logs.
     */
    public void highlightToolbarTab(int position) {


        Log.d(TAG, "highlightToolbarTab called : " + position);
        switch (position) {
            case R.id.set_up:

                setUpIM.setImageResource(R.drawable.setup_select);
                manageDeviceIM.setImageResource(R.drawable.mng_dev_unselect);
                activityIM.setImageResource(R.drawable.activity_unselect);
                moreIM.setImageResource(R.drawable.more_unselect);

                setupText.setTextColor(getResources().getColor(R.color.toolbar_color));
                manageDeviceText.setTextColor(getResources().getColor(R.color.gray));
                activityText.setTextColor(getResources().getColor(R.color.gray));
                moreText.setTextColor(getResources().getColor(R.color.gray));

                break;
            case R.id.manage_device:
                setUpIM.setImageResource(R.drawable.setup_unselect);
                manageDeviceIM.setImageResource(R.drawable.mng_dev_select);
                activityIM.setImageResource(R.drawable.activity_unselect);
                moreIM.setImageResource(R.drawable.more_unselect);


                setupText.setTextColor(getResources().getColor(R.color.gray));
                manageDeviceText.setTextColor(getResources().getColor(R.color.toolbar_color));
                activityText.setTextColor(getResources().getColor(R.color.gray));
                moreText.setTextColor(getResources().getColor(R.color.gray));

                break;


            case R.id.activity:
                setUpIM.setImageResource(R.drawable.setup_unselect);
                manageDeviceIM.setImageResource(R.drawable.mng_dev_unselect);
                activityIM.setImageResource(R.drawable.activity_select);
                moreIM.setImageResource(R.drawable.more_unselect);

                setupText.setTextColor(getResources().getColor(R.color.gray));
                manageDeviceText.setTextColor(getResources().getColor(R.color.gray));
                activityText.setTextColor(getResources().getColor(R.color.toolbar_color));
                moreText.setTextColor(getResources().getColor(R.color.gray));

                break;


            case R.id.more:
                setUpIM.setImageResource(R.drawable.setup_unselect);
                manageDeviceIM.setImageResource(R.drawable.mng_dev_unselect);
                activityIM.setImageResource(R.drawable.activity_unselect);
                moreIM.setImageResource(R.drawable.more_select);

                setupText.setTextColor(getResources().getColor(R.color.gray));
                manageDeviceText.setTextColor(getResources().getColor(R.color.gray));
                activityText.setTextColor(getResources().getColor(R.color.gray));
                moreText.setTextColor(getResources().getColor(R.color.toolbar_color));

                break;
        }
    }

    public void setBottomToolBarID(int bottomToolBarID) {
        this.bottomToolBarID = bottomToolBarID;
    }

    /**
     * Records the tab ID and then redraws the bar; every tab switch in this class goes through it.
     */
    public void setImageBackground(int id) {
        setBottomToolBarID(id);
        highlightToolbarTab(id);

    }

    /**
     * Reacts to four broadcast actions: bond changes, adapter power, local name changes and
     * adapter connection state.
     */
    public BroadcastReceiver mBTUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Look for bonding change
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // ERROR is the default when an extra is missing, and it matches none of the bond
                // states tested below.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int oldBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();

                // This branch runs only on the bonding to bonded step. A name containing "Left" fills
                // the left slot (true) and one containing "Right" fills the right slot. "Left" is
                // tested first, so it wins if a name holds both. A null name, one with neither
                // word, or no BLE service connected yet changes nothing.
                if (bondState == BluetoothDevice.BOND_BONDED && oldBondState == BluetoothDevice.BOND_BONDING) {
                    Log.d(TAG, "Bonded with EPG : " + name);

                    if (name != null && mIL300Go != null) {
                        if (name.contains("Left")) {
                            mIL300Go.setBondedDevice(device, true);
                        } else if (name.contains("Right")) {
                            mIL300Go.setBondedDevice(device, false);
                        }
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDED) {
                    // Bond removed (bonded to none): clears the matching side's slot by passing
                    // null, with the same Left-before-Right order and null checks as bonding.
                    String deviceName = device.getName();
                    Log.d(TAG, "Deleted Bond with EPG " + deviceName );
                    if (deviceName!=null && mIL300Go != null) {
                        if (deviceName.contains("Left")) {
                            mIL300Go.setBondedDevice(null, true);
                        }
                        else if (deviceName.contains("Right")) {
                            mIL300Go.setBondedDevice(null, false);
                        }
                    }
                }
            }
            else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // Only OFF and ON post events; the turning-off and turning-on states only log.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Screens subscribed to EventBus learn through this message that the radio
                        // went off.
                        EventBus.getDefault().post(new MessageEvent("BLE OFF"));
                        Log.d(TAG, "Bluetooth off" );
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.v("Turning Bluetooth off", "");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        EventBus.getDefault().post(new MessageEvent("BLE ON"));
                        Log.d(TAG, "Bluetooth on" );
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Turning Bluetooth on..." );
                        break;
                }
            }
            else if(action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED))
            {
                Log.d(TAG, "Advertise Name : " + intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));
            }
            else if(action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
            {
                // A missing extra counts as disconnected. Every value other than STATE_CONNECTED,
                // including connecting, is logged as Disconnected.
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

                if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                    Log.d(TAG, "State Changed : Connected");
                }
                else{
                    Log.d(TAG, "State Changed : Disconnected");
                }

                Log.d(TAG, "State Changed : " + connectionState);
                // Whatever the state, the manager is asked for its connected devices; the result
                // is not used here.
                BLEService.getNovusBluetoothManager().getConnectedDevices();
            }

        }
    };

    /**
     * Runs on the main thread because of the Subscribe mode, so the handlers can touch views
     * directly. Event IDs not listed here are ignored, and BLE_INIT re-registers the receiver
     * under the flag guard.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        //
        // This is where we get events (BLE, BT, etc) and then 'do' whatever is needed
        //
        switch (event.eventID) {
            case "BLE_INIT":
                registerBluetoothReceiver();
                break;

            case "MSG_CONNECTED": BleConnectedHandler(event); break;
            case "MSG_CONNECT_COMPLTED": BleConnectionProcessingCompletedHandler(event); break;
            case "MSG_DISCONNECTED": BleDisconnectedHandler(event); break;

            case "MSG_TODAY_STEP_COUNT": BleTodayStepCount(event); break;

            case "MSG_FOOT_SENSOR_STATUS": BleFootSensorStatusHandler(event); break;
            case "MSG_LEG_STATUS": BleLegStatusHandler(event); break;

            case "MSG_EPG_CONFIGURATION": BleEpgConfigurationHandler(event); break;

            case "MSG_STIMULATION_LEVEL": BleStimulationLevel(event); break;
            case "MSG_STIMULATION_TIMING": BleStimulationTiming(event); break;

            case "MSG_VIBRATION_FEEDBACK": BleVibrationFeedback(event); break;
        }
    }

    /**
     * Order matters: the EPG record is updated first, then touch-enabled and universal data. That
     * way the availability checks and the NOTIFY_LEG_STATUS subscribers read fresh state.
     */
    private void BleLegStatusHandler(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        // This handles updates to data in EpgData
        bnsBodyData.getEpgData(event.epgPosition).handleEpgLegStatus(event.epgPosition,event.characteristicData);

        bnsBodyData.updateTouchEnabled(bnsBodyData.getLegPosition(event.epgPosition));

        // Update the Universal Data object so that it is ready for display

        bnsBodyData.UpdateUniversalData();

        // If the selected EPG map no longer has a device mapped to it, clear the selected EPG

        boolean right_is_available = bnsBodyData.upperRightIsAvailableAsRight();
        boolean left_is_available_on_right = bnsBodyData.upperRightIsAvailableAsLeft();

        boolean right_is_available_on_left = bnsBodyData.upperLeftIsAvailableAsRight();
        boolean left_is_available_on_left = bnsBodyData.upperLeftIsAvailableAsLeft();


        // An upper selection is kept if its slot is available as either side. Example: with
        // UpperRight selected and the upper right slot unavailable both as right and as left, the
        // selection becomes NoSelection; if it were available only as left, it would stay. Lower
        // selections are never cleared here.
        if (ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.UpperRight)
        {
            if (!right_is_available && !left_is_available_on_right)
            {
                ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
            }
        }
        else if (ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.UpperLeft)
        {
            if (!left_is_available_on_left && !right_is_available_on_left)
            {
                ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
            }
        }


        EventBus.getDefault().post(new MessageEvent("NOTIFY_LEG_STATUS", event.epgPosition, event.characteristicData));

        UpdateBottomToolBar();
    }

    /**
     * Full alpha when managedScreenActive is true and half otherwise, matching the check onClick
     * makes before opening the manage screen.
     */
    private void UpdateBottomToolBar ()
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        if (bnsBodyData.managedScreenActive)
            manageDeviceLayout.setAlpha(1.0f);
        else
            manageDeviceLayout.setAlpha(0.5f);
    }

    /**
     * Stores foot-sensor data on the leg named by the event. Any other leg value stores nothing,
     * but the notification is still posted.
     */
    private void BleFootSensorStatusHandler(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        if (event.legPosition == Enums.LegType.LEFT_LEG)
            bnsBodyData.leftLegData.handleFootSensorStatus(event.characteristicData);

        else if (event.legPosition == Enums.LegType.RIGHT_LEG)
            bnsBodyData.rightLegData.handleFootSensorStatus(event.characteristicData);

        EventBus.getDefault().post(new MessageEvent("NOTIFY_FOOT_SENSOR_STATUS", event.legPosition, event.characteristicData));
    }

    private void BleConnectedHandler(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        bnsBodyData.handleConnectedEvent(event.legPosition);

        BNSLegData LegData = bnsBodyData.getLegData(event.legPosition);

        // Read the net configuration to determine which EPG is central
        boolean upperIsCentral = BLEService.getNovusBluetoothManager().getLegNetwork(event.legPosition).isCentralUpper();

        // Exactly one EPG on the leg is marked central: isCentralUpper true gives upper true and
        // lower false, and false gives the reverse.
        LegData.lowerEpgData.isCentral = !upperIsCentral;
        LegData.upperEpgData.isCentral = upperIsCentral;

        EventBus.getDefault().post(new MessageEvent("NOTIFY_CONNECTED", event.legPosition));

        UpdateBottomToolBar();
    }

    private void BleDisconnectedHandler(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        bnsBodyData.handleDisconnectedEvent(event.legPosition);

        // Runs after handleDisconnectedEvent, so the dimming and the managedScreenActive check
        // below both see the post-disconnect state.
        UpdateBottomToolBar();

        // The selection is cleared when the manage screen is no longer active, or when the lost
        // leg is the selection's side. Example: if the right leg drops while LowerLeft is selected
        // and the screen stays active, the selection is kept.
        if (bnsBodyData.managedScreenActive == false)
        {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
        }
        else if (event.legPosition == Enums.LegType.RIGHT_LEG && (ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.LowerRight || ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.UpperRight))
        {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
        }

        else if (event.legPosition == Enums.LegType.LEFT_LEG && (ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.LowerLeft || ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.UpperLeft))
        {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.NoSelection;
        }

       EventBus.getDefault().post(new MessageEvent("NOTIFY_DISCONNECTED", event.legPosition));

    }

    private void BleFaultStatusHander(MessageEvent event)
    {
    }

    private void BleEpgConfigurationHandler(MessageEvent event)
    {

        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        // The event carries an EPG position and the leg is derived from it. The notification
        // carries that leg even when it matched neither side and nothing was stored.
        Enums.LegType legPosition = bnsBodyData.getLegPosition(event.epgPosition);
        if (legPosition == Enums.LegType.LEFT_LEG)
            bnsBodyData.leftLegData.handleEPGConfiguration(event.characteristicData);

        else if (legPosition == Enums.LegType.RIGHT_LEG)
            bnsBodyData.rightLegData.handleEPGConfiguration(event.characteristicData);

        EventBus.getDefault().post(new MessageEvent("NOTIFY_EPG_CONFIGURATION", legPosition));
    }

    private void BleTodayStepCount(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        // calculateTodayStepCount takes nothing from the event; the event's leg is only passed on
        // in the notification.
        bnsBodyData.calculateTodayStepCount();

        EventBus.getDefault().post(new MessageEvent("NOTIFY_TODAY_STEP_COUNT", event.legPosition));
    }

    private void BleConnectionProcessingCompletedHandler(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        bnsBodyData.handleConnectionProcessingCompletedEvent(event.legPosition);

        UpdateBottomToolBar();

        // The toolbar update and this notification come before any firmware-update request, so
        // screens see the completed connection first. At most one request is posted: the lower EPG
        // is checked only when the upper one needs no update, and only the upper request carries
        // an EPG position.
        EventBus.getDefault().post(new MessageEvent("NOTIFY_CONNECT_PROCESS_COMPLETED", event.legPosition));

        // A unit on this leg with old firmware starts the update prompts: the thigh cuff first.
        if (bnsBodyData.checkForUpperEPGFirmwareUpdate(event.legPosition))
            EventBus.getDefault().post(new MessageEvent("EPG_FW_UPDATE_REQ", bnsBodyData.getLegData(event.legPosition).upperEpgData.position, "false "));
        else if (bnsBodyData.checkForLowerEPGFirmwareUpdate(event.legPosition))
            EventBus.getDefault().post(new MessageEvent("EPG_FW_UPDATE_REQ", "false "));
    }

    private void BleStimulationLevel(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        // As in the other EPG handlers, the record for event.epgPosition is updated before
        // notifying, so subscribers read the new level.
        bnsBodyData.getEpgData(event.epgPosition).handleStimulationLevel(event.epgPosition, event.characteristicData);

        EventBus.getDefault().post(new MessageEvent("NOTIFY_STIMULATION_LEVEL", event.epgPosition, event.characteristicData));
    }

    private void BleStimulationTiming(MessageEvent event) {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        // characteristicData is cast to BleEpgStimulationTiming, so this event must carry that
        // type; any other payload throws ClassCastException here.
        bnsBodyData.getEpgData(event.epgPosition).handleStimulationTiming(event.epgPosition, (BleEpgStimulationTiming)event.characteristicData);

        EventBus.getDefault().post(new MessageEvent("NOTIFY_STIMULATION_TIMING", event.epgPosition, event.characteristicData));
    }

    private void BleVibrationFeedback(MessageEvent event)
    {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        bnsBodyData.getEpgData(event.epgPosition).handleVibrationFeedback(event.epgPosition, event.characteristicData);

        // Universal data is refreshed after the vibration setting changes and before subscribers
        // are notified.
        bnsBodyData.UpdateUniversalData();

        EventBus.getDefault().post(new MessageEvent("NOTIFY_VIBRATION_FEEDBACK", event.epgPosition, event.characteristicData));

        // Saves this EPG's parameters keyed by the enum ordinal of its position, so reordering
        // that enum's constants would change which stored record each EPG uses.
        EPGParams.insertOrUpdateRecord (bnsBodyData.getEPGParams(event.epgPosition), event.epgPosition.ordinal());
    }
}
