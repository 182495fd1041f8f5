package telverio.com.telverio.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import telverio.com.telverio.R;

/**
 * Keeps angles internally in the pedal view's frame ("unshifted") and exposes them rotated by
 * shift. Angles snap to 5 degree steps, and the clockwise span from start to end stays between
 * minimumStim and maximumStim.
 */
public class BikeSettingsView extends ConstraintLayout implements BikePedalsView.BikePedalsViewDelegate, View.OnClickListener{

	/**
	 * Public angle = unshifted + shift, wrapped to [0, 360). For example, a pedal at 3 o'clock (0)
	 * reports 90.
	 */
	float shift = 90f;					//The angle shift

	/**
	 * The delegate for this BikeSettingsView
	 */
	public BikeSettingsViewDelegate delegate = null;


	private BikePedalsView mBikePedalsView = null;
	private ImageButton mStartAngleIncrementButton = null;
	private ImageButton mStartAngleDecrementButton = null;
	private ImageButton mEndAngleIncrementButton = null;
	private ImageButton mEndAngleDecrementButton = null;

	private TextView mStartAngleTextView = null;
	private TextView mEndAngleTextView = null;

	private float mUnshiftedStartAngle = 0.0f;
	/**
	 * Defaults report as 90 and 270.
	 */
	private float mUnshiftedEndAngle = 180.0f;

	private float mMinStart = 180.0f;			//The min start angle
	private float mMaxStart = 0.0f;				//The max start angle
	private float mMinEnd = 0.0f;				//The min end angle
	private float mMaxEnd = 180.0f;				//The max end angle

    /**
     * Allowed clockwise span from start to end, in degrees.
     */
    private float minimumStim = 50.0f;
    private float maximumStim = 310.0f;

