// Stand-in for MPAndroidChart 3.0.x, written for this project: a chart of vertical bars, one per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    /** Kept only: the stand-in draws no shadow behind the bars. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** Value texts above the bar tops, or else just inside them. */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    protected float getXPadding() {
        // The x range is always widened by half a bar at each end, which MPAndroidChart does only
        // after setFitBars(true).
        return mData.getBarWidth() / 2;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = yPx(e.getY());
                float base = yPx(0f);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(xPx(e.getX() - half), Math.min(top, base), xPx(e.getX() + half), Math.max(top, base), mPaint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            IBarDataSet set = mData.getDataSets().get(s);
            float textHeight = dp(set.getValueTextSize());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = yPx(e.getY());
                drawValue(canvas, set, e, s, xPx(e.getX()), mDrawValueAboveBar ? top - dp(3) : top + dp(3) + textHeight);
            }
        }
    }
}
