/*
 * Holds one request record and keeps two views of its JSON parts: setBody and setTarget store the
 * raw JSONObject and at once map it into a typed bean through mapToBean. updateRefrence then reads
 * the mapped target's type, and when it is "network" maps the given JSON into a network bean and
 * marks the request as a network notification. setTarget has to run before updateRefrence, because
 * that method reads targetPO.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.util.REQUEST_NOTIFICATION_TYPE;

public class WBRequestPO extends AbstractPO {

	private static final long serialVersionUID = 1L;

	private int id;
	private JSONObject body;

	private WBTextBodyPO bodyPO;
	private String status;
	private String type;
	private String user_id;
	private JSONObject target;
	private WBTargetPO targetPO;

	private REQUEST_NOTIFICATION_TYPE requestType;

	private WBNetworkPO networkPO;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public JSONObject getBody() {
		return body;
	}

	public void setBody(JSONObject body) {
		this.body = body;
		// Each call rebuilds bodyPO from the new body, so a bean given earlier through setBodyPO
		// is replaced.
		bodyPO = (WBTextBodyPO) new WBTextBodyPO().mapToBean(body);
	}

	public WBTextBodyPO getBodyPO() {
		return bodyPO;
	}

	public void setBodyPO(WBTextBodyPO bodyPO) {
		this.bodyPO = bodyPO;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public JSONObject getTarget() {
		return target;
	}

	public void setTarget(JSONObject target) {
		this.target = target;
		// targetPO is rebuilt from the new JSON on each call, and the type that updateRefrence
		// checks comes from it.
		targetPO = (WBTargetPO) new WBTargetPO().mapToBean(target);
	}

	public WBTargetPO getTargetPO() {
		return targetPO;
	}

	public void setTargetPO(WBTargetPO targetPO) {
		this.targetPO = targetPO;
	}

	public REQUEST_NOTIFICATION_TYPE getRequestType() {
		return requestType;
	}

	public void setRequestType(REQUEST_NOTIFICATION_TYPE requestType) {
		this.requestType = requestType;
	}

	public WBNetworkPO getNetworkPO() {
		return networkPO;
	}

	public void setNetworkPO(WBNetworkPO networkPO) {
		this.networkPO = networkPO;
	}

	public void updateRefrence(JSONObject jsonObject) {
		// Any other target type leaves networkPO and requestType as they were.
		if ("network".equals(targetPO.getType())) {
			networkPO = (WBNetworkPO) new WBNetworkPO().mapToBean(jsonObject);
			requestType = REQUEST_NOTIFICATION_TYPE.REQUEST_NOTIFICATION_NETWORK;
		}
	}

}
