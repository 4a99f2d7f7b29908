/*
 * Keeps a table of cached people in the ciphered cache store and mirrors every write into the
 * in-memory PersonCache. getInstance creates the singleton, opens the store through CacheDatabase
 * and turns off synchronous writes. Every other method locks on the instance and uses the static
 * mDatabase, so getInstance must be called first, and after close it must be called again. The
 * save methods convert ContactPeople, WBPersonExtension and WBPersonPO into CachePerson and funnel
 * through savePerson. loadPersonsFromDb reads the table back into PersonCache, and
 * migrateLegacyCache moves people from an older serialized map.
 */
package com.welbefen.kit;

import android.content.Context;
import android.database.Cursor;

import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class PersonCacheManager {

    private static final String PERSON_TABLE = "cache_person_list";

    private static PersonCacheManager instance = null;
    private static Context mContext = null;
    private static CacheDatabase dbHelper = null;
    private static SQLiteDatabase mDatabase = null;

    private PersonCacheManager() {
    }

    public static PersonCacheManager getInstance(Context context) {
        // Updated on every call, even when the singleton already exists; the application context
        // is stored so the static field does not hold an Activity.
        mContext = context.getApplicationContext();

        synchronized (PersonCacheManager.class) {
            if (instance == null) {
                synchronized (PersonCacheManager.class) {
                    instance = new PersonCacheManager();
                    dbHelper = new CacheDatabase(mContext);
                    mDatabase = dbHelper.openDatabase(mContext);
                    try {
                        // synchronous = OFF lets SQLite skip waiting for data to reach disk, which
                        // speeds up writes but reduces durability if the device loses power; if
                        // setting it fails, the error is printed and the store is still used.
                        mDatabase.execSQL("PRAGMA synchronous = OFF");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return instance;
        }
    }

    /**
     * Closes the helper before the database handle and clears all static state, so the next
     * getInstance opens the store anew.
     */
    public void close() {
        synchronized (instance) {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
            instance = null;
            mContext = null;
        }
    }


    private void fillPersonFromCursor(CachePerson person, Cursor cursor){
        person.setPersonID(cursor.getInt(cursor.getColumnIndex("person_id")));
        person.setName(cursor.getString(cursor.getColumnIndex("name")));
        person.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
        person.setShort_pinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
        person.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        person.setLogin_name(cursor.getString(cursor.getColumnIndex("login_name")));
    }

    /**
     * The memory cache is updated before the database write, so a failed INSERT still leaves the
     * person in PersonCache. INSERT OR REPLACE replaces an existing row only when the new row
     * conflicts with a key on the table.
     */
    public void savePerson(CachePerson person) {
        synchronized (instance) {
            PersonCache.getInstance().putPerson(person);

            String sql = "INSERT OR REPLACE INTO " + PERSON_TABLE +
                    " (" +
                    "person_id, " +
                    "name, " +
                    "pinyin, " +
                    "short_pinyin, " +
                    "avatar_url, " +
                    "login_name" +
                    ") VALUES (?, ?, ?, ?, ?, ?)";

            // Every value is bound as a string, so person_id is stored as its decimal text, e.g.
            // 42 becomes "42"; the avatar comes from getAvatarUrlForDB.
            Object[] bindArgs = new String[]{
                    String.valueOf(person.getPersonID()),
                    person.getName(),
                    person.getPinyin(),
                    person.getShort_pinyin(),
                    person.getAvatarUrlForDB(),
                    person.getLogin_name()
            };

            try {
                mDatabase.execSQL(sql, bindArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadPersonsFromDb() {
        // When the cache file does not exist, nothing is read and PersonCache is not marked
        // loaded.
        if (isCacheMissing()) {
            return;
        }
        synchronized (instance) {
            try {
                Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + PERSON_TABLE, null);
                // Rows are added one at a time; markLoaded runs only after the whole table has
                // been read without an exception.
                while(cursor.moveToNext()){
                    CachePerson person = new CachePerson();
                    fillPersonFromCursor(person, cursor);
                    PersonCache.getInstance().putPerson(person);
                }
                PersonCache.getInstance().markLoaded();
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies only the six fields the table stores; any other data in the source object is not
     * kept.
     */
    public void saveContactPeople(ContactPeople people) {
        CachePerson person = new CachePerson();
        person.setPersonID(people.getPerson_id());
        person.setName(people.getPerson_name());
        person.setPinyin(people.getPinyin());
        person.setShort_pinyin(people.getShort_pinyin());
        person.setAvatar_url(people.getAvatar_urlForDB());
        person.setLogin_name(people.getLogin_name());
        savePerson(person);
    }

    public void saveExtension(WBPersonExtension extension) {
        CachePerson person = new CachePerson();
        person.setPersonID(extension.getId());
        person.setName(extension.getName());
        person.setPinyin(extension.getPinyin());
        person.setShort_pinyin(extension.getShort_pinyin());
        person.setAvatar_url(extension.getAvatar_urlForDB());
        person.setLogin_name(extension.getLogin_name());
        savePerson(person);
    }

    public void savePO(WBPersonPO po) {
        CachePerson person = new CachePerson();
        person.setPersonID(po.getId());
        person.setName(po.getName());
        person.setPinyin(po.getPinyin());
        person.setShort_pinyin(po.getShort_pinyin());
        person.setAvatar_url(po.getAvatar_urlForDB());
        person.setLogin_name(po.getLogin_name());
        savePerson(person);
    }

    /**
     * Writes 1 into this store's init_flag table, the same statement ConversationDatabase runs on
     * its own store when it has nothing to import.
     */
    public void writeInitFlag() {
        synchronized (instance) {
            String sql = "INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)";
            try {
                mDatabase.execSQL(sql, new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.log("debug", "MXCacheEngine [writeSQLToOpenDB]Exception:" + e.getMessage());
            }
        }
    }

    /**
     * An entry is saved only when its value is non-null, its id is above 0 and its name is
     * non-empty; an entry with id 0, for example, is dropped. Both serialized objects are deleted
     * and the flag is written even when the map was missing or empty, so a later call finds
     * nothing to import.
     */
    public void migrateLegacyCache(Context context){
        // 把已经缓存的要读出来
        HashMap<String, WBPersonPO> personCache = (HashMap<String, WBPersonPO>) UiHelper.readSerializedObject("persons");
        if (personCache != null && !personCache.isEmpty()) {
            Iterator<Map.Entry<String, WBPersonPO>> iter = personCache.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, WBPersonPO> pairs = iter
                        .next();
                WBPersonPO person = pairs.getValue();
                if (person != null && person.getId() > 0 && person.getName() != null && !"".equals(person.getName())) {
                    savePO(person);
                }
            }
        }
        UiHelper.deleteSerializedObject("persons");
        UiHelper.deleteSerializedObject("relate_persons");
        writeInitFlag();
    }

    /**
     * Checks only that the file exists, not what it contains.
     */
    private boolean isCacheMissing() {
        return !UiHelper.databaseExists("LOCALCACHE_CIPHERED.db");
    }
}
