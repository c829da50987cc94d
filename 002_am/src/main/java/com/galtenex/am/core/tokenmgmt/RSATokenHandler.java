/*
 * Connects the SecurID authentication engine to the token vendor handler contract: importing seed
 * files, verifying passcodes, resynchronising and listing token properties. Each token's engine
 * state is kept as a serialized string under "rsaTokenBlob" in the token's internal data JSON.
 * getRSAToken rebuilds an engine from that string and the 16-byte StorageDeriveKey1 of the batch's
 * policy. verifyOTP and resyncToken write the engine back through saveTokenBlob after using it.
 * Any status other than success is turned by handlerExpectedScenarios into a TokenException
 * subtype. Generating OTPs is not supported, and initNewToken does nothing.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.AuthenticationException.ChallengeResponse;
import com.galtenex.am.dto.exception.AuthenticationException.DeniedByPolicyOtpReuseNotAllowed;
import com.galtenex.am.dto.exception.AuthenticationException.TokenNotActive;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.TokenException.ContainsAuthenticationException;
import com.galtenex.am.dto.exception.TokenException.VerificationFailed;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.QueryUtil;
import com.rsa.sae.RSAAuthEngineException;
import com.rsa.sae.RSASAETokenImporter;
import com.rsa.sae.RSASecurIDAuthenticationEngine;
import com.rsa.sae.RSATokenInfoUnavailableException;
import com.rsa.sae.SAEAuthStatus;
import com.rsa.sae.SAETokenRecordInfo;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler that understands RSA SecurID tokens.
 * Implement both ITokenVendorHandler and Resyncable 
 * interfaces.
 */
public class RSATokenHandler implements ITokenVendorHandler, ITokenVendorHandler.Resyncable  {
	/**
	 * JSON key for the serialized engine: written by readTokenSeedFile and saveTokenBlob, read by
	 * getRSAToken.
	 */
	private static final String RSA_TOKEN_BLOB = "rsaTokenBlob";
	private static final Logger logger = Logger.getLogger(RSATokenHandler.class);


	@Override
	public IResponse generateOTP(Token token, ITokenPolicy tokenPolicy,
			String[] txDataArray, Map<String, String> auditParams)
			throws TokenException {
		// Always throws, so callers cannot generate codes through this handler.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Map<String, String>> getTokenProperties(Token t, Map<String, String> params) throws TokenException {
		Map<String, String> propertiesMap = new HashMap<String, String>();  
		// A null token skips the lookup, so the result is a one-element list holding an empty map.
		if(t != null) {
			RSASecurIDAuthenticationEngine token = getRSAToken(t);  
			try {
				// The properties come from the engine restored out of the stored blob;
				// RSATokenInfoUnavailableException is rethrown as JavaRuntimeException.
				SAETokenRecordInfo tokenRecord = token.getTokenInfo(); 
				propertiesMap.put("AddPinFlag", Boolean.toString(tokenRecord.getAddPINFlag()));
				propertiesMap.put("UserLogin", tokenRecord.getUserLogin()); 
				propertiesMap.put("IsEnabled", Boolean.toString(tokenRecord.getIsEnabled()));
				propertiesMap.put("KeyPadFlag", Boolean.toString(tokenRecord.getKeyPadFlag())); 
				propertiesMap.put("LocalPinFlag", Boolean.toString(tokenRecord.getLocalPINFlag()));
				propertiesMap.put("UsesTimeDerivedSeedsFlag", Boolean.toString(tokenRecord.getUsesTimeDerivedSeedsFlag())); 
				propertiesMap.put("AlgorithmID", String.valueOf(tokenRecord.getAlgorithmID()));
				propertiesMap.put("CurrentCounter", String.valueOf(tokenRecord.getCurrentCounter()));
				propertiesMap.put("FormFactor", String.valueOf(tokenRecord.getFormFactor()));
				propertiesMap.put("LargeWindow", String.valueOf(tokenRecord.getLargeWindow()));
				propertiesMap.put("SmallWindow", String.valueOf(tokenRecord.getSmallWindow())); 
				propertiesMap.put("MediumWindow", String.valueOf(tokenRecord.getMediumWindow()));
				propertiesMap.put("MaxCounter", String.valueOf(tokenRecord.getMaxCounter()));
				propertiesMap.put("Precision", String.valueOf(tokenRecord.getPrecision()));
				propertiesMap.put("NextTokencodeModeThreshold",String.valueOf(tokenRecord.getNextTokencodeModeThreshold()));
				propertiesMap.put("TokenRevLevel",String.valueOf(tokenRecord.getTokenRevLevel()));
				propertiesMap.put("TokenState", String.valueOf(tokenRecord.getTokenState()));
				propertiesMap.put("TokenCodeLength", String.valueOf(tokenRecord.getTokenCodeLength()));
				propertiesMap.put("TokenPeriodSeconds", String.valueOf(tokenRecord.getTokenPeriodSeconds()));
				propertiesMap.put("BirthDate", String.valueOf(tokenRecord.getBirthDate()));
				propertiesMap.put("DeathDate", String.valueOf(tokenRecord.getDeathDate()));
				propertiesMap.put("MaxCounter", String.valueOf(tokenRecord.getMaxCounter()));
				propertiesMap.put("NicknameString", String.valueOf(tokenRecord.getNicknameString()));
			} catch (RSATokenInfoUnavailableException e) {
				logger.error(e);
				throw new JavaRuntimeException("getTokenProperties",e);
			}
		}
		// The result always holds exactly one map, whatever the input.
		List<Map<String, String>> propertiesList = new ArrayList<Map<String, String>>(); 
		propertiesList.add(propertiesMap);
		return propertiesList;
	}

