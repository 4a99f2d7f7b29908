/*
 * Holds one identity's profile and its group membership, and is serialized together with its
 * category list. Most members only store values; getAvatar_url and getCurrentGroup compute theirs.
 * getAvatar_url joins the stored path to the server host from MXKit's configuration on each call,
 * while getAvatar_urlForDB hands back the stored path for persistence. getCurrentGroup first
 * checks joined_groups and only then reads CacheManager's group cache, so a group that is cached
 * but not listed in joined_groups is never returned.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.MXKit;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The account's user in one network (an entry of user_info.users). joined_groups holds the ids
 * of all joined groups as text; displayGroups the ids of the groups outside any category, and
 * displayGroupCategories the categories.
 */
public class UserIdentity implements Serializable {
	private static final long serialVersionUID = 5548172269180473219L;
	private int id;
	private String name;
	private int network_id;
	private String network_name;
	private String network_unique_name;
	private boolean external_network;
	private boolean admin;
	private String type;
	private boolean home_user;
	private int following_feed_unseen_count;
	private int dept_id;
	private String dept_code;
	private String dept_name;
	private String area_code;
	private String mobile;
	/**
	 * May be null; getCurrentGroup treats null as no joined groups.
	 */
	private List<String> joined_groups;
	/**
	 * No default: null until setDisplayGroupCategories is called.
	 */
	private List<UserGroupCategory> displayGroupCategories;
	/**
	 * Starts as an empty list, so getDisplayGroups returns a list even before any set; the getter
	 * hands out this list itself, so callers who change it change this identity.
	 */
	private ArrayList<String> displayGroups = new ArrayList<String>();
	private String avatar_url;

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

	public int getNetwork_id() {
		return network_id;
	}

	public void setNetwork_id(int network_id) {
		this.network_id = network_id;
	}

	public String getNetwork_name() {
		return network_name;
	}

	public void setNetwork_name(String network_name) {
		this.network_name = network_name;
	}

	public String getNetwork_unique_name() {
		return network_unique_name;
	}

	public void setNetwork_unique_name(String network_unique_name) {
		this.network_unique_name = network_unique_name;
	}

	public boolean isExternal_network() {
		return external_network;
	}

	public void setExternal_network(boolean external_network) {
		this.external_network = external_network;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isHome_user() {
		return home_user;
	}

	public void setHome_user(boolean home_user) {
		this.home_user = home_user;
	}

	public int getFollowing_feed_unseen_count() {
		return following_feed_unseen_count;
	}

	public void setFollowing_feed_unseen_count(int following_feed_unseen_count) {
		this.following_feed_unseen_count = following_feed_unseen_count;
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

	public String getDept_name() {
		return dept_name;
	}

	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}

	public String getArea_code() {
		return area_code;
	}

	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public List<String> getJoined_groups() {
		return joined_groups;
	}

	public void setJoined_groups(List<String> joined_groups) {
		this.joined_groups = joined_groups;
	}

	public List<UserGroupCategory> getDisplayGroupCategories() {
		return displayGroupCategories;
	}

	public void setDisplayGroupCategories(List<UserGroupCategory> displayGroupCategories) {
		this.displayGroupCategories = displayGroupCategories;
	}

	public ArrayList<String> getDisplayGroups() {
		return displayGroups;
	}

	public void setDisplayGroups(List<String> displayGroups) {
		// Copies the argument, so later changes to the caller's list don't show here; a null
		// argument makes the ArrayList constructor throw NullPointerException.
		this.displayGroups = new ArrayList<String>(displayGroups);
	}

	/**
	 * The avatar as a full URL: the stored path gets the server host in front. Null when there is
	 * none.
	 */
	public String getAvatar_url() {
		// An empty path is treated like a missing one, so callers get null in both cases rather
		// than a bare host.
		if (avatar_url == null || "".equals(avatar_url)) {
			return null;
		}
		// With a host H, "/img/a.png" and "img/a.png" both give H followed by "/img/a.png": the
		// separator is added only when the path lacks one.
		if (avatar_url.startsWith(File.separator)) {
			return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
		} else {
			return MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + avatar_url;
		}
	}

	/**
	 * The avatar path as stored, without the host.
	 */
	public String getAvatar_urlForDB() {
		// Unlike getAvatar_url, returns an empty string as it is, not as null.
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	/**
	 * The cached group with this id, if this identity has joined it; otherwise null.
	 */
	public GroupPO getCurrentGroup(int groupId) {
		// Membership is checked by string equality on String.valueOf(groupId): id 42 matches "42"
		// but not "042".
		String key = String.valueOf(groupId);
		if (joined_groups == null || !joined_groups.contains(key)) {
			return null;
		}
		return CacheManager.getInstance().getGroups().get(key);
	}
}
