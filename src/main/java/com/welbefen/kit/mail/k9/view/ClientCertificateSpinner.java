package com.welbefen.kit.mail.k9.view;

/**
 * The choice of a client certificate; the setup screens only listen for its changes.
 */
public class ClientCertificateSpinner {

    public interface OnClientCertificateChangedListener {
        void onClientCertificateChanged(String alias);
    }
}
