package com.welbefen.kit;

import java.util.regex.Pattern;

/**
 * Checks that a text is a single plain e-mail address (local-part@domain).
 */
public class EmailAddressValidator {

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public boolean isValid(String text) {
        return text != null && EMAIL_ADDRESS.matcher(text.trim()).matches();
    }
}
