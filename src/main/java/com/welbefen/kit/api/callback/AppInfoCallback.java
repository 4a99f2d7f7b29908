package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXAppInfo;

import java.util.List;

/**
 * Receives the apps of the app center.
 */
public interface AppInfoCallback {

	public void onLoading();

	public void onResult(List<MXAppInfo> appInfos);

	public void onFail(MXError error);
}
