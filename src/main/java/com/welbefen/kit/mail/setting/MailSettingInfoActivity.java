/*
 * Shows settings for one mail account, whose UUID arrives in EXTRA_ACCOUNT and is resolved through
 * MailAccountManager into mAccount. Rows let the user mute new-mail notifications, pick an
 * automatic check interval, open incoming or outgoing server editing, and delete the account after
 * a confirmation dialog. Mute and interval changes are saved to the account at once through
 * Account.save, and an interval change also calls MailService.reschedule. The interval label comes
 * from matching the account's minutes, as a string, against parallel entry and value arrays from
 * resources. The screen closes itself on the logout local broadcast.
 */
package com.welbefen.kit.mail.setting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.ConfirmationDialog;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.R;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.account.AccountSetupActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupOutgoing;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.service.MailService;

public class MailSettingInfoActivity extends K9Activity {

	/**
	 * Passed to showDialog; onCreateDialog builds the dialog for it and onPrepareDialog refreshes
	 * its message.
	 */
	private static final int DELETE_DIALOG_ID = 1;
	public static final String EXTRA_ACCOUNT = "account";
	private Account mAccount;
	private LinearLayout checkFrequencyContainer, outgoingSettings, incomingSettings;
	private TextView checkFrequencyText;
	private CharSequence[] checkFrequencyEntries, checkFrequencyValues;
	private BroadcastReceiver logoutReceiver;
	private ActionBar actionBar;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton backButton;
	private TextView titleText;

