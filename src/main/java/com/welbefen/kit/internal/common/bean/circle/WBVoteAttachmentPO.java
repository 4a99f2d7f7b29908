/*
 * Holds a vote attachment: its dates, option limits, flags describing the vote's state and the
 * options themselves. Only setOptions does more than store a value: it converts a JSON array into
 * WBVoteOptionPO beans through collectionConvert or keeps an ArrayList as given, and ignores null
 * or any other type. All other members are plain accessors, so the flags and counts are only as
 * current as the data last set.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;

public class WBVoteAttachmentPO extends AbstractPO {

	private static final long serialVersionUID = -1411899722742804433L;
	private int id;
	private int mini_app_id;
	private String api_url;
	/**
	 * Stored as given; it is not counted from options.
	 */
	private int users_voted;
	private String title;
	/**
	 * end_date and start_date are plain strings; is_due and not_start are set on their own and are
	 * not computed from these dates.
	 */
	private String end_date;
	private String start_date;
	private String m_url;
	private String api_update_url;
	/**
	 * Kept as a string, like the two option limits below; nothing in this class parses them.
	 */
	private String select_index;
	/**
	 * Because the limits are strings, callers have to parse them before comparing them with a
	 * number of chosen options.
	 */
	private String max_option_quantity;
	private String min_option_quantity;
	private boolean see_result;
	/**
	 * The boolean getters keep the field names, which yields names such as isIs_due and
	 * isIs_owner.
	 */
	private boolean is_due;
	private boolean not_start;
	private boolean can_modify;
	private boolean has_voted;
	private boolean is_owner;
	/**
	 * Null until setOptions receives a JSON array or a list.
	 */
	private ArrayList<WBVoteOptionPO> options;

	public String getApi_update_url() {
		return api_update_url;
	}

	public void setApi_update_url(String api_update_url) {
		this.api_update_url = api_update_url;
	}

	public boolean isIs_owner() {
		return is_owner;
	}

	public void setIs_owner(boolean is_owner) {
		this.is_owner = is_owner;
	}

	public boolean isNot_start() {
		return not_start;
	}

	public void setNot_start(boolean not_start) {
		this.not_start = not_start;
	}

	public String getSelect_index() {
		return select_index;
	}

	public void setSelect_index(String select_index) {
		this.select_index = select_index;
	}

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

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public int getUsers_voted() {
		return users_voted;
	}

	public void setUsers_voted(int users_voted) {
		this.users_voted = users_voted;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public boolean isIs_due() {
		return is_due;
	}

	public void setIs_due(boolean is_due) {
		this.is_due = is_due;
	}

	public ArrayList<WBVoteOptionPO> getOptions() {
		return options;
	}

	/**
	 * The branch is chosen by the runtime type, so a JSON array is converted element by element
	 * while an ArrayList is kept as the same object.
	 */
	public void setOptions(Object obj) {
		if (obj != null && obj instanceof JSONArray) {
			options = (ArrayList<WBVoteOptionPO>) new WBVoteOptionPO().collectionConvert(obj, WBVoteOptionPO.class);
		} else if (obj != null && obj instanceof ArrayList<?>) {
			options = (ArrayList<WBVoteOptionPO>) obj;
		}
	}

	/**
	 * @param max_option_quantity
	 *            the max_option_quantity to set
	 */
	public void setMax_option_quantity(String max_option_quantity) {
		this.max_option_quantity = max_option_quantity;
	}

	/**
	 * @return the max_option_quantity
	 */
	public String getMax_option_quantity() {
		return max_option_quantity;
	}

	/**
	 * @param min_option_quantity
	 *            the min_option_quantity to set
	 */
	public void setMin_option_quantity(String min_option_quantity) {
		this.min_option_quantity = min_option_quantity;
	}

	/**
	 * @return the min_option_quantity
	 */
	public String getMin_option_quantity() {
		return min_option_quantity;
	}

	/**
	 * @param start_date
	 *            the start_date to set
	 */
	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	/**
	 * @return the start_date
	 */
	public String getStart_date() {
		return start_date;
	}

	/**
	 * @param can_modify
	 *            the can_modify to set
	 */
	public void setCan_modify(boolean can_modify) {
		this.can_modify = can_modify;
	}

	/**
	 * @return the can_modify
	 */
	public boolean isCan_modify() {
		return can_modify;
	}

	/**
	 * Stored as given; it is not derived from select_index or from the options.
	 */
	public boolean isHas_voted() {
		return has_voted;
	}

	public void setHas_voted(boolean has_voted) {
		this.has_voted = has_voted;
	}

	/**
	 * @return the m_url
	 */
	public String getM_url() {
		return m_url;
	}

	/**
	 * @param m_url
	 *            the m_url to set
	 */
	public void setM_url(String m_url) {
		this.m_url = m_url;
	}

	/**
	 * @param see_result
	 *            the see_result to set
	 */
	public void setSee_result(boolean see_result) {
		this.see_result = see_result;
	}

	/**
	 * @return the see_result
	 */
	public boolean isSee_result() {
		return see_result;
	}
}
