package com.welbefen.kit.ui.appcenter.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 该 helper 根据 operation（launchApp://appid）中的 app id 来启动应用
 */
public class UrlAppLaunchHelper {

    private static final String NATIVE_LAUNCH_APP = "launchApp://";
    /**
     * One shared instance: appInfo and onAPPUpgradeListener are overwritten by each launch, and
     * listeners keep the appInfo that was current when they were built.
     */
    private static UrlAppLaunchHelper instance;
    private static Object lock = new Object();
    /**
     * Written by inspectOperation from the database lookup; early rejections leave the previous
     * value, and a failed lookup sets it to null.
     */
    private AppInfo appInfo;
    /**
     * Holds the most recently built upgrade listener.
     */
    private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;

    /**
     * The instance is created lazily on first use.
     */
    public static UrlAppLaunchHelper getInstance() {
        if (null == instance)
            synchronized (lock) {
                instance = new UrlAppLaunchHelper();
            }
        return instance;
    }

    public boolean launch(Context context, NativeOperation nativeOperation, final AppLaunchCallback appLaunchCallback) {
        // A true result means only that the operation was accepted; the controller may still run
        // an upgrade check or hand the case to the callback instead of starting the app.
        boolean canBeLaunch = inspectOperation(context, nativeOperation);
        if (canBeLaunch) {
            // The upgrade listener builds its own separate launch listener for the relaunch from
            // the upgrade dialog.
            AppCenterController.getInstance().launch(context, appInfo, getOnAPPLaunchListener(context, nativeOperation, appLaunchCallback), getOnAPPUpgradeListener(context, true, nativeOperation, appLaunchCallback), getFullParametersByNativeOperation(nativeOperation));
        }
        return canBeLaunch;
    }

