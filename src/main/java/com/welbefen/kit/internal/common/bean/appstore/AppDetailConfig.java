/*
 * Decides whether an app appears in a given display spot. It matches a location string against the
 * app-center flag and against the single, multi and ocu flags of the IM footer and IM more
 * positions.
 */
package com.welbefen.kit.internal.common.bean.appstore;

/**
 * 应用详情配置信息
 * 
 */
public class AppDetailConfig {

	// 显示位置
	public static String APP_LOCATION_APPCENTER = "appcenter";
	/**
	 * Each of these keys maps to one flag checked in isAppInLocation; for example, imMore_ocu maps
	 * to imMore.isOcu(). The keys are not final, so reassigning one changes which string that
	 * method accepts.
	 */
	public static String APP_LOCATION_IMFOOTER_SINGLE = "imFooter_imSingle";
	public static String APP_LOCATION_IMFOOTER_MUTI = "imFooter_imMuti";
	public static String APP_LOCATION_IMFOOTER_OCU = "imFooter_ocu";
	public static String APP_LOCATION_IMMORE_SINGLE = "imMore_imSingle";
	public static String APP_LOCATION_IMMORE_MUTI = "imMore_imMuti";
	public static String APP_LOCATION_IMMORE_OCU = "imMore_ocu";

	// 显示位置对象
	private DisplayLocation displayLocation;

	public DisplayLocation getDisplayLocation() {
		return displayLocation;
	}

	public void setDisplayLocation(DisplayLocation displayLocation) {
		this.displayLocation = displayLocation;
	}
	
	/**
	 * An unknown location string falls through every check and gives false. A null location throws
	 * NullPointerException once displayLocation is set, because location.equals runs first.
	 */
	public boolean isAppInLocation(String location){
		if(displayLocation == null){
			return false;
		}
		// & does not short-circuit, so isAppCenter runs even when the location differs. In the
		// later checks & binds tighter than &&, so the null test on the position still guards the
		// flag call that follows.
		if(location.equals(APP_LOCATION_APPCENTER) & displayLocation.isAppCenter()){
			return true;
		}
		DisplayLocation.IMPosition imFooter = displayLocation.getImFooter();
		DisplayLocation.IMPosition imMore = displayLocation.getImMore();
		// With both positions absent no IM key can match, so the method returns early.
		if(null == imFooter && null == imMore){
			return false;
		}
		if(location.equals(APP_LOCATION_IMFOOTER_SINGLE) & null != imFooter && imFooter.isImSingle()){
			return true;
		}
		if(location.equals(APP_LOCATION_IMFOOTER_MUTI) &  null != imFooter && imFooter.isImMuti()){
			return true;
		}
		if(location.equals(APP_LOCATION_IMFOOTER_OCU) &  null != imFooter && imFooter.isOcu()){
			return true;
		}
		if(location.equals(APP_LOCATION_IMMORE_SINGLE) &  null != imMore && imMore.isImSingle()){
			return true;
		}
		if(location.equals(APP_LOCATION_IMMORE_MUTI) & null != imMore && imMore.isImMuti()){
			return true;
		}
		if(location.equals(APP_LOCATION_IMMORE_OCU) & null != imMore && imMore.isOcu()){
			return true;
		}
		return false;
	}
}
