/*
 * Reads the screen size and density from the context's resource display metrics, and turns dip
 * lengths into whole pixels using that density.
 */
package com.welbefen.kit;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density helpers.
 */
public class DisplayUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the cast rounds a non-negative result to the nearest pixel: 3 dip at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dip * getDisplayMetrics(context).density + 0.5f);
    }

    /**
     * Gives the same result as dip2px under a second name.
     */
    public static int dipToPx(Context context, float dip) {
        return dip2px(context, dip);
    }

    public static boolean isTablet(Context context) {
        return OrientationHelper.isTablet(context);
    }
}
