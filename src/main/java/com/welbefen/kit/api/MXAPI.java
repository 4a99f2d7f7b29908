/*
 * Gives host apps one entry point into the kit. Most calls either forward to a shared internal
 * service or build an Intent that starts a kit screen. The MXAPI object and the service both live
 * in static fields, and the private constructor makes getInstance the only way to get the object,
 * so it runs before anything else. Each later getInstance call hands its Context on to the
 * service. Forwarding methods check that the service exists and otherwise do nothing or return 0,
 * false or null. Pickers and shares go through a blank relay activity selected by an integer type;
 * picker callbacks are parked in a callback host under a string key, and text, image and URI
 * payloads for chat, circle and mail screens travel through a session-wide cached object instead
 * of Intent extras.
 */
package com.welbefen.kit.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.api.callback.AppInfoCallback;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.api.internal.MXCallbackHost;
import com.welbefen.kit.api.internal.MXInternalService;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.UrlBuilder;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ClientCertificateLoader;
import com.welbefen.kit.ChainTrustManager;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;
import com.welbefen.kit.internal.circle.NewMessageTextActivity;
import com.welbefen.kit.internal.common.ContactsConfigActivity;
import com.welbefen.kit.internal.common.SystemChangePasswordActivity;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.sso.SSOLoginActivity;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.plugin.web.MXWebActivity;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;

public class MXAPI {
    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private static MXAPI instance;

    /**
     * Static and shared by every caller; each forwarding method below reads it and treats null as
     * a reason to skip the work.
     */
    private static MXInternalService mInternalService;

    private MXAPI() {
    }

    /**
     * The service is fetched only while the field is null. After that only its context is
     * replaced, so the service works with the Context from the most recent call, not the first
     * one.
     */
    public static MXAPI getInstance(Context context) {
        if (instance == null)
            instance = new MXAPI();
        if (mInternalService == null) {
            mInternalService = MXInternalService.getInstance(context);
        } else {
            mInternalService.setContext(context);
        }

        return instance;
    }

    /**
     * Returns null instead of throwing when no service is set; both log lines go out at debug
     * level before that check.
     */
    public MXCurrentUser currentUser() {
        Logger2.log("debug", "MXAPI [currentUser]");
        Logger2.log("debug", "MXAPI [currentUser]mInternalService:" + mInternalService);
        if (mInternalService != null)
            return mInternalService.getCurrentUser();
        return null;
    }

    /**
     * This method and the other view methods down to viewNetworkList pass straight to the service
     * with no arguments and quietly do nothing without it.
     */
    public void viewCurrentUser() {
        if (mInternalService != null)
            mInternalService.viewCurrentUser();
    }

    public void viewCurrentUserQRCode() {
        if (mInternalService != null)
            mInternalService.viewCurrentUserQRCode();
    }

    public void viewFavorite() {
        if (mInternalService != null)
            mInternalService.viewFavorite();
    }

    public void viewMessages() {
        if (mInternalService != null)
            mInternalService.viewMessages();
    }

    public void viewUploadedFile() {
        if (mInternalService != null)
            mInternalService.viewUploadedFile();
    }

    public void viewDownloadedFile() {
        if (mInternalService != null)
            mInternalService.viewDownloadedFile();
    }

    /**
     * Calls the service's viewNetlist; this is the only view wrapper whose target has a different
     * name.
     */
    public void viewNetworkList() {
        if (mInternalService != null)
            mInternalService.viewNetlist();
    }

    /**
     * The id is passed on unchecked, unlike the person id guards below.
     */
    public void startOcuChat(String ocuId) {
        if (mInternalService != null) {
            mInternalService.startOcuChat(ocuId);
        }
    }

    public void viewPersonInfo(String personID) {
        // Null or empty ids return before the service is reached. The same guard in both
        // personInfo overloads means their callback is never invoked for such input.
        if (personID == null || "".equals(personID)) {
            return;
        }
        if (mInternalService != null)
            mInternalService.viewPersonInfo(personID);
    }

