/*
 * Holds one contact person as a bean: the constructor fixes its contact type, the setters fill the
 * directory fields, and the getters return them as stored, except getAvatar_url, which turns a
 * stored path into a full address on the configured server host. getParentDeptID reports dept_id,
 * which ties the person to its department.
 */
package com.welbefen.kit.internal.common.bean.contact;

import com.welbefen.kit.MXKit;

import java.io.File;
import java.io.Serializable;

/**
 * A person in the contact lists (a directory entry, a personal or a VIP contact).
 */
public class ContactPeople implements IContact, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This field has no setter, so the type passed to the constructor stays for the object's life.
	 */
	private ContactType contactType;
	/**
	 * id and person_id are separate fields; getId returns id, never person_id.
	 */
	private int id;
	private int person_id;
	private String person_name;
	private int account_id;
	private int role_code;
	private String avatar_url;
	private String pinyin;
	private String short_pinyin;
	private String mobile_number;
	private String preferred_mobile;
	private String work_number;
	private String dept_name;
	private String dept_code;
	/**
	 * getParentDeptID also returns this field, so setDept_id changes which department the person
	 * reports as its parent.
	 */
	private int dept_id;
	private String email;
	private String login_name;
	/**
	 * call_phones and email_exts are single strings; nothing here splits them into parts.
	 */
	private String call_phones;
	private String email_exts;
	private boolean admin;
	/**
	 * role_code and permission are plain ints taken as given; no range is checked.
	 */
	private int permission;
	private String online;

	public ContactPeople(ContactType contactType) {
		this.contactType = contactType;
	}

	@Override
	public ContactType getContactType() {
		return contactType;
	}

	/**
	 * A person's parent is the department it belongs to.
	 */
	@Override
	public int getParentDeptID() {
		return dept_id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPerson_id() {
		return person_id;
	}

	public void setPerson_id(int person_id) {
		this.person_id = person_id;
	}

	public String getPerson_name() {
		return person_name;
	}

	public void setPerson_name(String person_name) {
		this.person_name = person_name;
	}

	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public int getRole_code() {
		return role_code;
	}

	public void setRole_code(int role_code) {
		this.role_code = role_code;
	}

	public String getAvatar_url() {
		// A null or empty stored path gives null; otherwise the host is read from the kit
		// configuration on each call, so a changed host applies to later calls.
		if (avatar_url == null || "".equals(avatar_url)) {
			return null;
		}
		// A separator is added only when the path lacks one at its start: with host H and
		// separator "/", both "/a.png" and "a.png" give "H/a.png".
		if (avatar_url.startsWith(File.separator)) {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ avatar_url;
		} else {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ File.separator + avatar_url;
		}
	}

	/**
	 * Returns the stored path without the host; this is the value to persist.
	 */
	public String getAvatar_urlForDB() {
		// If getAvatar_url's result were saved instead, the host would be stored, and the next
		// read would put it in front again, because a full address does not start with the
		// separator.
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

	public String getMobile_number() {
		return mobile_number;
	}

	public void setMobile_number(String mobile_number) {
		this.mobile_number = mobile_number;
	}

	public String getPreferred_mobile() {
		return preferred_mobile;
	}

	public void setPreferred_mobile(String preferred_mobile) {
		this.preferred_mobile = preferred_mobile;
	}

	public String getWork_number() {
		return work_number;
	}

	public void setWork_number(String work_number) {
		this.work_number = work_number;
	}

	public String getDept_name() {
		return dept_name;
	}

	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}

	public String getDept_code() {
		return dept_code;
	}

	public void setDept_code(String dept_code) {
		this.dept_code = dept_code;
	}

	public int getDept_id() {
		return dept_id;
	}

	public void setDept_id(int dept_id) {
		this.dept_id = dept_id;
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

	public String getCall_phones() {
		return call_phones;
	}

	public void setCall_phones(String call_phones) {
		this.call_phones = call_phones;
	}

	public String getEmail_exts() {
		return email_exts;
	}

	public void setEmail_exts(String email_exts) {
		this.email_exts = email_exts;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}
}
