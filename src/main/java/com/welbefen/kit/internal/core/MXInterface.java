/*
 * Maps each server operation to a request path template and a response class. Templates carry
 * String.format placeholders, %d for whole numbers and %s for text; insertParam fills them and
 * stores the result for the calling thread, and getFormatFace reads it back. Both calls must be
 * made on the same thread, in that order, before the path is used. Each constant is one shared
 * instance, so the per-thread slot stops two threads that format the same constant at once from
 * seeing each other's values, while the template and class never change after construction.
 */
package com.welbefen.kit.internal.core;

import java.util.ArrayList;
import java.util.HashMap;

public enum MXInterface {

    /**
     * Most templates are paths relative to a server root, MOBILE_LOG_REPORT is a full https URL,
     * and NO_OPERATION, NO_OPERATION_MAP and COMMON_SERVER_REQUEST are a bare "%s", so their whole
     * path is the single argument. Placeholders can also sit in the query string, as in
     * GET_PERSONAL_INFO, whose two %s fill the user segment and is_followed_by. insertParam
     * arguments must match the placeholders in number, order and kind: DELETE_THREAD_TOPIC with
     * (12L, 34L) gives "/api/v1/threads/12/topics/34", a String for a %d throws
     * IllegalFormatConversionException, and too few arguments throw
     * MissingFormatArgumentException.
     */
    PING("/api/v1/ping?a", Object.class), OAUTH2("/oauth2/token", Object.class), USER_IDENTIFY(
            "/api/v1/users/current/networks", Object.class), GET_USER_IDS_BY_LOGINNAMES(
            "/api/v1/networks/about_user", Object.class), DEFAULT_MESSAGE_LIST(
            "/api/v1/messages", HashMap.class), ATTENTION_MESSAGE_LIST(
            "/api/v1/messages/following", HashMap.class), MY_MESSAGE_LIST(
            "/api/v1/messages/from_user/current", HashMap.class), LIKED_MESSAGE_LIST(
            "/api/v1/messages/liked_by/current", HashMap.class), STORAGED_MESSAGE_LIST(
            "/api/v1/messages/bookmarked_by/current", HashMap.class), GROUP_MESSAGE_LIST(
            "/api/v1/messages/in_group/%d", HashMap.class), USER_MESSAGE_LIST(
            "/api/v1/messages/from_user/%d", HashMap.class), REPLY_MESSAGE_LIST(
            "/api/v1/messages/in_thread/%d", HashMap.class), LOAD_MESSAGE_THREAD(
            "/api/v1/messages/in_thread/%d", HashMap.class), QUERY_MESSAGE_LIST(
            "/api/v1/search/in_group", HashMap.class), GET_PRIVATE_MESSAGE_LIST(
            "/api/v1/messages/in_conversation/%d", HashMap.class), ADDRESS_BOOK_LIST(
            "/api/v1/users?page_size=999999999&is_followed_by=%d",
            HashMap.class), GET_USER_LIST(
            "/api/v1/autocomplete?q=&limit=5&models=user%3A999999999",
            HashMap.class), STORE_MESSAGE("/api/v1/messages/bookmarked_by/current",
            Object.class), UNSTORE_MESSAGE(
            "/api/v1/messages/bookmarked_by/current?message_id=%d", Object.class), LIKE_MESSAGE(
            "/api/v1/messages/liked_by/current", Object.class), UNLIKE_MESSAGE(
            "/api/v1/messages/liked_by/current?message_id=%d", Object.class), DELETE_MESSAGE(
            "/api/v1/messages/%d", Object.class), DELETE_THREAD_TOPIC(
            "/api/v1/threads/%d/topics/%d", Object.class), ADD_THREAD_TOPIC(
            "/api/v1/threads/%d/topics", Object.class), ADD_THREAD_TOPICS(
            "/api/v1/threads/%d/add_topics", Object.class), CREATE_TOPIC(
            "/api/v1/topics", Object.class), TOPIC_AUTOCOMPLETE(
            "/api/v1/autocomplete", Object.class), NEW_MESSAGE(
            "/api/v1/messages", HashMap.class), TASK_OPERATION(
            "/api/v1/mini_tasks/%s", HashMap.class), NO_OPERATION("%s",
            Object.class), GET_ALL_TASK_LIST("/api/v1/mini_tasks/all",
            HashMap.class), GET_CREATE_BY_ME_TASK_LIST(
            "/api/v1/mini_tasks/created_by/current", HashMap.class), GET_ASSIGNED_BY_ME_TASK_LIST(
            "/api/v1/mini_tasks/assigned_by/current", HashMap.class), GET_GROUP_TASK_LIST(
            "/api/v1/mini_tasks/in_group", HashMap.class), NO_OPERATION_MAP(
            "%s", HashMap.class), MODULES_OPERATOR("/api/v1/mmodules/%d",
            Object.class), UPLOAD_FILE("/api/v1/uploaded_files", Object.class), DELETE_UPLOAD_FILE(
            "/api/v1/uploaded_files/%d", Object.class), UPLOAD_FILE_BREAK_POINT_CONVERSATION(
            "/api/v1/uploaded_files/conv_file", Object.class), UPLOAD_FILE_BREAK_POINT_CIRCLE(
            "/api/v1/uploaded_files/group_file", Object.class), SIGNOUT(
            "/api/v1/users/current/devices/%s", Object.class), GET_PERSONAL_INFO(
            "/api/v1/users/%s?include_user_info=true&is_followed_by=%s",
            HashMap.class), SAVE_ACCOUNT_INFO("/api/v1/users/%d", Object.class), UPLOAD_HEADER(
            "/api/v1/photos?auto_save=true", Object.class), RESET_PASSWORD(
            "/api/v1/users/reset_password", Object.class), GET_PRIVATE_MSG_LIST(
            "/api/v1/messages/private?threaded=extended", HashMap.class), GET_ALL_GROUPS(
            "/api/v1/groups", HashMap.class), GET_GROUP_MEMBERS(
            "/api/v1/groups/%d/all_members", Object.class), CHANGE_GROUP_NAME(
            "/api/v1/groups/%d", HashMap.class), NEW_GROUP("/api/v1/groups",
            Object.class), DELETE_GROUP("/api/v1/groups/%d", HashMap.class), DELETE_GROUP_MEMBER(
            "/api/v1/groups/%d/members/%d", HashMap.class), OPERATE_GROUPS(
            "/api/v1/groups/%s/members", Object.class), RELATED_NETWORKS(
            "/api/v1/networks/related", ArrayList.class), MY_NETWORKS(
            "/api/v1/networks/my_joined", ArrayList.class), OUR_NETWORKS(
            "/api/v1/networks/ours", ArrayList.class), OPERATE_NETWORKS(
            "/api/v1/networks/%s/members", HashMap.class), GET_UPLOADED_FILE_LIST(
            "/api/v1/uploaded_files/uploaded_by_me", HashMap.class), GET_FOLLOWED_FILE_LIST(
            "/api/v1/uploaded_files/followed_by_me", HashMap.class), GET_GROUP_FILE_LIST(
            "/api/v1/uploaded_files/in_group/%d", HashMap.class), GET_USER_FILE_LIST(
            "/api/v1/uploaded_files/uploaded_by/%d", HashMap.class), GET_TOPIC_FILE_LIST(
            "/api/v1/topics/%d/uploaded_files", HashMap.class), FOLLOW_FILE(
            "/api/v1/subscriptions/uploaded_files/%d", Object.class), GET_MINI_APPS(
            "/api/v1/mini_apps", Object.class), GET_NEW_PRIVATE_MSG_LIST(
            "/api/v1/messages/private_with_notifications", HashMap.class), GET_NOTIFICATION_LIST(
            "/api/v1/streams/notifications", HashMap.class), CLEAR_UNREAD_NOTIFICATION(
            "/api/v1/streams/notifications?mark_seen=true&limit=10000",
            HashMap.class), GET_UNREAD_COUNT(
            "/api/v1/networks/notification_counts", ArrayList.class), APPLY_REQUEST(
            "/api/v1/pendings/requests/%d/approve", Object.class), REJECT_REQUEST(
            "/api/v1/pendings/requests/%d/reject", Object.class), CLEAR_UNREAD_MESSAGE(
            "/api/v1/messages/last_seen", Object.class), REGIST_NOTIFICATION(
            "/api/v1/users/current/devices", Object.class), UPGRADE(
            "/api/v1/mobile/update_info", Object.class), REQUEST_DIAL_BACK(
            "/api/v1/mobile/dialback", Object.class), CONVERSATION_MESSAGE_SYNC(
            "/api/v1/conversations/from_last_seen", Object.class), CONVERSATION_NEW_SINGLE(
            "/api/v1/conversations/to_user/%d", Object.class), CONVERSATION_NEW_MULTI(
            "/api/v1/conversations", Object.class), CONVERSATION_REPLY(
            "/api/v1/conversations/%d/messages", Object.class), CONVERSATION_INFO(
            "/api/v1/conversations/%d", Object.class), CONVERSATION_INFO_LIST(
            "/api/v1/conversations?by_list=%s", Object.class), CONVERSATION_MARK_SEEN(
            "/api/v1/conversations/mark_seen", Object.class), CONVERSATION_MARK_READ(
            "/api/v1/conversations/mark_read/%d", Object.class), CONVERSATION_MESSAGE_SIGN_DATA(
            "/api/v1/oauth/data_sign/%d", Object.class), CONVERSATION_DELETE(
            "/api/v1/conversations/%d", Object.class), CONVERSATION_INVITE(
            "/api/v1/conversations/%d/users", Object.class), CONVERSATION_DELETE_PEOPLE(
            "/api/v1/conversations/%d/users/%d", Object.class), CONVERSATION_CHANGE_NAME(
            "/api/v1/conversations/%d", Object.class), CONVERSATION_API_EVENT(
            "/api/v1/conversations/%d/ocu_menus/%d", Object.class), CONVERSATION_QUERY_BY_OCU(
            "/api/v1/conversations/about_ocu/%d", Object.class), CONVERSATION_SYNC_MULTI(
            "/api/v1/users/current/conversations", Object.class), CONVERSATION_ADD_MULTI(
            "/api/v1/users/current/conversations", Object.class), CONVERSATION_DELETE_MULTI(
            "/api/v1/users/current/conversations/%d", Object.class), CONVERSATION_SYNC_NOTIFY(
            "/api/v1/conversations/%d/setting", Object.class), CONVERSATION_GRAPH_MULTI(//会话图
            "/api/v1/conversations/about_graph/%d", Object.class), CONVERSATION_GRAPH_CREATE(
            "/api/v1/graphs", Object.class), CONVERSATION_REVOKE_MESSAGE(//撤销消息
            "/api/v1/conversations/%d/messages/%d", Object.class), CONVERSATION_ADD_VIP(//加入VIP群组
            "/api/v1/conversations/%d/close_friends", Object.class), CONVERSATION_DELETE_VIP(//移出VIP群组
            "/api/v1/conversations/%d/close_friends/%d", Object.class), CONVERSATION_ANNOUNCE(//群公告
            "/api/v1/conversations/%d/notice", Object.class), CONVERSATION_SYNC_INVITE(//入群邀请确认
            "/api/v1/conversations/%d/invite_confirm", Object.class), CONVERSATION_SET_NEW_ADMIN(//设置新管理员
            "/api/v1/conversations/%d/set_new_admin", Object.class), SYNC_PERSONAL_CONTACT_TO_SERVER(
            "/api/v1/subscriptions/users/%d", Object.class), SYNC_PERSONAL_CONTACT_DEPT_TO_SERVER(
            "/api/v1/subscriptions/departments/%d", Object.class), SYNC_PERSONAL_CONTACT_FROM_SERVER(
            "/api/v1/subscriptions/users", Object.class), SYNC_PERSONAL_CONTACT_ALL_FROM_SERVER(
            "/api/v1/subscriptions/users/all_contacts", Object.class), SYNC_VIP_CONTACT_TO_SERVER_POST(
            "/api/v1/subscriptions/close_friends", Object.class), SYNC_VIP_CONTACT_TO_SERVER_DELETE(
            "/api/v1/subscriptions/close_friends/%d", Object.class), SYNC_VIP_CONTACT_FROM_SERVER(
            "/api/v1/subscriptions/close_friends", Object.class), OCUS_UNSUBSCRIBED(
            "/api/v1/ocus/unsubscribed?ocu_type=1", Object.class), OCUS_SUBSCRIBED(
            "/api/v1/subscriptions/ocus", Object.class), OCUS_SUBSCRIBED_SYNC(
            "/api/v1/subscriptions/ocus/%d", Object.class), OCUS_DETAIL_BY_OCU_USER_ID(/*按OCU用户ID获取OCU信息*/
            "/api/v1/ocus/%d", Object.class), OCUS_DETAIL_BY_OCU_ID(/*OCU信息*/
            "/api/v1/ocus/by_ocu_id/%s", Object.class), SYNC_ALL_DATA_FROM_SERVER(
            "/api/v1/subscriptions/all", Object.class), CONTACT_LIST(
            "/api/v1/departments", Object.class), CONTACT_LIST_CUSTOM(
            "/api/v1/departments/specific", Object.class), CONTACT_SEARCH(
            "/api/v1/departments/search", Object.class), CONTACT_AUTOCOMPLETE(
            "/api/v1/autocomplete", Object.class), MAIL_DETAIL("/api/v1/mails/%s", Object.class), SEND_MAIL(
            "/api/v1/mails", Object.class), GET_TOPICS(
            "/api/v1/messages/about_topic/%d", HashMap.class), SQLITE_CONTACTS(
            "/api/v1/networks/sqlite_contacts", Object.class), OCU_SSO_TOKEN(
            "/api/v1/ocus/%s/sso_token", Object.class), APP_SSO_TOKEN(
            "/api/v1/oauth/sso_token", Object.class), APPSTORE_APPS_MINE("/api/v1/apps/added",
            Object.class), APPSTORE_APPS_NOT_INSTALLED("/api/v1/apps/to_be_added",
            Object.class), APPSTORE_APPS_MINE_ADD("/api/v1/apps/added",
            Object.class), APPSTORE_APPS_MINE_DELETE("/api/v1/apps/added/%s",
            Object.class), APPSTORE_APPS_CATEGORY_APPS("/api/v1/apps/%s/apps",
            Object.class), APPSTORE_APPS_INFO("/api/v1/apps/app/%s",
            Object.class), TOPICS_LIST("/api/v1/topics", Object.class), COMMON_SERVER_REQUEST(
            "%s", Object.class), MAIL_SERVER_CONFIG("/api/v1/mailserver?address=%s",
            Object.class), ANALYSIS("/api/v1/analysis?eid=%s&tid=%s", HashMap.class), SMS_REQUEST(
            "/sms_sender/get_cellvoice1_login_code?cellvoice1=%s", Object.class), SMS_CODE_VERIFY(
            "/sms_sender/login_use_sms", Object.class), COLLECTION_LIST(
            "/api/v1/messages/favorite/current", Object.class), COLLECTION_ADD(
            "/api/v1/messages/favorite/current", Object.class), COLLECTION_DELETE(
            "/api/v1/messages/favorite/current?id=%d", Object.class), APPCENTER_OCU_BANNER(
            "/api/v1/ocus/image_slider", Object.class), CIRCLE_ERROR_REASONS(
            "/api/v1/reports/reasons", Object.class), POST_CIRCLE_ERROR_REASON(
            "/api/v1/reports", Object.class), HEALTH_GET_SETTING_INFO(
            "/api/app/running_man/setting", Object.class), HEALTH_JOIN_RANKING(
            "/api/app/running_man/setting/join_ranking/%s", Object.class), HEALTH_REV_RANKING(
            "/api/app/running_man/setting/rev_ranking/%s", Object.class), HEALTH_REV_LIKE(
            "/api/app/running_man/setting/rev_like/%s", Object.class), HEALTH_GET_PRAISE_ME(
            "/api/app/running_man/like/me/%s", Object.class), HEALTH_POST_PRAISE(
            "/api/app/running_man/like/%s/%s", Object.class), HEALTH_GET_RANKING_POLY(
            "/api/app/running_man/ranking/poly/%s", Object.class), HEALTH_MAIN_PAGE(
            "/api/app/running_man/main_page/%s", Object.class), HEALTH_MAIN_PAGE_AVATAR(
            "/api/app/running_man/setting/avatar", Object.class), MOBILE_LOG_REPORT(
            "https://www.reports.example/api/v1/mobile/report", Object.class);

