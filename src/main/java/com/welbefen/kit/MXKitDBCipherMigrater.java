/*
 * Copies rows from three plain SQLite databases (conversation, preference and cache) into
 * SQLCipher databases that the caller opens and passes in, then hands each plain database name to
 * UiHelper.deleteDatabase. Each migrate method opens its plain file through a reference-counted
 * access class that shares one static SQLiteOpenHelper. It turns off synchronous writes on both
 * sides, copies each table that sqlite_master reports as present, and maps generic EXT_n columns
 * to named target columns. The conversation helper runs schema upgrades when the file is opened,
 * so its columns exist before they are read. The plain handles are closed before the file is
 * deleted.
 */
package com.welbefen.kit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.internal.common.bean.UserToken;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds only static migration entry points and nested open-helper wrappers, one for each plain
 * database. Each migrate method reads its source, writes to the given cipher database, closes the
 * source and then deletes it, so a method cannot be repeated on the same source after it succeeds.
 */
public class MXKitDBCipherMigrater {


    /**
     * File names of the plain databases. The same constant is given to the matching DatabaseHelper
     * to open the file and to UiHelper.deleteDatabase to remove it afterwards, so the two calls
     * always name the same file.
     */
    public static final String UNCIPHER_CONVERSATION_DATABASE_NAME = "CONVERSATION.db";
    public static final String UNCIPHER_PREFERENCE_DATABASE_NAME = "PREFERENCE.db";
    public static final String UNCIPHER_CACHE_DATABASE_NAME = "LOCALCACHE.db";

