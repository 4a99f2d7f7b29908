package com.welbefen.kit.internal.core.downloader;

/**
 * A download that could not be done; the message says why and may be shown to the user.
 */
public class DownloadException extends Exception {

    private static final long serialVersionUID = -2671356092873219617L;

    public DownloadException(String message) {
        super(message);
    }
}
