package com.welbefen.kit;

import android.content.Context;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXResponse;

/**
 * Request callback that shows a failure's message as a toast. success hands the result to
 * onSuccess as an MXResponse and failure hands the error to onError; subclasses override either
 * pair.
 */
public class ToastCallBack extends ResultCallback {

    /**
     * The same context as mContext, under the name some callers read.
     */
    protected Context context;

    public ToastCallBack(Context context) {
        super(context);
        this.context = context;
    }

    public ToastCallBack(Context context, boolean isShowProgressDialog, String dialogTitle, String dialogContent) {
        super(context, isShowProgressDialog, dialogTitle, dialogContent);
        this.context = context;
    }

    @Override
    public void success(Object response) {
        onSuccess(new MXResponse(response));
    }

    @Override
    public void failure(MXError error) {
        onError(error);
    }

    public void onSuccess(MXResponse response) {
    }

    /**
     * Shows the error's message; an error without a message shows nothing.
     */
    public void onError(MXError error) {
        if (mContext == null || error == null || error.getMessage() == null || error.getMessage().length() == 0) {
            return;
        }
        UiHelper.showToast(mContext, error.getMessage(), Toast.LENGTH_SHORT);
    }
}
