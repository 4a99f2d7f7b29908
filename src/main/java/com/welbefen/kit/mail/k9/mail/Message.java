/*
 * Holds one stored message's headers, bodies, preview, attachment count and read, flagged and
 * answered flags as plain mutable fields that the local store fills from a row and writes back.
 * Identity for equals and hashing comes from the uid and the owning folder's name, not from the
 * database id.
 */
package com.welbefen.kit.mail.k9.mail;

/**
 * One message of a folder, with the fields the local store keeps for it.
 */
public class Message {

    /**
     * Database row id; stays 0 until the store sets it after a query or an insert.
     */
    private long id;
    private String uid;
    private Folder folder;
    private String subject;
    private String senderList;
    private String toList;
    private String ccList;
    private String bccList;
    /**
     * Stored as the row's date column; the store also copies it into internal_date when saving.
     */
    private long date;
    private String preview;
    private String textContent;
    private String htmlContent;
    /**
     * The store overwrites this with the number of attachment names when the message is saved.
     */
    private int attachmentCount;
    private boolean read;
    private boolean flagged;
    private boolean answered;

    /**
     * Only folder and uid are fixed at construction; every other field starts at its default
     * (null, 0 or false) until a setter runs.
     */
    public Message(Folder folder, String uid) {
        this.folder = folder;
        this.uid = uid;
    }

    public Folder getFolder() {
        return folder;
    }

    public String getUid() {
        return uid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSenderList() {
        return senderList;
    }

    public void setSenderList(String senderList) {
        this.senderList = senderList;
    }

    public String getToList() {
        return toList;
    }

    public void setToList(String toList) {
        this.toList = toList;
    }

    public String getCcList() {
        return ccList;
    }

    public void setCcList(String ccList) {
        this.ccList = ccList;
    }

    public String getBccList() {
        return bccList;
    }

    public void setBccList(String bccList) {
        this.bccList = bccList;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /**
     * Two messages are the same when they have the same uid in folders of the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        // Folders are compared by name, so two Folder objects read separately for the same stored
        // folder still match; a null folder equals only another null folder.
        String folderName = folder == null ? null : folder.getName();
        String otherFolderName = other.folder == null ? null : other.folder.getName();
        return (uid == null ? other.uid == null : uid.equals(other.uid))
                && (folderName == null ? otherFolderName == null : folderName.equals(otherFolderName));
    }

    @Override
    public int hashCode() {
        // Hashes only the uid, which equal messages always share; messages with one uid in
        // different folders collide but stay unequal.
        return uid == null ? 0 : uid.hashCode();
    }
}
