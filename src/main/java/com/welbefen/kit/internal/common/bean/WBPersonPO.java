/*
 * Holds a person's directory record as a mutable bean: names and pinyin, account and department
 * data, contact and login fields, flags, display order and URLs. getAvatar_url turns the stored
 * avatar path into a full address by prefixing the server host from the kit configuration.
 * getAvatar_urlForDB returns the raw stored value instead. updateValue merges a JSON object into
 * an existing record, copying six string fields and only when the incoming value is non-empty.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;

import java.io.File;

public class WBPersonPO extends AbstractPO {
	private static final long serialVersionUID = -3373373928218745169L;
	private int id;
	private String name;
	private String pinyin;
	private int account_id;
	private boolean hidden;
	private boolean actived;
	private String short_pinyin;
	private int role_code;
	private String cellvoice1;
	private String api_url;
	private String web_url;
	private String avatar_url;
	private int display_order;
	private String email;
	private String login_name;
	private String dept_name;
	private int dept_id;
	private String dept_code;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}

	public String getAvatar_url() {
		// Null and empty both give null, so callers cannot tell them apart and never get the bare
		// host back.
		if (avatar_url == null || "".equals(avatar_url)) {
			return null;
		}
		// This joins host and path with one separator either way. For host H, the path /a.png
		// gives H/a.png, and a.png gets the separator inserted, which also gives H/a.png. If the
		// host itself ends with the separator, the result contains it twice.
		if (avatar_url.startsWith(File.separator)) {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ avatar_url;
		} else {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ File.separator + avatar_url;
		}
	}

	/**
	 * Returns the stored value unchanged, whether it is a relative path or null, so a record saved
	 * through this getter does not carry the host prefix that getAvatar_url adds.
	 */
	public String getAvatar_urlForDB() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getShort_pinyin() {
		return short_pinyin;
	}

	public void setShort_pinyin(String short_pinyin) {
		this.short_pinyin = short_pinyin;
	}

	public int getRole_code() {
		return role_code;
	}

	public void setRole_code(int role_code) {
		this.role_code = role_code;
	}

	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isActived() {
		return actived;
	}

	public void setActived(boolean actived) {
		this.actived = actived;
	}

	public String getCellvoice1() {
		return cellvoice1;
	}

	public void setCellvoice1(String cellvoice1) {
		this.cellvoice1 = cellvoice1;
	}

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public int getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(int display_order) {
		this.display_order = display_order;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getDept_name() {
		return dept_name;
	}

	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}

	public int getDept_id() {
		return dept_id;
	}

	public void setDept_id(int dept_id) {
		this.dept_id = dept_id;
	}

	public String getDept_code() {
		return dept_code;
	}

	public void setDept_code(String dept_code) {
		this.dept_code = dept_code;
	}

	/**
	 * 将JSONObject中不为空的参数，更新到当前User对象中
	 * 
	 * @param object
	 */
	public void updateValue(JSONObject object) {
		// A key that is absent, null or empty keeps the current value, so this method cannot clear
		// a field. Email, department data, ids and flags are not touched here. The object itself
		// must be non-null, or the first getString call throws NullPointerException.
		if (object.getString("name") != null
				&& !"".equals(object.getString("name"))) {
			this.name = object.getString("name");
		}
		if (object.getString("pinyin") != null
				&& !"".equals(object.getString("pinyin"))) {
			this.pinyin = object.getString("pinyin");
		}
		if (object.getString("short_pinyin") != null
				&& !"".equals(object.getString("short_pinyin"))) {
			this.short_pinyin = object.getString("short_pinyin");
		}
		if (object.getString("cellvoice1") != null
				&& !"".equals(object.getString("cellvoice1"))) {
			this.cellvoice1 = object.getString("cellvoice1");
		}
		if (object.getString("avatar_url") != null
				&& !"".equals(object.getString("avatar_url"))) {
			// The value is stored raw, so getAvatar_url later prefixes the server host to it like
			// any other stored path.
			this.avatar_url = object.getString("avatar_url");
		}
		if (object.getString("login_name") != null
				&& !"".equals(object.getString("login_name"))) {
			this.login_name = object.getString("login_name");
		}
	}
}
