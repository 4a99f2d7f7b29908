/*
 * Describes an uploaded file attached to a message: ids, name, size, content type, timestamps, a
 * catalog string, icon and preview URLs and the sender's id. Most accessors are plain, but a few
 * getters derive values. getFileType maps the catalog to a FileType, and getSmall_icon and
 * getThumbnail_url prefix the stored path with the server host, read from the kit configuration on
 * each call. MessageItemPO.parseAttach builds these from uploaded_file JSON and then stamps the
 * sender id.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.util.FileType;

import java.io.File;

public class WBNormalMessageAttachmentPO extends AbstractPO {

	public String getOwa_url() {
		return owa_url;
	}

	public void setOwa_url(String owa_url) {
		this.owa_url = owa_url;
	}

	private static final long serialVersionUID = 1584262008146818842L;

	private int id;

	private String name;

	private int size;

	private String content_type;

	private String created_at;

	/**
	 * Filled by MessageItemPO.parseAttach with the enclosing message's sender_id after the JSON is
	 * mapped, overwriting any mapped value.
	 */
	private int sender_id;

	private String updated_at;

	private String description;

	private String catalog;

	private int group_id;

	private int last_uploaded_by_id;

	private String large_icon;

	private String small_icon;

	private String overlay_icon_url;

	private String preview_url;

	private String thumbnail_url;

	private String download_url;

	private String url;

	private String web_url;

	private int updates_count;

	private boolean original_image = false;


	private String owa_url;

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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCatalog() {
		return catalog;
	}

	/**
	 * Matches the catalog exactly and case-sensitively, so "image" gives IMAGE, while "Image",
	 * null or any unlisted value such as "pdf" gives UNKNOWN.
	 */
	public FileType getFileType() {
		if (catalog == null)
			return FileType.UNKNOWN;

		if (catalog.equals("image")) {
			return FileType.IMAGE;
		} else if (catalog.equals("video")) {
			return FileType.VIDEO;
		} else if (catalog.equals("audio")) {
			return FileType.AUDIO;
		} else if (catalog.equals("doc")) {
			return FileType.DOC;
		} else if (catalog.equals("unknown")) {
			return FileType.UNKNOWN;
		} else {
			return FileType.UNKNOWN;
		}

	}

	public void setCatalog(String catalog) {

		this.catalog = catalog;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public int getLast_uploaded_by_id() {
		return last_uploaded_by_id;
	}

	public void setLast_uploaded_by_id(int last_uploaded_by_id) {
		this.last_uploaded_by_id = last_uploaded_by_id;
	}

	public String getLarge_icon() {
		return large_icon;
	}

	public void setLarge_icon(String large_icon) {
		this.large_icon = large_icon;
	}

	/**
	 * Joins host and stored path directly, with no separator check unlike getThumbnail_url, so the
	 * stored value has to carry its own leading separator if one is needed.
	 */
	public String getSmall_icon() {

		return MXKit.getInstance().getKitConfiguration().getServerHost() + small_icon;
	}

	public void setSmall_icon(String small_icon) {
		this.small_icon = small_icon;
	}

	public String getOverlay_icon_url() {
		return overlay_icon_url;
	}

	public void setOverlay_icon_url(String overlay_icon_url) {
		this.overlay_icon_url = overlay_icon_url;
	}

	public String getPreview_url() {
		return preview_url;
	}

	public void setPreview_url(String preview_url) {
		this.preview_url = preview_url;
	}

	/**
	 * Returns null for a missing path. Otherwise the host is joined with the path, inserting
	 * File.separator only when the path does not already start with it. With File.separator as
	 * "/", both "a/b.png" and "/a/b.png" end up as the host followed by "/a/b.png".
	 */
	public String getThumbnail_url() {
		String url;
		if (thumbnail_url == null)
			return null;
		if (!thumbnail_url.startsWith(File.separator))
			url = MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + thumbnail_url;
		else
			url = MXKit.getInstance().getKitConfiguration().getServerHost() + thumbnail_url;
		return url;
	}

	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}

	public int getUpdates_count() {
		return updates_count;
	}

	public void setUpdates_count(int updates_count) {
		this.updates_count = updates_count;
	}

	/**
	 * Works on the raw stored thumbnail_url, not the host-prefixed value from getThumbnail_url,
	 * and always appends the 1280x1280 suffix, so a stored "t/9" gives "t/9/1280x1280".
	 */
	public String getOpen_preview_url() {
		return thumbnail_url + "/1280x1280";
	}

	public boolean isOriginal_image() {
		return original_image;
	}

	public void setOriginal_image(boolean original_image) {
		this.original_image = original_image;
	}

	public int getSender_id() {
		return sender_id;
	}

	public void setSender_id(int sender_id) {
		this.sender_id = sender_id;
	}

}
