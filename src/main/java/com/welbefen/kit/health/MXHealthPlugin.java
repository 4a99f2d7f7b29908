package com.welbefen.kit.health;

import android.content.Context;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.plugin.android.MXPlugin;

/**
 * The health app's native launcher (named in its package's android/config.properties): the app
 * center's launch, install and uninstall of "running_man" reach MXHealth through it.
 */
public class MXHealthPlugin extends MXPlugin {

    @Override
    public void init(Context context) {
        MXHealth.getInstance().startSensorService(context);
    }

    @Override
    public void uninstall(Context context, MXAppInfo appInfo) {
        MXHealth.getInstance().unInstallApp(context, appInfo);
    }

    @Override
    public void start(Context context, MXAppInfo appInfo, String action, String bundle) {
        MXHealth.getInstance().startActivity(context, appInfo, bundle);
    }
}
