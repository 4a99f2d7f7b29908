/*
 * Binds an outgoing plugin message. init parses the message body as JSON, looks up a chat plugin
 * by its "key" and asks it for a view built from "data". It then styles the content container for
 * that key: "red_packet" fills a card whose pressed and normal backgrounds come from two image
 * loads, "contact_card" and "chat_video_status" get their own backgrounds, and any other key gets
 * a fixed-width bubble. After that it applies the send state, the description header and forward
 * selection. getDisableItems parses the same body to choose which long-press menu items to
 * disable.
 */
package com.welbefen.kit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.RedPacketMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.chat.vh.send.SendPluginViewHolder;
import com.mx.google.gson.Gson;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public final class PluginMessageViewHolder2 extends SendPluginViewHolder {

	private View currentView = null;
	private LinearLayout mx_message_descript_header = null;
	private ImageView userAvatar = null;
	private LinearLayout pluginDetailsLayout = null;
	private LinearLayout pluginContentLayout = null;
	private ImageView messageStateIcon = null;
	private ProgressBar uploadingProgressBar = null;
	private ImageButton imgbtn_message_selected = null;
	private Boolean isselected = false;
	private View forwardView = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_plugin_to, null);
		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
		pluginDetailsLayout = (LinearLayout) currentView
				.findViewById(R.id.ll_mx_conversation_message_plugin_to_details);
		pluginContentLayout = (LinearLayout) currentView
				.findViewById(R.id.plugin_content);
		messageStateIcon = (ImageView) currentView
				.findViewById(R.id.message_state);
		uploadingProgressBar = (ProgressBar) currentView
				.findViewById(R.id.uploading_pb);
		imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
		forwardView = currentView.findViewById(R.id.forward_click_view);
		return currentView;
	}

	/**
	 * setBackground, used in the video-status branch, needs API level 16 (Jelly Bean).
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void init(final Context context, final int position,
			final List<ConversationMessage> messages,Boolean isshow) {
		final ConversationMessage message = messages.get(position);
		userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
		displayUserAvatar(userAvatar, CacheManager.getInstance()
				.getUserAccount().getCurrentIdentity().getAvatar_url(),
				position);
		// The container is cleared first so a reused row does not keep an earlier message's plugin
		// view.
		pluginContentLayout.removeAllViews();

		JSONObject bodyTextData = null;

		// A parse failure is printed and leaves bodyTextData null; then no plugin view is added.
		try {
			bodyTextData = JSONObject.parseObject(message.getBody_text());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// keyString stays null when the body failed to parse, which skips all plugin handling
		// below.
		final String keyString = bodyTextData == null ? null : bodyTextData.getString("key");

		if (keyString != null && !"".equals(keyString)) {
			MXChatPlugin pluginHandler = MXUIEngine.getInstance()
					.getChatManager().getChatPlugin(keyString);
			// An unknown key leaves the container empty, but the send state, header and selection
			// are still bound below.
			if (pluginHandler != null) {
				final String dataString = bodyTextData.getString("data");

				View view = pluginHandler.getPluginView(context, dataString);

				if (keyString.equals("red_packet")) {
					Gson gson = new Gson();
					// The plugin's data string is parsed again here into a RedPacketMessage to
					// read the card fields.
					final RedPacketMessage redPacket = gson.fromJson(
							dataString, RedPacketMessage.class);

					final LinearLayout customBackground = (LinearLayout) view
							.findViewById(R.id.ll_custom_bg);
					TextView title = (TextView) view
							.findViewById(R.id.tv_red_title);
					TextView desc = (TextView) view
							.findViewById(R.id.tv_red_description);
					TextView trademark = (TextView) view
							.findViewById(R.id.tv_red_trademark);
					ImageView icon = (ImageView) view
							.findViewById(R.id.iv_red_icon);
					View filterIndicator = view
							.findViewById(R.id.filter_indicator);

					// Removing the container background lets the card's own state backgrounds
					// show, with the mask drawn on the filter indicator.
					pluginContentLayout.setBackgroundResource(0);
					filterIndicator
							.setBackgroundResource(R.drawable.mx_pic_message_mask_to);

					if (!TextUtils.isEmpty(redPacket.getRed_packet_icon_url())) {
						ImageLoader.getInstance().displayImage(
								redPacket.getRed_packet_icon_url(), icon);
					}

					// A custom background is built only when both the normal and the selected
					// image URLs are present.
					if (!TextUtils.isEmpty(redPacket
							.getRed_packet_bg_normal_url())
							&& !TextUtils.isEmpty(redPacket
									.getRed_packet_bg_selected_url())) {

						// [0] normal background, [1] selected background
						final Drawable[] backgrounds = new Drawable[] { null, null };

						// The two loads can finish in either order. Each stores its drawable in
						// the shared array and calls setRedPacketBackground, which does nothing
						// until both slots are filled, so the backgrounds are applied when the
						// second image arrives.
						ImageLoader.getInstance().loadImage(
								redPacket.getRed_packet_bg_normal_url(),
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										BitmapDrawable background = new BitmapDrawable(
												loadedImage);

										backgrounds[0] = background;
										setRedPacketBackground(customBackground, backgrounds);

										super.onLoadingComplete(imageUri, view,
												loadedImage);
									}
								});

						ImageLoader.getInstance().loadImage(
								redPacket.getRed_packet_bg_selected_url(),
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										BitmapDrawable background = new BitmapDrawable(
												loadedImage);

										backgrounds[1] = background;
										setRedPacketBackground(customBackground, backgrounds);

										super.onLoadingComplete(imageUri, view,
												loadedImage);
									}
								});

					}

					title.setText(redPacket.getRed_packet_title());
					desc.setText(redPacket.getRed_packet_description());
					trademark.setText(redPacket.getRed_packet_trademark());

					customBackground.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = redPacket.getLaunch_url();

							// The launch URL gets the conversation id appended as a
							// conversation_id query parameter before the plugin is launched.
							url = UrlBuilder.buildUrl(url, "conversation_id="
									+ message.getConversation_id(), false);

							ChatController.getInstance().launchPluginByUrl(
									context, url);
						}
					});

					customBackground.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return handleLongClickEvent(v.getContext(),
									position, message);
						}
					});
				}
				else if (keyString.equals("contact_card")) {

					pluginContentLayout.setBackgroundResource(R.drawable.mx_chatto_bg_app);

				} else {
					// A video-status row wraps its content and is clickable. Any other key gets a
					// bubble 260 dp wide that is not clickable.
					if(keyString.equals("chat_video_status")){
						Drawable d = context.getResources().getDrawable(
								R.drawable.mx_chatto_bg);
						pluginContentLayout.setBackground(d);
						LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						pluginDetailsLayout.setLayoutParams(lyParams);
						pluginContentLayout.setClickable(true);
					}else{
						Drawable d = context.getResources().getDrawable(
								R.drawable.mx_chatto_bg_app);
						pluginContentLayout.setBackgroundDrawable(d);
						LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(
								DisplayUtils.dipToPx(context, 260),
								LinearLayout.LayoutParams.WRAP_CONTENT);
						pluginDetailsLayout.setLayoutParams(lyParams);
						pluginContentLayout.setClickable(false);
					}
				}

				// The plugin view is added only when the plugin returned one. Its long press goes
				// to the same handler as the rest of the row.
				if (view != null) {
					pluginContentLayout.addView(view);

					view.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return handleLongClickEvent(v.getContext(),
									position, message);
						}
					});
				}
			}
		}
		switch (message.getMessageSendState()) {
		case ConversationMessage.MESSAGE_STATE_NORMAL:
			uploadingProgressBar.setVisibility(View.GONE);
			messageStateIcon.setVisibility(View.GONE);
			break;
		case ConversationMessage.MESSAGE_STATE_SENDING:
			uploadingProgressBar.setVisibility(View.VISIBLE);
			messageStateIcon.setVisibility(View.GONE);
			break;
		// Unlike the picture row, a resend here calls handleResendEvent directly without first
		// changing and storing the message state.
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

	/**
	 * Does nothing until both images are loaded. A StateListDrawable uses the first state set that
	 * matches, so pressed is listed first and shows the selected image. Focused also shows the
	 * selected image, and any other state shows the normal one.
	 */
	private void setRedPacketBackground(LinearLayout customBackground, Drawable[] backgrounds) {
		if (backgrounds[0] == null || backgrounds[1] == null) {
			return;
		}
		StateListDrawable listDrawable = new StateListDrawable();

		listDrawable.addState(
				new int[] { android.R.attr.state_pressed },
				backgrounds[1]);
		listDrawable.addState(new int[] {
				-android.R.attr.state_focused,
				-android.R.attr.state_pressed },
				backgrounds[0]);
		listDrawable.addState(
				new int[] { android.R.attr.state_focused },
				backgrounds[1]);
		listDrawable.addState(
				new int[] { -android.R.attr.state_focused },
				backgrounds[0]);
		customBackground.setBackgroundDrawable(listDrawable);
	}

	@Override
	protected List<String> getDisableItems(Context context,
			ConversationMessage message) {
		List<String> disableItems = new ArrayList<String>();
		JSONObject bodyTextData = JSONObject.parseObject(message.getBody_text());
		// When parsing yields null, null is returned instead of a list, and the superclass items
		// are left out too.
		if (bodyTextData == null) return null;
		// Collect and copy are always disabled for plugin messages. "red_packet" and "walking"
		// also disable forward, cancel and more, and the superclass items are appended after
		// these.
		disableItems.add(context.getResources().getString(
				R.string.mx_ask_collection_conversation_message));
		disableItems.add(context.getResources().getString(
				R.string.mx_ask_copy_conversation_message));

		String keyString = bodyTextData.getString("key");
		if (!TextUtils.isEmpty(keyString)
				&& (keyString.equals("red_packet") || keyString
						.equals("walking"))) {
			disableItems.add(context.getResources().getString(
					R.string.mx_ask_forward_conversation_message));
			disableItems.add(context.getResources().getString(
					R.string.mx_ask_cancel_conversation_message));
			disableItems.add(context.getResources().getString(
					R.string.mx_ask_more_conversation_message));
		}
		disableItems.addAll(super.getDisableItems(context, message));
		return disableItems;
	}
}