	/**
	 * Rebuilds the engine from the token's stored blob and the storage key of its batch's policy.
	 * A missing blob key becomes a "not found" error, and a key that is not exactly 16 bytes is
	 * rejected before the engine is built.
	 */
	private RSASecurIDAuthenticationEngine getRSAToken(Token t) {
		ITokenBatch tb = t.getBatch();
		JSONObject obj = t.getInternalData();
		try {
			// JSONObject.getString throws JSONException when the key is absent; that case is
			// handled by the first catch below.
			String encryptedTokenData = obj.getString(RSA_TOKEN_BLOB);
			ITokenPolicy tp = getCompleteTokenPolicy(tb);
			byte[] encrytionKey = tp.getAttributeBinaryValue(RSATokenPolicy.DEF_StorageDeriveKey1.getName());
			if(encrytionKey.length != 16) {
				throw new JavaRuntimeException("Fatal, encryption key for " + tb.getId() + " is not 16 bytes, length is " + encrytionKey.length);
			}
			return RSASecurIDAuthenticationEngine.getEngine(encryptedTokenData, encrytionKey ) ;
		} catch (JSONException e) {
			logger.error(e);
			throw new JavaRuntimeException("Token internal data not found for token " + t.getSerialNum());
		} catch (RSAAuthEngineException e) {
			logger.error(e);
			throw new JavaRuntimeException(t.getSerialNum(), e);
		}
	}

	@Override
	public IResponse initNewToken(Token token, ITokenPolicy tokenPolicy,
			String[] inputSeeds, Map<String, Object> params) throws TokenException {
		// Returns null without changing the token; tokens are only created through
		// readTokenSeedFile.
		return null;
	}

	/**
	 * Serializes the engine into the given internal-data object and sets it back on the token, so
	 * the caller's later save of the token stores the new engine state. Any failure in serialize
	 * is wrapped with the token's serial number.
	 */
	private void saveTokenBlob(JSONObject internalData, RSASecurIDAuthenticationEngine token, Token t ) {
		try {
			String serializedToken = token.serialize();
			internalData.put(RSA_TOKEN_BLOB, serializedToken);
		} catch (Exception e) {
			logger.error(e);
			throw new JavaRuntimeException("Unexpected exception save token blob for "+ t.getSerialNum(), e );
		}


		t.setInternalData(internalData);
	}

	@Override
	public IResponse verifyOTP(Token t, String password,
			Map<String, String> params) throws TokenException {

		ITokenBatch tb = null;
		if (t != null) {
			tb = t.getBatch();
			tb = (ITokenBatch)QueryUtil.getCompleteObject(tb);
			JSONObject internalData = t.getInternalData();
			RSASecurIDAuthenticationEngine token = getRSAToken(t);
			try {
				ITokenPolicy tp = getCompleteTokenPolicy(tb);
				// PinEnabled defaults to false and is passed as checkPasscode's third argument.
				boolean isPinEnable = tp.getAttributeBooleanValue(RSATokenPolicy.DEF_pinEnabled.getName() );
				SAEAuthStatus authStatus =  token.checkPasscode( new Date (System.currentTimeMillis()), password, isPinEnable);

				// The blob is saved before the status check, so engine state changed by this
				// attempt is kept even when the check below throws.
				saveTokenBlob(internalData, token, t);
				// any status other than success is turned into an exception
				if(authStatus == SAEAuthStatus.ACCESS_OK || authStatus == SAEAuthStatus.SUCCESS ) {
				} else {
					logger.warn("Verify otp for " + t.getSerialNum() + ":" + authStatus.toString());
					// Every non-success status leaves through an exception, so reaching the return
					// means the passcode was accepted.
					handlerExpectedScenarios(authStatus); 
				} 

			} catch (RSATokenInfoUnavailableException e) {
				logger.error(e);
				throw new JavaRuntimeException("Unexpected exception verify otp for " + t.getSerialNum(), e );
			} catch( RSAAuthEngineException e ) {
				logger.error(e);
				throw new JavaRuntimeException("Unexpected exception verify otp for " + t.getSerialNum(), e );
			}         
		}

		// Returns null both on success and when the token is null.
		return null;
	}


