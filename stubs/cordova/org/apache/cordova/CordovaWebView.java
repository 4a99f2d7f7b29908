/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaWebView as the kit's Cordova fork has it
 * (the activity's appView, with backHistory, setZoom, setTextZoom and setBackKeyEnable); no registry
 * serves that fork. A WebView that also delivers plug-in results to the page.
 */
package org.apache.cordova;

import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

    private final CordovaActivity activity;
    private boolean backKeyEnabled = true;

    CordovaWebView(CordovaActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Goes back one page, and tells the web manager's page listeners which URL it goes back to.
     * Returns false when there is no page to go back to.
     */
    public boolean backHistory() {
        if (!canGoBack()) {
            return false;
        }
        WebBackForwardList history = copyBackForwardList();
        String url = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
        goBack();
        activity.onGoBack(url);
        return true;
    }

    /**
     * Lets the user zoom the page by pinching.
     */
    public void setZoom() {
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    public void setTextZoom(int textZoom) {
        getSettings().setTextZoom(textZoom);
    }

    public int getTextZoom() {
        return getSettings().getTextZoom();
    }

    /**
     * With the back key disabled the web view consumes it, so it neither goes back nor closes the
     * screen.
     */
    public void setBackKeyEnable(boolean enable) {
        backKeyEnabled = enable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !backKeyEnabled) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !backKeyEnabled) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hands result to the page's callbacks for callbackId, on the UI thread.
     */
    void sendPluginResult(PluginResult result, String callbackId) {
        activity.sendJavascript(result.toCallbackJavascript(callbackId));
    }
}
