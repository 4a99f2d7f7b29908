/*
 * Holds one department's contact entries with a select-all flag and the department's full name. It
 * is a plain mutable holder that keeps the list by reference, so changes a caller makes to that
 * list show through getList.
 */
package com.welbefen.kit.internal.common.bean.contact;

import java.util.List;

/**
 * 联系人数据传输对象
 */
public class ContactsPO {

	private int departID;

	private List<IContact> list;

	private boolean allSelected;

	private String deptFullName;

	public ContactsPO(int departID, List<IContact> list) {
		super();
		this.departID = departID;
		this.list = list;
	}

	public void setDepartID(int departID) {
		this.departID = departID;
	}

	public int getDepartID() {
		return departID;
	}

	public void setList(List<IContact> list) {
		this.list = list;
	}

	public List<IContact> getList() {
		return list;
	}

	public void setAllSelected(boolean allSelected) {
		this.allSelected = allSelected;
	}

	public boolean isAllSelected() {
		return allSelected;
	}

	public String getDeptFullName() {
		return deptFullName;
	}

	public void setDeptFullName(String deptFullName) {
		this.deptFullName = deptFullName;
	}

}
