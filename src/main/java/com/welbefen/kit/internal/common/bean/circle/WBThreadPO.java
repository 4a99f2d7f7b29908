/*
 * Holds a discussion thread with its stats and topics, and defines how threads sort. setUpdated_at
 * normalizes the incoming date string with DateUtils.formatDateString and, when the result is
 * non-empty, parses it as a long into updated_time. compareTo orders on that time unless orderBy
 * is "thread", in which case it orders on id. Threads sorted together should share one orderBy
 * value, since only the receiver's value picks the rule.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.List;

public class WBThreadPO extends AbstractPO implements java.lang.Comparable<WBThreadPO> {

	private static final long serialVersionUID = 6080104832600411356L;

	private int id;

	private boolean has_attachments;

	private String updated_at;

	/**
	 * Written only by setUpdated_at; it stays 0 when the formatted date is null or empty, so such
	 * threads sort last under the time rule.
	 */
	private long updated_time;

	private int thread_starter_id;

	private String url;

	private WBThreadStatusPO stats;

	/**
	 * Read only by compareTo; the value "thread" switches ordering from time to id.
	 */
	private String orderBy;// 排序字段

	private long last_modified_at;

	private List<TopicAttachmentPO> topics;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isHas_attachments() {
		return has_attachments;
	}

	public void setHas_attachments(boolean has_attachments) {
		this.has_attachments = has_attachments;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		// The parse below needs the formatted string to be a number; Long.parseLong throws
		// NumberFormatException otherwise.
		this.updated_at = DateUtils.formatDateString(updated_at, null);
		if (this.updated_at != null && !"".equals(this.updated_at)) {
			this.updated_time = Long.parseLong(this.updated_at);
		}
	}

	public long getUpdated_time() {
		return updated_time;
	}

	public int getThread_starter_id() {
		return thread_starter_id;
	}

	public void setThread_starter_id(int thread_starter_id) {
		this.thread_starter_id = thread_starter_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public WBThreadStatusPO getStats() {
		return stats;
	}

	/**
	 * A JSON object is mapped into a new WBThreadStatusPO, and an existing WBThreadStatusPO is
	 * stored as given; null or any other type keeps the current stats.
	 */
	public void setStats(Object obj) {
		if (obj != null && obj instanceof JSONObject) {
			stats = (WBThreadStatusPO) new WBThreadStatusPO().mapToBean(obj);
		} else if (obj != null && obj instanceof WBThreadStatusPO) {
			stats = (WBThreadStatusPO) obj;
		}
	}

	public long getLast_modified_at() {
		return last_modified_at;
	}

	public void setLast_modified_at(long last_modified_at) {
		this.last_modified_at = last_modified_at;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public List<TopicAttachmentPO> getTopics() {
		return topics;
	}

	public void setTopics(List<TopicAttachmentPO> topics) {
		this.topics = topics;
	}

	/**
	 * With orderBy "thread", higher ids come first, so for ids 7 and 3, 7 sorts before 3. A null
	 * other object gives -1. Otherwise newer updated_time comes first, and equal times give 0.
	 */
	@Override
	public int compareTo(WBThreadPO another) {
		if (orderBy != null && !"".equals(orderBy) && "thread".equals(orderBy)) {
			if (another != null)
				return another.getId() - id;
			else
				return -1;
		} else {
			// The other thread's time is compared against this one's, so a larger time gives a
			// positive value: times 200 and 100 put the 200 thread ahead.
			if (another.getUpdated_time() > updated_time) {
				return 1;
			} else if (another.getUpdated_time() < updated_time) {
				return -1;
			} else {
				return 0;
			}
		}

	}

}
