/*
 * Holds one mail account's settings in memory and stores them as flat preference keys made of the
 * UUID, a dot and a field name. The reading constructor and save use the same key names and
 * defaults, so a field added to one needs adding to the other. remove deletes every key under the
 * account's prefix. The local store is created lazily from the application held in MXMail.app,
 * which initialize and update set through MXMail.setApp before they use the store. The remote
 * store is built anew from the store URI on each call.
 */
package com.welbefen.kit.mail.k9;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbefen.kit.MailAccountInterface;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.RemoteStore;
import com.welbefen.kit.mail.k9.service.MailService;

import java.util.UUID;

/**
 * One mail account: its servers (as store and transport URIs), special folders and settings.
 * It is kept in the account manager's preferences under keys "&lt;uuid&gt;.&lt;name&gt;".
 */
public class Account implements MailAccountInterface {

    /**
     * Which folders are pushed (IMAP IDLE).
     */
    public enum FolderMode {
        NONE, ALL
    }

    /**
     * Name of the inbox folder and the default for the folder opened first.
     */
    public static final String INBOX = "INBOX";

    /**
     * Name of the local folder that holds messages waiting to be sent; also the default outgoing
     * folder.
     */
    public static final String OUTBOX = "K9MAIL_INTERNAL_OUTBOX";

    /**
     * The only storage provider id; getLocalStorageProviderId always returns it, so isAvailable is
     * always true.
     */
    public static final String LOCAL_STORAGE_PROVIDER_ID = "InternalStorage";

    /**
     * Fixed at construction because it prefixes every stored key; a different UUID would no longer
     * find this account's settings.
     */
    private final String mUuid;
    private String mStoreUri;
    private String mTransportUri;
    private String mDescription;
    private String mName;
    private String mEmail;
    private String mAutoExpandFolderName = INBOX;
    private String mDraftsFolderName;
    private String mTrashFolderName;
    private String mDeletedFolderName;
    private String mSentFolderName;
    private String mArchiveFolderName;
    private String mSpamFolderName;
    private String mOutgoingFolderName = OUTBOX;
    private int mDeletePolicy = 0;
    /**
     * These initial values match the defaults in the reading constructor, so a new account and one
     * read with missing keys agree.
     */
    private int mAutomaticCheckIntervalMinutes = 15;
    private boolean mNotifyNewMail = true;
    private FolderMode mFolderPushMode = FolderMode.NONE;
    private boolean mEnabled = true;
    private boolean mSetupChecked = false;
    /**
     * Host and port as entered during setup; the port stays -1 until setServer records one.
     */
    private String mIncomingHost;
    private int mIncomingPort = -1;
    private String mOutgoingHost;
    private int mOutgoingPort = -1;
    /**
     * Compression switches per network type, set through setCompression.
     */
    private boolean mCompressionMobile = true;
    private boolean mCompressionWifi = true;
    private boolean mCompressionOther = true;

    /**
     * Created on the first getLocalStore call and reused after that, under that method's lock.
     */
    private LocalStore mLocalStore;

    /**
     * A new account with a fresh UUID.
     */
    public Account() {
        // A random UUID gives each new account its own key prefix.
        mUuid = UUID.randomUUID().toString();
    }

    /**
     * The account stored under the UUID.
     */
    public Account(SharedPreferences prefs, String uuid) {
        mUuid = uuid;
        // Each key is the prefix plus a field name, e.g. "<uuid>.storeUri"; a missing key yields
        // the same default that the field initializers use.
        String p = uuid + ".";
        mStoreUri = prefs.getString(p + "storeUri", null);
        mTransportUri = prefs.getString(p + "transportUri", null);
        mDescription = prefs.getString(p + "description", null);
        mName = prefs.getString(p + "name", null);
        mEmail = prefs.getString(p + "email", null);
        mAutoExpandFolderName = prefs.getString(p + "autoExpandFolderName", INBOX);
        mDraftsFolderName = prefs.getString(p + "draftsFolderName", null);
        mTrashFolderName = prefs.getString(p + "trashFolderName", null);
        mDeletedFolderName = prefs.getString(p + "deletedFolderName", null);
        mSentFolderName = prefs.getString(p + "sentFolderName", null);
        mArchiveFolderName = prefs.getString(p + "archiveFolderName", null);
        mSpamFolderName = prefs.getString(p + "spamFolderName", null);
        mOutgoingFolderName = prefs.getString(p + "outgoingFolderName", OUTBOX);
        mDeletePolicy = prefs.getInt(p + "deletePolicy", 0);
        mAutomaticCheckIntervalMinutes = prefs.getInt(p + "automaticCheckIntervalMinutes", 15);
        mNotifyNewMail = prefs.getBoolean(p + "notifyNewMail", true);
        // The stored enum name is turned back into a constant with valueOf, which throws
        // IllegalArgumentException for a name that matches no constant.
        mFolderPushMode = FolderMode.valueOf(prefs.getString(p + "folderPushMode", FolderMode.NONE.name()));
        mEnabled = prefs.getBoolean(p + "enabled", true);
        mSetupChecked = prefs.getBoolean(p + "setupChecked", false);
        mIncomingHost = prefs.getString(p + "incomingHost", null);
        mIncomingPort = prefs.getInt(p + "incomingPort", -1);
        mOutgoingHost = prefs.getString(p + "outgoingHost", null);
        mOutgoingPort = prefs.getInt(p + "outgoingPort", -1);
        mCompressionMobile = prefs.getBoolean(p + "useCompression.MOBILE", true);
        mCompressionWifi = prefs.getBoolean(p + "useCompression.WIFI", true);
        mCompressionOther = prefs.getBoolean(p + "useCompression.OTHER", true);
    }

