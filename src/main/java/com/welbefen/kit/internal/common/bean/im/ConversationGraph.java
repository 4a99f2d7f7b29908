/*
 * Carries the graph card a conversation is bound to as a plain bean whose setters and getters pass
 * values through unchanged.
 */
package com.welbefen.kit.internal.common.bean.im;

import java.io.Serializable;

/**
 * The graph (shared link card) a conversation is bound to, read from the conversation's graph
 * JSON by Conversation.convertGraphInfo, and sent by ConversationService.createGraph.
 */
public class ConversationGraph implements Serializable {

	/**
	 * Changing this value makes copies serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = -2907406216402431580L;

	/**
	 * An int that reads 0 when never set.
	 */
	private int id;

	private String title;

	private String description;

	private String url;

	private String app_url;

	private String image;// 缩略图URL (thumbnail_url)

	/**
	 * type can be set but has no getter, so nothing in this class hands it back.
	 */
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// The setters do no checks, so null strings and any int are stored as given.
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getApp_url() {
		return app_url;
	}

	public void setApp_url(String app_url) {
		this.app_url = app_url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setType(String type) {
		this.type = type;
	}
}
