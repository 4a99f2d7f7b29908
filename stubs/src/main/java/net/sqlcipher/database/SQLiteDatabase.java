/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher),
 * whose native libraries exist only for Android devices, so no registry serves a build that runs on the JVM.
 * It carries only the members the kit calls and hands each one on to android.database.sqlite: the kit's
 * ciphered databases are plain SQLite files here. The password is accepted and kept; nothing is encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /**
     * The kit only names this type and always passes null, so cursors are the platform's own.
     */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;
    private String password;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String password) {
        this.db = db;
        this.password = password;
    }

    /**
     * SQLCipher loads its native code here. The platform SQLite needs nothing loaded, so there is
     * nothing to do.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Keeps the new key. The file itself stays plain SQLite, so there is nothing to re-encrypt.
     */
    public void changePassword(String password) {
        this.password = password;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
