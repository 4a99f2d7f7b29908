/*
 * Holds the settings for an offline app package: its id, launch details, a location list, and
 * on/off switches and colour strings for the web view screen. It is a plain Serializable bean with
 * no behaviour of its own. Booleans default to false, and strings and the location array to null,
 * until set.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;

/**
 * 离线应用包配置信息
 * 
 */
public class AppPluginConfig  implements Serializable{

	/**
	 * Changing this fixed value stops previously serialized instances from deserializing into this
	 * class.
	 */
	private static final long serialVersionUID = -3559057555239027694L;
	
	private String appID;
	private boolean hideWebViewTitle;
	private boolean hideOptionMenu;
	private boolean hideToolbar;
	private boolean hideProgressbar;
	
	private String launcher;
	private String launcher_params;
	private String navBarColor;
	private String popUpMenuBgColor;
	
	private String launchUrl;
	private String appBasePath;
	
	/**
	 * This is a plain string array, unlike the DisplayLocation object that
	 * AppDetailConfig.isAppInLocation reads, so it plays no part in that check.
	 */
	private String[] displayLocation;
	private boolean autoScreenOrientation;
	private boolean enableZoom;
	
	/**
	 * AppConfig.getAppID falls back to this id when no AppInfo is set.
	 */
	public String getAppID() {
		return appID;
	}
	public void setAppID(String appID) {
		this.appID = appID;
	}
	public boolean isHideWebViewTitle() {
		return hideWebViewTitle;
	}
	public void setHideWebViewTitle(boolean hideWebViewTitle) {
		this.hideWebViewTitle = hideWebViewTitle;
	}
	public boolean isHideOptionMenu() {
		return hideOptionMenu;
	}
	public void setHideOptionMenu(boolean hideOptionMenu) {
		this.hideOptionMenu = hideOptionMenu;
	}
	public boolean isHideToolbar() {
		return hideToolbar;
	}
	public void setHideToolbar(boolean hideToolbar) {
		this.hideToolbar = hideToolbar;
	}
	public boolean isHideProgressbar() {
		return hideProgressbar;
	}
	public void setHideProgressbar(boolean hideProgressbar) {
		this.hideProgressbar = hideProgressbar;
	}
	public String getLauncher() {
		return launcher;
	}
	public void setLauncher(String launcher) {
		this.launcher = launcher;
	}
	public String getLauncher_params() {
		return launcher_params;
	}
	public void setLauncher_params(String launcher_params) {
		this.launcher_params = launcher_params;
	}
	public String getNavBarColor() {
		return navBarColor;
	}
	public void setNavBarColor(String navBarColor) {
		this.navBarColor = navBarColor;
	}
	public String getPopUpMenuBgColor() {
		return popUpMenuBgColor;
	}
	public void setPopUpMenuBgColor(String popUpMenuBgColor) {
		this.popUpMenuBgColor = popUpMenuBgColor;
	}
	public String getLaunchUrl() {
		return launchUrl;
	}
	public void setLaunchUrl(String launchUrl) {
		this.launchUrl = launchUrl;
	}
	public String getAppBasePath() {
		return appBasePath;
	}
	public void setAppBasePath(String appBasePath) {
		this.appBasePath = appBasePath;
	}
	/**
	 * Returns the array itself, not a copy, so a caller that changes its elements changes this
	 * config.
	 */
	public String[] getDisplayLocation() {
		return displayLocation;
	}
	public void setDisplayLocation(String[] displayLocation) {
		// Keeps the caller's array reference, so later changes the caller makes to that array show
		// up here.
		this.displayLocation = displayLocation;
	}
	
	public void setAutoScreenOrientation(boolean autoScreenOrientation) {
		this.autoScreenOrientation = autoScreenOrientation;
	}
	public boolean isAutoScreenOrientation(){
		return autoScreenOrientation;
	}
	public void setEnableZoom(boolean enableZoom) {
		this.enableZoom = enableZoom;
	} 
	public boolean isEnableZoom(){
		return enableZoom;
	}
}
