/*
 * Long-press menu for a chat message offering delete, copy, forward, collect and revoke. The
 * constructor hides buttons that do not fit the message's type, sender and send state, then wires
 * each button to its action and to dismissal. Delete and a successful revoke update the database,
 * the message cache and the conversation's last message, then notify an optional ChangeListener so
 * the caller can refresh its list. Collect and revoke run through asynchronous calls whose
 * callbacks show progress and the result.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;

import java.util.ArrayList;
import java.util.List;

public class MessageMenu extends PopupWindow{
	
	private View contentView=null;
	private Context mContext=null;
	/**
	 * Optional; notified after a delete or a successful revoke so the caller can reload its data.
	 */
	private ChangeListener changeListener=null;
	private TextView deleteBtn=null;
	private TextView copyBtn=null;
	private TextView forwardBtn=null;
	private TextView collectionBtn=null;
	private TextView revokeBtn=null;

	/**
	 * Visibility rules apply in order, so later rules can undo earlier ones; for example a
	 * notice_message whose send state is not normal has collect hidden by the state check and
	 * shown again by the notice rule.
	 */
	public MessageMenu(final Context context,final ConversationMessage message,final int currentUserId){
		super(context);
		mContext=context;
		contentView=LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_message_menu_layout, null);
		deleteBtn=(TextView)contentView.findViewById(R.id.delete_btn);
		copyBtn=(TextView)contentView.findViewById(R.id.copy_btn);
		forwardBtn=(TextView)contentView.findViewById(R.id.forward_btn);
		collectionBtn=(TextView)contentView.findViewById(R.id.collection_btn);
		revokeBtn=(TextView)contentView.findViewById(R.id.revoke_btn);
		// A message with no type keeps only delete and, for its own sender, revoke.
		if(TextUtils.isEmpty(message.getMessage_type())){
			copyBtn.setVisibility(View.GONE);
			forwardBtn.setVisibility(View.GONE);
			collectionBtn.setVisibility(View.GONE);
			collectionBtn.setVisibility(View.GONE);
		}else{
			// Copy is offered only for plain text messages.
			if(!"text_message".equals(message.getMessage_type())){
				copyBtn.setVisibility(View.GONE);
			}
			
			if("rich_content_message".equals(message.getMessage_type())||"notification".equals(message.getMessage_type())){
				forwardBtn.setVisibility(View.GONE);
				collectionBtn.setVisibility(View.GONE);
			}
			if("plugin_message".equals(message.getMessage_type())){
				collectionBtn.setVisibility(View.GONE);
			}
		}
		// Revoke is offered only when the message's own sender and current-user ids match; the
		// currentUserId argument is not consulted here.
		if(message.getSender_id()!=message.getCurrent_user_id()){
			revokeBtn.setVisibility(View.GONE);
		}
		if(message.getMessageSendState()!=ConversationMessage.MESSAGE_STATE_NORMAL){
			collectionBtn.setVisibility(View.GONE);
		}
		if(message.getMessageSendState()==ConversationMessage.MESSAGE_STATE_FAIL){
			revokeBtn.setVisibility(View.GONE);
		}
		// Notice messages force copy, delete, forward and collect back on regardless of the rules
		// above; revoke keeps whatever visibility those rules gave it.
		if("notice_message".equals(message.getMessage_type())){
			copyBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.VISIBLE);
			forwardBtn.setVisibility(View.VISIBLE);
			collectionBtn.setVisibility(View.VISIBLE);
		}
		
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setAnimationStyle(R.style.mx_popup_animation);
		
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		
		contentView.setClickable(true);
		contentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageMenu.this.dismiss();
			}
		});
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			if((keyCode == KeyEvent.KEYCODE_MENU)&&(isShowing())){
				MessageMenu.this.dismiss();	
				return true;
			}
				return false;
			}
		});
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteMessage(message,currentUserId);
				MessageMenu.this.dismiss();
			}
		});
		copyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		        // Copies the body after converting links to plain text, then confirms with a
		        // toast.
		        cmb.setText(StringUtils.linkToPlainText(message.getBody_text()));
		        MessageMenu.this.dismiss();
		        UiHelper.showToast(mContext,mContext.getString(R.string.mx_toast_have_copy_to_clipboard),Toast.LENGTH_SHORT);
				
			}
		});
		
		forwardBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ConversationSelecterActivity.class);
				intent.putExtra("app2app_data_type", 5);
				// Marks the passed message object itself as forwarded before it is put into the
				// intent for the conversation picker.
				message.setForward(true);
				intent.putExtra("forward_message", message);
				mContext.startActivity(intent);
				MessageMenu.this.dismiss();
			}
		});
		
		collectionBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The menu closes right after the request starts; the callback shows a progress
				// prompt and toasts only on success.
				new CollectionApi().addCollectionByMessage(message.getMessage_id(), new ToastCallBack(mContext, true, "提示", "正在处理") {
					@Override
					public void success(Object result) {
						UiHelper.showToastRes(mContext, R.string.mx_work_circle_message_fav, Toast.LENGTH_SHORT);
					}
				});
				MessageMenu.this.dismiss();
			}
		});
		
		revokeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On success the message is turned into a revoked_message locally rather than
				// removed.
				new ConversationService().revokeMessage(message.getConversation_id(),message.getMessage_id(), new ToastCallBack(mContext,true,mContext.getResources().getString(R.string.mx_warning_dialog_title),mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object result){
						DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
						message.setMessage_type("revoked_message");
						message.setBody_text(context.getString(R.string.mx_conversation_message_revoke_label_by_me)+context.getString(R.string.mx_conversation_message_revoke_label));
						// Persists the new type and body first, then replaces the cached copy, so
						// both stores show the revoked text.
						dbHelper.updateMessageBody(message);
						MessageCache.getInstance().replaceMessage(message,message);
						// Re-reads the newest message after the update and stores it as the
						// conversation's last message.
						ConversationMessage conversationMessage = dbHelper.getLatestMessage(message.getConversation_id(),currentUserId);
						dbHelper.updateLastMessage(conversationMessage,message.getConversation_id(),currentUserId);
						// Records the message and user id pair in the deduplicator.
						MessageDeduplicator.getInstance().addPairRecord(message.getMessage_id(),message.getCurrent_user_id());
						if(MessageMenu.this.changeListener!=null)
							MessageMenu.this.changeListener.updateDataAfterChange();
					}
				});
				MessageMenu.this.dismiss();
			}
		});
	}
	
	/**
	 * Deletes from the database before querying the latest message, so the recomputed last message
	 * excludes the deleted one; the cache entry and any pending upload for it are dropped
	 * afterward.
	 */
	private void deleteMessage(ConversationMessage message,int currentUserId){
		DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
		List<ConversationMessage> list = new ArrayList<ConversationMessage>();
		list.add(message);
		dbHelper.deleteMessages(list,currentUserId);
		ConversationMessage conversationMessage = dbHelper.getLatestMessage(message.getConversation_id(),currentUserId);
		dbHelper.updateLastMessage(conversationMessage,message.getConversation_id(),currentUserId);
		MessageCache.getInstance().removeMessage(message);
		MessageSendManager.getInstance().cancelUpload(message);
		if(MessageMenu.this.changeListener!=null)
			MessageMenu.this.changeListener.updateDataAfterChange();
	}
	
	public void setChangeListener(ChangeListener changeListener){
		this.changeListener = changeListener;
	}
	
	/**
	 *	数据源变化
	 */
	public interface ChangeListener{
		void updateDataAfterChange();
	}

}
