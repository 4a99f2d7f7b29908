package com.welbefen.kit.internal.common.bean.appstore;

/**
 * 应用包信息
 * What an installed app package's plugin.properties says: its type ("html5" or "native"), version
 * name and version code.
 */
public class PluginInfo {
	private String type;
	private String versionName;
	private int versionCode;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
