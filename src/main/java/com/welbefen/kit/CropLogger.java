/*
 * Writes error messages, with or without an exception, to the Android error log under one fixed
 * tag.
 */
package com.welbefen.kit;

import android.util.Log;

public class CropLogger {

    private static final String TAG = "android-crop";

    CropLogger() {
    }

    public static void logError(String error) {
        Log.e(TAG, error);
    }

    public static void logException(String error, Throwable throwable) {
        Log.e(TAG, error, throwable);
    }
}
