/*
 * Holds a task attachment with its check items and derives values from those items. setCheck_items
 * accepts either a JSON array, which it converts into WBTaskItemPO beans through
 * collectionConvert, or a ready ArrayList, which it stores as given. Any other value, null
 * included, leaves the list unchanged. getDirector and getCompletedCount both walk that list, so
 * they reflect whatever setCheck_items last stored.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;
import java.util.HashSet;

public class WBTaskAttachmentPO extends AbstractPO {

	private static final long serialVersionUID = -1648333596274551202L;

	private int id;

	private int mini_app_id;

	private int group_id;

	private int network_id;

	/**
	 * Kept as an int; isFinished reads only the value 1 as finished.
	 */
	private int finished;

	private String title;

	private String created_at;

	private String updated_at;

	private String status;

	private int created_by_id;

	private int thread_id;

	private String api_url;

	private String due_date;

	private boolean can_modify;

	private ArrayList<WBTaskItemPO> check_items;

	/**
	 * Has no setter; getDirector builds a new set on each call and stores it here.
	 */
	private HashSet<String> director;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMini_app_id() {
		return mini_app_id;
	}

	public void setMini_app_id(int mini_app_id) {
		this.mini_app_id = mini_app_id;
	}

	public boolean isCan_modify() {
		return can_modify;
	}

	public void setCan_modify(boolean can_modify) {
		this.can_modify = can_modify;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public int getNetwork_id() {
		return network_id;
	}

	public void setNetwork_id(int network_id) {
		this.network_id = network_id;
	}

	/**
	 * Only finished == 1 gives true, so 0, 2 or -1 all read as not finished.
	 */
	public boolean isFinished() {
		if (finished == 1) {
			return true;
		}
		return false;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public String getDue_date() {
		return due_date;
	}

	public void setDue_date(String due_date) {
		this.due_date = due_date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getCreated_by_id() {
		return created_by_id;
	}

	public void setCreated_by_id(int created_by_id) {
		this.created_by_id = created_by_id;
	}

	public int getThread_id() {
		return thread_id;
	}

	public void setThread_id(int thread_id) {
		this.thread_id = thread_id;
	}

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public ArrayList<WBTaskItemPO> getCheck_items() {
		return check_items;
	}

	/**
	 * The Object parameter lets one setter take both a JSON array and an already typed list; the
	 * branch is picked by the runtime type of the argument.
	 */
	public void setCheck_items(Object obj) {
		if (obj != null && obj instanceof JSONArray) {
			check_items = (ArrayList<WBTaskItemPO>) new WBTaskItemPO().collectionConvert(obj, WBTaskItemPO.class);
		} else if (obj != null && obj instanceof ArrayList<?>) {
			check_items = (ArrayList<WBTaskItemPO>) obj;
		}
	}

	/**
	 * Gathers the assignee and completer ids of every item into a fresh set, so a repeated id
	 * appears once: items with ids a/b and a/c give the set {a, b, c}. HashSet admits null, so
	 * items without an id add a single null entry. Returns null when no item list has been set.
	 */
	public HashSet<String> getDirector() {
		if (check_items == null) {
			return null;
		}
		director = new HashSet<String>();
		for (WBTaskItemPO item : check_items) {
			String assigneeId = item.getAssignee_id();
			String completerId = item.getCompleter_id();
			director.add(assigneeId);
			director.add(completerId);
		}
		return director;
	}

	/**
	 * Counts items whose isChecked is true; three items with two of them checked give 2.
	 */
	public int getCompletedCount() {
		int count = 0;
		for (WBTaskItemPO item : check_items) {
			if (item.isChecked())
				count++;
		}
		return count;
	}

}
