package com.welbefen.kit.internal.common;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.UserService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserToken;

public class SystemWebViewActivity extends BaseActivity {
    private WebView webView;
    private TextView webviewTitle = null;
    private ImageButton backButton = null;
    /**
     * May be rewritten in onCreate (a server-relative path or a missing scheme) before it is
     * loaded.
     */
    private String url;
    private String title;
    private ProgressBar loading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes when the soft keyboard shows, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.mx_system_web_brower);
        // Must run before the title is set and before the URL checks at the end of onCreate,
        // because both read the fields it fills.
        handleIntentData();
        webView = (WebView) findViewById(R.id.mx_webview);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        loading = (ProgressBar) findViewById(R.id.pb_download);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        backButton.setImageResource(R.drawable.mx_btn_close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the page this way is reported as a failed login before the activity
                // finishes.
                MXKit.getInstance().loginFail();
                finish();
            }
        });
        webviewTitle = (TextView) findViewById(R.id.title_name);
        webviewTitle.setText(title);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        // The WebView is told not to save form data or passwords.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Location data from the geolocation setting is kept under the app's private files
        // directory.
        settings.setGeolocationDatabasePath(this.getFilesDir().getPath());
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        // Starts empty, so a failed package lookup falls through to the fixed 1.0.0 suffix below.
        String currentVersionName = "";
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            currentVersionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.getStackTrace();
        }
        // Example: with versionName "2.3" the agent ends in " WelbefenMessenger/2.3"; with a null
        // or empty name it ends in " WelbefenMessenger/1.0.0".
        if ((currentVersionName == null) || "".equals(currentVersionName)) {
            settings.setUserAgentString(settings.getUserAgentString() + " WelbefenMessenger/1.0.0");// 给User-Agent加入MinxingMessenger的字段
        } else {
            settings.setUserAgentString(settings.getUserAgentString() + " WelbefenMessenger/" + currentVersionName);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // token URLs carry credentials and are not logged
                if (!url.startsWith("native://loginWithToken")) {
                    Log.e("url>>>", url);
                }
                if (url.startsWith("native://loginWithToken")) {
                    NativeOperation nativeOperation = new NativeOperation();
                    nativeOperation.construct(url);
                    // A token link without parameters is not intercepted; returning false lets the
                    // WebView handle it itself.
                    if (nativeOperation.getParam() == null || nativeOperation.getParam().isEmpty()) {
                        return false;
                    }
                    // The first parameter is parsed as a JSON array whose elements are read by
                    // position.
                    JSONArray jsonArray = JSONArray.parseArray(nativeOperation.getParam().getString(0));

                    String mAccess_token = null;
                    String mToken_type = null;
                    String mExpiresIn = null;
                    String mRefresh_token = null;
                    String mqttPassword = null;

                    // Positions 0 to 4 fill the five values and any extra elements are ignored.
                    // Example: a three-element array sets access token, type and expiry, leaving
                    // refresh token and MQTT password null.
                    for (int index = 0; index < jsonArray.size(); index++) {
                        if (index == 0) {
                            mAccess_token = jsonArray.getString(index);//mx_access_token
                        } else if (index == 1) {
                            mToken_type = jsonArray.getString(index);//mx_token_type
                        } else if (index == 2) {
                            mExpiresIn = jsonArray.getString(index);//mx_expires_in
                        } else if (index == 3) {
                            mRefresh_token = jsonArray.getString(index);//refresh_token
                        } else if (index == 4) {
                            mqttPassword = jsonArray.getString(index);//mqtt_password
                        }
                    }

                    UserToken userToken = new UserToken();
                    userToken.setAccess_token(mAccess_token);
                    userToken.setToken_type(mToken_type);
                    // A missing or empty expiry is stored as 0. A non-numeric value makes
                    // Long.parseLong throw.
                    userToken.setExpires_in(TextUtils.isEmpty(mExpiresIn) ? 0 : Long.parseLong(mExpiresIn));
                    userToken.setRefresh_token(mRefresh_token);
                    userToken.setMqtt_password(mqttPassword);
                    // The token is saved first. Session ids are then cleared and request headers
                    // set up, and only after that is the account fetched.
                    PreferenceEngine.getInstance(SystemWebViewActivity.this).setUserToken(userToken);
                    UserService userservice = new UserService();
                    AppSessionState.getInstance().clearCurrentConversationId();
                    AppSessionState.getInstance().clearCurrentKey();
                    UiHelper.setRequestHeaders(SystemWebViewActivity.this);
                    // When offline, login is reported as failed at once and the page stays open.
                    if (UiHelper.isNetworkAvailable(SystemWebViewActivity.this)) {

                        userservice.fetchUserAccount(new ToastCallBack(SystemWebViewActivity.this) {
                            @Override
                            public void success(Object callBackData) {
                                if (callBackData != null) {
                                    // The context used here comes from ToastCallBack. The page
                                    // closes only after initialisation completes.
                                    MXKit.getInstance().initComplete(context);
                                    SystemWebViewActivity.this.finish();
                                } else {
                                    // A success carrying no data still counts as a failed login,
                                    // and the page remains open.
                                    MXKit.getInstance().loginFail();
                                }
                            }

                            @Override
                            public void failure(MXError error) {
                                super.failure(error);
                            }
                        });
                    } else {
                        MXKit.getInstance().loginFail();
                    }
                    // Returning true stops the WebView from trying to navigate to the native link.
                    return true;
                } else {
                    // Every other URL gets the default WebViewClient behaviour.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (loading != null) {
                    loading.setVisibility(View.VISIBLE);
                    // Starting at 1 rather than 0 gives the bar a visible start before the first
                    // progress callback.
                    loading.setProgress(1);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loading != null) {
                    loading.setVisibility(View.GONE);

                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so the page is not shown.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page's own title replaces the one passed in the launch extras.
                SystemWebViewActivity.this.webviewTitle.setText(title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin that asks; the false argument means the grant is
                // not remembered.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (loading != null) {

                    loading.setProgress(newProgress);
                }

            }
        });
        // Without a URL the page stays blank, but the close and back handling still work.
        if ((url == null) || "".equals(url)) {
            return;
        }
        if (url.startsWith(MXKit.getInstance().getKitConfiguration().getServerHost())) {
            loadCurrentUrl();
        } else {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                webView.loadUrl(url);
            } else {
                if (url.startsWith("/")) {
                    url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
                    loadCurrentUrl();
                } else {
                    url = "http://" + url;
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Loads the url field, so callers must update the field before calling it.
     */
    private void loadCurrentUrl() {
        webView.loadUrl(url);
    }


    /**
     * Without extras, title and url both stay null and nothing is loaded.
     */
    private void handleIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("MXKIT_WEB_LAUNCH_TITLE");
            url = bundle.getString("MXKIT_WEB_LAUNCH_URL");
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports a failed login and closes the page. Every key returns false and super is
        // never called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MXKit.getInstance().loginFail();
            finish();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Forwards the activity's resume and pause to the WebView so it resumes and pauses
            // together with the screen.
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }
}
