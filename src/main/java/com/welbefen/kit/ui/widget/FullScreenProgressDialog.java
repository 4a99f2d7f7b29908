/*
 * A ProgressDialog whose content is replaced by an inflated layout holding a progress bar, a text
 * indicator and a cancel button. The constructors inflate the layout once; show() then installs
 * it, and setProgress and setIndicator write straight into those inflated views.
 */
package com.welbefen.kit.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;

public class FullScreenProgressDialog extends ProgressDialog {
    private Context context;

    public FullScreenProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initDialog();
    }

    public FullScreenProgressDialog(Context context) {
        super(context);
        this.context = context;
        initDialog();
    }

    private TextView progressIndicator;
    private ProgressBar progressBar;
    private View dialogRoot;

    private OnUploadCancelListener onUploadCancelListener;

    /**
     * The Context passed to either constructor must be an Activity, since its layout inflater is
     * reached through a cast.
     */
    private void initDialog() {
        dialogRoot = ((Activity) context).getLayoutInflater().inflate(R.layout.mx_progressdialog, null);
        progressBar = (ProgressBar) dialogRoot.findViewById(R.id.progressBar);
        progressIndicator = (TextView) dialogRoot.findViewById(R.id.progressIndicator);
        Button cancelBtn = (Button) dialogRoot.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing cancel only notifies the listener, if one was set; dismissing the
                // dialog is left to that listener.
                if (onUploadCancelListener != null) {
                    onUploadCancelListener.onCancel();
                }
            }
        });
    }

    @Override
    public void show() {
        // The base dialog builds its own content while showing, so the inflated root is set
        // afterwards to replace it.
        super.show();
        setContentView(dialogRoot);
    }

    @Override
    public void setProgress(int value) {
        progressBar.setProgress(value);
    }

    public void setIndicator(String value) {
        progressIndicator.setText(value);
    }

    public void setOnUploadCancelListener(OnUploadCancelListener onUploadCancelListener) {
        this.onUploadCancelListener = onUploadCancelListener;
    }

    public interface OnUploadCancelListener {
        void onCancel();
    }
}
