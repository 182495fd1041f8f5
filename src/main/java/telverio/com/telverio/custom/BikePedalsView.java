package telverio.com.telverio.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import telverio.com.telverio.R;

/**
 * Draws two cranks and pedals around the view center at the start and end angles, with an optional
 * arc between them. While enabled, the user can drag either pedal.
 */
public class BikePedalsView extends View {
	/**
	 * The delegate for this BikePedalsView
	 */
	public BikePedalsViewDelegate delegate = null;

	/**
	 * These defaults are replaced in the XML constructor, which reads 270 and 90 from attributes.
	 */
	private float mStartAngle = 0.0f;				//The start angle in degrees
	private float mEndAngle = 50.0f;				//The end angle in degrees
	private float mRadius = 0.7f;					//The radius scalar
	private Bitmap mStartCrank = null;				//The start crank bitmap
	private Bitmap mEndCrank = null;				//The end crank bitmap
	private Bitmap mStartPedal = null;				//The start pedal bitmap
	private Bitmap mEndPedal = null;				//The end pedal bitmap

	private RectF mStartPedalRect = null;
	private RectF mEndPedalRect = null;
	private RectF mCrankRect = null;

	private Paint mArcPaint = null;					//The arc paint

	/**
	 * Pedal and crank sizes are fractions of the view width and height.
	 */
	private float mPedalWidth = 0.15f;
	private float mPedalHeight = 0.17f;
	private float mCrankWidth = 0.1f;
	private float mCrankHeight = 0.45f;

	/**
	 * Arc radii are fractions of half the view width.
	 */
	private float mArcInnerRadius = 0.3f;
	private float mArcOuterRadius = 0.4f;

	private boolean mShowArc = true;				//Draw an arc between the two pedals

	//Touch controls
	private boolean mStartPedalSelected = false;	//The start pedal is selected
	private boolean mEndPedalSelected = false;		//The end pedal is selected
	private float mStartAngleCache = 0.0f;
	private float mEndAngleCache = 0.0f;
	//The touch ID
	private int mTouchID = -1;	//If it is not -1 the BikePedalsView is being touched

	/**
	 * Create a BikePedalsView from XML
	 * @param context The context of the BikePedalsView
	 * @param attrs The AttributeSet associated with the BikePedalsView
	 */
	public BikePedalsView(Context context, AttributeSet attrs){
		super(context, attrs);

		//The BikePedalsView theme
		final Resources.Theme theme = context.getTheme();
		//The BikePedalsView styled attributes set
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.BikePedalsView, 0, 0);
		try {
			//The start and end angles
			mStartAngle = a.getFloat(R.styleable.BikePedalsView_startAngle, 270.0f);
			mEndAngle = a.getFloat(R.styleable.BikePedalsView_endAngle, 90.0f);
			mRadius = a.getFloat(R.styleable.BikePedalsView_radius, 0.7f);
			mCrankWidth = a.getFloat(R.styleable.BikePedalsView_crankWidth, 0.1f);
			mCrankHeight = a.getFloat(R.styleable.BikePedalsView_crankHeight, 0.45f);
			mPedalWidth = a.getFloat(R.styleable.BikePedalsView_pedalWidth, 0.15f);
			mPedalHeight = a.getFloat(R.styleable.BikePedalsView_pedalHeight, 0.17f);
			mArcInnerRadius = a.getFloat(R.styleable.BikePedalsView_arcInnerRadius, 0.3f);
			mArcOuterRadius = a.getFloat(R.styleable.BikePedalsView_arcOuterRadius, 0.4f);
		} finally {
			//Recycle the styled attributes
			a.recycle();
		}

		//Initialize the view
		init();
	}

	public void setStartAngle(float startAngle){
		mStartAngle = startAngle;
		invalidate();
	}

	public float getStartAngle(){
		return mStartAngle;
	}

//----------------------------------------------------------------------------------------------------------------------------

	public void setEndAngle(float endAngle) {
		this.mEndAngle = endAngle;
		invalidate();
	}

	public float getEndAngle(){
		return mEndAngle;
	}

