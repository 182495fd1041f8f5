/*
 * Edits app-wide preferences held in static SystemSettings fields (unit of measure, first day of
 * the week and daily step goal) and drives a full re-download of daily logs from the connected
 * legs. Each toggle tap writes its field, repaints the paired buttons and persists through
 * SystemSettings.UpdateRecord. A log refresh asks for confirmation, resets its progress state and
 * requests the right leg first, then the left leg after the right leg's end-of-log event. Each
 * incoming entry updates the progress bar and restarts a timeout; a final end-of-log event or that
 * timeout ends the refresh.
 */
package telverio.com.telverio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.application.MyApplication;
import telverio.com.telverio.bluetooth.TelverioCommands;
import telverio.com.telverio.constants.StepCountLogic;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.model.Charts.DailyLog;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AlertDialogTelverio;
import telverio.com.telverio.utill.AlertDialogListener;
import telverio.com.telverio.utill.AppUtil;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "Settings";                // For logging purposes

    TextView imperialText;
    TextView metricsText;
    TextView sundayText;
    TextView mondayText;

    EditText stepsGoalEditText;

    TextView dailyStepsText;
    ImageView leftArrowImage;
    boolean bIgnoreEditChange = false;

    TextView refreshLogsText;
    TextView refreshTimeoutText;
    LinearLayout refreshingLogsLayout;
    ProgressBar refreshingLogsProgressBar;
    /**
     * True from the start of a refresh until its end or timeout; newLogEntry ignores entries that
     * arrive while it is false.
     */
    boolean refreshingLogs = false;
    /**
     * Earliest and latest entry dates seen in the current refresh, used for the date-based
     * progress estimate; both are null until the first dated entry.
     */
    Date oldestDate = null;
    Date newestDate = null;

    /**
     * Starting at -1 lets the first valid remaining count replace it. After that it only grows to
     * the largest count either leg reports, and a percentage is computed only while it is
     * positive.
     */
    private int expectedDailyLogCount   = -1;        // Total daily log entries expected
    private int lastPercentageComplete  =  0;        // Last daily percent complete
    private boolean shouldShowPercentage =  false;
    /**
     * Latest remaining count reported by each leg. Progress uses whichever is larger, so the bar
     * follows the leg with more entries still to send.
     */
    private int leftRemainingCount = 0;
    private int rightRemainingCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.settings, container, false);
        // setButtonColors reads mContext for its color lookups, so it has to be set before getView
        // runs updateSettingsValues.
        mContext = inflater.getContext();
        if(getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        }
        bIgnoreEditChange = false;
        getView(view);
        return view;
    }

    /**
     * Set on both the root view and the goal field, but it acts only for the goal field. Losing
     * focus hides the keyboard and rewrites the field from SystemSettings.dailyGoal, so text not
     * confirmed with Done is dropped and the saved goal shows again.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.daily_goal_value) {
                if (hasFocus) {
                    stepsGoalEditText.setCursorVisible(true);
                } else {
                    InputMethodManager imm;
                    imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    stepsGoalEditText.setCursorVisible(false);
                    updateStepCountGoalText();
                }
            }
        }
    };

    /**
     * Caches the widgets and routes taps on the four toggle labels and the refresh label to
     * onClick. It then paints the current settings before wiring the back arrow.
     */
    private void getView(View view) {

        view.setOnFocusChangeListener(focusChangeListener);

        TextView header = view.findViewById(R.id.header);
        header.setText(getText(R.string.settings).toString().toUpperCase());
        ImageView rightView=view.findViewById(R.id.right_view);
        rightView.setVisibility(View.GONE);
        imperialText = view.findViewById(R.id.imperial);
        metricsText = view.findViewById(R.id.metrics);
        sundayText = view.findViewById(R.id.sunday_first);
        mondayText = view.findViewById(R.id.monday_first);
        dailyStepsText = view.findViewById(R.id.daily_steps_goal);
        stepsGoalEditText = view.findViewById(R.id.daily_goal_value);
        refreshLogsText = view.findViewById(R.id.refresh_logs_text);
        refreshTimeoutText = view.findViewById(R.id.refresh_timeout_text);
        refreshingLogsLayout = view.findViewById(R.id.refreshing_logs_layout);
        refreshingLogsProgressBar = view.findViewById(R.id.refreshing_logs_progress_bar);

        imperialText.setOnClickListener(this);
        metricsText.setOnClickListener(this);
        sundayText.setOnClickListener(this);
        mondayText.setOnClickListener(this);
        refreshLogsText.setOnClickListener(this);

        // Done is the only editor action handled here. Returning true consumes it, and any other
        // action falls through to default handling.
        stepsGoalEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        stepsGoalEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateStepCountGoal();
                    return true;
                }
                return false;
            }
        });
        stepsGoalEditText.setOnFocusChangeListener(focusChangeListener);

        updateSettingsValues();
        // The header's left arrow is made visible and forwards taps to the activity's back
        // handling.
        leftArrowImage = view.findViewById(R.id.left_view);
        leftArrowImage.setVisibility(View.VISIBLE);
        leftArrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AdvertiseActivity)getActivity()).onBackPressed();
            }
        });
    }

    /**
     * Parses the typed text with AppUtil's localized parser and truncates it to an int. A value
     * below StepCountLogic.minGoalLimit is raised to that minimum. The field is then rewritten
     * from the stored goal in localized form before the record is persisted, so the display
     * matches what is saved.
     */
    private void updateStepCountGoal() {
        SystemSettings.dailyGoal =(int) AppUtil.localizedStringToDouble(stepsGoalEditText.getText().toString(), 0).floatValue();
        if (SystemSettings.dailyGoal < StepCountLogic.minGoalLimit) {
            SystemSettings.dailyGoal = StepCountLogic.minGoalLimit;
            stepsGoalEditText.setText(String.valueOf(StepCountLogic.minGoalLimit));
        }
        updateStepCountGoalText();
        SystemSettings.UpdateRecord();

    }

    private void updateSettingsValues() {
        updateUnitOfMeasure();
        updateDayOfWeek();
        updateStepCountGoalText();
    }

    /**
     * useMetric 1 selects metric, and any other value counts as imperial. The chosen side gets
     * white text and the _select background; the other side gets step_sel_color text and the plain
     * background.
     */
    private void updateUnitOfMeasure() {
        if (SystemSettings.useMetric == 1) {
            setButtonColors(false, imperialText);
            imperialText.setBackgroundResource(R.drawable.round_rectangle_left);
            setButtonColors(true, metricsText);
            metricsText.setBackgroundResource(R.drawable.round_rectangle_right_select);
        } else {
            setButtonColors(true, imperialText);
            imperialText.setBackgroundResource(R.drawable.round_rectangle_left_select);
            setButtonColors(false, metricsText);
            metricsText.setBackgroundResource(R.drawable.round_rectangle_right);
        }
    }

    /**
     * firstDayOfWeek 0 highlights the Monday button and any other value highlights the Sunday
     * button, matching onClick, which stores 1 for Sunday and 0 for Monday.
     */
    private void updateDayOfWeek() {
        if (SystemSettings.firstDayOfWeek == 0) {
            setButtonColors(false, sundayText);
            sundayText.setBackgroundResource(R.drawable.round_rectangle_left);
            setButtonColors(true, mondayText);
            mondayText.setBackgroundResource(R.drawable.round_rectangle_right_select);
        } else {
            setButtonColors(true, sundayText);
            sundayText.setBackgroundResource(R.drawable.round_rectangle_left_select);
            setButtonColors(false, mondayText);
            mondayText.setBackgroundResource(R.drawable.round_rectangle_right);
        }
    }

    /**
     * Shows the stored goal through the localized formatter, then drops focus. If the field had
     * focus, this runs the focus listener's hide-keyboard path.
     */
    private void updateStepCountGoalText() {
        bIgnoreEditChange = true;
        stepsGoalEditText.setText(AppUtil.localizeDoubleToString(Double.valueOf(SystemSettings.dailyGoal), 0));
        stepsGoalEditText.clearFocus();
    }

    private void setButtonColors(boolean value, TextView view) {
        if (value) {
            view.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        } else {
            view.setTextColor(ContextCompat.getColor(mContext, R.color.step_sel_color));
        }
    }

    /**
     * The bottom bar is hidden on every resume, not only in onCreateView, so it stays off when
     * this screen is returned to.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        }
    }

    @Override
    public void onClick(View v) {
        // Each toggle writes its static field, repaints its button pair and persists the record;
        // the refresh label opens the confirmation instead.
        switch (v.getId()) {
            case R.id.sunday_first:
                SystemSettings.firstDayOfWeek = 1;
                updateDayOfWeek();
                SystemSettings.UpdateRecord();
                break;
            case R.id.monday_first:
                SystemSettings.firstDayOfWeek = 0;
                SystemSettings.UpdateRecord();
                updateDayOfWeek();
                break;
            case R.id.imperial:
                SystemSettings.useMetric = 0;
                updateUnitOfMeasure();
                SystemSettings.UpdateRecord();
                break;
            case R.id.metrics:
                SystemSettings.useMetric = 1;
                updateUnitOfMeasure();
                SystemSettings.UpdateRecord();
                break;
            case R.id.refresh_logs_text:
                refreshLogsPressed();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // A switch on a null String throws NullPointerException, so events without an id are
        // dropped before both the base handler and the switch see them.
        if(event.eventID == null)
            return;
        handleMessageEvent(event);
        switch (event.eventID) {

            case "MSG_DAILY_LOG_INDEX":
                newLogEntry(event);
                break;
            case "MSG_DAILY_LOG_END_OF_LOG":
                endOfLogs(event);
                break;
        }
    }

    /**
     * Offers the refresh only when BNSBodyData reports a connection; otherwise the tap does
     * nothing. Only the positive button gets a listener here, and it starts refreshLogs.
     */
    void refreshLogsPressed() {
        BNSBodyData data = BNSBodyData.getSingleton();
        if (data.isConnected()) {
            String msg = getString(R.string.update_all_logs_msg);

            new AlertDialogTelverio.Builder(getActivity()).setDialogType(AlertDialogTelverio.dialog_type.question).setMessage(msg).setNegativeBtnText(getString(R.string.cancel))
                    .setPositiveBtnText(getString(R.string.ok)).OnPositiveClicked(new AlertDialogListener() {
                @Override
                public void OnClick() {
                    refreshLogs();
                }
            }).show();
        }
    }

    /**
     * Clears every piece of progress state so an earlier or timed-out refresh cannot skew the new
     * bar. It also swaps the refresh label for the progress layout and hides any previous timeout
     * message.
     */
    void refreshLogs() {
        BNSBodyData data = BNSBodyData.getSingleton();
        if (data.isConnected()) {
            refreshTimeoutText.setVisibility(View.INVISIBLE);
            refreshingLogs = true;
            refreshingLogsLayout.setVisibility(View.VISIBLE);
            refreshLogsText.setVisibility(View.GONE);
            refreshingLogsProgressBar.setProgress(0);
            expectedDailyLogCount = -1;
            lastPercentageComplete = 0;
            shouldShowPercentage = false;
            leftRemainingCount = 0;
            rightRemainingCount = 0;
            oldestDate = null;
            newestDate = null;

            // Stores start index 32768 in the per-position preference for each EPG that is
            // available.
            if (data.leftLegData.lowerEpgData.isEpgAvail)
                TelverioPreferences.getInstance().putIntegerInPrefs(MyApplication.getInstance().getApplicationContext(), "LOWER_LEFT_START_INDEX", 32768);

            if (data.rightLegData.lowerEpgData.isEpgAvail)
                TelverioPreferences.getInstance().putIntegerInPrefs(MyApplication.getInstance().getApplicationContext(), "LOWER_RIGHT_START_INDEX", 32768);

            if (data.leftLegData.upperEpgData.isEpgAvail)
                TelverioPreferences.getInstance().putIntegerInPrefs(MyApplication.getInstance().getApplicationContext(), "UPPER_LEFT_START_INDEX", 32768);

            if (data.rightLegData.upperEpgData.isEpgAvail)
                TelverioPreferences.getInstance().putIntegerInPrefs(MyApplication.getInstance().getApplicationContext(), "UPPER_RIGHT_START_INDEX", 32768);

            // The timer is armed before the first request, so a leg that never answers still ends
            // the refresh through the timeout.
            resetLogTimer();

            // The right leg is requested first when connected, and endOfLogs then chains the left
            // leg. With only the left leg connected, it is requested directly. If neither leg is
            // connected, the screen stays in the refreshing state until the timeout fires.
            if (data.rightLegData.isConnected)
                TelverioCommands.sendDailyLogCommandForLegType(Enums.LegType.RIGHT_LEG);
            else if (data.leftLegData.isConnected)
                TelverioCommands.sendDailyLogCommandForLegType(Enums.LegType.LEFT_LEG);
        }
    }

    // time out handling to detect when the log dump has stopped.
    private Runnable refreshLogsRunnable = new Runnable() {
        @Override
        public void run() {
            handleDailyLogTimeout();
        }
    };
    /**
     * Cancels any pending timeout and schedules a new one with delay 3000. The timeout therefore
     * fires only after that long with no further log activity.
     */
    void resetLogTimer() {
        cancelRunnable(refreshLogsRunnable);
        scheduleRunnable(refreshLogsRunnable, 3000);
    }

    void cancelLogTimer() {
        cancelRunnable(refreshLogsRunnable);
    }

    /**
     * Always clears the refresh state, but touches the views only while the fragment is resumed.
     */
    void handleDailyLogTimeout() {
        Log.e(TAG, "Daily log retrieval timed out.");
        refreshingLogs = false;
        if (isResumed()) {
            refreshingLogsLayout.setVisibility(View.INVISIBLE);
            refreshLogsText.setVisibility(View.VISIBLE);
            refreshTimeoutText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entries are ignored unless a refresh is running. Each entry either carries a valid remaining
     * count or a date, and progress is estimated from whichever it has. Both paths restart the
     * timeout.
     */
    void newLogEntry(MessageEvent event) {
        if (refreshingLogs == true) {
            BleEpgDailyLogData logEntry = (BleEpgDailyLogData)event.characteristicData;

            int remCount = logEntry.remainingCount;
            if(logEntry.remainingCountValid) {
                if(remCount > expectedDailyLogCount)
                    expectedDailyLogCount = remCount;
                if(event.legPosition == Enums.LegType.LEFT_LEG){
                    leftRemainingCount = remCount;
                }else {
                    rightRemainingCount = remCount;
                }
                // Example: the first counts are right 200 and left 150, so expected becomes 200.
                // Later right reports 0 and left 50; the larger remaining is 50, giving
                // 100*(200-50)/200 = 75.
                remCount = rightRemainingCount;
                if(leftRemainingCount > remCount){
                    remCount = leftRemainingCount;
                }
                // make sure we have what we need (ensuring there's no divide by 0)
                int percentageComplete = 0;
                // The guard avoids dividing by zero while no positive count is known, leaving the
                // figure at 0.
                if ((expectedDailyLogCount - remCount) >= 0 && expectedDailyLogCount > 0) {
                    percentageComplete = (100 * (expectedDailyLogCount - remCount)) / expectedDailyLogCount;
                }

                // Progress never moves backwards: a lower figure is replaced by the last one
                // shown.
                if(lastPercentageComplete > percentageComplete){
                    percentageComplete = lastPercentageComplete;
                }else {
                    lastPercentageComplete = percentageComplete;    // capture this current percent complete to see if it has actually advanced at the next pass through here
                }
                Log.i(TAG, "Progress: " + percentageComplete + "%");
                refreshingLogsProgressBar.setProgress(percentageComplete);
            }else {

                // Progress here is the span of entry dates seen so far divided by the span from
                // the oldest seen date to now. Example: oldest 10 days ago and newest 5 days ago
                // gives 5/10, or 50 percent. The figure nears 100 as the newest date approaches
                // the current time.
                Date entryDate = logEntry.logDate.getTime();
                if (oldestDate == null || entryDate.before(oldestDate)) {
                    oldestDate = entryDate;
                }
                if (newestDate == null || entryDate.after(newestDate)) {
                    newestDate = entryDate;
                }
                long totalTimeRange = newestDate.getTime() - oldestDate.getTime();
                long timeFromCurrent = Calendar.getInstance().getTime().getTime() - oldestDate.getTime();
                float percentageComplete = ((float)totalTimeRange / timeFromCurrent) * 100.0f;

                BNSBodyData data = BNSBodyData.getSingleton();
                // With both legs connected, the two passes share the bar: a raw 50 percent becomes
                // 25 on the right leg and 75 on the left.
                if ((event.legPosition == Enums.LegType.RIGHT_LEG) && data.leftLegData.isConnected) {
                    // The right leg is read first and fills the first half of the progress.
                    percentageComplete = percentageComplete * 0.5f;
                } else if ((event.legPosition == Enums.LegType.LEFT_LEG) && data.rightLegData.isConnected) {
                    // The right leg is always first, so the left leg starts at 50 percent.
                    percentageComplete = (percentageComplete + 100.0f) * 0.5f;
                }

                Log.i(TAG, "Progress: " + percentageComplete + "%");
                refreshingLogsProgressBar.setProgress((int)percentageComplete);
            }
            resetLogTimer();
        }
    }

    /**
     * If the right leg finished and the left is connected, the refresh continues: the timer
     * restarts and the left leg's logs are requested. Any other end-of-log, from the left leg or
     * from the right with no left connected, ends the refresh. That restores the refresh label,
     * stops the timer and calls DailyLog's updateDailyLogsFromBle.
     */
    void endOfLogs(MessageEvent event) {

        BNSBodyData data = BNSBodyData.getSingleton();
        if ((event.legPosition == Enums.LegType.RIGHT_LEG) && data.leftLegData.isConnected) {
            resetLogTimer();
            TelverioCommands.sendDailyLogCommandForLegType(Enums.LegType.LEFT_LEG);
        } else {
            refreshingLogs = false;
            refreshingLogsLayout.setVisibility(View.INVISIBLE);
            refreshLogsText.setVisibility(View.VISIBLE);
            refreshTimeoutText.setVisibility(View.INVISIBLE);
            cancelLogTimer();

            DailyLog.sharedInstance().updateDailyLogsFromBle();
        }
    }

}
