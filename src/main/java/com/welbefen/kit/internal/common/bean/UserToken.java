/*
 * Holds the token fields as plain properties; convert refills all five of them from JSON text in
 * one pass, overwriting whatever was there.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;

/**
 * OAuth token of the logged-in account, with the MQTT password handed out at login.
 */
public class UserToken implements Serializable {
	private static final long serialVersionUID = 6043178839420918326L;
	private String access_token;
	private String token_type;
	private long expires_in;
	private String refresh_token;
	private String mqtt_password;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getToken_type() {
		return token_type;
	}

	public void setToken_type(String token_type) {
		this.token_type = token_type;
	}

	public long getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getMqtt_password() {
		return mqtt_password;
	}

	public void setMqtt_password(String mqtt_password) {
		this.mqtt_password = mqtt_password;
	}

	/**
	 * Fills this token from the fastjson text that PreferenceEngine.setUserToken stores.
	 */
	public void convert(String json) {
		// Malformed text makes fastjson throw here, before any field is assigned, so the token
		// keeps its earlier values.
		JSONObject obj = JSON.parseObject(json);
		// getString returns null for a missing key, so an absent field clears the value held
		// before.
		this.access_token = obj.getString("access_token");
		this.token_type = obj.getString("token_type");
		// getLongValue yields 0 for a missing or null key, so an expires_in of 0 can mean it was
		// never sent.
		this.expires_in = obj.getLongValue("expires_in");
		this.refresh_token = obj.getString("refresh_token");
		this.mqtt_password = obj.getString("mqtt_password");
	}
}
