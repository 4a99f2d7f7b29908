/*
 * Carries the outcome of a contact selection: the chosen people, the chosen departments, and two
 * StringBuffers of their IDs. All of these are set and read through plain accessors that keep
 * references rather than copies.
 */
package com.welbefen.kit.internal.common.bean.contact;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.io.Serializable;
import java.util.List;

public class ContactsResult implements Serializable {

	/**
	 * 选中的人
	 */
	private List<WBPersonPO> personResult;

	/**
	 * 选中的部门
	 */
	private List<ContactDepartment> departmentResult;

	/**
	 * Package-private, so classes in this package can also read and write these buffers directly
	 * without the setters.
	 */
	StringBuffer deptidSB;

	StringBuffer useridSB;

	public void setDepartmentResult(List<ContactDepartment> list) {
		this.departmentResult = list;
	}

	public void setDeptidSB(StringBuffer deptidSB) {
		this.deptidSB = deptidSB;
	}

	public void setPersonResult(List<WBPersonPO> personResult) {
		this.personResult = personResult;
	}

	public void setUseridSB(StringBuffer useridSB) {
		this.useridSB = useridSB;
	}

	public List<ContactDepartment> getDepartmentResult() {

		return departmentResult;


	}

	public List<WBPersonPO> getPersonResult() {

		return personResult;

	}

	public StringBuffer getDeptidSB() {

		return deptidSB;

	}

	public StringBuffer getUseridSB() {

		return useridSB;

	}

}
