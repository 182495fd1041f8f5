package scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telverio.com.telverio.custom.GoalAxisValueFormatter;
import telverio.com.telverio.custom.YValueFormatter;
import telverio.com.telverio.model.StepCount;
import telverio.com.telverio.utill.GraphUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchChartTest {

    @Test
    public void draws() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int goal = 5000;
        List<String> labels = Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");
        double[] steps = {3200, 6100, 0, 4800, 7000, 5200, 1500};
        BarChart barChart = new BarChart(ctx);
        List<BarEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < steps.length; i++) {
            entries.add(new BarEntry(i, (float) steps[i]));
            colors.add(steps[i] >= goal ? 0xFF5CC151 : 0xFF7B7B7B);
        }
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        BarDataSet set = new BarDataSet(entries, "");
        List<LegendEntry> le = new ArrayList<>();
        le.add(new LegendEntry("Jan 6, 2025 - Jan 12, 2025", set.getForm(), set.getFormSize(), set.getFormLineWidth(),
                set.getFormLineDashEffect(), Color.BLACK));
        barChart.getLegend().resetCustom();
        barChart.getLegend().setCustom(le);
        barChart.getLegend().setTextSize(11f);
        barChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        set.setColors(colors);
        set.setValueFormatter(new YValueFormatter(0));
        List<IBarDataSet> sets = new ArrayList<>();
        sets.add(set);
        LimitLine goalLimit = new LimitLine(goal, "");
        goalLimit.setLineWidth(1f);
        goalLimit.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        barChart.getAxisLeft().getLimitLines().clear();
        barChart.getAxisLeft().addLimitLine(goalLimit);
        barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
        barChart.getXAxis().setGranularity(1.0f);
        barChart.getDescription().setText("");
        barChart.getDescription().setTextSize(14);
        BarData data = new BarData(sets);
        barChart.getAxisLeft().setAxisMaximum(7000 * 1.2f);
        barChart.getAxisLeft().setAxisMinimum(0f);
        barChart.getAxisRight().setEnabled(true);
        barChart.getAxisRight().setAxisMaximum(goal);
        barChart.getAxisRight().setAxisMinimum(0f);
        barChart.getAxisRight().setGranularity(goal);
        barChart.getAxisRight().setDrawZeroLine(false);
        barChart.getAxisRight().setTextColor(0xFF7B7B7B);
        barChart.getAxisRight().setTextSize(13f);
        barChart.getAxisRight().setTypeface(Typeface.DEFAULT_BOLD);
        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getAxisRight().setDrawAxisLine(false);
        barChart.getAxisRight().setLabelCount(1);
        barChart.getAxisRight().setValueFormatter(new GoalAxisValueFormatter());
        barChart.getXAxis().setDrawGridLines(false);
        barChart.setTouchEnabled(false);
        data.setValueTextSize(9f);
        barChart.setData(data);
        barChart.notifyDataSetChanged();
        System.out.println("content before layout: " + barChart.getContentRect());
        render(barChart, "/tmp/chart_bar0.png");
        // as SetRightAxis after layout: offset in dp
        float axisMax = barChart.getAxisLeft().getAxisMaximum();
        float dpH = barChart.getContentRect().height() / ctx.getResources().getDisplayMetrics().density;
        System.out.println("content after layout: " + barChart.getContentRect() + " axisMax " + axisMax);
        barChart.getAxisRight().setYOffset((axisMax - goal) * ((int) dpH / axisMax));
        barChart.getAxisRight().setXOffset(2f);
        barChart.notifyDataSetChanged();
        barChart.animateXY(100, 500);
        render(barChart, "/tmp/chart_bar.png");

        ArrayList<StepCount> counts = new ArrayList<>();
        for (double s : steps) { StepCount c = new StepCount(); c.setStepCount((float) s); counts.add(c); }
        BarChart b2 = new BarChart(ctx);
        GraphUtils.getInstance().barGraph(b2, new TextView(ctx), ctx, counts, false);
        render(b2, "/tmp/chart_bar_graphutils.png");
        LineChart l2 = new LineChart(ctx);
        TextView tv = new TextView(ctx);
        GraphUtils.getInstance().lineGraph(l2, tv, ctx, counts, true);
        render(l2, "/tmp/chart_line_graphutils.png");
        System.out.println("label: " + tv.getText());
    }

    private static void render(BarLineChartBase<?> chart, String path) throws Exception {
        int w = 720, h = 500;
        chart.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        chart.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
