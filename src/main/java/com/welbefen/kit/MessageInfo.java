/*
 * Carries one message's list-row data: flags, dates, addresses, snippet, attachment names, its
 * MailFolder and the underlying Message.
 */
package com.welbefen.kit;

import com.welbefen.kit.mail.k9.mail.Message;

import java.util.Date;

public class MessageInfo {

    public String subject;

    public String snippet;

    public boolean selected;

    public String accountUuid;

    public String uid;

    public String threadId;

    public boolean read;

    public boolean answered;

    public boolean flagged;

    public boolean deleted;

    public boolean hidden = false;

    public MailFolder folder;

    public String[] attachmentNames;

    public Date internalDate;

    public Date sentDate;

    public String replyTo;

    public String recipients;

    public CharSequence sender;

    public Message message;

    @Override
    public boolean equals(Object o) {
        // Equality delegates to the wrapped Message objects, while hashCode uses uid, so both
        // fields need to be set before instances go into hash-based collections.
        if (!(o instanceof MessageInfo)) {
            return false;
        }
        MessageInfo other = (MessageInfo) o;
        return this.message.equals(other.message);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
