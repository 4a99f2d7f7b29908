/*
 * Counts steps from device sensors and reports today's count to the server every hour. Each start
 * registers this object as a sensor listener, sending step-counter readings to StepTracker and
 * accelerometer readings to StepCounter, then reschedules a static Timer and registers a receiver
 * for the package's ".finish" action. The timer task uploads the stored count for today, then
 * stops the service when the user's install flag is false. onDestroy releases the listener,
 * receiver and timer, while the finish broadcast saves steps, unregisters sensors and kills the
 * service's own process.
 */
package com.welbefen.kit.health.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.welbefen.kit.DateUtils2;
import com.welbefen.kit.Logger2;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PreferenceStore;
import com.welbefen.kit.StepCounter;
import com.welbefen.kit.StepDataHelper;
import com.welbefen.kit.StepTracker;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 计步
 * 用来处理设备步数的service
 */
public class SensorService extends Service implements SensorEventListener {

    /**
     * SensorManager 对象
     */
    private SensorManager sensorManager;

    /**
     * 定时上报步数任务Timer对象
     */
    private static Timer timer;
    /**
     * 定时任务总间隔时间60 * 60 * 1000毫秒
     */
    private static final int TIME = 60 * 60 * 1000;

    /**
     * Maximum batching delay in microseconds for the step-counter registration: 5 × 60 × 1000 ×
     * 1000 = 300,000,000 µs, five minutes, which still fits in an int.
     */
    private static final int MAX_REPORT_LATENCY_US = 5 * 60 * 1000 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here; onStartCommand, the finish receiver and onDestroy all use this same
        // instance.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //记录每次启动SERVICE时间
        String time = DateUtils2.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        Logger2.i("pedometer", "time:====" + time + "========SensorService [onStartCommand] ");

