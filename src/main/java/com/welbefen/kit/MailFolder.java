/*
 * Holds one mail folder's display state, filled from an underlying Folder and its Account.
 * bindFolder copies the name, last-update time, a truncated status, a display name and an icon;
 * bindWithUnreadCount does the same, stores a count and then closes the Folder.
 * applySpecialFolderSettings must run after binding because it reads the stored Folder. The sort
 * priorities it sets drive compareFolders, which compareTo uses for list ordering. Equality and
 * hashing use only the raw name.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Folder;

public class MailFolder implements Comparable {

    public String name;

    public String displayName;

    public long lastChecked;

    public Folder folder;

    public boolean subscribed;

    public boolean visible;

    public int iconResId = R.drawable.mx_mail_ic_folder_default;

    public boolean notifyEnabled;

    /**
     * -1 marks a count that has not been bound; bindWithUnreadCount overwrites it.
     */
    public int unreadMessageCount = -1;

    public int flaggedMessageCount = -1;

    public String status;

    /**
     * 10000 is the priority of any folder never given a special one, and compareFolders treats it
     * as the signal to sort by name.
     */
    private int sortPriority = 10000;

    private boolean outgoing = false;

    public void setSortPriority(int sortprio) {
        sortPriority = sortprio;
    }

    public boolean getOutgoing() {
        return outgoing;
    }

    @Override
    public boolean equals(Object o) {
        // Two folders with the same raw name are equal whatever their other fields, which keeps
        // this consistent with hashCode.
        return name.equals(((MailFolder) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Compare folders for visible listing sort order.
     *
     * @param other
     *            Other folder to compare this folder to.
     * @return Return &lt;0 if this folder should appear first; return >0 if
     *         other folder appears first.
     */
    public int compareFolders(MailFolder other) {
        // Two unprioritised folders sort by name ignoring case, with a case-sensitive tiebreak:
        // 'ABC' and 'abc' compare equal ignoring case, then 'A' (65) before 'a' (97) puts 'ABC'
        // first.
        if (other.sortPriority == 10000 && this.sortPriority == 10000) {
            int compareIgnoreCase = name.compareToIgnoreCase(other.name);
            if (compareIgnoreCase != 0)
                return compareIgnoreCase;
            return this.name.compareTo(other.name);
        }
        // Otherwise the lower priority comes first: this sent (10) against other inbox (0) returns
        // 1, so inbox leads, and any special folder leads an ordinary one at 10000. Equal
        // priorities below 10000 return -1.
        return other.sortPriority < this.sortPriority ? 1 : -1;
    }

    private String truncateStatus(String mess) {
        // Keeps at most the first 27 characters of the status; null passes through unchanged.
        if (mess != null && mess.length() > 27) {
            mess = mess.substring(0, 27);
        }
        return mess;
    }

    public MailFolder() {
    }

    /**
     * Prepares a {@link MailFolder} for presentation in the UI.
     *
     * @param context
     *            Used to get strings resources.
     * @param folder
     *            The underlying {@link Folder} this instance represents.
     * @param account
     *            The account the folder belongs to.
     * @throws IllegalArgumentException
     *             if <code>context</code> is <code>null</code>.
     */
    public MailFolder(Context context, Folder folder, Account account) {

        if (context == null) {
            throw new IllegalArgumentException("null context given");
        }
        bindFolder(context, folder, account);
    }

    public MailFolder(Context context, Folder folder, Account account, int
            unreadMessageCount) {
        bindWithUnreadCount(context, folder, account, unreadMessageCount);
    }

    public void bindWithUnreadCount(Context context, Folder folder, Account
            account, int unreadMessageCount) {
        bindFolder(context, folder, account);
        this.unreadMessageCount = unreadMessageCount;
        // The Folder is closed right after its fields are copied; the folder field still refers to
        // it.
        folder.close();
    }

    public void bindFolder(Context context, Folder folder, Account account) {
        this.folder = folder;
        name = folder.getName();
        lastChecked = folder.getLastUpdate();
        status = truncateStatus(folder.getStatus());
        displayName = getDisplayName(context, account, name);
        // The raw name, not the display name, selects the icon.
        iconResId = getFolderIcon(context, account, name);
    }

    public static String getDisplayName(Context context, Account account,
                                        String raw) {
        // Account-configured special folders map to localised string resources, compared exactly
        // except for the inbox, which ignores case.
        if (raw.equals(account.getSpamFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_spam_fmt);
        } else if (raw.equals(account.getArchiveFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_archive_fmt);
        } else if (raw.equals(account.getSentFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_sent_fmt);
        } else if (raw.equals(account.getTrashFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_trash);
        } else if (raw.equals(account.getDraftsFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_drafts_fmt);
        } else if (raw.equals(account.getOutboxFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_outbox);
        } else if (raw.equalsIgnoreCase(account.getInboxFolderName())) {
            return context
                    .getString(R.string.mx_mail_special_mailbox_name_inbox);
        } else if (raw.indexOf("/") != -1) {
            return raw.substring(raw.lastIndexOf("/") + 1);
        } else {
            return raw;
        }
    }

    /**
     * folderName is the raw name. Priorities are inbox 0, sent 10, drafts 20, outbox 30,
     * trash 40, spam 50 and archive 70. The else branch reads this.folder, so bindFolder must have
     * run first.
     */
    public void applySpecialFolderSettings(Context mContext, Account account,
                                           String folderName) {
        // Mark special folders as such with their sort priority
        if (folderName.equals(account.getSpamFolderName())) {
            this.setSortPriority(50);
        } else if (folderName.equals(account.getArchiveFolderName())) {
            this.setSortPriority(70);
        } else if (folderName.equals(account.getSentFolderName())) {
            this.setSortPriority(10);
        } else if (folderName.equals(account.getTrashFolderName())) {
            this.setSortPriority(40);
        } else if (folderName.equals(account.getDraftsFolderName())) {
            this.setSortPriority(20);
        } else if (folderName.equals(account.getOutboxFolderName())) {
            this.setSortPriority(30);
            // Resets the flag, so a folder matched as the outbox is not reported outgoing by
            // getOutgoing after this call.
            outgoing = false;
        } else if (folderName.equalsIgnoreCase(account.getInboxFolderName())) {
            this.setSortPriority(0);
        } else {
            // Only ordinary folders can be marked outgoing, and this checks folder.getName()
            // rather than the folderName argument.
            if (account.getOutgoingFolderName().equals(folder.getName()))
                outgoing = true;
        }
    }

    /**
     * @param mContext
     *            Context
     * @param account
     *            Account
     * @param folderName
     *            The raw folder name.
     * @return An icon resource ID.
     */
    public static int getFolderIcon(Context mContext, Account account,
                                    String folderName) {
        int folderIconId;
        // Checks run in the same order as getDisplayName, so a name that matches two account roles
        // gets the icon of the first match.
        if (folderName.equals(account.getSpamFolderName())) {
            folderIconId = R.drawable.mx_mail_ic_folder_spam;
        } else if (folderName.equals(account.getArchiveFolderName())) {
            // Archive has no icon of its own and shares the default one.
            folderIconId = R.drawable.mx_mail_ic_folder_default;
        } else if (folderName.equals(account.getSentFolderName())) {
            folderIconId = R.drawable.mx_mail_ic_folder_sent;
        } else if (folderName.equals(account.getTrashFolderName())) {
            folderIconId = R.drawable.mx_mail_ic_folder_deleted;
        } else if (folderName.equals(account.getDraftsFolderName())) {
            folderIconId = R.drawable.mx_mail_ic_folder_drafts;
        } else if (folderName.equals(account.getOutboxFolderName())) {
            folderIconId = R.drawable.mx_mail_ic_folder_sending;
        } else if (folderName.equalsIgnoreCase(account.getInboxFolderName())) {
            folderIconId = R.drawable.mx_mail_ic_folder_inbox;
        } else if (folderName.equals("Deleted Messages")
                || folderName.equalsIgnoreCase(mContext.getString(R.string
                .mx_mail_special_mailbox_name_trash))
                || folderName.equals("Deleted Items")) {
            // Names matching common trash names, or the localised trash string ignoring case, get
            // the deleted icon even when they are not the account's configured trash folder.
            folderIconId = R.drawable.mx_mail_ic_folder_deleted;
        } else {
            folderIconId = R.drawable.mx_mail_ic_folder_default;
        }
        return folderIconId;
    }

    public boolean isDrafts(Account account) {
        // Exact, case-sensitive match against the account's configured name; isSent follows the
        // same rule.
        if (name.equals(account.getDraftsFolderName()))
            return true;
        else
            return false;

    }

    public boolean isSent(Account account) {
        if (name.equals(account.getSentFolderName()))
            return true;
        else
            return false;

    }

    public boolean isLocalOnly() {
        return false;
    }

    /**
     * Delegates to compareFolders, so sorting a list of MailFolder objects follows the
     * priority-then-name order.
     */
    public int compareTo(Object another) {
        return this.compareFolders((MailFolder) another);
    }

}
