/*
 * Builds an in-memory KeyStore of the platform default type that holds a single X.509 certificate.
 * The certificate is parsed from a bundled raw resource and stored under the alias "ca".
 */
package com.welbefen.kit;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class ClientCertificateLoader {

	public static KeyStore loadKeyStore(Context context) throws Exception {

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = new BufferedInputStream(context.getResources()
				.openRawResource(R.raw.client));
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);

		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with a null stream and password creates an empty keystore; setCertificateEntry
		// throws if the keystore was never loaded.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);
		return keyStore;
	}
}
