// Stand-in for VASCO DIGIPASS Secure Channel server SDK (com.vasco.dsappserver.DSAPPServer):
// encrypts the activation data (FAD and registration code) for a device that sent its public key.
//
// The vendor's protocol is its own; this stand-in uses JDK cryptography only:
// - the client public key is an EC (P-256) X.509 SubjectPublicKeyInfo, given as hex or Base64;
// - the server makes an EC key pair and an ECDH shared secret with the client key;
// - the session key is SHA-256(ECDH secret + shared secret + client initial vector), first 16 bytes;
// - FAD, ERC and 32 random server nonces are AES-128/CBC/PKCS5 under the session key and a
//   random server IV; the server public key is AES-128/CBC/PKCS5 under SHA-256(shared secret)
//   (first 16 bytes) and the same IV, so that only a holder of the shared secret can use it.
package com.vasco.dsappserver;

import com.vasco.dsappserver.response.RegistrationResponse;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DSAPPServer {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static RegistrationResponse encryptActivationData(String sharedSecret, String fad, String erc,
			String clientPublicKey, String initialVector) throws Exception {
		if (sharedSecret == null || sharedSecret.isEmpty()) {
			throw new IllegalArgumentException("shared secret is missing");
		}
		if (fad == null || fad.isEmpty()) {
			throw new IllegalArgumentException("activation data is missing");
		}
		PublicKey client = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(clientPublicKey)));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
		KeyPair server = kpg.generateKeyPair();
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(server.getPrivate());
		ka.doPhase(client, true);
		byte[] z = ka.generateSecret();

		byte[] secret = sharedSecret.getBytes(StandardCharsets.UTF_8);
		byte[] clientIv = initialVector == null ? new byte[0] : initialVector.getBytes(StandardCharsets.UTF_8);
		byte[] sessionKey = Arrays.copyOf(sha256(z, secret, clientIv), 16);
		byte[] secretKey = Arrays.copyOf(sha256(secret), 16);

		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		byte[] nonces = new byte[32];
		RANDOM.nextBytes(nonces);

		return new RegistrationResponse(
				hex(encrypt(secretKey, iv, server.getPublic().getEncoded())),
				hex(encrypt(sessionKey, iv, fad.getBytes(StandardCharsets.US_ASCII))),
				erc == null ? null : hex(encrypt(sessionKey, iv, erc.getBytes(StandardCharsets.US_ASCII))),
				hex(iv),
				hex(encrypt(sessionKey, iv, nonces)));
	}

	private static byte[] decode(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("client public key is missing");
		}
		if (key.matches("(?i)([0-9a-f]{2})+")) {
			byte[] b = new byte[key.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
			}
			return b;
		}
		return Base64.getDecoder().decode(key.trim());
	}

	private static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts) {
			md.update(p);
		}
		return md.digest();
	}

	private static byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