    public void personInfo(String personID, UserCallback callback) {
        if (personID == null || "".equals(personID)) {
            return;
        }
        if (mInternalService != null)
            mInternalService.personInfo(personID, callback);
    }

    /**
     * Same as the UserCallback overload, but the service reports the result through a JSON
     * callback.
     */
    public void personInfo(String personID, MXJsonCallBack callback) {
        if (personID == null || "".equals(personID)) {
            return;
        }
        if (mInternalService != null)
            mInternalService.personInfo(personID, callback);
    }

    public void chat(String[] personIDs, MXApiCallback callback) {
        // A null or zero-length array returns without calling the callback, so callers get no
        // failure signal for it.
        if (personIDs == null || personIDs.length == 0) {
            return;
        }
        if (mInternalService != null) {
            mInternalService.chat(personIDs, callback);
        }
    }

    public void openConversation(int conversationId) {
        // Conversation ids of zero or below are treated as invalid and ignored.
        if (conversationId <= 0) {
            return;
        }
        if (mInternalService != null) {
            mInternalService.openConversation(conversationId);
        }
    }

    /**
     * This launcher and the next three start their screen directly from the given context and do
     * not need the internal service.
     */
    public void showGroupchatList(Context mContext) {
        Intent i = new Intent(mContext, GroupContactActivity.class);
        mContext.startActivity(i);
    }

    public void showOCUList(Context mContext) {
        Intent i = new Intent(mContext, ContactPublicGridActivity.class);
        mContext.startActivity(i);
    }

    public void changePassword(Context context) {
        Intent intent = new Intent(context, SystemChangePasswordActivity.class);
        context.startActivity(intent);
    }

    public void resetPassword(Context context, String url) {
        // A null or empty url returns before the resetting flag is set or any screen opens.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The password-resetting flag is set before the web screen starts, so it is already on
        // when that screen runs.
        UiHelper.setPasswordResetting(context, true);
        Intent intent = new Intent(context, MXWebActivity.class);
        // Relative paths get the configured server host in front: with host H and url "/pwd" the
        // page loads H + "/pwd". Any url starting with "http", including "https", is used as it
        // is.
        if (!url.startsWith("http")) {
            url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
        }
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        intent.putExtra("MXKIT_WEB_LAUNCH_TITLE", context.getResources().getString(R.string.mx_web_page_title_reset_password));
        // The plugin config hides the option menu and toolbar but keeps the web view title, and
        // repeats the final url as its launch url.
        AppPluginConfig appPluginConfig = new AppPluginConfig();
        appPluginConfig.setHideOptionMenu(true);
        appPluginConfig.setHideToolbar(true);
        appPluginConfig.setHideWebViewTitle(false);
        appPluginConfig.setLaunchUrl(url);
        intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", appPluginConfig);
        context.startActivity(intent);
    }

    public void contactsConfig(Context context) {
        Intent intent = new Intent(context, ContactsConfigActivity.class);
        context.startActivity(intent);
    }

    public void selectUser(Context context, String title, boolean multipleSelect, boolean returnFullUserInfo, UserCallback userCallback) {
        // The callback is stored first and only its key travels in the Intent. A null key stops
        // here, before any screen opens, and the callback is never called.
        String callbackKey = MXCallbackHost.getInstance().putCallback(userCallback);
        if (callbackKey == null)
            return;
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        // Type 100 tells the relay activity to run user selection; multipleSelect and
        // returnFullUserInfo go along as the two boolean extras.
        intent.putExtra("app2appType", 100);
        intent.putExtra("callbackKey", callbackKey);
        intent.putExtra("mxinterface_selectuser", multipleSelect);
        intent.putExtra("mxinterface_selectuser_all", returnFullUserInfo);
        intent.putExtra("mxinterface_selectuser_title", title);
        context.startActivity(intent);
    }

