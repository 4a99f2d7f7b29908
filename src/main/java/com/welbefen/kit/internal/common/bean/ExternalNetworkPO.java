package com.welbefen.kit.internal.common.bean;

/**
 * A network in the network lists (ours, joined, related). joined holds "true" or "false" as
 * text, or is empty while a join request is pending.
 */
public class ExternalNetworkPO extends AbstractPO {
	private static final long serialVersionUID = -5312286061911742807L;
	private int id;
	private String name;
	private String avatar_url;
	private String joined;
	private int permission;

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

	public String getJoined() {
		return joined;
	}

	public void setJoined(String joined) {
		this.joined = joined;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}
}
