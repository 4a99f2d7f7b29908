/*
 * Opens an SQLCipher-encrypted database that caches people, and creates its schema. All
 * CacheDatabase instances share one static CacheOpenHelper, built with the first caller's Context.
 * A reference count guarded by lock tracks them: constructing an instance adds one, close or
 * finalization removes one, and the helper is closed when the count reaches zero. openDatabase
 * tries several keys in turn and re-keys the file to the UiHelper.getUniqueIdentifier value when a
 * fallback key works. On first creation the helper builds the tables and fills them from a legacy
 * database file or a serialized person map, copying each person into PersonCache too.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class CacheDatabase {

    public static final String DATABASE_NAME = "LOCALCACHE_CIPHERED.db";
    public static final int DATABASE_VERSION = 1;
    private static final String TABLE_CACHE_PERSON = "cache_person_list";
    /**
     * Shared by all instances and created once, using the Context of the first constructor call;
     * no shown code assigns it again.
     */
    private static CacheOpenHelper helper;
    /**
     * Counts instances constructed and not yet closed; close shuts the helper only when this drops
     * to zero or below.
     */
    private static int refCount;

    /**
     * Kept per instance, so a second close on the same object returns early and does not decrement
     * refCount again.
     */
    private boolean isOpened;
    /**
     * Guards refCount and the lazy creation of helper across threads.
     */
    private static Object lock = new Object();

    /**
     * Each construction must be matched by one close, or by finalization, to keep refCount
     * balanced.
     */
    public CacheDatabase(Context context) {
        synchronized (lock) {
            refCount++;
            isOpened = true;
            if (helper == null) {
                helper = new CacheOpenHelper(context);
            }
        }
    }

    /**
     * Tries three keys in order: mpk, then cipherKey, then the empty string. If mpk fails but a
     * later key opens the file, changePassword re-keys it to mpk and a handle opened with mpk is
     * returned, so later calls succeed on the first attempt. Every exception is printed and
     * swallowed, and the method returns null if all three keys fail.
     */
    public SQLiteDatabase openDatabase(Context context) {
        String cipherKey = UiHelper.getDbCipherKey(context);
        String mpk = UiHelper.getUniqueIdentifier(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase(mpk);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db == null) {
            try {
                db = helper.getWritableDatabase(cipherKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db == null) {
                try {
                    db = helper.getWritableDatabase("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (db != null) {
                    db.changePassword(mpk);
                    return helper.getWritableDatabase(mpk);
                }
            } else {
                db.changePassword(mpk);
                return helper.getWritableDatabase(mpk);
            }
        }
        return db;
    }

    /**
     * Repeated calls on the same instance stop at the first check, so one object can release only
     * one reference.
     */
    public void close() {
        if (!isOpened) {
            return;
        }
        synchronized (lock) {
            refCount--;
            isOpened = false;
            if (refCount <= 0) {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    /**
     * Releases the reference of an instance that was dropped without close; the garbage collector
     * decides when, if ever, this runs.
     */
    @Override
    protected void finalize() throws Throwable {
        if (isOpened) {
            close();
        }
        super.finalize();
    }

    /**
     * Builds and fills the schema; the context and progressDialog fields used below are inherited
     * from ProgressDialogDbHelper.
     */
    static class CacheOpenHelper extends ProgressDialogDbHelper {

        public CacheOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE cache_person_list (id INTEGER PRIMARY KEY AUTOINCREMENT, person_id INTEGER, name TEXT, pinyin TEXT, short_pinyin TEXT, avatar_url TEXT, login_name TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
            // The unique index on person_id makes the INSERT OR REPLACE in insertCachePerson
            // replace an existing person instead of adding a duplicate row.
            db.execSQL("CREATE UNIQUE INDEX c_p_id_key ON cache_person_list(person_id)");
            db.execSQL("CREATE TABLE init_flag (is_init INTEGER)");
            // Runs inside onCreate, so it happens only when the encrypted file is first created.
            migrateFromLegacy(db);
        }

        /**
         * When the legacy file exists, its data is copied into this database, any showing progress
         * dialog is dismissed, and the legacy file is deleted. Otherwise persons are taken from
         * the serialized map instead.
         */
        private void migrateFromLegacy(SQLiteDatabase db) {
            final String LEGACY_DATABASE_NAME = "LOCALCACHE.db";
            boolean legacyDBExists = UiHelper.databaseExists(LEGACY_DATABASE_NAME);
            if(legacyDBExists) {
                MXKitDBCipherMigrater.migrateCacheDB(context,db);
                if (progressDialog != null)
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                UiHelper.deleteDatabase(LEGACY_DATABASE_NAME);
            }else {
                importLegacyPersons(db,context);
            }

        }

        /**
         * Copies only entries whose value is non-null with an id above zero and a non-empty name.
         * The "persons" and "relate_persons" objects are deleted, and the init flag is written,
         * even when the map is null or empty.
         */
        public void importLegacyPersons(SQLiteDatabase db,Context context) {
            HashMap<String,WBPersonPO> personsMap = (HashMap<String, WBPersonPO>)UiHelper.readSerializedObject("persons");
            if(personsMap != null && !personsMap.isEmpty()) {
                Set<Map.Entry<String,WBPersonPO>> entrys = personsMap.entrySet();
                for (Map.Entry<String,WBPersonPO> entry : entrys) {
                    WBPersonPO po = entry.getValue();
                    if(po != null && po.getId() > 0 && po.getName() != null && !"".equals(po.getName())) {
                        insertPerson(db,po);
                    }
                }
            }
            UiHelper.deleteSerializedObject("persons");
            UiHelper.deleteSerializedObject("relate_persons");
            markInitialized(db);
        }

        public void insertPerson(SQLiteDatabase db,WBPersonPO po) {
            CachePerson cachePerson = new CachePerson();
            cachePerson.setPersonID(po.getId());
            cachePerson.setName(po.getName());
            cachePerson.setPinyin(po.getPinyin());
            cachePerson.setShort_pinyin(po.getShort_pinyin());
            cachePerson.setAvatar_url(po.getAvatar_urlForDB());
            cachePerson.setLogin_name(po.getLogin_name());
            insertCachePerson(db,cachePerson);
        }

        /**
         * Updates the in-memory PersonCache before the SQL runs, so the memory copy changes even
         * if the insert fails; SQL errors are printed and swallowed. On a person_id conflict,
         * SQLite's REPLACE deletes the old row and inserts a new one, which gets a new id and null
         * EXT_1 to EXT_5.
         */
        public void insertCachePerson(SQLiteDatabase db,CachePerson cachePerson) {
            PersonCache.getInstance().putPerson(cachePerson);
            try{
                String sql = "INSERT OR REPLACE INTO cache_person_list (person_id, name, pinyin, short_pinyin, avatar_url, login_name) VALUES (?, ?, ?, ?, ?, ?)";
                String [] args = new String[]{String.valueOf(cachePerson.getPersonID()),cachePerson.getName(),cachePerson.getPinyin(),cachePerson.getShort_pinyin(),cachePerson.getAvatarUrlForDB(),cachePerson.getLogin_name()};
                db.execSQL(sql,args);
            }catch(Exception e){
                e.printStackTrace();
            };
        }

        /**
         * init_flag has no key or unique column, so OR REPLACE never meets a conflict and each
         * call inserts another row with is_init 1.
         */
        public void markInitialized(SQLiteDatabase db) {
            try{
                String sql = "INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)";
                db.execSQL(sql, new Object[0]);
            }catch (Exception e ){
                e.printStackTrace();
            }
        }

        /**
         * Empty, so raising DATABASE_VERSION would leave the existing tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
