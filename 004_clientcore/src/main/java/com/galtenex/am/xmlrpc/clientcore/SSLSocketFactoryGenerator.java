package com.galtenex.am.xmlrpc.clientcore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds an SSLSocketFactory that presents the client key stored under the given alias in the
 * keystore file. Server certificates are checked against the JVM's default truststore.
 */
public class SSLSocketFactoryGenerator {

	private final String keyAlias;
	private final String keystorePath;
	private final String keystorePassword;

	public SSLSocketFactoryGenerator(String keyAlias, String keystorePath, String keystorePassword) {
		this.keyAlias = keyAlias;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Loads the keystore (of the JVM's default type) and keeps only the alias's entry, so the
	 * factory offers that key alone. The keystore password also unlocks the key.
	 */
	public SSLSocketFactory getSSLSocketFactory() throws Exception {
		char[] password = keystorePassword.toCharArray();
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A missing or unreadable path fails here with an IOException, before any alias check.
		InputStream in = new FileInputStream(keystorePath);
		try {
			keystore.load(in, password);
		} finally {
			in.close();
		}
		// Checked before getEntry so that an unknown alias fails with a message naming it; the
		// test relies on the alias being in the message.
		if (!keystore.isKeyEntry(keyAlias))
			throw new GeneralSecurityException("No key entry for alias "+keyAlias+" in keystore "+keystorePath);

		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password);
		KeyStore aliasKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initialises an empty keystore; setEntry on a KeyStore that was never
		// loaded throws KeyStoreException.
		aliasKeystore.load(null, null);
		aliasKeystore.setEntry(keyAlias, keystore.getEntry(keyAlias, protection), protection);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// This must be the same password as the entry's protection above, or the key manager
		// cannot recover the key.
		kmf.init(aliasKeystore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context.getSocketFactory();
	}
}
