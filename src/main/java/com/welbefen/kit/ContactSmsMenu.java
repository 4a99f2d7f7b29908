/*
 * Builds a popup with one SMS row per phone number, labelled with the localized SMS title and the
 * number as UiHelper.maskCellphone returns it. Tapping a row opens the system messaging app on an
 * smsto URI built from the trimmed, unmasked number, then closes the popup. A null or empty array
 * gives a popup with no rows, which still closes on a tap or the menu key.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ContactSmsMenu extends PopupWindow {
	private Context mContext;
	private LinearLayout menuLayout = null;

	public ContactSmsMenu(Context context, final String[] numbers) {
		super(context);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		menuLayout = (LinearLayout) inflater.inflate(R.layout.mx_contact_list_menu_layout, null);

		String title = mContext.getResources().getString(R.string.mx_contact_list_sms);

		if (numbers != null && numbers.length > 0) {

			for (int i = 0; i < numbers.length; i++) {

				View item = inflater.inflate(R.layout.mx_contact_list_menu_item, null);
				final String number = numbers[i];
				// The masked form is used only for the label; the click handler captures the raw
				// number.
				String display = UiHelper.maskCellphone(number);
				TextView callnumber = (TextView) item.findViewById(R.id.callnumber);

				callnumber.setText(title + " " + display);

				callnumber.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null or blank number skips the intent, but the popup still closes.
						if (number != null && !"".equals(number.trim())) {
							// The number is trimmed for the URI, so " 5550100 " becomes
							// smsto:5550100.
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number.trim()));
							mContext.startActivity(sendIntent);
						}
						ContactSmsMenu.this.dismiss();
					}
				});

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
				ContactSmsMenu.this.dismiss();
			}
		});
		// Makes the row container focusable in touch mode so that it receives the menu key handled
		// below.
		menuLayout.setFocusableInTouchMode(true);
		menuLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU) && ContactSmsMenu.this.isShowing()) {
					ContactSmsMenu.this.dismiss();
					return true;
				}
				return false;
			}
		});
	}

}
