package com.welbefen.kit;

import android.content.Context;

import java.io.File;

/**
 * Where an account's local mail store lives: the database file {@code <dbName>.db} and the
 * attachment directory {@code <dbName>.db_att}, both in the app's database directory.
 */
public class MailStorage {

    private static MailStorage instance;

    private final Context context;

    private MailStorage(Context context) {
        this.context = context;
    }

    public static synchronized MailStorage getInstance(Context context) {
        if (instance == null) {
            instance = new MailStorage(context.getApplicationContext());
        }
        return instance;
    }

    public File getDatabaseFile(String uuid, String dbName) {
        return context.getDatabasePath(dbName + ".db");
    }

    public File getAttachmentDir(String uuid, String dbName) {
        return context.getDatabasePath(dbName + ".db_att");
    }
}
