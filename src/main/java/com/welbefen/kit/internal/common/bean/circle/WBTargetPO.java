package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * The target of a notification or request: type is "network", "group" or "user", id the target's
 * id of that kind.
 */
public class WBTargetPO extends AbstractPO {

	private static final long	serialVersionUID	= -2987215906633584172L;

	private int					id;

	private String				type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
