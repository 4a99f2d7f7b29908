/*
 * Supplies a fixed placeholder row for received plugin messages. createCurrentView inflates a
 * static layout, and init does nothing, so every message bound here shows the same view whatever
 * its data or position.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;

import java.util.List;

public final class ReceivePluginPlaceholderHolder extends ReceivePluginViewHolder {

    private View currentView = null;

    public ReceivePluginPlaceholderHolder() {
    }

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(
                R.layout.mx_conversation_message_item_placeholder, null);
        return currentView;
    }

    @Override
    public void init(Context context, int postion, List<ConversationMessage> data, Boolean isSelected) {}

}
