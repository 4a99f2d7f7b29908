package com.welbefen.kit.internal.common.bean.appstore;

import com.welbefen.kit.MXKit;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 应用信息
 * An app of the app center, as the server lists it and the apps table stores it. type 0 is a folder
 * (category) whose apps holds the oids of its children; 1 a native Android APK; 2 a remote web app;
 * 3 a plug-in app package. placeHolder and appCenterAddButton mark the grid's filler and "add" tiles.
 */
public class AppInfo implements Serializable {
	private static final long serialVersionUID = 4312859104723866512L;
	// 数据库行id
	private int id;
	// 服务端id
	private int oid;
	private String app_id;
	private int type;
	private String name;
	private String description;
	private int network_id;
	private String avatar_url;
	private int current_user_id;
	private int app_order;
	// type 0
	private boolean bundled_install;
	private List<String> apps;
	// type 1, 2, 3
	private String android_launcher;
	private boolean is_default_install;
	private String package_name;
	private String upgrade_info_url;
	private String url;
	private String version;
	private int version_code;
	private int show_in_flipper;
	private String flipper_avatar_url;
	private List<String> categories;
	// 占位
	private boolean placeHolder;
	private boolean appCenterAddButton;
	private String progressText;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOid() {
		return oid;
	}

	public void setOid(int oid) {
		this.oid = oid;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getNetwork_id() {
		return network_id;
	}

	public void setNetwork_id(int network_id) {
		this.network_id = network_id;
	}

	/**
	 * A path that starts with the separator is prefixed with the server host; a full URL is returned
	 * as it is, so a value stored after this getter reads back unchanged.
	 */
	public String getAvatar_url() {
		if (avatar_url == null || "".equals(avatar_url)) {
			return null;
		}
		if (avatar_url.startsWith(File.separator)) {
			return MXKit.getInstance().getKitConfiguration().getServerHost()
					+ avatar_url;
		}
		return avatar_url;
	}

	/**
	 * Returns the value as the server gave it, without the host.
	 */
	public String getAvatarUrlForCopy() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public int getCurrent_user_id() {
		return current_user_id;
	}

	public void setCurrent_user_id(int current_user_id) {
		this.current_user_id = current_user_id;
	}

	public int getApp_order() {
		return app_order;
	}

	public void setApp_order(int app_order) {
		this.app_order = app_order;
	}

	public boolean isBundled_install() {
		return bundled_install;
	}

	public void setBundled_install(boolean bundled_install) {
		this.bundled_install = bundled_install;
	}

	public List<String> getApps() {
		return apps;
	}

	public void setApps(List<String> apps) {
		this.apps = apps;
	}

	public String getAndroid_launcher() {
		return android_launcher;
	}

	public void setAndroid_launcher(String android_launcher) {
		this.android_launcher = android_launcher;
	}

	public boolean isIs_default_install() {
		return is_default_install;
	}

	public void setIs_default_install(boolean is_default_install) {
		this.is_default_install = is_default_install;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public String getUpgrade_info_url() {
		return upgrade_info_url;
	}

	public void setUpgrade_info_url(String upgrade_info_url) {
		this.upgrade_info_url = upgrade_info_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public int getShow_in_flipper() {
		return show_in_flipper;
	}

	public void setShow_in_flipper(int show_in_flipper) {
		this.show_in_flipper = show_in_flipper;
	}

	public String getFlipper_avatar_url() {
		return flipper_avatar_url;
	}

	public void setFlipper_avatar_url(String flipper_avatar_url) {
		this.flipper_avatar_url = flipper_avatar_url;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public boolean isPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(boolean placeHolder) {
		this.placeHolder = placeHolder;
	}

	public boolean isAppCenterAddButton() {
		return appCenterAddButton;
	}

	public void setAppCenterAddButton(boolean appCenterAddButton) {
		this.appCenterAddButton = appCenterAddButton;
	}

	public String getProgressText() {
		return progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}

	/**
	 * Two entries are the same app when their app_id is the same (a server copy and a database copy
	 * of one app match). Entries without an app_id (placeholders) equal only themselves.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AppInfo)) {
			return false;
		}
		AppInfo other = (AppInfo) o;
		return app_id != null && app_id.equals(other.app_id);
	}

	@Override
	public int hashCode() {
		return app_id != null ? app_id.hashCode() : System.identityHashCode(this);
	}
}
