/*
 * Validates TLS server certificate chains first with the platform's default trust store. If that
 * check rejects the chain, it tries a trust manager built from a supplied key store instead. Null
 * or empty chains are rejected outright. Every failure surfaces as the platform check's original
 * exception, so callers see a single error source.
 */
package com.welbefen.kit;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <p/>
 * An X509TrustManager that checks server certificates against the system trust store first,
 * then against the given key store.
 * <p/>
 */
public class ChainTrustManager implements X509TrustManager {

    /**
     * Comes from an "X509" TrustManagerFactory initialised with a null key store, which selects
     * the platform defaults.
     */
    private X509TrustManager systemTrustManager;
    /**
     * Stays null when building it from the key store fails; in that case only the platform check
     * can accept a chain.
     */
    private X509TrustManager customTrustManager;

    public ChainTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init((KeyStore)null);// init system trust manager
        systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        try {
            customTrustManager = (X509TrustManager) createTrustManagers(keyStore)[0];// init custom trust manager
        } catch (Exception e) {
            // The failure is only printed, so construction still succeeds without the custom
            // manager.
            e.printStackTrace();
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Null and empty chains are rejected before either trust manager is consulted.
        if (chain == null) {
            throw new CertificateException("");
        }
        if (chain.length == 0) {
            throw new CertificateException("");
        }
        try {
            systemTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ex) {
            // On the fallback path, the leaf certificate's validity period is checked first and
            // then the custom manager. Any failure there, including a missing custom manager,
            // rethrows the platform check's exception instead of the new one.
            try {
                chain[0].checkValidity();
                if (null != customTrustManager) {
                    customTrustManager.checkServerTrusted(chain, authType);
                } else {
                    throw ex;
                }
            } catch (Exception e) {
                throw ex;
            }

        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Uses the factory's default algorithm; the constructor keeps only the first manager returned.
     */
    private TrustManager[] createTrustManagers(KeyStore keyStore) throws Exception {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        return trustManagerFactory.getTrustManagers();
    }
}
