/*
 * Base for sent-image rows that posts image events to the inherited viewEventHandler, using the
 * same codes as the received-image holder.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.ResendableItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class SendImageViewHolder extends ResendableItemHolder {

    protected void handleImageDetailEvent(ConversationMessage message) {
        if (viewEventHandler != null) {
            // what 3 carries the whole message as obj; when no handler is set, nothing is sent.
            Message m = viewEventHandler.obtainMessage(3, message);
            viewEventHandler.sendMessage(m);
        }
    }


    protected void handleImageLoadedEvent() {
        // what 99 has no payload and is also sent when a video thumbnail loads.
        if (viewEventHandler != null) {
            viewEventHandler.sendEmptyMessage(99);
        }
    }
    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);

}
