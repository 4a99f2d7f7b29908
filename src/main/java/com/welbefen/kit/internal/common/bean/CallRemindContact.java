/*
 * Holds the looked-up caller's name, department id, department name and title as plain fields with
 * getters and setters. Nothing is validated, and dept_id reads 0 when it was never set.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * A caller found in the offline contact database for the incoming-call reminder.
 */
public class CallRemindContact extends AbstractPO {
	private static final long serialVersionUID = 1L;
	private String name;
	private int dept_id;
	private String dept_name;
	private String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDept_id() {
		return dept_id;
	}

	public void setDept_id(int dept_id) {
		this.dept_id = dept_id;
	}

	public String getDept_name() {
		return dept_name;
	}

	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
