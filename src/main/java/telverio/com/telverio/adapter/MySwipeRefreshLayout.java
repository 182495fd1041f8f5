/*
 * Decides per gesture whether the refresh layout may take over touches: ACTION_DOWN records the
 * start x and clears the flag, and every later ACTION_MOVE checks how far the finger has moved
 * sideways.
 */
package telverio.com.telverio.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh around the chart pager. SwipeRefreshLayout ignores the pager's request not to
 * intercept (the pager does no nested scrolling), so a page swipe that drifts down would turn
 * into a refresh. A gesture that moves sideways past the touch slop first is left to the pager.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Distance in pixels a finger may move before it counts as a drag, scaled for screen density.
     */
    private final int touchSlop;
    private float startX;
    /**
     * Stays set for the rest of the gesture, so a swipe that later turns mostly downward still
     * belongs to the pager.
     */
    private boolean horizontalDrag;

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is measured; e.g. with a slop of 16 px, a move 20 px
                // sideways and 40 px down already counts as horizontal.
                if (horizontalDrag || Math.abs(event.getX() - startX) > touchSlop) {
                    horizontalDrag = true;
                    // super is skipped, so the layout's own drag tracking never starts for this
                    // gesture.
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
