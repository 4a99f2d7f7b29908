/*
 * Base for received-image rows that passes image events to the inherited viewEventHandler; each
 * helper does nothing when no handler is set.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.ConversationItemHolderBase;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class ReceiveImageViewHolder extends ConversationItemHolderBase {

    protected void handleImageDetailEvent(ConversationMessage message) {
        if (viewEventHandler != null) {
            // what 3 carries the whole message as obj.
            Message m = viewEventHandler.obtainMessage(3, message);
            viewEventHandler.sendMessage(m);
        }
    }

    protected void handleImageLoadedEvent() {
        if (viewEventHandler != null) {
            // what 99 has no payload; the video holders send the same code when a thumbnail loads.
            viewEventHandler.sendEmptyMessage(99);
        }
    }


    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);

}
