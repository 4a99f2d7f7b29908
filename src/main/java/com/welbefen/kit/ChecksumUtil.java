package com.welbefen.kit;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests of text, as lower-case hex.
 * <p>
 * hash(text) = SHA-256 of the UTF-8 bytes of text (used for device ids and database keys).
 * <p>
 * checksum(text) = HMAC-SHA256 of the UTF-8 bytes of text under the key CLIENT_KEY (UTF-8). The
 * login and SMS login send it as the X-CLIENT-CHECKSUM header over "&lt;server host&gt;:&lt;login name&gt;";
 * the server computes the same value and refuses a request whose header differs.
 */
public class ChecksumUtil {

    /**
     * Key shared by the kit and its server for the client checksum.
     */
    public static final String CLIENT_KEY = "welbefen-kit-client-checksum";

    public static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return toHex(digest.digest(text.getBytes("UTF-8")));
    }

    public static String checksum(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(CLIENT_KEY.getBytes("UTF-8"), "HmacSHA256"));
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
        return toHex(mac.doFinal(text.getBytes("UTF-8")));
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
