/*
 * Adapts ToastCallBack to string results: success turns the JSON payload into a string for
 * onSuccess, and failure passes errors on to onFailure.
 */
package com.welbefen.kit.api.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ToastCallBack;

/**
 *  处理接口请求的监听器
 */
public abstract class MXRequestCallBack extends ToastCallBack {

	public MXRequestCallBack(Context context) {
		super(context);
	}

	public MXRequestCallBack(Context context, boolean showProgressDialog, String title, String message) {
		super(context, showProgressDialog, title, message);
	}

	@Override
	public void success(Object object) {
		// The object must be a fastjson JSON value; anything else throws ClassCastException here.
		JSON result = (JSON) object;
		onSuccess(result.toJSONString());
	}

	@Override
	public void failure(final MXError error) {
		// A null error is dropped without calling onFailure.
		if (null != error) {
			onFailure(error);
		}
	}

	public abstract void onSuccess(String result);

	public abstract void onFailure(MXError mxError);
}
