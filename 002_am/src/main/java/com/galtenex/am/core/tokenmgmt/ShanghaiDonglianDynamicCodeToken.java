/*
 * Carries out token operations through the DCSH native library, keeping each token's library state
 * as a JSON blob in the token's internal data. Each operation builds a fresh DCSHCoreAPI and wraps
 * the token in a Blob. Most operations then check that the token has an activation code and push
 * the current policy threshold into the data before making one library call inside try/finally.
 * The finally step copies dcsh.pDataStr back into the token, so the library's changes are stored
 * even when the call fails. readTokenSeedFile creates token records from a seed file, and checkErr
 * maps library return codes to exceptions.
 */
package com.galtenex.am.core.tokenmgmt;

import com.dc.core.ConverEngineCode;
import com.dc.core.DCSHCoreAPI;
import com.dc.core.DCSHPDATA;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a vendor handler implementation that uses the DC OTP Library. The token's internal data contains serialized JSON data
 * with the following format:
 * 
 * <pre>
 * {"pData":"....[serialized data]..........", "pin":"..." }
 * </pre>
 * 
 * When ever this is modified, update should be called, passing the updated DCSHCoreAPI class. If it is not called, changes to
 * pData will be lost.
 * 
 * Certain functions, like generateOTP, are not implemented and return null.
 */
