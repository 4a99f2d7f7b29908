package com.welbefen.kit.api.callback;

/**
 * An MXApiCallback that also receives its result as JSON text.
 */
public interface MXJsonCallBack extends MXApiCallback {

	public void onResult(String result);
}
