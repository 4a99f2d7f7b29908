/*
 * Binds an outgoing shared-link message. createCurrentView inflates the row and caches its views,
 * and init, which needs those fields, fills in the thumbnail, title and description. init also
 * sets a tap on the link area to go to handleShareLinkEvent, shows the send state with a resend
 * action on failure, and wires the long-press and forward-selection handlers.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.send.SendShareLinkViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ShareLinkMessageViewHolder extends SendShareLinkViewHolder {

	private View currentView = null;
	private LinearLayout mx_message_descript_header = null;
	private ImageView userAvatar = null;
	private LinearLayout graphClickArea = null;
	private TextView graphTitleText = null;
	private ImageView graphThumbImage = null;
	private TextView graphDescText = null;
	private ProgressBar uploadingProgressBar = null;
	private ImageView messageStateIcon = null;
	private ImageButton imgbtn_message_selected = null;
	private Boolean isselected = false;
	private View forwardView = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_appmsg_to, null);
		mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
		userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
		graphClickArea = (LinearLayout) currentView
				.findViewById(R.id.graph_click_area);
		graphTitleText = (TextView) currentView
				.findViewById(R.id.graph_top_title);
		graphThumbImage = (ImageView) currentView.findViewById(R.id.graph_thumb);
		graphDescText = (TextView) currentView.findViewById(R.id.graph_desc);
		uploadingProgressBar = (ProgressBar) currentView
				.findViewById(R.id.uploading_pb);
		messageStateIcon = (ImageView) currentView
				.findViewById(R.id.message_state);
		imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
		forwardView = currentView.findViewById(R.id.forward_click_view);
		return currentView;
	}

	@Override
	public void init(Context context, final int position,
			List<ConversationMessage> messages,Boolean isshow) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		final ConversationMessage message = messages.get(position);

		userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
		displayUserAvatar(userAvatar, CacheManager.getInstance()
				.getUserAccount().getCurrentIdentity().getAvatar_url(),
				position);
		ShareLink shareLink = message.getShareLink();
		// The message must carry a ShareLink, since its thumbnail is read without a null check.
		String imgStr = shareLink.getThumbnail();
		if (imgStr != null && !"".equals(imgStr)) {
			// A thumbnail starting with "http" (which includes "https") is loaded as is. Any other
			// value is appended to the server host with no separator added, so "/t/1.png" becomes
			// the host followed by "/t/1.png".
			if (imgStr.startsWith("http")) {
				imageLoader.displayImage(imgStr, graphThumbImage, Constants.PREVIEW_IMAGE_OPTIONS,
						Constants.DEFAULT_IMAGE_LOADING_LISTENER);
			} else {
				imageLoader.displayImage(MXKit.getInstance()
						.getKitConfiguration().getServerHost()+imgStr, graphThumbImage, Constants.PREVIEW_IMAGE_OPTIONS,
						Constants.DEFAULT_IMAGE_LOADING_LISTENER);

			}
			graphThumbImage.setVisibility(View.VISIBLE);
		} else {
			graphThumbImage.setVisibility(View.GONE);
		}
		graphTitleText.setText(shareLink.getTitle());
		String webUrl = shareLink.getUrl();
		String appUrl = shareLink.getAppUrl();
		// The description comes from the link's own text. If that is empty, the line stays blank
		// when an app URL exists, and shows the web URL otherwise.
		if (shareLink.getDesc() != null && !"".equals(shareLink.getDesc())) {
			graphDescText.setText(shareLink.getDesc());
		} else if (appUrl != null && !"".equals(appUrl)) {
			graphDescText.setText("");
		} else {
			graphDescText.setText(webUrl);
		}
		graphClickArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleShareLinkEvent(position);
			}
		});
		switch (message.getMessageSendState()) {
		case ConversationMessage.MESSAGE_STATE_NORMAL:
			uploadingProgressBar.setVisibility(View.GONE);
			messageStateIcon.setVisibility(View.GONE);
			break;
		case ConversationMessage.MESSAGE_STATE_SENDING:
			uploadingProgressBar.setVisibility(View.VISIBLE);
			messageStateIcon.setVisibility(View.GONE);
			break;
		// Tapping the failure icon calls handleResendEvent directly; the message state is not
		// changed or stored here.
		case ConversationMessage.MESSAGE_STATE_FAIL:
			uploadingProgressBar.setVisibility(View.GONE);
			messageStateIcon.setVisibility(View.VISIBLE);
			messageStateIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleResendEvent(position);
				}
			});
			break;
		}
		graphClickArea.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return handleLongClickEvent(v.getContext(), position, message);
			}
		});
		displayMessageDescriptHeader(mx_message_descript_header, position,
				messages);
		setSelectedView(imgbtn_message_selected,forwardView,isshow);
		this.isselected=messages.get(position).isForward();
		forwardView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) { 
					// setOnSelectedListener must have been called before the first tap, since the
					// listener is called without a null check.
					isselected=!isselected;
					imgbtn_message_selected.setSelected(isselected); 
					mOnselectedListener.onSelectedChanged(isselected); 
			}
		});
	}
	
	public ConversationItemHolder.OnSelectedListener mOnselectedListener;
	public void setOnSelectedListener(
			ConversationItemHolder.OnSelectedListener onselectedListener) {
		mOnselectedListener = onselectedListener;
	}
	
	/**
	 * Changes only the button's look, and only while the selection UI is shown; isselected is not
	 * touched.
	 */
	public void setSelectState(Boolean isshow, Boolean isForward) {
		if (isshow) {
			imgbtn_message_selected.setSelected(isForward);
		}
	}
}
