// Stand-in for VASCO DIGIPASS Secure Channel server SDK (com.vasco.dsappserver.response.RegistrationResponse):
// the encrypted activation data returned by DSAPPServer.encryptActivationData, each value hex.
package com.vasco.dsappserver.response;

public class RegistrationResponse {

	private final String encryptedServerPublicKey;
	private final String xFad;
	private final String xErc;
	private final String serverInitialVector;
	private final String encryptedNonces;

	public RegistrationResponse(String encryptedServerPublicKey, String xFad, String xErc, String serverInitialVector,
			String encryptedNonces) {
		this.encryptedServerPublicKey = encryptedServerPublicKey;
		this.xFad = xFad;
		this.xErc = xErc;
		this.serverInitialVector = serverInitialVector;
		this.encryptedNonces = encryptedNonces;
	}

	public String getEncryptedServerPublicKey() {
		return encryptedServerPublicKey;
	}

	public String getXFad() {
		return xFad;
	}

	public String getxErc() {
		return xErc;
	}

	public String getServerInitialVector() {
		return serverInitialVector;
	}

	public String getEncryptedNonces() {
		return encryptedNonces;
	}
}
