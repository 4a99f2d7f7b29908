package com.welbefen.kit;

import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one mail server, as decoded from or encoded into a store or transport URI.
 */
public class ServerSettings {

    /**
     * "IMAP", "POP3" or "SMTP".
     */
    public final String type;

    public final String host;

    /**
     * -1 means no port was given; the protocol's default port is used.
     */
    public final int port;

    public final ConnectionSecurity connectionSecurity;

    public final AuthType authenticationType;

    public final String username;

    public final String password;

    public final String clientCertificateAlias;

    private final Map<String, String> extra;

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this(type, host, port, connectionSecurity, authenticationType, username, password, clientCertificateAlias, null);
    }

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password, String clientCertificateAlias,
                          Map<String, String> extra) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
        this.extra = extra == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(extra));
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * The same server with another user name and password.
     */
    public ServerSettings newCredentials(String username, String password) {
        return new ServerSettings(type, host, port, connectionSecurity, authenticationType, username, password,
                clientCertificateAlias, extra);
    }
}
