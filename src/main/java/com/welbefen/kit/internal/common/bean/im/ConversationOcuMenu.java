/*
 * Represents one menu entry that can hold submenus, parsed recursively from JSON. construct reads
 * id, name, menu_type and content. Only entries of type OCU_MENU_TYPE_MENU (0) get a subMenus
 * list, built by calling construct on each element of "sub_menus". The nesting depth of the JSON
 * sets how deep the recursion goes.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationOcuMenu implements Serializable {

	private static final long serialVersionUID = 3537958242860605940L;

	public static final int OCU_MENU_TYPE_MENU = 0;
	public static final int OCU_MENU_TYPE_WEB = 1;
	public static final int OCU_MENU_TYPE_API = 2;
	public static final int OCU_MENU_TYPE_SWITCH = 3;

	private int id;

	private String name;

	private int menu_type;

	private String content;

	private List<ConversationOcuMenu> subMenus;// 子菜单

	public ConversationOcuMenu() {
	}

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

	public int getMenu_type() {
		return menu_type;
	}

	public void setMenu_type(int menu_type) {
		this.menu_type = menu_type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<ConversationOcuMenu> getSubMenus() {
		return subMenus;
	}

	public void setSubMenus(List<ConversationOcuMenu> subMenus) {
		this.subMenus = subMenus;
	}

	/**
	 * Unlike ConversationOcuInfo.construct, there is no null check, so a null argument throws
	 * NullPointerException at the first read. A missing "menu_type" reads as 0, so the entry is
	 * treated as a container of submenus.
	 */
	public void construct(JSONObject jsonObject) {

		id = jsonObject.getIntValue("id");
		name = jsonObject.getString("name");
		menu_type = jsonObject.getIntValue("menu_type");
		content = jsonObject.getString("content");

		if (menu_type == OCU_MENU_TYPE_MENU) {

			// Created before "sub_menus" is looked up, so a type-0 entry always ends with a
			// non-null, possibly empty list. Other types leave subMenus as it was.
			subMenus = new ArrayList<ConversationOcuMenu>();

			JSONArray jsonArray = jsonObject.getJSONArray("sub_menus");

			if(jsonArray != null){
				for (int i = 0; i < jsonArray.size(); i++) {
					ConversationOcuMenu menu = new ConversationOcuMenu();
					menu.construct(jsonArray.getJSONObject(i));
					subMenus.add(menu);
				}
			}
		}
	}

}
