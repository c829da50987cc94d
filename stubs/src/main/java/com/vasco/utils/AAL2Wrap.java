// Stand-in for VASCO VACMAN Controller (com.vasco.utils.AAL2Wrap): the in-process AAL2 token
// library. Reads DPX files into token blobs and verifies, generates and administers codes on the
// blobs the caller keeps; see Aal2Engine for what the stand-in does in place of the vendor's
// algorithms. The status getters report on the calling thread's last call.
package com.vasco.utils;

import com.vasco.utils.response.RespDPXGetTokenBlobsEx;
import com.vasco.utils.response.RespGenMessageActivation2;
import com.vasco.utils.response.RespVerifyDeviceCode;

public class AAL2Wrap {

	private final Aal2Engine engine = new Aal2Engine();

	public AAL2Wrap() {
	}

	// ------------------------------------------------------------ status of the last call

	public int getRetCode() {
		return engine.status().retCode;
	}

	public String getLastError() {
		return engine.status().lastError;
	}

	public String getStringResponse() {
		return engine.status().stringResponse;
	}

	public String getStringReturnHostCode() {
		return engine.status().stringReturnHostCode;
	}

	public String getStringConfirmationCode() {
		return engine.status().stringConfirmationCode;
	}

	public String AAL2DPXGetErrorMsg(int code) {
		return Aal2Engine.errorMsg(code);
	}

	// ------------------------------------------------------------ DPX files

	public String[] AAL2DPXInit(String fileName, String initKey) {
		return engine.dpxInit(fileName, initKey, null, null);
	}

	public String[] AAL2DPXInitEx(String fileName, String initKey, String operKey, String adminKey) {
		return engine.dpxInit(fileName, initKey, operKey, adminKey);
	}

	public int AAL2DPXClose() {
		return engine.dpxClose();
	}

	public int getTokenCount() {
		return engine.getTokenCount();
	}

	public int getAppliCount() {
		return engine.getAppliCount();
	}

	public String AAL2DPXGetStaticVector(KernelParms kp) {
		return engine.dpxStaticVector();
	}

	public String AAL2DPXGetMessageVector(KernelParms kp) {
		return engine.dpxMessageVector();
	}

	public Digipass AAL2DPXGetToken(String applName, KernelParms kp) {
		return engine.dpxGetToken(applName, kp);
	}

	public Digipass AAL2DPXGetTokenBlobs(short applCount, KernelParms kp) {
		return engine.dpxGetTokenBlobs(applCount, kp);
	}

	public RespDPXGetTokenBlobsEx AAL2DPXGetTokenBlobsEx(KernelParms kp) {
		return engine.dpxGetTokenBlobsEx(kp);
	}

	// ------------------------------------------------------------ codes

	public int AAL2VerifyPassword(byte[] dpData, KernelParms kp, String password, String challenge) {
		return engine.verifyPassword(dpData, kp, password, challenge);
	}

	/** As AAL2VerifyPassword; the server public key plays no part in the stand-in's codes. */
	public int AAL2VerifyPasswordEs(byte[] dpData, KernelParms kp, String password, String challenge, String serverPublicKey) {
		return engine.verifyPassword(dpData, kp, password, challenge);
	}

	public int AAL2VerifySignature(byte[] dpData, KernelParms kp, String signature, String[] signedDataFields, int fieldCount,
			int deferredSignatureData) {
		return engine.verifySignature(dpData, kp, signature, signedDataFields, fieldCount, deferredSignatureData);
	}

	public int AAL2SyncTokenAndHost(byte[] dpData, KernelParms kp, String password1, String challenge1, String password2,
			String challenge2) {
		return engine.syncTokenAndHost(dpData, kp, password1, challenge1, password2, challenge2);
	}

	public String AAL2GenerateChallenge(byte[] dpData, KernelParms kp) {
		return engine.generateChallenge(dpData, kp);
	}

	public String AAL2Unlock(byte[] dpData, KernelParms kp, String challenge) {
		return engine.unlock(dpData, kp, challenge);
	}

	public int AAL2GenPassword(byte[] dpData, KernelParms kp, String challenge) {
		return engine.genPassword(dpData, kp, challenge);
	}

	public int AAL2ChangeStaticPassword(byte[] dpData, KernelParms kp, String oldPassword, String newPassword) {
		return engine.changeStaticPassword(dpData, kp, oldPassword, newPassword);
	}

	public int AAL2ResetStaticPassword(byte[] dpData, KernelParms kp) {
		return engine.resetStaticPassword(dpData, kp);
	}

	public int AAL2ChangeEncryptedStaticPassword(byte[] dpData, KernelParms kp, String challenge, String cespr) {
		return engine.changeEncryptedStaticPassword(dpData, kp, challenge, cespr, null);
	}

	public int AAL2ChangeEncryptedStaticPasswordEs(byte[] dpData, KernelParms kp, String challenge, String cespr,
			String serverPublicKey) {
		return engine.changeEncryptedStaticPassword(dpData, kp, challenge, cespr, serverPublicKey);
	}

	public int AAL2VerifyEMVCAPMode1(byte[] dpData, KernelParms kp, String password, String challenge, String amount,
			String currency) {
		return engine.verifyEmvCap(dpData, kp, password, "MODE1|" + challenge + '|' + amount + '|' + currency);
	}

