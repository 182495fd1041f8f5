// Stand-in for MPAndroidChart 3.0.x, written for this project: the x axis, labelled under the content.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    /**
     * Defaults to BOTTOM here; the library defaults to TOP.
     */
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public XAxis() {
        mLabelCount = 12; // a year of months; labels that would overlap are skipped when drawn
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
