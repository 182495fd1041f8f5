/*
 * Checks the every_day step store in DatabaseHelper and the bar and line graphs that GraphUtils
 * draws from lists of StepCount, under Robolectric. Before each test, setUp resets AppRig's
 * statics, launches the splash screen and takes the DatabaseHelper instance. The tests build rows
 * with count and compare the results with assertCounts. The graph test reads the charts' private
 * mData through AppRig.field, and assertPoints checks the plotted entries and the last axis label.
 */
package telverio.com.telverio.model.Charts;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import telverio.com.telverio.AppRig;
import telverio.com.telverio.R;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.model.StepCount;
import telverio.com.telverio.utill.GraphUtils;

/**
 * The older step-count store (table every_day) and its graphs, which the app carries but no
 * screen calls any more.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCountGraphsTest {

    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // This runs first, and getInstance is called only after launchSplash has returned, so db
        // is the helper left by this test's launch.
        AppRig.resetStatics();
        AppRig.launchSplash(); // creates the database, every_day included
        db = DatabaseHelper.getInstance();
    }

    @Test
    public void everyDayRowsAreStoredUpdatedAndSummedByDayAndMonth() {
        // Three rows with times 1000, 2000 and 3000, two in March and one in April. The range
        // arguments of getEveryDay and getYearlyStepCount filter on these times.
        db.insertEveryDay(count("2024-03-01", 1200, 1000));
        db.insertEveryDay(count("2024-03-02", 800, 2000));
        db.insertEveryDay(count("2024-04-01", 500, 3000));

        // The id found for 2024-03-02 tells updateEveryDay which row to overwrite. That row's
        // count goes from 800 to 950 and its time from 2000 to 2500.
        int id = db.checkCurrentDayStepCount("2024-03-02");
        db.updateEveryDay(count("2024-03-02", 950, 2500), id);

        assertEquals(950, db.getStepCountOfCurrentDay("2024-03-02"));
        // A date with no row gives -1 as its id, and 0 as its count on the next line.
        assertEquals(-1, db.checkCurrentDayStepCount("2024-05-01"));
        assertEquals(0, db.getStepCountOfCurrentDay("2024-05-01"));
        // There is one result per date asked for, in the order given. 2024-03-03 has no row, so it
        // comes back as 0 rather than being left out.
        assertCounts(db.getEveryDay(0, 4000, list("2024-03-01", "2024-03-02", "2024-03-03")), 1200, 950, 0);
        // 2024-03-01 was stored with time 1000, so it reads 0 here, while the updated row's time
        // of 2500 keeps its 950.
        assertCounts(db.getEveryDay(1000, 4000, list("2024-03-01", "2024-03-02")), 0, 950); // strictly after 1000
        // Counts are summed per month: March is 1200 + 950 = 2150, using the updated count rather
        // than 800, and April is 500.
        assertCounts(db.getYearlyStepCount(0, 4000, list("2024-03", "2024-04")), 2150, 500);
    }

    @Test
    public void graphsPlotOneDayPerPointAndShowTheTotal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<StepCount> week = new ArrayList<>();
        // Seven days of 100 to 700 steps, 2800 in all; their dates stay empty and their times 0.
        for (int i = 1; i <= 7; i++) {
            week.add(count("", i * 100, 0));
        }
        // The label expected under the last point, formatted in US English.
        String today = new SimpleDateFormat("MMM dd", Locale.US).format(new Date());

        BarChart bars = new BarChart(app);
        TextView barTotal = new TextView(app);
        GraphUtils.getInstance().barGraph(bars, barTotal, app, week, true);
        // The true flag adds a space and the miles string after the total. The line graph below is
        // called with false and shows the bare number.
        assertEquals("2800.0 " + app.getString(R.string.miles), barTotal.getText().toString());
        assertPoints(bars, today);
        // Half-width bars, checked on the chart's private mData.
        assertEquals(0.5f, ((BarData) AppRig.field(bars, "mData")).getBarWidth(), 0);

        LineChart line = new LineChart(app);
        TextView lineTotal = new TextView(app);
        GraphUtils.getInstance().lineGraph(line, lineTotal, app, week, false);
        assertEquals("2800.0", lineTotal.getText().toString());
        assertPoints(line, today);
    }

    /** Points at x = 1 ... 7 with the counts, and the last day (x = 7) labelled as today. */
    private static void assertPoints(BarLineChartBase<?> chart, String today) throws Exception {
        ChartData<?> data = AppRig.field(chart, "mData");
        IDataSet<?> set = data.getDataSets().get(0);
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, set.getEntryForIndex(i).getX(), 0);
            assertEquals((i + 1) * 100, set.getEntryForIndex(i).getY(), 0);
        }
        // Axis label positions come from the chart's own label spacing, so x = 7 may sit at any
        // index. The loop searches for it rather than assuming the last index.
        float[] labels = chart.getXAxis().getEntries();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == 7f) {
                // getFormattedLabel takes the index into the entries array, not the x value.
                assertEquals(today, chart.getXAxis().getFormattedLabel(i));
                return;
            }
        }
        throw new AssertionError("no label at x = 7 in " + Arrays.toString(labels));
    }

    private static StepCount count(String date, float steps, long time) {
        StepCount count = new StepCount();
        count.setDate(date);
        count.setStepCount(steps);
        count.setTime(time);
        return count;
    }

    /**
     * This copies into an ArrayList because the helper's methods take ArrayList, and Arrays.asList
     * gives only a fixed-size List.
     */
    private static ArrayList<String> list(String... dates) {
        return new ArrayList<>(Arrays.asList(dates));
    }

    private static void assertCounts(List<StepCount> counts, float... steps) {
        assertEquals(steps.length, counts.size());
        for (int i = 0; i < steps.length; i++) {
            // The date is the failure message, so a mismatch names the day. The 0 delta asks for
            // an exact float match.
            assertEquals(counts.get(i).getDate(), steps[i], counts.get(i).getStepCount(), 0);
        }
    }
}
