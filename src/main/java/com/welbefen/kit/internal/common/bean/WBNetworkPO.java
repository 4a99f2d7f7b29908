/*
 * Holds one network's attributes as a plain mutable bean: an id and name, primary and external
 * flags, four unseen or pending counters, a web URL, a with_user_id value and a unique name.
 * Nothing is computed. Each getter returns its field as last set, so unset ints read as 0,
 * booleans as false and strings as null. Field and accessor names keep the underscore form, so
 * bean property names match the field names exactly.
 */
package com.welbefen.kit.internal.common.bean;

public class WBNetworkPO extends AbstractPO {
	private static final long serialVersionUID = -1583241187172071187L;
	private int id;
	private String name;
	/**
	 * The boolean getters for this field and is_external are named isIs_..., so the bean property
	 * derived from isIs_primary is is_primary, the same as the field.
	 */
	private boolean is_primary;
	private int unseen_notification_count;
	private int unseen_private_messages_count;
	private int pending_requests_count;
	/**
	 * This counter is named following_feed_count here, while WBUnreadNetworkNotfiPO uses
	 * following_feed_unseen_count, so the two beans expose different property names for it.
	 */
	private int following_feed_count;
	private boolean is_external;
	private String web_url;
	private int with_user_id;
	private String network_unique_name;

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

	public boolean isIs_primary() {
		return is_primary;
	}

	public void setIs_primary(boolean is_primary) {
		this.is_primary = is_primary;
	}

	public int getUnseen_notification_count() {
		return unseen_notification_count;
	}

	public void setUnseen_notification_count(int unseen_notification_count) {
		this.unseen_notification_count = unseen_notification_count;
	}

	public int getUnseen_private_messages_count() {
		return unseen_private_messages_count;
	}

	public void setUnseen_private_messages_count(
			int unseen_private_messages_count) {
		this.unseen_private_messages_count = unseen_private_messages_count;
	}

	public int getPending_requests_count() {
		return pending_requests_count;
	}

	public void setPending_requests_count(int pending_requests_count) {
		this.pending_requests_count = pending_requests_count;
	}

	public int getFollowing_feed_count() {
		return following_feed_count;
	}

	public void setFollowing_feed_count(int following_feed_count) {
		this.following_feed_count = following_feed_count;
	}

	public boolean isIs_external() {
		return is_external;
	}

	public void setIs_external(boolean is_external) {
		this.is_external = is_external;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}

	public int getWith_user_id() {
		return with_user_id;
	}

	public void setWith_user_id(int with_user_id) {
		this.with_user_id = with_user_id;
	}

	public String getNetwork_unique_name() {
		return network_unique_name;
	}

	public void setNetwork_unique_name(String network_unique_name) {
		this.network_unique_name = network_unique_name;
	}
}
