package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.List;

/**
 * One option of a poll: its index in the poll, its name, the ids of the persons who chose it and
 * their count.
 */
public class WBVoteOptionPO extends AbstractPO {

	private static final long	serialVersionUID	= -7370312683525934407L;

	private int					index;

	private String				name;

	private List<?>				users;

	private int					users_count;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<?> getUsers() {
		return users;
	}

	public void setUsers(List<?> users) {
		this.users = users;
	}

	public int getUsers_count() {
		return users_count;
	}

	public void setUsers_count(int users_count) {
		this.users_count = users_count;
	}
}
