/*
 * Routes URLs coming from a WebView to the right handler and carries results back to the page's
 * JavaScript bridge, while holding the listeners the hosting screen registers. handleUrl loads
 * http(s) pages in place, sends mailto links to the in-app composer or a system mail app, opens
 * geo and tel links externally, and gives every other URL to the native-operation invoker, whose
 * result is written back through window.MXBridge.callback. onActivityResult turns contact-picker
 * results into the same success/data JSON shape and passes it to the user-select listener as a
 * string. The context captured in handleUrl is reused later by clearAppCacheFolder, which empties
 * the WebView cache directory and resets its preference flag.
 */
package com.welbefen.kit.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.R;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebManager {
    /**
     * Used as the tag for the Log.e call that records every URL passed to handleUrl.
     */
    private static String LOGTAG                   = WebManager.class.getSimpleName();
    /**
     * Only assigned in handleUrl, from the WebView, so clearAppCacheFolder relies on handleUrl
     * having run at least once before it is called.
     */
    private        Context context;
    private        View    headerView;
    /**
     * Public and also wrapped by isKeyboardShown/setKeyboardShown, so callers may write it either
     * way; this class only stores it.
     */
    public boolean keyboardShown = false;

    /**
     * Of the listener fields below, only onUserSelectListener is invoked inside this class; the
     * others are stored here and read back by whoever holds this manager.
     */
    private OnWebkitStateChangeListener   onWebkitStateChangeListener;
    private OnWebViewUIChangeListener     onWebViewUIChangeListener;
    private OnShareClickListener          onShareClickListener;
    private OnCollectionClickListener     onCollectionClickListener;
    private WebViewPopuListener           popuListener;
    /**
     * Root of the directory emptied by clearAppCacheFolder; must be set before that call, or new
     * File(null) throws and the clear is skipped.
     */
    private String                                  webViewCacheDatabasePath;
    /**
     * Created lazily on the first add, so the getter returns null until then.
     */
    private List<WebViewPageEventListener>          webViewPageEventListenerList;
    private WebViewPageEventListener                pageEventListener;
    private OnUserSelectListener                    onUserSelectListener;
    private MXJsonCallBack                          shareJSListener;
    private ScanListener                            scanListener;
    private MXWebviewListener                       mxWebviewListener;

    public ScanListener getScanListener() {
        return scanListener;
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public MXWebviewListener getMxWebviewListener() {
        return mxWebviewListener;
    }

    public void setMxWebviewListener(MXWebviewListener mxWebviewListener) {
        this.mxWebviewListener = mxWebviewListener;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public interface WebViewPopuListener {
        public void onPoPuItemClickListener(String data);
    }

    public interface OnShareClickListener {
        public void onShareToCircleClick();

        public void onShareToChatClick();
    }

    public interface OnWebkitStateChangeListener {
        public void onPageStarted();

        public void onPageFinished();

        public void onProgressChanged(int data);
    }

    public interface ScanListener {
        public void onScanResult(String data);

        public void onScanCancel();
    }

    /**
     * Lets a host intercept URL loading and answer messages from a page; this class only stores
     * and returns it.
     */
    public interface MXWebviewListener {
        public boolean shouldOverrideUrlLoading(Context context, String url);

        public Object onMessage(Context context, String webviewPath, Object msg);
    }


    public interface OnWebViewUIChangeListener {
        public void hideOptionMenu();

        public void showOptionMenu();

        public void hideWebViewTitle();

        public void showWebViewTitle(String title);

        public void setWebViewTitle(String title);

        public void hideToolbar();

        public void showToolbar();

        public void disableBackKey();

        public void closeWindow();

        public void setHeaderColor(String color);

        public void customHeaderMenu(String menu);

        public void showZoomPanel();

        public void setPopupMenuBgColor(String color);
    }

    public interface WebViewPageEventListener {
        public void onGoBack(String data);

        public void finish();
    }

    public void setOnWebViewUIChangeListener(OnWebViewUIChangeListener onWebViewUIChangeListener) {
        this.onWebViewUIChangeListener = onWebViewUIChangeListener;
    }

    public OnWebViewUIChangeListener getOnWebViewUIChangeListener() {
        return onWebViewUIChangeListener;
    }

    public OnWebkitStateChangeListener getOnWebkitStateChangeListener() {
        return onWebkitStateChangeListener;
    }

    public void setOnWebkitStateChangeListener(OnWebkitStateChangeListener onWebkitStateChangeListener) {
        this.onWebkitStateChangeListener = onWebkitStateChangeListener;
    }

    public OnShareClickListener getOnShareClickListener() {
        return onShareClickListener;
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    public OnCollectionClickListener getOnCollectionClickListener() {
        return onCollectionClickListener;
    }

    public void setOnCollectionClickListener(OnCollectionClickListener onCollectionClickListener) {
        this.onCollectionClickListener = onCollectionClickListener;
    }

    public interface OnCollectionClickListener {
        public void onLinkCollection();
    }

    public void setPopuListener(WebViewPopuListener popuListener) {
        this.popuListener = popuListener;
    }

    public WebViewPopuListener getPopuListener() {
        return popuListener;
    }

    public MXJsonCallBack getShareJSListener() {
        return shareJSListener;
    }

    public void setShareJSListener(MXJsonCallBack shareJSListener) {
        this.shareJSListener = shareJSListener;
    }

    /**
     * Returns true when one of the branches below consumed the URL, and false only when the native
     * invoker declined it. The checks run in order: http prefix, mailto scheme, geo/tel prefix,
     * then native operation.
     */
    public boolean handleUrl(WebView view, String url) {
        Log.e(LOGTAG, "url>>>" + url);
        context = view.getContext();
        Uri uri = Uri.parse(url);
        // The "http" prefix also matches "https", so both load in the same view instead of leaving
        // the page.
        if (url.startsWith("http")) {
            view.loadUrl(url);
            return true;
        } else {
            // ACTION_SENDTO with the mailto URI is first checked against the package manager; if
            // nothing can handle it, the user gets a toast and no activity is started.
            if (uri != null && "mailto".equals(uri.getScheme())) {
                PackageManager manager = context.getPackageManager();
                final Intent packageIntent = new Intent(Intent.ACTION_SENDTO, uri);
                packageIntent.setData(uri);
                packageIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                if (manager.resolveActivity(packageIntent, 0) != null) {
                    // When mail is licensed and enabled, the URI is cached in the session state
                    // and the intent is made explicit to MessageCompose, so the in-app composer
                    // opens; otherwise the same implicit intent goes to whatever app resolved it.
                    if (ModuleLicenseChecker.getInstance(context).isMailLicensed() &&
                            MXMail.isMailAppEnable(context)) {
                        AppSessionState.getInstance().setCachedObject(uri);
                        packageIntent.setClass(context, MessageCompose.class);
                    }
                } else {
                    UiHelper.showToast(context, context.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
                    return true;
                }
                context.startActivity(packageIntent);
                return true;
            }

            // Both schemes open through ACTION_VIEW; any exception from startActivity is only
            // printed, and the URL still counts as handled.
            if (url.startsWith("geo:") || url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }


            // Any remaining URL is parsed as a native command; its callback index is read later,
            // when the asynchronous result arrives.
            final NativeOperation nativeCommend = new NativeOperation();
            nativeCommend.construct(url);
            // The cast requires the WebView's context to be an Activity here, or a
            // ClassCastException is thrown.
            if (NativeOperationInvoker.getInstance().handleNativeInvoke((Activity) context, nativeCommend, new NativeOperationInvoker.NativeOperationInvokerListener() {
                @Override
                public void onNativeViewPlugin(View rootView) {

                }

                @Override
                public void onNativeOperationCallBack(Object result) {

                    JSONObject jsonObject = null;

                    // A JSON result becomes {"success":true,"data":result}; a String result is
                    // treated as an error message, giving {"success":false,"errorMessage":result}.
                    if (result instanceof JSON) {
                        jsonObject = generateCallBackResult(true, null);
                        jsonObject.put("data", result);
                    }else if(result instanceof String){
                        jsonObject = generateCallBackResult(false, (String) result);
                    }

                    // call back
                    callBackJSBridge(view, nativeCommend.getCallbackIndex(), jsonObject.toJSONString());
                }

                @Override
                public void onNativeOperationInvoked() {

                }
            })) {
                return true;
            }
            return false;
        }
    }

    public interface OnUserSelectListener {
        public void onSingleSelect(String data);

        public void onMutiSelect(String data);

        public void onSingleSelect(org.json.JSONObject data);

        public void onMutiSelect(org.json.JSONObject data);
    }

    /**
     * Handles the two contact-picker request codes below; both read a ContactsResult from the
     * "result_for_choice" extra and report through onUserSelectListener as a JSON string. Nothing
     * happens when no data intent is returned.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == data) return;
        ContactsResult result;
        // handle result
        switch (requestCode) {
            case 18881:
                result = (ContactsResult) data.getSerializableExtra("result_for_choice");
                List<WBPersonPO> persons = result.getPersonResult();
                List<ContactDepartment> departments = result.getDepartmentResult();
                ContactDepartment department = null;
                WBPersonPO user = null;
                // A single choice is reported only when exactly one of the two lists has entries,
                // and then its first entry is used; for example, two persons and zero departments
                // reports the first person, while one of each reports nothing.
                if (persons.isEmpty() && !departments.isEmpty()) {
                    department = departments.get(0);
                }
                if (departments.isEmpty() && !persons.isEmpty()) {
                    user = persons.get(0);
                }
                JSONObject jsonObject = generateCallBackResult(true, null);
                if (user != null) {
                    // Unlike the department object and the multi-select entries, the single-user
                    // object carries no "type" key.
                    JSONObject userObject = new JSONObject();
                    userObject.put("id", user.getId());
                    userObject.put("email", user.getEmail());
                    userObject.put("name", user.getName());
                    userObject.put("login_name", user.getLogin_name());
                    userObject.put("avatar_url", user.getAvatar_url());
                    userObject.put("dept_id", user.getDept_id());
                    userObject.put("dept_code", user.getDept_code());
                    userObject.put("dept_name", user.getDept_name());
                    jsonObject.put("data", userObject);
                    if (onUserSelectListener != null) {
                        onUserSelectListener.onSingleSelect(jsonObject.toJSONString());
                    }
                } else if (department != null) {
                    JSONObject departmentObject = new JSONObject();
                    departmentObject.put("id", department.getId());
                    departmentObject.put("full_name", department.getFull_name());
                    departmentObject.put("short_name", department.getShort_name());
                    departmentObject.put("dept_id", department.getDept_id());
                    departmentObject.put("dept_code", department.getDept_code());
                    departmentObject.put("parent_dept_code", department.getParent_dept_code());
                    departmentObject.put("parent_dept_id",department.getParentDeptID());
                    departmentObject.put("type", "department");
                    jsonObject.put("data", departmentObject);
                    if (onUserSelectListener != null) {
                        onUserSelectListener.onSingleSelect(jsonObject.toJSONString());
                    }
                }
                break;
            // Multiple choice puts all users first, each tagged "type":"user", then all
            // departments tagged "type":"department", in one array under "data". Empty lists give
            // an empty array, and the callback is still made.
            case 18882:
                result = (ContactsResult) data.getSerializableExtra("result_for_choice");
                List<WBPersonPO> user_array = result.getPersonResult();
                List<ContactDepartment> department_array = result.getDepartmentResult();
                JSONArray dataArray = new JSONArray();
                for (int i = 0; i < user_array.size(); i++) {
                    WBPersonPO tempUser = user_array.get(i);
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("id", tempUser.getId());
                    tempObject.put("email", tempUser.getEmail());
                    tempObject.put("name", tempUser.getName());
                    tempObject.put("login_name", tempUser.getLogin_name());
                    tempObject.put("avatar_url", tempUser.getAvatar_url());
                    tempObject.put("dept_id", tempUser.getDept_id());
                    tempObject.put("dept_code", tempUser.getDept_code());
                    tempObject.put("dept_name", tempUser.getDept_name());
                    tempObject.put("type", "user");
                    dataArray.add(tempObject);
                }
                for (ContactDepartment tempDepartment : department_array) {
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("id", tempDepartment.getId());
                    tempObject.put("full_name", tempDepartment.getFull_name());
                    tempObject.put("short_name", tempDepartment.getShort_name());
                    tempObject.put("dept_id", tempDepartment.getDept_id());
                    tempObject.put("dept_code", tempDepartment.getDept_code());
                    tempObject.put("parent_dept_code", tempDepartment.getParent_dept_code());
                    tempObject.put("parent_dept_id",tempDepartment.getParentDeptID());
                    tempObject.put("type", "department");
                    dataArray.add(tempObject);
                }
                JSONObject multiObject = generateCallBackResult(true, null);
                multiObject.put("data", dataArray);
                if (onUserSelectListener != null) {
                    onUserSelectListener.onMutiSelect(multiObject.toJSONString());
                }
                break;
            default:
                break;
        }

    }

    /**
     * A null or empty index means the page asked for no callback, so nothing is sent. Otherwise
     * the page runs window.MXBridge.callback(index, data), with data inserted as raw JSON text.
     */
    private void callBackJSBridge(WebView view, String index, String data) {
        if (index != null && !"".equals(index)) {
            view.loadUrl("javascript:window.MXBridge.callback(" + toCallbackIndexLiteral(index) + "," + data + ")");
        }
    }

    private String toCallbackIndexLiteral(String index) {
        if (index.matches("-?\\d+")) {
            return index;
        }
        return JSON.toJSONString(index).replace("%", "\\u0025");
    }

    /**
     * Builds the envelope shared by every bridge and picker response; errorMessage is added only
     * on failure, and callers add "data" themselves on success.
     */
    private JSONObject generateCallBackResult(boolean success, String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", success);
        if (!success) {
            jsonObject.put("errorMessage", errorMsg);
        }
        return jsonObject;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void setKeyboardShown(boolean keyboardShown) {
        this.keyboardShown = keyboardShown;
    }

    /**
     * Empties the cache directory, then marks the WebView cache as not initialised in shared
     * preferences. Any exception, including a missing path, is printed and the flag is then left
     * unchanged.
     */
    public void clearAppCacheFolder() {
        try {
            clearAppCacheFolder(new File(webViewCacheDatabasePath));
            SharedPreferenceKeys.setWebViewCacheInited(context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Depth-first: each subdirectory is emptied before delete() is called on it, because a
     * directory can only be deleted once it is empty. The starting directory itself is kept.
     * Directories count toward the total; for example, a folder holding sub/x and y gives x, then
     * sub, then y, which is 3.
     */
    private int clearAppCacheFolder(File dir) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                File[] files = dir.listFiles();

                for (File file : files) {
                    if (file.isDirectory()) {
                        deletedFiles += clearAppCacheFolder(file);
                    }

                    if (file.delete()) {
                        deletedFiles++;
                    }
                }
            } catch (Exception e) {
                // keep the count of files deleted so far
            }
        }

        return deletedFiles;
    }

    public void setWebViewCacheDatabasePath(String webViewCacheDatabasePath) {
        this.webViewCacheDatabasePath = webViewCacheDatabasePath;
    }

    /**
     * Duplicates are not filtered; adding the same listener twice stores it twice.
     */
    public void addWebViewPageEventListener(WebViewPageEventListener listener) {
        if (webViewPageEventListenerList == null) {
            webViewPageEventListenerList = new ArrayList<>();
        }
        webViewPageEventListenerList.add(listener);
    }

    /**
     * Empties the list but keeps the instance, so after a clear the getter returns an empty list
     * rather than null.
     */
    public void clearWebViewPageEventListener() {
        if (webViewPageEventListenerList != null) {
            webViewPageEventListenerList.clear();
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect this manager's listeners.
     */
    public List<WebViewPageEventListener> getWebViewPageEventListenerList() {
        return webViewPageEventListenerList;
    }

    /**
     * A single listener kept apart from the list above; setting it replaces any earlier one.
     */
    public void setPageEventListener(WebViewPageEventListener pageEventListener) {
        this.pageEventListener = pageEventListener;
    }

    public WebViewPageEventListener getPageEventListener() {
        return pageEventListener;
    }
}
