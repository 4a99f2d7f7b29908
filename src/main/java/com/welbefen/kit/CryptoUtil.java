package com.welbefen.kit;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the secrets sent at login.
 * <p>
 * generateNonce() = 16 random bytes as 32 lower-case hex characters; a new one for each login.
 * <p>
 * encryptWithNonce(nonce, text): key = SHA-256 of the UTF-8 bytes of the nonce (an AES-256 key);
 * AES/CBC/PKCS5Padding with a random 16-byte IV over the UTF-8 bytes of text; the result is
 * Base64 (no line breaks) of IV followed by the cipher text. The request carries the nonce in the
 * "nonce" field, so the server derives the same key and decrypts "password" (or "valid_code").
 * <p>
 * decrypt(data) undoes the same scheme with the key derived from KEYBOARD_KEY instead of a nonce;
 * it reads what a safe keyboard hands over when client_enable_safe_keyboard is on. KEYBOARD_KEY is
 * made at random in each run of the app, so no copy of the app holds it.
 */
public class CryptoUtil {

    /**
     * Key text shared with the safe keyboard in this run of the app.
     */
    public static final String KEYBOARD_KEY = UUID.randomUUID().toString();

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return ChecksumUtil.toHex(bytes);
    }

    public static String encryptWithNonce(String nonce, String text) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(nonce), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String data) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(KEYBOARD_KEY), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec deriveKey(String secret) throws GeneralSecurityException, java.io.UnsupportedEncodingException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }
}
