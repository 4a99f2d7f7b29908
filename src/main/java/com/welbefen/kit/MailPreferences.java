/*
 * Keeps mail-module flags in the private SharedPreferences file app_mail_preference. Global flags
 * (first entry, back from draft, last account) use fixed keys. Forwarded and auth-failed flags are
 * kept per item, keyed by a prefix joined to a message token or an account address. Every write
 * goes through commit(), and clearing a flag stores false rather than removing its key.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences for mail module
 */
public class MailPreferences {

	private static final String prefsName = "app_mail_preference";
	/**
	 * Read with default true, so it stays true until setAppMailFirstTimeDone writes false.
	 */
	private static final String keyAppMailFirstTime = "isAPPMAILFTT";
	/**
	 * Joined directly to the token: token "42" gives key "isForwardedFlag42", and a null token
	 * gives "isForwardedFlagnull" through string concatenation.
	 */
	private static final String keyForwardedFlagPrefix = "isForwardedFlag";
	private static final String keyBackFromDraftFlag = "backFromDraftFlag";
	/**
	 * Joined to the address in the same way, so each account string gets its own flag; addresses
	 * that differ only in case get separate keys.
	 */
	private static final String keyAuthFailedAccountPrefix = "authFailedAccount";
	private static final String keyLastAccount = "lastAccount";

	public static void setAppMailFirstTimeDone(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// commit() writes to storage before returning, so this blocks the calling thread; its
		// boolean result is ignored.
		prefs.edit().putBoolean(keyAppMailFirstTime, false).commit();
	}

	/**
	 * 判断是否是第一次进入邮件
	 * @param context
	 * @return
	 */
	public static boolean isAppMailFirstTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A missing key reads as true, so on a fresh install this reports the first time.
		return prefs.getBoolean(keyAppMailFirstTime, true);
	}

	/**
	 * 设置为已转发
	 * @param context
	 * @param msToken
	 */
	public static void setForwardedFlag(Context context, String msToken) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(keyForwardedFlagPrefix + msToken, true).commit();
	}
	
	/**
	 * 判断是否已转发
	 * @param context
	 * @param msToken
	 * @return
	 */
	public static boolean isForwarded(Context context, String msToken) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A token that was never marked and a token that was cleared both read false.
		return prefs.getBoolean(keyForwardedFlagPrefix + msToken, false);
	}
	
	/**
	 * 清除从草稿返回标记
	 * @param context
	 */
	public static void clearBackFromDraft(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Stores false instead of removing the key, which reads the same as a missing key.
		prefs.edit().putBoolean(keyBackFromDraftFlag, false).commit();
	}
	
	public static void setBackFromDraft(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(keyBackFromDraftFlag, true).commit();
	}
	
	/**
	 * 判断是否是从草稿返回
	 * @param context
	 * @return
	 */
	public static boolean isBackFromDraft(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Defaults to false until setBackFromDraft runs.
		return prefs.getBoolean(keyBackFromDraftFlag, false);
	}
	
	/**
	 * 清除转发标记
	 * @param context
	 * @param msToken
	 */
	public static void clearForwardedFlag(Context context, String msToken) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(keyForwardedFlagPrefix + msToken, false).commit();
	}
	
	/**
	 * 标记鉴权失败
	 * @param context
	 * @param address
	 */
	public static void setAuthFailed(Context context, String address) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(keyAuthFailedAccountPrefix + address, true).commit();
	}
	
	/**
	 * 清除鉴权失败
	 * @param context
	 * @param address
	 */
	public static void clearAuthFailed(Context context, String address) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(keyAuthFailedAccountPrefix + address, false).commit();
	}
	
	/**
	 * 判断是否鉴权失败
	 * @param context
	 * @param address
	 * @return
	 */
	public static boolean isAuthFailed(Context context, String address) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Matches only the exact address string passed to setAuthFailed.
		return prefs.getBoolean(keyAuthFailedAccountPrefix + address, false);
	}
	
	/**
	 * Remembers the account (its description) that was set up last.
	 * @param context
	 * @param accountDescription
	 */
	public static void saveLastAccount(Context context, String accountDescription) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Overwrites any description saved earlier under the single lastAccount key.
		prefs.edit().putString(keyLastAccount, accountDescription).commit();
	}
}
