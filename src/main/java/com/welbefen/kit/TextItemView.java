/*
 * Shows a text message body and collapses long bodies. fullView carries the rich and plain text
 * and shortView carries the rich text only. When the trimmed plain text is longer than
 * COLLAPSE_THRESHOLD, the body starts collapsed (shortView shown) unless its message id was
 * expanded before, and the expand button switches between the two views. Expanded ids are kept in
 * expandedIds on this renderer, so the choice survives later binds of the same message.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBTextBodyPO;
import com.welbefen.kit.internal.common.view.SpannableTextView;

import java.util.ArrayList;
import java.util.List;

public class TextItemView extends CircleMessageRenderer {

	/**
	 * The limit is on the trimmed plain text length: 151 characters get the expand button, 150 do
	 * not.
	 */
	public static final int COLLAPSE_THRESHOLD = 150;
	
	public Context mContext;
	public MessageActionListener listener;
	
	public View itemView;
	private SpannableTextView fullView;
	public SpannableTextView shortView;
	
	boolean expanded = false;
	boolean expandable = false;
	private Handler handler;
	public TextView expandButton;
	/**
	 * String forms of message item ids whose text the user expanded; an id is added when the text
	 * is expanded and removed when it is collapsed.
	 */
	private List<String> expandedIds;
	
	public TextItemView(Context mContext, MessageActionListener listener, boolean expandable){
		this.mContext = mContext;
		this.listener = listener;
		this.expandable = expandable;
		
		// Runnables posted to this handler run on the main thread's looper.
		this.handler = new Handler(this.mContext.getMainLooper());
		this.expandedIds = new ArrayList<String>();
	}


	@Override
	public void setupViews(View rootView, RelativeLayout baseLayout) {
		
		itemView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_text_item, null);
		
		fullView = (SpannableTextView) itemView.findViewById(R.id.content);
		
		shortView = (SpannableTextView) itemView.findViewById(R.id.short_content);
		
		expandButton = (TextView) itemView.findViewById(R.id.fulltext_reply);
		
		baseLayout.addView(itemView);
	} 

	@Override
	public void bindMessage(final MessagePO message, boolean isExpand) {
		
		WBTextBodyPO bodyPO = message.getMessageItemPO().getBody();
		
		// The expanded flag, the button text and its visibility are reset before each bind.
		expanded = false;
		this.expandButton.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
		this.expandButton.setVisibility(View.GONE);
		
		if(bodyPO.getRich() == null || bodyPO.getRich().equals("")){
			fullView.setVisibility(View.GONE);
		}else {
			fullView.setVisibility(View.VISIBLE);
		}

		fullView.setRichText(bodyPO.getRich());
		fullView.setPlainText(bodyPO.getPlain());
		
		// Both text views offer a single copy entry, with item id 0, in their context menu.
		fullView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu arg0, View arg1,
					ContextMenu.ContextMenuInfo arg2) {
				arg0.add(0, 0, 0,mContext.getResources().getString(R.string.mx_menu_copy));
				
			}
		});
		
		shortView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu arg0, View arg1,
					ContextMenu.ContextMenuInfo arg2) {
				arg0.add(0, 0, 0,mContext.getResources().getString(R.string.mx_menu_copy));
				
			}
		});
		
		shortView.setRichText(bodyPO.getRich());
		
		shortView.setVisibility(View.GONE);
		
		// Long bodies choose their view from expandedIds; the button's text and visibility are set
		// in posted runnables, which run only after this bind returns.
		if(bodyPO.getPlain().trim().length() > COLLAPSE_THRESHOLD){
			
			String messageId = String.valueOf(message.getMessageItemPO().getId());
			if(this.expandedIds.contains(messageId)){
				expanded = true;
				fullView.setVisibility(View.VISIBLE);
				shortView.setVisibility(View.GONE);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						expandButton.setText(mContext.getResources().getString(R.string.mx_text_content_collapsing));
						expandButton.setVisibility(View.VISIBLE);	
					}
				});
				
			} else {
				expanded = false;
				fullView.setVisibility(View.GONE);
				shortView.setVisibility(View.VISIBLE);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						expandButton.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
						expandButton.setVisibility(View.VISIBLE);
					}
				});
			}
			
			
			// Collapsing shows the short view, drops the id and asks the listener to scroll to the
			// message; expanding shows the full view and records the id.
			expandButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (expanded) {
						fullView.setVisibility(View.GONE);
						shortView.setVisibility(View.VISIBLE);
						expandButton.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
						
						if(expandedIds.contains(String.valueOf(message.getMessageItemPO().getId()))){
							expandedIds.remove(String.valueOf(message.getMessageItemPO().getId()));
						}
						
						listener.onScrollTo(message);
					} else {
						fullView.setVisibility(View.VISIBLE);
						shortView.setVisibility(View.GONE);
						expandButton.setText(mContext.getResources().getString(R.string.mx_text_content_collapsing));
						
						expandedIds.add(String.valueOf(message.getMessageItemPO().getId()));
					}

					expanded = !expanded;
				}
			});
			
		} else {
			
			
			// Short bodies never show shortView; fullView shows only when there is rich text, and
			// the button is hidden through a posted runnable.
			if(bodyPO.getRich() == null || bodyPO.getRich().equals("")){
				fullView.setVisibility(View.GONE);
				shortView.setVisibility(View.GONE);
			}else{
				fullView.setVisibility(View.VISIBLE);
				shortView.setVisibility(View.GONE);
			}
			
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					expandButton.setVisibility(View.GONE);	
				}
			});
		}
	}
}
