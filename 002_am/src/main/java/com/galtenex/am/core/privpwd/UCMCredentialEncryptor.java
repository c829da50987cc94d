/*
 * Encrypts and decrypts a credential's password through the server's crypto service, using the
 * server context singleton and its server session taken at construction. Encryption uses the key
 * info stored on the credential's password safe, encodes the clear password as UTF-8 and binds the
 * credential's UUID. Decryption passes the stored value and the same UUID, without a key id.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.UnsupportedEncodingException;

public class UCMCredentialEncryptor {
	private IServerContext context;
	private ISession session;
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	public UCMCredentialEncryptor() {
		context = J2seServerContext.getInstance();
		session = context.getServerSession();
	}
	
	public void encrypt(IUCMCredential credential) {
		IKeyInfo keyInfo = getKeyInfo(credential);
		try {
			String encrypted = context.getCryptoService().encryptValue(keyInfo.getKeyId(), 
					credential.getPassword().getClearValue().getBytes(DEFAULT_CHARSET), credential.getUUID(), null);
			credential.setEncryptedPassword(encrypted);
		} catch (UnsupportedEncodingException e) {
			throw new BaseRuntimeException("Failed to encrypt credential with char encoding: " + DEFAULT_CHARSET, e);
		}
	}
	
	public String getDecryptedPassword(IUCMCredential credential) {
		return context.getCryptoService().decryptValue(credential.getValue(), credential.getUUID(), null);
	}
	
	private IKeyInfo getKeyInfo(IUCMCredential credential) {
		IPasswordSafe safe = credential.getPasswordSafe();
		// The safe is reloaded in full through the query service before its key attribute is read
		// by the safe-key definition's name.
		safe = (IPasswordSafe)context.getQueryService().getCompleteObject(session, safe, null, null);
		
		return (KeyInfo)safe.getAttributeBaseObjectValueWithDefault(IPasswordSafe.DEF_PasswordSafeKey.getName());
	}
}
