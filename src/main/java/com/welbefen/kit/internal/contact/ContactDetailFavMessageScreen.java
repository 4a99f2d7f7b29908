/*
 * Lists bookmarked messages, and when one of them changes it drops the message if the current
 * identity's id is no longer among its bookmarking ids. It then refreshes the list, flags the
 * session for reload and marks the circle unread for the current identity.
 */
package com.welbefen.kit.internal.contact;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;

public class ContactDetailFavMessageScreen extends DetailMessageScreen {

	private Context context;

	public ContactDetailFavMessageScreen(Context context, ProgressBar loadingIndicator,
                                         LinearLayout emptyIndicator) {
		super(context, loadingIndicator, emptyIndicator);
		this.context = context;
	}

	@Override
	public void messageDataChange(Object obj) {
		MessageAttributePO messageAttributePO = ((MessagePO) obj).getMessageItemPO().getBookmarked_by();
		if (messageAttributePO != null) {
			// Bookmark ids are held as strings, so the identity id is converted before the check;
			// a message with no bookmark attribute is kept.
			if (!messageAttributePO.getIds().contains(
					String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()))) {
				getMessages().remove(obj);
			}
		}
		getAdapter().notifyDataSetChanged();
		AppSessionState.getInstance().setNeedsReload();
		PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(context);
		preferenceEngine.setCircleUnread(String.valueOf(CacheManager.getInstance().getUserAccount()
				.getCurrentIdentity().getId()));
	}

}
