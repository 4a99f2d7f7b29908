/*
 * Mutable holder for one user's profile data: an enabled flag, display text, two image URLs and
 * several integer fields. It has one plain getter and setter per field, with no validation and no
 * derived values.
 */
package com.welbefen.kit;

public class UserProfile {

    /**
     * False until setEnabled is called.
     */
    private boolean enabled;

    /**
     * The String fields stay null until their setters run.
     */
    private String  name;

    private String  description;

    private String  avatar_url;

    private String  image_url;

    /**
     * The int fields default to 0 until set, so an unset field cannot be told apart from a stored
     * 0.
     */
    private int     account_id;

    private int     user_id;

    private int     role;

    private int     level;

    private int     type;

    public void setAccount_id(int account_id1) {

        account_id = account_id1;
    }

    public void setAvatar_url(String avatar_url1) {

        avatar_url = avatar_url1;
    }

    public void setLevel(int level1) {

        level = level1;
    }

    public void setType(int type1) {

        type = type1;
    }

    public void setDescription(String description1) {

        description = description1;
    }

    public void setRole(int role1) {

        role = role1;
    }

    public void setUser_id(int user_id1) {

        user_id = user_id1;
    }

    public void setName(String name1) {

        name = name1;
    }

    public int getAccount_id() {

        return this.account_id;
    }

    public String getAvatar_url() {

        return this.avatar_url;
    }

    public int getLevel() {

        return this.level;
    }

    public int getType() {

        return this.type;
    }

    public String getDescription() {

        return this.description;
    }

    public int getRole() {

        return role;
    }

    public int getUser_id() {

        return this.user_id;
    }

    public String getName() {

        return this.name;
    }

    public void setEnabled(boolean enabled1) {

        this.enabled = enabled1;
    }

    public boolean isEnabled() {

        return this.enabled;
    }

    public String getImage_url() {

        return this.image_url;
    }

    public void setImage_url(String image_url1) {

        this.image_url = image_url1;
    }
}
