package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.Map;

/**
 * Takes a chat message that arrived by push (already checked for duplicates and revokes by
 * PushDataHandleService) and stores it the way the last-seen sync does: the message row, the
 * conversation's last message and unread count. A conversation not stored yet is fetched from
 * the server first. Then the conversation list and an open chat of that conversation are told to
 * refresh, and the host's chat notification listener is told of the message.
 */
public class IncomingMessageHandler {

    private static IncomingMessageHandler instance;

    public static synchronized IncomingMessageHandler getInstance() {
        if (instance == null) {
            instance = new IncomingMessageHandler();
        }
        return instance;
    }

    public void handleMessage(final Context context, final ConversationMessage message) {
        final UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null || message == null) {
            return;
        }
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
        Conversation conversation = dbStoreHelper.getConversationById(message.getConversation_id(), message.getCurrent_user_id());
        if (conversation != null) {
            storeMessage(context, account, conversation, message);
            return;
        }
        // Unknown conversation: fetch it (in the message's network) and store the message with it.
        int networkId = -999;
        for (Map.Entry<String, String> entry : account.getNetworkIdentifyMap().entrySet()) {
            if (String.valueOf(message.getCurrent_user_id()).equals(entry.getValue())) {
                networkId = Integer.parseInt(entry.getKey());
                break;
            }
        }
        new ConversationService().getConversation(message.getConversation_id(), networkId, new ToastCallBack(context) {

            @Override
            public void success(Object response) {
                if (response instanceof Conversation) {
                    storeMessage(context, account, (Conversation) response, message);
                }
            }

            @Override
            public void failure(MXError error) {
                Logger2.logFormat("mxmessage", "[push] conversation {} of message {} not loaded: {}",
                        message.getConversation_id(), message.getMessage_id(), error == null ? null : error.getMessage());
            }
        });
    }

    private void storeMessage(Context context, UserAccount account, Conversation conversation, ConversationMessage message) {
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
        if (message.getMessageMode() == ConversationMessage.Mode.RECEIVE_VOICE) {
            message.setNew_flag("true");
        }
        int rowId = dbStoreHelper.insertMessage(message, account.getAccount_id(), true);
        if (rowId == -1) {
            return;
        }
        int conversationId = message.getConversation_id();
        int currentUserId = message.getCurrent_user_id();
        dbStoreHelper.updateLastMessage(message, conversationId, currentUserId);

        int openConversationId = AppSessionState.getInstance().getCurrentConversationId();
        boolean isOpen = openConversationId != -999 && openConversationId == conversationId;
        boolean fromOther = message.getSender_id() != currentUserId && !message.isSystem();
        // Popup messages and messages of the open chat do not count as unread.
        if (fromOther && !message.isPopUpFlag() && !isOpen) {
            int unreadCount = dbStoreHelper.getUnreadCount(conversationId, currentUserId) + 1;
            dbStoreHelper.updateUnreadCount(conversation, unreadCount);
            conversation.setUnread_messages_count(unreadCount);
        }

        if (isOpen) {
            // The open chat rebuilds its list from the message cache, so the message goes there
            // first (newest first in DESC order), as ChatManager.shareToChatAuto does.
            if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
                MessageCache.getInstance().addMessageToFront(message);
            } else {
                MessageCache.getInstance().addMessageToEnd(message);
            }
            context.sendBroadcast(new Intent("com.welbefen.action.message.refresh"),
                    MXKit.getInstance().getAppSignaturePermission());
        }
        AppSessionState.getInstance().markInProgress();
        context.sendBroadcast(new Intent("com.welbefen.action.conversationList.refresh"),
                MXKit.getInstance().getAppSignaturePermission());
        UiHelper.sendUnreadBroadcast(context, false);

        if (fromOther && !message.isPopUpFlag() && conversation.isNotify()) {
            notifyChatMessage(context, conversation, message, isOpen);
        }
    }

    /**
     * Tells the host's listener; for the open chat it only rings.
     */
    private void notifyChatMessage(Context context, Conversation conversation, ConversationMessage message, boolean justRing) {
        MXKit.MXChatNotificationListener chatNotifyListener = MXKit.getInstance().getChatNotifyListener();
        if (chatNotifyListener == null) {
            return;
        }
        ChatMessage msg = new ChatMessage();
        msg.setContent(message.getBody_text());
        msg.setId(message.getMessage_id());
        msg.setChatID(message.getConversation_id());
        String chatName;
        if (conversation.getConversation_name() != null && !"".equals(conversation.getConversation_name())) {
            chatName = conversation.getConversation_name();
        } else {
            if (conversation.getInterlocutor_user_name() == null || "".equals(conversation.getInterlocutor_user_name())) {
                conversation.convertInterlocutor_user_name(context);
                DBStoreHelper.getInstance(context).updateInterlocutorUserNames(conversation);
            }
            chatName = conversation.getInterlocutor_user_name();
        }
        msg.setName(chatName);
        chatNotifyListener.onChatNotify(context, msg, justRing);
    }
}
