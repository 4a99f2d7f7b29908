/*
 * Base for chat message row holders: subclasses build the row in createCurrentView and call the
 * protected helpers to fill shared parts (time header, avatar, sender name) and to report user
 * actions. Each report goes through the shared viewEventHandler as an android.os.Message whose obj
 * is the row position as a string, or the @ text for handleAtEvent. setViewEventHandler must be
 * called before actions can be reported; until then the helpers return false or do nothing.
 * getDisableItems decides which long-press menu labels go along with a long click.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public abstract  class ConversationItemHolder{
    /**
     * Off by default, so displayUserName hides the name until setNeedSenderName(true) is called.
     */
    private boolean isNeedSenderName = false;
	
	public interface OnSelectedListener{
		public void onSelectedChanged(Boolean state);
	}

	// 创建针对不同消息的处理方式
	public abstract View createCurrentView(Context context);
	
	public void setViewEventHandler(Handler viewEventHandler){
		this.viewEventHandler = viewEventHandler;
	}
	
	public void setNeedSenderName( boolean isNeedSenderName ){
	    this.isNeedSenderName = isNeedSenderName;
	}
	
	// 单条消息可以有个处理器，负责处理消息上触发的各方面view事件，譬如：长按事件，点击查看详情事件，点击转发事件等等
	protected Handler	   viewEventHandler	  = null;
	
	/**
	 * Sends code 5 with the position as a string and returns true so the long click counts as
	 * handled; returns false when no handler is set.
	 */
	protected boolean handleLongClickEvent(int position) {
		if (viewEventHandler != null) {
			// 告知用户可以对这条消息进行长按操作
			Message msg = viewEventHandler.obtainMessage(
					5,
					String.valueOf(position));
			viewEventHandler.sendMessage(msg);
			return true;
		}
		return false;
	}
	
	/**
	 * Sends the same code 5 message as the one-argument form, plus a Bundle under "disableItems"
	 * holding the labels from getDisableItems; the Bundle is attached only when that list is
	 * non-empty, so a message may carry no data.
	 */
	protected boolean handleLongClickEvent(Context context,int position,ConversationMessage message) {
		if (viewEventHandler != null) {
			// 告知用户可以对这条消息进行长按操作
			Message msg = viewEventHandler.obtainMessage(
					5,
					String.valueOf(position));
			List<String> disableItems = getDisableItems(context, message);
			if(disableItems != null && disableItems.size() > 0) {
				Bundle bundle = new Bundle();
				String[] disableItemArr = new String[disableItems.size()];
				for(int i = 0 ; i < disableItems.size() ; i ++) {
					disableItemArr[i] = disableItems.get(i);
				}
				bundle.putStringArray("disableItems", disableItemArr);
				msg.setData(bundle);
			}
			viewEventHandler.sendMessage(msg);
			return true;
		}
		return false;
	}
	
	/**
	 * Sends code 15 with the position as a string; returns false when no handler is set.
	 */
	protected boolean handleFileClickEvent( int position ){
	    if (viewEventHandler != null) {
            // 告知用户可以对这条消息进行点击操作
            Message msg = viewEventHandler.obtainMessage(
                    15,
                    String.valueOf(position));
            viewEventHandler.sendMessage(msg);
            return true;
        }
	    return false;
	}
	
	protected boolean handleAtEvent(String sender_name) {
		if(sender_name == null || "".equals(sender_name)){
			return false;
		}
		if (viewEventHandler != null) {	
			Message msg = viewEventHandler.obtainMessage(7,"@" + sender_name + " ");
			viewEventHandler.sendMessage(msg);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Shows the new-message marker from the message flag, then decides the time label: hidden for
	 * messages not in the normal send state, always shown at position 0, otherwise shown when the
	 * gap to the previous message exceeds 180000 ms (3 minutes) or the message asks for its time.
	 */
	protected void displayMessageDescriptHeader( LinearLayout header_view , int position , List<ConversationMessage> messages ){
		RelativeLayout  mx_message_items_new_reminder = (RelativeLayout) header_view.findViewById(R.id.mx_message_items_new_reminder);
		TextView  messsage_time_view                  = (TextView)header_view.findViewById(R.id.message_time);
		ConversationMessage cm = messages
				.get(position);
		
		if (cm.isNewMessageIconShown()) {
			mx_message_items_new_reminder.setVisibility(View.VISIBLE);
		} else {
			mx_message_items_new_reminder.setVisibility(View.GONE);
		}
		if (cm.getMessageSendState() == ConversationMessage.MESSAGE_STATE_NORMAL) {

			String datetime_string = cm.getCreated_at();
			// created_at must be a decimal millisecond string; this parse sits outside the try
			// that guards the previous message's parse.
			long time = Long.parseLong(datetime_string);

			if (position == 0) {
				// first message always shows its time
				DateTime date = new DateTime(time);
				String result = date.toString(messsage_time_view.getContext().getString(R.string.mx_date_format_m_d_h_m));
				messsage_time_view.setText(result);
				messsage_time_view.setVisibility(View.VISIBLE);
			} else {
				ConversationMessage cm_before = messages
						.get(position -1);
				// Stays 0 when the previous timestamp can't be parsed, which disables the gap test
				// so only isNeedTime can show the time.
				long time_before = 0;
				try {
					time_before = Long.parseLong(cm_before
							.getCreated_at());
				} catch(Exception e) {
					e.printStackTrace();
				}
				// 用户手动选择要显示消息时间
				if ((time_before != 0 && (time - time_before > (60 * 3 * 1000))) || cm.isNeedTime()) {
					DateTime date = new DateTime(time);
					String result = date.toString(messsage_time_view.getContext().getString(R.string.mx_date_format_m_d_h_m));
					messsage_time_view.setText(result);
					messsage_time_view.setVisibility(View.VISIBLE);
				} else {
					messsage_time_view.setVisibility(View.GONE);
				}
			}
		} else {
			messsage_time_view.setVisibility(View.GONE);
		}
	}
	
	protected void displayUserAvatar( ImageView avatar_icon , String user_icon_url , final int position ){
		ImageLoader imageloader = ImageLoader.getInstance();
		// With a null url nothing is touched, so a reused view keeps its earlier image and click
		// listener.
		if(user_icon_url!= null){
			imageloader.displayImage(user_icon_url, avatar_icon, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
			avatar_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler is read at click time, so one set after binding is still used;
					// the message carries code 6 and the bound position.
					if (viewEventHandler != null) {
						Message msg = viewEventHandler.obtainMessage(
								6,
								String.valueOf(position));
						viewEventHandler.sendMessage(msg);
					}
				}
			});
		}
	}
	
	protected void displayUserName( TextView user_name_tv , String user_name ){
	    // The name is shown only when sender names are enabled and the text is non-empty; every
	    // other case hides the view, and a null view is ignored.
	    if( isNeedSenderName && user_name_tv != null ){
	        if( user_name != null && !"".equals( user_name )){
	            user_name_tv.setText(user_name);
	            user_name_tv.setVisibility(View.VISIBLE);
	        }else{
	            user_name_tv.setVisibility( View.GONE );
	        }
	    }else if( user_name_tv != null ){
	        user_name_tv.setVisibility( View.GONE );
	    }
	}
	
	/**
	 * 
	 * @param checkbox
	 * @param innerView
	 * @param visible true:可见，false：不可见
	 */
	protected void setSelectedView(View checkbox, View innerView, Boolean visible){
		if(visible) {
			checkbox.setVisibility(View.VISIBLE);
			innerView.setVisibility(View.VISIBLE);
		} else {
			checkbox.setVisibility(View.GONE);
			innerView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Collects localized menu labels to disable for this message; each add is guarded by contains
	 * so a label appears once even when several rules pick it, e.g. a failed message from another
	 * sender gets the cancel label once.
	 */
	protected List<String> getDisableItems(Context context, ConversationMessage message){
		List<String> results = new ArrayList<String>();
		// Copy is disabled for every type except text_message and notice_message.
		if(!message.getMessage_type().equals("text_message") && !message.getMessage_type().equals("notice_message") && !results.contains(context.getResources().getString(R.string.mx_ask_copy_conversation_message))) {
			results.add(context.getResources().getString(R.string.mx_ask_copy_conversation_message));
		}
		// Rich content and notifications also lose forward, collection and more.
		if(message.getMessage_type().equals("rich_content_message") || message.getMessage_type().equals("notification") ) {
			if(!results.contains(context.getResources().getString(R.string.mx_ask_forward_conversation_message))) {
				results.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
			}
			if(!results.contains(context.getResources().getString(R.string.mx_ask_collection_conversation_message))) {
				results.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
			}
			if(!results.contains(context.getResources().getString(R.string.mx_ask_more_conversation_message))) {
				results.add(context.getResources().getString(R.string.mx_ask_more_conversation_message));
            }
		}
		
		if(message.getSender_id() != message.getCurrent_user_id()){
			if(!results.contains(context.getResources().getString(R.string.mx_ask_cancel_conversation_message))) {
				results.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            }
		}
		
		// Any send state other than normal disables collection; a failed state also disables
		// cancel below.
		if( message.getMessageSendState() != ConversationMessage.MESSAGE_STATE_NORMAL){
		    if(!results.contains(context.getResources().getString(R.string.mx_ask_collection_conversation_message))) {
                results.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
            }
		}
		
		if( message.getMessageSendState() == ConversationMessage.MESSAGE_STATE_FAIL){
            if(!results.contains(context.getResources().getString(R.string.mx_ask_cancel_conversation_message))) {
                results.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            }
        }
		
        return results;
	}
	
}
