/*
 * On each broadcast it gets, without checking the action, it marks a forced refresh when the kit
 * configuration asks for one and rebroadcasts a network-status action. When the active network is
 * connected, it also asks PushReceiver to launch its alarm.
 */
package com.welbefen.kit.internal.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.internal.push.PushReceiver;

public class NetWorkStateMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // 开启强制刷新配置时，在网络变化时标记需要强制刷新
        if (MXKit.getInstance().getKitConfiguration() != null
                && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
            AppSessionState.getInstance().enableForceRefresh();
        }

        // 广播网络状态的变更
        Intent networkIntent = new Intent("com.welbefen.action.network.status");
        context.sendBroadcast(networkIntent);

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when no network is active, which is why the check below tests for null before
        // isConnected.
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();

        if (net != null && net.isConnected()) {

            // Explicit intent, so only PushReceiver gets the launch action, and only while a
            // connection exists.
            Intent launchIntent = new Intent(context, PushReceiver.class);
            launchIntent.setAction("com.welbefen.kit.push.service.launch.alarm");
            context.sendBroadcast(launchIntent);
        }

    }
}
