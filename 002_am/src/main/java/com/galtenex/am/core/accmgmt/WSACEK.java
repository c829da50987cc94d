/*
 * Builds a pseudo application named WSACEK that carries session keys encrypted for a client.
 * retrieveSessionKeys derives a shared secret by Diffie-Hellman from the client's public key and
 * turns it into a 16-byte AES-GCM key. It then encrypts up to three session keys from the crypto
 * service with that key and stores them, with the server's DH public key, as attributes.
 * toApplicationTO returns that object afterwards and is null until the method completes.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.crypto.CryptoService;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.CryptoUtilEx;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.AEADParameters;

public class WSACEK {
	private static Logger logger = Logger.getLogger(WSACEK.class);
	
	private ApplicationTO application;
	
	public ApplicationTO toApplicationTO() {
		return application;
	}

	/**
	 *
	 * @param params may contain
	 * <ul>
	 * <li>"WSACEK.index" - the session key index (optional)</li>
	 * <li>"WSACEK.DHPublicKey" - Client's ephemeral DH public key</li>
	 * <li>"WSACEK.iv" - initialization vector for AESGCM cipher</li>
	 * </ul>
	 */
	public void retrieveSessionKeys(IServerContext cx, Map<String, String> params) throws InvalidKeyException, 
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidParameterSpecException, 
			InvalidKeySpecException, IllegalStateException, InvalidCipherTextException {
		
		ApplicationTO ato = new ApplicationTO();
		ato.setUUID("WSACEK");
		ato.setId("WSACEK");
		ato.setName("WSACEK");
		
		// generate DH key pair from the client's public key
		byte[] dhPubKeyEnc = Base64.decode(params.get("WSACEK.DHPublicKey").getBytes());
		// The server key pair is generated from the client's encoded key; the secret then comes
		// from the server private key and that same client key.
		KeyPair dhKeyPair = CryptoUtil.generateDHKeyPair(dhPubKeyEnc);
		byte[] secret = CryptoUtil.deriveDHSecretKey(dhKeyPair.getPrivate(), dhPubKeyEnc);
		
		// use first 128 bits of the shared secret (repeated if shorter) as AESGCM key
		byte[] seckey = new byte[16];
		for (int i = 0, j = 0; i < seckey.length; i ++, j ++) {
			if (j > secret.length - 1) {
				j = 0;
			}
			seckey[i] = secret[j];
		}
		
		CryptoService cryptoService = (CryptoService) cx.getCryptoService();
		int index = cryptoService.getActiveSessionKeyIndex();
		
		if (params.get("WSACEK.index") != null) {
			// The active index is passed as the fallback to parseInt.
			index = TypeUtil.parseInt(params.get("WSACEK.index"), index);
		}
		
		// Walks down from index for at most three keys and never reaches 0: index 5 yields keys 5,
		// 4 and 3, index 2 yields 2 and 1, and index 1 yields only 1.
		for (int i = index; i > index - 3 && i > 0; i --) {
			KeyInfoTO.SymmetricKeyInfo info = cryptoService.getSessionKey(i, null);
		
			ato.setAttributeValue("algo." + i, info.getAlgorithm());
				ato.setAttributeValue("algoComplete." + i, info.getCompleteAlgorithm());
			byte[] kb = Base64.decode(info.getEncodedKey().getBytes());
			AEADParameters aeadp = CryptoUtilEx.getAEADParams(seckey, 
				secret, 
				Base64.decode(params.get("WSACEK.iv").getBytes()));
			byte[] enckey = CryptoUtilEx.encryptAESGCM(aeadp, kb);	
	
			// Written on every pass with the same value; the names key.i, algo.i and
			// algoComplete.i carry the session key index.
			ato.setAttributeValue("WSACEK.DHPublicKey", new String(Base64.encode(dhKeyPair.getPublic().getEncoded())));
			ato.setAttributeValue("key."+i, new String(Base64.encode(enckey)));
			logger.info(
				"DHPublicKey/WSA: " + params.get("WSACEK.DHPublicKey") + "\n" +
				"DHPublicKey/AM : " + ato.getAttributeStringValue("WSACEK.DHPublicKey") + "\n" +
				"WSACEK/AESGCM  : key." + i + "=" + ato.getAttributeStringValue("key."+i));
		}
		
		// Assigned only after every key is processed, so an exception leaves the previous
		// application value in place.
		application = ato;
	}
}
