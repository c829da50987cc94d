/*
 * Holds the state of one data protection session: its ID, module ID, creator UUID, creation time,
 * a random number and the raw session key. Java serialization is replaced by a single JSON string
 * in which the session key appears only encrypted by the server's crypto service, with the session
 * ID passed alongside; reading decrypts it back. The Key object form of the session key is
 * transient and not rebuilt on deserialization, so it stays null until setSessionKey is called
 * again.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProtectionSession implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final String KEY_sesId="sesId";
	private static final String KEY_moduleId="moduleId";
	private static final String KEY_creatorUUID="creatorUUID";
	private static final String KEY_creationTime="creationTime";
	private static final String KEY_randomNumber="randomNumber";
	private static final String KEY_eSessionKey="eSessionKey"; //encrypted session key
	
	private String sesId;
	private String moduleId; //data protection module ID
	private String creatorUUID; //the UUID of the creator
	private long creationTime;
	private String randomNumber;
	/**
	 * Transient so default serialization never writes it; writeObject stores it in encrypted form
	 * instead.
	 */
	private transient byte[] sessionKeyRaw;
	
	private transient volatile Key sessionKeyObj;

	public DataProtectionSession(String sessionId, String moduleId, String creatorUUID) {
		this.sesId = sessionId;
		this.moduleId = moduleId;
		this.creatorUUID = creatorUUID;
		// Wall-clock milliseconds at construction; readObject restores the stored value rather
		// than taking a new one.
		this.creationTime = System.currentTimeMillis();
	}

	public String getSesId() {
		return sesId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getCreatorUUID() {
		return creatorUUID;
	}

	public String getRandomNumber() {
		return randomNumber;
	}

	public void setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
	}

	/**
	 * Returns the internal array itself, so a caller changing it changes the session's key.
	 */
	public byte[] getSessionKeyRaw() {
		return sessionKeyRaw;
	}
	
	public void setSessionKeyRaw(byte[] sessionKey) {
		this.sessionKeyRaw = sessionKey;
	}

	public Date getCreationTime() {
		return new Date(creationTime);
	}

	/**
	 * Does not call defaultReadObject, so the stream must hold exactly the one JSON string
	 * writeObject wrote. Any missing key, randomNumber included, raises a runtime JSON exception.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		final ICryptoService cs = J2seServerContext.getInstance().getCryptoService();

		String s = (String)ois.readObject();
		JSONObject json;
		try {
			json = new JSONObject(s);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException("Failed to deserialize DataProtectionSession, msg=" + e.getMessage(), e);
		}
		String encryptedSessionKey;
		try {
			sesId = json.getString(KEY_sesId);
			moduleId = json.getString(KEY_moduleId);
			creatorUUID = json.getString(KEY_creatorUUID);
			creationTime = json.getLong(KEY_creationTime);
			randomNumber = json.getString(KEY_randomNumber);
			encryptedSessionKey = json.getString(KEY_eSessionKey);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException("Failed to deserialize DataProtectionSession, msg=" + e.getMessage(), e);
		}

		// sesId must already be restored here because it is passed to decryption, matching the
		// value writeObject encrypted with.
		sessionKeyRaw = cs.decryptValueAsBinary(encryptedSessionKey, sesId, null);
	}

	/**
	 * Encryption uses the PINEncryption key purpose and the session ID, which readObject must pass
	 * back when decrypting.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		final ICryptoService cs = J2seServerContext.getInstance().getCryptoService();

		//the session key is never written in clear
		String encryptedSessionKey = cs.encryptValue(KeyInfo.Purpose.PINEncryption, sessionKeyRaw, sesId, null);
		
		JSONObject json = new JSONObject();
		JSONUtil.put(json, KEY_sesId, sesId);
		JSONUtil.put(json, KEY_moduleId, moduleId);
		JSONUtil.put(json, KEY_creatorUUID, creatorUUID);
		JSONUtil.put(json, KEY_creationTime, creationTime);
		JSONUtil.put(json, KEY_randomNumber, randomNumber);
		JSONUtil.put(json, KEY_eSessionKey, encryptedSessionKey);

		oos.writeObject(json.toString());
	}

	/**
	 * Read without locking; the field is volatile, so a key stored by setSessionKey is visible to
	 * other threads.
	 */
	public Key getSessionKey() {
		return sessionKeyObj;
	}

	public synchronized void setSessionKey(Key sessionKey) {
		this.sessionKeyObj = sessionKey;
	}

}
