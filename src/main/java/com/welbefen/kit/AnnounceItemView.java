/*
 * Shows an announcement attachment as a title and a content text. setupViews inflates the item and
 * adds it at full width and wrapped height; bindMessage then fills it from the message's
 * announcement attachment.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.circle.AnnouceAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.view.SpannableTextView;

public class AnnounceItemView extends CircleMessageRenderer {

	public Context mContext;
	public MessageActionListener listener;
	public View itemView;
	private SpannableTextView contentView;
	public TextView titleView;

	boolean expandable = false;

	public AnnounceItemView(Context mContext, MessageActionListener listener, boolean expandable) {
		this.mContext = mContext;
		this.listener = listener;
		this.expandable = expandable;
	}

	@Override
	public void setupViews(View rootView, RelativeLayout baseLayout) {

		itemView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_annouce_item, null);

		contentView = (SpannableTextView) itemView.findViewById(R.id.content);

		titleView = (TextView) itemView.findViewById(R.id.annouce_title);

		baseLayout.addView(itemView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void bindMessage(final MessagePO message, boolean isExpand) {

		AnnouceAttachmentPO annouceVO = message.getMessageItemPO().getAnnouceVO();

		// Without an announcement attachment the views keep whatever an earlier bind wrote into
		// them.
		if (annouceVO == null) {
			return;
		}

		titleView.setText(annouceVO.getTitle());

		// The content is made visible on every bind, whatever an earlier bind set.
		contentView.setVisibility(View.VISIBLE);
		contentView.setText(annouceVO.getContent());
	}
}
