/*
 * Maps one group's server fields onto plain properties and gives groups a display order through
 * compareTo. Each setter stores its argument as given, except setLimit_post_reply, which turns a
 * null Boolean into false. setPublic's name does not match its field. compareTo reads only
 * display_order, so sorting a list of groups moves those without an order to the end and leaves
 * every other field out of the order.
 */
package com.welbefen.kit.internal.common.bean;

import java.util.List;

/**
 * A work-circle group of the current identity, as parsed from the account's joined_groups
 * (UserParser) and kept in the serialized group cache. has_joined and has_joined_by hold "true"
 * or "false" as text.
 */
public class GroupPO extends AbstractPO implements Comparable<GroupPO> {
	/**
	 * Instances go into the serialized group cache; changing this value, or changing a field in a
	 * way serialization can't match, makes copies written before unreadable.
	 */
	private static final long serialVersionUID = -4209635478310219746L;
	private int id;
	private String name;
	private String avatar_url;
	private int updates_count;
	private int members_count;
	private String api_url;
	private String web_url;
	private boolean admin;
	private String type;
	private boolean main;
	private String has_joined;
	private String has_joined_by;
	private boolean free_leave;
	private String group_type;
	private boolean limit_post;
	private List<String> can_post_user_ids;
	/**
	 * An Integer rather than an int, so a group that sent no order stays null and compareTo can
	 * put it last; 0 is a real order and sorts before 1.
	 */
	private Integer display_order;
	private int category_id;
	/**
	 * Read through isPublic_group but written through setPublic, so bean tools that pair getters
	 * and setters by name see two separate properties here.
	 */
	private boolean public_group;
	private boolean limit_post_reply;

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

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public int getUpdates_count() {
		return updates_count;
	}

	public void setUpdates_count(int updates_count) {
		this.updates_count = updates_count;
	}

	public int getMembers_count() {
		return members_count;
	}

	public void setMembers_count(int members_count) {
		this.members_count = members_count;
	}

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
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

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public String getHas_joined() {
		return has_joined;
	}

	public void setHas_joined(String has_joined) {
		this.has_joined = has_joined;
	}

	public String getHas_joined_by() {
		return has_joined_by;
	}

	public void setHas_joined_by(String has_joined_by) {
		this.has_joined_by = has_joined_by;
	}

	public boolean isFree_leave() {
		return free_leave;
	}

	public void setFree_leave(boolean free_leave) {
		this.free_leave = free_leave;
	}

	public String getGroup_type() {
		return group_type;
	}

	public void setGroup_type(String group_type) {
		this.group_type = group_type;
	}

	public boolean isLimit_post() {
		return limit_post;
	}

	public void setLimit_post(boolean limit_post) {
		this.limit_post = limit_post;
	}

	public List<String> getCan_post_user_ids() {
		return can_post_user_ids;
	}

	public void setCan_post_user_ids(List<String> can_post_user_ids) {
		this.can_post_user_ids = can_post_user_ids;
	}

	public Integer getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(Integer display_order) {
		this.display_order = display_order;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public boolean isPublic_group() {
		return public_group;
	}

	/**
	 * Filled from the group's "public" key.
	 */
	public void setPublic(boolean public_group) {
		this.public_group = public_group;
	}

	public boolean isLimit_post_reply() {
		return limit_post_reply;
	}

	/**
	 * The parser passes the key's Boolean as it is; an absent key (null) means replies are not
	 * limited.
	 */
	public void setLimit_post_reply(Boolean limit_post_reply) {
		// Unboxing a null Boolean would throw NullPointerException; checking for null first
		// short-circuits that case to false.
		this.limit_post_reply = limit_post_reply != null && limit_post_reply;
	}

	/**
	 * Groups sort by display_order; a group without one comes after those that have it.
	 */
	@Override
	public int compareTo(GroupPO another) {
		// Example: orders 2, null, 1 sort as 1, 2, null. Two groups without an order compare as 0,
		// and a stable sort such as Collections.sort keeps them in their input order.
		if (display_order == null) {
			return another.display_order == null ? 0 : 1;
		}
		if (another.display_order == null) {
			return -1;
		}
		// Integer.compareTo gives the sign without subtracting, so very large or negative orders
		// can't overflow the result.
		return display_order.compareTo(another.display_order);
	}
}
