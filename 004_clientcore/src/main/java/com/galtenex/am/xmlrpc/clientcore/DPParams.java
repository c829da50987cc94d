/*
 * pki, pk and randomNumber have no setters and are filled only by newInstance, while
 * encryptedCookies and e2eeSesToken can be set later on the same map.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class DPParams extends AbstractTransferObject {

	public int getPki() {
		return getint("pki");
	}
	public String getPk() {
		return getString("pk");
	}
	public String getRandomNumber() {
		return getString("randomNumber");
	}
	public String getEncryptedCookies() {
		return getString("encryptedCookies");
	}
	public void setEncryptedCookies(String encryptedCookies) {
		set("encryptedCookies", encryptedCookies);
	}
	public String getE2eeSesToken() {
		return getString("e2eeSesToken");
	}
	public void setE2eeSesToken(String e2eeSesToken) {
		set("e2eeSesToken", e2eeSesToken);
	}
	public static DPParams newInstance(int pki, String pk, String randomNumber) {
		DPParams p = new DPParams();
		p.set("pki", pki);
		p.set("pk", pk);
		p.set("randomNumber", randomNumber);
		return p;
	}
	
}
