/*
 * Acts as the shared hub of the chat layer. It holds the registered listeners, the chat plugins,
 * the attached chat activity and header settings, and it reads and writes conversations and
 * messages through DBStoreHelper, CacheManager, MessageCache and MessageSendManager. Custom
 * conversations are created, updated and removed by unique key for a resolved user id, and each
 * change that gets past the checks ends with a list-refresh broadcast. queryConversationList loads
 * the current identity's conversations, folds those in a known catalog into one entry, and fills
 * orgConversationList and conversationCatalogMap. getOrgConversationList and
 * getCatalogConversations then read those two. updateCallMessage sets mConversation, which
 * sendChatVideoMessage needs.
 */
package com.welbefen.kit.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.ChatConversation;
import com.welbefen.kit.api.bean.CustomConversationCreater;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.AppCenterService;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.plugin.web.model.MXConversation;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatManager {

    /**
     * Broadcast action sent after each custom-conversation change and after a plugin message's
     * send callbacks. The custom-conversation methods send it with no permission, while
     * sendChatVideoMessage sends it with the app signature permission from MXKit.
     */
    public static final String ACTION_REFRESH_CHAT_LIST = "com.welbefen.action.conversationList.refresh";

    /**
     * Registry of chat plugins keyed by MXChatPlugin.getKey(). A plugin whose key is already
     * present replaces the earlier one.
     */
    private Map<String, MXChatPlugin> mChatPlugins = new HashMap<String, MXChatPlugin>();

    private OnChatListRefreshListener onChatListRefreshListener;

    private OnChatFinishListener onChatFinishListener;
    private ChatStatesChangeListener statesChangeListener;

    /**
     * The only place this class forwards to is switchNetwork. While it is unset, switchNetwork
     * does nothing.
     */
    private MXUIEngine.NetworkSwitchListener networkSwitchListener;
    private ShareListener shareListener;
    /**
     * Conversation that sendChatVideoMessage sends into. It is set by updateCallMessage, directly
     * or from a server callback, and it keeps its value between calls.
     */
    private Conversation mConversation;
    private OnArticleMessageClickLstener onArticleMessageClickLstener;

    public interface OnChatListRefreshListener {
        public void onChatListRefresh();
    }

    private CustomConversationClickListener onCustomConversationClickListener;

    private HomeScreenBackListener backListener;

    public HomeScreenBackListener getBackListener() {
        return backListener;
    }

    public void setBackListener(HomeScreenBackListener backListener) {
        this.backListener = backListener;
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    public ShareListener getShareListener() {
        return shareListener;
    }

    public interface HomeScreenBackListener {

        boolean onBack(Context context);
    }

    public interface ShareListener {

        void onSuccess();
    }

    public interface OnChatFinishListener {

        public void onBackToChatRoot(Context context);
    }

    public void setOnChatFinishListener(OnChatFinishListener olistener) {
        this.onChatFinishListener = olistener;
    }

    public OnChatFinishListener getOnChatFinishListener() {
        return onChatFinishListener;
    }

    public interface ChatStatesChangeListener {

        /**
         * Returns the interceptor used when the chat's message adapter is set up for the given
         * conversation.
         */
        MXChatMessageInterceptor onInitMessageAdapter(Context context, ChatConversation chat);

        void onInitHeaderView(Context context, ChatConversation chat, ChatController controller);
    }

    public interface CustomConversationClickListener {

        public void onClick(Context context, String custom_key);
    }

    public ChatStatesChangeListener getChatStatesChangeListener() {
        return statesChangeListener;
    }

    public void setChatStatesChangeListener(ChatStatesChangeListener statesChangeListener) {
        this.statesChangeListener = statesChangeListener;
    }

    public CustomConversationClickListener getCustomConversationClickListener() {
        return onCustomConversationClickListener;
    }

    public void setCustomConversationClickListener(CustomConversationClickListener listener) {
        this.onCustomConversationClickListener = listener;
    }

    public OnChatListRefreshListener getOnChatListRefreshListener() {
        return onChatListRefreshListener;
    }

    public void setOnChatListRefreshListener(OnChatListRefreshListener listener) {
        this.onChatListRefreshListener = listener;
    }

    public interface OnChatUpdateListener {

        public void onChatUpdate(Context context);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Set and cleared only through attachActivity and detachActivity, so it is null whenever no
     * chat activity is attached. Every method that uses it checks for null first.
     */
    private MXChatActivity mChatActivity;

    /**
     * Cache of the current identity's conversations, before catalog folding. It is filled on
     * demand by getOrgConversationList and refilled by each queryConversationList. It is created
     * here and never reassigned, so it is never null.
     */
    private List<Conversation> orgConversationList = new ArrayList<Conversation>();

    public Activity getChatActivity() {
        return mChatActivity;
    }

    void attachActivity(MXChatActivity activity) {
        this.mChatActivity = activity;
    }

    void detachActivity() {
        this.mChatActivity = null;
    }

    /**
     * Uses the attached chat activity as the parent when there is one, so the contact picker's
     * result goes to MXChatActivity under REQUEST_CODE_NEW_CONVERSATION. Otherwise it uses the
     * given activity. The picker allows multiple choice and department selection, and it checks IM
     * permission.
     */
    public void startNewChat(Activity activity) {
        Activity parentActivity = null;
        if (mChatActivity != null) {
            parentActivity = mChatActivity;
        } else {
            parentActivity = activity;
        }
        MXContactsActivity.startContactActivityForResult(parentActivity, new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE).setDeptSelectAble(true).setJudgeImPermission(true).build(parentActivity), MXChatActivity.REQUEST_CODE_NEW_CONVERSATION);
    }

    void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener listener) {
        networkSwitchListener = listener;
    }

    public void switchNetwork(int networkId) {
        if (networkSwitchListener != null) {
            networkSwitchListener.switchNetwork(networkId);
        }
    }

    public void scrollChatToTop() {
        if (mChatActivity != null) {
            mChatActivity.scrollToTop();
        }
    }

    public void clearChatPlugins() {
        mChatPlugins.clear();
    }

    /**
     * Returns the live map, not a copy, so changes made by callers change the registry.
     */
    public Map<String, MXChatPlugin> getChatPlugins() {
        return mChatPlugins;
    }

    public MXChatPlugin getChatPlugin(String key) {
        return mChatPlugins.get(key);
    }

    public void addChatPlugin(MXChatPlugin chatPlugin) {
        mChatPlugins.put(chatPlugin.getKey(), chatPlugin);
    }

    /**
     * Returns null when there is no account or identity. Otherwise the menu holds one entry per app whose
     * show_in_flipper is non-zero, in load order.
     */
    public List<ConversationMenuInfo> getConversationMenuInfoList(Context context) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null || account.getCurrentIdentity() == null) {
            return null;
        }
        int currentUserId = account.getCurrentIdentity().getId();
        // A new AppCenterService is built on each call, and the app list is loaded for the current
        // identity's id.
        AppCenterService appCenterService = new AppCenterService();
        List<AppInfo> appInfoList = appCenterService.loadAppList(context, currentUserId);
        List<ConversationMenuInfo> menus = new ArrayList<ConversationMenuInfo>();
        for (AppInfo ai : appInfoList) {
            if (ai.getShow_in_flipper() != 0) {
                ConversationMenuInfo menuInfo = new ConversationMenuInfo();
                menuInfo.setAppInfo(ai);
                menus.add(menuInfo);
            }
        }
        return menus;
    }

    /**
     * Builds a local custom conversation from the creater and stores it by unique key. It updates
     * the row when one with that key exists for the user and inserts one otherwise. It then marks
     * the session in progress and broadcasts a list refresh and an unread update. A null creater
     * or an empty key shows an error toast; an unresolvable user id returns silently.
     */
    public void createOrUpdateCustomConversation(Context context, CustomConversationCreater creater) {
        if (creater == null) {
            UiHelper.showToastRes(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }
        int id = creater.getCurrentUserID();

        // A caller id of zero or less falls back to the account's main identity. For example, a
        // creater id of 0 with main identity 42 stores the conversation for 42.
        if (id <= 0) {
            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null) {
                id = account.getMainIdentityID();
            }
        }

        // Still zero or less means there is no account, or the main identity id is not positive.
        // It returns with no toast, unlike the key check below.
        if (id <= 0) {
            return;
        }

        if (creater.getUniqueKey() == null || "".equals(creater.getUniqueKey())) {
            UiHelper.showToastRes(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }
        Conversation conversation = new Conversation();
        // The conversation id is the String hash of the current time in milliseconds. It can be
        // negative, and two calls in the same millisecond get the same id.
        conversation.setConversation_id(String.valueOf(System.currentTimeMillis()).hashCode());
        conversation.setConversation_name(creater.getName());
        conversation.setCreator_id(id);
        conversation.setCurrent_user_id(id);
        conversation.setInterlocutor_user_ids(String.valueOf(id));
        conversation.setLast_msg_system("false");
        conversation.setLast_msg_att_catalog("text_message");
        conversation.setLast_msg_text(creater.getLastMessage());
        conversation.setLast_msg_sender_id(id);
        conversation.setDisplay_order(creater.getDisplayOrder());
        conversation.setTop_at("");
        conversation.setMulti_user("false");
        conversation.setAvatar_url(creater.getAvatar());
        // update_at is stored as the decimal text of the creater's last message time.
        // convertChatFromConversation later parses it back with Long.parseLong.
        conversation.setUpdate_at(String.valueOf(creater.getLastMessageTime()));
        conversation.setNotify(String.valueOf(creater.isNotify()));
        conversation.setUnread_messages_count(creater.getUnreadCount());
        conversation.setType("custom_conversation");
        conversation.setCustom_key(creater.getUniqueKey());

        // The key and user id decide insert versus update. The unique key is the identity of a
        // custom conversation here, not the generated conversation id.
        if (DBStoreHelper.getInstance(context).hasConversationByKey(creater.getUniqueKey(), id)) {
            DBStoreHelper.getInstance(context).updateCustomConversation(conversation);
        } else {
            DBStoreHelper.getInstance(context).insertConversation(conversation);
        }
        AppSessionState.getInstance().markInProgress();
        Intent intent = new Intent(ACTION_REFRESH_CHAT_LIST);
        context.sendBroadcast(intent);
        UiHelper.sendUnreadBroadcast(context, false);
    }

    /**
     * Changes only the notify flag of the custom conversation with this key, using the same id
     * fallback and key check as the other custom methods. Unlike them, it sends no unread
     * broadcast, only the list refresh.
     */
    public void updateCustomConversationNotify(Context context, int currentUserID, String uniqueKey, boolean pNotify) {

        int id = currentUserID;
        if (id <= 0) {
            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null) {
                id = account.getMainIdentityID();
            }
        }

        if (id <= 0) {
            return;
        }

        if (uniqueKey == null || "".equals(uniqueKey)) {
            UiHelper.showToastRes(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }

        DBStoreHelper.getInstance(context).updateNotifyByKey(uniqueKey, pNotify, id);

        AppSessionState.getInstance().markInProgress();
        Intent intent = new Intent(ACTION_REFRESH_CHAT_LIST);
        context.sendBroadcast(intent);
    }

    /**
     * Sets the unread count of the keyed custom conversation, then broadcasts a list refresh and
     * an unread update so badges follow.
     */
    public void updateCustomConversationUnreadCount(Context context, int currentUserID, String uniqueKey, int pUnreadCount) {

        int id = currentUserID;
        if (id <= 0) {

            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null) {
                id = account.getMainIdentityID();
            }
        }

        if (id <= 0) {
            return;
        }

        if (uniqueKey == null || "".equals(uniqueKey)) {
            UiHelper.showToastRes(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }

        DBStoreHelper.getInstance(context).updateUnreadByKey(uniqueKey, pUnreadCount, id);
        AppSessionState.getInstance().markInProgress();
        Intent intent = new Intent(ACTION_REFRESH_CHAT_LIST);
        context.sendBroadcast(intent);
        UiHelper.sendUnreadBroadcast(context, false);
    }

    /**
     * Deletes one custom conversation by key for the resolved user id. An id of zero or less falls
     * back to the main identity, and it returns silently if that is not positive either.
     */
    public void removeCustomConversation(Context context, int currentUserID, String uniqueKey) {

        int id = currentUserID;
        if (id <= 0) {

            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null) {
                id = account.getMainIdentityID();
            }
        }

        if (id <= 0) {
            return;
        }
        if (uniqueKey == null || "".equals(uniqueKey)) {
            UiHelper.showToastRes(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }
        DBStoreHelper.getInstance(context).deleteConversationByKey(uniqueKey, id);
        AppSessionState.getInstance().markInProgress();
        Intent intent = new Intent(ACTION_REFRESH_CHAT_LIST);
        context.sendBroadcast(intent);
        UiHelper.sendUnreadBroadcast(context, false);
    }

    /**
     * Deletes each key in order. Each delete is a separate DBStoreHelper call, not one batch.
     */
    public void removeCustomConversation(Context context, int currentUserID, String[] uniqueKeys) {

        int id = currentUserID;
        if (id <= 0) {

            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null) {
                id = account.getMainIdentityID();
            }
        }

        if (id <= 0) {
            return;
        }
        // A null or empty key stops the loop, so keys after it are not deleted. Given {"a", "",
        // "b"}, only "a" is removed. The refresh broadcasts still go out afterwards.
        for (String uniqueKey : uniqueKeys) {
            if (uniqueKey == null || "".equals(uniqueKey)) {
                break;
            }
            DBStoreHelper.getInstance(context).deleteConversationByKey(uniqueKey, id);
        }

        AppSessionState.getInstance().markInProgress();
        Intent intent = new Intent(ACTION_REFRESH_CHAT_LIST);
        context.sendBroadcast(intent);
        UiHelper.sendUnreadBroadcast(context, false);
    }

    /**
     * Sends a share link into an existing local conversation of the current identity. It fails the
     * callback with an MXError when there is no account, no identity or no such conversation.
     * Otherwise it stores the message as sending, updates the conversation's last message, and
     * puts the message in MessageCache only if that conversation is the one currently loaded. It
     * then reports success or failure from the send listener.
     */
    public void shareToChatAuto(Context context, int conversationID, ShareLink shareLink, MXJsonCallBack callback) {

        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null) {
            MXError error = new MXError();
            error.setMessage("当前用户为空");
            callback.onFail(error);
            return;
        }

        UserIdentity currentIdentity = account.getCurrentIdentity();

        if (currentIdentity == null) {
            MXError error = new MXError();
            error.setMessage("当前用户为空");
            callback.onFail(error);
            return;
        }

        int currentUserID = currentIdentity.getId();

        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);

        Conversation conversation = dbHelper.getConversationById(conversationID, currentUserID);

        if (conversation == null) {
            MXError error = new MXError();
            error.setMessage("该会话不存在");
            callback.onFail(error);
            return;
        }

        final ConversationMessage message = new ConversationMessage();
        message.setShareLink(shareLink);
        message.convertShareGraphJson();
        message.setMessage_type("share_link");
        message.setConversation_id(conversation.getConversation_id());
        message.setCurrent_user_id(conversation.getCurrent_user_id());
        message.setSender_id(conversation.getCurrent_user_id());
        message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        // The message id comes from the message's own hashCode, taken after all other fields are
        // set.
        message.setMessage_id(message.hashCode());

        // The raw insert must come first, because it returns the local row id that is written back
        // onto the message before the last-message update uses it.
        int ims_id = dbHelper.insertMessageRaw(message);
        message.setId(ims_id);
        dbHelper.updateLastMessage(message, conversation.getConversation_id(), currentUserID);

        // A conversation in state 2 is moved to state 3 and saved. Other states are left as they
        // are.
        if (conversation.getState() == 2) {
            conversation.setState(3);
            dbHelper.updateState(conversation);
        }

        int loadConversationID = AppSessionState.getInstance().getCurrentConversationId();
        // -999 from AppSessionState means no conversation is loaded, and then the cache is not
        // touched. The cache end the message goes to follows the conversation's message order:
        // front for DESC, end otherwise.
        if (loadConversationID != -999 && conversation.getConversation_id() == loadConversationID) {
            if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
                MessageCache.getInstance().addMessageToFront(message);
            } else {
                MessageCache.getInstance().addMessageToEnd(message);
            }
        }
        // A share link has nothing to upload: it goes as a quick reply, as the conversation screen sends one.
        MessageSendManager.getInstance().sendQuickReply(context, conversation, message, new MessageSendManager.FileProgressListener() {

            // New-conversation and progress events are ignored here. Only send failure and reply
            // success reach the caller's callback.
            @Override
            public void onNewConversationSuccess(Conversation conversation) {

            }

            @Override
            public void onMessageSendFail(MXError error) {

                callback.onFail(error);
            }

            @Override
            public void onMessageReplySuccess(Conversation conversation) {

                AppSessionState.getInstance().markInProgress();
                callback.onSuccess();
            }

            @Override
            public void onFileProgressUpdate(ConversationMessage message, UploadAttachment fileInfo) {

            }
        });
    }

    /**
     * Reloads from the database only when the cache is empty. A list already filled, for example
     * by queryConversationList, is returned as it is, including any catalog changes made to its
     * entries. With no account or identity it returns the empty list.
     */
    public List<Conversation> getOrgConversationList(Context context) {
        if (orgConversationList == null || orgConversationList.isEmpty()) {
            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null && account.getCurrentIdentity() != null) {
                List<Conversation> _conversationList = DBStoreHelper.getInstance(context).getConversationList(account.getCurrentIdentity().getId());
                orgConversationList.clear();
                orgConversationList.addAll(_conversationList);
            }
        }
        return orgConversationList;
    }

    /**
     * Converts the folded list from queryConversationList into ChatConversation objects. It
     * returns an empty list, not null, when there is no account or identity.
     */
    public List<ChatConversation> getChatList(Context context) {
        Log.i("ChatManager", "[getChatList]");
        List<Conversation> userVisibleConversations = queryConversationList(context);
        List<ChatConversation> chats = new ArrayList<ChatConversation>();
        if (userVisibleConversations == null) {
            return chats;
        }
        for (Conversation c : userVisibleConversations) {
            ChatConversation chat = convertChatFromConversation(context, c);
            chats.add(chat);
        }
        return chats;
    }

    /**
     * Looks up the conversation by id for the given account and hands it, possibly null, to
     * ChatService for conversion.
     */
    public MXConversation getMXConversation(Context context, int accountId, int conversationId) {
        Conversation conversation = DBStoreHelper.getInstance(context).getConversationById(conversationId, accountId);
        return ChatService.getInstance().convertMXConversation(context, conversation);
    }

    @Deprecated
    public ChatConversation getChatConversation(Context context, int accountId, int conversationId) {

        Conversation conversation = DBStoreHelper.getInstance(context).getConversationById(conversationId, accountId);
        if (conversation != null) {
            return convertChatFromConversation(context, conversation);
        }
        return null;
    }

    /**
     * Copies the list-facing fields into a ChatConversation. The name falls back to the
     * interlocutor's user name when the conversation name is null or empty.
     */
    private ChatConversation convertChatFromConversation(Context context, Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        ChatConversation chat = new ChatConversation();
        chat.setId(conversation.getId());
        chat.setChatID(conversation.getConversation_id());
        chat.setMultiUser(conversation.isMultiUser());
        chat.setDraft(conversation.isDraft());
        chat.setDisplay_order(conversation.getDisplay_order());
        chat.setTop(conversation.isTop());
        chat.setAvatar_url(conversation.getAvatar_url());
        chat.setDraftText(conversation.getDraftText());
        chat.setLast_msg_text(conversation.getLast_msg_text());
        chat.setLast_msg_att_catalog(conversation.getLast_msg_att_catalog());
        chat.setLast_msg_article_title(conversation.getLast_msg_article_title());
        chat.setUnread_messages_count(conversation.getUnread_messages_count());
        chat.setNotify(conversation.isNotify());
        // update_at must hold a decimal long. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        chat.setUpdate_at(DateUtils.formatRelativeDate(context, Long.parseLong(conversation.getUpdate_at())));
        chat.setInterlocutor_user_ids(conversation.getInterlocutor_user_ids());
        chat.setUser_ids(conversation.getUser_ids());

        // Only OCU conversations get an ocuID, and only when getPublicOCUID resolves one.
        if (conversation.isOCUConversation()) {
            String ocuID = getPublicOCUID(context, conversation);
            if (ocuID != null) {
                chat.setOcuID(ocuID);
            }
        }

        if (conversation.getConversation_name() != null && !"".equals(conversation.getConversation_name())) {
            chat.setName(conversation.getConversation_name());
        } else {
            chat.setName(conversation.getInterlocutor_user_name());
        }
        return chat;
    }

    /**
     * Returns null when there is no OCU owner for the person id, no account or identity, or no OCU
     * info for the current identity. The caller then leaves ocuID unset.
     */
    private String getPublicOCUID(Context context, Conversation pConversation) {
        int personID = pConversation.getOcu_id();
        // First step: finds the OCU owner by the conversation's ocu id and user. Second step:
        // reads the cached OCU info for the current identity and that owner's OCU id.
        ConversationOCUOwner ocuOwner = DBStoreHelper.getInstance(context).getOcuOwnerByPersonId(personID, pConversation.getCurrent_user_id());
        if (ocuOwner == null) {
            return null;
        }
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null || account.getCurrentIdentity() == null) {
            return null;
        }
        String current_id = String.valueOf(account.getCurrentIdentity().getId());
        ConversationOcuInfo pOcuInfo = CacheManager.getInstance().getOcuInfo(current_id, ocuOwner.getOcuID());
        if (pOcuInfo == null) {
            return null;
        }
        return pOcuInfo.getOcu_id();
    }

    /**
     * Returns null, not an empty list, when there is no account or no current identity.
     */
    public List<Conversation> queryConversationList(Context context) {
        // Besides returning the folded list, this refills orgConversationList with the unfolded
        // conversations and rebuilds conversationCatalogMap, so both reflect the latest query.
        List<Conversation> conversationList = null;

        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null || account.getCurrentIdentity() == null) {
            return conversationList;
        }
        conversationList = DBStoreHelper.getInstance(context).getConversationList(account.getCurrentIdentity().getId());
        orgConversationList.clear();
        orgConversationList.addAll(conversationList);
        conversationCatalogMap.clear();
        List<Conversation> resultConversationList = new ArrayList<Conversation>();
        if (conversationList != null && !conversationList.isEmpty()) {
            List<String> catalogList = new ArrayList<String>();

            for (Conversation conversation : conversationList) {
                // Conversations with no category, or whose category is not in CacheManager, pass
                // through unchanged.
                if (conversation.getCategory_id() == null || "".equals(conversation.getCategory_id())) {
                    resultConversationList.add(conversation);
                    continue;
                }
                ConversationCatalog catalog = CacheManager.getInstance().getCatalog(conversation.getCategory_id());
                if (catalog == null) {
                    resultConversationList.add(conversation);
                    continue;
                }
                // Only the first conversation of a catalog stands for the whole catalog in the list
                if (!catalogList.contains(conversation.getCategory_id())) {
                    conversation.setType("catalog_conversation");
                    conversation.setConversation_name(catalog.getName());
                    conversation.setNotify(String.valueOf(catalog.isNotify()));
                    conversation.setAvatar_url(catalog.getAvatar_url());
                    conversation.setUnread_messages_count(DBStoreHelper.getInstance(context).getUnreadCountByCatalog(account.getCurrentIdentity().getId(), catalog.getId()));
                    resultConversationList.add(conversation);
                    catalogList.add(conversation.getCategory_id());
                }

                // Every conversation of a known catalog, the representative included, is added to
                // the catalog's list in load order.
                List<Conversation> catalogConversationList = conversationCatalogMap.get(conversation.getCategory_id());
                if (catalogConversationList == null) {
                    catalogConversationList = new ArrayList<Conversation>();
                    conversationCatalogMap.put(conversation.getCategory_id(), catalogConversationList);
                }
                catalogConversationList.add(conversation);
            }
        }

        return resultConversationList;
    }

    /**
     * Filled only by queryConversationList and cleared at the start of each call. Before any
     * query, or for an unknown catalog id, getCatalogConversations returns null.
     */
    private Map<String, List<Conversation>> conversationCatalogMap = new HashMap<String, List<Conversation>>();

    public List<Conversation> getCatalogConversations(String catalogId) {
        return conversationCatalogMap.get(catalogId);
    }

    /**
     * True only when the conversation's last message, as ConversationService returns it, has type
     * "app_message". No last message gives false.
     */
    public boolean isAppMessage(Context context, Conversation conversation) {

        ConversationService conversaService = new ConversationService();

        ConversationMessage lastMessage = conversaService.getLastMessage(context, conversation.getConversation_id());

        if (lastMessage == null) {
            return false;
        }

        if ("app_message".equals(lastMessage.getMessage_type())) {
            return true;
        }

        return false;
    }

    private View headerView;

    private boolean isHideHeaderRightButton = false;

    public boolean isHideHeaderRightButton() {
        return isHideHeaderRightButton;
    }

    public void setHideHeaderRightButton(boolean isHideHeaderRightButton) {
        this.isHideHeaderRightButton = isHideHeaderRightButton;
    }

    /**
     * Finds the conversation to send a plugin message into, then calls sendChatVideoMessage. Id 0
     * means it looks the conversation up by interlocutor ids on the server. Any other id is read
     * locally, with a server fetch by id and network when missing. It returns silently when there
     * is no account or identity.
     */
    public void updateCallMessage(Context context, final int senderId, final int conversationId, String strInterlcoutor_user_ids, String strContent) {

        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null) {
            return;
        }

        UserIdentity currentIdentity = account.getCurrentIdentity();
        if (currentIdentity == null) {
            return;
        }

        final int networkId = account.getCurrentIdentity().getNetwork_id();
        final int currentUserId = currentIdentity.getId();

        // For id 0, it fetches and saves a single conversation only when the local store has no
        // conversation with id 0 for this user. If one is found, nothing is sent.
        if (conversationId == 0) {

            boolean localStoreConversation = DBStoreHelper.getInstance(context).hasConversation(conversationId, currentUserId);
            if (!localStoreConversation) {

                new ConversationService().getSingleConversation(strInterlcoutor_user_ids, new ToastCallBack(context) {

                    @Override
                    public void success(Object response) {

                        super.success(response);

                        if (response == null) {
                            return;
                        }

                        Conversation conversationReponse = (Conversation) response;

                        // The fetched single conversation is saved locally before it becomes
                        // mConversation. The fetch by id in the other branch does not save it.
                        DBStoreHelper.getInstance(context).saveConversation(conversationReponse, true);

                        mConversation = conversationReponse;

                        sendChatVideoMessage(context, senderId, currentUserId, strContent);
                    }

                    @Override
                    public void failure(MXError error) {

                        super.failure(error);
                    }
                });
            }
        } else {
            // getConversationByID returns null for ids of zero or less without touching the
            // database, so negative ids also take the server path.
            mConversation = getConversationByID(context, conversationId, currentUserId);
            if (mConversation == null) {
                new ConversationService().getConversation(conversationId, networkId, new ToastCallBack(context) {

                    @Override
                    public void success(Object response) {

                        if (response == null) {
                            // A null response shows a fetch-failure toast through the callback's
                            // own context and leaves mConversation null.
                            UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_conversation_get_fail), Toast.LENGTH_SHORT);
                            return;
                        }
                        mConversation = (Conversation) response;
                        sendChatVideoMessage(context, senderId, currentUserId, strContent);
                    }

                    @Override
                    public void failure(MXError error) {

                        super.failure(error);
                    }
                });
            } else {
                sendChatVideoMessage(context, senderId, currentUserId, strContent);
            }
        }
    }

    /**
     * Needs mConversation to be set, normally by updateCallMessage. It stores the plugin message,
     * updates the last message and state, and appends the message to the end of MessageCache
     * whatever the message order. It then sends through MessageSendManager and broadcasts message
     * and list refreshes on success.
     */
    public void sendChatVideoMessage(Context context, int senderId, int currentUserId, String content) {
        final Context mContext = context;
        ConversationMessage conMessage = createNewPluginMessage(mContext, mConversation, senderId, content.toString());

        DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
        int ims_id = dbHelper.insertMessageRaw(conMessage);
        conMessage.setId(ims_id);
        dbHelper.updateLastMessage(conMessage, mConversation.getConversation_id(), currentUserId);

        if (mConversation.getState() == 2) {
            mConversation.setState(3);
            dbHelper.updateState(mConversation);
        }
        AppSessionState.getInstance().markInProgress();
        MessageCache.getInstance().addMessageToEnd(conMessage);
        MessageSendManager.getInstance().sendMessage(context, mConversation, conMessage, new MessageSendManager.FileProgressListener() {

            // When the send creates a new conversation on the server, the session's current key is
            // cleared and the new conversation id becomes current before the refresh broadcasts.
            @Override
            public void onNewConversationSuccess(Conversation newConversation) {

                AppSessionState.getInstance().clearCurrentKey();

                AppSessionState.getInstance().setCurrentConversationId(newConversation.getConversation_id());

                Intent messageRefreshIntent = new Intent("com.welbefen.action.message.refresh");
                mContext.sendBroadcast(messageRefreshIntent, MXKit.getInstance().getAppSignaturePermission());

                Intent conversationListRefreshIntent = new Intent(ACTION_REFRESH_CHAT_LIST);
                mContext.sendBroadcast(conversationListRefreshIntent, MXKit.getInstance().getAppSignaturePermission());

                AppSessionState.getInstance().markInProgress();
            }

            @Override
            public void onMessageSendFail(MXError error) {

            }

            @Override
            public void onMessageReplySuccess(Conversation conversation) {

                Intent messageRefreshIntent = new Intent("com.welbefen.action.message.refresh");
                mContext.sendBroadcast(messageRefreshIntent, MXKit.getInstance().getAppSignaturePermission());

                Intent conversationListRefreshIntent = new Intent(ACTION_REFRESH_CHAT_LIST);
                mContext.sendBroadcast(conversationListRefreshIntent, MXKit.getInstance().getAppSignaturePermission());

                AppSessionState.getInstance().markInProgress();
            }

            @Override
            public void onFileProgressUpdate(ConversationMessage message, UploadAttachment fileInfo) {

            }
        });
    }

    // 创建用户自定义消息
    public ConversationMessage createNewPluginMessage(Context context, Conversation conversation, int userId, String body_text) {
        int current_user_id = MXAPI.getInstance(context).currentUser().getId();
        ConversationMessage new_plugin_message = new ConversationMessage();
        new_plugin_message.setMessage_type("plugin_message");
        // A draft conversation whose id is -999 is inserted first, and the returned row id is
        // written back onto the passed conversation object.
        if (conversation.isDraft() && conversation.getId() == -999) {
            conversation.setId(DBStoreHelper.getInstance(context).insertConversation(conversation));
            AppSessionState.getInstance().markInProgress();
        }
        new_plugin_message.setConversation_id(conversation.getConversation_id());
        new_plugin_message.setBody_text(body_text);
        new_plugin_message.setCurrent_user_id(current_user_id);
        new_plugin_message.setSender_id(userId);
        new_plugin_message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        new_plugin_message.setMessage_id(new_plugin_message.hashCode());

        return new_plugin_message;
    }

    // 创建系统消息
    public ConversationMessage createSystemMessage(Context context, Conversation conversation, String body_text) {
        int current_user_id = MXAPI.getInstance(context).currentUser().getId();
        ConversationMessage system_message = new ConversationMessage();
        system_message.setMessage_type("system_message");
        system_message.setSystem("true");
        if (conversation.isDraft() && conversation.getId() == -999) {
            conversation.setId(DBStoreHelper.getInstance(context).insertConversation(conversation));
            AppSessionState.getInstance().markInProgress();
        }
        system_message.setConversation_id(conversation.getConversation_id());
        system_message.setBody_text(body_text);
        system_message.setCurrent_user_id(current_user_id);
        system_message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        system_message.setMessage_id(system_message.hashCode());

        return system_message;
    }

    /**
     * Returns null for ids of zero or less without a database lookup, and otherwise whatever the
     * lookup returns for this user.
     */
    public Conversation getConversationByID(Context context, int conversationID, int current_id) {
        Conversation conversation = null;

        if (conversationID > 0) {
            conversation = DBStoreHelper.getInstance(context).getConversationById(conversationID, current_id);
        }

        return conversation;
    }

    /**
     * Requires a current identity, but reads ClientSettings by the account id, not the identity
     * id. A missing account, identity or settings gives false.
     */
    public boolean isAllowCopyMessageEnabled() {

        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }

        int account_id = account.getAccount_id();
        ClientSettings settings = CacheManager.getInstance().getClientSettings(account_id);
        if (settings == null) {
            return false;
        }
        return settings.isAllow_copy_message();
    }

    public OnArticleMessageClickLstener getOnArticleMessageClickLstener() {
        return onArticleMessageClickLstener;
    }

    public void setOnArticleMessageClickLstener(OnArticleMessageClickLstener onArticleMessageClickLstener) {
        this.onArticleMessageClickLstener = onArticleMessageClickLstener;
    }

    public interface OnArticleMessageClickLstener {

        public boolean onClick(String messageID, String messageContent, String appid);
    }
}
