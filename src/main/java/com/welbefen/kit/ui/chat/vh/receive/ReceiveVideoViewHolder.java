/*
 * Base for received-video rows that posts start and thumbnail events to viewEventHandler; each
 * helper does nothing when no handler is set.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.ConversationItemHolderBase;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class ReceiveVideoViewHolder extends ConversationItemHolderBase {
    protected void handleVideoStartEvent(int pos) {
        if (viewEventHandler != null) {
            // what 4 carries the row position as a String, so pos 3 becomes "3".
            Message m = viewEventHandler.obtainMessage(4, String.valueOf(pos));
            viewEventHandler.sendMessage(m);
        }
    }

    protected void handleThumbnailLoadedEvent() {
        if (viewEventHandler != null) {
            // Uses the same code 99 as the image holders' loaded event.
            viewEventHandler.sendEmptyMessage(99);
        }
    }


    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);
}
