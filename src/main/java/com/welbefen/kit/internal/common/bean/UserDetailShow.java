package com.welbefen.kit.internal.common.bean;

/**
 * One row of a person's detail page (an entry of user_show): the column it shows, its label and
 * value, whether the value can be dialled and whether the user may change it.
 */
public class UserDetailShow extends AbstractPO {
	private static final long serialVersionUID = 1L;
	private String column;
	private String name;
	private String value;
	private boolean dial;
	private boolean revisable;
	private boolean deleted;

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isDial() {
		return dial;
	}

	public void setDial(boolean dial) {
		this.dial = dial;
	}

	public boolean isRevisable() {
		return revisable;
	}

	public void setRevisable(boolean revisable) {
		this.revisable = revisable;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
