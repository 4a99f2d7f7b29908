/*
 * Holds the profile of one OCU owner or followed account as a serializable, cloneable bean: ids,
 * name, role, avatar, signature, ordering and follow flags. Almost every member is a plain
 * accessor. The avatar is the exception: it is stored as given, getAvatar_url returns it as an
 * address on the configured server host, and getAvatar_urlForDB returns the raw stored value.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.welbefen.kit.MXKit;

import java.io.File;
import java.io.Serializable;

public class ConversationOCUOwner implements Serializable, Cloneable {

    private static final long serialVersionUID = -8578771957672718652L;

    private int id; // 用户详情Id

    private int current_user_id;// 当前登录用户Id

    private int public_person_id;// 用户Id

    private String person_name;// 用户的用户名

    private int role_code;// 用户的角色信息

    private String avatar_url;// 用户的头像URL

    private String signature;// 用户个性标签

    private String ocuID;// 当前用户的OCU

    private String displayOrder;// 显示权重

    private String ocuType;// OCU类型，群组还是人

    /**
     * Set by callers; nothing in this class derives it from displayOrder.
     */
    private int top_display_order;// 根据displayOrder排序后的排序权重

    private int catalog_id;// Optional. 所属目录ID

    private boolean catalog_notify;// Optional. 目录是否接受消息

    private boolean following;// Optional. 是否正在关注

    private boolean placeHolder; // 是否显示占位用户

    private boolean followed_by_current; // 是否被当前用户关注

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCurrent_user_id() {
        return current_user_id;
    }

    public void setCurrent_user_id(int current_user_id) {
        this.current_user_id = current_user_id;
    }

    public int getPublic_person_id() {
        return public_person_id;
    }

    public void setPublic_person_id(int public_person_id) {
        this.public_person_id = public_person_id;
    }

    public String getPerson_name() {
        return person_name;
    }

    public void setPerson_name(String person_name) {
        this.person_name = person_name;
    }

    public int getRole_code() {
        return role_code;
    }

    public void setRole_code(int role_code) {
        this.role_code = role_code;
    }

    public String getAvatar_url() {
        if (avatar_url != null && !"".equals(avatar_url)) {
            if (!avatar_url.startsWith(File.separator)) {
                return MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + avatar_url;
            }

            return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
        }

        return null;
    }

    /**
     * Stores the value as given; pass it a value from getAvatar_urlForDB, not from getAvatar_url,
     * or the host is prefixed twice.
     */
    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    /**
     * Returns the stored avatar without the host prefix, which is the form to persist.
     */
    public String getAvatar_urlForDB() {
        return this.avatar_url;
    }

    public String getOcuID() {
        return ocuID;
    }

    public void setOcuID(String ocuID) {
        this.ocuID = ocuID;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(String displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getOcuType() {
        return ocuType;
    }

    public void setOcuType(String ocuType) {
        this.ocuType = ocuType;
    }

    public int getTop_display_order() {
        return top_display_order;
    }

    public void setTop_display_order(int top_display_order) {
        this.top_display_order = top_display_order;
    }

    public int getCatalog_id() {
        return catalog_id;
    }

    public void setCatalog_id(int catalog_id) {
        this.catalog_id = catalog_id;
    }

    public boolean isCatalog_notify() {
        return catalog_notify;
    }

    public void setCatalog_notify(boolean catalog_notify) {
        this.catalog_notify = catalog_notify;
    }

    /**
     * Uses Object.clone, a field-by-field copy; every field is a primitive or an immutable String,
     * so the copy shares no mutable state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setPlaceHolder(boolean placeHolder) {
        this.placeHolder = placeHolder;
    }

    public boolean isPlaceHolder() {
        return placeHolder;
    }

    public boolean isFollowed_by_current() {
        return followed_by_current;
    }

    public void setFollowed_by_current(boolean followed_by_current) {
        this.followed_by_current = followed_by_current;
    }

}
