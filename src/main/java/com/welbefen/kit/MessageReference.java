package com.welbefen.kit;

import java.io.Serializable;

/**
 * Points at one message: account, folder and uid. Passed to the message list in an Intent.
 */
public class MessageReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public String accountUuid;

    public String folderName;

    public String uid;

    public MessageReference() {
    }
}
