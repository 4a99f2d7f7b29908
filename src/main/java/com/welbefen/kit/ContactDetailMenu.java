/*
 * Offers a popup of actions for one contact number: call, SMS, call with a configured prefix,
 * wait-call, and add to the phone's contacts. Calls go through the ContactManager dial listener
 * when one is set, and through UiHelper.dialPhone otherwise. SMS opens the system composer with an
 * smsto URI. Wait-call and add-to-mobile only forward the number to a ContactDetailActionListener,
 * which the caller supplies through setActionListener after construction. The prefix button
 * appears only for numbers that StringUtils.isChinaMobile accepts, and the wait-call button is
 * removed when the preference disables it.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.ui.contacts.ContactManager;

public class ContactDetailMenu extends PopupWindow {

	private Context mContext;
	private View menuView = null;
	/**
	 * This field is read inside the click handlers, so it may be set at any time before a tap.
	 * While it is null, the two forwarding buttons only dismiss the popup.
	 */
	private ContactDetailActionListener actionListener = null;

	private TextView callButton = null;
	private TextView smsButton = null;
	private TextView callPlusButton = null;
	private TextView waitCallButton = null;
	private TextView addToMobileButton = null;

	public ContactDetailMenu(Context context, final String name, final String id, final String number) {
		super(context);
		mContext = context;
		menuView = LayoutInflater.from(mContext).inflate(R.layout.mx_contact_detail_menu_layout, null);
		callButton = (TextView) menuView.findViewById(R.id.call_btn);
		smsButton = (TextView) menuView.findViewById(R.id.sms_btn);
		callPlusButton = (TextView) menuView.findViewById(R.id.call_plus_btn);
		waitCallButton = (TextView) menuView.findViewById(R.id.wait_call_btn);
		addToMobileButton = (TextView) menuView.findViewById(R.id.add_to_mobile_btn);

		this.setContentView(menuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setAnimationStyle(R.style.mx_popup_animation);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// A non-null background lets PopupWindow close on outside touches and the back key.
		this.setBackgroundDrawable(new BitmapDrawable());
		menuView.setClickable(true);
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactDetailMenu.this.dismiss();
			}
		});
		// Makes the content view focusable in touch mode so that it receives the menu key handled
		// below.
		menuView.setFocusableInTouchMode(true);
		menuView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU) && ContactDetailMenu.this.isShowing()) {
					ContactDetailMenu.this.dismiss();
					return true;
				}
				return false;
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or blank number skips dialing, but the popup still closes.
				if (number != null && !"".equals(number.trim())) {
					ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
					if (listener != null) {
						listener.onDial(mContext, name, id, number);
					} else {
						UiHelper.dialPhone(mContext, number);
					}

				}
				ContactDetailMenu.this.dismiss();
			}
		});

		// This check runs once, at construction. When it fails, the prefix button keeps the
		// layout's default visibility and has no click handler.
		if (number != null && !"".equals(number.trim()) && StringUtils.isChinaMobile(number)) {
			final String plus = mContext.getString(R.string.mx_config_dial_plus);
			if (plus != null && !"".equals(plus)) {
				callPlusButton.setVisibility(View.VISIBLE);
				callPlusButton.setText(mContext.getString(R.string.mx_contact_call_plus) + " " + plus);
				callPlusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here the popup closes before dialing, while the plain call button dials
						// first and then closes.
						ContactDetailMenu.this.dismiss();
						ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
						if (listener != null) {
							// The prefix is prepended to the trimmed number, so prefix "88" and "
							// 5550100 " dial "885550100".
							listener.onDial(mContext, name, id, plus + number.trim());
						} else {
							UiHelper.dialPhone(mContext, plus + number.trim());
						}
					}
				});
			}
		}

		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (number != null && !"".equals(number.trim())) {
					// The number is trimmed for the URI, so " 5550100 " becomes smsto:5550100.
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number.trim()));
					mContext.startActivity(sendIntent);
				}
				ContactDetailMenu.this.dismiss();
			}
		});

		// The preference is read once when the menu is built. GONE removes the button from the
		// layout so that it takes no space.
		if (PreferenceEngine.getInstance(mContext).isDialWaitCall()) {
			waitCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionListener != null) {
						actionListener.onWaitCall(number);
					}
					ContactDetailMenu.this.dismiss();
				}
			});
		} else {
			waitCallButton.setVisibility(View.GONE);
		}

		addToMobileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onAddToMobile(number);
				}
				ContactDetailMenu.this.dismiss();
			}
		});

	}

	/**
	 * Replaces any earlier listener. Passing null turns the wait-call and add-to-mobile taps into
	 * plain dismissals.
	 */
	public void setActionListener(ContactDetailActionListener listener) {
		actionListener = listener;
	}

	/**
	 * Receives the raw, untrimmed number for the two actions this menu does not carry out itself.
	 */
	public interface ContactDetailActionListener {
		public void onWaitCall(String number);

		public void onAddToMobile(String number);
	}
}
