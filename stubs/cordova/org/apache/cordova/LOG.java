/*
 * Stand-in for Apache Cordova's org.apache.cordova.LOG as the kit's Cordova 4 fork has it; no registry
 * serves that fork. Only the member the kit calls; it writes to the Android log.
 */
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void i(String tag, String s) {
        Log.i(tag, s);
    }
}
