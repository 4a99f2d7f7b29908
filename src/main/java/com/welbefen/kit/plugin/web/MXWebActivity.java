/*
 * Hosts a Cordova web view inside a framed screen that has a title bar, a bottom toolbar and popup
 * menus, all set up from launch intent extras, an optional app plugin config and query parameters
 * in the URL. onCreate builds the URL in handleIntentData and handleExtParams, registers
 * WebManager listeners and loads the page. Outside popup mode it then wires the toolbar and
 * applies the config and the URL settings in that order, so URL parameters override the config.
 * setContentView wraps the web view in the mx_activity_web layout and builds the header, and
 * WebManager callbacks later toggle those views through runOnUiThread. The popup menus get the
 * ShareHandler through setHandler; it runs sharing, copying, browser, zoom and collection actions
 * by message code.
 */
package com.welbefen.kit.plugin.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.ColorUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.FontSizePopup;
import com.welbefen.kit.WebViewMenuPopup;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.web.WebManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;

public class MXWebActivity extends CordovaActivity {
        
    /**
     * Default title bar. It is set only in setContentView outside popup mode, which is why the
     * toggle methods check it for null before use.
     */
    private RelativeLayout webviewTitleLayout = null;
    private RelativeLayout webviewFooterLayout = null;
    private TextView webviewTitle = null;
    private ImageButton backButton = null;
    /**
     * Overflow button of the default title bar. initHeaderView and customHeaderMenu-related code
     * set it, customHeaderByColor looks it up again, and page load callbacks enable or disable it.
     */
    private ImageButton title_right_more = null;
    private String title;
    
    /**
     * Launch URL built by handleIntentData and extended by handleExtParams before loading. The
     * query parsers further down read this final string.
     */
    protected String url;
    private WebViewMenuPopup sharePopMenu; //分享
    private FontSizePopup bottomPopMenu; //字体大小
    /**
     * Set by the page through disableBackKey. After that, onKeyDown consumes the back key, and
     * nothing here resets the flag.
     */
    private boolean isBackKeyDisabled= false;
    
    private Button web_back = null;
    private Button web_forward = null;
    private Button web_refresh = null;
    
	/**
	 * Target for the numbered commands handled in ShareHandler. It is passed to both popups
	 * through setHandler.
	 */
	private ShareHandler handler;
    
    private AppPluginConfig appConfig;
    private ProgressBar loading;
    
    
    protected WebManager webManager = null;
    
    private RelativeLayout customHeader;
    
    /**
     * Read by initHeaderView to choose between the WebManager header view and the default title
     * bar.
     */
    private boolean isNeedCustomTitle = false;
    
    private LinearLayout convertView;
    
    /**
     * Drop-down offsets for the share menu. They stay zero until customPopupMenuBgColor sets both
     * to 2.
     */
    private int popWindowXOff = 0;
    private int popWindowYOff = 0;

    private CallbackContext callbackContext;

    /**
     * True when the intent has MXKIT_WEB_IS_POPUP. setContentView then uses the bare web view, and
     * onCreate skips the toolbar and config setup.
     */
    protected boolean isPopUpFlag = false;
    /**
     * Set from the config or the enableZoom URL parameter. Only a true value reaches
     * appView.setZoom.
     */
    private boolean enableZoom = false;

