package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * A new mail handed to the host's MXKit.MXMailNotificationListener by the background mail check:
 * the address of the account it arrived in (what AppLoadingActivity.loadAppForAccount takes), its
 * sender and subject.
 */
public class MailMessage implements Serializable {
    private static final long serialVersionUID = 4399728101524407733L;
    private String email;
    private String sender;
    private String subject;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
