package com.welbefen.kit;

/**
 * What the mail start screen needs of an account entry: a real account or the unified inbox.
 */
public interface MailAccountInterface {

    String getDescription();
}
