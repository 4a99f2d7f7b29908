/*
 * Static getters and setters over one multi-process SharedPreferences file named by
 * SHARED_PREFERENCE_NAME. Each setter fetches the file, writes a single key and commits
 * synchronously. Each getter returns a fixed default when its key is absent: false for flags, -1
 * for ints and an empty string for strings. No instance state is kept, so every call goes back
 * through the given Context.
 */
package com.welbefen.kit;

import android.content.Context;

public class SharedPreferenceKeys {
  /**
   * Every accessor reads these fields at call time. The names are public and, apart from
   * WEBVIEW_CACHE_INITED_KEY, not final, so reassigning one redirects all later reads and writes.
   */
  public static String SHARED_PREFERENCE_NAME = "MX_SHARED_PREFRENCE";

  public static String DEBUG_ENABLE_KEY = "SHARED_PREFRENCE_DEBUG_ENABLE";

  public static String MAIL_CHAT_DATA_FIXED_KEY = "MX_SHARED_PREFRENCE_MAIL_CHAT_DATA_FIXED";

  public static String MQTT_CONNECT_STATUS_KEY = "MX_SHARED_PREFRENCE_MQTT_CONNECT_STATUS";

  public static String POPUP_URL_KEY = "MX_SHARED_PREFRENCE_POPUP_URL";

  public static String INVALID_TIME_KEY = "MX_SHARED_PREFRENCE_INVALID_TIME";

  public static String SHOWED_KEY = "MX_SHARED_PREFRENCE_SHOWED";

  public static String POPUP_CONVERSATION_ID_KEY = "MX_SHARED_PREFRENCE_POPUP_CONVERSATION_ID";

  public static String POPUP_HAS_LASTSEEN_MESSAGE_KEY = "MX_SHARED_PREFRENCE_POPUP_IS_HAS_LASTSEEN_MESSAGE";

  public static String FROMLASTSEEN_FINISHED_KEY = "MX_SHARED_PREFRENCE_FROMLASTSEEN_FINISHED";

  /**
   * Unlike its neighbours, this key lacks the MX_SHARED_PREFRENCE_ prefix. Values already stored
   * under it are found only while its text stays unchanged.
   */
  public static final String WEBVIEW_CACHE_INITED_KEY = "PREFERENCE_WEBVIEW_CACHE_INITED";

  public static String MUTI_MQTT_SERVICE_HASH_KEY = "MX_SHARED_PREFRENCE_MUTI_MQTT_SERVICE_HASH";

  public static String MUTI_MQTT_PUSHERRORDETECTOR_HASH_KEY = "MX_SHARED_PREFRENCE_MUTI_MQTT_PUSHERRORDETECTOR_HASH";

  /**
   * 是否开启debug功能
   * 
   * @param c
   * @param debugEnable
   */
  public static void setDebugEnable(Context c, boolean debugEnable) {
    // commit writes synchronously on the calling thread, so the flag is on disk when this returns.
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putBoolean(DEBUG_ENABLE_KEY, debugEnable).commit();
  }

  /**
   * 是否开启debug功能
   * 
   * @param c
   * @return
   */
  public static boolean isDebugEnable(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(DEBUG_ENABLE_KEY,
        false);
  }

  /**
   * 是否修正mail chat 中的key值
   * 
   * @param c
   * @param mailChatDataFixed
   */
  public static void setMailChatDataFixed(Context c, boolean mailChatDataFixed) {
    // False until set, so a check that was never written reads as not yet fixed.
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putBoolean(MAIL_CHAT_DATA_FIXED_KEY, mailChatDataFixed).commit();
  }

  /**
   * 是否已经进行过mail chat data的修正。
   * 
   * @param c
   * @return
   */
  public static boolean isMailChatDataFixed(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(MAIL_CHAT_DATA_FIXED_KEY,
        false);
  }

