/*
 * Looks up a caller's name, department and title in a local contact database kept per identity,
 * and returns one CallRemindContact or null. getInstance keeps a single manager and, on each call,
 * uses getDatabase to open the database for the identity that CacheManager currently holds.
 * getDatabase caches one readable SQLiteDatabase per identity id and records every
 * LocalContactDatabase it creates, so close can release them all. findCallRemindContact picks one
 * of three queries from which inputs are non-empty and maps the first row through
 * fillContactFromCursor.
 */
package com.welbefen.kit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbefen.kit.internal.common.bean.CallRemindContact;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactLookupManager {

    private static final String CONTACTS_TABLE = "contacts";
    private static final String DEPARTMENTS_TABLE = "departments";
    private static ContactLookupManager instance = null;

    private static LocalContactDatabase localContactDb = null;

    private ContactLookupManager() {
    }

    /**
     * Every call, not only the first, runs getDatabase, so a new current identity gets its
     * database opened here; the returned database itself is discarded.
     */
    public static ContactLookupManager getInstance(Context context) {
        synchronized (ContactLookupManager.class) {
            if (instance == null) {
                synchronized (ContactLookupManager.class) {
                    instance = new ContactLookupManager();
                }
            }

            instance.getDatabase(context);

            return instance;
        }
    }

    /**
     * Keyed by the identity id as a decimal string, so one id maps to the same open database until
     * close clears the map.
     */
    private HashMap<String,SQLiteDatabase> databasesByIdentity = new HashMap<String,SQLiteDatabase>();
    private ArrayList<LocalContactDatabase> openedWrappers = new ArrayList<LocalContactDatabase>();

    private synchronized SQLiteDatabase getDatabase(Context context){
        // The identity is read fresh on every call, so the database a query uses follows
        // CacheManager's current identity, not the one seen by getInstance.
        int id = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

        SQLiteDatabase db = databasesByIdentity.get(String.valueOf(id));

        if(db==null){
            // localContactDb is the most recent wrapper; openedWrappers keeps every one, so close
            // releases them all.
            localContactDb = new LocalContactDatabase(context, id);
            openedWrappers.add(localContactDb);
            db = localContactDb.getReadableDatabase();
            databasesByIdentity.put(String.valueOf(id), db);
        }


        return db;
    }

    /**
     * Empties both the wrapper list and the map and drops the singleton, so the next getInstance
     * builds a new manager and getDatabase reopens databases from scratch.
     */
    public void close() {
        synchronized (instance) {
            for (LocalContactDatabase wrapper : openedWrappers) {
                wrapper.close();
            }
            openedWrappers.clear();
            databasesByIdentity.clear();
            if (localContactDb != null) {
                localContactDb.close();
                localContactDb = null;
            }

            instance = null;
        }
    }

    /**
     * Column names must match the aliases in findCallRemindContact's SELECT lists; dept_name
     * exists only because departments.name is aliased, and a column missing from the cursor makes
     * getColumnIndex return -1.
     */
    private void fillContactFromCursor(CallRemindContact contact, Cursor cursor){
        contact.setName(cursor.getString(cursor
                .getColumnIndex("name")));
        contact.setDept_id(cursor.getInt(cursor
                .getColumnIndex("dept_id")));
        contact.setDept_name(cursor.getString(cursor
                .getColumnIndex("dept_name")));
        contact.setTitle(cursor.getString(cursor
                .getColumnIndex("title")));
    }

    public CallRemindContact findCallRemindContact(Context context, String rawCellPhone, String areaCode, String number) {
        SQLiteDatabase mDatabase = getDatabase(context);

        if(mDatabase==null){
            return null;
        }

        String sql = "";
        Cursor cursor = null;
        CallRemindContact callRemindContact = null;
        // A non-empty rawCellPhone wins, and areaCode and number are then ignored. Example:
        // rawCellPhone empty, areaCode "010" and number "1234" take the second branch with args
        // {"010", "1234", "1234"}.
        if(! (rawCellPhone == null || "".equals(rawCellPhone))) {
            // LEFT JOIN keeps contacts that have no matching department row, leaving dept_name
            // null; dept_id <> '' drops contacts whose dept_id is an empty string; LIMIT 1 takes
            // whichever match SQLite returns first.
            sql = "SELECT contacts.name, contacts.dept_id, departments.name AS dept_name, contacts.title" +
                    " FROM " + CONTACTS_TABLE + " LEFT JOIN " + DEPARTMENTS_TABLE + " ON contacts.dept_id = departments.id WHERE contacts.dept_id <> ''" +
                    " AND contacts.cellvoice = ? LIMIT 1";
            cursor = mDatabase.rawQuery(sql, new String[]{rawCellPhone});
        } else if(! (areaCode == null || "".equals(areaCode))) {
            sql = "SELECT contacts.name, contacts.dept_id, departments.name AS dept_name, contacts.title" +
                    " FROM " + CONTACTS_TABLE + " LEFT JOIN " + DEPARTMENTS_TABLE + " ON contacts.dept_id = departments.id WHERE contacts.dept_id <> ''" +
                    " AND contacts.area_code = ? AND ( contacts.workvoice = ? OR contacts.preferred_mobile = ? ) LIMIT 1";
            cursor = mDatabase.rawQuery(sql, new String[]{areaCode, number, number});
        } else {
            sql = "SELECT contacts.name, contacts.dept_id, departments.name AS dept_name, contacts.title" +
                    " FROM " + CONTACTS_TABLE + " LEFT JOIN " + DEPARTMENTS_TABLE + " ON contacts.dept_id = departments.id WHERE contacts.dept_id <> ''" +
                    " AND ( contacts.workvoice = ? OR contacts.preferred_mobile = ? ) LIMIT 1";
            // With both rawCellPhone and areaCode empty, number is matched against workvoice and
            // preferred_mobile with no area code condition.
            cursor = mDatabase.rawQuery(sql, new String[]{number, number});
        }



        // With no matching row, callRemindContact stays null, and that is what the caller
        // receives.
        if (cursor.moveToFirst()) {
            callRemindContact = new CallRemindContact();
            fillContactFromCursor(callRemindContact, cursor);
        }

        cursor.close();

        return callRemindContact;
    }


}
