/*
 * Groups the string and int constants that different parts of the kit must agree on: preference
 * file and key names, chat plugin identifiers, share intent actions and extra keys, broadcast
 * actions, file origin and chat type tags, and app center folder and type names. Each group is a
 * static nested holder class with no behaviour, so callers write MXConstants.Group.NAME. Every
 * field is a static final literal, which Java inlines into the code that reads it, so a changed
 * value only reaches callers after they are recompiled. Values that travel between components or
 * apps must match on both ends.
 */
package com.welbefen.kit;

public class MXConstants {
    
    
    /**
     * Used together: the file name picks the preference store, the key names the entry, and the
     * default is the marker value meant for an entry that was never written.
     */
    public static final class MXSharePreferenceKey {
        /**
         * SharePreference文件名称
         */
        public static final String MXKIT_SHARE_PREFERENCE_NAME = "MX_SHARE_PREFERENCE_COMMON";
        /**
         * 应用信息唯一标识(appName)键
         */
        public static final String MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_KEY = "UNIQUE_IDENTIFIER";
        /**
         * 应用信息唯一标识(appName)默认值
         */
        public static final String MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_DEFAULT = "NO_UNIQUE_IDENTIFIER";
    }
    
    /**
     * Plugin identifiers are matched as plain strings, so the health walk key is the literal
     * walking, not text built from the constant name.
     */
    public static final class MXChatPluginKey {
        /*视频直播*/
        public static final String MXKIT_CHAT_PLUGIN_KEY_VIDEO_STATUS     = "chat_video_status";
        /*名片*/
        public static final String MXKIT_CHAT_PLUGIN_KEY_CONTACT_CARD     = "contact_card";
        /*红包*/
        public static final String MXKIT_CHAT_PLUGIN_KEY_RED_PACKET     = "red_packet";
    
        /*健康步行*/
        public static final String MXKIT_CHAT_PLUGIN_KEY_HEALTH_WALK     = "walking";
    }

    /**
     * Action names share the com.welbefen.intent.action prefix, while the app name key sits under
     * com.welbefen.intent.share; sender and receiver must use the same literal for a share to be
     * recognised.
     */
    public static final class Share {
        public final static String MXKIT_INTENT_ACTION_SHARE = "com.welbefen.intent.action.SHARE"; // 共享
        public final static String MXKIT_INTENT_ACTION_SHARE_CHAT = "com.welbefen.intent.action.share.CHAT"; // 共享到会话
        public final static String MXKIT_INTENT_ACTION_SHARE_CIRCLE = "com.welbefen.intent.action.share.CIRCLE"; // 共享到工作圈
        /**
         * Extra key for the shared URL, sent alongside the title, description and thumbnail keys.
         */
        public final static String MXKIT_INTENT_ACTION_DATA_SHARE_URL = "com.welbefen.intent.action.data.share.URL";
        public final static String MXKIT_INTENT_ACTION_DATA_SHARE_TITLE = "com.welbefen.intent.action.data.share.TITLE"; // 共享标题
        public final static String MXKIT_INTENT_ACTION_DATA_SHARE_DESCRIPTION = "com.welbefen.intent.action.data.share.DESCRIPTION"; // 共享描述
        public final static String MXKIT_INTENT_ACTION_DATA_SHARE_THUMBNAIL_URL = "com.welbefen.intent.action.data.share.THUMBNAIL_URL";// 共享缩略图url
        public final static String MXKIT_INTENT_SHARE_APP_NAME = "com.welbefen.intent.share.APP_NAME"; // 转发到app Name
    }
    
    /**
     * 文件来源 1.会话文件 2.工作圈文件 3.邮件
     */
    public static final class FileOrigin {
        /**
         * The stored tags are these lowercase strings; the numbering in the class comment only
         * orders the list.
         */
        public final static String MXKIT_FILE_ORIGIN_CONVERSATION = "conversation";
        public final static String MXKIT_FILE_ORIGIN_CIRCLE       = "circle";
        public final static String MXKIT_FILE_ORIGIN_EMAIL        = "email";
        
    }
    
    /**
     * Compared as strings; MXKIT_CHAT_TYPE_MUTI holds the value multi, and the email tag has the
     * same text as the email file origin but belongs to a separate group.
     */
    public static final class ChatType {
        public final static String MXKIT_CHAT_TYPE_SINGLE = "single";
        public final static String MXKIT_CHAT_TYPE_MUTI   = "multi";
        public final static String MXKIT_CHAT_TYPE_EMAIL  = "email";
        public final static String MXKIT_CHAT_TYPE_CUSTOM = "custom";
        public final static String MXKIT_CHAT_TYPE_OCU    = "ocu";
        public final static String MXKIT_CHAT_TYPE_APP    = "app";
        public final static String MXKIT_CHAT_TYPE_NOTIFICATION    = "notification";
    }
    
