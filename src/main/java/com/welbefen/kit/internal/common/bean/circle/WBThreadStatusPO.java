/*
 * Plain holder for a thread's reply and share counts and its latest reply id and time, filled
 * through its setters; WBThreadPO.setStats builds one by mapping a JSON object.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

public class WBThreadStatusPO extends AbstractPO {

	private static final long serialVersionUID = 5156766815083656642L;

	private int updates;// 回复总数

	private int shares;

	private int latest_reply_id;// 最后回复编号

	/**
	 * Kept as the raw string, unlike WBThreadPO.updated_at, which is reformatted and parsed to a
	 * number.
	 */
	private String latest_reply_at;

	public int getUpdates() {
		return updates;
	}

	public void setUpdates(int updates) {
		this.updates = updates;
	}

	public int getShares() {
		return shares;
	}

	public void setShares(int shares) {
		this.shares = shares;
	}

	public int getLatest_reply_id() {
		return latest_reply_id;
	}

	public void setLatest_reply_id(int latest_reply_id) {
		this.latest_reply_id = latest_reply_id;
	}

	public String getLatest_reply_at() {
		return latest_reply_at;
	}

	public void setLatest_reply_at(String latest_reply_at) {
		this.latest_reply_at = latest_reply_at;
	}

}
