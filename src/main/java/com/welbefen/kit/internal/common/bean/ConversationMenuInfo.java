/*
 * Describes one conversation menu entry: an id, a name, an avatar URL, a type, an ocuId, a
 * resource id and an optional AppInfo. An entry is built either from a resource id or through
 * setters. setAppInfo copies the app's name and avatar, and getAvatar_url turns a relative avatar
 * path into a full URL using the kit's configured server host.
 */
package com.welbefen.kit.internal.common.bean;

import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;

import java.io.Serializable;

public class ConversationMenuInfo implements Serializable {

    private static final long serialVersionUID = 4649879986335686418L;

    private int id;
    private String name;
    private String avatar_url;
    private boolean followed_by_current;
    private String type;
    private String ocuId;
    private int resId;
    private AppInfo appInfo;

    /**
     * Sets only resId; every other field keeps its default until a setter is called.
     */
    public ConversationMenuInfo(int resourceId){
        this.resId = resourceId;
    }

    public ConversationMenuInfo(){
    }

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

    public String getAvatar_url() {
        // Null or empty is returned as stored; a value without an "http" prefix, which also covers
        // "https", gets the server host put in front, so "/avatar/1.png" becomes the host followed
        // by "/avatar/1.png". The result is computed on each call and never stored.
        if (avatar_url == null || "".equals(avatar_url)) return avatar_url;
        if(!avatar_url.startsWith("http"))
            return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public boolean isFollowed_by_current() {
        return followed_by_current;
    }

    public void setFollowed_by_current(boolean followed_by_current) {
        this.followed_by_current = followed_by_current;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOcuId() {
        return ocuId;
    }

    public void setOcuId(String ocuId) {
        this.ocuId = ocuId;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    /**
     * appInfo must not be null because it is dereferenced right away. This call overwrites any
     * earlier name and avatar. The flipper avatar is preferred, and the app's own avatar_url is
     * used when the flipper avatar is null or empty.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;

        this.name = this.appInfo.getName();
        String flipper_avatar_url = this.appInfo.getFlipper_avatar_url();
        if (!TextUtils.isEmpty(flipper_avatar_url)) {
            this.avatar_url = flipper_avatar_url;
        } else {
            this.avatar_url = this.appInfo.getAvatar_url();
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }
}
