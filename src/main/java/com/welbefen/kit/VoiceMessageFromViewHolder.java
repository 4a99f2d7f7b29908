/*
 * Renders an incoming voice message as a conversation row. createCurrentView inflates the layout
 * and keeps its views, and init depends on them to bind the message at a position. init shows the
 * sender from PersonCache, a marker for unplayed messages, a bubble whose width grows with
 * duration, an animation when the shared playVoiceEngine is playing this position, and a length
 * label. Taps start, stop or switch playback, and the forward toggle reports to the listener from
 * setOnSelectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVoiceViewHolder;

import java.util.List;

public final class VoiceMessageFromViewHolder extends
		ReceiveVoiceViewHolder {

	private View currentView = null;

	private LinearLayout mx_message_descript_header = null;
	private ImageView userAvatar = null;
	private TextView senderName = null;

	private TextView voicePlayAnimText = null;
	private TextView voiceLength = null;

	private ImageView messageState = null;
	private ImageButton imgbtn_message_selected = null;
	private Boolean isselected = false;
	private View forwardView = null;
	public ConversationItemHolder.OnSelectedListener mOnselectedListener;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_voice_from, null);

		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
		senderName = (TextView) currentView.findViewById(R.id.sender_name);

		voicePlayAnimText = (TextView) currentView
				.findViewById(R.id.message_voice_play_anim_tv);
		voiceLength = (TextView) currentView
				.findViewById(R.id.message_voice_length);
		messageState = (ImageView) currentView
				.findViewById(R.id.message_state);
		imgbtn_message_selected = (ImageButton) currentView
				.findViewById(R.id.message_forward_selected);
		forwardView = currentView.findViewById(R.id.forward_click_view);
		return currentView;
	}

	@Override
	public void init(final Context context, final int position,
			List<ConversationMessage> messages, Boolean isSelected) {
		final ConversationMessage message = messages.get(position);

		userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
		userAvatar.setOnLongClickListener(null);
		// Clears the name and the avatar long press first, so a sender missing from the cache, or
		// with an empty name, shows neither.
		senderName.setVisibility(View.GONE);

		CachePerson person = PersonCache.getInstance().getPerson(context,
				message.getSender_id());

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

		// The state icon marks a voice message that is still flagged as new.
		if (message.isNewVoiceMessage()) {
			messageState.setVisibility(View.VISIBLE);
		} else {
			messageState.setVisibility(View.GONE);
		}

			ViewGroup.LayoutParams layoutParams = voicePlayAnimText.getLayoutParams();
			int baseWidth = context.getResources().getDimensionPixelSize(
					R.dimen.mx_conversation_voice_message_default_width);
			int unitWidth = context.getResources().getDimensionPixelSize(
					R.dimen.mx_conversation_voice_message_width_unit);
			int duration = message.getDuration();
			// The width grows with duration measured in minutes. For example, a base of 200 px, a
			// unit of 120 px and a 30 s message give 200 + 60 = 260 px, and the result is capped
			// at maxWidth. This uses the uncapped duration, unlike the label below.
			int allWidth = baseWidth + (int) (duration / 60.0 * unitWidth);
			int maxWidth = context.getResources().getDimensionPixelSize(
					R.dimen.mx_wb_common_message_bg_max_width);
			layoutParams.width = allWidth > maxWidth ? maxWidth : allWidth;
			voicePlayAnimText.setLayoutParams(layoutParams);

			// Only the row whose position matches the engine's playing position, while the engine
			// is playing, gets the animated icon. Every other row shows the static icon, so a row
			// returns to the static icon on its next init after playback stops.
			if (playVoiceEngine.getPlayingVoicePosition() == position
					&& playVoiceEngine.isPlaying()) {
				AnimationDrawable animDrawable = (AnimationDrawable) context
						.getResources().getDrawable(
								R.drawable.mx_voice_from_icon_anim);
				voicePlayAnimText.setCompoundDrawablesWithIntrinsicBounds(
						animDrawable, null, null, null);
				animDrawable.start();
			} else {
				voicePlayAnimText
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.mx_icon_others_voice4, 0, 0, 0);
			}
			{
				voicePlayAnimText
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// New voice messages are played with looping turned on in the
								// engine, and all others turn it off. Looping is set before any
								// play or stop call below.
								if (message.isNewVoiceMessage()) {
									playVoiceEngine.setNeedLoop(true);
								} else {
									playVoiceEngine.setNeedLoop(false);
								}
								// Tapping the row that is playing stops it. Tapping another row
								// while something plays stops that playback and then plays this
								// position. Otherwise this position simply plays.
								if (playVoiceEngine
										.getPlayingVoicePosition() == position
										&& playVoiceEngine.isPlaying()) {
									playVoiceEngine.stopPlayVoice();
								} else if (playVoiceEngine.isPlaying()) {
									playVoiceEngine.stopPlayVoice();
									playVoiceEngine.playVoice(position);
								} else {
									playVoiceEngine.playVoice(position);
								}
							}
						});
			}
			voicePlayAnimText
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							return handleLongClickEvent(view.getContext(),
									position, message);
						}
					});
			// The label is hidden by default and shown only for a positive duration; for example,
			// 75 shows 59" and 12 shows 12".
			voiceLength.setVisibility(View.GONE);
			if (message.getDuration() > 0) {
				String text;
				// 最大时长只有59秒
				if (duration > 59) {
					text = "59\"";
				} else {
					text = duration + "\"";
				}
				voiceLength.setText(text);
				voiceLength.setVisibility(View.VISIBLE);
			}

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
