package com.welbefen.kit;

import com.welbefen.kit.api.bean.MXError;

/**
 * Waits in CallbackManager for the "response" push that answers a request; gets its data or
 * error.
 */
public interface ForwardCallBack {

    public void success(Object data);

    public void failure(MXError error);
}
