/*
 * Backend that runs token operations through an HSM using the same native library. Its instance
 * methods make the same native calls as the non-HSM ones, and they also implement syncToken,
 * blockToken and the windowed OTP check. Its info map adds error counters. The static helpers
 * manage the HSM: BRTWriteParmsHSM hands over slot, key name and password, BRTConnectHSM and
 * BRTDisconnectHSM open and close the session, and BRTReadParmsSafeSIGNATURE wraps its read in
 * both. The instance methods neither connect nor disconnect themselves.
 */
package com.galtenex.am.core.tokenmgmt;

import br.com.brtoken.safecoreapi.SafeCOREAPI;
import br.com.brtoken.safecoreapi.structures.safesignature.COMAND;
import br.com.brtoken.safecoreapi.structures.safesignature.SAFESIGNATURE_INFO;
import br.com.brtoken.safecoreapi.structures.safesignature.SSPARMS;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.exception.TokenException;
import com.sun.jna.ptr.IntByReference;

import java.util.HashMap;
import java.util.Map;

public class BRTokenAPI_SafenetHsm extends BRTokenAPI {

	static void BRTConnectHSM() throws TokenException {
		checkResult(SafeCOREAPI.BRTConnectHSM(), "BRTConnectHSM");
	}

	static void BRTWriteParmsHSM(int iSlot, String iKeyName, String iPlassword) throws TokenException {
		checkResult(SafeCOREAPI.BRTWriteParmsHSM(iSlot, iKeyName, iPlassword), "BRTWriteParmsHSM");
	}

	/**
	 * The library's return value is not checked, so this method never throws TokenException.
	 */
	public static void BRTDisconnectHSM() {
		SafeCOREAPI.BRTDisconnectHSM();
	}

	/**
	 * Follows the same flow as the non-HSM version, except that a "tokenStatus" of Activated is
	 * only recorded and no activation call is made. Any other status name still leads to reading
	 * the status from the blob. An unrecognised name throws IllegalArgumentException from
	 * ObjectStatus.valueOf, and so does an unknown native status code, from
	 * BRTokenStatus.getValue.
	 */
	static BRTokenStruct BRTDecryptKeyFile(String iTransportKey, String iAdTransportKey, String iSerial,
			String iFileBlob, Map<String, String> params) throws TokenException {
		IntByReference iTokenModel = new IntByReference();
		byte[] ioBlob = new byte[236];
		IntByReference oSize = new IntByReference();

		checkResult(SafeCOREAPI.BRTDecryptKeyFile(iSerial, iFileBlob, iTransportKey, iAdTransportKey, iTokenModel,
				ioBlob, oSize), "BRTDecryptKeyFile");
		ObjectStatus finalStatus = null;
		BRTokenStruct struct = new BRTokenStruct();
		struct.setBlob(ioBlob);
		struct.setModel(BRTokenModel.getValue(iTokenModel.getValue()).name());
		String defaultStatus = (params == null ? null : params.get("tokenStatus"));
		if (defaultStatus != null) {
			ObjectStatus oStatus = ObjectStatus.valueOf(defaultStatus);
			BRTokenStatus brStatus = BRTokenStatus.getValue(oStatus);
			if (brStatus == BRTokenStatus.ACTIVE) {
				finalStatus = oStatus;
			} else {
				SAFESIGNATURE_INFO ssInfo = new SAFESIGNATURE_INFO();
				checkResult(SafeCOREAPI.BRTReadSafeSIGNATUREInfo(ioBlob, ssInfo), "BRTReadSafeSIGNATUREInfo");
				finalStatus = BRTokenStatus.getValue(ssInfo.status).getObjectStatus();
			}
		} else {
			SAFESIGNATURE_INFO ssInfo = new SAFESIGNATURE_INFO();
			checkResult(SafeCOREAPI.BRTReadSafeSIGNATUREInfo(ioBlob, ssInfo), "BRTReadSafeSIGNATUREInfo");
			finalStatus = BRTokenStatus.getValue(ssInfo.status).getObjectStatus();
		}
		struct.setStatus(finalStatus);
		return struct;
	}

	/**
	 * Connects before reading and disconnects afterwards; if connecting fails, the TokenException
	 * propagates and no disconnect is attempted.
	 */
	static Map<String, BasicType> BRTReadParmsSafeSIGNATURE() throws TokenException {
		Map<String, BasicType> map = new HashMap<String, BasicType>();
		BRTConnectHSM();
		SSPARMS parms = SafeCOREAPI.BRTReadParmsSafeSIGNATURE();
		map.put("maxError", new BasicType(parms.max_errors));
		map.put("otpWindow", new BasicType(parms.otp_window));
		map.put("signatureWindow", new BasicType(parms.signature_windows));
		map.put("gmtDiff", new BasicType(parms.GMT_diff));
		map.put("tokenExpires", new BasicType(parms.token_expires));
		map.put("unblockAutHours", new BasicType(parms.unblock_aut_hours));
		map.put("unblockAutMinutes", new BasicType(parms.unblock_aut_minutes));
		map.put("unblockAutDay", new BasicType(parms.unblock_aut_day));
		BRTDisconnectHSM();
		return map;
	}

