package com.welbefen.kit.internal.common.bean.cache;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import java.io.File;
import java.io.Serializable;

/**
 * A person in the local person cache (LOCALCACHE_CIPHERED.db, table cache_person_list) and its
 * in-memory copy.
 */
public class CachePerson implements Serializable {
	private static final long serialVersionUID = 2365307788450393528L;
	private int personID;
	private String name;
	private String pinyin;
	private String short_pinyin;
	private String login_name;
	private String avatar_url;

	public int getPersonID() {
		return personID;
	}

	public void setPersonID(int personID) {
		this.personID = personID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	/**
	 * The avatar as a full URL: a stored path gets the server host in front. Null when there is
	 * none.
	 */
	public String getAvatar_url() {
		if (avatar_url == null || "".equals(avatar_url)) {
			return null;
		}
		if (avatar_url.startsWith(File.separator)) {
			return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
		} else {
			return MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + avatar_url;
		}
	}

	/**
	 * The avatar as stored, without the host. This is the value to persist.
	 */
	public String getAvatarUrlForDB() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	/**
	 * Fills this person from a person JSON object of the server (id, name, pinyin, short_pinyin,
	 * avatar_url, login_name) and returns it.
	 */
	public CachePerson parseJson(JSONObject obj) {
		this.personID = obj.getIntValue("id");
		this.name = obj.getString("name");
		this.pinyin = obj.getString("pinyin");
		this.short_pinyin = obj.getString("short_pinyin");
		this.avatar_url = obj.getString("avatar_url");
		this.login_name = obj.getString("login_name");
		return this;
	}
}
