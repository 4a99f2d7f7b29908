package com.welbefen.kit.mail.k9.mail.store;

import com.welbefen.kit.mail.k9.mail.MessagingException;

/**
 * The local store's database can't be opened or used.
 */
public class UnavailableStorageException extends MessagingException {

    private static final long serialVersionUID = 1L;

    public UnavailableStorageException(String message) {
        super(message);
    }

    public UnavailableStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
