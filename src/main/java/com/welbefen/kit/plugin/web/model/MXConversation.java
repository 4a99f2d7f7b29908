/*
 * A plain data holder for one chat conversation, mapped to JSON with Gson. Only chatID (under the
 * key "id"), avatar_url, name, persons and type carry @Expose. When Gson is built to honor
 * @Expose, only those five are read from or written to JSON, and the remaining fields are filled
 * only through their setters. Every other member is a getter or setter that reads or stores one
 * field as is, with no checks or conversion.
 */
package com.welbefen.kit.plugin.web.model;

import com.mx.google.gson.annotations.Expose;
import com.mx.google.gson.annotations.SerializedName;

import java.util.List;

public class MXConversation {
    /**
     * The JSON key "id" maps onto chatID. If the JSON has no "id", the initializer value -999
     * remains, because Gson can use the class's implicit no-argument constructor, which runs field
     * initializers.
     */
    @SerializedName("id")
    @Expose(deserialize = true, serialize = true)
    private int chatID = -999;
    @Expose(deserialize = true, serialize = true)
    private String avatar_url;

    @Expose(deserialize = true, serialize = true)
    private String name;

    /**
     * Gson fills this from a JSON array of person objects. The getter and setter hand over the
     * same List reference, so a caller's edits to the returned list change this object.
     */
    @Expose(deserialize = true, serialize = true)
    private List<MXPerson> persons;

    @Expose(deserialize = true, serialize = true)
    private String type;

    private String ocuID;
    private boolean multiUser;
    private boolean isDraft;
    private int display_order;
    private boolean top;
    private String draftText;
    private String last_msg_text;
    private String last_msg_att_catalog;
    private String last_msg_article_title;

    private int unread_messages_count;
    private boolean notify;
    /**
     * The update time is kept as raw text; nothing in this class parses it.
     */
    private String update_at;
    /**
     * This holds the ids as one string, while user_ids below holds an array. No code here converts
     * between the two.
     */
    private String interlocutor_user_ids;

    /**
     * The array is stored and returned by reference, not copied.
     */
    private String[] user_ids;

    public int getChatID() {
        return chatID;
    }

    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MXPerson> getPersons() {
        return persons;
    }

    public void setPersons(List<MXPerson> persons) {
        this.persons = persons;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOcuID() {
        return ocuID;
    }

    public void setOcuID(String ocuID) {
        this.ocuID = ocuID;
    }

    public boolean isMultiUser() {
        return multiUser;
    }

    public void setMultiUser(boolean multiUser) {
        this.multiUser = multiUser;
    }

    public boolean isDraft() {
        return isDraft;
    }

    /**
     * The parameter is named draft rather than isDraft, so the field can be assigned without
     * "this.".
     */
    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public String getDraftText() {
        return draftText;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    public String getLast_msg_text() {
        return last_msg_text;
    }

    public void setLast_msg_text(String last_msg_text) {
        this.last_msg_text = last_msg_text;
    }

    public String getLast_msg_att_catalog() {
        return last_msg_att_catalog;
    }

    public void setLast_msg_att_catalog(String last_msg_att_catalog) {
        this.last_msg_att_catalog = last_msg_att_catalog;
    }

    public String getLast_msg_article_title() {
        return last_msg_article_title;
    }

    public void setLast_msg_article_title(String last_msg_article_title) {
        this.last_msg_article_title = last_msg_article_title;
    }

    public int getUnread_messages_count() {
        return unread_messages_count;
    }

    public void setUnread_messages_count(int unread_messages_count) {
        this.unread_messages_count = unread_messages_count;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public String getInterlocutor_user_ids() {
        return interlocutor_user_ids;
    }

    public void setInterlocutor_user_ids(String interlocutor_user_ids) {
        this.interlocutor_user_ids = interlocutor_user_ids;
    }

    public String[] getUser_ids() {
        return user_ids;
    }

    public void setUser_ids(String[] user_ids) {
        this.user_ids = user_ids;
    }
}
