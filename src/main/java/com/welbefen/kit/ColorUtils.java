package com.welbefen.kit;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Colors given by web pages as hex text without "#": "AARRGGBB" (callers turn "RRGGBB" into
 * "FFRRGGBB" first). Malformed text throws NumberFormatException.
 */
public class ColorUtils {

    /**
     * "FF3399CC" gives the opaque color 0xFF3399CC.
     */
    public static int parseArgb(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * Moves each of red, green and blue by factor of the way towards black (darker) or towards
     * white; alpha is kept. Example: factor 0.4 darker turns 0xFF3399CC into 0xFF1E5B7A.
     */
    public static int adjustArgb(String hex, double factor, boolean darker) {
        int argb = parseArgb(hex);
        int alpha = Color.alpha(argb);
        int red = adjust(Color.red(argb), factor, darker);
        int green = adjust(Color.green(argb), factor, darker);
        int blue = adjust(Color.blue(argb), factor, darker);
        return Color.argb(alpha, red, green, blue);
    }

    private static int adjust(int channel, double factor, boolean darker) {
        if (darker) {
            return (int) (channel * (1 - factor));
        }
        return (int) (channel + (255 - channel) * factor);
    }

    /**
     * A background of the given color that turns 20% darker while pressed.
     */
    public static Drawable createPressedDrawable(String hex) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(adjustArgb(hex, 0.2, true)));
        drawable.addState(new int[]{}, new ColorDrawable(parseArgb(hex)));
        return drawable;
    }
}
