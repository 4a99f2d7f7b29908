/*
 * Gathers chat helper operations behind one shared instance obtained from getInstance. A plugin
 * message can leave in two ways. It can be wrapped as JSON in a new ConversationMessage by
 * createNewPluginMessage and handed to MessageSendManager, or it can be passed as an intent extra
 * to App2AppBlankActivity. The other methods read from or write to the DBStoreHelper store for
 * conversations, latest messages and apps, or pass launch requests on to UrlAppLaunchHelper and
 * AppCenterController. The class keeps no state besides the shared instance, so its calls need no
 * fixed order.
 */
package com.welbefen.kit.ui.chat.internal;

import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;

public class ChatController {
    private static ChatController instance;
    private static Object lock = new Object();


    public static ChatController getInstance() {
        // The null test runs outside the lock and only the assignment runs inside it, so the
        // object is built by a call that finds the field empty, and later calls return the stored
        // one.
        if (ChatController.instance == null) {
            synchronized (ChatController.lock) {
                ChatController.instance = new ChatController();
            }

        }

        return ChatController.instance;
    }

    /**
     * Sends through MessageSendManager. currentUserId becomes both the sender id and the
     * current user id of the built message.
     */
    public void sendPluginMessage(MXChatPluginMessge message, Context context, Conversation conversation, int currentUserId, MessageSendManager.MessageSendListener listener) {
        ConversationMessage new_message = createNewPluginMessage(message.toJsonString(), conversation.getConversation_id(), currentUserId);
        MessageSendManager.getInstance().sendMessage(context, conversation, new_message, listener);
    }

    public void sendPluginMessage(final MXChatPluginMessge message, final Context context, final int position) {
        // The blank activity performs the actual send for this app-to-app type
        Intent intent = new Intent(context, App2AppBlankActivity.class);
        // The extras carry the type code 104 and the plugin message object under the
        // CUSTOM_MESSAGE key.
        intent.putExtra("app2appType", 104);
        intent.putExtra("CUSTOM_MESSAGE", message);
        context.startActivity(intent);

    }

    /**
     * Builds an unsent plugin message whose body is the plugin's JSON text and whose send state
     * starts as sending.
     */
    public ConversationMessage createNewPluginMessage(String message, int conversationId, int currentUserId) {
        ConversationMessage new_message = new ConversationMessage();
        new_message.setMessage_type("plugin_message");
        new_message.setConversation_id(conversationId);
        new_message.setBody_text(message);
        new_message.setCurrent_user_id(currentUserId);
        new_message.setSender_id(currentUserId);
        // created_at holds the current epoch time in milliseconds, written as a decimal string
        // rather than a formatted date.
        new_message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        new_message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        // The id comes from this new object's hashCode, not from the store or the server, and it
        // is set after the other fields.
        new_message.setMessage_id(new_message.hashCode());

        return new_message;
    }

    public Conversation getConversationByID(Context context, int conversationId, int currentUserId) {
        // Ids of zero or below return null without opening the store: conversationId 0 yields
        // null, while 7 is looked up for currentUserId.
        if (conversationId > 0) {

            return DBStoreHelper.getInstance(context).getConversationById(conversationId, currentUserId);

        }

        return null;
    }

    public void launchPluginByUrl(Context context, String url) {
        NativeOperation nativeOperation = new NativeOperation();
        // The URL is parsed into a NativeOperation first, and that operation is then launched with
        // null as the third argument.
        nativeOperation.construct(url);
        UrlAppLaunchHelper.getInstance().launch(context, nativeOperation, null);
    }

    public boolean launchCustomSetting(Context context, String appId, int position) {
        CacheManager cacheManager = CacheManager.getInstance();
        UserAccount ua = cacheManager.getUserAccount();
        // The -1 start value is never passed on, because the app lookup runs only inside the
        // branch that replaces it.
        int identifyID = -1;
        // Returns false when there is no cached account, no current identity, or no app stored
        // under appId for that identity's id; otherwise it returns what handleSettingLauncher
        // reports.
        if (ua != null && ua.getCurrentIdentity() != null) {
            identifyID = ua.getCurrentIdentity().getId();
            AppInfo info = DBStoreHelper.getInstance(context).getAppByAppId(identifyID, appId);
            if (info == null)
                return false;

            return AppCenterController.getInstance().handleSettingLauncher(context, info, position);

        }

        return false;
    }

    public void updateConversationLastMessageByConversationID(Context context, int conversationId, int currentUserId) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);

        // The newest stored message is fetched first and then written back as the conversation's
        // last message, so the conversation record follows the message table.
        ConversationMessage lastMessage = dbHelper.getLatestMessage(conversationId, currentUserId);

        dbHelper.updateLastMessage(lastMessage, conversationId, currentUserId);

    }

}
