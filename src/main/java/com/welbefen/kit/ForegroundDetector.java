/*
 * Tracks whether the app is in the foreground through activity lifecycle callbacks and tells
 * registered listeners of each change. A resumed activity marks the app foreground at once. A
 * paused activity schedules a background check after BACKGROUND_DELAY_MS, and a stopped one
 * cancels that check and runs it immediately. The check switches to background only if the
 * activity is still the last one resumed; since the next activity resumes before the previous one
 * stops, moving between screens stays in the foreground. One shared instance must be created with
 * registerCallbacks or getOrRegister before getInstance is used.
 */
package com.welbefen.kit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.ui.appcenter.MXAppCenterActivity;
import com.welbefen.kit.ui.chat.MXChatActivity;
import com.welbefen.kit.ui.circle.MXCircleActivity;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.ui.web.internal.WebService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用前台、后台探测器 Provides Application Foreground/Background detection.
 */
@SuppressLint("NewApi")
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    /**
     *前台背景状态监听注册类
     */
    public interface Registration {
        /**
         * Unregister a listeners of state changed
         */
        void unregister();
    }

    public static final String TAG = ForegroundDetector.class.getName();

    /**
     *单例存储
     */
    private static ForegroundDetector instance;

    /**
     * 应用前后台转换延时时间
     */
    public static final long BACKGROUND_DELAY_MS = 2000L;

    /**
     * 前台进度动作
     */
    private static ForegroundAction becameForegroundAction = new ForegroundAction() {
        @Override
        public void notifyListener(MXKit.MXForegroundListener listener) {
            listener.onBecameForeground();
        }
    };

    /**
     * 后台进度动作
     */
    private static ForegroundAction becameBackgroundAction = new ForegroundAction() {
        @Override
        public void notifyListener(MXKit.MXForegroundListener listener) {
            listener.onBecameBackground();
        }
    };
    /**
     * 线程安全的前台背景转换监听器
     */
    private ForegroundDispatcher dispatcher = new ForegroundDispatcher();

    /**
     * 延时线程处理
     */
    private Handler handler = new Handler();

    /**
     * Last delayed check posted by onActivityPaused, kept so onActivityResumed and
     * onActivityStopped can cancel it.
     */
    private Runnable pendingBackgroundCheck;

    /**
     * Last activity passed to onActivityResumed; checkBackground compares against it by identity.
     */
    private Activity currentActivity;
    /**
     * Starts false, so the first resumed activity dispatches a foreground event.
     */
    private boolean foreground;

    /**
     * 应用注册BackgroundDetector探测器并获取BackgroundDetector
     * @param application 当前应用
     */
    public static ForegroundDetector registerCallbacks(Application application) {
        // Only the first call creates and registers the instance; later calls return that instance
        // and ignore their argument.
        if (instance == null) {
            instance = new ForegroundDetector();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * 获取Background探测器
     * @param app 当前应用
     */
    public static ForegroundDetector getOrRegister(Application app) {
        if (instance == null) {
            ForegroundDetector.registerCallbacks(app);
        }
        return instance;
    }

    /**
     * 获取应用Background探测器
     */
    public static ForegroundDetector getInstance() {
        // Throws until registerCallbacks or getOrRegister has run once.
        if (instance == null) {
            throw new IllegalStateException(
                    "Foreground is not initialised - first invocation must use parameterised init/get");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public Registration addListener(MXKit.MXForegroundListener listener) {
        return dispatcher.register(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // Cancels a background check left by an earlier pause, so returning within the delay
        // produces no background event.
        if (pendingBackgroundCheck != null) {
            handler.removeCallbacks(pendingBackgroundCheck);
        }
        // No foreground event is dispatched while the resumed activity reports a configuration
        // change.
        if (!foreground && activity != null && !activity.isChangingConfigurations()) {
            foreground = true;
            dispatcher.dispatch(becameForegroundAction);
        }
        // When isStartGesturePsd is false, an activity whose short class name contains
        // "ClientTabActivity" shows the WebService pop view if GestureLockChecker says it should
        // lock.
        if (!MXKit.getInstance().isStartGesturePsd()){
            boolean isLock = GestureLockChecker.shouldLock(activity);
            if(activity.getComponentName() != null){
                String className = activity.getComponentName().getShortClassName();
                if(!TextUtils.isEmpty(className) && className.contains("ClientTabActivity")){
                    if(isLock){
                        WebService.getInstance().showPopView(activity);
                    }
                }
            }
        }
    }

    /**
     * 失去焦点后延时2秒再检查应用是否转入后台，
     * 聊天、通讯录、应用中心、工作圈界面不做检查
     */
    @Override
    public void onActivityPaused(final Activity activity) {
        if (!activity.isChangingConfigurations() && !(activity instanceof MXChatActivity)
                && !(activity instanceof MXContactsActivity)
                && !(activity instanceof MXAppCenterActivity)
                && !(activity instanceof MXCircleActivity)) {
            // The delayed check holds the activity weakly, so a queued runnable does not keep it
            // alive. If the activity has been collected, get() returns null, which never passes
            // checkBackground's non-null test.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            pendingBackgroundCheck = new Runnable() {
                @Override
                public void run() {
                    ForegroundDetector.this.checkBackground(activityRef.get());
                }
            };
            handler.postDelayed(pendingBackgroundCheck, BACKGROUND_DELAY_MS);

        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (pendingBackgroundCheck != null) {
            handler.removeCallbacks(pendingBackgroundCheck);
        }
        // When switching screens, the old activity stops after the new one has resumed, so
        // activity differs from currentActivity here and nothing is dispatched. Only stopping the
        // last resumed activity moves the app to the background.
        checkBackground(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     *监听应用前台是否转向后台
     * @param activity 当前activity
     */
    private void checkBackground(Activity activity) {
        // Both tests must pass: the activity is the last one resumed, and it is not in a
        // configuration change. foreground is cleared before dispatching, so a transition is
        // reported once.
        if (foreground && activity == currentActivity) {
            if (activity != null && !activity.isChangingConfigurations()) {
                foreground = false;
                dispatcher.dispatch(becameBackgroundAction);
            }
        }
    }

    /**
     * Lets one dispatch loop call either onBecameForeground or onBecameBackground on each
     * listener.
     */
    interface ForegroundAction {
        void notifyListener(MXKit.MXForegroundListener listener);
    }

    /**
     * 线程安全的监听执行
     */
    static class ForegroundDispatcher {
        /**
         * dispatch iterates a snapshot of this copy-on-write list, so listeners can register or
         * unregister, even from inside a callback, without a ConcurrentModificationException.
         */
        private List<MXKit.MXForegroundListener> listeners = new CopyOnWriteArrayList<MXKit.MXForegroundListener>();

        private ForegroundDispatcher() {
        }

        /**
         * 注册监听器
         * 在监听器注册时创建新的Foreground监听器注册容器
         * @see Registration
         * @param listener 前台背景活动监听器
         * @return a Registration that can be called to unregister the
         *         listener
         */
        public Registration register(final MXKit.MXForegroundListener listener) {
            // Duplicates are allowed: a listener registered twice is notified twice, and each
            // unregister removes one occurrence.
            listeners.add(listener);
            return new Registration() {
                @Override
                public void unregister() {
                    listeners.remove(listener);
                }
            };
        }

        /**
         * Execute an action for all registered listeners
         *
         * @param action the action method to invoke for each listener
         */
        public void dispatch(ForegroundAction action) {
            for (MXKit.MXForegroundListener listener : listeners) {
                if(null != listener){
                    action.notifyListener(listener);
                }else {
                    Log.e(TAG, "Listener is null!");
                }

            }
        }
    }

}
