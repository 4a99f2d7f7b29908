package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXError;

/**
 * Result listener for business operations; a failure arrives through onFail with an MXError.
 */
public interface MXApiCallback {
	
	/**
	 * 业务相关操作成功回调
	 */
	public void onSuccess();
	/**
	 * 业务相关请求执行中回调
	 */
	public void onLoading();
	
	/**
	 * 业务相关请求失败
	 * @param error 错误信息
	 */
	public void onFail(MXError error);

	
}
