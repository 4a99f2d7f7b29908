package com.welbefen.kit.internal.common.bean;

/**
 * A contact of the phone's address book: its id, name and one phone number with its type
 * (a ContactsContract Phone.TYPE value).
 */
public class LocalContact extends AbstractPO {
	private static final long serialVersionUID = 2954020981452093377L;
	private String id;
	private String name;
	private String phone;
	private int phoneType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
	}
}
