package com.welbefen.kit.mail;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MailPreferences;
import com.welbefen.kit.mail.k9.service.MailService;

/**
 * Mail-wide state and switches: debug logging, language and theme of the mail screens, and
 * whether the kit's own mail app is on (then mailto links open its composer and mail is checked
 * in the background).
 */
public class MXMail {

    /**
     * The id of the new-mail notification.
     */
    public static final int NOTIFICATION_ID_NEW_MAIL = 0x4d41;

    private static final String KEY_DEBUG = "enableDebugLogging";

    private static final String KEY_LANGUAGE = "language";

    private static final String KEY_MAIL_APP_ENABLED = "mailAppEnabled";

    /**
     * The local broadcast on which the mail settings screens finish.
     */
    public static final String ACTION_LOGOUT = "com.welbefen.mail.logout";

    public static boolean DEBUG = false;

    /**
     * The application; set by the first mail class that gets a Context.
     */
    public static Application app;

    private static String language = "";

    public static void setApp(Context context) {
        if (app == null && context != null && context.getApplicationContext() instanceof Application) {
            app = (Application) context.getApplicationContext();
        }
    }

    /**
     * Reads the mail-wide settings.
     */
    public static void load(SharedPreferences prefs) {
        DEBUG = prefs.getBoolean(KEY_DEBUG, false);
        language = prefs.getString(KEY_LANGUAGE, "");
    }

    public static void save(SharedPreferences.Editor editor) {
        editor.putBoolean(KEY_DEBUG, DEBUG);
        editor.putString(KEY_LANGUAGE, language);
    }

    /**
     * The language of the mail screens; empty for the device's.
     */
    public static String getK9Language() {
        return language;
    }

    public static int getK9ThemeResourceId() {
        return android.R.style.Theme_Holo_Light;
    }

    /**
     * Turns the mail app on (after an account has been set up) or off (on logout): on marks the
     * first start of mail as done; off sends the logout broadcast, on which open mail screens
     * close. The background checks follow.
     */
    public static void setMailServices(Context context, boolean enable) {
        setMailAppEnable(context, enable);
        if (enable) {
            MailPreferences.setAppMailFirstTimeDone(context);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_LOGOUT));
        }
        setServicesEnabled(context);
    }

    /**
     * Starts or stops the background checks as the mail app's switch and the accounts require.
     */
    public static void setServicesEnabled(Context context) {
        setApp(context);
        MailService.reschedule(context, null);
    }

    /**
     * Whether mailto links open the kit's composer.
     */
    public static boolean isMailAppEnable(Context context) {
        return MailAccountManager.getInstance(context).getPreferences().getBoolean(KEY_MAIL_APP_ENABLED, false);
    }

    /**
     * Sets the mail app's switch; false leaves mail to other apps.
     */
    public static void setMailAppEnable(Context context, boolean enable) {
        MailAccountManager.getInstance(context).getPreferences().edit().putBoolean(KEY_MAIL_APP_ENABLED, enable).commit();
    }

    public static void cancelMailNotify(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID_NEW_MAIL);
        }
    }
}
