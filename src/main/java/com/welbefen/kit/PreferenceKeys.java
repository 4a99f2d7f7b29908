/*
 * Holds the string keys for the kit's preference entries, covering conversation state, contacts
 * data, circle drafts and order, push and host configuration, debug switches, UI settings,
 * database cipher entries and the user token.
 */
package com.welbefen.kit;

/**
 * The string value, not the constant name, is the key a lookup uses. A constant can be renamed
 * freely, but changing its text makes lookups miss entries written under the old text.
 */
public class PreferenceKeys {

    /**
     * Key of the last message id
     */
    public static final String CONVERSATION_LAST_MESSAGE_ID = "conversation_last_message_id";

    /**
     * Key value of options in call remind
     */
    public static final String CALL_REMIND_ENABLE = "call_remind_enable";

    /**
     * Contacts data version
     */
    public static final String CONTACTS_DATA_VERSION = "contacts_data_version";
    public static final String CONTACTS_DATA_DATE = "contacts_data_date";
    public static final String CONTACTS_DATA_SIZE = "contacts_data_size";

    public static final String MAIN_GROUP_ALERT = "main_group_alert";
    /**
     * The key text is spelled differently from the constant name, and any entry already written
     * under it is found only by that exact text.
     */
    public static final String SELECTED_GROUP = "seleced_group";
    public static final String CIRCLE_UNREAD = "circle_unread";
    public static final String CIRCLE_MESSAGE_DRAFT = "circle_message_draft";
    public static final String CIRCLE_REPLY_DRAFT = "circle_reply_draft";
    public static final String CIRCLE_SHARE_DRAFT = "circle_share_draft";
    public static final String CIRCLE_ORDER = "circle_order";
    public static final String CUSTOM_CONVERSATION_DISPLAY_ORDER = "custom_conversation_displayorder";

    public static final String APP_INFO_AVATAR = "app_info_avatar";
    public static final String DIAL_WAIT_CALL = "dial_wait_call";
    public static final String PUSH_SERVICE_CHECK_TIMESTAMP = "push_service_check_timestamp";
    public static final String PUSH_MQTT_PING_TIMESTAMP = "push_mqtt_ping_timestamp";
    public static final String CROSS_DOMAIN_ENABLE = "cross_domain_enable";

    /**
     * Keys for debugging switches and for overriding the push and HTTP hosts.
     */
    public static final String DEBUG_LOG_ENABLE = "debug_log_enable";
    public static final String WEB_CONTENT_DEBUG_ENABLE = "web_content_debug_enable";
    public static final String PUSH_HOST_CONFIG = "push_host_config";
    public static final String HTTP_HOST_CONFIG = "http_host_config";
    public static final String CONTACT_REFRESH = "contact_refresh";

    public static final String APP_UNREAD_COUNT = "app_unread_count";
    public static final String APP_HIDE = "app_hide";
    public static final String DEBUG_WEB_DEBUG_FLAG = "debug_web_debug_flag";
    public static final String DEBUG_WEB_DEBUG_OUTPUT_ADDRESS = "debug_web_debug_output_address";

    public static final String UI_FONT_SIZE = "ui_font_size";
    public static final String USER_LICENSE_FEATURE = "user_license_feature";
    /**
     * As with SELECTED_GROUP, the key text differs from the constant name and must stay exactly as
     * written to match existing entries.
     */
    public static final String MX_WEB_ZOOM_LEVEL = "mx_web_zoon_level";
    /**
     * There is a separate cipher key for each of the conversation, cache and preference databases.
     */
    public static final String CONVERSATION_DB_CIPHER = "conversation_db_cipher";
    public static final String CACHE_DB_CIPHER = "cache_db_cipher";
    public static final String PREFERENCE_DB_CIPHER = "preference_db_cipher";
    public static final String PREFERENCE_USER_TOKEN = "preference_user_token";
    public static final String PREFERENCE_USER_SCREEN_ORIENTATION = "preference_user_screen_orientation";

}
