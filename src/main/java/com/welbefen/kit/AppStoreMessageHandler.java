/*
 * Handles app store push messages: for an upgrade it stores the app's new version and version code
 * in the local database, then broadcasts a refresh limited to holders of the app signature
 * permission. Empty methods and null data are dropped; other methods are only logged.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;

import org.apache.cordova.LOG;

public class AppStoreMessageHandler {

  public void handleMessage(Context context, String method, JSONObject data) {
    if (TextUtils.isEmpty(method)) {
      return;
    }

    LOG.i("SystemAppStoreMessageHandler", "method:" + method);
    LOG.i("SystemAppStoreMessageHandler", "data:" + data);

    if (data == null) {
      return;
    }

    if (method.equals("upgrade")) {
      String appId = data.getString("app_id");
      String version = data.getString("version");
      int versionCode = data.getIntValue("version_code");
      LOG.i("SystemAppStoreMessageHandler", "app_id:" + appId);
      LOG.i("SystemAppStoreMessageHandler", "version:" + version);
      LOG.i("SystemAppStoreMessageHandler", "version_code:" + versionCode);

      AppInfo appInfo = new AppInfo();
      appInfo.setApp_id(appId);
      appInfo.setVersion(version);
      appInfo.setVersion_code(versionCode);
      // The database is updated before the broadcast so receivers reloading the list see the new
      // version.
      DBStoreHelper.getInstance(context).updateAppVersion(appInfo);

      Intent intent = new Intent("com.welbefen.appstore.refresh");
      LOG.i("SystemAppStoreMessageHandler", "sendBroadcast");
      intent.putExtra("com.welbefen.appstore.refresh.isNeedReoload", true);
      context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
    }
  }
}
