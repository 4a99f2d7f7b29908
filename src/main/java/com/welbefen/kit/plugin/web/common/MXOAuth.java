/*
 * Watches page loads for an mxControl query value and, when its lowest bit is set, lets the page
 * trigger cookie-based login. onMessage passes onPageStarted URLs to handleWebViewControl, which
 * sets the shared isNeedCookieSSO flag, and execute reads that flag. A page start with the flag
 * must therefore come before the initCheckSSOToken call, or that call is reported as unhandled.
 */
package com.welbefen.kit.plugin.web.common;

import android.text.TextUtils;

import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MXOAuth extends CordovaPlugin {

    /**
     * Only ever set to true in this class and never cleared, so one matching URL enables the
     * action for the plugin's lifetime.
     */
    private  boolean isNeedCookieSSO = false;

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        if(action.equals("initCheckSSOToken") && isNeedCookieSSO){
            ((CordovaActivity)this.cordova.getActivity()).sendJavascript("loginByCookie()");
            return true;
        }
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Null or non-string data and empty URLs return null here and never reach the parent
        // handler.
        if(data != null && data instanceof String){
            String url = (String) data;
            if(TextUtils.isEmpty(url)){
                return null;
            }
            if("onPageStarted".equals(id)){
                handleWebViewControl(url);
            }
            if("onPageFinished".equals(id)){
                System.out.println("" + id);
            }
            return super.onMessage(id, data);
        }
        return null;
    }

    private void handleWebViewControl(String resultStr){
        if(resultStr == null){
            return;
        }

        String url = null;
        try {
            url = URLDecoder.decode(resultStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(url == null){
            return ;
        }

        // The URL is decoded first, then the ? form is tried before the & form; the index must be
        // above zero, so a string starting with the key is ignored.
        int index = url.indexOf("?mxControl=");
        if(index < 0) {
            index = url.indexOf("&mxControl=");
        }

        if(index > 0){

            String contrlStr = url.substring(index + 1);
            int endIndex = contrlStr.indexOf("&");
            String mxControl = null;
            if(endIndex != -1) {
                // Skips mxControl= and cuts at the next &. For ...?mxControl=3&x=1 the rest is
                // mxControl=3&x=1, endIndex is 11 and the value is 3; 3 & 0x01 is 1, so the flag
                // turns on.
                mxControl = contrlStr.substring("mxControl".length() + 1, endIndex);
            }else{
                mxControl = contrlStr.substring("mxControl".length() + 1);
            }
            try{
                int ctrlValue = Integer.parseInt(mxControl);
                if ((ctrlValue & 0x01) == 0x01){
                     isNeedCookieSSO = true;
                }
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
    }
}
