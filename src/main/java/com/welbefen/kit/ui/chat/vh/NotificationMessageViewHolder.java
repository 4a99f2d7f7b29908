/*
 * Base of chat rows for notification messages: subclasses fill a row from the message list at an
 * index, and an article's detail event goes to the inherited event handler.
 */
package com.welbefen.kit.ui.chat.vh;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.ConversationItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;

import java.util.List;

public abstract class NotificationMessageViewHolder extends ConversationItemHolder {



    protected void handleDetailEvent(ConversationMessageArticle item) {
        // With no handler set, the event is dropped.
        if (viewEventHandler != null) {
            // The message carries what 2 and the article as obj.
            Message m = viewEventHandler.obtainMessage(2, item);
            viewEventHandler.sendMessage(m);
        }
    }

    /**
     * firstUnreadMessageId is the id of the first unread message, whose row shows the new-item
     * mark.
     */
    public abstract void init(Context currentContext, int firstUnreadMessageId, int index, List<ConversationMessage> messages);

    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages);
}