	/**
	 * Model code 4 is the only supported value, and its handler is this class.
	 */
	enum BRTokenModel {
		SAFESIGNATURE(4, BRTokenAPI_SafenetHsm.class);

		private final int intValue;
		private final Class<?> handler;

		BRTokenModel(int intValue, Class<?> handler) {
			this.intValue = intValue;
			this.handler = handler;
		}

		public int getIntValue() {
			return intValue;
		}

		public Class<?> getHandler() {
			return handler;
		}

		public static BRTokenModel getValue(int intValue) {
			for (BRTokenModel model : BRTokenModel.values()) {
				if (model.getIntValue() == intValue) {
					return model;
				}
			}
			throw new IllegalArgumentException("Model not found or implemented supported");
		}
	}

	@Override
	public void activateToken(byte[] blob, boolean activate) throws TokenException {
		checkResult(SafeCOREAPI.BRTActivateToken(blob, activate), "BRTActivateToken");
	}

	/**
	 * The transaction type is chosen by BRTokenTransactionType: four values, for example, select
	 * INTERBANK_WIRE and send identifier 1 with length 4.
	 */
	@Override
	public String generateSigningCmd(byte[] blob, String[] data) throws TokenException {
		long[] iValues = toLong(data);
		COMAND oBlinkBytes = new COMAND();
		BRTokenTransactionType tx = BRTokenTransactionType.getTransaction(iValues.length);
		checkResult(SafeCOREAPI.BRTGenerateSigningCmd(blob, tx.getTxId(), (byte) data.length, iValues, oBlinkBytes),
				"BRTGenerateSigningCmd");
		return oBlinkBytes.bits_sequence;
	}

	@Override
	public void checkSignature(byte[] blob, String[] data, String signature) throws TokenException {
		long[] iValues = toLong(data);
		checkResult(SafeCOREAPI.BRTCheckSignature(blob, data.length, iValues, signature), "BRTCheckSignature");
	}

	@Override
	public void openTokenWindow(byte[] blob, int iTimeWindow) throws TokenException {
		checkResult(SafeCOREAPI.BRTOpenTokenWindow(blob, iTimeWindow), "BRTOpenTokenWindow");
	}

	/**
	 * Both passwords go straight to the library, and a return code other than 0, 7 or 8 surfaces
	 * as TokenException.
	 */
	@Override
	public void syncToken(byte[] blob, String password1, String password2) throws TokenException {
		checkResult(SafeCOREAPI.BRTSyncToken(blob, password1, password2), "BRTSyncToken");
	}

	/**
	 * enable is passed unchanged; BRToken.enable reaches this method only after activating the
	 * token.
	 */
	@Override
	public void blockToken(byte[] blob, boolean enable) throws TokenException {
		checkResult(SafeCOREAPI.BRTBlockToken(blob, enable), "BRTBlockToken");
	}

	/**
	 * Builds the same keys as the non-HSM version, plus the "authErrors" and "signErros" counters
	 * converted to strings.
	 */
	@Override
	public Map<String, String> readSafeSIGNATUREInfo(byte[] blob) throws TokenException {
		SAFESIGNATURE_INFO ssInfo = new SAFESIGNATURE_INFO();
		checkResult(SafeCOREAPI.BRTReadSafeSIGNATUREInfo(blob, ssInfo), "BRTReadSafeSIGNATUREInfo");
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", BRTokenStatus.getValue(ssInfo.status).name());
		params.put("authErrors", String.valueOf(ssInfo.auth_errors));
		params.put("signErros", String.valueOf(ssInfo.sign_errors));
		params.put("activationDate", ssInfo.activation_date);
		params.put("expirationDate", ssInfo.expiration_date);
		params.put("timeInterval", String.valueOf(ssInfo.otp_timestep));
		params.put("lastSuccAuth", ssInfo.last_success_auth);
		params.put("lastFailedAuth", ssInfo.last_error_auth);
		params.put("otpLength", String.valueOf(ssInfo.otp_size));
		params.put("signatureLength", String.valueOf(ssInfo.signature_size));
		params.put("syncWindowSize", String.valueOf(ssInfo.sync_window));
		return params;
	}

	@Override
	public void checkOTP(byte[] blob, String otp) throws TokenException {
		checkResult(SafeCOREAPI.BRTCheckOTP(blob, otp), "BRTCheckOTP");
	}

	/**
	 * Unlike the non-HSM backend, this sends iTimeWindow to the library together with the OTP.
	 */
	@Override
	public void syncCheckOTP(byte[] blob, int iTimeWindow, String otp) throws TokenException {
		checkResult(SafeCOREAPI.BRTSyncCheckOTP(blob, iTimeWindow, otp), "BRTSyncCheckOTP");
	}

}
