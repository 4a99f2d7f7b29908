/*
 * Touch events enter the chosen detector's onTouchEvent, and the results come out as drag, fling
 * and scale callbacks on one GestureListener. BaseGestureDetector turns single-pointer movement
 * into drag deltas once past the touch slop, and reports a fling on release.
 * MultiPointerGestureDetector follows one active pointer id, so coordinates track a single finger
 * and hand over to another finger when that one lifts. ScaleGestureImpl also passes every event to
 * the platform ScaleGestureDetector for pinch zoom. The listener field is set only by create, so
 * instances must be obtained through it.
 */
package com.welbefen.kit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Picks the gesture detector implementation that the device's SDK level
 * supports.
 */
public abstract class VersionedGestureDetector {

  static final String LOG_TAG = "VersionedGestureDetector";

  GestureListener listener;

  /**
   * Below ECLAIR only single-pointer tracking is used, below FROYO multi-pointer tracking is
   * added, and from FROYO on pinch scaling is included too.
   */
  public static VersionedGestureDetector create(Context context,
      GestureListener listener) {
    VersionedGestureDetector mImpl;
    final int sdkVersion = Build.VERSION.SDK_INT;
    if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
      mImpl = new BaseGestureDetector(context);
    } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
      mImpl = new MultiPointerGestureDetector(context);
    } else {
      mImpl = new ScaleGestureImpl(context);
    }
    mImpl.listener = listener;
    return mImpl;
  }

  public abstract boolean onTouchEvent(MotionEvent ev);

  public abstract boolean isInProgress();

  @TargetApi(Build.VERSION_CODES.FROYO)
  static class ScaleGestureImpl extends MultiPointerGestureDetector {
    private final ScaleGestureDetector scaleDetector;

    public ScaleGestureImpl(Context context) {
      super(context);
      // scaleListener is a field initializer, so it already holds its value when this line runs
      // after super().
      scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

      public boolean onScale(ScaleGestureDetector detector) {
        // The scale factor is relative to the previous scale event, not to the start of the pinch.
        listener.onScale(detector.getScaleFactor(), detector.getFocusX(),
            detector.getFocusY());
        return true;
      }

      public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
      }

      public void onScaleEnd(ScaleGestureDetector detector) {
        // No op
      }
    };

    @Override
    public boolean isInProgress() {
      return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      // The scale detector sees each event first, then drag and fling handling still runs in
      // super, so a pinch can also produce drag callbacks.
      scaleDetector.onTouchEvent(ev);

      return super.onTouchEvent(ev);
    }
  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  static class MultiPointerGestureDetector extends BaseGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Index of the active pointer within the current event; it is recomputed for every event
     * because indices shift as pointers come and go.
     */
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
      super(context);
    }

    @Override
    float getX(MotionEvent ev) {
      try {
        // If the index is invalid, for example -1 from findPointerIndex, the exception falls back
        // to the primary pointer's coordinate.
        return ev.getX(activePointerIndex);
      } catch (Exception e) {
        return ev.getX();
      }
    }

    @Override
    float getY(MotionEvent ev) {
      try {
        return ev.getY(activePointerIndex);
      } catch (Exception e) {
        return ev.getY();
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      final int action = ev.getAction();
      // The mask strips the pointer index bits, so multi-touch variants such as a second finger
      // lifting still match their base action.
      switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        activePointerId = ev.getPointerId(0);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        activePointerId = INVALID_POINTER_ID;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // For example, action 0x0106 is ACTION_POINTER_UP (6) with index bits 0x0100, and shifting
        // right by 8 gives pointer index 1.
        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
          // This was our active pointer going up. Choose a new
          // active pointer and adjust accordingly.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          activePointerId = ev.getPointerId(newPointerIndex);
          // Resetting the last position to the new finger keeps the next drag delta from jumping
          // by the distance between the fingers.
          lastX = ev.getX(newPointerIndex);
          lastY = ev.getY(newPointerIndex);
        }
        break;
      }
      // When no pointer is active, id 0 is looked up instead.
      activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId
          : 0);

      return super.onTouchEvent(ev);
    }
  }

  static class BaseGestureDetector extends VersionedGestureDetector {
    float lastX;
    float lastY;

    /**
     * Minimum distance in pixels, scaled by ViewConfiguration, that a move must cover before it
     * counts as a drag.
     */
    final float touchSlop;

    final float minFlingVelocity;
    private VelocityTracker velocityTracker;

    private boolean isDragging;

    public BaseGestureDetector(Context context) {
      final ViewConfiguration configuration = ViewConfiguration
          .get(context);
      minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
      touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean isInProgress() {
      return false;
    }

    float getX(MotionEvent ev) {
      return ev.getX();
    }

    float getY(MotionEvent ev) {
      return ev.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

      // The action is not masked here, so pointer-down and pointer-up actions fall through to the
      // default and are ignored.
      switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        lastX = getX(ev);
        lastY = getY(ev);
        isDragging = false;
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        final float x = getX(ev);
        final float y = getY(ev);
        final float dx = x - lastX;
        final float dy = y - lastY;
        if (!isDragging) {
          // Use Pythagoras to see if drag length is larger than
          // touch slop
          isDragging = FloatMath.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
        }
        if (isDragging) {
          // Deltas are measured from the last reported drag position, and once dragging starts it
          // lasts until the next ACTION_DOWN.
          listener.onDrag(dx, dy);
          lastX = x;
          lastY = y;

          if (null != velocityTracker) {
            // Only moves made while dragging feed the tracker, so fling velocity ignores the slop
            // phase.
            velocityTracker.addMovement(ev);
          }
        }
        break;
      }

      case MotionEvent.ACTION_CANCEL:
        // Recycle Velocity Tracker
        if (null != velocityTracker) {
          velocityTracker.recycle();
          velocityTracker = null;
        }

        break;

      case MotionEvent.ACTION_UP:
        if (isDragging && null != velocityTracker) {
          lastX = getX(ev);
          lastY = getY(ev);

          // Compute velocity in pixels per second
          velocityTracker.addMovement(ev);
          // A unit of 1000 makes the velocities pixels per second.
          velocityTracker.computeCurrentVelocity(1000);

          final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
              .getYVelocity();

          // If the velocity is greater than minVelocity, call
          // listener
          if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
            // The velocities are negated before reporting, and the start point is where the finger
            // lifted.
            listener.onFling(lastX, lastY, -vX, -vY);
          }
        }

        // Recycle Velocity Tracker
        if (null != velocityTracker) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        break;
      }

      // Always consumes the event, so later events in the gesture keep arriving.
      return true;
    }
  }

  public static interface GestureListener {
    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX,
        float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);
  }
}
