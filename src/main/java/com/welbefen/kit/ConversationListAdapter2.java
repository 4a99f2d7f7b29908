package com.welbefen.kit;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the conversation list. Each row shows the name, avatar, an optional "@" label and
 * sender prefix, a last-message preview, the time, an unread count or dot, and the mute and
 * failure icons. Every branch below sets both states of each view, so a recycled row keeps nothing
 * from its previous conversation.
 */
public class ConversationListAdapter2 extends BaseAdapter {

	private Context mContext;

	private List<Conversation> conversations;

	/**
	 * Maps the last message's attachment catalog to a display label. It is built from two string
	 * arrays that are paired by index.
	 */
	private Map<String, String> messageTypeMap = new HashMap<String, String>();
	private String[] messageTypeKeys;
	private String[] messageTypeValues;

	public ConversationListAdapter2(Context context,List<Conversation> conversations){
		this.mContext = context;
		this.conversations = conversations;
		
		messageTypeKeys = mContext.getResources().getStringArray(R.array.mx_conversation_message_type_key);
		messageTypeValues = mContext.getResources().getStringArray(R.array.mx_conversation_message_type_value);
		// The value array must be at least as long as the key array, or this loop throws. With
		// duplicate keys, the later value wins.
		for(int i=0;i<messageTypeKeys.length;i++){
			messageTypeMap.put(messageTypeKeys[i], messageTypeValues[i]);
		}
		
		UiHelper.initImageLoader(mContext);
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
		ConversationItemHolder holder;
		Conversation conv = conversations.get(position);
		if (convertView == null) {
			holder = new ConversationItemHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_list_item, null);
			holder.conversationName = (TextView) convertView.findViewById(R.id.conversation_name);
			holder.lastMsgTime = (TextView) convertView.findViewById(R.id.lastmsg_time);
			holder.fromName = (TextView) convertView.findViewById(R.id.conversation_from_name);
			holder.lastMsgText = (TextView) convertView.findViewById(R.id.conversation_lastmsg);
			holder.avatar = (ImageView) convertView.findViewById(R.id.conversation_avatar);
			holder.smsNum = (TextView) convertView.findViewById(R.id.sms_num);
			holder.unreadImage = (ImageView) convertView.findViewById(R.id.sms_unread_image);
			holder.failIcon = (ImageView) convertView.findViewById(R.id.conversation_message_fail_icon);
			holder.muteIcon = (ImageView) convertView.findViewById(R.id.image_mute);

			convertView.setTag(holder);
		} else {
			holder = (ConversationItemHolder) convertView.getTag();
		}

		// Pinned conversations and any with a positive display order share the highlight
		// background.
		if((conv.isTop())||conv.getDisplay_order()>0){
			convertView.setBackgroundResource(R.drawable.mx_list_item_selector_highlight);
		}else{
			convertView.setBackgroundResource(R.drawable.mx_list_item_selector);
		}
		
		String conv_avatar_url = conv.getAvatar_url();

