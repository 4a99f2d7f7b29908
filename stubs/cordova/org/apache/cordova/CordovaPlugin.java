/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaPlugin as the kit's Cordova 4 fork has it;
 * no registry serves that fork. Only the members the kit's plug-ins call or override. The defaults
 * are Cordova's: no action is handled, and a plug-in has no say about URLs until it overrides them.
 */
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /** The activity that hosts the plug-in, set when the activity creates it. */
    public CordovaInterface cordova;

    /**
     * Runs an action the page asked for. Returns false when the action is not known to the plug-in.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /**
     * Receives the page events of the web view ("onPageStarted", "onPageFinished" with the URL,
     * "onProgressChanged" with the progress, "onReceivedTitle" with the title).
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Returns true when the plug-in took over the navigation to url.
     */
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }

    /**
     * True or false to allow or refuse a request the page makes; null leaves it to the others.
     */
    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    /**
     * True when url is to be opened outside the app; null leaves it to the others.
     */
    public Boolean shouldOpenExternalUrl(String url) {
        return null;
    }

    /**
     * Returns the address a request is to be served from instead of uri, or null to leave it.
     */
    public Uri remapUri(Uri uri) {
        return null;
    }
}
