/*
 * Stand-in for org.apache.cordova.engine.mx.MXCordovaPlugin of the kit's Cordova 4 fork; no registry
 * serves that fork. The base of the kit's plug-ins that answer the page with the kit's result object.
 */
package org.apache.cordova.engine.mx;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class MXCordovaPlugin extends CordovaPlugin {

    /**
     * The result object the page gets: {"success": success}, and on failure also
     * "errorMessage". The caller adds "data".
     */
    protected JSONObject generateCallBackResult(boolean success, String errorMessage) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("success", success);
        if (!success) {
            result.put("errorMessage", errorMessage);
        }
        return result;
    }
}
