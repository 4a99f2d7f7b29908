package com.welbefen.kit;

import android.text.Spannable;
import android.text.util.Linkify;

/**
 * Finds web addresses, mail addresses and phone numbers in text and marks them as links.
 */
public class LinkUtils {

    /**
     * Adds URLSpans for the kinds of link in the Linkify mask (for example Linkify.ALL); returns
     * whether any link was found.
     */
    public static boolean addLinks(Spannable text, int mask) {
        return Linkify.addLinks(text, mask);
    }
}
