/*
 * Whatever system event delivers it, and without reading the incoming intent, it sends
 * PushReceiver the same explicit launch-alarm broadcast that the network receiver sends when
 * connected.
 */
package com.welbefen.kit.internal.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.internal.push.PushReceiver;

public class OSSystemEventMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent launchIntent = new Intent(context, PushReceiver.class);
        launchIntent.setAction("com.welbefen.kit.push.service.launch.alarm");
        context.sendBroadcast(launchIntent);

    }
}
