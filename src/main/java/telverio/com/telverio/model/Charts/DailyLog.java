/*
 * Turns per-day activity and EPG readings into stored records and into paged chart data for
 * weekly, monthly and yearly bar charts. updateDailyLogsFromBle walks the map held by BNSBodyData,
 * writes one DailyLogRecords row and up to four EPGData rows per day, and moves
 * SystemSettings.lastIndexDate forward. readDailyLogsFromDatabase loads every stored record and
 * rebuilds the three static page lists. Each builder first pads the records into an unbroken run
 * of days with fillInMissingDays, then cuts that run into ChartPageDataType pages that carry
 * labels, per-bucket values and running totals. Records must be written before the next read for
 * them to show in the charts.
 */
package telverio.com.telverio.model.Charts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import telverio.com.telverio.R;
import telverio.com.telverio.application.MyApplication;
import telverio.com.telverio.constants.StepCountLogic;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.model.Database.DailyLogRecords;
import telverio.com.telverio.model.Database.EPGData;
import telverio.com.telverio.model.Database.SystemSettings;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Holds no per-instance state; the chart page lists are static, so every caller sees the lists
 * built by the most recent rebuild.
 */
public class DailyLog {

    /**
     * Created eagerly when the class loads and handed out by sharedInstance.
     */
    private static DailyLog _dailyLog = new DailyLog();

    public static DailyLog sharedInstance() {
        return _dailyLog;
    }

    /**
     * Replaced with a new list on each rebuild rather than cleared, so a caller that kept the old
     * reference keeps the old pages. The same holds for the monthly and yearly lists below.
     */
    public static List<ChartPageDataType> weeklyDataLog = new ArrayList<ChartPageDataType>();
    public static List<ChartPageDataType> monthlyDataLog = new ArrayList<ChartPageDataType>();
    public static List<ChartPageDataType> yearlyDataLog = new ArrayList<ChartPageDataType>();
    public static TreeMap<Calendar, HashMap> rawEpgLogData;
    /**
     * Source of the per-day BLE data that updateDailyLogsFromBle reads from uuidEpgDailyLogData.
     */
    static BNSBodyData myBodyData = BNSBodyData.getSingleton();

