/*
 * Plain data holder for an account: a name, an integer id, an image URL, a numeric time value and
 * a description. Each field is read and written through its own getter and setter, with no checks
 * or conversions.
 */
package com.welbefen.kit;

public class AccountInfo {
    /**
     * 账号的名字
     */
    private String name;
    private int account_id;
    private String image_url;
    /**
     * Stored exactly as given; no unit or conversion is applied here.
     */
    private long time;


    /**
     * 账号的描述
     */
    private String description;

    public String getName() {
        return this.name;
    }

    public int getAccount_id() {
        return this.account_id;
    }

    public String getImage_url() {
        return this.image_url;
    }

    public long getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
