/*
 * Stores an account's folders, messages, one thread row per message and attachment metadata in the
 * account's SQLite database, reached through a LockableDatabase opened in the constructor.
 * LocalFolder objects hold a folder's id and name; open must run before the message methods, since
 * they filter by the folder id it reads or inserts. Each read or write is one callback through the
 * database's execute, and storeMessage is the one that runs as a transaction, replacing any
 * earlier copy of a uid together with its thread and attachment rows.
 */
package com.welbefen.kit.mail.k9.mail.store;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbefen.kit.CursorUtils;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;

/**
 * An account's mail on the device: folders, messages (headers, text, flags), threads and
 * attachments, in the account's SQLite database. The local search queries these tables directly.
 */
public class LocalStore {

    /**
     * Compared with the file's stored version on open; a mismatch makes the schema drop and
     * recreate every table.
     */
    public static final int DB_VERSION = 1;

    /**
     * Column order here fixes the cursor indices read in queryMessages: 0 is id, 1 is uid and so
     * on up to 14 for answered.
     */
    private static final String MESSAGE_COLUMNS = "id, uid, subject, sender_list, to_list, cc_list, bcc_list, date, "
            + "preview, text_content, html_content, attachment_count, read, flagged, answered";

    private final Account mAccount;

    private final LockableDatabase database;

    public LocalStore(Account account, Application application) throws MessagingException {
        mAccount = account;
        // The account's UUID names the database file, so every LocalStore of one account shares a
        // single connection.
        database = new LockableDatabase(application, account.getUuid(), new StoreSchemaDefinition());
        database.setStorageProviderId(account.getLocalStorageProviderId());
        // Opening here means failures to reach storage surface from the constructor rather than
        // from the first query.
        database.open();
    }

    public LockableDatabase getDatabase() {
        return database;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Removes the account's database and attachments.
     */
    public void delete() {
        // Because the connection is shared per file, this also closes it for other LocalStore
        // objects of the account; their next execute reopens a new database with freshly created,
        // empty tables.
        database.delete();
    }

    /**
     * The folder of the given name (created if it is not stored yet).
     */
    public LocalFolder getFolder(String name) throws MessagingException {
        // Each call builds a new LocalFolder object; opening by name looks the row up and inserts
        // it with a visible limit of 25 when absent.
        LocalFolder folder = new LocalFolder(name);
        folder.open(Folder.OPEN_MODE_RW);
        return folder;
    }

    /**
     * Every stored folder, by name.
     */
    public List<LocalFolder> getFolders() throws MessagingException {
        // Ids are collected and the cursor closed before any folder runs its own query in open.
        final List<Long> ids = database.execute(false, new LockableDatabase.DbCallback<List<Long>>() {
            @Override
            public List<Long> doDbWork(SQLiteDatabase db) {
                List<Long> result = new ArrayList<Long>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT id FROM folders ORDER BY name", null);
                    while (cursor.moveToNext()) {
                        result.add(cursor.getLong(0));
                    }
                } finally {
                    CursorUtils.closeQuietly(cursor);
                }
                return result;
            }
        });
        List<LocalFolder> folders = new ArrayList<LocalFolder>();
        for (Long id : ids) {
            LocalFolder folder = new LocalFolder(id);
            // Each folder is opened by id, which fills its name, last update and status; the list
            // keeps the name order of the query.
            folder.open(Folder.OPEN_MODE_RO);
            folders.add(folder);
        }
        return folders;
    }

    /**
     * The tables of the local store.
     */
    public class StoreSchemaDefinition implements LockableDatabase.SchemaDefinition {

        @Override
        public int getVersion() {
            return DB_VERSION;
        }

