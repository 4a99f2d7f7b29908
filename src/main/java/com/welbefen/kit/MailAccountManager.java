package com.welbefen.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mail accounts. Saved accounts are listed in the preference "accountUuids" (comma
 * separated); an account made by {@link #newAccount()} is only known here until it is saved, and
 * {@link #cancelSetup()} drops it.
 */
public class MailAccountManager {

    private static final String PREFERENCES_NAME = "mx_mail_accounts";

    private static MailAccountManager instance;

    private final SharedPreferences preferences;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

    private Account newAccount;

    private MailAccountManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        MXMail.load(preferences);
        loadAccounts();
    }

    public static synchronized MailAccountManager getInstance(Context context) {
        MXMail.setApp(context);
        if (instance == null) {
            instance = new MailAccountManager(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Reads the saved accounts again.
     */
    public synchronized void loadAccounts() {
        accounts.clear();
        for (String uuid : accountUuids()) {
            accounts.put(uuid, new Account(preferences, uuid));
        }
    }

    private List<String> accountUuids() {
        List<String> uuids = new ArrayList<String>();
        String list = preferences.getString("accountUuids", "");
        for (String uuid : list.split(",")) {
            if (!TextUtils.isEmpty(uuid)) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }

    /**
     * A saved account, or the account being set up, with the UUID; null if there is none.
     */
    public synchronized Account getAccount(String uuid) {
        if (uuid == null) {
            return null;
        }
        if (newAccount != null && uuid.equals(newAccount.getUuid())) {
            return newAccount;
        }
        return accounts.get(uuid);
    }

    /**
     * The saved accounts, in the order they were added.
     */
    public synchronized Account[] getAccounts() {
        return accounts.values().toArray(new Account[accounts.size()]);
    }

    /**
     * The account chosen as default, else the first saved one; null without accounts.
     */
    public synchronized Account getDefaultAccount() {
        Account account = accounts.get(preferences.getString("defaultAccountUuid", ""));
        if (account == null && !accounts.isEmpty()) {
            account = accounts.values().iterator().next();
        }
        return account;
    }

    public synchronized void setDefaultAccount(Account account) {
        preferences.edit().putString("defaultAccountUuid", account.getUuid()).commit();
    }

    /**
     * A new account to set up; it replaces any account whose setup was not finished.
     */
    public synchronized Account newAccount() {
        newAccount = new Account();
        return newAccount;
    }

    /**
     * Called by {@link Account#save}: the account becomes a saved one.
     */
    public synchronized void accountSaved(Account account) {
        if (account == newAccount) {
            newAccount = null;
        }
        if (!accounts.containsKey(account.getUuid())) {
            accounts.put(account.getUuid(), account);
            preferences.edit().putString("accountUuids", TextUtils.join(",", accounts.keySet())).commit();
        }
    }

    public synchronized void deleteAccount(Account account) {
        if (account == null) {
            return;
        }
        if (account == newAccount) {
            newAccount = null;
        }
        if (accounts.remove(account.getUuid()) != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("accountUuids", TextUtils.join(",", accounts.keySet()));
            if (account.getUuid().equals(preferences.getString("defaultAccountUuid", null))) {
                editor.remove("defaultAccountUuid");
            }
            editor.commit();
            account.remove(preferences);
        }
    }

    /**
     * Drops the account whose setup is being abandoned.
     */
    public synchronized void cancelSetup() {
        newAccount = null;
    }
}