    /**
     * Starts this activity with only the URL extra, so no plugin config, title or extra params
     * apply. handleIntentData reads the extra under the same key.
     */
    public static void loadUrl(final Context context, final String url) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The order matters: the web manager is registered before listeners are set, the URL is
        // fully built before loadUrl, and listeners are installed before loading so the first page
        // events reach them. Any exception is only printed and the activity stays open.
        try{
            webManager = MXUIEngine.getInstance().getWebManager();
            setWebManager(webManager);
            handleIntentData();
            if(url!=null && !"".equals(url)){
                handleExtParams();
            }
            initWebListener();
            // Falls back to the intent's data URI, so an intent with no URL extra can still load a
            // page. Extra params are not applied to this fallback.
            if(TextUtils.isEmpty(url)){
                url = getIntent().getDataString();
            }
            // Calls the inherited instance loadUrl, not the static launcher above.
            loadUrl(url);

            // Popup mode keeps the bare web view, so no title, toolbar or config handling runs.
            if(!isPopUpFlag) {
                initView();

                // The config is applied first and the URL's mxLayout and enableZoom parameters
                // after it, so a value in the URL overrides the config.
                handleAppConfig(appConfig);
                handleWebViewLayout(url);
                handleWebViewZoom(url);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Looks up the toolbar and progress views by id, so the framed layout from setContentView must
     * already be the content view. It runs only outside popup mode.
     */
    private void initView(){
        loading = (ProgressBar) findViewById(R.id.pb_download);
        // When the config hides the progress bar, the page listeners also return early, so the bar
        // stays hidden.
        if (appConfig != null && appConfig.isHideProgressbar()) {
            loading.setVisibility(View.GONE);
        }
        web_refresh = (Button) findViewById(R.id.web_refresh);
        web_refresh.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appView.reload();
            }
        });

