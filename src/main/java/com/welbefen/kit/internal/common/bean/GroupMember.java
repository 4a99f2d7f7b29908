/*
 * Serializable group membership data: a list of IContact members plus an admin flag and a
 * free-leave flag, each with its own getter and setter.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.bean.contact.IContact;

import java.io.Serializable;
import java.util.List;

public class GroupMember implements Serializable {

    private static final long serialVersionUID = -5640044014524190082L;
    /**
     * Null until set. The setter stores the caller's list reference, so later changes to that list
     * show here, and serializing needs each element to be serializable.
     */
    private List<IContact> memberData = null;
    private boolean isAdmin;
    private boolean isFreeLeave;

    public List<IContact> getMemberData() {
        return memberData;
    }

    public void setMemberData(List<IContact> memberData) {
        this.memberData = memberData;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isFreeLeave() {
        return isFreeLeave;
    }

    public void setFreeLeave(boolean isFreeLeave) {
        this.isFreeLeave = isFreeLeave;
    }
}
