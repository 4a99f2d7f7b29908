/*
 * Row holder for received placeholder messages: createCurrentView inflates the placeholder layout
 * with no parent and keeps it in currentView, and init binds nothing, so such rows show only that
 * static layout.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;

import java.util.List;

public final class ReceivePlaceholderViewHolder extends ReceivePluginViewHolder {

	private View currentView = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_item_placeholder_big, null);
		return currentView;
	}

	@Override
	public void init(Context context, final int position,
			List<ConversationMessage> messages, Boolean isSelected) {

	}

}
