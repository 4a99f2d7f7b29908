/*
 * Stand-in for Apache Cordova's org.apache.cordova.CallbackContext as the kit's Cordova 4 fork has it
 * (with its mxSuccess and mxError); no registry serves that fork. It answers one call of the page:
 * each result goes to the page through the web view, to the callbacks the page gave with the call.
 */
package org.apache.cordova;

import android.util.Log;

import org.json.JSONObject;

public class CallbackContext {
    private static final String LOG_TAG = "CordovaPlugin";

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /**
     * Sends the result to the page. Without keepCallback the call is finished, and later results
     * are dropped.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(LOG_TAG, "Attempted to send a second callback for ID: " + callbackId);
                return;
            }
            finished = !pluginResult.getKeepCallback();
        }
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /**
     * A success carrying data; with keepCallback the page's callback stays for further results.
     */
    public void mxSuccess(Object data, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    /**
     * An error carrying message.
     */
    public void mxError(Object message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
