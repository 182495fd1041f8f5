/*
 * Checks, against the app's database, how daily logs become rows and how the chart pages are built
 * from them. Tests either feed raw unit entries through BleEpgDailyLogData and then
 * updateDailyLogsFromBle, or insert DailyLogRecords directly and call readDailyLogsFromDatabase.
 * They then compare the weekly, monthly and yearly page lists held in the DailyLog statics.
 * SystemSettings statics such as firstDayOfWeek and useMetric are set before a page read because
 * the read uses them.
 */
package telverio.com.telverio.model.Charts;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.R;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.model.Database.DailyLogRecords;
import telverio.com.telverio.model.Database.EPGData;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

/**
 * The rules the Activity charts and the log download rest on: one daily row per day merged over
 * the units, week pages from the chosen first day, month and year averages over the real days,
 * distance units, and the calendar around the change of month and year.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyLogRulesTest {

    /**
     * Statics are reset and the settings reloaded per test, so the settings one test changes do
     * not carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        AppRig.resetStatics();
        AppRig.launchSplash(); // prepares the database as the app does at start
        SystemSettings.initSystemSettings();
    }

    @Test
    public void logsOfOneDayFromSeveralUnitsMergeToOneRowOfTheHighestValues() {
        // steps, amplitude, gait, walking, training, pace, swing
        entry(Enums.LegType.LEFT_LEG, false, 2024, 3, 5, 4000, 30, 40, 50, 7, 100, 60);
        // The right lower unit and the right upper unit log the same day, 5 March; the upper unit
        // also logs the 6th.
        entry(Enums.LegType.RIGHT_LEG, false, 2024, 3, 5, 4200, 31, 20, 55, 8, 90, 65);
        entry(Enums.LegType.RIGHT_LEG, true, 2024, 3, 5, 3900, 32, 45, 10, 9, 95, 61);
        entry(Enums.LegType.RIGHT_LEG, true, 2024, 3, 6, 1500, 33, 5, 6, 10, 70, 50);

        // Turns the parsed entries into daily rows, merging each day over the units field by
        // field.
        DailyLog.sharedInstance().updateDailyLogsFromBle();

        List<DailyLogRecords> days = DailyLogRecords.fetchAllRecords();
        assertEquals(2, days.size());
        // Rows come back ordered by date, so index 0 is 5 March.
        DailyLogRecords merged = days.get(0);
        assertEquals(date(2024, 3, 5), merged.date);
        // Each field is the highest of the three units for 5 March: steps 4200, gait 45, walking
        // 55, pace 100 and swing 65, even though they come from different units.
        assertEquals(4200, merged.stepCount);
        assertEquals(45, merged.gaitModeTime);
        assertEquals(55, merged.walkingTime);
        assertEquals(100, merged.pace);
        assertEquals(65, merged.swingToStanceRatio);
        assertEquals(date(2024, 3, 6), days.get(1).date);
        assertEquals(1500, days.get(1).stepCount);

        // One unit row a day and position, keeping that unit's amplitude and training time.
        List<EPGData> units = EPGData.fetchAllRecords();
        // Four unit rows: lower left, lower right and upper right on the 5th, upper right on the
        // 6th.
        assertEquals(4, units.size());
        for (EPGData unit : units) {
            // Training time was passed as amplitude minus 23 (30 and 7, 31 and 8, 32 and 9, 33 and
            // 10), so one check covers both fields per row.
            int amplitude = unit.epgPosition == Enums.EpgPositionType.LowerLeft.ordinal() ? 30
                    : unit.epgPosition == Enums.EpgPositionType.LowerRight.ordinal() ? 31
                    : unit.daysSince2000 == merged.daysSince2000 ? 32 : 33;
            assertEquals(amplitude, unit.currentAmplitude);
            assertEquals(amplitude - 23, unit.trainingModeTime);
        }

        // The newest day stored is remembered in the settings row.
        SystemSettings.lastIndexDaysSince2000 = 0;
        // The static is cleared first so the date that follows can only come from the stored
        // settings row.
        SystemSettings.initSystemSettings();
        assertEquals(date(2024, 3, 6), SystemSettings.lastIndexDate);
    }

    @Test
    public void weekPagesStartOnTheChosenDayAcrossTheChangeOfYear() {
        storeDecemberToJanuary();

        SystemSettings.firstDayOfWeek = 0; // Monday
        DailyLog.sharedInstance().readDailyLogsFromDatabase();
        // With Monday first, Thursday 28 December is the fourth bar of the week of the 25th; total
        // 10000 over the 4 logged days.
        assertPage(DailyLog.weeklyDataLog.get(0), date(2023, 12, 25), 0, 0, 0, 1000, 2000, 3000, 4000);
        assertAverage(DailyLog.weeklyDataLog.get(0), 10000, 4);
        // Days after the last log up to today count as days without steps.
        assertPage(DailyLog.weeklyDataLog.get(1), date(2024, 1, 1), 5000, 6000, 7000, 0, 0, 0, 0);
        // 5000 + 6000 + 7000 = 18000, averaged over all 7 days of the week.
        assertAverage(DailyLog.weeklyDataLog.get(1), 18000, 7);
        assertEquals(2, DailyLog.weeklyDataLog.size());

        SystemSettings.firstDayOfWeek = 1; // Sunday
        DailyLog.sharedInstance().readDailyLogsFromDatabase();
        // With Sunday first, the week starts on 24 December, and Thursday 28 December is the fifth
        // bar: 1000 + 2000 + 3000 = 6000 over 3 days.
        assertPage(DailyLog.weeklyDataLog.get(0), date(2023, 12, 24), 0, 0, 0, 0, 1000, 2000, 3000);
        assertAverage(DailyLog.weeklyDataLog.get(0), 6000, 3);
        // 4000 + 5000 + 6000 + 7000 = 22000 over 7 days.
        assertPage(DailyLog.weeklyDataLog.get(1), date(2023, 12, 31), 4000, 5000, 6000, 7000, 0, 0, 0);
        assertAverage(DailyLog.weeklyDataLog.get(1), 22000, 7);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sunday),
                DailyLog.weeklyDataLog.get(1).xAxisLabels.get(0));
    }

    @Test
    public void monthAndYearBarsAverageTheRealDaysAcrossTheChangeOfYear() {
        storeDecemberToJanuary();

        DailyLog.sharedInstance().readDailyLogsFromDatabase();

        // December: 22-28 holds only the 28th, 29-31 three days; January 1-7 has four days at 0.
        assertEquals(2, DailyLog.monthlyDataLog.size());
        // 29 to 31 December averages 2000 + 3000 + 4000 over 3 days to 3000.
        assertPage(DailyLog.monthlyDataLog.get(0), date(2023, 12, 1), 0, 0, 0, 1000, 3000);
        assertAverage(DailyLog.monthlyDataLog.get(0), 10000, 4);
        // 18000 over days 1 to 7 is 2571.4, shown as 2571; the total is divided over all 31 days
        // of January.
        assertPage(DailyLog.monthlyDataLog.get(1), date(2024, 1, 1), 2571, 0, 0, 0, 0);
        // The month's total is divided over all 31 days of January, not only the logged days.
        assertAverage(DailyLog.monthlyDataLog.get(1), 18000, 31);

        assertEquals(2, DailyLog.yearlyDataLog.size());
        double[] year2023 = new double[12];
        year2023[11] = 2500;
        // December 2023's bar is 10000 over its 4 logged days, 2500.
        assertPage(DailyLog.yearlyDataLog.get(0), date(2023, 1, 1), year2023);
        double[] year2024 = new double[12];
        // January 2024 is 18000 over 31 days, 580.6, shown as 581.
        year2024[0] = 581;
        assertPage(DailyLog.yearlyDataLog.get(1), date(2024, 1, 1), year2024);
    }

    @Test
    public void monthPagesEndWithABarForDays29ToTheMonthEnd() {
        // 2024 is a leap year, so February's last bar covers the 29th alone.
        store(date(2024, 2, 10), 1000);
        store(date(2024, 2, 12), 3000);
        store(date(2024, 2, 29), 2900);
        store(date(2024, 3, 31), 3100);
        store(date(2024, 4, 30), 3000);

        DailyLog.sharedInstance().readDailyLogsFromDatabase();

        List<ChartPageDataType> months = DailyLog.monthlyDataLog;
        assertEquals(3, months.size());
        // 800 is 4000 steps over the five days 10 to 14, and 2900 is one day's steps in the
        // one-day last bar.
        assertPage(months.get(0), date(2024, 2, 1), 0, 800, 0, 0, 2900);
        assertEquals(Arrays.asList("1-7", "8-14", "15-21", "22-28", "29"), months.get(0).xAxisLabels);
        // 3100 over days 29 to 31 is 1033.3, shown as 1033.
        assertPage(months.get(1), date(2024, 3, 1), 0, 0, 0, 0, 1033);
        assertEquals("29-31", months.get(1).xAxisLabels.get(4));
        // 3000 over days 29 and 30 is 1500.
        assertPage(months.get(2), date(2024, 4, 1), 0, 0, 0, 0, 1500);
        assertEquals("29-30", months.get(2).xAxisLabels.get(4));
    }

    @Test
    public void distanceIsStepsTimesStepLengthInKilometresOrMiles() {
        DailyLogRecords day = new DailyLogRecords();
        day.date = date(2024, 3, 4);
        day.daysSince2000 = AppUtil.getDaysSince2000(day.date);
        day.stepCount = 10000;
        day.distance = 99.0; // not used: the distance follows the steps and the units
        DailyLogRecords.insertOrUpdateRecord(day);

        SystemSettings.useMetric = 1;
        // 10000 steps at 70 cm is 700,000 cm, 7 km.
        assertEquals(7.0, ChartDailyLogType.getDistance(10000), 1e-9); // 10000 x 70 cm
        DailyLog.sharedInstance().readDailyLogsFromDatabase();
        assertEquals(7.0, DailyLog.weeklyDataLog.get(0).yDistValues.get(0), 1e-9);

        SystemSettings.useMetric = 0;
        // The same 7 km divided by 1.609344 km per mile is 4.3496 miles.
        assertEquals(4.3496, ChartDailyLogType.getDistance(10000), 1e-4);
        DailyLog.sharedInstance().readDailyLogsFromDatabase();
        assertEquals(4.3496, DailyLog.weeklyDataLog.get(0).yDistValues.get(0), 1e-4);
    }

    /** Seven days from Thursday 28 December 2023 to Wednesday 3 January 2024: 1000, 2000 ... 7000 steps. */
    private static void storeDecemberToJanuary() {
        // Starting on 28 December, steps rise by 1000 a day, so every day's bar value identifies
        // its date.
        Date day = date(2023, 12, 28);
        for (int i = 1; i <= 7; i++) {
            store(day, i * 1000);
            day = AppUtil.addDays(day, 1);
        }
    }

    private static void store(Date date, int steps) {
        DailyLogRecords day = new DailyLogRecords();
        day.date = date;
        day.daysSince2000 = AppUtil.getDaysSince2000(date);
        day.stepCount = steps;
        day.distance = 0.0;
        DailyLogRecords.insertOrUpdateRecord(day);
    }

    /** One daily-log entry as a unit writes it to the app (the app parses it and keeps it per day). */
    private static void entry(Enums.LegType leg, boolean upper, int year, int month, int day, int steps,
                              int amplitude, int gait, int walking, int training, int pace, int swing) {
        // 20 bytes in all: three single bytes for amplitude, year, month and day count 4, plus
        // eight shorts of 2 bytes each.
        ByteBuffer data = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort((short) 5);                 // log index 5, status 0, not the end of the log
        data.putShort((short) steps);
        data.put((byte) amplitude);
        data.putShort((short) 0xB003);            // 3 entries remaining, valid
        data.putShort((short) gait);
        data.putShort((short) walking);
        data.putShort((short) training);
        data.putShort((short) pace);
        data.putShort((short) swing);
        // The year is stored as an offset from 2000 in one byte, followed by the month and day.
        data.put((byte) (year - 2000)).put((byte) month).put((byte) day);
        BleEpgDailyLogData log = new BleEpgDailyLogData(leg);
        // The boolean chooses the upper or lower position on the given leg.
        log.setEPGPosition(upper);
        log.uuidInProgress = true;
        // Hands the bytes to the same parser used for data arriving from a unit.
        log.updateData(data.array());
    }

    private static Date date(int year, int month, int day) {
        // Calendar months count from 0, so the 1-based month is shifted down by one.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private static void assertPage(ChartPageDataType page, Date begin, double... steps) {
        assertEquals(begin, page.beginDate);
        List<Double> expected = new ArrayList<>();
        for (double s : steps) {
            expected.add(s);
        }
        // The list must match exactly, so the page's bar count is checked too.
        assertEquals(expected, page.yStepValues);
    }

    private static void assertAverage(ChartPageDataType page, long steps, long days) {
        // totalStepValues and totalDays are the sum and the divisor behind the page's average.
        assertEquals(steps, page.totalStepValues);
        assertEquals(days, page.totalDays);
    }
}
