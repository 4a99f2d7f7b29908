package com.welbefen.kit.internal.common.bean;

/**
 * One album of the gallery: its bucket id, name, the date the newest picture was added, the
 * thumbnail path and the picture count.
 */
public class GalleryGroupItem {
	private String groupID;
	private String name;
	private int latestDateAdded;
	private String groupThumbnailPath;
	private int groupPictureCount;

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLatestDateAdded() {
		return latestDateAdded;
	}

	public void setLatestDateAdded(int latestDateAdded) {
		this.latestDateAdded = latestDateAdded;
	}

	public String getGroupThumbnailPath() {
		return groupThumbnailPath;
	}

	public void setGroupThumbnailPath(String groupThumbnailPath) {
		this.groupThumbnailPath = groupThumbnailPath;
	}

	public int getGroupPictureCount() {
		return groupPictureCount;
	}

	public void setGroupPictureCount(int groupPictureCount) {
		this.groupPictureCount = groupPictureCount;
	}
}
