/*
 * Contract for starting an app from its AppInfo; AppCenterController.getAppLauncher picks an
 * implementation by app type.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

public interface AppLauncher {
    void launch(Context context, AppInfo appInfo);
    void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, AppCenterManager.OnAPPUpgradeListener onUpgradeListener, String launchParams);
}
