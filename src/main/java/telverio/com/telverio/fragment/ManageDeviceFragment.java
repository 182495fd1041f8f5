/*
 * Drives a device-management screen for a set of stimulation units (EPGs) at up to four leg
 * positions, or all of them at once in Universal mode. The user picks a target from a popup; taps
 * on mode, feedback, intensity and bike-angle controls send Bluetooth commands, redraw the screen
 * at once and start timeout runnables. EventBus notifications then cancel those timeouts and
 * redraw from the BNSBodyData singleton, which holds the reported device state. The static
 * selectedEPG, the maps of pending runnables and refreshInProgress are shared by the handlers.
 * getViews must run before any refresh, because every Update method reads the view fields it
 * fills.
 */
package telverio.com.telverio.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import telverio.com.telverio.Characteristics.WriteCharacteristics;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.bluetooth.TelverioCommands;
import telverio.com.telverio.constants.uuiddata.NovusDataServiceUUID;
import telverio.com.telverio.custom.BatteryImageView;
import telverio.com.telverio.custom.BikeSettingsView;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSEpgData;
import telverio.com.telverio.model.BleEpgChannelAmplitudeGait;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives callbacks from three sources: view clicks through onClick, the embedded
 * BikeSettingsView through its delegate methods, and the event bus through onMessageEvent.
 */
public class ManageDeviceFragment extends BaseFragment implements View.OnClickListener, BikeSettingsView.BikeSettingsViewDelegate {
    private static final String TAG = "BLE:";
    private TextView defaultStimLvlText, defaultLabel, changeIntensity, selectSystemText;
    private ImageView intensityIM, gaitModeIM, bikeModeIM, trainingModeIM, vibrationIM, volumeIM, dropDownView, manImage,
            bikeSettingsIM, rightUpperEpgImage, rightLowerEpgImage, leftUpperEpgImage,
            leftLowerEpgImage, stimulationTouchIM, defaultIntensityIM;
    ImageView minusIM, plusIM;
    /**
     * Static, so the chosen target survives when the view or the fragment is recreated. Every
     * Update method branches on it: NoSelection dims the controls, Universal uses the aggregate
     * body data, and any position uses that one EPG's data.
     */
    public static Enums.SelectedDeviceType selectedEPG = Enums.SelectedDeviceType.NoSelection;
    private LinearLayout selectLegType, intensityView;
    private BatteryImageView batteryStatusIM;
    private Button setDefaultStimButton;
    /**
     * Both sets are cloned from the bike settings layout in getViews; showBikeSettings applies one
     * or the other to swap the body figure for the bike angle panel.
     */
    private ConstraintSet constraintSetHide = new ConstraintSet();
    private ConstraintSet constraintSetShow = new ConstraintSet();
    private BikeSettingsView bikeSettingsView;
    private Timer stepCountTimer;
    /**
     * Target EPG and the angles last sent from the bike settings view. ViewStimulationTiming
     * compares an incoming timing notification with these values to confirm that the device
     * applied the change.
     */
    private Enums.EpgPositionType positionAdjusted;
    /**
     * Whether the bike angle panel is on screen. showBikeSettings returns early when asked for the
     * state it is already in, so this must match the layout.
     */
    private Boolean bikeSettingsVisible = false;
    /**
     * True only when a single position is selected; showBikeSettings uses it to decide whether the
     * settings button returns when the panel closes.
     */
    private Boolean canShowBikeSettings = false;
    /**
     * Set only by checkFirmware; gates the visibility and enabling of the bike controls.
     */
    private Boolean bikeModeSupported = false;
    private float lastAdjustStartAngle = 0;
    private float lastAdjustedEndAngle = 0;
    /**
     * One pending intensity timeout per EPG. While any entry exists, UpdateIntensityUI keeps the
     * plus, minus and default controls disabled.
     */
    private HashMap<BNSEpgData, Runnable> adjustIntensityRunnables = new HashMap<>();
    /**
     * EPGs that were switched into a stimulating mode and still await a stimulation level
     * notification; ViewStimulationLevel removes them as their level arrives.
     */
    private ArrayList<BNSEpgData> resetIntensity = new ArrayList<>();
    /**
     * One pending feedback timeout per EPG; UpdateFeedbackUIEnabled disables the volume and
     * vibration icons while the relevant entries exist.
     */
    private HashMap<BNSEpgData, Runnable> updateFeedbackRunnables = new HashMap<>();
    /**
     * True between refreshUI and either the first accepted leg status or the refresh timeout.
     * While it is set, leg status notifications that find a request still pending are skipped.
     */
    private boolean refreshInProgress = false;
    private ConstraintLayout bikeSettingsConstraintLayout;
    /**
     * Delay used for the refresh, button and bike angle fallback runnables.
     */
    final int COMMAND_RESPONSE_TIMEOUT = 3500;
    /**
     * intensityLevelImages is indexed by level 0 to 9 directly; defaultIntensityLevelImages covers
     * levels 1 to 9 at index level minus 1.
     */
    private int[] intensityLevelImages, defaultIntensityLevelImages;
    private boolean fragmentBack = false;
    /**
     * Default level currently shown. UpdateIntensityUI loads it from the EPG, or fixes it at 5 for
     * firmware without a stored default, and the default button overwrites it.
     */
    private int defaultStimLevel;

