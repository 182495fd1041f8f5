// Stand-in for MPAndroidChart 3.0.x, written for this project: a y axis with headroom and limit lines.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {

    private float mSpaceTop = 10f; // percent of the data range
    private boolean mDrawZeroLine;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public YAxis() {
        mYOffset = 0f; // labels centred on their values
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    /** Kept only: the stand-in draws no separate zero line. */
    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        // Only space above is added; the library also adds bottom space and widens a zero range by
        // 1 each way.
        super.calculate(dataMin, dataMax + (dataMax - dataMin) * mSpaceTop / 100f);
    }
}
