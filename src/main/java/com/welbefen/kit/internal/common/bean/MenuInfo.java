package com.welbefen.kit.internal.common.bean;

/**
 * A menu entry of the account's menus: id, name, display order, identifier and the id of the
 * public account (OCU) it opens, if any.
 */
public class MenuInfo extends AbstractPO {
	private static final long serialVersionUID = 8122547367811703390L;
	private int id;
	private String name;
	private int order;
	private String identifier;
	private String ocuId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getOcuId() {
		return ocuId;
	}

	public void setOcuId(String ocuId) {
		this.ocuId = ocuId;
	}
}
