/*
 * Converts the three dip limits to pixels once, in the constructor, for the screen density of the
 * given activity. After that, onFling checks each fling against those pixel limits and calls at
 * most one of the two Listener methods.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings into swipe events for a Listener: a fling counts as a swipe when it
 * travels far enough sideways, fast enough, without drifting too far up or down.
 */
public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    private static final float SWIPE_MAX_OFF_PATH_DIP = 250f;
    private static final float SWIPE_THRESHOLD_VELOCITY_DIP = 325f;
    private static final float SWIPE_MIN_DISTANCE_DIP = 130f;

    private final Listener listener;
    private final int minDistance;
    private final int maxOffPath;
    private final int thresholdVelocity;

    public GestureHandler(Activity activity, Listener listener) {
        this.listener = listener;
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. at density 1.5 a
        // velocity of 325 dip becomes 487.5 + 0.5 = 488 px.
        minDistance = (int) (SWIPE_MIN_DISTANCE_DIP * density + 0.5f);
        maxOffPath = (int) (SWIPE_MAX_OFF_PATH_DIP * density + 0.5f);
        thresholdVelocity = (int) (SWIPE_THRESHOLD_VELOCITY_DIP * density + 0.5f);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null || listener == null) {
            return false;
        }
        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();
        // Vertical drift is judged by distance, but speed only by horizontal velocity, and the
        // sign is ignored, so a fast fling in either direction passes.
        if (Math.abs(deltaY) > maxOffPath || Math.abs(velocityX) < thresholdVelocity) {
            return false;
        }
        // A negative deltaX means the finger moved left. At density 1, -150 < -130 is a
        // right-to-left swipe, while a move of exactly 130 px counts as neither.
        if (deltaX < -minDistance) {
            listener.onSwipeRightToLeft(e1, e2);
            return true;
        } else if (deltaX > minDistance) {
            listener.onSwipeLeftToRight(e1, e2);
            return true;
        }
        return false;
    }

    /**
     * Told about horizontal swipes.
     */
    public interface Listener {
        void onSwipeRightToLeft(MotionEvent e1, MotionEvent e2);

        void onSwipeLeftToRight(MotionEvent e1, MotionEvent e2);
    }
}