    public void selectUser(Context context, String title, boolean multipleSelect, boolean returnFullUserInfo, List<String> personIds, UserCallback userCallback) {
        // Same flow as the other selectUser overload, with the given person ids added as an extra
        // extra.
        String callbackKey = MXCallbackHost.getInstance().putCallback(userCallback);
        if (callbackKey == null)
            return;
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        intent.putExtra("app2appType", 100);
        intent.putExtra("callbackKey", callbackKey);
        intent.putExtra("mxinterface_selectuser", multipleSelect);
        // The cast compiles for any List, but the runtime object must be Serializable (an
        // ArrayList is). Otherwise a ClassCastException is thrown after the callback has already
        // been stored. A null list passes the cast.
        intent.putExtra("mxinterface_selectuser_person_id", (Serializable) personIds);
        intent.putExtra("mxinterface_selectuser_all", returnFullUserInfo);
        intent.putExtra("mxinterface_selectuser_title", title);
        context.startActivity(intent);
    }

    public void selectAddressContacts(Context context, String title, AddressContactsCallback userCallback) {
        // Address-book picking uses relay type 103 and the same store-callback-then-pass-key
        // order; a null key aborts.
        String callbackKey = MXCallbackHost.getInstance().putCallback(userCallback);
        if (callbackKey == null)
            return;
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        intent.putExtra("app2appType", 103);
        intent.putExtra("mxinterface_select_address_title", title);
        intent.putExtra("callbackKey", callbackKey);
        context.startActivity(intent);
    }

    public void shareToChat(Context context, ShareLink shareLink) {
        // Relay type 101 shares to chat. This overload turns the share confirmation flag off
        // explicitly.
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        intent.putExtra("app2appType", 101);
        intent.putExtra("is_need_share_confirm", false);
        intent.putExtra("SHARE_LINK", shareLink);
        context.startActivity(intent);
    }

    /**
     * This overload does not set is_need_share_confirm, so the relay activity's default applies.
     * It adds the app name and the confirm-after-share choice.
     */
    public void shareToChat(Context context, ShareLink shareLink, String appName, boolean needConfirmAfterShare) {
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        intent.putExtra("app2appType", 101);
        intent.putExtra("SHARE_LINK", shareLink);
        intent.putExtra("com.welbefen.intent.share.APP_NAME", appName);
        intent.putExtra("app2app_confirm_after_share", needConfirmAfterShare);
        context.startActivity(intent);
    }

    public void shareToChatAuto(Context context, ShareLink shareLink, int identityId, MXJsonCallBack mxJsonCallBack) {
        // Shares with no picker. A negative identity id or a null link fails the callback at once,
        // while identity id 0 is accepted. The callback is used without a null check on this path,
        // so callers must supply one.
        if (identityId < 0 || shareLink == null) {
            MXError error = new MXError();
            error.setMessage("参数错误");
            mxJsonCallBack.onFail(error);
            return;
        }
        MXUIEngine.getInstance().getChatManager().shareToChatAuto(context, identityId, shareLink, mxJsonCallBack);
    }

    /**
     * Relay type 102 shares to the circle. Here the share confirmation flag is forced on, unlike
     * the two-argument form below, which turns it off.
     */
    public void shareToCircle(Context context, ShareLink shareLink, String appName, boolean needConfirmAfterShare) {
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        intent.putExtra("app2appType", 102);
        intent.putExtra("SHARE_LINK", shareLink);
        intent.putExtra("is_need_share_confirm", true);
        intent.putExtra("com.welbefen.intent.share.APP_NAME", appName);
        intent.putExtra("app2app_confirm_after_share", needConfirmAfterShare);
        context.startActivity(intent);
    }

    public void shareToCircle(Context context, ShareLink shareLink) {
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        intent.putExtra("app2appType", 102);
        intent.putExtra("is_need_share_confirm", false);
        intent.putExtra("SHARE_LINK", shareLink);
        context.startActivity(intent);
    }

