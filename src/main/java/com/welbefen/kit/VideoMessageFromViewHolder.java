/*
 * Renders an incoming video message as a conversation row. createCurrentView inflates the layout
 * and keeps its views in fields, and init uses those fields to bind the message at a position.
 * init looks up the sender in PersonCache to show the avatar, the name, and an @-mention long
 * press. It loads the cover thumbnail and resizes it once the bitmap arrives, and it wires the tap
 * that starts the video, the long press, and the forward toggle, which reports to the listener
 * from setOnSelectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVideoViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public final class VideoMessageFromViewHolder extends
		ReceiveVideoViewHolder {

	private View currentView = null;

	private LinearLayout mx_message_descript_header = null;
	private ImageView userAvatar = null;
	private TextView senderName = null;

	private FrameLayout videoClickArea = null;
	private ImageView videoCover = null;
	private ImageView videoMask = null;

	private ImageButton imgbtn_message_selected = null;
	private Boolean isselected = false;
	private View forwardView = null;
	public ConversationItemHolder.OnSelectedListener mOnselectedListener;

	@Override
	public View createCurrentView(final Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_video_from, null);

		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
		senderName = (TextView) currentView.findViewById(R.id.sender_name);

		videoClickArea = (FrameLayout) currentView
				.findViewById(R.id.video_click_area);
		videoCover = (ImageView) currentView.findViewById(R.id.video_cover);
		videoMask = (ImageView) currentView.findViewById(R.id.video_mask);

		imgbtn_message_selected = (ImageButton) currentView
				.findViewById(R.id.message_forward_selected);
		forwardView = currentView.findViewById(R.id.forward_click_view);
		return currentView;
	}

	@Override
	public void init(final Context context, final int position,
			List<ConversationMessage> messages, Boolean isSelected) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		final ConversationMessage message = messages.get(position);

		userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);

		CachePerson person = PersonCache.getInstance().getPerson(context,
				message.getSender_id());
		// Clears the name and the avatar long press first, so a sender missing from PersonCache,
		// or one with an empty name, shows neither.
		senderName.setVisibility(View.GONE);
		userAvatar.setOnLongClickListener(null);

		if (person != null) {
			displayUserAvatar(userAvatar, person.getAvatar_url(), position);
			final String senderNameText = person.getName();
			if (senderNameText != null && !"".equals(senderNameText)) {
				userAvatar.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return handleAtEvent(senderNameText);
					}
				});
				displayUserName(senderName, senderNameText);
			}
		}

		// The mask is hidden by default and shown only when a cover thumbnail is being loaded.
		videoMask.setVisibility(View.GONE);
		if (message.getThumbnail_url() != null
				&& !"".equals(message.getThumbnail_url())) {
			videoCover.setVisibility(View.VISIBLE);

			imageLoader.displayImage(MediaCacheUtil.resolveThumbnailUrl(message),
					videoCover, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// When the bitmap arrives, the cover and its parent's child at index 1
							// get the same scaled size. The inherited handleThumbnailLoadedEvent
							// then runs, and the bitmap is saved to the video thumbnail directory.
							int[] size = computeThumbnailSize(loadedImage,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.mx_conversation_message_pic_size));
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									size[0], size[1]);
							view.setLayoutParams(layoutParams);
							((ImageView) ((FrameLayout) view.getParent())
									.getChildAt(1))
									.setLayoutParams(layoutParams);

							handleThumbnailLoadedEvent();

							MediaCacheUtil.saveThumbnail(message, loadedImage,
									MediaCacheUtil.getVideoThumbnailDirectory());
						}
					});
			videoMask.setVisibility(View.VISIBLE);
		} else {
			videoCover.setVisibility(View.GONE);
		}

		// Any exception from handleVideoStartEvent is caught and only printed, so it does not
		// propagate out of the tap handler.
		videoClickArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handleVideoStartEvent(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		videoClickArea.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return handleLongClickEvent(view.getContext(), position,
						message);
			}
		});
		displayMessageDescriptHeader(mx_message_descript_header, position,
				messages);

		setSelectedView(imgbtn_message_selected, forwardView, isSelected);
		// The toggle state starts from the message's forward flag, not from the isSelected
		// argument given to setSelectedView.
		isselected = messages.get(position).isForward();
		forwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isselected = !isselected;
				imgbtn_message_selected.setSelected(isselected);
				// setOnSelectedListener must have been called before the user taps, because the
				// listener is called without a null check.
				mOnselectedListener.onSelectedChanged(isselected);
			}
		});

	}

	// Scales the bitmap so that its longer side equals wantedMaxSize
	private int[] computeThumbnailSize(Bitmap thumbnail, int wantedMaxSize) {
		// Example: a 400x200 bitmap with wantedMaxSize 240 gives ratio 0.6 and a size of 240x120,
		// while a 200x400 bitmap gives 120x240. The int casts truncate, so a side can come out a
		// pixel short.
		int width = thumbnail.getWidth();
		int height = thumbnail.getHeight();
		float ratio = 0;
		if (width >= height) {
			ratio = (float) wantedMaxSize / width;
		} else {
			ratio = (float) wantedMaxSize / height;
		}

		return new int[] { (int) (width * ratio), (int) (height * ratio) };
	}

	public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener listener) {
		this.mOnselectedListener = listener;

	}

	/**
	 * Applies isSelect to the button only when isSelected is true. The isselected toggle field is
	 * left unchanged.
	 */
	public void setSelectState(Boolean isSelected, Boolean isSelect) {
		if (isSelected) {
			imgbtn_message_selected.setSelected(isSelect);
		}

	}

}
