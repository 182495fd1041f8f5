// Stand-in for MPAndroidChart 3.0.x, written for this project: a chart View with x axis, two y axes, limit lines and legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Data is drawn against the left axis. The whole x range is always shown: zoom, touch and
 * animation settings are kept but change nothing on screen.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    private static final int GRID_COLOR = Color.rgb(200, 200, 200);

    protected T mData;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private int mMaxVisibleCount = 100;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;
    private boolean mTouchEnabled = true;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private int mBorderColor = Color.BLACK;
    private int mAnimationMillisX;
    private int mAnimationMillisY;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** Recomputes the axes and the content area from the data and settings, then redraws. */
    public void notifyDataSetChanged() {
        calcMinMax();
        calculateOffsets();
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    /** The area the data is drawn in, in pixels; empty before the chart is laid out. */
    public RectF getContentRect() {
        return mViewPortHandler.getContentRect();
    }

    /** No value texts are drawn when the data holds more entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void zoom(float scaleX, float scaleY, float x, float y) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    /**
     * Kept only: no grid background is drawn, whereas MPAndroidChart fills the content area with
     * the grid background colour when this is on.
     */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Kept only: this stub never draws a border.
     */
    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void animateX(int millis) {
        mAnimationMillisX = millis;
        invalidate();
    }

    public void animateXY(int millisX, int millisY) {
        mAnimationMillisX = millisX;
        mAnimationMillisY = millisY;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calcMinMax();
        calculateOffsets();
    }

    /** Extra x range on each side of the first and last entry. */
    protected float getXPadding() {
        return 0f;
    }

    private void calcMinMax() {
        if (mData == null) return;
        mXAxis.calculate(mData.getXMin() - getXPadding(), mData.getXMax() + getXPadding());
        // Both y axes take the range of all data sets, whereas MPAndroidChart gives each axis only
        // the range of the sets that depend on it.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    /** Insets the content from the view's edges by the axis labels and the legend. */
    private void calculateOffsets() {
        RectF content = mViewPortHandler.getContentRect();
        if (getWidth() == 0 || getHeight() == 0) {
            content.setEmpty();
            return;
        }
        float left = yLabelsWidth(mAxisLeft);
        float right = yLabelsWidth(mAxisRight);
        float bottom = dp(4);
        if (mXAxis.isEnabled()) bottom += textHeight(mXAxis) + dp(mXAxis.getYOffset());
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled() && !legendEntries().isEmpty()) {
            bottom += Math.max(textHeight(mLegend), dp(mLegend.getFormSize())) + dp(mLegend.getYOffset()) * 2;
        }
        content.set(left, dp(12), getWidth() - right, getHeight() - bottom);
    }

    private float yLabelsWidth(YAxis axis) {
        if (!axis.isEnabled()) return dp(8);
        float width = 0;
        textPaint(axis);
        for (int i = 0; i < axis.getEntries().length; i++) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(i)));
        }
        return width + dp(axis.getXOffset()) + dp(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        calcMinMax();
        calculateOffsets();
        RectF content = getContentRect();
        if (content.width() <= 0 || content.height() <= 0) return;

        drawGridAndAxisLines(canvas, content);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
        drawLimitLines(canvas, content);
        if (mData.getEntryCount() <= mMaxVisibleCount) drawValues(canvas);
        drawXLabels(canvas, content);
        drawYLabels(canvas, content, mAxisLeft, true);
        drawYLabels(canvas, content, mAxisRight, false);
        drawLegend(canvas);
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            textPaint(mDescription).setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), content.right - dp(mDescription.getXOffset()),
                    content.bottom - dp(mDescription.getYOffset()), mPaint);
        }
    }

    /** Bars or lines of the data, clipped to the content area. */
    protected abstract void drawData(Canvas canvas);

    /** The value texts of the entries. */
    protected abstract void drawValues(Canvas canvas);

    /** Pixel x of an x value. */
    protected float xPx(float x) {
        RectF c = getContentRect();
        return c.left + (x - mXAxis.getAxisMinimum()) / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * c.width();
    }

    /** Pixel y of a y value on the given axis. */
    protected float yPx(YAxis axis, float y) {
        RectF c = getContentRect();
        return c.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * c.height();
    }

    /** Pixel y of a data value (data is drawn against the left axis). */
    protected float yPx(float y) {
        return yPx(mAxisLeft, y);
    }

    /** Draws the data set's text for an entry, centred on x, with its baseline at y. */
    protected void drawValue(Canvas canvas, IDataSet<?> set, Entry entry, int dataSetIndex, float x, float y) {
        String text = set.getValueFormatter().getFormattedValue(entry.getY(), entry, dataSetIndex, mViewPortHandler);
        mPaint.setTypeface(null);
        mPaint.setTextSize(dp(set.getValueTextSize()));
        // Value texts are always black in the default typeface, whereas MPAndroidChart takes the
        // data set's value text colour and typeface.
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, mPaint);
    }

    private void drawGridAndAxisLines(Canvas canvas, RectF c) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1));
        // Grid lines take a fixed light grey and axis lines plain grey, whereas MPAndroidChart
        // takes these colours and widths from each axis.
        mPaint.setColor(GRID_COLOR);
        float[] xs = mXAxis.getEntries();
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            for (float x : xs) canvas.drawLine(xPx(x), c.top, xPx(x), c.bottom, mPaint);
        }
        for (YAxis axis : new YAxis[] {mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            for (float y : axis.getEntries()) canvas.drawLine(c.left, yPx(axis, y), c.right, yPx(axis, y), mPaint);
        }
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mPaint);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) canvas.drawLine(c.left, c.top, c.left, c.bottom, mPaint);
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) canvas.drawLine(c.right, c.top, c.right, c.bottom, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private void drawLimitLines(Canvas canvas, RectF c) {
        // Only the left axis's limit lines are drawn, whereas MPAndroidChart also draws those of
        // the right and x axes.
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = yPx(line.getLimit());
            if (y < c.top || y > c.bottom) continue;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(line.getLineWidth()));
            mPaint.setColor(line.getLineColor());
            canvas.drawLine(c.left, y, c.right, y, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                textPaint(line).setTextAlign(Paint.Align.LEFT);
                // The label sits at the left, above the line, whereas MPAndroidChart places it at
                // the top right by default.
                canvas.drawText(line.getLabel(), c.left + dp(line.getXOffset()), y - dp(line.getYOffset()), mPaint);
            }
        }
    }

    /** Labels under the content, centred on their x but kept in the view; one that would overlap the previous is skipped. */
    private void drawXLabels(Canvas canvas, RectF c) {
        if (!mXAxis.isEnabled()) return;
        textPaint(mXAxis).setTextAlign(Paint.Align.CENTER);
        float baseline = c.bottom + dp(mXAxis.getYOffset()) - mPaint.ascent();
        float lastRight = -Float.MAX_VALUE;
        for (int i = 0; i < mXAxis.getEntries().length; i++) {
            String label = mXAxis.getFormattedLabel(i);
            float half = mPaint.measureText(label) / 2;
            float x = Math.max(half, Math.min(getWidth() - half, xPx(mXAxis.getEntries()[i])));
            if (label.isEmpty() || x - half < lastRight) continue;
            canvas.drawText(label, x, baseline, mPaint);
            lastRight = x + half + dp(2);
        }
    }

    /** Labels beside the content, centred on their y moved down by the y offset; those moved out of it are not drawn. */
    private void drawYLabels(Canvas canvas, RectF c, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        textPaint(axis).setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? c.left - dp(axis.getXOffset()) : c.right + dp(axis.getXOffset());
        float centre = -(mPaint.ascent() + mPaint.descent()) / 2;
        for (int i = 0; i < axis.getEntries().length; i++) {
            float y = yPx(axis, axis.getEntries()[i]) + dp(axis.getYOffset());
            if (y < c.top - 1 || y > c.bottom + 1) continue;
            canvas.drawText(axis.getFormattedLabel(i), x, y + centre, mPaint);
        }
    }

    private List<LegendEntry> legendEntries() {
        if (mLegend.getCustom() != null) return mLegend.getCustom();
        List<LegendEntry> entries = new ArrayList<>();
        if (mData == null) return entries;
        for (IDataSet<?> set : mData.getDataSets()) {
            // Only the set's first colour is shown, whereas MPAndroidChart gives a set with
            // several colours one form per colour and labels only the last.
            entries.add(new LegendEntry(set.getLabel(), set.getForm(), set.getFormSize(), set.getFormLineWidth(),
                    set.getFormLineDashEffect(), set.getColor(0)));
        }
        return entries;
    }

    /** One row of square forms and labels at the bottom of the view, left-aligned or centred. */
    private void drawLegend(Canvas canvas) {
        List<LegendEntry> entries = legendEntries();
        if (!mLegend.isEnabled() || entries.isEmpty()) return;
        textPaint(mLegend).setTextAlign(Paint.Align.LEFT);
        float gap = dp(5);
        float width = 0;
        for (LegendEntry e : entries) width += formSize(e) + gap + mPaint.measureText(e.label) + dp(mLegend.getXEntrySpace());
        width -= dp(mLegend.getXEntrySpace());
        float x = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER
                ? (getWidth() - width) / 2 : dp(mLegend.getXOffset());
        float rowHeight = Math.max(textHeight(mLegend), dp(mLegend.getFormSize()));
        float rowCentre = getHeight() - dp(mLegend.getYOffset()) - rowHeight / 2;
        for (LegendEntry e : entries) {
            float size = formSize(e);
            mPaint.setColor(e.formColor);
            canvas.drawRect(x, rowCentre - size / 2, x + size, rowCentre + size / 2, mPaint);
            x += size + gap;
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(e.label, x, rowCentre - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
            x += mPaint.measureText(e.label) + dp(mLegend.getXEntrySpace());
        }
    }

    private float formSize(LegendEntry e) {
        return dp(Float.isNaN(e.formSize) ? mLegend.getFormSize() : e.formSize);
    }

    /** Sets the paint to the component's text style and returns it. */
    private Paint textPaint(ComponentBase component) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(dp(component.getTextSize()));
        mPaint.setColor(component.getTextColor());
        mPaint.setTypeface(component.getTypeface());
        return mPaint;
    }

    private float textHeight(ComponentBase component) {
        textPaint(component);
        return mPaint.descent() - mPaint.ascent();
    }

    protected float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
