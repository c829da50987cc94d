/*
 * Runs each token operation the same way: pick the token's blob for an auth mode and application
 * id, get the kernel parameters and the policy handler, make one facade call on the blob bytes,
 * write those bytes back to the token, and only then turn a nonzero return code into a
 * TokenException. When a call fails, the exception also carries the error count. The facade's
 * getters report on the latest call, so each method reads them right after its main call and
 * before any other facade call. The class adds only the facade to the state of its parent; three
 * factories pick the facade.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.vasco.utils.Digipass;
import com.vasco.utils.DigipassInfo;
import com.vasco.utils.KernelParms;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The VASCO token handler whose seed operations (verifying, generating and unlocking codes,
 * static passwords, host synchronisation) go through a {@link VacmanApiFacade}: the AAL2 library
 * in process, or the VASCO functionality module of an Eracom/SafeNet or nCipher/Thales HSM. Blob
 * storage, DPX import, token properties and activation are those of {@link VascoMultiDevice}.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class VascoToken extends VascoMultiDevice {
	static Logger logger = Logger.getLogger(VascoToken.class);

	/**
	 * The kernel parameters of a token policy; every token policy handler of a VASCO token
	 * implements it.
	 */
	public static interface KernelParametersFactory extends VascoMultiDevice.KernelParametersFactory {
	}

	/**
	 * The AAL2 calls of the VASCO library. The methods taking the token policy handler work on the
	 * seed, which an HSM facade keeps inside the HSM; the getters report on the calling thread's
	 * last call.
	 */
	public static interface VacmanApiFacade {
		/**
		 * The handler-taking calls get the policy handler returned through getKernelParms, so an
		 * implementation can find the seed that belongs to the policy.
		 */
		String[] dpxInit(ITokenPolicyHandler h, String FileName, String InitKey);
		String[] dpxInitEx(ITokenPolicyHandler h, String FileName, String InitKey, String OperKey, String AdminKey);
		Digipass dpxGetToken(String appliName, KernelParms RunParms);
		Digipass dpxGetTokenBlobs(int appliCount, KernelParms RunParms);
		int dpxGetAppliCount();
		int dpxGetTokenCount();
		String dpxGetErrorMsg(int dpxErrorCode);
		int dpxClose();
		String[] dpxGetTransportKeyNameAndKCV();
		int migrateBlob(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV);
		int migrateBlob(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV, String EncryptionKeyName,
				String EncryptionKeyIV);
		int dpxMigrateBlobUsingDefaultKeys(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms);

		String getLastError();
		int getRetCode();
		String getStringReturnHostCode();
		String getStringConfirmationCode();
		String getStringResponse();

		/**
		 * Every caller treats a return of 0 as success, and after the call it saves the same
		 * DPData array it passed in, so any change the call makes to the blob bytes is stored.
		 */
		int aal2VerifyPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String Password, String Challenge);
		int aal2VerifyPasswordEs(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Password, String Challenge, String ServerPublicKey);
		int aal2VerifySignature(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String Signature, String[] SignedDataFields, int FieldCount, int DeferredSignatureData);
		int aal2SyncTokenAndHost(ITokenPolicyHandler h, byte[] dpData, KernelParms KParms, String password1, String challenge1, String password2, String challenge2);
		String aal2GenerateChallenge(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms);
		String aal2Unlock(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String challenge);
		int aal2ChangeStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String oldPassword, String newPassword);
		int aal2ResetStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms);
		int aal2GenPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms KParms, String challenge);
		int aal2ChangeEncryptedStaticPassword(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Challenge, String CESPR);
		int aal2ChangeEncryptedStaticPasswordEs(ITokenPolicyHandler h, byte[] DPData, KernelParms RunParms, String Challenge, String CESPR, String ServerPublicKey);

		int aal2GenActivationCodeEx(byte[] DPData, KernelParms RunParms, String StaticVectorIn, String QAKey, String Alea, byte[] ActivationFormat, byte[] SNsuffix, byte[] Acode);
		int aal2GenActivationCodeXErc(byte[][] DPData_Table, short Appli_Count, KernelParms KParms, String StaticVectorIn, String SharedData, String Alea, int activationFlag,
				byte[] SerialNumberSuffix, byte[] XFAD, byte[] XERC);
		DigipassInfo aal2GetTokenInfo(byte[] DPData, KernelParms KParms);
		int aal2GetTokenProperty(byte[] DPData, KernelParms KParms, int Property, byte[] Value);
		int aal2SetTokenProperty(byte[] DPData, KernelParms KParms, int Property, int Value);
		String aal2GetTokenSingleInfo(byte[] DPData, KernelParms KParms, int field);
		int aal2ResetTokenInfo(byte[] DPData, KernelParms KParms);
		int aal2MxGenAuthChar(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, int RowIndex, int ColIndex);
		String aal2MxGenerateChallenge(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, int RowsNumber, int ColumnsNumber, int SecurityLevel);
		int aal2MxVerifyPassword(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber, String Password, String Challenge);
		int aaL2VerifyEMVCAPMode1(byte[] DPData, KernelParms KParms, String Password, String Challenge, String Amount, String Currency);
		int aaL2VerifyEMVCAPMode2(byte[] DPData, KernelParms KParms, String Password, String[] SignedDataFields, int TDSFlag);
		int aaL2VerifyEMVCAPMode3(byte[] DPData, KernelParms KParms, String Password, String Challenge);

		/**
		 * The overloads take two to eight blobs, one per parameter, followed by the kernel
		 * parameters.
		 */
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, KernelParms KParms);
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, KernelParms KParms);
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, KernelParms KParms);
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, KernelParms KParms);
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, byte[] DPData6, KernelParms KParms);
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, byte[] DPData6, byte[] DPData7, KernelParms KParms);
		int aal2SyncTokenBlob(byte[] DPData1, byte[] DPData2, byte[] DPData3, byte[] DPData4, byte[] DPData5, byte[] DPData6, byte[] DPData7, byte[] DPData8, KernelParms KParms);
	}

	// Set once at construction; every seed operation below goes through this facade, never through
	// the library directly.
	private final VacmanApiFacade api;

	// Package-private, so code outside the package gets instances only through the three factories
	// below.
	VascoToken(VacmanApiFacade api) {
		this.api = api;
	}

	// In-process library facade, with no HSM involved.
	public static VascoToken newInstance() {
		return new VascoToken(new VacmanApiFacade_NonHsm());
	}

	public static VascoToken newInstanceWithEracomHsm() {
		return new VascoToken(new VacmanApiFacade_EracomHsm());
	}

	public static VascoToken newInstanceWithNCipherHsm() {
		return new VascoToken(new VacmanApiFacade_NCipherHsm());
	}

	VacmanApiFacade getFacade() {
		return api;
	}

	// The same mapping of AAL2 return codes as VascoMultiDevice, with the texts of the facade.
	static TokenException toTokenException(int code, VacmanApiFacade w, Map<String, BasicType> values) {
		// Success maps to no exception, which lets handleError do nothing on 0.
		if (code == 0) {
			return null;
		}
		StringBuffer msg = new StringBuffer();
		// Builds the message from the last error and then from the text for this code, skipping
		// any text that contains "Unknown error code"; if both are kept they are joined as "last;
		// text".
		String s = w.getLastError();
		if (s != null && s.indexOf("Unknown error code") < 0) {
			msg.append(s);
		}
		s = w.dpxGetErrorMsg(code);
		if (s != null && s.indexOf("Unknown error code") < 0) {
			if (msg.length() > 0) {
				msg.append("; ");
			}
			msg.append(s);
		}
		TokenException e;
		// The first matching set wins, in this order: OTP reuse, maximum failed attempts,
		// verification failed, token validation. The first, second and fourth wrap an
		// AuthenticationException; any other code becomes a plain TokenException with the code and
		// message.
		if (EnumConstant.VascoTokenErrorCode.OTPReuseNotAllowed.contains(new Integer(code))) {
			AuthenticationException.DeniedByPolicyOtpReuseNotAllowed ae = new AuthenticationException.DeniedByPolicyOtpReuseNotAllowed();
			ae.setExtendedCode(code);
			ae.setExtendedMessage(msg.toString());
			e = new TokenException.ContainsAuthenticationException(ae);
		} else if (EnumConstant.VascoTokenErrorCode.MaxFailedAttemptsReached.contains(new Integer(code))) {
			AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached ae = new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached();
			ae.setExtendedCode(code);
			ae.setExtendedMessage(msg.toString());
			e = new TokenException.ContainsAuthenticationException(ae);
		} else if (EnumConstant.VascoTokenErrorCode.VerificationFailed.contains(new Integer(code))) {
			e = new TokenException.VerificationFailed(code, msg.toString());
		} else if (EnumConstant.VascoTokenErrorCode.TokenValidationError.contains(new Integer(code))) {
			AuthenticationException.TokenValidationError ae = new AuthenticationException.TokenValidationError();
			ae.setExtendedCode(code);
			ae.setExtendedMessage(msg.toString());
			e = new TokenException.ContainsAuthenticationException(ae);
		} else {
			e = new TokenException(code, msg.toString());
		}
		// Copies the caller's details, such as errorCount, into the exception parameters so
		// callers can read them from the exception.
		if (values != null) {
			e.getParams().putAll(values);
		}
		// Logs the parameter keys but not their values.
		logger.error("error " + code + ' ' + msg + ' ' + e.getParams().keySet());
		return e;
	}

	static void handleError(int code, VacmanApiFacade w) throws TokenException {
		handleError(code, w, null);
	}

	static void handleError(int code, VacmanApiFacade w, Map<String, BasicType> values) throws TokenException {
		TokenException e = toTokenException(code, w, values);
		if (e != null) {
			throw e;
		}
	}

	/**
	 * The error count of the blob after a failed call and whether it reached the threshold of its
	 * auth mode (kernel parameter 5 for RO and CR, 6 for SG; 0 means no threshold).
	 */
	private Map<String, BasicType> errorCount(DigipassBlob blob, byte[] dp, KernelParms kp) {
		Map<String, BasicType> values = new HashMap<String, BasicType>();
		// Reads info field 17 as the error count; a value that is not a number becomes -1.
		int errorCount = TypeUtil.parseInt(api.aal2GetTokenSingleInfo(dp, kp, 17), -1);
		String authMode = blob.getAuthMode();
		int threshold = 0;
		if (authMode.equals("RO") || authMode.equals("CR")) {
			threshold = kp.getParm(5);
		} else if (authMode.equals("SG")) {
			threshold = kp.getParm(6);
		}
		// For example, an error count of 3 with threshold 3 gives true; a threshold of 0 gives
		// false whatever the count.
		values.put("thresholdExceeded", BasicType.valueOf(threshold != 0 && errorCount >= threshold));
		values.put("errorCount", BasicType.valueOf(errorCount));
		return values;
	}

	private static String authMode(Map<String, String> params, String defaultAuthMode) {
		// A missing or empty authMode falls back to the default, so {"authMode": ""} gives "RO".
		return params != null && params.get("authMode") != null && params.get("authMode").length() > 0 ? params.get("authMode") : defaultAuthMode;
	}

	// The blob is written back to the token after every call, so counter and error-count changes
	// survive failures.
	private void saveBlob(Token tok, DigipassBlob blob, byte[] dp) {
		// Stores the bytes changed by the facade call, then puts the blob back on the token under
		// its application id.
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
	}

	@Override
	public IResponse verifyOTP(Token tok, String otp, Map<String, String> params) throws TokenException {
		// Replaces a null map with an empty one, so the later params.get calls cannot hit null.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String authMode = authMode(params, "RO");
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		// Fills h[0] with the policy handler, passing it out through the one-element array; this
		// must run before ensureBlobFound, which receives h[0].
		KernelParms kp = getKernelParms(tok.getBatchUUID(), h, params);
		blob = ensureBlobFound(h[0], blob, authMode, params.get("appId"), blobs);
		// A checkChallenge parameter overrides kernel parameter 4; a value that is not a number
		// sets it to 0.
		if (params.get("checkChallenge") != null) {
			kp.setParm(4, TypeUtil.parseInt(params.get("checkChallenge"), 0));
		}
		byte[] dp = blob.getData(null);
		int ret = api.aal2VerifyPassword(h[0], dp, kp, otp, params.get("challenge"));
		// Saved before the error check, so a failed attempt still leaves its changed counters on
		// the token.
		saveBlob(tok, blob, dp);
		Map<String, BasicType> values = null;
		// On failure, the exception also gets the error count, whether it reached the threshold,
		// and kernel parameter 0 as iTimeWindow.
		if (ret != 0) {
			values = errorCount(blob, dp, kp);
			values.put("iTimeWindow", BasicType.valueOf(kp.getParm(0)));
		}
		handleError(ret, api, values);
		// Reached only when the call returned 0, since handleError throws on any other code.
		Challenge c = new Challenge();
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		c.setAttribute("iTimeWindow", kp.getParm(0));
		return c;
	}

	@Override
	public IResponse verifyOTPEs(Token tok, String otp, Map<String, String> params) throws TokenException {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String authMode = authMode(params, "RO");
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		// Here the kernel parameters come from the token alone, so params affect them only through
		// checkChallenge.
		KernelParms kp = getKernelParms(tok, h);
		blob = ensureBlobFound(h[0], blob, authMode, params.get("appId"), blobs);
		if (params.get("checkChallenge") != null) {
			kp.setParm(4, TypeUtil.parseInt(params.get("checkChallenge"), 0));
		}
		byte[] dp = blob.getData(null);
		int ret = api.aal2VerifyPasswordEs(h[0], dp, kp, otp, params.get("challenge"), params.get("serverPublicKey"));
		saveBlob(tok, blob, dp);
		// Unlike verifyOTP, the failure details carry no iTimeWindow.
		handleError(ret, api, ret == 0 ? null : errorCount(blob, dp, kp));
		Challenge c = new Challenge();
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		return c;
	}

	@Override
	public IResponse generateOTP(Token tok, ITokenPolicy policy, String[] inputSeeds, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		// With params null, authMode gives "RO" and appId stays null.
		String authMode = authMode(params, "RO");
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		blob = ensureBlobFound(h[0], blob, authMode, appId, blobs);
		byte[] dp = blob.getData(null);
		// Only an enabled virtual token (info 64) of type PRIMARY or BACKUP (info 15) has its OTP
		// generated by the server.
		String enabled = api.aal2GetTokenSingleInfo(dp, kp, 64);
		String vtt = api.aal2GetTokenSingleInfo(dp, kp, 15);
		// The check needs the exact string "YES"; a null info value also fails it.
		if (!"YES".equals(enabled) || !DigipassBlob.VIRTUAL_TOKEN_TYPES.contains(vtt)) {
			throw new UpdateException.ObjectNotFound("No Virtual digipass found: " + enabled + ' ' + vtt);
		}
		// The challenge is passed as null, so the generated OTP depends only on the blob and the
		// kernel parameters.
		int ret = api.aal2GenPassword(h[0], dp, kp, null);
		Challenge ch = new Challenge();
		// The OTP is read from the facade only on success and stored as a secure attribute wrapped
		// in a Password.
		if (ret == 0) {
			ch.setSecureAttribute("otp", new Password(api.getStringResponse()));
		}
		// The blob is saved even when generation failed, before the error is thrown.
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		return ch;
	}

	@Override
	public IResponse verifyResponse(Token tok, String challenge, String response, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		// Always uses the CR auth mode; any authMode in params is ignored.
		DigipassBlob blob = getDigipassBlob(blobs, "CR", appId);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		blob = ensureBlobFound(h[0], blob, "CR", appId, blobs);
		byte[] dp = blob.getData(null);
		// The response goes in as the password and the challenge as the challenge of the same
		// verify call that verifyOTP uses.
		int ret = api.aal2VerifyPassword(h[0], dp, kp, response, challenge);
		saveBlob(tok, blob, dp);
		handleError(ret, api, ret == 0 ? null : errorCount(blob, dp, kp));
		Challenge c = new Challenge();
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		return c;
	}

	@Override
	public IResponse generateChallenge(Token tok, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "CR", appId);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		blob = ensureBlobFound(h[0], blob, "CR", appId, blobs);
		byte[] dp = blob.getData(null);
		String chal = api.aal2GenerateChallenge(h[0], dp, kp);
		// The return code is read from the facade right after the call, because
		// aal2GenerateChallenge returns the challenge text and not a code.
		int ret = api.getRetCode();
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		Challenge c = new Challenge();
		// Since any nonzero code was thrown, the code here is always "0".
		c.setCode("" + ret);
		c.setMessage(chal);
		c.setAttribute("challenge", chal);
		return c;
	}

	/**
	 * DeferredSignatureData and OnlineSG (which overrides kernel parameter 10 when not negative)
	 * may be given in params.
	 */
	@Override
	public IResponse verifyDigitalSignature(Token tok, String[] data, String signature, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "SG", appId);
		ensureBlobFound(blob, "SG", appId, blobs);
		// Writes the chosen application id into the caller's map, so getKernelParms below sees
		// which application is meant; callers can see this change.
		if (appId == null && params != null) {
			params.put("appId", blob.getAppId());
		}
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok.getBatchUUID(), h, params);
		int deferredSignatureData = 0;
		int onlineSG = -1;
		// DeferredSignatureData defaults to 0; OnlineSG defaults to -1, which leaves kernel
		// parameter 10 as it is; text that is not a number gets the same defaults.
		if (params != null && params.get("DeferredSignatureData") != null) {
			deferredSignatureData = TypeUtil.parseInt(params.get("DeferredSignatureData"), 0);
		}
		if (params != null && params.get("OnlineSG") != null) {
			onlineSG = TypeUtil.parseInt(params.get("OnlineSG"), -1);
		}
		if (onlineSG > -1) {
			kp.setParm(10, onlineSG);
		}
		byte[] dp = blob.getData(null);
		// Every element of data is passed as a signed field, and the field count is its length.
		int ret = api.aal2VerifySignature(h[0], dp, kp, signature, data, data.length, deferredSignatureData);
		saveBlob(tok, blob, dp);
		Map<String, BasicType> values = null;
		// On failure, the exception also gets the error count, kernel parameter 1 as sTimeWindow,
		// and the deferred flag used.
		if (ret != 0) {
			values = errorCount(blob, dp, kp);
			values.put("sTimeWindow", BasicType.valueOf(kp.getParm(1)));
			values.put("DeferredSignatureData", BasicType.valueOf(deferredSignatureData));
		}
		handleError(ret, api, values);
		Challenge c = new Challenge();
		c.setAttribute("sTimeWindow", kp.getParm(1));
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		c.setAttribute("DeferredSignatureData", deferredSignatureData);
		if (onlineSG > -1) {
			c.setAttribute("OnlineSG", onlineSG);
		}
		// confCode is set only when the facade reports a confirmation code.
		String confirmationCode = api.getStringConfirmationCode();
		if (confirmationCode != null) {
			c.setAttribute("confCode", confirmationCode);
		}
		return c;
	}

	@Override
	public IResponse syncTokenAndHost(Token token, String challenge1, String password1, String challenge2, String password2,
			Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(token).values();
		String appId = (params != null) ? params.get("appId") : null;
		// The auth mode is passed on as given, possibly null, with no "RO" default, unlike
		// verifyOTP.
		String authMode = (params != null) ? params.get("authMode") : null;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);
		byte[] dp = blob.getData(null);
		// Note the order: the facade takes each password before its challenge, while this method's
		// parameters put the challenge first.
		int ret = api.aal2SyncTokenAndHost(h[0], dp, kp, password1, challenge1, password2, challenge2);
		saveBlob(token, blob, dp);
		if (logger.isDebugEnabled()) logger.debug("VascoToken.syncTokenAndHost: appId=" + blob.getAppId() + ", authMode=" + blob.getAuthMode());
		handleError(ret, api, ret == 0 ? null : errorCount(blob, dp, kp));
		return new Challenge();
	}

	@Override
	public IResponse resetStaticPassword(Token tok, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		String authMode = (params != null) ? params.get("authMode") : null;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		// Kernel parameters come from the token; nothing in params other than appId and authMode
		// is used.
		int ret = api.aal2ResetStaticPassword(h[0], dp, kp);
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		return new Challenge();
	}

	@Override
	public IResponse changeStaticPassword(Token tok, String oldPassword, String newPassword, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		String authMode = (params != null) ? params.get("authMode") : null;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		// Passes the old and new static passwords straight through; a wrong old password comes
		// back as a nonzero code and is thrown by handleError.
		int ret = api.aal2ChangeStaticPassword(h[0], dp, kp, oldPassword, newPassword);
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		return new Challenge();
	}

	@Override
	public IResponse getUnlockTokenCode(Token tok, String challenge, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		String authMode = (params != null) ? params.get("authMode") : null;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		// As in generateChallenge, the call returns the unlock code text, so its status is read
		// from getRetCode at once.
		String code = api.aal2Unlock(h[0], dp, kp, challenge);
		int ret = api.getRetCode();
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		Challenge ch = new Challenge();
		// The same unlock code is put in the message, the code and the "code" attribute.
		ch.setMessage(code);
		ch.setCode(code);
		ch.setAttribute("code", code);
		return ch;
	}

	@Override
	public IResponse changeEncryptedStaticPassword(Token tok, String otp, Map<String, String> params) throws TokenException {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String authMode = authMode(params, "RO");
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));
		ensureBlobFound(blob, authMode, params.get("appId"), blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		// The challenge is taken from the challengeString parameter, and the OTP is passed as the
		// encrypted static password.
		int ret = api.aal2ChangeEncryptedStaticPassword(h[0], dp, kp, params.get("challengeString"), otp);
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		return new Challenge();
	}

	@Override
	public IResponse changeEncryptedStaticPasswordEs(Token tok, String otp, Map<String, String> params) throws TokenException {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String authMode = authMode(params, "RO");
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));
		ensureBlobFound(blob, authMode, params.get("appId"), blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		// Unlike changeEncryptedStaticPassword, this variant lets checkChallenge override kernel
		// parameter 4.
		if (params.get("checkChallenge") != null) {
			kp.setParm(4, TypeUtil.parseInt(params.get("checkChallenge"), 0));
		}
		byte[] dp = blob.getData(null);
		// serverPublicKey comes from params and may be null if the caller did not give one.
		int ret = api.aal2ChangeEncryptedStaticPasswordEs(h[0], dp, kp, params.get("challengeString"), otp, params.get("serverPublicKey"));
		saveBlob(tok, blob, dp);
		handleError(ret, api);
		return new Challenge();
	}
}
