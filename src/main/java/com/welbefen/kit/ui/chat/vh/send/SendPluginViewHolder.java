/*
 * Abstract base for sent plugin rows built on ResendableItemHolder; subclasses implement init,
 * which also takes the fowardflag Boolean.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;

import com.welbefen.kit.ResendableItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class SendPluginViewHolder extends ResendableItemHolder {
    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean fowardflag);

}
