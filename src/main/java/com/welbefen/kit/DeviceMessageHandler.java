/*
 * Wipes all local app data when a signed-in user receives a device message whose object_id equals
 * this device's unique identifier; any other message, or no signed-in user, is ignored.
 */
package com.welbefen.kit;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.UserAccount;

public class DeviceMessageHandler {

  public void handleMessage(Context context, JSONObject message) {

    if (message == null) {
      return;
    }

    UserAccount userAccount = CacheManager.getInstance().getUserAccount();

    if (userAccount == null) {
      return;
    }

    if ("device".equals(message.getString("object"))) {
      String objectId = message.getString("object_id");
      if (objectId != null && !"".equals(objectId)) {
        if (objectId.equals(UiHelper.getUniqueIdentifier(context))) {
          UiHelper.clearAllData(context);
        }
      }
    }
  }
}