    /**
     * Every event goes to the gesture detector, which sets the inherited tap flags. A double tap
     * toggles gait mode and a single tap only shows a hint. The flags are cleared after use so one
     * gesture causes one action. Returning true consumes the touch, so the view's own click
     * handling, and with it onClick, never runs for this view.
     */
    private View.OnTouchListener gaitTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                gestureDetector.onTouchEvent(event);
                if (mDoubleTapped) {
                    gaitModeTouchEvent();
                    mDoubleTapped = false;
                } else if (mSingleTapped) {
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex.getMessage());
            }
            return true;
        }
    };

    /**
     * Same double-tap gate as the gait listener, but it toggles bike mode.
     */
    private View.OnTouchListener bikeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                gestureDetector.onTouchEvent(event);
                if (mDoubleTapped) {
                    bikeModeTouchEvent();
                    mDoubleTapped = false;
                } else if (mSingleTapped) {
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex.getMessage());
            }
            return true;
        }
    };

    /**
     * Same double-tap gate, but it toggles training mode.
     */
    private View.OnTouchListener trainingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                gestureDetector.onTouchEvent(event);
                if (mDoubleTapped) {
                    trainingModeTouchEvent();
                    mDoubleTapped = false;
                } else if (mSingleTapped) {
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex.getMessage());
            }
            return true;
        }
    };

    /**
     * Same double-tap gate for manual stimulation. Because it consumes the touch, the click
     * listener also set on this view does not fire.
     */
    private View.OnTouchListener manualStimTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                gestureDetector.onTouchEvent(event);
                if (mDoubleTapped) {
                    manualStimulationTouchEvent();
                    mDoubleTapped = false;
                } else if (mSingleTapped) {
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex.getMessage());
            }
            return true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.manage_device, container, false);
        // Stored for the intensity preferences and the popup's dp conversion, which run later from
        // click handlers.
        mContext = inflater.getContext();
        TextView header = view.findViewById(R.id.header);
        header.setText(getString(R.string.manage_devices).toUpperCase());
        if(getActivity() instanceof AdvertiseActivity){
            ((AdvertiseActivity)getActivity()).visibleBottomBar();
        }
        // Created before getViews attaches the touch listeners that feed it.
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        /*Setting up Main Screen Background Image*/
        ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.manage_device);

        // Builds all view references and then runs a first checkFirmware and UpdateView, so the
        // returned view already reflects the stored state.
        getViews(view);

        return view;
    }

    private void getViews(View view) {
        ImageView rightBar = view.findViewById(R.id.right_view);

        // Hide the right view
        rightBar.setVisibility(View.GONE);

        trainingModeIM = view.findViewById(R.id.training_mode);
        gaitModeIM = view.findViewById(R.id.gait_mode);
        bikeModeIM = view.findViewById(R.id.bike_mode);
        vibrationIM = view.findViewById(R.id.vibration);
        volumeIM = view.findViewById(R.id.volume);
        bikeSettingsIM = view.findViewById(R.id.bike_settings_button);
        bikeSettingsIM.setVisibility(View.GONE);
        selectLegType = view.findViewById(R.id.select_leg_type);
        selectLegType.setOnClickListener(this);
        minusIM = view.findViewById(R.id.minus);
        plusIM = view.findViewById(R.id.plus);
        intensityIM = view.findViewById(R.id.intensity_level);
        defaultIntensityIM = view.findViewById(R.id.defaultStimLevel);
        // Ten images, one per level 0 through 9. adjustIntensity uses this length as its upper
        // bound, so levels above 9 are rejected.
        intensityLevelImages = new int[10];
        intensityLevelImages[0] = R.drawable.volumelevel00;
        intensityLevelImages[1] = R.drawable.volumelevel01;
        intensityLevelImages[2] = R.drawable.volumelevel02;
        intensityLevelImages[3] = R.drawable.volumelevel03;
        intensityLevelImages[4] = R.drawable.volumelevel04;
        intensityLevelImages[5] = R.drawable.volumelevel05;
        intensityLevelImages[6] = R.drawable.volumelevel06;
        intensityLevelImages[7] = R.drawable.volumelevel07;
        intensityLevelImages[8] = R.drawable.volumelevel08;
        intensityLevelImages[9] = R.drawable.volumelevel09;

        // Nine images for default levels 1 through 9, read at index level minus 1. No image exists
        // for a default of 0.
        defaultIntensityLevelImages = new int[9];
        defaultIntensityLevelImages[0] = R.drawable.defaultlevel01;
        defaultIntensityLevelImages[1] = R.drawable.defaultlevel02;
        defaultIntensityLevelImages[2] = R.drawable.defaultlevel03;
        defaultIntensityLevelImages[3] = R.drawable.defaultlevel04;
        defaultIntensityLevelImages[4] = R.drawable.defaultlevel05;
        defaultIntensityLevelImages[5] = R.drawable.defaultlevel06;
        defaultIntensityLevelImages[6] = R.drawable.defaultlevel07;
        defaultIntensityLevelImages[7] = R.drawable.defaultlevel08;
        defaultIntensityLevelImages[8] = R.drawable.defaultlevel09;

        defaultStimLvlText = view.findViewById(R.id.defaultLevelLabel);
        defaultLabel = view.findViewById(R.id.DefaultLabelTextView);
        setDefaultStimButton = view.findViewById(R.id.setDefaultStimButton);
        setDefaultStimButton.setOnClickListener(this);
        bikeSettingsView = view.findViewById(R.id.bike_settings_view);
        // Lets the panel report its close button and angle changes back through
        // bikeSettingsViewXButtonPressed and bikeSettingsViewDidUpdateAngles.
        bikeSettingsView.delegate = this;
        batteryStatusIM = view.findViewById(R.id.battery);

        selectSystemText = view.findViewById(R.id.select_system_text);
        dropDownView = view.findViewById(R.id.drop_down_view);
        manImage = view.findViewById(R.id.man_image);
        leftLowerEpgImage = view.findViewById(R.id.left_lower_epg_m);
        leftUpperEpgImage = view.findViewById(R.id.left_upper_epg_m);
        rightLowerEpgImage = view.findViewById(R.id.right_lower_epg_m);
        rightUpperEpgImage = view.findViewById(R.id.right_upper_epg_m);

        ImageView setUpQuestionIM = view.findViewById(R.id.set_up_question);
        changeIntensity = view.findViewById(R.id.change_intensity);
        stimulationTouchIM = view.findViewById(R.id.stimulation_touch);
        setUpQuestionIM.setOnClickListener(this);
        stimulationTouchIM.setOnClickListener(this);
        intensityView = view.findViewById(R.id.intensity_view);

        trainingModeIM.setOnTouchListener(trainingTouchListener);
        bikeModeIM.setOnTouchListener(bikeTouchListener);
        gaitModeIM.setOnTouchListener(gaitTouchListner);
        stimulationTouchIM.setOnTouchListener(manualStimTouchListener);
        volumeIM.setOnClickListener(this);
        vibrationIM.setOnClickListener(this);
        bikeSettingsIM.setOnClickListener(this);
        minusIM.setOnClickListener(this);
        plusIM.setOnClickListener(this);

        bikeSettingsConstraintLayout = view.findViewById(R.id.bike_settings_constraint_layout);
        // Both sets start as copies of the layout as inflated. The show set then hides the body
        // figure and reveals the bike panel, while the hide set keeps the original arrangement.
        constraintSetHide.clone(bikeSettingsConstraintLayout);
        constraintSetShow.clone(bikeSettingsConstraintLayout);
        constraintSetShow.setVisibility(R.id.man_view, ConstraintSet.GONE);
        constraintSetShow.setVisibility(R.id.bike_settings_view, ConstraintSet.VISIBLE);

        // Runs first so bikeModeSupported is known before UpdateView enables or dims the bike
        // controls.
        checkFirmware();
        UpdateView();
    }

    /**
     * Applies one transparency value to the three mode icons and the two feedback icons together.
     */
    private void setShade(float alpha) {
        trainingModeIM.setAlpha(alpha);
        gaitModeIM.setAlpha(alpha);
        bikeModeIM.setAlpha(alpha);
        vibrationIM.setAlpha(alpha);
        volumeIM.setAlpha(alpha);
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        Log.d(TAG, "ManageDeviceFragment onResume");

        // Fresh maps drop entries from an earlier session. A runnable that is still scheduled then
        // finds nothing to remove and only redraws, instead of keeping controls disabled.
        adjustIntensityRunnables = new HashMap<>();
        updateFeedbackRunnables = new HashMap<>();
        // The screen is refreshed only while the body data marks it active and Bluetooth is on;
        // otherwise the host activity switches to its setup view.
        if (bodyData.managedScreenActive && adapter.isEnabled()) {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getName());
            if (frag != null) {
                if (frag.isVisible()) {
                    if(getActivity() instanceof AdvertiseActivity){
                        ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.manage_device);
                        ((AdvertiseActivity)getActivity()).visibleBottomBar();
                    }
                }
            }
            refreshUI();
        } else {
            ((AdvertiseActivity) getActivity()).showSetupView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view starts from the layout, so the flag is cleared to keep showBikeSettings
        // from treating the new view as already showing the panel.
        bikeSettingsVisible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            super.onHiddenChanged(hidden);
            // Refreshes when the fragment is shown again through a hide and show transaction,
            // because notifications may have changed the state meanwhile.
            if (!hidden) {
                refreshUI();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex.getMessage());
        }
    }

    /**
     * Redraws the labels and markers, asks every EPG for its status, and locks the controls until
     * an answer or the timeout. Marking each EPG's leg status characteristic as pending lets
     * ViewLegStatusHandler skip notifications that arrive before the fresh answers.
     */
    private void refreshUI() {
        UpdateSelectedSystemText();
        UpdateEpgUI();
        checkFirmware();
        bikeSettingsIM.setVisibility(View.GONE);

        //Send default get status commands
        TelverioCommands.sendRefreshStatusCommand();

        //Mark the leg status characteristic pending for each EPG
        ArrayList<BNSEpgData> allEpgData = BNSBodyData.getSingleton().getAllEpgData(true);
        for (int index = 0; index < allEpgData.size(); index++) {
            BNSEpgData epgData = allEpgData.get(index);
            // Upper cuffs and lower units report their leg status on different characteristics,
            // chosen by isCuffUpper.
            String pendingUUID = epgData.isCuffUpper ? NovusDataServiceUUID.BNS_BT_UPPER_LEG_STATUS__CHARACTERISTIC_ID : NovusDataServiceUUID.BNS_BT_LOWER_LEG_STATUS__CHARACTERISTIC_ID;
            TelverioCommands.setUUIDPending(epgData.position, pendingUUID);
        }

        // Controls stay locked until ViewLegStatusHandler accepts a leg status or
        // refreshTimeoutRunnable fires.
        EnableTouchables(false);
        selectLegType.setEnabled(false);
        startRefreshTimer();
    }

    /**
     * Fallback when no accepted leg status arrives in time: it ends the refresh, unlocks the
     * target selector and redraws from whatever state is stored.
     */
    private Runnable refreshTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                refreshInProgress = false;
                checkFirmware();
                selectLegType.setEnabled(true);
                UpdateUI();
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex.getMessage());
            }
        }
    };

    /**
     * The flag is set together with scheduling, so it is true exactly while this runnable may
     * still fire.
     */
    private void startRefreshTimer() {
        scheduleRunnable(refreshTimeoutRunnable, COMMAND_RESPONSE_TIMEOUT);
        refreshInProgress = true;
    }

    /**
     * Called once a leg status is accepted, so the fallback does not redraw a second time.
     */
    private void stopRefreshTimer() {
        try {
            refreshInProgress = false;
            cancelRunnable(refreshTimeoutRunnable);
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex.getMessage());
        }
    }

    /**
     * Bike mode counts as supported only if every connected EPG has appVersion1 of 2 or more,
     * reports BikeModeEnabled on its leg's gait characteristic, and is not an L100. With no EPGs
     * the flag stays true. For example, with two EPGs where one has appVersion1 equal to 1,
     * support is false, so the bike icons are hidden, the panel closes and, if either EPG has bike
     * mode on, a universal bike-off command is sent.
     */
    private void checkFirmware() {
        ArrayList<BNSEpgData> allEpgData = BNSBodyData.getSingleton().getAllEpgData(true);
        Enums.LegType legType = Enums.LegType.NA;
        String uuid = NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
        boolean bikeSupportedByAll = true;
        boolean bikeModeEnabled = false;
        for (int index = 0; index < allEpgData.size(); index++) {
            BNSEpgData epgData = allEpgData.get(index);
            if(epgData.isBikeOn()) {
                bikeModeEnabled = true;
            }
            if (epgData.appVersion1 < 2) {
                bikeSupportedByAll = false;
            }
            // Maps the position to its leg and to the upper or lower gait characteristic; both
            // values are used as keys for the lookup below.
            switch (epgData.position) {
                case LowerLeft:
                    legType = Enums.LegType.LEFT_LEG;
                    uuid = NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
                    break;
                case UpperLeft:
                    legType = Enums.LegType.LEFT_LEG;
                    uuid = NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
                    break;
                case LowerRight:
                    legType = Enums.LegType.RIGHT_LEG;
                    uuid = NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
                    break;
                case UpperRight:
                    legType = Enums.LegType.RIGHT_LEG;
                    uuid = NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
                    break;
            }
            // The cast expects the stored entry for this characteristic to be a
            // BleEpgChannelAmplitudeGait.
            BleEpgChannelAmplitudeGait gaitData = (BleEpgChannelAmplitudeGait) BNSBodyData.getSingleton().getLegData(legType).uuidLegData.get(uuid);
            if (gaitData.BikeModeEnabled == false) {
                bikeSupportedByAll = false;
            }
            if (epgData.isL100()) {
                bikeSupportedByAll = false;
            }
        }
        bikeModeSupported = bikeSupportedByAll;
        if (bikeModeSupported) {
            bikeModeIM.setVisibility(View.VISIBLE);
            if (!bikeSettingsVisible)
                bikeSettingsIM.setVisibility(View.VISIBLE);
        } else {
            bikeSettingsIM.setVisibility(View.GONE);
            bikeModeIM.setVisibility(View.GONE);
            // Closes the panel with animation if it is open; showBikeSettings does nothing if it
            // is already closed.
            showBikeSettings(false, true);
        }
        // Turns bike mode off on all units when it is active but not supported by all of them.
        if (!bikeSupportedByAll && bikeModeEnabled) {
            TelverioCommands.sendStimulationBikeModeCommandUniversal(false);
        }
    }

    /**
     * EventBus already delivers on the main thread, so runOnUiThread runs each handler
     * immediately. Events without an id are dropped before the shared base handling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        if (event.eventID == null)
            return;

        handleMessageEvent(event);

        switch (event.eventID) {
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
            case "BLE OFF":
                // Leaves the screen when Bluetooth is switched off.
                getFragmentManager().popBackStack();
                break;
            case "NOTIFY_LEG_STATUS":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewLegStatusHandler(event);
                    }
                });
                break;
            case "NOTIFY_VIBRATION_FEEDBACK":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewVibrationFeedback(event);
                    }
                });
                break;
            case "NOTIFY_STIMULATION_TIMING":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewStimulationTiming(event);
                    }
                });
                break;
            case "NOTIFY_STIMULATION_LEVEL":
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewStimulationLevel(event);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Dims a disabled icon to half transparency so its enabled state is visible.
     */
    private void EnableTouchImage(ImageView imageView, boolean enabled) {
        imageView.setEnabled(enabled);
        if (enabled)
            imageView.setAlpha(1.0f);
        else
            imageView.setAlpha(0.5f);
    }

    /**
     * Bike mode is enabled only when it is also supported, but its transparency follows the
     * requested state alone.
     */
    private void EnableTouchables(boolean enabled) {
        gaitModeIM.setEnabled(enabled);
        bikeModeIM.setEnabled(enabled && bikeModeSupported);
        trainingModeIM.setEnabled(enabled);
        stimulationTouchIM.setEnabled(enabled);
        if (enabled) {
            gaitModeIM.setAlpha(1.0f);
            bikeModeIM.setAlpha(1.0f);
            trainingModeIM.setAlpha(1.0f);
            stimulationTouchIM.setAlpha(1.0f);
        } else {
            gaitModeIM.setAlpha(0.5f);
            bikeModeIM.setAlpha(0.5f);
            trainingModeIM.setAlpha(0.5f);
            stimulationTouchIM.setAlpha(0.5f);
        }
    }

    /**
     * Called on leg status notifications and normally the point where a refresh or a command round
     * trip ends. It redraws everything after rechecking firmware support and stops the button
     * fallback timer.
     */
    private void ViewLegStatusHandler(MessageEvent event) {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        /*Show setup view if the system cannot be in universal mode*/
        if (!bnsBodyData.canBeInUniversalMode) {
            Fragment fragment = AppUtil.getInstance().checkIfFragmentExists(ManageDeviceFragment.class);
            if (fragment != null && fragment.isVisible()) {
                ((AdvertiseActivity) getActivity()).showSetupView();
                return;
            }
        }
        //Ignore updates while a leg status request is pending during a refresh or in universal mode
        if ((selectedEPG == Enums.SelectedDeviceType.Universal || refreshInProgress) && bnsBodyData.isLegStatusRequestPending()) {
            Log.d(TAG, "Skipping Leg Status due to Pending UUID");
        } else {
            // The first accepted status ends the refresh early and unlocks the target selector
            // that refreshUI locked.
            if (refreshInProgress) {
                stopRefreshTimer();
                selectLegType.setEnabled(true);
            }

            checkFirmware();
            cancelRefreshButtonsTimer();
            UpdateView();
        }
    }

    /**
     * On disconnect the setup view is shown when Universal mode is no longer possible; otherwise
     * firmware support and the screen are recomputed for the units that remain.
     */
    private void ViewDisconnectedHander(MessageEvent event) {
        try {
            if (!BNSBodyData.getSingleton().canBeInUniversalMode) {
                ((AdvertiseActivity) getActivity()).showSetupView();
            } else {
                checkFirmware();
                UpdateView();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex.getMessage());
        }
    }

    /**
     * A timing notification confirms a bike angle change when it comes from the EPG that was
     * adjusted and now reports exactly the angles that were sent. The fallback is then cancelled
     * and the panel unlocked. The sliders are redrawn only if the notification belongs to the
     * selected position.
     */
    private void ViewStimulationTiming(MessageEvent event) {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        BNSEpgData selectedEpgData = bnsBodyData.getEpgData(event.epgPosition);
        float start = selectedEpgData.bikeStartAngle;
        float end = selectedEpgData.bikeEndAngle;
        if(positionAdjusted == event.epgPosition && lastAdjustStartAngle == start && lastAdjustedEndAngle == end) {
            cancelRunnable(updateBikeSettingsRunnable);
            bikeSettingsView.setEnabled(true);
        }
        if (event.epgPosition == bnsBodyData.getEpgPosition(selectedEPG)) {
            updateBikeModeSettings(event.epgPosition);
        }
    }

    /**
     * A level notification ends the pending intensity timeout for that EPG and clears its awaiting
     * mark. It then copies the reported level into preferences and redraws.
     */
    private void ViewStimulationLevel(MessageEvent event) {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        BNSEpgData selectedEpgData = bnsBodyData.getEpgData(event.epgPosition);
        cancelIntensityAdjustTimer(selectedEpgData);
        if(resetIntensity.contains(selectedEpgData)) {
            resetIntensity.remove(selectedEpgData);
        }
        adjustIntensityComplete(selectedEpgData);
    }

    /**
     * In Universal mode the icons are redrawn only after the last pending EPG has answered, so
     * partial replies do not show mixed states; a single target redraws at once.
     */
    private void ViewVibrationFeedback(MessageEvent event) {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        BNSEpgData selectedEpgData = bnsBodyData.getEpgData(event.epgPosition);
        cancelUpdateFeedbackTimer(selectedEpgData);
        if (selectedEPG != Enums.SelectedDeviceType.Universal || updateFeedbackRunnables.size() == 0) {
            UpdateFeedbackUI();
        }
    }

    /**
     * Full redraw: the target label, the body markers, then every control.
     */
    private void UpdateView() {
        UpdateSelectedSystemText();
        UpdateEpgUI();
        UpdateUI();
    }

    private void ViewConnectedHander(MessageEvent event) {

    }

    /**
     * Order matters here. The mode methods each call EnableTouchables(false), and UpdateButtonsUI
     * runs after them to set the final enabled state. UpdateFeedbackUI likewise overrides the
     * enabling done by UpdateUISelection for the feedback icons.
     */
    private void UpdateUI() {
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            UpdateUINoSelection();
        } else {
            UpdateUISelection();
            UpdateBatteryStatus();
            UpdateTrainingMode();
            UpdateGaitMode();
            UpdateBikeMode();
            UpdateManualStimMode();
            UpdateManualStimStatus();
            UpdateFeedbackUI();
            UpdateIntensityUI();
            UpdateEpgUI();
            UpdateButtonsUI();
            UpdateBikeSettingsUI();
        }
    }

    /**
     * With no target, every control is disabled. UpdateIntensityUI shows the grey image and
     * UpdateBatteryStatus hides the battery.
     */
    private void UpdateUINoSelection() {
        batteryStatusIM.setEnabled(false);
        EnableTouchables(false);
        minusIM.setEnabled(false);
        plusIM.setEnabled(false);
        volumeIM.setEnabled(false);
        vibrationIM.setEnabled(false);
        UpdateIntensityUI();
        bikeSettingsIM.setVisibility(View.GONE);
        UpdateManualStimMode();
        UpdateBatteryStatus();
    }

    private void UpdateUISelection() {
        batteryStatusIM.setEnabled(true);
        minusIM.setEnabled(true);
        plusIM.setEnabled(true);
        volumeIM.setEnabled(true);
        vibrationIM.setEnabled(true);
    }

    /**
     * Universal reads the aggregate low and warning flags; a single target reads its own. Low
     * takes precedence over warning, and both show their own image with a percentage of 0. Only
     * the normal image shows the voltage percentage.
     */
    private void UpdateBatteryStatus() {
        try {
            batteryStatusIM.setEnabled(true);
            BNSBodyData bodyData = BNSBodyData.getSingleton();
            boolean isLow = false;
            boolean isWarn = false;
            if (selectedEPG == Enums.SelectedDeviceType.NoSelection)
                batteryStatusIM.setVisibility(View.INVISIBLE);
            else {
                if (selectedEPG == Enums.SelectedDeviceType.Universal) {
                    isLow = bodyData.getBatteryLow();
                    isWarn = bodyData.getBatteryWarn();
                } else {
                    BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
                    isLow = epgData.getBatteryLow();
                    isWarn = epgData.getBatteryWarn();
                }
                batteryStatusIM.setVisibility(View.VISIBLE);
                if (isLow) {
                    batteryStatusIM.setImageResource(R.drawable.low_battery);
                    batteryStatusIM.setPercentage(0);
                } else if (isWarn) {
                    batteryStatusIM.setImageResource(R.drawable.battery_warn);
                    batteryStatusIM.setPercentage(0);
                } else {
                    int batteryVoltage = bodyData.getBatteryVoltagePercentage(selectedEPG);
                    batteryStatusIM.setImageResource(R.drawable.battery_box);
                    batteryStatusIM.setPercentage(batteryVoltage);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex.getMessage());
        }
    }

    private void UpdateTrainingMode() {
        boolean trainingModeOn = false;
        try {
            if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
                trainingModeIM.setAlpha(0.5f);
            } else {
                trainingModeIM.setAlpha(1.0f);
                trainingModeOn = getTrainingMode();
                trainingOnUI(trainingModeOn);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex.getMessage());
        }
    }

    /**
     * NoSelection gives false, Universal asks the body data, and a single position asks its own
     * EPG data.
     */
    private boolean getTrainingMode() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            return false;
        } else if (selectedEPG == Enums.SelectedDeviceType.Universal) {
            return bodyData.isTrainingOn();
        } else {
            return epgData.isTrainingOn();
        }
    }

    private void UpdateGaitMode() {
        boolean gaitModeOn = false;
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            gaitModeIM.setAlpha(0.5f);
        } else {
            gaitModeIM.setAlpha(1.0f);
            gaitModeOn = getGaitMode();
            gaitOnUI(gaitModeOn);
        }
    }

    /**
     * When bike mode is unsupported the icon is dimmed and shown as off, whatever the device
     * reports.
     */
    private void UpdateBikeMode() {
        boolean bikeModeOn = false;
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection || !bikeModeSupported) {
            bikeModeIM.setAlpha(0.5f);
            if (!bikeModeSupported) {
                bikeOnUI(false);
            }
        } else {
            bikeModeIM.setAlpha(1.0f);
            bikeModeOn = getBikeMode();
            bikeOnUI(bikeModeOn);
        }
    }

    /**
     * Manual stimulation applies only to one position, so the icon is hidden for Universal and for
     * no selection.
     */
    private void UpdateManualStimMode() {
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection
                || selectedEPG == Enums.SelectedDeviceType.Universal) {
            stimulationTouchIM.setVisibility(View.INVISIBLE);
        } else {
            stimulationTouchIM.setVisibility(View.VISIBLE);
        }
    }

    private boolean getGaitMode() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            return false;
        } else if (selectedEPG == Enums.SelectedDeviceType.Universal) {
            return bodyData.isGaitOn();
        } else {
            return epgData.isGaitOn();
        }
    }

    private boolean getBikeMode() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            return false;
        } else if (selectedEPG == Enums.SelectedDeviceType.Universal) {
            return bodyData.isBikeOn();
        } else {
            return epgData.isBikeOn();
        }

    }

    /**
     * Leaves the icon as it is for Universal and no selection, where UpdateManualStimMode has
     * hidden it anyway.
     */
    private void UpdateManualStimStatus() {
        if (selectedEPG == Enums.SelectedDeviceType.Universal || selectedEPG == Enums.SelectedDeviceType.NoSelection)
            return;

        boolean manualStimOn = getManualStimMode();

        stimulationOnUI(manualStimOn);
    }

    private boolean getManualStimMode() {
        BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            return false;
        } else if (selectedEPG == Enums.SelectedDeviceType.Universal) {
            return false;
        } else {
            return epgData.manualStimOn;
        }
    }

    /**
     * The modes exclude each other on screen. Only the active one stays enabled, checked in the
     * order gait, bike, training, manual, so the user must switch it off before choosing another.
     * With none active, every mode is enabled except manual stimulation for Universal or no
     * selection. The default-level button ends up enabled only while some mode is on, overriding
     * UpdateIntensityUI.
     */
    private void UpdateButtonsUI() {
        BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
        boolean gaitModeOn = getGaitMode();
        boolean bikeModeOn = getBikeMode();
        boolean trainingModeOn = getTrainingMode();
        boolean manualStimOn = getManualStimMode();

        setDefaultStimButton.setEnabled(true);
        if (gaitModeOn) {
            EnableTouchImage(gaitModeIM, true);
            EnableTouchImage(bikeModeIM, false);
            EnableTouchImage(trainingModeIM, false);
            EnableTouchImage(stimulationTouchIM, false);
        } else if (bikeModeOn) {
            EnableTouchImage(gaitModeIM, false);
            EnableTouchImage(bikeModeIM, bikeModeSupported);
            EnableTouchImage(trainingModeIM, false);
            EnableTouchImage(stimulationTouchIM, false);
        } else if (trainingModeOn) {
            EnableTouchImage(gaitModeIM, false);
            EnableTouchImage(bikeModeIM, false);
            EnableTouchImage(trainingModeIM, true);
            EnableTouchImage(stimulationTouchIM, false);
        } else if (manualStimOn) {
            EnableTouchImage(gaitModeIM, false);
            EnableTouchImage(bikeModeIM, false);
            EnableTouchImage(trainingModeIM, false);
            EnableTouchImage(stimulationTouchIM, true);
        } else {
            setDefaultStimButton.setEnabled(false);
            EnableTouchImage(gaitModeIM, true);
            EnableTouchImage(bikeModeIM, bikeModeSupported);
            EnableTouchImage(trainingModeIM, true);
            if (selectedEPG == Enums.SelectedDeviceType.Universal || selectedEPG == Enums.SelectedDeviceType.NoSelection) {
                EnableTouchImage(stimulationTouchIM, false);
            } else {
                EnableTouchImage(stimulationTouchIM, true);
            }
        }
    }

    /**
     * The panel can be opened only for a single position. No selection closes it without
     * animation, while Universal closes it animated. For a position the sliders are loaded with
     * its stored angles.
     */
    private void UpdateBikeSettingsUI() {
        switch (selectedEPG) {
            case NoSelection:
                canShowBikeSettings = false;
                bikeSettingsIM.setVisibility(View.GONE);
                showBikeSettings(false, false);
                break;
            case Universal:
                canShowBikeSettings = false;
                bikeSettingsIM.setVisibility(View.GONE);
                showBikeSettings(false, true);
                break;
            case LowerLeft:
            case LowerRight:
            case UpperLeft:
            case UpperRight:
                canShowBikeSettings = true;
                // The open panel replaces the settings button, so the button is shown only while
                // the panel is closed and bike mode is supported.
                if (!bikeSettingsVisible && bikeModeSupported)
                    bikeSettingsIM.setVisibility(View.VISIBLE);
                else
                    bikeSettingsIM.setVisibility(View.GONE);
                updateBikeModeSettings(BNSBodyData.getSingleton().getEpgPosition(selectedEPG));
                break;
        }
    }

    /**
     * Runs after a popup choice has changed selectedEPG and redraws everything for the new target.
     */
    private void UpdateEpgSelectionUI() {
        selectLegType.setClickable(true);
        dropDownView.setVisibility(View.VISIBLE);
        UpdateSelectedSystemText();
        UpdateUI();
    }

    /**
     * An upper unit may be mounted on the other leg. For example, with UpperRight selected but not
     * available as right, the label reads left upper cuff. Lower units always keep their side.
     */
    private void UpdateSelectedSystemText() {
        if (selectSystemText != null) {
            BNSBodyData bodyData = BNSBodyData.getSingleton();
            if (selectedEPG == Enums.SelectedDeviceType.UpperRight) {
                if (bodyData.upperRightIsAvailableAsRight())
                    selectSystemText.setText(getString(R.string.right_upper_cuff));
                else
                    selectSystemText.setText(getString(R.string.left_upper_cuff));
            } else if (selectedEPG == Enums.SelectedDeviceType.UpperLeft) {
                if (bodyData.upperLeftIsAvailableAsLeft()) {
                    selectSystemText.setText(getString(R.string.left_upper_cuff));
                } else
                    selectSystemText.setText(getString(R.string.right_upper_cuff));
            } else if (selectedEPG == Enums.SelectedDeviceType.LowerRight) {
                selectSystemText.setText(getString(R.string.right_lower_cuff));
            } else if (selectedEPG == Enums.SelectedDeviceType.LowerLeft) {
                selectSystemText.setText(getString(R.string.left_lower_cuff));
            } else if (selectedEPG == Enums.SelectedDeviceType.Universal) {
                selectSystemText.setText(getString(R.string.universal));
            } else {
                selectSystemText.setText(getString(R.string.select_system_to_mange));
            }
        }
    }

    /**
     * Universal and no selection show every available marker. A single position shows only its own
     * marker, swapped to the other leg when an upper cuff is flagged isOppositeLeg, so the
     * highlight follows the leg the cuff is on.
     */
    private void UpdateEpgUI() {
        if (selectedEPG == Enums.SelectedDeviceType.NoSelection
                || selectedEPG == Enums.SelectedDeviceType.Universal) {
            ViewEpgUI();
        } else {
            clearEpgs();
            Enums.SelectedDeviceType tempSelectedEpg = selectedEPG;
            BNSEpgData rightUpperEpgData = BNSBodyData.getSingleton().rightLegData.upperEpgData;
            BNSEpgData leftUpperEpgData = BNSBodyData.getSingleton().leftLegData.upperEpgData;
            if (tempSelectedEpg == Enums.SelectedDeviceType.UpperRight && rightUpperEpgData.isOppositeLeg()) {
                tempSelectedEpg = Enums.SelectedDeviceType.UpperLeft;
            } else if (tempSelectedEpg == Enums.SelectedDeviceType.UpperLeft && leftUpperEpgData.isOppositeLeg()) {
                tempSelectedEpg = Enums.SelectedDeviceType.UpperRight;
            }

            if (tempSelectedEpg == Enums.SelectedDeviceType.UpperRight)
                rightUpperEpgImage.setVisibility(View.VISIBLE);
            else if (tempSelectedEpg == Enums.SelectedDeviceType.UpperLeft)
                leftUpperEpgImage.setVisibility(View.VISIBLE);
            else if (tempSelectedEpg == Enums.SelectedDeviceType.LowerRight)
                rightLowerEpgImage.setVisibility(View.VISIBLE);
            else if (tempSelectedEpg == Enums.SelectedDeviceType.LowerLeft)
                leftLowerEpgImage.setVisibility(View.VISIBLE);

        }
    }

    private void clearEpgs() {
        rightUpperEpgImage.setVisibility(View.INVISIBLE);
        rightLowerEpgImage.setVisibility(View.INVISIBLE);
        leftUpperEpgImage.setVisibility(View.INVISIBLE);
        leftLowerEpgImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Upper markers appear when a cuff is available for that side from either unit. Lower markers
     * appear only when the unit is present and touch is enabled, the same rules as the selection
     * popup.
     */
    private void ViewEpgUI() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        manImage.setVisibility(View.VISIBLE);
        if (bodyData.upperRightIsAvailableAsRight() || bodyData.upperLeftIsAvailableAsRight()) {
            rightUpperEpgImage.setVisibility(View.VISIBLE);
        } else {
            rightUpperEpgImage.setVisibility(View.INVISIBLE);
        }
        if (bodyData.rightLegData.lowerEpgData.isEpgAvail && bodyData.rightLegData.lowerEpgData.touchEnabled == true) {
            rightLowerEpgImage.setVisibility(View.VISIBLE);
        } else {
            rightLowerEpgImage.setVisibility(View.INVISIBLE);
        }
        if (bodyData.upperLeftIsAvailableAsLeft() || bodyData.upperRightIsAvailableAsLeft()) {
            leftUpperEpgImage.setVisibility(View.VISIBLE);
        } else {
            leftUpperEpgImage.setVisibility(View.INVISIBLE);
        }
        if (bodyData.leftLegData.lowerEpgData.isEpgAvail && bodyData.leftLegData.lowerEpgData.touchEnabled == true) {
            leftLowerEpgImage.setVisibility(View.VISIBLE);
        } else {
            leftLowerEpgImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The local defaultStimLevel is the level drawn on the main gauge, while the field holds the
     * default. For example, new firmware with a stored default of 4 and training on at level 6
     * shows gauge image 6, default image index 3 and text 6, and allows changes only when no
     * intensity timeout is pending. With no mode on, the gauge shows the default and stays
     * disabled.
     */
    private void UpdateIntensityUI() {
        boolean intensityClickable = false;
        boolean showDefault = false;
        int defaultStimLevel = this.defaultStimLevel;
        if(selectedEPG != Enums.SelectedDeviceType.Universal && selectedEPG != Enums.SelectedDeviceType.NoSelection) {
            BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
            // Only firmware flagged Post_v_2_6_FW stores a default level; older units get a fixed
            // default of 5 and the default widgets are hidden.
            if(epgData.Post_v_2_6_FW == true) {
                defaultLabel.setVisibility(View.VISIBLE);
                setDefaultStimButton.setVisibility(View.VISIBLE);
                defaultStimLvlText.setVisibility(View.VISIBLE);
                defaultIntensityIM.setVisibility(View.VISIBLE);
                showDefault = true;
                this.defaultStimLevel = epgData.getDefaultStimLevel();
            } else {
                defaultLabel.setVisibility(View.INVISIBLE);
                setDefaultStimButton.setVisibility(View.INVISIBLE);
                defaultStimLvlText.setVisibility(View.INVISIBLE);
                defaultIntensityIM.setVisibility(View.INVISIBLE);
                this.defaultStimLevel = 5;
            }
            intensityView.setVisibility(View.VISIBLE);
            if (epgData.isTrainingOn() || epgData.isGaitOn() || epgData.isBikeOn()) {
                defaultStimLevel = epgData.stimulationLevel;
                if (adjustIntensityRunnables.size() == 0) {
                    intensityClickable = true;
                } else {
                    intensityClickable = false;
                }
                // Tints the default button while a mode is active, the only state in which it can
                // be pressed.
                setDefaultStimButton.getBackground().setColorFilter(Color.parseColor("#FFC425"), PorterDuff.Mode.MULTIPLY);
            }
            else {
                defaultStimLevel = this.defaultStimLevel;
                setDefaultStimButton.getBackground().clearColorFilter();
            }
            intensityIM.setImageResource(intensityLevelImages[defaultStimLevel]);
            defaultIntensityIM.setImageResource(defaultIntensityLevelImages[this.defaultStimLevel-1]);
            changeIntensity.setText(String.format("%d", defaultStimLevel));
        } else {
            // Universal and no selection draw the gauge for the last default level in grey through
            // a mutated copy, so the shared drawable keeps its colours, and hide the intensity and
            // default widgets.
            Drawable drawable = getResources().getDrawable(intensityLevelImages[defaultStimLevel]).mutate();
            setDefaultStimButton.getBackground().clearColorFilter();
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            changeIntensity.setText("");
            intensityIM.setImageDrawable(drawable);
            defaultLabel.setVisibility(View.INVISIBLE);
            intensityView.setVisibility(View.INVISIBLE);
            setDefaultStimButton.setVisibility(View.INVISIBLE);
        }
        // The default number and image appear only for firmware that stores a default.
        defaultStimLvlText.setText(showDefault  ? String.valueOf(this.defaultStimLevel) : "");
        defaultIntensityIM.setVisibility(showDefault ? View.VISIBLE : View.INVISIBLE);
        plusIM.setEnabled(intensityClickable);
        minusIM.setEnabled(intensityClickable);
        changeIntensity.setEnabled(intensityClickable);
        setDefaultStimButton.setEnabled(intensityClickable);
        float alpha = intensityClickable ? 1.0f : 0.5f;
        plusIM.setAlpha(alpha);
        minusIM.setAlpha(alpha);
        changeIntensity.setAlpha(alpha);
        intensityIM.setAlpha(alpha);
    }

    /**
     * Each of these four methods locks every mode icon before showing the new state.
     * UpdateButtonsUI unlocks them again once a notification or the button timeout triggers a
     * redraw.
     */
    private void gaitOnUI(boolean gaitModeOn) {
        EnableTouchables(false);
        if (gaitModeOn)
            gaitModeIM.setImageResource(R.drawable.gait_mode_selected_m);
        else
            gaitModeIM.setImageResource(R.drawable.gait_mode_m);
    }

    private void bikeOnUI(boolean bikeModeOn) {
        EnableTouchables(false);
        if (bikeModeOn)
            bikeModeIM.setImageResource(R.drawable.bike_mode_selected_m);
        else
            bikeModeIM.setImageResource(R.drawable.bike_mode_m);
    }

    private void trainingOnUI(boolean trainingModeOn) {
        EnableTouchables(false);
        if (trainingModeOn)
            trainingModeIM.setImageResource(R.drawable.training_mode_selected_m);
        else
            trainingModeIM.setImageResource(R.drawable.training_mode_m);
    }

    private void stimulationOnUI(boolean stimOn) {
        EnableTouchables(false);
        if (stimOn)
            stimulationTouchIM.setImageResource(R.drawable.touch_o);
        else
            stimulationTouchIM.setImageResource(R.drawable.touch);
    }

    /**
     * Three states: off, on, or on with audio feedback; the feedback flag matters only while audio
     * is on.
     */
    private void setAudioUI(Boolean audioOn, boolean audioFeedback) {
        if (audioOn) {
            if (audioFeedback)
                volumeIM.setImageResource(R.drawable.audio_feedback_on);
            else
                volumeIM.setImageResource(R.drawable.audio_on);
        } else
            volumeIM.setImageResource(R.drawable.audio_off);
    }

    private void setVibrationUI(Boolean vibrationOn) {
        if (vibrationOn)
            vibrationIM.setImageResource(R.drawable.vibration_on);
        else
            vibrationIM.setImageResource(R.drawable.vibration_off);
    }

    /**
     * A single position is enabled when its own feedback timeout is not pending; Universal
     * requires no pending timeouts at all; no selection leaves both icons disabled.
     */
    private void UpdateFeedbackUIEnabled() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        Boolean enabled = false;
        switch (selectedEPG) {
            case LowerLeft:
            case LowerRight:
            case UpperRight:
            case UpperLeft:
                enabled = updateFeedbackRunnables.get(epgData) == null;
                break;
            case Universal:
                enabled = updateFeedbackRunnables.size() == 0;
                break;
        }
        float alpha = enabled ? 1.0f : 0.5f;
        volumeIM.setAlpha(alpha);
        vibrationIM.setAlpha(alpha);
        volumeIM.setEnabled(enabled);
        vibrationIM.setEnabled(enabled);
    }

    private void UpdateFeedbackUI() {
        UpdateFeedbackUIEnabled();
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        // Without data for a single EPG, the icons show the aggregate audio and vibration state of
        // the body data.
        if (epgData == null) {
            setAudioUI(bodyData.isAudioOn(), bodyData.isAudioFeedbackOn());
            setVibrationUI(bodyData.isVibrationOn());
        } else {
            setAudioUI(epgData.audioOn, epgData.isAudioFeedbackOn());
            setVibrationUI(epgData.isVibrationOn());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setDefaultStimButton:
                BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
                // Only levels 1 to 9 can become the default, matching the nine default images. The
                // level is stored as the default, then resent as the current level so the
                // intensity timeout and redraw run.
                if (epgData != null && epgData.stimulationLevel > 0 && epgData.stimulationLevel <= 9) {
                    defaultStimLevel = epgData.stimulationLevel;
                    BNSBodyData.getSingleton().getEpgData(selectedEPG).setDefaultStimLevel(defaultStimLevel);
                    adjustIntensity(BNSBodyData.getSingleton().getEpgData(selectedEPG), epgData.stimulationLevel);
                    UpdateUI();
                }
                break;
            case R.id.volume:
                audioTouchEvent();
                break;
            case R.id.vibration:
                vibrationTouchEvent();
                break;
            case R.id.bike_settings_button:
                bikeSettingsTouchEvent();
                break;
            case R.id.plus:
                intensityUpTouchEvent();
                break;
            case R.id.minus:
                intensityDownTouchEvent();
                break;
            case R.id.bike_mode:
                bikeModeTouchEvent();
                break;
            case R.id.gait_mode:
                gaitModeTouchEvent();
                break;
            case R.id.select_leg_type:
                handleEpgSelection(view);
                break;
            case R.id.set_up_question:
                Intent intent = new Intent(getActivity(), PageViewActivity.class);
                // Tells the help pages where to begin, depending on whether the bike panel is
                // open.
                if (bikeSettingsVisible) {
                    intent.putExtra("skip", "bike");
                } else {
                    intent.putExtra("skip", "manage");
                }
                startActivity(intent);
                break;
            case R.id.training_mode:
                trainingModeTouchEvent();
                break;
            case R.id.stimulation_touch:
                manualStimulationTouchEvent();
                break;
        }
    }

    /**
     * Builds a popup 85 dp below the top, showing only the targets that are available. Upper cuff
     * options can map to the other unit: if the upper-left unit is available as right, the upper
     * right entry selects UpperLeft. Each choice sets the static selectedEPG, closes the popup and
     * redraws.
     */
    private void handleEpgSelection(View view) {
        final BNSBodyData bodyData = BNSBodyData.getSingleton();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.pop_up, null);
        final PopupWindow pw = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.showAtLocation(view, Gravity.TOP, 0, (int) AppUtil.getInstance().convertDpToPixel(85, mContext));
        TextView upperRight = popUpView.findViewById(R.id.upper_right);
        TextView lowerRight = popUpView.findViewById(R.id.lower_right);
        TextView upperLeft = popUpView.findViewById(R.id.upper_left);
        TextView lowerLeft = popUpView.findViewById(R.id.lower_left);
        TextView universal = popUpView.findViewById(R.id.universal);
        View lowerRightDivider = popUpView.findViewById(R.id.lower_right_divider);
        View upperLeftDivider = popUpView.findViewById(R.id.upper_left_divider);
        View lowerLeftDivider = popUpView.findViewById(R.id.lower_left_divider);
        View universalDivider = popUpView.findViewById(R.id.universal_divider);
        if (bodyData.upperRightIsAvailableAsRight() || bodyData.upperLeftIsAvailableAsRight()) {
            upperRight.setVisibility(View.VISIBLE);
            final Enums.SelectedDeviceType value = bodyData.upperLeftIsAvailableAsRight() ? Enums.SelectedDeviceType.UpperLeft : Enums.SelectedDeviceType.UpperRight;
            upperRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedEPG = value;
                    pw.dismiss();
                    UpdateEpgSelectionUI();
                }
            });
        } else {
            upperRight.setVisibility(View.GONE);
        }
        if (bodyData.rightLegData.lowerEpgData.isEpgAvail && bodyData.rightLegData.lowerEpgData.touchEnabled) {
            lowerRight.setVisibility(View.VISIBLE);
            lowerRightDivider.setVisibility(View.VISIBLE);
            lowerRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedEPG = Enums.SelectedDeviceType.LowerRight;
                    pw.dismiss();
                    UpdateEpgSelectionUI();
                }
            });
        } else {
            lowerRight.setVisibility(View.GONE);
            lowerRightDivider.setVisibility(View.GONE);
        }
        if (bodyData.upperLeftIsAvailableAsLeft() || bodyData.upperRightIsAvailableAsLeft()) {
            upperLeftDivider.setVisibility(View.VISIBLE);
            upperLeft.setVisibility(View.VISIBLE);
            // Prefers the upper-right unit when it is mounted as left, mirroring the upper right
            // entry above.
            final Enums.SelectedDeviceType value = bodyData.upperRightIsAvailableAsLeft() ? Enums.SelectedDeviceType.UpperRight : Enums.SelectedDeviceType.UpperLeft;
            upperLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedEPG = value;
                    pw.dismiss();
                    UpdateEpgSelectionUI();
                }
            });
        } else {
            upperLeft.setVisibility(View.GONE);
            upperLeftDivider.setVisibility(View.GONE);
        }
        if (bodyData.leftLegData.lowerEpgData.isEpgAvail && bodyData.leftLegData.lowerEpgData.touchEnabled) {
            lowerLeftDivider.setVisibility(View.VISIBLE);
            lowerLeft.setVisibility(View.VISIBLE);
            lowerLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedEPG = Enums.SelectedDeviceType.LowerLeft;
                    pw.dismiss();
                    UpdateEpgSelectionUI();
                }
            });
        } else {
            lowerLeft.setVisibility(View.GONE);
            lowerLeftDivider.setVisibility(View.GONE);
        }
        if (bodyData.canBeInUniversalMode) {
            universal.setVisibility(View.VISIBLE);
            universalDivider.setVisibility(View.VISIBLE);
            universal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedEPG = Enums.SelectedDeviceType.Universal;
                    pw.dismiss();
                    UpdateEpgSelectionUI();

                }
            });
        } else {
            universal.setVisibility(View.GONE);
            universalDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when already in the requested state. When hiding, the settings button's
     * visibility is written into the hide set before it is applied, because that set still holds
     * the visibility from when it was cloned.
     */
    private void showBikeSettings(Boolean show, Boolean animated) {
        if (bikeSettingsVisible == show) {
            return;
        }
        bikeSettingsVisible = show;
        if (show) {
            if (animated) {
                TransitionManager.beginDelayedTransition(bikeSettingsConstraintLayout);
            }
            constraintSetShow.applyTo(bikeSettingsConstraintLayout);
        } else {
            if (animated) {
                TransitionManager.beginDelayedTransition(bikeSettingsConstraintLayout);
            }
            int visibility = bikeModeSupported && canShowBikeSettings ? View.VISIBLE : View.GONE;
            constraintSetHide.setVisibility(R.id.bike_settings_button, visibility);
            constraintSetHide.applyTo(bikeSettingsConstraintLayout);
        }
    }

    /**
     * The new state is the opposite of the stored one and is shown at once. The universal command
     * goes to all EPGs, and turning gait on marks each EPG as awaiting a level notification. The
     * button timeout then redraws from the reported state if no leg status arrives.
     */
    private void gaitModeTouchEvent() {
        boolean gaitModeOn = getGaitMode();
        gaitModeOn = !gaitModeOn;
        gaitOnUI(gaitModeOn);
        if (gaitModeOn) {
            resetIntensity = BNSBodyData.getSingleton().getAllEpgData(true);
        }
        TelverioCommands.sendStimulationGaitModeCommandUniversal(gaitModeOn);
        startRefreshButtonsTimer();
    }

    /**
     * Same flow as gait mode but with the bike command; it is always sent to all EPGs.
     */
    private void bikeModeTouchEvent() {
        boolean bikeModeOn = getBikeMode();
        bikeModeOn = !bikeModeOn;
        bikeOnUI(bikeModeOn);
        if (bikeModeOn) {
            resetIntensity = BNSBodyData.getSingleton().getAllEpgData(true);
        }
        TelverioCommands.sendStimulationBikeModeCommandUniversal(bikeModeOn);
        startRefreshButtonsTimer();
    }

    /**
     * Universal toggles training on every EPG. A single position sends only to its own EPG and
     * adds it to the awaiting list once.
     */
    private void trainingModeTouchEvent() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        boolean trainingModeOn = getTrainingMode();
        trainingModeOn = !trainingModeOn;
        trainingOnUI(trainingModeOn);
        if (selectedEPG == Enums.SelectedDeviceType.Universal) {
            if (trainingModeOn) {
                resetIntensity = BNSBodyData.getSingleton().getAllEpgData(true);
            }
            TelverioCommands.sendStimulationTrainingModeCommandUniversal(trainingModeOn);
        } else if (selectedEPG != Enums.SelectedDeviceType.NoSelection) {
            BNSEpgData currentEpgData = bodyData.getEpgData(selectedEPG);
            if (trainingModeOn && !resetIntensity.contains(currentEpgData)) {
                resetIntensity.add(currentEpgData);
            }
            TelverioCommands.sendStimulationTrainingModeCommand(trainingModeOn, currentEpgData.position);
        }
        startRefreshButtonsTimer();
    }

    /**
     * The icon flips for any target, but a command is sent only for a single position; Universal
     * and no selection just start the button timeout.
     */
    private void manualStimulationTouchEvent() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        boolean manualStimOn = getManualStimMode();

        manualStimOn = !manualStimOn;
        stimulationOnUI(manualStimOn);

        if (selectedEPG != Enums.SelectedDeviceType.NoSelection && selectedEPG != Enums.SelectedDeviceType.Universal) {
            TelverioCommands.sendManualStimulationCommand(manualStimOn, bodyData.getEpgPosition(selectedEPG));
        }
        startRefreshButtonsTimer();
    }

    /**
     * Universal, or no selection, toggles from the aggregate state and sends to each EPG with its
     * own timeout. A single target toggles only its EPG. The icons are then locked until
     * notifications or timeouts clear the pending entries.
     */
    private void vibrationTouchEvent() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        boolean vibrationOn;
        if (selectedEPG == Enums.SelectedDeviceType.Universal || selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            vibrationOn = !bodyData.isVibrationOn();
            for (BNSEpgData epgData1 : bodyData.getAllEpgData(true)) {
                TelverioCommands.sendVibrationFeedbackCommand(vibrationOn, epgData1.position);
                startUpdateFeedbackTimer(epgData1);
            }
        } else {
            vibrationOn = !epgData.isVibrationOn();
            TelverioCommands.sendVibrationFeedbackCommand(vibrationOn, epgData.position);
            startUpdateFeedbackTimer(epgData);
        }
        UpdateFeedbackUIEnabled();
        setVibrationUI(vibrationOn);
    }

    /**
     * Steps through off, on, then on with feedback, then back to off. From on without feedback:
     * audioOn is not (true and false), which is true, and feedback is true and not false, which is
     * true. From on with feedback both become false. Both commands go to each target EPG.
     */
    private void audioTouchEvent() {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(selectedEPG);
        boolean audioOn;
        boolean audioFeedback;
        if (selectedEPG == Enums.SelectedDeviceType.Universal || selectedEPG == Enums.SelectedDeviceType.NoSelection) {
            audioOn = !(bodyData.isAudioOn() && bodyData.isAudioFeedbackOn());
            audioFeedback = bodyData.isAudioOn() && !bodyData.isAudioFeedbackOn();
            for (BNSEpgData epgData1 : bodyData.getAllEpgData(true)) {
                TelverioCommands.sendAudioOnOffCommand(audioOn, epgData1.position);
                TelverioCommands.sendAudioFeedbackCommand(audioFeedback, epgData1.position);
                startUpdateFeedbackTimer(epgData1);
            }
        } else {
            audioOn = !(epgData.audioOn && epgData.isAudioFeedbackOn());
            audioFeedback = epgData.audioOn && !epgData.isAudioFeedbackOn();
            TelverioCommands.sendAudioOnOffCommand(audioOn, epgData.position);
            TelverioCommands.sendAudioFeedbackCommand(audioFeedback, epgData.position);
            startUpdateFeedbackTimer(epgData);
        }

        UpdateFeedbackUIEnabled();
        setAudioUI(audioOn, audioFeedback);
    }

    private void bikeSettingsTouchEvent() {
        showBikeSettings(true, true);
    }

    /**
     * Steps from the level stored in preferences, not from the device's report. At level 0 the
     * request for -1 is rejected by adjustIntensity.
     */
    private void intensityDownTouchEvent() {
        BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
        int intensity = PreferencesUtil.getIntensity(mContext, epgData.position);
        adjustIntensity(epgData, intensity - 1);
    }

    /**
     * At level 9 the request for 10 is rejected, since only ten gauge images exist.
     */
    private void intensityUpTouchEvent() {
        BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(selectedEPG);
        int intensity = PreferencesUtil.getIntensity(mContext, epgData.position);
        adjustIntensity(epgData, intensity + 1);
    }

    /**
     * Stores and sends levels 0 to 9 only, and ignores others silently. The pending timeout
     * disables the controls until the device reports a level or the timeout fires.
     */
    private void adjustIntensity(BNSEpgData epgData, int intensity) {
        if (intensity > -1 && intensity < intensityLevelImages.length) {
            PreferencesUtil.setIntensity(mContext, intensity, epgData.position);
            TelverioCommands.sendStimulationLevel(intensity, epgData.position);
            Log.d(TAG, "Sending Stimulation Level : " + intensity + " for " + epgData.position);
            startIntensityAdjustTimer(epgData);
            UpdateIntensityUI();
        }
    }

    /**
     * Cancels any earlier timeout for the same EPG, so repeated taps keep one pending runnable and
     * the 5000 delay restarts.
     */
    private void startIntensityAdjustTimer(BNSEpgData epgData) {
        cancelIntensityAdjustTimer(epgData);
        Runnable runnable = adjustIntensityTimeout(epgData);
        scheduleRunnable(runnable, 5000);
        adjustIntensityRunnables.put(epgData, runnable);
    }

    private void cancelIntensityAdjustTimer(BNSEpgData epgData) {
        Runnable runnable = adjustIntensityRunnables.get(epgData);
        if(runnable != null) {
            cancelRunnable(runnable);
            adjustIntensityRunnables.remove(epgData);
        }

    }

    /**
     * If no level notification arrives, the entry is dropped and the stored level is reset to the
     * device's reported one, reverting the gauge.
     */
    private Runnable adjustIntensityTimeout(final BNSEpgData epgData) {
        return new Runnable() {
            @Override
            public void run() {
                adjustIntensityRunnables.remove(epgData);
                adjustIntensityComplete(epgData);
            }
        };
    }

    /**
     * Used both on confirmation and on timeout; the preference always ends up equal to the
     * device's reported level.
     */
    private void adjustIntensityComplete(BNSEpgData epgData) {
        PreferencesUtil.setIntensity(mContext, epgData.stimulationLevel, epgData.position);
        UpdateIntensityUI();
    }

    /**
     * Same one-per-EPG pattern as the intensity timeout, with a delay of 10000.
     */
    private void startUpdateFeedbackTimer(BNSEpgData epgData) {
        cancelUpdateFeedbackTimer(epgData);
        Runnable runnable = updateFeedbackTimeout(epgData);
        scheduleRunnable(runnable, 10000);
        updateFeedbackRunnables.put(epgData, runnable);
    }

    private void cancelUpdateFeedbackTimer(BNSEpgData epgData) {
        Runnable runnable = updateFeedbackRunnables.get(epgData);
        if (runnable != null) {
            cancelRunnable(runnable);
            updateFeedbackRunnables.remove(epgData);
        }
    }

    private Runnable updateFeedbackTimeout(final BNSEpgData epgData) {
        return new Runnable() {
            @Override
            public void run() {
                updateFeedbackRunnables.remove(epgData);
                updateFeedbackComplete(epgData);
            }
        };
    }

    /**
     * Redraws from the stored state, so a change without a reply reverts to the reported setting.
     */
    private void updateFeedbackComplete(BNSEpgData epgData) {
        UpdateFeedbackUI();
    }

    private void cancelStepCountTimer() {
        if (stepCountTimer != null) {
            stepCountTimer.cancel();
        }
    }

    /**
     * Timer runs its task on a background thread, first after 2000 ms and then every 20000 ms,
     * until cancelStepCountTimer cancels it.
     */
    private void checkStepCount() {
        stepCountTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // request the step count from the device
                WriteCharacteristics.getInstance().requestStepCount();
            }
        };
        stepCountTimer.scheduleAtFixedRate(timerTask, 2000, 20000);
    }

    /**
     * Loads the panel sliders with the angles stored for the given EPG position.
     */
    private void updateBikeModeSettings(Enums.EpgPositionType epg) {
        BNSBodyData bodyData = BNSBodyData.getSingleton();
        BNSEpgData epgData = bodyData.getEpgData(epg);
        bikeSettingsView.setStartAngle(epgData.bikeStartAngle);
        bikeSettingsView.setEndAngle(epgData.bikeEndAngle);
    }

    /**
     * Fallback after a mode or manual stimulation tap: clears the leg status pending flag so later
     * notifications are not skipped, and redraws from the stored state.
     */
    private Runnable refreshButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            BNSBodyData.getSingleton().setLegStatusPending(false);
            UpdateUI();
        }
    };

    /**
     * Cancelling first restarts the full delay on every tap, so only the last tap's fallback
     * fires.
     */
    private void startRefreshButtonsTimer() {
        cancelRefreshButtonsTimer();
        scheduleRunnable(refreshButtonsRunnable, COMMAND_RESPONSE_TIMEOUT);
    }

    private void cancelRefreshButtonsTimer() {
        cancelRunnable(refreshButtonsRunnable);
    }

    @Override
    public void bikeSettingsViewXButtonPressed(BikeSettingsView view) {
        showBikeSettings(false, true);
    }

    /**
     * Fires if no matching timing notification confirmed the angles: it unlocks the panel and
     * reverts the sliders to the stored angles.
     */
    private Runnable updateBikeSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            bikeSettingsView.setEnabled(true);
            updateBikeModeSettings(BNSBodyData.getSingleton().getEpgPosition(selectedEPG));
        }
    };

    /**
     * Locks the panel and records the target EPG and angles that ViewStimulationTiming matches
     * against. It then sends the new angles and schedules the revert fallback, after cancelling
     * any earlier one.
     */
    @Override
    public void bikeSettingsViewDidUpdateAngles(BikeSettingsView view, boolean startChanged, boolean endChanged) {
        cancelRunnable(updateBikeSettingsRunnable);
        bikeSettingsView.setEnabled(false);
        positionAdjusted = BNSBodyData.getSingleton().getEpgPosition(selectedEPG);
        lastAdjustStartAngle = view.getStartAngle();
        lastAdjustedEndAngle = view.getEndAngle();
        TelverioCommands.sendBikeModeAnglesUpdateCommand(positionAdjusted, bikeSettingsView.getStartAngle(),
                bikeSettingsView.getEndAngle());
        scheduleRunnable(updateBikeSettingsRunnable, COMMAND_RESPONSE_TIMEOUT);
    }
}
