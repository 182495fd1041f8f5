// Stand-in for MPAndroidChart 3.0.x, written for this project: a horizontal line at a y value, with a label.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {

    public enum LimitLabelPosition { LEFT_TOP }

    private final float mLimit;
    private final String mLabel;
    private float mLineWidth = 2f; // dp
    private LimitLabelPosition mLabelPosition = LimitLabelPosition.LEFT_TOP;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    /** Drawn at the left end, above the line. */
    public String getLabel() {
        return mLabel;
    }

    public void setLineWidth(float dp) {
        mLineWidth = dp;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public int getLineColor() {
        // A fixed colour here; the library returns the colour set with setLineColor.
        return Color.rgb(230, 70, 70);
    }

    public void setLabelPosition(LimitLabelPosition position) {
        mLabelPosition = position;
    }
}
