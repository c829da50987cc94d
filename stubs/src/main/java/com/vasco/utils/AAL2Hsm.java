// Stand-in for VASCO VACMAN Controller (com.vasco.utils.AAL2Hsm): the AAL2 token library for use
// with a VASCO functionality module in an HSM. Operations on the seed run in three steps: an
// AAL2Gen...Cmd call builds the command for the HSM, the caller sends it to the HSM, and the
// matching AAL2Proc...Reply call applies the HSM's reply to the blob.
//
// The functionality module is the vendor's own program inside the HSM, so here its work is done
// host-side by the same code as AAL2Wrap (see Aal2Engine): the Gen call computes the result on a
// copy of the blob and writes a command record into the buffer (magic "VFM1", operation, command
// id, SHA-256 of the resulting blob); the Proc call accepts the reply only for the command
// generated last on this instance and then copies the resulting blob into the caller's blob and
// returns the operation's code. Each instance holds one pending command, so callers keep one
// instance per thread.
package com.vasco.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Function;

public class AAL2Hsm {

	private static final int OP_VERIFY_PASSWORD = 1;
	private static final int OP_VERIFY_SIGNATURE = 2;
	private static final int OP_SYNC_TOKEN_AND_HOST = 3;
	private static final int OP_GEN_PASSWORD = 4;
	private static final int OP_UNLOCK = 5;
	private static final int OP_CHANGE_STATIC_PASSWORD = 6;
	private static final int OP_RESET_STATIC_PASSWORD = 7;
	private static final int OP_MIGRATE_BLOB = 8;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Aal2Engine engine = new Aal2Engine();

	/** The command generated last and not yet answered. */
	private static final class Pending {
		int op;
		byte[] blob;
		Object result;
		Aal2Engine.Status status;
	}

	private Pending pending;
	private int cmdSize;

	public AAL2Hsm() {
	}

	private int command(int op, byte[] cmd, int cmdMax, byte[] dpData, Function<byte[], Object> work) {
		byte[] copy = dpData == null ? null : dpData.clone();
		Object result = work.apply(copy);
		Pending p = new Pending();
		p.op = op;
		p.blob = copy;
		p.result = result;
		p.status = engine.status().copy();
		byte[] record = ByteBuffer.allocate(45).put("VFM1".getBytes(StandardCharsets.US_ASCII)).put((byte) op)
				.putLong(RANDOM.nextLong()).put(Aal2Engine.sha256(copy == null ? new byte[0] : copy)).array();
		if (cmd == null || cmdMax < record.length || cmd.length < record.length) {
			pending = null;
			return engine.error(Aal2Engine.BUFFER_TOO_SMALL);
		}
		System.arraycopy(record, 0, cmd, 0, record.length);
		cmdSize = record.length;
		pending = p;
		return Aal2Engine.OK;
	}

	private Object reply(int op, byte[] reply, int replySize, byte[] dpData) {
		Pending p = pending;
		if (p == null || p.op != op) {
			return engine.error(Aal2Engine.HSM_SEQUENCE_ERROR);
		}
		// Only replySize is checked here; the bytes of reply are never read, so any reply of valid
		// size is accepted for the pending command of the same operation. The vendor's library
		// instead takes the result from what the HSM sends back.
		if (replySize < 0 || (reply != null && replySize > reply.length)) {
			return engine.error(Aal2Engine.INVALID_PARAMETER);
		}
		pending = null;
		if (p.blob != null && dpData != null && dpData.length == p.blob.length) {
			System.arraycopy(p.blob, 0, dpData, 0, dpData.length);
		}
		engine.setStatus(p.status);
		return p.result;
	}

	private int intReply(int op, byte[] reply, int replySize, byte[] dpData) {
		return (Integer) reply(op, reply, replySize, dpData);
	}

