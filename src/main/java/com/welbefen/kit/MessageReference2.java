package com.welbefen.kit;

import com.welbefen.kit.mail.k9.search.SearchSpecification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a message list shows: one folder of one account, or a search (conditions that are ORed)
 * over some accounts.
 */
public class MessageReference2 implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ALL_ACCOUNTS = "allAccounts";

    private String name;

    private String folderName;

    private String accountUuid;

    private boolean manualSearch = false;

    private final List<String> accountUuids = new ArrayList<String>();

    private final List<SearchSpecification.SearchCondition> conditions = new ArrayList<SearchSpecification.SearchCondition>();

    public MessageReference2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public void setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public boolean isManualSearch() {
        return manualSearch;
    }

    public void setManualSearch(boolean manualSearch) {
        this.manualSearch = manualSearch;
    }

    /**
     * Adds a condition; a message matches when any condition matches.
     */
    public void or(SearchSpecification.SearchCondition condition) {
        conditions.add(condition);
    }

    /**
     * Adds an account to search; {@link #ALL_ACCOUNTS} stands for every account.
     */
    public void addAccountUuid(String uuid) {
        if (!accountUuids.contains(uuid)) {
            accountUuids.add(uuid);
        }
    }

    public List<String> getAccountUuids() {
        return accountUuids;
    }

    public boolean searchAllAccounts() {
        return accountUuids.contains(ALL_ACCOUNTS);
    }

    public List<SearchSpecification.SearchCondition> getConditions() {
        return conditions;
    }
}
