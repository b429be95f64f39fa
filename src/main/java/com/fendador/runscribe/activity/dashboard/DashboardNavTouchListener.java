package com.fendador.runscribe.activity.dashboard;

import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles left/right swipe events on the dashboard.
 *
 * Sends gesture events to observer objects based on what it sees.
 */
public class DashboardNavTouchListener implements View.OnTouchListener {


    private static final Logger LOG =
            LoggerFactory.getLogger(DashboardNavTouchListener.class);

    /**
     * The angle at the bottom or top of our triangle of movement.
     */
    private static final int MIN_DEGREES = 75;

    /**
     * Minimum horizontal movement required to fire a swipe event.
     */
    private static final int SWIPE_NAV_THRESHOLD = 270;

    /**
     * Stands in for a null listener so callbacks can be made without null checks.
     */
    private static final NavListener NULL_NAV_LISTENER = new NavListener() {
        @Override
        public void onStartSwipe() {
        }

        @Override
        public void onHorizontalDrag(float distance) {
        }

        @Override
        public void onSwipeComplete(Integer swipeDirection) {
        }
    };

    private final NavListener mNavListener;

    private float mDownX;
    private float mDownY;

    /**
     * Indicates whether the user is in the middle of a swipe left/right
     * gesture.
     */
    private boolean mIsSwiping;

    private final int mScaledTouchSlop;

    public interface NavListener {
        /**
         * Called when the user may start some kind of swipe gesture.
         */
        void onStartSwipe();

        /**
         * Called when the user continues a horizontal drag.
         * @param x delta in X position.
         */
        void onHorizontalDrag(float x);

        /**
         * Called when user releases touch and completes a navigation
         * gesture or not.
         * @param swipeDirection 0 for forwards, 1 for backwards, or nothing
         *                       if a gesture is not complete.
         */
        void onSwipeComplete(Integer swipeDirection);
    }

    public DashboardNavTouchListener(NavListener navListener,
                                     int scaledTouchSlop) {
        mNavListener = (navListener == null) ? NULL_NAV_LISTENER : navListener;
        mScaledTouchSlop = scaledTouchSlop;
    }

    /**
     * Returns atan(|dx| / |dy|) in degrees. For example, dx 40 and dy 10 give about 76°
     * (horizontal), while dx 30 and dy 10 give about 72°. dy = 0 gives 90°, and no movement gives
     * NaN, which fails the > MIN_DEGREES test.
     */
    private double getDegrees(float x, float y, MotionEvent e2) {
        float dx = Math.abs(Math.abs(x - e2.getX()) / Math.abs(y -
                e2.getY()));
        return Math.toDegrees(Math.atan(dx));
    }

    /**
     * Takes the larger of the two axis distances, each truncated to whole pixels.
     */
    private int getDistance(float x, float y, MotionEvent e2) {
        int dx = Math.abs((int) (x - e2.getX()));
        int dy = Math.abs((int) (y - e2.getY()));
        return Math.max(dx, dy);
    }

    /**
     * Positive dx means the finger moved left and maps to 0 (forward); negative maps to 1
     * (backward). A movement of exactly 270 px or less returns null. The threshold is in raw
     * pixels, not density-scaled.
     */
    private Integer getSwipeDirection(float dx) {
        if (Math.abs(dx) > SWIPE_NAV_THRESHOLD) {
            int direction;
            // 0 for forwards, 1 for backwards.
            if (dx > 0) {
                direction = 0;
            } else {
                direction = 1;
            }
            return direction;
        } else {
            return null;
        }
    }

    private boolean handleMoveGesture(View view, MotionEvent e) {
        // Keep the parent from intercepting while we look at the gesture.
        view.getParent().requestDisallowInterceptTouchEvent(true);

        // Are we past the minimum distance for a regular swipe?
        int distance = getDistance(mDownX, mDownY, e);

        // While not swiping, every move past the slop re-tests the angle, so a gesture first
        // judged vertical can still turn horizontal later.
        if (!mIsSwiping && distance >= mScaledTouchSlop) {
            double degrees = getDegrees(mDownX, mDownY, e);
            LOG.info("Degrees is {}", degrees);
            if (degrees > MIN_DEGREES) {
                LOG.info("Looks like horizontal to me.  Disabling swipe to " +
                        "refresh.");
                mIsSwiping = true;
            } else {
                LOG.info("User is swiping more vertically. " +
                        "Ignoring swipe gestures right now.");
                resetTouchStatus(view);
                return false;
            }
        }

        if (mIsSwiping) {
            // Swipe the view around a bit.
            float dx = e.getX() - mDownX;
            // The sign here is opposite to handleStopGesture: positive means the finger moved
            // right.
            mNavListener.onHorizontalDrag(dx);
        }

        return true;
    }

    /**
     * Returning true on every down, taps included, is what delivers the later move and up events.
     */
    private boolean handleStartGesture(View view, MotionEvent e) {
        mDownX = e.getX();
        mDownY = e.getY();

        mNavListener.onStartSwipe();

        return true;
    }

    private boolean handleStopGesture(View view, MotionEvent e) {
        LOG.info("You're done swiping I guess.");

        // The sign is down minus up, the inverse of the drag delta.
        float dx = mDownX - e.getX();

        // Give the takers the integer status.
        // 0 for forward
        // 1 for backward
        Integer swipeDirection = null;
        if (mIsSwiping) {
            swipeDirection = getSwipeDirection(dx);
        }
        // Always called, with null unless a horizontal swipe passed the threshold.
        mNavListener.onSwipeComplete(swipeDirection);

        // Reset the touch status.
        resetTouchStatus(view);

        return false;
    }

    private void resetTouchStatus(View view) {
        mIsSwiping = false;
        view.getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        // Masking drops the pointer index, so secondary-pointer actions fall to the last branch
        // and are not consumed.
        int actionFlag = e.getAction() & MotionEvent.ACTION_MASK;
        if (actionFlag == MotionEvent.ACTION_DOWN) {
            return handleStartGesture(view, e);
        } else if (actionFlag == MotionEvent.ACTION_MOVE) {
            return handleMoveGesture(view, e);
        } else if (actionFlag == MotionEvent.ACTION_UP ||
                actionFlag == MotionEvent.ACTION_CANCEL) {
            return handleStopGesture(view, e);
        } else {
            return false;
        }
    }
}
