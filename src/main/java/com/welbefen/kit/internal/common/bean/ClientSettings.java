/*
 * Holds twelve boolean client switches as plain bean properties, each with an is-getter and a
 * setter named after the field with its underscores kept, such as isAllow_create_topic and
 * setAllow_create_topic. No method derives, checks or combines values; each field starts false,
 * whether it is set explicitly or left to the Java default. Some accessors appear before the
 * fields they read, which Java allows because member order does not affect method bodies.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class ClientSettings implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances be read back while the class stays
     * compatible; changing it makes previously stored forms fail to deserialize.
     */
    private static final long serialVersionUID = -2268431324387552363L;

    private boolean allow_create_topic;
    private boolean allow_others_add_topic;
    private boolean allow_copy_message;
    private boolean create_group_action;
    private boolean disable_user_contact_add_action;
    private boolean disable_user_contact_delete_action;
    private boolean show_contacts;
    /**
     * The explicit false matches the Java default, so these fields start the same way as the ones
     * declared above them.
     */
    private boolean show_button_share = false;
    private boolean show_button_topic = false;

    public boolean isShow_button_report() {
        return show_button_report;
    }

    private boolean show_button_report = false;

    public boolean isDisplay_after_reported() {
        return display_after_reported;
    }

    public void setDisplay_after_reported(boolean display_after_reported) {
        this.display_after_reported = display_after_reported;
    }

    /**
     * Declared after its getter and setter; the placement has no effect on how the field is
     * initialised.
     */
    private boolean display_after_reported = false;
    private boolean private_group_allow_at_all = false;

    public boolean isAllow_create_topic() {
        return allow_create_topic;
    }

    public void setAllow_create_topic(boolean allow_create_topic) {
        this.allow_create_topic = allow_create_topic;
    }

    public boolean isAllow_others_add_topic() {
        return allow_others_add_topic;
    }

    public void setAllow_others_add_topic(boolean allow_others_add_topic) {
        this.allow_others_add_topic = allow_others_add_topic;
    }

    public boolean isAllow_copy_message() {
        return allow_copy_message;
    }

    public void setAllow_copy_message(boolean allow_copy_message) {
        this.allow_copy_message = allow_copy_message;
    }

    public boolean isCreate_group_action() {
        return create_group_action;
    }

    public void setCreate_group_action(boolean create_group_action) {
        this.create_group_action = create_group_action;
    }

    public boolean isDisable_user_contact_add_action() {
        return disable_user_contact_add_action;
    }

    public void setDisable_user_contact_add_action(boolean disable_user_contact_add_action) {
        this.disable_user_contact_add_action = disable_user_contact_add_action;
    }

    public boolean isDisable_user_contact_delete_action() {
        return disable_user_contact_delete_action;
    }

    public void setDisable_user_contact_delete_action(boolean disable_user_contact_delete_action) {
        this.disable_user_contact_delete_action = disable_user_contact_delete_action;
    }

    public boolean isShow_contacts() {
        return show_contacts;
    }

    public void setShow_contacts(boolean show_contacts) {
        this.show_contacts = show_contacts;
    }

    public boolean isShow_button_share() {
        return show_button_share;
    }

    public boolean isShow_button_topic() {
        return show_button_topic;
    }

    public void setShow_button_share(boolean show_button_share) {
        this.show_button_share = show_button_share;
    }

    public void setShow_button_topic(boolean show_button_topic) {
        this.show_button_topic = show_button_topic;
    }

    public void setShow_button_report(boolean show_button_report) {
        this.show_button_report = show_button_report;
    }

    public boolean isPrivate_group_allow_at_all() {
        return private_group_allow_at_all;
    }

    public void setPrivate_group_allow_at_all(boolean private_group_allow_at_all) {
        this.private_group_allow_at_all = private_group_allow_at_all;
    }
}
