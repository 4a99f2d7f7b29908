/*
 * Describes a combined inbox entry whose search covers every account.
 */
package com.welbefen.kit;

/**
 * The inbox of every account as one entry.
 */
public class UnifiedInboxAccount implements MailAccountInterface {

    private final String description;

    private final String inboxFolderName;

    public UnifiedInboxAccount(String description, String inboxFolderName) {
        this.description = description;
        this.inboxFolderName = inboxFolderName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Builds a new search on every call. It is titled with the description, marked for all
     * accounts and limited to the stored inbox folder name.
     */
    public MessageReference2 getSearch() {
        MessageReference2 search = new MessageReference2(description);
        search.addAccountUuid(MessageReference2.ALL_ACCOUNTS);
        search.setFolderName(inboxFolderName);
        return search;
    }
}
