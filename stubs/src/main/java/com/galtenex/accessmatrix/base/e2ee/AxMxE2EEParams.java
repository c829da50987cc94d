// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.e2ee): the parameters
// of an end-to-end encrypted exchange that the server hands the client: session id, the server's
// public key ("modulus,exponent,check value" in hex) and its index, the server random (hex) and
// when the session expires (milliseconds since the epoch, as text).
package com.galtenex.accessmatrix.base.e2ee;

import com.galtenex.accessmatrix.base.pam.PreAutheSession;

public class AxMxE2EEParams {

	private String sid;
	private String pubKey;
	private String pubKeyIndex;
	private String serverRandom;
	private String expiryTimestamp;

	/**
	 * Parameters for a pre-authentication session: its id and expiry.
	 */
	public static AxMxE2EEParams newInstanceFrom(PreAutheSession session) {
		AxMxE2EEParams p = new AxMxE2EEParams();
		p.setSid(session.getSid());
		p.setExpiryTimestamp(String.valueOf(session.getExpiryTime()));
		return p;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getPubKey() {
		return pubKey;
	}

	public void setPubKey(String pubKey) {
		this.pubKey = pubKey;
	}

	public String getPubKeyIndex() {
		return pubKeyIndex;
	}

	public void setPubKeyIndex(String pubKeyIndex) {
		this.pubKeyIndex = pubKeyIndex;
	}

	public String getServerRandom() {
		return serverRandom;
	}

	public void setServerRandom(String serverRandom) {
		this.serverRandom = serverRandom;
	}

	public String getExpiryTimestamp() {
		return expiryTimestamp;
	}

	public void setExpiryTimestamp(String expiryTimestamp) {
		this.expiryTimestamp = expiryTimestamp;
	}
}
