/*
 * Base fragment for screens that show device faults and handle touches on an EPG image. It
 * subscribes to EventBus only between onResume and onPause, and on pause it also drops every
 * pending runnable of its own Handler. handleMessageEvent moves fault events onto the UI thread,
 * where HandleFaultStatus turns the fault code into a dialog message. isEpgTouched maps a touch on
 * an ImageView back to a bitmap pixel and tests its opacity, while GestureListener records single
 * and double taps in flags that subclasses can read.
 */
package telverio.com.telverio.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import telverio.com.telverio.R;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.utill.AlertDialogTelverio;
import telverio.com.telverio.utill.AppUtil;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment {
    private String TAG = "BaseFragment";
    /**
     * Mirrors the last value passed to setUserVisibleHint.
     */
    protected boolean mIsVisible = false;
    /**
     * GestureListener sets these two flags to true; nothing in this class resets them.
     */
    protected boolean mDoubleTapped = false;
    protected boolean mSingleTapped = false;

    /**
     * The no-argument Handler binds to the looper of the constructing thread; scheduleRunnable and
     * cancelRunnable only accept calls from the main thread.
     */
    private Handler mDefaultHandler = new Handler();

    protected GestureDetector gestureDetector;
    protected Context mContext;

    public BaseFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events reach only resumed fragments and a second
        // register on the same object never happens, which EventBus rejects.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        // A null token removes every callback and message, so runnables queued through
        // scheduleRunnable never run after pause.
        mDefaultHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Only "MSG_FAULT_STATUS" is acted on; other IDs fall through the switch. The null check comes
     * first because switching on a null String throws. Any exception, such as getActivity
     * returning null after detach, is logged and dropped.
     */
    public void handleMessageEvent(final MessageEvent event) {
        try {
            if (event.eventID == null) {
                return;
            }

            switch (event.eventID) {

                case "MSG_FAULT_STATUS":
                    // The event may be delivered off the UI thread, and the dialog must be shown
                    // on it; runOnUiThread runs at once if already there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HandleFaultStatus(event.faultID);
                        }
                    });

                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception : " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Base handler methods
    public void scheduleRunnable(Runnable runnable, long delay) {
        // Throws rather than posting, so a caller on another thread learns at once instead of
        // racing the Handler.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Can only use BaseFragment handler on Main Thread.");
        }
        mDefaultHandler.postDelayed(runnable, delay);
    }

    public void cancelRunnable(Runnable runnable) {

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Can only use BaseFragment handler on Main Thread.");
        }

        mDefaultHandler.removeCallbacks(runnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
    }

    /**
     * Returns true when the touched point lies on a bitmap pixel with alpha above 5 of 255. The
     * view must be an ImageView whose drawable is a BitmapDrawable or absent; any other type
     * throws ClassCastException, which is caught, so the result is false.
     */
    protected boolean isEpgTouched(View view, MotionEvent event) {

        boolean epgTouched = false;

        try {
            float x = event.getX(), y = event.getY();

            AppUtil.getInstance().convertPixelsToDp(y, mContext);
            AppUtil.getInstance().convertPixelsToDp(x, mContext);

            float[] point = new float[]{x, y};

            // Inverting the image matrix undoes the scale and offset of the ImageView's scaleType:
            // with the image drawn at 2x and no offset, a touch at (100, 40) maps to pixel (50,
            // 20).
            Matrix inverse = new Matrix();
            ((ImageView) view).getImageMatrix().invert(inverse);
            inverse.mapPoints(point);

            int sourceX = (int) point[0];
            int sourceY = (int) point[1];

            Bitmap bitmap;

            // Check if our EPG source is either bitmap or drawable
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ((ImageView) view).getDrawable();
            // Without a drawable, the view's rendered drawing cache stands in for the bitmap, so
            // the background can decide the hit.
            if (bitmapDrawable == null) {
                // No drawable: fall back to the view's drawing cache
                ((ImageView) view).buildDrawingCache();
                bitmap = ((ImageView) view).getDrawingCache();
                ((ImageView) view).buildDrawingCache(false);
                if (bitmap == null) {
                    return false;
                }
            } else {
                // Get bitmap from source drawable:
                bitmap = bitmapDrawable.getBitmap();
            }

            if (bitmap == null) {
                return false;
            }

            // Get transparency level of touched point:
            if (sourceX < 0) {
                sourceX = 0;
            } else if (sourceX > bitmap.getWidth() - 1) {
                sourceX = bitmap.getWidth() - 1;
            }

            if (sourceY < 0) {
                sourceY = 0;
            } else if (sourceY > bitmap.getHeight() - 1) {
                sourceY = bitmap.getHeight() - 1;
            }

            // Extracts the alpha byte. The right shift is arithmetic, so 0x80FFFFFF >> 24 gives
            // 0xFFFFFF80, and the final mask leaves 0x80, that is 128.
            int transparencyLevel = ((bitmap.getPixel(sourceX, sourceY) & 0xFF000000) >> 24) & 0x000000FF;
            if (transparencyLevel > 5) // when touched area is non-transparent
            {
                epgTouched = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception : " + e.getMessage());
        }

        return epgTouched;
    }

    /**
     * onDown returns true because GestureDetector drops the rest of a gesture when it returns
     * false, which would stop tap callbacks; each callback only sets its flag.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            mSingleTapped = true;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            float x = e.getX();
            float y = e.getY();
            mDoubleTapped = true;
            return true;

        }
    }

    /**
     * Builds a message from string resources followed by the code, shown as an error dialog. Codes
     * 16, 19, 21, 23, 101, 120, 1001 and 1002 switch it to a warning. For example, 3 gives
     * under_stimulation + "3. " + hard_reset_msg as an error. Unlisted codes leave the message
     * empty, so no dialog appears.
     */
    protected void HandleFaultStatus(int faultID) {
        try {
            String faultMessage = "";
            AlertDialogTelverio.dialog_type errorTitle = AlertDialogTelverio.dialog_type.error;

            if (faultID == 1 || faultID == 2) {
                faultMessage = getString(R.string.over_stimulation) + faultID + ". " + getString(R.string.hard_reset_msg);
            } else if (faultID == 3 || faultID == 4) {
                faultMessage = getString(R.string.under_stimulation) + faultID + ". " + getString(R.string.hard_reset_msg);
            } else if (faultID == 5) {
                faultMessage = getString(R.string.stimulation_fault) + faultID + ". " + getString(R.string.hard_reset_msg);
            } else if (faultID == 6) {
                faultMessage = getString(R.string.stimulation_fault) + faultID + ". " + getString(R.string.foot_sensor_fault_details);
            } else if (faultID == 7 || faultID == 8 || faultID == 9) {
                faultMessage = getString(R.string.error_code) + faultID + ".";
            } else if (faultID == 10) {
                faultMessage = getString(R.string.parameter_corrupted) + faultID + ". " + getString(R.string.hard_reset_msg);
            } else if (faultID == 11 || faultID == 22) {
                // Codes 11 and 22 put ". " between the title and the code, unlike the other
                // branches.
                faultMessage = getString(R.string.incorrect_cuff) + ". " + faultID + ". " + getString(R.string.incorrect_cuff_details);
            } else if (faultID == 23) {
                faultMessage = getString(R.string.error_code) + faultID + ". " + getString(R.string.general_pair_fault);
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 12) {
                // Code 12 leaves the numeric code out of the message.
                faultMessage = getString(R.string.shorted_electrode) + ". " + getString(R.string.shorted_electrode_details);
            } else if (faultID == 13) {
                faultMessage = getString(R.string.bad_electrode) + faultID + ". " + getString(R.string.shorted_electrode_details);
            } else if (faultID == 14) {
                faultMessage = getString(R.string.open_electrode) + faultID + ". " + getString(R.string.open_electrode_details);
            } else if (faultID == 15) {
                faultMessage = getString(R.string.epg_battery_empty) + faultID + ". " + getString(R.string.epg_battery_empty_details);
            } else if (faultID == 16) {
                faultMessage = getString(R.string.error_code) + faultID + ".";
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 19) {
                faultMessage = getString(R.string.epg_battery_low) + faultID + ". " + getString(R.string.epg_battery_empty_details);
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 20) {
                faultMessage = getString(R.string.epg_charging) + faultID + ". " + getString(R.string.epg_charging_details);
            } else if (faultID == 17) {
                faultMessage = getString(R.string.epg_battery_temp_fault) + faultID + ". " + getString(R.string.epg_battery_temp_fault_details);
            } else if (faultID == 18) {
                faultMessage = getString(R.string.epg_charging_fault) + faultID + ". " + getString(R.string.epg_charging_fault_details);
            } else if (faultID == 21) {
                faultMessage = getString(R.string.error_code) + faultID + ".";
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 101) {
                faultMessage = getString(R.string.foot_sensor_battery_low) + faultID + ". " + getString(R.string.foot_sensor_battery_low_details);
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 120) {
                faultMessage = getString(R.string.error_code) + faultID + ".";
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 121 || faultID == 122) {
                faultMessage = getString(R.string.error_code) + faultID + ".";
            } else if (faultID == 102) {
                faultMessage = getString(R.string.pairing_fault_foot_sensor) + faultID + ". " + getString(R.string.pairing_fault_foot_sensor_details);
            } else if (faultID == 1001) {
                faultMessage = getString(R.string.daily_log_stim_active) + faultID + ".";
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 1002) {
                // Code 1002 shows only the repair text, without a code.
                faultMessage = getString(R.string.repair_needed);
                errorTitle = AlertDialogTelverio.dialog_type.warning;
            } else if (faultID == 1003) {
                faultMessage = getString(R.string.fw_not_compatible) + " " + getString(R.string.error_code) + faultID + ".";
            }

            // Skips the dialog for codes that matched no branch.
            if (!faultMessage.isEmpty())
                AppUtil.getInstance().alertDialog(faultMessage, getActivity(), errorTitle);
        } catch (Exception e) {
            Log.d(TAG, "Exception : " + e.getMessage());
        }
    }
}