        webviewFooterLayout = (RelativeLayout) findViewById(R.id.webview_footer);
        handler = new ShareHandler();
        // This listener replaces the one set in initHeaderView, because a view keeps only one
        // click listener. Showing the menu is posted to the main looper, and it uses the offsets
        // that customPopupMenuBgColor may have set.
        if (title_right_more != null) {
        title_right_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        bottomPopMenu = new FontSizePopup(MXWebActivity.this);

                        sharePopMenu.setHandler(handler);
                        if (sharePopMenu.isShowing() == false) {
                            sharePopMenu.showAsDropDown(title_right_more, popWindowXOff, popWindowYOff);
                        }
                    }
                });
            }
        });
        }

        web_back = (Button) findViewById(R.id.web_back);
        // Back and forward start disabled; onPageFinished enables them from the web view history.
        web_back.setEnabled(false);
        web_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap with no history does nothing.
                if(appView.canGoBack()){
                    appView.backHistory();
                }

            }
        });
        web_forward = (Button) findViewById(R.id.web_forward);
        web_forward.setEnabled(false);
        web_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Registers this activity's callbacks on WebManager: UI changes requested by the page, page
     * load progress, URL navigation and back navigation. Each UI request forwards to the matching
     * method of this activity.
     */
    protected void initWebListener() {
        getWebManager().setOnWebViewUIChangeListener(new WebManager.OnWebViewUIChangeListener() {
            @Override
            public void hideOptionMenu() {
                MXWebActivity.this.hideOptionMenu();
            }

            @Override
            public void showOptionMenu() {
                MXWebActivity.this.showOptionMenu();
            }

            @Override
            public void hideWebViewTitle() {
                MXWebActivity.this.hideWebViewTitle();
            }

            @Override
            public void showWebViewTitle(String title) {
                MXWebActivity.this.showWebViewTitle(title);
            }

            @Override
            public void setWebViewTitle(String title) {
                MXWebActivity.this.setWebViewTitle(title);
            }

            @Override
            public void hideToolbar() {
                MXWebActivity.this.hideToolbar();
            }

            @Override
            public void showToolbar() {
                MXWebActivity.this.showToolbar();
            }

            @Override
            public void closeWindow() {
                MXWebActivity.this.finish();
            }

            @Override
            public void disableBackKey() {
                // Switches off both the flag checked in onKeyDown and the web view's own back
                // handling.
                MXWebActivity.this.isBackKeyDisabled = true;
                MXWebActivity.this.appView.setBackKeyEnable(false);
            }

            @Override
            public void setHeaderColor(final String color) {
                // Posted through runOnUiThread so the header views are only touched on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customHeaderByColor(color);
                    }
                });
            }

            @Override
            public void customHeaderMenu(String json) {
                MXWebActivity.this.callbackContext = callbackContext;
                // Replaces the menu built in initHeaderView with one built from the page's JSON,
                // so later taps on the overflow button show this one.
                MXWebActivity.this.sharePopMenu = new WebViewMenuPopup(MXWebActivity.this, json);
            }

            @Override
            public void showZoomPanel() {
                // Message 4 makes ShareHandler open the font-size popup.
                if (MXWebActivity.this.appView != null && handler != null) {
                    // 调化字体大小
                    handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void setPopupMenuBgColor(final String color) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customPopupMenuBgColor(color);
                    }
                });
            }
        });

        getWebManager().setOnWebkitStateChangeListener(new WebManager.OnWebkitStateChangeListener() {

            @Override
            public void onPageStarted() {
                // When the config hides the progress bar, all three page callbacks return at once.
                // In that case the overflow, back, forward and refresh controls are not updated
                // either.
                if(appConfig != null && appConfig.isHideProgressbar()){
                    return ;
                }
                if (MXWebActivity.this.loading != null) {
                    loading.setVisibility(View.VISIBLE);
                    // Starting at 1 means the bar is not empty before the first onProgressChanged
                    // report.
                    loading.setProgress(1);
                }
                if (MXWebActivity.this.title_right_more != null) {
                    // The overflow menu and the refresh button are held back while a page loads,
                    // and onPageFinished restores them.
                    MXWebActivity.this.title_right_more.setEnabled(false);
                }
                if (MXWebActivity.this.web_refresh != null) {
                    web_refresh.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished() {
                if(appConfig != null && appConfig.isHideProgressbar()){
                    return ;
                }
                if (MXWebActivity.this.loading != null) {
                    loading.setVisibility(View.GONE);
                }
                if (MXWebActivity.this.title_right_more != null) {
                    MXWebActivity.this.title_right_more.setEnabled(true);
                }
                if (MXWebActivity.this.web_back != null) {
                    // The back and forward buttons mirror the web view history after each finished
                    // load.
                    if (appView.canGoBack()) {
                        MXWebActivity.this.web_back.setEnabled(true);
                    } else {
                        MXWebActivity.this.web_back.setEnabled(false);
                    }
                }
                if (MXWebActivity.this.web_forward != null) {
                    if (appView.canGoForward()) {
                        MXWebActivity.this.web_forward.setEnabled(true);
                    } else {
                        MXWebActivity.this.web_forward.setEnabled(false);
                    }
                }
                if (MXWebActivity.this.web_refresh != null) {
                    web_refresh.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(int progress) {
                if(appConfig != null && appConfig.isHideProgressbar()){
                    return ;
                }
                if (MXWebActivity.this.loading != null) {
                    loading.setProgress(progress);
                }
            }

        });

        getWebManager().setMxWebviewListener(new WebManager.MXWebviewListener() {
            @Override
            public Object onMessage(Context cont, String param, Object state) {
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(Context context, String url) {
                // Each navigated URL may carry autoScreenOrientation, so orientation is evaluated
                // again for every page. The method returns false without any other handling.
                handleAutoScreenOrientation(url);
                return false;
            }
        });

        getWebManager().addWebViewPageEventListener(new WebManager.WebViewPageEventListener() {
            @Override
            public void onGoBack(String url) {
                // Going back applies the orientation parameter of the page returned to.
                handleAutoScreenOrientation(url);
            }

            @Override
            public void finish() {

            }
        });
    }


    /**
     * Like the other toggles below, it posts through runOnUiThread and checks for null, since the
     * page can call these methods in popup mode, where the views were never looked up.
     */
    private void hideWebViewTitle(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 隐藏标题
                if (MXWebActivity.this.webviewTitleLayout != null) {
                    MXWebActivity.this.webviewTitleLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void hideOptionMenu(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 隐藏菜单
                if (MXWebActivity.this.title_right_more != null) {
                    MXWebActivity.this.title_right_more.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showOptionMenu(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MXWebActivity.this.title_right_more != null) {
                    MXWebActivity.this.title_right_more.setEnabled(true);
                    MXWebActivity.this.title_right_more.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideToolbar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 隐藏工具条
                if(MXWebActivity.this.webviewFooterLayout != null) {
                    MXWebActivity.this.webviewFooterLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows the title bar, and replaces the text only when the title is non-empty; otherwise the
     * launch title stays.
     */
    private void showWebViewTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(MXWebActivity.this.webviewTitleLayout != null && MXWebActivity.this.webviewTitle != null) {
                    MXWebActivity.this.webviewTitleLayout.setVisibility(View.VISIBLE);
                    if (title != null && !"".equals(title)) {
                        MXWebActivity.this.webviewTitle.setText(title);
                    }
                }
            }
        });
    }

    /**
     * Unlike showWebViewTitle, this sets the text exactly as given, even null or empty, and leaves
     * visibility alone.
     */
    private void setWebViewTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MXWebActivity.this.webviewTitle != null) {
                    MXWebActivity.this.webviewTitle.setText(title);
                }
            }
        });
    }

    /**
     * The no-argument form used by handleAppConfig; it only makes the bar visible.
     */
    private void showWebViewTitle(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 显示标题
                if(MXWebActivity.this.webviewTitleLayout != null) {
                    MXWebActivity.this.webviewTitleLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void showToolbar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 显示工具条
                if(MXWebActivity.this.webviewFooterLayout != null) {
                    MXWebActivity.this.webviewFooterLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Applies a plugin config; a null config leaves the defaults from initHeaderView. Each hide
     * flag has a matching show, so the config decides visibility both ways.
     */
    private void handleAppConfig(final AppPluginConfig config){
        if(config == null){
            return;
        }
        if(config.isHideWebViewTitle()){
            hideWebViewTitle();
        }else {
            showWebViewTitle();
        }
        if(config.isHideOptionMenu()){
            hideOptionMenu();
        }else{
            showOptionMenu();
        }
        if(config.isHideToolbar()){
            hideToolbar();
        }else{
            showToolbar();
        }

        //设置头部颜色
        String navBarColor = config.getNavBarColor();
        // Colors are applied only when set; empty values keep the default header and menu colors.
        if(!TextUtils.isEmpty(navBarColor)) {
            customHeaderByColor(navBarColor);
        }

        String popUpMenuBgColor = config.getPopUpMenuBgColor();
        if(!TextUtils.isEmpty(popUpMenuBgColor)) {
            customPopupMenuBgColor(popUpMenuBgColor);
        }

        // Without autoScreenOrientation the screen is locked to portrait; with it, the sensor
        // decides.
        if(!config.isAutoScreenOrientation()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Zoom is only ever turned on here; a false flag leaves the web view as it is.
        if(config.isEnableZoom()){
            enableZoom = true;
            appView.setZoom();
        }
    }

    /**
     * Builds url by precedence: the config launchUrl over the URL extra, then a local home page
     * for a named app, then the app base path as a prefix for any non-http URL. Example: app name
     * set, no home path and no config gives '/index.html', AppcenterUtils loads the config, and
     * url becomes that config's base path plus '/index.html'.
     */
    protected void handleIntentData() {
        url = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_URL");
        appConfig = (AppPluginConfig) getIntent().getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
        String launchUrl = null;
        if(appConfig != null){
            launchUrl = appConfig.getLaunchUrl();
        }
        if (!TextUtils.isEmpty((launchUrl))) {
            url = launchUrl;
        }

        // Runs only when neither the extra nor the config gave a URL. The app name then falls back
        // to the config's app ID.
        if(TextUtils.isEmpty(url)){
            // build url
            // appbasepath/index.html
            String appName = getIntent().getStringExtra("MXKIT_WEB_APP_LAUNCH_NAME");
            String homePath = getIntent().getStringExtra("MXKIT_WEB_APP_LAUNCH_HOME_PATH");
            if(TextUtils.isEmpty(appName) && appConfig != null){
                appName = appConfig.getAppID();
            }
            if(!TextUtils.isEmpty(appName)){
                if(TextUtils.isEmpty(homePath)){
                    // File.separator is '/' on Android, giving '/index.html'.
                    homePath = File.separator+"index.html";
                }
                url = homePath;

                if(appConfig == null){
                    appConfig = AppcenterUtils.getAPPConfig(this, "html5", appName, false);
                }
            }

        }

        // Relative paths get the app base path prefix; without a config they stay as given.
        if(!TextUtils.isEmpty(url) && !url.startsWith("http")){
            if(appConfig != null) {
                url = appConfig.getAppBasePath() + url;
            }
        }

        isPopUpFlag = getIntent().getBooleanExtra("MXKIT_WEB_IS_POPUP", false);
        if(isPopUpFlag) {
            String params = Uri.encode("popupStyle=true");
            url = url + (url.indexOf("?") != -1 ? "&" : "?") + "ext_params=" + params ;
        }

        title = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_TITLE");
        isNeedCustomTitle = getIntent().getBooleanExtra("MXKIT_WEB_LAUNCH_CUSTOM_TITLE_FLAG", false);
    }

    /**
     * Creates the font-size popup on first use and reuses it afterwards. It shows at the bottom of
     * the framed layout, raised by the navigation bar height.
     */
    public void showWebviewBottomPopMenu() {
        if (bottomPopMenu == null) {
            bottomPopMenu = new FontSizePopup(MXWebActivity.this);
        }
        bottomPopMenu.setHandler(handler);
        if (bottomPopMenu.isShowing() == false) {
            bottomPopMenu.showAtLocation(convertView, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(this));
        }
    }

    /**
     * Appends the local H5 params as they are, then the ext params in one of three forms depending
     * on the URL.
     */
    protected void handleExtParams(){
        String params = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS");
        String localH5Params = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS");
        if (!TextUtils.isEmpty(localH5Params)) {
            url += localH5Params;
        }
        if(params!=null && !"".equals(params) && url!=null){
            // An sso_redirect URL already contains '?'. The params are URL-encoded into a single
            // ext_params value so the redirect carries them as one parameter.
            if(url.indexOf("sso_redirect?") != -1){
                try {
                    params = URLEncoder.encode(params, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                url += "&ext_params="+params;
            }else{
                if(url.startsWith("http")) {
                    if (url.indexOf("?") != -1) {
                        url += "&" + params;
                    } else {
                        url += "?" + params;
                    }
                }else{
                    // Other URLs get the params after a '#': '/base/index.html' plus 'a=1' becomes
                    // '/base/index.html#?a=1'. Any earlier '?', even one before the '#', switches
                    // the joiner to '&'.
                    if(url.indexOf("#") == -1){
                        url += "#";
                    }
                    if (url.indexOf("?") != -1) {
                        url += "&" + params;
                    } else {
                        url += "?" + params;
                    }
                }
            }
        }
    }

    @Override
    public void setContentView(View view){
        try{
            if(!isPopUpFlag) {
                setTheme(android.R.style.Theme_NoTitleBar); //去除标题栏
                convertView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mx_activity_web, null);
                LinearLayout contentView = (LinearLayout) convertView.findViewById(R.id.webview_container);
                contentView.addView(view);
                customHeader = (RelativeLayout) convertView.findViewById(R.id.custom_header);
                webviewTitleLayout = (RelativeLayout) convertView.findViewById(R.id.webview_title);
                initHeaderView();
                // Attaching the keyboard listener to the wrapper lets WebManager learn when the
                // soft keyboard appears or goes away.
                initKeyboardListener(convertView);
                super.setContentView(convertView);
            }else{
                super.setContentView(view);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On each layout pass, subtracts the bottom of the visible window area and the navigation bar
     * height from the root view height. For example, root 1920, visible bottom 1100 and bar 0 give
     * 820, so the keyboard counts as shown.
     */
    private void initKeyboardListener(View contentView){
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                //判断键盘是否显示在Window页面中
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                int heightDifference = screenHeight
                        - (r.bottom);
                heightDifference = heightDifference - UiHelper.getNavigationBarHeightPixels(MXWebActivity.this);
                boolean visible = heightDifference > 0;
                if(visible){
                    webManager.setKeyboardShown(true);
                }else{
                    //键盘隐藏时延迟500毫秒再通知
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webManager.setKeyboardShown(false);
                        }
                    },500);
                }
            }
        });
    }
    /**
     * Picks one of three headers: none, when a custom title is wanted but WebManager has no header
     * view; the WebManager header view; or the default title bar with back and overflow buttons.
     * Afterwards the URL's navBarColor, popUpMenuBgColor and autoScreenOrientation are applied to
     * whichever header is shown.
     */
    private void initHeaderView() {

        // A default menu without JSON, so the overflow button has a menu to show before any
        // customHeaderMenu call.
        if (sharePopMenu == null) {
            sharePopMenu = new WebViewMenuPopup(MXWebActivity.this, null);
        }

        View headerView = webManager.getHeaderView();
        if (headerView == null && isNeedCustomTitle) {
            customHeader.setVisibility(View.GONE);
            webviewTitleLayout.setVisibility(View.GONE);
        } else if (headerView != null && isNeedCustomTitle) {
            customHeader.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A view can have only one parent, so the header view is detached from any earlier
            // parent before it is added here.
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            customHeader.addView(headerView, params);
            customHeader.setVisibility(View.VISIBLE);
            webviewTitleLayout.setVisibility(View.GONE);
        } else {
            customHeader.setVisibility(View.GONE);
            webviewTitleLayout.setVisibility(View.VISIBLE);

            ImageButton titleLeftButton = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_button);
            titleLeftButton.setVisibility(View.GONE);

            backButton = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_web_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MXWebActivity.this.finish();
                }
            });

            webviewTitle = (TextView) webviewTitleLayout.findViewById(R.id.title_name);
            webviewTitle.setText(title);

            title_right_more = (ImageButton) webviewTitleLayout.findViewById(R.id.title_right_more);
            title_right_more.setVisibility(View.VISIBLE);
            title_right_more.setEnabled(true);
            // initView sets its own listener on this button later, which replaces this one.
            title_right_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sharePopMenu.setHandler(handler);
                            if (sharePopMenu.isShowing() == false) {
                                sharePopMenu.showAsDropDown(title_right_more);
                            }
                        }
                    });
                }
            });
        }
        // The URL query settings run last, so they override the header defaults above.
        handleWebHeader(url);
        handleWebPopupMenuColor(url);
        handleAutoScreenOrientation(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isBackKeyDisabled){
                return true;
            }
            if (appView.canGoBack()) {
                appView.backHistory();
                return true;
            }
            finish();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Applies the zoom, and stores it under the account ID when a user account is cached. With no
     * account the level lasts only for this web view.
     */
    private void setTextZoom(int zoom) {
        appView.setTextZoom(zoom);
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account != null) {
            PreferenceEngine prefEngine = PreferenceEngine.getInstance(this);
            prefEngine.setMxWebZoomLevel(zoom, account.getAccount_id());
        }

    }

    /**
     * Reads the level straight from the web view, not from the stored preference.
     */
    public int getTextZoom() {
        return appView.getTextZoom();
    }

    private void handleWebHeader(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        
        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A malformed percent sequence makes decode throw, which leaves decodedUrl null and skips
        // the color.
        if (decodedUrl != null) {
            int index = decodedUrl.indexOf("?navBarColor=");
            if (index < 0) {
                index = decodedUrl.indexOf("&navBarColor=");
            }

            // Only a match after '?' or '&' counts, and a match at position 0 is ignored.
            if (index > 0) {
                String params = decodedUrl.substring(index + 1);
                int ampersandIndex = params.indexOf("&");
                String colorValue = null;
                if (ampersandIndex != -1) {
                    colorValue = params.substring("navBarColor".length() + 1, ampersandIndex);
                } else {
                    colorValue = params.substring("navBarColor".length() + 1);
                }
                final String colorRealValue = colorValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customHeaderByColor(colorRealValue);
                    }
                });
            }
        }
    }

    /**
     * Uses the same parsing as handleWebHeader. 'popUpMenuBgColor' is 16 characters, so the value
     * starts at offset 17 of params.
     */
    private void handleWebPopupMenuColor(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodedUrl != null) {
            int index = decodedUrl.indexOf("?popUpMenuBgColor=");
            if (index < 0) {
                index = decodedUrl.indexOf("&popUpMenuBgColor=");
            }

            if (index > 0) {
                String params = decodedUrl.substring(index + 1);
                int ampersandIndex = params.indexOf("&");
                String colorValue = null;
                if (ampersandIndex != -1) {
                    colorValue = params.substring("popUpMenuBgColor".length() + 1, ampersandIndex);
                } else {
                    colorValue = params.substring("popUpMenuBgColor".length() + 1);
                }
                final String colorRealValue = colorValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customPopupMenuBgColor(colorRealValue);
                    }
                });
            }
        }
    }

    /**
     * Uses the same parsing. Boolean.valueOf gives true only for 'true' in any case, which selects
     * sensor rotation; any other value selects portrait.
     */
    private void handleAutoScreenOrientation(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodedUrl != null) {
            int index = decodedUrl.indexOf("?autoScreenOrientation=");
            if (index < 0) {
                index = decodedUrl.indexOf("&autoScreenOrientation=");
            }

            if (index > 0) {
                String params = decodedUrl.substring(index + 1);
                int ampersandIndex = params.indexOf("&");
                String orientationValue = null;
                if (ampersandIndex != -1) {
                    orientationValue = params.substring("autoScreenOrientation".length() + 1, ampersandIndex);
                } else {
                    orientationValue = params.substring("autoScreenOrientation".length() + 1);
                }
                final String autoOrientation = orientationValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!Boolean.valueOf(autoOrientation)){
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }else{
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }

                    }
                });
            }else{
                // Only a URL that decodes cleanly but lacks the parameter reaches this fallback; a
                // decode failure leaves the orientation untouched.
                setScreenOrientation();
            }
        }
    }

    /**
     * Strips quotes and '#', and prefixes FF to a six-digit value so it has full alpha:
     * '"#1A2B3C"' becomes 'FF1A2B3C'. Any exception, such as a view missing in popup mode or a
     * value ColorUtils rejects, is caught and printed.
     */
    private void customHeaderByColor(String colorValue) {
        try{
            if (colorValue.contains("\"")) {
                colorValue = colorValue.replace("\"", "");
            }
            String hexColor = colorValue.replace("#", "");
            if (hexColor.length() == 6) {
                hexColor = "FF" + hexColor;
            }
            int color = ColorUtils.parseArgb(hexColor);
            customHeader.setBackgroundColor(color);
            webviewTitleLayout.setBackgroundColor(color);
            // Looked up here so the overflow button is colored even when initHeaderView took a
            // custom-header branch and left the field null.
            title_right_more = (ImageButton) webviewTitleLayout.findViewById(R.id.title_right_more);
            
            ColorUtils.createPressedDrawable(hexColor);
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                backButton.setBackgroundDrawable(ColorUtils.createPressedDrawable(hexColor));
                title_right_more.setBackgroundDrawable(ColorUtils.createPressedDrawable(hexColor));
            } else {
                backButton.setBackground(ColorUtils.createPressedDrawable(hexColor));
                title_right_more.setBackground(ColorUtils.createPressedDrawable(hexColor));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Normalizes the color as customHeaderByColor does, themes the share menu, and sets the
     * drop-down offsets of 2 used by the overflow listener from initView.
     */
    private void customPopupMenuBgColor(String colorValue){
        try{
            if (colorValue.contains("\"")) {
                colorValue = colorValue.replace("\"", "");
            }
            String hexColor = colorValue.replace("#", "");
            if (hexColor.length() == 6) {
                hexColor = "FF" + hexColor;
            }
            sharePopMenu.applyTheme(hexColor);
            this.popWindowXOff = 2;
            this.popWindowYOff = 2;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads mxLayout as a bit set: 1 title, 2 toolbar, 4 option menu. Example: mxLayout=5 (binary
     * 101) keeps the title, hides the toolbar and shows the menu. A non-numeric value is printed
     * and changes nothing.
     */
    private void handleWebViewLayout(String url){
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodedUrl != null) {
            int index = decodedUrl.indexOf("?mxLayout=");
            if (index < 0) {
                index = decodedUrl.indexOf("&mxLayout=");
            }

            if (index > 0) {
                String params = decodedUrl.substring(index + 1);
                int ampersandIndex = params.indexOf("&");
                String param = null;
                if (ampersandIndex != -1) {
                    param = params.substring("mxLayout".length() + 1, ampersandIndex);
                } else {
                    param = params.substring("mxLayout".length() + 1);
                }
                try {
                    int flag = Integer.parseInt(param);
                    // A clear bit 1 only hides the title; a set bit leaves the title as the config
                    // and header left it.
                    if ((flag & 1) == 0) {
                        //隐藏标题
                        hideWebViewTitle();
                    }
                    if ((flag & 2) == 0) {
                        //隐藏工具栏
                        hideToolbar();
                    }else{
                        showToolbar();
                    }
                    if ((flag & 4) == 0) {
                        hideOptionMenu();
                    }else{
                        showOptionMenu();
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same parsing as the other query readers. A false value clears the field but does not undo a
     * zoom the config already enabled.
     */
    private void handleWebViewZoom(String url){
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodedUrl != null) {
            int index = decodedUrl.indexOf("?enableZoom=");
            if (index < 0) {
                index = decodedUrl.indexOf("&enableZoom=");
            }

            if (index > 0) {
                String params = decodedUrl.substring(index + 1);
                int ampersandIndex = params.indexOf("&");
                String param = null;
                if (ampersandIndex != -1) {
                    param = params.substring("enableZoom".length() + 1, ampersandIndex);
                } else {
                    param = params.substring("enableZoom".length() + 1);
                }
                enableZoom = Boolean.valueOf(param);
                if(enableZoom) {
                    appView.setZoom();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sharePopMenu.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created in initView on the UI thread, so its messages run there. Codes: 0 share to chat, 1
     * share to circle, 2 copy the current URL, 3 open it in an outside app, 4 show the font-size
     * popup, 5 apply the text zoom carried in obj as a numeric string, 6 collect the link. Other
     * codes are ignored.
     */
    class ShareHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (getWebManager().getOnShareClickListener() != null) {
                        getWebManager().getOnShareClickListener().onShareToChatClick();
                    }
                    break;
                case 1:
                    if (getWebManager().getOnShareClickListener() != null) {
                        getWebManager().getOnShareClickListener().onShareToCircleClick();
                    }
                    break;
                case 2:
                    if (MXWebActivity.this.appView != null) {
                        // 拷贝链接
                        ClipboardManager cmb = (ClipboardManager) MXWebActivity.this
                                .getSystemService(CLIPBOARD_SERVICE);
                        // Uses the android.text ClipboardManager, which stores the URL as plain
                        // text.
                        cmb.setText(appView.getUrl());
                        UiHelper.showToast(MXWebActivity.this,
                                getString(R.string.mx_toast_have_copy_link_to_clipboard),
                                Toast.LENGTH_SHORT);
                    }
                    break;
                case 3:
                    if(!TextUtils.isEmpty(MXWebActivity.this.appView.getUrl())){
                        if (MXWebActivity.this.appView != null) {
                            // 使用浏览器打开连接
                            Intent intent = new Intent();
                            // A VIEW intent with the page URI lets the system choose the app; the
                            // 'direct' extra is passed along as it is.
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(MXWebActivity.this.appView.getUrl());
                            intent.setData(content_url);
                            intent.putExtra("direct", true);
                            startActivity(intent);
                        }
                    }

                    break;
                case 4:
                    // 字体大小
                    if (MXWebActivity.this.appView != null) {
                        showWebviewBottomPopMenu();
                    }

                    break;
                case 5:
                    String content = (String) msg.obj;
                    // A non-numeric obj throws NumberFormatException, which is not caught here.
                    int level = Integer.parseInt(content);
                    MXWebActivity.this.setTextZoom(level);
                    break;
                case 6:
                    if (getWebManager().getOnCollectionClickListener() != null) {
                        getWebManager().getOnCollectionClickListener().onLinkCollection();
                    }
                    break;
            }
        }
    }
}
