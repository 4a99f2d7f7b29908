package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * Serializable bean for one conversation entry. Java serialization matches fields by name, so
 * renaming or retyping a field breaks reading instances written before the change.
 */
public class ChatConversation implements Serializable {

    /**
     * Fixed so serialized instances stay readable across recompiles. Changing it makes older
     * serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = -5123800435432541685L;

    /**
     * Starts at -999 rather than 0, so a value still at -999 shows setId was never called. Id 0
     * remains a usable value.
     */
    private int id = -999;

    /**
     * Uses the same -999 default as id, for the same reason.
     */
    private int chatID = -999;

    private String name;

    private String ocuID;

    private boolean multiUser;

    /**
     * The bean property is "draft" (isDraft/setDraft), but the serialized field name is isDraft.
     */
    private boolean isDraft;

    private int display_order;

    private boolean top;

    private String avatar_url;

    private String draftText;

    private String last_msg_text;

    private String last_msg_att_catalog;

    private String last_msg_article_title;

    private int unread_messages_count;

    private boolean notify;

    private String update_at;

    private String interlocutor_user_ids;

    /**
     * Kept as an array, while interlocutor_user_ids is a single String. The two are set
     * independently and nothing here keeps them in step.
     */
    private String[] user_ids;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the chatID
     */
    public int getChatID() {
        return chatID;
    }

    /**
     * @param chatID
     *            the chatID to set
     */
    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the ocuID
     */
    public String getOcuID() {
        return ocuID;
    }

    /**
     * @param ocuID
     *            the ocuID to set
     */
    public void setOcuID(String ocuID) {
        this.ocuID = ocuID;
    }

    /**
     * @return the multiUser
     */
    public boolean isMultiUser() {
        return multiUser;
    }

    /**
     * @param multiUser
     *            the multiUser to set
     */
    public void setMultiUser(boolean multiUser) {
        this.multiUser = multiUser;
    }

    /**
     * @return the isDraft
     */
    public boolean isDraft() {
        return isDraft;
    }

    /**
     * @param isDraft
     *            the isDraft to set
     */
    public void setDraft(boolean isDraft) {
        this.isDraft = isDraft;
    }

    /**
     * @return the display_order
     */
    public int getDisplay_order() {
        return display_order;
    }

    /**
     * @param display_order
     *            the display_order to set
     */
    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    /**
     * @return the top
     */
    public boolean isTop() {
        return top;
    }

    /**
     * @param top
     *            the top to set
     */
    public void setTop(boolean top) {
        this.top = top;
    }

    /**
     * @return the avatar_url
     */
    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * @param avatar_url
     *            the avatar_url to set
     */
    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    /**
     * @return the draftText
     */
    public String getDraftText() {
        return draftText;
    }

    /**
     * @param draftText
     *            the draftText to set
     */
    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    /**
     * @return the last_msg_text
     */
    public String getLast_msg_text() {
        return last_msg_text;
    }

    /**
     * @param last_msg_text
     *            the last_msg_text to set
     */
    public void setLast_msg_text(String last_msg_text) {
        this.last_msg_text = last_msg_text;
    }

    /**
     * @return the last_msg_att_catalog
     */
    public String getLast_msg_att_catalog() {
        return last_msg_att_catalog;
    }

    /**
     * @param last_msg_att_catalog
     *            the last_msg_att_catalog to set
     */
    public void setLast_msg_att_catalog(String last_msg_att_catalog) {
        this.last_msg_att_catalog = last_msg_att_catalog;
    }

    /**
     * @return the last_msg_article_title
     */
    public String getLast_msg_article_title() {
        return last_msg_article_title;
    }

    /**
     * @param last_msg_article_title
     *            the last_msg_article_title to set
     */
    public void setLast_msg_article_title(String last_msg_article_title) {
        this.last_msg_article_title = last_msg_article_title;
    }

    /**
     * @return the unread_messages_count
     */
    public int getUnread_messages_count() {
        return unread_messages_count;
    }

    /**
     * @param unread_messages_count
     *            the unread_messages_count to set
     */
    public void setUnread_messages_count(int unread_messages_count) {
        this.unread_messages_count = unread_messages_count;
    }

    /**
     * @return the notify
     */
    public boolean isNotify() {
        return notify;
    }

    /**
     * @param notify
     *            the notify to set
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    /**
     * @return the update_at
     */
    public String getUpdate_at() {
        return update_at;
    }

    /**
     * @param update_at
     *            the update_at to set
     */
    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    /**
     * @return the interlocutor_user_ids
     */
    public String getInterlocutor_user_ids() {
        return interlocutor_user_ids;
    }

    /**
     * @param interlocutor_user_ids
     *            the interlocutor_user_ids to set
     */
    public void setInterlocutor_user_ids(String interlocutor_user_ids) {
        this.interlocutor_user_ids = interlocutor_user_ids;
    }

    /**
     * @return the user_ids
     */
    public String[] getUser_ids() {
        // Returns the stored array itself, so changes the caller makes to its elements show up in
        // this object.
        return user_ids;
    }

    /**
     * @param user_ids
     *            the user_ids to set
     */
    public void setUser_ids(String[] user_ids) {
        // Stores the caller's array reference. Later edits to that array by the caller are seen
        // here. Null is accepted.
        this.user_ids = user_ids;
    }

}
