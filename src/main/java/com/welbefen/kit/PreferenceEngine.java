/*
 * Process-wide string key/value store backed by the preference_list table of the SQLCipher
 * database. getInstance creates the singleton once, takes a DatabaseAccess reference and keeps the
 * opened handle in static fields until close clears them. Each typed accessor builds a key from a
 * fixed prefix, usually an underscore and an account, organization or network id, then goes
 * through saveValue, readValue or deleteValue. Those three lock on the instance, and they print
 * and swallow database errors. Values are stored as text; boolean and number getters parse them
 * and fall back to a default when the row is missing or empty.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.ui.widget.FontStyle;

import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class PreferenceEngine {

  /**
   * Holds the reference taken on DatabaseAccess's shared helper; close releases it.
   */
  private static DatabaseAccess dbAccess = null;

  private static PreferenceEngine instance = null;

  /**
   * Static handle opened once in getInstance; it stays null when every key attempt failed.
   */
  private static SQLiteDatabase mDatabase = null;

  /**
   * Guards only singleton creation; reads, writes and deletes lock on the instance itself.
   */
  private static Object instanceLock = new Object();

  private static Context mContext = null;

  public static final String TABLE_NAME = "preference_list";

  private PreferenceEngine() {

  }

  /**
   * Stores the application context on every call, but the database is opened only by the first
   * call after startup or after close.
   */
  public static PreferenceEngine getInstance(Context context) {

    mContext = context.getApplicationContext();
    synchronized (instanceLock) {
      if (instance == null) {
        instance = new PreferenceEngine();
        synchronized (instance) {
          // try to open db, if not exists, create one.
          dbAccess = new DatabaseAccess(mContext);
          mDatabase = dbAccess.openDatabase(mContext);
          mContext = context.getApplicationContext();
        }
      }
    }
    return instance;
  }

  public boolean isDatabaseReady() {
    synchronized (instance) {
      // A deleted database file counts as not ready even while the handle is still open.
      if (isDatabaseFileMissing()) {
        return false;
      }
      if (mDatabase == null) {
        return false;
      }
      return true;
    }
  }

  /**
   * Releases the DatabaseAccess reference, closes the handle and clears the singleton, so the next
   * getInstance reopens the database. Callers must fetch that new instance rather than keep the
   * old reference.
   */
  public void close() {
    synchronized (instance) {
      if (dbAccess != null) {
        dbAccess.close();
        dbAccess = null;
      }
      if (mDatabase != null) {
        mDatabase.close();
        mDatabase = null;
      }
      instance = null;
      mContext = null;
    }

  }

  /**
   * 存储配置值到数据库
   * 
   * @param key
   * @param value
   */
  private void saveValue(String key, String value) {
    synchronized (instance) {
      try {
        Log.e("MXPreferenceEngine", "[savePreferenceValue]mDatabase:" + mDatabase);
        // With the unique index on key this acts as an upsert: writing the same key twice leaves
        // one row holding the last value. Failures are only printed, so a lost write is silent.
        mDatabase.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME + " (key, value) VALUES (?, ?)",
            new String[] { key, value });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * 从数据库读取配置值
   * 
   * @param key
   * @return
   */
  private String readValue(String key) {
    synchronized (instance) {
      // Checked first, so a removed file yields null without querying the handle.
      if (isDatabaseFileMissing()) {
        return null;
      }
      String value = null;
      try {
        Cursor cursor = mDatabase.rawQuery("SELECT value FROM " + TABLE_NAME + " where key = ?",
            new String[] { key });
        if (cursor == null) {
          Logger2.log("debug", "MXKit [readPreferenceValue]");
          return null;
        }
        // No matching row leaves value null. Boolean and number getters treat that like an empty
        // string and use their default; plain string getters pass the null through.
        if (cursor.moveToFirst()) {
          value = cursor.getString(0);
        }
        cursor.close();

      } catch (Exception e) {
        e.printStackTrace();
      }
      // value is also still null after a caught exception, so read errors look the same as missing
      // keys.
      return value;
    }
  }

  /**
   * 从数据库删除配置值
   * 
   * @param key
   * @return
   */
  private int deleteValue(String key) {
    synchronized (instance) {
      try {
        // key is unique, so the count is 0 or 1; 0 is also returned when the delete throws.
        return mDatabase.delete(TABLE_NAME, "key = ?", new String[] { key });
      } catch (Exception e) {
        e.printStackTrace();
      }
      return 0;
    }
  }

  // KEY_CALL_REMIND_ENABLE
  public void setCallRemindEnable(int networkID, boolean value) {
    // Keys are the prefix, an underscore and the id; for example, networkID 7 gives
    // call_remind_enable_7.
    String key = "call_remind_enable" + "_" + networkID;
    saveValue(key, String.valueOf(value));
  }

  public boolean isCallRemindEnable(int networkID) {
    String key = "call_remind_enable" + "_" + networkID;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      // Boolean.parseBoolean yields true only for true in any letter case; any other stored text
      // reads as false.
      return Boolean.parseBoolean(valueStr);
    }
    // An unset or empty value falls back to the kit configuration's default rather than to false.
    return MXKit.getInstance().getKitConfiguration().isCallShowDefalut();
  }

// KEY_CIRCLE_UNREAD
  public void setCircleUnread(String accountId) {
    String key = "circle_unread" + "_" + accountId;
    saveValue(key, String.valueOf(true));
  }

  public void clearCircleUnread(String accountId) {
    String key = "circle_unread" + "_" + accountId;
    // Deleting the row, rather than storing false, returns isCircleUnread to its false default.
    deleteValue(key);
  }

  public boolean isCircleUnread(String accountId) {
    String key = "circle_unread" + "_" + accountId;
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

//CONTACTS_DATA_VERSION
  public void setContactsDataVersion(String versionJSON, int organizationID) {
    String key = "contacts_data_version" + "_" + organizationID;
    saveValue(key, versionJSON);
  }

  public String getContactsDataVersion(int organizationID) {
    String key = "contacts_data_version" + "_" + organizationID;
    return readValue(key);
  }

//CONTACTS_DATA_DATE
  public void setContactsDataDate(String contactDateJSON, int organizationID) {
    String key = "contacts_data_date" + "_" + organizationID;
    saveValue(key, contactDateJSON);
  }

  public String getContactsDataDate(int organizationID) {
    String key = "contacts_data_date" + "_" + organizationID;
    return readValue(key);
  }

//CONTACTS_DATA_SIZE
  public void setContactsDataSize(long size, int organizationID) {
    String key = "contacts_data_size" + "_" + organizationID;
    saveValue(key, String.valueOf(size));
  }

  public long getContactsDataSize(int organizationID) {
    String key = "contacts_data_size" + "_" + organizationID;
    long value = 0;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      // Long.parseLong throws NumberFormatException for non-numeric text, and it is not caught
      // here; text written by setContactsDataSize parses back exactly.
      value = Long.parseLong(valueStr);
    }
    return value;
  }

//CUSTOM_CONVERSATION_DISPLAYORDER
  public void setCustomConversationDisplayOrder(int order, String accountId) {
    String key = "custom_conversation_displayorder" + "_" + accountId;
    saveValue(key, String.valueOf(order));
  }

  public int getCustomConversationDisplayOrder(String accountId) {
    String key = "custom_conversation_displayorder" + "_" + accountId;
    // 0 when no order was stored for this account.
    int value = 0;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Integer.parseInt(valueStr);
    }
    return value;
  }

