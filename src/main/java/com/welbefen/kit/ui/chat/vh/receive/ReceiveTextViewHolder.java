/*
 * Abstract base for received text rows on ConversationItemHolderBase; subclasses implement init,
 * which also takes the fowardflag Boolean.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;

import com.welbefen.kit.ConversationItemHolderBase;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class ReceiveTextViewHolder extends ConversationItemHolderBase {

    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);

}
