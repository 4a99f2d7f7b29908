/*
 * Serializes the mail work on one background thread. Each public method wraps its work in a Job
 * and hands it to submit, which runs it on a single-thread executor and posts the outcome to the
 * listener through a main-looper Handler. Jobs run one after another in submit order, so a
 * read-flag change queued behind a sync starts only after that sync ends. Folder syncs and sent
 * copies both go through storeLocal. It turns a jakarta.mail message into the kit's Message, with
 * headers, flags, bodies found by collectParts and a preview, and stores it in the account's local
 * folder. Every caller of getInstance shares one controller and so one queue.
 */
package com.welbefen.kit.mail.k9.controller;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MailMessage;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.RemoteStore;
import com.welbefen.kit.mail.k9.mail.transport.SmtpTransport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Runs the mail work off the main thread, one job at a time: folder lists, folder syncs into the
 * local store, read flags, sending, and the background check. Results come back on the main
 * thread.
 */
public class MessagingController {

    /**
     * Receives the result of a job on the main thread: the result, or the error (result null).
     */
    public interface Listener<T> {
        /**
         * Called once per job that was given a listener. A job that throws reports a null result
         * with the exception. A Void job that succeeds reports null for both.
         */
        void onResult(T result, Exception error);
    }

    /**
     * The newest messages of a folder that a sync fetches.
     */
    private static final int SYNC_LIMIT = 100;

    /**
     * After whitespace is collapsed, the preview is cut to this many characters.
     */
    private static final int PREVIEW_LENGTH = 200;

    /**
     * Created lazily under the class lock in getInstance. The application argument is not used.
     */
    private static MessagingController instance;

