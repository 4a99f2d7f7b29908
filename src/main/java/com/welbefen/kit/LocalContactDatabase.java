/*
 * Reference-counted wrapper around one static SQLiteOpenHelper for the local contact file. The
 * first constructor builds the file name from CacheManager's current identity id, so identity 7
 * gives LOCALCONTACT_7.db, and creates the helper. Later constructors only raise refCount until
 * the last close closes and drops the helper, which lets the next constructor pick a name again.
 * The helper's onCreate and onUpgrade create and alter nothing.
 */
package com.welbefen.kit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalContactDatabase {
    private boolean isOpened ;
    private static ContactDatabaseHelper helper;
    private static int refCount = 0;
    private static Object lock = new Object();

    public static String DATABASE_NAME = "LOCALCONTACT.db";

    static class ContactDatabaseHelper extends SQLiteOpenHelper {

        public ContactDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * 构造方法
     */
    public LocalContactDatabase(Context context, int id) {
        synchronized (lock) {
            refCount++;
            isOpened = true;
            if (helper == null) {
                // The name is computed only while no helper exists, so while any instance is open,
                // new instances share the already named file.
                DATABASE_NAME = "LOCALCONTACT_" + CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId() + ".db";
                helper = new ContactDatabaseHelper(context);
            }
        }
    }

    public SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    /**
     * 关闭操作
     */
    public void close() {
        // Returns early on a repeated close, so each instance lowers refCount at most once.
        if(!isOpened) return;
        synchronized (lock) {
            isOpened = false;
            refCount--;
            if (refCount <= 0 && helper != null) {
                helper.close();
                helper = null;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if(isOpened) {
            close();
        }
        super.finalize();
    }
}
