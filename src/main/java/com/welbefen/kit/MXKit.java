/*
 * MXKit is a process-wide singleton that starts the kit, runs login, syncs data after login,
 * starts the push service and holds the listeners the host app registers. Call init first, because
 * it stores the configuration that later steps read. Then call prepareResource, which works on a
 * background thread. After that, any login method that succeeds ends in initComplete. initComplete
 * registers the device, loads the app list and syncs messages from the last seen one, and only
 * then starts the push service. The FromLastSeenFinished preference flag links these steps: init
 * clears it outside the push process, and it is set back to true when the sync ends, or at once
 * when offline, just before push startup. Most listener fields are plain setters, and the callback
 * helpers forward only when a listener is set.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MailMessage;
import com.welbefen.kit.api.callback.MXLocationProvider;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.push.PushReceiver;
import com.welbefen.kit.internal.schedule.service.ScheduleUploadService;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.plugin.PluginUpgrader;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.special.AndroidSmartUpdates.helper.PatchHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class MXKit {

    /**
     * Host hook for chat notifications. setupNotification stores it and getChatNotifyListener
     * hands it out; nothing in this class calls its methods.
     */
    public interface MXChatNotificationListener {
        void onChatNotify(Context context, ChatMessage notification, boolean justRing);

        void onMessageRevoked(Context context, ChatMessage notification);

        void dismissNotification(Context context, int notificationId);
    }

    /**
     * Host hook for mail notifications, kept by setupMailNotification and returned by
     * getMailNotifyListener; this class never calls it.
     */
    public interface MXMailNotificationListener {
        void onMailNotify(Context context, MailMessage notification);
    }

    /**
     * Login outcome hook. onSuccess fires at the start of initComplete. onSMSVerify fires when the
     * login result is a server launch URL. onFail gets null when there is no token, no network or
     * an empty result, and gets the MXError when a password or SMS login fails.
     */
    public interface MXKitLoginListener {
        void onSuccess();

        void onSMSVerify();

        void onFail(MXError error);
    }

    /**
     * Called once logout cleanup has run, both on the offline path and after the server logout
     * succeeds or fails.
     */
    public interface MXKitLogoutListener {
        void onLogout();
    }

    /**
     * Stored by setLifecycleCallbacks and returned by getLifecycleCallbacks; this class invokes
     * none of its methods.
     */
    public interface MXKitLifecycleCallbacks {
        void onActivityCreate(Activity activity, Bundle bundle);

        void onActivityStart(Activity activity);

        void onStartActivityForResult(Activity activity);

        void onStartActivity(Activity activity);

        void onActivityResume(Activity activity);

        void onActivityPause(Activity activity);

        void onActivityStop(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle bundle);

        void onActivityDestroy(Activity activity);

        void onActivityFinish(Activity activity);
    }


    /**
     * Target of switchToMainScreen and reLaunchApp; when none is set, those calls do nothing.
     */
    public interface MXUIListener {
        void switchToMainScreen(Context context);

        void reLaunchApp(Context context);
    }

    public interface MXKitUserConflictListener {
        void onUserConflict(MXError error);
    }

    public interface MXKitMasterClearListener {
        void onKitMasterClear();
    }

    /**
     * Analytics sink. getSendDuration receives a span in milliseconds from
     * callBackCountDurationEvent, which initComplete uses to report the "mx_im_batch_loading"
     * event after a conversation sync succeeds.
     */
    public interface MXKitCountEventsListener {
        void getSendDuration(Context context, String eventId, Map<String,String> map, int duration);

        void getClickNumber(Context context, String eventId, HashMap map);
    }

    /**
     * Progress hook for prepareResource. Its thread calls onProcessing before setup only when the
     * ciphered preference database is missing, then onComplete or onFail at the end, never both.
     * These calls arrive off the main thread.
     */
    public interface MXKitPrepareResourceListener {
        void onComplete();

        void onProcessing(String message);

        void onFail();
    }

    /**
     * Foreground and background hook. initForeBackgroundDetector registers one internally, and
     * addBackgroundListener adds more.
     */
    public interface MXForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    // round radius for avatar
    private int avatarRoundPixels = 0;
    // round radius for appIcon
    private int appIconRoundPixels = 18;
    /**
     * Filled by init from the package manager. It stays null if init has not run or the lookup
     * failed, and getUseragent then falls back to a default version.
     */
    private static String APP_VERSION_NAME = null;
    /**
     * Created lazily by the first getInstance call and never reset in this class.
     */
    private static MXKit mInstance;
    private MXUIListener mxUIListener;
    /**
     * Replaced only by a non-null listener given to a login method or by setLoginListener, so
     * passing null keeps the earlier listener.
     */
    private MXKitLoginListener loginListener;
    private MXChatNotificationListener notifyListener;
    private MXMailNotificationListener mailNotifyListener;
    private MXKitConfiguration kitConfig;
    private MXKitLifecycleCallbacks lifecycleCallbacks;
    private MXKitUserConflictListener conflictListener;
    private MXKitMasterClearListener masterClearListener;
    private MXKitCountEventsListener countEventsListener;
    /**
     * Cached image options. setAvatarRoundPixels sets this to null so the next getter call
     * rebuilds it with the new radius.
     */
    private DisplayImageOptions avatarDisplayImageOptions;
    /**
     * Built once by getAppIconImageOptions and not cleared by setAppIconRoundPixels.
     */
    private DisplayImageOptions AppIconDisplayImageOptions;
    /**
     * init rebuilds this from the host package name, so the default here applies only before init.
     */
    private String appSignaturePermission = "com.welbefen.client.permission.SIGNIGNATURE";
    /**
     * Only read and written through its getter and setter in this class.
     */
    private int startPushRetryTimes = 0;
    private ForegroundDetector foreBackgroundDetector;
    /**
     * Written by the listener that initForeBackgroundDetector registers; it is false until the
     * first foreground event.
     */
    private boolean isForeground;
    private boolean isStartGesturePsd;
    /**
     * Set during init by initOfficeKit.
     */
    private boolean officeLibraryExits;
    private MXLocationProvider locationProvider;

    static {
        // Runs when the class is first loaded, before any instance exists, so the native create
        // and destroy methods can be bound.
        System.loadLibrary("MXPush");
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private MXKit() {

    }

    /**
     * Both transitions update isForeground and broadcast the same launch-alarm action, so
     * receivers see every switch. Only the background transition shows a toast.
     */
    public void initForeBackgroundDetector(Application application) {
        foreBackgroundDetector = ForegroundDetector.getOrRegister(application);
        MXForegroundListener foregroundListener = new MXForegroundListener() {
            public void onBecameForeground() {
                isForeground = true;
                Intent intent = new Intent();
                intent.setAction("com.welbefen.kit.push.service.launch.alarm");
                application.sendBroadcast(intent);
            }

            public void onBecameBackground() {
                // An empty resource string turns the background toast off without changing code.
                if (!TextUtils.isEmpty(application.getResources().getString(R.string.mx_toast_app_is_not_in_foreground)))
                    Toast.makeText(application, R.string.mx_toast_app_is_not_in_foreground, Toast.LENGTH_SHORT).show();
                isForeground = false;
                Intent intent = new Intent();
                intent.setAction("com.welbefen.kit.push.service.launch.alarm");
                application.sendBroadcast(intent);
            }
        };
        foreBackgroundDetector.addListener(foregroundListener);
    }

    public ForegroundDetector getForeBackgroundDetector() {
        return foreBackgroundDetector;
    }
    
    /**
     * Lazy creation with no locking; the instance is shared by every later caller.
     */
    public static MXKit getInstance() {
        if (mInstance == null) {
            mInstance = new MXKit();
        }
        return mInstance;
    }

    public MXKitConfiguration getKitConfiguration() {
        return kitConfig;
    }

    /**
     * Must run before prepareResource and any login call. kitConfig is set here, and later steps
     * read it through getKitConfiguration, for example the ROM cache path in
     * upgradeLocalContatsDB. init also runs in the push process, which leaves the
     * FromLastSeenFinished flag untouched.
     */
    public void init(Context context, MXKitConfiguration kitConfig) {
        Log.e("mxpush", "MXKit [init]");
        boolean isPushProcess = PushUtil.isPushProcess(context);
        Log.e("mxpush", "MXKit[init]isPushProcess:" + isPushProcess);

        if (!isPushProcess) {
            Log.e("mxpush", "MXKit[init]isPushProcess is false and reset FromLastSeenFinished flag");
            SharedPreferenceKeys.setFromLastSeenFinished(context, false);
        }

        this.kitConfig = kitConfig;
        // The data directory is set up right after the configuration is stored, ahead of the steps
        // below that use the context.
        kitConfig.initAPPDataDir(context);
        appSignaturePermission = context.getPackageName() + ".permission.SIGNIGNATURE";
        // Loads the SQLCipher native libraries. This has to happen before any ciphered database is
        // opened, which prepareResource does later.
        SQLiteDatabase.loadLibs(context);
        try {
            // If the package lookup fails, APP_VERSION_NAME keeps its earlier value, which is null
            // on the first init.
            APP_VERSION_NAME = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.getStackTrace();
        }
        MediaCacheUtil.init(context);
        UiHelper.initImageLoader(context);
        EmojiFormatter.initialize(context);
        // Resets session state left from a previous run: the conversation list is shown, and the
        // current conversation id and key are cleared.
        AppSessionState.getInstance().showList();
        AppSessionState.getInstance().clearCurrentConversationId();
        AppSessionState.getInstance().clearCurrentKey();
        // The serialized object named "apps" is deleted on every init.
        UiHelper.deleteSerializedObject("apps");

        // init log configuration
        configLog(context);

        Logger2.logFormat("mxpush", "[MXKit] isPushProcess:{}", isPushProcess);

        // init office
        initOfficeKit();
    }

    //Initialize SQLCipher 
    private void InitializeSQLCipher(Context context) {
        Log.e("MXKit", "InitializeSQLCipher");
        Logger2.log("debug", "MXKit [InitializeSQLCipher]");
        PreferenceEngine.getInstance(context).markDatabaseInitialized();
        PersonCacheManager.getInstance(context).writeInitFlag();
        DBStoreHelper.getInstance(context).writeInitFlag();
        Logger2.log("debug", "MXKit [InitializeSQLCipher] finish");
    }

    private void initLogConfig(Context context) {
        // The returned value is discarded, so only the effect of the call itself matters.
        SharedPreferenceKeys.isDebugEnable(context);
    }

    /**
     * When isAPPFTT is true, deletes both the plain and the ciphered preference and cache
     * databases; otherwise it does nothing.
     */
    private void initMXDB(Context context, boolean isAPPFTT) {
        Log.e("MXKit", "[initMXDB]isAPPFTT:" + isAPPFTT);
        if (isAPPFTT) {
            UiHelper.deleteDatabase("PREFERENCE.db");
            UiHelper.deleteDatabase("LOCALCACHE.db");
            UiHelper.deleteDatabase("PREFERENCE_CIPHERED.db");
            UiHelper.deleteDatabase("LOCALCACHE_CIPHERED.db");
        }
    }

    /**
     * Loads cached persons, then applies host overrides saved in preferences. An override applies
     * only when it is non-null and non-empty, so a stored "" keeps the configured host.
     */
    private void initDBData(Context context) {
        PersonCacheManager.getInstance(context).loadPersonsFromDb();
        String httphost = PreferenceEngine.getInstance(context).getHttpHostConfig();
        if (httphost != null && !"".equals(httphost)) {
            getKitConfiguration().switchHttpServerConfig(context, httphost);
        }
        String pushhost = PreferenceEngine.getInstance(context).getPushHostConfig();
        if (pushhost != null && !"".equals(pushhost)) {
            getKitConfiguration().switchPushServerConfig(context, pushhost);
        }
    }

    /**
     * All the work runs on a new thread, so every listener callback arrives on that thread. The
     * listener is called with no null check and must be non-null. Any exception stops the steps
     * that remain, calls onFail and skips onComplete.
     */
    public void prepareResource(final Context context, final boolean isAPPFTT, final MXKitPrepareResourceListener listener) {
        Logger2.log("debug", "MXKit [prepareResource]");
        new Thread() {
            @Override
            public void run() {
                Log.e("MXKit", "[prepareResource]isAPPFTT:" + isAPPFTT);
                Logger2.log("debug", "MXKit [prepareResource]isAPPFTT:" + isAPPFTT);
                try {
                    boolean isPreferenceCipherDBExist = UiHelper.databaseExists("PREFERENCE_CIPHERED.db");
                    Logger2.log("debug", "MXKit [prepareResource]isPreferenceCipherDBExist:" + isPreferenceCipherDBExist);
                    if (!isPreferenceCipherDBExist) {
                        // The migration message is sent only when the ciphered preference database
                        // does not exist yet.
                        listener.onProcessing(context.getString(R.string.mx_migrate_db_alert_content));
                    }
                    // The init flags are written before initDBData reads hosts from
                    // PreferenceEngine.
                    InitializeSQLCipher(context);
                    initDBData(context);
                    // The same listener goes to the plugin upgrader, which gets isAPPFTT as well.
                    PluginUpgrader.getInstance().upgrade(isAPPFTT, context, listener);
                    initLogConfig(context);
                } catch (Exception e) {
                    Logger2.log("debug", "MXKit [prepareResource]Exception:" + e.getMessage());
                    e.printStackTrace();
                    listener.onFail();
                    return;
                }
                listener.onComplete();
            }

        }.start();

    }

    /**
     * Reports a failed login with a null error; it does nothing when no login listener is set.
     */
    public void loginFail() {
        if (loginListener != null)
            loginListener.onFail(null);
    }

    /**
     * Shared end of every login path. onSuccess fires before the network check, so it fires even
     * offline. Offline, the flag is set and push starts with no sync. When no account is cached,
     * the method returns without sync or push. Otherwise it moves the contacts database, enables
     * chat, refreshes the app list, starts the scheduled upload and syncs conversations; the sync
     * callbacks start push.
     */
    public void initComplete(Context context) {
        Logger2.log("debug", "MXKit [initComplete]");
        final long startTime = System.currentTimeMillis();
        UiHelper.setMxWebEnabled(context, true);

        if (UiHelper.isNetworkAvailable(context)) {
            // Device registration is tried only when the network is available at this moment.
            registerCurrentDevice(context);
        }

        if (loginListener != null)
            loginListener.onSuccess();
        if (!UiHelper.isNetworkAvailable(context)) {
            SharedPreferenceKeys.setFromLastSeenFinished(context, true);
            Logger2.log("mxpush", "[MXKit][syncConversationMessage iNetwork not Connected setFromLastSeenFinished true");
            startPushService(context);
            return;
        }

        final Context mContext = context;
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        if (userAccount == null) {
            return;
        }
        // Moves the contacts database to its per-identity name before anything that may open it.
        upgradeLocalContatsDB(userAccount);

        AppSessionState.getInstance().enableChat();
        // The app list is loaded for the current identity id, not the account id.
        List applist = AppCenterController.getInstance().loadAppList(context, userAccount.getCurrentIdentity().getId());
        AppCenterController.getInstance().updateAppList(context, applist);

        initScheduleUpload(context);


        // Sync resumes from the last message id known locally; the two callbacks below are the
        // only way push starts on this path.
        int lastMessageID = getLastMessageID(mContext, userAccount);
        ConversationService conversationService = new ConversationService();
        conversationService.syncFromLastSeen(lastMessageID, new ToastCallBack(mContext) {

            @Override
            public void success(Object t) {
                long endTime = System.currentTimeMillis();
                Map<String, String> mapAttributes = new HashMap<String, String>();
                MXKit.getInstance().callBackCountDurationEvent(mContext,
                        "mx_im_batch_loading", mapAttributes,
                        DateUtils.differenceMillis(endTime, startTime));
                Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                mContext.sendBroadcast(intent);
                Logger2.log("mxpush", "[MXKit][syncConversationMessage success setFromLastSeenFinished true");
                // Set on both success and failure so the push service is never started while the
                // flag is still false.
                SharedPreferenceKeys.setFromLastSeenFinished(context, true);
                startPushService(mContext);

            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                Logger2.logFormat("mxpush", "[MXKit][syncConversationMessage error is {} ", error);
                Logger2.log("mxpush", "[MXKit][syncConversationMessage fail and  setFromLastSeenFinished true");
                SharedPreferenceKeys.setFromLastSeenFinished(context, true);
                startPushService(mContext);
            }
        });

        // Its result does not gate push startup; only the conversation sync callbacks above start
        // push.
        UserService userService = new UserService();
        userService.syncAllData(new ToastCallBack(mContext));

    }

    /**
     * -1 means no id is stored for this account. For example, a stored 120 is returned as is,
     * while a stored -1 falls back to ConversationService.getLatestMessageId for the user.
     */
    private int getLastMessageID(Context context, UserAccount user) {
        Log.e("MXKit", "[getLastMessageID]");
        int lastMessageID = -1;
        Logger2.log("debug", "MXKit [getDatabase]getLastMessageID.getAccount_id():" + user.getAccount_id());
        lastMessageID = PreferenceEngine.getInstance(context).getConversationLastMessageId(user.getAccount_id());
        Log.e("MXKit", "[getLastMessageID]lastMessageID1:" + lastMessageID);
        Logger2.log("debug", "MXKit [getDatabase]lastMessageID1:" + lastMessageID);
        if (lastMessageID == -1) {
            ConversationService cs = new ConversationService();
            lastMessageID = cs.getLatestMessageId(context, user);
        }
        Logger2.log("debug", "MXKit [getDatabase]lastMessageID2:" + lastMessageID);
        Log.e("MXKit", "[getLastMessageID]lastMessageID2:" + lastMessageID);
        return lastMessageID;
    }

    /**
     * The wakeup alarm is always scheduled first. If PushConnectService is already running, the
     * finish broadcast is sent and the native create and service start wait 2000 ms; otherwise
     * they run at once. new Handler() binds to the calling thread's Looper, so this must be called
     * on a thread that has one.
     */
    private void startPushService(final Context context) {
        Logger2.log("mxpush", "[MXKit] [startPushService]");
        startServiceAlarm(context);
        boolean isServiceExist = PushUtil.isServiceRunning(context, PushConnectService.class);
        if (isServiceExist) {
            Logger2.logFormat("mxpush", "[MXKit] [startPushService]isServiceExist : {}", isServiceExist);
            Intent finishIntent = new Intent(context.getPackageName() + ".finish");
            context.sendBroadcast(finishIntent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Native call given the launch action name, made before the service is
                    // started.
                    MXKit.create("com.welbefen.kit.push.service.launch");
                    connectService(context);
                }
            }, 2000);
        } else {
            create("com.welbefen.kit.push.service.launch");
            connectService(context);
        }
    }

    /**
     * Schedules a one-shot alarm 1 * 60 * 1000 = 60000 ms from now on the elapsed-realtime clock,
     * which can wake the device, and delivers PushReceiver's wakeup action. Request code 0 and an
     * equal intent produce the same PendingIntent, so each call replaces the alarm set before.
     */
    private void startServiceAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, PushReceiver.class);
        i.setAction(PushReceiver.WAKEUP_ALARM_ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, pi);

    }

    /**
     * Synchronized on the instance. The intent targets the application context, and
     * FLAG_INCLUDE_STOPPED_PACKAGES is set.
     */
    public synchronized void connectService(Context context) {
        Logger2.log("mxpush", "[MXKit] [connectService]");
        Intent intent = new Intent(context.getApplicationContext(), PushConnectService.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.startService(intent);
    }

    /**
     * Sends the device id, serial, OS release, build fingerprint, "maker-model" string and app
     * version to the server. The serial and version fall back to empty strings when they can't be
     * read. The callback overrides nothing, so the result gets only ToastCallBack's default
     * handling.
     */
    private void registerCurrentDevice(final Context context) {
        String serialNumber = "";
        try {
            serialNumber = android.os.Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uuid = UiHelper.getUniqueIdentifier(context);
        String APPVersionName = "";
        try {
            APPVersionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.getStackTrace();
        }
        MessageManager messageManager = new MessageManager();
        messageManager.registerNotification(uuid, "", serialNumber,
                android.os.Build.VERSION.RELEASE, android.os.Build.FINGERPRINT,
                android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, APPVersionName,
                new ToastCallBack(context) {
                });
    }

    /**
     * There are four outcomes. With no stored token, onFail(null) is called. With a cached
     * account, initComplete runs at once, offline too, and an account refresh is fired only when
     * online, with its result not awaited. With no cached account and a network, initComplete
     * waits for a non-null fetched account, and a null one gives onFail(null). Offline,
     * onFail(null) is called. When that fetch fails, only ToastCallBack's default failure handling
     * runs and loginListener is not called.
     */
    public void loginMXKitWithToken(Context context, MXKitLoginListener loginListener) {
        Logger2.log("mxpush", "[MXKit] [loginMXKitWithToken]");
        if (loginListener != null)
            this.loginListener = loginListener;
        final UserService userService = new UserService();
        AppSessionState.getInstance().clearCurrentConversationId();
        AppSessionState.getInstance().clearCurrentKey();
        if (PreferenceEngine.getInstance(context).getUserToken() != null) {
            // Request headers are set from the stored token before any request below is made.
            UiHelper.setRequestHeaders(context);
            UserAccount currentUser = null;
            try {
                currentUser = CacheManager.getInstance().getUserAccount();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (currentUser != null) {
                final Context final_context = context;
                if (UiHelper.isNetworkAvailable(context)) {
                    userService.fetchUserAccount(new ToastCallBack(final_context) {
                    });
                }

                initComplete(final_context);
                return;
            }
            if (UiHelper.isNetworkAvailable(context)) {
                final Context final_context = context;
                userService.fetchUserAccount(new ToastCallBack(final_context) {

                    @Override
                    public void success(Object t) {
                        if (t != null) {
                            initComplete(final_context);
                        } else {
                            if (MXKit.this.loginListener != null)
                                MXKit.this.loginListener.onFail(null);
                        }

                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }

                });
            } else {
                if (this.loginListener != null)
                    this.loginListener.onFail(null);
            }
        } else {
            if (this.loginListener != null)
                this.loginListener.onFail(null);
        }

    }

    /**
     * The success result picks the path. null calls onFail(null). A String is a launch URL for SMS
     * validation, opened in MXWebActivity only when it is non-empty and starts with the configured
     * server host; any other string is dropped with no listener call. Any other non-null result
     * calls initComplete.
     */
    public void loginMXKit(final Context context, String username, String password,
                           final MXKitLoginListener loginListener) {
        Logger2.log("mxpush", "[MXKit] [loginMXKit]");

        if (loginListener != null)
            this.loginListener = loginListener;
        ToastCallBack callback = new ToastCallBack(context) {
            @Override
            public void success(Object t) {
                if (t == null) {
                    if (MXKit.this.loginListener != null) {
                        MXKit.this.loginListener.onFail(null);
                    }
                } else {
                    if (t instanceof String) {
                        String launchUrl = (String) t;
                        if (launchUrl != null && !"".equals(launchUrl) && launchUrl.startsWith(getKitConfiguration()
                                .getServerHost())) {
                            UiHelper.setMxWebEnabled(context, true);
                            Intent intent = new Intent(context, MXWebActivity.class);
                            intent.putExtra("MXKIT_WEB_LAUNCH_URL", launchUrl);
                            intent.putExtra("MXKIT_WEB_LAUNCH_TITLE", context.getString(R.string.mx_title_sms_validation));
                            // The SMS validation page opens with the option menu and toolbar
                            // hidden and the web view title shown.
                            AppPluginConfig pluginConfig = new AppPluginConfig();
                            pluginConfig.setHideOptionMenu(true);
                            pluginConfig.setHideToolbar(true);
                            pluginConfig.setHideWebViewTitle(false);
                            pluginConfig.setLaunchUrl(launchUrl);
                            intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", pluginConfig);
                            // onSMSVerify is called before the validation screen is started.
                            if (MXKit.this.loginListener != null)
                                MXKit.this.loginListener.onSMSVerify();
                            context.startActivity(intent);
                        }
                    } else {
                        initComplete(context);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                if (MXKit.this.loginListener != null)
                    MXKit.this.loginListener.onFail(error);
            }
        };
        String uuid = UiHelper.getUniqueIdentifier(context);
        UserService userService = new UserService();
        // The grant type comes from the kit configuration, and uuid is the device identifier that
        // registerCurrentDevice also sends.
        String grantType = MXKit.getInstance().getKitConfiguration().getGrantType();
        userService.login(context, username, password, grantType, uuid, callback);
    }

    /**
     * Any non-null verification result is taken as a login and goes on to initComplete; a null
     * result or a failure goes to onFail.
     */
    public void loginMXKitWithSMSCode(final Context context, String phone, String smsCode,
                                      final MXKitLoginListener loginListener) {
        Logger2.log("mxpush", "[MXKit] [loginMXKitWithSMSCode]");
        if (loginListener != null)
            this.loginListener = loginListener;
        ToastCallBack callback = new ToastCallBack(context) {
            @Override
            public void success(Object t) {
                if (t == null) {
                    if (MXKit.this.loginListener != null)
                        MXKit.this.loginListener.onFail(null);
                } else {
                    initComplete(context);
                }
            }

            @Override
            public void failure(MXError error) {
                if (MXKit.this.loginListener != null)
                    MXKit.this.loginListener.onFail(error);
            }
        };
        UserService userService = new UserService();
        userService.verifySmsCode(phone, smsCode, callback);
    }

    /**
     * Offline, the cleanup runs inline and calls the listener before web and mail are switched
     * off. This path neither clears the push host config nor cancels mail notifications, which
     * clear does. Online, the server logout runs, and both of its callbacks run clear, then the
     * listener, then the finish broadcast.
     */
    public void logout(Context context, final MXKitLogoutListener listener) {
        Logger2.log("mxpush", "[MXKit]logout");
        // Logging a new Exception records the caller's stack in the log.
        Logger2.logFormat("mxpush", "[MXKit]logout e:", new Exception());
        AppSessionState.getInstance().showList();
        // The map is locked on itself while it is emptied; other code that uses it must lock the
        // same object.
        synchronized (MessageSendManager.getInstance().getProgressMap()) { MessageSendManager.getInstance().getProgressMap().clear(); }
        if (!UiHelper.isNetworkAvailable(context)) {
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            PreferenceEngine.getInstance(context).clearDrafts(
                    CacheManager.getInstance().getUserAccount());
            CacheManager.getInstance().clearCache(context);
            AppSessionState.getInstance().reset();

            if (listener != null) {
                listener.onLogout();
            }
            UiHelper.setMxWebEnabled(context, false);
            MXMail.setMailServices(context, false);
            // The same finish action that startPushService sends before it restarts a running push
            // service.
            Intent intent = new Intent(context.getPackageName() + ".finish");
            context.sendBroadcast(intent);
            return;
        }

        UserService userService = new UserService();
        final Context _context = context;
        userService.logout(context, new ToastCallBack(context) {

            @Override
            public void success(Object t) {
                clear(_context);

                if (listener != null) {
                    listener.onLogout();
                }
                Intent intent = new Intent(context.getPackageName() + ".finish");
                context.sendBroadcast(intent);
            }

            @Override
            public void failure(MXError error) {
                clear(_context);

                if (listener != null) {
                    listener.onLogout();
                }
                Intent intent = new Intent(context.getPackageName() + ".finish");
                context.sendBroadcast(intent);
            }

        });
    }

    /**
     * Drafts are cleared with the cached account before clearCache runs, since clearCache clears
     * the cache that getUserAccount reads. Unlike the offline logout path, this also drops the
     * saved push host and cancels mail notifications.
     */
    public void clear(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        PreferenceEngine.getInstance(context).clearDrafts(
                CacheManager.getInstance().getUserAccount());
        CacheManager.getInstance().clearCache(context);
        AppSessionState.getInstance().reset();
        PreferenceEngine.getInstance(context).clearPushHostConfig();
        UiHelper.setMxWebEnabled(context, false);

        MXMail.setMailServices(context, false);
        MXMail.cancelMailNotify(context);
    }

    public void startScan(Activity activity) {
        NativeOperation nativeOperation = new NativeOperation();
        nativeOperation.construct("native://showScan");
        NativeOperationInvoker.getInstance().handleNativeInvoke(activity, nativeOperation, null);
    }

    public void setupNotification(MXChatNotificationListener notificationListener) {
        this.notifyListener = notificationListener;
    }

    public MXChatNotificationListener getChatNotifyListener() {
        return notifyListener;
    }

    public void setupMailNotification(MXMailNotificationListener notifListener) {
        this.mailNotifyListener = notifListener;
    }

    public MXMailNotificationListener getMailNotifyListener() {
        return mailNotifyListener;
    }

    public void setLifecycleCallbacks(MXKitLifecycleCallbacks callbacks) {
        this.lifecycleCallbacks = callbacks;
    }

    public MXKitLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public void setMXUIListener(MXUIListener listener) {
        this.mxUIListener = listener;
    }

    public void switchToMainScreen(Context context) {
        if (mxUIListener != null) {
            mxUIListener.switchToMainScreen(context);
        }
    }

    public void reLaunchApp(Context context) {
        if (mxUIListener != null) {
            mxUIListener.reLaunchApp(context);
        }
    }

    public void callbackUserConflict(MXError error) {
        if (conflictListener != null) {
            conflictListener.onUserConflict(error);
        }
    }

    public void callbackKitMasterClear() {
        if (masterClearListener != null) {
            masterClearListener.onKitMasterClear();
        }
    }

    /**
     * Does nothing when no count-events listener is set, so callers need not check.
     */
    public void callBackCountDurationEvent(Context context, String eventId,
                                           Map<String, String> eventAttributes,
                                           int durationInMilliSeconds) {
        if (countEventsListener != null) {
            countEventsListener.getSendDuration(context, eventId, eventAttributes,
                    durationInMilliSeconds);
        }
    }

    public void callBackClickNumberEvent(Context context, String eventId,
                                         HashMap map) {
        if (countEventsListener != null) {
            countEventsListener.getClickNumber(context, eventId, map);
        }
    }

    public void setConflictListener(MXKitUserConflictListener listener) {
        this.conflictListener = listener;
    }

    public void setMasterClearListener(MXKitMasterClearListener listener) {
        this.masterClearListener = listener;
    }

    public MXKitCountEventsListener getCountEventsListener() {
        return countEventsListener;
    }

    public void setCountEventsListener(MXKitCountEventsListener listener) {
        this.countEventsListener = listener;
    }

    public void setViewSwitchListener(MXUIEngine.ViewSwitchListener listener) {
        MXUIEngine.getInstance().setViewSwitchListener(listener);
    }

    public String getAppVersionName() {
        return APP_VERSION_NAME;
    }

    /**
     * Hands the patch paths to PatchHelper together with the installed APK's sourceDir, which is
     * null when the package lookup fails, and returns what applyPatch returns.
     */
    public String smartPatch(Context context, String oldFileFullPath, String outPutFullPath) {
        String origApkFilePath = getApkFilePath(context);
        PatchHelper helper = new PatchHelper(context);
        return helper.applyPatch(oldFileFullPath, outPutFullPath, origApkFilePath);

    }

    /**
     * Returns null when the package info lookup throws NameNotFoundException.
     */
    private String getApkFilePath(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = UiHelper.getAppPackageInfo(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.applicationInfo.sourceDir;
    }

    private void configLog(Context context) {
        LogConfigurator.initLogging();

    }

    /**
     * Implemented in the MXPush library that the static block loads; startPushService calls it
     * with the launch action.
     */
    public static native void create(String ntifyActionName);

    public static native void destroy();

    /**
     * Setting the cached options to null makes the next getAvatarDisplayImageOptions call rebuild
     * them with this radius.
     */
    public void setAvatarRoundPixels(int avatarRoundPixels) {
        this.avatarRoundPixels = avatarRoundPixels;
        this.avatarDisplayImageOptions = null;
    }

    public int getAvatarRoundPixels() {
        return this.avatarRoundPixels;
    }

    /**
     * Only the field changes. Once getAppIconImageOptions has built its options, they keep the
     * radius they were built with.
     */
    public void setAppIconRoundPixels(int appIconRoundPixels) {
        this.appIconRoundPixels = appIconRoundPixels;
    }


    /**
     * Built lazily and reused. Caching is on for both memory and disk, and the default avatar
     * drawable stands in for an empty URI or a failed load.
     */
    public DisplayImageOptions getAvatarDisplayImageOptions() {
        if (this.avatarDisplayImageOptions == null) {
            this.avatarDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .showImageForEmptyUri(R.drawable.mx_default_icon_avatar)
                    .showImageOnFail(R.drawable.mx_default_icon_avatar)
                    .displayer(new RoundedBitmapDisplayer(getAvatarRoundPixels())).build();
        }
        return this.avatarDisplayImageOptions;
    }

    /**
     * Same caching and fallback drawable as the avatar options, with the app icon radius, which is
     * 18 unless set.
     */
    public DisplayImageOptions getAppIconImageOptions() {
        if (this.AppIconDisplayImageOptions == null) {
            this.AppIconDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .showImageForEmptyUri(R.drawable.mx_default_icon_avatar)
                    .showImageOnFail(R.drawable.mx_default_icon_avatar)
                    .displayer(new RoundedBitmapDisplayer(this.appIconRoundPixels)).build();
        }
        return this.AppIconDisplayImageOptions;
    }

    public String getAppSignaturePermission() {
        return appSignaturePermission;
    }

    public int getStartPushRetryTimes() {
        return startPushRetryTimes;
    }

    public void setStartPushRetryTimes(int startPushRetryTimes) {
        this.startPushRetryTimes = startPushRetryTimes;
    }

    /**
     * Asks for a single running task and returns the short class name of its top activity, or null
     * when the platform returns no list. On newer Android releases getRunningTasks reports only
     * the caller's own tasks.
     */
    public String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null) {
            return (runningTaskInfos.get(0).topActivity).getShortClassName().toString();
        } else
            return null;
    }

    /**
     * Moves the per-account contacts database to its per-identity name. For example, with account
     * id 42 and identity id 7: if LOCALCONTACT_7.db exists, nothing happens; otherwise
     * LOCALCONTACT_42.db, if present, is renamed to it. The rename result is not checked, and any
     * exception is only printed.
     */
    private void upgradeLocalContatsDB(UserAccount userAccount) {
        try {
            String oldDBName = "LOCALCONTACT_" + userAccount.getAccount_id() + ".db";
            String newDBName = "LOCALCONTACT_" + userAccount.getCurrentIdentity().getId() + ".db";
            File userDB = new File(MXKit.getInstance().getKitConfiguration()
                    .getAppRomCache() + "/databases/", newDBName);
            if (userDB.exists()) {
                return;
            }
            File loginDB = new File(MXKit.getInstance().getKitConfiguration()
                    .getAppRomCache() + "/databases/", oldDBName);
            if (loginDB.exists()) {
                loginDB.renameTo(userDB);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isForeground() {
        return this.isForeground;
    }

    public boolean isStartGesturePsd() {
        return isStartGesturePsd;
    }

    public void setStartGesturePsd(boolean isStartGesturePsd) {
        this.isStartGesturePsd = isStartGesturePsd;
    }

    /**
     * Goes through ForegroundDetector.getInstance rather than the detector stored by
     * initForeBackgroundDetector.
     */
    public void addBackgroundListener(MXForegroundListener listener) {
        ForegroundDetector.getInstance().addListener(listener);
    }

    public boolean isOfficeLibraryExits() {
        return officeLibraryExits;
    }

    /**
     * Tries to load the R class of an optional office library. ClassNotFoundException is an
     * Exception, so a missing library leaves the flag false.
     */
    private void initOfficeKit() {
        try {
            Class<?> clazz = Class.forName("com.olivephone.office.demo.R");
            if (clazz == null) {
                officeLibraryExits = false;
            } else {
                officeLibraryExits = true;
            }
        } catch (Exception e) {
            officeLibraryExits = false;
        }

    }

    /**
     * Starts ScheduleUploadService only when auto upload is enabled and the service is not already
     * running, so repeated calls start it at most once.
     */
    public void initScheduleUpload(Context context) {
        if (UiHelper.isAutoUploadEnabled(context)
                && !PushUtil.isServiceRunning(context, ScheduleUploadService.class)) {
            Intent intent = new Intent(context.getApplicationContext(),
                    ScheduleUploadService.class);
            context.startService(intent);
        }
    }

    /**
     * Builds "<prefix>/<version> (<maker>-<model>; Android/<release>)". The version is 1.0.0 when
     * APP_VERSION_NAME is null or empty, for example before init. With version 2.3 on release 11
     * the result is "<prefix>/2.3 (maker-model; Android/11)".
     */
    public String getUseragent() {

        String versionName = getAppVersionName();
        String version = "";
        if (versionName != null && !"".equals(versionName)) {
            version = "SampleChat/" + versionName;
        } else {
            version = "SampleChat/1.0.0";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(version);
        sb.append(" (");
        sb.append(android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + ";");
        sb.append(" Android/");
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append(")");

        return sb.toString();
    }

    public void setLoginListener(MXKitLoginListener listener) {
        this.loginListener = listener;
    }

    public void setLocationProvider(MXLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    public MXLocationProvider getLocationProvider() {
        return this.locationProvider;
    }

}