    /**
     * Persists every day currently held in the BLE body-data map, one daily summary row plus one
     * EPG row per position present, then stores the newest date written as the last indexed date.
     */
    public void  updateDailyLogsFromBle() {

        //LAST INDEX DATE
        Calendar cal = Calendar.getInstance();
        Date lastIndexDate = SystemSettings.lastIndexDate; //last date
        Date today = cal.getTime();
        today = AppUtil.startOfDay(today);
        DailyLogRecords dailyLogRecordsGet;

        //if LAST INDEX DATE is today or later set last index date to yesterday
        if (lastIndexDate.after(today) || (lastIndexDate.compareTo(today) == 0)) {
            // A stored index date of today or later is moved back to yesterday's midnight. A
            // record dated today is then still after it and can advance it; for example, stored
            // today becomes yesterday, and a written record for today moves it back to today.
            cal.setTime(today);
            cal.add(Calendar.DATE, -1);
            lastIndexDate = cal.getTime();
        }

        // Raw iterator with casts: each key is an Integer day number and each value is a map keyed
        // by the position names checked below. A position absent from that map leaves its object
        // null.
        Iterator it = myBodyData.uuidEpgDailyLogData.entrySet().iterator();

        //for each TreeMap get epg data
        while (it.hasNext()) {
            Map.Entry entryTree = (Map.Entry)it.next();
            Integer days = (Integer)entryTree.getKey();
            HashMap dailyEpgMap = (HashMap)entryTree.getValue();
            Log.d("BLE","Tree Date : "+days.toString());
            BleEpgDailyLogData epgUpperLeftObject = null;
            BleEpgDailyLogData epgUpperRightObject = null;
            BleEpgDailyLogData epgLowerLeftObject = null;
            BleEpgDailyLogData epgLowerRightObject = null;

            //checking if epg data for that date exists
            if (dailyEpgMap.containsKey("LOWER_LEFT")) {
                epgLowerLeftObject = (BleEpgDailyLogData)dailyEpgMap.get("LOWER_LEFT");
                Log.d("BLE",epgLowerLeftObject.logDate.toString());
            }
            if (dailyEpgMap.containsKey("LOWER_RIGHT")) {
                epgLowerRightObject = (BleEpgDailyLogData) dailyEpgMap.get("LOWER_RIGHT");
                Log.d("BLE",epgLowerRightObject.logDate.toString());
            }
            if (dailyEpgMap.containsKey("UPPER_LEFT")) {
                epgUpperLeftObject = (BleEpgDailyLogData) dailyEpgMap.get("UPPER_LEFT");
                Log.d("BLE",epgUpperLeftObject.logDate.toString());
            }
            if (dailyEpgMap.containsKey("UPPER_RIGHT")) {
                epgUpperRightObject = (BleEpgDailyLogData) dailyEpgMap.get("UPPER_RIGHT");
                Log.d("BLE",epgUpperRightObject.logDate.toString());
            }

            // All four objects are passed, some possibly null, and combined into one daily summary
            // for that day.
            dailyLogRecordsGet = DailyLogRecords.getDailyLogRecords(epgUpperLeftObject, epgLowerLeftObject,
                    epgUpperRightObject, epgLowerRightObject);
            // The index date advances only after a successful write, so a day whose write failed
            // does not count as indexed.
            if (!DailyLogRecords.insertOrUpdateRecord(dailyLogRecordsGet)) {
                Log.d("DAILY_LOG", "*** Error : updateDailyLogsFromBle.insertOrUpdateRecord failed.");
            } else {
                // Keeps the latest date seen across all entries, whatever order the map yields
                // them in.
                if (dailyLogRecordsGet.date.after(lastIndexDate)) {
                    lastIndexDate = dailyLogRecordsGet.date;
                }
            }

            boolean epgResult = true;
            // Fresh readable and writable handles are taken for each day and released by closeDB
            // at the end of the same iteration.
            SQLiteDatabase mdb_readable = EPGData.getReadableDatabase();
            SQLiteDatabase mdb_writable = EPGData.getWriteableDatabase();
            // Each position is converted and written only when its data arrived for this day.
            if (epgUpperLeftObject != null) {
                EPGData epgDataUpperLeft = EPGData.getEPGDataRecord(epgUpperLeftObject, Enums.EpgPositionType.UpperLeft);
                epgResult = EPGData.insertOrUpdateRecord(epgDataUpperLeft, mdb_readable, mdb_writable);
            }
            if (epgUpperRightObject != null) {
                EPGData epgDataUpperRight = EPGData.getEPGDataRecord(epgUpperRightObject, Enums.EpgPositionType.UpperRight);
                epgResult = EPGData.insertOrUpdateRecord(epgDataUpperRight, mdb_readable, mdb_writable);
            }
            if (epgLowerLeftObject != null) {
                EPGData epgDataLowerLeft = EPGData.getEPGDataRecord(epgLowerLeftObject, Enums.EpgPositionType.LowerLeft);
                epgResult = EPGData.insertOrUpdateRecord(epgDataLowerLeft, mdb_readable, mdb_writable);
            }
            if (epgLowerRightObject != null) {
                EPGData epgDataLowerRight = EPGData.getEPGDataRecord(epgLowerRightObject, Enums.EpgPositionType.LowerRight);
                epgResult = EPGData.insertOrUpdateRecord(epgDataLowerRight, mdb_readable, mdb_writable);
            }
            if (!epgResult) {
                Log.d("BLE:", "*** Error : updateEPGDataFromBle.EPGData.insertOrUpdateRecord failed.");
            }


            EPGData.closeDB();
        }//end while loop

        //store the latest indexed date
        SystemSettings.lastIndexDate = lastIndexDate;
        // Both forms of the last index date are set before UpdateRecord writes the settings out.
        SystemSettings.lastIndexDaysSince2000 = AppUtil.getDaysSince2000(lastIndexDate);
        SystemSettings.UpdateRecord();
    }




    /**
     * Rebuilds all three chart page lists from every stored daily record.
     */
    public void readDailyLogsFromDatabase() {

        ArrayList<DailyLogRecords> al = DailyLogRecords.fetchAllRecords();
        for (int i=0; i<al.size(); i++) {
            Log.d("BLE:","Date : "+ al.get(i).date.toString() + ", Step Count : "+al.get(i).stepCount);

        }

        // With an empty table a single all-zero record for today is used instead. The builders
        // then still produce a current week, month and year page, where an empty list would give
        // no pages at all.
        if (al.size() > 0) {
            calculateEPGDataforBarCharts(al);
        } else {
            List<DailyLogRecords> dailyLogRecords = new ArrayList<DailyLogRecords>();
            DailyLogRecords dailyLog = new DailyLogRecords();
            Calendar cal = Calendar.getInstance();
            dailyLog.date = cal.getTime();
            dailyLog.date = AppUtil.startOfDay(dailyLog.date);
            dailyLog.daysSince2000 = AppUtil.getDaysSince2000(dailyLog.date);
            dailyLog.stepCount = 0;
            dailyLog.walkingTime = 0;
            dailyLog.distance = 0.0;
            dailyLog.gaitModeTime = 0;
            dailyLog.pace = 0;
            dailyLog.swingToStanceRatio = 0;
            dailyLogRecords.add(dailyLog);
            calculateEPGDataforBarCharts(dailyLogRecords);
        }
    }

