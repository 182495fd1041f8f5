/*
 * Draws a filled bar over the image, with a width that follows a percentage. setPercentage stores
 * the value and asks for a redraw, onSizeChanged records the view's size, and onDraw uses both to
 * paint the bar from the top-left corner.
 */
package telverio.com.telverio.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import telverio.com.telverio.R;

public class BatteryImageView extends AppCompatImageView {

    private int mPercent = 0;

    /**
     * Scales the bar so that 100 percent covers 84 percent of the view's width.
     */
    private float scale = 0.84f;

    int viewWidth = 0;
    int viewHeight = 0;

    public BatteryImageView(final Context context) {
        super(context);
    }

    public BatteryImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryImageView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPercentage(int percent) {
        mPercent = percent;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paintBG = new Paint();
        paintBG.setColor(ContextCompat.getColor(getContext(), R.color.battery_color));
        paintBG.setStyle(Paint.Style.FILL_AND_STROKE);
        paintBG.setStrokeWidth(10.0f);

        if(mPercent > 0) {
            // The bar width is viewWidth × percent/100 × scale, so a 200 px view at 50 percent
            // gets 200 × 0.5 × 0.84 = 84 px; a percent of zero or below draws nothing.
            canvas.drawRect(0f, 0f, (viewWidth * (mPercent / 100f)) * scale, viewHeight, paintBG);
        }
    }
}
