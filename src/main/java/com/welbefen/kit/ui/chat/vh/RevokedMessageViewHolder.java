/*
 * Abstract base for revoked-message rows; it only adds the init binding method that subclasses
 * implement on top of ConversationItemHolder.
 */
package com.welbefen.kit.ui.chat.vh;

import android.content.Context;

import com.welbefen.kit.ConversationItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class RevokedMessageViewHolder extends ConversationItemHolder {
    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages);
}