    private void generateDailyLogForTest() {
        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();
        today = AppUtil.startOfDay(today);
        Random rand = new Random();

        List<DailyLogRecords> tempDailyLogRecords = new ArrayList<DailyLogRecords>();
        for (int i=1; i<732; i++) {
            DailyLogRecords dailyLog = new DailyLogRecords();
            dailyLog.date = AppUtil.subtractDays(today, 732 - i);
            dailyLog.daysSince2000 = AppUtil.getDaysSince2000(dailyLog.date);
            dailyLog.stepCount = rand.nextInt(SystemSettings.dailyGoal*2);
            dailyLog.walkingTime = 0;
            dailyLog.distance = 0.0;
            dailyLog.gaitModeTime = 0;
            tempDailyLogRecords.add(dailyLog);
        }

        calculateEPGDataforBarCharts(tempDailyLogRecords);
    }

    /**
     * Expects records in ascending date order, each at start of day; the builders treat the first
     * element as the earliest date and the last as the latest.
     */
    private void calculateEPGDataforBarCharts(List<DailyLogRecords> dailyRecords) {
        weeklyDataLog = getWeeklyLogData(dailyRecords);
        monthlyDataLog = getMonthlyLogData(dailyRecords);
        yearlyDataLog = getYearlyLogData(dailyRecords);
    }

    /**
     * Builds one page per week. The range runs from the first weekday of the earliest record's
     * week to the last weekday of the latest record's week, and it is cut to at most maxGraphPages
     * weeks.
     */
    private ArrayList<ChartPageDataType> getWeeklyLogData(List<DailyLogRecords> dailyRecords) {

        ChartDailyLogType dailyLogType = null;
        ArrayList<ChartPageDataType> pageData = new ArrayList<ChartPageDataType>();
        if (dailyRecords.size() == 0) return pageData;
        Date endDate = dailyRecords.get(dailyRecords.size() - 1).date;  //end of the list
        Date startDate = dailyRecords.get(0).date; //first date in list
        Calendar cal1 = Calendar.getInstance();
        //first day of the week containing the first date, using the user's first day of week
        Date newStartDate = getFirstWeekday(startDate, SystemSettings.firstDayOfWeek);
        Date newEndDate = getLastWeekday(endDate, SystemSettings.firstDayOfWeek);

        // A count of days: the weeks before the latest one. For example, if maxGraphPages were 5,
        // this is 28 days, and the trailing start falls four weeks before the latest week's first
        // day, giving five weeks in total.
        int pagesNeeded = (StepCountLogic.maxGraphPages - 1)*7; //this is maximum days needed
        Date trailingDate = AppUtil.subtractDays(getFirstWeekday(endDate, SystemSettings.firstDayOfWeek), pagesNeeded);
        if (trailingDate.after(newStartDate)) {
            newStartDate = trailingDate;  // new start date should be set to the trailing date
        }
        //this chunk of code to fill in date
        ArrayList<ChartDailyLogType> tempDailyLogRecords = fillInMissingDays(dailyRecords, newStartDate, newEndDate);

        // The first page begins on the possibly trimmed start date; later pages begin on the day
        // after the previous page ends.
        ChartPageDataType pageDataType = createNewPageData(newStartDate, ChartPageDataType.ChartType.week);
        for (int i = 0; i < tempDailyLogRecords.size(); i++) {
            dailyLogType = tempDailyLogRecords.get(i);

            Date currentDate = dailyLogType.date;
            Date nextDate = AppUtil.addDays(currentDate, 1);
            // Returns how many values the page now holds, which decides when the page is full.
            int pageCount = insertPageData(pageDataType, dailyLogType);
            // A page is closed when it holds maxWeekEntries values. Because the range starts and
            // ends on week boundaries, the last page closes on the range's final day.
            if (pageCount >= StepCountLogic.maxWeekEntries) {
                updateEndPageData(pageDataType, currentDate, ChartPageDataType.ChartType.week);
                pageData.add(pageDataType);
                // A following page is created only while days remain. Otherwise the closed page
                // stays the current one and the loop ends.
                if (nextDate.before(newEndDate) || nextDate.compareTo(newEndDate) == 0) {
                    pageDataType = createNewPageData(nextDate, ChartPageDataType.ChartType.week);
                }
            }
        }
        return pageData;
    }