	/**
	 * Maps a non-success status to an exception and always throws. TOKEN_DISABLED gives
	 * TokenNotActive, and REPLAY_DETECTED gives DeniedByPolicyOtpReuseNotAllowed. NEW_PIN_REQUIRED
	 * gives a ChallengeResponse whose ChallengeTO carries the status text and "NewPinRequired".
	 * Any status not listed, ACCESS_OK included, gives VerificationFailed.
	 */
	private void handlerExpectedScenarios(SAEAuthStatus authStatus)
			throws TokenException {
		if (authStatus ==SAEAuthStatus.TOKEN_DISABLED) {
			throw new ContainsAuthenticationException( new TokenNotActive());
		} else if (
				authStatus == SAEAuthStatus.NEXT_CODE_REQUIRED
				|| authStatus == SAEAuthStatus.NEW_PIN_REQUIRED
				|| authStatus == SAEAuthStatus.NEXT_CODE_MODE
				) { 
			String msg = authStatus.toString();
			String next = null;
			if(authStatus == SAEAuthStatus.NEXT_CODE_REQUIRED){
				next ="NextCodeRequired";
			} else if(authStatus == SAEAuthStatus.NEW_PIN_REQUIRED) {
				next ="NewPinRequired";
			} else {
				// Only NEXT_CODE_MODE can reach this branch, given the outer condition.
				next ="NextCodeMode";
			}
			throw new ContainsAuthenticationException(new ChallengeResponse(new ChallengeTO(msg, next, null)));
		} else if (authStatus == SAEAuthStatus.REPLAY_DETECTED ) {
			throw new ContainsAuthenticationException  ( new DeniedByPolicyOtpReuseNotAllowed() ); 
		} else {
			throw new VerificationFailed();
		}
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		logger.info("RSA Token Handler initialized");
	}


	@Override
	public byte[] deserializeSecurityData(JSONObject securityData) {
		// A null input gives null; otherwise the JSON text is turned into bytes, the reverse of
		// serializeSecurityData.
		byte []sd = null;
		if(securityData != null) {
			try {
				sd = EncodingUtil.toBytes(securityData.toString());
			} catch (Exception e) {
				throw new JavaRuntimeException("setSecurityData", e);
			}
		}
		return sd;
	}

