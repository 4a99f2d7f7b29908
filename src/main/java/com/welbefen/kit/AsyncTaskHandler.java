package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXResponse;
import com.welbefen.kit.internal.common.bean.UserAccount;

/**
 * Answers an incoming task message by pinging the server for the signed-in user and relaying the
 * outcome as a broadcast to the task URI, restricted by the app signature permission. The
 * message's content is only checked for null.
 */
public class AsyncTaskHandler {
  public void handleMessage(final Context context, JSONObject message) {
    if (message == null) {
      return;
    }

    UserAccount userAccount = CacheManager.getInstance().getUserAccount();

    if (userAccount == null) {
      return;
    }
    UserService userService = new UserService();
    userService.ping(new ToastCallBack(context) {

      @Override
      public void onSuccess(MXResponse response) {
        final Intent intent = new Intent(UiHelper.getTaskUri(context));
        intent.putExtra("response", response.getRaw());
        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
      }

      @Override
      public void onError(MXError error) {
        // Keeps the base error handling, then sends the HTTP status code as a string, the status
        // text and the response body, so receivers can tell a failure from the raw response sent
        // on success.
        super.onError(error);
        String code = String.valueOf(error.getNetworkResponse().statusCode);
        String errMsg = error.getNetworkResponse().statusText;
        String response = error.getNetworkResponse().data;
        final Intent intent = new Intent(UiHelper.getTaskUri(context));
        intent.putExtra("code", code);
        intent.putExtra("errMsg", errMsg);
        intent.putExtra("response", response);
        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
      }
    });
  }
}
