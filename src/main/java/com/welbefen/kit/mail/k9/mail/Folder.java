package com.welbefen.kit.mail.k9.mail;

/**
 * A mail folder as the mail screens see it.
 */
public abstract class Folder {

    public static final int OPEN_MODE_RW = 0;

    public static final int OPEN_MODE_RO = 1;

    public abstract String getName();

    /**
     * Time of the last successful sync, in milliseconds; 0 if never synced.
     */
    public abstract long getLastUpdate();

    /**
     * A short status text (for example the last sync error), or null.
     */
    public abstract String getStatus();

    public abstract void close();
}
