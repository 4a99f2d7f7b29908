/*
 * Part of the backend stand-in: the mail server behind the kit's mail app. GreenMail, embedded,
 * serves SMTP, IMAP and POP3 (plain, no TLS) on 127.0.0.1, with one mailbox for each seed user
 * (address and login: the user's email, password: the user's password) holding the special
 * folders and the seed mails of seed.json's "mails". GET /api/v1/mailserver?address=<domain>
 * answers the server settings for a domain of the seed users' addresses (404 for any other), in
 * the fields the kit's MailServerConfigFetcher reads.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.util.Date;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

public class MailServer {

    /** The folders each mailbox has besides INBOX (the names the kit's setup gives its special folders). */
    public static final String[] FOLDERS = {"Sent", "Drafts", "Trash"};
    /** MailServerConfigFetcher's codes: protocol 1 = IMAP, security 0 = plain. */
    private static final int PROTOCOL_IMAP = 1;
    private static final int SECURITY_NONE = 0;

    private final StandInServer server;
    private final Store store;
    private GreenMail greenMail;

    public MailServer(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.route("GET", "/api/v1/mailserver", true, false, this::serverConfig);
    }

    /** Starts SMTP, IMAP and POP3 on 127.0.0.1 (a port of 0 picks a free one) and fills the mailboxes. */
    public void start(int smtpPort, int imapPort, int pop3Port) throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup[] {
                setup(smtpPort, ServerSetup.PROTOCOL_SMTP),
                setup(imapPort, ServerSetup.PROTOCOL_IMAP),
                setup(pop3Port, ServerSetup.PROTOCOL_POP3)});
        mail.start();
        for (Object o : store.users()) {
            JSONObject user = (JSONObject) o;
            String email = user.getString("email");
            if (email == null) {
                continue;
            }
            GreenMailUser mailUser = mail.setUser(email, email, user.getString("password"));
            for (String folder : FOLDERS) {
                mail.getManagers().getImapHostManager().createMailbox(mailUser, folder);
            }
        }
        JSONArray mails = store.seed.getJSONArray("mails");
        for (int i = 0; mails != null && i < mails.size(); i++) {
            JSONObject m = mails.getJSONObject(i);
            MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
            message.setFrom(new InternetAddress(m.getString("from")));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m.getString("to")));
            message.setSubject(m.getString("subject"), "UTF-8");
            message.setSentDate(new Date(System.currentTimeMillis() - (mails.size() - i) * 3600000L));
            message.setText(m.getString("body"), "UTF-8");
            for (InternetAddress to : InternetAddress.parse(m.getString("to"))) {
                mail.getUserManager().getUserByEmail(to.getAddress()).deliver(message);
            }
        }
        greenMail = mail;
    }

    private static ServerSetup setup(int port, String protocol) {
        ServerSetup setup = new ServerSetup(port, "127.0.0.1", protocol);
        return port == 0 ? setup.dynamicPort() : setup;
    }

    /** The running GreenMail (null before start): tests read the mailboxes through it. */
    public GreenMail getGreenMail() {
        return greenMail;
    }

    public int getSmtpPort() {
        return greenMail.getSmtp().getPort();
    }

    public int getImapPort() {
        return greenMail.getImap().getPort();
    }

    public int getPop3Port() {
        return greenMail.getPop3().getPort();
    }

    public void stop() {
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    /** The domains the mail server serves: those of the seed users' addresses. */
    private boolean serves(String domain) {
        for (Object o : store.users()) {
            String email = ((JSONObject) o).getString("email");
            if (email != null && domain != null && email.toLowerCase().endsWith("@" + domain.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private Object serverConfig(Request r) {
        String domain = r.param("address");
        if (greenMail == null || !serves(domain)) {
            throw new ApiError(404, "no mail server for " + domain);
        }
        JSONObject answer = new JSONObject();
        answer.put("server_id", domain);
        answer.put("server_name", domain);
        answer.put("protocol", PROTOCOL_IMAP);
        answer.put("mailbox", "127.0.0.1");
        answer.put("mailbox_port", getImapPort());
        answer.put("mailbox_ssl", SECURITY_NONE);
        answer.put("smtp", "127.0.0.1");
        answer.put("smtp_port", getSmtpPort());
        answer.put("smtp_ssl", SECURITY_NONE);
        return answer;
    }
}
