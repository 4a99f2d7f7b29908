package com.welbefen.kit.internal.common.bean.im;

import java.io.Serializable;

/**
 * A conversation category ("category" reference of the conversation lists). Conversations with
 * the same category_id are shown as one row in the chat list. Cached by CacheManager under its
 * id.
 */
public class ConversationCatalog implements Serializable {

	private static final long serialVersionUID = 6102468209815733417L;

	private int id;

	private String name;

	private int display_type;

	private String avatar_url;

	private boolean notify = true;// 目录是否接受消息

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

	public int getDisplay_type() {
		return display_type;
	}

	public void setDisplay_type(int display_type) {
		this.display_type = display_type;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public boolean isNotify() {
		return notify;
	}
}
