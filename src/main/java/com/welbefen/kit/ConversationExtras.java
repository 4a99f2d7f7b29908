/*
 * Plain mutable holder for a title, index, summary, type and url; setters store values as given
 * with no checks, so unset strings stay null and index stays 0.
 */
package com.welbefen.kit;

public class ConversationExtras {
	private String title;
	private int	   index;
	private String summary;
	private String type;
	private String url;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return this.index;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getSummary() {
		return this.summary;
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
