/*
 * Carries one category as plain properties with no logic of its own; it must stay Serializable,
 * since UserIdentity serializes a list of these in displayGroupCategories.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A category of work-circle groups in the account's joined_groups; groups holds the ids of its
 * groups as text.
 */
public class UserGroupCategory implements Serializable {
	private static final long serialVersionUID = -7720934587148093215L;
	private int id;
	private String name;
	private String type;
	private int category_type;
	private int order_number;
	private int limit_size;
	/**
	 * The ids are strings, so matching them against GroupPO.getId, an int, needs a conversion such
	 * as String.valueOf; the list has no default and is null until set.
	 */
	private List<String> groups;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCategory_type() {
		return category_type;
	}

	public void setCategory_type(int category_type) {
		this.category_type = category_type;
	}

	public int getOrder_number() {
		return order_number;
	}

	public void setOrder_number(int order_number) {
		this.order_number = order_number;
	}

	public int getLimit_size() {
		return limit_size;
	}

	public void setLimit_size(int limit_size) {
		this.limit_size = limit_size;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
}