        // API level 19 is where TYPE_STEP_COUNTER and the registerListener overload with a max
        // report latency were added, so older devices can only use the accelerometer.
        if (Build.VERSION.SDK_INT < 19) {
            //4.4以下使用加速度感应器
            Sensor countSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            boolean hasStepSensor = hasStepSensor(this);
            if (hasStepSensor) {
                //开启计步专用传感器
                Sensor countSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // With the latency argument the sensor may batch events and deliver them up to
                // five minutes late.
                sensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_NORMAL, MAX_REPORT_LATENCY_US);
            } else {
                //该设备不支持计步传感器，使用加速传感器检测
                Sensor countSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        //计时器 用来定时上报手机步数
        scheduleTimer();
        //监听停止广播
        registerStopReceiver();
        // The base Service implementation returns START_STICKY on current targets, so the system
        // may recreate the service with a null intent; the intent is not read here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_STEP_COUNTER:
                // values[0] holds the total steps since the last device reboot, not a per-event
                // delta; StepTracker receives that raw total.
                StepTracker.getInstance().onStepCounter(event.values[0], this);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                float[] values = event.values;
                // Passes the three-axis acceleration array, with this service as context, to
                // StepCounter.
                StepCounter.getInstance().onAccelerometer(values, this);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 为 timer 对象设置定时任务
     * 立即执行一次，之后每隔 TIME 毫秒循环执行
     */
    private void scheduleTimer() {
        // timer is static and outlives a single instance; cancelling it first keeps repeated
        // onStartCommand calls from stacking several hourly tasks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                uploadSteps();//上传步数
                // Runs after the upload, so a tick still reports steps before the service may stop
                // itself.
                checkAppInstall();//如果未安装则关闭service
            }
        };
        // Delay 0 runs the first upload and check at once on the Timer's background thread, then
        // every 3,600,000 ms; Timer.schedule is fixed-delay, so a late run pushes later runs back.
        timer.schedule(timerTask, 0, TIME);
    }

    /**
     * 上报步数
     */
    private void uploadSteps() {
        final MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
        if (currentUser == null) {
            return;
        }
        //获取当前用户id
        final int currentUserID = currentUser.getId();
        // The stored value is kept per user, with StepDataHelper.defaultStepData() when absent;
        // after parsing, index 0 is the date compared with today and index 1 is the step count.
        String stepInfo = new PreferenceStore(SensorService.this).getString("health_sp_today_step" + currentUserID, StepDataHelper.defaultStepData());
        String[] stepData = StepDataHelper.parseStepData(stepInfo);
        //确保上报的步数为今天的步数
        if (!TextUtils.equals(stepData[0], DateUtils2.getToday())) {
            Logger2.i("pedometer", "not today");
            return;
        }
        Logger2.i("pedometer", "Start upLoad steps to server,step count is " + stepData[1] + ",currentUserID is [" + currentUserID + "]" + "----loginName is [" + currentUser.getLoginName() + "]");
        if (!TextUtils.equals(stepData[0], DateUtils2.getToday())) {
            return;
        }
        List params = new ArrayList();
        // The count travels in the path, e.g. "1234" gives /api/app/running_man/step/1234, and
        // params stays empty.
        String url = "/api/app/running_man/step/" + stepData[1];
        // Both outcomes are only logged; a failed upload is not retried until the next hourly
        // tick, which sends the count current at that time.
        MXAPI.getInstance(this).invokeRequest("POST", url, params, null, null, new MXRequestCallBack(this) {
            @Override
            public void onSuccess(String content) {
                Logger2.i("pedometer", " upLoad success [" + currentUser.getLoginName() + "]");
            }

            @Override
            public void onFailure(MXError mxError) {
                Logger2.i("pedometer", " upLoad failure");
            }
        });
    }

    /**
     * 手机是否支持计步传感器（TYPE_STEP_COUNTER）
     */
    private boolean hasStepSensor(Context context) {
        // Uses the given context's SensorManager rather than the field; a null default sensor
        // means the device has no step counter.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        return stepSensor != null;
    }

    /**
     * 判断当前登录用户是否安装running_man
     * 未安装 sensor 服务自杀
     */
    private void checkAppInstall() {
        MXCurrentUser user = MXAPI.getInstance(this).currentUser();
        int currentUserID = 0;
        if (user != null) {
            currentUserID = user.getId();
        }
        // Reads the same per-user key as SensorReceiver, so the receiver does not restart a
        // service this check has stopped.
        if (!new PreferenceStore(this).getBoolean("health_install" + currentUserID, false)) {
            Logger2.i("pedometer", "=====[checkAppInstall]=====running_man is unInstall====================");
            // stopSelf leads to onDestroy, which cancels the timer from inside its own task; Timer
            // allows that.
            stopSelf();
        } else {
            Logger2.i("pedometer", "=====[checkAppInstall]=====running_man is install====================");
        }
    }

    /**
     * 注册停止service的广播监听器
     */
    private void registerStopReceiver() {
        // Passing the app's signature permission means only broadcasters holding it are delivered;
        // the null handler runs onReceive on the main thread.
        final String action = getPackageName() + ".finish";
        final IntentFilter finishIntentFilter = new IntentFilter();
        finishIntentFilter.addAction(action);
        registerReceiver(receiver, finishIntentFilter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * Handles the finish broadcast; it ends the process directly instead of going through
     * onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = context.getPackageName() + ".finish";
            if (action.equals(intent.getAction())) {
                Logger2.i("pedometer", "[SensorService] [BroadcastReceiver]stopSelf!");
                // These steps come first because nothing in this process runs once killProcess
                // hits its own pid, and onDestroy is then skipped, which is why the listener is
                // also unregistered here.
                StepTracker.getInstance().saveSteps(true);
                sensorManager.unregisterListener(SensorService.this);
                // getServicePid answers -1 when the service isn't found, and killProcess(-1)
                // would signal every process the user may signal: only a found pid is killed.
                int pid = getServicePid(context, SensorService.class);
                if (pid != -1) {
                    android.os.Process.killProcess(pid);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        //记录每次SERVICE destroy 时间
        String time = DateUtils2.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        Logger2.i("pedometer", "time:====" + time + "========SensorService [onDestroy] ");
        sensorManager.unregisterListener(this);
        unregisterReceiver(receiver);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Scans every running service (Integer.MAX_VALUE removes the count cap) and returns the pid of
     * the first whose package is this app and class name equals cls, or -1 when none matches or
     * the context or manager is null.
     */
    private int getServicePid(Context context, Class<SensorService> cls) {
        if (context == null) {
            return -1;
        }
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
            if (serviceList != null && !serviceList.isEmpty()) {
                for (ActivityManager.RunningServiceInfo info : serviceList) {
                    ComponentName componentName = info.service;
                    if (componentName != null && componentName.getPackageName().equals(context.getPackageName())) {
                        if (cls.getName().equals(componentName.getClassName())) {
                            return info.pid;
                        }
                    }
                }
            }
        }

        return -1;
    }

}
