/*
 * Entry activity for the mail module that decides, without a screen of its own, where the user
 * goes next. Static starters load accounts and pack extras such as app info, an address to open, a
 * keep-account flag, or an account uuid with a check direction. onCreate either launches a
 * settings check for a newly added account, opens an existing account's folders or messages, or
 * starts account setup on first use or with no accounts. Results coming back to onActivityResult
 * drive a second, outgoing check and then save the account, which is shared through the static
 * mAccount set by startWithCheckSettings.
 */
package com.welbefen.kit.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welbefen.kit.MailAccountInterface;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MessageReference2;
import com.welbefen.kit.MailPreferences;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.UnifiedInboxAccount;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.FolderList;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.UpgradeDatabases;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupNames;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppLoadingActivity extends BaseActivity{
	/**
	 * Static so the account handed to startWithCheckSettings is still reachable in
	 * onActivityResult; it is set only there, so the result path relies on that starter having run
	 * in this process.
	 */
	private static Account mAccount;
	/**
	 * False until the first RESULT_OK, which is taken as the incoming check finishing; the second
	 * RESULT_OK finalizes the account.
	 */
	private boolean mCheckedIncoming = false;
	/**
	 * Read from EXTRA_KEEP_ACCOUNT with a default of false, and forwarded only to the incoming
	 * settings check.
	 */
	private boolean keepAccount;

	/**
	 * For in app loading
	 *
	 * @param context
	 */
	public static void loadApp(Context context, MXAppInfo appInfo) {
		// Accounts are loaded before launch, ahead of the getAccounts call in onCreate.
		MailAccountManager.getInstance(context).loadAccounts();
		Intent intent = new Intent(context, AppLoadingActivity.class);
		if (appInfo != null) {
			PreferenceEngine engine = PreferenceEngine.getInstance(context);
			// Avatar and display order are stored here and stored again in onCreate from the same
			// mail_app extra.
			engine.setAppInfoAvatar(appInfo.getAvatarUrl(),"mail");
			engine.setCustomConversationDisplayOrder(appInfo.getChatDisplayOrder(),"mail");
			intent.putExtra("mail_app", appInfo);
		}
		context.startActivity(intent);
	}

	/**
	 * Unlike loadApp, stores no preferences itself; onCreate stores them from the mail_app extra.
	 */
	public static void startWithKeepAccount(Context context, MXAppInfo appInfo, boolean keepAccount) {
		MailAccountManager.getInstance(context).loadAccounts();
		Intent intent = new Intent(context, AppLoadingActivity.class);
		if (appInfo != null) {
			intent.putExtra("mail_app", appInfo);
		}
		intent.putExtra("EXTRA_KEEP_ACCOUNT", keepAccount);
		context.startActivity(intent);
	}

	public static void loadAppForAccount(Context context, MXAppInfo appInfo, String accountEmail) {
		MailAccountManager.getInstance(context).loadAccounts();
		Intent intent = new Intent(context, AppLoadingActivity.class);
		// onCreate compares this value against each account's e-mail, not its uuid.
		intent.putExtra("mail_accout_id",accountEmail);
		if (appInfo != null) {
			intent.putExtra("mail_app", appInfo);
		}
		context.startActivity(intent);
	}

	/**
	 * For add account in app loading
	 *
	 *
	 * @param context
	 * @param account
	 */
	public static void startWithCheckSettings(Context context, Account account, MXAppInfo appInfo, String accountUUID,AccountSetupCheckSettings.CheckDirection checkDirection, boolean keepAccount) {
		// Sets the shared static account before launching, and marks first-time setup as done so
		// later launches can take the open-account path.
		AppLoadingActivity.mAccount = account;
		MailPreferences.setAppMailFirstTimeDone(context);

		final Intent intent = new Intent(context, AppLoadingActivity.class);
		intent.putExtra("account", account.getUuid());
        intent.putExtra("checkDirection", checkDirection);
		intent.putExtra("EXTRA_KEEP_ACCOUNT", keepAccount);
		if (appInfo != null) {
			intent.putExtra("mail_app", appInfo);
		}
		context.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("MXMail","[AppLoadingActivity][onCreate]");
		super.onCreate(savedInstanceState);

		String accountUuid = getIntent().getStringExtra("account");
		keepAccount = getIntent().getBooleanExtra("EXTRA_KEEP_ACCOUNT", false);
        AccountSetupCheckSettings.CheckDirection checkDirection = (AccountSetupCheckSettings.CheckDirection) getIntent().getSerializableExtra("checkDirection");
		// An account uuid together with a check direction selects the add-account path; the check
		// launched here is the incoming one, and the activity returns without finishing so its
		// result comes back to onActivityResult.
		if (!TextUtils.isEmpty(accountUuid) && checkDirection != null) {
			Account account = MailAccountManager.getInstance(this).getAccount(accountUuid);
			AccountSetupCheckSettings.actionCheckSettings(this, account, AccountSetupCheckSettings.CheckDirection.INCOMING,keepAccount);
			return;

		}
		Account[] accounts = MailAccountManager.getInstance(this).getAccounts();
		Intent intent = getIntent();
		String accountEmail = intent.getStringExtra("mail_accout_id");
		Serializable appInfo = intent.getSerializableExtra("mail_app");
		Log.i("MXMail","[onCreate]accoutUUID:"+accountEmail);
		// Repeats the preference writes of loadApp, so starters that pass appInfo without storing
		// it get the same avatar and display order.
		if (appInfo != null) {
			String avatar_url = ((MXAppInfo) appInfo).getAvatarUrl();
			PreferenceEngine engine = PreferenceEngine.getInstance(this);
			engine.setAppInfoAvatar(avatar_url,"mail");
			engine.setCustomConversationDisplayOrder(((MXAppInfo)appInfo).getChatDisplayOrder(),"mail");
		}
		boolean isFirstTime = MailPreferences.isAppMailFirstTime(this);
		// Opening an account needs either the importSettings action or at least one account once
		// first-time setup is done; otherwise setup starts. Example: two accounts with the
		// first-time flag still set lead to setup.
		if ("importSettings".equals(intent.getAction())
				|| (accounts.length >= 1 && !isFirstTime)) {
			Log.i("MXMail","[onCreate]actionUpgradeDatabases");
				// If a database upgrade is started, this activity ends and opens nothing.
				if (UpgradeDatabases.upgradeIfNeeded(this, intent)) {
					finish();
					return;
				}
				// startup defaults to true, so only a caller that sets it to false skips opening
				// an account.
				if (intent.getBooleanExtra("startup", true) && accounts.length > 0) {
					// The account extra holds an e-mail address to match
					if (accountEmail != null && !"".equals(accountEmail)) {
						// Opens each account whose address equals the extra; if none matches,
						// nothing is opened before finish.
						for (int i = 0; i < accounts.length; i++) {
							if (accounts[i].getEmail().equals(accountEmail)) {
								openAccount(accounts[i]);
							}
						}

					}else {
						// Without an address, the default account is opened, falling back to the
						// first loaded account.
						Account defaultAccount = MailAccountManager.getInstance(this).getDefaultAccount();
						if (defaultAccount != null) {
							openAccount(defaultAccount);
						} else {
							openAccount(accounts[0]);
						}
					}
				}
			finish();
		} else {
			// Setup is posted 50 ms later on the main looper, while finish runs at once.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					AccountSetupBasics.start(AppLoadingActivity.this);
				}
			},50);
			finish();
		}
	}

	/**
	 * A unified inbox shows its combined search, while a real account opens only when enabled and
	 * available, showing its auto-expand folder's messages, or the folder list when that name is
	 * -NONE-. Returns false for a disabled or unavailable account and true otherwise; the caller
	 * ignores the value.
	 */
	private boolean openAccount(MailAccountInterface account) {
		if (account instanceof UnifiedInboxAccount) {
			UnifiedInboxAccount unifiedAccount = (UnifiedInboxAccount) account;
			MessageList.showMessages(this,unifiedAccount.getSearch(),false,false);
		} else {
			Account realAccount = (Account) account;
			if (!realAccount.isEnabled()) {
				// A disabled account is routed to processAccountList, which does nothing, so no
				// screen opens for it.
				openSingleAccount(realAccount);
				return false;
			}
			if (!realAccount.isAvailable(this)) {
				String message = getString(R.string.mx_mail_account_unavailable, account.getDescription());
				Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
				Log.i("MXMail","refusing to open account that is not available");
				return false;
			}
			if ("-NONE-".equals(realAccount.getAutoExpandFolderName())) {
				FolderList.showFolders(this, realAccount);
			} else {
				// The message list is posted 50 ms later, after onCreate has already called
				// finish.
				final MessageReference2 ref = new MessageReference2(realAccount.getAutoExpandFolderName());
				ref.setFolderName(realAccount.getAutoExpandFolderName());
				ref.setAccountUuid(realAccount.getUuid());
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						MessageList.showMessages(AppLoadingActivity.this, ref,false,true);
					}
				},50);
			}
		}
		return true;
	}

	private void openSingleAccount(Account account) {
		List<Account> accountList = new ArrayList<Account>();
		accountList.add(account);
		processAccountList(accountList);
	}

	private void processAccountList(List<Account> accounts) {
		// Intentionally does nothing
	}

	@Override
	protected void onResume() {
		Log.i("MXMail","[AppLoadingActivity][onResume]");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("MXMail","[AppLoadingActivity][onPause]");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("MXMail","[AppLoadingActivity][onStop]");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("MXMail","[AppLoadingActivity][onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("MXMail","[AppLoadingActivity][onActivityResult]");
		// A cancel at either check ends the flow.
		if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else if (resultCode == Activity.RESULT_OK) {
			Log.i("MXMail","[AppLoadingActivity][onActivityResult]mCheckedIncoming:"+mCheckedIncoming);
			if (!mCheckedIncoming) {
				mCheckedIncoming = true;
				// The outgoing check starts one second after the incoming check returns OK.
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						AccountSetupCheckSettings.actionCheckSettings(AppLoadingActivity.this, mAccount, AccountSetupCheckSettings.CheckDirection.OUTGOING,false);
					}
				},1000);
			} else {
				// Second OK: the description becomes the e-mail address, the account is
				// initialized and saved, and mail services are enabled before naming.
				mAccount.setDescription(mAccount.getEmail());
				mAccount.initialize(this);
				mAccount.save(MailAccountManager.getInstance(this));

				MXMail.setServicesEnabled(this);

				MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
				// With a current user, the account takes that user's name and the module reloads
				// through loadApp without app info; otherwise the user is sent to enter names.
				if (currentUser != null) {
					mAccount.setName(currentUser.getName());
					mAccount.save(MailAccountManager.getInstance(this));
					AppLoadingActivity.loadApp(this, null);
				} else {
					AccountSetupNames.actionSetNames(this, mAccount);
				}
				finish();
			}
		}
	}
}
