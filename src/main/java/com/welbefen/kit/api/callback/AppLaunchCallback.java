package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXAppInfo;

/**
 * Told how launching an app went: the app must be installed or upgraded first, the launch is
 * under way, or it failed.
 */
public interface AppLaunchCallback {

	public void onAppNeedInstall(MXAppInfo appInfo);

	public void onAppNeedUpgrade(MXAppInfo appInfo);

	public void onLoading();

	public void onFail(MXError error);
}
