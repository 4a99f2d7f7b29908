/*
 * Base for sent share-link rows; handleShareLinkEvent posts what 9 to viewEventHandler when a
 * handler is set.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.ResendableItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class SendShareLinkViewHolder extends ResendableItemHolder {


    protected void handleShareLinkEvent(int pos) {
        if (viewEventHandler != null) {
            // The position is sent as a String, so pos 5 arrives as obj "5", not as an Integer.
            Message m = viewEventHandler.obtainMessage(9, String.valueOf(pos));
            viewEventHandler.sendMessage(m);
        }
    }

    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);

}
