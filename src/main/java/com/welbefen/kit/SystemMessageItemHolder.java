/*
 * Renders a system notice row: createCurrentView inflates the system layout and caches the header
 * and text views, which init then fills. init shows the message body as it is, with no escaping or
 * HTML conversion, and leaves the header to displayMessageDescriptHeader, which works from the
 * whole list.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.SystemMessageViewHolder;

import java.util.List;

public final class SystemMessageItemHolder extends SystemMessageViewHolder {

    private LinearLayout mx_message_descript_header = null;

    private TextView messageText = null;

    @Override
    public View createCurrentView(Context context) {
        View currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_system,
                null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        messageText = (TextView) currentView.findViewById(R.id.message_text);
        return currentView;
    }

    @Override
    public void init(Context context, int postion, List<ConversationMessage> data) {
        // There is no empty check, so the position must index into data.
        ConversationMessage message = data.get(postion);
        messageText.setText(message.getBody_text());

        displayMessageDescriptHeader(mx_message_descript_header, postion, data);
    }

}
