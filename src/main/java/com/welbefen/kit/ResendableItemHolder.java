/*
 * Adds a resend helper that sends code 8 with the row position as a string, doing nothing when no
 * handler is set.
 */
package com.welbefen.kit;

import android.os.Message;

public abstract class ResendableItemHolder extends ConversationItemHolder {

	protected void handleResendEvent(int position){
		if (viewEventHandler != null) {
			Message msg = viewEventHandler.obtainMessage(8,
													    String.valueOf(position));
			viewEventHandler.sendMessage(msg);
		}
	}
}
