/*
 * Builds a popup with one call row per phone number, labelled with the localized call title and
 * the number as UiHelper.maskCellphone returns it. Tapping a row dials the unmasked number,
 * through the ContactManager dial listener when one is registered and through UiHelper.dialPhone
 * otherwise. A number that StringUtils.isChinaMobile accepts also gets a second button that dials
 * the same number with the configured prefix, as long as that prefix string is not empty. A null
 * or empty array yields a popup with no rows, which still closes on a tap or the menu key.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.ui.contacts.ContactManager;

public class ContactCallMenu extends PopupWindow {
	private Context mContext;
	private LinearLayout menuLayout = null;

	public ContactCallMenu(Context context, final String name, final String id, final String[] numbers) {
		super(context);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		menuLayout = (LinearLayout) inflater.inflate(R.layout.mx_contact_list_menu_layout, null);

		String title = mContext.getResources().getString(R.string.mx_contact_list_call);

		if (numbers != null && numbers.length > 0) {

			for (int i = 0; i < numbers.length; i++) {

				View item = inflater.inflate(R.layout.mx_contact_list_menu_item, null);
				final String number = numbers[i];
				// The masked form is used only for the label; both click handlers capture the raw
				// number.
				String display = UiHelper.maskCellphone(number);
				TextView callnumber = (TextView) item.findViewById(R.id.callnumber);
				TextView callplus = (TextView) item.findViewById(R.id.callplus);

				callnumber.setText(title + " " + display);

				callnumber.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is looked up at click time, not when the menu is built, so
						// a listener registered after construction still takes effect.
						ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
						if (listener != null) {
							listener.onDial(mContext, name, id, number);
						} else {
							UiHelper.dialPhone(mContext, number);
						}
						ContactCallMenu.this.dismiss();
					}
				});

				// The prefix button keeps the layout's default visibility unless the number is
				// non-blank, passes isChinaMobile, and a prefix is configured.
				if (number != null && !"".equals(number.trim()) && StringUtils.isChinaMobile(number)) {
					final String plus = mContext.getString(R.string.mx_config_dial_plus);
					if (plus != null && !"".equals(plus)) {
						callplus.setVisibility(View.VISIBLE);
						callplus.setText(mContext.getString(R.string.mx_contact_call_plus) + " " + plus);
						callplus.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
								if (listener != null) {
									// Only the number is trimmed before the prefix is prepended.
									// For example, prefix "88" and number " 5550100 " dial
									// "885550100".
									listener.onDial(mContext, name, id, plus + number.trim());
								} else {
									UiHelper.dialPhone(mContext, plus + number.trim());
								}
								ContactCallMenu.this.dismiss();
							}
						});
					}
				}

				// Rows are appended in array order, so the popup lists the numbers in the order
				// the caller passed them.
				menuLayout.addView(item);

			}

		}

		this.setContentView(menuLayout);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setAnimationStyle(R.style.mx_popup_animation);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// A non-null background lets PopupWindow close on outside touches and the back key.
		this.setBackgroundDrawable(new BitmapDrawable());
		menuLayout.setClickable(true);
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactCallMenu.this.dismiss();
			}
		});
		menuLayout.setFocusableInTouchMode(true);
		menuLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU) && ContactCallMenu.this.isShowing()) {
					ContactCallMenu.this.dismiss();
					return true;
				}
				return false;
			}
		});
	}

}
