/*
 * Plain serializable bean for one item of a task list, with a matching getter and setter for each
 * field and no logic in between. It holds an int id, a checked flag, the item text, a WBPersonPO
 * and a completion date kept as a string.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;

public class WBNewTaskItemPO extends AbstractPO {

	public int getID() {
        return ID;
    }

    /**
     * The parameter iD differs from the field ID only in case, so the assignment reaches the field
     * without needing this.
     */
    public void setID(int iD) {
        ID = iD;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTaskItemContent() {
        return taskItemContent;
    }

    public void setTaskItemContent(String taskItemContent) {
        this.taskItemContent = taskItemContent;
    }

    public WBPersonPO getPerson() {
        return person;
    }

    public void setPerson(WBPersonPO person) {
        this.person = person;
    }

    public String getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(String completeDate) {
        this.completeDate = completeDate;
    }

	private static final long	serialVersionUID = 7626655245749441470L;
	
	private int                 ID;
	
	private boolean             checked;
	
	private String              taskItemContent;
	
	private WBPersonPO           person;
	
	private String              completeDate;

	
	

}
