/*
 * Detects a double tap by counting ACTION_DOWN events; on a second press within 500 ms of the
 * first it opens ConversationChatDetailActivity with the message under
 * "mx_conversation_show_detail_msg".
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationChatDetailActivity;

public class DoubleTapListener implements View.OnTouchListener {
	private Context mContext;
	private ConversationMessage message;

	public DoubleTapListener(Context context, ConversationMessage message) {
		this.mContext = context;
		this.message = message;
	}

	int count = 0;
	long firstTapTime = 0;
	long secondTapTime = 0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (MotionEvent.ACTION_DOWN == event.getAction()) {
			count++;
			if (count == 1) {
				firstTapTime = System.currentTimeMillis();
				// Resets the count 500 ms after the first press, so a later press starts a new
				// sequence instead of counting as the second.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						count = 0;
					}
				}, 500);
			} else if (count == 2) {
				secondTapTime = System.currentTimeMillis();
				
				if (secondTapTime - firstTapTime < 500) {//判断是否双击
					//跳转到消息界面
					Intent i = new Intent(mContext, ConversationChatDetailActivity.class);
					i.putExtra("mx_conversation_show_detail_msg", message);
					mContext.startActivity(i);
				}
				count = 0;
				firstTapTime = 0;
				secondTapTime = 0;
				// Only the second press consumes the event; the first returns false so other touch
				// handling still runs.
				return true;
			}
		}
		return false;
	}

}