    /**
     * Copies conversation_list, message_list, ocu_info_list, personal_contact_list,
     * vip_contact_list, mail_contact_list and appstore_app_list into tables of the same names in
     * cipherDB, skipping any source table that is absent. Rows are appended with insert and no
     * transaction wraps them, so each insert commits on its own. The target tables must already
     * exist in cipherDB with the named columns used below.
     */
    public static void migrateConversationDB(Context context, SQLiteDatabase cipherDB) {

        // Creating the access object increments the shared reference count and builds the static
        // helper on first use, and getWritableDatabase opens the file. If the file's stored
        // version is below 13, the open runs onUpgrade before any row is read.
        UncipherConversationDbAccess uncipherConversationDbAccess = new UncipherConversationDbAccess(context);
        android.database.sqlite.SQLiteDatabase uncipherDB = uncipherConversationDbAccess.getDatabase();

        // Turning synchronous off lets SQLite skip waiting for each write to reach disk, which
        // speeds the many single-row inserts below. A failure here is only printed, and the copy
        // goes ahead at the default setting.
        try {
            uncipherDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same setting is applied to the cipher side, which receives all the writes. It is
        // also best effort.
        try {
            cipherDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //migrate conversations
        if (isTableExist(uncipherDB, "conversation_list")) {
            // SELECT * is read by column name rather than position, so the source column order
            // does not matter. Every named column is expected to be present, because
            // getColumnIndex gives -1 for a name that is missing.
            String unCipherSql = "SELECT * FROM conversation_list";
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            ContentValues cv;
            // Each row gets a new ContentValues, so a key left unset in one branch does not carry
            // over from the previous row.
            while (c.moveToNext()) {
                cv = new ContentValues();
                // getInt and getString read SQL NULL as 0 and null, so a NULL integer in the
                // source arrives as 0 in the target. A NULL text value is stored as NULL.
                cv.put("conversation_id", c.getInt(c.getColumnIndex("conversation_id")));
                cv.put("conversation_name", c.getString(c.getColumnIndex("conversation_name")));
                cv.put("creator_id", c.getInt(c.getColumnIndex("creator_id")));
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));
                cv.put("feed_id", c.getInt(c.getColumnIndex("feed_id")));
                cv.put("interlocutor_user_ids", c.getString(c.getColumnIndex("interlocutor_user_ids")));
                cv.put("last_msg_id", c.getInt(c.getColumnIndex("last_msg_id")));
                cv.put("last_msg_system", c.getString(c.getColumnIndex("last_msg_system")));
                cv.put("last_msg_sender_id", c.getInt(c.getColumnIndex("last_msg_sender_id")));
                cv.put("last_msg_type", c.getString(c.getColumnIndex("last_msg_type")));
                cv.put("last_msg_text", c.getString(c.getColumnIndex("last_msg_text")));
                cv.put("last_msg_att_id", c.getInt(c.getColumnIndex("last_msg_att_id")));
                cv.put("last_msg_att_catalog", c.getString(c.getColumnIndex("last_msg_att_catalog")));
                cv.put("last_msg_att_title", c.getString(c.getColumnIndex("last_msg_att_title")));
                cv.put("last_msg_article_title", c.getString(c.getColumnIndex("last_msg_article_title")));
                cv.put("ocu_id", c.getInt(c.getColumnIndex("ocu_id")));
                cv.put("update_at", c.getString(c.getColumnIndex("update_at")));
                cv.put("msg_count", c.getInt(c.getColumnIndex("msg_count")));
                cv.put("unread_msg_count", c.getInt(c.getColumnIndex("unread_msg_count")));
                cv.put("multi_user", c.getString(c.getColumnIndex("multi_user")));
                cv.put("type", c.getString(c.getColumnIndex("type")));
                cv.put("web_url", c.getString(c.getColumnIndex("web_url")));
                cv.put("api_url", c.getString(c.getColumnIndex("api_url")));
                cv.put("top_at", c.getString(c.getColumnIndex("top_at")));
                cv.put("display_order", c.getInt(c.getColumnIndex("display_order")));
                // From here on the numbered EXT_ columns of the old schema are renamed to named
                // target columns. EXT_1 becomes is_draft, and later EXT_6 to EXT_10 become
                // draft_text, catalog_id, interlocutor_user_names, vip_user_ids and message_order.
                cv.put("is_draft", c.getString(c.getColumnIndex("EXT_1")));
                // graph_id, graph_json and catalog_id are put only when the source text is
                // non-empty. For an empty or NULL value the key is left out, so the target column
                // takes its declared default rather than an empty string.
                String tempGraphId = c.getString(c.getColumnIndex("EXT_2"));
                if (tempGraphId != null && !"".equals(tempGraphId)) {
                    cv.put("graph_id", tempGraphId);
                }
                String tempGraph_json = c.getString(c.getColumnIndex("EXT_3"));
                if (tempGraph_json != null && !"".equals(tempGraph_json)) {
                    cv.put("graph_json", tempGraph_json);
                }
                // EXT_4 holds the last message state as text and is turned into an int that
                // defaults to 0.
                String tempLast_msg_state = c.getString(c.getColumnIndex("EXT_4"));
                int last_msg_state = 0;
                // For example, "3" becomes 3, while "", NULL, the literal "null" or any text that
                // Integer.parseInt rejects (such as "x") all leave the value at 0. The empty catch
                // is what makes unparseable text fall back to 0 instead of stopping the migration.
                if (tempLast_msg_state != null && !"".equals(tempLast_msg_state) && !"null".equals(tempLast_msg_state)) {
                    try {
                        last_msg_state = Integer.parseInt(tempLast_msg_state);
                    } catch (NumberFormatException e) {

                    }
                }

                // Unlike graph_id, last_msg_state is always written, so every migrated
                // conversation has a numeric state.
                cv.put("last_msg_state", last_msg_state);
                // An empty or NULL EXT_5 is written as "true", so a conversation with no stored
                // notify flag is migrated as notifying.
                String isNotify = c.getString(c.getColumnIndex("EXT_5"));
                if (isNotify == null || "".equals(isNotify)) {
                    isNotify = "true";
                }
                cv.put("is_notify", isNotify);
                cv.put("avatar_url", c.getString(c.getColumnIndex("avatar_url")));
                cv.put("state", c.getInt(c.getColumnIndex("state")));
                cv.put("draft_text", c.getString(c.getColumnIndex("EXT_6")));
                String tempCatalog_id = c.getString(c.getColumnIndex("EXT_7"));
                if (tempCatalog_id != null && !"".equals(tempCatalog_id)) {
                    cv.put("catalog_id", tempCatalog_id);
                }
                cv.put("interlocutor_user_names", c.getString(c.getColumnIndex("EXT_8")));
                cv.put("vip_user_ids", c.getString(c.getColumnIndex("EXT_9")));
                // An empty or NULL EXT_10 is written as "asc", so every migrated row has an
                // explicit message order.
                String orderStr = c.getString(c.getColumnIndex("EXT_10"));
                if (orderStr == null || "".equals(orderStr)) {
                    orderStr = "asc";
                }
                cv.put("message_order", orderStr);
                cv.put("custom_key", c.getString(c.getColumnIndex("custom_key")));
                // The return value of insert is not checked. A row that the target rejects, for
                // example on a unique constraint, is dropped and the loop moves on to the next
                // row.
                cipherDB.insert("conversation_list", null, cv);
            }
            // The cursor is closed only after the whole table has been read. The same read, map,
            // insert and close pattern repeats for every table below.
            c.close();
        }

        //migrate message
        if (isTableExist(uncipherDB, "message_list")) {
            // message_list rows are copied by message_id and conversation_id as stored, so they
            // stay linked to the conversations copied above by id.
            String unCipherSql = "SELECT * FROM message_list";
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            ContentValues cv;
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("message_id", c.getInt(c.getColumnIndex("message_id")));
                cv.put("conversation_id", c.getInt(c.getColumnIndex("conversation_id")));
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));
                cv.put("sender_id", c.getInt(c.getColumnIndex("sender_id")));
                cv.put("type", c.getString(c.getColumnIndex("type")));
                cv.put("created_at", c.getString(c.getColumnIndex("created_at")));
                cv.put("message_type", c.getString(c.getColumnIndex("message_type")));
                cv.put("body_text", c.getString(c.getColumnIndex("body_text")));
                cv.put("article_count", c.getInt(c.getColumnIndex("article_count")));
                cv.put("articles_json", c.getString(c.getColumnIndex("articles_json")));
                cv.put("content_type", c.getString(c.getColumnIndex("content_type")));
                cv.put("file_id", c.getInt(c.getColumnIndex("file_id")));
                cv.put("icon", c.getString(c.getColumnIndex("icon")));
                cv.put("name", c.getString(c.getColumnIndex("name")));
                cv.put("size", c.getInt(c.getColumnIndex("size")));
                cv.put("duration", c.getInt(c.getColumnIndex("duration")));
                cv.put("new_flag", c.getString(c.getColumnIndex("new_flag")));
                cv.put("download_url", c.getString(c.getColumnIndex("download_url")));
                cv.put("open_preview_url", c.getString(c.getColumnIndex("open_preview_url")));
                cv.put("preview", c.getString(c.getColumnIndex("preview")));
                cv.put("preview_url", c.getString(c.getColumnIndex("preview_url")));
                cv.put("thumbnail_url", c.getString(c.getColumnIndex("thumbnail_url")));
                cv.put("system", c.getString(c.getColumnIndex("system")));
                // EXT_1 to EXT_5 of message_list become state, local_attach, graph_json,
                // file_upload_start_index and original_image. state and original_image stay as
                // text.
                cv.put("state", c.getString(c.getColumnIndex("EXT_1")));
                cv.put("local_attach", c.getString(c.getColumnIndex("EXT_2")));
                cv.put("graph_json", c.getString(c.getColumnIndex("EXT_3")));
                // EXT_4 is text in the old schema but is read with getLong. A NULL value reads as
                // 0, so an upload offset that was never set starts at 0 in the target.
                cv.put("file_upload_start_index", c.getLong(c.getColumnIndex("EXT_4")));
                cv.put("original_image", c.getString(c.getColumnIndex("EXT_5")));
                cv.put("owa_url", c.getString(c.getColumnIndex("owa_url")));
                cipherDB.insert("message_list", null, cv);
            }
            c.close();
        }

        //migrate ocu info list
        if (isTableExist(uncipherDB, "ocu_info_list")) {
            // ocu_info_list keeps its stored ids and names. Only EXT_1 and EXT_2 are renamed, to
            // display_order and ocu_type.
            String unCipherSql = "SELECT * FROM ocu_info_list";
            ContentValues cv;
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));
                cv.put("public_person_id", c.getInt(c.getColumnIndex("public_person_id")));
                cv.put("person_name", c.getString(c.getColumnIndex("person_name")));
                cv.put("role_code", c.getInt(c.getColumnIndex("role_code")));
                cv.put("avatar_url", c.getString(c.getColumnIndex("avatar_url")));
                cv.put("signature", c.getString(c.getColumnIndex("signature")));
                cv.put("ocu_json", c.getString(c.getColumnIndex("ocu_json")));
                // display_order is copied as text with getString even though the name suggests a
                // number. The value is passed through unchanged.
                cv.put("display_order", c.getString(c.getColumnIndex("EXT_1")));
                cv.put("ocu_type", c.getString(c.getColumnIndex("EXT_2")));
                cipherDB.insert("ocu_info_list", null, cv);
            }
            c.close();
        }

        //migrate personal contact list
        if (isTableExist(uncipherDB, "personal_contact_list")) {
            // personal_contact_list is copied after the upgrade path has recreated it and cleared
            // its rows. On an upgraded file this loop therefore copies only rows written after
            // that upgrade.
            String unCipherSql = "SELECT * FROM personal_contact_list";
            ContentValues cv;
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));
                cv.put("person_id", c.getInt(c.getColumnIndex("person_id")));
                cv.put("person_name", c.getString(c.getColumnIndex("person_name")));
                cv.put("mobile_number", c.getString(c.getColumnIndex("mobile_number")));
                cv.put("preferred_mobile", c.getString(c.getColumnIndex("preferred_mobile")));
                cv.put("pinyin", c.getString(c.getColumnIndex("pinyin")));
                cv.put("short_pinyin", c.getString(c.getColumnIndex("short_pinyin")));
                cv.put("role_code", c.getInt(c.getColumnIndex("role_code")));
                cv.put("avatar_url", c.getString(c.getColumnIndex("avatar_url")));
                cv.put("department_name", c.getString(c.getColumnIndex("department_name")));
                // EXT_1 to EXT_5 become email, work_number, call_phones, login_name and
                // email_exts. The same mapping is used for vip_contact_list below.
                cv.put("email", c.getString(c.getColumnIndex("EXT_1")));
                cv.put("work_number", c.getString(c.getColumnIndex("EXT_2")));
                cv.put("call_phones", c.getString(c.getColumnIndex("EXT_3")));
                cv.put("login_name", c.getString(c.getColumnIndex("EXT_4")));
                cv.put("email_exts", c.getString(c.getColumnIndex("EXT_5")));
                cipherDB.insert("personal_contact_list", null, cv);
            }
            c.close();
        }

        //migrate vip contact list
        if (isTableExist(uncipherDB, "vip_contact_list")) {
            // vip_contact_list is read from its EXT_ columns, even though the recreated source
            // table also has named email, work_number, call_phones and login_name columns. Those
            // named source columns are not read.
            String unCipherSql = "SELECT * FROM vip_contact_list";
            ContentValues cv;
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));
                cv.put("person_id", c.getInt(c.getColumnIndex("person_id")));
                cv.put("person_name", c.getString(c.getColumnIndex("person_name")));
                cv.put("mobile_number", c.getString(c.getColumnIndex("mobile_number")));
                cv.put("preferred_mobile", c.getString(c.getColumnIndex("preferred_mobile")));
                cv.put("pinyin", c.getString(c.getColumnIndex("pinyin")));
                cv.put("short_pinyin", c.getString(c.getColumnIndex("short_pinyin")));
                cv.put("role_code", c.getInt(c.getColumnIndex("role_code")));
                cv.put("avatar_url", c.getString(c.getColumnIndex("avatar_url")));
                cv.put("department_name", c.getString(c.getColumnIndex("department_name")));
                cv.put("email", c.getString(c.getColumnIndex("EXT_1")));
                cv.put("work_number", c.getString(c.getColumnIndex("EXT_2")));
                cv.put("call_phones", c.getString(c.getColumnIndex("EXT_3")));
                cv.put("login_name", c.getString(c.getColumnIndex("EXT_4")));
                cv.put("email_exts", c.getString(c.getColumnIndex("EXT_5")));
                cipherDB.insert("vip_contact_list", null, cv);
            }
            c.close();
        }

        //migrate mail contact
        if (isTableExist(uncipherDB, "mail_contact_list")) {
            // mail_contact_list has no EXT_ renaming. The seven columns are copied as-is and the
            // source EXT_ columns are dropped.
            String unCipherSql = "SELECT * FROM mail_contact_list";
            ContentValues cv;
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("name", c.getString(c.getColumnIndex("name")));
                cv.put("address", c.getString(c.getColumnIndex("address")));
                cv.put("user_id", c.getInt(c.getColumnIndex("user_id")));
                cv.put("user_avatar", c.getString(c.getColumnIndex("user_avatar")));
                cv.put("type", c.getString(c.getColumnIndex("type")));
                cv.put("update_at", c.getString(c.getColumnIndex("update_at")));
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));

                cipherDB.insert("mail_contact_list", null, cv);
            }
            c.close();
        }

        //migrate android app
        if (isTableExist(uncipherDB, "appstore_app_list")) {
            // appstore_app_list copies is_default_install and show_in_flipper with getInt,
            // although the source declares them char(1). A non-numeric character would therefore
            // read as 0.
            String unCipherSql = "SELECT * FROM appstore_app_list";
            ContentValues cv;
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("oid", c.getInt(c.getColumnIndex("oid")));
                cv.put("app_id", c.getString(c.getColumnIndex("app_id")));
                cv.put("android_launcher", c.getString(c.getColumnIndex("android_launcher")));
                cv.put("type", c.getInt(c.getColumnIndex("type")));
                cv.put("description", c.getString(c.getColumnIndex("description")));
                cv.put("avatar_url", c.getString(c.getColumnIndex("avatar_url")));
                cv.put("is_default_install", c.getInt(c.getColumnIndex("is_default_install")));
                cv.put("name", c.getString(c.getColumnIndex("name")));
                cv.put("network_id", c.getInt(c.getColumnIndex("network_id")));
                cv.put("package_name", c.getString(c.getColumnIndex("package_name")));
                cv.put("upgrade_info_url", c.getString(c.getColumnIndex("upgrade_info_url")));
                cv.put("url", c.getString(c.getColumnIndex("url")));
                cv.put("app_order", c.getInt(c.getColumnIndex("app_order")));
                cv.put("current_user_id", c.getInt(c.getColumnIndex("current_user_id")));
                cv.put("show_in_flipper", c.getInt(c.getColumnIndex("show_in_flipper")));
                cv.put("version", c.getString(c.getColumnIndex("version")));
                cv.put("version_code", c.getInt(c.getColumnIndex("version_code")));
                cipherDB.insert("appstore_app_list", null, cv);
            }
            c.close();
        }


        // close decrements the shared reference count and closes the helper when the count reaches
        // zero. The null checks and null assignments only guard this local scope.
        if (uncipherConversationDbAccess != null) {
            uncipherConversationDbAccess.close();
            uncipherConversationDbAccess = null;
        }

        // The handle returned by getWritableDatabase is closed as well, so no connection to the
        // plain file stays open before the file is deleted.
        if (uncipherDB != null) {
            uncipherDB.close();
            uncipherDB = null;
        }

        // Deletion runs only when every copy above finished without throwing. An exception in a
        // loop leaves the plain file in place.
        UiHelper.deleteDatabase(UNCIPHER_CONVERSATION_DATABASE_NAME);
    }

    /**
     * Copies preference_list key/value rows into cipherDB and deletes the plain file. It then
     * moves a serialized user token into the same cipher table as JSON under the key
     * preference_user_token. The token step runs after the file deletion and does not depend on
     * the plain database.
     */
    public static void migratePreferenceDB(Context context, SQLiteDatabase cipherDB) {
        Log.e("MXKitDBCipherMigrater", "[migratePreferenceDB]");
        // The helper for this file uses version 1 and has empty onCreate and onUpgrade, so opening
        // it never changes the schema. A new, empty file simply has no preference_list table.
        UncipherPreferenceDbAccess uncipherPreferenceDbAccess = new UncipherPreferenceDbAccess(context);
        android.database.sqlite.SQLiteDatabase uncipherDB = uncipherPreferenceDbAccess.getDatabase();

        try {
            uncipherDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cipherDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //migrate preference list
        if (isTableExist(uncipherDB, "preference_list")) {
            // Both key and value are copied as text, with nothing converted or renamed.
            String unCipherSql = "SELECT * FROM preference_list";
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            ContentValues cv;
            while (c.moveToNext()) {
                cv = new ContentValues();
                // A duplicate key in the target makes that insert fail without stopping the loop,
                // and the row is skipped.
                cv.put("key", c.getString(c.getColumnIndex("key")));
                cv.put("value", c.getString(c.getColumnIndex("value")));
                cipherDB.insert("preference_list", null, cv);
            }
            c.close();
        }

        // Both the access object and the raw handle are closed before the file is handed to
        // UiHelper.deleteDatabase, following the same order as the conversation migration.
        if (uncipherPreferenceDbAccess != null) {
            uncipherPreferenceDbAccess.close();
            uncipherPreferenceDbAccess = null;
        }

        if (uncipherDB != null) {
            uncipherDB.close();
            uncipherDB = null;
        }

        // After this call the plain preference file is expected to be gone, so a second call of
        // this method finds no preference_list table and copies nothing.
        UiHelper.deleteDatabase(UNCIPHER_PREFERENCE_DATABASE_NAME);

        // migrate user token
        UserToken userToken = (UserToken) UiHelper.readSerializedObject("user_token");
        if (userToken != null) {
            // OR REPLACE means a row that conflicts on a uniqueness constraint in the target is
            // replaced rather than rejected. Calling this step twice therefore leaves the newest
            // token instead of failing.
            String sql = "INSERT OR REPLACE INTO " + "preference_list" + " (key, value)"
                    + " VALUES (?, ?)";
            try {
                // fastjson serialises the UserToken fields into one JSON string stored as the
                // value. An exception here is printed and the method continues to the deletion
                // below.
                cipherDB.execSQL(sql, new String[]{"preference_user_token", JSON.toJSONString(userToken)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The serialized token is deleted whether or not it existed and whether or not the insert
        // succeeded. A token whose insert failed is therefore not kept.
        UiHelper.deleteSerializedObject("user_token");
    }

    public static void migrateCacheDB(Context context, SQLiteDatabase cipherDB) {
        UncipherCacheDbAccess uncipherCacheDbAccess = new UncipherCacheDbAccess(context);
        android.database.sqlite.SQLiteDatabase uncipherDB = uncipherCacheDbAccess.getDatabase();

        try {
            uncipherDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cipherDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //migrate cache person list
        if (isTableExist(uncipherDB, "cache_person_list")) {
            // Six columns are copied by name. Because the cache helper never creates tables, a new
            // file skips this block and only the deletion takes effect.
            String unCipherSql = "SELECT * FROM cache_person_list";
            Cursor c = uncipherDB.rawQuery(unCipherSql, null);
            ContentValues cv;
            while (c.moveToNext()) {
                cv = new ContentValues();
                cv.put("person_id", c.getInt(c.getColumnIndex("person_id")));
                cv.put("name", c.getString(c.getColumnIndex("name")));
                cv.put("pinyin", c.getString(c.getColumnIndex("pinyin")));
                cv.put("short_pinyin", c.getString(c.getColumnIndex("short_pinyin")));
                cv.put("avatar_url", c.getString(c.getColumnIndex("avatar_url")));
                cv.put("login_name", c.getString(c.getColumnIndex("login_name")));
                cipherDB.insert("cache_person_list", null, cv);
            }
            c.close();
        }

        // The shared cache helper is closed once the last open access instance releases it.
        if (uncipherCacheDbAccess != null) {
            uncipherCacheDbAccess.close();
            uncipherCacheDbAccess = null;
        }

        if (uncipherDB != null) {
            uncipherDB.close();
            uncipherDB = null;
        }

        // The cache file is deleted last, after both of its handles are closed.
        UiHelper.deleteDatabase(UNCIPHER_CACHE_DATABASE_NAME);
    }

    /**
     * Reports whether a table with the given name exists by counting matching rows in
     * sqlite_master that have type 'table'. Views and indexes with that name do not count.
     */
    public static boolean isTableExist(android.database.sqlite.SQLiteDatabase db, String tableName) {
        // A null or empty name returns false without querying.
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        Cursor cursor = null;
        int count = 0;

        try {
            // The name is bound as a parameter and trimmed first, so " message_list " matches
            // message_list. The comparison is otherwise the exact text stored in sqlite_master.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ?";
            cursor = db.rawQuery(sql, new String[]{tableName.trim()});
            // A count query returns one row, so moveToNext normally succeeds and count becomes 0
            // or 1. Any exception is printed and leaves count at 0.
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns false both for a missing table and for a failed query, so callers skip that
        // table in either case.
        return count > 0;
    }

    /**
     * Reads the CREATE statement stored for tableName in sqlite_master and tests whether fieldName
     * occurs in it as a substring. A name that appears inside a longer column name or a type
     * keyword also counts as found. It returns false when the table is missing or the query
     * throws.
     */
    private boolean isFieldExist(android.database.sqlite.SQLiteDatabase db, String tableName,
                                 String fieldName) {
        try {
            Cursor c = db.rawQuery(
                    "select sql from sqlite_master where type = 'table' and name = ?", new String[]{tableName});
            String str = null;
            try {
                if (c != null && c.moveToFirst()) {
                    str = c.getString(c.getColumnIndex("sql"));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // str stays null when no table row exists, which gives false.
            if (str != null && str.contains(fieldName)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A class for open a helper of mx kit conversation database,this instance is unique
     * by application
     */
    public static class UncipherConversationDbAccess {

        /**
         * Version given to SQLiteOpenHelper for the plain conversation file. A file stored with a
         * lower version runs onUpgrade from that version up to this one when it is first opened
         * for writing.
         */
        public static final int DATABASE_VERSION = 13;
        /**
         * Shared monitor for all instances. It guards refCount and the lazy creation of helper.
         */
        private static Object lock = new Object();
        /**
         * Number of access instances that have not yet been closed, counted across the whole
         * process.
         */
        private static int refCount = 0;
        /**
         * One helper shared by every instance. It is created on first construction, and the static
         * field keeps the reference after the helper is closed.
         */
        private static DatabaseHelper helper = null;
        /**
         * Per-instance flag that makes close run once. A second close on the same instance returns
         * without touching refCount.
         */
        private boolean isOpened;

        /**
         * Only the first construction uses context to build the helper. Later instances share that
         * helper and ignore their own context.
         */
        public UncipherConversationDbAccess(Context context) {
            synchronized (lock) {
                refCount++;
                isOpened = true;
                if (helper == null) {
                    helper = new DatabaseHelper(context);
                }
            }
        }

        /**
         * The helper's getWritableDatabase opens the file, running onCreate or onUpgrade if
         * needed, and returns the same open handle on later calls. If the helper was closed when
         * the count reached zero, the next call opens the file again.
         */
        public android.database.sqlite.SQLiteDatabase getDatabase() {
            return helper.getWritableDatabase();
        }

        /**
         * Lowers the shared count and closes the helper when no instance remains. For example,
         * with two instances open, the first close leaves the count at 1 and the database open,
         * and the second drops it to 0 and closes the helper.
         */
        public void close() {
            // This check is outside the lock, so it only stops a repeated close on the same
            // instance.
            if (!isOpened) {
                return;
            }

            synchronized (lock) {
                refCount -= 1;
                isOpened = false;
                // The test uses <= rather than ==, so the helper still closes if the count has
                // gone below zero.
                if (refCount <= 0) {
                    if (helper != null) {
                        helper.close();
                    }
                }
            }
        }

        /**
         * Releases the shared count for an instance that was dropped without close. This keeps
         * refCount from staying above zero and holding the helper open indefinitely.
         */
        @Override
        protected void finalize() throws Throwable {
            if (isOpened) {
                close();
            }
            super.finalize();
        }

        /**
         * Opens the plain conversation file at version 13 and rebuilds or extends its tables on
         * upgrade. onCreate does nothing, so a file made new here has no tables.
         */
        static class DatabaseHelper extends SQLiteOpenHelper {

            /**
             * A null cursor factory selects the default cursors.
             */
            public DatabaseHelper(Context context) {
                super(context, UNCIPHER_CONVERSATION_DATABASE_NAME, null, DATABASE_VERSION);
            }

            /**
             * An empty onCreate means a file that does not exist yet is created with no tables.
             * Every isTableExist check in the migration then returns false, and nothing is copied.
             */
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {

            }

            /**
             * Each case lists all the steps from that version onward, and there is no
             * fall-through. For example, oldVersion 9 runs createAppStoreTable,
             * fixCustomConversation, addOwaSupport and updateVipContactList in that order, while
             * oldVersion 12 runs only updateVipContactList.
             */
            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                // All steps of one upgrade run inside one transaction and commit together when
                // setTransactionSuccessful and endTransaction are reached.
                db.beginTransaction();
                // The order inside each case matters. fixPersonalContactData writes EXT_3 before
                // clearPersonalContactData deletes all personal contacts, and the ALTER TABLE
                // steps need the tables created by earlier steps.
                switch (oldVersion) {
                    case 1:
                        updatePersonContactList(db);
                        fixConversationAvatar(db);
                        fixLocalEmail(db);
                        fixLocalMailEntityTable(db);
                        fixConversationState(db);
                        fixOcuInfoUniqueKey(db);
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 2:
                        fixConversationAvatar(db);
                        fixLocalEmail(db);
                        fixLocalMailEntityTable(db);
                        fixConversationState(db);
                        fixOcuInfoUniqueKey(db);
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 3:
                        fixLocalEmail(db);
                        fixLocalMailEntityTable(db);
                        fixConversationState(db);
                        fixOcuInfoUniqueKey(db);
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 4:
                        fixLocalMailEntityTable(db);
                        fixConversationState(db);
                        fixOcuInfoUniqueKey(db);
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 5:
                        fixConversationState(db);
                        fixOcuInfoUniqueKey(db);
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 6:
                        fixOcuInfoUniqueKey(db);
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 7:
                        fixPersonalContactData(db);
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 8:
                        clearPersonalContactData(db);
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;

                    // From version 9 on, the personal-contact steps are skipped, and the remaining
                    // steps recreate the app store table and add the later conversation, message
                    // and vip columns.
                    case 9:
                        createAppStoreTable(db);
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 10:
                        fixCustomConversation(db);
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 11:
                        addOwaSupport(db);
                        updateVipContactList(db);
                        break;
                    case 12:
                        updateVipContactList(db);
                        break;
                    // oldVersion 13 or higher, or any value with no case, runs no steps, and the
                    // empty transaction is committed.
                    default:
                        break;
                }
                // Marks the transaction successful so that endTransaction commits the steps
                // instead of rolling them back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            /**
             * Drops and recreates personal_contact_list with EXT_1 to EXT_5 and adds five lookup
             * indexes, which loses all existing personal contacts. It also puts a unique index on
             * message_list over message_id and current_user_id, so this step fails if message_list
             * already holds duplicates of that pair.
             */
            private void updatePersonContactList(android.database.sqlite.SQLiteDatabase db) {
                //drop old table
                db.execSQL("DROP TABLE if exists personal_contact_list");
                //create new table
                db.execSQL("CREATE TABLE personal_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, person_id INTEGER, person_name TEXT, mobile_number TEXT, preferred_mobile TEXT, pinyin TEXT, short_pinyin TEXT, role_code INTEGER, avatar_url TEXT, department_name TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
                // The ascending single-column indexes on name, both phone columns and the pinyin
                // columns support lookups on those fields.
                db.execSQL("CREATE INDEX pc_pn_si ON personal_contact_list(person_name ASC)");
                db.execSQL("CREATE INDEX pc_mn_si ON personal_contact_list(mobile_number ASC)");
                db.execSQL("CREATE INDEX pc_pmn_si ON personal_contact_list(preferred_mobile ASC)");
                db.execSQL("CREATE INDEX pc_py_si ON personal_contact_list(pinyin ASC)");
                db.execSQL("CREATE INDEX pc_spy_si ON personal_contact_list(short_pinyin ASC)");

                // CREATE UNIQUE INDEX without IF NOT EXISTS fails if an index with that name
                // already exists. Only the version 1 path reaches this line.
                db.execSQL("CREATE UNIQUE INDEX conversation_message_key ON message_list(message_id, current_user_id)");
            }

            /**
             * Add avatar url column to conversation and fill it for every conversation
             */
            private void fixConversationAvatar(android.database.sqlite.SQLiteDatabase db) {
                // ALTER TABLE ADD COLUMN fails if the column already exists, so this step must run
                // once per file. The version switch makes sure of that.
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN avatar_url TEXT");

                Cursor cursor = db.rawQuery("SELECT conversation_id FROM conversation_list", null);
                while (cursor.moveToNext()) {
                    int conversationId = cursor.getInt(0);
                    // Builds a path from the conversation id and the current time in milliseconds.
                    // For example, id 42 at time 1000 gives "/photos/conv_avatars/42/1000", and
                    // each row gets its own timestamp.
                    String avatarUrl = "/photos/conv_avatars/" + conversationId + "/" + System.currentTimeMillis();

                    // update table conversation_list set avatar_url where conversation_id = ?
                    ContentValues cv = new ContentValues();
                    cv.put("avatar_url", avatarUrl);
                    db.update("conversation_list", cv, "conversation_id = ?",
                            new String[]{String.valueOf(conversationId)});
                }

                // The cursor is read to the end and closed while updates go to the same table by
                // conversation_id.
                cursor.close();
            }

            /**
             * Add local email database
             */
            private void fixLocalEmail(android.database.sqlite.SQLiteDatabase db) {
                // @1 mail_thread
                // drop old table
                db.execSQL("DROP TABLE if exists mail_thread_list");
                // create new table
                db.execSQL("CREATE TABLE mail_thread_list (id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, current_user_id INTEGER, last_email_id TEXT, last_content TEXT, last_atts_size INTEGER, last_sender_id INTEGER, last_sender_type TEXT, last_sender_email TEXT, last_sender_name TEXT, update_at TEXT, unread_mail_count INTEGER, avatar_url TEXT, thread_state INTEGER, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
                // mail_thread_list is unique on subject together with current_user_id, so two
                // threads with the same subject for one user cannot both be stored.
                db.execSQL("CREATE INDEX mt_sub ON mail_thread_list(subject ASC)");
                db.execSQL("CREATE UNIQUE INDEX mail_thread_subject_key ON mail_thread_list(subject, current_user_id)");
                // @2 mail_entity
                // drop old table
                db.execSQL("DROP TABLE if exists mail_entity_list");
                // create new table
                db.execSQL("CREATE TABLE mail_entity_list (id INTEGER PRIMARY KEY AUTOINCREMENT, mail_id TEXT, thread_id INTEGER, current_user_id INTEGER, sender_id INTEGER, sender_type TEXT, sender_email TEXT, sender_name TEXT, sender_avatar TEXT, to_json TEXT, to_address_json TEXT, cc_json TEXT, cc_address_json TEXT, bcc_json TEXT, bcc_address_json TEXT, date TEXT, subject TEXT, org_subject TEXT, content TEXT, short_content TEXT, atts_size INTEGER, attachments_json TEXT, full_mail TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
                db.execSQL("CREATE INDEX m_t_id ON mail_entity_list(thread_id ASC)");
                db.execSQL("CREATE UNIQUE INDEX mail_entity_key ON mail_entity_list(mail_id, current_user_id)");
                // @3 mail_contact_list
                // drop old table
                db.execSQL("DROP TABLE if exists mail_contact_list");
                //create new table
                db.execSQL("CREATE TABLE mail_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, user_id INTEGER, user_avatar TEXT, type TEXT, update_at TEXT, current_user_id INTEGER, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
                db.execSQL("CREATE INDEX a_i ON mail_contact_list(address ASC)");
            }

            /**
             * Add field for local mail entity
             */
            private void fixLocalMailEntityTable(android.database.sqlite.SQLiteDatabase db) {
                // Adds reference_id and the column spelled incluedAtt to mail_entity_list. Both
                // exist only in files upgraded through this step.
                db.execSQL("ALTER TABLE mail_entity_list ADD COLUMN reference_id TEXT");
                db.execSQL("ALTER TABLE mail_entity_list ADD COLUMN incluedAtt TEXT");
            }

            /**
             * Add state column in conversation table
             */
            private void fixConversationState(android.database.sqlite.SQLiteDatabase db) {
                // Adds state and EXT_6 to EXT_10 to conversation_list. The migration later reads
                // EXT_6 to EXT_10 as draft_text, catalog_id, interlocutor_user_names, vip_user_ids
                // and message_order.
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN state INTEGER");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_6 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_7 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_8 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_9 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_10 TEXT");
                // With a null where clause the update sets state to 1 on every existing
                // conversation, so none keeps the NULL that the new column would otherwise hold.
                ContentValues cv = new ContentValues();
                cv.put("state", 1);
                db.update("conversation_list", cv, null, null);
            }

            /**
             * Recreate ocu info table with a unique key on public person id and current user id.
             */
            private void fixOcuInfoUniqueKey(android.database.sqlite.SQLiteDatabase db) {
                //drop old table
                db.execSQL("DROP TABLE if exists ocu_info_list");
                // Dropping and recreating ocu_info_list removes all its stored rows. EXT_1 and
                // EXT_2 of the new table are what the migration reads as display_order and
                // ocu_type.
                db.execSQL("CREATE TABLE ocu_info_list (id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, public_person_id INTEGER, person_name TEXT, role_code INTEGER, avatar_url TEXT, signature TEXT, ocu_json TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
                db.execSQL("CREATE INDEX o_p_id ON ocu_info_list(public_person_id ASC)");
                db.execSQL("CREATE INDEX o_c_id ON ocu_info_list(current_user_id ASC)");
                db.execSQL("CREATE UNIQUE INDEX ocu_info_key ON ocu_info_list(public_person_id, current_user_id)");
            }

            /**
             * Store mobile number and work number, joined by ";", as call phones of each personal contact
             */
            private void fixPersonalContactData(android.database.sqlite.SQLiteDatabase db) {
                // SELECT * is read by position for the id, so the id column has to stay first in
                // personal_contact_list. The recreated table declares it first.
                Cursor cursor = db.rawQuery("SELECT * FROM personal_contact_list", null);
                while (cursor.moveToNext()) {
                    // id is the INTEGER PRIMARY KEY, which the update below uses to address each
                    // row.
                    int id = cursor.getInt(0);
                    String mobileNumber = cursor.getString(cursor.getColumnIndex("mobile_number"));
                    String workNumber = cursor.getString(cursor.getColumnIndex("EXT_2"));
                    StringBuilder builder = new StringBuilder();
                    // Joins the mobile number and work number (EXT_2) with ";". For example, "138"
                    // and "55" give "138;55", "138" with an empty work number gives "138", and an
                    // empty mobile with "55" gives ";55".
                    if (mobileNumber != null && !"".equals(mobileNumber)) {
                        builder.append(mobileNumber);
                    }
                    if (workNumber != null && !"".equals(workNumber)) {
                        builder.append(";").append(workNumber);
                    }
                    // A row with neither number gets no update, so its EXT_3 keeps its previous
                    // value.
                    if (!"".equals(builder.toString())) {
                        ContentValues cv = new ContentValues();
                        cv.put("EXT_3", builder.toString());
                        db.update("personal_contact_list", cv, "id = ?",
                                new String[]{String.valueOf(id)});
                    }
                }
                cursor.close();
            }

            /**
             * Clear personal contact data
             */
            private void clearPersonalContactData(android.database.sqlite.SQLiteDatabase db) {
                // Deletes every personal contact but keeps the table and its indexes. Every case
                // that runs fixPersonalContactData runs this step straight after it.
                db.execSQL("DELETE FROM personal_contact_list");
            }

            /**
             * Drops and recreates appstore_app_list. is_default_install and show_in_flipper are
             * declared char(1), which the migration reads back with getInt.
             */
            public void createAppStoreTable(android.database.sqlite.SQLiteDatabase db) {
                //drop old table
                db.execSQL("DROP TABLE if exists appstore_app_list");
                //create new table
                db.execSQL("CREATE TABLE appstore_app_list (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, oid INTEGER, current_user_id INTEGER, android_launcher TEXT, app_id TEXT, description TEXT, avatar_url TEXT, is_default_install char(1), show_in_flipper char(1), name TEXT, version TEXT, version_code INTEGER, network_id INTEGER, app_order INTEGER, package_name TEXT, upgrade_info_url TEXT, url TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
            }

            /**
             * Drops and recreates vip_contact_list, removing any VIP contacts. The new table has
             * both named contact columns and EXT_1 to EXT_5. Every upgrade path from version 1 to
             * 12 ends with this step.
             */
            private void updateVipContactList(android.database.sqlite.SQLiteDatabase db) {
                //drop old table
                db.execSQL("DROP TABLE if exists vip_contact_list");
                //create new table
                db.execSQL("CREATE TABLE vip_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, person_id INTEGER, person_name TEXT, mobile_number TEXT, preferred_mobile TEXT, pinyin TEXT, short_pinyin TEXT, role_code INTEGER, avatar_url TEXT, department_name TEXT, email TEXT, work_number TEXT, call_phones TEXT, login_name TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT)");
                db.execSQL("CREATE INDEX vp_pn_si ON vip_contact_list(person_name ASC)");
                db.execSQL("CREATE INDEX vp_mn_si ON vip_contact_list(mobile_number ASC)");
                db.execSQL("CREATE INDEX vp_pmn_si ON vip_contact_list(preferred_mobile ASC)");
                db.execSQL("CREATE INDEX vp_py_si ON vip_contact_list(pinyin ASC)");
                db.execSQL("CREATE INDEX vp_spy_si ON vip_contact_list(short_pinyin ASC)");
            }

            /**
             * Adds custom_key, which the migration copies, and EXT_11 to EXT_15, which it does not
             * read.
             */
            private void fixCustomConversation(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN custom_key TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_11 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_12 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_13 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_14 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_15 TEXT");
            }

            private void addOwaSupport(android.database.sqlite.SQLiteDatabase db) {
                // Adds owa_url, which the migration copies for each message, and EXT_6 to EXT_10,
                // which it leaves behind.
                db.execSQL("ALTER TABLE message_list ADD COLUMN owa_url TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_6 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_7 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_8 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_9 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_10 TEXT");
            }
        }

    }

    /**
     * A class for open a query helper of mx kit preference database,this instance is unique
     * by application
     */
    static class UncipherPreferenceDbAccess {

        /**
         * Same reference-counting scheme as the conversation access class, but with its own static
         * lock, count and helper. Counts for the two files never mix.
         */
        private static Object lock = new Object();
        private static int refCount = 0;
        private static UncipherPreferenceDbAccess.DatabaseHelper helper = null;
        private boolean isOpened;

        /**
         * The first construction builds the shared helper from context. Later ones only raise the
         * count.
         */
        public UncipherPreferenceDbAccess(Context context) {
            synchronized (lock) {
                refCount++;
                isOpened = true;
                if (helper == null) {
                    helper = new UncipherPreferenceDbAccess.DatabaseHelper(context);
                }
            }
        }

        /**
         * Opens or reuses the writable handle of the shared helper. The file is created empty if
         * it does not exist.
         */
        public android.database.sqlite.SQLiteDatabase getDatabase() {
            return helper.getWritableDatabase();
        }

        /**
         * Closes the shared helper once the last open instance of this class is released. A
         * repeated close on the same instance is ignored.
         */
        public void close() {
            if (!isOpened) {
                return;
            }

            synchronized (lock) {
                refCount -= 1;
                isOpened = false;
                if (refCount <= 0) {
                    if (helper != null) {
                        helper.close();
                    }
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

        /**
         * Opens the preference file at version 1 with no schema actions, so the table layout on
         * disk is used exactly as it is.
         */
        static class DatabaseHelper extends SQLiteOpenHelper {

            public DatabaseHelper(Context context) {
                // Version 1 means onUpgrade runs only for a file stored at version 0, and it does
                // nothing then.
                super(context, UNCIPHER_PREFERENCE_DATABASE_NAME, null, 1);
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        }
    }

    /**
     * A class for open a query helper of mx kit cache database,this instance is unique
     * by application
     */
    public static class UncipherCacheDbAccess {

        /**
         * The cache access class keeps its own static lock, count and helper, separate from the
         * other two classes.
         */
        private static Object lock = new Object();
        private static int refCount = 0;
        private static UncipherCacheDbAccess.DatabaseHelper helper = null;
        private boolean isOpened;

        /**
         * Counts this instance and builds the cache helper on first use.
         */
        public UncipherCacheDbAccess(Context context) {
            synchronized (lock) {
                refCount++;
                isOpened = true;
                if (helper == null) {
                    helper = new UncipherCacheDbAccess.DatabaseHelper(context);
                }
            }
        }

        public android.database.sqlite.SQLiteDatabase getDatabase() {
            return helper.getWritableDatabase();
        }

        public void close() {
            if (!isOpened) {
                return;
            }

            synchronized (lock) {
                refCount -= 1;
                isOpened = false;
                if (refCount <= 0) {
                    if (helper != null) {
                        helper.close();
                    }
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

        /**
         * Opens the cache file at version 1 with no create or upgrade steps, so it only reads
         * whatever tables the file already contains.
         */
        static class DatabaseHelper extends SQLiteOpenHelper {

            public DatabaseHelper(Context context) {
                // Uses the same file name that migrateCacheDB later hands to
                // UiHelper.deleteDatabase.
                super(context, UNCIPHER_CACHE_DATABASE_NAME, null, 1);
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        }

    }

}
