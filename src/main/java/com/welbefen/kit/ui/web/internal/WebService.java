package com.welbefen.kit.ui.web.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.welbefen.kit.DateUtils;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;

public class WebService {

	private static WebService instance;

	public static WebService getInstance() {
		if (instance == null) {
			synchronized (WebService.class) {
				instance = new WebService();
			}
		}
		return instance;
	}

	/**
	 * Opens the stored popup page three seconds later, and only for a logged-in user with a stored
	 * invalid time, a stored popup conversation id (0 cleared, -1 none) and the popup not yet marked as seen.
	 */
	public void showPopView(final Activity activity) {
		//check if not login
		if (CacheManager.getInstance().getUserAccount() == null) {
			return;
		}

		String invalidTimeStr = SharedPreferenceKeys.getInvalidTime(activity);
		if (TextUtils.isEmpty(invalidTimeStr)) {
			return;
		}

		// Only a positive difference between the stored time and now lets the popup through.
		int diffSecond = DateUtils.secondsBetweenStrings(DateUtils.formatDateString(invalidTimeStr, "yyyy-M-d HH:mm:ss"), DateUtils.getCurrentDateTime());

		boolean hasShow = SharedPreferenceKeys.isPopupHasLastSeenMessage(activity);

		if (diffSecond > 0 && !TextUtils.isEmpty(SharedPreferenceKeys.getInvalidTime(activity))) {
			if (SharedPreferenceKeys.getPopupConversationId(activity) > 0) {
				if (!hasShow) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(activity, MXPopUpWebActivity.class);
							intent.putExtra("MXKIT_WEB_LAUNCH_URL", SharedPreferenceKeys.getPopupUrl(activity));
							intent.putExtra("MXKIT_WEB_IS_POPUP", true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
							// Clearing the stored URL and time makes later calls return at the
							// empty-time check, so each stored popup opens at most once.
							SharedPreferenceKeys.setPopupUrl(activity, "");
							SharedPreferenceKeys.setInvalidTime(activity, "");
							SharedPreferenceKeys.setShowed(activity, false);

						}
					}, 3000);
				}
			}
		}
	}
}
