/*
 * Backend that calls the native token library directly, with no HSM session handling. Instance
 * methods pass the caller's blob straight to the matching native call and route each return code
 * through checkResult; syncToken and blockToken return without doing anything, and syncCheckOTP
 * falls back to a plain OTP check. The static helpers serve provisioning: BRTDecryptKeyFile turns
 * an encrypted key file into a blob, model name and status, and BRTReadParmsSafeSIGNATURE reads
 * the library's global parameters into a map.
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

public class BRTokenAPI_NonHsm extends BRTokenAPI {

	/**
	 * The native call takes the serial and file first and then the two keys, an order that differs
	 * from this method's parameters. It decrypts into a fixed 236-byte buffer that becomes the
	 * stored blob, and a model code other than 4 coming back through iTokenModel throws
	 * IllegalArgumentException.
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
		// A "tokenStatus" of Activated activates the token in the library and is reported as
		// given. Any other ObjectStatus name is replaced by the status read from the blob, and a
		// name that is not an ObjectStatus throws IllegalArgumentException from valueOf.
		if (defaultStatus != null) {
			ObjectStatus oStatus = ObjectStatus.valueOf(defaultStatus);
			BRTokenStatus brStatus = BRTokenStatus.getValue(oStatus);
			if (brStatus == BRTokenStatus.ACTIVE) {
				checkResult(SafeCOREAPI.BRTActivateToken(ioBlob, true), "BRTActivateToken");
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
	 * Reads the library-wide parameters rather than one token's, and wraps each field in BasicType
	 * under a fixed key; no session is opened and no result code is checked.
	 */
	static Map<String, BasicType> BRTReadParmsSafeSIGNATURE() {
		Map<String, BasicType> map = new HashMap<String, BasicType>();
		SSPARMS parms = SafeCOREAPI.BRTReadParmsSafeSIGNATURE();
		map.put("maxError", new BasicType(parms.max_errors));
		map.put("otpWindow", new BasicType(parms.otp_window));
		map.put("signatureWindow", new BasicType(parms.signature_windows));
		map.put("gmtDiff", new BasicType(parms.GMT_diff));
		map.put("tokenExpires", new BasicType(parms.token_expires));
		map.put("unblockAutHours", new BasicType(parms.unblock_aut_hours));
		map.put("unblockAutMinutes", new BasicType(parms.unblock_aut_minutes));
		map.put("unblockAutDay", new BasicType(parms.unblock_aut_day));
		return map;
	}

	/**
	 * Only model code 4 is recognised.
	 */
	enum BRTokenModel {
		SAFESIGNATURE(4, BRTokenSafeSignature.class);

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
	 * The transaction type comes from the number of values. For data {"100", "200"}, toLong gives
	 * two longs, PAYMENT is chosen, and identifier 3 is sent with length 2. The result is the
	 * bits_sequence string of the COMAND structure the library fills in.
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

	/**
	 * The data is parsed as in generateSigningCmd, but the count is sent as it is, with no
	 * transaction-type lookup, so any number of values reaches the library.
	 */
	@Override
	public void checkSignature(byte[] blob, String[] data, String signature) throws TokenException {
		long[] iValues = toLong(data);
		checkResult(SafeCOREAPI.BRTCheckSignature(blob, data.length, iValues, signature), "BRTCheckSignature");
	}

	@Override
	public void openTokenWindow(byte[] blob, int iTimeWindow) throws TokenException {
		checkResult(SafeCOREAPI.BRTOpenTokenWindow(blob, iTimeWindow), "BRTOpenTokenWindow");
	}

	@Override
	public void syncToken(byte[] blob, String password1, String password2) throws TokenException {
		// safenet only
	}

	@Override
	public void blockToken(byte[] blob, boolean enable) throws TokenException {
		// safenet only
	}

	/**
	 * The status is reported by BRTokenStatus name, so native code 3 gives "BLOCKED_AUTO", and an
	 * unknown code throws IllegalArgumentException. Numeric fields become strings, and the date
	 * fields are copied as the library returns them.
	 */
	@Override
	public Map<String, String> readSafeSIGNATUREInfo(byte[] blob) throws TokenException {
		SAFESIGNATURE_INFO ssInfo = new SAFESIGNATURE_INFO();
		checkResult(SafeCOREAPI.BRTReadSafeSIGNATUREInfo(blob, ssInfo), "BRTReadSafeSIGNATUREInfo");
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", BRTokenStatus.getValue(ssInfo.status).name());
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
	 * Checks the OTP without window sync in this binding; the time window is not used.
	 */
	@Override
	public void syncCheckOTP(byte[] blob, int iTimeWindow, String otp) throws TokenException {
		// window sync is safenet only
		checkOTP(blob, otp);
	}

}