//----------------------------------------------------------------------------------------------------------------------------

	public void setRadius(float radius){
		// Clamped to [0, 1]. At 1 the pedal centers sit on the view edge.
		mRadius = Math.min(1.0f, Math.max(0.0f, radius));
		updateCrankRect();
		invalidate();
	}

	public float getRadius(){
		return mRadius;
	}

//----------------------------------------------------------------------------------------------------------------------------

	/**
	 * Initialize the view
	 */
	private void init(){
		mStartCrank = BitmapFactory.decodeResource(getResources(), R.drawable.bike_crank_green);
		mEndCrank = BitmapFactory.decodeResource(getResources(), R.drawable.bike_crank_red);
		mStartPedal = BitmapFactory.decodeResource(getResources(), R.drawable.bike_pedal_green);
		mEndPedal = BitmapFactory.decodeResource(getResources(), R.drawable.bike_pedal_red);

		mArcPaint = new Paint();
		mArcPaint.setColor(ContextCompat.getColor(getContext(), R.color.bike_pedals_arc));
		mArcPaint.setStyle(Paint.Style.FILL);

		//Redraw the view
		invalidate();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateCrankRect();
	}

	/**
	 * Crank pivots at the origin and extends toward negative y by mRadius * mCrankHeight * height.
	 * For example, 0.7 * 0.45 * 400 = 126px. onDraw rotates it to point at the pedal.
	 */
	void updateCrankRect() {
		float w = mCrankWidth * getWidth();

		mCrankRect = new RectF(-w * 0.5f, mRadius * -mCrankHeight * getHeight(), w * 0.5f, 0);
	}

	/**
	 * Called when a touch event is dispatched to this view.
	 * This allows listeners to get a chance to respond before the target view.
	 * @param event The motion event
	 * @return True if the event was handled and should not be sent forward
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){

		if(!isEnabled()){
			return false;
		}

		//The action index
		final int actionIndex = event.getActionIndex();
		//The action of the touch
		final int eventAction = event.getActionMasked();
		//The pointerID
		final int pointerID = event.getPointerId(actionIndex);

		//The x and y coordinates of the touch
		final float x = event.getX();
		final float y = event.getY();

		switch(eventAction){

			/*
				The user touched the screen
			*/
			case MotionEvent.ACTION_DOWN:
				// Only one pointer is tracked. Further fingers are ignored until it lifts.
				if(mTouchID == -1) {
					mTouchID = pointerID;

					//The touch area of the start pedal
					float startPedalWidth = mStartPedalRect.width();
					float startPedalHeight = mStartPedalRect.height();
					// Each hit area is centered on a pedal and spans 1.4 times its width and 3
					// times its height.
					float touchAreaWidthScalar = 0.7f;
					float touchAreaHeightScalar = 1.5f;
					RectF startPedalArea = new RectF(mStartPedalRect.centerX() - startPedalWidth * touchAreaWidthScalar,
							mStartPedalRect.centerY() - startPedalHeight * touchAreaHeightScalar,
							mStartPedalRect.centerX() + startPedalWidth * touchAreaWidthScalar,
							mStartPedalRect.centerY() + startPedalHeight * touchAreaHeightScalar);

					//The touch area of the end pedal, sized like the start pedal area
					RectF endPedalArea = new RectF(mEndPedalRect.centerX() - startPedalWidth * touchAreaWidthScalar,
							mEndPedalRect.centerY() - startPedalHeight * touchAreaHeightScalar,
							mEndPedalRect.centerX() + startPedalWidth * touchAreaWidthScalar,
							mEndPedalRect.centerY() + startPedalHeight * touchAreaHeightScalar);

					// The end pedal is tested first, so it wins where both hit areas overlap.
					if (endPedalArea.contains(x, y)) {
						mEndPedalSelected = true;
						// Angles are cached so that release can report which one actually changed.
						mStartAngleCache = mStartAngle;
						mEndAngleCache = mEndAngle;
					} else if (startPedalArea.contains(x, y)) {
						mStartPedalSelected = true;
						mStartAngleCache = mStartAngle;
						mEndAngleCache = mEndAngle;
					}
				}
				break;

			/*
				The user moved their finger on the screen
			*/
			case MotionEvent.ACTION_MOVE:

				if(mTouchID == pointerID) {
					if(mStartPedalSelected || mEndPedalSelected) {
						//The center x and y coordinates of the view
						final double centerX = getWidth() * 0.5f;
						final double centerY = getHeight() * 0.5f;

						//The delta x and y
						final double dx = x - centerX;
						// dy is flipped so that positive means above the center.
						final double dy = centerY - y;

						//The angle between the center of the view and the touched point
						double angle;

                    /* atan() from down to right is 0 to 90 degrees
                       atan() from up to right is 270 to 360 degrees
                       atan() from down to left is 90 to 180 degrees
                       atan() from up to left is 180 to 270 degrees
                    */
						if (dy < 0.0) {
							if (dx < 0.0) {
								angle = Math.atan(-dy / dx) + Math.PI;
							} else {
								angle = Math.atan(-dy / dx);
							}
						} else {
							if (dx < 0.0) {
								angle = Math.atan(-dy / dx) + Math.PI;
							} else {
								angle = Math.atan(-dy / dx) + Math.PI * 2.0;
							}
						}

						// Degrees run clockwise from 3 o'clock, the same frame onDraw uses. For
						// example, a touch straight below the center gives 90, and one straight
						// left gives 180.
						float angleDegrees = (float) (angle * 180.0 / Math.PI);

						if (mStartPedalSelected) {
							mStartAngle = angleDegrees;
							// Sent on every move with finished false. The delegate may change the
							// angles again.
							if(delegate != null) delegate.didAdjustAnglesOnBikePedalsView(this, true, false, false);
						} else {
							mEndAngle = angleDegrees;
							if(delegate != null) delegate.didAdjustAnglesOnBikePedalsView(this, false, true, false);
						}
						invalidate();
					}
				}

				break;

			/*
				The user released the screen
			*/
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:

			/*
				The touch event was cancelled
			*/
			case MotionEvent.ACTION_CANCEL:
				if(mTouchID == pointerID){
					mTouchID = -1;
					if(mStartPedalSelected || mEndPedalSelected) {
						// Reports only the angles that differ from the values cached at touch
						// down.
						if(delegate != null) delegate.didAdjustAnglesOnBikePedalsView(this, mStartAngle != mStartAngleCache, mEndAngle != mEndAngleCache, true);
						mStartPedalSelected = false;
						mEndPedalSelected = false;
					}
				}
				break;
		}

		// Returns true even when no pedal was hit, so the rest of the gesture still arrives here.
		return true;
    }

	/**
	 * Draw the view on screen
	 * @param canvas The canvas to use for drawing
	 */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		// Angles are in degrees clockwise from 3 o'clock, because canvas y points down.
		float startRadians = mStartAngle * (float)Math.PI / 180.0f;
		float endRadians = mEndAngle * (float)Math.PI / 180.0f;

		float pedalWidth = getWidth() * mPedalWidth;
		float pedalHeight = getHeight() * mPedalHeight;

		// Rebuilt every frame so the crank follows the current size and mRadius.
		updateCrankRect();

		//The RectF to draw the bitmaps
		RectF area;

		if(mShowArc){
			float arcOuterRadius = mArcOuterRadius * 0.5f * getWidth();
			float arcInnerRadius = mArcInnerRadius * 0.5f * getWidth();
			RectF outer = new RectF(-arcOuterRadius, -arcOuterRadius, arcOuterRadius, arcOuterRadius);
			RectF inner = new RectF(-arcInnerRadius, -arcInnerRadius, arcInnerRadius, arcInnerRadius);

			// Sweep always runs clockwise from start to end. For example, start 270 and end 90
			// give 180 through 0. Equal angles give 360.
			double end = mEndAngle > mStartAngle ? mEndAngle : mEndAngle + 360.0;
			float sweepAngle = (float) (end - mStartAngle);

			//The canvas
			canvas.save();
			canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);

			// Builds a ring sector: out along the start angle, along the outer arc, in at the end
			// angle, then back along the inner arc.
			Path path = new Path();
			path.moveTo((float) Math.cos(startRadians) * arcInnerRadius, (float) Math.sin(startRadians) * arcInnerRadius);
			path.lineTo((float) Math.cos(startRadians) * arcOuterRadius, (float) Math.sin(startRadians) * arcOuterRadius);
			path.arcTo(outer, mStartAngle, sweepAngle);
			path.lineTo((float) Math.cos(endRadians) * arcInnerRadius, (float) Math.sin(endRadians) * arcInnerRadius);
			path.arcTo(inner, mEndAngle, -sweepAngle);
			canvas.drawPath(path, mArcPaint);

			//Restore the canvas
			canvas.restore();
		}

		//Draw the start crank
		if(mStartCrank != null){
			//The canvas
			canvas.save();
			canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
			// The crank rect points toward negative y, so adding 90 lines it up with angle 0 on
			// the positive x axis.
			canvas.rotate(mStartAngle + 90.0f);
			// After the rotation this moves the crank 2 percent of the height outward along its
			// own axis.
			canvas.translate(0.0f, getHeight() * -0.02f);

			canvas.drawBitmap(mStartCrank, null, mCrankRect, null);

			//Restore the canvas
			canvas.restore();
		}
		//Draw the end crank
		if(mEndCrank != null){
			//The canvas
			canvas.save();
			canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
			canvas.rotate(mEndAngle + 90.0f);
			canvas.translate(0.0f, getHeight() * -0.02f);

			canvas.drawBitmap(mEndCrank, null, mCrankRect, null);

			//Restore the canvas
			canvas.restore();
		}

		//Draw the start pedal
		if(mStartPedal != null){

			// For example, height 400, mRadius 0.7 and angle 90 give (0.7 + 1) * 200 = 340. x and
			// y scale separately, so a non-square view puts the pedals on an ellipse.
			float startPedalY = ((float)Math.sin(startRadians) * mRadius + 1.0f) * getHeight() * 0.5f;
			float startPedalX = ((float)Math.cos(startRadians) * mRadius + 1.0f) * getWidth() * 0.5f;

			area = new RectF(startPedalX - pedalWidth * 0.5f, startPedalY - pedalHeight * 0.5f, startPedalX + pedalWidth * 0.5f, startPedalY + pedalHeight * 0.5f);
			// Kept for hit testing in onTouchEvent.
			mStartPedalRect = area;
			canvas.drawBitmap(mStartPedal, null, area, null);
		}
		//Draw the end pedal
		if(mEndPedal != null){

			float endPedalY = ((float)Math.sin(endRadians) * mRadius + 1.0f) * getHeight() * 0.5f;
			float endPedalX = ((float)Math.cos(endRadians) * mRadius + 1.0f) * getWidth() * 0.5f;

			area = new RectF(endPedalX - pedalWidth * 0.5f, endPedalY - pedalHeight * 0.5f, endPedalX + pedalWidth * 0.5f, endPedalY + pedalHeight * 0.5f);
			mEndPedalRect = area;
			canvas.drawBitmap(mEndPedal, null, area, null);
		}

	}

//----------------------------------------------------------------------------------------------------------------------------

	public interface BikePedalsViewDelegate {
		/**
		 * Handle the user adjusting the pedal angles
		 * @param pedalsView The BikePedalsView that was adjusted
		 * @param startAnglesChanged If the user changed the start pedal angle
		 * @param endAnglesChanged   If the user changed the end pedal angle
		 * @param finished           If the user was finished adjusting the pedal
		 */
		void didAdjustAnglesOnBikePedalsView(final BikePedalsView pedalsView,
											 final boolean startAnglesChanged,
											 final boolean endAnglesChanged,
											 final boolean finished);
	}
}
