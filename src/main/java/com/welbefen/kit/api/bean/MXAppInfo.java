/*
 * Serializable holder of one app center app's fields, each with a getter and setter that store and
 * return values as given. The field names mix camelCase and snake_case, and the accessors keep the
 * snake_case, as in getVersion_code. If an instance goes through fastjson's JSON.toJSONString, as
 * UserSettings.toJson does with any object, the keys come from these accessor names, so renaming
 * an accessor changes its key.
 */
package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * An app of the app center as the host sees it.
 */
public class MXAppInfo implements Serializable {
    /**
     * Changing this value makes serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 3350842093126617281L;
    /**
     * The int id and the String appID are separate values; neither is derived from the other here.
     */
    private int id;
    private String appID;
    private String name;
    private String avatarUrl;
    /**
     * This field, type, version_code and oid are ints, so they start at 0 when never set; the
     * String fields start at null.
     */
    private int chatDisplayOrder;
    private int type;
    private int version_code;
    private String upgrade_info_url;
    private int oid;
    private String package_name;
    private String android_launcher;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getChatDisplayOrder() {
        return chatDisplayOrder;
    }

    public void setChatDisplayOrder(int chatDisplayOrder) {
        this.chatDisplayOrder = chatDisplayOrder;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public String getUpgrade_info_url() {
        return upgrade_info_url;
    }

    public void setUpgrade_info_url(String upgrade_info_url) {
        this.upgrade_info_url = upgrade_info_url;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getAndroid_launcher() {
        return android_launcher;
    }

    public void setAndroid_launcher(String android_launcher) {
        this.android_launcher = android_launcher;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
