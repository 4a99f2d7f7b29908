package com.welbefen.kit;

/**
 * View layer callback abstract class
 * <p/>
 */
public abstract class ViewCallback extends ResultCallback {

    /**
     * callback
     */
    public ResultCallback mCallBack;

    /**
     * Set the callback, such as ToastCallBack, and take over its context and dialog settings.
     *
     * @param callBack
     */
    public void setViewCallBack(ResultCallback callBack) {
        // A null callback is ignored and earlier settings are kept.
        if (callBack == null) {
            return;
        }
        // Context and dialog settings follow the wrapped callback.
        mCallBack = callBack;
        mContext = callBack.getContext();
        isShowProgressDialog = callBack.isShowProgressDialog();
        dialogTitle = callBack.getDialogTitle();
        dialogContent = callBack.getDialogContent();


    }
}