    /**
     * check Operation
     *
     * @param context
     * @param nativeOperation
     * @return
     */
    private boolean inspectOperation(Context context, NativeOperation nativeOperation) {
        // Checks run in order, and any failure returns false with nothing launched: identity,
        // operation present and non-empty, prefix, non-empty id, then the app in the local store.
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }
        if (nativeOperation == null) {
            return false;
        }
        if (nativeOperation.getOperation() == null || "".equals(nativeOperation.getOperation())) {
            return false;
        }
        if (!nativeOperation.getOperation().startsWith(NATIVE_LAUNCH_APP)) {
            return false;
        }
        int identityId = userAccount.getCurrentIdentity().getId();
        String appID = nativeOperation.getOperation().substring(NATIVE_LAUNCH_APP.length());
        if (TextUtils.isEmpty(appID)) {
            return false;
        }
        // The lookup is scoped to the current identity, so an app known only under another
        // identity is rejected.
        appInfo = DBStoreHelper.getInstance(context).getAppByAppId(identityId, appID);
        if (appInfo == null) {
            return false;
        }
        return true;
    }

    private AppCenterManager.OnAPPLaunchListener getOnAPPLaunchListener(final Context context, final NativeOperation operation, final AppLaunchCallback callback) {
        // The appInfo is copied into a local final, so a later launch that overwrites the field
        // does not change this listener.
        final AppInfo appInfo = this.appInfo;
        return new AppCenterManager.OnAPPLaunchListener() {
            @Override
            public boolean handleInstall() {
                // This always returns true, so the launcher stops; the callback receives the name,
                // avatar, id and app id, and without a callback a toast asks the user to install.
                if (callback != null) {
                    MXAppInfo mxAppInfo = new MXAppInfo();
                    mxAppInfo.setName(appInfo.getName());
                    mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
                    mxAppInfo.setId(appInfo.getId());
                    mxAppInfo.setAppID(appInfo.getApp_id());
                    callback.onAppNeedInstall(mxAppInfo);
                } else {
                    UiHelper.showToast(context, context.getResources().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                }
                return true;
            }

            @Override
            public boolean handleUpgrade() {
                // With a callback it reports the upgrade and returns true. Without one, an
                // installed plugin returns false so the launcher carries on, which in
                // PluginAppLauncher leads to the upgrade check; otherwise a toast is shown and it
                // returns true.
                if (callback != null) {
                    MXAppInfo mxAppInfo = new MXAppInfo();
                    mxAppInfo.setName(appInfo.getName());
                    mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
                    mxAppInfo.setId(appInfo.getId());
                    mxAppInfo.setAppID(appInfo.getApp_id());
                    callback.onAppNeedUpgrade(mxAppInfo);
                } else {
                    if (AppcenterUtils.isPluginAppInstalled(context, appInfo.getApp_id())) {
                        return false;
                    }
                    UiHelper.showToast(context, context.getResources().getString(R.string.mx_app_store_app_upgrade_alert), Toast.LENGTH_SHORT);
                }
                return true;
            }

            @Override
            public void onStartFail() {
                // Failures reach the callback as an MXError carrying the fixed message "Launch
                // Fail.".
                if (callback != null) {
                    MXError mxError = new MXError();
                    mxError.setMessage("Launch Fail.");
                    callback.onFail(mxError);
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onLoading();
                }
            }

            @Override
            public void handleIntent(Intent intent) {
                // URL parameters are used only when the operation has no H5 parameters. Example:
                // the map {a=1, b=2} gives "a=1&b=2", in the map's iteration order, and is stored
                // as "mx_data".
                String parameters = null;
                if (TextUtils.isEmpty(operation.getH5Parameters())) {
                    if (!operation.getUrlParamMap().isEmpty()) {
                        StringBuffer normalParamStringBuffer = new StringBuffer();
                        Set<Map.Entry<String, String>> entrySet = operation.getUrlParamMap().entrySet();
                        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> next = iterator.next();
                            String key = next.getKey();
                            String value = next.getValue();
                            normalParamStringBuffer.append(key).append("=").append(value).append("&");
                        }
                        parameters = normalParamStringBuffer.toString();
                        // The check holds whenever at least one entry was appended; it trims the
                        // trailing "&", so "a=1&" becomes "a=1".
                        if (parameters.indexOf("&") != -1) {
                            parameters = parameters.substring(0, parameters.length() - 1);
                        }
                        intent.putExtra("mx_data", parameters);
                    }
                }
                // Each ext parameter becomes its own string extra, and their URL form is appended
                // to the string, for example "a=1&b=2" plus "&" plus the ext form.
                if (operation.getExtParamMap() != null && !operation.getExtParamMap().isEmpty()) {
                    Set<Map.Entry<String, String>> extEntrySet = operation.getExtParamMap().entrySet();
                    Iterator<Map.Entry<String, String>> iterator = extEntrySet.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        String key = next.getKey();
                        String value = next.getValue();
                        intent.putExtra(key, value);
                    }
                    if (parameters == null || "".equals(parameters)) {
                        parameters = operation.getExtParamForUrl();
                    } else {
                        parameters = parameters + "&" + operation.getExtParamForUrl();
                    }
                }
                // The combined string is added only when non-empty; with no URL or ext parameters
                // the extra is left out.
                if (parameters != null && !"".equals(parameters)) {
                    intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", parameters);
                }
                String type = AppcenterUtils.getAPPType(context, appInfo.getApp_id());
                // For html5 apps, setFlags replaces any flags already on the intent with NEW_TASK
                // alone, and the raw H5 parameters, possibly null, are passed as their own extra.
                if ("html5".equalsIgnoreCase(type)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS", operation.getH5Parameters());
                }
            }
        };
    }

    private AppCenterManager.OnAPPUpgradeListener getOnAPPUpgradeListener(final Context context, final boolean upgrade, final NativeOperation operation, final AppLaunchCallback callback) {
        final AppInfo appInfo = this.appInfo;
        final AppCenterManager.OnAPPLaunchListener launchListener = getOnAPPLaunchListener(context, operation, callback);
        onAPPUpgradeListener = new AppCenterManager.OnAPPUpgradeListener() {
            // Download, install and failure events are ignored; only onGetUpdateInfoSuccess acts.
            @Override
            public void onStart() {

            }

            @Override
            public void onProgressUpdate(int progress) {

            }

            @Override
            public void onDownloadComplete() {

            }

            @Override
            public void onStartInstall() {

            }

            @Override
            public void onInstallComplete() {

            }

            @Override
            public void onUpdateFail(MXError error) {

            }

            @Override
            public void onGetUpdateInfoSuccess(AppUpgradeInfo afterUpgradeInfo) {
                // Null info, as RemoteAppLauncher sends it, ends here with no dialog.
                if (afterUpgradeInfo == null) {
                    return;
                }
                // The dialog is shown only for an app installed as a plugin; otherwise the info is
                // dropped and nothing is shown.
                if (AppcenterUtils.isPluginAppInstalled(context, afterUpgradeInfo.getApp_id())) {
                    showWebUpgradeDialog(context, afterUpgradeInfo, appInfo, launchListener, operation);
                }
            }
        };
        return onAPPUpgradeListener;
    }

    /**
     * 显示更新升级的对话框
     */
    private void showWebUpgradeDialog(final Context context, AppUpgradeInfo upgradeInfo, final AppInfo appInfo, final AppCenterManager.OnAPPLaunchListener launchListener, final NativeOperation operation) {
        Log.i("AppcenterLaunchHelper", "[showWebUpgradeDialog]context:" + context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.mx_system_tip));
        long fileSize = 0;
        String format_content = "";
        String description = upgradeInfo.getDescription();
        // When isSmartUpgrade is true, the dialog shows the smart size; otherwise it shows the
        // full size.
        if (upgradeInfo.isSmartUpgrade()) {
            fileSize = upgradeInfo.getSmart_size();
        } else {
            fileSize = upgradeInfo.getSize();
        }
        String size_MB = FileUtils.formatFileSize(fileSize);

        // The message joins the installed version code, the description, the formatted size and
        // the new version, then adds a warning that names the app center.
        int version_code = AppcenterUtils.getAPPVsrsionCode(context, appInfo.getApp_id());
        String content = AppcenterUtils.handleDescription(context, version_code, description, size_MB, upgradeInfo.getVersion()) + String.format(context.getResources().getString(R.string.mx_contacts_app_update_descript_install_upgrade_warnning), context.getResources().getString(R.string.mx_app_center));
        String close_btn_text = context.getResources().getString(R.string.mx_close);
        builder.setMessage(content);
        // The positive button, labelled close, only dismisses the dialog.
        builder.setPositiveButton(close_btn_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // When the upgrade is not mandatory, a second button relaunches the current version
        // through launchPluginApp with the same parameter string; a mandatory upgrade offers only
        // close.
        if (!upgradeInfo.isMandatoryUpgrade()) {
            builder.setNegativeButton(context.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MXUIEngine.getInstance().getAppCenterManager().launchPluginApp(context, appInfo, null, launchListener, true, getFullParametersByNativeOperation(operation));
                }
            });
        }
        Log.i("AppcenterLaunchHelper", "SHOW DIALOG!!!");
        // Any exception from creating or showing the dialog is printed and the dialog is not
        // shown.
        try {
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将operation中的参数按照正确的顺序进行拼装，变成完整参数
     *
     * @param nativeOperation
     * @return
     */
    private String getFullParametersByNativeOperation(NativeOperation nativeOperation){
        // Joins parts in a fixed order: URL parameters when there are no H5 parameters, then the
        // ext parameters' URL form, then the first entry of getParam(). Example: {a=1}, ext form
        // "x=9" and first param "p" give "a=1&x=9&p". The result is null when no part applies.
        String normalParams = null;
        if (TextUtils.isEmpty(nativeOperation.getH5Parameters())) {
            if (!nativeOperation.getUrlParamMap().isEmpty()) {
                StringBuffer normalParamStringBuffer = new StringBuffer();
                Set<Map.Entry<String, String>> entrySet = nativeOperation.getUrlParamMap().entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    String key = next.getKey();
                    String value = next.getValue();
                    normalParamStringBuffer.append(key).append("=").append(value).append("&");
                }
                normalParams = normalParamStringBuffer.toString();
                // Trims the trailing "&" left by the loop.
                if (normalParams.indexOf("&") != -1) {
                    normalParams = normalParams.substring(0, normalParams.length() - 1);
                }
            }
        }
        if (nativeOperation.getExtParamMap() != null && !nativeOperation.getExtParamMap().isEmpty()) {
            if (normalParams == null || "".equals(normalParams)) {
                normalParams = nativeOperation.getExtParamForUrl();
            } else {
                normalParams = normalParams + "&" + nativeOperation.getExtParamForUrl();
            }
        }
        // Only the first entry of getParam() is used; any further entries are ignored.
        if (nativeOperation.getParam() != null && !nativeOperation.getParam().isEmpty()) {
            if (normalParams == null || "".equals(normalParams)) {
                normalParams = nativeOperation.getParam().getString(0);
            } else {
                normalParams = normalParams + "&" + nativeOperation.getParam().getString(0);
            }
        }
        return normalParams;
    }
}
