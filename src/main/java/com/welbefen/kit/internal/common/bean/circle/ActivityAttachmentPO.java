package com.welbefen.kit.internal.common.bean.circle;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * Event attachment ("mmodule" of a message whose app_type is "event"): title, start and end time,
 * the "confirm by" time, location, description, the api_url that takes answers and updates, and
 * the persons who answered yes, no or maybe. Times are the server's date strings.
 */
public class ActivityAttachmentPO extends AbstractPO {

	private static final long	serialVersionUID	= 5870218864305529617L;

	private int					id;

	private String				title;

	private String				api_url;

	private String				start;

	private String				end;

	private String				confirm_end_time;

	private String				location;

	private String				description;

	private ActivityResponsePO	responses;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	/**
	 * The getters below take the caller's context; the values are returned as the server sent
	 * them.
	 */
	public String getStart(Context context) {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd(Context context) {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getConfirm_end_time(Context context) {
		return confirm_end_time;
	}

	public void setConfirm_end_time(String confirm_end_time) {
		this.confirm_end_time = confirm_end_time;
	}

	public String getLocation(Context context) {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription(Context context) {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ActivityResponsePO getResponses() {
		return responses;
	}

	/**
	 * A JSONObject is mapped into a new ActivityResponsePO, and an ActivityResponsePO is taken as
	 * is. Null or any other type leaves the field as it was.
	 */
	public void setResponses(Object responses) {
		if (responses != null && responses instanceof JSONObject)
			this.responses = (ActivityResponsePO) new ActivityResponsePO().mapToBean((JSONObject) responses);
		else if (responses != null && responses instanceof ActivityResponsePO)
			this.responses = (ActivityResponsePO) responses;
	}
}
