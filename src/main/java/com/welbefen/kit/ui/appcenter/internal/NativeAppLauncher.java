/*
 * Starts an Android app described by an AppInfo, checking first whether it must be installed or
 * upgraded. launchAndroidApp compares the installed versionCode with the one offered. When the app
 * is missing or older, the launch listener may take over; otherwise, if an upgrade listener is
 * given, upgrade info is requested and either a cached APK is installed or the info goes to that
 * listener. If no install or update is needed, or there is no upgrade listener, the license is
 * checked and launchApp runs. launchApp builds an explicit component Intent, attaches an SSO token
 * from cache or from a server request, reports the launch and starts the activity.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

import java.io.File;

public class NativeAppLauncher implements AppLauncher {

    @Override
    public void launch(
            Context context,
            AppInfo appInfo,
            AppCenterManager.OnAPPLaunchListener callback,
            AppCenterManager.OnAPPUpgradeListener onAppUpgradeListener,
            String trigger) {
        launchAndroidApp(
                context,
                appInfo,
                onAppUpgradeListener,
                callback);
    }

    @Override
    public void launch(Context context, AppInfo appInfo) {

    }


    public void launchAndroidApp(final Context context, final AppInfo appInfo, final AppCenterManager.OnAPPUpgradeListener onAppUpgradeListener, final AppCenterManager.OnAPPLaunchListener callback) {

        String package_name = "";
        int version_code = 0;
        int c_version_code = 0;
        boolean need_ins = false;
        boolean need_update = false;
        String url = appInfo.getUpgrade_info_url();

        package_name = appInfo.getPackage_name();

        // c_version_code stays 0 when the package is not installed, which is what sets need_ins.
        // need_update is computed separately, so both can be true.
        PackageInfo info = UiHelper.getInstalledPackageInfo(context, package_name);
        if (info != null) {
            c_version_code = info.versionCode;
        }
        version_code = appInfo.getVersion_code();
        if (c_version_code == 0)
            need_ins = true;

        if (c_version_code < version_code)
            need_update = true;

        // The launch listener gets the first say: if handleInstall or handleUpgrade returns true,
        // the launch ends here and the listener handles the rest.
        if (need_ins) {
            boolean res = false;
            if (callback != null)
                res = callback.handleInstall();

            if (res)
                return;

        }

        if (need_update) {
            boolean res = false;
            if (callback != null)
                res = callback.handleUpgrade();

            if (res)
                return;

        }

        // The launch stops after this request; the app is not started when the result arrives.
        if (onAppUpgradeListener != null && (need_ins || need_update)) {
            AppCenterService mAppCenterService = new AppCenterService();

            ToastCallBack requestCallback = new ToastCallBack(context) {
                @Override
                public void success(Object target) {

                    // Re-checked on the response because the app may have been installed or
                    // upgraded while the request was in flight. In that case neither listener
                    // method is called.
                    PackageInfo info = UiHelper.getInstalledPackageInfo(context, appInfo.getPackage_name());
                    if (info != null && info.versionCode >= appInfo.getVersion_code()) {
                        return;
                    }

                    AppUpgradeInfo appUpgradeInfo = (AppUpgradeInfo)target;
                    // Downloads are looked up as <android install
                    // root><app_id>/<version_code>.apk, e.g. apps/7/15.apk. When that file exists
                    // it is installed directly and the listener receives null.
                    String path = AppcenterUtils.getAndroidAppInstallRoot() + appInfo.getApp_id() + File.separator + appUpgradeInfo.getVersion_code() + ".apk";
                    File f = new File(path);
                    if (f.exists()) {
                        UiHelper.installApk(mContext, path);
                        onAppUpgradeListener.onGetUpdateInfoSuccess(null);
                        return;
                    } else {
                        onAppUpgradeListener.onGetUpdateInfoSuccess(appUpgradeInfo);
                    }

                }

                @Override
                public void failure(MXError error) {
                    onAppUpgradeListener.onUpdateFail(error);
                }

            };
            mAppCenterService.checkAppUpgrade(url, c_version_code, requestCallback);

            return;
        }


        // The license is checked only on the direct launch path, after the install and upgrade
        // branches have returned.
        if (!UiHelper.checkAppLicense(context, appInfo.getApp_id())) {
            UiHelper.showToast(context, R.string.mx_license_content, Toast.LENGTH_SHORT);
            return;
        }

        if (callback != null)
            callback.onStart();


        launchApp(context, appInfo, callback);
    }


    public void launchApp(final Context context, final AppInfo appInfo, final AppCenterManager.OnAPPLaunchListener listener) {
        AppcenterLaunchHelper.getInstance().removeLoadingAppID(appInfo.getApp_id());
        String packageName = appInfo.getPackage_name();
        String android_launcher = appInfo.getAndroid_launcher();

        // When a launcher class is named but the package is not installed, nothing is started.
        if (!TextUtils.isEmpty(packageName)) {
            if (!TextUtils.isEmpty(android_launcher))
                if (!UiHelper.isPackageInstalled(context, packageName))
                    return;
        }
        Intent intent = null;
        // ".Main" becomes package + ".Main", a bare "Main" becomes package + ".Main", and a name
        // that already has a dot inside is kept as is. android_launcher must be non-null here.
        if (android_launcher.startsWith("."))
            android_launcher = packageName + android_launcher;
        else if (!android_launcher.contains("."))
            android_launcher = packageName + "." + android_launcher;

        intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(packageName, android_launcher));

        // The listener can add extras or flags before the token is attached.
        if (listener != null)
            listener.handleIntent(intent);

        // Without a cached account and current identity, the intent is built but never started.
        UserAccount ua = CacheManager.getInstance().getUserAccount();
        if (ua == null || ua.getCurrentIdentity() == null) {
            return;
        }
        int identityId = ua.getCurrentIdentity().getId();
        // Tokens are cached per identity and app id. A cached token skips the network request.
        String cached_sso_token = CacheManager.getInstance().getCachedString(identityId, appInfo.getApp_id());
        if (!TextUtils.isEmpty(cached_sso_token)) {
            intent.putExtra("mx_sso_token", cached_sso_token);
            new AppCenterService().reportAppAnalysis(
                    context,
                    appInfo.getOid());
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                UiHelper.showToast(context, context.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
            }
            return;
        }

        final Intent final_intent = intent;
        // The activity starts even if the fetched token is empty, just without the mx_sso_token
        // extra. FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an activity.
        ToastCallBack requestCallback = new ToastCallBack(context) {
            @Override
            public void success(Object target) {
                String sso_token = (String)target;
                if (!TextUtils.isEmpty(sso_token)) {
                    final_intent.putExtra("mx_sso_token", sso_token);
                }
                new AppCenterService().reportAppAnalysis(
                        context,
                        appInfo.getOid());
                try {
                    context.startActivity(final_intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.showToast(context, context.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                }
            }
        };
        new AppCenterService().requestSsoToken(appInfo.getApp_id(), requestCallback);
    }


}
