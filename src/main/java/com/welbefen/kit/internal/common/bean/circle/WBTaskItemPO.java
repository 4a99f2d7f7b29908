package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * One check item of a task (an entry of the task attachment's check_items). Person ids are held as
 * decimal strings; dates are the server's date strings.
 */
public class WBTaskItemPO extends AbstractPO {

	private static final long	serialVersionUID	= 6190871412650331947L;

	private int					id;

	/**
	 * The item's number inside its task, shown as "#number".
	 */
	private int					number;

	private String				content;

	private boolean				checked;

	private String				assignee_id;

	private String				completer_id;

	private String				completed_at;

	private String				due_date;

	private String				status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getAssignee_id() {
		return assignee_id;
	}

	public void setAssignee_id(String assignee_id) {
		this.assignee_id = assignee_id;
	}

	public String getCompleter_id() {
		return completer_id;
	}

	public void setCompleter_id(String completer_id) {
		this.completer_id = completer_id;
	}

	public String getCompleted_at() {
		return completed_at;
	}

	public void setCompleted_at(String completed_at) {
		this.completed_at = completed_at;
	}

	public String getDue_date() {
		return due_date;
	}

	public void setDue_date(String due_date) {
		this.due_date = due_date;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
