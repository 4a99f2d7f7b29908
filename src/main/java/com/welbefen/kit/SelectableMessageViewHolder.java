package com.welbefen.kit;

/**
 * Adds nothing of its own; MessageListAdapter2 names the holders' selection listener
 * (ConversationItemHolder.OnSelectedListener) through it.
 */
public abstract class SelectableMessageViewHolder extends ConversationItemHolder {

}
