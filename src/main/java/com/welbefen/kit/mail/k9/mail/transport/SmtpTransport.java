/*
 * Decodes an outgoing server's settings once, at construction, and sends mail through Jakarta
 * Mail. getSession builds the session with RemoteStore.createSession, so time-outs, STARTTLS and
 * auth follow the same rules as the incoming store. checkSettings and sendMessage each open a
 * fresh connection, close it before returning, and rewrap Jakarta Mail failures in the kit's
 * MessagingException.
 */
package com.welbefen.kit.mail.k9.mail.transport;

import com.welbefen.kit.ServerSettings;
import com.welbefen.kit.TransportUris;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.RemoteStore;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

/**
 * The outgoing (SMTP) server of an account. The protocol work is Jakarta Mail's.
 */
public class SmtpTransport {

    private final ServerSettings settings;

    public SmtpTransport(String transportUri) throws MessagingException {
        try {
            // Any RuntimeException from the decoder is rewrapped, so callers handle only the
            // checked MessagingException.
            settings = TransportUris.decodeTransportUri(transportUri);
        } catch (RuntimeException e) {
            throw new MessagingException("Invalid transport URI", e);
        }
    }

    /**
     * SSL_TLS_REQUIRED picks smtps, with TLS from the start; every other mode uses plain smtp,
     * which createSession upgrades with STARTTLS only for STARTTLS_REQUIRED.
     */
    private String protocol() {
        return settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "smtps" : "smtp";
    }

    public Session getSession() {
        return RemoteStore.createSession(settings, protocol());
    }

    /**
     * The caller owns the returned transport and must close it.
     */
    private Transport connect(Session session) throws jakarta.mail.MessagingException {
        Transport transport = session.getTransport(protocol());
        transport.connect(settings.host, settings.port, settings.username, settings.password);
        return transport;
    }

    /**
     * Connects and logs in once.
     */
    public void checkSettings() throws MessagingException {
        try {
            connect(getSession()).close();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Sends the message (made with {@link #getSession()}) to all its recipients.
     */
    public void sendMessage(MimeMessage message) throws MessagingException {
        try {
            // This runs before connecting, so a message whose headers can't be updated fails
            // without opening a connection.
            message.saveChanges();
            Transport transport = connect(getSession());
            try {
                // getAllRecipients joins the To, Cc and Bcc addresses into one send.
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                // In finally, so the connection is closed even when sending throws.
                transport.close();
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