	public static void start(Context context, Account account) {
		Intent intent = new Intent(context, MailSettingInfoActivity.class);
		// Only the UUID is sent, and the started activity looks the Account up again from it.
		intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		String accountId = getIntent().getStringExtra(EXTRA_ACCOUNT);
		// Must run before initBackButton and the interval lookup below, which both read mAccount.
		mAccount = MailAccountManager.getInstance(this).getAccount(accountId);
		setContentView(R.layout.mx_mail_activity_mail_setting_info);

		// The two arrays are parallel: the entry at index i is the label for the minute count at
		// index i of the values.
		checkFrequencyEntries = getResources().getStringArray(R.array.mx_mail_account_settings_check_frequency_entries);
		checkFrequencyValues = getResources().getStringArray(R.array.mx_mail_account_settings_check_frequency_values);

		initBackButton();

		LinearLayout mute_layout = (LinearLayout) findViewById(R.id.mail_setting_mute);
		LinearLayout remove_layout = (LinearLayout) findViewById(R.id.mail_setting_account_remove);
		checkFrequencyContainer = (LinearLayout) findViewById(R.id.mx_mail_account_setting_mail_check_frequency);
		outgoingSettings = (LinearLayout) findViewById(R.id.mx_mail_account_settings_outgoing);
		incomingSettings = (LinearLayout) findViewById(R.id.mx_mail_account_settings_incoming);

		final CheckBox muteCheck = (CheckBox) findViewById(R.id.mail_setting_mute_check);
		checkFrequencyText = (TextView) findViewById(R.id.folder_check_frequency);
		// Example: an interval of 15 becomes "15", and the label at the index holding "15" is
		// shown; if no value matches, the text keeps its layout default.
		String currentCheckFrequencyVal = String.valueOf(mAccount.getAutomaticCheckIntervalMinutes());
		for (int i = 0; i < checkFrequencyValues.length; i++) {
			if (checkFrequencyValues[i].equals(currentCheckFrequencyVal)) {
				checkFrequencyText.setText(checkFrequencyEntries[i]);
			}
		}
		// The checkbox shows mute, which is the inverse of the account's notify flag.
		muteCheck.setChecked(!mAccount.isNotifyNewMail());
		mute_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (muteCheck.isChecked()) {
					muteCheck.setChecked(false);
					mAccount.setNotifyNewMail(true);
					MXUIEngine.getInstance().getChatManager()
							.updateCustomConversationNotify(MailSettingInfoActivity.this, 0, "mxmail://" + mAccount.getEmail(), true);
				} else {
					muteCheck.setChecked(true);
					mAccount.setNotifyNewMail(false);
					MXUIEngine.getInstance().getChatManager()
							.updateCustomConversationNotify(MailSettingInfoActivity.this, 0, "mxmail://" + mAccount.getEmail(), false);
				}
				mAccount.save(MailAccountManager.getInstance(MailSettingInfoActivity.this));
			}
		});
		remove_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DELETE_DIALOG_ID);
			}
		});

		checkFrequencyContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCheckFrequencyDialog();
			}
		});

		checkFrequencyContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCheckFrequencyDialog();
			}
		});

		outgoingSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountSetupOutgoing.startEditing(MailSettingInfoActivity.this, mAccount);
			}
		});

		incomingSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountSetupActivity.startEditing(MailSettingInfoActivity.this, mAccount);
			}
		});

		registerLogoutReceiver();
		initActionBar();
	}

	private void initBackButton() {
		backButton = (ImageButton) findViewById(R.id.btn_mx_mail_message_setting_info_back);
		titleText = (TextView) findViewById(R.id.tv_mx_message_setting_info_title);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleText.setText(mAccount.getDescription());
	}

	protected void showCheckFrequencyDialog() {
		String currentCheckFrequencyVal = String.valueOf(mAccount.getAutomaticCheckIntervalMinutes());
		// Defaults to the first entry when the current minutes match no value; if several values
		// match, the last one wins.
		int checkedItem = 0;
		for (int i = 0; i < checkFrequencyValues.length; i++) {
			if (checkFrequencyValues[i].equals(currentCheckFrequencyVal)) {
				checkedItem = i;
			}
		}
		new AlertDialog.Builder(MailSettingInfoActivity.this)
				.setTitle(getResources().getString(R.string.mx_mail_account_setup_options_mail_check_frequency_label))
				.setSingleChoiceItems(checkFrequencyEntries, checkedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen value is parsed back into minutes, so the values array must
						// hold integers; the account is saved before MailService.reschedule runs.
						String checkFrequencyVal = (String) checkFrequencyValues[which];
						checkFrequencyText.setText(checkFrequencyEntries[which]);
						mAccount.setAutomaticCheckIntervalMinutes(Integer.parseInt(checkFrequencyVal));
						mAccount.save(MailAccountManager.getInstance(MailSettingInfoActivity.this));
						MailService.reschedule(MailSettingInfoActivity.this, null);
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.mx_mail_cancel_action), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
			case DELETE_DIALOG_ID:
				// Returning null here means no dialog is shown for this id.
				if (mAccount == null) {
					return null;
				}
				return ConfirmationDialog.create(this, id, R.string.mx_mail_account_delete_dlg_title, getString(R.string.mx_mail_account_delete_dlg_instructions_fmt, mAccount.getDescription()),
						R.string.mx_mail_okay_action, R.string.mx_mail_cancel_action, new Runnable() {
							@Override
							public void run() {
								// The instanceof test is false for null, so the deletion runs only
								// for an existing account.
								if (mAccount instanceof Account) {
									final Account account = mAccount;
									try {
										account.getLocalStore().delete();
									} catch (Exception e) {
										// Failures while deleting the local store are ignored
									}

									MessagingController.getInstance(getApplication()).deleteAccount(MailSettingInfoActivity.this, account);
									MailAccountManager.getInstance(MailSettingInfoActivity.this).deleteAccount(account);
									MXMail.setServicesEnabled(MailSettingInfoActivity.this);
									refresh();
									MXUIEngine.getInstance().getChatManager()
											.removeCustomConversation(MailSettingInfoActivity.this, 0, "mxmail://" + account.getEmail());
								}
							}
						});
		}
		// Only ids other than DELETE_DIALOG_ID reach this call.
		return super.onCreateDialog(id);
	}

	protected void refresh() {
		MessageList.start(MailSettingInfoActivity.this);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Casts without a check, so every dialog prepared here is expected to be an AlertDialog.
		final AlertDialog alert = (AlertDialog) dialog;
		switch (id) {
			case DELETE_DIALOG_ID:
				// Dialogs from showDialog are kept and reused, so the message is rebuilt each time
				// from the current description.
				alert.setMessage(getString(R.string.mx_mail_account_delete_dlg_instructions_fmt, mAccount.getDescription()));
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	private void registerLogoutReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welbefen.mail.logout");
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.welbefen.mail.logout".equals(intent.getAction())) {
					finish();
				}
			}
		};
		localBroadcastManager.registerReceiver(logoutReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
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
		// Returns true for every item, so any menu item counts as handled.
		return true;
	}

	private void initActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.drawable.mx_btn_back);
		actionBar.setCustomView(R.layout.mx_mail_actionbar_custom);// 自定义布局

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		TextView actionTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_first);

		// The custom title shows the account description rather than a fixed string.
		actionTextView.setText(mAccount.getDescription());
		actionBar.hide();
		super.setupActionBar();
	}
}