		if (conv_avatar_url != null&&!"".equals(conv_avatar_url)) {
			UserAccount ua = CacheManager.getInstance().getUserAccount();
			// Stays 0 when there is no account or current identity, and is still passed to the
			// avatar loader.
			int id = 0;
			if(ua!=null){
				if(ua.getCurrentIdentity()!=null){
					id = ua.getCurrentIdentity().getId();
				}
			}
			
			AvatarLoader.display(holder.avatar, conv_avatar_url,id);
		}else{
			holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);		
		}

		if(conv.getConversation_name()!=null&&!"".equals(conv.getConversation_name())){
			holder.conversationName.setText(conv.getConversation_name());			
		}else{
			if(conv.getInterlocutor_user_name()==null||"".equals(conv.getInterlocutor_user_name())){
				// The derived name is written back to the database, so later binds of this row
				// skip the derivation.
				conv.convertInterlocutor_user_name(mContext);
				DBStoreHelper.getInstance(mContext).updateInterlocutorUserNames(conv);
			}
			holder.conversationName.setText(conv.getInterlocutor_user_name());	
		}
		
		//草稿内容
		String draftText = conv.getDraftText();
		
		//从缓存获取发送者
		CachePerson p = PersonCache.getInstance().getPerson(mContext,
				conv.getLast_msg_sender_id());
		String last_msg_type = conv.getLast_msg_att_catalog();

		SpannableStringBuilder fromNameSS = new SpannableStringBuilder();
		boolean showFrom = false;
		// The "@" label goes into the builder first, so a sender prefix appended below follows it
		// on the same line.
		if(conv.isSomeoneAtMe()){
			//如果被@了，显示
			fromNameSS.append(mContext.getString(R.string.mx_conversation_at_label));
			fromNameSS.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
					R.color.mx_draft_red_text)), 0, fromNameSS.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			showFrom = true;
		}
		//如果没有草稿，显示发送者
		if(p!=null){
			if(draftText==null||"".equals(draftText)){
				UserAccount ua = CacheManager.getInstance().getUserAccount();
				//没有当前身份时直接显示；否则发送人不是自己、非通知类型、且是群组时显示发送人前缀
				if(ua==null||ua.getCurrentIdentity()==null
						||(p.getPersonID() != ua.getCurrentIdentity().getId()&&!("true".equals(conv.getLast_msg_system()))&&!("revoked_message".equals(last_msg_type))
						&&(conv.isMultiUser()||"catalog_conversation".equals(conv.getType())))){
					fromNameSS.append(p.getName()+"：");
					showFrom = true;
				}
			}
		}
		
		
		if(showFrom){
			holder.fromName.setVisibility(View.VISIBLE);
			holder.fromName.setText(fromNameSS);			
		}else{
			holder.fromName.setVisibility(View.GONE);			
		}


		String lastMessageText = conv.getLast_msg_text();

		SpannableStringBuilder content = new SpannableStringBuilder();

		// A draft replaces the last-message preview unless someone has @-mentioned the user. With
		// both present, the last message is shown, and the sender prefix is still suppressed
		// because a draft exists.
		if (draftText != null&&!"".equals(draftText)&&!conv.isSomeoneAtMe()) {
			//如果草稿不为空,显示草稿
			content.append(mContext.getString(R.string.mx_conversation_draft_label));
			content.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
					R.color.mx_draft_red_text)), 0, content.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			SpannableStringBuilder ss = new SpannableStringBuilder(draftText);
			
			ss = EmojiFormatter.getInstance(mContext).format(mContext, ss);
			holder.lastMsgText.setText(content.append(ss));

		}else if ("text_message".equals(last_msg_type)|| "notice_message".equals(last_msg_type)) {
			if (lastMessageText != null&&!"".equals(lastMessageText)) {
				// The cast relies on Html.fromHtml returning a SpannableStringBuilder.
				SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(lastMessageText);
				ss = EmojiFormatter.getInstance(mContext).format(mContext, ss);
				holder.lastMsgText.setText(ss);				
			}else{
				holder.lastMsgText.setText("");
			}
		}else if ("system_message".equals(last_msg_type)||"revoked_message".equals(last_msg_type)) {
			if (lastMessageText != null&&!"".equals(lastMessageText)) {
				holder.lastMsgText.setText(lastMessageText);				
			}else{
				holder.lastMsgText.setText("");
			}
		}else if ("rich_content_message".equals(last_msg_type)||"notification".equals(last_msg_type)){
			if(conv.getLast_msg_article_title()!=null&&!"".equals(conv.getLast_msg_article_title())){
				holder.lastMsgText.setText(conv.getLast_msg_article_title());
			}else{
				holder.lastMsgText.setText("");
			}
		}else if ("plugin_message".equals(last_msg_type)){
			// The generic custom-message label stays unless the text parses as JSON, has a
			// non-empty "key", and a registered plugin matches it.
			holder.lastMsgText.setText(mContext.getString(R.string.mx_label_msg_type_custom_msg));
			
			JSONObject ob = null;
			try{
				ob = JSON.parseObject(lastMessageText);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(ob!=null){
				String key = ob.getString("key");
				if(key!=null&&!"".equals(key)){
					MXChatPlugin plugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(key);
					if(plugin!=null){
						String name = plugin.getName();
						if((name==null||"".equals(name))&&plugin.getNameResStringID()!=0){
							name = mContext.getString(plugin.getNameResStringID());
						}
						holder.lastMsgText.setText("["+name+"]");
					}
				}
			}
		}else if("app_message".equals(last_msg_type)){
			String html = conv.getLast_msg_text();
			// Nothing guards this parse, so the last message text must be a JSON object string
			// here.
			JSONObject ob = JSONObject.parseObject(html);
			String tip = ob.getString("content");
			holder.lastMsgText.setText(tip);
		}else if(last_msg_type!=null&&!"".equals(last_msg_type)){
			if(messageTypeMap.containsKey(last_msg_type)){
				// Share links show the label, a space, then the message text, for example "label
				// text".
				if(last_msg_type.equals("share_link")){
					holder.lastMsgText.setText(messageTypeMap.get(last_msg_type)+" "+lastMessageText);	
				}else{
					holder.lastMsgText.setText(messageTypeMap.get(last_msg_type));	
				}
			}else{
				// Unknown types fall back to the label of the first key in the array.
				holder.lastMsgText.setText(messageTypeMap.get(messageTypeKeys[0]));	
			}
		}else{
			holder.lastMsgText.setText("");
		}

		// "0" and "1" count as no time. Any other value must parse as a long, or parseLong throws.
		if (conv.getUpdate_at() != null&&!"".equals(conv.getUpdate_at())&&!"1".equals(conv.getUpdate_at())&&!"0".equals(conv.getUpdate_at())) {
			holder.lastMsgTime.setText(DateUtils.formatRelativeDate(mContext, Long.parseLong(conv.getUpdate_at())));
		}else{
			holder.lastMsgTime.setText("");
		}
		
		if(conv.getLast_msg_state()==ConversationMessage.MESSAGE_STATE_FAIL){
			holder.failIcon.setVisibility(View.VISIBLE);
		}else{
			holder.failIcon.setVisibility(View.GONE);
		}
		
		if(conv.isNotify()){
			holder.muteIcon.setVisibility(View.GONE);
			int unreadCount = conv.getUnread_messages_count();
			if(unreadCount>0){
				holder.smsNum.setVisibility(View.VISIBLE);
				// Counts above 99 are capped, so 150 is shown as "99+".
				String unreadCountString = unreadCount>99?"99+":String.valueOf(unreadCount);
				holder.smsNum.setText(unreadCountString);							
			}else{
				holder.smsNum.setVisibility(View.GONE);
			}
			holder.unreadImage.setVisibility(View.GONE);
		}else{
			// Muted conversations show a dot instead of a count, and catalog conversations never
			// show the mute icon.
			if(!"catalog_conversation".equals(conv.getType())){
				holder.muteIcon.setVisibility(View.VISIBLE);				
			}else{
				holder.muteIcon.setVisibility(View.GONE);				
			}
			
			if(conv.getUnread_messages_count()>0){
				holder.unreadImage.setVisibility(View.VISIBLE);											
			}else{
				holder.unreadImage.setVisibility(View.GONE);		
			}
			holder.smsNum.setVisibility(View.GONE);
		}


		return convertView;
	}

	class ConversationItemHolder {
		TextView conversationName;
		TextView lastMsgTime;
		TextView fromName;
		TextView lastMsgText;
		ImageView avatar;
		TextView smsNum;
		ImageView unreadImage;
		ImageView failIcon;
		ImageView muteIcon;
	}

}
