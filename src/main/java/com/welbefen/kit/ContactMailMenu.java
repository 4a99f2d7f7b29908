/*
 * Builds a popup with one row per email address. Tapping a row launches a mail composer on a
 * mailto URI for that address. Before launching, it asks the PackageManager whether any activity
 * handles the intent, and shows a toast instead when none does. When the mail module is licensed
 * and MXMail reports in-app mail as enabled, the same intent is sent to the bundled MessageCompose
 * activity. A null or empty list leaves the popup with no rows.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;

import java.util.List;

public class ContactMailMenu extends PopupWindow {

	private Context mContext;
	private LinearLayout menuLayout = null;

	public ContactMailMenu(Context context, final List<String> addresses) {
		super(context);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		menuLayout = (LinearLayout) inflater.inflate(R.layout.mx_contact_list_menu_layout, null);

		String title = mContext.getResources().getString(R.string.mx_contact_list_mail);

		if (addresses != null && addresses.isEmpty() == false) {

			for (int i = 0; i < addresses.size(); i++) {

				View item = inflater.inflate(R.layout.mx_contact_list_menu_item_mail, null);
				final String address = addresses.get(i);
				TextView addressView = (TextView) item.findViewById(R.id.email_address);

				addressView.setText(title + " " + address);

				addressView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The address is appended as is, without URI encoding.
						Uri uri = Uri.parse("mailto:" + address);
						PackageManager pm = mContext.getPackageManager();

						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra("com.android.browser.application_id", mContext.getPackageName());

						// Resolution runs on the implicit intent, before the redirect below. When
						// nothing resolves, the handler returns early and the popup stays open.
						ResolveInfo appInfo = pm.resolveActivity(intent, 0);
						if (appInfo == null) {
							UiHelper.showToast(mContext, mContext.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
							return;
						}

						// Use the built-in mail composer when it is available
						if (ModuleLicenseChecker.getInstance(mContext).isMailLicensed() && MXMail.isMailAppEnable(mContext)) {
							// setClass makes the intent explicit but keeps its action and mailto
							// data, so MessageCompose still receives the address.
							intent.setClass(mContext, MessageCompose.class);
						}
						mContext.startActivity(intent);
						ContactMailMenu.this.dismiss();
					}
				});

				// Rows are appended in list order.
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
				ContactMailMenu.this.dismiss();
			}
		});
		menuLayout.setFocusableInTouchMode(true);
		menuLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU) && ContactMailMenu.this.isShowing()) {
					ContactMailMenu.this.dismiss();
					return true;
				}
				return false;
			}
		});
	}

}
