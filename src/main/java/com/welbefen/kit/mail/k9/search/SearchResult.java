/*
 * Holds one row of the local search, with a getter and setter for each field. Nothing checks,
 * converts or copies values: a field keeps Java's default (0 or null) until it is set. The
 * underscore names are used as they stand, and the accessors follow them. The list fields are
 * single strings that nothing here splits or parses. The attachment_name field is what tells the
 * two kinds of row apart: it stays null for a match in the message itself.
 */
package com.welbefen.kit.mail.k9.search;

/**
 * One row of the local mail search: a message, or an attachment whose name matched.
 */
public class SearchResult {

    private String account_uuid;
    private int thread_count;
    private String preview;
    private long folder_id;
    private int attachment_count;
    /**
     * answer and read are ints rather than booleans, so whatever number the search stores comes
     * back unchanged.
     */
    private int answer;
    private int read;
    /**
     * Kept as one string; the class does not split the recipients into addresses.
     */
    private String cc_list;
    private String to_list;
    private String sender_list;
    /**
     * The message date in milliseconds.
     */
    private long data;
    private String subject;
    /**
     * A String, so both numeric and textual uids fit unchanged.
     */
    private String uid;
    /**
     * The decoded name of the matching attachment; null for a match in the message itself.
     */
    private String attachment_name;

    public String getAccount_uuid() {
        return account_uuid;
    }

    public void setAccount_uuid(String account_uuid) {
        this.account_uuid = account_uuid;
    }

    public int getThread_count() {
        return thread_count;
    }

    public void setThread_count(int thread_count) {
        this.thread_count = thread_count;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public long getFolder_id() {
        return folder_id;
    }

    public void setFolder_id(long folder_id) {
        this.folder_id = folder_id;
    }

    public int getAttachment_count() {
        return attachment_count;
    }

    public void setAttachment_count(int attachment_count) {
        this.attachment_count = attachment_count;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getCc_list() {
        return cc_list;
    }

    public void setCc_list(String cc_list) {
        this.cc_list = cc_list;
    }

    public String getTo_list() {
        return to_list;
    }

    public void setTo_list(String to_list) {
        this.to_list = to_list;
    }

    public String getSender_list() {
        return sender_list;
    }

    public void setSender_list(String sender_list) {
        this.sender_list = sender_list;
    }

    public long getData() {
        return data;
    }

    /**
     * Takes the raw millisecond value; no time zone or format is applied here.
     */
    public void setData(long data) {
        this.data = data;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAttachment_name() {
        return attachment_name;
    }

    /**
     * A null value is accepted, and it is what marks a match in the message itself.
     */
    public void setAttachment_name(String attachment_name) {
        this.attachment_name = attachment_name;
    }
}
