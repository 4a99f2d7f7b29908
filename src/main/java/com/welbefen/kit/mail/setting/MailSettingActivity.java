/*
 * Shows a settings screen that lists each mail account returned by MailAccountManager, where each
 * row opens MailSettingInfoActivity for that account. It also has a debug toggle row that is wired
 * up only when SharedPreferenceKeys.isDebugEnable is true. onCreate sets the layout, wires the
 * back button, debug row and account rows, then gets the LocalBroadcastManager before registering
 * a receiver that closes the screen on the "com.welbefen.mail.logout" action. That receiver is
 * unregistered in onDestroy. The action bar gets a custom title view and is then hidden.
 */
package com.welbefen.kit.mail.setting;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.R;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;

public class MailSettingActivity extends K9Activity {
	/**
	 * Starts as an empty array so the field is never null before loadAccounts replaces it.
	 */
	private Account accounts[] = new Account[0];
	private BroadcastReceiver logoutReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ActionBar actionBar;
	private ImageButton backButton;

	public static void start(Context context) {
		Intent intent = new Intent(context, MailSettingActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.mx_mail_activity_mail_setting);
		initBackButton();
		initDebugSetting();
		loadAccounts();
		// Must run before registerLogoutReceiver, which calls registerReceiver on this field;
		// swapping the two calls would throw a NullPointerException.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		registerLogoutReceiver();
		initActionBar();
	}

	private void initBackButton() {
		backButton = (ImageButton) findViewById(R.id.btn_mx_mail_message_setting_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	private void initDebugSetting() {
		final LinearLayout debugLayout = (LinearLayout) findViewById(R.id.mail_setting_debug);
		final CheckBox debugCheck = (CheckBox) findViewById(R.id.mail_setting_debug_check);
		// When debugging is not enabled the method returns early, so the row keeps its layout
		// visibility and gets no click listener or initial check state.
		if (SharedPreferenceKeys.isDebugEnable(this)) {
			debugLayout.setVisibility(View.VISIBLE);
		} else {
			return;
		}
		debugLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click anywhere on the row flips the checkbox, and the new state becomes the
				// global MXMail.DEBUG flag.
				if (debugCheck.isChecked()) {
					debugCheck.setChecked(false);
				} else {
					debugCheck.setChecked(true);
				}
				MXMail.DEBUG = debugCheck.isChecked();
				// Persist the debug flag off the UI thread
				new Thread(new Runnable() {

					@Override
					public void run() {
						// MXMail.save fills the editor from the account manager's preferences, and
						// commit writes it synchronously on this worker thread.
						SharedPreferences.Editor editor = MailAccountManager.getInstance(getApplicationContext()).getPreferences().edit();
						MXMail.save(editor);
						editor.commit();
					}
				}).start();
			}
		});
		// Runs after the listener is set; setChecked does not fire the row's click listener, so
		// nothing is saved here.
		debugCheck.setChecked(MXMail.DEBUG);
	}

	private void registerLogoutReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welbefen.mail.logout");
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rechecks the action even though the filter admits only this one.
				if ("com.welbefen.mail.logout".equals(intent.getAction())) {
					finish();
				}
			}
		};
		localBroadcastManager.registerReceiver(logoutReceiver, intentFilter);
	}

	private void initActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.drawable.mx_btn_back);
		actionBar.setCustomView(R.layout.mx_mail_actionbar_custom);// 自定义布局

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		TextView actionTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_first);

		actionTextView.setText(getString(R.string.mx_mail_preferences_action));
		actionBar.hide();
		super.setupActionBar();
	}

	private void loadAccounts() {
		accounts = MailAccountManager.getInstance(this).getAccounts();
		LinearLayout layout = (LinearLayout) findViewById(R.id.accounts_container);
		for (Account account : accounts) {
			// With a null parent the item's root layout params are dropped, and addView applies
			// the container's defaults.
			View accountView = LayoutInflater.from(this).inflate(R.layout.mx_setting_account_item, null);
			// The account is stored as the view's tag so the click listener reads it back from the
			// clicked view.
			accountView.setTag(account);
			TextView accountText = (TextView) accountView.findViewById(R.id.account_name);
			accountText.setText(account.getEmail());
			layout.addView(accountView);
			accountView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Account account = (Account) v.getTag();
					MailSettingInfoActivity.start(MailSettingActivity.this, account);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Guards the case where onCreate ended before the receiver was registered.
		if (logoutReceiver != null) {
			localBroadcastManager.unregisterReceiver(logoutReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, so any menu item counts as handled, not only Home.
		return true;
	}

}
