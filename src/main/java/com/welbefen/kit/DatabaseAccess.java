/*
 * Shares one SQLCipher open helper among all instances and counts the instances not yet closed,
 * closing the helper when that count reaches zero. openDatabase tries three keys in turn. A
 * database opened with either of the later two keys is rekeyed to the device identifier. The
 * nested helper creates the preference_list and init_flag tables on first creation, then pulls in
 * a legacy PREFERENCE.db if that file exists.
 */
package com.welbefen.kit;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * <p>
 * 数据库访问类
 * 
 * <p>
 * 调用{@link #openDatabase(Context)}获得一个{@link SQLiteDatabase}， 当数据库操作完成后，要调用{@link #close()}方法进行关闭。
 * 
 * <p>
 * 每创建一个实例会增加一个引用数量，调用{@link #close()}时会减少一个引用数量，引用数量为0后会关闭数据库。
 * 
 */
public class DatabaseAccess {
  /**
   * UiHelper.databaseExists checks this name and the helper opens it, so renaming it leaves
   * existing data unreachable.
   */
  public static final String DB_NAME = "PREFERENCE_CIPHERED.db";
  public static final int DATABASE_VERSION = 1;

  /**
   * Guards refCount and dbHelper, which every instance shares.
   */
  private static Object lock = new Object();
  private static int refCount = 0;
  private static PreferenceOpenHelper dbHelper = null;

  /**
   * Per-instance flag, so a second close or the finalizer cannot lower refCount again for the same
   * instance.
   */
  private boolean isOpened = false;

  public DatabaseAccess(Context context) {
    synchronized (lock) {
      ++refCount;
      isOpened = true;
      // Only the first instance's context builds the helper; contexts passed to later instances
      // are ignored.
      if (dbHelper == null) {
        dbHelper = new PreferenceOpenHelper(context);
      }
    }
  }

  /**
   * 依次尝试用设备标识、旧密钥和空密码打开数据库，用后两者打开时把密码改为设备标识。
   */
  public SQLiteDatabase openDatabase(Context context) {
    Logger2.log("debug", "PreferenceDbAccess [getDatabase]");
    String dbKey = UiHelper.getDbCipherKey(context);
    Logger2.log("debug", "PreferenceDbAccess [getDatabase]dbKey loaded");
    String uniqueIdentifier = UiHelper.getUniqueIdentifier(context);
    SQLiteDatabase db = null;
    // An exception from a wrong key is printed and swallowed, so control falls through to the next
    // candidate key.
    try {
      db = dbHelper.getWritableDatabase(uniqueIdentifier);
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    if (db != null) {
      return db;
    }
    try {
      db = dbHelper.getWritableDatabase(dbKey);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    if (db != null) {
      // Rekeys to the device identifier, then reopens with it, so the returned handle and every
      // later first attempt use the same key.
      db.changePassword(uniqueIdentifier);
      return dbHelper.getWritableDatabase(uniqueIdentifier);
    }
    try {
      db = dbHelper.getWritableDatabase("");
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    if (db != null) {
      db.changePassword(uniqueIdentifier);
      return dbHelper.getWritableDatabase(uniqueIdentifier);
    }
    // All three keys failed; PreferenceEngine keeps this null, and isDatabaseReady then reports
    // false.
    return null;
  }

  /**
   * 关闭数据库
   */
  public void close() {
    if (!isOpened) {
      return;
    }
    synchronized (lock) {
      --refCount;
      isOpened = false;
      // Only the last open instance closes the shared helper.
      if (refCount <= 0 && dbHelper != null) {
        dbHelper.close();
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    if (isOpened) {
      close();
    }
    super.finalize();
  }

  static class PreferenceOpenHelper extends ProgressDialogDbHelper {

    public PreferenceOpenHelper(Context context) {
      super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Logger2.log("debug", "MXKit [InitializeSQLCipher]");
      // The unique index on key lets PreferenceEngine's INSERT OR REPLACE overwrite the existing
      // row for a key instead of adding a duplicate.
      db.execSQL("CREATE TABLE preference_list (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "key TEXT, "
          + "value TEXT)");

      db.execSQL("CREATE UNIQUE INDEX p_key ON preference_list(key)");
      db.execSQL("CREATE TABLE init_flag (is_init INTEGER)");

      // 迁移数据库.
      migrateLegacyDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * When the legacy file exists, its data is copied, the parent's progress dialog is dismissed
     * and the legacy file is deleted. Only the other branch writes the init_flag row.
     */
    private void migrateLegacyDb(SQLiteDatabase targetDb) {
      if (UiHelper.databaseExists("PREFERENCE.db")) {
        MXKitDBCipherMigrater.migratePreferenceDB(context, targetDb);
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        UiHelper.deleteDatabase("PREFERENCE.db");
      }
      else {
        targetDb.execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
      }
    }
  }

}
