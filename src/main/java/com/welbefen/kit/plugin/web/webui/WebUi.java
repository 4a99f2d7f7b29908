/*
 * A Cordova plugin that lets the page control the native window around its WebView, and passes
 * WebView events back to native listeners. Both execute and onMessage fetch the WebManager from
 * the host activity, and only when that activity is a CordovaActivity. execute maps each named
 * action onto a call to the WebManager's OnWebViewUIChangeListener. onMessage forwards title,
 * progress, page-start and page-finish events to WebManager listeners. On page start it also reads
 * an mxLayout parameter from the URL to set title, toolbar and option-menu visibility.
 */
package com.welbefen.kit.plugin.web.webui;

import android.text.TextUtils;

import com.welbefen.kit.ui.web.WebManager;

import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.mx.MXCordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 自定义界面
 */
public class WebUi extends MXCordovaPlugin {

    /**
     * The null-listener check runs before the fallback to super.execute, so while no UI listener
     * is set every action is rejected, including ones the parent class might handle.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }
        // A missing WebManager gives a null listener, which makes execute return false below.
        WebManager.OnWebViewUIChangeListener onWebViewUIChangeListener = webManager == null ? null : webManager.getOnWebViewUIChangeListener();

        if (TextUtils.isEmpty(action)) {
            return false;
        }
        if (onWebViewUIChangeListener == null) {
            return false;
        }

        if (action.equals("hideWebViewTitle")) {
            onWebViewUIChangeListener.hideWebViewTitle();
            callbackContext.success();
            return true;
        } else if (action.equals("showWebViewTitle")) {
            // getString(0) throws JSONException when no argument is given, and the listener is
            // then not called.
            onWebViewUIChangeListener.showWebViewTitle(args.getString(0));
            callbackContext.success();
            return true;
        } else if (action.equals("setWebViewTitle")) {
            onWebViewUIChangeListener.setWebViewTitle(args.getString(0));
            callbackContext.success();
            return true;
        } else if (action.equals("hideOptionMenu")) {
            onWebViewUIChangeListener.hideOptionMenu();
            callbackContext.success();
            return true;
        } else if (action.equals("showOptionMenu")) {
            onWebViewUIChangeListener.showOptionMenu();
            callbackContext.success();
            return true;
        } else if (action.equals("hideToolbar")) {
            onWebViewUIChangeListener.hideToolbar();
            callbackContext.success();
            return true;
        } else if (action.equals("showToolbar")) {
            onWebViewUIChangeListener.showToolbar();
            callbackContext.success();
            return true;
        } else if (action.equals("closeWindow")) {
            onWebViewUIChangeListener.closeWindow();
            callbackContext.success();
            return true;
        } else if (action.equals("disableBackKey")) {
            onWebViewUIChangeListener.disableBackKey();
            callbackContext.success();
            return true;
        } else if (action.equals("setNavBgColor")) {
            // This action and the last two below return true without answering callbackContext, so
            // the page's success callback never fires for them.
            onWebViewUIChangeListener.setHeaderColor(args.getString(0));
            return true;
        } else if (action.equals("setCustomHeaderMenu")) {
            onWebViewUIChangeListener.customHeaderMenu(args.getString(0));
            // webManager is non-null here because the listener was taken from it. The popup
            // listener keeps this callbackContext, and each menu item click answers it with that
            // item's data.
            webManager.setPopuListener(new WebManager.WebViewPopuListener() {

                @Override
                public void onPoPuItemClickListener(String data) {
                    callbackContext.mxSuccess(data, true);
                }
            });
            return true;
        } else if (action.equals("showZoomPanel")) {
            onWebViewUIChangeListener.showZoomPanel();
            return true;
        } else if (action.equals("setPopupMenuBgColor")) {
            onWebViewUIChangeListener.setPopupMenuBgColor(args.getString(0));
            return true;
        }
        // Unmatched actions fall through to MXCordovaPlugin.execute.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public Object onMessage(String id, Object data) {
        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }

        if (webManager == null) {
            // Returning early here also skips super.onMessage.
            return null;
        }

        if ("onReceivedTitle".equals(id)) {
            // The title event's data is cast to String, so data of another type would throw
            // ClassCastException.
            String title = (String) data;
            if (webManager.getOnWebViewUIChangeListener() != null) {
                webManager.getOnWebViewUIChangeListener().setWebViewTitle(title);
            }
        } else if ("onProgressChanged".equals(id)) {
            // Unboxing the progress value throws NullPointerException if data is null.
            int newProgress = (Integer) data;
            WebManager.OnWebkitStateChangeListener listener = webManager.getOnWebkitStateChangeListener();
            if (listener != null) {
                listener.onProgressChanged(newProgress);
            }
        } else if ("onPageStarted".equals(id)) {
            if (webManager.getOnWebViewUIChangeListener() != null) {
                // Layout is applied from the starting URL before the state listener hears
                // onPageStarted.
                handleWebViewLayout(data, webManager);
            }
            WebManager.OnWebkitStateChangeListener listener = webManager.getOnWebkitStateChangeListener();
            if (listener != null) {
                listener.onPageStarted();
            }
        } else if ("onPageFinished".equals(id)) {
            WebManager.OnWebkitStateChangeListener listener = webManager.getOnWebkitStateChangeListener();
            if (listener != null) {
                listener.onPageFinished();
            }
        }

        return super.onMessage(id, data);
    }

    // Applies the "mxLayout" URL parameter: bit 1 title, bit 2 toolbar, bit 4 option menu.
    private void handleWebViewLayout(Object data, WebManager webManager) {
        String url = null;

        // data must be the page URL as a String; anything else leaves the layout untouched.
        if (data == null || !(data instanceof String)) {
            return;
        }
        url = (String) data;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        WebManager.OnWebViewUIChangeListener onWebViewUIChangeListener = webManager.getOnWebViewUIChangeListener();
        if (onWebViewUIChangeListener == null) {
            return;
        }
        String strRequestUrl = null;
        try {
            // The whole URL is decoded first, so an encoded "%26mxLayout%3D5" also matches. A
            // malformed escape such as "%zz" makes decode throw, leaving strRequestUrl null, and
            // no change is made.
            strRequestUrl = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (strRequestUrl != null) {
            int layoutParam = 0;
            // "?mxLayout=" is searched for first, then "&mxLayout=". Only an index above 0 is
            // accepted, and +1 skips the '?' or '&'.
            int iStartIndex = strRequestUrl.indexOf("?mxLayout=");
            if (iStartIndex < 0) {
                iStartIndex = strRequestUrl.indexOf("&mxLayout=");
            }
            if (iStartIndex > 0) {
                int iMxLayout = iStartIndex + 1;
                String substring = strRequestUrl.substring(iMxLayout);
                int end = substring.indexOf("&");
                if (end != -1) {
                    substring = substring.substring("mxLayout".length() + 1, end);
                } else {
                    substring = substring.substring("mxLayout".length() + 1);
                }
                try {
                    layoutParam = Integer.parseInt(substring);
                    // A clear bit 1 hides the title, but a set bit never shows it; toolbar and
                    // option menu are set either way. For example, 5 (binary 101) leaves the title
                    // as is, hides the toolbar and shows the option menu.
                    if ((layoutParam & 1) == 0)
                        onWebViewUIChangeListener.hideWebViewTitle();
                    if ((layoutParam & 2) == 0)
                        onWebViewUIChangeListener.hideToolbar();
                    else
                        onWebViewUIChangeListener.showToolbar();
                    if ((layoutParam & 4) == 0) {
                        onWebViewUIChangeListener.hideOptionMenu();
                    } else {
                        onWebViewUIChangeListener.showOptionMenu();
                    }
                } catch (NumberFormatException e) {
                    // A value that is not a number, such as "abc" or "" (from "mxLayout=&"), fails
                    // before any listener call, so nothing changes.
                    e.printStackTrace();
                }
            }
        }

    }

}
