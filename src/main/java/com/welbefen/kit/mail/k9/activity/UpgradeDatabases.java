/*
 * upgradeIfNeeded compares the stored version of each account database with LocalStore.DB_VERSION.
 * If any is older, it starts this screen, carrying the intent to continue with. The screen shows a
 * spinner while a worker thread opens each account's local store, then starts that intent and
 * finishes. The static sCurrent and sUpgrading let a recreated screen join the running upgrade
 * instead of starting another.
 */
package com.welbefen.kit.mail.k9.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MailStorage;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;

import java.io.File;

/**
 * Brings the accounts' local databases to the current schema before mail opens, showing progress,
 * then starts the screen that was asked for.
 */
public class UpgradeDatabases extends K9Activity {

    private static final String EXTRA_START_INTENT = "start_intent";

    // Touched on the main thread only; survives the screen being recreated during the upgrade.
    private static UpgradeDatabases sCurrent;
    /**
     * True while the worker thread runs; it keeps a recreated screen from starting a second
     * upgrade.
     */
    private static boolean sUpgrading;

    /**
     * If a local database is older than the schema, starts this screen (which then starts
     * startIntent) and returns true; otherwise returns false.
     */
    public static boolean upgradeIfNeeded(Activity context, Intent startIntent) {
        boolean needed = false;
        for (Account account : MailAccountManager.getInstance(context).getAccounts()) {
            File file = MailStorage.getInstance(context).getDatabaseFile(account.getUuid(), account.getUuid());
            // An account without a database file has nothing to upgrade.
            if (!file.exists()) {
                continue;
            }
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try {
                    // A single database older than the schema is enough to start the upgrade. A
                    // database that cannot be opened is logged and counts as current.
                    needed |= db.getVersion() < LocalStore.DB_VERSION;
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                Log.e("MXMail", "Could not read the version of " + file, e);
            }
        }
        if (!needed) {
            return false;
        }
        Intent intent = new Intent(context, UpgradeDatabases.class);
        intent.putExtra(EXTRA_START_INTENT, startIntent);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(this));
        setContentView(layout);
        final Intent startIntent = getIntent().getParcelableExtra(EXTRA_START_INTENT);
        final Account[] accounts = MailAccountManager.getInstance(this).getAccounts();
        // The newest instance is recorded before the running check, so the worker finishes the
        // screen now shown and not a destroyed earlier instance.
        sCurrent = this;
        if (sUpgrading) {
            return;
        }
        sUpgrading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Account account : accounts) {
                    try {
                        // opening the local store upgrades its database
                        account.getLocalStore();
                    } catch (Exception e) {
                        Log.e("MXMail", "Could not upgrade the database of " + account.getEmail(), e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads sCurrent at completion time to reach the instance now on screen.
                        // Both statics are cleared so that a later upgrade can start.
                        UpgradeDatabases current = sCurrent;
                        sCurrent = null;
                        sUpgrading = false;
                        if (startIntent != null) {
                            current.startActivity(startIntent);
                        }
                        current.finish();
                    }
                });
            }
        }, "UpgradeDatabases").start();
    }
}
