/*
 * List adapter for message search results: each row shows the sender's avatar and name from
 * PersonCache, a relative time from created_at, and a one-line summary chosen by message type. The
 * constructor sets up the image loader and pairs two string arrays into typeNameMap. getView
 * reuses rows through the ViewHolder tag and resets every shown field on each call, so recycled
 * rows don't keep values from an earlier message.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {

	private List<ConversationMessage>		messages;
	private Context							mContext;
	private ImageLoader						imageLoader				= null;
	private String[]						typeKeys;
	private String[]						typeValues;
	private Map<String, String>	            typeNameMap						= new HashMap<String, String>();

	public SearchResultAdapter(Context context, List<ConversationMessage> messages) {
		mContext = context;
		this.messages = messages;
		// 初始化imageloader
		UiHelper.initImageLoader(this.mContext);
		imageLoader = ImageLoader.getInstance();

		// The arrays are paired by index, so typeValues must be at least as long as typeKeys; the
		// first key also serves as the fallback for unknown types below.
		typeKeys = mContext.getResources().getStringArray(R.array.mx_conversation_message_type_key);
		typeValues = mContext.getResources().getStringArray(R.array.mx_conversation_message_type_value);
		for (int i = 0; i < typeKeys.length; i++) {
			typeNameMap.put(typeKeys[i], typeValues[i]);
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ConversationMessage conversationMessage = messages.get(position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.conversationName = (TextView) convertView.findViewById(R.id.conversation_name);
			holder.searchResult = (TextView) convertView.findViewById(R.id.search_result);
			holder.timeText = (TextView) convertView.findViewById(R.id.search_message_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Ids of 0 or below, or a person not in the cache, get the default avatar and a blank
		// name; a cached person with no avatar url keeps the name but shows the default avatar.
		if (conversationMessage.getSender_id() > 0) {
			CachePerson senderPerson = PersonCache.getInstance().getPerson(mContext, conversationMessage.getSender_id());
			if (senderPerson != null) {
				if (senderPerson.getAvatar_url() != null && !"".equals(senderPerson.getAvatar_url())) {
					imageLoader.displayImage(senderPerson.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
				} else {
					holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
				}
				holder.conversationName.setText(senderPerson.getName());
			} else {
				holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
				holder.conversationName.setText("");
			}
		} else {
			holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
			holder.conversationName.setText("");
		}

		if (conversationMessage.getCreated_at() != null && !"".equals(conversationMessage.getCreated_at())){
			String timeStampStr = conversationMessage.getCreated_at();
			
			// created_at must be a decimal millisecond string; an empty or null value hides the
			// time instead.
			long time = Long.parseLong(timeStampStr);
			
			holder.timeText.setText(DateUtils.formatRelativeDate(mContext, time));
			holder.timeText.setVisibility(View.VISIBLE);
		} else {
			holder.timeText.setVisibility(View.GONE);
		}
		
		String body_text = conversationMessage.getBody_text();
		String message_type = conversationMessage.getMessage_type();
		if ("text_message".equals(message_type)) {
			if (body_text != null) {
				// Text bodies are parsed as HTML before emoji formatting; the cast relies on
				// Html.fromHtml returning a SpannableStringBuilder.
				holder.searchResult.setText(EmojiFormatter.getInstance(mContext).formatEmoji(mContext,(SpannableStringBuilder)Html.fromHtml(body_text)));
			} else {
				holder.searchResult.setText("");
			}
		} else if("revoked_message".equals(message_type)) {
			if (body_text != null){
				holder.searchResult.setText(body_text);
			} else {
				holder.searchResult.setText("");
			}
		} else if ("plugin_message".equals(message_type)) {
			// 插件消息
			holder.searchResult.setText(mContext.getString(R.string.mx_label_msg_type_custom_msg));
			// The generic custom-message label set just above stays when parsing fails, the key is
			// empty or no plugin is registered; otherwise the plugin title in brackets replaces
			// it.
			JSONObject data = null;
			try {
				data = JSON.parseObject(body_text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				String key = data.getString("key");
				if(key != null && !"".equals(key)) {
					MXChatPlugin plugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(key);
					if (plugin != null) {
						String title = plugin.getName();					
						// An empty plugin name falls back to its string resource when the id is
						// nonzero; with neither, the text becomes "[]" or "[null]".
						if ((title == null || "".equals(title)) && plugin.getNameResStringID() != 0 ){
							title = mContext.getString(plugin.getNameResStringID());
						}
						holder.searchResult.setText("[" + title + "]");	
					}
				}
			} 
		} else if (message_type != null && !"".equals(message_type)) {
			if (typeNameMap.containsKey(message_type)) {
				
				// Share links append the link title after the type name and a space; with no
				// ShareLink only the trailing space is added.
				if(message_type.equals("share_link")){
				    ShareLink shareLink = conversationMessage.getShareLink();
				    holder.searchResult.setText(typeNameMap.get(message_type) + " " + ((shareLink != null) ? shareLink.getTitle() : ""));
				}else{
				    holder.searchResult.setText(typeNameMap.get(message_type));
				}
			} else {
				// 消息类型有问题的情况下，给用户看一个未知消息类型
				holder.searchResult.setText(typeNameMap.get(typeKeys[0]));
			}
		} else {
			holder.searchResult.setText("");
		}

		return convertView;
	}

	class ViewHolder {
		ImageView avatar;
		TextView conversationName;
		TextView searchResult;
		TextView timeText;
	}
}
