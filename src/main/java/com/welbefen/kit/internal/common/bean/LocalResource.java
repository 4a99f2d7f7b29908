package com.welbefen.kit.internal.common.bean;

/**
 * A local file handed to a web page under a local id: its URL (the encoded id), name and
 * content type.
 */
public class LocalResource {
	private String url;
	private String name;
	private String contentType;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
