package com.galtenex.am.infra;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an SSLSocketFactory for the server's outgoing client TLS: it presents the client key
 * stored under the given alias in the keystore file, and checks server certificates against the
 * given truststore file.
 */
public class SSLSocketFactoryGenerator {

	private final String keyAlias;
	private final String keystorePath;
	private final String keystorePassword;
	private final String truststorePath;
	private final String truststorePassword;

	public SSLSocketFactoryGenerator(String keyAlias, String keystorePath, String keystorePassword,
			String truststorePath, String truststorePassword) {
		this.keyAlias = keyAlias;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.truststorePath = truststorePath;
		this.truststorePassword = truststorePassword;
	}

	/**
	 * Loads both stores (of the JVM's default type). Only the alias's entry of the keystore is
	 * kept, so the factory offers that key alone; the keystore password also unlocks the key.
	 */
	public SSLSocketFactory getSSLSocketFactory() throws Exception {
		char[] password = keystorePassword.toCharArray();
		KeyStore keystore = load(keystorePath, password);
		// Fails early, before any store is built, when the alias is missing or names only a
		// certificate.
		if (!keystore.isKeyEntry(keyAlias))
			throw new GeneralSecurityException("No key entry for alias "+keyAlias+" in keystore "+keystorePath);

		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password);
		// Copying the one entry into a fresh store keeps the other keys of the keystore out of the
		// key manager.
		KeyStore aliasKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A new store must be loaded, here empty, before setEntry accepts entries.
		aliasKeystore.load(null, null);
		// The keystore password doubles as the key's password, both when the entry is read and
		// when it is stored.
		aliasKeystore.setEntry(keyAlias, keystore.getEntry(keyAlias, protection), protection);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(aliasKeystore, password);

		// The truststore is opened with its own password; the keystore's is not tried.
		KeyStore truststore = load(truststorePath, truststorePassword.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom means the default source is used.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	private static KeyStore load(String path, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password);
		} finally {
			// Closed even when load fails, e.g. on a wrong password.
			in.close();
		}
		return store;
	}
}