    /**
     * Builds one page per calendar month, holding four weekly averages plus one average for days
     * 29 onward when the month is longer. The range covers whole months and is cut to at most
     * maxGraphPages months.
     */
    private ArrayList<ChartPageDataType> getMonthlyLogData(List<DailyLogRecords> dailyRecords) {

        ChartDailyLogType dailyLogType = null;
        ArrayList<ChartPageDataType> pageData = new ArrayList<ChartPageDataType>();
        if (dailyRecords.size() == 0) return pageData;
        Date endDate = dailyRecords.get(dailyRecords.size() - 1).date;
        Date startDate = dailyRecords.get(0).date;
        Calendar cal1 = Calendar.getInstance();
        Date newStartDate = getFirstMonthDay(startDate);
        Date newEndDate = getLastMonthDay(endDate);

        // Steps back maxGraphPages - 1 months from the first day of the latest month; for example,
        // with 12 pages and a latest month of March, this gives April of the year before.
        Date trailingDate = AppUtil.subtractMonths(getFirstMonthDay(endDate), StepCountLogic.maxGraphPages - 1);
        if (trailingDate.after(newStartDate)) {
            newStartDate = trailingDate;  // new start date should be set to the trailing date
        }
        //this chunk of code to fill in date
        ArrayList<ChartDailyLogType> tempDailyLogRecords = fillInMissingDays(dailyRecords, newStartDate, newEndDate);

        // Each pass consumes exactly one month of entries; i advances inside the inner loops and
        // not in the for header.
        for (int i = 0; i < tempDailyLogRecords.size(); ) {
            Double totalDist = 0.0;
            dailyLogType = tempDailyLogRecords.get(i);
            Date currentDate = dailyLogType.date;
            // Number of days in the month being consumed, for example 28 for February in a
            // non-leap year or 31 for March.
            int totalDays = getLastDayOfMonth(currentDate); //get last day of month to know when to finish for loop
            ChartPageDataType pageDataType = createNewPageData(currentDate, ChartPageDataType.ChartType.month);
            int k = 1; //day of the month
            // Four buckets of maxWeekEntries days each. k is 29 after them only when
            // maxWeekEntries is 7, which matches the "1-7" to "22-28" labels that
            // createNewPageData builds.
            for (int j = 0; j < 4; j++) {
                int totalSteps = 0;
                int day = 0;
                totalDist = 0.0;
                for (int weekDay = 1; weekDay <= StepCountLogic.maxWeekEntries; weekDay++) {
                    dailyLogType = tempDailyLogRecords.get(i);
                    // Entries marked as filler are left out of both the sum and the day count, so
                    // they do not pull the average down.
                    if (!dailyLogType.isFiller) {
                        totalSteps = totalSteps + dailyLogType.stepCount;
                        totalDist = totalDist + dailyLogType.distance;
                        day += 1;
                    }
                    // One averaged value per bucket, appended in the same order as the month
                    // labels.
                    if (weekDay == StepCountLogic.maxWeekEntries) { //after a full week insert its average into page
                        insertPageDataForAverage(pageDataType, totalSteps, totalDist, day);
                    }
                    k++;
                    i++;
                }
            }
            // Days 29 to the month's end are averaged into one fifth value. For example, in March,
            // days 29, 30 and 31 form the value under the "29-31" label.
            if (totalDays > 28) { //remaining days after the fourth week
                int totalSteps = 0;
                int day = 0;
                totalDist = 0.0;
                while(k <= totalDays) {
                    dailyLogType = tempDailyLogRecords.get(i);
                    if (!dailyLogType.isFiller) {
                        totalSteps = totalSteps + dailyLogType.stepCount;
                        totalDist = totalDist + dailyLogType.distance;
                        day += 1;
                    }
                    if (k == totalDays) {
                        insertPageDataForAverage(pageDataType, totalSteps, totalDist, day);
                    }
                    k++;
                    i++;
                }
            }
            // The last entry consumed is the month's final day; it becomes the page end date and
            // sets the month legend.
            ChartDailyLogType tlog = tempDailyLogRecords.get(i - 1);
            handleEndOfPage(pageDataType, tlog.date, newEndDate);
            pageData.add(pageDataType);
        }
        return pageData;
    }

