package com.welbefen.kit;

import android.app.Activity;

/**
 * Tells ForegroundDetector whether the screen that came to the front, while the host's gesture
 * lock is not running, may show the kit's pending popup: only with a logged-in account and a
 * screen that is not closing.
 */
public class GestureLockChecker {

    public static boolean shouldLock(Activity activity) {
        return activity != null && !activity.isFinishing() && CacheManager.getInstance().getUserAccount() != null;
    }
}
