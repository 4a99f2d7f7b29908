/*
 * Row holder for plugin messages: the body text is parsed as JSON whose "key" names a registered
 * chat plugin and whose "data" object, with conversation_id added, is passed to that plugin as a
 * JSON string to build the row's content view. Forward selection is kept in isselected, seeded
 * from the message and toggled by forwardView clicks, which report each change to
 * mOnselectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.vh.AlonePluginViewHolder;

import java.util.List;

public final class PluginMessageViewHolder extends AlonePluginViewHolder {
	
	@Override
	public void init(Context context, final int position, final List<ConversationMessage> messages,Boolean isSelected) {
		final ConversationMessage message = messages.get(position);

		JSONObject data = null;
		try {
			data = JSONObject.parseObject(message.getBody_text());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Bad JSON, a missing key or an unregistered plugin leaves the plugin area empty, but the
		// selection and header setup below still run.
		if (data != null) {
			String key = data.getString("key");
			if(key != null && !"".equals(key)) {
				MXChatPlugin plugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(key);
				if (plugin != null) {
					JSONObject pluginData = data.getJSONObject("data");
					pluginData.put("conversation_id", message.getConversation_id());
					View pluginView = plugin.getPluginView(context, pluginData.toJSONString());
					if (pluginView != null) {
						pluginView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return PluginMessageViewHolder.this.handleLongClickEvent(v.getContext(),position,message);
							}
						});
						addPluginView(pluginView);
					}
				}
			}
		}
		isselected = messages.get(position).isForward();
		forwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored state, mirrors it on the button and notifies the listener,
				// which must be set before the first click.
				PluginMessageViewHolder.this.isselected = !PluginMessageViewHolder.this.isselected;
				imgbtn_message_selected.setSelected(PluginMessageViewHolder.this.isselected);
				mOnselectedListener.onSelectedChanged(PluginMessageViewHolder.this.isselected);
			}
		});
		displayMessageDescriptHeader( mx_message_descript_header , position , messages );
	}

	public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener listener){
		this.mOnselectedListener = listener;
	}
	
	/**
	 * Applies the holder's stored isselected state to the button only when visible is true.
	 */
	public void setSelectState(Boolean visible, Boolean isselected){
		if(visible){
			imgbtn_message_selected.setSelected(this.isselected);
		}
	}
}
