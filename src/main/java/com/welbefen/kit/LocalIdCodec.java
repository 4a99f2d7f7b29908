package com.welbefen.kit;

import java.io.UnsupportedEncodingException;

/**
 * Turns a local file path into the id a web page sees as mxLocalResources://<id>, and back. The id
 * is the path's UTF-8 bytes in lower-case hex, so it stays the same when the web view changes the
 * case of the address. Example: "/a.jpg" gives "2f612e6a7067".
 */
public class LocalIdCodec {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(String path) throws UnsupportedEncodingException {
        byte[] bytes = path.getBytes("UTF-8");
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]);
            sb.append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Text that is not an even run of hex digits throws IllegalArgumentException.
     */
    public static String decode(String localId) throws UnsupportedEncodingException {
        if (localId.length() % 2 != 0) {
            throw new IllegalArgumentException("Bad local id: " + localId);
        }
        byte[] bytes = new byte[localId.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(localId.charAt(2 * i), 16);
            int low = Character.digit(localId.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Bad local id: " + localId);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new String(bytes, "UTF-8");
    }
}
