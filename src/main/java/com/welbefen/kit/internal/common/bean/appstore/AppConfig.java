/*
 * Groups an app's detail config, app info and offline package config, and resolves the app id from
 * whichever id source is present.
 */
package com.welbefen.kit.internal.common.bean.appstore;

/**
 * 应用配置信息
 */
public class AppConfig {
	private AppDetailConfig appDetailConfig;
	private AppInfo appInfo;
	//离线应用包配置
	private AppPluginConfig appPluginConfig;
	
	
	public AppDetailConfig getAppDetailConfig() {
		return appDetailConfig;
	}
	public void setAppDetailConfig(AppDetailConfig appDetailConfig) {
		this.appDetailConfig = appDetailConfig;
	}
	public AppInfo getAppInfo() {
		return appInfo;
	}
	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
	
	
	public AppPluginConfig getAppPluginConfig() {
		return appPluginConfig;
	}
	public void setAppPluginConfig(AppPluginConfig appPluginConfig) {
		this.appPluginConfig = appPluginConfig;
	}
	
	
	public String getAppID() {
		// App info wins over the plugin config when both are set; with neither set, the result is
		// null.
		if(appInfo != null){
			return appInfo.getApp_id();
		}else if(appPluginConfig != null){
			return appPluginConfig.getAppID();
		}
		return null;
	}
}
