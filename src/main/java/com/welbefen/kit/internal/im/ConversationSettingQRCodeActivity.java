/*
 * Shows a conversation's name, avatar and a QR code image fetched from the server. Everything is
 * set up in initView from the launching intent's extras: name, numeric id, avatar URL and a
 * serialized Conversation. A missing id closes the screen before any loading starts. The QR image
 * is sized to half the display width and loaded without caching. When loading completes, the
 * conversation's invite flag decides whether the mask overlay and its label stay over the code.
 */
package com.welbefen.kit.internal.im;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ConversationSettingQRCodeActivity extends BaseActivity {
	private ImageView conversationAvatar = null;

	private TextView conversationName = null;

	private ImageView qrImage = null;
	private ImageButton leftbutton = null;
	private TextView system_titleName = null;
	private ImageView qrImageMask;
	private TextView qrMaskText;

	/**
	 * Appended to the configured server host and followed by the numeric id, so id 42 gives host +
	 * "/qr_conversation/get_qrcode?conversation_id=42".
	 */
	private static final String QR_CODE_PATH = "/qr_conversation/get_qrcode?conversation_id=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
	}

	private void initView() {
		setContentView(R.layout.mx_conversation_message_setting_qr);
		system_titleName = (TextView) findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_message_setting_qrcode_title);
		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		conversationName = (TextView) findViewById(R.id.conversation_name);
		String name = getIntent().getStringExtra("Conversation_name");
		// A missing or empty name leaves whatever text the layout already has.
		if (name != null && !"".equals(name)) {
			conversationName.setText(name);
		}

		// -999 marks an absent extra; without a real id no QR URL can be built, so the activity
		// finishes right after the layout and name are set.
		int conversationId = getIntent().getIntExtra("Conversation_id", -999);
		if (conversationId == -999) {
			finish();
			return;
		}
		// Stays 0 when no account is cached; the id is passed to AvatarLoader with the avatar URL.
		int userId=0;
		UserAccount userAccount=CacheManager.getInstance().getUserAccount();
		if(userAccount!=null){
			userId=userAccount.getCurrentIdentity().getId();
		}
		
		String avatarURL = getIntent().getStringExtra("Conversation_avatar");
		conversationAvatar = (ImageView) findViewById(R.id.conversation_avatar);
		if (avatarURL != null && !"".equals(avatarURL)) {
			AvatarLoader.displayAvatar(conversationAvatar, avatarURL,userId);
		} else {
			conversationAvatar
					.setImageResource(R.drawable.mx_default_icon_avatar);
		}
		qrImage = (ImageView) findViewById(R.id.conversation_qr_image);
		// The square side is half the display width, e.g. a 1080 px wide display gives a 540 x 540
		// image.
		int qrSize=(int) (getWindowManager().getDefaultDisplay().getWidth()*0.5);
		ViewGroup.LayoutParams layoutParams=qrImage.getLayoutParams();
		layoutParams.width=qrSize;
		layoutParams.height=qrSize;
		qrImage.setLayoutParams(layoutParams);
		qrImageMask = (ImageView) findViewById(R.id.conversation_qr_image_mask);
		qrMaskText = (TextView) findViewById(R.id.conversation_qr_mask_text);
		// Read once and captured by the load listener below; only its invite flag is used.
		final Conversation conversation = (Conversation) getIntent()
				.getSerializableExtra("conversation");

		String qr_code_url = MXKit
				.getInstance()
				.getKitConfiguration()
				.getServerHost()

				+ QR_CODE_PATH + conversationId;
		// Memory and disk caching are both off, so every opening fetches the code from the server
		// again.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
	    ImageLoader.getInstance().displayImage(qr_code_url,qrImage,options,new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {

			}

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				// Invite conversations keep the mask overlay and set its label over the loaded
				// code; all others hide both views so the plain code shows.
				if (conversation.isInvite()) {
					qrImage.setImageBitmap(bitmap);
					qrMaskText.setText(R.string.mx_label_group_qr_mask);
				} else {
					qrImageMask.setVisibility(View.GONE);
					qrMaskText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingCancelled(String s, View view) {

			}
		});
	}

	/**
	 * Back closes the screen and consumes the event; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


}
