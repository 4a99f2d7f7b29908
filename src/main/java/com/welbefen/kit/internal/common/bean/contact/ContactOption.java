package com.welbefen.kit.internal.common.bean.contact;

import java.io.Serializable;

/**
 * An entry row of the contacts home page: multi-chat, public accounts, VIP, company directory
 * or a host's custom option.
 */
public class ContactOption implements IContact, Serializable {
	private static final long serialVersionUID = 1L;

	private ContactType contactType;
	private String name;
	private String avatarUrl;
	private String customKey;
	private int order;

	public ContactOption(ContactType contactType) {
		this.contactType = contactType;
	}

	@Override
	public ContactType getContactType() {
		return contactType;
	}

	/**
	 * Options sit on the root page, so their parent is the root node.
	 */
	@Override
	public int getParentDeptID() {
		return ContactsParams.DEFLAUT_START_DEPT_ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getCustomKey() {
		return customKey;
	}

	public void setCustomKey(String customKey) {
		this.customKey = customKey;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
