/*
 * Broadcast receiver that restarts the step-counting service when it has stopped. On any broadcast
 * it works out the current user's id, returns early unless that user's install flag in
 * PreferenceStore is true, then asks PushUtil whether SensorService is running and starts it
 * through MXHealth only if it is not; the timestamp is used for logging alone.
 */
package com.welbefen.kit.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.DateUtils2;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.PreferenceStore;
import com.welbefen.kit.PushUtil;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.MXHealth;
import com.welbefen.kit.health.service.SensorService;

import java.text.SimpleDateFormat;

public class SensorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MXCurrentUser user = MXAPI.getInstance(context).currentUser();
        // Stays 0 when nobody is logged in, so the flag key is then "health_install" followed by
        // 0.
        int currentUserID = 0;
        if (user != null) {
            currentUserID = user.getId();
        }
        Logger2.d("pedometer", "[SR] [onReceive]  action {}", intent.getAction());
        //app未安装时不拉活service
        if (!new PreferenceStore(context).getBoolean("health_install" + currentUserID, false)) {
            Logger2.i("pedometer", "===[SR]==[onReceive]=====running_man is unInstall====================");
            return;
        }
        // The service is restarted only when it is not running.
        boolean isRunning = PushUtil.isServiceRunning(context, SensorService.class);
        String time = DateUtils2.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        if (!isRunning) {
            Logger2.i("pedometer", "time:====" + time + "========SensorService is death");
            MXHealth.getInstance().startSensorService(context);
        } else {
            Logger2.i("pedometer", "time:====" + time + "========SensorService is living");
        }
    }
}