    /**
     * With one worker thread, jobs from this controller never overlap and run in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MessagingController() {
    }

    public static synchronized MessagingController getInstance(Application application) {
        if (instance == null) {
            instance = new MessagingController();
        }
        return instance;
    }

    private interface Job<T> {
        T run() throws Exception;
    }

    /**
     * Any exception from the job is caught, logged and passed to the listener as the error.
     * Without a listener it is only logged. The listener runs on the main thread, after the job
     * has ended.
     */
    private <T> void submit(final Job<T> job, final Listener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = job.run();
                } catch (Exception e) {
                    Log.e("MXMail", "Mail job failed", e);
                    error = e;
                }
                if (listener != null) {
                    // The outcome is copied into final locals so the posted Runnable can read it.
                    final T r = result;
                    final Exception e = error;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(r, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Forgets the account: its new-mail notification goes away.
     */
    public void deleteAccount(Context context, Account account) {
        // Runs on the caller's thread and only cancels the new-mail notification. No store or
        // account data is touched.
        MXMail.cancelMailNotify(context);
    }

    /**
     * Gets the server's folder list into the local store, then gives the local folders.
     */
    public void listFolders(final Account account, Listener<List<LocalStore.LocalFolder>> listener) {
        submit(new Job<List<LocalStore.LocalFolder>>() {
            @Override
            public List<LocalStore.LocalFolder> run() throws Exception {
                LocalStore localStore = account.getLocalStore();
                // The loop calls getFolder once per server folder name and keeps nothing it
                // returns. The folders given back are whatever getFolders returns afterwards.
                for (String name : account.getRemoteStore().getFolderNames()) {
                    localStore.getFolder(name);
                }
                return localStore.getFolders();
            }
        }, listener);
    }

    /**
     * Syncs a folder from the server; gives the number of new messages.
     */
    public void synchronizeMailbox(final Account account, final String folderName, Listener<Integer> listener) {
        submit(new Job<Integer>() {
            @Override
            public Integer run() throws Exception {
                // Passing null for newMail means no MailMessage objects are built. The count
                // covers only new messages that arrived unread.
                return syncFolder(account, folderName, null);
            }
        }, listener);
    }

    /**
     * The background check: syncs the inbox of each account and tells of new mail (a notification,
     * and each new unread mail to the host's mail-notification listener on the main thread).
     */
    public void checkMail(final Context context, final Account[] accounts) {
        submit(new Job<Integer>() {
            @Override
            public Integer run() {
                int total = 0;
                List<String> notified = new ArrayList<String>();
                final List<MailMessage> newMail = new ArrayList<MailMessage>();
                for (Account account : accounts) {
                    // Disabled accounts are skipped without any connection.
                    if (!account.isEnabled()) {
                        continue;
                    }
                    // A failure in one account is logged and the loop goes on, so one unreachable
                    // server does not stop the check of the others.
                    try {
                        int newMessages = syncFolder(account, account.getInboxFolderName(),
                                account.isNotifyNewMail() ? newMail : null);
                        total += newMessages;
                        if (newMessages > 0 && account.isNotifyNewMail()) {
                            notified.add(account.getEmail());
                        }
                    } catch (Exception e) {
                        Log.e("MXMail", "Check of " + account.getEmail() + " failed", e);
                    }
                }
                // Example: two notifying accounts with 3 and 0 new unread messages. Only the first
                // account's email goes into notified, and one notification shows it.
                if (!notified.isEmpty()) {
                    notifyNewMail(context, notified);
                }
                // The host listener is read once, after all accounts. Every new mail goes to it
                // within a single main-thread post, in account order and then message order.
                final MXKit.MXMailNotificationListener mailListener = MXKit.getInstance().getMailNotifyListener();
                if (mailListener != null && !newMail.isEmpty()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (MailMessage mail : newMail) {
                                mailListener.onMailNotify(context, mail);
                            }
                        }
                    });
                }
                return total;
            }
        }, null);
    }

    private void notifyNewMail(Context context, List<String> emails) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        // On Android O and later a notification needs a channel. Creating a channel whose id
        // already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("mx_mail", "Mail", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "mx_mail");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_more).setContentTitle(emails.toString())
                .setAutoCancel(true);
        // Using a fixed notification id means a later check replaces the earlier notification
        // instead of adding another.
        manager.notify(MXMail.NOTIFICATION_ID_NEW_MAIL, builder.build());
    }

    /**
     * Marks a message read (or unread) here and, for IMAP, on the server.
     */
    public void setMessageRead(final Account account, final String folderName, final String uid, final boolean read) {
        submit(new Job<Void>() {
            @Override
            public Void run() throws Exception {
                // The local flag is set first, so it stays changed even if the server step fails.
                // That failure is only logged, since this job has no listener.
                account.getLocalStore().getFolder(folderName).setMessageRead(uid, read);
                RemoteStore remoteStore = account.getRemoteStore();
                // POP3 has no server-side flags. Uids starting with "local:" belong to copies made
                // by saveSentCopy, which the server does not know by those uids.
                if (remoteStore.isPop3() || uid.startsWith("local:")) {
                    return null;
                }
                Store store = remoteStore.connect();
                try {
                    Folder folder = store.getFolder(folderName);
                    folder.open(Folder.READ_WRITE);
                    try {
                        // The uid string is parsed as a long. A non-numeric uid throws here and
                        // ends the job before any server flag changes.
                        Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
                        if (message != null) {
                            message.setFlag(Flags.Flag.SEEN, read);
                        }
                    } finally {
                        // Closing with false means no expunge is done on close.
                        folder.close(false);
                    }
                } finally {
                    RemoteStore.close(store);
                }
                return null;
            }
        }, null);
    }

    /**
     * Sends a message from the account over SMTP, then keeps a copy in the Sent folder (here
     * and, for IMAP, on the server when it has that folder). The attachment file may be null.
     */
    public void sendMessage(final Account account, final String to, final String cc, final String subject,
                            final String body, final File attachmentFile, final String attachmentName,
                            Listener<Void> listener) {
        submit(new Job<Void>() {
            @Override
            public Void run() throws Exception {
                SmtpTransport transport = new SmtpTransport(account.getTransportUri());
                MimeMessage message = new MimeMessage(transport.getSession());
                // The From address is the account's email, with the account's name as the personal
                // part, encoded in UTF-8.
                message.setFrom(new InternetAddress(account.getEmail(), account.getName(), "UTF-8"));
                // InternetAddress.parse reads a comma-separated list. A malformed address throws
                // before anything is sent, and the listener gets that exception as the error.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                if (cc != null && cc.trim().length() > 0) {
                    message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
                }
                message.setSubject(subject, "UTF-8");
                message.setSentDate(new Date());
                // Without a file, the body is a single text part. With a file, it is a multipart
                // made of the text part followed by the file part.
                if (attachmentFile == null) {
                    message.setText(body, "UTF-8");
                } else {
                    MimeMultipart multipart = new MimeMultipart();
                    MimeBodyPart textPart = new MimeBodyPart();
                    textPart.setText(body, "UTF-8");
                    multipart.addBodyPart(textPart);
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile(attachmentFile);
                    // The attachment's file name in the mail comes from attachmentName, not from
                    // the name of the file on disk.
                    filePart.setFileName(attachmentName);
                    multipart.addBodyPart(filePart);
                    message.setContent(multipart);
                }
                transport.sendMessage(message);
                // The copy is kept only after sending returns. saveSentCopy swallows its own
                // errors, so a failure to keep the copy is never reported as a failed send.
                saveSentCopy(account, message);
                return null;
            }
        }, listener);
    }

    /**
     * A null Sent folder name means no copy is kept. Otherwise a copy is stored locally under a
     * fresh "local:" uid and marked read. For IMAP, the copy is also appended on the server if
     * that folder exists there. Because the local copy is stored first, a failure on the server
     * side still leaves it in place.
     */
    private void saveSentCopy(Account account, MimeMessage message) {
        String sentFolderName = account.getSentFolderName();
        if (sentFolderName == null) {
            return;
        }
        try {
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(sentFolderName);
            storeLocal(localFolder, "local:" + UUID.randomUUID(), message, true);
            RemoteStore remoteStore = account.getRemoteStore();
            if (!remoteStore.isPop3()) {
                Store store = remoteStore.connect();
                try {
                    Folder folder = store.getFolder(sentFolderName);
                    if (folder.exists()) {
                        // The message is flagged seen before it is appended, so the server copy
                        // also shows as read.
                        message.setFlag(Flags.Flag.SEEN, true);
                        folder.appendMessages(new Message[]{message});
                    }
                } finally {
                    RemoteStore.close(store);
                }
            }
        } catch (Exception e) {
            Log.e("MXMail", "Could not keep the sent message", e);
        }
    }

    /**
     * Fetches the folder's messages that are not stored yet; new unread ones are also added to
     * newMail when it is given.
     */
    private int syncFolder(Account account, String folderName, List<MailMessage> newMail) throws MessagingException {
        // The local folder is fetched before connecting, so both the success path and the failure
        // paths can record the last update on it.
        LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
        try {
            int newMessages = 0;
            Store store = account.getRemoteStore().connect();
            try {
                Folder folder = store.getFolder(folderName);
                folder.open(Folder.READ_ONLY);
                try {
                    Message[] all = folder.getMessages();
                    // Only the newest SYNC_LIMIT messages by position are kept. Example: with 250
                    // messages, indices 150 to 249 are kept; with 40, all 40 are kept.
                    Message[] messages = Arrays.copyOfRange(all, Math.max(0, all.length - SYNC_LIMIT), all.length);
                    // One fetch brings envelopes, flags and UIDs for the whole batch. Bodies are
                    // read later, when storeLocal calls getContent.
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.ENVELOPE);
                    fp.add(FetchProfile.Item.FLAGS);
                    fp.add(UIDFolder.FetchProfileItem.UID);
                    folder.fetch(messages, fp);
                    // A message whose uid is already stored locally is skipped, so repeated syncs
                    // do not store it twice.
                    Set<String> localUids = new HashSet<String>(localFolder.getMessageUids());
                    for (Message message : messages) {
                        String uid = RemoteStore.getUid(folder, message);
                        if (localUids.contains(uid)) {
                            continue;
                        }
                        // Messages that were already seen are stored as read and do not count as
                        // new. Only unseen ones raise the count and, when newMail is given, add a
                        // MailMessage with the email, sender and subject.
                        boolean read = message.isSet(Flags.Flag.SEEN);
                        storeLocal(localFolder, uid, message, read);
                        if (!read) {
                            newMessages++;
                            if (newMail != null) {
                                MailMessage mail = new MailMessage();
                                mail.setEmail(account.getEmail());
                                mail.setSender(addresses(message.getFrom()));
                                mail.setSubject(message.getSubject());
                                newMail.add(mail);
                            }
                        }
                    }
                } finally {
                    folder.close(false);
                }
            } finally {
                RemoteStore.close(store);
            }
            // On success the last update becomes now, with a null error. On failure the earlier
            // time is kept and the error message is recorded. The failure is then rethrown wrapped
            // in the kit's MessagingException.
            localFolder.setLastUpdate(System.currentTimeMillis(), null);
            return newMessages;
        } catch (jakarta.mail.MessagingException e) {
            localFolder.setLastUpdate(localFolder.getLastUpdate(), e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        } catch (IOException e) {
            localFolder.setLastUpdate(localFolder.getLastUpdate(), e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Stores a message in a local folder: headers, text and html bodies, preview and the names of
     * its attachments.
     */
    private void storeLocal(LocalStore.LocalFolder localFolder, String uid, Message message, boolean read)
            throws jakarta.mail.MessagingException, IOException, MessagingException {
        com.welbefen.kit.mail.k9.mail.Message local = new com.welbefen.kit.mail.k9.mail.Message(localFolder, uid);
        local.setSubject(message.getSubject());
        local.setSenderList(addresses(message.getFrom()));
        local.setToList(addresses(message.getRecipients(Message.RecipientType.TO)));
        local.setCcList(addresses(message.getRecipients(Message.RecipientType.CC)));
        local.setBccList(addresses(message.getRecipients(Message.RecipientType.BCC)));
        // The date comes from the sent date, else the received date, else the current time.
        Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        local.setDate(date != null ? date.getTime() : System.currentTimeMillis());
        local.setRead(read);
        local.setFlagged(message.isSet(Flags.Flag.FLAGGED));
        local.setAnswered(message.isSet(Flags.Flag.ANSWERED));

        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        List<String> names = new ArrayList<String>();
        List<String> types = new ArrayList<String>();
        List<Long> sizes = new ArrayList<Long>();
        collectParts(message, text, html, names, types, sizes);
        local.setTextContent(text.length() > 0 ? text.toString() : null);
        local.setHtmlContent(html.length() > 0 ? html.toString() : null);
        // Without a text part, tags are replaced by spaces. Example: "<p>Hi</p>\n<b>there</b>"
        // becomes " Hi \n there ", and after collapsing whitespace and trimming it becomes "Hi
        // there".
        String previewSource = text.length() > 0 ? text.toString() : html.toString().replaceAll("<[^>]*>", " ");
        String preview = previewSource.replaceAll("\\s+", " ").trim();
        // A 250-character preview keeps only its first 200 characters.
        local.setPreview(preview.length() > PREVIEW_LENGTH ? preview.substring(0, PREVIEW_LENGTH) : preview);
        // Only a MimeMessage has a Message-ID to read. For any other message, null is stored.
        String messageId = message instanceof MimeMessage ? ((MimeMessage) message).getMessageID() : null;
        localFolder.storeMessage(local, messageId, names, types, sizes);
    }

    /**
     * Walks the MIME tree depth first. A part that has a file name or an attachment disposition is
     * recorded as an attachment and is neither descended into nor read as a body, even when it is
     * text. Otherwise, multiparts are searched recursively, and the first non-empty text/plain
     * part and the first non-empty text/html part become the bodies. The name, type and size lists
     * grow together, so the same index refers to the same attachment in all three.
     */
    private void collectParts(Part part, StringBuilder text, StringBuilder html, List<String> names,
                              List<String> types, List<Long> sizes) throws jakarta.mail.MessagingException, IOException {
        String fileName = part.getFileName();
        if (fileName != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            // The name is null when only the disposition marks the part as an attachment.
            names.add(fileName);
            // Only the base type is kept. Example: "application/pdf; name=a.pdf" is recorded as
            // "application/pdf".
            types.add(part.getContentType() == null ? null : part.getContentType().split(";")[0].trim());
            // jakarta.mail gives -1 here when the part's size cannot be found.
            sizes.add((long) part.getSize());
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), text, html, names, types, sizes);
            }
        } else if (part.isMimeType("text/plain") && text.length() == 0) {
            // The check runs only while the buffer is empty, so an empty first text part lets a
            // later one in.
            text.append(String.valueOf(part.getContent()));
        } else if (part.isMimeType("text/html") && html.length() == 0) {
            html.append(String.valueOf(part.getContent()));
        }
    }

    private static String addresses(Address[] addresses) {
        // A null or empty array gives null. Otherwise the addresses are joined into one Unicode
        // string.
        return addresses == null || addresses.length == 0 ? null : InternetAddress.toUnicodeString(addresses);
    }
}
