/*
 * Launches a plugin app from its AppInfo, first comparing the locally installed version code with
 * the catalogue's version code. If the local copy is missing or older, the launch listener may
 * take over install or upgrade handling. Otherwise, when an upgrade listener is given, a server
 * upgrade check is sent in place of a launch. When no check is made, the app's locally recorded
 * type picks the path: html5 apps open in MXWebActivity with the plugin config of the current
 * identity, and native apps go to NativePluginExcutor.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.NativePluginExcutor;

public class PluginAppLauncher implements AppLauncher {

    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String urlParameters) {
        // launchApp takes the upgrade listener before the launch listener, so the two are passed
        // here in swapped order.
        launchApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchListener, urlParameters);
    }

    /**
     * 启动应用 which conatins app upgrade logic.
     *
     * @param context
     * @param appInfo
     */
    private void launchApp(Context context, final AppInfo appInfo, final AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, final AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, String parameters) {
        String appId = appInfo.getApp_id();
        // An empty app id stops the launch and reports a blank MXError to the upgrade listener;
        // with no upgrade listener nothing is reported.
        if (TextUtils.isEmpty(appId)) {
            if (onAPPUpgradeListener != null)
                onAPPUpgradeListener.onUpdateFail(new MXError());
            return;
        }
        boolean needInstall = false;
        boolean isNeedUpgrade = false;
        // A local version code of 0 means the app is not installed, so needInstall is true only in
        // that case.
        int localVersionCode = AppcenterUtils.getAPPVsrsionCode(context, appId);
        needInstall = localVersionCode == 0;

        int version_code = appInfo.getVersion_code();
        // Example: local 2 and catalogue 3 set isNeedUpgrade; local 3 and catalogue 3 do not. With
        // local 0 and catalogue 3, both flags are true.
        if (localVersionCode < version_code) {
            isNeedUpgrade = true;
        }
        // The hooks are asked only when the catalogue is newer and a launch listener exists; a
        // true return means the listener handled it and nothing more happens here. If
        // handleInstall returns false, handleUpgrade is still asked.
        if (isNeedUpgrade && onAPPLaunchListener != null) {
            if (needInstall && onAPPLaunchListener.handleInstall()) {
                //不自动安装app单独处理
                return;
            } else if (isNeedUpgrade && onAPPLaunchListener.handleUpgrade()) {
                //不自动更新app单独处理
                return;
            }
        }
        // With an upgrade listener, an outdated or missing app is not started in this call; the
        // listener receives either the AppUpgradeInfo or the error. Without one, the app is
        // launched even when outdated.
        if (onAPPUpgradeListener != null && (isNeedUpgrade || needInstall)) {
            AppCenterService service = new AppCenterService();
            service.checkAppUpgrade(appInfo.getUpgrade_info_url(), localVersionCode,
                    new ToastCallBack(context) {
                        @Override
                        public void success(Object response) {
                            onAPPUpgradeListener.onGetUpdateInfoSuccess((AppUpgradeInfo) response);
                        }

                        @Override
                        public void failure(com.welbefen.kit.api.bean.MXError error) {
                            onAPPUpgradeListener.onUpdateFail(error);
                        }
                    });
        } else {
            AppcenterLaunchHelper.getInstance().removeLoadingAppID(appId);
            // Apps whose feature is disabled show the license toast and do not start.
            if (!UiHelper.isFeatureEnabled(context, appId)) {
                UiHelper.showToastRes(context, R.string.mx_license_content, Toast.LENGTH_SHORT);
                return;
            }
            // The type comes from local app data, not from appInfo; types other than html5 and
            // native start nothing.
            String type = AppcenterUtils.getAPPType(context, appId);
            if ("html5".equalsIgnoreCase(type)) {
                if (onAPPLaunchListener != null) {
                    onAPPLaunchListener.onStart();
                }
                Intent intent = new Intent(context, MXWebActivity.class);
                boolean isSystemApp = false;
                isSystemApp = AppcenterUtils.isAssetApp(context, appId);
                // The base path depends on whether the app is bundled in the assets or installed
                // as a downloaded plugin.
                String basePath = AppcenterUtils.getWebPluginLaunchBasePath(context, appInfo.getApp_id(), isSystemApp);
                UserAccount userAccount = CacheManager.getInstance().getUserAccount();
                // The app config is stored per identity, so without a current identity there is no
                // config and no launch.
                if (userAccount == null || userAccount.getCurrentIdentity() == null) {
                    return;
                }
                AppConfig appConfig = AppCenterController.getInstance().getAppconfig(context, appInfo.getApp_id(), userAccount.getCurrentIdentity().getId());
                if (appConfig == null) {
                    return;
                }
                AppPluginConfig pluginConfig = appConfig.getAppPluginConfig();
                pluginConfig.setAppBasePath(basePath);
                pluginConfig.setLaunchUrl(pluginConfig.getLaunchUrl());
                pluginConfig.setAppID(appId);
                intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", pluginConfig);
                // handleIntent runs before startActivity, so the listener can add extras or flags
                // to the intent that is started.
                if (onAPPLaunchListener != null) {
                    onAPPLaunchListener.handleIntent(intent);
                }
                AppCenterService appCenterService = new AppCenterService();
                // Usage is reported to the server before the web activity starts.
                appCenterService.reportAppAnalysis(context, appInfo.getOid());
                context.startActivity(intent);
            } else if ("native".equalsIgnoreCase(type)) {
                if (onAPPLaunchListener != null) {
                    onAPPLaunchListener.onStart();
                }
                // Native apps are started by NativePluginExcutor, which also receives the launch
                // listener and the parameter string.
                NativePluginExcutor.getInstance().launch(context, appInfo, onAPPLaunchListener,parameters);
            }
        }
    }

    @Override
    public void launch(Context context, AppInfo appInfo) {
        // Without listeners there is no upgrade check and no install hook, so the app opens
        // directly if its feature is enabled and its type is known.
        launch(context, appInfo, null, null,null);
    }
}