    public void shareToCircleAuto(Context context, int identityId, ShareLink shareLink, String content, MXApiCallback callback) {
        // Same parameter guard as shareToChatAuto, but the failure message comes from a string
        // resource, and the callback is used without a null check.
        if (identityId < 0 || shareLink == null) {
            MXError error = new MXError();
            error.setMessage(context.getResources().getString(R.string.mx_error_msg_parameter_error));
            callback.onFail(error);
            return;
        }
        // The post goes to the main group of the user's circle: an identity id is no group id.
        int groupId = 0;
        // The loop visits every joined group without stopping early. If more than one reports
        // isMain, the last one visited sets groupId. foundMain, not the value of groupId, decides
        // whether a main group was seen.
        boolean foundMain = false;
        for (com.welbefen.kit.api.bean.MXCircleGroup group : MXUIEngine.getInstance().getCircleManager().getJoinedGroup().values()) {
            if (group.isMain()) {
                groupId = group.getGroupId();
                foundMain = true;
            }
        }
        // With no main group joined, the callback fails with the same parameter-error message as
        // an invalid argument.
        if (!foundMain) {
            MXError error = new MXError();
            error.setMessage(context.getResources().getString(R.string.mx_error_msg_parameter_error));
            callback.onFail(error);
            return;
        }
        MXUIEngine.getInstance().getCircleManager().shareToCircle(context, groupId, shareLink, content, callback);
    }

    public void shareTextToChat(Context context, String text) {
        // Null text does nothing. Data type 0 marks text, and the string goes into the session
        // cache for the selector screen to pick up.
        if (text != null) {
            Intent intent = new Intent(context, ConversationSelecterActivity.class);
            intent.putExtra("app2app_data_type", 0);
            // setFlags replaces any flags already on the Intent rather than adding to them; the
            // same holds in every share method that calls it.
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            AppSessionState.getInstance().setCachedObject(text);
            context.startActivity(intent);
        }

    }