    /**
     * Uses the calendar's actual maximum for that month, so February gives 28 or 29 by year.
     */
    private int getLastDayOfMonth (Date dateTime) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime); //set date for calendar

        return cal.getActualMaximum(Calendar.DAY_OF_MONTH); //return last day

    }

    /**
     * Sets the page end date and its legend for the given chart type; the legend is formatted in
     * the app's current locale.
     */
    private void updateEndPageData(ChartPageDataType pageDataType, Date date, ChartPageDataType.ChartType chartType) {
        DateFormat df;
        pageDataType.endDate = date;

        switch (chartType) {
            case week:  //weekly calculation
                df = DateFormat.getDateInstance(DateFormat.MEDIUM, AppUtil.getCurrentLocale());
                pageDataType.legend = df.format(pageDataType.beginDate) + " - " + df.format(pageDataType.endDate);
                break;
            case month:
                df = new SimpleDateFormat("MMM yyyy", AppUtil.getCurrentLocale());
                pageDataType.legend = df.format(date);
                break;
            case year:
                // Year pages always end on 31 December, whichever month's date is passed in.
                pageDataType.endDate = getLastYearDay(date); // get last day of the year
                df = new SimpleDateFormat("MMM yyyy", AppUtil.getCurrentLocale());
                pageDataType.legend = df.format(pageDataType.beginDate) + " - " + df.format(pageDataType.endDate);
                break;
            default:
                pageDataType.legend = "";
                break;
        }
    }

    /**
     * Builds one page per calendar year with twelve monthly averages. Months before the first
     * record and after the last are padded with zeros. Unlike the week and month builders, the
     * range is not cut to a page limit.
     */
    private ArrayList<ChartPageDataType> getYearlyLogData(List<DailyLogRecords> dailyRecords) {
        ChartDailyLogType dailyLogType = null;

        ArrayList<ChartPageDataType> pageData = new ArrayList<ChartPageDataType>();

        if (dailyRecords.size() == 0) return pageData;

        Date endDate = dailyRecords.get(dailyRecords.size() - 1).date;  //end of the list
        Date startDate = dailyRecords.get(0).date; //first date in list

        Calendar cal1 = Calendar.getInstance();

        // The day range covers whole months only; padding up to whole years is done with zero
        // values, not with filled-in days.
        Date newStartDate = getFirstMonthDay(startDate);
        Date newEndDate = getLastMonthDay(endDate);

        // Year bounds of the data, used to decide whether leading or trailing months need zero
        // padding.
        Date firstOfStart = getFirstYearDay(startDate);
        Date lastOfEnd = getLastYearDay(endDate);

        ArrayList<ChartDailyLogType> tempDailyLogRecords = fillInMissingDays(dailyRecords, newStartDate, newEndDate);
        // The first page begins on 1 January of the earliest year, even when data starts later in
        // that year.
        ChartPageDataType pageDataType = createNewPageData(firstOfStart, ChartPageDataType.ChartType.year);

        //fill in missing months at beginning of the year
        if (firstOfStart.before(newStartDate)) {
            // Adds one zero per month before the first month. For example, data starting in April
            // (month index 3) adds three zeros for January to March.
            fillMissingMonthsForPage(pageDataType, newStartDate, true);
        }

        //get data for each month, loop through each entries of tempDailyLogRecords
        for (int ii = 0; ii < tempDailyLogRecords.size(); ) {
            // Each pass averages one whole month of entries into a single value and leaves ii at
            // the next month's first day.
            int totalSteps = 0;
            int day = 0;
            Double totalDist = 0.0;
            dailyLogType = tempDailyLogRecords.get(ii);
            int totalDays = getLastDayOfMonth(dailyLogType.date); //get last day of month to know when to finish for loop

            for (int k = 1; k  <= totalDays; k++) {
                dailyLogType = tempDailyLogRecords.get(ii);
                if (!dailyLogType.isFiller) {
                    totalSteps = totalSteps + dailyLogType.stepCount;
                    totalDist = totalDist + dailyLogType.distance;
                    day += 1;
                }
                // The average is appended only after the month's last day has been summed.
                if (k == totalDays) {
                    insertPageDataForAverage(pageDataType,totalSteps,totalDist,day);
                }
                ii++;
            }
            ChartDailyLogType tlog = tempDailyLogRecords.get(ii - 1);
            // Zero-based month, so December is 11.
            int monthOfYear = getMonth(tlog.date); //get month of the present /newly added data
            //handle end of page
            if (tlog.date.equals(newEndDate) || monthOfYear == Calendar.DECEMBER) {
                updateEndPageData(pageDataType,tlog.date, ChartPageDataType.ChartType.year);
                pageData.add(pageDataType);
                // A new page starting on 1 January of the next year is opened only if data
                // remains. After the last month, pageDataType still refers to the page already
                // added to the list.
                if (tlog.date.before(newEndDate)) {
                    Date nextDate = AppUtil.addDays(tlog.date, 1);
                    pageDataType = createNewPageData(nextDate, ChartPageDataType.ChartType.year);
                }
            }
        }
        //fill in missing months at end of the year
        if (lastOfEnd.after(newEndDate)) {
            // Pads the final page, which is still referenced by the returned list, with one zero
            // per month after the last data month. For example, data ending in August (7) adds
            // four zeros for September to December.
            fillMissingMonthsForPage(pageDataType, newEndDate, false);
        }
        return pageData;
    }

    /**
     * Returns the zero-based Calendar month of the date.
     */
    private int getMonth(Date dateTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime); //set date for calendar
        return cal.get(Calendar.MONTH); //return month

    }

    /**
     * Appends zero step and distance values. For a start date this adds as many zeros as there are
     * months before that date's month; for an end date, as many as there are months after it.
     */
    private void fillMissingMonthsForPage(ChartPageDataType pageDataType, Date date, boolean isStartDate) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int monthInt = cal.get(Calendar.MONTH);
        if (!isStartDate) {
            monthInt = Calendar.DECEMBER - monthInt;
        }
        for (int mnt = 0; mnt < monthInt; mnt++) {
            pageDataType.yStepValues.add(0.0);
            pageDataType.yDistValues.add(0.0);
        }
    }
    /**
     * Appends one averaged value to the page and adds the raw sums to the page totals. day is the
     * count of non-filler days in the bucket; when it is zero, zeros are appended and nothing is
     * divided.
     */
    private void insertPageDataForAverage(ChartPageDataType pageDataType, long tSteps, Double tDist, int day) {
        Double dailyAverageSteps = 0.0, dailyAverageDistance = 0.0;
        if (day > 0) {
            dailyAverageSteps = Double.valueOf(tSteps) / Double.valueOf(day);
            dailyAverageDistance = tDist / Double.valueOf(day);
            // Steps are rounded to a whole number and distance is not; for example, 7000 steps
            // over 3 days gives 2333.33, stored as 2333.0.
            pageDataType.yStepValues.add((double) Math.round(dailyAverageSteps)); //round to nearest
            pageDataType.yDistValues.add(dailyAverageDistance);

        } else {
            pageDataType.yStepValues.add(0.0);
            pageDataType.yDistValues.add(0.0);
        }
        // Totals take the raw sums, so the page totals equal the sum over real days, not over the
        // averages.
        pageDataType.totalDistValues += tDist;
        pageDataType.totalStepValues += tSteps;
        pageDataType.totalDays += day;

    }
    /**
     * Closes a month page by setting its end date and its "MMM yyyy" legend. It returns a new week
     * page starting the next day when data remains, or an empty page otherwise.
     */
    private ChartPageDataType handleEndOfPage(ChartPageDataType pageDataType, Date date, Date newEndDate) {
        ChartPageDataType newPageDataType = new ChartPageDataType();
        updateEndPageData(pageDataType, date, ChartPageDataType.ChartType.month);
        return (date.before(newEndDate)
                ? createNewPageData(AppUtil.addDays(date, 1), ChartPageDataType.ChartType.week)
                : newPageDataType);
    }

    /**
     * Expands the records into one entry per day from startDate to endDate inclusive. ii walks the
     * records in step with genesis, so records must be in ascending order with unique dates at
     * start of day for the exact-date match to work.
     */
    private ArrayList<ChartDailyLogType> fillInMissingDays(List<DailyLogRecords> dailyRecords, Date startDate, Date endDate) {
        int ii = 0;

        Date firstDate = dailyRecords.get(0).date; //first date
        DailyLogRecords dailyLog;
        Date cuurent;
        ChartDailyLogType dailyLogType = null;

        Calendar cal1 = Calendar.getInstance(); //calendar variable for the fill in loop
        Date today = cal1.getTime();
        today = AppUtil.startOfDay(today); //today's date

        ArrayList<ChartDailyLogType> tempDailyLogRecords = new ArrayList<ChartDailyLogType>();

        Date genesis = AppUtil.startOfDay(startDate);

        // Runs through the end date inclusive; genesis moves forward one day per pass, except on
        // the skip below.
        while (genesis.before(endDate) || genesis.compareTo(endDate) == 0) {
            dailyLog = dailyRecords.get(ii);
            cuurent = dailyLog.date;
            Date nextIndex = AppUtil.addDays(genesis, 1);
            // Records dated before the window, left out by the page-limit cut, are skipped without
            // moving genesis.
            if (startDate.after(cuurent)) {
                ii++;
                continue;
            }
            // Days before the earliest record are passed setFiller with true.
            if (genesis.before(firstDate)) {
                dailyLogType = new ChartDailyLogType();
                dailyLogType.setFiller(genesis, true);
                tempDailyLogRecords.add(dailyLogType);
            } else {
                // A day with no record that falls between records is passed setFiller with false.
                if (genesis.before(cuurent)) {  //now check to calculate which days are missing
                    dailyLogType = new ChartDailyLogType();
                    dailyLogType.setFiller(genesis, false);
                    tempDailyLogRecords.add(dailyLogType);
                } else if (genesis.compareTo(cuurent) == 0) {
                    // A day that matches a record carries that record's values.
                    dailyLogType = new ChartDailyLogType();
                    dailyLogType.setData(dailyLog);
                    tempDailyLogRecords.add(dailyLogType);
                    // The index stops at the last record, so every later day compares after it and
                    // falls to the branch below.
                    if (ii <= dailyRecords.size() - 2) {
                        ii++;
                    }
                } else {
                    // Days after the last record up to today are passed setFiller with false; days
                    // after today are passed setFiller with true. Averages and totals then skip
                    // only the entries whose isFiller is set.
                    if (genesis.before(today) || genesis.compareTo(today) == 0) {
                        dailyLogType = new ChartDailyLogType();
                        dailyLogType.setFiller(genesis, false);
                        tempDailyLogRecords.add(dailyLogType);
                    } else {
                        dailyLogType = new ChartDailyLogType();
                        //date is after today
                        dailyLogType.setFiller(genesis,true);
                        tempDailyLogRecords.add(dailyLogType);
                    }
                }
            }
            genesis = nextIndex;  //add a day to the calendar
        }
        return tempDailyLogRecords;
    }


    private DailyLogRecords createNewDailyLog(Date date) {
        DailyLogRecords dailyLogRecord = new DailyLogRecords();
        dailyLogRecord.date = date;
        dailyLogRecord.daysSince2000 = AppUtil.getDaysSince2000(date);
        dailyLogRecord.distance = 0.0;
        dailyLogRecord.gaitModeTime = 0;
        dailyLogRecord.pace = 0;
        dailyLogRecord.stepCount = 0;
        dailyLogRecord.walkingTime = 0;
        return dailyLogRecord;
    }

    /**
     * Formats "x-y" with the current locale's digits, such as "8-14".
     */
    private String formattedRange(int x, int y) {
        return String.format(AppUtil.getCurrentLocale(), "%d-%d", x, y);
    }

    /**
     * Creates an empty page beginning on date, with axis labels for the chart type. Labels come
     * from string resources through the application context.
     */
    private ChartPageDataType createNewPageData(Date date, ChartPageDataType.ChartType chartType) {

        ChartPageDataType pageData = new ChartPageDataType();
        ArrayList<String> twenty8Date= new ArrayList<String>(Arrays.asList(
                                            formattedRange(1, 7),
                                            formattedRange(8, 14),
                                            formattedRange(15, 21),
                                            formattedRange(22, 28)
                                    )
                                );
        String twenty9Date = String.format(AppUtil.getCurrentLocale(), "%d", 29);
        String thirtyDate = formattedRange(29, 30);
        String thirtyOneDate = formattedRange(29, 31);

        // Day count of the month that begins the page; only the month labels use it.
        int endDate = getLastDayOfMonth(date);
        Context ctx = MyApplication.getInstance();
        pageData.beginDate = date;
        pageData.yStepValues = new ArrayList<Double>();
        pageData.yDistValues = new ArrayList<Double>();
        pageData.title = "";
        pageData.totalDays = 0;

        switch (chartType) {
            case week:
                // A firstDayOfWeek of 0 puts Monday first; any other value puts Sunday first. This
                // matches getFirstWeekday and getLastWeekday.
                if (SystemSettings.firstDayOfWeek == 0) {
                    pageData.xAxisLabels = new ArrayList<String>(Arrays.asList(
                            ctx.getString(R.string.monday),
                            ctx.getString(R.string.tuesday),
                            ctx.getString(R.string.wednesday),
                            ctx.getString(R.string.thursday),
                            ctx.getString(R.string.friday),
                            ctx.getString(R.string.saturday),
                            ctx.getString(R.string.sunday)
                    ));
                } else {
                    pageData.xAxisLabels = new ArrayList<String>(Arrays.asList(
                            ctx.getString(R.string.sunday),
                            ctx.getString(R.string.monday),
                            ctx.getString(R.string.tuesday),
                            ctx.getString(R.string.wednesday),
                            ctx.getString(R.string.thursday),
                            ctx.getString(R.string.friday),
                            ctx.getString(R.string.saturday)
                    ));
                }
                break;
            case month:
                // Month pages get the four weekly ranges, then "29", "29-30" or "29-31" for months
                // of 29, 30 or 31 days, one label per value the monthly builder appends.
                pageData.xAxisLabels  = twenty8Date;
                if (endDate > 28) {
                    if (endDate == 29) {
                        pageData.xAxisLabels.add(twenty9Date);
                    } else {
                        if (endDate <= 30) {
                            pageData.xAxisLabels.add(thirtyDate);
                        } else {
                            pageData.xAxisLabels.add(thirtyOneDate);
                        }
                    }
                }
                break;
            case year:
                 // Twelve month labels, one per monthly average or zero padding in a year page.
                 pageData.xAxisLabels = new ArrayList<String>(Arrays.asList(
                        ctx.getString(R.string.january),
                        ctx.getString(R.string.february),
                        ctx.getString(R.string.march),
                        ctx.getString(R.string.april),
                        ctx.getString(R.string.may),
                        ctx.getString(R.string.june),
                        ctx.getString(R.string.july),
                        ctx.getString(R.string.august),
                        ctx.getString(R.string.september),
                        ctx.getString(R.string.october),
                        ctx.getString(R.string.november),
                        ctx.getString(R.string.december)
                ));
                break;
            default:
                pageData.xAxisLabels.add("");
        }
        return pageData;
    }

    /**
     * Appends a day's values, including filler entries, so every weekday slot gets a bar. Totals
     * and the day count grow only for entries not marked as filler.
     */
    private int insertPageData(ChartPageDataType pageDataType, ChartDailyLogType dailyLogType) {

        pageDataType.yStepValues.add( (double) dailyLogType.stepCount);
        pageDataType.yDistValues.add(dailyLogType.distance.doubleValue());
        if (!dailyLogType.isFiller) {
            pageDataType.totalDistValues += dailyLogType.distance;
            pageDataType.totalStepValues += dailyLogType.stepCount;
            pageDataType.totalDays += 1;
        }
        return pageDataType.yStepValues.size();
    }

    /**
     * Moves forward to the last day of the week containing dateToUse; Calendar numbers days from
     * Sunday = 1 to Saturday = 7.
     */
    private Date getLastWeekday(Date dateToUse, int firstDay) {
        int weekday;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateToUse); //set date for calendar
        weekday = cal1.get(Calendar.DAY_OF_WEEK); //which day of week 1-7
        if (firstDay == 0) { //Monday = 0
            // For a Monday-first week, Sunday (1) gives 0 and stays put, Monday (2) gives 6, and
            // Saturday (7) gives 1. For a Sunday-first week, Saturday gives 0 and Sunday gives 6.
            weekday = (8 - weekday) % 7;
        } else {
            weekday = 7 - weekday;
        }
        Date finalDate = dateToUse;
        if (weekday > 0) { // we have to add a number of days to get apt date
            finalDate = AppUtil.addDays(dateToUse, weekday);
        }
        //chosen date to user to show last day of week
        return finalDate;
    }
    /**
     * Moves back to the first day of the week containing dateToUse.
     */
    private Date getFirstWeekday(Date dateToUse, int firstDay) {
        int weekday;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateToUse); //set date for calendar
        weekday = cal1.get(Calendar.DAY_OF_WEEK); //which day of week 1-7
        if (firstDay == 0) { //Monday = 0
            // For a Monday-first week, Monday (2) gives 0 and Wednesday (4) gives 2. Sunday gives
            // (1 - 2) % 7, which is -1 in Java and is handled below. For a Sunday-first week,
            // Sunday gives 0 and Saturday gives 6.
            weekday = (weekday - 2) % 7;
        } else {
            weekday = weekday - 1;
        }
        Date finalDate = dateToUse;
        // Sunday in a Monday-first week is six days after that week's Monday.
        if (weekday < 0) { // Sunday when the week starts on Monday
            weekday = 6;
        }
        if (weekday > 0) {
            finalDate = AppUtil.subtractDays(dateToUse, weekday);
        }
        //chosen date to user to show first day of week
        return finalDate;
    }

    /**
     * First day of the date's month. Only hour and minute are reset, so seconds and milliseconds
     * carry over from the input; a start-of-day input gives exact midnight.
     */
    private Date getFirstMonthDay(Date dateToUse) {
        Calendar cal1 = Calendar.getInstance(); //calendar variable for computations
        cal1.setTime(dateToUse); //set date for calendar
        cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), 1, 0, 0);
        return cal1.getTime();
    }
    /**
     * Last day of the date's month, with the same time handling as getFirstMonthDay, so it can
     * equal a stored record date.
     */
    private Date getLastMonthDay(Date dateToUse) {
        Calendar cal1 = Calendar.getInstance(); //calendar variable for computations
        cal1.setTime(dateToUse); //set date for calendar
        int lastDay = getLastDayOfMonth(dateToUse);
        cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), lastDay, 0, 0);
        return cal1.getTime();
    }
    /**
     * 1 January of the date's year, with the same time handling as getFirstMonthDay.
     */
    private Date getFirstYearDay(Date dateToUse) {
        Calendar cal1 = Calendar.getInstance(); //calendar variable for computations
        cal1.setTime(dateToUse); //set date for calendar
        cal1.set(cal1.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0);
        return cal1.getTime();
    }
    /**
     * 31 December of the date's year. The month index comes from the calendar's own maximum, 11
     * for Gregorian.
     */
    private Date getLastYearDay(Date dateToUse) {
        Calendar cal1 = Calendar.getInstance(); //calendar variable for computations
        cal1.setTime(dateToUse); //set date for calendar
        int lastMonth = cal1.getActualMaximum(Calendar.MONTH);
        // the last day has to be read from the last month, not from the given date's month
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        // With the day already set to 1, moving to the last month cannot roll over. The maximum
        // day is then read for that month, 31 for December.
        cal1.set(Calendar.MONTH, lastMonth);
        int lastDay = cal1.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal1.set(cal1.get(Calendar.YEAR), lastMonth , lastDay, 0, 0);
        return cal1.getTime();
    }

}
