/*
 * Stand-in for Apache Cordova's org.apache.cordova.PluginResult as the kit's Cordova 4 fork has it;
 * no registry serves that fork. A result for the page: its status, its message (kept as the
 * JavaScript text that is handed to the page) and whether the page's callback stays for more results.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    /**
     * The order is Cordova's: the page reads NO_RESULT as 0 and OK as 1.
     */
    public enum Status {
        NO_RESULT,
        OK,
        ERROR
    }

    private final Status status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, null);
    }

    PluginResult(Status status, Object message) {
        this.status = status;
        if (message == null) {
            encodedMessage = null;
        } else if (message instanceof JSONObject || message instanceof JSONArray
                || message instanceof Number || message instanceof Boolean) {
            encodedMessage = message.toString();
        } else {
            encodedMessage = JSONObject.quote(message.toString());
        }
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    Status getStatus() {
        return status;
    }

    boolean getKeepCallback() {
        return keepCallback;
    }

    /**
     * The JavaScript for the page: cordova.callbackFromNative(id, isSuccess, status, [message], keepCallback).
     */
    String toCallbackJavascript(String callbackId) {
        boolean isSuccess = status == Status.OK || status == Status.NO_RESULT;
        return "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + isSuccess + ","
                + status.ordinal() + ",[" + (encodedMessage == null ? "" : encodedMessage) + "],"
                + keepCallback + ");";
    }
}
