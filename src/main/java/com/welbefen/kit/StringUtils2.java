package com.welbefen.kit;

/**
 * Small string helpers of the mail screens.
 */
public class StringUtils2 {

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