    public void shareImageToChat(Context context, Uri uri) {
        // Data type 1 marks a single image URI, cached the same way; a null uri does nothing.
        if (uri != null) {
            Intent intent = new Intent(context, ConversationSelecterActivity.class);
            intent.putExtra("app2app_data_type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            AppSessionState.getInstance().setCachedObject(uri);
            context.startActivity(intent);
        }

    }

    public void shareImagesToChat(Context context, List<Uri> uris) {
        // Data type 2 marks a list of image URIs; null or empty lists do nothing.
        if (uris != null && !uris.isEmpty()) {
            Intent intent = new Intent(context, ConversationSelecterActivity.class);
            intent.putExtra("app2app_data_type", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            AppSessionState.getInstance().setCachedObject(uris);
            context.startActivity(intent);
        }

    }

    public void shareToMail(Context context, Uri uri) {
        // The mail composer gets the URI through the session cache. The application id extra is
        // set to this app's own package name.
        if (uri != null) {
            Intent intent = new Intent(context, MessageCompose.class);
            intent.putExtra("com.android.browser.application_id", context.getPackageName());
            AppSessionState.getInstance().setCachedObject(uri);
            context.startActivity(intent);
        }

    }

    public void shareTextToCircle(Context context, String text) {
        if (text != null) {
            // The thumbnail is the host plus "/images/update.png?vc=" plus the app version name,
            // so version "2.1" ends in "?vc=2.1". The link url comes from UrlBuilder applied to
            // the text, and the title is the raw text.
            ShareLink shareLink = new ShareLink();
            shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost()
                    + "/images/update.png?vc=" + MXKit.getInstance().getAppVersionName());
            shareLink.setUrl(UrlBuilder.buildUrl(text));
            shareLink.setTitle(text);

            Intent intent = new Intent(context, NewMessageShareGraphActivity.class);
            intent.putExtra("app2app_data_type", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);

            // The text is cached as well as being carried in the share link extra.
            AppSessionState.getInstance().setCachedObject(text);

            // The current identity id is read from the cached account and written to preferences
            // before the composer starts.
            int currentIdentityId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
            PreferenceEngine.getInstance(context).setCurrentIdentityId(currentIdentityId);
            context.startActivity(intent);
        }

    }

    public void shareImageToCircle(Context context, Uri uri) {
        // Single images for the circle go to the text composer with data type 1, and the URI is
        // carried through the session cache.
        if (uri != null) {
            Intent intent = new Intent(context, NewMessageTextActivity.class);
            intent.putExtra("app2app_data_type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            AppSessionState.getInstance().setCachedObject(uri);
            context.startActivity(intent);
        }

    }

    public void shareImagesToCircle(Context context, List<Uri> uris) {
        // Multiple images use data type 2; a null or empty list opens nothing.
        if (uris != null && !uris.isEmpty()) {
            Intent intent = new Intent(context, NewMessageTextActivity.class);
            intent.putExtra("app2app_data_type", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            AppSessionState.getInstance().setCachedObject(uris);
            context.startActivity(intent);
        }

    }

    /**
     * appId and packageName go through unchecked, so null values reach the login screen as absent
     * extras.
     */
    public void startSSOLogin(Context context, String appId, String packageName) {

        Intent intent = new Intent(context, SSOLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("appId", appId);
        intent.putExtra("package_name", packageName);
        context.startActivity(intent);
    }


    /**
     * This query and the next call the same service count. The boolean picks the current-network
     * form (true) or the non-current form (false). Without a service both return 0.
     */
    public int queryNetworkChatUnread(int networkId) {
        if (mInternalService != null) {
            return mInternalService.getConversationTotalUnreadMessageCount(true, networkId);
        }
        return 0;
    }

    public int queryNonCurrentNetworkChatUnread(int networkId) {
        if (mInternalService != null) {
            return mInternalService.getConversationTotalUnreadMessageCount(false, networkId);
        }
        return 0;
    }

    /**
     * Returns false when no service exists, the same as when no unread mark is present.
     */
    public boolean checkNetworkCircleUnread(int networkId) {
        if (mInternalService != null) {
            return mInternalService.checkCircleUnreadMark(networkId);
        }
        return false;
    }

    /**
     * false can mean either that no service exists or that the service refused the switch.
     */
    public boolean switchNetwork(Context context, int networkId) {
        if (mInternalService != null) {
            return mInternalService.switchNetwork(context, networkId);
        }
        return false;
    }

    public void forceRefreshCircle() {
        if (mInternalService != null) {
            mInternalService.forceRefreshCircle();
        }
    }

    public void setCircleAutoRefresh() {
        if (mInternalService != null) {
            mInternalService.setCircleAutoRefresh();
        }
    }

    /**
     * The activity, graph, user names and callback are passed on unchanged.
     */
    public void createGraph(Activity activity, ConversationGraph graph, String[] usernames, MXJsonCallBack callback) {
        if (mInternalService != null) {
            mInternalService.createGraph(activity, graph, usernames, callback);
        }
    }

    public void getAppCenterInfos(AppInfoCallback callback) {
        if (mInternalService != null) {
            mInternalService.getAppCenterInfos(callback);
        }
    }

    /**
     * The deprecated overloads chain together. This one passes null extra data to the
     * three-argument form, which passes isForceData false to the four-argument form, the only one
     * that reaches the service.
     */
    @Deprecated
    public void launchAppInfo(MXAppInfo appInfo, AppLaunchCallback callback) {
        launchAppInfo(appInfo, null, callback);
    }

    @Deprecated
    public void launchAppInfo(MXAppInfo appInfo, String extraData, boolean isForceData, AppLaunchCallback callback) {
        if (mInternalService != null) {
            mInternalService.launchAppInfo(appInfo, extraData, isForceData, callback);
        }
    }

    @Deprecated
    public void launchAppInfo(MXAppInfo appInfo, String extraData, AppLaunchCallback callback) {
        launchAppInfo(appInfo, extraData, false, callback);
    }

    public void viewTopics() {
        if (mInternalService != null)
            mInternalService.viewTopics();
    }

    /**
     * All request parts go to the service exactly as given. Without a service the callback is
     * never called.
     */
    public void invokeRequest(String method, String path, List<NameValuePair> params, TreeMap<String, String> specificParams, List<String> paths, MXRequestCallBack callback) {
        if (mInternalService != null)
            mInternalService.invokeRequest(method, path, params, specificParams, paths, callback);
    }

    /**
     * Unlike resetPassword, the url is used exactly as given, with no empty check and no host
     * prefix, and all three hide flags come from the caller.
     */
    public void startMXWebView(Context context, String toURL, String title, boolean isHideOptionMenu, boolean isHideToolbar, boolean isHideWebViewTitle) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", toURL);
        intent.putExtra("MXKIT_WEB_LAUNCH_TITLE", title);
        AppPluginConfig appPluginConfig = new AppPluginConfig();
        appPluginConfig.setHideOptionMenu(isHideOptionMenu);
        appPluginConfig.setHideToolbar(isHideToolbar);
        appPluginConfig.setHideWebViewTitle(isHideWebViewTitle);
        appPluginConfig.setLaunchUrl(toURL);
        intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", appPluginConfig);
        context.startActivity(intent);
    }

    public void requestSMSVerifyCode(String phoneNumber, MXApiCallback callback) {
        // A null or empty number returns without calling the callback.
        if (phoneNumber == null || "".equals(phoneNumber)) {
            return;
        }
        if (mInternalService != null) {
            mInternalService.requestSMSVerifyCode(phoneNumber, callback);
        }
    }

    /**
     * true only means the service call returned without throwing. Ids of zero or below, a missing
     * service, or any exception all give false.
     */
    public boolean removeConversationMessage(int messageId) {
        if (messageId <= 0) {
            return false;
        }
        if (mInternalService != null) {
            try {
                mInternalService.removeConversationMessage(messageId);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public void copyLink(Context context, String link) {
        // Uses the older text clipboard service. setText replaces whatever is on the clipboard,
        // and then a short toast confirms the copy.
        ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(link);
        UiHelper.showToast(context, context.getString(R.string.mx_toast_have_copy_link_to_clipboard), Toast.LENGTH_SHORT);
    }

    // 用浏览器打开url地址
    public void openBrowser(Context context, String url) {
        // An implicit VIEW intent lets the system pick a handler for the parsed url. If no
        // installed app can handle it, startActivity throws ActivityNotFoundException. The
        // "direct" extra is set to true.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        intent.putExtra("direct", true);
        context.startActivity(intent);
    }

    /**
     * The orientation choice is stored per identity id in preferences; the getter below reads back
     * that same per-identity flag.
     */
    public void setScreenOrientation(Context context, int identityId, boolean isPortrait) {
        PreferenceEngine.getInstance(context).setUserScreenOrientation(identityId, isPortrait);
    }

    public boolean getScreenOrientation(Context context, int identityId) {
        return PreferenceEngine.getInstance(context).isUserScreenOrientation(identityId);
    }

    public void deleteMyDownloadFiles(Context context) {
        if (mInternalService != null) {
            mInternalService.deleteMyDownloadFiles(context);
        }
    }

    /**
     * Loads the key store again on each call. Any exception is printed and null is returned, so
     * callers must check for null.
     */
    public KeyStore getTrustKeyStore(Context context) {
        try {
            return ClientCertificateLoader.loadKeyStore(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps a freshly loaded key store in a ChainTrustManager. An exception while loading or
     * building it is printed and turns into null.
     */
    public TrustManager getTrustManager(Context context) {
        try {
            KeyStore trustKeyStore = ClientCertificateLoader.loadKeyStore(context);
            return new ChainTrustManager(trustKeyStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * isAdd chooses between adding and deleting. The person id is passed unchecked, unlike the
     * personInfo guards.
     */
    public void addOrDeleteContact(Context context, boolean isAdd, String personId, final MXRequestCallBack callback) {
        if (mInternalService != null) {
            mInternalService.addOrDeleteUserContact(context, isAdd, personId, callback);
        }
    }

}