    /**
     * Writes the account and registers it with the manager.
     */
    public synchronized void save(MailAccountManager manager) {
        String p = mUuid + ".";
        // All fields go into one editor and one commit. A null string removes its key, so reading
        // it back gives the default; e.g. a null autoExpandFolderName comes back as INBOX.
        SharedPreferences.Editor editor = manager.getPreferences().edit();
        editor.putString(p + "storeUri", mStoreUri);
        editor.putString(p + "transportUri", mTransportUri);
        editor.putString(p + "description", mDescription);
        editor.putString(p + "name", mName);
        editor.putString(p + "email", mEmail);
        editor.putString(p + "autoExpandFolderName", mAutoExpandFolderName);
        editor.putString(p + "draftsFolderName", mDraftsFolderName);
        editor.putString(p + "trashFolderName", mTrashFolderName);
        editor.putString(p + "deletedFolderName", mDeletedFolderName);
        editor.putString(p + "sentFolderName", mSentFolderName);
        editor.putString(p + "archiveFolderName", mArchiveFolderName);
        editor.putString(p + "spamFolderName", mSpamFolderName);
        editor.putString(p + "outgoingFolderName", mOutgoingFolderName);
        editor.putInt(p + "deletePolicy", mDeletePolicy);
        editor.putInt(p + "automaticCheckIntervalMinutes", mAutomaticCheckIntervalMinutes);
        editor.putBoolean(p + "notifyNewMail", mNotifyNewMail);
        editor.putString(p + "folderPushMode", mFolderPushMode.name());
        editor.putBoolean(p + "enabled", mEnabled);
        editor.putBoolean(p + "setupChecked", mSetupChecked);
        editor.putString(p + "incomingHost", mIncomingHost);
        editor.putInt(p + "incomingPort", mIncomingPort);
        editor.putString(p + "outgoingHost", mOutgoingHost);
        editor.putInt(p + "outgoingPort", mOutgoingPort);
        editor.putBoolean(p + "useCompression.MOBILE", mCompressionMobile);
        editor.putBoolean(p + "useCompression.WIFI", mCompressionWifi);
        editor.putBoolean(p + "useCompression.OTHER", mCompressionOther);
        // commit writes synchronously, and the manager is told only after the write. The method
        // shares the account's lock with getLocalStore, so two saves of one account can't
        // interleave.
        editor.commit();
        manager.accountSaved(this);
    }

