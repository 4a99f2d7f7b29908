/*
 * Picks a launcher by app type, forwards native-plugin settings and init to NativePluginExcutor,
 * and keeps per-identity app configs in CacheManager in step with the app list in the database.
 * Configs come from AppConfigParser reading files on disk and are saved under the current identity
 * id; getAppconfig falls back to refreshAppList, which reparses every stored app, on a cache miss.
 * Server loads go through AppCenterService with a ToastCallBack, and a successful request for the
 * user's own apps writes the list to DBStoreHelper and then rebuilds configs. The listener and
 * service live on the shared instance from getInstance.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;

import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppDetailConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.NativePluginExcutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppCenterController {

    private static AppCenterController instance;
    /**
     * Only stored and returned here; nothing in this class invokes it.
     */
    private OnAppInstallListener onAppInstallListener;

    private AppCenterService appCenterService;
    private static Object lock = new Object();

    private AppConfigParser appConfigParser = new AppConfigParser();

    /**
     * The field is always null when the constructor runs, so each instance creates its own
     * AppCenterService.
     */
    public AppCenterController() {

        if (appCenterService == null) {
            appCenterService = new AppCenterService();
        }
    }

    public static AppCenterController getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new AppCenterController();
            }
        }
        return instance;
    }

    public OnAppInstallListener getOnAppInstallListener() {
        return this.onAppInstallListener;
    }

    public void setOnAppInstallListener(OnAppInstallListener onAppInstallListener) {
        this.onAppInstallListener = onAppInstallListener;
    }

    /**
     * Android type maps to NativeAppLauncher and remote web to RemoteAppLauncher; plugin type and
     * any unrecognised type share PluginAppLauncher. A new launcher is made per call, and only a
     * null appInfo gives null.
     */
    public AppLauncher getAppLauncher(AppInfo appInfo){
        if(appInfo==null){
            return null;
        }
        AppLauncher appLauncher  = null;
        switch (appInfo.getType()) {
            case MXConstants.APPType.MXKIT_APP_TYPE_ANDROID:
                appLauncher = new NativeAppLauncher();
                break;
            case MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN:
                appLauncher = new PluginAppLauncher();
                break;
            case MXConstants.APPType.MXKIT_APP_TYPE_REMOTE_WEB:
                appLauncher = new RemoteAppLauncher();
                break;
            default:
                appLauncher = new PluginAppLauncher();
                break;
        }
        return  appLauncher;
    }

    /**
     * The launcher for the app's type runs first; the mx_apps_launch click event, carrying appID
     * when appInfo is present, is reported after launcher.launch returns.
     */
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, AppCenterManager.OnAPPUpgradeListener onUpgradeListener, String launchParams) {
        AppLauncher appLauncher = AppCenterController.getInstance().getAppLauncher(appInfo);
        appLauncher.launch(context, appInfo, onAPPLaunchListener, onUpgradeListener, launchParams);

        HashMap<String, String> params = new HashMap<String, String>();
        if (appInfo != null) {
            params.put("appID", appInfo.getApp_id());
        }
        MXKit.getInstance().callBackClickNumberEvent(context, "mx_apps_launch", params);
    }

    /**
     * Only a plugin-type app whose AppcenterUtils type is "native" in any letter case reaches
     * NativePluginExcutor; every other app returns false without loading a plugin.
     */
    public boolean handleSettingLauncher(Context context, AppInfo appInfo, int index) {
        if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
            String appType = AppcenterUtils.getAPPType(context, appInfo.getApp_id());
            if ("native".equalsIgnoreCase(appType)) {
                return NativePluginExcutor.getInstance().handleSettingLauncher(context, appInfo, index);
            }
            return false;
        }
        return false;
    }

    public void handleAppInit(Context context, AppInfo appInfo) {
        // Uses the same plugin-type and native checks as handleSettingLauncher; other apps are
        // ignored.
        if (appInfo.getType() == MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
            String appType = AppcenterUtils.getAPPType(context, appInfo.getApp_id());
            if ("native".equalsIgnoreCase(appType)) {
                NativePluginExcutor.getInstance().handleAppInit(context, appInfo.getApp_id());
                return;
            }
        }
    }

    public List<AppInfo> loadAppList(Context context, int userId) {
        return appCenterService.loadAppList(context, userId);
    }

    /***
     * 解析app的相关信息 并入库
     * @param context
     * @param appInfos
     */
    public void updateAppconfigByApps(Context context, List<AppInfo> appInfos) {
        // Configs are keyed by the current identity id, so nothing is parsed or saved without one.
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount==null || userAccount.getCurrentIdentity()==null){
            return;
        }
        // Each app is parsed on its own, reading its stored AppInfo and its config files.
        for (AppInfo appInfo : appInfos) {
            AppConfig appConfig = appConfigParser.parse(context, appInfo.getApp_id());
            // A null config skips only that app, which keeps its previous cached config.
            if(appConfig==null){
                continue;
            }
            CacheManager.getInstance().saveAppConfig(appConfig, userAccount.getCurrentIdentity().getId());
        }

    }

    /**
     * Cache first; on a miss refreshAppList reparses every stored app of the current identity, not
     * of userId, and the cache is read once more, so null can still come back if parsing this app
     * yields nothing.
     */
    public AppConfig getAppconfig(Context context, String appId, int userId) {
        AppConfig appConfig = null;
        appConfig = CacheManager.getInstance().getAppConfig(appId, userId);
        if (appConfig == null) {
            //更新数据库
            refreshAppList(context);
            appConfig = CacheManager.getInstance().getAppConfig(appId, userId);

        }
        return appConfig;
    }

    /***
     * 获取在位置xxx显示的应用
     * @param location
     * @return
     */
    public List<AppInfo> getAppsByLocation(Context context, String location) {
        List<AppInfo> appInfos = new ArrayList<AppInfo>();
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        int identityId = 0;
        if(userAccount==null || userAccount.getCurrentIdentity()==null){
            return appInfos;
        }
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            identityId = userAccount.getCurrentIdentity().getId();
        }

        List<AppInfo> tempAppinfos = loadAppList(context, identityId);
        for (AppInfo appInfo : tempAppinfos) {
            AppConfig appConfig = getAppconfig(context, appInfo.getApp_id(), identityId);
            if (appConfig == null) {
                continue;
            }
            AppDetailConfig appDetailConfig = appConfig.getAppDetailConfig();
            if (appDetailConfig == null) {
                continue;
            }
            if (appDetailConfig.isAppInLocation(location)) {
                appInfos.add(appInfo);
            }
        }


        return appInfos;
    }

    public void loadAppsFromServer(MXInterface mxInterface, int identityId, int parentId, final ToastCallBack toastCallBack) {
        appCenterService.loadApps(mxInterface, identityId, parentId, toastCallBack);
    }

    /***
     * 获取当前所在的网络下应用列表
     * @param context
     * @param userId
     * @param parentId
     * @param toastCallBack
     */
    public void loadCurrentNetworkApps(Context context, int userId, int parentId, ToastCallBack toastCallBack) {
        appCenterService.loadCurrentNetworkApps(context, userId, parentId, toastCallBack);
    }

    /**
     * The database must be written first: AppConfigParser.parse reads each app back through
     * DBStoreHelper by app id, so parsing before the write would miss newly added apps.
     */
    public void updateAppList(Context context, List<AppInfo> datas) {
        //更新登录人的数据
        DBStoreHelper.getInstance(context).updateApps(datas);

        //设置缓存，更新当前人员的配置信息
        updateAppconfigByApps(context, datas);
    }

    /***
     * 根据当前用户，刷新数据列表及其配置信息
     * @param context
     */
    public void refreshAppList(Context context) {
        // Does nothing without a current identity; otherwise rebuilds configs for that identity's
        // stored apps.
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        int userId = 0;
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
             userId = userAccount.getCurrentIdentity().getId();
            List<AppInfo> appInfos = AppCenterController.getInstance().loadAppList(context, userId);
            updateAppconfigByApps(context, appInfos);
        }
    }

    /***
     * 刷新网络列表，更新数据列表
     * @param context
     * @param networkId
     */
    public void switchNetwork(Context context, int networkId) {
        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        if (appCenterManager != null) {
            MXUIEngine.NetworkSwitchListener listener = appCenterManager.getNetworkSwitchListener();
            if (listener != null) {
                listener.switchNetwork(networkId);
                return;
            }
        }
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        int userId=-1000;
        if(userAccount==null || userAccount.getCurrentIdentity()==null){
            return;
        }
        if(userAccount!=null && userAccount.getCurrentIdentity()!=null){
            userId=userAccount.getCurrentIdentity().getId();
        }
        List<AppInfo> appInfos = AppCenterController.getInstance().loadAppList(context, userId);
        if (appInfos == null || appInfos.isEmpty()) {
            requestUserApps(context,  userId);
        } else {
            AppCenterController.getInstance().updateAppconfigByApps(context, appInfos);
        }
    }

    /**
     * 重新获取数据列表
     *
     * @param context
     * @param identityId
     */
    private void requestUserApps(final Context context, int identityId) {

        // On success the force-refresh flag is cleared when the kit configuration enables it, even
        // if the response is null; a non-null response is cast to ArrayList<AppInfo> and stored
        // through updateAppList using the callback's mContext. failure does nothing.
        ToastCallBack callback = new ToastCallBack(context) {

            @Override
            public void success(Object responseObj) {
                if (MXKit.getInstance().getKitConfiguration() != null
                        && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
                    AppSessionState.getInstance().disableForceRefresh();
                }
                if (responseObj == null) {
                    return;
                }
                List<AppInfo> tempAppList = (ArrayList<AppInfo>) responseObj;
                //异步更新数据列表
                AppCenterController.getInstance().updateAppList(
                        mContext,
                        tempAppList);
            }

            @Override
            public void failure(MXError error) {

            }
        };
        // Asks for the identity's own apps with parentId -1; the result is stored only by the
        // callback above.
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, identityId,
                -1, callback);
    }

    public interface OnAppInstallListener {
        public boolean onInstall(AppInfo appInfo);
    }

    /**
     * Runs plugin init only for a plugin-type app whose version_code equals the version
     * AppCenterManager reports as current, e.g. 5 and 5 initialise while 4 and 5 do nothing; other
     * types return at once.
     */
    public void isNeedInit(Context context, AppInfo appInfo){
        if (appInfo.getType() != MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN) {
            return;
        }

        int currentVersion = MXUIEngine.getInstance().getAppCenterManager().getCurrentVersion(context,appInfo);
        if(appInfo.getVersion_code()==currentVersion){
            handleAppInit(context, appInfo);
        }
    }
}
