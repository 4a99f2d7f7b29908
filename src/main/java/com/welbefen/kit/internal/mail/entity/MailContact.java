/*
 * Plain serializable bean: private fields with matching getters and setters and no checks, so any
 * field stays null or 0 until it is set.
 */
package com.welbefen.kit.internal.mail.entity;

import java.io.Serializable;

/**
 * A mail address offered by the address pickers; stored by DBStoreHelper in the mail contact
 * table (the email goes in its "address" column).
 */
public class MailContact implements Serializable {

    /**
     * Java serialization reads a stored or passed instance only while this value matches, so keep
     * it when fields change compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * -1001 marks the "add new" placeholder row of the pickers.
     */
    private int id;
    private String name;
    private String email;
    /**
     * The int ids default to 0 when never set.
     */
    private int user_id;
    private String user_avatar;
    private String type;
    /**
     * Kept as text; nothing here parses it.
     */
    private String update_at;
    private int current_user_id;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public int getCurrent_user_id() {
        return current_user_id;
    }

    public void setCurrent_user_id(int current_user_id) {
        this.current_user_id = current_user_id;
    }
}
