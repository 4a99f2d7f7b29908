package com.welbefen.kit.api.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.MessageManager;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.MessageDetailActivity;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.qr.CaptureActivity;

import java.util.Map;

public class NativeOperationInvoker {

    /**
     * Of these methods, only onNativeOperationInvoked is called in this class, after a pending
     * request is accepted or refused successfully.
     */
    public interface NativeOperationInvokerListener {
        public void onNativeOperationInvoked();
        public void onNativeViewPlugin(View viewPlugin);
        public void onNativeOperationCallBack(Object object);
    }
    
	private static NativeOperationInvoker uniqueInstance = null;

	public static final String NATIVE_SHOW_THREAD = "native://showThread";
	private static final String NATIVE_SHOW_GROUP = "native://showGroup";
	private static final String NATIVE_PENDING_REQUEST = "native://pendingRequest";
	private static final String NATIVE_SHOW_SCAN = "native://showScan";
	private static final String NATIVE_SHOW_USER_DETAIL = "native://showUser";

	private NativeOperationInvoker() {
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static NativeOperationInvoker getInstance() {
		Object synchronizeObject = new Object();
		synchronized (synchronizeObject) {
			if (uniqueInstance == null) {
				synchronized (synchronizeObject) {
					uniqueInstance = new NativeOperationInvoker();
				}
			}
		}

		return uniqueInstance;
	}

    /**
     * Synchronized on the instance. Returns false for a null command, an empty or non-native
     * operation, an unknown command, or missing or non-positive parameters.
     */
    public synchronized boolean handleNativeInvoke(final Activity activity, NativeOperation cmd, final NativeOperationInvokerListener listener) {
        if (cmd == null) {
            return false;
        }
        if (cmd.getOperation() == null || "".equals(cmd.getOperation())) {
            return false;
        }

        if (!cmd.getOperation().startsWith("native://")) {
            return false;
        }

        if (NATIVE_SHOW_THREAD.equals(cmd.getOperation())) {
            if (cmd.getParam() != null && !cmd.getParam().isEmpty()) {
                MessagePO message = new MessagePO();
                MessageItemPO messageItem = new MessageItemPO();
                // The first param must be integer text: for example, ["42"] or [42] gives thread
                // id 42, while a non-numeric value throws NumberFormatException out of this
                // method.
                messageItem.setThread_id(Integer.parseInt(cmd.getParam().getString(0)));
                message.setMessageItemPO(messageItem);
                Intent intent = new Intent(activity, MessageDetailActivity.class);
                intent.putExtra("message", message);

                Map<String, String> paramaters = cmd.getUrlParamMap();
                if (paramaters != null) {
                    // A missing notification key gives Boolean.valueOf(null), which is false.
                    intent.putExtra("notification", Boolean.valueOf(paramaters.get("notification")));
                }
                // Started for a result, with request code 1, on the calling activity.
                activity.startActivityForResult(intent, 1);
            } else {
                return false;
            }
        } else if (NATIVE_SHOW_GROUP.equals(cmd.getOperation())) {
            if (cmd.getParam() != null && !cmd.getParam().isEmpty()) {
                final int group_id = Integer.parseInt(cmd.getParam().getString(0));
                // The group must exist in the current identity; otherwise a toast is shown and
                // true is still returned.
                if (CacheManager.getInstance().getUserAccount().getCurrentIdentity().getCurrentGroup(group_id) != null) {
                    MXUIEngine.getInstance().switchToCircle(activity, group_id);
                    activity.finish();
                } else {
                    UiHelper.showToastRes(activity, R.string.mx_message_group_delete, Toast.LENGTH_SHORT);
                }
            } else {
                return false;
            }
        } else if (NATIVE_PENDING_REQUEST.equals(cmd.getOperation())) {
            // Parameters are checked before the dialog is built, but the request id is parsed only
            // when an action is tapped.
            final JSONArray params = cmd.getParam();
            if (params == null || params.isEmpty()) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.mx_operation));
            String[] actions = {activity.getResources().getString(R.string.mx_agree),
                    activity.getResources().getString(R.string.mx_refuse), activity.getResources().getString(R.string.mx_cancel)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item indices follow the actions array: 0 agrees, 1 refuses and 2 cancels.
                    if (which == 0) {
                        // The ToastCallBack shows a progress dialog with the given title and
                        // message while the request runs.
                        new MessageManager().applyRequest(Integer.parseInt(params.getString(0)),
                                new ToastCallBack(activity, true, activity.getResources().getString(R.string.mx_warning_dialog_title),
                                        activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                                    @Override
                                    public void success(Object object) {
                                        UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_already_accept),
                                                Toast.LENGTH_SHORT);

                                        // The listener is told only on success.
                                        if (listener != null) {
                                            listener.onNativeOperationInvoked();
                                        }
                                    }

                                    // Failure keeps ToastCallBack's default handling and does
                                    // not notify the listener.
                                    @Override
                                    public void failure(MXError error) {
                                        super.failure(error);
                                    }
                                });
                        // The dialog closes as soon as the request is sent, not when its result
                        // arrives.
                        dialog.dismiss();
                    } else if (which == 1) {
                        new MessageManager().rejectRequest(Integer.parseInt(params.getString(0)),
                                new ToastCallBack(activity, true, activity.getResources().getString(R.string.mx_warning_dialog_title),
                                        activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                                    @Override
                                    public void success(Object object) {
                                        UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_already_refuse),
                                                Toast.LENGTH_SHORT);

                                        if (listener != null) {
                                            listener.onNativeOperationInvoked();
                                        }
                                    }

                                    @Override
                                    public void failure(MXError error) {
                                        super.failure(error);
                                    }
                                });
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }

                }
            });
            builder.show();
        } else if (NATIVE_SHOW_SCAN.equals(cmd.getOperation())) {
            // Needs no parameters; the scanner is started without waiting for a result.
            Intent intent = new Intent(activity, CaptureActivity.class);
            activity.startActivity(intent);
        } else if (NATIVE_SHOW_USER_DETAIL.equals(cmd.getOperation())) {
            if (cmd.getParam() == null || cmd.getParam().isEmpty()) {
                return false;
            }
            final int user_id = Integer.parseInt(cmd.getParam().getString(0));
            // Zero or negative ids are rejected with false.
            if (user_id > 0) {
                UiHelper.openPersonDetail(activity, user_id);
            } else {
                return false;
            }
        } else
            return false;

        return true;

    }
}
