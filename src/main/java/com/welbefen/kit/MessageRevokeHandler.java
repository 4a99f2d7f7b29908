/*
 * Applies revoke notices to locally stored chat messages: for each entry in the array it rewrites
 * the stored message as a revoked placeholder, updates the conversation's last message, and tells
 * the UI or the notification listener. Entries are checked against the signed-in user's identity
 * in that network and against MessageDeduplicator, so each message is processed at most once per
 * user. After the loop a single conversation-list refresh is sent if any conversation was touched.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

public class MessageRevokeHandler {

  public void handleRevokedMessages(Context context, JSONArray revokedMessages) {

    if (revokedMessages == null)
      return;

    UserAccount userAccount = CacheManager.getInstance().getUserAccount();
    if (userAccount == null)
      return;

    JSONObject revokedMessage;
    boolean updated = false;
    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
    for (int i = 0; i < revokedMessages.size(); i++) {
      revokedMessage = revokedMessages.getJSONObject(i);
      int messageId = revokedMessage.getIntValue("message_id");
      int conversationId = revokedMessage.getIntValue("conversation_id");
      int networkId = revokedMessage.getIntValue("network_id");
      int operator_person_id = revokedMessage.getIntValue("revoker_id");
      // Entries lacking a positive message, conversation, network or revoker ID are skipped.
      if (messageId < 1 || conversationId < 1 || networkId < 1 || operator_person_id < 1) {
        continue;
      }

      // Maps the notice's network ID to the current user's person ID in that network; a user with
      // no entry for that network skips the notice.
      String currentUserIdStr = userAccount.getNetworkIdentifyMap().get(String.valueOf(networkId));
      if (currentUserIdStr == null || "".equals(currentUserIdStr)) {
        continue;
      }

      // A pair record means this message was already revoked for this user, so repeated notices
      // are ignored.
      if (MessageDeduplicator.getInstance().hasPairRecord(messageId, Integer.parseInt(currentUserIdStr))) {
        continue;
      }

      ConversationMessage message = dbStoreHelper.getMessageByMessageId(
          String.valueOf(messageId), Integer.parseInt(currentUserIdStr));

      // Not stored locally: the message ID alone is recorded and the entry is skipped without
      // touching the database.
      if (message == null) {
        MessageDeduplicator.getInstance().addIdRecord(messageId);
        continue;
      }

      message.setMessage_type("revoked_message");
      // The placeholder text depends on who revoked: the current user gets the by-me label, anyone
      // else gets their cached name, or an empty string if the person is not cached, followed by
      // the revoke label.
      if (Integer.parseInt(currentUserIdStr) == operator_person_id) {
        message.setBody_text(context.getString(R.string.mx_conversation_message_revoke_label_by_me)
            + context.getString(R.string.mx_conversation_message_revoke_label));
      } else {
        CachePerson person = PersonCache.getInstance().getPerson(context, operator_person_id);
        message.setBody_text((person != null ? person.getName() : "") + context.getString(
            R.string.mx_conversation_message_revoke_label));
      }

      dbStoreHelper.updateMessageBody(message);
      final Conversation conversation = dbStoreHelper.getConversationById(conversationId,
          Integer.parseInt(currentUserIdStr));

      // Without a stored conversation the message body is still updated, but no UI is notified and
      // this entry does not set updated.
      if (conversation != null) {

        int currentConversationId = AppSessionState.getInstance().getCurrentConversationId();
        // The conversation is on screen only when an ID is set (not -999) and matches this
        // notice's conversation; then the in-memory message cache is updated and the open message
        // list is told to refresh.
        boolean validCurrentContext = (currentConversationId != -999)
            && (conversationId == currentConversationId);
        if (validCurrentContext) {
          ConversationMessage oldMessage = new ConversationMessage();
          oldMessage.setMessage_id(messageId);
          MessageCache.getInstance().replaceMessage(message, message);
          context.sendBroadcast(new Intent("com.welbefen.action.message.refresh"),
              MXKit.getInstance().getAppSignaturePermission());
        } else
          if (Integer.parseInt(currentUserIdStr) != operator_person_id) {
            notifyChatMessage(context, conversation, message);
          }

        // The revoked message may have been the latest, so the conversation's last-message summary
        // is recomputed from the database.
        ConversationMessage latestMessage = dbStoreHelper.getLatestMessage(conversationId,
            Integer.parseInt(currentUserIdStr));
        dbStoreHelper.updateLastMessage(latestMessage, conversationId, Integer.parseInt(currentUserIdStr));
        updated = true;
      }
      // Records the pair even when the conversation was missing, so later notices for this message
      // are skipped.
      MessageDeduplicator.getInstance().addPairRecord(messageId, Integer.parseInt(currentUserIdStr));
    }

    if (updated) {
      this.refreshConversationList(context);
    }
  }

  /**
   * Builds a ChatMessage from the revoked message and passes it to the registered listener; the
   * title is the conversation name, or else the interlocutor names, computed and saved to the
   * database first if they are empty.
   */
  private void notifyChatMessage(Context context, Conversation convsersation, ConversationMessage message) {

    if (message == null || "".equals(message)) {
      return;
    }

    String text = message.getBody_text();
    ChatMessage msg = new ChatMessage();
    msg.setContent(text);
    msg.setId(message.getMessage_id());
    msg.setChatID(message.getConversation_id());
    String chatName = "";

    if ((convsersation.getConversation_name() != null) && !"".equals(convsersation.getConversation_name())) {
      chatName = convsersation.getConversation_name();
    } else {
      if ((convsersation.getInterlocutor_user_name() == null) || "".equals(convsersation.getInterlocutor_user_name())) {
        convsersation.convertInterlocutor_user_name(context);
        DBStoreHelper.getInstance(context).updateInterlocutorUserNames(convsersation);
      }
      chatName = convsersation.getInterlocutor_user_name();
    }
    msg.setName(chatName);

    MXKit.MXChatNotificationListener chatNotifyListener = MXKit.getInstance().getChatNotifyListener();
    if (chatNotifyListener != null) {
      chatNotifyListener.onMessageRevoked(context, msg);
    }
  }

  private void refreshConversationList(Context context) {
    final Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
    // Marks the session in progress before broadcasting the list refresh and the unread count
    // update.
    AppSessionState.getInstance().markInProgress();
    context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
    UiHelper.sendUnreadBroadcast(context, false);
  }

}
