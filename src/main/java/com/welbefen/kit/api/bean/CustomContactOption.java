package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * An entry that the host adds to the contacts home page through
 * ContactManager.addCustomContactOption. A tap on it is reported with its unique key to the
 * ContactManager's CustomOptionClickListener.
 */
public class CustomContactOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueKey;

    private String name;

    private String avatar;

    private int order;

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
