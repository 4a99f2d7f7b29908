/*
 * A Cordova plugin that lets the web page read and change four on/off settings: cross-domain
 * access, logging, dial-wait-call and WebView content debugging. Each "set" action takes a boolean
 * from args[0] and stores it through PreferenceEngine or SharedPreferenceKeys, then answers
 * success with no payload. Each "get" action reads the stored value and sends it back as the
 * string "true" or "false". Empty or unknown actions return false, which Cordova reports to the
 * page as an invalid action.
 */
package com.welbefen.kit.plugin.web.setting;

import android.text.TextUtils;

import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.SharedPreferenceKeys;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 设置项
 */
public class MXSetting extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (TextUtils.isEmpty(action)) {
            return false;
        }

        if (action.equals("setCrossDomain")) {
            // getBoolean(0) throws JSONException when args is empty or the first item cannot be
            // read as a boolean. The exception propagates out of execute, so nothing is stored.
            boolean isEnable = args.getBoolean(0);
            PreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).setCrossDomainEnable(isEnable);
            callbackContext.success();
            return true;
        }
        if (action.equals("getCrossDomain")) {
            // The value goes back as text, so the script receives "true" or "false", not a JSON
            // boolean.
            callbackContext.success(String.valueOf(PreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).isCrossDomainEnable()));
            return true;
        }

        if (action.equals("setLogEnable")) {
            boolean isEnable = args.getBoolean(0);
            // The logging flag is kept by SharedPreferenceKeys and takes the activity itself. The
            // other three settings go through PreferenceEngine with the activity's base context.
            SharedPreferenceKeys.setDebugEnable(cordova.getActivity(), isEnable);
            callbackContext.success();
            return true;
        }
        if (action.equals("getLogEnable")) {
            callbackContext.success(String.valueOf(SharedPreferenceKeys.isDebugEnable(cordova.getActivity())));
            return true;
        }

        if(action.equals("setDialWaitCallEnable")){
        	  boolean isEnable = args.getBoolean(0);
              PreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).setDialWaitCall(isEnable);
              callbackContext.success();
              return true;
        }
        if(action.equals("getDialWaitCallEnable")){
        	 callbackContext.success(String.valueOf(PreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).isDialWaitCall()));
             return true;
        }
        
        if(action.equals("setWebContentsDebuggingEnabled")) {
            boolean isEnable = args.getBoolean(0);
            PreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).setWebContentDebugEnable(isEnable);
            callbackContext.success();
            return true;
        }

        if(action.equals("getWebContentsDebuggingEnabled")) {
            callbackContext.success(String.valueOf(PreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).isWebContentDebugEnable()));
            return true;
        }
        // This is reached for any action not matched above. Returning false tells Cordova the
        // action is not handled here.
        return false;
    }
}
