/*
 * Callback pair for an operation that yields either an untyped result object or an untyped error.
 */
package com.welbefen.kit.api.callback;

public interface MXCommonCallBack{
	public void onSuccess(Object obj);
	public void mxError(Object obj);
	}
