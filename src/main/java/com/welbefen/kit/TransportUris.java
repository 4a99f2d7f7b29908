/*
 * Converts an outgoing server's settings to and from transport URI text. decodeTransportUri reads
 * the security from the scheme and the user name, password and auth type from the colon-separated
 * user info. createTransportUri always writes all three user-info parts, so its output decodes
 * through the three-part branch.
 */
package com.welbefen.kit;

import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Transport URIs of outgoing servers: {@code smtp[+tls+|+ssl+]://user:password:AUTHTYPE@host:port}.
 * The older forms {@code smtp+tls} and {@code smtp+ssl}, two-part user info and no user info at all
 * are read too.
 */
public class TransportUris {

    public static ServerSettings decodeTransportUri(String uri) {
        URI transportUri;
        try {
            transportUri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid transport URI", e);
        }
        String scheme = transportUri.getScheme();
        // The test is on the prefix only, so any scheme that starts with smtp passes. A URI
        // without a scheme gives null and is rejected.
        if (scheme == null || !scheme.startsWith("smtp")) {
            throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
        }
        String username = null;
        String password = null;
        AuthType authType = AuthType.PLAIN;
        String userInfo = transportUri.getUserInfo();
        if (userInfo != null) {
            // Limit -1 keeps empty trailing parts: "user::PLAIN" gives [user, , PLAIN], so the
            // password is the decoded empty text, not null.
            String[] parts = userInfo.split(":", -1);
            username = StoreUris.decode(parts[0]);
            if (parts.length > 1) {
                password = StoreUris.decode(parts[1]);
            }
            if (parts.length > 2) {
                // Enum valueOf throws IllegalArgumentException for a name that is not an AuthType
                // constant.
                authType = AuthType.valueOf(StoreUris.decode(parts[2]));
            }
        }
        return new ServerSettings("SMTP", transportUri.getHost(), transportUri.getPort(),
                StoreUris.securityOf(scheme), authType, username, password, null);
    }

    public static String createTransportUri(ServerSettings server) {
        AuthType authType = server.authenticationType == null ? AuthType.PLAIN : server.authenticationType;
        String userInfo = StoreUris.encode(server.username) + ":" + StoreUris.encode(server.password) + ":"
                + StoreUris.encode(authType.name());
        return StoreUris.createUri("smtp", server.connectionSecurity, userInfo, server.host, server.port);
    }
}