	public int AAL2VerifyEMVCAPMode2(byte[] dpData, KernelParms kp, String password, String[] signedDataFields, int tdsFlag) {
		StringBuilder sb = new StringBuilder("MODE2|").append(tdsFlag);
		for (String f : signedDataFields == null ? new String[0] : signedDataFields) {
			sb.append('|').append(f);
		}
		return engine.verifyEmvCap(dpData, kp, password, sb.toString());
	}

	public int AAL2VerifyEMVCAPMode3(byte[] dpData, KernelParms kp, String password, String challenge) {
		return engine.verifyEmvCap(dpData, kp, password, "MODE3|" + challenge);
	}

	public int AAL2MXGenAuthChar(byte[] dpData, KernelParms kp, int cardSequenceNumber, int rowIndex, int colIndex) {
		return engine.mxGenAuthChar(dpData, kp, cardSequenceNumber, rowIndex, colIndex);
	}

	public String AAL2MXGenerateChallenge(byte[] dpData, KernelParms kp, int cardSequenceNumber, int rowsNumber,
			int columnsNumber, int securityLevel) {
		return engine.mxGenerateChallenge(dpData, kp, cardSequenceNumber, rowsNumber, columnsNumber, securityLevel);
	}

	public int AAL2MXVerifyPassword(byte[] dpData, KernelParms kp, int cardSequenceNumber, String password, String challenge) {
		return engine.mxVerifyPassword(dpData, kp, cardSequenceNumber, password, challenge);
	}

	// ------------------------------------------------------------ token information and properties

	public DigipassInfo AAL2GetTokenInfo(byte[] dpData, KernelParms kp) {
		return engine.getTokenInfo(dpData, kp);
	}

	public String AAL2GetTokenSingleInfo(byte[] dpData, KernelParms kp, int field) {
		return engine.getTokenSingleInfo(dpData, kp, field);
	}

	public int AAL2GetTokenProperty(byte[] dpData, KernelParms kp, int property, byte[] value) {
		return engine.getTokenProperty(dpData, kp, property, value);
	}

	public int AAL2SetTokenProperty(byte[] dpData, KernelParms kp, int property, int value) {
		return engine.setTokenProperty(dpData, kp, property, value);
	}

	public int AAL2ResetTokenInfo(byte[] dpData, KernelParms kp) {
		return engine.resetTokenInfo(dpData, kp);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, byte[] dp3, KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2, dp3);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, byte[] dp3, byte[] dp4, KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2, dp3, dp4);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, byte[] dp3, byte[] dp4, byte[] dp5, KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2, dp3, dp4, dp5);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, byte[] dp3, byte[] dp4, byte[] dp5, byte[] dp6, KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2, dp3, dp4, dp5, dp6);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, byte[] dp3, byte[] dp4, byte[] dp5, byte[] dp6, byte[] dp7,
			KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2, dp3, dp4, dp5, dp6, dp7);
	}

	public int AAL2SyncTokenBlob(byte[] dp1, byte[] dp2, byte[] dp3, byte[] dp4, byte[] dp5, byte[] dp6, byte[] dp7,
			byte[] dp8, KernelParms kp) {
		return engine.syncTokenBlob(kp, dp1, dp2, dp3, dp4, dp5, dp6, dp7, dp8);
	}

	// ------------------------------------------------------------ activation

	public int AAL2GenActivationCodeEx(byte[] dpData, KernelParms kp, String staticVectorIn, String qaKey, String alea,
			byte[] activationFormat, byte[] snSuffix, byte[] activationCode) {
		return engine.genActivationCodeEx(dpData, kp, staticVectorIn, qaKey, alea, activationFormat, snSuffix, activationCode);
	}

	public int AAL2GenActivationCodeXErc(byte[][] dpDataTable, short applCount, KernelParms kp, String staticVectorIn,
			String sharedData, String alea, int activationFlag, byte[] serialNumberSuffix, byte[] xfad, byte[] xerc) {
		return engine.genActivationCodeXErc(dpDataTable, applCount, kp, staticVectorIn, sharedData, alea, activationFlag,
				serialNumberSuffix, xfad, xerc);
	}

	// ------------------------------------------------------------ multi-device activation and messages

	public String AAL2GenPayloadKeyBlob(byte[] dpData, KernelParms kp, String messageVector) {
		return engine.genPayloadKeyBlob(dpData, kp, messageVector);
	}

	public String AAL2GenMessageActivation1(byte[] dpData, KernelParms kp, String activationPassword, String staticVector,
			String messageVector, String activationVector) {
		return engine.genMessageActivation1(dpData, kp, activationPassword, staticVector, messageVector, activationVector);
	}

	public RespVerifyDeviceCode AAL2VerifyDeviceCode(byte[] dpData, KernelParms kp, String activationPassword, String deviceCode) {
		return engine.verifyDeviceCode(dpData, kp, activationPassword, deviceCode);
	}

	public RespGenMessageActivation2 AAL2GenMessageActivation2(byte[] dpData, String payloadKeyBlob, KernelParms kp,
			String staticVector, String messageVector, String deviceId) {
		return engine.genMessageActivation2(dpData, payloadKeyBlob, kp, staticVector, messageVector, deviceId);
	}

	public String AAL2GenMessageRequest(String payloadKeyBlob, KernelParms kp, String messageVector, String message) {
		return engine.genMessageRequest(payloadKeyBlob, kp, messageVector, message);
	}

	public int AAL2VerifyMessageSignature(byte[] dpData, KernelParms kp, int flags, String responseCode, String signedMessage,
			int deferred) {
		return engine.verifyMessageSignature(dpData, kp, flags, responseCode, signedMessage, deferred);
	}
}
