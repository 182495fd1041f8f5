/*
 * Drives the quick-control screen for one selected stimulation unit, chosen through
 * ManageDeviceFragment.selectedEPG and read from the shared BNSBodyData singleton. Taps on mode,
 * feedback and intensity controls update the screen at once, send a TelverioCommands request, dim
 * the affected controls and start a timeout. Event-bus notifications for the selected unit then
 * cancel that timeout and redraw from the model. If no notification arrives, the timeout redraws
 * from cached data. A collapsible bike-settings panel swaps between two ConstraintSets with an
 * animated transition and sends angle changes to the device.
 */
package telverio.com.telverio.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.BleEpgChannelAmplitudeGait;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;
import telverio.com.telverio.utill.PreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickControlFragment extends BaseFragment implements View.OnClickListener, BikeSettingsView.BikeSettingsViewDelegate {
    private static final String TAG = "Quick Controls";

    /**
     * Caption beside the default-intensity image; it is shown or hidden together with the other
     * default-level widgets in UpdateIntensityUI.
     */
    private TextView defaultInitensityLabel;
    private Button setDefaultStimButton;
    private TextView defaultStimLvlText;
    private BatteryImageView batteryStatusIM;
    private ImageView stimulationTouchIM;
    private ImageView trainingModeIM;
    private ImageView gaitModeIM;
    private ImageView bikeModeIM;
    private ImageView bikeSettingIM;
    private ImageView vibrationIM;
    private ImageView volumeIM;
    private ImageView minusIM;
    private TextView changeIntensity;
    private ImageView plusIM;
    private ImageView intensityIM;
    private ImageView defaultIntensityIM;
    private BikeSettingsView bikeSettingsView;
    private ConstraintLayout constraintLayout;
    /**
     * Holds the layout as first inflated, with the bike panel collapsed; it is applied to close
     * the panel.
     */
    private ConstraintSet constraintSetHide = new ConstraintSet();
    /**
     * Starts as the same layout, then hides the mode buttons and shows the bike panel; it is
     * applied to open the panel.
     */
    private ConstraintSet constraintSetShow = new ConstraintSet();

    /**
     * Only set by checkStepCount, which creates a new Timer each time it is called.
     */
    Timer stepCountTimer;
    /**
     * Set when a mode is being switched on and cleared when a stimulation-level notification
     * arrives for the selected unit.
     */
    boolean resetIntensity = false;
    /**
     * True while an intensity change waits for the device to confirm it; UpdateIntensityUI keeps
     * plus and minus dimmed while it is set.
     */
    boolean updatingIntensity = false;
    /**
     * True while a vibration or audio change waits for confirmation; UpdateFeedbackUIEnabled reads
     * it to dim both feedback buttons.
     */
    boolean updatingFeedback = false;
    String legPosition = "";


    /**
     * Drawables for live intensity levels 0 through 9, indexed directly by level.
     */
    int[] intensityLevelImages;
    /**
     * Drawables for default levels 1 through 9, indexed by level minus one, so there is no entry
     * for level 0.
     */
    int[] defaultIntensityLevelImages;
    /**
     * Replaced by the selected unit's stored default each time UpdateIntensityUI runs.
     */
    private int defaultStimLevel = 5;

    /**
     * Tracks whether the bike panel is open; showBikeSettings returns early when asked for the
     * state already held.
     */
    private boolean bikeSettingsVisible = false;

    /**
     * Recomputed by checkFirmware; it decides whether the bike mode button and the bike settings
     * button are offered.
     */
    private boolean bikeModeSupported = false;

    /**
     * Delay before the refresh and button-state timeouts fire when the device has not answered.
     */
    final int COMMAND_RESPONSE_TIMEOUT = 3000;

    public QuickControlFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.quick_control, container, false);

        TextView headerText = view.findViewById(R.id.header);
        // The header text is taken from a string resource and shown in upper case.
        headerText.setText(getText(R.string.manage_devices).toString().toUpperCase());

        if (getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).visibleBottomBar();
        }

        mContext = inflater.getContext();

        // mContext must already be set here, because later intensity handlers pass it to
        // PreferencesUtil.
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.manage_device);

        getViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Timers from an earlier visit may not have fired, so the flags are cleared here so that
        // the controls do not stay dimmed.
        updatingIntensity = false;
        updatingFeedback = false;
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter myBluetoothAdapter = bluetoothManager.getAdapter();

        // The setup view is shown when the managed screen is flagged inactive or the Bluetooth
        // adapter is off; no refresh is sent in that case.
        if(!BNSBodyData.getSingleton().managedScreenActive || !myBluetoothAdapter.isEnabled()) {
            ((AdvertiseActivity) getActivity()).showSetupView();
        }
        else{
            // A unit that dropped while the screen was away cleared the selection; it is chosen again.
            if (ManageDeviceFragment.selectedEPG == Enums.SelectedDeviceType.NoSelection)
                setSelectedEpg();
            // The unit is selected before this call, because checkFirmware maps the current
            // selection to a leg and a characteristic.
            checkFirmware();
            UpdateUI();

            // When MoreFragment is visible, this tab is highlighted again and the bottom bar is
            // shown.
            Fragment moreFragment = getActivity().getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getName());
            if (moreFragment != null && moreFragment.isVisible()) {
                if (getActivity() instanceof AdvertiseActivity) {
                    ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.manage_device);
                    ((AdvertiseActivity) getActivity()).visibleBottomBar();
                }
            }

            refreshUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        bikeSettingsVisible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        try{
            super.onHiddenChanged(hidden);
            if(!hidden) {
                refreshUI();
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    boolean fragmentBack = false;

    /**
     * Sends a status request, dims the four mode buttons and starts the fallback timeout. A
     * matching leg-status notification stops the timeout and redraws the screen; otherwise the
     * timeout redraws from whatever data is cached.
     */
    private void refreshUI()
    {
        TelverioCommands.sendRefreshStatusCommand();
        EnableTouchables(false);
        startRefreshTimer();

    }

    /**
     * Fallback for refreshUI when no leg-status notification arrives in time; it redraws the
     * screen from the model's current contents.
     */
    private Runnable refreshTimeoutRunnable = new Runnable() {
        @Override
        public void run() {


            checkFirmware();

            UpdateUI();
        }
    };

    private void startRefreshTimer() {
        // The delay is COMMAND_RESPONSE_TIMEOUT; ViewLegStatusHandler cancels it through
        // stopRefreshTimer.
        scheduleRunnable(refreshTimeoutRunnable, COMMAND_RESPONSE_TIMEOUT);
    }

    private void stopRefreshTimer() {
        cancelRunnable(refreshTimeoutRunnable);
    }

    /**
     * Binds every control, builds the two panel layouts and attaches listeners. It then draws the
     * screen once from the model.
     */
    private void getViews(View view) {
        ImageView rightView = view.findViewById(R.id.right_view);
        rightView.setVisibility(View.GONE);

        bikeSettingsView = view.findViewById(R.id.bike_settings_view);
        bikeSettingsView.delegate = this;

        bikeSettingIM = view.findViewById(R.id.bike_settings_button);
        // The settings button is hidden before constraintSetHide is cloned, so the hide set
        // records it as GONE; showBikeSettings overrides that when it closes the panel.
        bikeSettingIM.setVisibility( View.GONE );

        constraintLayout = view.findViewById(R.id.constraint_layout);
        constraintSetHide.clone(constraintLayout);

        constraintSetShow.clone(constraintLayout);
        // The three mode buttons and the settings button are hidden while the panel is open, so
        // the panel can take their space.
        constraintSetShow.setVisibility(R.id.gait_mode, View.GONE);
        constraintSetShow.setVisibility(R.id.training_mode, View.GONE);
        constraintSetShow.setVisibility(R.id.stimulation_touch, View.GONE);
        constraintSetShow.setVisibility( R.id.bike_settings_button, View.GONE);
        constraintSetShow.setVisibility(R.id.bike_settings_view, View.VISIBLE);
        // In the open layout, bike_mode is anchored between the bike panel above and the
        // stimulation-level block below, with a margin of 10 on each side.
        constraintSetShow.connect(R.id.bike_mode, ConstraintSet.BOTTOM, R.id.stim_level_layout, ConstraintSet.TOP, 10 );
        constraintSetShow.connect(R.id.bike_mode, ConstraintSet.TOP, R.id.bike_settings_view, ConstraintSet.BOTTOM, 10);

        trainingModeIM = view.findViewById(R.id.training_mode);
        gaitModeIM = view.findViewById(R.id.gait_mode);
        bikeModeIM = view.findViewById(R.id.bike_mode);
        vibrationIM = view.findViewById(R.id.vibration);
        volumeIM = view.findViewById(R.id.volume);
        bikeSettingIM = view.findViewById(R.id.bike_settings_button);
        minusIM = view.findViewById(R.id.minus);
        plusIM = view.findViewById(R.id.plus);
        stimulationTouchIM = view.findViewById(R.id.stimulation_touch);
        intensityIM = view.findViewById(R.id.intensity_level);
        defaultIntensityIM = view.findViewById(R.id.defaultIntensityLevel );
        defaultInitensityLabel = view.findViewById(R.id.textView5);
        batteryStatusIM = view.findViewById(R.id.battery);

        changeIntensity = view.findViewById(R.id.change_intensity);

        ImageView setupQuesIV = view.findViewById(R.id.set_up_question);
        // The help icon uses the shared onClick, which opens PageViewActivity.
        setupQuesIV.setOnClickListener(this);

        // The touch listener set below for this view also consumes the gestures, so double taps
        // here reach manualStimTouchListener.
        stimulationTouchIM.setOnClickListener(this);

        // There are ten entries so that any level accepted by adjustIntensity (0 to 9) has an
        // image.
        intensityLevelImages = new int[] {
                R.drawable.volumelevel00,
                R.drawable.volumelevel01,
                R.drawable.volumelevel02,
                R.drawable.volumelevel03,
                R.drawable.volumelevel04,
                R.drawable.volumelevel05,
                R.drawable.volumelevel06,
                R.drawable.volumelevel07,
                R.drawable.volumelevel08,
                R.drawable.volumelevel09,
        };

        // There are nine entries, for default levels 1 to 9; level 5 maps to index 4, which is
        // defaultlevel05.
        defaultIntensityLevelImages = new int[] {
                R.drawable.defaultlevel01,
                R.drawable.defaultlevel02,
                R.drawable.defaultlevel03,
                R.drawable.defaultlevel04,
                R.drawable.defaultlevel05,
                R.drawable.defaultlevel06,
                R.drawable.defaultlevel07,
                R.drawable.defaultlevel08,
                R.drawable.defaultlevel09,
        };

        defaultStimLvlText = view.findViewById( R.id.defaultLevelLabel );
        setDefaultStimButton = view.findViewById(R.id.setDefaultStimButton);
        setDefaultStimButton.setOnClickListener(this);


        bikeSettingIM.setOnClickListener(this);

        // The mode buttons use touch listeners that act only on a double tap, through the shared
        // gestureDetector, rather than click listeners.
        trainingModeIM.setOnTouchListener(trainingTouchListener);
        gaitModeIM.setOnTouchListener(gaitTouchListner);
        bikeModeIM.setOnTouchListener(bikeTouchListener);
        stimulationTouchIM.setOnTouchListener(manualStimTouchListener);

        vibrationIM.setOnClickListener(this);
        volumeIM.setOnClickListener(this);
        minusIM.setOnClickListener(this);
        plusIM.setOnClickListener(this);

        checkFirmware();
        UpdateUI();
    }


    /**
     * Finds the leg and gait characteristic for the selected unit and decides whether bike mode is
     * offered. It then shows or hides the bike buttons to match. Upper units use the upper gait
     * characteristic and lower units the lower one; NoSelection leaves the leg as NA.
     */
    private void checkFirmware() {
        Enums.LegType legType = Enums.LegType.NA;
        String gaitUUID = NovusDataServiceUUID.BNS_BT_LOWER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;

        switch (ManageDeviceFragment.selectedEPG) {

            case UpperLeft:
                legType = Enums.LegType.LEFT_LEG;
                gaitUUID = NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
                break;
            case UpperRight:

                legType = Enums.LegType.RIGHT_LEG;

                gaitUUID = NovusDataServiceUUID.BNS_BT_UPPER_EPG_CHANNEL_AMPLITUDE_GAIT_CHARACTERISTIC_ID;
                break;
            case LowerLeft:
                legType=Enums.LegType.LEFT_LEG;
                break;
            case LowerRight:

                legType=Enums.LegType.RIGHT_LEG;
                break;
        }

        // Both records come from the BNSBodyData singleton, looked up by the selected unit and by
        // the leg found above.
        BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);
        BNSLegData legData = BNSBodyData.getSingleton().getLegData(legType);

        // When there is no data for the selection, the bike controls keep their current
        // visibility.
        if (epgData != null) {
            // Bike mode needs app version 2+ with bike mode enabled on the gait characteristic, and is not offered on L100
            bikeModeSupported = ! ( epgData.appVersion1 >= 2 && ((BleEpgChannelAmplitudeGait) legData.uuidLegData.get(gaitUUID)).BikeModeEnabled ) || epgData.isL100() ? false : true;

            if (bikeModeSupported) {
                bikeModeIM.setVisibility(View.VISIBLE);
                // While the panel is open, the settings button stays hidden, as the open layout
                // requires.
                if (!bikeSettingsVisible) {
                    bikeSettingIM.setVisibility(View.VISIBLE);
                }
            } else {
                bikeSettingIM.setVisibility(View.GONE);
                bikeModeIM.setVisibility(View.GONE);
                // When bike mode is not offered, an open panel is closed.
                showBikeSettings(false);
            }
        }
    }

    		
    /**
     * Picks the first unit marked available in this order: right lower, right upper, left lower,
     * left upper. If none is available, the selection is left unchanged and an error is logged.
     */
    public void setSelectedEpg() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        if(bnsBodyData.rightLegData.lowerEpgData.isEpgAvail) {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.LowerRight;
        }
        else if(bnsBodyData.rightLegData.upperEpgData.isEpgAvail) {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.UpperRight;
        }
        else if(bnsBodyData.leftLegData.lowerEpgData.isEpgAvail) {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.LowerLeft;
        }
        else if(bnsBodyData.leftLegData.upperEpgData.isEpgAvail) {
            ManageDeviceFragment.selectedEPG = Enums.SelectedDeviceType.UpperLeft;
        }
        else
            Log.e(TAG, "No EPG listed available.");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {

        if(event.eventID == null) return;
        handleMessageEvent(event);

        switch (event.eventID) {
            case "NOTIFY_CONNECTED":
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewConnectedHander(event);
                    }
                });
                break;
            case "NOTIFY_DISCONNECTED":
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewDisconnectedHander( event );
                    }
                });
                break;
            case "NOTIFY_STIMULATION_TIMING":
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewStimulationTiming( event );
                    }
                });
                break;
            case "NOTIFY_VIBRATION_FEEDBACK":
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewVibrationFeedback( event );
                    }
                });
                break;
            case "NOTIFY_STIMULATION_LEVEL":
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewStimulationLevel( event );
                    }
                });
                break;
            case "NOTIFY_LEG_STATUS":
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewLegStatusHandler( event );
                    }
                });
                break;
            case "BLE OFF":
                // When Bluetooth is turned off, the back stack is popped at once without touching
                // this screen's views.
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * In universal mode, a visible quick-control screen is replaced by the setup view. Otherwise a
     * status for the selected unit ends the pending refresh and button timeouts and redraws
     * everything.
     */
    private void ViewLegStatusHandler(MessageEvent event) {
        if (BNSBodyData.getSingleton().canBeInUniversalMode) {
            Fragment quickControl = AppUtil.getInstance().checkIfFragmentExists(QuickControlFragment.class);
            if (quickControl != null && quickControl.isVisible()) {
                ((AdvertiseActivity)getActivity()).showSetupView();
                return;
            }
        }
        // Status for any other unit is ignored, so its timers keep running.
        if( Enums.selectionToPosition( ManageDeviceFragment.selectedEPG ) == event.epgPosition ) {

            stopRefreshTimer();

            checkFirmware();

            cancelRefreshButtonsTimer();
            EnableClickables(true);
            UpdateUI();
        }
    }

    /**
     * Sets click handling for plus, minus, volume and vibration, and sets all four back to full
     * alpha.
     */
    private void EnableClickables(Boolean enable) {
        minusIM.setClickable(enable);
        plusIM.setClickable(enable);
        volumeIM.setClickable(enable);
        vibrationIM.setClickable(enable);
        plusIM.setAlpha(1f);
        minusIM.setAlpha(1f);
        volumeIM.setAlpha(1f);
        vibrationIM.setAlpha(1f);
    }

    /**
     * Enables or disables one image and shows the state through alpha: full when enabled, half
     * when disabled.
     */
    private void EnableTouchImage(ImageView imageView, Boolean enable) {

        imageView.setEnabled(enable);

        if (enable) {
            imageView.setAlpha(1f);
        }
        else {
            imageView.setAlpha(0.5f);
        }
    }

    /**
     * Dims and disables all four mode buttons together; it is used while a mode or status change
     * is pending.
     */
    private void EnableTouchables(Boolean enable) {
        gaitModeIM.setEnabled(enable);
        bikeModeIM.setEnabled(enable);
        trainingModeIM.setEnabled(enable);
        stimulationTouchIM.setEnabled(enable);

        if(enable) {
            gaitModeIM.setAlpha(1f);
            bikeModeIM.setAlpha(1f);
            trainingModeIM.setAlpha(1f);
            stimulationTouchIM.setAlpha(1f);
        }
        else {
            gaitModeIM.setAlpha(0.5f);
            bikeModeIM.setAlpha(0.5f);
            trainingModeIM.setAlpha(0.5f);
            stimulationTouchIM.setAlpha(0.5f);
        }
    }

    private void ViewConnectedHander(MessageEvent event) {

    }

    /**
     * The bike controls are rechecked before the setup view replaces this screen.
     */
    private void ViewDisconnectedHander(MessageEvent event) {
        checkFirmware();
        ((AdvertiseActivity) getActivity()).showSetupView();
    }

    /**
     * Notifications for other units are ignored. For the selected unit, the pending intensity
     * timeout is cancelled, which also clears updatingIntensity. The reported level is then stored
     * and shown.
     */
    private void ViewStimulationLevel(MessageEvent event) {
        final BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);

        if(event.epgPosition == epgData.position ) {

            cancelIntensityAdjustTimer();

            if (resetIntensity) {
                resetIntensity = false;
            }

            adjustIntensityComplete(epgData);
        }
    }

    /**
     * The panel's current angles are compared with the reported ones before they are overwritten.
     * If they already match, the device has applied the user's change, so the panel is re-enabled
     * early. The reported values are applied in either case.
     */
    private void ViewStimulationTiming(MessageEvent event) {
        final BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);

        float start = epgData.bikeStartAngle;
        float end = epgData.bikeEndAngle;

        if(  (bikeSettingsView.getStartAngle() == start) &&
                (bikeSettingsView.getEndAngle() == end ) ) {


            cancelRunnable( bikeSettingsAdjustRunnable );

            bikeSettingsView.setEnabled( true );
        }

        bikeSettingsView.setStartAngle(start);
        bikeSettingsView.setEndAngle(end);
    }

    /**
     * The two BNSEpgData lookups are compared by reference, so only a notification resolving to
     * the selected unit's record ends the feedback wait and redraws the audio and vibration icons.
     */
    private void ViewVibrationFeedback(MessageEvent event) {
        BNSEpgData eventEpgData = BNSBodyData.getSingleton().getEpgData(event.epgPosition);
        BNSEpgData selectedEpgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);

        if (eventEpgData == selectedEpgData) {
            cancelUpdateFeedbackTimer();
            UpdateFeedbackUI();
        }
    }

    /**
     * Animates between the two ConstraintSets. The settings button is disabled on opening and
     * enabled again by the transition listener once a close transition ends or is cancelled.
     */
    private void showBikeSettings(boolean show) {

        if( show == bikeSettingsVisible ) {
            return;
        }

        bikeSettingsVisible = show;

        Transition bikeTransition = new AutoTransition();
        bikeTransition.addListener(bikeTransitionListener);
        // The delayed transition must begin before applyTo, so that the constraint change is
        // animated and not applied at once.
        TransitionManager.beginDelayedTransition(constraintLayout, bikeTransition);

        if( bikeSettingsVisible ) {

            bikeSettingIM.setEnabled( false );

            constraintSetShow.applyTo(constraintLayout);
        }
        else {

            // The hide set recorded the button as GONE when it was cloned, so its visibility is
            // set from bikeModeSupported before the set is applied.
            constraintSetHide.setVisibility( R.id.bike_settings_button, !bikeModeSupported ? View.GONE : View.VISIBLE );

            constraintSetHide.applyTo(constraintLayout);
        }
    }

    /**
     * Re-applies the mode buttons' enabled state and alpha at the start, end and cancellation of
     * each panel transition.
     */
    private Transition.TransitionListener bikeTransitionListener = new Transition.TransitionListener() {

        @Override
        public void onTransitionStart(Transition transition) {

            UpdateButtonsStates();

            if( !bikeSettingsVisible ) {
                bikeSettingsView.setAlpha(1.0f);
            }

            Log.i(TAG, "Bike settings height is " + bikeSettingsView.getHeight());
        }

        @Override
        public void onTransitionEnd(Transition transition) {

            UpdateButtonsStates();

            // The button is only re-enabled after a close, because it stays disabled while the
            // panel is open.
            if( !bikeSettingsVisible ) {

                bikeSettingIM.setEnabled(true);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {

            UpdateButtonsStates();

            if( !bikeSettingsVisible ) {

                bikeSettingIM.setEnabled(true);
            }
        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    };

    /**
     * Redraws every section from the model. UpdateButtonsStates must run after the mode updates,
     * because each of those calls EnableTouchables(false) and would otherwise leave every mode
     * button dimmed.
     */
    private void UpdateUI() {
        UpdateBatteryStatus();
        UpdateTrainingMode();
        UpdateGaitMode();
        UpdateBikeMode();
        UpdateFeedbackUI();
        UpdateManualStimStatus();
        UpdateIntensityUI();
        UpdateButtonsStates();
        UpdateBikeSettings();
    }

    /**
     * A low-battery or warning image takes priority with percentage 0; otherwise the selected
     * unit's voltage percentage fills the battery box. Any exception is logged.
     */
    private void UpdateBatteryStatus() {
        try{
            BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

            if (bnsBodyData.getBatteryLow()) {
                batteryStatusIM.setImageResource(R.drawable.low_battery);
                batteryStatusIM.setPercentage(0);
            } else if (bnsBodyData.getBatteryWarn()) {
                batteryStatusIM.setImageResource(R.drawable.battery_warn);
                batteryStatusIM.setPercentage(0);
            } else {

                int percentage = bnsBodyData.getBatteryVoltagePercentage(ManageDeviceFragment.selectedEPG);
                batteryStatusIM.setImageResource(R.drawable.battery_box);
                batteryStatusIM.setPercentage(percentage);

            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    private void UpdateTrainingMode() {
        try{
            BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
            Boolean isTrainingOn = bnsBodyData.isTrainingOn();
            trainingOnUI(isTrainingOn);
        }
        catch(Exception e){
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    private void UpdateGaitMode()
    {
        try{
            BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
            Boolean isGaitOn = bnsBodyData.isGaitOn();
            gaitOnUI(isGaitOn);
        }catch(Exception e)
        {
            Log.e(TAG, "Exception : " + e.getMessage());
        }

    }

    private void UpdateBikeMode()
    {
        try{
            BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
            Boolean isBikeOn = bnsBodyData.isBikeOn();
            bikeOnUI(isBikeOn);
        }catch(Exception e)
        {
            Log.e(TAG, "Exception : " + e.getMessage());
        }

    }


    /**
     * Shows three states: off, on, and on with audio feedback.
     */
    private void setAudioUI(Boolean isAudioOn, boolean isAudioFeedbackOn) {
        if (isAudioOn) {
            if (isAudioFeedbackOn)
                volumeIM.setImageResource(R.drawable.audio_feedback_on);
            else
                volumeIM.setImageResource(R.drawable.audio_on);
        } else {
            volumeIM.setImageResource(R.drawable.audio_off);
        }
    }

    private void setVibrationUI(Boolean isVibrationOn) {
        if (isVibrationOn)
            vibrationIM.setImageResource(R.drawable.vibration_on);
        else
            vibrationIM.setImageResource(R.drawable.vibration_off);
    }

    /**
     * Both feedback buttons are disabled and shown at half alpha while updatingFeedback is set,
     * and restored to full alpha when it is clear.
     */
    private void UpdateFeedbackUIEnabled() {

        float alpha = updatingFeedback ? 0.5f : 1.0f;

        volumeIM.setEnabled(!updatingFeedback);
        volumeIM.setAlpha(alpha);

        vibrationIM.setEnabled(!updatingFeedback);
        vibrationIM.setAlpha(alpha);
    }

    private void UpdateFeedbackUI() {

        UpdateFeedbackUIEnabled();

        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        setAudioUI(bnsBodyData.isAudioOn(), bnsBodyData.isAudioFeedbackOn());
        setVibrationUI(bnsBodyData.isVibrationOn());
    }

    private void UpdateManualStimStatus() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        Boolean isManualStimOn = bnsBodyData.manualStimOn;
        stimulationOnUI(isManualStimOn);
    }


    /**
     * Starts with all four mode buttons disabled. If a mode is running, only that button is
     * enabled, so the user can turn it off, checked in the order gait, bike, training, manual. If
     * no mode is running, all four are enabled (bike only if supported) and the set-default button
     * is disabled.
     */
    private void UpdateButtonsStates() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        EnableTouchImage( gaitModeIM, false );
        EnableTouchImage( bikeModeIM, false );
        EnableTouchImage( trainingModeIM, false );
        EnableTouchImage( stimulationTouchIM, false );

        setDefaultStimButton.setEnabled( true );

        if( bnsBodyData.isGaitOn() ) {
            EnableTouchImage( gaitModeIM, true );
        }
        else if( bnsBodyData.isBikeOn() ) {
            EnableTouchImage( bikeModeIM, true );
        }
        else if( bnsBodyData.isTrainingOn() ) {
            EnableTouchImage( trainingModeIM, true );
        }
        else if( bnsBodyData.manualStimOn ) {
            EnableTouchImage( stimulationTouchIM, true );
        }
        else{
            setDefaultStimButton.setEnabled( false );
            EnableTouchImage( gaitModeIM, true );
            EnableTouchImage( bikeModeIM, bikeModeSupported );
            EnableTouchImage( trainingModeIM, true );
            EnableTouchImage( stimulationTouchIM, true );
        }
    }

    private void UpdateBikeSettings() {
        BNSEpgData bnsEpgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);
        bikeSettingsView.setStartAngle(bnsEpgData.bikeStartAngle);
        bikeSettingsView.setEndAngle(bnsEpgData.bikeEndAngle);


    }

    /**
     * With a mode active, the live stimulation level is shown, and plus and minus are enabled
     * unless a change is pending. With no mode active, the stored default level is shown with the
     * controls dimmed. For example, no mode and default 3 gives volumelevel03 and the text 3.
     */
    private void UpdateIntensityUI() {
        BNSEpgData bnsEpgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);
        this.defaultStimLevel = bnsEpgData.getDefaultStimLevel();
        int iconResIndex = 1;
        boolean buttonsEnabled = false;
        float buttonAlpha = 0.5f;

        if( bnsEpgData.isTrainingOn() ||
                bnsEpgData.isGaitOn() ||
                bnsEpgData.isBikeOn() ) {

            iconResIndex = bnsEpgData.stimulationLevel;

            if( !updatingIntensity ) {
                buttonsEnabled = true;
                buttonAlpha = 1.0f;
            }

            // The set-default button is tinted with a multiply filter while a mode is active, and
            // the tint is cleared otherwise.
            setDefaultStimButton.getBackground().setColorFilter(Color.parseColor("#FFC425"), PorterDuff.Mode.MULTIPLY);
        }else{
            setDefaultStimButton.getBackground().clearColorFilter();
            iconResIndex = defaultStimLevel;
        }

        // The default-level widgets are only shown for units flagged Post_v_2_6_FW; otherwise they
        // are made INVISIBLE so they still keep their layout space.
        if(bnsEpgData.Post_v_2_6_FW){
            defaultIntensityIM.setVisibility( View.VISIBLE );
            defaultStimLvlText.setVisibility( View.VISIBLE );
            defaultInitensityLabel.setVisibility(View.VISIBLE);
            setDefaultStimButton.setVisibility( View.VISIBLE );

            // defaultStimLevel is used here minus one, so a default of 0 would fall outside the
            // nine-entry array.
            defaultIntensityIM.setImageResource( defaultIntensityLevelImages[defaultStimLevel-1] );
            defaultStimLvlText.setText( String.valueOf(defaultStimLevel));
        }else{
            defaultIntensityIM.setVisibility( View.INVISIBLE );
            defaultStimLvlText.setVisibility( View.INVISIBLE );
            defaultInitensityLabel.setVisibility(View.INVISIBLE);
            setDefaultStimButton.setVisibility( View.INVISIBLE );
        }

        intensityIM.setImageResource(intensityLevelImages[iconResIndex]);
        changeIntensity.setText(String.format("%d", iconResIndex));

        plusIM.setEnabled(buttonsEnabled);
        minusIM.setEnabled(buttonsEnabled);
        changeIntensity.setEnabled(buttonsEnabled);

        plusIM.setAlpha(buttonAlpha);
        minusIM.setAlpha(buttonAlpha);
        changeIntensity.setAlpha(buttonAlpha);
        intensityIM.setAlpha(buttonAlpha);
        setDefaultStimButton.setAlpha(buttonAlpha);
    }


    /**
     * Each of these mode helpers first dims all four mode buttons, then sets the requested image.
     * A later UpdateButtonsStates or timeout restores the enabled state.
     */
    private void gaitOnUI(Boolean value) {
        EnableTouchables(false);

        if (value) {
            gaitModeIM.setImageResource(R.drawable.gait_mode_selected);
        }
        else {
            gaitModeIM.setImageResource(R.drawable.gait_mode);
        }
    }

    private void bikeOnUI(Boolean value) {
        EnableTouchables(false);

        if (value) {
            bikeModeIM.setImageResource(R.drawable.bike_mode_selected);
        }
        else {
            bikeModeIM.setImageResource(R.drawable.bike_mode);
        }
    }

    private void trainingOnUI(Boolean value) {
        EnableTouchables(false);

        if (value) {
            trainingModeIM.setImageResource(R.drawable.training_mode_selected);
        }
        else {
            trainingModeIM.setImageResource(R.drawable.training_mode);
        }
    }

    private void stimulationOnUI(Boolean value) {
        EnableTouchables(false);

        if (value) {
            stimulationTouchIM.setImageResource(R.drawable.touch_o);
        }
        else {
            stimulationTouchIM.setImageResource(R.drawable.touch);
        }
    }

    /**
     * Resets all four mode images from the model. Run after a command timeout, it replaces any
     * selection image that was set ahead of confirmation.
     */
    private void updateStimButtonBackgrounds(){
        try{
            BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

            gaitModeIM.setImageResource(bnsBodyData.isGaitOn() ? R.drawable.gait_mode_selected : R.drawable.gait_mode);
            bikeModeIM.setImageResource(bnsBodyData.isBikeOn() ? R.drawable.bike_mode_selected : R.drawable.bike_mode);
            trainingModeIM.setImageResource(bnsBodyData.isTrainingOn() ? R.drawable.training_mode_selected : R.drawable.training_mode);
            stimulationTouchIM.setImageResource(bnsBodyData.manualStimOn ? R.drawable.touch_o : R.drawable.touch);
        }catch(Exception e){
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Disables clicks on the vibration button, dims it and sets its icon from the given state.
     */
    private void vibrationFeedbackOnUI(Boolean vibrationOn) {
        try{
            vibrationIM.setClickable(false);
            vibrationIM.setAlpha(0.5f);
            if (vibrationOn) {
                vibrationIM.setImageResource(R.drawable.vibration_on);
            }
            else {
                vibrationIM.setImageResource(R.drawable.vibration_off);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Disables clicks on the volume button, dims it and sets its icon to plain on or off.
     */
    private void audioOnUI(Boolean audioOn) {
        try{
            volumeIM.setAlpha(0.5f);
            volumeIM.setClickable(false);
            if (audioOn) {
                volumeIM.setImageResource(R.drawable.audio_on);
            }
            else {
                volumeIM.setImageResource(R.drawable.audio_off);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {

        try{
            switch (v.getId()) {
                case R.id.gait_mode:
                    gaitModeTouchEvent();
                    break;
                case R.id.training_mode:
                    trainingModeTouchEvent();
                    break;
                case R.id.stimulation_touch:
                    manualStimulationTouchEvent();
                    break;
                case R.id.vibration:
                    vibrationTouchEvent();
                    break;
                case R.id.volume:
                    audioTouchEvent();
                    break;
                case R.id.plus:
                    intensityUpTouchEvent();
                    break;
                case R.id.minus:
                    intensityDownTouchEvent();
                    break;
                case R.id.bike_settings_button:
                    showBikeSettings( true );
                    break;
                case R.id.setDefaultStimButton:
                    // The selected unit's current live level becomes its new default and is also
                    // sent back as the live level.
                    final int stimLevel = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG).stimulationLevel;

                    // Only levels 1 to 9 are accepted, because the default images start at level
                    // 1; a live level of 0 does nothing.
                    if(stimLevel > 0 && stimLevel <= 9) {
                        defaultStimLevel = stimLevel;
                        BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG).setDefaultStimLevel(defaultStimLevel);
                        adjustIntensity(BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG), stimLevel);

                        UpdateUI();
                    }
                    break;
                case R.id.set_up_question:
                    Intent intent =new Intent(getActivity(), PageViewActivity.class);

                    // The help pages get a "skip" extra of "bike" when the panel is open and
                    // "quick" otherwise.
                    if(bikeSettingsVisible) {
                        intent.putExtra("skip", "bike");
                    }
                    else {
                        intent.putExtra("skip", "quick");
                    }

                    startActivity(intent);
                    break;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Toggles the selected unit's gait mode. The image is updated before the device replies, and
     * the button timeout redraws from the model if no leg status arrives.
     */
    private void gaitModeTouchEvent() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        BNSEpgData bnsEpgData = bnsBodyData.getEpgData(ManageDeviceFragment.selectedEPG);
        boolean isGaitOn = !bnsEpgData.isGaitOn();

        if( isGaitOn ) {
            resetIntensity = true;
        }

        gaitOnUI(isGaitOn);
        // The command is addressed by the position mapped from the current selection, not by the
        // leg type.
        TelverioCommands.sendStimulationGaitModeCommand(isGaitOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG) );
        startRefreshButtonsTimer();
    }

    private void bikeModeTouchEvent() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        BNSEpgData bnsEpgData = bnsBodyData.getEpgData(ManageDeviceFragment.selectedEPG);
        boolean isBikeOn = !bnsEpgData.isBikeOn();

        if( isBikeOn ) {
            resetIntensity = true;
        }

        bikeOnUI(isBikeOn);
        TelverioCommands.sendStimulationBikeModeCommand(isBikeOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG) );
        startRefreshButtonsTimer();
    }

    /**
     * The toggled value is taken from the body-level isTrainingOn, unlike gait and bike, which
     * read the unit record.
     */
    private void trainingModeTouchEvent() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        BNSEpgData bnsEpgData = bnsBodyData.getEpgData(ManageDeviceFragment.selectedEPG);
        boolean isTrainingOn = !bnsBodyData.isTrainingOn();

        if( isTrainingOn ) {
            resetIntensity = true;
        }

        trainingOnUI(isTrainingOn);
        TelverioCommands.sendStimulationTrainingModeCommand(isTrainingOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG));
        startRefreshButtonsTimer();
    }

    private void manualStimulationTouchEvent() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        boolean isManualStimOn = !bnsBodyData.manualStimOn;

        stimulationOnUI(isManualStimOn);
        TelverioCommands.sendManualStimulationCommand(isManualStimOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG));

        startRefreshButtonsTimer();
    }

    /**
     * The new vibration state is sent, then the wait is started. The feedback buttons are dimmed
     * and the expected icon is shown. The wait must start before UpdateFeedbackUIEnabled, because
     * that method reads the flag it sets.
     */
    private void vibrationTouchEvent() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        boolean isVibrationOn = !bnsBodyData.isVibrationOn();
        TelverioCommands.sendVibrationFeedbackCommand(isVibrationOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG));

        startUpdateFeedbackTimer();

        UpdateFeedbackUIEnabled();

        setVibrationUI(isVibrationOn);
    }

    /**
     * Steps audio through off, on, on with feedback, then off again, and sends both the on/off and
     * feedback commands each time. For example, on without feedback gives isAudioOn true and
     * isAudioFeedbackOn true.
     */
    private void audioTouchEvent() {
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();

        boolean isAudioOn = (bnsBodyData.isAudioOn() && bnsBodyData.isAudioFeedbackOn()) ? false : true;
        boolean isAudioFeedbackOn = (bnsBodyData.isAudioOn() && !bnsBodyData.isAudioFeedbackOn()) ? true : false;
        TelverioCommands.sendAudioOnOffCommand(isAudioOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG));
        TelverioCommands.sendAudioFeedbackCommand(isAudioFeedbackOn, bnsBodyData.getEpgPosition(ManageDeviceFragment.selectedEPG));

        startUpdateFeedbackTimer();

        UpdateFeedbackUIEnabled();

        setAudioUI(isAudioOn, isAudioFeedbackOn);
    }

    /**
     * The current level is read from stored preferences, not from the unit record; adjustIntensity
     * rejects results outside 0 to 9, so plus at 9 does nothing.
     */
    private void intensityUpTouchEvent() {
        BNSEpgData bnsEpgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);

        int currentIntensityValue = PreferencesUtil.getIntensity(mContext, bnsEpgData.position);
        adjustIntensity(bnsEpgData,currentIntensityValue + 1);
    }

    private void intensityDownTouchEvent() {
        BNSEpgData bnsEpgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);

        int currentIntensityValue = PreferencesUtil.getIntensity(mContext, bnsEpgData.position);
        adjustIntensity(bnsEpgData,currentIntensityValue - 1);
    }

    /**
     * The level is stored and sent, and the timeout is started before redrawing. The start sets
     * updatingIntensity, so UpdateIntensityUI dims plus and minus until the device confirms. For
     * example, 0 minus 1 gives -1, which is rejected without sending anything.
     */
    private void adjustIntensity(BNSEpgData epgData, int level) {
        if(level > -1 && level < intensityLevelImages.length) {
            PreferencesUtil.setIntensity(mContext, level, epgData.position);

            TelverioCommands.sendStimulationLevel(level, epgData.position);
            Log.d(TAG,"Sending Stimulation Level : "+ level+ " for "+epgData.position);
            startIntensityAdjustTimer();
            UpdateIntensityUI();
        }
    }

    /**
     * If the device never confirms, the flag is cleared and the stored level is overwritten with
     * the unit's reported stimulationLevel. The display then returns to the device's value.
     */
    private Runnable adjustIntensityTimeout = new Runnable() {
        @Override
        public void run() {
            updatingIntensity = false;
            BNSEpgData epgData = BNSBodyData.getSingleton().getEpgData(ManageDeviceFragment.selectedEPG);
            adjustIntensityComplete(epgData);
        }
    };

    private void startIntensityAdjustTimer() {
        // Cancelling first also clears updatingIntensity, so the flag must be set again after
        // scheduling.
        cancelIntensityAdjustTimer();

        scheduleRunnable(adjustIntensityTimeout, 2000);
        updatingIntensity = true;
    }

    private void cancelIntensityAdjustTimer() {
        cancelRunnable(adjustIntensityTimeout);
        updatingIntensity = false;
    }

    /**
     * Stored preferences are kept equal to the device-reported level, because the plus and minus
     * handlers take their starting point from them.
     */
    private void adjustIntensityComplete(final BNSEpgData epgData) {
        PreferencesUtil.setIntensity(mContext, epgData.stimulationLevel, epgData.position);
        UpdateIntensityUI();
    }

    private void cancelStepCountTimer() {
        if (stepCountTimer != null) {
            stepCountTimer.cancel();
        }
    }

    /**
     * Uses a java.util.Timer, so requestStepCount runs on the timer's own thread, first after 2000
     * ms and then every 20000 ms at a fixed rate.
     */
    private void checkStepCount() {
        stepCountTimer = new Timer();
        TimerTask requestStepCountTask = new TimerTask() {
            @Override
            public void run() {
                WriteCharacteristics.getInstance().requestStepCount();
            }
        };

        int stepEpgInterval = 20000;
        stepCountTimer.scheduleAtFixedRate(requestStepCountTask, 2000, stepEpgInterval);
    }

    /**
     * Any earlier pending timeout is replaced, so only the latest mode command's timeout fires.
     */
    private void startRefreshButtonsTimer() {
        cancelRefreshButtonsTimer();
        scheduleRunnable(commandReponseRunnable, COMMAND_RESPONSE_TIMEOUT);
    }

    private void cancelRefreshButtonsTimer() {
        cancelRunnable(commandReponseRunnable);
    }

    /**
     * Timeout after a mode command that got no matching leg status: the button states and images
     * are rebuilt from the model, replacing any selection shown ahead of confirmation.
     */
    private Runnable commandReponseRunnable = new Runnable() {
        @Override
        public void run() {
            UpdateButtonsStates();
            updateStimButtonBackgrounds();
        }
    };

    /**
     * Ends the feedback wait without confirmation and redraws the audio and vibration icons from
     * the model.
     */
    private Runnable updateFeedbackTimeout = new Runnable() {
        @Override
        public void run() {
            updatingFeedback = false;
            updateFeedbackComplete();
        }
    };

    /**
     * As with intensity, the flag is set after cancelling, because cancelling clears it.
     */
    private void startUpdateFeedbackTimer() {

        cancelUpdateFeedbackTimer();
        scheduleRunnable( updateFeedbackTimeout, 2000 );
        updatingFeedback = true;
    }

    private void cancelUpdateFeedbackTimer() {

        cancelRunnable(updateFeedbackTimeout );
        updatingFeedback = false;
    }

    private void updateFeedbackComplete() {
        UpdateFeedbackUI();
    }

    /**
     * The mode acts only on a double tap recognised by the shared gestureDetector; a single tap
     * shows a toast asking for a double tap. Each flag is cleared after use so that one gesture
     * acts only once, and the event is always consumed.
     */
    private View.OnTouchListener trainingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = gestureDetector.onTouchEvent(event);
            if(result) {
                if (mDoubleTapped) {
                    trainingModeTouchEvent();
                    mDoubleTapped = false;
                } else if(mSingleTapped){
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            }
            return true;
        }
    };

    private View.OnTouchListener gaitTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = gestureDetector.onTouchEvent(event);
            if(result) {
                if (mDoubleTapped) {
                    gaitModeTouchEvent();
                    mDoubleTapped = false;
                } else if(mSingleTapped){
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            }
            return true;
        }
    };

    private View.OnTouchListener bikeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = gestureDetector.onTouchEvent(event);
            if(result) {
                if (mDoubleTapped) {
                    bikeModeTouchEvent();
                    mDoubleTapped = false;
                } else if(mSingleTapped){
                    AppUtil.showToast(getString(R.string.double_tap), getActivity());
                    mSingleTapped = false;
                }
            }
            return true;
        }
    };

    /**
     * Unlike the other three listeners, the tap flags are checked on every event, whether or not
     * the detector reports that it handled it.
     */
    private View.OnTouchListener manualStimTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);

            if (mDoubleTapped) {
                manualStimulationTouchEvent();
                mDoubleTapped = false;
            } else if(mSingleTapped){
                AppUtil.showToast(getString(R.string.double_tap), getActivity());
                mSingleTapped = false;
            }
            return true;
        }
    };


    /**
     * Re-enables the bike panel after an angle update; it runs either after the delay or is
     * cancelled when a timing notification confirms the angles.
     */
    private Runnable bikeSettingsAdjustRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                bikeSettingsView.setEnabled( true );
            }
            catch( Exception e ) {
                Log.e(TAG, "Exception : " + e.getMessage());
            }
        }
    };

    @Override
    public void bikeSettingsViewXButtonPressed(BikeSettingsView view) {
        showBikeSettings( false );
    }

    @Override
    public void bikeSettingsViewDidUpdateAngles(BikeSettingsView view, boolean startChange, boolean endChange) {

        try {

            cancelRunnable( bikeSettingsAdjustRunnable );

            bikeSettingsView.setEnabled( false );

            scheduleRunnable( bikeSettingsAdjustRunnable, 2000 );

            TelverioCommands.sendBikeModeAnglesUpdateCommand( BNSBodyData.getSingleton().getEpgPosition( ManageDeviceFragment.selectedEPG ), bikeSettingsView.getStartAngle(), bikeSettingsView.getEndAngle() );
        }
        catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }

    }
}