    /**
     * Unformatted template given at construction and never reassigned, so every thread formats
     * from the same source.
     */
    private String mInterface;

    /**
     * Enum constants are singletons, so each thread keeps its own formatted path here. It holds
     * what that thread's most recent insertParam produced; ApiRequest.setInterface takes it over.
     */
    private final ThreadLocal<String> formatFace = new ThreadLocal<String>();

    /**
     * Response class paired with the operation, which is Object, HashMap or ArrayList across these
     * constants; two constants with one path can pair different classes, as STORE_MESSAGE (Object)
     * and STORAGED_MESSAGE_LIST (HashMap) do.
     */
    private Class<?> mClazz;

    /**
     * Runs once per constant at class initialisation, and with no setters both fields stay fixed
     * for the life of the process.
     */
    private MXInterface(String mInterface, Class<?> mClazz) {
        this.mInterface = mInterface;
        this.mClazz = mClazz;
    }

    /**
     * Path after this thread's last insertParam call, or the raw template if it never called
     * insertParam, so constants without placeholders work without calling it.
     */
    public String getFormatFace() {
        // The stored value stays until this thread calls insertParam on the same constant again,
        // so after insertParam(5) on GROUP_MESSAGE_LIST every later read on that thread returns
        // "/api/v1/messages/in_group/5"; other threads see their own value or the template.
        return formatFace.get() != null ? formatFace.get() : mInterface;
    }


    /**
     * Always the raw template with its placeholders intact, whatever any thread has formatted.
     */
    public String getTemplate() {
        return mInterface;
    }

    public Class<?> getClazz() {
        return this.mClazz;
    }


    /**
     * Fills the template via String.format, stores the result for the current thread and returns
     * this constant so calls can chain, as USER_MESSAGE_LIST.insertParam(42).getFormatFace() gives
     * "/api/v1/messages/from_user/42". A call with no arguments passes an empty array, not null,
     * so it still goes through String.format, and arguments beyond the placeholders are ignored.
     */
    public MXInterface insertParam(Object... params) {
        // Only an explicit null array reaches the else branch; a format error is thrown before set
        // runs, so the thread keeps its previous value.
        if (params != null) {
            // %d prints an Integer or Long in decimal and %s prints the argument's toString, or
            // "null" for a null argument, so DELETE_GROUP_MEMBER with (7, 9) yields
            // "/api/v1/groups/7/members/9".
            this.formatFace.set(String.format(mInterface, params));
        } else {
            // Storing the template instead of leaving the slot alone replaces any path this thread
            // formatted earlier.
            this.formatFace.set(mInterface);
        }
        return this;
    }

}
