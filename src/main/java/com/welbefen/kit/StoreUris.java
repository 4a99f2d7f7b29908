package com.welbefen.kit;

import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Store URIs of incoming servers: {@code imap[+tls+|+ssl+]://AUTHTYPE:user:password@host:port} and the
 * same for {@code pop3}. The older forms {@code imap+tls}, {@code imap+ssl} (no trailing "+") and the
 * two-part user info {@code user:password} (authentication PLAIN) are read too. User name and
 * password are URL-encoded inside the user info (which the URI quotes once more).
 */
public class StoreUris {

    public static ServerSettings decodeStoreUri(String uri) {
        URI storeUri;
        try {
            storeUri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid store URI", e);
        }
        String scheme = storeUri.getScheme();
        String type;
        if (scheme != null && scheme.startsWith("imap")) {
            type = "IMAP";
        } else if (scheme != null && scheme.startsWith("pop3")) {
            type = "POP3";
        } else {
            throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
        }
        ConnectionSecurity security = securityOf(scheme);

        String username = null;
        String password = null;
        AuthType authType = AuthType.PLAIN;
        String userInfo = storeUri.getUserInfo();
        if (userInfo != null) {
            String[] parts = userInfo.split(":", -1);
            if (parts.length >= 3) {
                authType = AuthType.valueOf(decode(parts[0]));
                username = decode(parts[1]);
                password = decode(parts[2]);
            } else {
                username = decode(parts[0]);
                if (parts.length > 1) {
                    password = decode(parts[1]);
                }
            }
        }
        return new ServerSettings(type, storeUri.getHost(), storeUri.getPort(), security, authType, username,
                password, null);
    }

    public static String createStoreUri(ServerSettings server) {
        String scheme;
        if ("IMAP".equals(server.type)) {
            scheme = "imap";
        } else if ("POP3".equals(server.type)) {
            scheme = "pop3";
        } else {
            throw new IllegalArgumentException("Not a store type: " + server.type);
        }
        AuthType authType = server.authenticationType == null ? AuthType.PLAIN : server.authenticationType;
        String userInfo = encode(authType.name()) + ":" + encode(server.username) + ":" + encode(server.password);
        return createUri(scheme, server.connectionSecurity, userInfo, server.host, server.port);
    }

    static ConnectionSecurity securityOf(String scheme) {
        if (scheme.contains("+ssl")) {
            return ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (scheme.contains("+tls")) {
            return ConnectionSecurity.STARTTLS_REQUIRED;
        }
        return ConnectionSecurity.NONE;
    }

    static String createUri(String scheme, ConnectionSecurity security, String userInfo, String host, int port) {
        if (security == ConnectionSecurity.SSL_TLS_REQUIRED) {
            scheme += "+ssl+";
        } else if (security == ConnectionSecurity.STARTTLS_REQUIRED) {
            scheme += "+tls+";
        }
        try {
            return new URI(scheme, userInfo, host, port, null, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server settings", e);
        }
    }

    static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
