/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns the ciphertext as lowercase
 * hex, and decrypts such hex back into a string. Both directions build the key from mStrSecretKey
 * and the vector from IV, so those values must match between encrypting and decrypting. Hex
 * encoding on the way out and hex parsing on the way in are inverse steps that let ciphertext
 * travel as text.
 */
package com.welbefen.kit.ui.widget.safeKeyboard;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecryptUtils {


    /**
     * Its bytes are the CBC initialization vector in both directions; AES requires exactly 16
     * bytes here, or cipher init throws.
     */
    private static final String IV = "a0fe7c7c98e09e8c";

    /**
     * Key material for both directions; its byte length must be 16, 24 or 32 for AES, or cipher
     * init throws.
     */
    private static String mStrSecretKey = "YOUR_AES_KEY_16B";

    public EncryptDecryptUtils() {

    }


    /**
     * 加密
     *
     * @param str 要加密内的容
     * @return 加密完的内容
     * @throws Exception
     */
    public static String encrypt(final String str) throws Exception {
        //密钥绑定
        Key key = new SecretKeySpec(mStrSecretKey.getBytes(), "AES");
        // 用AES-128位加密算法
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        //向量绑定
        AlgorithmParameterSpec iv = new IvParameterSpec(IV.getBytes());
        //初始化
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        //加密
        byte[] encrypted = cipher.doFinal(str.getBytes());
        //转成string返回
        return bytesToHex(encrypted);
    }


    /**
     * 字节数组转十六进制
     *
     * @param src 要转换的字节数组
     */
    private static String bytesToHex(byte[] src) {
        if (src == null) {
            return null;
        }

        String strNew = "";
        for (int i = 0, size = src.length; i < size; i++) {

            String ab = "";
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff"; values
            // below 16 get a leading zero, so 0x0A becomes "0a" rather than "a", keeping every
            // byte at two digits as toByte expects.
            if ((src[i] & 0xFF) < 16) {
                ab = "0" + Integer.toHexString(src[i] & 0xFF);
            } else {
                ab = Integer.toHexString(src[i] & 0xFF);
            }
            strNew += ab;

        }
        return strNew;
    }


    /**
     * 解密
     *
     * @param src 加密后的字符串
     * @return 解密后的内容
     */
    public static String decrypt(String src) {
        // Returns null for empty input and, through the catch below, for any failure.
        if (src == null || src.length() == 0) {
            return null;
        }
        byte[] raw = null;
        Key key = null;
        Cipher cipher = null;
        //这个key中的内容要和上面加密的key一致
        key = new SecretKeySpec(mStrSecretKey.getBytes(), "AES");

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new IvParameterSpec(IV.getBytes()));
            //首先将src char转成byte 然后在解密
            raw = cipher.doFinal(toByte(src));
        } catch (Exception e) {
            // Non-hex characters, ciphertext not a multiple of 16 bytes, or a padding mismatch
            // from a different key all end here as null rather than as a thrown exception.
            return null;
        }
        if (raw == null) {
            return null;
        }
        // 解密后转成String
        String originalString = new String(raw);

        return originalString;

    }

    /**
     * chars转byte
     *
     * @param s char字符串
     */
    private static byte[] toByte(String s) {
        // Reads two hex characters per byte and drops an odd trailing character; for "0aff", "ff"
        // parses to 255, which the cast wraps to -1.
        byte[] buff = new byte[s.length() / 2];
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte) Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16)
                    .intValue();
        }
        return (buff);
    }

    /**
     * 16进制数字字符集
     */
    private final static String hexString = "0123456789abcdef";

    /**
     * 字节数组转16进制字符串
     */
    private static String toHex(byte[] b) {
        // Unlike bytesToHex, null gives an empty string rather than null.
        if (b == null) {
            return "";
        }
        // 一个字节的数，
        // 转成16进制字符串
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            appendHex(sb, b[i]);
        }
        return sb.toString();
    }


    /**
     * 将字节转化为16进制字符串
     */
    private static void appendHex(StringBuffer sb, byte b) {
        // High nibble first, then low; masking after the shift strips sign extension, so byte -1
        // gives "ff".
        sb.append(hexString.charAt((b >> 4) & 0x0f)).append(
                hexString.charAt(b & 0x0f));
    }


}
