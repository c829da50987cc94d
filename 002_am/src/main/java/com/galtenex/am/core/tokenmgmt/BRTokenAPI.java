/*
 * Base for the token backends: it declares the operations BRToken forwards, each taking the
 * token's security blob, and holds helpers that both subclasses share. checkResult turns native
 * return codes into TokenException, and toLong parses signing data into numbers. The nested enums
 * map native status codes to ObjectStatus and data-field counts to transaction identifiers.
 * Subclasses call the native library and pass each return code through checkResult.
 */
package com.galtenex.am.core.tokenmgmt;

import br.com.brtoken.safecoreapi.SafeCOREAPI;

import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.exception.TokenException;

import java.util.Map;

public abstract class BRTokenAPI {

	protected static void checkResult(int result, String function) throws TokenException {

		// Codes 0, 7 and 8 are accepted; any other code throws TokenException carrying that code
		// and the library's message for it.
		if (result != 0 && result != 7 && result != 8) {
			throw new TokenException(result, SafeCOREAPI.BRTErrorMessage(result));
		}
	}

	/**
	 * Result of decrypting a key file: the blob to store, the model name and the initial status.
	 */
	static class BRTokenStruct {
		private byte[] blob;
		private String model;
		private ObjectStatus status;

		public byte[] getBlob() {
			return blob;
		}

		public void setBlob(byte[] blob) {
			this.blob = blob;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public ObjectStatus getStatus() {
			return status;
		}

		public void setStatus(ObjectStatus status) {
			this.status = status;
		}
	}

	/**
	 * Several native codes share one ObjectStatus: 0, 2 and 3 all map to Locked.
	 */
	enum BRTokenStatus {
		INACTIVE(0, ObjectStatus.Locked), ACTIVE(1, ObjectStatus.Activated), BLOCKED_MANUAL(2, ObjectStatus.Locked),
		BLOCKED_AUTO(3, ObjectStatus.Locked), EXPIRED(4, ObjectStatus.Expired);

		private final int intValue;
		private final ObjectStatus objectStatus;

		BRTokenStatus(int intValue, ObjectStatus objectStatus) {
			this.intValue = intValue;
			this.objectStatus = objectStatus;
		}

		public int getIntValue() {
			return intValue;
		}

		public ObjectStatus getObjectStatus() {
			return objectStatus;
		}

		/**
		 * An unknown native code throws IllegalArgumentException rather than TokenException.
		 */
		public static BRTokenStatus getValue(int intValue) {
			for (BRTokenStatus status : BRTokenStatus.values()) {
				if (status.getIntValue() == intValue) {
					return status;
				}
			}
			throw new IllegalArgumentException("Status not found");
		}

		/**
		 * Returns the first match in declaration order, so Locked yields INACTIVE and never
		 * BLOCKED_MANUAL or BLOCKED_AUTO; an ObjectStatus with no match also yields INACTIVE.
		 */
		public static BRTokenStatus getValue(ObjectStatus objectStatus) {
			for (BRTokenStatus status : BRTokenStatus.values()) {
				if (status.getObjectStatus() == objectStatus) {
					return status;
				}
			}
			return INACTIVE;
		}
	}

	/**
	 * Maps the number of data fields to the native transaction identifier: one value gives
	 * INVESTMENT with identifier 6, two give PAYMENT with 3, three give TRANSFER with 2, and four
	 * give INTERBANK_WIRE with 1.
	 */
	enum BRTokenTransactionType {
		INVESTMENT((byte) 1, (byte) 6), TRANSFER((byte) 3, (byte) 2), PAYMENT((byte) 2, (byte) 3), INTERBANK_WIRE(
				(byte) 4, (byte) 1);

		private final byte dataLength;
		private final byte txId;

		BRTokenTransactionType(byte dataLength, byte txId) {
			this.dataLength = dataLength;
			this.txId = txId;
		}

		public byte getDataLength() {
			return dataLength;
		}

		public byte getTxId() {
			return txId;
		}

		/**
		 * Any count other than 1 to 4, zero included, throws IllegalArgumentException.
		 */
		public static BRTokenTransactionType getTransaction(int dataLength) {
			for (BRTokenTransactionType tx : BRTokenTransactionType.values()) {
				if (tx.getDataLength() == dataLength) {
					return tx;
				}
			}
			throw new IllegalArgumentException("Transaction is not supported");
		}
	}

	/**
	 * Each entry must parse as a decimal long: "12" becomes 12L, while "1.5" or "abc" makes the
	 * whole call throw TokenException with code 75 and the library's message for that code.
	 */
	protected static long[] toLong(String[] data) throws TokenException {
		long[] lData = new long[data.length];
		try {
			for (int i = 0; i < data.length; i++) {
				lData[i] = Long.valueOf(data[i]);
			}
			return lData;
		} catch (NumberFormatException e) {
			throw new TokenException(75, SafeCOREAPI.BRTErrorMessage(75));
		}
	}

	public abstract void activateToken(byte[] blob, boolean activate) throws TokenException;

	public abstract String generateSigningCmd(byte[] blob, String[] data) throws TokenException;

	public abstract void checkSignature(byte[] blob, String[] data, String signature) throws TokenException;

	public abstract void openTokenWindow(byte[] blob, int iTimeWindow) throws TokenException;

	public abstract void syncToken(byte[] blob, String password1, String password2) throws TokenException;

	public abstract void blockToken(byte[] blob, boolean enable) throws TokenException;

	public abstract Map<String, String> readSafeSIGNATUREInfo(byte[] blob) throws TokenException;

	public abstract void checkOTP(byte[] blob, String otp) throws TokenException;

	public abstract void syncCheckOTP(byte[] blob, int iTimeWindow, String otp) throws TokenException;

}
