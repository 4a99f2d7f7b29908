package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One article of a rich content or notification message. Built from one entry of the message's
 * "articles" array by ConversationMessage.convertArticleList; the parser copies the body's
 * "secret" flag into every entry before that.
 */
public class ConversationMessageArticle implements Serializable {

	private static final long serialVersionUID = -4418957308325907268L;

	private String title;

	private String description;

	private String pic_url;// 封面图片URL

	private String url;

	private String app_url;

	private String action_label;

	private boolean secret;// 是否显示遮罩

	private int messageID;// 所属消息ID

	private int conversationID;// 所属会话ID

	/**
	 * Fills the given article from the JSON entry and returns it.
	 */
	public ConversationMessageArticle convertFromJson(ConversationMessageArticle article, JSONObject json) {
		article.setTitle(json.getString("title"));
		article.setDescription(json.getString("description"));
		article.setPic_url(json.getString("pic_url"));
		article.setUrl(json.getString("url"));
		article.setApp_url(json.getString("app_url"));
		article.setAction_label(json.getString("action_label"));
		article.setSecret(json.getBooleanValue("secret"));
		return article;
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

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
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

	public String getAction_label() {
		return action_label;
	}

	public void setAction_label(String action_label) {
		this.action_label = action_label;
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getConversationID() {
		return conversationID;
	}

	public void setConversationID(int conversationID) {
		this.conversationID = conversationID;
	}
}
