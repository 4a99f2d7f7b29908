package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.NameFormatter;
import com.welbefen.kit.StringUtils;

/**
 * A contact of the phone's address book: its id, name and one phone number with its type
 * (a ContactsContract Phone.TYPE value).
 */
public class LocalContact extends AbstractPO implements Comparable<LocalContact> {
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

	/**
	 * Contacts sort by the index letter of their name (A to Z, then "#"), then by the name in
	 * Latin letters, ignoring case.
	 */
	@Override
	public int compareTo(LocalContact another) {
		String mine = NameFormatter.format(name);
		String theirs = NameFormatter.format(another.name);
		String myLetter = StringUtils.getFirstLetter(mine);
		String theirLetter = StringUtils.getFirstLetter(theirs);
		if (!myLetter.equals(theirLetter)) {
			if ("#".equals(myLetter)) {
				return 1;
			}
			if ("#".equals(theirLetter)) {
				return -1;
			}
			return myLetter.compareTo(theirLetter);
		}
		return mine.compareToIgnoreCase(theirs);
	}
}
