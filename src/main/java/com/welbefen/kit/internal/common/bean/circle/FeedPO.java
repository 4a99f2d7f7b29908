/*
 * Holds a feed's id, last seen message id, unread totals and a per-thread unread map kept as a
 * fastjson JSONObject keyed by thread ids in string form; two helpers read and write that map by
 * int thread id.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;

public class FeedPO extends AbstractPO {

	private static final long	serialVersionUID	= 7126443366021800243L;

	private int					feed_id;

	private int					last_seen_message_id;

	private int					unseen_message_count;

	/**
	 * Never initialised here, so it stays null until set, and both per-thread helpers need it
	 * assigned first.
	 */
	private JSONObject			unseen_message_count_by_thread;

	private int 				unseen_notification_count;

	public int getFeed_id() {
		return feed_id;
	}

	public void setFeed_id(int feed_id) {
		this.feed_id = feed_id;
	}

	public int getLast_seen_message_id() {
		return last_seen_message_id;
	}

	public void setLast_seen_message_id(int last_seen_message_id) {
		this.last_seen_message_id = last_seen_message_id;
	}

	public int getUnseen_message_count() {
		return unseen_message_count;
	}

	public void setUnseen_message_count(int unseen_message_count) {
		this.unseen_message_count = unseen_message_count;
	}

	public JSONObject getUnseen_message_count_by_thread() {
		return unseen_message_count_by_thread;
	}

	public void setUnseen_message_count_by_thread(JSONObject unseen_message_count_by_thread) {
		this.unseen_message_count_by_thread = unseen_message_count_by_thread;
	}

	/**
	 * Thread 42 reads key "42"; fastjson getIntValue returns 0 when the key is absent.
	 */
	public int getUnseenMsgCountByThreadId(int threadID) {
		return unseen_message_count_by_thread.getIntValue(String.valueOf(threadID));
	}

	/**
	 * The count comes before the thread id; only the map entry changes, and unseen_message_count
	 * is not adjusted.
	 */
	public void setUnseenMsgCount(int msgCount, int thread_id) {
		this.unseen_message_count_by_thread.put(String.valueOf(thread_id), msgCount);
	}

	public int getUnseen_notification_count() {
		return unseen_notification_count;
	}

	public void setUnseen_notification_count(int unseen_notification_count) {
		this.unseen_notification_count = unseen_notification_count;
	}
}
