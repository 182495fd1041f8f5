/*
 * Drives the setup screen: it shows the four EPG views and two foot sensor views from the
 * BNSBodyData singleton, runs a pairing dialog that makes the Bluetooth manager advertise, and
 * guides the user through a firmware update. BLE changes arrive as EventBus MessageEvents on
 * onMessageEvent, which redraws the views and closes or times out the pairing UI. The firmware
 * update is a chain of dialogs: startDfuProcess, showChargingInfo, startDfuPrompt, then
 * enterDfuMode, which opens a DfuFragment. The fields dialog, showPairingMessage, dfuInProgress,
 * dfuDialogsInProgress and putIntoDfuDialog carry state between these steps. On creation the
 * fragment also checks the phone model against a bundled XML list and offers to resume firmware
 * updates recorded in the "dfu" preferences.
 */
package telverio.com.telverio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.bluetooth.BLEService;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSEpgData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AlertDialogTelverio;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.SetupUtil;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The host activity is cast to AdvertiseActivity throughout. mContext, gestureDetector, the tap
 * flags and the scheduleRunnable and cancelRunnable helpers come from BaseFragment.
 */
public class TelverioServiceFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "BLE:";

    private ImageView leftLowerEpgView;
    private ImageView leftUpperEpgView;
    private ImageView rightUpperEpgView;
    private ImageView rightLowerEpgView;
    private ImageView rightView, setupManView;
    private ImageView leftFootSensorView, rightFootSensorView;
    private TextView bleCheck;
    private ImageButton bluetoothBtn;
    /**
     * The pairing dialog. While it is showing, isAdvertisingGUI reports that advertising started
     * from the GUI is in progress. Local variables named dialog in several methods shadow this
     * field and leave it untouched.
     */
    private Dialog dialog = null;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Delay passed to scheduleRunnable for connectTimeoutRunnable in ViewConnectedHander. After
     * it, the spinner is hidden even if no completion event has arrived.
     */
    final int CONNECTION_TIMEOUT = 3000;
    /**
     * Delay passed to scheduleRunnable for advertisingTimeoutRunnable when pairing starts. When it
     * fires, advertisingUnsuccessfulHandler runs.
     */
    final int ADVERTISING_TIMEOUT = 30000;
    /**
     * Set true only when the user opens the pairing dialog. It is cleared when the dialog is
     * dismissed or after the success toast, so the toast appears at most once per pairing attempt.
     */
    private boolean showPairingMessage = false;
    /**
     * Written in onCreateView from SupportedPhone. It is static so other classes can read the
     * result without a reference to this fragment.
     */
    public static Boolean isPhoneSupported = false;
    /**
     * The only request code that onActivityResult acts on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public static String phoneDeviceName, phoneModelNumber;
    private static final boolean REQUIRE_FW_UPGRADE = false;
    /**
     * Set true in startDfuPrompt on the non-isTc path while the app waits for the device to
     * connect and switch to update mode. The advertising timeout and EPG_FW_UPDATE_REQ read it to
     * decide between the failure dialog and enterDfuMode.
     */
    private boolean dfuInProgress = false;
    /**
     * Set when the update dialog chain opens. While it is true, repeated EPG_FW_UPDATE_REQ events
     * do not open a second chain.
     */
    private boolean dfuDialogsInProgress = false;
    /**
     * The progress dialog shown while waiting for the device to reboot into update mode.
     * enterDfuMode or the advertising timeout dismisses it.
     */
    private AlertDialog putIntoDfuDialog;


    /**
     * Sent with the PageViewActivity request in showSetupQuestion.
     */
    static final int SETUP_INSTRUCTIONS_REQUEST = 11;
    static final int ADVERTISE_TIMEOUT_REQUEST = 12;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.advertise, container, false);
        ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.set_up);
        // Kept for the dialogs and colour lookups used later, which run after the view exists.
        mContext = inflater.getContext();
        if (getActivity() instanceof AdvertiseActivity)
            ((AdvertiseActivity) getActivity()).visibleBottomBar();


        getViews(view);
        // handleEpgTouchedEvent feeds every EPG touch into this detector. It reads mDoubleTapped
        // and mSingleTapped only after the detector reports a handled gesture.
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        // Cleared on each view creation so that a pairing toast only follows a pairing started
        // from this view.
        showPairingMessage = false;


        SystemSettings.initSystemSettings();

        final ImageView fingerImage = view.findViewById(R.id.finger_image);

        // The flag is written true before the animation starts, so the finger hint and the
        // automatic opening of the setup instructions happen only on the first creation where the
        // preference is not yet set.
        if (!TelverioPreferences.getInstance().getBooleanFromPrefs(getContext(), "Set_UP_first_time")) {
            TelverioPreferences.getInstance().putBooleanInPrefs(getContext(), "Set_UP_first_time", true);

            fingerImage.setVisibility(View.VISIBLE);

            ViewPropertyAnimator viewPropertyAnimator = fingerImage.animate();
            // Scale and alpha go to 0.8 over 1250 ms. CycleInterpolator(3) maps the fraction
            // through a sine of three full cycles, so the finger pulses three times and ends back
            // at its starting size and opacity.
            viewPropertyAnimator.scaleX(0.8f).scaleY(0.8f).setDuration(1250).alpha(0.8f);
            viewPropertyAnimator.setInterpolator(new CycleInterpolator(3));
            // When the pulse ends, the hint is hidden and the setup instructions open.
            viewPropertyAnimator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    fingerImage.setVisibility(View.GONE);
                    showSetupQuestion();

                }
            });
            viewPropertyAnimator.start();
        } else {
            fingerImage.setVisibility(View.GONE);
        }


        isPhoneSupported = SupportedPhone();

        // offer to resume a firmware update that was left unfinished
        SharedPreferences preferences = requireActivity().getSharedPreferences("dfu", Context.MODE_PRIVATE);
        // Each set holds device IDs whose firmware update did not finish. The empty defaults mean
        // a missing key counts as nothing to recover.
        Set<String> centralId = preferences.getStringSet("dfuCentral", new HashSet<>());
        Set<String> peripheralId = preferences.getStringSet("dfuPeripheral", new HashSet<>());
        // Both kinds are pending. Retry now resumes only the central device, taking the first
        // element of the set's array. With several entries, which ID is taken depends on the set's
        // iteration order.
        if (!centralId.isEmpty() && !peripheralId.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setCancelable(false);
            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
            builder.setTitle(R.string.recovery_title);
            builder.setView(dialogView);
            ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_recovery)));
            ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_09_trnspbg_2);
            builder.setPositiveButton(R.string.retry_now, (d, w) -> {
                // failedFirstAttempt is true, so enterDfuMode uses the stored ID unchanged and
                // calls preventDfuMode first.
                enterDfuMode(centralId.toArray(new String[0])[0], true, false);
            });
            // Retry later only closes the dialog. The preference sets stay as they are, so the
            // prompt appears again on the next onCreateView.
            builder.setNegativeButton(R.string.retry_later, (dialog, which) -> {
            });
            AlertDialog dialog = builder.create();
            // This local dialog shadows the pairing dialog field, so isAdvertisingGUI is not
            // affected by the recovery prompt.
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green_dark)));
            dialog.show();
        } else if (!centralId.isEmpty() || !peripheralId.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
            builder.setCancelable(false);
            builder.setTitle(R.string.recovery_title);
            builder.setView(dialogView);
            ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_09_trnspbg_2);
            ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_recovery)));
            // The peripheral image and text replace the central ones only when the peripheral set
            // is the non-empty one.
            if (!peripheralId.isEmpty()) {
                ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_thigh_frmwrupdt_08_trnspbg_2);
                ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_recovery_tc)));
            }
            builder.setPositiveButton(R.string.retry_now, (d, w) -> {
                // A central ID is resumed with isTc false. Otherwise the peripheral ID is resumed
                // with isTc true, which makes the DfuFragment non-central.
                if (!centralId.isEmpty()) {
                    enterDfuMode(centralId.toArray(new String[0])[0], true, false);
                } else if (!peripheralId.isEmpty()) {
                    enterDfuMode(peripheralId.toArray(new String[0])[0], true, true);
                }
            });
            builder.setNegativeButton(R.string.retry_later, (dialog, which) -> {
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.green_dark)));
            dialog.show();

        }

        return view;
    }

    /**
     * Gets the phone name and model from AppUtil, parses assets/AndroidDevices.xml and walks every
     * Device element. It returns true at the first Model whose upper-cased text is contained in
     * the upper-cased phone model. Example: phone model "SM-G991B" and Model "g991" give
     * "SM-G991B".contains("G991"), which is true. A missing asset, a parse error, or a Device
     * lacking a Model or DeviceName child throws and ends in the catch, which returns false.
     */
    private boolean SupportedPhone() {
        try {

            phoneDeviceName = AppUtil.getDeviceName();
            phoneModelNumber = AppUtil.getModelNumber();
            Log.d(TAG, "Android Phone Device Name : " + phoneDeviceName);
            Log.d(TAG, "Android Phone Model : " + phoneModelNumber);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            InputStream is = getActivity().getAssets().open("AndroidDevices.xml");
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            is.close();

            // Merges adjacent text nodes, so getTextContent returns each Model value as one
            // string.
            doc.getDocumentElement().normalize();

            System.out.println("Root element: " + doc.getDocumentElement().getNodeName());

            NodeList nList = doc.getElementsByTagName("Device");
            String modelName = "";
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Log.d(TAG, "\nNode Name :" + nNode.getNodeName());
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // Only the first Model child of each Device is compared. A later Device can
                    // still match if this one does not.
                    modelName = eElement.getElementsByTagName("Model").item(0).getTextContent();

                    Log.d(TAG, "Device Name: " + eElement.getElementsByTagName("DeviceName").item(0).getTextContent());
                    Log.d(TAG, "Model: " + modelName);
                    if (phoneModelNumber.toUpperCase().contains(modelName.toUpperCase())) {
                        return true;
                    }

                }


            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * Binds the layout's views and attaches the click and touch listeners. It runs once per
     * onCreateView, so every field it assigns belongs to the current view.
     */
    private void getViews(View view) {

        TextView frag_header = view.findViewById(R.id.header);
        frag_header.setText((getText(R.string.set_up).toString()).toUpperCase());


        LinearLayout setupBtn = view.findViewById(R.id.select_leg_type);
        ImageView imageBtn = view.findViewById(R.id.set_up_question);
        rightView = view.findViewById(R.id.right_view);
        setupManView = view.findViewById(R.id.ble_connection);
        leftLowerEpgView = view.findViewById(R.id.left_lower_epg);
        leftUpperEpgView = view.findViewById(R.id.left_upper_epg);
        rightLowerEpgView = view.findViewById(R.id.right_lower_epg);
        rightUpperEpgView = view.findViewById(R.id.right_upper_epg);

        leftFootSensorView = view.findViewById(R.id.left_fs);
        rightFootSensorView = view.findViewById(R.id.right_fs);

        bleCheck = view.findViewById(R.id.ble_check);
        bluetoothBtn = view.findViewById(R.id.bluetooth_btn);

        // The underline flag is ORed into the existing flags, so other paint settings are kept.
        bleCheck.setPaintFlags(bleCheck.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        mSwipeRefreshLayout = view.findViewById(R.id.activity_main_swipe_refresh_layout);
        int colorBg = Color.parseColor("#d5d8dc");
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(colorBg);
        mSwipeRefreshLayout.setRefreshing(false);
        // Disabling the layout stops the user's pull gesture. showRefreshWheel still shows the
        // spinner through setRefreshing(true), so the layout works only as a programmatic wait
        // indicator.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

            }
        });
        // onClick has cases only for bluetooth_btn and set_up_question. Clicks on the other
        // registered views fall through its switch without effect.
        if (setupBtn != null) {
            setupBtn.setOnClickListener(this);
        }
        imageBtn.setOnClickListener(this);
        rightView.setOnClickListener(this);
        bleCheck.setOnClickListener(this);
        bluetoothBtn.setOnClickListener(this);
        // Each EPG view has its own listener, but all four call the same handler, which hit-tests
        // all views. The listener does not decide which EPG was touched.
        leftLowerEpgView.setOnTouchListener(leftLowerTouchListener);
        leftUpperEpgView.setOnTouchListener(leftUpperTouchListener);
        rightLowerEpgView.setOnTouchListener(rightLowerTouchListner);
        rightUpperEpgView.setOnTouchListener(rightUpperTouchListner);




    }

    /**
     * Resets the leg type and the "manage_fragment" preference to -1 on every return to this
     * screen. It then reports legs as disconnected, restarts advertising and redraws the views
     * from the model.
     */
    @Override
    public void onResume() {
        super.onResume();

        SetupUtil.getInstance().setLegType("");
        TelverioPreferences.getInstance().putIntegerInPrefs(getActivity(), "manage_fragment", -1);
        AdvertiseActivity a = (AdvertiseActivity) getActivity();

        Log.d(TAG, "TelverioServiceFragment onResume");

        NovusLegacyBLEManager nbm = NovusLegacyBLEManager.getInstance();
        if (a.isBluetoothEnabled()) {
            bleCheck.setVisibility(View.GONE);
            if (nbm != null) {


                // isLegConnected(false) is paired with RIGHT_LEG and isLegConnected(true) with
                // LEFT_LEG, so true selects the left leg. The MSG_DISCONNECTED events go to any
                // EventBus subscriber; this class's own switch has no case for them.
                if (nbm.isLegConnected(false) == false) {
                    MessageEvent rightLegDisconnectMessageEvent = new MessageEvent("MSG_DISCONNECTED", Enums.LegType.RIGHT_LEG);
                    EventBus.getDefault().post(rightLegDisconnectMessageEvent);
                }
                if (nbm.isLegConnected(true) == false) {
                    MessageEvent leftLegDisconnectMessageEvent = new MessageEvent("MSG_DISCONNECTED", Enums.LegType.LEFT_LEG);
                    EventBus.getDefault().post(leftLegDisconnectMessageEvent);
                }

                // Advertising restarts (not the GUI variant) only after the manager has finished
                // initialising. onPause stops it with the matching stopAdvertising(false).
                if (nbm.isBluetoothInitCompleted())
                    nbm.startAdvertising(false);

            }

        } else {
            // With Bluetooth off, both legs are reported disconnected whatever their last state,
            // and the link asking to enable Bluetooth is shown.
            bleCheck.setVisibility(View.VISIBLE);
            if (nbm != null) {
                MessageEvent leftLegDisconnectMessageEvent = new MessageEvent("MSG_DISCONNECTED", Enums.LegType.LEFT_LEG);
                EventBus.getDefault().post(leftLegDisconnectMessageEvent);
                MessageEvent rightLegDisconnectMessageEvent = new MessageEvent("MSG_DISCONNECTED", Enums.LegType.RIGHT_LEG);
                EventBus.getDefault().post(rightLegDisconnectMessageEvent);
            }
        }

        a.checkPermissions();


        UpdateAllEpgs();

        // The toolbar tab and bottom bar are restored only when the fragment registered under this
        // class's name is currently visible.
        Fragment fragmentExist = getActivity().getSupportFragmentManager().findFragmentByTag(TelverioServiceFragment.class.getName());
        if (fragmentExist != null && fragmentExist.isVisible()) {
            if (getActivity() instanceof AdvertiseActivity) {
                ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.set_up);
                ((AdvertiseActivity) getActivity()).visibleBottomBar();
                Log.d(TAG, "TelverioServiceFragment onResume");
            }

        }

        Log.d(TAG, "TelverioServiceFragment onResume");
    }

    /**
     * When the fragment is shown again through hide and show transactions, onResume does not run,
     * so the EPG views are refreshed here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {

            UpdateAllEpgs();
        }
    }

    /**
     * Stops the background advertising started in onResume. The null checks cover an activity or
     * manager that is no longer available.
     */
    @Override
    public void onPause() {
        super.onPause();
        AdvertiseActivity a = (AdvertiseActivity) getActivity();
        if (a != null && a.getBluetoothManager() != null) {
            a.getBluetoothManager().stopAdvertising(false);
        }
    }


    /**
     * Returning true consumes ACTION_DOWN, so this view keeps receiving the rest of the gesture
     * that the GestureDetector needs to recognise taps.
     */
    private View.OnTouchListener leftLowerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            Log.d(TAG, "Left Lower EPG View Touched");
            handleEpgTouchedEvent(motionEvent);
            return true;
        }
    };


    private View.OnTouchListener leftUpperTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            Log.d(TAG, "Left Upper EPG View Touched");
            handleEpgTouchedEvent(motionEvent);

            return true;

        }
    };

    private View.OnTouchListener rightLowerTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.d(TAG, "Right Lower EPG View Touched");
            handleEpgTouchedEvent(motionEvent);

            return true;
        }
    };

    private View.OnTouchListener rightUpperTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            Log.d(TAG, "Right Upper EPG Vie Touched");
            handleEpgTouchedEvent(motionEvent);

            return true;

        }
    };

    /**
     * Acts only when the detector reports a handled event. It then finds which EPG view lies under
     * the touch. A double tap stores the EPG in the static ManageDeviceFragment.selectedEPG and
     * navigates to the controls. A single tap shows a toast asking for a double tap. A touch
     * outside every EPG view clears both flags. Each flag is reset after use so the next gesture
     * starts clean.
     */
    private void handleEpgTouchedEvent(MotionEvent motionEvent) {
        if (gestureDetector.onTouchEvent(motionEvent)) {

            Enums.SelectedDeviceType deviceType = isEpgTouched(motionEvent);

            if (deviceType != null) {
                if (mDoubleTapped) {
                    ManageDeviceFragment.selectedEPG = deviceType;
                    showControlDevicesFragment();
                    mDoubleTapped = false;
                } else if (mSingleTapped) {

                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;

                }
            } else {
                mDoubleTapped = false;
                mSingleTapped = false;
            }

        }
    }


    /**
     * Tests the views in a fixed order: lower left, upper left, lower right, upper right. The
     * first hit wins, so where views overlap the earlier one is reported. It returns null when no
     * view contains the touch.
     */
    protected Enums.SelectedDeviceType isEpgTouched(MotionEvent motionEvent) {
        Enums.SelectedDeviceType selectedDevice = null;
        if (isEpgTouched(leftLowerEpgView, motionEvent)) {
            Log.d(TAG, "Left Lower EPG Double Tapped");
            selectedDevice = Enums.SelectedDeviceType.LowerLeft;
        } else if (isEpgTouched(leftUpperEpgView, motionEvent)) {
            Log.d(TAG, "Left Upper EPG Double Tapped");

            selectedDevice = Enums.SelectedDeviceType.UpperLeft;

        } else if (isEpgTouched(rightLowerEpgView, motionEvent)) {
            Log.d(TAG, "Right Lower EPG Double Tapped");
            selectedDevice = Enums.SelectedDeviceType.LowerRight;

        } else if (isEpgTouched(rightUpperEpgView, motionEvent)) {
            Log.d(TAG, "Right Upper EPG Double Tapped");
            selectedDevice = Enums.SelectedDeviceType.UpperRight;

        }


        return selectedDevice;
    }


    @Override
    public void onClick(View v) {
        AdvertiseActivity a = (AdvertiseActivity) getActivity();


        // Only these two ids are acted on. The local activity variable a is not needed for either
        // case.
        switch (v.getId()) {
            case R.id.bluetooth_btn:
                handleBluetoothClickEvent(v);

                break;
            case R.id.set_up_question:

                showSetupQuestion();

                break;


        }
    }


    /**
     * Opens PageViewActivity with the extra skip=setup. onActivityResult has no branch for
     * SETUP_INSTRUCTIONS_REQUEST, so the result of this request is not acted on.
     */
    private void showSetupQuestion() {
        Intent setup_instructions_intent = new Intent(getActivity(), PageViewActivity.class);
        setup_instructions_intent.putExtra("skip", "setup");
        this.startActivityForResult(setup_instructions_intent, SETUP_INSTRUCTIONS_REQUEST);
    }

    /**
     * Handles three cases. With Bluetooth off it shows a warning. If no pairing dialog is showing,
     * it starts pairing. If a pairing dialog is already showing, it does nothing, so repeated
     * presses do not stack dialogs. The View argument is not read, which lets startDfuPrompt pass
     * null.
     */
    private void handleBluetoothClickEvent(View v) {
        AdvertiseActivity a = (AdvertiseActivity) getActivity();
        if (a.isBluetoothEnabled() == false) {
            new AlertDialogTelverio.Builder(getActivity()).setCancel(false).setDialogType(AlertDialogTelverio.dialog_type.warning).setMessage(getString(R.string.bluetoothNotEnabled)).setTitle(getActivity().getString(R.string.warning)).setOKBtnText(getActivity().getString(R.string.ok)).show();

        } else if (isAdvertisingGUI() == false) {
            showPairingMessage = true;
            // The button stays blue while pairing. clearAdvertisingDialog sets it back to green.
            bluetoothBtn.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue));


            // custom dialog
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.popupdevice);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The dialog is 80% of the screen width, truncated by the int cast. For example, 1080
            // px gives 864 px.
            int deviceWidth = (int) (displayMetrics.widthPixels * 0.8);
            dialog.getWindow().setLayout(deviceWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView imageView = dialog.findViewById(R.id.loader);
            // Assumes the loader's background is an AnimationDrawable. The animation is started
            // only if it is not already running.
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) imageView.getBackground();
            if (!frameAnimation.isRunning()) {
                frameAnimation.start(); // Start the animation
            }


            // Runs on back press or a touch outside the dialog. The timeout is cancelled first so
            // it cannot fire after the user closed the dialog. Advertising is stopped only if the
            // manager still reports it, otherwise the dialog is just cleared.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelAdvertisingTimer();
                    AdvertiseActivity a = (AdvertiseActivity) getActivity();
                    if (a.getBluetoothManager().isAdvertising() == true) {
                        stopAdvertistingUI(false);
                    } else
                        clearAdvertisingDialog();
                }
            });


            dialog.show();

            // Advertising starts after the dialog is shown. The timeout is then armed, and a
            // NOTIFY_CONNECT_PROCESS_COMPLETED event or the cancel listener disarms it.
            a.getBluetoothManager().startAdvertisingFromGUI();
            scheduleRunnable(advertisingTimeoutRunnable, ADVERTISING_TIMEOUT);
        }
    }


    /**
     * With fromservice false, the GUI advertising started by handleBluetoothClickEvent is stopped.
     * With true, stopAdvertising(true) is called, which is the path the firmware-update steps use.
     * Both paths then clear the pairing dialog.
     */
    private void stopAdvertistingUI(boolean fromservice) {
        if (fromservice == false)
            ((AdvertiseActivity) getActivity()).getBluetoothManager().stopAdvertisingFromGUI();
        else
            ((AdvertiseActivity) getActivity()).getBluetoothManager().stopAdvertising(true);


        clearAdvertisingDialog();
    }

    /**
     * The button colour is always reset. showPairingMessage is cleared only if the dialog was
     * still showing, so callers that need the success toast must run
     * ViewConnectionProcessingCompleted before this.
     */
    private void clearAdvertisingDialog() {
        bluetoothBtn.setBackgroundColor(ContextCompat.getColor(mContext, R.color.green));

        if (dialog != null && dialog.isShowing()) {
            showPairingMessage = false;
            dialog.dismiss();

        }

    }

    private boolean isAdvertisingGUI() {
        if (dialog != null && dialog.isShowing())
            return true;
        else
            return false;
    }

    /**
     * The same instance is passed to scheduleRunnable and cancelRunnable, so cancellation depends
     * on this field's object identity.
     */
    public Runnable advertisingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            advertisingUnsuccessfulHandler();
        }
    };

    /**
     * Runs when pairing times out. It stops or clears the pairing UI and disarms the timer. If the
     * app was waiting for the device to enter update mode, it replaces the wait dialog with a
     * failure dialog that offers a retry. Otherwise it navigates to TutorialFirstFragment.
     */
    private void advertisingUnsuccessfulHandler() {


        if (((AdvertiseActivity) getActivity()).getBluetoothManager().isAdvertising() == true) {
            stopAdvertistingUI(false);
        } else
            clearAdvertisingDialog();

        cancelAdvertisingTimer();

        Log.d("BLE", "Fragment Before Stack Entry Count : " + getActivity().getSupportFragmentManager().getBackStackEntryCount());

        if (dfuInProgress) {
            Log.d("BLE", "**can't put into DFU mode...");
            // dfuInProgress is set in startDfuPrompt just before putIntoDfuDialog is created
            // there, so the wait dialog exists on this path.
            putIntoDfuDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
            builder.setView(dialogView);
            ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(
                    getString(R.string.dfu_init_failed)));
            ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_06_trnspbg);
            builder.setCancelable(false);
            // Retry clears both flags and the manager's update request, then restarts the non-isTc
            // prompt. That prompt arms the next-connect update again and reopens pairing.
            builder.setPositiveButton(R.string.retry_now, (d, w) -> {
                resetDfuProcess();
                startDfuPrompt(false);
            });
            // Cancel clears only dfuInProgress and tells the manager not to enter update mode.
            // dfuDialogsInProgress keeps its value.
            builder.setNegativeButton(R.string.cancel, (d, w) -> {
                dfuInProgress = false;
                Log.d("BLE", "**advertisingUnsuccessfulHandler");
                NovusLegacyBLEManager.getInstance().preventDfuMode();
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green_dark)));
            dialog.show();
        } else {
            // Without a pending firmware update, a pairing timeout leads the user to the tutorial
            // screen.
            AppUtil.getInstance().replaceFragment(new TutorialFirstFragment(), getActivity().getSupportFragmentManager(), R.id.fragment_container, true);
            Log.d("BLE", "Fragment After Stack Entry Count : " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    private void cancelAdvertisingTimer() {
        cancelRunnable(advertisingTimeoutRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    AppUtil.showToast(getString(R.string.bluetoothNotEnabled), getActivity());
                }
                break;

        }
    }


    /**
     * With ThreadMode.MAIN, events are delivered on the main thread, where runOnUiThread runs its
     * runnable at once. Every event with a non-null eventID first goes to handleMessageEvent, then
     * to the cases below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        if (event.eventID == null)
            return;

        handleMessageEvent(event);
        switch (event.eventID) {

            // Bluetooth turned off: refresh the views and show the prompt to enable it.
            case "BLE OFF":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateAllEpgs();
                        bleCheck.setVisibility(View.VISIBLE);
                    }
                });

                break;

            // Bluetooth turned on: refresh the views and hide the prompt.
            case "BLE ON":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateAllEpgs();
                        bleCheck.setVisibility(View.GONE);
                    }
                });

                break;

            case "NOTIFY_LEG_STATUS":

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewLegStatusHandler(event);
                    }
                });


                break;

            case "NOTIFY_DISCONNECTED":

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewDisconnectedHander(event);
                    }
                });
                break;
            case "NOTIFY_CONNECTED":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewConnectedHander(event);
                    }
                });

                break;
            case "NOTIFY_CONNECT_PROCESS_COMPLETED":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The order matters here. The completion handler must see
                        // showPairingMessage before clearAdvertisingDialog clears it, or the
                        // success toast would not appear. The advertising timeout is then
                        // disarmed.
                        ViewConnectionProcessingCompleted(event);
                        clearAdvertisingDialog();
                        cancelAdvertisingTimer();
                    }
                });

                break;
            case "NOTIFY_FOOT_SENSOR_STATUS":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewFootSensorStatus(event);
                    }
                });

                break;
            case "NOTIFY_EPG_CONFIGURATION":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewEpgConfiguration(event);
                    }
                });
                break;
            // additionalData holds a boolean, optionally followed by an ID. Example: "true
            // 1234AB0A" gives firstTime true and epgID "1234AB0A". Any first word other than
            // "true" (case ignored) gives false. A non-null epgPosition marks the isTc device.
            case "EPG_FW_UPDATE_REQ":
                var split = event.additionalData.split(" ");
                var firstTime = Boolean.parseBoolean(split[0]);
                var isTc = event.epgPosition != null;
                String epgID = split.length > 1 ? split[1] : null;
                // When the app is already waiting for the device after startDfuPrompt, the first
                // request with an ID goes to enterDfuMode. Otherwise the dialog chain opens, but
                // only if it is not already open.
                if (firstTime && dfuInProgress && epgID != null) {
                    enterDfuMode(epgID, false, isTc);
                } else if (!dfuDialogsInProgress) {
                    startDfuProcess(isTc);
                }
                break;
        }
    }

    /**
     * Redraws the EPG views only while the BLE service's manager reports Bluetooth enabled.
     */
    private void ViewLegStatusHandler(MessageEvent event) {

        AdvertiseActivity activity = (AdvertiseActivity) getActivity();
        if (BLEService.getNovusBluetoothManager().isBluetoothEnabled() == false)
            return;
        UpdateAllEpgs();


    }

    /**
     * Connections not started from the pairing dialog show the spinner and arm a 3000 ms fallback
     * that hides it. During GUI pairing, the dialog's own animation already indicates progress.
     */
    private void ViewConnectedHander(MessageEvent event) {

        if (isAdvertisingGUI() == false) {
            /// show wheel
            /// start timer

            showRefreshWheel();
            scheduleRunnable(connectTimeoutRunnable, CONNECTION_TIMEOUT);

        }

    }

    private void ViewDisconnectedHander(MessageEvent event) {
        BNSBodyData bodyData = BNSBodyData.getSingleton();

        UpdateAllEpgs();
    }

    /**
     * A positive foot sensor fault ID is passed to HandleFaultStatus before the sensor views are
     * redrawn.
     */
    private void ViewFootSensorStatus(MessageEvent event) {
        BNSLegData legData = BNSBodyData.getSingleton().getLegData(event.legPosition);
        Enums.LegType legType = Enums.LegType.NA;

        if (legData.fs_faultID > 0)
            HandleFaultStatus(legData.fs_faultID);

        UpdateAllFootSensors();
    }


    private void ViewEpgConfiguration(MessageEvent event) {
        BNSLegData legData = BNSBodyData.getSingleton().getLegData(event.legPosition);
        UpdateAllFootSensors();
    }

    /**
     * Stops the spinner and its fallback timer, redraws, and shows the pairing-success toast once
     * if the user started the pairing.
     */
    private void ViewConnectionProcessingCompleted(MessageEvent event) {

        CancelWaitCursor();

        UpdateAllEpgs();

        if (showPairingMessage) {
            AppUtil.showToast(getString(R.string.pair_successful), getActivity());
            showPairingMessage = false;
        }
    }

    /**
     * Disarms the connection fallback before hiding the spinner, so a completion event that
     * arrives first prevents the fallback from running later.
     */
    private void CancelWaitCursor() {


        cancelRunnable(connectTimeoutRunnable);
        hideRefreshWheel();
    }

    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            CancelWaitCursor();
        }
    };

    /**
     * Posted to the layout's queue so it runs on the UI thread after pending layout work. The
     * spinner's start and end offsets are both half the screen height, so a 2400 px tall display
     * puts it at 1200 px. Exceptions, for example after the fragment is detached, are logged.
     */
    public void showRefreshWheel() {

        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int deviceWidth = displayMetrics.widthPixels;
                    int deviceHeight = displayMetrics.heightPixels;


                    mSwipeRefreshLayout.setProgressViewOffset(true, deviceHeight / 2, deviceHeight / 2);
                    mSwipeRefreshLayout.setRefreshing(true);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception : " + ex.getMessage());
                }
            }
        });

    }


    /**
     * Posted through the same layout queue as showRefreshWheel, so a show followed by a hide runs
     * in that order.
     */
    public void hideRefreshWheel() {

        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Mirrors the BNSBodyData model into the EPG views. Each lower view is shown when its leg's
     * lower EPG is available. Each upper view is shown when an upper EPG from either leg is
     * available for that side. A device with touch disabled is drawn at alpha 0.5 instead of 1.
     * The foot sensors are then redrawn.
     */
    public void UpdateAllEpgs() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData leftPodData = bodyData.leftLegData.lowerEpgData;
        BNSEpgData rightPodData = bodyData.rightLegData.lowerEpgData;
        BNSEpgData leftTcData = bodyData.leftLegData.upperEpgData;
        BNSEpgData rightTcData = bodyData.rightLegData.upperEpgData;

        if (bodyData.upperLeftIsAvailableAsLeft() || bodyData.upperRightIsAvailableAsLeft()) {
            leftUpperEpgView.setVisibility(View.VISIBLE);
            // If both upper EPGs are available as left, the right leg's data decides the alpha.
            BNSEpgData data = bodyData.upperRightIsAvailableAsLeft() ? rightTcData : leftTcData;
            leftUpperEpgView.setAlpha(data.touchEnabled ? 1 : 0.5f);
        } else {
            leftUpperEpgView.setVisibility(View.GONE);
        }

        if (leftPodData.isEpgAvail) {
            leftLowerEpgView.setVisibility(View.VISIBLE);
            leftLowerEpgView.setAlpha(leftPodData.touchEnabled ? 1 : 0.5f);
        } else {
            leftLowerEpgView.setVisibility(View.GONE);
        }

        if (bodyData.upperRightIsAvailableAsRight() || bodyData.upperLeftIsAvailableAsRight()) {
            rightUpperEpgView.setVisibility(View.VISIBLE);
            // Mirrors the left side: if both are available as right, the left leg's data decides
            // the alpha.
            BNSEpgData data = bodyData.upperLeftIsAvailableAsRight() ? leftTcData : rightTcData;
            rightUpperEpgView.setAlpha(data.touchEnabled ? 1 : 0.5f);
        } else {
            rightUpperEpgView.setVisibility(View.GONE);
        }

        if (rightPodData.isEpgAvail) {
            rightLowerEpgView.setVisibility(View.VISIBLE);
            rightLowerEpgView.setAlpha(rightPodData.touchEnabled ? 1 : 0.5f);
        } else {
            rightLowerEpgView.setVisibility(View.GONE);
        }
        UpdateAllFootSensors();
    }

    /**
     * Decides which foot sensor icons to show. A sensor counts only when its leg is connected, has
     * the sensor present and has its placement initialised. Both icons can be visible at once, and
     * one leg's sensor alone can light the opposite icon.
     */
    public void UpdateAllFootSensors() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSLegData leftData = bodyData.leftLegData;
        BNSLegData rightData = bodyData.rightLegData;

        BNSEpgData leftTcData = bodyData.leftLegData.upperEpgData;
        BNSEpgData rightTcData = bodyData.rightLegData.upperEpgData;

        boolean leftHasFS = leftData.isConnected && leftData.fs_present && leftData.fs_placement_initialized;
        boolean rightHasFS = rightData.isConnected && rightData.fs_present && rightData.fs_placement_initialized;

        // a sensor whose placement differs from the thigh cuff side is shown on the other leg
        boolean leftPlacementWrong = leftData.fs_plcaement != (leftTcData.isEpgAvail && leftTcData.isOppositeLeg());
        boolean rightPlacementWrong = rightData.fs_plcaement != (rightTcData.isEpgAvail && rightTcData.isOppositeLeg());
        // Example: the left leg has a sensor with fs_plcaement true, and its upper EPG is
        // unavailable. Then leftPlacementWrong is true != false, which is true, so the sensor
        // lights the right icon and the left stays hidden.
        boolean leftActive = (leftHasFS && leftPlacementWrong == false) || (rightHasFS && rightPlacementWrong);
        boolean rightActive = (rightHasFS && rightPlacementWrong == false) || (leftHasFS && leftPlacementWrong);

        if (leftActive) {
            leftFootSensorView.setVisibility(View.VISIBLE);
        } else {
            leftFootSensorView.setVisibility(View.GONE);
        }
        if (rightActive) {
            rightFootSensorView.setVisibility(View.VISIBLE);
        } else {
            rightFootSensorView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the toolbar to the manage tab, then opens ManageDeviceFragment when the body data
     * allows universal mode, otherwise QuickControlFragment.
     */
    private void showControlDevicesFragment() {
        AdvertiseActivity advertiseActivity = (AdvertiseActivity) getActivity();
        advertiseActivity.highlightToolbarTab(R.id.manage_device);
        if (BNSBodyData.getSingleton().canBeInUniversalMode) {
            showManagedDevicesFragment();
        } else {
            showQuickControlsFragment();
        }

    }

    /**
     * Reuses an instance found by checkIfFragmentExists so its state is kept. A new one is created
     * only when none is found.
     */
    private void showManagedDevicesFragment() {
        Fragment fragmentExist = AppUtil.getInstance().checkIfFragmentExists(ManageDeviceFragment.class);

        if (fragmentExist != null) {
            AppUtil.getInstance().replaceFragment(fragmentExist, this.getFragmentManager(), R.id.fragment_container, true);
        } else {
            AppUtil.getInstance().replaceFragment(new ManageDeviceFragment(), this.getFragmentManager(), R.id.fragment_container, true);

        }
    }

    private void showQuickControlsFragment() {
        Fragment fragmentExist = AppUtil.getInstance().checkIfFragmentExists(QuickControlFragment.class);

        if (fragmentExist != null) {
            AppUtil.getInstance().replaceFragment(fragmentExist, this.getFragmentManager(), R.id.fragment_container, true);
        } else {
            AppUtil.getInstance().replaceFragment(new QuickControlFragment(), this.getFragmentManager(), R.id.fragment_container, true);

        }
    }

    /**
     * TimerTask runs on the Timer's background thread. Any exception from reaching the activity is
     * logged instead of ending that thread.
     */
    class bottomToolBarTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (getActivity() instanceof AdvertiseActivity)
                    ((AdvertiseActivity) getActivity()).visibleBottomBar();
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex.getMessage());
            }

        }
    }

    /**
     * First step of the update chain. Pairing, its timer and the spinner are stopped first so no
     * pairing UI overlaps the dialogs. Continue opens a confirmation. Close on that confirmation
     * tells the manager not to enter update mode and allows the chain to open again. Continue
     * there moves on to showChargingInfo. isTc selects the alternate text and images.
     */
    private void startDfuProcess(boolean isTc) {
        dfuDialogsInProgress = true;
        int resId = R.drawable.l300go_lower_frmwrupdt_02_trnspbg;
        String msg = getString(R.string.upgrade_epg_reqd);
        if (isTc) {
            msg = getString(R.string.upgrade_tcepg_reqd);
            resId = R.drawable.l300go_thigh_frmwrupdt_01_trnspbg;
        }
        // msg is reassigned above, so this unchanged copy is what the lambda captures.
        String msg_ = msg;
        stopAdvertistingUI(true);
        cancelAdvertisingTimer();
        hideRefreshWheel();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
        builder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(msg);
        ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(resId);

        builder.setPositiveButton(R.string.continuelabel, (d, s) -> {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(mContext);
            confirmBuilder.setMessage(getString(R.string.upgrade_confirm));
            if (isTc)
                confirmBuilder.setMessage(getString(R.string.upgrade_confirm_periph));
            confirmBuilder.setIcon(R.drawable.question_green);
            confirmBuilder.setPositiveButton(R.string.continuelabel, (d2, sw) -> {
                showChargingInfo(isTc, msg_);
            });
            confirmBuilder.setNegativeButton(R.string.close, (d2, sw) -> {
                Log.d("BLE", "**startDfuProcess");
                NovusLegacyBLEManager.getInstance().preventDfuMode();
                dfuDialogsInProgress = false;
            });
            confirmBuilder.setCancelable(false);
            AlertDialog confirmDialog = confirmBuilder.create();
            confirmDialog.setOnShowListener(d2 -> confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.green_dark)));
            confirmDialog.show();
        });

        // The first dialog offers only Continue and cannot be cancelled, so the user can leave the
        // chain only from the confirmation.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green_dark)));
        dialog.show();
    }

    /**
     * Second and third steps: a charging warning, then a phone-position dialog whose Continue
     * calls startDfuPrompt. Cancel on the charging warning calls finishAffinity, closing this
     * activity and those below it in its task.
     */
    private void showChargingInfo(boolean isTc, String msg_) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
        builder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_charging_warn)));
        ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_03_trnspbg);
        if (isTc) {
            ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_thigh_frmwrupdt_02_trnspbg);
            ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_charging_warn_tc)));
        }
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.continuelabel, (d2, sw) -> {

            AlertDialog.Builder positionBuilder = new AlertDialog.Builder(mContext);


            View positionView = getLayoutInflater().inflate(R.layout.image_dialog, null);
            positionBuilder.setView(positionView);
            ((TextView) positionView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_phone_pos)));
            ((ImageView) positionView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_04_trnspbg);
            if (isTc) {
                ((ImageView) positionView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_thigh_frmwrupdt_03_trnspbg);
                ((TextView) positionView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_phone_pos_tc)));
            }
            positionBuilder.setPositiveButton(R.string.continuelabel, (d, s) -> {
                startDfuPrompt(isTc);
            });

            positionBuilder.setCancelable(false);
            AlertDialog positionDialog = positionBuilder.create();
            positionDialog.setOnShowListener(d -> positionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green_dark)));
            positionDialog.show();

        });
        builder.setNegativeButton(R.string.cancel, (d2, sw) -> {
            requireActivity().finishAffinity();
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green_dark)));
        dialog.show();
    }

    /**
     * With isTc, a DfuFragment is shown in scan mode as non-central. Otherwise the manager is told
     * to enter update mode on the next connection, pairing is opened, dfuInProgress is set, and a
     * cancellable-by-nothing progress dialog waits. Either EPG_FW_UPDATE_REQ leads to
     * enterDfuMode, or the advertising timeout shows the failure dialog.
     */
    public void startDfuPrompt(boolean isTc) {
        if (isTc) {
            Bundle bundle = new Bundle();
            bundle.putString("dfuId", "");
            bundle.putBoolean("isCentral", false);
            bundle.putBoolean("scan", true);
            var dfu = new DfuFragment();
            dfu.setArguments(bundle);
            dfu.show(getChildFragmentManager(), "dfu");
        } else {
            NovusLegacyBLEManager.getInstance().enterDfuModeOnNextConnect();
            handleBluetoothClickEvent(null);


            // Set after pairing starts so that EPG_FW_UPDATE_REQ and
            // advertisingUnsuccessfulHandler both see the wait as active.
            dfuInProgress = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
            builder.setView(dialogView);
            ((TextView) dialogView.findViewById(R.id.imageDialogMsgText)).setText(Html.fromHtml(getString(R.string.upgrade_pairing_mode)));
            ((ImageView) dialogView.findViewById(R.id.imageDialogImage)).setImageResource(R.drawable.l300go_lower_frmwrupdt_05_trnspbg);
            dialogView.findViewById(R.id.imageDialogProgressBar).setVisibility(View.VISIBLE);
            builder.setCancelable(false);

            putIntoDfuDialog = builder.create();
            putIntoDfuDialog.show();
        }
    }

    /**
     * Closes the wait dialog and every pairing indicator, works out the ID the device will use in
     * update mode, and shows a single DfuFragment under the tag "dfu". isCentral is the inverse of
     * isTc.
     */
    private void enterDfuMode(String epgID, boolean failedFirstAttempt, boolean isTc) {
        if (putIntoDfuDialog != null)
            putIntoDfuDialog.dismiss();
        cancelAdvertisingTimer();
        stopAdvertistingUI(true);
        hideRefreshWheel();

        String dfuID;
        if (!failedFirstAttempt) {
            // increment the last byte of the serial, wrapping after 0xFF
            var lastSer = Integer.parseInt(epgID.substring(epgID.length() - 2), 16);
            lastSer = lastSer >= 0xff ? 0x0 : lastSer + 1;
            var lastStr = Integer.toHexString(lastSer).toUpperCase();
            if (lastSer <= 0xf) lastStr = "0" + lastStr;
            dfuID = epgID.substring(0, epgID.length() - 2) + lastStr;
        } else {
            // For a resumed update, the stored ID is already the update-mode ID, so it is used as
            // is. The manager is also told not to trigger update mode again.
            NovusLegacyBLEManager.getInstance().preventDfuMode();
            dfuID = epgID;
        }
        Log.d("DFU", "need to init dfu connection with: " + epgID + " - " + dfuID);

        // If a "dfu" fragment is already showing, it is left alone and the newly derived ID is not
        // passed to it.
        DfuFragment dfuFragment = (DfuFragment) getChildFragmentManager().findFragmentByTag("dfu");
        if (dfuFragment == null) {
            Log.d("DFU", "**create dfu fragment");
            Bundle bundle = new Bundle();
            bundle.putString("dfuId", dfuID);
            bundle.putBoolean("isCentral", !isTc);
            dfuFragment = new DfuFragment();

            dfuFragment.setArguments(bundle);
            dfuFragment.show(getChildFragmentManager(), "dfu");
        } else
            Log.d("DFU", "**dfu fragemnt already exists ");

    }


    /**
     * Clears both update flags and the manager's pending update request, returning the fragment to
     * its normal pairing behaviour.
     */
    public void resetDfuProcess() {
        dfuDialogsInProgress = false;
        dfuInProgress = false;
        NovusLegacyBLEManager.getInstance().preventDfuMode();
        Log.d("BLE", "**resetDfuProcess");
    }
}
