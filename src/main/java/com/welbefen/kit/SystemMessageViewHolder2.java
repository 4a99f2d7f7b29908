/*
 * Shows a system notice row. createCurrentView inflates the layout and keeps the header and text
 * views. init needs those views, so it runs afterwards: it places the message's body text in the
 * text view and passes the header view, position and message list to the inherited
 * displayMessageDescriptHeader.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.RevokedMessageViewHolder;

import java.util.List;

public final class SystemMessageViewHolder2 extends
		RevokedMessageViewHolder {

	private View currentView = null;

	private LinearLayout mx_message_descript_header = null;
	private TextView messageText = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_item_system, null);
		
        mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		messageText = (TextView) currentView.findViewById(R.id.message_text);
		return currentView;
	}

	@Override
	public void init(Context context, int position,
			List<ConversationMessage> messages) {
		final ConversationMessage message = messages.get(position);
		messageText.setText(message.getBody_text());
		displayMessageDescriptHeader(mx_message_descript_header,position, messages);
	}
}