        @Override
        public void doDbUpgrade(SQLiteDatabase db) {
            // All drops and creates run in one transaction, so the version is set only if every
            // table was built.
            db.beginTransaction();
            try {
                // Each table is dropped before creation, so an upgrade discards every stored
                // folder, message, thread and attachment row.
                db.execSQL("DROP TABLE IF EXISTS folders");
                db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, last_updated INTEGER, "
                        + "unread_count INTEGER, visible_limit INTEGER, status TEXT, flagged_count INTEGER DEFAULT 0)");
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, folder_id INTEGER, "
                        + "uid TEXT, subject TEXT, date INTEGER, flags TEXT, sender_list TEXT, to_list TEXT, cc_list TEXT, "
                        + "bcc_list TEXT, reply_to_list TEXT, html_content TEXT, text_content TEXT, attachment_count INTEGER, "
                        + "internal_date INTEGER, message_id TEXT, preview TEXT, mime_type TEXT, empty INTEGER DEFAULT 0, "
                        + "read INTEGER DEFAULT 0, flagged INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, "
                        + "forwarded INTEGER DEFAULT 0)");
                // Index on uid and folder_id serves the lookups by folder and uid in getMessage,
                // storeMessage and setMessageRead.
                db.execSQL("CREATE INDEX IF NOT EXISTS msg_uid ON messages (uid, folder_id)");
                db.execSQL("DROP TABLE IF EXISTS threads");
                db.execSQL("CREATE TABLE threads (id INTEGER PRIMARY KEY, message_id INTEGER, root INTEGER, parent INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS threads_message_id ON threads (message_id)");
                db.execSQL("DROP TABLE IF EXISTS attachments");
                db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY, message_id INTEGER, store_data TEXT, "
                        + "content_uri TEXT, size INTEGER, name TEXT, mime_type TEXT, content_id TEXT, "
                        + "content_disposition TEXT)");
                // Recording the version stops open from running this upgrade again on the next
                // start.
                db.setVersion(DB_VERSION);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * A stored folder, found by id or by name. {@link #open} reads (or, by name, creates) its row.
     */
    public class LocalFolder extends Folder {

        /**
         * -1 marks a folder built by name whose row has not been read or inserted yet; open uses
         * it to choose the lookup column.
         */
        private long mFolderId = -1;

        private String mName;

        private long mLastUpdate;

        private String mStatus;

        /**
         * A folder built by id gets its name and state only from open; until then getName returns
         * null.
         */
        public LocalFolder(long id) {
            mFolderId = id;
        }

        public LocalFolder(String name) {
            mName = name;
        }

        /**
         * Looks the row up by id when one is set, else by name, and copies id, name, last update
         * and status into the fields. A missing row is inserted when a name is known; a folder
         * built only by id that is not stored fails, for id 7 with the message Folder 7 not found.
         */
        public void open(int mode) throws MessagingException {
            boolean found = database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
                @Override
                public Boolean doDbWork(SQLiteDatabase db) {
                    Cursor cursor = null;
                    try {
                        if (mFolderId != -1) {
                            cursor = db.rawQuery("SELECT id, name, last_updated, status FROM folders WHERE id = ?",
                                    new String[]{Long.toString(mFolderId)});
                        } else {
                            cursor = db.rawQuery("SELECT id, name, last_updated, status FROM folders WHERE name = ?",
                                    new String[]{mName});
                        }
                        // No row means not found; the code after this callback then decides
                        // whether to create it.
                        if (!cursor.moveToFirst()) {
                            return false;
                        }
                        mFolderId = cursor.getLong(0);
                        mName = cursor.getString(1);
                        // A NULL last_updated reads as 0, the never-synced value of getLastUpdate.
                        mLastUpdate = cursor.isNull(2) ? 0 : cursor.getLong(2);
                        mStatus = cursor.getString(3);
                        return true;
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                }
            });
            if (found) {
                return;
            }
            // A folder built by id has no name to insert under, so it cannot be created.
            if (mName == null) {
                throw new MessagingException("Folder " + mFolderId + " not found");
            }
            // The new row id becomes the folder id; last update stays 0 and status null, matching
            // the new row's empty columns.
            mFolderId = database.execute(false, new LockableDatabase.DbCallback<Long>() {
                @Override
                public Long doDbWork(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put("name", mName);
                    values.put("visible_limit", 25);
                    return db.insert("folders", null, values);
                }
            });
        }

        public long getId() {
            return mFolderId;
        }

        public Account getAccount() {
            return mAccount;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public long getLastUpdate() {
            return mLastUpdate;
        }

        @Override
        public String getStatus() {
            return mStatus;
        }

        @Override
        public void close() {
            // the shared connection stays open for the account
        }

        /**
         * Records a sync: its time, and its error text (null after a successful one).
         */
        public void setLastUpdate(final long lastUpdate, final String status) throws MessagingException {
            // Fields change before the write, so they keep the new values even if the update then
            // fails.
            mLastUpdate = lastUpdate;
            mStatus = status;
            database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put("last_updated", lastUpdate);
                    values.put("status", status);
                    // Targets the row by folder id, so open must have run first to set it.
                    db.update("folders", values, "id = ?", new String[]{Long.toString(mFolderId)});
                    return null;
                }
            });
        }

        public int getUnreadMessageCount() throws MessagingException {
            return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
                @Override
                public Integer doDbWork(SQLiteDatabase db) {
                    Cursor cursor = null;
                    try {
                        // Counts unread rows that are neither deleted nor marked empty; a NULL
                        // empty column counts as not empty.
                        cursor = db.rawQuery("SELECT COUNT(id) FROM messages WHERE folder_id = ? AND deleted = 0 "
                                + "AND (empty IS NULL OR empty != 1) AND read = 0", new String[]{Long.toString(mFolderId)});
                        // COUNT yields one row; the 0 fallback covers a cursor with none.
                        return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                }
            });
        }

        /**
         * The folder's messages, newest first.
         */
        public List<Message> getMessages() throws MessagingException {
            // The ordering rides on the selection because queryMessages appends the selection
            // after WHERE unchanged.
            return queryMessages("folder_id = ? AND deleted = 0 AND (empty IS NULL OR empty != 1) ORDER BY date DESC",
                    new String[]{Long.toString(mFolderId)});
        }

        /**
         * The message with the given uid, or null.
         */
        public Message getMessage(String uid) throws MessagingException {
            // Unlike getMessages this also returns rows marked empty; an empty result gives null.
            List<Message> messages = queryMessages("folder_id = ? AND uid = ? AND deleted = 0",
                    new String[]{Long.toString(mFolderId), uid});
            return messages.isEmpty() ? null : messages.get(0);
        }

        private List<Message> queryMessages(final String selection, final String[] args) throws MessagingException {
            return database.execute(false, new LockableDatabase.DbCallback<List<Message>>() {
                @Override
                public List<Message> doDbWork(SQLiteDatabase db) {
                    List<Message> messages = new ArrayList<Message>();
                    Cursor cursor = null;
                    try {
                        // The selection is spliced into the SQL text while its values go in as
                        // bound arguments, so callers pass data only through args with ?
                        // placeholders.
                        cursor = db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE " + selection, args);
                        while (cursor.moveToNext()) {
                            // Each message points back at this folder, so equality compares its
                            // uid with this folder's name.
                            Message message = new Message(LocalFolder.this, cursor.getString(1));
                            message.setId(cursor.getLong(0));
                            message.setSubject(cursor.getString(2));
                            message.setSenderList(cursor.getString(3));
                            message.setToList(cursor.getString(4));
                            message.setCcList(cursor.getString(5));
                            message.setBccList(cursor.getString(6));
                            message.setDate(cursor.getLong(7));
                            message.setPreview(cursor.getString(8));
                            message.setTextContent(cursor.getString(9));
                            message.setHtmlContent(cursor.getString(10));
                            message.setAttachmentCount(cursor.getInt(11));
                            // Flags count as set only for the stored value 1; any other value,
                            // including the default 0, reads as false.
                            message.setRead(cursor.getInt(12) == 1);
                            message.setFlagged(cursor.getInt(13) == 1);
                            message.setAnswered(cursor.getInt(14) == 1);
                            messages.add(message);
                        }
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                    return messages;
                }
            });
        }

        /**
         * Stores a message (with its thread row and attachment names), replacing a stored message of
         * the same uid. Returns the message id; attachmentNames[i] has attachmentTypes[i] and
         * attachmentSizes[i].
         */
        public long storeMessage(final Message message, final String messageId, final List<String> attachmentNames,
                                 final List<String> attachmentTypes, final List<Long> attachmentSizes) throws MessagingException {
            // Runs in one transaction, so the deletes and inserts for a uid either all apply or
            // all roll back.
            return database.execute(true, new LockableDatabase.DbCallback<Long>() {
                @Override
                public Long doDbWork(SQLiteDatabase db) {
                    String[] args = new String[]{Long.toString(mFolderId), message.getUid()};
                    Cursor cursor = null;
                    try {
                        // Finds every earlier row of this uid, deleted ones included, so their
                        // attachment and thread rows go before the message rows themselves.
                        cursor = db.rawQuery("SELECT id FROM messages WHERE folder_id = ? AND uid = ?", args);
                        while (cursor.moveToNext()) {
                            String[] idArg = new String[]{Long.toString(cursor.getLong(0))};
                            db.delete("attachments", "message_id = ?", idArg);
                            db.delete("threads", "message_id = ?", idArg);
                        }
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                    // The replacement always gets a new row id, so ids held for an earlier copy of
                    // this uid no longer match any row.
                    db.delete("messages", "folder_id = ? AND uid = ?", args);

                    ContentValues values = new ContentValues();
                    values.put("folder_id", mFolderId);
                    values.put("uid", message.getUid());
                    values.put("subject", message.getSubject());
                    values.put("sender_list", message.getSenderList());
                    values.put("to_list", message.getToList());
                    values.put("cc_list", message.getCcList());
                    values.put("bcc_list", message.getBccList());
                    values.put("date", message.getDate());
                    values.put("internal_date", message.getDate());
                    values.put("message_id", messageId);
                    values.put("preview", message.getPreview());
                    values.put("text_content", message.getTextContent());
                    values.put("html_content", message.getHtmlContent());
                    // The count comes from the names list, not the message's own field, and is
                    // copied back into the message below.
                    values.put("attachment_count", attachmentNames.size());
                    values.put("read", message.isRead() ? 1 : 0);
                    values.put("flagged", message.isFlagged() ? 1 : 0);
                    values.put("answered", message.isAnswered() ? 1 : 0);
                    // Both flags are written as 0, so the stored message shows in getMessages and
                    // getUnreadMessageCount.
                    values.put("deleted", 0);
                    values.put("empty", 0);
                    long id = db.insert("messages", null, values);
                    // The message object gets the new row id, so callers can use it with
                    // getAttachmentNames.
                    message.setId(id);
                    message.setAttachmentCount(attachmentNames.size());

                    ContentValues threadValues = new ContentValues();
                    threadValues.put("message_id", id);
                    // Each message gets a thread row of its own; root is set to that row's id in a
                    // second step because the id exists only after the insert, and parent stays
                    // NULL.
                    long threadId = db.insert("threads", null, threadValues);
                    threadValues.put("root", threadId);
                    db.update("threads", threadValues, "id = ?", new String[]{Long.toString(threadId)});

                    // Types and sizes are read at the same index as names, so each list needs at
                    // least as many entries. Example: names a.pdf and b.png with types
                    // application/pdf and image/png and sizes 1200 and 800 give two attachment
                    // rows and an attachment count of 2.
                    for (int i = 0; i < attachmentNames.size(); i++) {
                        ContentValues attachment = new ContentValues();
                        attachment.put("message_id", id);
                        attachment.put("name", attachmentNames.get(i));
                        attachment.put("mime_type", attachmentTypes.get(i));
                        attachment.put("size", attachmentSizes.get(i));
                        db.insert("attachments", null, attachment);
                    }
                    return id;
                }
            });
        }

        /**
         * The uids of every stored message of the folder.
         */
        public List<String> getMessageUids() throws MessagingException {
            return database.execute(false, new LockableDatabase.DbCallback<List<String>>() {
                @Override
                public List<String> doDbWork(SQLiteDatabase db) {
                    List<String> uids = new ArrayList<String>();
                    Cursor cursor = null;
                    try {
                        // Includes rows marked empty, which getMessages leaves out; only deleted
                        // rows are skipped.
                        cursor = db.rawQuery("SELECT uid FROM messages WHERE folder_id = ? AND deleted = 0",
                                new String[]{Long.toString(mFolderId)});
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0));
                        }
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                    return uids;
                }
            });
        }

        public void setMessageRead(final String uid, final boolean read) throws MessagingException {
            database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put("read", read ? 1 : 0);
                    // Updates every row of the uid in this folder whether or not it is marked
                    // deleted; an unknown uid changes nothing.
                    db.update("messages", values, "folder_id = ? AND uid = ?",
                            new String[]{Long.toString(mFolderId), uid});
                    return null;
                }
            });
        }

        /**
         * The names of a message's attachments.
         */
        public List<String> getAttachmentNames(final long messageId) throws MessagingException {
            return database.execute(false, new LockableDatabase.DbCallback<List<String>>() {
                @Override
                public List<String> doDbWork(SQLiteDatabase db) {
                    List<String> names = new ArrayList<String>();
                    Cursor cursor = null;
                    try {
                        // Ordered by row id, which is the order storeMessage inserted them in,
                        // matching the lists passed to it.
                        cursor = db.rawQuery("SELECT name FROM attachments WHERE message_id = ? ORDER BY id",
                                new String[]{Long.toString(messageId)});
                        while (cursor.moveToNext()) {
                            names.add(cursor.getString(0));
                        }
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                    return names;
                }
            });
        }
    }
}
