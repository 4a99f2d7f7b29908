package com.welbefen.kit;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * One mail address with its optional display name ("personal" part), as in
 * {@code "Jane Doe" <jane@example.com>}.
 */
public class EmailAddress {

    private final String address;

    private final String personal;

    public EmailAddress(String address, String personal) {
        this.address = address;
        this.personal = TextUtils.isEmpty(personal) ? null : personal;
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /**
     * Parses a comma-separated RFC 822 address list. Entries without an address are left out; null
     * or empty text gives an empty array.
     */
    public static EmailAddress[] parse(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return new EmailAddress[0];
        }
        List<EmailAddress> addresses = new ArrayList<EmailAddress>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address)) {
                addresses.add(new EmailAddress(address, token.getName()));
            }
        }
        return addresses.toArray(new EmailAddress[addresses.size()]);
    }

    @Override
    public String toString() {
        return personal == null ? address : personal + " <" + address + ">";
    }
}