//APP_INFO_AVATAR
  public String getAppInfoAvatar(String appID) {
    // null when no avatar was stored for this app id.
    String key = "app_info_avatar" + "_" + appID;
    return readValue(key);
  }

  public void setAppInfoAvatar(String appAvatar, String appID) {
    String key = "app_info_avatar" + "_" + appID;
    saveValue(key, appAvatar);
  }

// DIAL_WAIT_CALL
  public void setDialWaitCall(boolean dialWaitCall) {
    String key = "dial_wait_call";
    saveValue(key, String.valueOf(dialWaitCall));
  }

  public boolean isDialWaitCall() {
    String key = "dial_wait_call";
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

// CROSS_DOMAIN
  public void setCrossDomainEnable(boolean enable) {
    String key = "cross_domain_enable";
    saveValue(key, String.valueOf(enable));
  }

  public boolean isCrossDomainEnable() {
    String key = "cross_domain_enable";
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

//IS_WEB_CONTENT_DEBUG
  public void setWebContentDebugEnable(boolean enable) {
    String key = "web_content_debug_enable";
    saveValue(key, String.valueOf(enable));
  }

  public boolean isWebContentDebugEnable() {
    String key = "web_content_debug_enable";
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

// PUSH_MQTT_PING_TIMESTAMP
  public long getPushMqttPingTimestamp() {
    String key = "push_mqtt_ping_timestamp";
    long value = 0;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Long.parseLong(valueStr);
    }
    return value;
  }

  public void setPushMqttPingTimestamp(long timestamp) {
    String key = "push_mqtt_ping_timestamp";
    saveValue(key, String.valueOf(timestamp));
  }

//SELECT_GROUP
  public void setSelectedGroup(int organizationId, int selectedGroup) {
    // The key prefix is seleced_group as spelled. getSelectedGroup and the migration use the same
    // spelling, so changing it here alone would orphan stored values.
    String key = "seleced_group" + "_" + organizationId;
    saveValue(key, String.valueOf(selectedGroup));
  }

// PUSH_MQTT_PING_TIMESTAMP
  public void setPushMqttPingTimestampNow() {
    // Uses the same key as setPushMqttPingTimestamp and stores the current epoch milliseconds, so
    // getPushMqttPingTimestamp returns whichever write came last.
    String key = "push_mqtt_ping_timestamp";
    saveValue(key, String.valueOf(System.currentTimeMillis()));
  }

// SELECT_GROUP
  public int getSelectedGroup(int organizationId) {
    String key = "seleced_group" + "_" + organizationId;
    // -1 is returned when nothing was stored for this organization.
    int value = -1;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Integer.parseInt(valueStr);
    }
    return value;
  }

// CIRCLE_MESSAGE_DRAFT
  public String getCircleMessageDraft(int organizationId) {
    String key = "circle_message_draft" + "_" + organizationId;
    // Drafts are stored as raw strings; null means no draft was saved or it was cleared.
    return readValue(key);
  }

  public void setCircleMessageDraft(String feedDraft, int organizationId) {
    String key = "circle_message_draft" + "_" + organizationId;
    saveValue(key, feedDraft);
  }

  public void clearCircleMessageDraft(int organizationId) {
    String key = "circle_message_draft" + "_" + organizationId;
    deleteValue(key);
  }

// CIRCLE_REPLY_DRAFT
  public String getCircleReplyDraft(int organizationId) {
    String key = "circle_reply_draft" + "_" + organizationId;
    return readValue(key);
  }

  public void setCircleReplyDraft(String replyDraft, int organizationId) {
    String key = "circle_reply_draft" + "_" + organizationId;
    saveValue(key, replyDraft);
  }

  public void clearCircleReplyDraft(int organizationId) {
    String key = "circle_reply_draft" + "_" + organizationId;
    deleteValue(key);
  }

  // CIRCLE_SHARE_DRAFT
  public String getCircleShareDraft(int organizationId) {
    String key = "circle_share_draft" + "_" + organizationId;
    return readValue(key);
  }

  public void setCircleShareDraft(String shareDraft, int organizationId) {
    String key = "circle_share_draft" + "_" + organizationId;
    saveValue(key, shareDraft);
  }

  public void clearCircleShareDraft(int organizationId) {
    String key = "circle_share_draft" + "_" + organizationId;
    deleteValue(key);
  }

  public void clearDrafts(UserAccount account) {
    // Drafts are keyed by the current identity's id; without an account or an identity, nothing is
    // cleared.
    if (account == null) {
      return;
    }
    if (account.getCurrentIdentity() == null) {
      return;
    }
    clearCircleMessageDraft(account.getCurrentIdentity().getId());
    clearCircleReplyDraft(account.getCurrentIdentity().getId());
    clearCircleShareDraft(account.getCurrentIdentity().getId());
  }

//MAIN_GROUP_ALERT
  public boolean isMainGroupAlert(int organizationID) {
    String key = "main_group_alert" + "_" + organizationID;
    // Defaults to true, unlike the other flags here. disableMainGroupAlert stores false, and
    // clearMainGroupAlert deletes the row so the default true returns.
    boolean value = true;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

  public void disableMainGroupAlert(int organizationID) {
    String key = "main_group_alert" + "_" + organizationID;
    saveValue(key, String.valueOf(false));
  }

  public void clearMainGroupAlert(int organizationID) {
    String key = "main_group_alert" + "_" + organizationID;
    deleteValue(key);
  }

//CIRCLE_ORDER
  public String getCircleOrder(int organizationID) {
    String key = "circle_order" + "_" + organizationID;
    return readValue(key);
  }

  public void setCircleOrder(String orderStr, int organizationID) {
    String key = "circle_order" + "_" + organizationID;
    saveValue(key, orderStr);
  }

// app 角标
  public int getAppUnreadCount(String appID, int networkID) {
    // The key joins network and app with the literal appID and no separator before the app id; for
    // example, networkID 3 and appID abc give app_unread_count_3_appIDabc.
    String key = "app_unread_count" + "_" + networkID + "_" + "appID" + appID;
    int value = 0;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Integer.parseInt(valueStr);
    }
    return value;
  }

  public void setAppUnreadCount(String appID, int networkID, int count) {
    String key = "app_unread_count" + "_" + networkID + "_" + "appID" + appID;
    saveValue(key, String.valueOf(count));
  }

// KEY_APP_HIDE
  public boolean isAppHidden(int networkID, String appID) {
    // Same key layout as the unread count. setAppHidden stores true, and clearAppHidden deletes
    // the row so the default false returns.
    String key = "app_hide" + "_" + networkID + "_" + "appID" + appID;
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

  public void setAppHidden(int networkID, String appID) {
    String key = "app_hide" + "_" + networkID + "_" + "appID" + appID;
    saveValue(key, String.valueOf(true));
  }

  public void clearAppHidden(int networkID, String appID) {
    String key = "app_hide" + "_" + networkID + "_" + "appID" + appID;
    deleteValue(key);
  }

//KEY_CONVERSATION_LAST_MESSAGE_ID
  public int getConversationLastMessageId(int conversationID) {
    String key = "conversation_last_message_id" + "_" + conversationID;
    // -1 when no message id was saved for this conversation.
    int value = -1;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Integer.parseInt(valueStr);
    }
    return value;

  }

  public void setConversationLastMessageId(int messageID, int conversationID) {
    String key = "conversation_last_message_id" + "_" + conversationID;
    Logger2.log("mxpush", "[PC] [saveConversationLastMessageID]messageID:" + messageID);
    saveValue(key, String.valueOf(messageID));
  }

//CONTACT_REFRESH
  public void setContactRefresh(int organizationID) {
    String key = "contact_refresh" + "_" + organizationID;
    saveValue(key, String.valueOf(true));
  }

  public void clearContactRefresh(int organizationID) {
    String key = "contact_refresh" + "_" + organizationID;
    deleteValue(key);
  }

  public boolean isContactRefresh(int organizationID) {
    String key = "contact_refresh" + "_" + organizationID;
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

//DEBUG_WEB_DEBUG_FLAG
  public boolean isDebugWebDebug() {
    String key = "debug_web_debug_flag";
    boolean value = false;
    String valueStr = readValue(key);
    if (valueStr != null && !"".equals(valueStr)) {
      value = Boolean.parseBoolean(valueStr);
    }
    return value;
  }

  public void setDebugWebDebug(boolean enabled) {
    String key = "debug_web_debug_flag";
    saveValue(key, String.valueOf(enabled));
  }

  public String getDebugWebDebugOutputAddress() {
    String key = "debug_web_debug_output_address";
    return readValue(key);
  }

  public void setDebugWebDebugOutputAddress(String address) {
    String key = "debug_web_debug_output_address";
    saveValue(key, address);
  }

// UI_FONT_SIZE
  public FontStyle getUiFontSize(int account_id) {
    String key = "ui_font_size" + "_" + account_id;
    String value = readValue(key);
    // Empty or missing text falls back to FontStyle.Base. Stored text that matches no FontStyle
    // constant name makes valueOf throw IllegalArgumentException; setUiFontSize stores name(),
    // which round-trips.
    if (TextUtils.isEmpty(value)) {
      value = FontStyle.Base.name();
    }
    return FontStyle.valueOf(value);
  }

  public void setUiFontSize(FontStyle font, int account_id) {
    String key = "ui_font_size" + "_" + account_id;
    saveValue(key, font.name());
  }

// USER_LICENS_FEATURE
  public String getUserLicenseFeature(int account_id) {
    String key = "user_license_feature" + "_" + account_id;
    String licenseJSON = readValue(key);
    return licenseJSON;
  }

  public void setUserLicenseFeature(String licenseJSON, int account_id) {
    String key = "user_license_feature" + "_" + account_id;
    saveValue(key, licenseJSON);
  }

//MX_WEB_ZOON_LEVEL
  public void setMxWebZoomLevel(int level, int accountId) {
    // The prefix mx_web_zoon_level must match getMxWebZoomLevel, which builds the key from the
    // account's getAccount_id.
    String key = "mx_web_zoon_level" + "_" + accountId;
    saveValue(key, String.valueOf(level));
  }

  /**
   * A null account skips the lookup. The result is never empty: it is "100" when nothing was
   * saved, otherwise the decimal text written by setMxWebZoomLevel.
   */
  public String getMxWebZoomLevel(UserAccount userAccount) {
    String key = null;
    String value = null;

    if (userAccount != null) {
      key = "mx_web_zoon_level" + "_" + userAccount.getAccount_id();
      value = readValue(key);
    }
    if (TextUtils.isEmpty(value)) {
      value = "100";// 初始化
    }
    return value;
  }

//PUSH_HOST_CONFIG
  public String getPushHostConfig() {
    String key = "push_host_config";
    return readValue(key);
  }

  public void setPushHostConfig(String configJSON) {
    String key = "push_host_config";
    saveValue(key, configJSON);
  }

  public void clearPushHostConfig() {
    // Deleting the row makes getPushHostConfig return null again.
    String key = "push_host_config";
    deleteValue(key);
  }

//HTTP_HOST_CONFIG
  public String getHttpHostConfig() {
    String key = "http_host_config";
    return readValue(key);
  }

  public void setHttpHostConfig(String configJSON) {
    String key = "http_host_config";
    saveValue(key, configJSON);
  }

//PREFERENCE_USER_TOKEN
  public UserToken getUserToken() {
    String key = "preference_user_token";
    String tokenStr = readValue(key);
    // Rebuilds a token from the JSON that setUserToken stored; returns null when nothing or an
    // empty string was stored.
    if (tokenStr != null && !"".equals(tokenStr)) {
      UserToken token = new UserToken();
      token.convert(tokenStr);
      return token;
    } else {
      return null;
    }
  }

  public void setUserToken(UserToken token) {
    String key = "preference_user_token";
    Logger2.log("mxpush", "[MXPreferenceEngine] [saveUserToken]");
    // Serialized with fastjson, the text getUserToken later hands to UserToken.convert.
    saveValue(key, JSON.toJSONString(token));
  }

  public void clearUserToken() {
    String key = "preference_user_token";
    deleteValue(key);
  }

  public void markDatabaseInitialized() {
    // Writes the same is_init row that the open helper writes when there is no legacy database;
    // errors are logged and swallowed.
    synchronized (instance) {
      try {
        mDatabase.execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
      } catch (Exception e) {
        Logger2.log("debug", "MXPreferenceEngine [writeSQLToOpenDB]Exception:" + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Copies entries from two legacy SharedPreferences files and a serialized user token into the
   * table. Keys are renamed by putting an underscore right after the prefix, so
   * conversation_last_message_id42 becomes conversation_last_message_id_42, the form the getters
   * build. The legacy SharedPreferences files are left in place, so running this again rewrites
   * the same rows.
   */
  public void migrateLegacyPreferences() {
    SharedPreferences customConversePreference = mContext.getSharedPreferences("com.welbefen.kit.conversation.preference",
        Context.MODE_PRIVATE);
    Map<String, Object> customConversePreferenceMap = (Map<String, Object>) customConversePreference.getAll();
    if (customConversePreferenceMap != null && !customConversePreferenceMap.isEmpty()) {
      Iterator<String> iterator = customConversePreferenceMap.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        if (key.startsWith("conversation_last_message_id")) {
          // The cast unboxes a stored Integer. A value of another type throws ClassCastException,
          // which is not caught and ends the migration at that point.
          int value = (int) customConversePreferenceMap.get(key);
          String newKey = key.replaceFirst("conversation_last_message_id", "conversation_last_message_id_");
          saveValue(newKey, String.valueOf(value));
        }
      }
    }

    SharedPreferences preference = mContext.getSharedPreferences("com.welbefen.kit.system.preference",
        Context.MODE_PRIVATE);
    Map<String, Object> preferenceMap = (Map<String, Object>) preference.getAll();
    if (preferenceMap != null && !preferenceMap.isEmpty()) {
      Iterator<String> iterator = preferenceMap.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // Prefixes are tested in order, and only the first matching branch copies the entry; keys
        // matching no prefix are skipped.
        if (key.startsWith("call_remind_enable")) {
          boolean value = (boolean) preferenceMap.get(key);
          String newKey = key.replaceFirst("call_remind_enable", "call_remind_enable_");
          saveValue(newKey, String.valueOf(value));
        }
        else if (key.startsWith("contacts_data_version")) {
          String value = (String) preferenceMap.get(key);
          String newKey = key.replaceFirst("contacts_data_version", "contacts_data_version_");
          saveValue(newKey, value);
        }
        else if (key.startsWith("contacts_data_date")) {
          String value = (String) preferenceMap.get(key);
          String newKey = key.replaceFirst("contacts_data_date", "contacts_data_date_");
          saveValue(newKey, value);
        }
        else if (key.startsWith("contacts_data_size")) {
          // The legacy size must be stored as a Long; other numeric types fail the cast.
          long value = (long) preferenceMap.get(key);
          String newKey = key.replaceFirst("contacts_data_size", "contacts_data_size_");
          saveValue(newKey, String.valueOf(value));
        }
        else if (key.startsWith("main_group_alert")) {
          boolean value = (boolean) preferenceMap.get(key);
          String newKey = key.replaceFirst("main_group_alert", "main_group_alert_");
          saveValue(newKey, String.valueOf(value));
        }
        else if (key.startsWith("seleced_group")) {
          int value = (int) preferenceMap.get(key);
          String newKey = key.replaceFirst("seleced_group", "seleced_group_");
          saveValue(newKey, String.valueOf(value));
        }
        else if (key.startsWith("circle_message_draft")) {
          String value = (String) preferenceMap.get(key);
          String newKey = key.replaceFirst("circle_message_draft", "circle_message_draft_");
          saveValue(newKey, value);
        }
        else if (key.startsWith("circle_reply_draft")) {
          String value = (String) preferenceMap.get(key);
          String newKey = key.replaceFirst("circle_reply_draft", "circle_reply_draft_");
          saveValue(newKey, value);
        }
        else if (key.startsWith("circle_share_draft")) {
          String value = (String) preferenceMap.get(key);
          String newKey = key.replaceFirst("circle_share_draft", "circle_share_draft_");
          saveValue(newKey, value);
        }
        else if (key.startsWith("circle_order")) {
          String value = (String) preferenceMap.get(key);
          String newKey = key.replaceFirst("circle_order", "circle_order_");
          saveValue(newKey, value);
        }
      }
    }

    // The serialized token file is deleted whether or not a token was read from it.
    UserToken userToken = (UserToken) UiHelper.readSerializedObject("user_token");
    if (userToken != null) {
      setUserToken(userToken);
    }
    UiHelper.deleteSerializedObject("user_token");

  }

  /**
   * 检查数据库文件是否不存在.
   * 
   * @return true if the database file does not exist.
   */
  private boolean isDatabaseFileMissing() {
    // Uses the same DB_NAME that the open helper creates, so both agree on which file counts.
    return !UiHelper.databaseExists(DatabaseAccess.DB_NAME);
  }

  // USER_SCREEN_ORIENTATION
  public void setUserScreenOrientation(int accountId, boolean enable) {
    String key = "preference_user_screen_orientation_" + accountId;
    saveValue(key, String.valueOf(enable));
  }

  public boolean isUserScreenOrientation(int accountId) {
    String key = "preference_user_screen_orientation_" + accountId;
    String value = readValue(key);
    // Empty or missing text reads as false; otherwise Boolean.valueOf accepts true in any letter
    // case.
    if (TextUtils.isEmpty(value)) {
      return false; // 默认不锁定
    }
    else {
      return Boolean.valueOf(value);
    }
  }

  // CURRENT_IDENTITY_ID
  /**
   * The identity that was current when a share screen was opened from outside the kit.
   */
  public void setCurrentIdentityId(int identityId) {
    // The key has no account or organization suffix, so one value is shared across the whole
    // process.
    String key = "preference_current_identity_id";
    saveValue(key, String.valueOf(identityId));
  }

}
