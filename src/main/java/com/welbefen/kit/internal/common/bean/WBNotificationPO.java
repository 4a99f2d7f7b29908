/*
 * Holds one notification: its id, seen flag, type string, creation time, and the raw activity and
 * body JSON objects. Setting activity or body also runs it through mapToBean into a typed
 * WBNotifActivityPO or WBTextBodyPO. That keeps the raw and typed forms paired as long as callers
 * go through those two setters. The NotificationType value and the message and request lists have
 * no link to the raw fields and are filled only through their own setters.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBRequestPO;
import com.welbefen.kit.internal.common.bean.circle.WBTextBodyPO;
import com.welbefen.kit.internal.common.util.NotificationType;

import java.util.ArrayList;

public class WBNotificationPO extends AbstractPO {
	private static final long serialVersionUID = 1L;
	private int id;
	private boolean seen;
	private String type;
	private JSONObject activity;
	/**
	 * Kept as the string it was set with; nothing here parses it.
	 */
	private String created_at;
	private JSONObject body;
	private NotificationType notificationType;
	private WBNotifActivityPO activityPO;
	private ArrayList<MessagePO> messagePOList;
	private ArrayList<WBRequestPO> requestPOList;
	private WBTextBodyPO notificationBody;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject getActivity() {
		return activity;
	}

	/**
	 * Each call builds a fresh WBNotifActivityPO from the new object and overwrites activityPO.
	 * Calling setActivityPO afterwards replaces the typed object without touching activity.
	 */
	public void setActivity(JSONObject activity) {
		this.activity = activity;
		
		activityPO = (WBNotifActivityPO) new WBNotifActivityPO().mapToBean(activity);
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public JSONObject getBody() {
		return body;
	}

	/**
	 * This follows the same pairing as setActivity: notificationBody is rebuilt from the raw
	 * object on every call.
	 */
	public void setBody(JSONObject body) {
		this.body = body;
		
		notificationBody = (WBTextBodyPO) new WBTextBodyPO().mapToBean(body);
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public WBNotifActivityPO getActivityPO() {
		return activityPO;
	}

	public void setActivityPO(WBNotifActivityPO activityPO) {
		this.activityPO = activityPO;
	}

	public ArrayList<MessagePO> getMessagePOList() {
		return messagePOList;
	}

	public void setMessagePOList(ArrayList<MessagePO> messagePOList) {
		this.messagePOList = messagePOList;
	}

	public ArrayList<WBRequestPO> getRequestPOList() {
		return requestPOList;
	}

	public void setRequestPOList(ArrayList<WBRequestPO> requestPOList) {
		this.requestPOList = requestPOList;
	}

	public WBTextBodyPO getNotificationBody() {
		return notificationBody;
	}

	public void setNotificationBody(WBTextBodyPO notificationBody) {
		this.notificationBody = notificationBody;
	}
}
