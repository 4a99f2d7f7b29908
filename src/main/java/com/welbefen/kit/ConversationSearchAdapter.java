/*
 * Shows conversation search results, one row per conversation with an avatar, a name, a relative
 * time, the matched message text and a mute icon. Names and message text are parsed as HTML, so
 * marked-up matches render as styled text. Binding a row may fill in a missing counterpart user
 * name and store it through DBStoreHelper from inside getView.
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

import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ConversationSearchAdapter extends BaseAdapter {
	private Context mContext;
	private List<Conversation> conversations;
	private ImageLoader imageLoader = null;

	public ConversationSearchAdapter(Context context, List<Conversation> conversations) {
		this.mContext = context;
		this.conversations = conversations;

		// Makes sure the shared ImageLoader is set up before getInstance is used for loading.
		UiHelper.initImageLoader(mContext);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchItemHolder holder;
		Conversation conv = conversations.get(position);
		if (convertView == null) {
			holder = new SearchItemHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.conversationName = (TextView) convertView.findViewById(R.id.conversation_name);
			holder.searchResult = (TextView) convertView.findViewById(R.id.search_result);
			holder.timeText = (TextView) convertView.findViewById(R.id.search_message_time);
			holder.muteIcon = (ImageView) convertView.findViewById(R.id.image_mute);

			convertView.setTag(holder);
		} else {
			holder = (SearchItemHolder) convertView.getTag();
		}

		String conv_avatar_url = conv.getAvatar_url();

		if (conv_avatar_url != null && !"".equals(conv_avatar_url)) {
			// Avatar URLs are relative paths joined to the configured server host.
			String image_url = MXKit.getInstance().getKitConfiguration().getServerHost() + conv_avatar_url;
			imageLoader.displayImage(image_url, holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
		} else {
			// Sets the default directly, so a recycled row does not keep an earlier conversation's
			// avatar.
			holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
		}

		if (conv.getUpdate_at() != null && !"".equals(conv.getUpdate_at())) {
			// update_at must hold a decimal long; Long.parseLong throws NumberFormatException on
			// anything else.
			holder.timeText.setText(DateUtils.formatRelativeDate(mContext, Long.parseLong(conv.getUpdate_at())));
			holder.timeText.setVisibility(View.VISIBLE);
		} else {
			holder.timeText.setVisibility(View.GONE);
		}

		// Name precedence is the search hit name, then the conversation name, then the
		// counterpart's user name.
		if (conv.getSearchHitName() != null && !"".equals(conv.getSearchHitName())) {
			holder.conversationName.setText(Html.fromHtml(conv.getSearchHitName()));

		} else {
			if (conv.getConversation_name() != null && !"".equals(conv.getConversation_name())) {
				holder.conversationName.setText(Html.fromHtml(conv.getConversation_name()));
			} else {
				if (conv.getInterlocutor_user_name() == null || "".equals(conv.getInterlocutor_user_name())) {
					// When the user name is empty, it is derived from the conversation and then
					// saved through DBStoreHelper before being shown.
					conv.convertInterlocutor_user_name(mContext);
					DBStoreHelper.getInstance(mContext).updateInterlocutorUserNames(conv);
				}
				holder.conversationName.setText(conv.getInterlocutor_user_name());
			}
		}

		if (conv.getLast_msg_text() != null) {
			// The cast relies on Html.fromHtml returning a SpannableStringBuilder, which is then
			// passed through EmojiFormatter before display.
			SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(conv.getLast_msg_text());
			ss = EmojiFormatter.getInstance(mContext).format(mContext, ss);
			holder.searchResult.setText(ss);
			holder.searchResult.setVisibility(View.VISIBLE);
		} else {
			holder.searchResult.setVisibility(View.GONE);
		}
		
		// The mute icon shows only when notifications for the conversation are off.
		if(conv.isNotify()){
			holder.muteIcon.setVisibility(View.GONE);
		}else{
			holder.muteIcon.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class SearchItemHolder {
		ImageView avatar;
		TextView conversationName;
		TextView timeText;
		TextView searchResult;
		ImageView muteIcon;
	}
}
