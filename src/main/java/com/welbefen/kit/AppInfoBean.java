/*
 * Holds four text fields, each null until its setter is called; the getters return the stored
 * values unchanged.
 */
package com.welbefen.kit;

/**
 * An app's public info (GET apps/app/<id>): id, avatar, description and name.
 */
public class AppInfoBean {
    private String app_id;
    private String avatar_url;
    private String description;
    private String name;

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The stored value may be a relative path; AvatarLoader.getFullUrl turns one into a full URL.
     */
    public String getAvatar_url() {
        return avatar_url;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
