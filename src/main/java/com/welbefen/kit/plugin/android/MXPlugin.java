/*
 * Base class for app plugins: every hook does nothing by default and handleSettingLauncher returns
 * false, so a subclass overrides only the hooks it needs.
 */
package com.welbefen.kit.plugin.android;

import android.content.Context;

import com.welbefen.kit.api.bean.MXAppInfo;

/**
 * App 中应用的集成类，开发者需要实现
 */

public abstract class MXPlugin {
    public boolean handleSettingLauncher(Context context, MXAppInfo appInfo, int action) {
        return false;
    }

    public void init(Context context) {

    }

    public void uninstall(Context context, MXAppInfo appInfo) {

    }

    public void start(Context context, MXAppInfo appInfo, String action, String bundle) {

    }

    public void start(Context context, MXAppInfo appInfo, String url) {

    }
}