    public static final class PluginFolder {
        public static final String MXKIT_APPSTORE_PLUGIN_FOLDER_NATIVE    = "android";
        public static final String MXKIT_APPSTORE_PLUGIN_FOLDER_LOCAL_WEB = "www";
    }

    /**
     * Type strings for the same two plugin kinds: native matches the android folder and html5
     * matches the www folder.
     */
    public static final class PluginType {
        public static final String MXKIT_APPSTORE_PLUGIN_TYPE_NATIVE    = "native";
        public static final String MXKIT_APPSTORE_PLUGIN_TYPE_LOCAL_WEB = "html5";
    }
    
    /**
     * Bare folder names with no separators, so callers must add a separator when joining them to a
     * root such as the configuration's app store home.
     */
    public static final class APP {
        public static final String MXKIT_APPCENTER_PLUGIN_FOLDER_NAME = "plugin";
        public static final String MXKIT_APPCENTER_DOWNLOAD_TEMP_FOLDER_NAME = "tmp";
        public static final String MXKIT_APPCENTER_FOLDER_NAME = "appstore";
    }
    
    /**
     * Unlike the other groups these are int codes from 1 to 3, so an app type is compared
     * numerically rather than as text.
     */
    public static final class APPType {
        public static final int MXKIT_APP_TYPE_ANDROID = 1;
        public static final int MXKIT_APP_TYPE_REMOTE_WEB = 2;
        public static final int MXKIT_APP_TYPE_PLUGIN = 3;
    }
    
    /**
     * Action strings span several namespaces (com.welbefen.kit, com.welbefen.conversation,
     * com.welbefen.appstore); a receiver must register the identical literal to get the broadcast.
     */
    public static final class BroadcastAction {
        public static final String MXKIT_REVOKE_DISPATCH_UNSEEN = "com.welbefen.kit.dispatch.unread";
        public static final String MXKIT_OUTSIDE_PUSH_MESSAGE = "com.welbefen.kit.outside.push.message";
        public static final String MXKIT_AUTO_ENTER_CHAT = "com.welbefen.conversation.autoenter";
        public static final String MXKIT_APPSTORE_REFRESH = "com.welbefen.appstore.refresh";
        /**
         * Receivers match this exact literal, including its spelling isNeedReoload, so renaming
         * the constant is harmless but editing the value is not.
         */
        public static final String MXKIT_APPSTORE_REFRESH_ISNEED_RELOAD = "com.welbefen.appstore.refresh.isNeedReoload";

    }

    /**
     * Intent and Bundle keys. Unlike the other holders this class is not final, and a literal need
     * not equal its constant name, as MXKIT_SHARE_GRAPH holding MXKIT_WEB_SHARE_GRAPH shows.
     */
    public static class IntentKey {
        /**
         * The key text is group_id even though the constant name refers to a work circle group.
         */
        public static final String SHOW_CURRENT_GROUP_WORK_CIRCLE = "group_id";
        /**
         * 自动进入聊天所需的chat_id
         */
        public static final String SHOW_CURRENT_CHAT_ID = "chat_id";
        /**
         * Intent传递MXTabMenu信息
         */
        public static final String INTENT_TAB_MENU_INFO = "INTENT_TAB_MENU_INFO";
        /**
         * 在Notification、Intent之间传递outside push消息体
         */
        public static final String MXKIT_OUTSIDE_PUSH_MESSAGE_KEY = "outside_push_message_key";
        /**
         * 在WebViewAcivity中使用，统一传递WebURL
         */
        public static final String MXKIT_WEB_LAUNCH_URL = "MXKIT_WEB_LAUNCH_URL";
        /**
         * 在启动WebViewAcivity中传递App name
         */
        public static final String MXKIT_WEB_APP_LAUNCH_NAME = "MXKIT_WEB_APP_LAUNCH_NAME";
        /**
         * 在启动WebViewAcivity中传递App homePagePath
         */
        public static final String MXKIT_WEB_APP_LAUNCH_HOME_PATH = "MXKIT_WEB_APP_LAUNCH_HOME_PATH";
        /**
         * 在启动WebViewAcivity中传递额外参数
         */
        public static final String MXKIT_WEB_LAUNCH_EXT_PARAMS = "MXKIT_WEB_LAUNCH_EXT_PARAMS";
        /**
         * 处理和网页应用交互的数据需要传递到WebView的情况下，例如：删除一个App，MXAPPNAME = jqw, RESULTDATA =
         * xxxxx
         */
        public static final String MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS = "MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS";
        /**
         * 直接传递meta数据，比如weblegacy分享相关参数，title，desc等
         */
        public static final String MXKIT_SHARE_GRAPH = "MXKIT_WEB_SHARE_GRAPH";
        /**
         * 在启动WebViewActivity中可能会接受title
         */
        public static final String MXKIT_WEB_LAUNCH_TITLE = "MXKIT_WEB_LAUNCH_TITLE";
        /**
         * 在插件的情况下，可以传递多个插件配置参数
         */
        public static final String MXKIT_WEB_LAUNCH_PLUGIN_CONFIG = "MXKIT_WEB_LAUNCH_PLUGIN_CONFIG";
        /**
         * 在owa的邮箱连接中传递，判断是否是owa连接
         */
        public static final String MXKIT_WEB_LAUNCH_OWA_FLAG = "/mx_owa_url";
        /**
         * 在webviewActivity中定义自定义标题
         */
        public static final String MXKIT_WEB_VIEW_CUSTOM_TITLE_FLAG = "MXKIT_WEB_LAUNCH_CUSTOM_TITLE_FLAG";
        /**
         * 在webviewActivity中定义弹窗模式
         */
        public static final String MXKIT_WEB_IS_POPUP = "MXKIT_WEB_IS_POPUP";

