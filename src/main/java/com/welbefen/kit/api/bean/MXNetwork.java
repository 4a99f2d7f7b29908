/*
 * Serializable holder of a network's id, names and external flag, stored and returned as given.
 */
package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * A network (company) the current account belongs to.
 */
public class MXNetwork implements Serializable {
    /**
     * Changing this value makes serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1420394851102284723L;
    private int id;
    private String name;
    /**
     * Kept separate from name; nothing here checks that it is unique.
     */
    private String uniqueName;
    /**
     * False until setExternal(true) is called.
     */
    private boolean external;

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

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }
}
