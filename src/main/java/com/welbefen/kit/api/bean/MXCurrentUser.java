/*
 * Serializable holder of the logged-in user's fields, with a getter and setter for each that store
 * and return values as given. The current network appears twice: as networkID and networkName, and
 * again in the networks list. Nothing here checks that the two agree or that networkID is in the
 * list.
 */
package com.welbefen.kit.api.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The logged-in user as the host sees it: the user of the current network, its account and the
 * account's networks.
 */
public class MXCurrentUser implements Serializable {
    /**
     * Changing this value makes serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 8745233981076930557L;
    private int id;
    private int accountId;
    private String name;
    private String avatarUrl;
    private String loginName;
    private int networkID;
    private String networkName;
    private String email;
    private String mobile;
    private int dept_id;
    private String dept_code;
    private String dept_name;
    /**
     * The field is declared as ArrayList, a Serializable type, and its items are Serializable
     * MXNetwork objects, so the whole user serializes together with its networks. It is null until
     * setNetworks is called.
     */
    private ArrayList<MXNetwork> networks;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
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

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public int getNetworkID() {
        return networkID;
    }

    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public String getDept_code() {
        return dept_code;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * user.
     */
    public ArrayList<MXNetwork> getNetworks() {
        return networks;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here too.
     */
    public void setNetworks(ArrayList<MXNetwork> networks) {
        this.networks = networks;
    }
}
