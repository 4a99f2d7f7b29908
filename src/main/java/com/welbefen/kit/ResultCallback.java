/*
 * Base for result handlers: subclasses implement success and failure, and the object also carries
 * a context and optional progress-dialog settings.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.api.bean.MXError;

public abstract class ResultCallback {

    protected boolean isShowProgressDialog;

    protected Context mContext;

    /**
     * 进度框标题
     */
    protected String dialogTitle;

    /**
     * 进度框内容
     */
    protected String dialogContent;

    public ResultCallback(Context context, boolean isShowProgressDialog, String dialogTitle, String dialogContent) {
        this.mContext = context;
        this.dialogContent = dialogContent;
        this.dialogTitle = dialogTitle;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    /**
     * Leaves the dialog title and content null and the dialog flag false.
     */
    public ResultCallback(Context context) {
        this.mContext = context;
    }

    /**
     * Also leaves the context null, so getContext returns null.
     */
    public ResultCallback() {
    }

    public abstract void success(Object response);

    public abstract void failure(MXError error);

    public Context getContext() {
        return mContext;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public String getDialogContent() {
        return dialogContent;
    }

    public boolean isShowProgressDialog() {
        return isShowProgressDialog;
    }
}
