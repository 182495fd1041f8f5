// Stand-in for MPAndroidChart 3.0.x, written for this project: an axis range, its label values and their text.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter mAxisValueFormatter;
    private boolean mDrawGridLines = true;
    private boolean mDrawAxisLine = true;
    protected int mLabelCount = 6;
    private float mGranularity; // 0: none
    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    private float mAxisMinimum;
    private float mAxisMaximum;
    private float[] mEntries = new float[0];
    private DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0");

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** About how many intervals the labels divide the range into. */
    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * Takes the data's range where no minimum or maximum was set, then places the labels on
     * multiples of a round interval (1, 2 or 5 times a power of ten, at least the granularity).
     */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin) mAxisMinimum = dataMin;
        if (!mCustomAxisMax) mAxisMaximum = dataMax;
        // An empty or inverted range keeps its minimum and takes minimum + 1 as its maximum, so
        // 4..4 becomes 4..5; MPAndroidChart widens an empty range on both sides, to 3..5.
        if (!(mAxisMaximum > mAxisMinimum)) mAxisMaximum = mAxisMinimum + 1f;

        double interval = (mAxisMaximum - mAxisMinimum) / (double) Math.max(mLabelCount, 1);
        if (interval <= mGranularity * 1.0001) {
            interval = mGranularity;
        } else {
            double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
            double f = interval / magnitude;
            // MPAndroidChart instead rounds the interval to one significant digit and keeps any
            // leading digit up to 5, so it can also step by 3 or 4 times a power of ten.
            interval = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude;
            if (mGranularity > 0) interval = Math.ceil(interval / mGranularity - 1e-6) * mGranularity;
        }
        double first = Math.ceil(mAxisMinimum / interval - 1e-6) * interval;
        int count = (int) Math.floor((mAxisMaximum - first) / interval + 1e-6) + 1;
        mEntries = new float[Math.max(count, 0)];
        for (int i = 0; i < mEntries.length; i++) mEntries[i] = (float) (first + i * interval);
        int digits = interval < 1 ? (int) Math.ceil(-Math.log10(interval) - 1e-6) : 0;
        mDefaultFormat = new DecimalFormat("###,###,##0");
        mDefaultFormat.setMinimumFractionDigits(digits);
        mDefaultFormat.setMaximumFractionDigits(digits);
    }

    /** The label values from the last {@link #calculate}. */
    public float[] getEntries() {
        return mEntries;
    }

    /** The text of label i, through the value formatter if one is set. */
    public String getFormattedLabel(int index) {
        float value = mEntries[index];
        return mAxisValueFormatter != null ? mAxisValueFormatter.getFormattedValue(value, this)
                : mDefaultFormat.format(value);
    }
}
