/*
 * Adds the detail-page fields to a person and adds two pieces of logic: getLargeAvatar_url, which
 * prefixes the stored path with the server host from MXKit's configuration, and merge, which
 * overlays the values another instance holds onto this one. merge copies the stored large avatar
 * path, not the prefixed URL, and leaves enable_actions and userShow untouched, so those keep this
 * person's values.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.MXKit;

import java.io.File;
import java.util.List;

/**
 * A person's full profile: WBPersonPO plus the fields of the detail page (the reply of
 * users/{id}?include_user_info=true).
 */
public class WBPersonExtension extends WBPersonPO {
	private static final long serialVersionUID = 1L;
	private String large_avatar_url;
	private String department;
	private String preferred_mobile;
	private String workvoice;
	private String call_phones;
	private String email_exts;
	private int permission;
	private boolean enable_actions;
	private List<UserDetailShow> userShow;

	/**
	 * Null or empty gives null; "/a.png" and "a.png" both become the host followed by "/a.png",
	 * since the separator is added only when missing.
	 */
	public String getLargeAvatar_url() {
		if (large_avatar_url == null || "".equals(large_avatar_url)) {
			return null;
		}
		if (large_avatar_url.startsWith(File.separator)) {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ large_avatar_url;
		} else {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ File.separator + large_avatar_url;
		}
	}

	public void setLarge_avatar_url(String large_avatar_url) {
		this.large_avatar_url = large_avatar_url;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPreferred_mobile() {
		return preferred_mobile;
	}

	public void setPreferred_mobile(String preferred_mobile) {
		this.preferred_mobile = preferred_mobile;
	}

	public String getWorkvoice() {
		return workvoice;
	}

	public void setWorkvoice(String workvoice) {
		this.workvoice = workvoice;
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

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public boolean isEnable_actions() {
		return enable_actions;
	}

	public void setEnable_actions(boolean enable_actions) {
		this.enable_actions = enable_actions;
	}

	public List<UserDetailShow> getUserShow() {
		return userShow;
	}

	/**
	 * Takes the list that AbstractPO.collectionConvert builds from user_show.
	 */
	@SuppressWarnings("unchecked")
	public void setUserShow(List userShow) {
		// The raw list is stored without checking its elements, so an element that isn't a
		// UserDetailShow fails with ClassCastException only when it is used as one through
		// getUserShow.
		this.userShow = userShow;
	}

	/**
	 * Lays the fields of user_info over this person: every value that the other holds (a
	 * non-empty string, a non-zero number) replaces this one.
	 */
	public void merge(WBPersonExtension other) {
		// A null other leaves this person unchanged.
		if (other == null) {
			return;
		}
		// Example: this name is "A"; the other's "" leaves "A", while the other's "B" gives "B".
		if (notEmpty(other.getName())) {
			setName(other.getName());
		}
		if (notEmpty(other.getPinyin())) {
			setPinyin(other.getPinyin());
		}
		if (notEmpty(other.getShort_pinyin())) {
			setShort_pinyin(other.getShort_pinyin());
		}
		if (notEmpty(other.getCellvoice1())) {
			setCellvoice1(other.getCellvoice1());
		}
		if (notEmpty(other.getAvatar_urlForDB())) {
			setAvatar_url(other.getAvatar_urlForDB());
		}
		// Reads the field rather than getLargeAvatar_url, so the raw path is copied and the host
		// isn't prefixed twice later.
		if (notEmpty(other.large_avatar_url)) {
			large_avatar_url = other.large_avatar_url;
		}
		if (notEmpty(other.getEmail())) {
			setEmail(other.getEmail());
		}
		if (notEmpty(other.getLogin_name())) {
			setLogin_name(other.getLogin_name());
		}
		if (notEmpty(other.getDept_name())) {
			setDept_name(other.getDept_name());
		}
		if (notEmpty(other.getDept_code())) {
			setDept_code(other.getDept_code());
		}
		// Zero counts as absent for numbers, so merge can never set dept_id or permission to 0.
		if (other.getDept_id() != 0) {
			setDept_id(other.getDept_id());
		}
		if (notEmpty(other.department)) {
			department = other.department;
		}
		if (notEmpty(other.preferred_mobile)) {
			preferred_mobile = other.preferred_mobile;
		}
		if (notEmpty(other.workvoice)) {
			workvoice = other.workvoice;
		}
		if (notEmpty(other.call_phones)) {
			call_phones = other.call_phones;
		}
		if (notEmpty(other.email_exts)) {
			email_exts = other.email_exts;
		}
		if (other.permission != 0) {
			permission = other.permission;
		}
	}

	/**
	 * Only null and "" count as empty; a string of spaces is copied over.
	 */
	private static boolean notEmpty(String value) {
		return value != null && !"".equals(value);
	}
}
