package com.welbefen.kit.internal.common.bean.im;

/**
 * One smiley of the smiley panel: the drawable shown in the grid and the text key that stands for
 * it in a message. The delete entry of a page carries the mx_del_btn drawable.
 */
public class ConversationSmiley {

	private int imageID;

	private String key;

	public ConversationSmiley(int imageID, String key) {
		this.imageID = imageID;
		this.key = key;
	}

	public int getImageID() {
		return imageID;
	}

	public String getKey() {
		return key;
	}
}
