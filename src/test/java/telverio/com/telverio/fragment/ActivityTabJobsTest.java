package telverio.com.telverio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.telverio.standin.EpgUnit;
import com.telverio.standin.ShadowGattServerWithIndications;
import com.telverio.standin.phone.ShadowLeControllerFeatures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.model.Database.DailyLogRecords;
import telverio.com.telverio.utill.AppUtil;

/**
 * The Activity tab's jobs (AF1-AF5), each from the bottom bar of the running app: with stand-in
 * units paired where the job asks them, and on daily logs stored in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGattServerWithIndications.class, ShadowLeControllerFeatures.class})
public class ActivityTabJobsTest {

    // Expected week-bar colours: GREEN for days before today, GRAY for today and the days after
    // it.
    private static final int GREEN = 0xFF5CC151;
    private static final int GRAY = 0xFF7B7B7B;

    private Activity splash;
    private ActivityController<AdvertiseActivity> main;
    // Captured once per test so every expected date and bar index uses the same day.
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() throws Exception {
        // Statics are reset before the splash launches, so nothing from an earlier test carries
        // over.
        AppRig.resetStatics();
        splash = AppRig.launchSplash();
    }

    @After
    public void tearDown() {
        // main stays null until unit() or openActivityTab() opens the main screen.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void todayShowsTheHighestStepCountOfTheUnits() {
        // Left reports 4210 and right 4321, so the tab must show 4321 in the app's localized
        // format. The wait allows up to 8 s because the count arrives through the units' answers.
        EpgUnit left = unit(true, 4210);
        EpgUnit right = unit(false, 4321);

        AppRig.tap(main.get(), R.id.activity_layout);

        TextView count = main.get().findViewById(R.id.total_daily_step_count);
        String highest = AppUtil.localizeDoubleToString(4321, 0);
        AppRig.until(() -> count.getText().toString().equals(highest), 8000);
        assertEquals(highest, count.getText().toString());
        assertTrue(asked(left, 0x15) && asked(right, 0x15)); // each lower unit was asked for today's count
    }

    @Test
    public void todaysDistanceShowsInMilesAsDoesTheWeekAverage() {
        unit(true, 4321);
        AppRig.tap(main.get(), R.id.activity_layout);
        AppRig.pass(300);

        AppRig.tap(main.get(), R.id.distance_layout);

        TextView distance = main.get().findViewById(R.id.total_daily_step_count);
        String miles = main.get().getString(R.string.miles);
        // The expected text is built from the same formula: 4321 × 70 × 6.213712E-6 ≈ 1.879, shown
        // with 2 decimals (1.88 in an English locale) followed by the miles string.
        assertEquals(AppUtil.localizeDoubleToString(4321 * 70 * 6.213712E-6, 2) + " " + miles, distance.getText().toString());
        AppRig.tap(main.get(), R.id.weekly);
        // After switching to the week chart, its title ends with the miles unit too.
        assertTrue(title(AppRig.fragment(main.get(), ActivityFragment.class)).endsWith(" " + miles));
    }

    @Test
    public void chartsShowWeekMonthAndYearAveragesAgainstTheGoal() throws Exception {
        storeLogs();
        ActivityFragment fragment = openActivityTab();

        AppRig.tap(main.get(), R.id.weekly);
        // k runs from 0 on Monday to 6 on Sunday. On a Thursday k = 3: bars 0 to 2 hold 6000 and
        // are green, bar 3 holds 3000 and is gray, and bars 4 to 6 hold 0.
        int k = today.getDayOfWeek().getValue() - 1; // today's bar; the week starts on Monday by default
        IBarDataSet week = AppRig.shownBars(fragment);
        for (int i = 0; i < 7; i++) {
            float steps = i < k ? 6000 : i == k ? 3000 : 0;
            assertEquals("week bar " + i, steps, week.getEntryForIndex(i).getY(), 0);
            assertEquals("week bar colour " + i, i < k ? GREEN : GRAY, week.getColor(i));
        }
        // The chart's first limit line sits at 5000.
        assertEquals(5000f, AppRig.shownChart(fragment).getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        // The week average covers the k + 1 days so far, rounded up. On a Thursday that is
        // ceil((18000 + 3000) / 4) = 5250.
        assertEquals(stepsTitle(Math.ceil((6000.0 * k + 3000) / (k + 1))), title(fragment));
        // The oldest stored day; the pager holds one page per week, from that day's Monday to the
        // current one.
        LocalDate firstDay = today.minusDays(61);
        assertPages(fragment, ChronoUnit.WEEKS.between(monday(firstDay), monday(today)) + 1);

        AppRig.tap(main.get(), R.id.monthly);
        int day = today.getDayOfMonth();
        // The month is split into 7-day buckets, with days 29 to 31 folded into the last. On the
        // 17th, bucket = 2 and n = 3, so that bar is round((12000 + 3000) / 3) = 5000.
        int bucket = Math.min((day - 1) / 7, 4);
        int n = day - bucket * 7;
        IBarDataSet month = AppRig.shownBars(fragment);
        // Five bars when the month has more than 28 days, otherwise four.
        assertEquals(today.lengthOfMonth() > 28 ? 5 : 4, month.getEntryCount());
        assertEquals(Math.round((6000.0 * (n - 1) + 3000) / n), month.getEntryForIndex(bucket).getY(), 0);
        // The month title averages every day up to today. On the 17th that is ceil(99000 / 17) =
        // 5824.
        assertEquals(stepsTitle(Math.ceil((6000.0 * (day - 1) + 3000) / day)), title(fragment));
        assertPages(fragment, ChronoUnit.MONTHS.between(YearMonth.from(firstDay), YearMonth.from(today)) + 1);

        AppRig.tap(main.get(), R.id.yearly);
        IBarDataSet year = AppRig.shownBars(fragment);
        assertEquals(12, year.getEntryCount());
        // In the year chart, the current month's bar uses the same rounded month average.
        assertEquals(Math.round((6000.0 * (day - 1) + 3000) / day),
                year.getEntryForIndex(today.getMonthValue() - 1).getY(), 0);
        // Only days of the current year count, capped by the 62 stored. On 10 January counted =
        // 10.
        int counted = Math.min(today.getDayOfYear(), 62);
        assertEquals(stepsTitle(Math.ceil((6000.0 * (counted - 1) + 3000) / counted)), title(fragment));
        // One page per year, starting from the oldest stored day's year, so there are two pages
        // when that day falls in the previous year.
        assertPages(fragment, today.getYear() - firstDay.getYear() + 1);
    }

    @Test
    public void pullOnTheWeekDownloadsTheUnitsLogsIntoTheDatabase() throws Exception {
        // Each unit has today's count plus three past days, oldest first (3, 2 and 1 days back).
        EpgUnit left = unit(true, 1000, 5000, 6100, 4000);
        EpgUnit right = unit(false, 1200, 5200, 6000, 4100);
        AppRig.tap(main.get(), R.id.activity_layout);
        AppRig.tap(main.get(), R.id.weekly);
        ActivityFragment fragment = AppRig.fragment(main.get(), ActivityFragment.class);

        // Calls the refresh listener directly, as a pull on the week chart would.
        fragment.swipeRefreshListener.onRefresh();

        // Waits up to 8 s for four records, three past days and today, to reach the database.
        AppRig.until(() -> DailyLogRecords.fetchAllRecords().size() == 4, 8000);
        AppRig.pass(300);
        List<DailyLogRecords> days = DailyLogRecords.fetchAllRecords();
        // Each day keeps the higher count: 3 days back max(5000, 5200) = 5200, then 6100, 4100,
        // and today 1200. Records come back oldest first.
        int[] highest = {5200, 6100, 4100, 1200}; // each day's highest count over the two units
        for (int i = 0; i < 4; i++) {
            assertEquals(AppUtil.getDaysSince2000(day(3 - i)), days.get(i).daysSince2000);
            assertEquals(highest[i], days.get(i).stepCount);
        }
        // Today's bar in the week chart then shows today's 1200.
        assertEquals(1200, AppRig.shownBars(fragment).getEntryForIndex(today.getDayOfWeek().getValue() - 1).getY(), 0);
        assertTrue(asked(left, 0x17) && asked(right, 0x17)); // each lower unit was asked for its log
    }

    @Test
    public void helpOpensTheTutorialAtTheActivityPage() {
        openActivityTab();

        AppRig.tap(main.get(), R.id.set_up_question);

        assertEquals("activity", AppRig.helpPage(main.get()));
    }

    /**
     * The main screen with one lower stand-in unit on a leg, paired: today's count, then its
     * stored days, oldest first (the last one yesterday).
     */
    private EpgUnit unit(boolean left, int todaySteps, int... pastDays) {
        // The main screen and radio open on the first call only, so a second unit joins the same
        // running app.
        if (main == null) {
            main = AppRig.openMainScreen(splash);
            AppRig.startRadio();
        }
        EpgUnit unit = new EpgUnit(left, false, AppRig.address(left));
        unit.todaySteps = todaySteps;
        // pastDays[i] is logged length - i days back: with three values, 3, 2 and 1 days ago.
        for (int i = 0; i < pastDays.length; i++) {
            Calendar day = Calendar.getInstance();
            day.setTime(day(pastDays.length - i));
            unit.logDay(day, pastDays[i], 30, 20, 40, 10);
        }
        return AppRig.connect(unit);
    }

    private Date day(int daysBack) {
        // Midnight at the start of that day in the system time zone. Stored logs, unit logs and
        // expected day numbers all come from these instants.
        return Date.from(today.minusDays(daysBack).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Whether the app sent the unit the command {op, 0x30}. */
    private static boolean asked(EpgUnit unit, int op) {
        for (byte[] indication : unit.indications) {
            // The first byte is masked so an opcode is compared as 0..255; the second byte is
            // compared with 0x30 as is.
            if ((indication[0] & 0xFF) == op && indication[1] == 0x30) {
                return true;
            }
        }
        return false;
    }

    private ActivityFragment openActivityTab() {
        // No units are paired here. The chart tests rely on logs stored before the tab opens.
        main = AppRig.openMainScreen(splash);
        AppRig.tap(main.get(), R.id.activity_layout);
        return AppRig.fragment(main.get(), ActivityFragment.class);
    }

    /** 62 days of logs up to today, stored as the app stores them: 6000 steps a day, today 3000. */
    private void storeLogs() {
        // back runs from 61 down to 0, giving 62 records with today last, and each daysSince2000
        // comes from the same date.
        for (int back = 61; back >= 0; back--) {
            DailyLogRecords day = new DailyLogRecords();
            day.date = day(back);
            day.daysSince2000 = AppUtil.getDaysSince2000(day.date);
            day.stepCount = back == 0 ? 3000 : 6000;
            day.distance = 0.0;
            DailyLogRecords.insertOrUpdateRecord(day);
        }
    }

    private static LocalDate monday(LocalDate date) {
        // previousOrSame leaves a Monday unchanged, so any two dates in the same week map to the
        // same Monday.
        return date.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
    }

    /** The pager holds one page per period, and the newest (last) is shown. */
    private static void assertPages(ActivityFragment fragment, long pages) {
        ViewPager pager = fragment.getView().findViewById(R.id.bar_graph_pager);
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(pages - 1, pager.getCurrentItem());
    }

    private static String title(ActivityFragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.graph_title_view)).getText().toString();
    }

    private String stepsTitle(double average) {
        // Uses the default locale and truncates to int. Callers pass an average already rounded
        // up, so 5250.0 gives the daily-average label, ": 5250" and the steps label.
        return String.format(Locale.getDefault(), "%s: %d %s", main.get().getString(R.string.daily_average),
                (int) average, main.get().getString(R.string.steps));
    }
}