	/**
	 * Create a BikeSettingsView from XML
	 * @param context The context of the BikeSettingsView
	 * @param attrs The AttributeSet associated with the BikeSettingsView
	 */
	public BikeSettingsView(Context context, AttributeSet attrs){
		super(context, attrs);

	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();

		// The layout must contain children with all these IDs. The pedals view reports drags back
		// through this delegate.
		mBikePedalsView = findViewById(R.id.bike_pedals_view);
		mBikePedalsView.delegate = this;

		mStartAngleTextView = findViewById(R.id.start_angle_text_view);
		mEndAngleTextView = findViewById(R.id.end_angle_text_view);

		mStartAngleIncrementButton = findViewById(R.id.start_angle_increment_button);
		mStartAngleDecrementButton = findViewById(R.id.start_angle_decrement_button);
		mEndAngleIncrementButton = findViewById(R.id.end_angle_increment_button);
		mEndAngleDecrementButton = findViewById(R.id.end_angle_decrement_button);

		ImageView xButton = findViewById(R.id.x_button);

		mStartAngleIncrementButton.setOnClickListener(this);
		mStartAngleDecrementButton.setOnClickListener(this);
		mEndAngleIncrementButton.setOnClickListener(this);
		mEndAngleDecrementButton.setOnClickListener(this);
		xButton.setOnClickListener(this);

		mStartAngleTextView.setText(String.format("%.0f°", getStartAngle()));
		mEndAngleTextView.setText(String.format("%.0f°", getEndAngle()));

		// Pedals start disabled, so BikePedalsView ignores touches until enabled.
		setPedalsViewEnabled(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	/**
	 * @return If the bikePedalsView is enabled
	 */
	public boolean isPedalsViewEnabled(){
		return mBikePedalsView.isEnabled();
	}

	/**
	 * Set if the bikePedalsView is enabled
	 * @param bikePedalsViewEnabled If the bikePedalsViewEnabled
	 */
	public void setPedalsViewEnabled(boolean bikePedalsViewEnabled){
		mBikePedalsView.setEnabled(bikePedalsViewEnabled);
	}

//----------------------------------------------------------------------------------------------------------------------------

	/**
	 * @return The min start angle
	 */
	public float getMinStartAngle(){
		return mMinStart + shift;
	}

	/**
	 * Set the min start angle
	 * @param minStart The min start angle in degrees
	 */
	public void setMinStartAngle(float minStart){
		// Re-applying the current start angle re-snaps it and re-checks the span.
		mMinStart = minStart - shift;
		//Update the unshifted start angle
		setUnshiftedStartAngle(mUnshiftedStartAngle);
	}

	/**
	 * @return the max start angle
	 */
	public float getMaxStartAngle(){
		return mMaxStart + shift;
	}

	/**
	 * Set the max start angle
	 * @param maxStart The max start angle in degrees
	 */
	public void setMaxStartAngle(float maxStart){
		mMaxStart = maxStart - shift;
		//Update the unshifted start angle
		setUnshiftedStartAngle(mUnshiftedStartAngle);
	}

//----------------------------------------------------------------------------------------------------------------------------

	/**
	 * @return the min end angle in degrees
	 */
	public float getMinEndAngle(){
		return mMinEnd + shift;
	}

	/**
	 * @param minEnd the min end angle in degrees
	 */
	public void setMinEndAngle(float minEnd){
		mMinEnd = minEnd - shift;
		//Update the unshifted end angle
		setUnshiftedEndAngle(mUnshiftedEndAngle);
	}

	public float getMaxEndAngle(){
		return mMaxEnd + shift;
	}

	public void setMaxEndAngle(float maxEnd){
		mMaxEnd = maxEnd - shift;
		//Update the unshifted end angle
		setUnshiftedEndAngle(mUnshiftedEndAngle);
	}

//----------------------------------------------------------------------------------------------------------------------------

	/**
	 *
	 * @return The shifted start angle
	 */
	public float getStartAngle(){
		return standardizeAngle(mUnshiftedStartAngle + shift);
	}

	/**
	 *
	 * @param startAngle The start angle of the motion
	 */
	public void setStartAngle(float startAngle){
		//Set the unshifted start angle
		setUnshiftedStartAngle(startAngle - shift);
	}

	/**
	 *
	 * @return The shifted end angle
	 */
	public float getEndAngle(){
		return standardizeAngle(mUnshiftedEndAngle + shift);
	}

	/**
	 *
	 * @param endAngle The end angle to set
	 * */
	public void setEndAngle(float endAngle){
		//Set the unshifted end angle
		setUnshiftedEndAngle(endAngle - shift);
	}

//----------------------------------------------------------------------------------------------------------------------------

	/**
	 * Set the unshifted start angle
	 * @param startAngle the unshiftedStartAngle
	 */
	private void setUnshiftedStartAngle(float startAngle){
		// Snaps down to a multiple of 5. For example, 93.7 becomes 90 and -3 becomes -5, which is
		// stored as 355.
		startAngle = standardizeAngle((float) Math.floor(startAngle * 0.2) * 5.0f);
		mUnshiftedStartAngle = startAngle;

		// Clockwise span from start to end, wrapped to [0, 360).
		float startEndDiff = mUnshiftedEndAngle - startAngle;
		if(startEndDiff < 0) startEndDiff += 360.0f;

		// The end is pushed to exactly start ± the limit. Start is a multiple of 5, so the end
		// setter finds the span in range and does not call back here. For example, start 100 and
		// end 120 move the end to 150.
		if(startEndDiff < minimumStim){
			setUnshiftedEndAngle(standardizeAngle(startAngle + minimumStim));
		} else if(startEndDiff > maximumStim) {
			setUnshiftedEndAngle(standardizeAngle(startAngle + maximumStim));
		}

		// The pedals view gets unshifted angles, while the text shows shifted ones.
		mBikePedalsView.setStartAngle(mUnshiftedStartAngle);
		mStartAngleTextView.setText(String.format("%.0f°", getStartAngle()));
	}

	/**
	 * Set the unshifted end angle
	 * @param endAngle the unshiftedEndAngle
	 */
	private void setUnshiftedEndAngle(float endAngle){
		// Same 5 degree snap as the start angle.
		endAngle = standardizeAngle((float) Math.floor(endAngle * 0.2) * 5.0f);
		mUnshiftedEndAngle = endAngle;

		float endStartDiff = endAngle - mUnshiftedStartAngle;
		if(endStartDiff < 0) endStartDiff += 360.0f;

		if(endStartDiff < minimumStim){
			// Mirror of the start setter: here the start angle follows the end angle.
			setUnshiftedStartAngle(standardizeAngle(endAngle - minimumStim));
		} else if(endStartDiff > maximumStim) {
			setUnshiftedStartAngle(standardizeAngle(endAngle - maximumStim));
		}

		mBikePedalsView.setEndAngle(mUnshiftedEndAngle);
		mEndAngleTextView.setText(String.format("%.0f°", getEndAngle()));
	}

//----------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);

		if(enabled) {
			setAlpha(1.0f);
		} else {
			setAlpha(0.6f);
		}
	}

	/**
	 * Called before a touch event reaches the children of this view.
	 * If this method returns true the children are not notified via their onTouchEvent() methods.
	 * If the view is disabled no children will get any onTouchEvent() calls.
	 * @param ev The MotionEvent that might be intercepted
	 * @return If this ViewGroup wants to intercept the touch event and receive onTouchEvent() calls
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){

		//If this view is disabled, all touches should be captured
		return !isEnabled();
	}

	/**
	 * One of the angle buttons or the x button was pressed
	 * @param v The clicked View
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.start_angle_decrement_button:
				// One press moves 5 degrees, the same as the snap step. The other angle may follow
				// to keep the span.
				setUnshiftedStartAngle(mUnshiftedStartAngle - 5.0f);
				//Notify the delegate that the angle was changed
				if(delegate != null) delegate.bikeSettingsViewDidUpdateAngles(this, true, false);
				break;

			case R.id.start_angle_increment_button:
				setUnshiftedStartAngle(mUnshiftedStartAngle + 5.0f);
				if(delegate != null) delegate.bikeSettingsViewDidUpdateAngles(this, true, false);
				break;

			case R.id.end_angle_decrement_button:
				setUnshiftedEndAngle(mUnshiftedEndAngle - 5.0f);
				//Notify the delegate that the angle was changed
				if(delegate != null) delegate.bikeSettingsViewDidUpdateAngles(this, false, true);
				break;

			case R.id.end_angle_increment_button:
				setUnshiftedEndAngle(mUnshiftedEndAngle + 5.0f);
				if(delegate != null) delegate.bikeSettingsViewDidUpdateAngles(this, false, true);
				break;

			case R.id.x_button:
				//Notify the delegate that the x button was pressed
				if(delegate != null) delegate.bikeSettingsViewXButtonPressed(this);
				break;

		}
	}

//----------------------------------------------------------------------------------------------------------------------------


	/**
	 * Handle the user adjusting the pedal angles
	 * @param pedalsView       The BikePedalsView that was adjusted
	 * @param startAnglesChanged If the user changed the start pedal angle
	 * @param endAnglesChanged   If the user changed the end pedal angle
	 * @param finished If the user was finished adjusting the pedal
	 */
	@Override
	public void didAdjustAnglesOnBikePedalsView(final BikePedalsView pedalsView, final boolean startAnglesChanged, final boolean endAnglesChanged, final boolean finished) {
		//Set the unshifted angles
		setUnshiftedStartAngle(pedalsView.getStartAngle());
		// Start is applied first. The end setter may then move the start again, and the snapped
		// values are pushed back into the pedals view.
		setUnshiftedEndAngle(pedalsView.getEndAngle());
		//If the user adjusted the pedals and finished
		if((startAnglesChanged || endAnglesChanged) && finished) {
			//Notify the delegate that they changed the angles
			if(delegate != null) delegate.bikeSettingsViewDidUpdateAngles(this, startAnglesChanged, endAnglesChanged);
		}
	}

	/**
	 * Standardize the angle for displaying as an output
	 * @param angleDegrees The angle in degrees
	 * @return The angle converted to degrees [0, 360)
	 */
	static float standardizeAngle(float angleDegrees){
		float o_angle = angleDegrees;
		//Bounds the angle to 0 - 359.999999
		o_angle %= 360.0f;

		// Java % keeps the sign of the dividend, so for example -30 % 360 is -30, and adding 360
		// gives 330.
		if(o_angle < 0.0f) o_angle += 360.0f;

		return o_angle;
	}

//----------------------------------------------------------------------------------------------------------------------------

	/*
	       Interface
	   ---------------------
	*/

	public interface BikeSettingsViewDelegate {
		/**
		 * The bikeSettingsView updated the start and/or end angles
		 * @param bikeSettingsView The BikeSettingsView that was updated
		 * @param startAngleUpdated If the start angle was updated
		 * @param endAngleUpdated If the end angle was updated
		 */
		void bikeSettingsViewDidUpdateAngles(final BikeSettingsView bikeSettingsView, final boolean startAngleUpdated, final boolean endAngleUpdated);

		/**
		 * The BikeSettingsView's xButton was pressed
		 * @param bikeSettingsView The BikeSettingsView that was updated
		 */
		void bikeSettingsViewXButtonPressed(final BikeSettingsView bikeSettingsView);
	}
}
