package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * A circle group as the host sees it: CircleManager hands it to the host's OnGroupChangeListener
 * and returns it from getJoinedGroup.
 */
public class MXCircleGroup implements Serializable {

    private static final long serialVersionUID = 2740917535604472283L;

    private int groupId;

    private String name;

    /**
     * The group's group_type as the server sends it.
     */
    private String type;

    /**
     * True when the current identity may post in the group (the group doesn't limit posts, or
     * lists the identity among those who may post).
     */
    private boolean isUnLimitPost;

    private boolean main;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUnLimitPost() {
        return isUnLimitPost;
    }

    public void setIsUnLimitPost(boolean isUnLimitPost) {
        this.isUnLimitPost = isUnLimitPost;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