  public static void setMqttConnectStatus(Context c, int status) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putInt(MQTT_CONNECT_STATUS_KEY, status).commit();
  }

  public static int getMqttConnectStatus(Context c) {
    // -1 when no status was ever stored; stored statuses are whatever ints callers pass.
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getInt(MQTT_CONNECT_STATUS_KEY,
        -1);
  }

  public static String getPopupUrl(Context c) {
    // An absent URL reads as an empty string rather than null.
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getString(POPUP_URL_KEY, "");
  }

  public static void setPopupUrl(Context c, String popupUrl) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit().putString(POPUP_URL_KEY, popupUrl)
        .commit();
  }

  public static String getInvalidTime(Context c) {
    // The invalid time is kept as text exactly as given; an absent value reads as an empty string.
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getString(INVALID_TIME_KEY, "");
  }

  public static void setInvalidTime(Context c, String invalidTime) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putString(INVALID_TIME_KEY, invalidTime).commit();
  }

  public static void setShowed(Context c, boolean showed) {
    // Shares the file with the popup keys; isShowed reads false until this stores true.
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit().putBoolean(SHOWED_KEY, showed)
        .commit();
  }

  public static boolean isShowed(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(SHOWED_KEY, false);
  }

  public static void setPopupConversationId(Context c, int conversationId) {
    // Written with putInt, so this key must be read with getInt; SharedPreferences throws
    // ClassCastException for a getter of another type.
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putInt(POPUP_CONVERSATION_ID_KEY, conversationId).commit();
  }

  /**
   * -1 when no conversation id was stored.
   */
  public static int getPopupConversationId(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getInt(POPUP_CONVERSATION_ID_KEY, -1);
  }

  public static void setPopupHasLastSeenMessage(Context c, boolean hasLastSeenMessage) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putBoolean(POPUP_HAS_LASTSEEN_MESSAGE_KEY, hasLastSeenMessage).commit();
  }

  public static boolean isPopupHasLastSeenMessage(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(POPUP_HAS_LASTSEEN_MESSAGE_KEY,
        false);
  }

  public static void setFromLastSeenFinished(Context c, boolean hasLastSeenMessage) {
    // Despite its parameter name, this writes FROMLASTSEEN_FINISHED_KEY, the flag that
    // isFromLastSeenFinished reads.
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putBoolean(FROMLASTSEEN_FINISHED_KEY, hasLastSeenMessage).commit();
  }

  public static boolean isFromLastSeenFinished(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(FROMLASTSEEN_FINISHED_KEY,
        false);
  }

  public static boolean isWebViewCacheInited(Context c) {
    // False until setWebViewCacheInited stores true.
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getBoolean(WEBVIEW_CACHE_INITED_KEY,
        false);
  }

  public static void setWebViewCacheInited(Context c, boolean isWebViewCacheInited) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putBoolean(WEBVIEW_CACHE_INITED_KEY, isWebViewCacheInited).commit();
  }

  public static void setMutiMqttServiceHash(Context c, int mutiMqttServiceHash) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putInt(MUTI_MQTT_SERVICE_HASH_KEY, mutiMqttServiceHash).commit();
  }

  /**
   * Both hash getters return -1 before their setter has run, so a stored hash of -1 cannot be told
   * apart from no value.
   */
  public static int getMutiMqttServiceHash(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getInt(MUTI_MQTT_SERVICE_HASH_KEY,
        -1);
  }

  public static void setMutiMqttPushErrorDetectorHash(Context c, int mutiMqttPushErrorDetectorHash) {
    c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).edit()
        .putInt(MUTI_MQTT_PUSHERRORDETECTOR_HASH_KEY, mutiMqttPushErrorDetectorHash).commit();
  }

  public static int getMutiMqttPushErrorDetectorHash(Context c) {
    return c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS).getInt(MUTI_MQTT_PUSHERRORDETECTOR_HASH_KEY,
        -1);
  }

}
