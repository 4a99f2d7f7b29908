package com.welbefen.kit;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Cursor and input-field helpers of the mail screens.
 */
public class CursorUtils {

    /**
     * A host name (letters, digits, '-' and '.') or an IPv4 address.
     */
    private static final Pattern DOMAIN = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?)*$");

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // closing is best effort
            }
        }
    }

    /**
     * True when the field holds something other than white space.
     */
    public static boolean isRequiredFieldValid(TextView view) {
        return view.getText() != null && view.getText().toString().trim().length() > 0;
    }

    /**
     * True when the trimmed field text is a plausible host name.
     */
    public static boolean isDomainFieldValid(TextView view) {
        if (view.getText() == null) {
            return false;
        }
        String domain = view.getText().toString().trim();
        return !TextUtils.isEmpty(domain) && DOMAIN.matcher(domain).matches();
    }
}
