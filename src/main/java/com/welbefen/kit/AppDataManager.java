/*
 * Picks the app-center placement that matches a conversation's kind and asks AppCenterController
 * for the apps registered at that placement. Apart from the lazily created instance, the manager
 * holds no state.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.appstore.AppDetailConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

import java.util.List;

public class AppDataManager {

    private static AppDataManager instance = null;
    private static Object lock = new Object();

    public static AppDataManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new AppDataManager();
            }
        }

        return instance;
    }

    public List<AppInfo> getAppsForConversation(Context ctx, Conversation conversation) {
        String location = "";
        // The OCU test runs first, so an OCU conversation maps to the OCU location even if it is
        // also multi-user. A conversation that is neither OCU nor multi-user falls to the
        // single-chat location.
        if (conversation.isOCUConversation()) {
            location = AppDetailConfig.APP_LOCATION_IMMORE_OCU;
        } else if (conversation.isMultiUser()) {
            location = AppDetailConfig.APP_LOCATION_IMMORE_MUTI;
        } else {
            location = AppDetailConfig.APP_LOCATION_IMMORE_SINGLE;
        }
        return AppCenterController.getInstance().getAppsByLocation(ctx, location);
    }
}
