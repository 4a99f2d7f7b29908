/*
 * Singleton that follows device rotation with an OrientationEventListener and requests a matching
 * fixed orientation on the current activity. Sensor degrees fall into four 90-degree sectors
 * centred on 0, 90, 180 and 270. Phones and tablets (large screen layout or bigger) map these
 * sectors to orientations differently. The stored orientation changes, and is requested, only when
 * the sector changes. startListening supplies the activity, and stop disables events and clears
 * it.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

public class OrientationHelper {

  /**
   * Starts as landscape, so isPortrait is false until the first rotation event changes it.
   */
  private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
  private OrientationEventListener orientationListener;
  private Activity activity;
  private static OrientationHelper instance = new OrientationHelper();

  public static OrientationHelper getInstance() {
    return instance;
  }

  public void startListening(Activity activity) {
    this.activity = activity;
    // The listener is built once with the application context; each event reads the activity
    // field, so later activities are the ones rotated.
    if (orientationListener == null) {
      createOrientationListener();
    }
    // A second startListening reuses the existing listener and only swaps the activity it rotates.
    orientationListener.enable();
  }

  public void stop() {
    if (orientationListener != null) {
      orientationListener.disable();
    }
    // Clearing the activity makes any event that is still delivered return early.
    activity = null;
  }

  private void createOrientationListener() {
    // 调整屏幕的旋转设置
    orientationListener = new OrientationEventListener(activity.getApplicationContext()) {

      @Override
      public void onOrientationChanged(int orientation) {
        if (activity == null) {
          return;
        }
        if (orientation == -1) {
          // 手机平放时，检测不到有效的角度
          return;
        }
        // 只检测是否有四个角度的改变
        int newOrientation;
        if (OrientationHelper.isTablet(activity)) {
          newOrientation = toTabletOrientation(orientation);
        } else {
          newOrientation = toPhoneOrientation(orientation);
        }
        // Small movements inside the same sector do not repeat setRequestedOrientation.
        if (newOrientation == OrientationHelper.this.orientation)
          return;
        OrientationHelper.this.orientation = newOrientation;
        activity.setRequestedOrientation(OrientationHelper.this.orientation);
      }
    };
  }


  public boolean isPortrait() {
    if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
      return true;
    } else {
      return false;
    }
  }


  public int getOrientation() {
    return orientation;
  }

  /**
   * Phone mapping: 0–45 and above 315 give portrait, 100 gives reverse landscape, 200 gives
   * reverse portrait, and 300 gives landscape.
   */
  private int toPhoneOrientation(int orientation) {
    int newOrientation;
    if (orientation >= 0 && orientation <= 45 || orientation > 315) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    } else if (orientation > 45 && orientation <= 135) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    } else if (orientation > 135 && orientation <= 225) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    } else if (orientation > 225 && orientation <= 315) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    } else {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    return newOrientation;

  }

  /**
   * Tablet mapping is a quarter turn from the phone mapping: 0–45 and above 315 give landscape,
   * 100 gives portrait, 200 gives reverse landscape, and 300 gives reverse portrait.
   */
  private int toTabletOrientation(int orientation) {
    int newOrientation;
    if (orientation >= 0 && orientation <= 45 || orientation > 315) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    } else if (orientation > 45 && orientation <= 135) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    } else if (orientation > 135 && orientation <= 225) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    } else if (orientation > 225 && orientation <= 315) {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    } else {
      newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    return newOrientation;
  }

  public static boolean isTablet(Context context) {
    // The mask isolates the size bits, so large and xlarge layouts count as tablets.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

}
