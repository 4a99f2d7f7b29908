/*
 * Bottom sheet offering share to a chat or share to the work circle, plus cancel. The constructor
 * inflates the layout, sizes the popup full-width and content-high, and closes it on a tap on the
 * content view or the menu key. Share taps call the optional ShareListener and then dismiss.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ShareMenu extends PopupWindow {

	private View contentView = null;
	private Context mContext = null;
	/**
	 * Optional; without it the share buttons only close the menu.
	 */
	private ShareListener shareListener = null;
	private TextView shareToChatBtn = null;
	private TextView shareToCircleBtn = null;
	private TextView cancel_btn = null;

	public ShareMenu(final Context context) {
		super(context);
		mContext = context;
		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_share_menu_layout, null);
		shareToChatBtn = (TextView) contentView.findViewById(R.id.share_to_chat);
		shareToCircleBtn = (TextView) contentView.findViewById(R.id.share_to_circle);
		cancel_btn = (TextView) contentView.findViewById(R.id.cancel_btn);
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		this.setAnimationStyle(R.style.mx_popup_animation);

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// A non-null background lets outside taps and the back key dismiss the popup.
		this.setBackgroundDrawable(new BitmapDrawable());

		contentView.setClickable(true);
		// A tap on any part of the content not taken by a button closes the menu.
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareMenu.this.dismiss();
			}
		});
		// Needed so the content view receives key events for the menu-key handler.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
					ShareMenu.this.dismiss();
					return true;
				}
				return false;
			}
		});

		shareToChatBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareListener != null) {
					shareListener.onShareToChat();
				}
				ShareMenu.this.dismiss();

			}
		});

		shareToCircleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareListener != null) {
					shareListener.onShareToCircle();
				}
				ShareMenu.this.dismiss();
			}
		});

		cancel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareMenu.this.dismiss();
			}
		});
	}

	/**
	 * Can be set or replaced at any time before a tap, since the buttons read the field when
	 * clicked.
	 */
	public void setShareListener(ShareListener shareListener) {
		this.shareListener = shareListener;
	}

	public interface ShareListener {
		void onShareToChat();

		void onShareToCircle();
	}
}
