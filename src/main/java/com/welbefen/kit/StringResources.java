/*
 * Looks up string resources by name at run time through getIdentifier in the app's own package. It
 * returns the text, or reads it as a boolean, with a fallback when no resource of that name
 * exists.
 */
package com.welbefen.kit;

import android.content.Context;

/**
 * 获取字符串资源.
 */
public class StringResources {

    public static String getStringByName(Context context, String stringName) {
        int resIds = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource matches, so an unknown name yields null.
        if (resIds > 0)
            return context.getResources().getString(resIds);
        else
            return null;
    }

    public static boolean isStringTrue(Context context, String stringName) {
        boolean result = false;
        int resIds = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        if (resIds > 0) {
            String temp = context.getResources().getString(resIds);
            // parseBoolean is true only for "true", ignoring case; "yes" or "1" read as false.
            result = Boolean.parseBoolean(temp);
        }
        return result;
    }
    
    /**
     * Behaves like isStringTrue, except that a missing resource returns defaultValue; an existing
     * value other than "true" still returns false.
     */
    public static boolean getBooleanOrDefault(Context context, String stringName, boolean defaultValue) {
        boolean result = defaultValue;
        int resIds = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        if (resIds > 0) {
            String temp = context.getResources().getString(resIds);
            result = Boolean.parseBoolean(temp);
        }
        return result;
    }
}
