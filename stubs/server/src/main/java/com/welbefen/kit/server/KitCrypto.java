/*
 * The server side of the kit's login secrets (the kit's CryptoUtil and ChecksumUtil): the
 * X-CLIENT-CHECKSUM is HMAC-SHA256 of "<host>:<login>" under the shared client key, and a
 * password or SMS code comes as Base64(IV + AES/CBC cipher text) under SHA-256 of the nonce.
 */
package com.welbefen.kit.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KitCrypto {

    static final String CLIENT_KEY = "welbefen-kit-client-checksum";

    public static String checksum(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CLIENT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the data was not encrypted under this nonce. */
    public static String decryptWithNonce(String nonce, String data) {
        if (nonce == null || data == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(data);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
