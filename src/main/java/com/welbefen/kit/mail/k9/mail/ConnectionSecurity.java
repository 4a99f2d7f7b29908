/*
 * Lists the three transport security choices a server connection can use, each shown in spinners
 * through its label, and builds a spinner adapter over whatever subset of them the caller passes.
 */
package com.welbefen.kit.mail.k9.mail;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Transport security of a server connection. The label is what the spinners show.
 */
public enum ConnectionSecurity {

    NONE("None"),

    STARTTLS_REQUIRED("STARTTLS"),

    SSL_TLS_REQUIRED("SSL/TLS");

    private final String label;

    ConnectionSecurity(String label) {
        this.label = label;
    }

    /**
     * The adapter shows only the given array, in its order; an empty array gives an empty spinner.
     */
    public static ArrayAdapter<ConnectionSecurity> getArrayAdapter(Context context, ConnectionSecurity[] securityTypes) {
        ArrayAdapter<ConnectionSecurity> securityTypesAdapter = new ArrayAdapter<ConnectionSecurity>(context,
                android.R.layout.simple_spinner_item, securityTypes);
        securityTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return securityTypesAdapter;
    }

    @Override
    public String toString() {
        return label;
    }
}
