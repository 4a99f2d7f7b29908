/*
 * A dialog that approves or rejects the request whose id it was given, or just closes on cancel.
 * Approve and reject send the request through the dialog's own MessageManager with a
 * ToastCallBack. On success a toast is shown, the listener is notified and the dialog is
 * dismissed. On failure the ToastCallBack's own failure handling runs and then the dialog closes.
 */
package com.welbefen.kit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;

public class RequestConfirmDialog extends Dialog {

	/**
	 * Called after a successful approve or reject, but not on cancel or on failure.
	 */
	public interface ConfirmListener {
		public void onConfirmed();
	}

	private Context mContext;

	private MessageManager approvalService;

	private Button approveButton;
	private Button rejectButton;
	private Button cancelButton;

	private ConfirmListener listener;

	/**
	 * The id passed unchanged to both applyRequest and rejectRequest.
	 */
	private int requestId;

	public RequestConfirmDialog(Context context, ConfirmListener listener, int requestId, int theme) {
		super(context, theme);
		mContext = context;
		this.listener = listener;
		this.requestId = requestId;
		approvalService = new MessageManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_request_confirm_dialog);
		approveButton = (Button) findViewById(R.id.approve_btn);
		rejectButton = (Button) findViewById(R.id.reject_btn);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		approveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				approvalService.applyRequest(requestId, new ToastCallBack(mContext, true,
				    mContext.getResources().getString(R.string.mx_warning_dialog_title),
				    mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object object) {
						UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_already_accept),
						    Toast.LENGTH_SHORT);
						// The listener is called before dismiss and is not checked for null, so
						// the constructor must receive a non-null one.
						listener.onConfirmed();
						dismiss();
					}

					@Override
					public void failure(MXError error) {
						// The base failure handling runs first, and the dialog closes whether or
						// not the request went through.
						super.failure(error);
						dismiss();
					}
				});
			}
		});
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				approvalService.rejectRequest(requestId, new ToastCallBack(mContext, true, mContext.getResources()
				    .getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(
				    R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object object) {
						UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_already_refuse),
						    Toast.LENGTH_SHORT);
						listener.onConfirmed();
						dismiss();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						dismiss();
					}
				});
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sends no request and does not notify the listener.
				dismiss();
			}
		});
	}
}
