/*
 * Holds the reply's fields as plain values with getters and setters. md5 and file_size are kept as
 * received, and nothing here checks a downloaded file against them.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * Update information of the offline contact database (the reply of networks/sqlite_contacts).
 */
public class ContactsDataUpdateInfo extends AbstractPO {
	private static final long serialVersionUID = 1L;
	private int network_id;
	private String file_url;
	private String version;
	private String md5;
	/**
	 * A long, so sizes beyond the int range still fit.
	 */
	private long file_size;

	public int getNetwork_id() {
		return network_id;
	}

	public void setNetwork_id(int network_id) {
		this.network_id = network_id;
	}

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getFile_size() {
		return file_size;
	}

	public void setFile_size(long file_size) {
		this.file_size = file_size;
	}
}
