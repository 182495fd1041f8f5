// Stand-in for MPAndroidChart 3.0.x, written for this project: the chart's content area (inside axes and legend).
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect = new RectF();

    /** In pixels; empty until the chart has a size. */
    public RectF getContentRect() {
        return mContentRect;
    }
}