	/** Length of the command written by the last AAL2Gen...Cmd call. */
	public int GetIntCmdSize() {
		return cmdSize;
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

	public String AAL2GetErrorMsg(int code) {
		return Aal2Engine.errorMsg(code);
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

	public Digipass AAL2DPXGetToken(String applName, KernelParms kp) {
		return engine.dpxGetToken(applName, kp);
	}

	public Digipass AAL2DPXGetTokenBlobs(short applCount, KernelParms kp) {
		return engine.dpxGetTokenBlobs(applCount, kp);
	}

	/** Name of the transport key the DPX file read last is protected with, "" for none. */
	public String GetTransportKeyName() {
		return engine.transportKeyName();
	}

	public String GetTransportKeyKCV() {
		return engine.transportKeyKcv();
	}

	// ------------------------------------------------------------ HSM commands and replies

	public int AAL2GenVerifyPasswordCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV, String password, String challenge) {
		return command(OP_VERIFY_PASSWORD, cmd, cmdSize, dpData, b -> engine.verifyPassword(b, kp, password, challenge));
	}

	public int AAL2ProcVerifyPasswordReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_VERIFY_PASSWORD, reply, replySize, dpData);
	}

	public int AAL2GenVerifySignatureCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV, String signature, String[] signedDataFields, int fieldCount, int deferredSignatureData) {
		return command(OP_VERIFY_SIGNATURE, cmd, cmdSize, dpData,
				b -> engine.verifySignature(b, kp, signature, signedDataFields, fieldCount, deferredSignatureData));
	}

	public int AAL2ProcVerifySignatureReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_VERIFY_SIGNATURE, reply, replySize, dpData);
	}

	public int AAL2GenSyncTokenAndHostCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV, String password1, String challenge1, String password2, String challenge2) {
		return command(OP_SYNC_TOKEN_AND_HOST, cmd, cmdSize, dpData,
				b -> engine.syncTokenAndHost(b, kp, password1, challenge1, password2, challenge2));
	}

	public int AAL2ProcSyncTokenAndHostReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_SYNC_TOKEN_AND_HOST, reply, replySize, dpData);
	}

	public int AAL2GenGenPasswordCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV, String challenge) {
		return command(OP_GEN_PASSWORD, cmd, cmdSize, dpData, b -> engine.genPassword(b, kp, challenge));
	}

	public int AAL2ProcGenPasswordReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_GEN_PASSWORD, reply, replySize, dpData);
	}

	public int AAL2GenUnlockCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV, String challenge) {
		return command(OP_UNLOCK, cmd, cmdSize, dpData, b -> engine.unlock(b, kp, challenge));
	}

	/** The unlock code, or null when the command failed (see getRetCode). */
	public String AAL2ProcUnlockReply(byte[] reply, int replySize, byte[] dpData) {
		Object r = reply(OP_UNLOCK, reply, replySize, dpData);
		return r instanceof String ? (String) r : null;
	}

	public int AAL2GenChangeStaticPasswordCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV, String oldPassword, String newPassword) {
		return command(OP_CHANGE_STATIC_PASSWORD, cmd, cmdSize, dpData,
				b -> engine.changeStaticPassword(b, kp, oldPassword, newPassword));
	}

	public int AAL2ProcChangeStaticPasswordReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_CHANGE_STATIC_PASSWORD, reply, replySize, dpData);
	}

	public int AAL2GenResetStaticPasswordCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String storageKeyName,
			String storageKeyIV) {
		return command(OP_RESET_STATIC_PASSWORD, cmd, cmdSize, dpData, b -> engine.resetStaticPassword(b, kp));
	}

	public int AAL2ProcResetStaticPasswordReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_RESET_STATIC_PASSWORD, reply, replySize, dpData);
	}

	public int AAL2GenMigrateBlobCmd(byte[] cmd, int cmdSize, byte[] dpData, KernelParms kp, String decryptionKeyName,
			String decryptionKeyIV, String decryptionKeyKCV, String encryptionKeyName, String encryptionKeyIV) {
		return command(OP_MIGRATE_BLOB, cmd, cmdSize, dpData, b -> engine.migrateBlob(b, kp));
	}

	public int AAL2ProcMigrateBlobReply(byte[] reply, int replySize, byte[] dpData) {
		return intReply(OP_MIGRATE_BLOB, reply, replySize, dpData);
	}

	// ------------------------------------------------------------ calls without the HSM

	public int AAL2VerifyPasswordEs(byte[] dpData, KernelParms kp, String password, String challenge, String serverPublicKey) {
		return engine.verifyPassword(dpData, kp, password, challenge);
	}

	public int AAL2ChangeEncryptedStaticPassword(byte[] dpData, KernelParms kp, String challenge, String cespr) {
		return engine.changeEncryptedStaticPassword(dpData, kp, challenge, cespr, null);
	}

	public int AAL2ChangeEncryptedStaticPasswordEs(byte[] dpData, KernelParms kp, String challenge, String cespr,
			String serverPublicKey) {
		return engine.changeEncryptedStaticPassword(dpData, kp, challenge, cespr, serverPublicKey);
	}

	public String AAL2GenerateChallenge(byte[] dpData, KernelParms kp) {
		return engine.generateChallenge(dpData, kp);
	}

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
}
