/*
 * Stores and queries a messaging client's local data in a SQLCipher database: conversations,
 * messages, OCU owners, personal and VIP contacts, mail contacts and app-store apps. getInstance
 * opens a ConversationDatabase helper and one SQLiteDatabase handle, both held in static fields
 * and shared by the whole process. Private fill* methods turn model objects into ContentValues,
 * and read* methods turn the current cursor row back into objects. Database access goes through
 * private rawQuery, insert, update, delete and execSQL wrappers, apart from a few searches, the
 * mail-contact count and clearApps, which use the handle directly. The write wrappers return -1 or
 * do nothing when isDbUnavailable reports the ciphered file missing or the handle null or
 * read-only, and rawQuery reopens the helper after close(). Most public methods synchronize on the
 * current singleton object, and nearly every query is scoped by a current_user_id column.
 */
package com.welbefen.kit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DBStoreHelper {

    /**
     * Helper that opens the encrypted database. close() sets it to null, and rawQuery then
     * recreates it before the next query.
     */
    private static ConversationDatabase openHelper = null;
    /**
     * The singleton object. It is also the monitor taken by the synchronized blocks of the public
     * methods, so it must be non-null before any of those methods runs.
     */
    private static DBStoreHelper instance = null;
    /**
     * The single handle used for both reads and writes. Every wrapper reads it from this field, so
     * replacing or nulling it affects all callers at once.
     */
    private static SQLiteDatabase writeDatabase = null;

    /**
     * Application context stored by getInstance. rawQuery uses it to reopen the database, the
     * message inserts use it for PreferenceEngine, and updateInterlocutorUserNames passes it to
     * the Conversation; close() clears it.
     */
    private static Context mContext;

    /**
     * Private, so the only way to get an object is through getInstance, which keeps one shared
     * database handle.
     */
    private DBStoreHelper(){}

    /**
     * Returns the process-wide instance, building it on the first call or after close(). Building
     * it opens the helper and handle and then turns SQLite synchronous writes off. The static lock
     * ensures only one thread builds it; later calls take the lock, see a non-null instance and
     * return it.
     */
    public static DBStoreHelper getInstance(Context context){
        // Runs before the lock is taken, so every call replaces the stored context even when the
        // instance already exists. Keeping the application context means the static field never
        // points at a short-lived component.
        mContext = context.getApplicationContext();
        synchronized(lock){
            if(instance == null){
                instance = new DBStoreHelper();
                // Holding the new object's monitor while the database opens makes any thread that
                // already sees the new instance block in its own synchronized(instance) block
                // until the handle is assigned.
                synchronized(instance){
                    openHelper = new ConversationDatabase(mContext);
                    writeDatabase = openHelper.openDatabase(mContext);
                    try{
                        // Stops SQLite from waiting for data to reach the disk after each write,
                        // which speeds up writes at the cost of durability if the system crashes
                        // or loses power. It goes through execSQL(String), which does nothing when
                        // isDbUnavailable returns true.
                        instance.execSQL("PRAGMA synchronous = OFF");
                    }catch(Exception e){
                        Logger2.log("mxpush", "[DBStoreHelper]DBStoreHelper instance error!");
                        e.printStackTrace();
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Closes the helper and the handle and resets all statics, so the next getInstance builds a
     * new object and reopens the database. Code still holding the old object keeps synchronizing
     * on that old monitor.
     */
    public void close(){
        synchronized(instance){
            if(openHelper != null){
                openHelper.close();
                openHelper = null;
            }
            if(writeDatabase != null){
                writeDatabase.close();
                writeDatabase = null;
            }
            instance = null;
            mContext = null;
        }
    }

    /**
     * Table names used by the SQL below. Conversation and message rows are linked through the pair
     * conversation_id and current_user_id.
     */
    private static final String CONVERSATION_TABLE = "conversation_list";
    private static final String MESSAGE_TABLE = "message_list";
    private static final String OCU_TABLE = "ocu_info_list";
    private static final String PERSONAL_CONTACT_TABLE = "personal_contact_list";
    private static final String VIP_CONTACT_TABLE = "vip_contact_list";
    private static final String MAIL_CONTACT_TABLE = "mail_contact_list";
    private static final String APPSTORE_APP_TABLE = "appstore_app_list";

    /**
     * Copies every stored conversation field into the ContentValues used for inserts and full-row
     * updates. graph_id, graph_json and catalog_id are put only when non-empty. On an update an
     * empty value therefore leaves the stored column unchanged; on an insert the column takes the
     * table default.
     */
    private void fillConversationValues(Conversation insObj,
                                        ContentValues initialValues) {
        initialValues.put("conversation_id",
                insObj.getConversation_id());
        initialValues.put("conversation_name",
                insObj.getConversation_name());
        initialValues.put("creator_id",
                insObj.getCreator_id());
        initialValues.put("current_user_id",
                insObj.getCurrent_user_id());
        initialValues.put("feed_id", insObj.getFeed_id());
        initialValues.put("interlocutor_user_ids",
                insObj.getInterlocutor_user_ids());
        initialValues.put("last_msg_id",
                insObj.getLast_msg_id());
        initialValues.put("last_msg_system",
                insObj.getLast_msg_system());
        initialValues.put("last_msg_sender_id",
                insObj.getLast_msg_sender_id());
        initialValues.put("last_msg_type",
                insObj.getLast_msg_type());
        initialValues.put("last_msg_text",
                insObj.getLast_msg_text());
        initialValues.put("last_msg_att_id",
                insObj.getLast_msg_att_id());
        initialValues.put("last_msg_att_catalog",
                insObj.getLast_msg_att_catalog());
        initialValues.put("last_msg_att_title",
                insObj.getLast_msg_att_title());
        initialValues.put("last_msg_article_title",
                insObj.getLast_msg_article_title());
        initialValues.put("ocu_id", insObj.getOcu_id());
        initialValues.put("update_at", insObj.getUpdate_at());
        initialValues.put("msg_count",
                insObj.getMsg_count());
        initialValues.put("unread_msg_count",
                insObj.getUnread_messages_count());
        initialValues.put("multi_user",
                insObj.getMulti_user());
        initialValues.put("type", insObj.getType());
        initialValues.put("web_url", insObj.getWeb_url());
        initialValues.put("api_url", insObj.getApi_url());
        initialValues.put("top_at", insObj.getTop_at());
        initialValues.put("display_order",
                insObj.getDisplay_order());
        initialValues.put("is_draft", insObj.getDraft());
        // Skipping an empty graph id keeps the key out of the map entirely, so callers that reuse
        // one ContentValues must clear it between objects or the previous object's graph id would
        // remain.
        if(insObj.getGraph_id() != null && !"".equals(insObj.getGraph_id()))
            initialValues.put("graph_id", insObj.getGraph_id());

        if(insObj.getGraph_json() != null && !"".equals(insObj.getGraph_json()))
            initialValues.put("graph_json", insObj.getGraph_json());

        initialValues.put("last_msg_state", insObj.getLast_msg_state());

        initialValues.put("is_notify", insObj.getNotify());
        initialValues.put("avatar_url", insObj.getAvatar_url());
        initialValues.put("state", insObj.getState());
        initialValues.put("invite_confirm", insObj.getInvite_confirm());
        initialValues.put("draft_text", insObj.getDraftText());
        if(insObj.getCategory_id() != null && !"".equals(insObj.getCategory_id()))
            initialValues.put("catalog_id", insObj.getCategory_id());

        initialValues.put("interlocutor_user_names", insObj
                .getInterlocutor_user_name());
        initialValues.put("vip_user_ids", insObj.getVip_ids());
        initialValues.put("message_order", insObj
                .getMessage_order());
        initialValues.put("custom_key", insObj.getCustom_key());
        // EXT_1 holds the someone-at-me flag as the text "true" or "false". readConversation
        // parses it back, and updateSomeoneAtMe and updateSomeoneAtMeById write it in the same
        // form.
        initialValues.put("EXT_1", String.valueOf(insObj.isSomeoneAtMe()));
    }

    /**
     * Fills a conversation from the cursor's current row, finding each column by name, so the
     * query must include these columns; every caller passes SELECT * rows. Only is_notify and
     * message_order get defaults when empty; every other column is copied as read.
     */
    private void readConversation(Conversation insObj, Cursor cursor) {
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setConversation_id(cursor.getInt(cursor
                .getColumnIndex("conversation_id")));
        insObj.setConversation_name(cursor.getString(cursor
                .getColumnIndex("conversation_name")));
        insObj.setCreator_id(cursor.getInt(cursor
                .getColumnIndex("creator_id")));
        insObj.setCurrent_user_id(cursor.getInt(cursor
                .getColumnIndex("current_user_id")));
        insObj.setFeed_id(cursor.getInt(cursor
                .getColumnIndex("feed_id")));
        insObj.setInterlocutor_user_ids(cursor.getString(cursor
                .getColumnIndex("interlocutor_user_ids")));
        insObj.setLast_msg_id(cursor.getInt(cursor
                .getColumnIndex("last_msg_id")));
        insObj.setLast_msg_system(cursor.getString(cursor
                .getColumnIndex("last_msg_system")));
        insObj.setLast_msg_sender_id(cursor.getInt(cursor
                .getColumnIndex("last_msg_sender_id")));
        insObj.setLast_msg_type(cursor.getString(cursor
                .getColumnIndex("last_msg_type")));
        insObj.setLast_msg_text(cursor.getString(cursor
                .getColumnIndex("last_msg_text")));
        insObj.setLast_msg_att_id(cursor.getInt(cursor
                .getColumnIndex("last_msg_att_id")));
        insObj.setLast_msg_att_catalog(cursor.getString(cursor
                .getColumnIndex("last_msg_att_catalog")));
        insObj.setLast_msg_att_title(cursor.getString(cursor
                .getColumnIndex("last_msg_att_title")));
        insObj.setLast_msg_article_title(cursor.getString(cursor
                .getColumnIndex("last_msg_article_title")));
        insObj.setOcu_id(cursor.getInt(cursor
                .getColumnIndex("ocu_id")));
        insObj.setUpdate_at(cursor.getString(cursor
                .getColumnIndex("update_at")));
        insObj.setMsg_count(cursor.getInt(cursor
                .getColumnIndex("msg_count")));
        insObj.setUnread_messages_count(cursor.getInt(cursor
                .getColumnIndex("unread_msg_count")));
        insObj.setMulti_user(cursor.getString(cursor
                .getColumnIndex("multi_user")));
        insObj.setType(cursor.getString(cursor
                .getColumnIndex("type")));
        insObj.setWeb_url(cursor.getString(cursor
                .getColumnIndex("web_url")));
        insObj.setApi_url(cursor.getString(cursor
                .getColumnIndex("api_url")));
        insObj.setTop_at(cursor.getString(cursor
                .getColumnIndex("top_at")));
        insObj.setDisplay_order(cursor.getInt(cursor
                .getColumnIndex("display_order")));
        insObj.setDraft(cursor.getString(cursor
                .getColumnIndex("is_draft")));
        insObj.setGraph_id(cursor.getString(cursor
                .getColumnIndex("graph_id")));
        insObj.setGraph_json(cursor.getString(cursor
                .getColumnIndex("graph_json")));
        // Runs only after graph_id and graph_json are set from this row. Moving it above those
        // setters would make it work on the object's earlier field values.
        insObj.convertGraphInfo();

        insObj.setLast_msg_state(cursor.getInt(cursor
                .getColumnIndex("last_msg_state")));

        String notify = cursor.getString(cursor
                .getColumnIndex("is_notify"));
        // A null or empty is_notify is read as "true", so conversations whose flag was never
        // written count as notifying. getTotalUnreadCount applies the same rule in SQL through its
        // "is null" test.
        if(notify == null || "".equals(notify)) {
            notify = "true";
        }
        insObj.setNotify(notify);

        insObj.setAvatar_url(cursor.getString(cursor
                .getColumnIndex("avatar_url")));

        insObj.setState(cursor.getInt(cursor
                .getColumnIndex("state")));

        insObj.setInvite_confirm(cursor.getString(cursor
                .getColumnIndex("invite_confirm")));
        insObj.setDraftText(cursor.getString(cursor
                .getColumnIndex("draft_text")));
        insObj.setCategory_id(cursor.getString(cursor
                .getColumnIndex("catalog_id")));
        insObj.setInterlocutor_user_name(cursor
                .getString(cursor
                        .getColumnIndex("interlocutor_user_names")));
        insObj.setVip_ids(cursor.getString(cursor
                .getColumnIndex("vip_user_ids")));
        String orderBy = cursor.getString(cursor
                .getColumnIndex("message_order"));
        // Rows without a stored message order default to "asc".
        if(orderBy == null || "".equals(orderBy)) {
            orderBy = "asc";
        }
        insObj.setMessage_order(orderBy);
        insObj.setCustom_key(cursor.getString(cursor
                .getColumnIndex("custom_key")));
        // Boolean.parseBoolean returns true only for "true" in any letter case; null, empty or
        // other text gives false, so rows written before EXT_1 was set read as not at-me.
        insObj.setSomeoneAtMe(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("EXT_1"))));
    }

    /**
     * Builds the full message row for inserts and for updateMessage. Every key is put
     * unconditionally, so a ContentValues that is reused is fully overwritten on each call.
     * insertMessages relies on this when it refills one object per message without clearing it.
     */
    private void fillMessageValues(ConversationMessage insObj,
                                   ContentValues initialValues) {
        initialValues.put("message_id", insObj.getMessage_id());
        initialValues
                .put("conversation_id", insObj.getConversation_id());
        initialValues.put("current_user_id",
                insObj.getCurrent_user_id());
        initialValues.put("sender_id", insObj.getSender_id());
        initialValues.put("type", insObj.getType());
        initialValues.put("created_at", insObj.getCreated_at());
        initialValues.put("message_type", insObj.getMessage_type());
        initialValues.put("body_text", insObj.getBody_text());
        initialValues.put("article_count", insObj.getArticle_count());
        initialValues.put("articles_json", insObj.getArticles_json());
        initialValues.put("content_type", insObj.getContent_type());
        initialValues.put("file_id", insObj.getFile_id());
        initialValues.put("icon", insObj.getIcon());
        initialValues.put("name", insObj.getName());
        initialValues.put("size", insObj.getSize());
        initialValues.put("duration", insObj.getDuration());
        initialValues.put("new_flag", insObj.getNew_flag());
        initialValues.put("download_url", insObj.getDownload_url());
        initialValues.put("open_preview_url", insObj
                .getOpen_preview_url());
        initialValues.put("preview", insObj.getPreview());
        initialValues.put("preview_url", insObj.getPreview_url());
        initialValues.put("thumbnail_url", insObj.getThumbnail_url());
        initialValues.put("system", insObj.getSystem());
        // The send state is stored as decimal text. readMessage parses it back, and
        // getLatestMessageId and getLastLocalMessage select rows whose state equals 0.
        initialValues.put("state", String.valueOf(insObj
                .getMessageSendState()));
        initialValues.put("local_attach", insObj.getLocalAttach_json());
        initialValues.put("graph_json", insObj.getGraph_json());

        initialValues.put("file_upload_start_index",
                insObj.getFile_upload_start_index());
        // The original-image flag is stored as "true" or "false"; readMessage accepts only the
        // exact lowercase "true".
        initialValues.put("original_image", String.valueOf(insObj
                .isOriginal_image()));
        initialValues.put("owa_url", insObj.getOwa_url());
    }

    /**
     * Fills a message from the cursor's current row by column name; every caller passes rows from
     * SELECT * on the message table.
     */
    private void readMessage(ConversationMessage insObj, Cursor cursor) {
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setMessage_id(cursor.getInt(cursor
                .getColumnIndex("message_id")));
        insObj.setConversation_id(cursor.getInt(cursor
                .getColumnIndex("conversation_id")));
        insObj.setCurrent_user_id(cursor.getInt(cursor
                .getColumnIndex("current_user_id")));
        insObj.setSender_id(cursor.getInt(cursor
                .getColumnIndex("sender_id")));
        insObj.setType(cursor.getString(cursor.getColumnIndex("type")));
        insObj.setCreated_at(cursor.getString(cursor
                .getColumnIndex("created_at")));
        insObj.setMessage_type(cursor.getString(cursor
                .getColumnIndex("message_type")));
        insObj.setBody_text(cursor.getString(cursor
                .getColumnIndex("body_text")));
        insObj.setArticle_count(cursor.getInt(cursor
                .getColumnIndex("article_count")));
        insObj.setArticles_json(cursor.getString(cursor
                .getColumnIndex("articles_json")));
        insObj.setContent_type(cursor.getString(cursor
                .getColumnIndex("content_type")));
        insObj.setFile_id(cursor.getInt(cursor
                .getColumnIndex("file_id")));
        insObj.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        insObj.setName(cursor.getString(cursor.getColumnIndex("name")));
        insObj.setSize(cursor.getInt(cursor.getColumnIndex("size")));
        insObj.setDuration(cursor.getInt(cursor
                .getColumnIndex("duration")));
        insObj.setNew_flag(cursor.getString(cursor
                .getColumnIndex("new_flag")));
        insObj.setDownload_url(cursor.getString(cursor
                .getColumnIndex("download_url")));
        insObj.setOpen_preview_url(cursor.getString(cursor
                .getColumnIndex("open_preview_url")));
        insObj.setPreview(cursor.getString(cursor
                .getColumnIndex("preview")));
        insObj.setPreview_url(cursor.getString(cursor
                .getColumnIndex("preview_url")));
        insObj.setThumbnail_url(cursor.getString(cursor
                .getColumnIndex("thumbnail_url")));
        insObj.setSystem(cursor.getString(cursor.getColumnIndex("system")));

        String sendState = cursor.getString(cursor
                .getColumnIndex("state"));
        // A null, empty, "null" or non-numeric state leaves the message's own send state unchanged
        // instead of failing. For example "2" sets 2, while "abc" is caught and ignored.
        if(sendState != null && !"".equals(sendState) && !"null".equals(sendState)) {
            try {
                insObj.setMessageSendState(Integer.parseInt(sendState));
            } catch (NumberFormatException ignore) {
            }
        }

        insObj.setLocalAttach_json(cursor.getString(cursor
                .getColumnIndex("local_attach")));

        // convertArticleList and convertUploadFiles run after articles_json and local_attach are
        // set but before graph_json is read, while convertShareGraph and convertPluginInfo run
        // after it. Reordering these calls changes which fields each converter sees.
        insObj.convertArticleList();
        insObj.convertUploadFiles();
        insObj.setGraph_json(cursor.getString(cursor
                .getColumnIndex("graph_json")));

        insObj.setFile_upload_start_index(cursor.getLong(cursor
                .getColumnIndex("file_upload_start_index")));

        String originalImage = cursor.getString(cursor
                .getColumnIndex("original_image"));
        // Only the exact lowercase "true" sets the flag; "TRUE", empty text or null all give
        // false.
        if(!TextUtils.isEmpty(originalImage) && originalImage.equals("true")) {
            insObj.setOriginal_image(true);
        } else {
            insObj.setOriginal_image(false);
        }
        insObj.convertShareGraph();
        insObj.convertPluginInfo();
        insObj
                .setOwa_url(cursor.getString(cursor
                        .getColumnIndex("owa_url")));
    }

    /**
     * Builds a complete row for a new OCU owner. The ocu_json column receives the getOcuID value,
     * and getOcuOwnerByOcuId later matches against that column. The avatar comes from
     * getAvatar_urlForDB, and followed_by_current is stored as "true" or "false".
     */
    private void fillOcuValues(ConversationOCUOwner insObj, ContentValues initialValues) {
        initialValues.put("current_user_id",
                insObj.getCurrent_user_id());
        initialValues.put("public_person_id",
                insObj.getPublic_person_id());
        initialValues.put("person_name", insObj.getPerson_name());
        initialValues.put("role_code", insObj.getRole_code());
        initialValues.put("avatar_url", insObj.getAvatar_urlForDB());
        initialValues.put("signature", insObj.getSignature());
        initialValues.put("ocu_json", insObj.getOcuID());
        initialValues.put("display_order",
                insObj.getDisplayOrder());
        initialValues.put("ocu_type", insObj.getOcuType());
        initialValues.put("followed_by_current",
                String.valueOf(insObj.isFollowed_by_current()));
    }

    /**
     * Reverses fillOcuValues for the current cursor row; followed_by_current is parsed with
     * Boolean.parseBoolean, so a null column reads as false.
     */
    private void readOcuOwner(ConversationOCUOwner insObj, Cursor cursor) {
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setCurrent_user_id(cursor.getInt(cursor
                .getColumnIndex("current_user_id")));
        insObj.setPublic_person_id(cursor.getInt(cursor
                .getColumnIndex("public_person_id")));
        insObj.setPerson_name(cursor.getString(cursor
                .getColumnIndex("person_name")));
        insObj.setRole_code(cursor.getInt(cursor
                .getColumnIndex("role_code")));
        insObj.setAvatar_url(cursor.getString(cursor
                .getColumnIndex("avatar_url")));
        insObj.setSignature(cursor.getString(cursor
                .getColumnIndex("signature")));
        insObj.setOcuID(cursor.getString(cursor.getColumnIndex("ocu_json")));
        insObj.setDisplayOrder(cursor.getString(cursor
                .getColumnIndex("display_order")));
        insObj.setOcuType(cursor.getString(cursor
                .getColumnIndex("ocu_type")));
        insObj.setFollowed_by_current(Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndex("followed_by_current"))));
    }

    /**
     * current_user_id comes from the argument rather than the contact, so the caller decides which
     * user owns the row. Unlike fillVipContactValues, this also writes permission, dept_code and
     * dept_id.
     */
    private void fillPersonalContactValues(ContactPeople insObj, ContentValues initialValues,
                                           int current_user_id) {
        initialValues.put("current_user_id",
                current_user_id);
        initialValues.put("person_id",
                insObj.getPerson_id());
        initialValues.put("person_name",
                insObj.getPerson_name());
        initialValues.put("mobile_number",
                insObj.getMobile_number());
        initialValues.put("preferred_mobile",
                insObj.getPreferred_mobile());
        initialValues.put("pinyin",
                insObj.getPinyin());
        initialValues.put("short_pinyin",
                insObj.getShort_pinyin());
        initialValues.put("role_code",
                insObj.getRole_code());
        initialValues.put("avatar_url",
                insObj.getAvatar_urlForDB());
        initialValues.put("department_name",
                insObj.getDept_name());
        initialValues.put("email", insObj.getEmail());
        initialValues.put("work_number",
                insObj.getWork_number());
        initialValues.put("call_phones",
                insObj.getCall_phones());
        initialValues.put("login_name",
                insObj.getLogin_name());
        initialValues.put("email_exts",
                insObj.getEmail_exts());
        initialValues.put("permission",
                insObj.getPermission());
        initialValues.put("dept_code",
                insObj.getDept_code());
        initialValues.put("dept_id",
                insObj.getDept_id());

    }

    /**
     * Reads back the columns written by fillPersonalContactValues except current_user_id. The
     * local row id goes into setId, and person_id goes into its own field.
     */
    private void readPersonalContact(ContactPeople insObj, Cursor cursor) {
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setPerson_id(cursor.getInt(cursor
                .getColumnIndex("person_id")));
        insObj.setPerson_name(cursor.getString(cursor
                .getColumnIndex("person_name")));
        insObj.setMobile_number(cursor.getString(cursor
                .getColumnIndex("mobile_number")));
        insObj.setPreferred_mobile(cursor.getString(cursor
                .getColumnIndex("preferred_mobile")));
        insObj.setPinyin(cursor.getString(cursor
                .getColumnIndex("pinyin")));
        insObj.setShort_pinyin(cursor.getString(cursor
                .getColumnIndex("short_pinyin")));
        insObj.setRole_code(cursor.getInt(cursor
                .getColumnIndex("role_code")));
        insObj.setAvatar_url(cursor.getString(cursor
                .getColumnIndex("avatar_url")));
        insObj.setDept_name(cursor.getString(cursor
                .getColumnIndex("department_name")));
        insObj.setEmail(cursor.getString(cursor
                .getColumnIndex("email")));
        insObj.setWork_number(cursor.getString(cursor
                .getColumnIndex("work_number")));
        insObj.setCall_phones(cursor.getString(cursor
                .getColumnIndex("call_phones")));
        insObj.setLogin_name(cursor.getString(cursor
                .getColumnIndex("login_name")));
        insObj.setEmail_exts(cursor.getString(cursor
                .getColumnIndex("email_exts")));
        insObj.setPermission(cursor.getInt(cursor
                .getColumnIndex("permission")));
        insObj.setDept_id(cursor.getInt(cursor
                .getColumnIndex("dept_id")));

        insObj.setDept_code(cursor.getString(cursor
                .getColumnIndex("dept_code")));

    }

    /**
     * Same columns as the personal contact row without permission and department code and id.
     * Every key is put unconditionally, which lets insertVipContacts reuse one ContentValues
     * across contacts.
     */
    private void fillVipContactValues(ContactPeople insObj, ContentValues initialValues,
                                      int current_user_id) {
        initialValues.put("current_user_id",
                current_user_id);
        initialValues.put("person_id",
                insObj.getPerson_id());
        initialValues.put("person_name",
                insObj.getPerson_name());
        initialValues.put("mobile_number",
                insObj.getMobile_number());
        initialValues.put("preferred_mobile",
                insObj.getPreferred_mobile());
        initialValues.put("pinyin",
                insObj.getPinyin());
        initialValues.put("short_pinyin",
                insObj.getShort_pinyin());
        initialValues.put("role_code",
                insObj.getRole_code());
        initialValues.put("avatar_url",
                insObj.getAvatar_urlForDB());
        initialValues.put("department_name",
                insObj.getDept_name());
        initialValues.put("email",
                insObj.getEmail());
        initialValues.put("work_number",
                insObj.getWork_number());
        initialValues.put("call_phones",
                insObj.getCall_phones());
        initialValues.put("login_name",
                insObj.getLogin_name());
        initialValues.put("email_exts",
                insObj.getEmail_exts());

    }

    /**
     * Reads the same columns as readPersonalContact minus permission, dept_id and dept_code,
     * matching what fillVipContactValues writes.
     */
    private void readVipContact(ContactPeople insObj, Cursor cursor) {
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setPerson_id(cursor.getInt(cursor
                .getColumnIndex("person_id")));
        insObj.setPerson_name(cursor.getString(cursor
                .getColumnIndex("person_name")));
        insObj.setMobile_number(cursor.getString(cursor
                .getColumnIndex("mobile_number")));
        insObj.setPreferred_mobile(cursor.getString(cursor
                .getColumnIndex("preferred_mobile")));
        insObj.setPinyin(cursor.getString(cursor
                .getColumnIndex("pinyin")));
        insObj.setShort_pinyin(cursor.getString(cursor
                .getColumnIndex("short_pinyin")));
        insObj.setRole_code(cursor.getInt(cursor
                .getColumnIndex("role_code")));
        insObj.setAvatar_url(cursor.getString(cursor
                .getColumnIndex("avatar_url")));
        insObj.setDept_name(cursor.getString(cursor
                .getColumnIndex("department_name")));
        insObj.setEmail(cursor.getString(cursor
                .getColumnIndex("email")));
        insObj.setWork_number(cursor.getString(cursor
                .getColumnIndex("work_number")));
        insObj.setCall_phones(cursor.getString(cursor
                .getColumnIndex("call_phones")));
        insObj.setLogin_name(cursor.getString(cursor
                .getColumnIndex("login_name")));
        insObj.setEmail_exts(cursor.getString(cursor
                .getColumnIndex("email_exts")));

    }

    /**
     * The contact's email is stored in the address column; saveMailContact uses address together
     * with current_user_id as the lookup key.
     */
    private void fillMailContactValues(MailContact insObj, ContentValues initialValues) {
        initialValues.put("name", insObj.getName());
        initialValues.put("address", insObj.getEmail());
        initialValues.put("user_id", insObj.getUser_id());
        initialValues
                .put("user_avatar", insObj.getUser_avatar());
        initialValues.put("type", insObj.getType());
        initialValues.put("update_at", insObj.getUpdate_at());
        initialValues.put("current_user_id", insObj
                .getCurrent_user_id());

    }

    /**
     * Reverses fillMailContactValues, moving the address column back into the email field.
     */
    private void readMailContact(MailContact insObj, Cursor cursor) {
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setName(cursor.getString(cursor
                .getColumnIndex("name")));
        insObj.setEmail(cursor.getString(cursor
                .getColumnIndex("address")));
        insObj.setUser_id(cursor.getInt(cursor
                .getColumnIndex("user_id")));
        insObj.setUser_avatar(cursor.getString(cursor
                .getColumnIndex("user_avatar")));
        insObj.setType(cursor.getString(cursor
                .getColumnIndex("type")));
        insObj.setUpdate_at(cursor.getString(cursor
                .getColumnIndex("update_at")));
        insObj.setCurrent_user_id(cursor.getInt(cursor
                .getColumnIndex("current_user_id")));

    }

    /**
     * For type 0 it stores bundled_install and the comma-joined appsID list. Any other type stores
     * the install, launcher, package, version and flipper fields plus comma-joined categories.
     * categoryTmp is an output list: each category of an app marked default-installed is appended
     * once, so the caller can pass the list to markDefaultInstalled.
     */
    private void fillAppInfoValues(AppInfo insObj, ContentValues initialValues, List<String> categoryTmp) {
        initialValues.put("oid", insObj.getOid());
        initialValues.put("app_id", insObj.getApp_id());
        initialValues.put("name", insObj.getName());
        initialValues.put("network_id", insObj.getNetwork_id());
        initialValues.put("type", insObj.getType());
        initialValues.put("description",
                insObj.getDescription());
        initialValues.put("avatar_url", insObj.getAvatar_url());
        initialValues.put("current_user_id",
                insObj.getCurrent_user_id());
        initialValues.put("app_order",
                insObj.getApp_order());
        if(insObj.getType() != 0) {
            initialValues.put("is_default_install",
                    (insObj.isIs_default_install()));
            initialValues.put("android_launcher",
                    insObj.getAndroid_launcher());
            initialValues.put("package_name",
                    insObj.getPackage_name());
            initialValues.put("upgrade_info_url",
                    insObj.getUpgrade_info_url());
            initialValues.put("url", insObj.getUrl());
            initialValues.put("version", insObj.getVersion());
            initialValues.put("version_code",
                    insObj.getVersion_code());
            initialValues.put("show_in_flipper",
                    insObj.getShow_in_flipper());
            initialValues.put("version", insObj.getVersion());
            initialValues.put("version_code",
                    insObj.getVersion_code());
            initialValues.put("flipper_avatar_url",
                    insObj.getFlipper_avatar_url());
            // A null category list leaves the categories key out, so an insert gets the table
            // default for that column.
            if(insObj.getCategories() != null) {
                StringBuilder sb = new StringBuilder();
                String category;
                // Worked example: categories ["10","12"] on a default-installed app produce the
                // text "10,12" and add "10" and "12" to categoryTmp unless they are already there.
                // The same list on a non-default app produces the text but adds nothing.
                for(int i = 0; i < insObj.getCategories().size(); i++) {
                    category = insObj.getCategories().get(i);
                    if(insObj.isIs_default_install()) {
                        if (!categoryTmp.contains(category)) {
                            categoryTmp.add(category);
                        }
                    }
                    if(i == 0) {
                        sb.append(category);
                    } else {
                        sb.append(",");
                        sb.append(category);
                    }
                }
                initialValues.put("categories", sb.toString());
            }
        } else {
            initialValues.put("bundled_install",
                    (insObj.isBundled_install()));
            // The app list is joined the same way, for example ["a","b","c"] becomes "a,b,c". A
            // null list leaves appsID out of the row.
            if(insObj.getApps() != null) {
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < insObj.getApps().size(); i++) {
                    if(i == 0) {
                        sb.append(insObj.getApps().get(i));
                    } else {
                        sb.append(",");
                        sb.append(insObj.getApps().get(i));
                    }
                }
                initialValues.put("appsID", sb.toString());
            }
        }
    }

    /**
     * Reads type first because it picks which group of columns is meaningful, mirroring
     * fillAppInfoValues. is_default_install reads as true only when the stored integer is 1.
     */
    private void readAppInfo(AppInfo insObj, Cursor cursor) {
        int appType = cursor.getInt(cursor.getColumnIndex("type"));
        insObj.setId(cursor.getInt(cursor.getColumnIndex("id")));
        insObj.setOid(cursor.getInt(cursor
                .getColumnIndex("oid")));
        insObj.setApp_id(cursor.getString(cursor
                .getColumnIndex("app_id")));
        insObj.setType(appType);
        insObj.setDescription(cursor.getString(cursor
                .getColumnIndex("description")));
        insObj.setAvatar_url(cursor.getString(cursor
                .getColumnIndex("avatar_url")));
        insObj.setName(cursor.getString(cursor
                .getColumnIndex("name")));
        insObj.setCurrent_user_id(cursor.getInt(cursor
                .getColumnIndex("current_user_id")));
        insObj.setApp_order(cursor.getInt(cursor
                .getColumnIndex("app_order")));
        insObj.setIs_default_install(cursor.getInt(cursor
                .getColumnIndex("is_default_install")) == 1);
        if(appType != 0) {
            insObj.setAndroid_launcher(cursor.getString(cursor
                    .getColumnIndex("android_launcher")));
            insObj.setVersion(cursor.getString(cursor
                    .getColumnIndex("version")));
            insObj.setVersion_code(cursor.getInt(cursor
                    .getColumnIndex("version_code")));
            insObj.setUpgrade_info_url(cursor.getString(cursor
                    .getColumnIndex("upgrade_info_url")));
            insObj.setApp_order(cursor.getInt(cursor
                    .getColumnIndex("app_order")));
            insObj.setPackage_name(cursor.getString(cursor
                    .getColumnIndex("package_name")));
            insObj.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            insObj.setShow_in_flipper(cursor.getInt(cursor
                    .getColumnIndex("show_in_flipper")));
            insObj.setCurrent_user_id(cursor.getInt(cursor
                    .getColumnIndex("current_user_id")));
            insObj.setFlipper_avatar_url(cursor.getString(cursor
                    .getColumnIndex("flipper_avatar_url")));
            // Splits the stored list on commas without trimming. For example "10,12" gives
            // ["10","12"] and "10" gives ["10"]. String.split drops trailing empty pieces, so
            // "10," also gives ["10"]. A null or empty column leaves the object's categories unset
            // instead of setting an empty list.
            String categories = cursor.getString(cursor
                    .getColumnIndex("categories"));
            List<String> newCategories = new ArrayList<String>();
            String[] arrCategories;
            if(!TextUtils.isEmpty(categories)) {
                if(categories.contains(",")) {
                    arrCategories = categories.split(",");
                    for(int i = 0; i < arrCategories.length; i++) {
                        newCategories.add(arrCategories[i]);
                    }
                } else {
                    newCategories.add(categories);
                }
                insObj.setCategories(newCategories);
            }
        } else {
            insObj.setBundled_install(cursor
                    .getInt(cursor.getColumnIndex("bundled_install")) == 1);
            // Same splitting as the categories branch, applied to appsID for type 0 apps; an empty
            // column leaves the app list unset.
            String appsId = cursor.getString(cursor
                    .getColumnIndex("appsID"));
            List<String> newAppsId = new ArrayList<String>();
            String[] arrCategories;
            if(!TextUtils.isEmpty(appsId)) {
                if(appsId.contains(",")) {
                    arrCategories = appsId.split(",");
                    for(int i = 0; i < arrCategories.length; i++) {
                        newAppsId.add(arrCategories[i]);
                    }
                } else {
                    newAppsId.add(appsId);
                }
                insObj.setApps(newAppsId);
            }
        }
    }

    /**
     * Monitor used only by getInstance while it creates the singleton. It is static, so it exists
     * before any instance does; the other methods lock the instance itself.
     */
    private static Object lock = new Object();

    /**
     * Inserts each conversation without checking whether a row already exists. The map is cleared
     * per item because fillConversationValues omits empty graph and catalog fields, which would
     * otherwise carry over from the previous conversation. A per-item exception is swallowed, and
     * the result is whatever the last insert that did not throw returned, or 0 for an empty list.
     */
    public int insertConversations(List<Conversation> insObjs) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            long rowId = 0;
            for(int i = 0; i < insObjs.size(); i++) {
                initialValues.clear();
                fillConversationValues(insObjs.get(i), initialValues);
                try {
                    rowId = insert(CONVERSATION_TABLE, null, initialValues);
                } catch (Exception e) {
                }
            }
            return (int) rowId;
        }
    }

    /**
     * Forces state 1 on the passed object before building the row, so the caller's object reflects
     * what was written. Returns the new row id, or -1 when the insert throws or the database is
     * unavailable.
     */
    public int insertConversation(Conversation insObj) {
        synchronized(instance) {
            insObj.setState(1);
            ContentValues initialValues = new ContentValues();
            fillConversationValues(insObj, initialValues);
            try {
                return (int) insert(CONVERSATION_TABLE, null, initialValues);
            } catch (Exception e) {
                return -1;
            }
        }
    }
    /**
     * State 2 returns -1 and changes nothing. A state 3 row is kept and switched to 2, which the
     * conversation list and unread totals exclude; any other state deletes the row. In both of
     * those cases all of the conversation's messages for that user are deleted, and the returned
     * count is from that message delete, replacing the first result.
     */
    public int deleteConversation(Conversation conversation) {
        synchronized(instance) {

            if(conversation.getState() == 2) {
                return -1;
            }

            long rowId = -1;
            if(conversation.getState() == 3) {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("state", 2);
                rowId = update(CONVERSATION_TABLE,
                        conversationValues,
                        "conversation_id = ? and current_user_id = ?",
                        new String[] {
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            } else {
                rowId = delete(CONVERSATION_TABLE,
                        "conversation_id = ? and current_user_id = ?",
                        new String[] {
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            }
            rowId = delete(MESSAGE_TABLE,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * State 1 returns -1. A state 3 row is switched back to 1, while any other state deletes the
     * conversation row. Messages are never touched, and the return value is the count from that
     * single update or delete.
     */
    public int restoreConversation(Conversation conversation) {
        synchronized(instance) {
            if(conversation.getState() == 1) {
                return -1;
            }

            long rowId = -1;
            if(conversation.getState() == 3) {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("state", 1);
                rowId = update(CONVERSATION_TABLE,
                        conversationValues,
                        "conversation_id = ? and current_user_id = ?",
                        new String[] {
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            } else {
                rowId = delete(CONVERSATION_TABLE,
                        "conversation_id = ? and current_user_id = ?",
                        new String[] {
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            }
            return (int) rowId;
        }
    }

    /**
     * Deletes the conversation row and its messages for that user whatever the state. The returned
     * value is the message delete count.
     */
    public int removeConversation(Conversation conversation) {
        synchronized(instance) {
            long rowId = -1;
            rowId = delete(CONVERSATION_TABLE,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
            rowId = delete(MESSAGE_TABLE,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Flips pinning based on the object's current isTop: a pinned conversation gets an empty
     * top_at, any other gets the current epoch milliseconds as text. The passed object is updated
     * too, so the caller sees the new value without reading the row again. The list queries sort
     * by top_at DESC after display_order.
     */
    public int toggleTop(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            long top_at = System.currentTimeMillis();
            if(insObj.isTop()) {
                initialValues.put("top_at", "");
                insObj.setTop_at("");
            } else {
                initialValues.put("top_at",
                        String.valueOf(top_at));
                insObj.setTop_at(String.valueOf(top_at));
            }
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Writes only the EXT_1 flag, as "true" or "false", for the conversation's row; returns the
     * update count or -1 if unavailable.
     */
    public int updateSomeoneAtMe(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("EXT_1", String.valueOf(insObj.isSomeoneAtMe()));
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }
    /**
     * id is matched against conversation_id, not the local row id, together with userId as
     * current_user_id.
     */
    public int updateSomeoneAtMeById(int id, int userId, boolean isSomeoneAtMe) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("EXT_1", String.valueOf(isSomeoneAtMe));
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(id),
                            String.valueOf(userId)});
            return (int) rowId;
        }
    }
    /**
     * Writes only is_notify, copied as text from the object, so values other than "false" keep the
     * conversation in getTotalUnreadCount.
     */
    public int updateNotify(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("is_notify",
                    insObj.getNotify());
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Writes only draft_text. updateConversationAndMessages and saveConversationWithOptions leave
     * this column unchanged, so this method is where the draft is kept current.
     */
    public int updateDraftText(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("draft_text",
                    insObj.getDraftText());
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Writes only the state column from the object's state; it produces the same update as
     * updateConversationState.
     */
    public int updateState(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("state", insObj.getState());
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Writes only invite_confirm for the conversation's row.
     */
    public int updateInviteConfirm(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("invite_confirm", insObj.getInvite_confirm());
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Writes only interlocutor_user_ids; getConversationByGraphId later compares this whole stored
     * text to a single id.
     */
    public int updateInterlocutorUserIds(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("interlocutor_user_ids", insObj.getInterlocutor_user_ids());
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Same single-column state update as updateState, keyed by conversation_id and
     * current_user_id.
     */
    public int updateConversationState(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("state", insObj.getState());
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Rewrites a conversation's last-message preview columns from one message, or clears them when
     * message is null, addressing the row by the given ids rather than the message's own. Which
     * text column gets filled depends on message_type, and the returned value is the update count.
     */
    public int updateLastMessage(ConversationMessage message, int conversation_id, int current_user_id) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            if(message != null) {
                initialValues.put("last_msg_id",
                        message.getMessage_id());
                initialValues.put("last_msg_system",
                        message.getSystem());
                initialValues.put("last_msg_sender_id",
                        message.getSender_id());
                initialValues.put("last_msg_type",
                        message.getType());
                initialValues.put("last_msg_att_id",
                        message.getFile_id());
                initialValues.put("last_msg_att_catalog",
                        message.getMessage_type());
                initialValues.put("last_msg_att_title",
                        message.getName());
                initialValues.put("update_at",
                        message.getCreated_at());
                // Rich content and notification messages put the first article's title into
                // last_msg_article_title and leave last_msg_text as stored. A title longer than
                // 100 characters is cut to its first 99: a 150-character title keeps 99, while one
                // of exactly 100 is kept whole.
                if("rich_content_message".equals(message.getMessage_type())
                        || "notification".equals(message.getMessage_type())) {
                    String title = message.getArticleList().get(0).getTitle();
                    if((title != null) && (title.length() > 100)) {
                        title = title.substring(0, 99);
                    }
                    initialValues.put("last_msg_article_title",
                            title);
                } else if("share_link".equals(message.getMessage_type())){
                    String title = message.getShareLink().getTitle();
                    if((title != null) && (title.length() > 100)) {
                        title = title.substring(0, 99);
                    }
                    initialValues.put("last_msg_text",
                            title);
                } else if ("app_message".equals(message.getMessage_type())) {
                    // An app message keeps its body text unstripped, and last_msg_type is
                    // overwritten with the message type, replacing the value put a few lines
                    // above.
                    initialValues.put("last_msg_text",
                            message.getBody_text());
                    initialValues.put("last_msg_type",
                            message.getMessage_type());
                } else {
                    // Every other type stores the body with each <...> span removed. The pattern
                    // is non-greedy, so "hi <b>there</b>" becomes "hi there", and a lone "<" with
                    // no closing ">" is left as is.
                    String body_text =  message.getBody_text();
                    if(body_text != null && !"".equals(body_text)) {
                        // 去掉 <...> 标记
                        body_text = body_text.replaceAll("\\<.*?>","");
                    }
                    initialValues.put("last_msg_text",
                            body_text);
                }

                initialValues.put("last_msg_state",
                        message.getMessageSendState());

            } else {
                // With no message, the id columns get -999, the text columns become empty and
                // state becomes 0. update_at is not touched in this branch, so the row keeps its
                // position in time-ordered lists.
                initialValues.put("last_msg_id", -999);
                initialValues.put("last_msg_system", "");
                initialValues.put("last_msg_sender_id", -999);
                initialValues.put("last_msg_type", "");
                initialValues.put("last_msg_att_id", -999);
                initialValues.put("last_msg_att_catalog", "");
                initialValues.put("last_msg_att_title", "");
                initialValues.put("last_msg_article_title", "");
                initialValues.put("last_msg_text", "");
                initialValues.put("last_msg_state", 0);
            }
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(conversation_id),
                            String.valueOf(current_user_id)});
            return (int) rowId;
        }
    }

    /**
     * Overwrites unread_msg_count with the given value, for example 0 after reading; it does not
     * add to the stored count.
     */
    public int updateUnreadCount(Conversation conversation, int unreadCount) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("unread_msg_count", unreadCount);
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Sets new_flag to "false" on every row with that message_id, whatever the conversation or
     * user, because the match uses message_id alone.
     */
    public int markMessageRead(ConversationMessage message) {
        synchronized(instance) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("new_flag", "false");
            long rowId = update(MESSAGE_TABLE,
                    updateValues,
                    "message_id = ?",
                    new String[] {String.valueOf(message.getMessage_id())});
            return (int) rowId;
        }
    }

    /**
     * Rewrites the message type and body, matching on all three ids so only that user's copy in
     * that conversation changes.
     */
    public int updateMessageBody(ConversationMessage insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("message_type", insObj.getMessage_type());
            initialValues.put("body_text", insObj.getBody_text());
            long rowId = update(
                    MESSAGE_TABLE,
                    initialValues,
                    "message_id = ? and conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getMessage_id()),
                            String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Like markMessageRead, this matches message_id alone, so each stored copy of the message gets
     * the new preview URL.
     */
    public int updatePreviewUrl(ConversationMessage con) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            values.put("preview_url", con.getPreview_url());
            long rowId = update(MESSAGE_TABLE,
                    values,
                    "message_id = ?",
                    new String[] {String.valueOf(con.getMessage_id())});
            return (int) rowId;
        }
    }

    /**
     * Sums unread counts across the user's conversations, skipping state 2 rows and those whose
     * is_notify is "false". The query always returns one row, so -1 is returned only if the cursor
     * cannot move to a first row.
     */
    public int getTotalUnreadCount(int current_user_id) {
        int count = -1;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT sum(");
        sb.append("unread_msg_count");
        sb.append(") FROM ");
        sb.append(CONVERSATION_TABLE);
        sb.append(" WHERE ");
        sb.append("current_user_id");
        sb.append(" = ? and ");

        sb.append("state");
        sb.append(" <> ?");
        sb.append(" and (");
        sb.append("is_notify");
        // The explicit null test is needed because, in SQL, comparing a NULL is_notify with <>
        // yields NULL rather than true. With it, unset flags count as notifying, matching
        // readConversation's default.
        sb.append(" is null or is_notify <> ?)");
        Cursor cursor = rawQuery(sb.toString(), new String[] {
                String.valueOf(current_user_id), String.valueOf(2), "false"});
        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Sums unread counts for one catalog, skipping state 2 rows; unlike getTotalUnreadCount it
     * does not exclude conversations with notifications off.
     */
    public int getUnreadCountByCatalog(int current_user_id, int category_id) {
        int count = -1;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT sum(");
        sb.append("unread_msg_count");
        sb.append(") FROM ");
        sb.append(CONVERSATION_TABLE);
        sb.append(" WHERE ");
        sb.append("current_user_id");
        sb.append(" = ? and ");

        sb.append("state");
        sb.append(" <> ?");
        sb.append(" and ");
        sb.append("catalog_id");
        sb.append(" = ?");
        Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(current_user_id),
                String.valueOf(2),String.valueOf(category_id)});
        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Same sum and filters as getTotalUnreadCount, but across several users given as
     * comma-separated ids. Worked example: "12, 34,,56" becomes ["12","34","56"] and the clause
     * "in (?,?,?)". A null or empty string gives "in ()", which SQLite accepts and which matches
     * no rows.
     */
    public int getUnreadCountForUsers(String all_access_ids) {

        int count = -1;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT sum(");
        sb.append("unread_msg_count");
        sb.append(") FROM ");
        sb.append(CONVERSATION_TABLE);
        sb.append(" WHERE ");

        sb.append("state");
        sb.append(" <> ?");
        sb.append(" and (");
        sb.append("is_notify");
        sb.append(" is null or is_notify <> ?)");
        sb.append(" and ");
        sb.append("current_user_id");
        sb.append(" in (");
        List<String> accessIds = splitIdList(all_access_ids);
        appendPlaceholders(sb, accessIds.size());
        sb.append(")");

        // Arguments must follow placeholder order: the state value, then the notify value, then
        // the ids in the order splitIdList returned them.
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(2));
        args.add("false");
        args.addAll(accessIds);
        Cursor cursor = rawQuery(sb.toString(), args.toArray(new String[0]));
        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Reads one conversation's stored unread count; returns 0 when the row does not exist.
     */
    public int getUnreadCount(int conversation_id, int current_user_id) {
        int unreadCount = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("unread_msg_count");
        sb.append(" FROM ");
        sb.append(CONVERSATION_TABLE);
        sb.append(" WHERE ");
        sb.append("conversation_id");
        sb.append(" = ? and ");
        sb.append("current_user_id");
        sb.append(" = ?");
        Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(conversation_id),
                String.valueOf(current_user_id)});
        if(cursor.moveToFirst()) {
            unreadCount = cursor.getInt(0);
        }
        cursor.close();
        return unreadCount;
    }

    /**
     * Saves without forcing display_order, so a non-positive incoming order leaves the stored one
     * in place.
     */
    public int saveConversation(Conversation insObj, boolean keep_read_status) {
        return saveConversationWithOptions(insObj,keep_read_status, false);
    }

    /**
     * Creates the conversation row if it is missing, or updates it column by column if present,
     * and returns the unread count stored before the save (0 for a new row). The last-message
     * columns are replaced only when the incoming last_msg_id is newer or the stored last message
     * state is non-zero.
     */
    public int saveConversationWithOptions(Conversation insObj, boolean keep_read_status, boolean write_read_order) {
        synchronized(instance) {
            int unreadCount = 0;
            // 对话是否已存在。
            boolean hasConversation = false;
            // 当前对话的状态。
            int state = 1;
            // 是否需要更新最后一条信息。
            boolean updateLastMessage = false;
            // 查询已有对话。
            StringBuilder conSql = new StringBuilder();
            conSql.append("SELECT * FROM ");
            conSql.append(CONVERSATION_TABLE);
            conSql.append(" WHERE ");
            conSql.append("conversation_id");
            conSql.append(" = ? and ");
            conSql.append("current_user_id");
            conSql.append(" = ?");
            Cursor cursor = rawQuery(
                    conSql.toString(),
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});

            if(cursor.moveToFirst()) {
                // 对话已经存在。更新
                hasConversation = true;

                unreadCount = cursor.getInt(cursor
                        .getColumnIndex("unread_msg_count"));

                // With keep_read_status the stored state is kept instead of the incoming one,
                // except that stored state 2 becomes 3.
                if(keep_read_status) {
                    state = cursor.getInt(cursor
                            .getColumnIndex("state"));
                    if(state == 2) {
                        state = 3;
                    }
                }
                // 修改最后一条消息。
                int lastMessageId = cursor.getInt(cursor
                        .getColumnIndex("last_msg_id"));

                int isLastMessageState = 0;
                String messageState = cursor.getString(cursor
                        .getColumnIndex("last_msg_state"));
                // The stored last_msg_state is parsed leniently; null, empty, "null" or
                // non-numeric text all count as 0.
                if(messageState != null && !"".equals(messageState) && !"null".equals(messageState)) {
                    try {
                        isLastMessageState = Integer.parseInt(messageState);
                    } catch (NumberFormatException ignore) {
                    }
                }

                // Worked example: stored last_msg_id 40 with state "0" is replaced by an incoming
                // 42 but kept against an incoming 39. With stored state "1", even the incoming 39
                // replaces it.
                if(insObj.getLast_msg_id() > lastMessageId || isLastMessageState != 0) {
                    updateLastMessage = true;
                }
            }

            // For a conversation not yet stored, keep_read_status forces state 1. Without the flag
            // the object's own state is written as is.
            if(keep_read_status) {
                insObj.setState(state);
            }

            cursor.close();
            ContentValues initialValues = new ContentValues();
            // The draft flag is reset to "false" on every save, in both the update and the insert
            // path.
            insObj.setDraft("false");

            // The update path writes only the columns listed below. top_at, draft_text,
            // custom_key, graph_id, graph_json, EXT_1 and interlocutor_user_names keep their
            // stored values.
            if(hasConversation) {
                initialValues.put("conversation_name",
                        insObj.getConversation_name());
                // 对话已经存在，更新。
                initialValues.put("interlocutor_user_ids",
                        insObj.getInterlocutor_user_ids());
                if(updateLastMessage) {
                    initialValues.put("last_msg_id",
                            insObj.getLast_msg_id());
                    initialValues.put("last_msg_system",
                            insObj.getLast_msg_system());
                    initialValues.put("last_msg_sender_id",
                            insObj.getLast_msg_sender_id());
                    initialValues.put("last_msg_type",
                            insObj.getLast_msg_type());
                    initialValues.put("last_msg_text",
                            insObj.getLast_msg_text());
                    initialValues.put("last_msg_att_id",
                            insObj.getLast_msg_att_id());
                    initialValues.put("last_msg_att_catalog",
                            insObj.getLast_msg_att_catalog());
                    initialValues.put("last_msg_att_title",
                            insObj.getLast_msg_att_title());
                    initialValues.put("last_msg_article_title",
                            insObj.getLast_msg_article_title());
                }
                // The incoming unread count overwrites the stored one, while the method returns
                // the value read before this write, so the caller can compare the two.
                initialValues.put("unread_msg_count",
                        insObj.getUnread_messages_count());
                initialValues.put("ocu_id",
                        insObj.getOcu_id());

                // update_at is written only when non-empty, so a save without a timestamp keeps
                // the row's place in update_at ordering.
                if(insObj.getUpdate_at() != null && !"".equals(insObj.getUpdate_at()))
                    initialValues.put("update_at",
                        insObj.getUpdate_at());

                initialValues.put("msg_count",
                        insObj.getMsg_count());
                initialValues.put("multi_user",
                        insObj.getMulti_user());
                initialValues.put("type", insObj.getType());
                initialValues.put("web_url",
                        insObj.getWeb_url());
                initialValues.put("api_url",
                        insObj.getApi_url());

                // display_order is written when the caller asks for it or the value is positive.
                // For example 0 with write_read_order false keeps the stored order.
                if(write_read_order  || insObj.getDisplay_order() > 0 ) {
                    initialValues.put("display_order", insObj.getDisplay_order());
                }

                initialValues.put("avatar_url",
                        insObj.getAvatar_url());
                initialValues.put("is_draft",
                        insObj.getDraft());
                initialValues.put("last_msg_state",
                        insObj.getLast_msg_state());
                initialValues.put("is_notify",
                        insObj.getNotify());
                initialValues.put("state", insObj.getState());
                initialValues.put("creator_id",
                        insObj.getCreator_id());
                // An empty category clears catalog_id to NULL here, whereas the insert path
                // through fillConversationValues leaves it out.
                if(insObj.getCategory_id() != null && !"".equals(insObj.getCategory_id()))
                    initialValues.put("catalog_id",
                            insObj.getCategory_id());
                else
                    initialValues.putNull("catalog_id");

                initialValues.put("vip_user_ids",
                        insObj.getVip_ids());

                // 更新对话。
                update(
                        CONVERSATION_TABLE,
                        initialValues,
                        "conversation_id = ? and current_user_id = ?",
                        new String[] {String.valueOf(insObj.getConversation_id()),
                                String.valueOf(insObj.getCurrent_user_id())});
            } else {
                // 新增对话。
                fillConversationValues(insObj, initialValues);
                // New conversations are written with every field from fillConversationValues; the
                // insert result is not used for the return value.
                insert(CONVERSATION_TABLE, null, initialValues);
            }
            return unreadCount;
        }
    }

    /** 按 custom_key 更新对话 **/
    public int updateCustomConversation(Conversation insObj) {
        // Matches rows by custom_key and current_user_id instead of conversation_id and writes
        // only name, text, unread count, time, order, avatar and notify flag. display_order is
        // always written, unlike in saveConversationWithOptions.
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();

            initialValues.put("conversation_name",
                    insObj.getConversation_name());

            initialValues.put("last_msg_text",
                    insObj.getLast_msg_text());
            initialValues.put("unread_msg_count",
                    insObj.getUnread_messages_count());
            if(insObj.getUpdate_at() != null && !"".equals(insObj.getUpdate_at()))
                initialValues.put("update_at",
                        insObj.getUpdate_at());

            initialValues.put("display_order", insObj.getDisplay_order());
            initialValues.put("avatar_url",
                    insObj.getAvatar_url());
            initialValues.put("is_notify",
                    insObj.getNotify());

            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "custom_key = ? and current_user_id = ?",
                    new String[] {insObj.getCustom_key(),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * Deletes every conversation whose custom_key starts with the prefix, for all users. A % or _
     * inside the prefix acts as a LIKE wildcard; messages are not deleted.
     */
    public void deleteConversationsByKeyPrefix(String prefixKey) {
        synchronized(instance) {
            Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE + " where custom_key like ?",
                    new String[] {prefixKey + "%"});
            while(cursor.moveToNext()) {
                int conversation_id = cursor.getInt(cursor
                        .getColumnIndex("conversation_id"));
                // Each delete matches conversation_id alone, so rows with that id for any user are
                // removed, including rows whose own key did not match the prefix.
                delete(CONVERSATION_TABLE, "conversation_id = ?",
                        new String[] {String.valueOf(conversation_id)});
            }
            cursor.close();
        }
    }

    /**
     * Stores the flag as "true" or "false", the text form that getTotalUnreadCount tests against.
     */
    public int updateNotifyByKey(String user_key, boolean isNotify, int current_user_id) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("is_notify",
                    String.valueOf(isNotify));
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "custom_key = ? and current_user_id = ?",
                    new String[] {user_key, String.valueOf(current_user_id)});
            return (int) rowId;
        }
    }

    /**
     * Overwrites unread_msg_count on the row found by custom_key for that user; returns the update
     * count.
     */
    public int updateUnreadByKey(String user_key, int unreadMessageCount, int current_user_id) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("unread_msg_count",
                    unreadMessageCount);
            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "custom_key = ? and current_user_id = ?",
                    new String[] {user_key, String.valueOf(current_user_id)});
            return (int) rowId;
        }
    }

    /**
     * Not synchronized; true when at least one row for that user has the exact custom_key.
     */
    public boolean hasConversationByKey(String user_key, int current_user_id) {
        boolean hasConversation = false;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(CONVERSATION_TABLE);
        sb.append(" where ");
        sb.append("current_user_id");
        sb.append(" = ? and ");
        sb.append("custom_key");
        sb.append(" = ?");
        Cursor cursor = rawQuery(sb.toString(),
                new String[] {String.valueOf(current_user_id), user_key});
        if(cursor.moveToFirst()) {
            hasConversation = true;
        }
        cursor.close();
        return hasConversation;
    }

    /**
     * Deletes by custom_key for that user only; messages stored under the conversation are left in
     * place.
     */
    public int deleteConversationByKey(String user_key, int current_user_id) {
        synchronized(instance) {
            long rowId = -1;
            rowId = delete(
                    CONVERSATION_TABLE,
                    "custom_key = ? and current_user_id = ?",
                    new String[] {user_key, String.valueOf(current_user_id)});
            return (int) rowId;
        }
    }

    /**
     * Recomputes the interlocutor display names and stores them in the column that
     * searchConversations matches with LIKE.
     */
    public int updateInterlocutorUserNames(Conversation insObj) {
        synchronized(instance) {
            ContentValues initialValues = new ContentValues();
            // The names are computed by the Conversation with the context saved in getInstance, so
            // a call after close(), when mContext is null, passes null here.
            String interlocutor_user_names = insObj.convertInterlocutor_user_name(mContext);
            initialValues.put("interlocutor_user_names",
                    interlocutor_user_names);

            long rowId = update(
                    CONVERSATION_TABLE,
                    initialValues,
                    "conversation_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(insObj.getConversation_id()),
                            String.valueOf(insObj.getCurrent_user_id())});
            return (int) rowId;
        }
    }

    /**
     * 基于 interlocutor id, current user id 和 graph id 查找对话
     * @param interlocutorId 对方id
     * @param currentUserId 当前user id
     * @param graphId 对话的graph id
     * @return Conversation
     */
    public Conversation getConversationByGraphId(int interlocutorId, int currentUserId, String graphId) {
        synchronized(instance) {

            // Returns the newest conversation with exactly this single interlocutor and graph id,
            // or null when none matches.
            Conversation conversation = null;
            StringBuilder sb = new StringBuilder();
            sb.append("and ");
            sb.append("graph_id");
            String[] args;
            // A null or empty graphId becomes "graph_id is null" with four arguments; otherwise
            // "graph_id = ?" takes graphId as the fifth argument. The array length must match the
            // number of placeholders.
            if (graphId == null || "".equals(graphId)) {
                sb.append(" is null");
                args = new String[] {String.valueOf(currentUserId), String.valueOf(interlocutorId),
                        String.valueOf(2), "-9991"};
            } else {
                sb.append(" = ?");
                args = new String[] {String.valueOf(currentUserId), String.valueOf(interlocutorId),
                        String.valueOf(2), "-9991", graphId};
            }

            // interlocutor_user_ids is compared as a whole string to the one id, so only rows
            // whose stored list equals that id match. State 2 rows and conversation id -9991 are
            // excluded, and only the first row by update_at DESC is read.
            Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE + " where "
                            + "current_user_id = ? and interlocutor_user_ids = ?  and state <> ? and conversation_id <> ?"
                            + sb.toString() + " ORDER BY update_at DESC",
                    args);
            if(cursor.moveToFirst()) {
                conversation = new Conversation();
                readConversation(conversation, cursor);
            }

            cursor.close();
            return conversation;
        }
    }

    /** get Conversation By OCU ID **/
    public Conversation getConversationByOcuId(String ocu_id, int current_user_id) {
        // Not synchronized. The OCU id arrives as text here, and if several conversations share it
        // the one with the latest update_at is returned.
        Conversation conversation = null;
        Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE
                        + " where current_user_id = ? and ocu_id = ? ORDER BY update_at DESC",
                new String[] {String.valueOf(current_user_id), String.valueOf(ocu_id)});

        if(cursor.moveToFirst()) {
            conversation = new Conversation();
            readConversation(conversation, cursor);
        }
        cursor.close();
        return conversation;
    }

    /**
     * 基于 conversation id 和 current_user_id查找对话
     * @param conversation_id the id of the conversation
     * @param current_user_id current user id
     * @return the conversation search out
     */
    public Conversation getConversationById(int conversation_id, int current_user_id) {
        // Returns the first row by update_at DESC for this pair of ids, or null when none exists.
        synchronized(instance) {
            Conversation conversation = null;
            Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE
                            + " where current_user_id = ? and conversation_id = ? ORDER BY update_at DESC",
                    new String[] {String.valueOf(current_user_id), String.valueOf(conversation_id)});
            if(cursor.moveToFirst()) {
                conversation = new Conversation();
                readConversation(conversation, cursor);
            }
            cursor.close();
            return conversation;
        }
    }

    /**
     * Not synchronized; selects whole rows only to test whether any exists.
     */
    public boolean hasConversation(int conversation_id, int current_user_id) {
        boolean hasConversation = false;
        Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE
                        + " where current_user_id = ? and conversation_id = ?",
                new String[] {String.valueOf(current_user_id), String.valueOf(conversation_id)});

        if(cursor.moveToFirst()) {
            hasConversation = true;
        }
        cursor.close();
        return hasConversation;
    }

    /**
     * True only when the conversation row's stored last_msg_id equals message_id, which lets a
     * caller tell whether a message is already the preview.
     */
    public boolean hasLastMessage(int conversation_id, int current_user_id, int message_id) {
        boolean hasConversation = false;
        Cursor cursor = rawQuery("SELECT last_msg_id FROM " + CONVERSATION_TABLE
                        + " where current_user_id = ? and conversation_id = ? and last_msg_id = ?",
                new String[] {String.valueOf(current_user_id), String.valueOf(conversation_id),
                        String.valueOf(message_id)});

        if(cursor.moveToFirst()) {
            hasConversation = true;
        }
        cursor.close();
        return hasConversation;
    }

    /**
     * Same query as getConversationByOcuId but takes the OCU id as an int and runs under the
     * instance lock.
     */
    public Conversation getConversationByOcuAndUser(int ocu_id, int current_user_id) {
        synchronized(instance) {
            Conversation conversation = null;

            Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE
                            + " where current_user_id = ? and ocu_id = ? ORDER BY update_at DESC",
                    new String[] {String.valueOf(current_user_id), String.valueOf(ocu_id)});

            if(cursor.moveToFirst()) {
                conversation = new Conversation();
                readConversation(conversation, cursor);
            }

            cursor.close();
            return conversation;
        }
    }

    /**
     * Returns the user's conversations except state 2, ordered by display_order, then top_at, then
     * update_at, all descending. Rows whose last_msg_att_catalog is empty are left out.
     */
    public List<Conversation> getConversationList(int current_user_id) {
        synchronized(instance) {
            List<Conversation> conversations = new ArrayList<Conversation>();
            String searchConditon = " where current_user_id = ? and state <> ?"
                    + " ORDER BY display_order DESC, top_at DESC, update_at DESC";
            Cursor cursor = rawQuery("SELECT * FROM " + CONVERSATION_TABLE + searchConditon,
                    new String[] {String.valueOf(current_user_id),
                            String.valueOf(2)});
            Logger2.log("debug", "DBStoreHelper [queryConversationList]c:" + cursor);
            // Returns an empty list if the cursor is null.
            if(cursor == null) {
                return conversations;
            }
            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);

                // 当最后一条消息为空,则不显示该对话
                if(!TextUtils.isEmpty(conv.getLast_msg_att_catalog())) {
                    conversations.add(conv);
                }
            }
            cursor.close();
            return conversations;
        }
    }

    /**
     * Finds conversations whose name or interlocutor names contain the keyword, up to maxCount, in
     * the same order as getConversationList. State 2 rows are included, and a % or _ in the
     * keyword acts as a wildcard.
     */
    public List<Conversation> searchConversations(int current_user_id, String keyword,
                                                  int maxCount) {
        synchronized(instance) {
            List<Conversation> conversations = new ArrayList<Conversation>();
            String searchConditon = " where current_user_id = ? and (conversation_name like ? or "
                    + "interlocutor_user_names like ?) ORDER BY display_order DESC, top_at DESC, "
                    + "update_at DESC LIMIT ?";
            // Calls the handle directly, so unlike rawQuery it does not reopen the database after
            // close().
            Cursor cursor = writeDatabase.rawQuery("SELECT * FROM " + CONVERSATION_TABLE + searchConditon,
                    new String[] {String.valueOf(current_user_id), "%" + keyword + "%",
                            "%" + keyword + "%", String.valueOf(maxCount)});

            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);
                conversations.add(conv);
            }
            cursor.close();
            return conversations;
        }
    }

    /**
     * Lists one catalog's conversations for the user, excluding state 2, in the usual
     * display_order, top_at, update_at order. Unlike getConversationList, rows with no last
     * message are kept.
     */
    public List<Conversation> getConversationsByCatalog(int current_user_id, String catalogID) {
        synchronized(instance) {
            List<Conversation> conversations = new ArrayList<Conversation>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(CONVERSATION_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("state");
            sb.append(" <> ?");
            sb.append(" and ");
            sb.append("catalog_id");
            sb.append(" = ?");
            sb.append(" ORDER BY ");
            sb.append("display_order");
            sb.append(" DESC, ");
            sb.append("top_at");
            sb.append(" DESC, ");
            sb.append("update_at");
            sb.append(" DESC");
            Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(current_user_id),
                    String.valueOf(2), catalogID});

            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);
                conversations.add(conv);
            }
            cursor.close();
            return conversations;
        }
    }

    /**
     * Returns every conversation with a positive ocu_id for the user, in no set order and
     * including all states.
     */
    public List<Conversation> getOcuConversations(int current_user_id) {
        synchronized(instance) {
            List<Conversation> conversations = new ArrayList<Conversation>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(CONVERSATION_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("ocu_id");
            sb.append(" > 0 ");
            Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(current_user_id)});
            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);
                conversations.add(conv);
            }
            cursor.close();
            return conversations;
        }
    }

    /**
     * 查询当前用户与指定 ocu 的对话
     * @param current_user_id 当前user id
     * @param ocu_id ocu id
     * @return List<Conversation>
     */
    public List<Conversation> getConversationsByOcu(int current_user_id, int ocu_id) {
        // Returns every row for the user and OCU in no set order, with no state filter.
        synchronized(instance) {
            List<Conversation> conversations = new ArrayList<Conversation>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(CONVERSATION_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("ocu_id");
            sb.append(" = ? ");
            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(current_user_id), String.valueOf(ocu_id)});
            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);
                conversations.add(conv);
            }
            cursor.close();
            return conversations;
        }
    }

    /**
     * Selects group conversations whose multi_user text is exactly "true" and whose state is above
     * 1, that is states 2 and 3 and any higher value.
     */
    public List<Conversation> getMultiUserConversations(int current_user_id) {
        synchronized(instance) {
            List<Conversation> groupConvs = new ArrayList<Conversation>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(CONVERSATION_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("multi_user");
            sb.append(" = 'true' and ");
            sb.append("state");
            sb.append(" > ?");
            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(current_user_id),
                            String.valueOf(1)});
            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);
                groupConvs.add(conv);
            }
            cursor.close();
            return groupConvs;
        }
    }

    /**
     * Returns up to 30 conversations with ocu_id 0, excluding conversation id -9991, in the usual
     * list order and with no state filter. It calls the handle directly, skipping the reopen step
     * in rawQuery.
     */
    public List<Conversation> getRecentConversations(int current_user_id) {
        synchronized(instance) {
            List<Conversation> list = new ArrayList<Conversation>();

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CONVERSATION_TABLE);
            builder.append(" where ");
            builder.append("current_user_id");
            builder.append(" = ? and ");
            builder.append("conversation_id");
            builder.append(" <> -9991 and ");
            builder.append("ocu_id");
            builder.append(" = 0 ");
            builder.append(" ORDER BY ");
            builder.append("display_order");
            builder.append(" DESC, ");
            builder.append("top_at");
            builder.append(" DESC, ");
            builder.append("update_at");
            builder.append(" DESC limit 30");

            Cursor cursor = writeDatabase.rawQuery(builder.toString(),
                    new String[] {String.valueOf(current_user_id)});

            while(cursor.moveToNext()) {
                Conversation conv = new Conversation();
                readConversation(conv, cursor);
                list.add(conv);
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Upserts one owner keyed by current user and public person id. An existing row gets only its
     * name, avatar, signature, OCU id, type and follow flag, so its display_order is kept; a new
     * row starts with display_order "99999" until updateOcuDisplayOrder assigns positions.
     */
    public int insertOcuOwner(ConversationOCUOwner insObj) {
        synchronized(instance) {
            boolean isHasOcu = hasOcuOwner(insObj.getCurrent_user_id(),
                    insObj.getPublic_person_id());
            ContentValues initialValues = new ContentValues();
            long rowId = 0;
            if(isHasOcu) {
                initialValues.put("person_name",
                        insObj.getPerson_name());
                initialValues.put("avatar_url",
                        insObj.getAvatar_urlForDB());
                initialValues.put("signature",
                        insObj.getSignature());
                initialValues.put("ocu_json", insObj.getOcuID());
                initialValues.put("ocu_type", insObj.getOcuType());
                initialValues.put("followed_by_current",
                        String.valueOf(insObj.isFollowed_by_current()));
                rowId = update(
                        OCU_TABLE,
                        initialValues,
                        "current_user_id = ? and public_person_id = ?",
                        new String[] {String.valueOf(insObj.getCurrent_user_id()),
                                String.valueOf(insObj.getPublic_person_id())});
                return (int) rowId;
            } else {
                insObj.setDisplayOrder("99999");
                fillOcuValues(insObj, initialValues);
                return (int) insert(OCU_TABLE, null, initialValues);
            }
        }
    }

    /**
     * Upserts a batch and returns the sum of every update count and every new row id, so the total
     * is not a row count. Failures are printed and skipped.
     */
    public int insertOcuOwners(List<ConversationOCUOwner> insObjs) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < insObjs.size(); i++) {
                ConversationOCUOwner insObj = insObjs.get(i);
                boolean isHasOcu = hasOcuOwner(insObj.getCurrent_user_id(),
                        insObj.getPublic_person_id());
                if(isHasOcu) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("person_name",
                            insObj.getPerson_name());
                    initialValues.put("avatar_url",
                            insObj.getAvatar_urlForDB());
                    initialValues.put("signature",
                            insObj.getSignature());
                    initialValues.put("ocu_json", insObj.getOcuID());
                    initialValues.put("ocu_type", insObj.getOcuType());
                    initialValues.put("followed_by_current",
                            String.valueOf(insObj.isFollowed_by_current()));
                    try {
                        // This update matches public_person_id alone, so rows for the same owner
                        // under every user are rewritten, even though the existence check looked
                        // at this user only.
                        rowId = rowId
                                + update(
                                OCU_TABLE,
                                initialValues,
                                "public_person_id = ?",
                                new String[] {String.valueOf(insObj.getPublic_person_id())});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    ContentValues initialValues = new ContentValues();
                    insObj.setDisplayOrder("99999");
                    fillOcuValues(insObj, initialValues);
                    try {
                        rowId = rowId + insert(OCU_TABLE, null, initialValues);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return (int) rowId;
        }
    }

    /**
     * Stores each id's list position as its display_order for the user. For example ["7","3"]
     * gives owner 7 order 0 and owner 3 order 1. The one map is reused, which is safe because put
     * replaces the key, and the return is only the last update's count.
     */
    public int updateOcuDisplayOrder(List<String> ocuIDs, int current_user_id) {
        synchronized(instance) {

            int count = 0;

            ContentValues contentValues = new ContentValues();
            for(int i = 0; i < ocuIDs.size(); i++) {

                contentValues.put("display_order", i);
                count = update(
                        OCU_TABLE,
                        contentValues,
                        "current_user_id = ? and public_person_id = ?",
                        new String[] {String.valueOf(current_user_id), ocuIDs.get(i)});
            }

            return count;
        }
    }

    /**
     * Same positional ordering for apps by app_id, for example ["x","y"] gives 0 and 1. getApps
     * sorts ascending, so the first id listed shows first, and only the last update's count is
     * returned.
     */
    public int updateAppOrder(List<String> appIDs, int current_user_id) {
        synchronized(instance) {
            int count = 0;
            ContentValues contentValues = new ContentValues();
            for(int i = 0; i < appIDs.size(); i++) {
                contentValues.put("app_order", i);
                count = update(
                        APPSTORE_APP_TABLE,
                        contentValues,
                        "current_user_id = ? and app_id = ?",
                        new String[] {String.valueOf(current_user_id), appIDs.get(i)});
            }

            return count;
        }
    }

    /**
     * Deletes each owner by user and public person id; the return value is the count from the last
     * delete only.
     */
    public int deleteOcuOwners(List<ConversationOCUOwner> insObjs) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < insObjs.size(); i++) {
                ConversationOCUOwner insObj = insObjs.get(i);
                rowId = delete(OCU_TABLE,
                        "current_user_id = ? and public_person_id = ?",
                        new String[] {String.valueOf(insObj.getCurrent_user_id()),
                                String.valueOf(insObj.getPublic_person_id())});
            }
            return (int) rowId;
        }
    }

    /**
     * Not synchronized; matches the OCU id against the ocu_json column, where fillOcuValues stores
     * getOcuID.
     */
    public ConversationOCUOwner getOcuOwnerByOcuId(int ocu_id, int current_user_id) {
        ConversationOCUOwner ocuOwner = null;
        Cursor cursor = rawQuery(
                "SELECT * FROM " + OCU_TABLE + " where current_user_id = ? and ocu_json = ?",
                new String[] {String.valueOf(current_user_id), String.valueOf(ocu_id)});
        if(cursor.moveToFirst()) {
            ocuOwner = new ConversationOCUOwner();
            readOcuOwner(ocuOwner, cursor);
        }
        cursor.close();
        return ocuOwner;
    }

    /**
     * Returns the owner for that user and public person id, or null.
     */
    public ConversationOCUOwner getOcuOwnerByPersonId(int public_user_id, int current_user_id) {
        synchronized(instance) {
            ConversationOCUOwner ocuOwner = null;
            Cursor cursor = rawQuery("SELECT * FROM " + OCU_TABLE
                            + " where current_user_id = ? and public_person_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(public_user_id)});
            if(cursor.moveToFirst()) {
                ocuOwner = new ConversationOCUOwner();
                readOcuOwner(ocuOwner, cursor);
            }
            cursor.close();
            return ocuOwner;
        }
    }

    /**
     * Lists the user's owners by display_order ascending, so owners inserted with "99999" follow
     * the ones that have been reordered.
     */
    public List<ConversationOCUOwner> getOcuOwners(int current_user_id) {
        synchronized(instance) {
            List<ConversationOCUOwner> owners = new ArrayList<ConversationOCUOwner>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(OCU_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? ");
            sb.append(" ORDER BY ");
            sb.append("display_order");
            sb.append(" ASC");

            Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(current_user_id)});
            while(cursor.moveToNext()) {
                ConversationOCUOwner owner = new ConversationOCUOwner();
                readOcuOwner(owner, cursor);
                owners.add(owner);
            }
            cursor.close();
            return owners;
        }
    }

    /**
     * Like getOcuOwners but with no ORDER BY clause.
     */
    public List<ConversationOCUOwner> getAllOcuOwners(int current_user_id) {
        synchronized(instance) {
            List<ConversationOCUOwner> owners = new ArrayList<ConversationOCUOwner>();

            Cursor cursor = rawQuery("SELECT * FROM " + OCU_TABLE + " where current_user_id = ?",
                    new String[] {String.valueOf(current_user_id)});
            while(cursor.moveToNext()) {
                ConversationOCUOwner owner = new ConversationOCUOwner();
                readOcuOwner(owner, cursor);
                owners.add(owner);
            }

            cursor.close();
            return owners;
        }
    }

    /**
     * Removes one owner row; conversations that reference the OCU are untouched.
     */
    public int deleteOcuOwner(int current_user_id, int public_user_id) {
        synchronized(instance) {
            long rowId = delete(OCU_TABLE, "current_user_id = ? and public_person_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(public_user_id)});
            return (int) rowId;
        }
    }

    /**
     * Not synchronized; counts matching rows instead of reading them, and returns true when the
     * count is above zero.
     */
    public boolean hasOcuOwner(int current_user_id, int public_user_id) {
        boolean hasOwner = false;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(0) FROM ");
        sb.append(OCU_TABLE);
        sb.append(" where ");
        sb.append("current_user_id");
        sb.append(" = ? and ");
        sb.append("public_person_id");
        sb.append(" = ?");
        Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(current_user_id),
                String.valueOf(public_user_id)});
        if(cursor.moveToFirst()) {
            hasOwner = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasOwner;
    }

    /**
     * Inserts each message and returns the last insert's row id, or -1 if that insert threw. When
     * need_check_current_user is set, each message stored successfully advances the user's saved
     * last message id in PreferenceEngine if its id is larger. The map is not cleared between
     * messages because fillMessageValues overwrites every key.
     */
    public int insertMessages(List<ConversationMessage> insObjs, int current_user_id, boolean need_check_current_user) {
        synchronized(instance) {
            long rowId = -1;
            ContentValues initialValues = new ContentValues();
            for(int i = 0; i < insObjs.size(); i++) {
                ConversationMessage con = insObjs.get(i);
                fillMessageValues(con, initialValues);
                try{
                    rowId = insert(MESSAGE_TABLE, null, initialValues);
                    Logger2.logFormat("mxpush", "[DB] inserted msg list id{}", con.getMessage_id());
                    Logger2.logFormat("mxmessage", "[fromlastseen]  insert success msg id {} ",
                            con.getMessage_id());
                }catch(Exception e){
                    rowId = -1;
                    Logger2.logFormat("mxpush", "[DB] inserted msg list fail id is {}", con.getMessage_id());
                    Logger2.logFormat("mxmessage", "[fromlastseen]  insert exception is {}", e);
                    e.printStackTrace();
                }

                // Skipped when the insert threw, so a failed message never moves the saved id
                // forward. Example: saved 100, messages 98 and 105 leave 105.
                if(need_check_current_user && rowId != -1) {
                    int current_id = PreferenceEngine.getInstance(mContext).getConversationLastMessageId(current_user_id);
                    int message_id = con.getMessage_id();
                    if(message_id > current_id) {
                        PreferenceEngine.getInstance(mContext).setConversationLastMessageId(message_id, current_user_id);
                    }
                }
            }
            return (int) rowId;
        }
    }

    /**
     * Deletes by message_id and user across all conversations and returns the total count of rows
     * removed.
     */
    public int deleteMessages(List<ConversationMessage> messages, int current_user_id) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < messages.size(); i++) {
                rowId += delete(MESSAGE_TABLE, "message_id = ? and current_user_id = ?", new String[] {
                        String.valueOf(messages.get(i).getMessage_id()),
                        String.valueOf(current_user_id)});
            }
            return (int) rowId;
        }
    }

    /**
     * Single-message form of insertMessages: returns the row id, or -1 when the insert threw, and
     * advances the saved last message id only for a successful insert with a larger id.
     */
    public int insertMessage(ConversationMessage con, int current_user_id, boolean need_check_current_user) {
        synchronized(instance) {
            long rowId = -1;
            ContentValues initialValues = new ContentValues();
            fillMessageValues(con, initialValues);
            try{
                rowId = insert(MESSAGE_TABLE, null, initialValues);
                Logger2.logFormat("mxpush", "[DB] insert msg id {}", con.getMessage_id());
            Logger2.logFormat("mxmessage", "[push]  insert success msg id {} ", con.getMessage_id());
            }catch(Exception e){
                Logger2.logFormat("mxpush", "[DB] insert msg fail  id is {}", con.getMessage_id());
                Logger2.logFormat("mxmessage", "[push]  insert exception is {}", e);
                e.printStackTrace();
            }

            // remember the newest stored message id for this user
            if(need_check_current_user && rowId != -1) {
                int current_id = PreferenceEngine.getInstance(mContext)
                        .getConversationLastMessageId(current_user_id);
                int message_id = con.getMessage_id();
                if(message_id > current_id && rowId != -1) {
                    PreferenceEngine.getInstance(mContext).setConversationLastMessageId(message_id, current_user_id);
                }
            }

            return (int) rowId;
        }
    }

    /**
     * Inserts without logging or touching the saved last message id; any exception leaves the
     * result at -1.
     */
    public int insertMessageRaw(ConversationMessage con) {
        synchronized(instance) {
            long rowId = -1;
            ContentValues initialValues = new ContentValues();
            fillMessageValues(con, initialValues);
            try {
                rowId = insert(MESSAGE_TABLE, null, initialValues);
            } catch (Exception e) {
            }
            return (int) rowId;
        }
    }

    /**
     * The inner query takes the newest maxCount messages by created_at; the outer query puts them
     * back in ascending time with id as the tie-breaker. For example, 50 stored messages with
     * maxCount 20 return the newest 20, oldest first.
     */
    public List<ConversationMessage> getLatestMessages(int conversation_id, int current_user_id,
                                                       int maxCount) {
        synchronized(instance) {
            List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ?");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC");
            sb.append(" limit ?");
            sb.append(") ORDER BY ");
            sb.append("created_at");
            sb.append(" ASC ,");
            sb.append("id");
            sb.append(" ASC");
            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id),
                            String.valueOf(maxCount)});
            while(cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                readMessage(message, cursor);
                messages.add(message);
            }
            cursor.close();
            return messages;
        }
    }

    /**
     * Returns all of the conversation's messages of one type for the user, oldest first.
     */
    public List<ConversationMessage> getMessagesByType(int conversation_id, int current_user_id,
                                                       String messageType) {
        synchronized(instance) {
            List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("message_type");
            sb.append(" = ?");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" ASC");
            Cursor cursor = rawQuery(sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id),messageType});
            while(cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                readMessage(message, cursor);
                messages.add(message);
            }
            cursor.close();
            return messages;
        }
    }

    /**
     * Same filter and order as getMessagesByType but reads only message_id from each row.
     */
    public List<Integer> getMessageIdsByType(int conversation_id, int current_user_id, String messageType) {
        synchronized(instance) {
            List<Integer> messageIds = new ArrayList<Integer>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("message_type");
            sb.append(" = ?");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" ASC");
            Cursor cursor = rawQuery(sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id),messageType});
            while(cursor.moveToNext()) {
                messageIds.add(cursor.getInt(cursor.getColumnIndex("message_id")));
            }
            cursor.close();
            return messageIds;
        }
    }

    /**
     * 获取信息
     * @param conversation_id 当前的对话id
     * @param current_user_id 当前信息拥有者
     * @param offset 跳过的消息数
     * @param page_size 每页须显示数目
     * @return
     */
    public List<ConversationMessage> getMessagesPage(int conversation_id, int current_user_id, int offset, int page_size) {
        // Pages backwards from the newest message: the inner query skips offset messages in
        // descending time and id order and takes page_size, and the outer query flips them to
        // ascending. For example offset 20 and page_size 20 return the 21st to 40th newest, oldest
        // first.
        synchronized(instance) {
            List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ? ");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC , ");
            sb.append("id");
            sb.append(" DESC ");
            sb.append(" limit ? offset ?) ");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" ASC , ");
            sb.append("id");
            sb.append(" ASC ");
            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id),
                            String.valueOf(page_size), String.valueOf(offset)});

            while(cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                readMessage(message, cursor);
                messages.add(message);
            }
            cursor.close();
            return messages;
        }
    }

    /**
     * Filters on the local row id, not message_id, returning rows at or after min_id in ascending
     * time order.
     */
    public List<ConversationMessage> getMessagesFromId(int conversation_id, int current_user_id,
                                                       int min_id) {
        synchronized(instance) {
            List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("id");
            sb.append(" >= ? ");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" ASC , ");
            sb.append("id");
            sb.append(" ASC ");
            Cursor cursor = rawQuery(sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id),
                            String.valueOf(min_id)});
            while(cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                readMessage(message, cursor);
                messages.add(message);
            }
            cursor.close();
            return messages;
        }
    }

    /**
     * Returns the message with the latest created_at for the conversation and user, or null when
     * there are none.
     */
    public ConversationMessage getLatestMessage(int conversation_id, int current_user_id) {
        synchronized(instance) {
            ConversationMessage message = null;
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ?");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC");
            sb.append(" limit 1");

            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id)});
            if(cursor.moveToFirst()) {
                message = new ConversationMessage();
                readMessage(message, cursor);
            }
            cursor.close();
            return message;
        }
    }

    /**
     * get File Messages 查询当前用户在当前对话中的所有文件相关消息。
     *
     * @param current_user_id
     * @return List<ConversationMessage>
     */
    public List<ConversationMessage> getFileMessages(int current_user_id, int conversation_id) {
        // Not synchronized; the ten arguments fill the user, conversation and eight type
        // placeholders in order, so adding a type needs both a new placeholder and a new argument.
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(MESSAGE_TABLE);
        sb.append(" where (");
        sb.append("current_user_id");
        sb.append(" = ?");
        sb.append(" and ");
        sb.append("conversation_id");
        sb.append(" = ?");
        sb.append(" and (");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ?or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ?or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ? )) ORDER BY ");
        sb.append("message_id");
        sb.append(" DESC");
        Cursor cursor = rawQuery(
                sb.toString(),
                new String[] {String.valueOf(current_user_id), String.valueOf(conversation_id),
                        "file", "image","video",
                        "txt", "doc", "xls", "ppt", "unknown"
                });
        while(cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            readMessage(message, cursor);
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    /**
     * search File Messages 查询当前用户在当前对话中含有关键字的文件相关消息。
     * 文件消息,但是不包括 图片和视频。
     * @param current_user_id
     * @param conversation_id
     * @param query_str
     * @return List<ConversationMessage>
     */
    public List<ConversationMessage> searchFileMessages(int current_user_id, int conversation_id, String query_str) {
        // Not synchronized; nine arguments fill user, conversation, six types and the name
        // pattern, and % or _ in query_str act as wildcards.
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(MESSAGE_TABLE);
        sb.append(" where (");
        sb.append("current_user_id");
        sb.append(" = ?");
        sb.append(" and ");
        sb.append("conversation_id");
        sb.append(" = ?");
        sb.append(" and (");
        sb.append("message_type");
        sb.append(" = ?");
        sb.append("or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ?or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ? or ");
        sb.append("message_type");
        sb.append(" = ?) and ");
        sb.append("name");
        sb.append(" like ?) ORDER BY ");
        sb.append("message_id");
        sb.append(" DESC");
        Cursor cursor = rawQuery(
                sb.toString(),
                new String[] {String.valueOf(current_user_id), String.valueOf(conversation_id),
                        "file", "txt", "doc",
                        "xls", "ppt", "unknown",
                        "%" + query_str + "%"
                });
        while(cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            readMessage(message, cursor);
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    /**
     * Looks up one message by its message_id given as text, for that user, keeping only the newest
     * row if several match.
     */
    public ConversationMessage getMessageByMessageId(String message_id, int current_user_id) {
        synchronized(instance) {
            ConversationMessage message = null;
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("message_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ?");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC");
            sb.append(" limit 1");

            Cursor cursor = rawQuery(sb.toString(),
                    new String[] {message_id, String.valueOf(current_user_id)});
            if(cursor.moveToFirst()) {
                message = new ConversationMessage();
                readMessage(message, cursor);
            }
            cursor.close();
            return message;
        }
    }

    /**
     * 通过消息查询对话id
     * @param message_id
     * @return
     */
    public int getConversationIdByMessageId(String message_id) {
        // Matches message_id alone, with no user filter, and returns the first conversation_id
        // found, or -1.
        synchronized(instance) {
            int id = -1;
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            sb.append("conversation_id");
            sb.append(" FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("message_id");
            sb.append(" = ?");
            sb.append(" LIMIT 1");

            Cursor cursor = rawQuery(sb.toString(), new String[] {message_id});
            if(cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
            return id;
        }
    }

    /**
     * 查询含有关键字的文本消息，排除 revoked_message 类型
     * @param current_user_id
     * @param query_key
     * @return
     */
    public List<ConversationMessage> searchTextMessages(int current_user_id, String query_key, int maxCount) {
        // Matches text_message rows whose body contains the key, newest first, up to maxCount; a %
        // or _ in the key acts as a wildcard.
        synchronized(instance) {
            List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("message_type");
            sb.append(" = ? and ");
            sb.append("body_text");
            sb.append(" like ? and ");
            sb.append("message_type");
            sb.append(" <> ? ");
            sb.append(" ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC LIMIT ?");

            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(current_user_id), "text_message", "%" + query_key
                            + "%", "revoked_message", String.valueOf(maxCount)
                    });
            while(cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                readMessage(message, cursor);
                messages.add(message);
            }
            cursor.close();
            return messages;
        }
    }

    /**
     * The inner query keeps other senders' messages with message_id at or above min_id, newest
     * first; the outer query keeps senders in the list. Example: "5,9" becomes "in (?,?)" with
     * arguments conversation, user, user, min_id, "5", "9", where the user id appears twice to
     * fill the two user placeholders.
     */
    public List<ConversationMessage> getMessagesFromSenders(int conversation_id,
                                                            int current_user_id, int min_id, String sender_ids) {
        synchronized(instance) {
            List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM (");
            sb.append("SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("sender_id");
            sb.append(" <> ?  and ");
            sb.append("message_id");
            sb.append(" >= ? ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC , ");
            sb.append("id");
            sb.append(" DESC");
            sb.append(") where ");
            sb.append("sender_id");
            sb.append(" in (");
            List<String> senderIds = splitIdList(sender_ids);
            appendPlaceholders(sb, senderIds.size());
            sb.append(") ");

            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(conversation_id));
            args.add(String.valueOf(current_user_id));
            args.add(String.valueOf(current_user_id));
            args.add(String.valueOf(min_id));
            args.addAll(senderIds);
            Cursor cursor = rawQuery(sb.toString(), args.toArray(new String[0]));
            while(cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                readMessage(message, cursor);
                messages.add(message);
            }
            cursor.close();
            return messages;
        }
    }

    /**
     * Not synchronized; counts instead of reading rows, using the same filters and argument order
     * as getMessagesFromSenders.
     */
    public boolean hasMessagesFromSenders(int conversation_id, int current_user_id, int min_id,
                                          String sender_ids) {
        boolean hasMessage = false;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(0) FROM (");
        sb.append("SELECT ");
        sb.append("sender_id");
        sb.append(", ");
        sb.append("message_id");
        sb.append(" FROM ");
        sb.append(MESSAGE_TABLE);
        sb.append(" where ");
        sb.append("conversation_id");
        sb.append(" = ? and ");
        sb.append("current_user_id");
        sb.append(" = ? and ");
        sb.append("sender_id");
        sb.append(" <> ? and ");
        sb.append("message_id");
        sb.append(" >= ? ORDER BY ");
        sb.append("created_at");
        sb.append(" DESC");
        sb.append(") where ");
        sb.append("sender_id");
        sb.append(" in (");
        List<String> senderIds = splitIdList(sender_ids);
        appendPlaceholders(sb, senderIds.size());
        sb.append(")");
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(conversation_id));
        args.add(String.valueOf(current_user_id));
        args.add(String.valueOf(current_user_id));
        args.add(String.valueOf(min_id));
        args.addAll(senderIds);
        Cursor cursor = rawQuery(sb.toString(), args.toArray(new String[0]));

        if(cursor.moveToFirst()) {
            hasMessage = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasMessage;
    }

    /**
     * Among the newest maxCount messages sent by others, excluding system_message, returns the
     * oldest one. For example maxCount 10 yields the tenth most recent such message, or the oldest
     * if fewer exist.
     */
    public ConversationMessage getFirstMessageBefore(int conversation_id, int current_user_id,
                                                     int maxCount) {
        synchronized(instance) {
            ConversationMessage message = null;
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append("(SELECT * FROM ");
            sb.append(MESSAGE_TABLE);
            sb.append(" where ");
            sb.append("conversation_id");
            sb.append(" = ? and ");
            sb.append("current_user_id");
            sb.append(" = ? and ");
            sb.append("sender_id");
            sb.append(" <> ? and ");
            sb.append("message_type");
            sb.append(" != ?");
            sb.append("ORDER BY ");
            sb.append("created_at");
            sb.append(" DESC limit ?) ORDER BY ");
            sb.append("created_at");
            sb.append(" ASC limit 1");
            Cursor cursor = rawQuery(
                    sb.toString(),
                    new String[] {String.valueOf(conversation_id), String.valueOf(current_user_id),
                            String.valueOf(current_user_id), "system_message",
                            String.valueOf(maxCount)});
            if(cursor.moveToFirst()) {
                message = new ConversationMessage();
                readMessage(message, cursor);
            }
            cursor.close();
            return message;
        }
    }

    /**
     * Replaces each contact by deleting any existing row for the user and person before inserting.
     * The return adds delete counts and new row ids together, so it is not a row count.
     */
    public int insertPersonalContacts(List<ContactPeople> contacts, int current_user_id) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < contacts.size(); i++) {
                ContentValues initialValues = new ContentValues();
                ContactPeople contact = contacts.get(i);
                rowId = rowId
                        + delete(PERSONAL_CONTACT_TABLE,
                        "current_user_id = ? and person_id = ?",
                        new String[] {String.valueOf(current_user_id),
                                String.valueOf(contact.getPerson_id())});
                fillPersonalContactValues(contact, initialValues, current_user_id);
                rowId = rowId + insert(PERSONAL_CONTACT_TABLE, null, initialValues);
            }
            return (int) rowId;
        }
    }

    /**
     * Deletes each listed person for the user and returns the total rows removed.
     */
    public int deletePersonalContacts(List<ContactPeople> insObjs, int current_user_id) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < insObjs.size(); i++) {
                ContactPeople insObj = insObjs.get(i);

                rowId = rowId
                        + delete(PERSONAL_CONTACT_TABLE,
                        "current_user_id = ? and person_id = ?",
                        new String[] {String.valueOf(current_user_id),
                                String.valueOf(insObj.getPerson_id())});
            }
            return (int) rowId;
        }
    }

    /**
     * Matches person_id against the extension's getId and has no user filter, so the person's row
     * is updated under every user. It also writes permission, which updatePersonalContact leaves
     * alone.
     */
    public int updatePersonalContactFromExtension(WBPersonExtension contact) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            values.put("person_name",
                    contact.getName());
            values.put("mobile_number",
                    contact.getCellvoice1());
            values.put("preferred_mobile",
                    contact.getPreferred_mobile());
            values.put("pinyin",
                    contact.getPinyin());
            values.put("short_pinyin",
                    contact.getShort_pinyin());
            values.put("avatar_url",
                    contact.getAvatar_urlForDB());
            values.put("department_name",
                    contact.getDepartment());
            values.put("email",
                    contact.getEmail());
            values.put("work_number",
                    contact.getWorkvoice());
            values.put("call_phones",
                    contact.getCall_phones());
            values.put("email_exts",
                    contact.getEmail_exts());
            values.put("permission",
                    contact.getPermission());
            int count = update(PERSONAL_CONTACT_TABLE, values,
                    "person_id = ?",
                    new String[] {String.valueOf(contact.getId())});
            return count;
        }
    }

    /**
     * Rewrites the editable fields by person_id for every user; permission, email_exts and
     * role_code are left unchanged.
     */
    public int updatePersonalContact(ContactPeople contact) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            values.put("person_name",
                    contact.getPerson_name());
            values.put("mobile_number",
                    contact.getMobile_number());
            values.put("preferred_mobile",
                    contact.getPreferred_mobile());
            values.put("pinyin",
                    contact.getPinyin());
            values.put("short_pinyin",
                    contact.getShort_pinyin());
            values.put("avatar_url",
                    contact.getAvatar_urlForDB());
            values.put("department_name",
                    contact.getDept_name());
            values.put("email",
                    contact.getEmail());
            values.put("work_number",
                    contact.getWork_number());
            values.put("call_phones",
                    contact.getCall_phones());
            values.put("login_name",
                    contact.getLogin_name());
            int count = update(PERSONAL_CONTACT_TABLE, values,
                    "person_id = ?",
                    new String[] {String.valueOf(contact.getPerson_id())});
            return count;
        }
    }

    /**
     * Removes one personal contact row for the user.
     */
    public int deletePersonalContact(int current_user_id, int person_id) {
        synchronized(instance) {
            long rowId = delete(PERSONAL_CONTACT_TABLE,
                    "current_user_id = ? and person_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(person_id)});
            return (int) rowId;
        }
    }

    /**
     * The loop keeps the last matching row, so if duplicates exist the latest-read row wins;
     * returns null when nothing matches.
     */
    public ContactPeople getPersonalContact(int current_user_id, int person_id) {
        synchronized(instance) {

            Cursor cursor = rawQuery("SELECT * FROM " + PERSONAL_CONTACT_TABLE
                            + " where current_user_id = ? and person_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(person_id)});
            ContactPeople result = null;
            while(cursor.moveToNext()) {
                result = new ContactPeople(IContact.ContactType.PEOPLE);
                readPersonalContact(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Only contacts with role_code 1 are returned.
     */
    public List<ContactPeople> getPersonalContacts(int current_user_id) {
        synchronized(instance) {
            List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();

            Cursor cursor = rawQuery("SELECT * FROM " + PERSONAL_CONTACT_TABLE
                            + " where role_code = 1 and current_user_id = ?",
                    new String[] {String.valueOf(current_user_id)});
            while(cursor.moveToNext()) {
                ContactPeople result = new ContactPeople(IContact.ContactType.PEOPLE);
                readPersonalContact(result, cursor);
                contactPeoples.add(result);
            }
            cursor.close();
            return contactPeoples;
        }
    }

    /**
     * Not synchronized; counts rows for the user and person.
     */
    public boolean hasPersonalContact(int current_user_id, int person_id) {
        boolean hasContact = false;

        Cursor cursor = rawQuery("SELECT count(0) FROM " + PERSONAL_CONTACT_TABLE
                        + " where current_user_id = ? and person_id = ?",
                new String[] {String.valueOf(current_user_id), String.valueOf(person_id)});
        if(cursor.moveToFirst()) {
            hasContact = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasContact;
    }

    /**
     * Replaces VIP contacts by delete then insert, reusing one map because fillVipContactValues
     * overwrites every key. The return sums delete counts and row ids.
     */
    public int insertVipContacts(List<ContactPeople> contacts, int current_user_id) {
        synchronized(instance) {
            long rowId = 0;
            ContentValues initialValues = new ContentValues();
            for(int i = 0; i < contacts.size(); i++) {
                ContactPeople contact = contacts.get(i);
                rowId = rowId
                        + delete(VIP_CONTACT_TABLE,
                        "current_user_id = ? and person_id = ?",
                        new String[] {String.valueOf(current_user_id),
                                String.valueOf(contact.getPerson_id())});
                fillVipContactValues(contact, initialValues, current_user_id);
                rowId = rowId + insert(VIP_CONTACT_TABLE, null, initialValues);
            }
            return (int) rowId;
        }
    }

    /**
     * Deletes each listed person from the VIP table for the user and returns the total removed.
     */
    public int deleteVipContacts(List<ContactPeople> insObjs, int current_user_id) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < insObjs.size(); i++) {
                ContactPeople insObj = insObjs.get(i);

                rowId = rowId
                        + delete(VIP_CONTACT_TABLE,
                        "current_user_id = ? and person_id = ?",
                        new String[] {String.valueOf(current_user_id),
                                String.valueOf(insObj.getPerson_id())});
            }
            return (int) rowId;
        }
    }

    /**
     * Removes one VIP row for the user.
     */
    public int deleteVipContact(int current_user_id, int person_id) {
        synchronized(instance) {
            long rowId = delete(VIP_CONTACT_TABLE,
                    "current_user_id = ? and person_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(person_id)});
            return (int) rowId;
        }
    }

    /**
     * Matches by person_id from getId across all users; unlike the personal version it does not
     * write permission.
     */
    public int updateVipContactFromExtension(WBPersonExtension contact) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            values.put("person_name",
                    contact.getName());
            values.put("mobile_number",
                    contact.getCellvoice1());
            values.put("preferred_mobile",
                    contact.getPreferred_mobile());
            values.put("pinyin",
                    contact.getPinyin());
            values.put("short_pinyin",
                    contact.getShort_pinyin());
            values.put("avatar_url",
                    contact.getAvatar_urlForDB());
            values.put("department_name",
                    contact.getDepartment());
            values.put("email",
                    contact.getEmail());
            values.put("work_number",
                    contact.getWorkvoice());
            values.put("call_phones",
                    contact.getCall_phones());
            values.put("email_exts",
                    contact.getEmail_exts());
            int count = update(VIP_CONTACT_TABLE, values,
                    "person_id = ?",
                    new String[] {String.valueOf(contact.getId())});
            return count;
        }
    }

    /**
     * Rewrites editable VIP fields by person_id for every user; email_exts and role_code are
     * unchanged.
     */
    public int updateVipContact(ContactPeople contact) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            values.put("person_name",
                    contact.getPerson_name());
            values.put("mobile_number",
                    contact.getMobile_number());
            values.put("preferred_mobile",
                    contact.getPreferred_mobile());
            values.put("pinyin",
                    contact.getPinyin());
            values.put("short_pinyin",
                    contact.getShort_pinyin());
            values.put("avatar_url",
                    contact.getAvatar_urlForDB());
            values.put("department_name",
                    contact.getDept_name());
            values.put("email",
                    contact.getEmail());
            values.put("work_number",
                    contact.getWork_number());
            values.put("call_phones",
                    contact.getCall_phones());
            values.put("login_name",
                    contact.getLogin_name());
            int count = update(VIP_CONTACT_TABLE, values,
                    "person_id = ?",
                    new String[] {String.valueOf(contact.getPerson_id())});
            return count;
        }
    }

    /**
     * Keeps the last matching row if several exist, or returns null.
     */
    public ContactPeople getVipContact(int current_user_id, int person_id) {
        synchronized(instance) {

            Cursor cursor = rawQuery("SELECT * FROM " + VIP_CONTACT_TABLE
                            + " where current_user_id = ? and person_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(person_id)});
            ContactPeople result = null;
            while(cursor.moveToNext()) {
                result = new ContactPeople(IContact.ContactType.PEOPLE);
                readVipContact(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Returns only role_code 1 VIP contacts for the user.
     */
    public List<ContactPeople> getVipContacts(int current_user_id) {
        synchronized(instance) {
            List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();

            Cursor cursor = rawQuery("SELECT * FROM " + VIP_CONTACT_TABLE
                            + " where role_code = 1 and current_user_id = ?",
                    new String[] {String.valueOf(current_user_id)});
            while(cursor.moveToNext()) {
                ContactPeople result = new ContactPeople(IContact.ContactType.PEOPLE);
                readVipContact(result, cursor);
                contactPeoples.add(result);
            }
            cursor.close();
            return contactPeoples;
        }
    }

    /**
     * Not synchronized; counts VIP rows for the user and person.
     */
    public boolean hasVipContact(int current_user_id, int person_id) {
        boolean hasContact = false;

        Cursor cursor = rawQuery("SELECT count(0) FROM " + VIP_CONTACT_TABLE
                        + " where current_user_id = ? and person_id = ?",
                new String[] {String.valueOf(current_user_id), String.valueOf(person_id)});
        if(cursor.moveToFirst()) {
            hasContact = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasContact;
    }

    /**
     * Matches the keyword as a substring of short pinyin, pinyin, name or either mobile field,
     * restricted to role_code 1, and calls the handle directly.
     */
    public List<ContactPeople> searchVipContacts(int current_user_id, String keyword) {
        synchronized(instance) {
            List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();

            String searchConditon = " where role_code = 1 and current_user_id = ? and "
                    + "( short_pinyin like ? or pinyin like ? or person_name like ? or "
                    + "mobile_number like ? or preferred_mobile like ? )";
            Cursor cursor = writeDatabase.rawQuery("SELECT * FROM " + VIP_CONTACT_TABLE
                    + searchConditon, new String[] {String.valueOf(current_user_id),
                    "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%",
                    "%" + keyword + "%", "%" + keyword + "%"});

            while(cursor.moveToNext()) {
                ContactPeople result = new ContactPeople(IContact.ContactType.PEOPLE);
                readVipContact(result, cursor);
                contactPeoples.add(result);
            }
            cursor.close();
            return contactPeoples;
        }
    }

    /**
     * Returns the person ids of role_code 1 VIP contacts as strings.
     */
    public List<String> getVipPersonIds(int current_user_id) {
        synchronized(instance) {
            List<String> contactPeoples = new ArrayList<String>();
            Cursor cursor = rawQuery("SELECT person_id FROM " + VIP_CONTACT_TABLE
                            + " where role_code = 1 and current_user_id = ?",
                    new String[] {String.valueOf(current_user_id)});
            while(cursor.moveToNext()) {
                contactPeoples.add(String.valueOf(cursor.getInt(0)));
            }
            cursor.close();
            return contactPeoples;
        }
    }

    /**
     * Same substring search as searchVipContacts, run over the personal contact table.
     */
    public List<ContactPeople> searchPersonalContacts(int current_user_id, String keyword) {
        synchronized(instance) {
            List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();

            String searchConditon = " where role_code = 1 and current_user_id = ? and "
                    + "( short_pinyin like ? or pinyin like ? or person_name like ? or "
                    + "mobile_number like ? or preferred_mobile like ? )";
            Cursor cursor = writeDatabase.rawQuery("SELECT * FROM "
                    + PERSONAL_CONTACT_TABLE + searchConditon, new String[] {
                    String.valueOf(current_user_id), "%" + keyword + "%",
                    "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%",
                    "%" + keyword + "%"});

            while(cursor.moveToNext()) {
                ContactPeople result = new ContactPeople(IContact.ContactType.PEOPLE);
                readPersonalContact(result, cursor);
                contactPeoples.add(result);
            }
            cursor.close();
            return contactPeoples;
        }
    }

    /**
     * Rewrites every message column on the row whose local id matches msg.getId(); an exception
     * returns -1.
     */
    public int updateMessage(ConversationMessage msg) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            fillMessageValues(msg, values);
            long rowId = 0;
            try {
                rowId = update(MESSAGE_TABLE, values, "id = ?",
                        new String[] {String.valueOf(msg.getId())});
            } catch (Exception e) {
                return -1;
            }
            return (int) rowId;
        }
    }

    /**
     * After a conversation receives its real id, rewrites its row found by local id and moves
     * messages from the temporary conversation id to the real one. Exceptions are swallowed, so if
     * the first update throws the messages stay under the temporary id.
     */
    public void updateConversationAndMessages(int temp_conversation_id, Conversation conversation) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            fillConversationValues(conversation, values);
            // draft_text is removed so the locally typed draft is kept across this rewrite.
            values.remove("draft_text");
            try{
                update(CONVERSATION_TABLE,
                        values,
                        "id = ?",
                        new String[] {String.valueOf(conversation.getId())});
                ContentValues message_values = new ContentValues();
                message_values.put("conversation_id",
                        conversation.getConversation_id());

                update(MESSAGE_TABLE,
                        message_values,
                        "conversation_id = ?",
                        new String[] {String.valueOf(temp_conversation_id)});
            }catch(Exception e){

            }

        }
    }

    /**
     * Upserts by address and user: an existing contact gets a new time, name and avatar, and an
     * unknown one is inserted in full. The method always returns 1, whatever the writes did.
     */
    public int saveMailContact(MailContact con) {
        synchronized(instance) {
            boolean hasMailContact = false;
            Cursor cursor = writeDatabase.rawQuery("SELECT count(0) FROM " + MAIL_CONTACT_TABLE
                    + " WHERE address = ? and current_user_id = ?",
                    new String[] {con.getEmail(), String.valueOf(con.getCurrent_user_id())});

            if(cursor.moveToFirst()) {
                hasMailContact = cursor.getInt(0) > 0;
            }
            cursor.close();

            ContentValues values = new ContentValues();
            if(hasMailContact) {
                values.put("update_at", con.getUpdate_at());
                values.put("name", con.getName());
                values.put("user_avatar",
                        con.getUser_avatar());

                update(MAIL_CONTACT_TABLE, values, "address = ? and current_user_id = ?",
                        new String[] {con.getEmail(), String.valueOf(con.getCurrent_user_id())});

            } else {
                fillMailContactValues(con, values);
                insert(MAIL_CONTACT_TABLE, null, values);
            }
            return 1;
        }
    }

    /**
     * Returns at most three contacts, newest update_at first. A null or empty condition lists the
     * latest three; otherwise the condition must appear inside the address.
     */
    public List<MailContact> getMailContacts(int current_user_id, String condition) {
        synchronized(instance) {
            List<MailContact> mailContacts = new ArrayList<MailContact>();
            String searchConditon = null;
            Cursor cursor = null;
            if(condition == null || "".equals(condition)) {
                searchConditon = " where current_user_id = ? ORDER BY update_at DESC limit 3";
                cursor = rawQuery("SELECT * FROM " + MAIL_CONTACT_TABLE + searchConditon,
                        new String[] {String.valueOf(current_user_id)});
            } else {
                searchConditon = " where current_user_id = ? and address like ? ORDER BY update_at DESC limit 3";
                cursor = rawQuery("SELECT * FROM " + MAIL_CONTACT_TABLE + searchConditon,
                        new String[] {String.valueOf(current_user_id), "%" + condition + "%"});
            }

            while(cursor.moveToNext()) {
                MailContact mailContact = new MailContact();
                readMailContact(mailContact, cursor);
                mailContacts.add(mailContact);
            }
            cursor.close();
            return mailContacts;
        }
    }

    /**
     * Sets the address on every row for that user_id under the given current user.
     */
    public int updateMailContactAddress(int user_id, int current_user_id, String address) {
        synchronized(instance) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            int count = update(MAIL_CONTACT_TABLE, values,
                    "user_id = ? and current_user_id = ?",
                    new String[] {String.valueOf(user_id), String.valueOf(current_user_id)});
            return count;
        }
    }

    /**
     * Matches app_id alone, so the version is updated for that app under every user; exceptions
     * are printed and the count stays 0.
     */
    public int updateAppVersion(AppInfo insObj) {
        synchronized(instance) {
            int rowId = 0;
            ContentValues initialValues = new ContentValues();
            initialValues.put("version", insObj.getVersion());
            initialValues.put("version_code",
                    insObj.getVersion_code());
            try {
                rowId = rowId
                        + update(APPSTORE_APP_TABLE, initialValues,
                        "app_id = ?",
                        new String[] {String.valueOf(insObj.getApp_id()) });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowId;
        }
    }

    /**
     * Upserts a batch of apps: known ones are updated without touching app_order, and new ones are
     * inserted through insertAppWithOrder. Categories of default-installed apps gathered from both
     * paths are flagged afterwards. The result adds update counts and new row ids, so it is not a
     * row count.
     */
    public int updateApps(List<AppInfo> insObjs) {
        synchronized(instance) {
            int rowId = 0;
            ContentValues initialValues = null;

            List<String> categoryTmp = new ArrayList<String>();

            for(int i = 0; i < insObjs.size(); i++) {
                AppInfo insObj = insObjs.get(i);
                boolean hasApp = hasApp(insObj.getApp_id(), insObj.getCurrent_user_id());
                if(hasApp) {
                    initialValues = new ContentValues();
                    initialValues.put("oid", insObj.getOid());
                    initialValues.put("android_launcher",
                            insObj.getAndroid_launcher());
                    initialValues.put("type", insObj.getType());
                    initialValues.put("description",
                            insObj.getDescription());
                    initialValues.put("avatar_url",
                            insObj.getAvatar_url());
                    // Non-zero types write the full install, version and category set; type 0
                    // writes the bundled flag and app list.
                    if(insObj.getType() != 0) {
                        initialValues.put("is_default_install", (insObj.isIs_default_install()));
                        initialValues.put("name", insObj.getName());
                        initialValues.put("network_id",insObj.getNetwork_id());
                        initialValues.put("package_name", insObj.getPackage_name());
                        initialValues.put("upgrade_info_url", insObj.getUpgrade_info_url());
                        initialValues.put("url", insObj.getUrl());
                        initialValues.put("version", insObj.getVersion());
                        initialValues.put("version_code", insObj.getVersion_code());
                        initialValues.put("show_in_flipper", insObj.getShow_in_flipper());
                        initialValues.put("flipper_avatar_url", insObj.getFlipper_avatar_url());
                        if (insObj.getCategories() != null) {
                            StringBuilder sb = new StringBuilder();
                            String category;
                            for (int j = 0; j < insObj.getCategories().size(); j++) {
                                category = insObj.getCategories().get(j);
                                if (insObj.isIs_default_install()) {
                                    if (!categoryTmp.contains(category)) {
                                        categoryTmp.add(category);
                                    }
                                }
                                if (j == 0) {
                                    sb.append(category);
                                } else {
                                    sb.append(",");
                                    sb.append(category);
                                }
                            }
                            initialValues.put("categories", sb.toString());
                        } else {
                            // A null category list here blanks the stored categories, while a new
                            // app in fillAppInfoValues leaves the column out.
                            initialValues.put("categories", "");
                        }
                    } else {
                        initialValues.put("bundled_install", (insObj.isBundled_install()));
                        if (insObj.getApps() != null) {
                            StringBuilder sb = new StringBuilder();
                            for (int j = 0; j < insObj.getApps().size(); j++) {
                                if (j == 0) {
                                    sb.append(insObj.getApps().get(j));
                                } else {
                                    sb.append(",");
                                    sb.append(insObj.getApps().get(j));
                                }
                            }
                            initialValues.put("appsID", sb.toString());
                        }
                    }
                    try {
                        rowId = rowId
                                + update(APPSTORE_APP_TABLE, initialValues,
                                "app_id = ? and current_user_id = ?",
                                new String[] {String.valueOf(insObj.getApp_id()),
                                        String.valueOf(insObj.getCurrent_user_id())});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // New apps get their order inverted so that larger incoming orders sort first,
                    // and rowId accumulates the new row id.
                    rowId = insertAppWithOrder(insObj, rowId, categoryTmp);
                }
            }

            // Runs once after the loop, so categories from every app in the batch are flagged
            // together.
            if (!categoryTmp.isEmpty()) {
                markDefaultInstalled(categoryTmp);
            }
            return rowId;
        }
    }

    /**
     * Each collected value is matched against the oid column. The values come from app category
     * lists, not app_id. The update is not filtered by current_user_id.
     */
    private void markDefaultInstalled(List<String> categoryTmp) {
        // A fresh map per value holds the single flag; the update counts are discarded.
        ContentValues values;
        for (String category : categoryTmp) {
            values = new ContentValues();
            values.put("is_default_install", true);
            update(APPSTORE_APP_TABLE, values, "oid=?", new String[]{category});
        }
    }

    /**
     * Not synchronized; puts the app at the end of getApps order by setting app_order to
     * Integer.MAX_VALUE, then flags its categories if it is default-installed.
     */
    public void insertApp(AppInfo insObj) {
        ContentValues values;
        List<String> categoryTmp = new ArrayList<String>();
        values = new ContentValues();
        insObj.setApp_order(Integer.MAX_VALUE);
        fillAppInfoValues(insObj, values, categoryTmp);
        try {
            insert(APPSTORE_APP_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!categoryTmp.isEmpty()) {
            markDefaultInstalled(categoryTmp);
        }
    }
    /**
     * Stores Integer.MAX_VALUE minus the incoming order, so getApps' ascending sort lists larger
     * incoming orders first. Example: order 5 stores 2147483642 and order 9 stores 2147483638,
     * placing 9 ahead. A negative order wraps around, for example -1 gives Integer.MIN_VALUE.
     */
    private int insertAppWithOrder(AppInfo insObj, int rowId, List<String> categoryTmp) {
        ContentValues values = new ContentValues();
        int order = insObj.getApp_order();
        insObj.setApp_order(Integer.MAX_VALUE  -order);
        fillAppInfoValues(insObj, values, categoryTmp);
        try {
            rowId = rowId + (int) insert(APPSTORE_APP_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Not synchronized; counts rows for app_id and user.
     */
    public boolean hasApp(String app_id, int current_user_id) {
        boolean hasApp = false;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(0) FROM ");
        sb.append(APPSTORE_APP_TABLE);
        sb.append(" where ");
        sb.append("app_id");
        sb.append(" = ? and ");
        sb.append("current_user_id");
        sb.append(" = ?");
        Cursor cursor = rawQuery(sb.toString(),
                new String[] {app_id, String.valueOf(current_user_id)});
        if(cursor.moveToFirst()) {
            hasApp = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasApp;
    }

    /**
     * Lists the user's apps by app_order ascending, returning an empty list if the cursor is null.
     */
    public List<AppInfo> getApps(int current_user_id) {
        synchronized(instance) {
            List<AppInfo> appList = new ArrayList<AppInfo>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(APPSTORE_APP_TABLE);
            sb.append(" where ");
            sb.append("current_user_id");
            sb.append(" = ? ");
            sb.append(" ORDER BY ");
            sb.append("app_order");
            sb.append(" ASC");

            Cursor cursor = rawQuery(sb.toString(),
                    new String[] {String.valueOf(current_user_id)});

            if(cursor == null) {
                return appList;
            }
            while(cursor.moveToNext()) {
                AppInfo app = new AppInfo();
                readAppInfo(app, cursor);
                appList.add(app);
            }
            cursor.close();

            return appList;
        }
    }

    /**
     * Keeps the last matching row if duplicates exist, or returns null.
     */
    public AppInfo getAppByAppId(int current_user_id, String app_id) {
        synchronized(instance) {
            AppInfo result = null;
            StringBuilder localSB = new StringBuilder();
            localSB.append("SELECT * FROM ");
            localSB.append(APPSTORE_APP_TABLE);
            localSB.append(" where ");
            localSB.append("current_user_id");
            localSB.append(" = ? and ");
            localSB.append("app_id");
            localSB.append(" = ?");

            Cursor cursor = rawQuery(localSB.toString(),
                    new String[] {String.valueOf(current_user_id), String.valueOf(app_id)});
            while(cursor.moveToNext()) {
                result = new AppInfo();
                readAppInfo(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Removes one app row for the user; returns the count or -1 if unavailable.
     */
    public int deleteApp(String app_id, int current_user_id) {
        synchronized(instance) {
            long rowId = 0;
            rowId = delete(APPSTORE_APP_TABLE, "current_user_id = ? and app_id = ?",
                    new String[] {String.valueOf(current_user_id), String.valueOf(app_id)});
            return (int) rowId;
        }
    }

    /**
     * Deletes each app by its own user and app_id; returns the last delete's count only.
     */
    public int deleteApps(List<AppInfo> insObjs) {
        synchronized(instance) {
            long rowId = 0;
            for(int i = 0; i < insObjs.size(); i++) {
                AppInfo insObj = insObjs.get(i);
                rowId = delete(APPSTORE_APP_TABLE,
                        "current_user_id = ? and app_id = ?",
                        new String[] {String.valueOf(insObj.getCurrent_user_id()),
                                String.valueOf(insObj.getApp_id())});
            }

            return (int) rowId;
        }
    }

    /**
     * Uses the two-argument execSQL, which skips the availability check, so a missing handle
     * surfaces here as an exception that is logged. INSERT OR REPLACE makes repeated calls
     * idempotent for the row it replaces.
     */
    public void writeInitFlag() {
        synchronized(instance) {
            try{
                execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
            } catch(Exception e) {
                Logger2.log("debug", "DBStoreHelper [writeSQLToOpenDB]Exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the app table for all users, returning early when the database is unavailable.
     */
    public void clearApps() {

        if(isDbUnavailable()) {
            return;
        }

        writeDatabase.execSQL("DELETE FROM " + APPSTORE_APP_TABLE);
    }

    /**
     * Reports unavailable when the ciphered database file does not exist, or when it exists but
     * the handle is null or read-only. The write wrappers consult this before each operation.
     */
    private boolean isDbUnavailable() {
        boolean isCipherDBExist = UiHelper.databaseExists("CONVERSATION_CIPHERED.db");
        Logger2.log("debug", "DBStoreHelper [isDBUnReday]isCipherDBExist:" + isCipherDBExist);
        if(isCipherDBExist) {
            if(writeDatabase == null) {
                return true;
            }
            if(writeDatabase.isReadOnly()){
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Reopens the helper, and the handle if it is also null, when close() has cleared them. The
     * availability check here only feeds the logs; the query runs regardless.
     */
    private Cursor rawQuery(String sql, String[] selectionArgs) {
        if(openHelper == null){
            openHelper = new ConversationDatabase(mContext);
            if(writeDatabase == null){
                writeDatabase = openHelper.openDatabase(mContext);
            }
        }
        boolean isDBUnReday = isDbUnavailable();
        Logger2.log("debug", "DBStoreHelper [rawQuery]isDBUnReday:" + isDBUnReday);
        Logger2.log("debug", "DBStoreHelper [rawQuery]mWriteDatabase:" + writeDatabase);
        Logger2.log("debug", "DBStoreHelper [rawQuery]mWriteDatabase.getPath:"
                + writeDatabase.getPath());
        Logger2.log("debug", "DBStoreHelper [rawQuery]mWriteDatabase.isReadOnly():"
                + writeDatabase.isReadOnly());
        return writeDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns -1 without deleting when unavailable; otherwise the number of rows removed.
     */
    private int delete(String table, String whereClause, String[] whereArgs) {
        if(isDbUnavailable()) {
            return -1;
        }
        return writeDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns -1 when unavailable; otherwise the number of rows changed, which is 0 when nothing
     * matched.
     */
    private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if(isDbUnavailable()) {
            return -1;
        }
        return writeDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns -1 when unavailable, the same value the platform insert uses for a failed row, so
     * callers cannot tell the two apart.
     */
    private long insert(String table, String nullColumnHack, ContentValues values) {
        if(isDbUnavailable()) {
            return -1;
        }
        return writeDatabase.insert(table, nullColumnHack, values);
    }

    private void execSQL(String sql) {
        if(isDbUnavailable()) {
            return;
        }
        writeDatabase.execSQL(sql);
    }

    /**
     * Runs with bound arguments and no availability check; used by writeInitFlag.
     */
    private void execSQL(String sql, Object[] objArray) {
        writeDatabase.execSQL(sql, objArray);
    }

    /**
     * Splits a comma list, trims each piece and drops empty ones, so " 7 ,, 8 " gives ["7","8"]
     * and null gives an empty list. Its output size drives appendPlaceholders and its items become
     * the bound arguments.
     */
    private static List<String> splitIdList(String ids) {
        List<String> result = new ArrayList<String>();
        if(ids != null) {
            for(String id : ids.split(",")) {
                String trimmed = id.trim();
                if(trimmed.length() > 0) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    /**
     * Writes count comma-separated question marks, for example 3 gives "?,?,?" and 0 writes
     * nothing.
     */
    private static void appendPlaceholders(StringBuilder sb, int count) {
        for(int i = 0; i < count; i++) {
            if(i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
    }

    /** Message id of the newest message with state 0 for the user, or -1 **/
    public int getLatestMessageId(int current_user_id, int maxCount) {
        // The query returns rows newest first by created_at then message_id, so only the first row
        // read decides the id.
        int messageId = -1;
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(MESSAGE_TABLE);
        sb.append(" WHERE ");
        sb.append("state");
        sb.append(" = ? ");
        sb.append(" and ");
        sb.append("current_user_id");
        sb.append(" = ? ");
        sb.append("ORDER BY ");
        sb.append(" created_at");
        sb.append(" DESC , ");
        sb.append("message_id");
        sb.append(" DESC LIMIT ?");
        Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(0), String.valueOf(current_user_id),
                String.valueOf(maxCount)});

        // A null cursor returns -1 directly, the same as finding no row.
        if(cursor == null) {
            return -1;
        }

        while(cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            readMessage(message, cursor);
            messages.add(message);
        }
        if(!messages.isEmpty()) {
            messageId = messages.get(0).getMessage_id();
        }
        cursor.close();
        return messageId;
    }

    /** Newest message with state 0 in the given conversation, or null **/
    public ConversationMessage getLastLocalMessage(int conversation_id){
        // Has no user filter, so it can return a state 0 message from any user's copy of the
        // conversation; LIMIT 1 makes the loop read at most one row.
        ConversationMessage result = null;
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(MESSAGE_TABLE);
        sb.append(" WHERE ");
        sb.append("state");
        sb.append(" = ? ");
        sb.append(" and ");
        sb.append("conversation_id");
        sb.append(" = ? ");
        sb.append("ORDER BY ");
        sb.append(" created_at");
        sb.append(" DESC , ");
        sb.append("message_id");
        sb.append(" DESC LIMIT ?");
        Cursor cursor = rawQuery(sb.toString(), new String[] {String.valueOf(0), String.valueOf(conversation_id),
                String.valueOf(1)});

        while(cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            readMessage(message, cursor);
            messages.add(message);
        }
        if(!messages.isEmpty()) {
            result = messages.get(0);
            // Logs the found message id at error level.
            Log.e("DBStoreHelper", "[getlocalLastMessageId]getMessage_id:" + result.getMessage_id());
        }
        cursor.close();
        return result;
    }
}
