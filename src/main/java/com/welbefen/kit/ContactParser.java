/*
 * Turns a contacts JSON payload into a flat list of department and person records. The JSONObject
 * overload pulls the "items" array and hands it to the JSONArray overload, which builds one
 * ContactDepartment or ContactPeople per item according to its "type" field. When the caller
 * passes a parent_id other than -999, that id replaces the department's parent or the person's
 * department read from the item, so a whole page of items is attached to one department.
 */
package com.welbefen.kit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactParser {

	/**
	 * Returns null for a null object; a missing "items" key also ends in null through the array
	 * overload.
	 */
	public List<IContact> parseContacts(JSONObject json, int parent_id) {
		if (json == null)
			return null;
		return parseContacts((JSONArray) json.get("items"), parent_id);
	}

	public List<IContact> parseContacts(JSONArray items, int parent_id) {
		List<IContact> contacts = new ArrayList<IContact>();

		// A null array yields null rather than an empty list, so callers can tell "no data" apart
		// from "no contacts".
		if (items == null) {
			return null;
		}

		for (Iterator it = items.iterator(); it.hasNext(); ) {
			JSONObject item = (JSONObject) it.next();
			// 判断是人还是部门
			if ("department".equals(item.getString("type"))) {
				ContactDepartment department = new ContactDepartment(IContact.ContactType.DEPARTMENT);
				department.setDept_id(item.getIntValue("id"));
				department.setShort_name(item.getString("short_name"));
				department.setFull_name(item.getString("full_name"));
				department.setParent_dept_id(item.getIntValue("parent_dept_id"));
				if (parent_id != -999) {
					department.setParent_dept_id(parent_id);
				}
				department.setDept_code(item.getString("dept_code"));
				department.setParent_dept_code(item.getString("parent_dept_code"));
				contacts.add(department);
			} else {
				// Every item whose type is not exactly "department", including one with no type at
				// all, is parsed as a person.
				ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
				people.setPerson_id(item.getIntValue("id"));
				people.setPerson_name(item.getString("name"));
				people.setAccount_id(item.getIntValue("account_id"));
				people.setRole_code(item.getIntValue("role_code"));
				people.setAvatar_url(item.getString("avatar_url"));
				people.setShort_pinyin(item.getString("short_pinyin"));
				people.setPinyin(item.getString("pinyin"));
				people.setMobile_number(item.getString("cellvoice1"));
				people.setWork_number(item.getString("workvoice"));
				people.setDept_name(item.getString("dept_name"));
				people.setEmail(item.getString("email"));
				people.setLogin_name(item.getString("login_name"));
				people.setCall_phones(item.getString("call_phones"));
				people.setEmail_exts(item.getString("email_exts"));
				people.setAdmin(item.getBooleanValue("admin"));
				people.setPermission(item.getIntValue("permission"));
				people.setDept_code(item.getString("dept_code"));
				// Any exception while reading or storing dept_id is printed and skipped, so the
				// person is still added.
				try {
					people.setDept_id(item.getInteger("dept_id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (item.containsKey("online")) {
					people.setOnline(item.getString("online"));
				}

				// This runs after dept_id is read, so the caller's parent_id wins over the item's
				// own value.
				if (parent_id != -999) {
					people.setDept_id(parent_id);
				}
				contacts.add(people);
			}
		}

		return contacts;
	}

}
