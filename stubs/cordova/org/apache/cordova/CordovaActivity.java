/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaActivity as the kit's Cordova 4 fork has it
 * (built on the kit's RootActivity, holding the kit's WebManager, with sendJavascript); no registry
 * serves that fork. The activity hosts a web view (appView), creates the plug-ins that
 * res/xml/config.xml names, and runs the bridge between the page and them:
 * - the page calls cordova.exec(success, fail, service, action, args); the JavaScript interface
 *   "_cordovaNative" hands the call to execute(action, args, callbackContext) of the plug-in named
 *   service, and the callback context hands each result back to the page's callbacks;
 * - page events go to every plug-in's onMessage; a navigation goes to their onOverrideUrlLoading and
 *   shouldOpenExternalUrl, then to the web manager's handleUrl; requests go to their
 *   shouldAllowRequest and remapUri.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.web.WebManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CordovaActivity extends RootActivity implements CordovaInterface {
    private static final String TAG = "CordovaActivity";

    /**
     * The page side of the bridge, put into a page that brought no cordova.js of its own once it
     * has loaded; "deviceready" tells the page that cordova.exec can be used.
     */
    private static final String BRIDGE_JS = "if(!window.cordova){window.cordova={callbackId:1,callbacks:{},"
            + "exec:function(success,fail,service,action,args){var id=service+cordova.callbackId++;"
            + "cordova.callbacks[id]={success:success,fail:fail};"
            + "_cordovaNative.exec(service,action,id,JSON.stringify(args||[]));},"
            + "callbackFromNative:function(id,isSuccess,status,args,keepCallback){var cb=cordova.callbacks[id];"
            + "if(!cb){return;}if(isSuccess&&status==1){cb.success&&cb.success.apply(null,args);}"
            + "else if(!isSuccess){cb.fail&&cb.fail.apply(null,args);}"
            + "if(!keepCallback){delete cordova.callbacks[id];}}};"
            + "document.dispatchEvent(new Event('deviceready'));}";

    protected CordovaWebView appView;

    private WebManager webManager;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private CordovaPlugin activityResultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlugins();
    }

    public WebManager getWebManager() {
        return webManager;
    }

    public void setWebManager(WebManager webManager) {
        this.webManager = webManager;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Loads url into the web view, creating the web view (and making it the content) first.
     */
    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    /**
     * Runs statement in the page.
     */
    public void sendJavascript(final String statement) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appView != null) {
                    appView.evaluateJavascript(statement, null);
                }
            }
        });
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the plug-in that started the activity, or else to the web manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        } else if (webManager != null) {
            webManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (webManager != null && webManager.getWebViewPageEventListenerList() != null) {
            for (WebManager.WebViewPageEventListener listener : webManager.getWebViewPageEventListenerList()) {
                listener.finish();
            }
        }
        if (appView != null) {
            appView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Tells the web manager's page listeners that the web view goes back to url.
     */
    void onGoBack(String url) {
        if (webManager == null) {
            return;
        }
        List<WebManager.WebViewPageEventListener> listeners = webManager.getWebViewPageEventListenerList();
        if (listeners != null) {
            for (WebManager.WebViewPageEventListener listener : listeners) {
                listener.onGoBack(url);
            }
        }
        if (webManager.getPageEventListener() != null) {
            webManager.getPageEventListener().onGoBack(url);
        }
    }

    /**
     * Creates every plug-in that res/xml/config.xml names (feature name -> param android-package),
     * so that each one also receives the page events.
     */
    private void loadPlugins() {
        XmlResourceParser xml = getResources().getXml(R.xml.config);
        try {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("feature".equals(xml.getName())) {
                    service = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && service != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value")).newInstance();
                    plugin.cordova = this;
                    plugins.put(service, plugin);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "config.xml could not be read", e);
        } finally {
            xml.close();
        }
    }

    private Object postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins.values()) {
            Object result = plugin.onMessage(id, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private void init() {
        appView = new CordovaWebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.getSettings().setDomStorageEnabled(true);
        appView.addJavascriptInterface(new Bridge(), "_cordovaNative");
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                postMessage("onPageStarted", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(BRIDGE_JS, null);
                postMessage("onPageFinished", url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                for (CordovaPlugin plugin : plugins.values()) {
                    if (plugin.onOverrideUrlLoading(url)) {
                        return true;
                    }
                }
                for (CordovaPlugin plugin : plugins.values()) {
                    Boolean external = plugin.shouldOpenExternalUrl(url);
                    if (external != null) {
                        if (external) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                        break;
                    }
                }
                return webManager != null && webManager.handleUrl(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                for (CordovaPlugin plugin : plugins.values()) {
                    Boolean allowed = plugin.shouldAllowRequest(url);
                    if (allowed != null) {
                        if (!allowed) {
                            return new WebResourceResponse("text/plain", "UTF-8", null);
                        }
                        break;
                    }
                }
                for (CordovaPlugin plugin : plugins.values()) {
                    Uri uri = plugin.remapUri(Uri.parse(url));
                    if (uri != null) {
                        return openForRead(uri);
                    }
                }
                return null;
            }
        });
        appView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                postMessage("onProgressChanged", newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                postMessage("onReceivedTitle", title);
            }
        });
        setContentView(appView);
    }

    /**
     * Serves a remapped request from a file, the app's assets (file:///android_asset/...) or a
     * content provider; null lets the web view load it as usual.
     */
    private WebResourceResponse openForRead(Uri uri) {
        try {
            InputStream in;
            String path = uri.getPath();
            if ("file".equals(uri.getScheme()) && path.startsWith("/android_asset/")) {
                in = getAssets().open(path.substring("/android_asset/".length()));
            } else if ("file".equals(uri.getScheme())) {
                in = new FileInputStream(path);
            } else if ("content".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme())) {
                in = getContentResolver().openInputStream(uri);
            } else {
                return null;
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
            return new WebResourceResponse(mimeType, "UTF-8", in);
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + uri, e);
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }
    }

    /**
     * The JavaScript interface the page calls: it runs action of the plug-in named service with
     * the arguments given as JSON text, and answers the page under callbackId.
     */
    class Bridge {
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            CallbackContext callbackContext = new CallbackContext(callbackId, appView);
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Class not found: " + service));
                return;
            }
            try {
                if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid action: " + action));
                }
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        }
    }
}