	@Override
	public List<TokenTO> readTokenSeedFile(ITokenBatch batch,
			String tokenFilePath, String filePassphrase, String operKey, String adminKey,
			Map<String, String> params) throws TokenException {
		// The importer comes from getInstance, and loadTokensFromFile is called with an empty
		// string when the file passphrase is null.
		RSASAETokenImporter importerInstance = RSASAETokenImporter.getInstance();
		List<TokenTO> tokenList = new ArrayList<TokenTO>();
		try {
			importerInstance.loadTokensFromFile(tokenFilePath,
					(filePassphrase == null) ? "" : filePassphrase);
		} catch (FileNotFoundException e) {
			logger.error(e);
			throw new  JavaRuntimeException("Failed to load token seed file", e);
		} catch (RSAAuthEngineException e) {
			logger.error(e);
			throw new JavaRuntimeException("Failed to load token seed file", e);
		}

		// Sized from the importer's token count after loading, so each index in the loop below has
		// a slot.
		RSASecurIDAuthenticationEngine[] tokens = new RSASecurIDAuthenticationEngine[importerInstance.getNumberOfTokens()];
		ITokenPolicy tp = getCompleteTokenPolicy(batch);

		// The exact handler class name "RSATokenPolicy" is required; any other policy stops the
		// import before any token is built.
		if(!tp.getHandlerClass().equals("RSATokenPolicy")) {
			throw new JavaRuntimeException("Token policy must have a handler of type RSA Token policy instead of " + tp.getHandlerClass());
		}
		// The stored status name, or Activated when unset, must match an ObjectStatus constant, or
		// valueOf throws IllegalArgumentException.
		ObjectStatus intialTokStatus = ObjectStatus.valueOf(tp.getAttributeStringValueWithDefault(RSATokenPolicy.DEF_InitialTokenStatus.getName()));

		byte[] encrytionKey = tp.getAttributeBinaryValue(RSATokenPolicy.DEF_StorageDeriveKey1.getName());
		// The same 16-byte rule that getRSAToken enforces, checked once before the loop.
		if(encrytionKey == null || encrytionKey.length != 16) {
			throw new JavaRuntimeException("Encryption key cannot be null");
		}
		for (int i = 0; i < importerInstance.getNumberOfTokens(); i++) {
			TokenTO currentToken = new TokenTO();
			try {
				tokens[i] = importerInstance.getNthToken(i);
				currentToken.setModel(String.valueOf(tokens[i].getTokenInfo().getFormFactor()));

				// Each imported token's user login is set to its own SecurID serial number, and
				// the token is enabled with the PIN turned off.
				tokens[i].setUserLogin(tokens[i].getSecurIDSerialNumber());
				tokens[i].setIsEnabled(true);

				currentToken.setStatus(intialTokStatus);
				currentToken.setVendor("RSA");
				currentToken.setSerialNum(tokens[i].getTokenInfo().getSecurIDSerialNumber());
				currentToken.setName(tokens[i].getTokenInfo().getSecurIDSerialNumber());
				tokens[i].setPinDisabledFlag(true);

				// The key is set before serialize, and the resulting blob is later restored by
				// getRSAToken with the same policy key.
				tokens[i].setEncryptionKey(encrytionKey);
				String serializedToken = tokens[i].serialize();
				JSONObject internalData = new JSONObject();
				JSONUtil.put(internalData, RSA_TOKEN_BLOB, serializedToken);
				// The blob is stored as security data bytes in the same JSON form that getRSAToken
				// later reads from internal data.
				currentToken.setSecurityData(deserializeSecurityData(internalData)); 
			} catch (Exception e) {
				logger.error(e);
				throw new JavaRuntimeException(e.getMessage(),e);
			}
			tokenList.add(currentToken);
		}
		return tokenList;
	}

	@Override
	public JSONObject serializeSecurityData(byte[] securityData) {
		JSONObject json =  null;
		// A null input gives null; otherwise the bytes are parsed as JSON text, the reverse of
		// deserializeSecurityData.
		if(securityData!=null){
			try {
				json = new JSONObject(EncodingUtil.toString(securityData));
			} catch (Exception e) {
				e.printStackTrace();
				throw new JavaRuntimeException("getSecurityData", e);
			}
		}
		return json;
	}

	@Override
	public IResponse resyncToken(Token t, Map<String, String> params)
			throws TokenException {

		RSASecurIDAuthenticationEngine token = getRSAToken(t);
		// The passcode comes from the "TokenCode" param; a null map, a missing key or an empty
		// value gives VerificationFailed before the engine is used.
		String tokenCode = params == null ? null : params.get("TokenCode");
		if (params == null || tokenCode == null
				|| tokenCode.length() < 1) {
			logger.error("Faild to resync token " + t.getSerialNum()
					+ " missing passcode set to param " + "TokenCode");
			throw new VerificationFailed();
		}
		try {
			// Disabled tokens are enabled only for the resync and disabled again afterwards,
			// so a resync does not reactivate them.
			boolean wasDisabled = !token.getTokenInfo().getIsEnabled();
			if(wasDisabled) {
				token.setIsEnabled(true);
			}
			// If resynch throws RSAAuthEngineException, control jumps to the catch, so the blob is
			// not saved and the re-disable step does not run.
			SAEAuthStatus authStatus = token.resynch(new Date(System.currentTimeMillis()), tokenCode);
			if(wasDisabled) {
				token.setIsEnabled(false);
			}

			JSONObject internalData = t.getInternalData();
			// save token back
			saveTokenBlob(internalData, token, t);

			// Only ACCESS_OK counts as success here, whereas verifyOTP also accepts SUCCESS.
			if (authStatus == SAEAuthStatus.ACCESS_OK) {
			} else {
				logger.error("resync not ok for token " + t.getSerialNum());
				handlerExpectedScenarios(authStatus);

			}
		} catch (RSAAuthEngineException e) {
			logger.error(e);
			throw new JavaRuntimeException("resynch failed for " + t.getSerialNum(), e);
		}
		return null;
	}

	/**
	 * Loads the complete batch first, then the complete policy it points to, because both may
	 * arrive only partly loaded.
	 */
	private ITokenPolicy getCompleteTokenPolicy(ITokenBatch tb) {
		tb = (ITokenBatch)QueryUtil.getCompleteObject(tb);
		return (ITokenPolicy) QueryUtil.getCompleteObject(tb.getPolicy());
	}

}
