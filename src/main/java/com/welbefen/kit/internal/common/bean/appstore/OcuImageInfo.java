/*
 * Pairs a list of OcuImgItemInfo entries with a last_timestamps string. It declares no
 * serialVersionUID, so the JVM computes one from the class shape.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;
import java.util.List;

public class OcuImageInfo implements Serializable {

	private String last_timestamps;

	private List<OcuImgItemInfo> data;

	public void setLast_timestamps(String last_timestamps) {
		this.last_timestamps = last_timestamps;
	}

	public void setData(List<OcuImgItemInfo> data) {
		this.data = data;
	}

	public String getLast_timestamps() {
		return last_timestamps;
	}

	public List<OcuImgItemInfo> getData() {
		return data;
	}
}
