/*
 * Shows the wearer's activity statistics: a single step or distance figure for today, or pages of
 * bar charts for week, month or year, one BarChart per ChartPageDataType page in a ViewPager.
 * Toolbar and step/distance clicks set selToolbar and selDataType, rebuild charts from DailyLog
 * where needed, then call showView to restyle and swap layouts. Refreshes go out through
 * TelverioCommands; EventBus messages carry replies, daily-log entries and end-of-log back in. A
 * 5000 ms runnable guards each refresh, and counters shared between the entry handler and the
 * watchdog drive the progress spinner, its percentage and one retry.
 */
package telverio.com.telverio.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.adapter.MySwipeRefreshLayout;
import telverio.com.telverio.adapter.ViewPageAdapter;
import telverio.com.telverio.bluetooth.TelverioCommands;
import telverio.com.telverio.constants.StepCountLogic;
import telverio.com.telverio.custom.GoalAxisValueFormatter;
import telverio.com.telverio.custom.YValueFormatter;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.model.Charts.ChartDailyLogType;
import telverio.com.telverio.model.Charts.ChartPageDataType;
import telverio.com.telverio.model.Charts.DailyLog;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag for most messages here; GenerateBarChartsData logs under "BLE" and SetRightAxis
     * under "RAxis".
     */
    private String TAG = "Activity Fragment";

    private LinearLayout viewPagerLayout;
    private TextView todayButton,weekButton,monthButton,yearButton;

    private TextView stepViewTV,distanceTV;
    private LinearLayout stepViewLL,distanceLL;
    private ImageView stepViewIM,distanceIM;

    private ConstraintLayout singleDayLayout;
    private LinearLayout multiDayLayout;

    private TextView stepCountLabel;
    private ImageView dailyStepDistanceImage;
    private TextView totalDailyStepCount;
    private TextView stepText;
    private TextView graphTotalCountLabel;

    private TabLayout mTabLayout;
    private Context mContext;
    private ViewPager viewPager;
    private ViewPageAdapter myAdpater;

    private MySwipeRefreshLayout swipeRefreshLayout;

    private DailyLog myDailyLog;
    private ProgressBar spinnerCircleProgressBar;
    private TextView spinnerPercentValue;

    /**
     * Latest download progress shown in the spinner, 0 to 100, written only by
     * updateDailyLogNewEntry.
     */
    private int percentComplete = 0;
    private Handler spinnerHandler = new Handler();

    /*
     * Graph Data
     */
    private ArrayList<View> barCharts = new ArrayList<View>();
    /**
     * One empty string per chart page, handed to the adapter with barCharts so both lists have the
     * same length.
     */
    private ArrayList<String> graphTitle = new ArrayList<String>();

    /**
     * Measured height of the pager container, filled in by the global layout listener in
     * onCreateView; stays 0 until the first pass that has a height.
     */
    private int viewPagerLayoutHeight = 0;
    /**
     * Chart content height in pixels, captured by the first SetRightAxis call that sees a positive
     * height and reused for every later chart; -1 means not yet captured.
     */
    private float mContentHeight = -1;

    private List<ChartPageDataType> chartDataPages = new ArrayList<ChartPageDataType>();

    /**
     * Lowest Y value used for the axis ceiling in setChart: 0.4 for metric distance, 0.2 for
     * miles, 100 for steps, so near-empty charts keep a visible scale.
     */
    private Double minDistYLimitkM = 0.4; // 400m
    private Double minDistYLimit = 0.2; // 0.2 mile
    private Double minYLimit = 100.0; // 100 steps


    /**
     * Timeout in milliseconds for both refreshRunnable and dailyLogsRefreshRunnable; the daily-log
     * watchdog re-arms with it after each check.
     */
    private long DELAY_DAILY_LOGS_TIME = 5000;
    private int retryLogCnt = 0;
    /**
     * With a limit of 1, handleDailyLogUpdate resends the daily-log commands once after a silent
     * interval and gives up after the next one.
     */
    private int maxRetryCnt = 1;

    /**
     * Period shown: today uses the single-number layout, the other three use chart pages from
     * DailyLog.
     */
    private enum GraphToolBarSelType {
        today,
        week,
        month,
        year
    }
    /**
     * Value plotted or shown: step counts or distance in the unit picked by
     * SystemSettings.useMetric.
     */
    private enum DataSelType {
        steps,
        distance
    }

    private GraphToolBarSelType selToolbar = GraphToolBarSelType.today;
    private DataSelType selDataType = DataSelType.steps;

    /**
     * Bar colours for the chart being built, one per entry, replaced with a new list in each
     * setChart call.
     */
    private List<Integer> barColors = new ArrayList<Integer>();
    /**
     * Set when any bar reaches the goal in setChart.
     */
    private boolean bGoalReached = false;

    /**
     * ARGB colours: green-ish for bars at or above the goal, gray for the rest and the right-axis
     * label.
     */
    private int GOAL_COLOR = 0xFF5CC151;
    private int GRAPH_GRAY_COLOR = 0xFF7B7B7B;

    /**
     * Watchdog flag: set by every daily-log entry, cleared by startRefreshTimer and by
     * handleDailyLogUpdate, so a false value at a check means no entry arrived during the last
     * 5000 ms.
     */
    private boolean mPetTimer = false;
    protected Handler mHandler = new Handler();

    /**
     * Highest remaining-log count seen in this download, -1 before the first valid count; the base
     * for the percentage.
     */
    private int expectedDailyLogCount = -1;
    /**
     * Highest percentage shown so far, so the spinner never moves backwards when one leg lags.
     */
    private int lastPercentageComplete = 0;
    /**
     * Becomes true once more than 5 logs are expected and stays on for the rest of the download.
     */
    private boolean shouldShowPercentage = false;
    /**
     * Remaining counts last reported by each leg; the larger one governs progress.
     */
    private int leftRemainingCount = 0;
    private int rightRemainingCount = 0;
    /**
     * Entries received without a valid remaining count, shown as a plain number instead of a
     * percentage.
     */
    private int logReceivedCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle args)
    {
        super.onCreateView(inflater, container, args);
        View rootView = inflater.inflate(R.layout.activity_graph, container, false);
        // Taken from the inflater so it is set before the adapter, charts and colour lookups below
        // use it.
        mContext = inflater.getContext();
        // Shows the bottom bar and highlights the activity tab in the hosting activity.
        if (getActivity() instanceof AdvertiseActivity)
            ((AdvertiseActivity) getActivity()).visibleBottomBar();
        ((AdvertiseActivity)getActivity()).highlightToolbarTab(R.id.activity);

        viewPager = rootView.findViewById(R.id.bar_graph_pager);
        viewPagerLayout = rootView.findViewById(R.id.bar_graph_pager_layout);

        // The right-axis offset needs the chart's real content height, which exists only after
        // layout; this listener waits for a measured height, removes itself, then places the goal
        // label on the last page, the page RefreshBarCharts selects.
        final ViewTreeObserver vto = viewPagerLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                viewPagerLayoutHeight = viewPagerLayout.getMeasuredHeight();

                // Ensure the listener runs only once, after the layout has a height
                if (viewPagerLayoutHeight > 0) {
                    viewPagerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (myAdpater != null) {
                        BarChart barChart;
                        barChart = (BarChart) barCharts.get(myAdpater.getCount() - 1);
                        SetRightAxis(barChart);
                    }
                }
            }
        });

        viewPagerLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                } catch(Exception e) {
                }
            }
        });

        // The adapter and myDailyLog must exist before GenerateBarChartsData, which reads the
        // database through myDailyLog and calls getCount and setViews on the adapter.
        myAdpater = new ViewPageAdapter(mContext);
        myDailyLog = DailyLog.sharedInstance();
        GenerateBarChartsData();
        viewPager.setAdapter(myAdpater);
        // Each page swipe re-applies the goal axis, title and animation for the chart that comes
        // into view.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSelectedPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Views are looked up before startActivity because showView and the refresh code write to
        // them.
        getViews(rootView);
        // Calls this class's no-argument startActivity, not the framework one that takes an
        // Intent.
        startActivity();
        // The loading spinner starts hidden; a daily-log download shows it later.
        stopActivityIndicator();

        return rootView;
    }

    /**
     * The page title holds the daily-average text that UpdateDailyLogChartsData stored, and
     * barCharts is built in the same order as chartDataPages, so one position picks both the label
     * and the chart.
     */
    private void updateSelectedPage(int position) {
        graphTotalCountLabel.setText(chartDataPages.get(position).title);
        BarChart barChart = (BarChart)barCharts.get(position);
        SetRightAxis(barChart);
        barChart.forceLayout();
        barChart.notifyDataSetChanged();
        barChart.animateXY(100,500);
    }

    /**
     * All lookups share one try block, so if one throws, the fields after it stay null and the
     * error is only logged.
     */
    private void getViews(final View view) {
        try {
            TextView title = view.findViewById(R.id.header);
            // Upper-casing uses the default locale.
            title.setText(getText(R.string.statistics).toString().toUpperCase());
            ImageView rightImage = view.findViewById(R.id.right_view);
            rightImage.setVisibility(View.GONE);
            swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);
            int color = Color.parseColor("#d5d8dc");
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(color);

            singleDayLayout = view.findViewById(R.id.single_day_layout);
            multiDayLayout = view.findViewById(R.id.multi_day_layout);

            todayButton =  view.findViewById(R.id.daily);
            weekButton = view.findViewById(R.id.weekly);
            monthButton = view.findViewById(R.id.monthly);
            yearButton = view.findViewById(R.id.yearly);

            todayButton.setOnClickListener(this);
            weekButton.setOnClickListener(this);
            monthButton.setOnClickListener(this);
            yearButton.setOnClickListener(this);

            stepViewLL = view.findViewById(R.id.step_layout);
            stepViewTV = view.findViewById(R.id.step_count_text);
            stepViewIM = view.findViewById(R.id.step_image);

            stepViewLL.setOnClickListener(this);

            distanceLL = view.findViewById(R.id.distance_layout);
            distanceTV = view.findViewById(R.id.distance_text);
            distanceIM = view.findViewById(R.id.distance_image);
            distanceLL.setOnClickListener(this);

            stepCountLabel = view.findViewById(R.id.step_count_label);
            dailyStepDistanceImage = view.findViewById(R.id.step_images);
            totalDailyStepCount = view.findViewById(R.id.total_daily_step_count);
            stepText = view.findViewById(R.id.step_text);

            mTabLayout =view.findViewById(R.id.tab_graph_layout);
            // Tabs follow the ViewPager pages, one tab per chart.
            mTabLayout.setupWithViewPager(viewPager);
            graphTotalCountLabel = view.findViewById(R.id.graph_title_view);

            ImageView awardsQuestion = view.findViewById(R.id.set_up_question);
            awardsQuestion.setOnClickListener(this);

            spinnerCircleProgressBar = view.findViewById(R.id.logsLoadingSpinner);
            spinnerPercentValue = view.findViewById(R.id.spinnerPercentText);

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Rebuilds the charts from the database before resetting the selection, so they are built for
     * the previous period; the reset to today and steps then shows the single-number layout and
     * asks for a fresh step count.
     */
    public void startActivity() {

        try {
            GenerateBarChartsData();
            selToolbar = GraphToolBarSelType.today;
            selDataType = DataSelType.steps;
            showView();
            forceRefreshData();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Each return to the screen goes through refreshUI and so resets to today and steps.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            Log.d(TAG, "onResume");
            refreshUI();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged " + hidden);
        if (!hidden) refreshUI();

    }

    /**
     * Besides restarting the screen, re-highlights the activity tab and bottom bar when the
     * MoreFragment is visible.
     */
    private void refreshUI() {
        try {
            startActivity();
            Fragment fragmentMore = getActivity().getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getName());
            if (fragmentMore != null && fragmentMore.isVisible()) {
                if (getActivity() instanceof AdvertiseActivity) {
                    ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.activity);
                    ((AdvertiseActivity) getActivity()).visibleBottomBar();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Only acts when the device is connected and today is selected, which startActivity has just
     * ensured; the swipe spinner runs until the step count arrives or refreshRunnable times out
     * after 5000 ms.
     */
    private void forceRefreshData() {
        try {
            BNSBodyData theBody = BNSBodyData.getSingleton();
            if (theBody.isConnected()) {
                 if (selToolbar == GraphToolBarSelType.today) {
                    //Request for today step count
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    });

                    TelverioCommands.sendTodayStepCountCommand();
                    startRefreshTimer();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    //Swipe Refresh Listener
    SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            try {
                BNSBodyData theBody = BNSBodyData.getSingleton();
                if (theBody.isConnected()) {
                    if (selToolbar == GraphToolBarSelType.today) {
                        //Request for today step count
                        TelverioCommands.sendTodayStepCountCommand();
                    } else {
                        expectedDailyLogCount = -1;
                        lastPercentageComplete = 0;
                        shouldShowPercentage = false;
                        leftRemainingCount = 0;
                        rightRemainingCount = 0;
                        logReceivedCount = 0;
                        TelverioCommands.sendDailyLogCommands();
                    }
                    startRefreshTimer();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e.getMessage());
            }
        }
    };

    /**
     * Timeout for a today step-count request: stops the swipe spinner if updateTodayStepCount has
     * not cancelled it first.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Watchdog tick for a daily-log download, re-armed by handleDailyLogUpdate while the request
     * stays pending.
     */
    private Runnable dailyLogsRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            handleDailyLogUpdate();
        }
    };

    /**
     * End-of-log is ignored while BNSBodyData still reports a daily-log request pending, and the
     * watchdog keeps running. Otherwise cancelRefreshTimer hides the spinner, 100% is shown again
     * if percentages were on, and the posted work merges the BLE logs, rebuilds and shows the
     * charts, then hides the spinner.
     */
    private void updateDailyLogEnd() {
        try {
            final DailyLog myDailyLog = DailyLog.sharedInstance();
            if (!BNSBodyData.getSingleton().isDailyLogRequestPending()) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                cancelRefreshTimer();
                if(shouldShowPercentage) {
                    spinnerCircleProgressBar.setVisibility(View.VISIBLE);
                    spinnerPercentValue.setVisibility(View.VISIBLE);
                    spinnerPercentValue.setText("100%");
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myDailyLog.updateDailyLogsFromBle();
                        GenerateBarChartsData();
                        RefreshBarCharts();
                        stopActivityIndicator();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    private void startActivityIndicator() {
        spinnerCircleProgressBar.setVisibility(View.VISIBLE);
    }

    private void stopActivityIndicator() {
        spinnerCircleProgressBar.setVisibility(View.GONE);
        spinnerPercentValue.setVisibility(View.GONE);
    }

    /**
     * Each entry updates the progress display. Percentage = (expected - larger remaining) * 100 /
     * expected. Example: left reports 40 remaining, so expected = 40 and 0%; right reports 38,
     * left still 40, so 0%; left drops to 20, the larger is now 38, giving (40 - 38) * 100 / 40 =
     * 5%. The slower leg sets the pace.
     */
    private void updateDailyLogNewEntry(MessageEvent event) {
        BleEpgDailyLogData data = (BleEpgDailyLogData) event.characteristicData;
        int newRemainingCount = data.remainingCount;
        if(data.remainingCountValid) {
            // The first valid count above zero swaps the swipe spinner for the circular indicator.
            if (newRemainingCount > 0 && expectedDailyLogCount < 0) {
                //Stop the refresh if the logs count is > 0
                swipeRefreshLayout.setRefreshing(false);
                startActivityIndicator();
            }
            if (newRemainingCount > expectedDailyLogCount) {
                expectedDailyLogCount = newRemainingCount;
            }

            if (event.legPosition == Enums.LegType.LEFT_LEG) {
                leftRemainingCount = newRemainingCount;
            } else {
                rightRemainingCount = newRemainingCount;
            }

            //Compute the percentage
            int maxRemainingCount = rightRemainingCount;
            if(leftRemainingCount > rightRemainingCount) {
                maxRemainingCount = leftRemainingCount;
            }

            // A remaining count above the expected total would give a negative value, so it is
            // shown as 0.
            if(expectedDailyLogCount - maxRemainingCount < 0) { //Handle Exception condition
                percentComplete = 0;
            } else if(expectedDailyLogCount > 0){
                percentComplete = (expectedDailyLogCount - maxRemainingCount) * 100 / expectedDailyLogCount;
            } else {
                percentComplete = 0;
            }

            // Keeps the shown value from going down: a lower result is replaced by the last one.
            if(lastPercentageComplete > percentComplete) {
                percentComplete = lastPercentageComplete;
            } else {
                lastPercentageComplete = percentComplete;
            }

            // Small downloads of 5 or fewer expected logs never show a percentage.
            if(!shouldShowPercentage && expectedDailyLogCount > 5) { //More than 5 entries pending
                shouldShowPercentage = true;
            }
            if(shouldShowPercentage) {
                spinnerCircleProgressBar.setVisibility(View.VISIBLE);
                spinnerPercentValue.setVisibility(View.VISIBLE);
                spinnerPercentValue.setText(percentComplete + "%");
            }
        } else { //No valid remaining count: show the number of received logs instead
            // Without a valid remaining count only a running total can be shown, starting after
            // the sixth entry.
            logReceivedCount++;
            if(logReceivedCount > 5) { //Don't show percent
                spinnerCircleProgressBar.setVisibility(View.VISIBLE);
                spinnerPercentValue.setVisibility(View.VISIBLE);
                spinnerPercentValue.setText(String.valueOf(logReceivedCount));
                if(swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        // Tells handleDailyLogUpdate that data arrived during the current interval.
        mPetTimer = true;
    }

    /**
     * Cancels both timers, since the reply has come. Steps are shown with no decimals; distance
     * goes through ChartDailyLogType.getDistance with two decimals and km when useMetric is 1,
     * miles otherwise.
     */
    private void updateTodayStepCount() {
        try {
            BNSBodyData theBody = BNSBodyData.getSingleton();
            cancelRefreshTimer();
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            String unitType = SystemSettings.useMetric == 1 ? getString(R.string.km) : getString(R.string.miles);
            String message = null;
            if (selDataType == DataSelType.steps) {
                message = AppUtil.localizeDoubleToString(Double.valueOf(theBody.todayStepCount),0);
            } else {
                message = AppUtil.localizeDoubleToString(ChartDailyLogType.getDistance(theBody.todayStepCount), 2) + " " + unitType;
            }
            totalDailyStepCount.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Stops both spinners so none is left running when the screen is shown again.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            swipeRefreshLayout.setRefreshing(false);
            stopActivityIndicator();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Order: toolbar styling, step/distance styling, then the content, which may rebuild the
     * visible chart.
     */
    private void showView() {
        try {
            showGraphToolBarSelection();
            showDataSelection();
            showContentView();

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /*
     * showGraphToolBarSelection:  Show tool bar selection..
     *                             Set color and text style accordingly..
     */
    private void showGraphToolBarSelection() {
        try {
            if (selToolbar == GraphToolBarSelType.today) {
                setButtonColors(true, todayButton);
                setButtonColors(false, weekButton);
                setButtonColors(false, monthButton);
                setButtonColors(false, yearButton);
            } else if (selToolbar == GraphToolBarSelType.week) {
                setButtonColors(false, todayButton);
                setButtonColors(true, weekButton);
                setButtonColors(false, monthButton);
                setButtonColors(false, yearButton);
            } else if (selToolbar == GraphToolBarSelType.month) {
                setButtonColors(false, todayButton);
                setButtonColors(false, weekButton);
                setButtonColors(true, monthButton);
                setButtonColors(false, yearButton);
            } else if (selToolbar == GraphToolBarSelType.year) {
                setButtonColors(false, todayButton);
                setButtonColors(false, weekButton);
                setButtonColors(false, monthButton);
                setButtonColors(true, yearButton);
            }

            setTextBackgroundGraphType(selToolbar);
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /*
     * setTextBackgroundGraphType: Depending on current selection,
     * set background of text view
     */
    private void setTextBackgroundGraphType(GraphToolBarSelType toolbarType) {
        try {
            switch (toolbarType) {
                case today:
                    todayButton.setBackgroundResource(R.drawable.round_rectangle_left_select);
                    weekButton.setBackgroundResource(R.drawable.round_rectangle_middle);
                    monthButton.setBackgroundResource(R.drawable.round_rectangle_middle);
                    yearButton.setBackgroundResource(R.drawable.round_rectangle_right);
                    break;
                case week:
                    todayButton.setBackgroundResource(R.drawable.round_rectangle_left);
                    weekButton.setBackgroundResource(R.drawable.round_rectangle_middle_select);
                    monthButton.setBackgroundResource(R.drawable.round_rectangle_middle);
                    yearButton.setBackgroundResource(R.drawable.round_rectangle_right);
                    break;
                case month:
                    todayButton.setBackgroundResource(R.drawable.round_rectangle_left);
                    weekButton.setBackgroundResource(R.drawable.round_rectangle_middle);
                    monthButton.setBackgroundResource(R.drawable.round_rectangle_middle_select);
                    yearButton.setBackgroundResource(R.drawable.round_rectangle_right);
                    break;
                case year:
                    todayButton.setBackgroundResource(R.drawable.round_rectangle_left);
                    weekButton.setBackgroundResource(R.drawable.round_rectangle_middle);
                    monthButton.setBackgroundResource(R.drawable.round_rectangle_middle);
                    yearButton.setBackgroundResource(R.drawable.round_rectangle_right_select);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * A plain colour swap on the given button's text.
     */
    private void setButtonColors(boolean isSelected, TextView selectedView) {
        if(isSelected) {
            selectedView.setTextColor(ContextCompat.getColor(mContext,R.color.white));
        } else {
            selectedView.setTextColor(ContextCompat.getColor(mContext,R.color.step_sel_color));
        }
    }

    /*
     * showContentView: Show chart view based graph type (today, weekly, monthly and yearly).
     *                  Today: Show number with text description based on selected data (steps or distance)
     *                  Others: Show graphs.
     */
    private void showContentView() {
        try {
            if (selToolbar == GraphToolBarSelType.today) {
                singleDayLayout.setVisibility(View.VISIBLE);
                multiDayLayout.setVisibility(View.GONE);

                if (selDataType == DataSelType.steps) {
                    stepCountLabel.setText(R.string.total_step_count);
                    dailyStepDistanceImage.setImageResource(R.drawable.step_circle);
                    stepText.setText(R.string.step_count_text);
                    if (BNSBodyData.getSingleton().isConnected()) {
                        updateTodayStepCount();
                    } else {
                        totalDailyStepCount.setText(StepCountLogic.noDataValue);
                    }
                } else {
                    stepCountLabel.setText(R.string.total_distance);
                    dailyStepDistanceImage.setImageResource(R.drawable.distance_circle);
                    stepText.setText(R.string.distance_count_text);
                    if (BNSBodyData.getSingleton().isConnected()) {
                        updateTodayStepCount();
                    } else {
                        totalDailyStepCount.setText(StepCountLogic.noDataValue);
                    }
                }
            } else {
                singleDayLayout.setVisibility(View.GONE);
                multiDayLayout.setVisibility(View.VISIBLE);
                RefreshBarCharts();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /*
     * showDataSelection: Show data selection (steps or distance).
     *                    Set color accordingly.
     */
    private void showDataSelection() {
        try {
            if (selDataType == DataSelType.steps) {
                //Update for Steps Selection
                stepViewLL.setBackgroundColor(ContextCompat.getColor(mContext,R.color.step_sel_color));
                stepViewTV.setTextColor(ContextCompat.getColor(mContext,R.color.white));
                stepViewIM.setImageResource(R.drawable.step_select);

                //Update for distance Non selection
                distanceLL.setBackgroundColor(ContextCompat.getColor(mContext,R.color.step_unsel_color));
                distanceTV.setTextColor(ContextCompat.getColor(mContext,R.color.green));
                distanceIM.setImageResource(R.drawable.distance_unselect);
            }
            else {
                stepViewLL.setBackgroundColor(ContextCompat.getColor(mContext,R.color.step_unsel_color));
                stepViewTV.setTextColor(ContextCompat.getColor(mContext,R.color.green));
                stepViewIM.setImageResource(R.drawable.step_unselect);

                //Update for distance Selection
                distanceLL.setBackgroundColor(ContextCompat.getColor(mContext,R.color.green));
                distanceTV.setTextColor(ContextCompat.getColor(mContext,R.color.white));
                distanceIM.setImageResource(R.drawable.distance_select);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Reloads DailyLog from the database before rebuilding, so charts show stored data; logs under
     * the "BLE" tag.
     */
    private void GenerateBarChartsData() {
        try {
            myDailyLog.readDailyLogsFromDatabase();
            UpdateDailyLogChartsData();
        } catch (Exception e) {
            Log.e("BLE", "Unexpected error : " + e.toString());
        }
    }
    /*
     * UpdateDailyLogChartsData: Build the chart pages for the selected graph type.
     */
    private void UpdateDailyLogChartsData() {
        try {
            if (selToolbar == GraphToolBarSelType.week) {
                chartDataPages = DailyLog.weeklyDataLog;
            } else if (selToolbar == GraphToolBarSelType.month) {
                chartDataPages = DailyLog.monthlyDataLog;
            } else if (selToolbar == GraphToolBarSelType.year) {
                chartDataPages = DailyLog.yearlyDataLog;
            }
            if (myAdpater.getCount() > 0) {
                myAdpater.removeViews();
            }
            if (barCharts.size() > 0) {
                barCharts.clear();
            }
            if (graphTitle.size() > 0) {
                graphTitle.clear();
            }

            for(int i=0; i< chartDataPages.size(); i++) {
                BarChart barChart = new BarChart(mContext); //set chart object
                chartDataPages.get(i).title = setupSingleBarChart(barChart, chartDataPages.get(i)); //Update chart data for graph selection
                barCharts.add(barChart); // Set graph object
                graphTitle.add("");
            }

            myAdpater.setViews(barCharts,graphTitle);

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Steps use yStepValues, a 100-step floor and whole numbers; distance uses yDistValues, the
     * unit-specific floor and two decimals. Returns the daily-average title, or "" if building
     * fails.
     */
    private String setupSingleBarChart(BarChart barGraph, ChartPageDataType chartPageData) {
        //Calculate Y_Limit
        try {
            String legend = chartPageData.legend;
            String title = chartPageData.title;
            Double minYLimitToUse = SystemSettings.useMetric == 1 ? minDistYLimitkM : minDistYLimit;
            String barChartTitle = updateTitle(title,chartPageData);
            if (selDataType == DataSelType.steps) {
                setChart(barGraph, chartPageData.xAxisLabels, chartPageData.yStepValues, legend, barChartTitle, true, minYLimit, false);
            } else {
                setChart(barGraph, chartPageData.xAxisLabels, chartPageData.yDistValues, legend, barChartTitle, false, minYLimitToUse, true);
            }
            return barChartTitle;

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
        return "";
    }

    /**
     * Steps: ceil(total / days), e.g. 45001 over 7 days is 6428.71, shown as 6429. Both values are
     * cast to double, so zero days gives Infinity or NaN rather than an exception, and intValue
     * turns these into Integer.MAX_VALUE or 0. Distance: total / days with two decimals and km or
     * miles.
     */
    private String updateTitle(String title, ChartPageDataType chartPageData) {

        Double dailyAverage = 0.;
        String distanceUnit = SystemSettings.useMetric == 1 ? getString(R.string.km) : getString(R.string.miles);
        if (selDataType == DataSelType.steps) {
            dailyAverage = Math.ceil(((double) chartPageData.totalStepValues / (double) chartPageData.totalDays));
            return String.format(AppUtil.getCurrentLocale(),"%s: %d %s", getString(R.string.daily_average), dailyAverage.intValue(), getString(R.string.steps));
        } else {
            String distance = AppUtil.localizeDoubleToString(chartPageData.totalDistValues / chartPageData.totalDays, 2);
            return String.format(AppUtil.getCurrentLocale(),"%s: %s %s", getString(R.string.daily_average), distance, distanceUnit);
        }
    }

    /**
     * Jumps to the last page and refreshes it. With no pages the index is -1 and the failing
     * lookup is only logged.
     */
    private void RefreshBarCharts() {
        try {
            int lastPage = myAdpater.getCount() - 1;
            viewPager.setCurrentItem(lastPage);

            myAdpater.notifyDataSetChanged();
            updateSelectedPage(lastPage);
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Week, month and year rebuild charts before showView because RefreshBarCharts uses them;
     * today only swaps layouts. Step/distance rebuilds only for multi-day periods, since the today
     * view reads the value directly.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.daily:
                    selToolbar = GraphToolBarSelType.today;
                    showView();
                    break;
                case R.id.weekly:
                    selToolbar = GraphToolBarSelType.week;
                    UpdateDailyLogChartsData();
                    showView();
                    break;
                case R.id.monthly:
                    selToolbar = GraphToolBarSelType.month;
                    UpdateDailyLogChartsData();
                    showView();
                    break;
                case R.id.yearly:
                    selToolbar = GraphToolBarSelType.year;
                    UpdateDailyLogChartsData();
                    showView();
                    break;
                case R.id.step_layout:
                    selDataType = DataSelType.steps;
                    if (selToolbar != GraphToolBarSelType.today)
                        UpdateDailyLogChartsData();
                    showView();
                    break;
                case R.id.distance_layout:
                    selDataType = DataSelType.distance;
                    if (selToolbar != GraphToolBarSelType.today)
                        UpdateDailyLogChartsData();
                    showView();
                    break;
                case R.id.set_up_question:
                    // Opens the help pages with "skip" set to "activity"; this is the framework
                    // startActivity, not the one in this class.
                    Intent stepCountIntent = new Intent(getActivity(), PageViewActivity.class);
                    stepCountIntent.putExtra("skip", "activity");
                    startActivity(stepCountIntent);
                    break;
                default:
                    break;
            }
            // Any click ends a running swipe spinner.
            swipeRefreshLayout.setRefreshing(false);

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Builds one chart: bars, goal colours, legend, value format, goal line, Y range and the goal
     * label on the right axis. The Y ceiling is 1.2 times the larger of goal and largest bar,
     * never below minYLimit. Example: goal 10000, largest bar 12000, ceiling 14400; largest bar
     * 50, ceiling 12000.
     */
    private void setChart(BarChart barChart, List<String> xAxisValues, List<Double> defaultValues, String legend, String title, boolean stepData, Double minYLimit, boolean showDecimal)
    {
        try {
            List<BarEntry> yAxisValues = new ArrayList<>();
            List<IBarDataSet> barDataSets = new ArrayList<>();
            Double totalCount = 0.;
            Double maxValue = 0.;
            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            barColors = new ArrayList<Integer>();
            if (stepData) {
                for (int i = 0; i < xAxisValues.size(); i++) {
                    BarEntry barEntry = new BarEntry(i, defaultValues.get(i).floatValue());
                    if (defaultValues.get(i) >= SystemSettings.dailyGoal) {
                        barColors.add(GOAL_COLOR);
                        bGoalReached = true;
                    } else
                        barColors.add(GRAPH_GRAY_COLOR);
                    if (defaultValues.get(i) > maxValue)
                        maxValue = defaultValues.get(i);

                    totalCount += defaultValues.get(i);
                    yAxisValues.add(barEntry);
                }
            } else {
                for (int i = 0; i < xAxisValues.size(); i++) {
                    BarEntry barEntry = new BarEntry(i, defaultValues.get(i).floatValue());
                    // Distance goal = stepLength times the km or miles factor; a bar reaches the
                    // goal at dailyGoal times this.
                    double goal = SystemSettings.stepLength *
                            (SystemSettings.useMetric == 1 ? StepCountLogic.distanceToKM : StepCountLogic.distanceToMiles);

                    if (defaultValues.get(i) >=  (SystemSettings.dailyGoal * goal)) {
                        barColors.add(GOAL_COLOR);
                        bGoalReached = true;
                    } else
                        barColors.add(GRAPH_GRAY_COLOR);
                    if (defaultValues.get(i) > maxValue)
                        maxValue = defaultValues.get(i);
                    totalCount += defaultValues.get(i);
                    yAxisValues.add(barEntry);
                }
            }

            BarDataSet barDataSet = new BarDataSet(yAxisValues, "");
            List<LegendEntry> entries = new ArrayList<>();
            LegendEntry ent = new LegendEntry(legend, barDataSet.getForm(), barDataSet.getFormSize(),
                    barDataSet.getFormLineWidth(), barDataSet.getFormLineDashEffect(),
                    R.color.black);

            entries.add(ent);

            // Reset first so each rebuild has one custom legend entry.
            barChart.getLegend().resetCustom();
            barChart.getLegend().setCustom(entries);
            barChart.getLegend().setTextSize(11f);
            barChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

            barDataSet.getColors();
            barDataSet.setColors(barColors);
            YValueFormatter yValueFormatter;
            if (showDecimal) {
                yValueFormatter = new YValueFormatter(2);
            } else {
                yValueFormatter = new YValueFormatter(0);
            }
            barDataSet.setValueFormatter(yValueFormatter);

            barDataSets.add(barDataSet);

            if (stepData) {
                LimitLine goalLimit = new LimitLine(SystemSettings.dailyGoal, "");
                goalLimit.setLineWidth(1f);
                goalLimit.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                // Existing limit lines are cleared so repeated rebuilds keep a single goal line.
                barChart.getAxisLeft().getLimitLines().clear();
                barChart.getAxisLeft().addLimitLine(goalLimit);
            }
            barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xAxisValues));
            barChart.getXAxis().setGranularity(1.0f);

            // Each built chart overwrites the label; updateSelectedPage sets the right one when a
            // page is shown.
            graphTotalCountLabel.setText(title);
            barChart.getDescription().setText("");
            barChart.getDescription().setTextSize(14);

            BarData data = new BarData(barDataSets);
            Double yLimit = (double) SystemSettings.dailyGoal;

            if (maxValue > Double.valueOf(SystemSettings.dailyGoal))
                yLimit = maxValue;
            // For distance, bars far below the goal value set the ceiling themselves. Example:
            // largest bar 3.5 with goal 10000: 7 < 10000, so yLimit is 3.5 and the axis top is
            // 4.2.
            if (!stepData && ((maxValue * 2) < Double.valueOf(SystemSettings.dailyGoal)))
                yLimit = maxValue;

            if (yLimit < minYLimit)
                yLimit = minYLimit;

            barChart.getAxisLeft().setAxisMaximum((float) (yLimit * 1.2));
            barChart.getAxisLeft().setAxisMinimum(0f);

            // The right axis shows one label at the goal value, moved up by (axisMax - goal) *
            // height / axisMax. Example: axisMax 12000, goal 10000, height 600 gives 100. Before
            // layout the height can be 0 and the offset 0; SetRightAxis recomputes it later.
            if (stepData) {
                barChart.getAxisRight().setEnabled(true);
                barChart.getAxisRight().setAxisMaximum(SystemSettings.dailyGoal);

                float axisMax =  barChart.getAxisLeft().getAxisMaximum();
                float goalValue = SystemSettings.dailyGoal;
                float height = barChart.getContentRect().height();
                float offset = (axisMax - goalValue) * (height/axisMax);
                barChart.getAxisRight().setYOffset(offset);

                barChart.getAxisRight().setAxisMinimum(0f);
                barChart.getAxisRight().setGranularity(SystemSettings.dailyGoal);
                barChart.getAxisRight().setDrawZeroLine(false);
                barChart.getAxisRight().setTextColor(GRAPH_GRAY_COLOR);
                barChart.getAxisRight().setTextSize(13f);
                barChart.getAxisRight().setTypeface(Typeface.DEFAULT_BOLD);

                barChart.getAxisRight().setDrawGridLines(false);
                barChart.getAxisRight().setDrawAxisLine(false);
                barChart.getAxisRight().setLabelCount(1);
                barChart.getAxisRight().setValueFormatter(new GoalAxisValueFormatter());
            } else {
                barChart.getAxisRight().setEnabled(false);
            }

            barChart.getXAxis().setDrawGridLines(false);
            // Charts are display-only; paging comes from the ViewPager.
            barChart.setTouchEnabled(false);

            data.setValueTextSize(9f);
            barChart.setData(data);

            barChart.forceLayout();
            barChart.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }




    /**
     * Recomputes the goal label offset with the content height saved in mContentHeight.
     * MPAndroidChart's axis offsets are in dp, so the height is converted first. Example: axisMax
     * 12000, goal 10000, 300 dp content gives (12000 - 10000) * 300 / 12000 = 50 dp.
     */
    private void SetRightAxis(BarChart barChart) {
        // setChart turns the goal axis on for step charts only; it is not turned on here.
        barChart.getAxisRight().setAxisMaximum(SystemSettings.dailyGoal);

        float axisMax =  barChart.getAxisLeft().getAxisMaximum();
        float height = barChart.getContentRect().height();

        // A height of 0 leaves it at 0, so the next call captures again until layout gives a real
        // height.
        if(mContentHeight <= 0) {
            mContentHeight = height;
        }
        int dpHeight = (int)AppUtil.getInstance().convertPixelsToDp(mContentHeight, getContext());
        float offset = (barChart.getAxisLeft().getAxisMaximum() - SystemSettings.dailyGoal) * (dpHeight / barChart.getAxisLeft().getAxisMaximum());

        barChart.getAxisRight().setYOffset(offset);

        Log.d("RAxis", "RAxis YOffset : " + offset );
        Log.d("RAxis", "Content Height : " + height );
        Log.d("RAxis", "mContent Height : " + mContentHeight );

        barChart.getAxisRight().setXOffset(2f);

        barChart.getAxisRight().setAxisMinimum(0f);
        barChart.getAxisRight().setGranularity(SystemSettings.dailyGoal);
        barChart.getAxisRight().setDrawZeroLine(false);
        barChart.getAxisRight().setTextColor(GRAPH_GRAY_COLOR);
        barChart.getAxisRight().setTextSize(13f);
        barChart.getAxisRight().setTypeface(Typeface.DEFAULT_BOLD);

        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getAxisRight().setDrawAxisLine(false);
        barChart.getAxisRight().setLabelCount(1);
    }

    /**
     * Events without an ID are dropped; handleMessageEvent sees the rest before this switch. Since
     * delivery is on the main thread, each runOnUiThread call runs its body immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        try {
            if (event.eventID == null)
                return;

            handleMessageEvent(event);

            switch (event.eventID) {
                // One daily-log entry: progress update and watchdog flag.
                case "MSG_DAILY_LOG_INDEX":

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updateDailyLogNewEntry(event);

                        }
                    });

                    break;

                case "MSG_DAILY_LOG_END_OF_LOG":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDailyLogEnd();
                        }
                    });
                    break;

                case "NOTIFY_TODAY_STEP_COUNT":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTodayStepCount();

                        }
                    });
                    break;


                // Bluetooth turned off leaves this screen by popping the back stack.
                case "BLE OFF":
                    getFragmentManager().popBackStack();
                    break;

                case "NOTIFY_DISCONNECTED":

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Stops both timeouts and both spinners; called when a reply or the end of the logs arrives.
     */
    public void cancelRefreshTimer() {
        try {
            cancelRunnable(refreshRunnable);
            cancelRunnable(dailyLogsRefreshRunnable);
            swipeRefreshLayout.setRefreshing(false);
            stopActivityIndicator();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Resets the watchdog flag and retry count, then arms the today timeout or the daily-log
     * watchdog, each for 5000 ms.
     */
    private void startRefreshTimer() {
        try {
            mPetTimer = false;
            retryLogCnt = 0;
            if (selToolbar == GraphToolBarSelType.today) {
                scheduleRunnable(refreshRunnable, DELAY_DAILY_LOGS_TIME);
            } else {
                scheduleRunnable(dailyLogsRefreshRunnable, DELAY_DAILY_LOGS_TIME);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Runs every 5000 ms while a daily-log request is pending. An entry in the interval re-arms
     * it. A silent interval clears the pending flag and resends once; a second silent interval
     * gives up. Example: nothing at 5 s, so retry, count 1; nothing at 10 s, 1 >= 1, so the
     * spinners stop. Not pending means the download ended, so it stops too.
     */
    private void handleDailyLogUpdate() {
        try {
            boolean cancelRefresh = false;
            BNSBodyData theBody = BNSBodyData.getSingleton();
            if (theBody.isDailyLogRequestPending()) {
                if (!mPetTimer) {
                    theBody.setDailyLogsPending(false);
                    if (retryLogCnt >= maxRetryCnt) {
                        cancelRefresh = true;
                    } else {
                        Log.d("BLE", "Retrying Daily Log ...");
                        retryLogCnt++;
                        TelverioCommands.sendDailyLogCommands();
                    }
                } else {
                    mPetTimer = false;
                }
            } else {
                cancelRefresh = true;
            }

            if (cancelRefresh) {
                swipeRefreshLayout.setRefreshing(false);
                stopActivityIndicator();
            } else {
                scheduleRunnable(dailyLogsRefreshRunnable, DELAY_DAILY_LOGS_TIME);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

}
