package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;

/**
 * One picture of the app center banner: the picture's address, its title and the page a click
 * opens.
 */
public class OcuImgItemInfo implements Serializable {

	private String pic_url;

	private String title;

	private String url;

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPic_url() {
		return pic_url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
