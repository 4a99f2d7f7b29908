/*
 * Opens apps that live at a URL rather than as installed plugins, and makes no upgrade check.
 * Plain URLs open in MXWebActivity, and relative ones get the server host as a prefix. URLs
 * beginning with "#" are in-app links: "#ocus/<id>" opens the conversation with an official
 * account, and "#topics" or "#topics/<id>" opens the topic list or one topic. For "#ocus", the
 * account details and then the conversation are fetched from the server when they are not cached
 * or stored locally.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.circle.CircleTopicsListActivity;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

public class RemoteAppLauncher implements AppLauncher {

    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, final AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String urlParameters) {
        // No upgrade info exists for remote apps, so null is passed; the upgrade listener built by
        // UrlAppLaunchHelper returns on null and shows no dialog.
        if (onAPPUpgradeListener != null) {
            onAPPUpgradeListener.onGetUpdateInfoSuccess(null);
        }
        launchRemoteWebApp(context, appInfo, onAPPLaunchListener);

    }

    /**
     * The two-argument overload starts nothing.
     */
    @Override
    public void launch(Context context, AppInfo appInfo) {

    }

    public void launchRemoteWebApp(Context context, AppInfo appItem, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener) {
        // An empty URL ends the launch with no callback and no message.
        if (TextUtils.isEmpty(appItem.getUrl())) return;
        if (!UiHelper.isFeatureEnabled(context, appItem.getApp_id())) {
            UiHelper.showToastRes(context, R.string.mx_license_content, Toast.LENGTH_SHORT);
            return;
        }
        // A leading "#" marks an in-app destination; these paths do not call handleIntent and do
        // not start MXWebActivity.
        if (appItem.getUrl().startsWith("#")) {
            launchInsideUrlApp(context, appItem);
        } else {
            Intent runIntent = new Intent(context, MXWebActivity.class);
            String url = appItem.getUrl();
            // Example: "/apps/index.html" becomes the server host followed by "/apps/index.html";
            // any URL starting with "http", including "https", is kept unchanged.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
            }
            runIntent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
            if (onAPPLaunchListener != null) {
                // handleIntent gets the intent before it is started, so listener changes take
                // effect.
                onAPPLaunchListener.handleIntent(runIntent);
            }
            AppCenterService appCenterService = new AppCenterService();
            appCenterService.reportAppAnalysis(context, appItem.getOid());
            context.startActivity(runIntent);
        }
    }

    /**
     * 站内远程应用 直接launch 跳转动作
     *
     * @param context
     * @param appInfo
     */
    private void launchInsideUrlApp(final Context context, final AppInfo appInfo) {
        String url = appInfo.getUrl();
        // Example: "#ocus/12" split on "/" gives ["#ocus", "12"], and index 1 is the account id
        // used for the lookup.
        if (url.startsWith("#ocus")) {
            String[] ocuIdParams = url.split("/");
            UserAccount userAccount = CacheManager.getInstance().getUserAccount();
            if (userAccount == null || userAccount.getCurrentIdentity() == null) {
                return;
            }
            final int identityId = userAccount.getCurrentIdentity().getId();
            // The cache is looked up per identity, so the same account id can be cached under one
            // identity but not another.
            final ConversationOcuInfo ocuInfo = CacheManager.getInstance().getOcuInfoByOcuId(identityId, ocuIdParams[1]);
            // The OCU is not cached for this network, so its details are fetched first; a failed
            // request gets ToastCallBack's default handling.
            if (ocuInfo == null) {
                ConversationService conversationService = new ConversationService();
                conversationService.getOcuDetailById(ocuIdParams[1], identityId, new ToastCallBack(context) {
                    @Override
                    public void success(Object response) {
                        // The usage report and the conversation start happen only after the
                        // details arrive, using the owner's public person id as the conversation
                        // user id.
                        super.success(response);
                        ConversationOCUOwner ocuOwner = (ConversationOCUOwner) response;
                        AppCenterService appCenterService = new AppCenterService();
                        appCenterService.reportAppAnalysis(context, appInfo.getOid());
                        startOcuConversation(context, ocuOwner.getPublic_person_id(), identityId);
                    }
                });
            } else {
                AppCenterService appCenterService = new AppCenterService();
                appCenterService.reportAppAnalysis(context, appInfo.getOid());
                // A cached account is reported and opened at once, with no network request.
                startOcuConversation(context, ocuInfo.getOcuUserID(), identityId);
            }
        } else if (url.startsWith("#topics")) {
            // "#topics" has no "/" and splits to one element, which opens the topic list;
            // "#topics/42" opens topic 42. A non-numeric id makes Integer.valueOf throw
            // NumberFormatException.
            String[] split = url.split("/");
            if (split.length == 1) {
                Intent intent = new Intent(context, CircleTopicsListActivity.class);
                // CLEAR_TOP brings back an existing instance of the activity in the task and
                // removes the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                int topic_id = Integer.valueOf(split[1]);
                Intent intent = new Intent(context, TopicsDetailActivity.class);
                intent.putExtra("topic_id", topic_id);
                intent.putExtra("topic_name", context.getString(R.string.mx_toast_topic_detail));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

        }
    }

    /**
     * Looks up the stored conversation for this user id and identity first. If one exists, it
     * opens through UiHelper.onConversationOpened. If not, it asks the server for it, showing a
     * dialog with a title and a message while the request runs.
     */
    private void startOcuConversation(final Context context, int ocuUserId, int identityId) {

        Conversation conversation = DBStoreHelper.getInstance(context).getConversationByGraphId(ocuUserId, identityId, null);
        final Intent intent = new Intent(context, ConversationActivity.class);
        if (conversation != null) {
            intent.putExtra("conversation_object", conversation);
            UiHelper.onConversationOpened(context, conversation, intent);
            context.startActivity(intent);
        } else {
            ConversationService conversationService = new ConversationService();
            conversationService.queryConversationByOcu(ocuUserId, new ToastCallBack(context, true, context.getResources().getString(R.string.mx_warning_dialog_title), context.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                @Override
                public void success(Object response) {
                    Conversation conversation = (Conversation) response;
                    // A null result opens nothing; a server conversation has its draft set to
                    // "true" before it is added to the intent built above.
                    if (conversation != null) {
                        conversation.setDraft("true");
                        intent.putExtra("conversation_object", conversation);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void failure(MXError error) {
                    // Failures keep ToastCallBack's default handling.
                    super.failure(error);
                }
            });
        }
    }
}