        public static final String MXKIT_PLUGIN_MESSAGE = "MXKIT_PLUGIN_MESSAGE";
        /*******************************************************************
         * 通讯录
         ******************************************************************/
        /**
         * (Intent or Bundle)传入/传出的contactModel名称
         */
        public static final String MXKIT_CONTACT_MODEL = "mxkit_contact_model";
        /**
         * (Intent or Bundle)传入的是否须要添加搜索功能
         */
        public static final String MXKIT_CONTACT_NEED_SEARCH = "mxkit_contact_need_search";
        /**
         * (Intent or Bundle)传入/传出的contact人信息列表名称（org.json.JSONArray）
         */
        public static final String MXKIT_CONTACT_PERSON_INFO = "mxkit_contact_person_info";
        /**
         * (Intent or Bundle)传入的部门是否可选
         */
        public static final String MXKIT_CONTACT_DEPART_SELECTABLE = "mxkit_contact_depart_selectable";
        /**
         * (Intent or Bundle)传入的已选的数据,org.json.JSONArray
         */
        public static final String MXKIT_CONTACT_HAD_SELECTED = "mxkit_contact_had_selected";
        /**
         * (Intent or Bundle)传入的参数(isAllDept:bool)
         */
        public static final String MXKIT_CONTACT_ISALLDEPT = "mxkit_contact_isAllDept";

        /**
         * (Intent or Bundle)传入的部门id
         */
        public static final String MXKIT_CONTACT_DEPART_ID = "mxkit_contact_depart_id";

        /**
         * (Intent or Bundle)传入的参数，判断是否包含最近联系人和手机通讯录 bool
         */
        public static final String MXKIT_CONTACT_CUSTOM_CONTAIN_COMMON = "mxkit_contact_custom_cotain_common";

        /**
         * (Intent or Bundle)传入的参数，若不包含最近联系人和手机通讯录，,需要选择部门 int
         */
        public static final String MXKIT_CONTACT_CUSTOM_DEPAET = "mxkit_contact_custom_depart";
        /**
         * (Intent or Bundle)传入的参数，若不包含最近联系人和手机通讯录，,需要默认选择部门id int
         */
        public static final String MXKIT_CONTACT_CUSTOM_DEPART_ID = "mxkit_contact_custom_depart_id";

        /**
         * (Intent or Bundle)传入的参数，判断是否做权限校验 boolean
         */
        public static final String MXKIT_CONTACT_JUDGE_PERMISSION = "mxkit_contact_judge_permission";

        /**
         * (Intent or Bundle)传入的params json串
         */
        public static final String MXKIT_CONTACT_PARAMS = "mxkit_contact_params";

        public static final String SELECT_USER_TITLE = "select_user_title"; // String 类型 添加用户标题
        public static final String MX_CONVERSAION_SHOW_DETAIL_MSG = "mx_conversation_show_detail_msg"; // 跳转到会话界面直接显示detail消息

    }
}
