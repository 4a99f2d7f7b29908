/*
 * Assembles an AppConfig for one app id from the current identity's stored AppInfo and the files
 * in that app's directory. parse chains three readers: getPluginInfo reads plugin.properties,
 * getAppDetailConfig reads config.json with Gson, and getAppPluginConfig uses the PluginInfo's
 * type to choose a plugin config; the PluginInfo itself is not put into the AppConfig. A missing
 * file yields a null part, while an app absent from the database makes parse return null.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppDetailConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.appstore.PluginInfo;
import com.mx.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class AppConfigParser {
    public AppConfig parse(Context context, String appId){

        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        // Without a cached identity the lookup below uses identity id 0.
        int identityId = 0;
        if(userAccount!=null && userAccount.getCurrentIdentity()!=null){
            identityId=userAccount.getCurrentIdentity().getId();
        }
        DBStoreHelper dbStoreHelper= DBStoreHelper.getInstance(context);

        // The app must already be stored for this identity, which is why updateAppList writes the
        // database before configs are parsed.
        AppInfo appInfo=dbStoreHelper.getAppByAppId(identityId,appId);

        if(appInfo==null){
            return null;
        }

        PluginInfo pluginInfo = getPluginInfo(context, appInfo);
        AppDetailConfig appDetailConfig=getAppDetailConfig(context,appInfo);
        AppPluginConfig appPluginConfig = getAppPluginConfig(context,appInfo,pluginInfo);

        AppConfig appConfig = new AppConfig();
        appConfig.setAppDetailConfig(appDetailConfig);
        appConfig.setAppInfo(appInfo);
        appConfig.setAppPluginConfig(appPluginConfig);
        appConfig.setAppInfo(appInfo);

        return appConfig;
    }

    /**
     * Android and plugin types read config.json: a missing file gives null, and a read or Gson
     * error is logged and the blank AppDetailConfig made above is returned. Remote web and any
     * other type get the blank object.
     */
    private AppDetailConfig getAppDetailConfig(Context context,AppInfo appInfo){
        AppDetailConfig appDetailConfig = new AppDetailConfig();
        switch (appInfo.getType()) {
            case MXConstants.APPType.MXKIT_APP_TYPE_ANDROID:
            case MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN:
                String configPath = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + "config.json";
                if(!new File(configPath).exists()) {
                    return null;
                }
                BufferedReader reader = null;
                try{
                    reader = new BufferedReader(new FileReader(configPath));
                    appDetailConfig = new Gson().fromJson(reader,AppDetailConfig.class);
                    break;
                }catch (Exception e){
                    e.printStackTrace();
                    break;
                }finally {
                    // Runs after both the success and the error break, so the reader is closed
                    // either way; it is still null if the FileReader could not be opened.
                    FileUtils.close(reader);
                }
            case MXConstants.APPType.MXKIT_APP_TYPE_REMOTE_WEB:
                break;
            default:
                break;
        }
        return appDetailConfig;
    }

    /**
     * Android and plugin types read plugin.properties, returning null when the file is missing;
     * remote web always returns null and any other type an empty PluginInfo. Every ";" is stripped
     * and the value trimmed, so "12;" gives version code 12. An exception, such as a non-numeric
     * version_code, is logged and keeps whatever fields were already set.
     */
    private PluginInfo getPluginInfo(Context context, AppInfo appInfo) {
        Properties p = null;
        PluginInfo pluginInfo = new PluginInfo();
        String pluginPath = "";
        switch (appInfo.getType()) {
            case MXConstants.APPType.MXKIT_APP_TYPE_ANDROID:
            case MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN:
                try {
                    pluginPath = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + "plugin.properties";
                    if (!new File(pluginPath).exists()) {
                        return null;
                    }
                    p = AppcenterUtils.loadConfig(context, pluginPath);
                    String type = (String) p.get("type");
                    if (!TextUtils.isEmpty(type)) {
                        pluginInfo.setType(type.replace(";", "").trim());
                    }
                    String versionName = (String) p.get("version_name");
                    if (!TextUtils.isEmpty(versionName)) {
                        pluginInfo.setVersionName(versionName.replace(";", "").trim());
                    }
                    // Cleaned before the second emptiness check so a value of only ";" becomes ""
                    // and is skipped instead of reaching parseInt.
                    String version_code = (String) p.get("version_code");
                    if (!TextUtils.isEmpty(version_code)) {
                        version_code = version_code.replace(";", "").trim();
                    }
                    if (!TextUtils.isEmpty(version_code)) {
                        pluginInfo.setVersionCode(Integer.parseInt(version_code));
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case MXConstants.APPType.MXKIT_APP_TYPE_REMOTE_WEB:
                return null;
            default:
                break;
        }
        return pluginInfo;
    }


    /**
     * A null pluginInfo, as for remote web or a missing plugin.properties, gives null. Only
     * plugin-type apps get a config: "html5" selects the web plugin config, "native" the native
     * one, and any other declared type, like every android app, gives null.
     */
    private AppPluginConfig getAppPluginConfig(Context context, AppInfo appInfo, PluginInfo pluginInfo){
        if(pluginInfo==null){
            return null;
        }
        AppPluginConfig appPluginConfig = null;
        switch (appInfo.getType()) {
            case MXConstants.APPType.MXKIT_APP_TYPE_ANDROID:
                break;
            case MXConstants.APPType.MXKIT_APP_TYPE_PLUGIN:
                if ("html5".equalsIgnoreCase(pluginInfo.getType())) {
                    appPluginConfig = AppcenterUtils.getWebPluginAPPConfig(context, appInfo.getApp_id(), false);
                    return appPluginConfig;
                }
                if ("native".equalsIgnoreCase(pluginInfo.getType())) {
                    appPluginConfig = AppcenterUtils.getNativeAPPConfig(context, appInfo.getApp_id());
                }
                break;
            case MXConstants.APPType.MXKIT_APP_TYPE_REMOTE_WEB:
                break;
            default:
                break;
        }
        return appPluginConfig;
    }
}
