/*
 * Base activity that forwards most lifecycle events to MXKit's optional lifecycle callbacks,
 * checking for null each time. It applies a per-identity screen orientation on create and on every
 * resume. On resume it also broadcasts a push-service wake-up when the stored MQTT ping timestamp
 * is more than two minutes old. startActivity and startActivityForResult share componentName and
 * startActivityTime, so a repeat launch of the same component within one second is dropped
 * silently. For start, stop, save-state and destroy the callback runs before the super call; for
 * create, resume, pause and finish it runs after.
 */
package com.welbefen.kit.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.feng.skin.manager.base.BaseActivity;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.push.PushReceiver;

public class RootActivity extends BaseActivity {

    /**
     * Component of the last accepted launch; while it is null the guard in startActivity lets any
     * launch through.
     */
    private ComponentName componentName = getComponentName();

    /**
     * Uptime in milliseconds of the last accepted launch, updated only after the super call
     * returns.
     */
    private long          startActivityTime = 0L;

    //防止快速点击事件
    private final long    DELAYTIME = 1000L;

    /**
     * Static, so it is shared by every RootActivity subclass; the latest setScreenOrientation call
     * from any instance decides its value.
     */
    protected static Boolean isSensor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenOrientation();
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityCreate(this,savedInstanceState);
        }
    }

    public void setScreenOrientation(){
        // The setting is stored per identity (MXAPI.setScreenOrientation); with no current
        // identity it is looked up for id 0.
        int id = 0;
        UserAccount mInfo = CacheManager.getInstance().getUserAccount();
        if(mInfo != null && mInfo.getCurrentIdentity() != null){
            id = mInfo.getCurrentIdentity().getId();
        }
        isSensor = MXAPI.getInstance(this).getScreenOrientation(this,id);
        // True lets the device sensor rotate the screen; false locks it to portrait.
        if(isSensor){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityStart(this);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a setting changed on another screen takes effect when the
        // user comes back.
        setScreenOrientation();
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityResume(this);
        }

        long timestamp = PreferenceEngine.getInstance(this).getPushMqttPingTimestamp();
        long timeFromLastMQTTPing = System.currentTimeMillis() - timestamp;

        Logger2.log("mxpush", "[RootActivity] [onResume]  timeFromLastMQTTPing {}",timeFromLastMQTTPing);

        // 120 * 1000 ms is two minutes. A ping 100 s ago gives 100000, which is not above the
        // limit, so nothing is sent; a ping 150 s ago gives 150000 and triggers the wake-up.
        boolean needWackUp =  timeFromLastMQTTPing > 120 * 1000;

        if(needWackUp){
            Logger2.warn("mxpush", "[RootActivity] [onResume] wack up service!!");
            // Explicit intent aimed at PushReceiver, with the action string that receiver is sent
            // to launch the service.
            Intent intent = new Intent(RootActivity.this, PushReceiver.class);
            intent.setAction("com.welbefen.kit.push.service.launch.alarm");
            sendBroadcast(intent);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityPause(this);
        }
    }

    @Override
    protected void onStop() {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivitySaveInstanceState(this,outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityDestroy(this);
        }
        super.onDestroy();
        // Runs after super.onDestroy and uses the application context, so the release does not
        // hold a reference to this activity.
        FileDownloadManager2.release(getApplicationContext());

    }

    @Override
    public void startActivity(Intent intent) {
        // The launch proceeds if any one of these holds: no previous component, an intent with no
        // explicit component, more than DELAYTIME since the last launch, or a different target.
        // For example, the same component at uptime 5000 and again at 5600 gives a gap of 600 ≤
        // 1000, so the second call is ignored and no callback fires.
        if (componentName == null || intent.getComponent() == null || (SystemClock
                .uptimeMillis() - startActivityTime) > DELAYTIME || !intent.getComponent().equals
                (componentName)) {
            super.startActivity(intent);
            if(MXKit.getInstance().getLifecycleCallbacks()!=null){
                MXKit.getInstance().getLifecycleCallbacks().onStartActivity(this);
            }
            startActivityTime = SystemClock.uptimeMillis();
            componentName = intent.getComponent();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int i) {

        // Any exception from the launch, such as a target activity that cannot be found, is caught
        // here. The time and component are then left unchanged, because their assignments come
        // after the failing call.
        try {

            if (componentName == null || intent.getComponent() == null || (SystemClock
                    .uptimeMillis() - startActivityTime) > DELAYTIME || !intent.getComponent().equals
                    (componentName)) {

                super.startActivityForResult(intent, i);

                if(MXKit.getInstance().getLifecycleCallbacks()!=null){
                    MXKit.getInstance().getLifecycleCallbacks().onStartActivityForResult(this);
                }
                startActivityTime = SystemClock.uptimeMillis();
                componentName = intent.getComponent();
            }
        }catch (Exception ex){

            ex.printStackTrace();
            Log.e("TAG",ex+"");

            // The toast is posted through runOnUiThread, so it is shown on the main thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHelper.showToast(RootActivity.this, "Fail To start Activity!", Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityFinish(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
