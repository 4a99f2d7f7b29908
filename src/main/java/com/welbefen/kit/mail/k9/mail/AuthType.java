package com.welbefen.kit.mail.k9.mail;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * How the user authenticates: a password (PLAIN) or a client certificate (EXTERNAL).
 */
public enum AuthType {

    PLAIN("Normal password", "Password, transmitted insecurely"),

    EXTERNAL("Client certificate", "Client certificate");

    private final String label;

    private final String insecureLabel;

    private boolean insecure = false;

    AuthType(String label, String insecureLabel) {
        this.label = label;
        this.insecureLabel = insecureLabel;
    }

    public static ArrayAdapter<AuthType> getArrayAdapter(Context context) {
        ArrayAdapter<AuthType> authTypesAdapter = new ArrayAdapter<AuthType>(context,
                android.R.layout.simple_spinner_item, values());
        authTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return authTypesAdapter;
    }

    /**
     * Switches the label between the normal and the "insecure" wording, and lets the adapter
     * show the change.
     */
    public void useInsecureText(boolean insecure, ArrayAdapter<AuthType> authTypesAdapter) {
        this.insecure = insecure;
        authTypesAdapter.notifyDataSetChanged();
    }

    @Override
    public String toString() {
        return insecure ? insecureLabel : label;
    }
}
