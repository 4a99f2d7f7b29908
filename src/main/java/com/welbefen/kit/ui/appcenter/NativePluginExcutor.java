/*
 * Turns an app's native plugin config into a live MXPlugin and forwards launch, uninstall,
 * settings and init requests to it. Each request method reads the config for the app id through
 * AppcenterUtils, loads the class named by its launcher by reflection and calls the matching
 * plugin method, so a fresh plugin instance is made on every call and none is kept. Creation
 * failures are printed and the request is dropped, with handleSettingLauncher answering false.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.exception.MXException;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.plugin.android.MXPlugin;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

public class NativePluginExcutor {

    /**
     * Set by the first getInstance call; later calls return the same object.
     */
    private static NativePluginExcutor instance;

    public static NativePluginExcutor getInstance() {
        if (instance == null) {
            instance = new NativePluginExcutor();
        }
        return instance;
    }

    /**
     * Passes two separate parameter strings to start: the launcher_params fixed in the app's
     * config and the launchParams supplied by this caller.
     */
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, String launchParams) {
        AppPluginConfig appPluginConfig = AppcenterUtils
                .getAPPConfig(context, "native", appInfo.getApp_id(), false);
        String launcher = appPluginConfig.getLauncher();
        String launcherParams = appPluginConfig.getLauncher_params();
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(launcher);

        } catch (MXException e) {
            e.printStackTrace();
            return;
        }

        // The plugin sees only these four fields copied from AppInfo, with the avatar taken from
        // getAvatarUrlForCopy.
        MXAppInfo mxAppInfo = new MXAppInfo();
        mxAppInfo.setId(appInfo.getId());
        mxAppInfo.setAppID(appInfo.getApp_id());
        mxAppInfo.setName(appInfo.getName());
        mxAppInfo.setAvatarUrl(appInfo.getAvatarUrlForCopy());

        if (plugin == null) {
            return;
        }
        plugin.start(context, mxAppInfo, launcherParams, launchParams);
    }

    public void uninstallNativeApp(Context context, AppInfo appInfo) {
        AppPluginConfig appPluginConfig = AppcenterUtils
                .getAPPConfig(context, "native", appInfo.getApp_id(), false);
        String launcher = appPluginConfig.getLauncher();
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(launcher);
        } catch (MXException e) {
            e.printStackTrace();
            return;
        }

        MXAppInfo mxAppInfo = new MXAppInfo();
        mxAppInfo.setId(appInfo.getId());
        mxAppInfo.setAppID(appInfo.getApp_id());
        mxAppInfo.setName(appInfo.getName());
        mxAppInfo.setAvatarUrl(appInfo.getAvatarUrlForCopy());
        // Unlike start, uninstall receives no launcher params.
        plugin.uninstall(context, mxAppInfo);
    }

    /**
     * Returns the plugin's own answer for the settings entry at index, or false when the plugin
     * class cannot be created.
     */
    public boolean handleSettingLauncher(Context context, AppInfo appInfo, int index) {
        AppPluginConfig appPluginConfig = AppcenterUtils
                .getAPPConfig(context, "native", appInfo.getApp_id(), false);

        String launcher = appPluginConfig.getLauncher();
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(launcher);

        } catch (MXException e) {
            e.printStackTrace();
            return false;
        }

        MXAppInfo mxAppInfo = new MXAppInfo();
        mxAppInfo.setId(appInfo.getId());
        mxAppInfo.setAppID(appInfo.getApp_id());
        mxAppInfo.setName(appInfo.getName());
        mxAppInfo.setAvatarUrl(appInfo.getAvatarUrlForCopy());

        return plugin.handleSettingLauncher(context, mxAppInfo, index);

    }

    /**
     * Works from a bare app id, so no MXAppInfo is built and the plugin only receives the context.
     */
    public void handleAppInit(Context context, String appId) {
        AppPluginConfig appPluginConfig = AppcenterUtils.getAPPConfig(context, "native", appId, false);

        String launcher = appPluginConfig.getLauncher();
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(launcher);

        } catch (MXException e) {
            e.printStackTrace();
            return;
        }
        plugin.init(context);
    }

    /**
     * Loads the named class and calls its no-argument constructor only when it is MXPlugin or a
     * subtype. A null or empty name, an unknown class, a failing constructor or a non-plugin class
     * all leave ret null and end in MXException, so callers never receive null; for example
     * java.lang.String loads but fails isAssignableFrom.
     */
    private MXPlugin instantiatePlugin(String clazz) throws MXException {

        MXPlugin ret = null;

        try {
            Class c = null;
            if ((clazz != null) && !"".equals(clazz)) {
                c = Class.forName(clazz);
            }
            if (c != null && MXPlugin.class.isAssignableFrom(c)) {
                ret = (MXPlugin) c.newInstance();
            }

        } catch (Exception e) {
            // Reflection errors are only logged here; the null check below turns them into
            // MXException.
            e.printStackTrace();
            System.out.println("Error adding plugin " + clazz + ".");
        }

        if (ret == null) {
            throw new MXException("Plugin not found");
        }
        return ret;
    }
}
