package com.welbefen.kit.mail.k9.mail.store;

import com.welbefen.kit.ServerSettings;
import com.welbefen.kit.StoreUris;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.MessagingException;

import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3Folder;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

/**
 * The incoming (IMAP or POP3) server of an account. The protocol work is Jakarta Mail's.
 */
public class RemoteStore {

    private final ServerSettings settings;

    public RemoteStore(String storeUri) throws MessagingException {
        try {
            settings = StoreUris.decodeStoreUri(storeUri);
        } catch (RuntimeException e) {
            throw new MessagingException("Invalid store URI", e);
        }
    }

    public ServerSettings getSettings() {
        return settings;
    }

    /**
     * The Jakarta Mail session for a server: the protocol name, STARTTLS when it is required,
     * authentication when there is a user, and time-outs.
     */
    public static Session createSession(ServerSettings server, String protocol) {
        Properties props = new Properties();
        String p = "mail." + protocol + ".";
        props.put(p + "connectiontimeout", "30000");
        props.put(p + "timeout", "60000");
        if (server.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(p + "starttls.enable", "true");
            props.put(p + "starttls.required", "true");
        }
        if (server.username != null && server.username.length() > 0) {
            props.put(p + "auth", "true");
        }
        return Session.getInstance(props);
    }

    private String protocol() {
        boolean ssl = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED;
        if ("POP3".equals(settings.type)) {
            return ssl ? "pop3s" : "pop3";
        }
        return ssl ? "imaps" : "imap";
    }

    public boolean isPop3() {
        return "POP3".equals(settings.type);
    }

    /**
     * A connected, logged-in store; the caller closes it.
     */
    public Store connect() throws MessagingException {
        try {
            Store store = createSession(settings, protocol()).getStore(protocol());
            store.connect(settings.host, settings.port, settings.username, settings.password);
            return store;
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Connects and logs in once.
     */
    public void checkSettings() throws MessagingException {
        close(connect());
    }

    /**
     * True for an IMAP server that offers IDLE.
     */
    public boolean isPushCapable() throws MessagingException {
        if (isPop3()) {
            return false;
        }
        Store store = connect();
        try {
            return store instanceof IMAPStore && ((IMAPStore) store).hasCapability("IDLE");
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        } finally {
            close(store);
        }
    }

    /**
     * The names of the server's folders that hold messages (POP3: only INBOX).
     */
    public List<String> getFolderNames() throws MessagingException {
        List<String> names = new ArrayList<String>();
        if (isPop3()) {
            names.add("INBOX");
            return names;
        }
        Store store = connect();
        try {
            for (Folder folder : store.getDefaultFolder().list("*")) {
                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                    names.add(folder.getFullName());
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        } finally {
            close(store);
        }
        return names;
    }

    /**
     * The uid of a message of an open folder (IMAP UID or POP3 UIDL).
     */
    public static String getUid(Folder folder, jakarta.mail.Message message) throws jakarta.mail.MessagingException {
        if (folder instanceof UIDFolder) {
            return Long.toString(((UIDFolder) folder).getUID(message));
        }
        if (folder instanceof POP3Folder) {
            return ((POP3Folder) folder).getUID(message);
        }
        return Integer.toString(message.getMessageNumber());
    }

    public static void close(Store store) {
        try {
            if (store != null) {
                store.close();
            }
        } catch (jakarta.mail.MessagingException e) {
            // closing is best effort
        }
    }
}
