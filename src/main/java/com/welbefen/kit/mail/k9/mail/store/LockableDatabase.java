/*
 * Keeps one SQLite connection per account database file in a static map, so every instance for
 * that file reuses it, and runs callers' work on it under a lock on the connection object. open
 * creates, upgrades or joins the connection; execute reopens it when needed, wraps the work in an
 * optional transaction and turns failures into MessagingException; delete closes it, drops it from
 * the map and removes the file and attachment directory.
 */
package com.welbefen.kit.mail.k9.mail.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welbefen.kit.MailStorage;
import com.welbefen.kit.mail.k9.mail.MessagingException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An account's local SQLite database. Every instance for the same account shares one open
 * connection; work on it runs one caller at a time through {@link #execute}.
 */
public class LockableDatabase {

    /**
     * Work to run on the open database.
     */
    public interface DbCallback<T> {
        T doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException;
    }

    /**
     * Carries a checked exception out of a {@link DbCallback}; {@link #execute} turns it into a
     * {@link MessagingException}.
     */
    public static class WrappedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public WrappedException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Creates or upgrades the tables.
     */
    public interface SchemaDefinition {
        int getVersion();

        void doDbUpgrade(SQLiteDatabase db);
    }

    /**
     * Keyed by the database file's absolute path; guarded by synchronizing on the map itself in
     * open and delete.
     */
    private static final Map<String, SQLiteDatabase> OPEN_DATABASES = new HashMap<String, SQLiteDatabase>();

    private final Context context;

    private final String uUid;

    private final SchemaDefinition schemaDefinition;

    private String storageProviderId;

    /**
     * This instance's handle to the shared connection; null before open and after delete.
     */
    private SQLiteDatabase mDb;

    public LockableDatabase(Context context, String uUid, SchemaDefinition schemaDefinition) {
        this.context = context;
        this.uUid = uUid;
        this.schemaDefinition = schemaDefinition;
    }

    public void setStorageProviderId(String storageProviderId) {
        this.storageProviderId = storageProviderId;
    }

    public String getStorageProviderId() {
        return storageProviderId;
    }

    /**
     * The database is named after the account's UUID.
     */
    public String getDatabaseName() {
        return uUid;
    }

    private File databaseFile() {
        return MailStorage.getInstance(context).getDatabaseFile(uUid, getDatabaseName());
    }

    /**
     * Opens (creating or upgrading it if needed) the database, or joins the connection that is
     * already open for this account.
     */
    public void open() throws UnavailableStorageException {
        File file = databaseFile();
        synchronized (OPEN_DATABASES) {
            SQLiteDatabase db = OPEN_DATABASES.get(file.getAbsolutePath());
            // A connection closed elsewhere is replaced with a freshly opened one under the same
            // key.
            if (db == null || !db.isOpen()) {
                try {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    db = SQLiteDatabase.openOrCreateDatabase(file, null);
                    // Any version other than the schema's, including a new file's version 0, runs
                    // the upgrade.
                    if (db.getVersion() != schemaDefinition.getVersion()) {
                        schemaDefinition.doDbUpgrade(db);
                    }
                } catch (SQLiteException e) {
                    // Closes a half-opened connection so that a failed open or upgrade leaves
                    // nothing open before the error is raised.
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                    throw new UnavailableStorageException("Unable to open " + file, e);
                }
                OPEN_DATABASES.put(file.getAbsolutePath(), db);
            }
            mDb = db;
        }
    }

    public <T> T execute(boolean transactional, DbCallback<T> callback) throws MessagingException {
        // Reopens lazily, so execute also works after delete or when another path closed the
        // connection.
        if (mDb == null || !mDb.isOpen()) {
            open();
        }
        SQLiteDatabase db = mDb;
        // Locks on the shared connection object, so calls from every instance for the same file
        // run one at a time.
        synchronized (db) {
            if (transactional) {
                db.beginTransaction();
            }
            try {
                T result = callback.doDbWork(db);
                if (transactional) {
                    // Marked successful only when the callback returns normally; endTransaction in
                    // finally then commits, and any thrown exception leaves it unmarked so the
                    // work rolls back.
                    db.setTransactionSuccessful();
                }
                return result;
            } catch (WrappedException e) {
                Throwable cause = e.getCause();
                if (cause instanceof MessagingException) {
                    throw (MessagingException) cause;
                }
                // A cause that is not a MessagingException becomes the message text; for an
                // IOException with message disk it reads java.io.IOException: disk.
                throw new MessagingException(String.valueOf(cause), cause);
            } catch (SQLiteException e) {
                throw new MessagingException("Database error: " + e.getMessage(), e);
            } finally {
                if (transactional) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Closes the database and deletes its file and the attachment directory.
     */
    public void delete() {
        File file = databaseFile();
        synchronized (OPEN_DATABASES) {
            // Removing the entry means the next open for this file creates a new connection rather
            // than reusing the closed one.
            SQLiteDatabase db = OPEN_DATABASES.remove(file.getAbsolutePath());
            if (db != null) {
                db.close();
            }
            mDb = null;
        }
        SQLiteDatabase.deleteDatabase(file);
        deleteRecursively(MailStorage.getInstance(context).getAttachmentDir(uUid, getDatabaseName()));
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and just deletes the entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
