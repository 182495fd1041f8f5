package telverio.com.telverio.utill;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import telverio.com.telverio.R;
import telverio.com.telverio.custom.DayAxisValueFormatter;
import telverio.com.telverio.custom.MonthAxisValueFormatter;
import telverio.com.telverio.model.StepCount;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

/**
 * Graph Utils
 */
public class GraphUtils {
    /**
     * Eager singleton. It holds no fields, so every caller shares one stateless instance.
     */
    private static GraphUtils ourInstance = new GraphUtils();

    /**
     * Returns the shared instance created when the class loads.
     */
    public static GraphUtils getInstance() {
        return ourInstance;
    }

    /**
     * Drawing line graph for step count
     *
     * @param pLineChart  LineChart instance
     * @param pTvLabel    TextView instance
     * @param pActivity   context parent
     * @param pEntryArray StepCount array
     * @param pIsForMile  parameter for mile
     */
    public void lineGraph(LineChart pLineChart, TextView pTvLabel, Context pActivity, ArrayList<StepCount> pEntryArray,
                          boolean pIsForMile) {
        // Configures the chart's axes, legend and zoom from AppUtil's day count, then attaches the
        // data. The data step also writes the total into pTvLabel.
        pLineChart.getDescription().setEnabled(false);
        // As in barGraph, once more than 60 entries are on screen the chart draws no value labels.
        pLineChart.setMaxVisibleValueCount(60);
        pLineChart.setPinchZoom(false);

        // For 9 to 30 days the chart is zoomed to 4 on x (zoom scales the current zoom, so the
        // factor is taken relative to it). Above 31 or below 8 every factor is 0.
        // Exactly 8 or 31 days match neither branch, so the chart keeps whatever zoom it already
        // had.
        if (AppUtil.getInstance().getDayCount() > 8 && AppUtil.getInstance().getDayCount() < 31) {
            pLineChart.zoom(4f / pLineChart.getScaleX(), 0f, 4f, 0f);
        } else if (AppUtil.getInstance().getDayCount() > 31 || AppUtil.getInstance().getDayCount() < 8) {
            pLineChart.zoom(0f, 0f, 0f, 0f);
        }

        pLineChart.setDrawGridBackground(false);

        IAxisValueFormatter xAxisFormatter;

        // The cut-off here is 30, not the 31 used for zoom. So 31 days gets month labels but no
        // zoom change.
        if (AppUtil.getInstance().getDayCount() > 30) {
            xAxisFormatter = new MonthAxisValueFormatter(pLineChart);
        } else {
            xAxisFormatter = new DayAxisValueFormatter(pLineChart);
        }

        XAxis xAxis = pLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1 day
        // One label is requested per day in the range, paired with a granularity of 1 so labels
        // fall on whole x values.
        xAxis.setLabelCount(AppUtil.getInstance().getDayCount());
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = pLineChart.getAxisLeft();
        // Adds 10 percent headroom above the tallest point. The fixed minimum keeps the axis
        // starting at 0.
        leftAxis.setSpaceTop(10f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = pLineChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(false);

        Legend l = pLineChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);

        // Must run after the axis setup. It also sets pTvLabel as a side effect.
        pLineChart.setData(getLineDataSet(pEntryArray, pActivity, pTvLabel, pIsForMile));
        // Animates the x direction over 2500 ms.
        pLineChart.animateX(2500);
        pLineChart.setBorderColor(ContextCompat.getColor(pActivity, R.color.black));
    }

    /**
     * Drawing line graph data set
     *
     * @param pEntryArray StepCount array
     * @param pActivity   context parent
     * @param pTvLabel    TextView showing the total
     * @param pIsForMile  whether the total is shown in miles
     * @return line data
     */
    private LineData getLineDataSet(ArrayList<StepCount> pEntryArray, Context pActivity, TextView pTvLabel,
                                    boolean pIsForMile) {
        // Sums every value into a float. The label therefore always shows a decimal, e.g. counts
        // 1200 and 34 give "1234.0". An empty list adds no entries and shows "0.0".
        float totalCount = 0;
        ArrayList<Entry> yValues = new ArrayList<>();

        // x positions are 1-based. Three items are placed at x = 1, 2 and 3, which is what the day
        // and month formatters receive.
        for (int i = 1; i < pEntryArray.size() + 1; i++) {
            float val = pEntryArray.get(i - 1).getStepCount();
            totalCount += val;
            // BarEntry is a subclass of Entry, so it fits this Entry list for a LineDataSet.
            yValues.add(new BarEntry(i, val));
        }

        // In mile mode the localized miles string follows the total, separated by one space.
        if (pIsForMile) {
            pTvLabel.setText(String.valueOf(totalCount) + " " + pActivity.getString(R.string.miles));
        } else {
            pTvLabel.setText(String.valueOf(totalCount));
        }

        LineDataSet set1;
        set1 = new LineDataSet(yValues, "");
        // Tapping does not highlight any point.
        set1.setHighlightEnabled(false);
        set1.setColor(ContextCompat.getColor(pActivity, R.color.green));
        set1.setCircleColor(ContextCompat.getColor(pActivity, R.color.green));
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(10f);
        set1.setDrawFilled(false);
        set1.setFormLineWidth(1f);
        set1.setFormSize(15.f);
        set1.setFillColor(Color.BLACK);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        return new LineData(dataSets);
    }

