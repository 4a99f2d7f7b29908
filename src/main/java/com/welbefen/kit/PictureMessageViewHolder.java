/*
 * Binds an outgoing picture message into a chat row. createCurrentView inflates the layout and
 * caches its child views in fields, and init relies on those fields being set before it fills them
 * for the message at a given position. init loads the thumbnail asynchronously, resizes it to a
 * size taken from resources and caches the bitmap. It then sets the progress, state icon and
 * clickability for the send state and wires the preview, long-press and forward-selection
 * handlers. The forward click handler toggles isselected, which init seeds from the message, and
 * reports each change to the listener given to setOnSelectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.send.SendImageViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public final class PictureMessageViewHolder extends SendImageViewHolder {

	private View currentView = null;
	private LinearLayout mx_message_descript_header = null;
	private ImageView userAvatar = null;
	private FrameLayout imageClickArea = null;
	private ImageView imageContent = null;
	private ProgressBar uploadingProgressBar = null;
	private ImageView messageStateIcon = null;
	private TextView uploadProgressText = null;
	private ImageButton imgbtn_message_selected = null;
	/**
	 * Forward-selection flag, reset from the message's isForward on every init and flipped by each
	 * tap on forwardView.
	 */
	private Boolean isselected = false;
	private View forwardView = null;
	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_picture_to, null);
		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
		imageClickArea = (FrameLayout) currentView.findViewById(R.id.image_click_area);
		imageContent = (ImageView) currentView.findViewById(R.id.image_content);
		uploadingProgressBar = (ProgressBar) currentView
				.findViewById(R.id.uploading_pb);
		messageStateIcon = (ImageView) currentView
				.findViewById(R.id.message_state);
		uploadProgressText = (TextView) currentView.findViewById(R.id.upload_progress);
		imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
		forwardView = currentView.findViewById(R.id.forward_click_view);
		return currentView;
	}

	@Override
	public void init(final Context context, final int position,
			final List<ConversationMessage> messages,Boolean isshow) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		final ConversationMessage message = messages.get(position);

		// The default avatar is shown first, then displayUserAvatar is given the current account
		// identity's avatar URL, not one taken from the message.
		userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
		displayUserAvatar(userAvatar, CacheManager.getInstance()
				.getUserAccount().getCurrentIdentity().getAvatar_url(),
				position);

		// A null or empty thumbnail URL hides the image view entirely; no loading is started.
		if (message.getThumbnail_url() != null
				&& !"".equals(message.getThumbnail_url())) {
			imageContent.setVisibility(View.VISIBLE);
			String thumbUrl = MediaCacheUtil.resolveThumbnailUrl(message);
			imageContent.setBackgroundResource(R.drawable.mx_transparent);
			imageLoader.displayImage(thumbUrl, imageContent,
					Constants.PLACEHOLDER_IMAGE_OPTIONS,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The longer side is scaled to the resource size and the other keeps
							// the ratio, e.g. an 800x400 bitmap with a 200 px target gives
							// 200x100.
							int[] imageSize = scaleBitmapSize(
									loadedImage,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.mx_conversation_message_pic_size));

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									imageSize[0], imageSize[1]);
							// The same size is applied to the ImageView at index 1 of the image's
							// parent FrameLayout, so that overlay matches the picture; this relies
							// on the layout order and the cast.
							view.setLayoutParams(params);
							((ImageView)((FrameLayout)view.getParent()).getChildAt(1)).setLayoutParams(params);

							handleImageLoadedEvent();

							// The decoded thumbnail is stored in the image cache directory for
							// this message.
							MediaCacheUtil.saveThumbnail(
									message,
									loadedImage,
									MediaCacheUtil
											.getImageCacheDirectory());
						}
					});
		} else {
			imageContent.setVisibility(View.GONE);
		}

		Log.i("upload-file", "message.getMessageSendState():"
				+ message.getMessageSendState());

		// A state outside these three cases leaves the progress, icon and text views as the
		// previous bind set them.
		switch (message.getMessageSendState()) {
		case ConversationMessage.MESSAGE_STATE_NORMAL:
			uploadingProgressBar.setVisibility(View.GONE);
			imageClickArea.setClickable(true);
			messageStateIcon.setVisibility(View.GONE);
			uploadProgressText.setVisibility(View.GONE);
			// Locks on the shared progress map itself while dropping the entry of a message that
			// has finished sending.
			synchronized (MessageSendManager.getInstance().getProgressMap()) {
				MessageSendManager.getInstance().getProgressMap()
						.remove(message.getMessage_id());
			}
			break;
		case ConversationMessage.MESSAGE_STATE_SENDING:
			uploadingProgressBar.setVisibility(View.VISIBLE);
			imageClickArea.setClickable(false);
			messageStateIcon.setVisibility(View.GONE);
			// While SENDING, an entry in the progress map marks an active upload. Without one, the
			// row is shown as resendable instead: no spinner, clickable, state icon visible.
			UploadAttachment uploadFileWrapper = MessageSendManager
					.getInstance().getProgressMap()
					.get(message.getMessage_id());
			Log.i("upload-file", "uploadFileWrapper:" + uploadFileWrapper);
			if (uploadFileWrapper != null) {
				List<?> value = message.getUploadFiles();
				Log.i("upload-file", "uploadFiles:" + value);
				// The percentage text appears only when the message also has upload files;
				// otherwise the text view keeps its earlier visibility.
				if (value != null && !value.isEmpty()) {
					uploadProgressText.setVisibility(View.VISIBLE);
					uploadProgressText.setText(uploadFileWrapper.getProgress()
							+ "%");
					messageStateIcon.setVisibility(View.GONE);
				}
			} else {
				uploadProgressText.setVisibility(View.GONE);
				messageStateIcon.setVisibility(View.VISIBLE);
				uploadingProgressBar.setVisibility(View.GONE);
				imageClickArea.setClickable(true);
				messageStateIcon.setVisibility(View.VISIBLE);
				messageStateIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The state is set to SENDING and persisted before handleResendEvent, so
						// the stored message already reads as sending when the resend starts.
						message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
						DBStoreHelper.getInstance(context).updateMessage(
								message);
						handleResendEvent(position);
					}
				});
			}
			break;
		case ConversationMessage.MESSAGE_STATE_FAIL:
			uploadingProgressBar.setVisibility(View.GONE);
			imageClickArea.setClickable(true);
			messageStateIcon.setVisibility(View.VISIBLE);
			messageStateIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
					DBStoreHelper.getInstance(context).updateMessage(message);
					handleResendEvent(position);
				}
			});
			uploadProgressText.setVisibility(View.GONE);
			break;
		}

		// With no preview URL, the click listener is cleared so a listener from an earlier bind
		// does not stay on the row.
		if (message.getOpen_preview_url() != null
				&& !"".equals(message.getOpen_preview_url())) {
			imageClickArea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleImageDetailEvent(message);
				}
			});
		} else {
			imageClickArea.setOnClickListener(null);
		}
		imageClickArea.setOnLongClickListener(new View.OnLongClickListener() {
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
			public void onClick(View arg0) { 
					// setOnSelectedListener must have been called before the first tap, since
					// mOnselectedListener is called without a null check.
					isselected=!isselected;
					imgbtn_message_selected.setSelected(isselected); 
					mOnselectedListener.onSelectedChanged(isselected);
 
			}
		});
	}

	// Scales the longer side to targetSize, keeping the aspect ratio.
	private int[] scaleBitmapSize(Bitmap loadedImage, int targetSize) {
		int originWidth = loadedImage.getWidth();
		int originHeight = loadedImage.getHeight();

		// Only wRatio is used; it scales both sides, so the aspect ratio is kept.
		float wRatio = 0;
		float hRatio = 0;

		if (originWidth >= originHeight) {
			wRatio = (float) targetSize / originWidth;
		} else {
			wRatio = (float) targetSize / originHeight;
		}

		int targetWidth = (int) (originWidth * wRatio);
		int targetHeight = (int) (originHeight * wRatio);

		return new int[] { targetWidth, targetHeight };
	}

	public ConversationItemHolder.OnSelectedListener mOnselectedListener;
	public void setOnSelectedListener(
			ConversationItemHolder.OnSelectedListener onselectedListener) {
		mOnselectedListener = onselectedListener;
	}

	/**
	 * Changes only the button's look, and only when the selection UI is shown; isselected is not
	 * touched.
	 */
	public void setSelectState(Boolean isshow, Boolean isForward) {
		if (isshow) {
			imgbtn_message_selected.setSelected(isForward);
		}
	}
}
