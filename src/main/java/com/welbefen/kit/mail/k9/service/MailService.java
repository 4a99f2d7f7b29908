package com.welbefen.kit.mail.k9.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.controller.MessagingController;

/**
 * The background mail check. While the mail app is on and there are accounts, the inboxes are
 * checked at the shortest interval that an account asks for; it runs as long as the app's
 * process does.
 */
public class MailService {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Runnable pendingCheck;

    /**
     * Plans the next check anew from the current settings (or stops checking). The second
     * argument is not used.
     */
    public static synchronized void reschedule(Context context, Integer wakeLockId) {
        schedule(context, false);
    }

    /**
     * Checks at once and then plans the next check. The second argument is not used.
     */
    public static synchronized void restartPushers(Context context, Integer wakeLockId) {
        schedule(context, true);
    }

    private static void schedule(Context context, boolean checkNow) {
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
        final Context appContext = context.getApplicationContext();
        if (!MXMail.isMailAppEnable(appContext)) {
            return;
        }
        final Account[] accounts = MailAccountManager.getInstance(appContext).getAccounts();
        int interval = -1;
        for (Account account : accounts) {
            int minutes = account.getAutomaticCheckIntervalMinutes();
            if (account.isEnabled() && minutes > 0 && (interval == -1 || minutes < interval)) {
                interval = minutes;
            }
        }
        if (checkNow && accounts.length > 0) {
            checkMail(appContext, accounts);
        }
        if (interval == -1) {
            return;
        }
        pendingCheck = new Runnable() {
            @Override
            public void run() {
                synchronized (MailService.class) {
                    if (pendingCheck != this) {
                        return;
                    }
                    pendingCheck = null;
                    schedule(appContext, true);
                }
            }
        };
        handler.postDelayed(pendingCheck, interval * 60L * 1000L);
    }

    private static void checkMail(Context context, Account[] accounts) {
        MXMail.setApp(context);
        MessagingController.getInstance(MXMail.app).checkMail(context, accounts);
    }
}