public class ShanghaiDonglianDynamicCodeToken implements ITokenVendorHandler, ITokenVendorHandler.ChallengeResponseFeature,
		ITokenVendorHandler.DigitalSignatureFeature, ITokenVendorHandler.TokenEnableDisable, ITokenVendorHandler.NeedsActivation,
		ITokenVendorHandler.Resyncable, ITokenVendorHandler.PasswordProtectedToken {

	/**
	 * Kept so that applyPolicy can look up the policy's module handler.
	 */
	private IServerContext ctx;

	/**
	 * Written as the vendor of every token created by readTokenSeedFile.
	 */
	public static final String VENDOR_ID = "SHDLDC";

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
	}

	@Override
	public IResponse initNewToken(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, Object> params) throws TokenException {
		return null;
	}

	@Override
	public IResponse generateOTP(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, String> auditParams)
			throws TokenException {
		return null;
	}

	@Override
	public IResponse verifyOTP(Token token, String otp, Map<String, String> params) throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		// Taken before the blob is loaded and the policy applied, then passed to the passcode
		// check.
		long b = dcsh.DCSHSAGetPasscodeTime();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		Challenge res = new Challenge();
		try {
			// Success returns an empty Challenge; return codes 4 and 13 surface as
			// VerificationFailed through checkErr.
			checkErr("DCSHSACheckPasscode", dcsh.DCSHSACheckPasscode(b, blob.getPData(), otp, blob.getPin()));
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	@Override
	public IResponse activateToken(Token token, String activationCode, Map<String, String> params) throws TokenException {
		// ensureValidState is not called here, since it would reject a token that has no
		// activation code yet; update stores whatever dcsh.pDataStr holds after the call.
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		int iret;
		try {
			iret = dcsh.DCSHSAConvertICBCTokenSeed(blob.getPData(), activationCode);
			checkErr("DCSHSAConvertICBCTokenSeed", iret);
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	@Override
	/**
	 * This method calls DCSHSAResynchTokenEx to sync and, if necessary, calls DCSHSAEnableToken to enable the token.
	 */
	public IResponse resyncToken(Token token, Map<String, String> params) throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		int rc;
		try {
			// The code may arrive under either key; "otp" wins when both are present.
			String otp = params.get("otp");
			if (otp == null)
				otp = params.get("TokenCode");
			long b = dcsh.DCSHSAGetPasscodeTime();
			rc = dcsh.DCSHSAResynchTokenEx(b, blob.getPData(), otp);
			// Return code 20 is tolerated in addition to the 0 and 1 that checkErr accepts.
			if (rc != 20)
				checkErr("DCSHSAResynchTokenEx", rc);
			// If disabled, then enable
			DCSHPDATA pData = new DCSHPDATA();
			// Parses the data after the resync; if parsing fails, the enable step is skipped
			// without an error.
			rc = dcsh.DCSHSApDataStrTOpData(dcsh.pDataStr, pData);
			if (rc == 0) {
				if (pData.getCEnabled() == 0) {
					// Enabling passes the PIN stored in the blob.
					checkErr("DCSHSAEnableToken", dcsh.DCSHSAEnableToken(dcsh.pDataStr, blob.getPin()));
				}
			}
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	@Override
	public IResponse resetStaticPassword(Token token, Map<String, String> params) throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		blob.update(dcsh);
		return res;
	}

	@Override
	public IResponse changeStaticPassword(Token token, String password1, String password2, Map<String, String> params)
			throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		blob.update(dcsh);
		return res;
	}

	@Override
	public IResponse getUnlockTokenCode(Token token, String challenge, Map<String, String> params) throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		int rc;
		try {
			// The third argument is passed as an empty string. The unlock code is read from
			// dcsh.cUnLockCode and returned both as the code and under the "code" attribute.
			rc = dcsh.DCSHSAUnlockPinpadToken(blob.getPData(), challenge, "");
			checkErr("DCSHSAUnlockPinpadToken", rc);
			res.setCode(dcsh.cUnLockCode);
			res.setAttribute("code", res.getCode());
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	@Override
	/**
	 * This is the DCSHSACheckResponsePasscode method.
	 */
	public IResponse verifyResponse(Token token, String challenge, String response, Map<String, String> params) throws TokenException {
		Challenge res = new Challenge();
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		try {
			long b = dcsh.DCSHSAGetPasscodeTime();
			checkErr("DCSHSACheckResponsePasscode", dcsh.DCSHSACheckResponsePasscode(b, blob.getPData(), challenge, response, blob.getPin()));
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	@Override
	public IResponse verifyDigitalSignature(Token token, String[] data1, String signature, Map<String, String> params)
			throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		// The library takes exactly three data strings: extras beyond three are dropped and
		// missing ones become empty, so {"a"} becomes {"a", "", ""}.
		String[] data = { "", "", "" };
		for (int i = 0; i < data.length && i < data1.length; i++)
			data[i] = data1[i];
		try {
			long b = dcsh.DCSHSAGetPasscodeTime();
			checkErr("DCSHSACheckSIGPasscode",
					dcsh.DCSHSACheckSIGPasscode(b, blob.getPData(), data[0], data[1], data[2], signature, blob.getPin()));
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	@Override
	public IResponse generateChallenge(Token token, Map<String, String> params) throws TokenException {
		// Requested challenge length; the generated value comes back in dcsh.randomData.
		int length = 6;
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Challenge res = new Challenge();
		Blob blob = new Blob(token);
		ensureValidState(dcsh, blob);
		applyPolicy(token, dcsh, blob);
		try {
			checkErr("DCSHSAGetChallenge", dcsh.DCSHSAGetChallenge(blob.getPData(), length));
			res.setCode(dcsh.randomData);
			res.setAttribute("challenge", dcsh.randomData);
		} finally {
			blob.update(dcsh);
		}
		return res;
	}

	/**
	 * A nonzero return from the activation-code query is treated as not activated, which blocks
	 * every operation that calls this first.
	 */
	static void ensureValidState(DCSHCoreAPI dcsh, Blob blob) throws TokenException.ActivationPasswordExpired {
		int r = dcsh.DCSHSAGetBCMActiveCode(blob.getPData(), null);
		if (r != 0) {
			throw new TokenException.ActivationPasswordExpired("Token has not been activated");
		}
	}

	/**
	 * Loads the complete token and batch when only partial objects were passed, then finds the
	 * policy's handler in the server context. Only a handler of the DC policy type is applied;
	 * otherwise dcsh.pDataStr is left as it was. Reassigning token affects only this method,
	 * because the blob still writes into the token the caller passed.
	 */
	private void applyPolicy(Token token, DCSHCoreAPI dcsh, Blob blob) throws TokenException {
		if (!token.isComplete()) {
			token = (Token) QueryUtil.getCompleteObject(token);
		}
		ITokenBatch bat = token.getBatch();
		if (!bat.isComplete()) {
			bat = (ITokenBatch) QueryUtil.getCompleteObject(bat);
		}
		ITokenPolicy pol = bat.getPolicy();
		IModuleHandler h = this.ctx.getModuleHandler(pol.getObjectClass(), pol.getId());
		if (h instanceof ShanghaiDonglianDCPolicy) {
			// The policy setter works on dcsh.pDataStr, so the blob's data must be placed there
			// first. update then stores the result in the blob, so the next blob.getPData() call
			// sees it.
			dcsh.pDataStr = blob.getPData();
			((ShanghaiDonglianDCPolicy) h).applyPolicy(dcsh);
			blob.update(dcsh);
		}
	}

	@Override
	public List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params) throws TokenException {
		ArrayList<Map<String, String>> props = new ArrayList<Map<String, String>>();
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Blob blob = new Blob(token);
		applyPolicy(token, dcsh, blob);
		DCSHPDATA pData = new DCSHPDATA();
		checkErr("DCSHSApDataStrTOpData", dcsh.DCSHSApDataStrTOpData(blob.getPData(), pData));

		// A fresh policy object is created only to reach its Propetys table; its policy field
		// stays unset, and none of the getters read it.
		ShanghaiDonglianDCPolicy pol = new ShanghaiDonglianDCPolicy();
		HashMap<String, String> map = new HashMap<String, String>();
		props.add(map);
		// Needed by UcLastActivationCode, which queries the library through dcsh.pDataStr rather
		// than the parsed data.
		dcsh.pDataStr = blob.getPData();
		for (int i = 0; i < pol.Propetys.length; i++) {
			String nam = pol.Propetys[i].getLabel();
			// Keys are the bare class names, such as "IState"; null values are stored as empty
			// strings.
			nam = pol.Propetys[i].getClass().getSimpleName();
			Object value = pol.Propetys[i].get(dcsh, pData);
			map.put(nam, value != null ? value.toString() : "");
		}
		map.put("unlockSupported", "YES");
		return props;
	}

	/**
	 * Return codes 0 and 1 both count as success. Codes 4 and 13 become VerificationFailed
	 * carrying only the library text, and any other code becomes a TokenException naming the call.
	 */
	static void checkErr(String cap, int iret) throws TokenException {
		if (iret != 0 && iret != 1) {
			if (iret == 4 || iret == 13)
				throw new TokenException.VerificationFailed(iret, ConverEngineCode.converEngineCode(iret));
			throw new TokenException(iret, cap + " " + iret + " " + ConverEngineCode.converEngineCode(iret));
		}
	}

	/**
	 * Working copy of a token's internal JSON, with the key "pData" for the library's serialized
	 * token data and "pin" for the PIN. Missing keys read back as empty strings through optString.
	 */
	static public class Blob {
		private JSONObject json = new JSONObject();
		private Token token;

		/**
		 * Used only when importing seed records; with no token attached, update changes just the
		 * JSON.
		 */
		private Blob(String pData) {
			setPData(pData);
		}

		private void setPData(String pData) {
			JSONUtil.put(json, "pData", pData);
		}

		private void setPin(String pin) {
			JSONUtil.put(json, "pin", pin);
		}

		private String getPin() {
			return json.optString("pin");
		}

		Blob(Token tok) {
			token = tok;
			JSONObject j = tok.getInternalData();
			// Reparsed from its string form, so edits stay in this blob until update hands the
			// JSON back to the token.
			json = JSONUtil.toJSONObject(j.toString());
		}

		String getPData() {
			return json.optString("pData");
		}

		/**
		 * Takes pData from dcsh.pDataStr, so that field must hold the current data when this runs;
		 * the pin key is kept as loaded.
		 */
		private void update(DCSHCoreAPI dcsh) {
			setPData(dcsh.pDataStr);
			if (this.token != null)
				this.token.setInternalData(json);
		}
	}

	@Override
	public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName, String initKey, String operKey, String adminKey,
			Map<String, String> params) throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		// Prints the loader of the library class to standard output on every import.
		System.out.println("DCSHCoreAPI classloader: " + dcsh.getClass().getClassLoader() + ", "
				+ dcsh.getClass().getClassLoader().getClass().getName());
		int reserved = 0;
		int iret = -1;
		boolean opened = false;
		try {
			// The open call fills dcsh.iRecords, which sizes the list and bounds the loop. opened
			// is set only after checkErr passes, so a failed open does not trigger the close call.
			checkErr("DCSHSAInitBINRead", iret = dcsh.DCSHSAInitBINRead(fileName, reserved, dcsh.cType));
			ArrayList<TokenTO> tokens = new ArrayList<TokenTO>(dcsh.iRecords);
			opened = true;
			for (int i = 0; i < dcsh.iRecords; i++) {
				String userLogin = "";

				// Every record gets the same fixed PIN, an empty login, threshold 3 and a limit of
				// 5 PIN errors. Each setter is given dcsh.pDataStr as it stands after
				// DCSHSAReadBINRec for this index.
				String tokenPin = "888888";
				int nextTokencodeThreshold = 3;
				int pinMaxErrors = 5;
				checkErr("DCSHSAReadBINRec", iret = dcsh.DCSHSAReadBINRec("", dcsh.cType, i, null));
				checkErr("DCSHSASetUserLogin", iret = dcsh.DCSHSASetUserLogin(dcsh.pDataStr, userLogin));
				checkErr("DCSHSAEnableToken", iret = dcsh.DCSHSAEnableToken(dcsh.pDataStr, tokenPin));
				checkErr("DCSHSASetNextTokencodeModeThreshold",
						iret = dcsh.DCSHSASetNextTokencodeModeThreshold(dcsh.pDataStr, nextTokencodeThreshold));
				checkErr("DCSHSASetPinDisabledFlag", iret = dcsh.DCSHSASetPinDisabledFlag(dcsh.pDataStr, 1));
				checkErr("DCSHSASetPin", iret = dcsh.DCSHSASetPin(dcsh.pDataStr, tokenPin));
				checkErr("DCSHSASetPinMaxErrors", iret = dcsh.DCSHSASetPinMaxErrors(dcsh.pDataStr, pinMaxErrors));

				DCSHPDATA pData = new DCSHPDATA();
				checkErr("DCSHSApDataStrTOpData", iret = dcsh.DCSHSApDataStrTOpData(dcsh.pDataStr, pData));
				TokenTO tok = new TokenTO();
				tok.setVendor(VENDOR_ID);
				tok.setSerialNum(pData.getUcSerialNumber());
				tok.setModel(pData.getUcTokenTypeString());
				// The name is the model, a space, then the serial number.
				tok.setName(tok.getModel() + ' ' + tok.getSerialNum());
				// The stored blob is the library data plus the PIN, encoded as bytes for the
				// token's security data.
				Blob blob = new Blob(dcsh.pDataStr);
				blob.setPin(tokenPin);
				tok.setSecurityData(deserializeSecurityData(blob.json));
				tokens.add(tok);
			}

			return tokens;
		} finally {
			if (opened) {
				// Runs after a successful open even when a record fails; if the close itself
				// fails, its exception replaces any earlier one from the loop.
				checkErr("DCSHSAExitBINRead", iret = dcsh.DCSHSAExitBINRead());
			}
		}
	}

	@Override
	public JSONObject serializeSecurityData(byte[] securityData) {
		try {
			return new JSONObject(EncodingUtil.toString(securityData));
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] deserializeSecurityData(JSONObject securityData) {
		return EncodingUtil.toBytes(securityData.toString());
	}

	@Override
	public void enableToken(IToken token, boolean enable) throws TokenException {
		DCSHCoreAPI dcsh = new DCSHCoreAPI();
		Blob blob = new Blob((Token) token);
		try {
			if (enable) {
				checkErr("DCSHSAEnableToken", dcsh.DCSHSAEnableToken(blob.getPData(), blob.getPin()));
			} else {
				checkErr("DCSHSADisableToken", dcsh.DCSHSADisableToken(blob.getPData()));
			}
		} finally {
			blob.update(dcsh);
		}

	}
}