    /**
     * Draw Bar Graph
     *
     * @param pBarChart   BarChart chart
     * @param pTvLabel    Textview value
     * @param pActivity   activity instance
     * @param pEntryArray StepCount array
     * @param pIsForMile  for mile
     */
    public void barGraph(BarChart pBarChart, TextView pTvLabel, Context pActivity, ArrayList<StepCount> pEntryArray,
                         boolean pIsForMile) {
        pBarChart.setDrawBarShadow(false);
        pBarChart.setDrawValueAboveBar(true);
        pBarChart.getDescription().setEnabled(false);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        pBarChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        pBarChart.setPinchZoom(false);

        // Same zoom rule as lineGraph. Exactly 8 or 31 days leaves the current zoom untouched.
        if (AppUtil.getInstance().getDayCount() > 8 && AppUtil.getInstance().getDayCount() < 31) {
            pBarChart.zoom(4f / pBarChart.getScaleX(), 0f, 4f, 0f);
        } else if (AppUtil.getInstance().getDayCount() > 31 || AppUtil.getInstance().getDayCount() < 8) {
            pBarChart.zoom(0f, 0f, 0f, 0f);
        }

        pBarChart.setDrawGridBackground(false);

        IAxisValueFormatter xAxisFormatter;

        // Month labels above 30 days, day labels otherwise, matching lineGraph.
        if (AppUtil.getInstance().getDayCount() > 30) {
            xAxisFormatter = new MonthAxisValueFormatter(pBarChart);
        } else {
            xAxisFormatter = new DayAxisValueFormatter(pBarChart);
        }

        XAxis xAxis = pBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setLabelCount(AppUtil.getInstance().getDayCount());
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = pBarChart.getAxisLeft();
        leftAxis.setSpaceTop(10f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = pBarChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(false);

        Legend legend = pBarChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setFormSize(9f);
        legend.setTextSize(11f);
        legend.setXEntrySpace(4f);

        // Sets data after the axes are configured. Unlike lineGraph, no border colour is set here.
        pBarChart.setData(getBarDataSet(pEntryArray, pActivity, pTvLabel, pIsForMile));
        pBarChart.animateX(2500);
    }

    /**
     * Draw Bar data set
     *
     * @param pEntryArray StepCount
     * @param pActivity   Activity parent
     * @param pTvLabel    TextView instance
     * @param pIsForMile  for mile check
     * @return Bar data set instance
     */
    private BarData getBarDataSet(ArrayList<StepCount> pEntryArray, Context pActivity, TextView pTvLabel,
                                  boolean pIsForMile) {
        // Same totaling and 1-based x placement as getLineDataSet. The label shows a float such as
        // "1234.0".
        float totalCount = 0;
        ArrayList<BarEntry> yValues = new ArrayList<>();

        for (int i = 1; i < pEntryArray.size() + 1; i++) {
            float val = pEntryArray.get(i - 1).getStepCount();
            totalCount += val;
            yValues.add(new BarEntry(i, val));
        }

        if (pIsForMile) {
            pTvLabel.setText(String.valueOf(totalCount) + " " + pActivity.getString(R.string.miles));
        } else {
            pTvLabel.setText(String.valueOf(totalCount));
        }

        BarDataSet set1;
        set1 = new BarDataSet(yValues, "");
        set1.setColor(ContextCompat.getColor(pActivity, R.color.green));
        set1.setHighlightEnabled(false);
        set1.setValueTextSize(10f);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        // Bars sit 1 unit apart on x. A width of 0.5 leaves a gap as wide as each bar.
        data.setBarWidth(0.5f);

        return data;
    }
}