    /**
     * Removes the account's keys.
     */
    public void remove(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // The trailing dot keeps an account whose UUID merely begins with the same characters from
        // matching. Removals take effect only at commit, after the loop.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(mUuid + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Prepares the local store of a newly set up account, with its inbox and outbox.
     */
    public void initialize(Context context) {
        MXMail.setApp(context);
        try {
            // Both folders are fetched so the local store has an inbox and an outbox; a
            // MessagingException is logged and not thrown, so setup goes on.
            getLocalStore().getFolder(getInboxFolderName());
            getLocalStore().getFolder(getOutboxFolderName());
        } catch (MessagingException e) {
            android.util.Log.e("MXMail", "Could not initialize the local store of " + mUuid, e);
        }
    }

    /**
     * Takes in changed settings: the background checks are scheduled anew; the servers apply from
     * the next connection on.
     */
    public void update(Context context) {
        MXMail.setApp(context);
        // Only the background schedule is redone here; getRemoteStore reads the store URI again on
        // each call.
        MailService.reschedule(context, null);
    }

    public String getUuid() {
        return mUuid;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The local store lives in internal storage, which is always there.
     */
    public boolean isAvailable(Context context) {
        return LOCAL_STORAGE_PROVIDER_ID.equals(getLocalStorageProviderId());
    }

    /**
     * True once both server checks of the setup have passed.
     */
    public boolean isSetupChecked() {
        return mSetupChecked;
    }

    public void setSetupChecked(boolean setupChecked) {
        mSetupChecked = setupChecked;
    }

    public String getStoreUri() {
        return mStoreUri;
    }

    public void setStoreUri(String storeUri) {
        mStoreUri = storeUri;
    }

    public String getTransportUri() {
        return mTransportUri;
    }

    public void setTransportUri(String transportUri) {
        mTransportUri = transportUri;
    }

    /**
     * Records the server of one direction as the user entered it.
     */
    public void setServer(String host, int port, AccountSetupCheckSettings.CheckDirection direction) {
        // Any direction other than INCOMING records the outgoing server.
        if (direction == AccountSetupCheckSettings.CheckDirection.INCOMING) {
            mIncomingHost = host;
            mIncomingPort = port;
        } else {
            mOutgoingHost = host;
            mOutgoingPort = port;
        }
    }

    /**
     * 0: a message deleted here stays on the server (POP3); 2: it is deleted on the server too (IMAP).
     */
    public void setDeletePolicy(int deletePolicy) {
        mDeletePolicy = deletePolicy;
    }

    public int getDeletePolicy() {
        return mDeletePolicy;
    }

    /**
     * Whether to use compression on the network type "MOBILE", "WIFI" or "OTHER".
     */
    public void setCompression(String networkType, boolean useCompression) {
        // Any other type, null included, sets the OTHER switch; the literal-first equals calls do
        // not throw on null.
        if ("MOBILE".equals(networkType)) {
            mCompressionMobile = useCompression;
        } else if ("WIFI".equals(networkType)) {
            mCompressionWifi = useCompression;
        } else {
            mCompressionOther = useCompression;
        }
    }

    /**
     * The folder opened first; "-NONE-" opens the folder list instead.
     */
    public String getAutoExpandFolderName() {
        return mAutoExpandFolderName;
    }

    public String getDraftsFolderName() {
        return mDraftsFolderName;
    }

    public void setDraftsFolderName(String name) {
        mDraftsFolderName = name;
    }

    public String getTrashFolderName() {
        return mTrashFolderName;
    }

    public void setTrashFolderName(String name) {
        mTrashFolderName = name;
    }

    public void setDeletedFolderName(String name) {
        mDeletedFolderName = name;
    }

    public String getSentFolderName() {
        return mSentFolderName;
    }

    public void setSentFolderName(String name) {
        mSentFolderName = name;
    }

    public String getArchiveFolderName() {
        return mArchiveFolderName;
    }

    public void setArchiveFolderName(String name) {
        mArchiveFolderName = name;
    }

    public String getSpamFolderName() {
        return mSpamFolderName;
    }

    public void setSpamFolderName(String name) {
        mSpamFolderName = name;
    }

    public String getOutboxFolderName() {
        // Always the fixed OUTBOX name, the same folder that initialize creates.
        return OUTBOX;
    }

    public String getInboxFolderName() {
        return INBOX;
    }

    public String getOutgoingFolderName() {
        return mOutgoingFolderName;
    }

    public int getAutomaticCheckIntervalMinutes() {
        return mAutomaticCheckIntervalMinutes;
    }

    /**
     * Minutes between background checks; -1 means never.
     */
    public void setAutomaticCheckIntervalMinutes(int minutes) {
        mAutomaticCheckIntervalMinutes = minutes;
    }

    public boolean isNotifyNewMail() {
        return mNotifyNewMail;
    }

    public void setNotifyNewMail(boolean notifyNewMail) {
        mNotifyNewMail = notifyNewMail;
    }

    public FolderMode getFolderPushMode() {
        return mFolderPushMode;
    }

    public String getLocalStorageProviderId() {
        return LOCAL_STORAGE_PROVIDER_ID;
    }

    public synchronized LocalStore getLocalStore() throws MessagingException {
        // Lazy creation under the account's lock means concurrent callers share one LocalStore. It
        // is built with whatever MXMail.app holds at that moment.
        if (mLocalStore == null) {
            mLocalStore = new LocalStore(this, MXMail.app);
        }
        return mLocalStore;
    }

    /**
     * The incoming server, from the current store URI.
     */
    public RemoteStore getRemoteStore() throws MessagingException {
        // A new RemoteStore on each call, so a changed store URI takes effect at the next call
        // with nothing cached to reset.
        return new RemoteStore(mStoreUri);
    }
}
