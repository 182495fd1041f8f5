// Stand-in for MPAndroidChart 3.0.x, written for this project: the legend row under the chart.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {

    public enum LegendForm { SQUARE }

    public enum LegendHorizontalAlignment { LEFT, CENTER }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendOrientation { HORIZONTAL }

    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside;
    private float mFormSize = 8f; // dp
    private float mXEntrySpace = 6f; // dp
    private List<LegendEntry> mCustom; // null: one entry per data set

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    /**
     * Kept only, like the orientation: the stub always lays the legend out as one row at the
     * bottom.
     */
    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    /** Inside: drawn over the content instead of in a row of its own. */
    public void setDrawInside(boolean inside) {
        mDrawInside = inside;
    }

    public boolean isDrawInsideEnabled() {
        return mDrawInside;
    }

    public void setFormSize(float dp) {
        mFormSize = dp;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setXEntrySpace(float dp) {
        mXEntrySpace = dp;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    /** Shows these entries instead of those of the data sets. */
    public void setCustom(List<LegendEntry> entries) {
        mCustom = entries;
    }

    public void resetCustom() {
        mCustom = null;
    }

    public List<LegendEntry> getCustom() {
        return mCustom;
    }
}
