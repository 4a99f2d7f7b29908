/*
 * Bottom sheet of circle-message options built from resources: a string array lists the names of
 * option arrays, and each named array supplies an option id and label. Options are hidden when
 * there is no logged-in identity or when circle settings turn off topics or reporting, and the
 * like option reads "unlike" if the current user already liked the message. Each option button
 * dismisses the menu and passes its view to the caller's listener, whose id tells which option was
 * tapped.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class MessageOptionMenu extends PopupWindow{
	
	private View contentView=null;
	private Context mContext=null;
	private TextView cancel_btn=null;
	private OptionListener optionListener=null;
	private MessageActionListener2 itemClickListener;
	/**
	 * Must be set before addOptionViews runs, as option creation reads its sender and likes.
	 */
	private MessagePO message;

	public MessageOptionMenu(final Context context,int currentUserId,final MessagePO message,final MessageActionListener2 itemClickListener){
		super(context);
		mContext=context;
		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_option_menu_layout, null);
		this.itemClickListener = itemClickListener;
		this.message = message;
		// Runs after message and itemClickListener are assigned, since option creation and click
		// handling use both.
		addOptionViews();
		cancel_btn = (TextView)contentView.findViewById(R.id.cancel_btn);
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
				MessageOptionMenu.this.dismiss();
			}
		});
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			if((keyCode == KeyEvent.KEYCODE_MENU)&&(isShowing())){
				MessageOptionMenu.this.dismiss();	
				return true;
			}
				return false;
			}
		});

		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageOptionMenu.this.dismiss();
			}
		});
	}
	
	/**
	 * Each name in the list must match an array resource in the app package.
	 */
	private void addOptionViews(){
		String[] allSupportedEvent = mContext.getResources().getStringArray(R.array.circle_quick_comment_more);
		LinearLayout container = (LinearLayout)contentView.findViewById(R.id.mx_circle_options_container);
		for(int i = 0 ; i< allSupportedEvent.length ; i++){
			// Inserting at child count minus one puts each option just before the last existing
			// child and keeps array order; with one child the first option goes to index 0, the
			// next to index 1.
			int index = container.getChildCount();
			String eventId = allSupportedEvent[i];
			int resId = mContext.getResources().getIdentifier(eventId,"array",mContext.getPackageName());
			View optionView = createOptionView(resId);
			if(optionView != null){
				container.addView(optionView, index - 1);
			}
		}
	}
	
	/**
	 * Returns null, and adds nothing, when there is no account or identity, the option array has
	 * fewer than two entries, or circle settings hide the option.
	 */
	private View createOptionView(final int optionResId){
		UserAccount account = CacheManager.getInstance().getUserAccount();
		if(account == null
				|| account.getCurrentIdentity() == null){
			return null;
		}
		TypedArray array = mContext.getResources().obtainTypedArray(optionResId);
		if(array.length() < 2){
			array.recycle();
			return null;
		}
		String optionId = array.getString(0);
		String optionText = array.getString(1);
		// The first entry serves twice: its text is the option id compared below, and its resource
		// reference becomes the view id, or -1 if it is not a reference.
		int optionViewId = array.getResourceId(0, -1);
		array.recycle();
		if(TextUtils.equals(
				optionId,
				mContext.getResources().getString(R.string.circle_quick_comment_id_topic))) {
			if(MXUIEngine.getInstance().getCircleManager().isShowTopicIcon() == false){
				return null;
			}
			// When others may not add topics, the topic option appears only for the message's own
			// sender.
			if(MXUIEngine.getInstance().getCircleManager().isAllowOthersAddTopicEnabled() == false){
				if(message.getMessageItemPO().getSender_id()
						!= account.getCurrentIdentity().getId()){
					return null;
				}
			}
		}
		else if(TextUtils.equals(
				optionId,
				mContext.getResources().getString(R.string.circle_quick_comment_id_error))) {
			if(MXUIEngine.getInstance().getCircleManager().isShowReportIcon() == false){
				return null;
			}
		}
		MXVariableTextView optionView = new MXVariableTextView(
				mContext,
				1,
				18.0f);
		optionView.setId(optionViewId);
		int height = (int)mContext.getResources().getDimension(R.dimen.mx_common_btn_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				height);
		params.setMargins(0, DisplayUtils.dip2px(mContext,5.0f), 0, 0);
		optionView.setLayoutParams(params);
		optionView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_comm_blue_button));
		optionView.setGravity(Gravity.CENTER);
		optionView.setText(optionText);
		optionView.setTextColor(mContext.getResources().getColor(R.color.mx_bg_grey_dark));
		optionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then forwards the tapped option view to the caller.
				MessageOptionMenu.this.dismiss();
				itemClickListener.onClick(v);
			}
		});
		updateLikeText(
				message,
				optionView,
				optionId);
		return optionView;
	}
	
	
	/**
	 * Only the like option is affected; e.g. an identity id of 42 with "42" among the liked-by ids
	 * switches the label to unlike, and missing likes, account or identity keep the default label.
	 */
	private void updateLikeText(MessagePO item, MXVariableTextView textView, String optionId) {
		if (!mContext.getString(R.string.circle_quick_comment_id_like).equals(optionId)) {
			return;
		}
		
		boolean shouldUpdate = false;
		if (item.getMessageItemPO().getLiked_by() != null && item.getMessageItemPO().getLiked_by().getIds() != null)  {
			UserAccount account = CacheManager.getInstance().getUserAccount();

	        if (account == null) {
	            return;
	        }
	        UserIdentity identity = account.getCurrentIdentity();

	        if (identity == null) {
	            return;
	        }
	        shouldUpdate = item.getMessageItemPO().getLiked_by().getIds().contains(String.valueOf(identity.getId()));
		}
		
		if(shouldUpdate){
			textView.setText(mContext.getString(R.string.mx_work_circle_message_item_unlike));
		}
		}
	
	public interface OptionListener{
		void onPrimaryAction();
		void onSecondaryAction();
	}
}
