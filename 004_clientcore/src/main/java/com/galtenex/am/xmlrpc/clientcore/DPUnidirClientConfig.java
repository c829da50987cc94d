/*
 * Adds integrity-check and cipher settings to DPClientConfig, stored under their own keys in the
 * same map. Getter and setter names differ for the flags: hasIntegrityCheck pairs with
 * setIntegrityCheck and useSymmetricCipher with setSymmetricCipher, each pair sharing one key.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class DPUnidirClientConfig extends DPClientConfig {

	public boolean hasIntegrityCheck() {
		return getboolean("hasIntegrityCheck");
	}
	public void setIntegrityCheck(boolean hasIntegrityCheck) {
		set("hasIntegrityCheck", hasIntegrityCheck);
	}

	public String getIntegrityCheckAlgo() {
		return getString("integrityCheckAlgo");
	}
	public void setIntegrityCheckAlgo(String integrityCheckAlgo) {
		set("integrityCheckAlgo", integrityCheckAlgo);
	}

	public boolean useSymmetricCipher() {
		return getboolean("useSymmetricCipher");
	}
	public void setSymmetricCipher(boolean useSymmetricCipher) {
		set("useSymmetricCipher", useSymmetricCipher);
	}

	public String getSymmetricAlgo() {
		return getString("symmetricAlgo");
	}
	public void setSymmetricAlgo(String symmetricAlgo) {
		set("symmetricAlgo", symmetricAlgo);
	}

	public int getSymmetricKeyLength() {
		return getint("symmetricKeyLength");
	}
	public void setSymmetricKeyLength(int symmetricKeyLength) {
		set("symmetricKeyLength", symmetricKeyLength);
	}

	public String getAsymmetricAlgo() {
		return getString("asymmetricAlgo");
	}
	public void setAsymmetricAlgo(String asymmetricAlgo) {
		set("asymmetricAlgo", asymmetricAlgo);
	}
	
}
