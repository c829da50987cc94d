/*
 * Runs BR token operations whose seeds are handled through an HSM. Most operations follow one
 * pattern: restore a BRToken from the stored Token, open the HSM with slot, key name and password
 * from the batch's policy, run the token call, write the blob back with updateBlob, then close the
 * HSM in a finally block. openHSM must come before any BRToken call that needs the device, and
 * closeHSM runs on every exit path. Seed-file import decrypts each line through the HSM and
 * creates new Token objects through the static server context, so initialize must run first.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Breathe token handler for token management system. This breathe token handler will write/read token seed using Safenet HSM device.<br>
 */
public class BRTokenFMHandler implements ITokenVendorHandler, ITokenVendorHandler.Resyncable, ITokenVendorHandler.SyncTokenAndHost,
		ITokenVendorHandler.SafenetHSMRestricts, ITokenVendorHandler.DigitalSignatureFeature, ITokenVendorHandler.ChallengeResponseFeature,
		ITokenVendorHandler.TokenEnableDisable, BRTokenHandler.HasParameters {

	private static Logger logger = Logger.getLogger(BRTokenFMHandler.class);
	/**
	 * Static, so it is shared by every instance; each initialize call replaces it for all of them.
	 * readTokenSeedFile uses it to create tokens.
	 */
	private static IServerContext context;

	/**
	 * Constructor
	 */
	public BRTokenFMHandler() {
	}

	/**
	 * Only ctx is kept; baseObj is not used.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		context = ctx;
	}

	public void openHSM(ITokenBatch batch) throws TokenException {
		// The connection is made before the policy is checked, so every failure path below must
		// call closeHSM itself before throwing.
		BRTokenAPI_SafenetHsm.BRTConnectHSM();
		
		ITokenPolicy policy = getCompleteTokenPolicy(batch);
		// setup HSM parms
		int slotId = 
			policy.getAttributeIntegerValueWithDefault(TokenPolicyHandler_SafenetHsm.DEF_HSM_SLOT_ID.getName());
		String keyName = 
			policy.getAttributeStringValueWithDefault(TokenPolicyHandler_SafenetHsm.DEF_HSM_STORAGE_KEY_NAME.getName());
		String password = 
			policy.getAttributeStringValueWithDefault(TokenPolicyHandler_SafenetHsm.DEF_HSM_STORAGE_KEY_PASS.getName());
		
		// A negative slot id, or a key name or password that stringEmpty treats as empty (true
		// flag), aborts the open. The message reports only whether the password is empty, not its
		// value.
		if (slotId < 0 || TypeUtil.stringEmpty(keyName, true) || TypeUtil.stringEmpty(password, true)) {
			closeHSM();
			throw new TokenException("Safenet HSM not connected with slotId= "+slotId+" keyName= "+
					keyName+" isEmpty(keyPass)= "+TypeUtil.stringEmpty(password, true));				
		}
		try {
			BRTokenAPI_SafenetHsm.BRTWriteParmsHSM(slotId, keyName, password);
		} catch (TokenException e) {
			// The write error is logged and the connection closed, and the same exception is
			// rethrown so the caller still sees the original failure.
			logger.error("Failed to write parms for Safenet HSM with slotId= "+slotId+
					" keyName= "+keyName+" isEmpty(keyPass)= "+
					TypeUtil.stringEmpty(password, true), e);
			closeHSM();
			throw e;
		}
	
	}

	public void closeHSM() {
		try {
			// Any error while disconnecting is logged at info level and swallowed. This lets
			// closeHSM run in finally blocks without replacing an exception that is already
			// propagating.
			BRTokenAPI_SafenetHsm.BRTDisconnectHSM();
		} catch (Exception e) {
			logger.info(
					"Failed to close HSM", e);
		} 
	}

	/**
	 * 
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.ChallengeResponseFeature#generateChallenge(com.galtenex.am.core.tokenmgmt.Token, java.util.Map)
	 */
	public IResponse generateChallenge(Token token, Map<String, String> params) throws TokenException {
		
		// Stays null if restore or the HSM call fails; the exception then propagates and no
		// Challenge is built.
		String bitSeq = null;
		try {
			BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.SAFENET_HSM);
			// restore runs before openHSM, so a restore failure still reaches the finally that
			// calls closeHSM; any error from that call is only logged.
			openHSM(token.getBatch());
			bitSeq = brtoken.generateChallenge();
			// The blob is written back after the challenge is generated and before the HSM is
			// closed.
			brtoken.updateBlob();
		} catch (TokenException e) {
			logger.error("Failed to generate transaction signing bites for BR Token from HSM", e);
			throw e;
		} finally {
			closeHSM();
		}
		
		Challenge challenge = new Challenge();
		// The generated bit sequence is returned to the caller under this attribute name.
		challenge.setAttribute("txnDataBitSignature", bitSeq);
		return challenge;
		
	}
	
	/**
	 * 
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.ChallengeResponseFeature#verifyResponse(com.galtenex.am.core.tokenmgmt.Token, java.lang.String, java.lang.String, java.util.Map)
	 */
	public IResponse verifyResponse(Token token, String challenge, String response, Map<String, String> params) throws TokenException {
		throw new TokenException(-1, "Function not implemented");
	}
	
	/**
	 * 
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.DigitalSignatureFeature#verifyDigitalSignature(com.galtenex.am.core.tokenmgmt.Token, java.lang.String[], java.lang.String, java.util.Map)
	 */
	public IResponse verifyDigitalSignature(Token token, String[] data, String signature, Map<String, String> params) throws TokenException {
		BRToken brtoken = null;
		// Holds the exception to rethrow after closeHSM, so the HSM is closed before any error
		// leaves the method.
		TokenException eToThrow = null;
		try {
			brtoken = BRToken.restore(token, params, BRToken.VENDOR.SAFENET_HSM);
			openHSM(token.getBatch());
			try {
				brtoken.verifySignature(data, signature);
			} finally {
				// updateBlob runs whether or not verifySignature succeeds. If verification
				// succeeds and updateBlob fails, the update error is thrown. If both fail, the
				// verification error propagates out of this finally and the outer catch overwrites
				// eToThrow with it, so the verification error wins.
				try {
					brtoken.updateBlob();
				} catch (TokenException e) {
					logger.error("Failed to update BR Token blob", e);
					eToThrow = e;
				}
			}
		} catch (TokenException e) {
			logger.error("Failed to varify the transaction signing bites for BR Token from HSM", e);
			eToThrow = e;
		} finally {
			closeHSM();
			if (eToThrow != null)
				throw eToThrow;
		}
		// Success is signalled only by returning without an exception; failures reach the caller
		// as TokenException.
		return null;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.Resyncable#resyncToken(com.galtenex.am.core.tokenmgmt.Token, java.util.Map)
	 */
	public IResponse resyncToken(Token token, Map<String, String> params)
			throws TokenException {
		// The policy is resolved before the HSM is opened. getCompleteTokenPolicy may first
		// replace an incomplete batch with its cached copy.
		ITokenPolicy policy = getCompleteTokenPolicy(token.getBatch());
		// The DEF_SyncWindow attribute is passed unchanged to resync; the trace message describes
		// it in hours.
		int sWnd = policy.getAttributeIntegerValueWithDefault(TokenPolicyHandler_SafenetHsm.DEF_SyncWindow.getName());
		if (logger.isTraceEnabled())
			logger.trace("Synchronizing token '"+token.getSerialNum()+"' for "+sWnd+" hours");
		try{
			BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.SAFENET_HSM);
			openHSM(token.getBatch());
			brtoken.resync(sWnd);
			brtoken.updateBlob();
		} catch (TokenException e) {
			logger.error("Failed to resync the BR Token from HSM", e);
			throw e;
		} finally {
			closeHSM();
		}
		return null;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.SyncTokenAndHost#syncTokenAndHost(com.galtenex.am.core.tokenmgmt.Token, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	public IResponse syncTokenAndHost(Token token, String challenge1,
			String password1, String challenge2, String password2,
			Map<String, String> params) throws TokenException {

		BRToken brtoken = null;
		TokenException eToThrow = null;
		try {
			brtoken = BRToken.restore(token, params, BRToken.VENDOR.SAFENET_HSM);
			// Follows the same order and exception precedence as verifyDigitalSignature: the blob
			// is written even when the sync fails, and a sync error takes priority over a
			// blob-write error.
			openHSM(token.getBatch());
			try {
				brtoken.syncTokenAndHost(password1, password2);
			} finally {
				try {
					brtoken.updateBlob();
				} catch (TokenException e) {
					logger.error("Failed to update BR Token blob", e);
					eToThrow = e;
				}
			}
		} catch (TokenException e) {
			logger.error("Failed to sync BR Token and host from HSM", e);
			eToThrow = e;
		} finally {
			closeHSM();
			if (eToThrow != null)
				throw eToThrow;
		}
		return null;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.TokenEnableDisable#enableToken(com.galtenex.am.core.tokenmgmt.IToken, boolean)
	 */
	public void enableToken(IToken token, boolean enable) throws TokenException {
		
		try {
			// Restored with null params because this entry point receives none.
			BRToken brtoken = BRToken.restore(token, null, BRToken.VENDOR.SAFENET_HSM);
			openHSM(token.getBatch());
			brtoken.enable(enable);
			brtoken.updateBlob();
		} catch (TokenException e) {
			logger.error("Failed to enable/disable BR Token from HSM", e);
			throw e;
		} finally {
			closeHSM();
		}
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#getTokenProperties(com.galtenex.am.core.tokenmgmt.Token, java.util.Map)
	 */
	public List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params) throws TokenException {
		// On failure the exception propagates, so the caller gets either the token's property list
		// or an exception, never this empty list.
		List<Map<String, String>> tokenProperties = new ArrayList<Map<String,String>>();
		try {
			BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.SAFENET_HSM);
			openHSM(token.getBatch());
			tokenProperties = brtoken.getProperties();
		} catch (TokenException e) {
			logger.error("Failed to get BR Token properties from HSM", e);
			throw e;
		} finally {
			closeHSM();
		}
		return tokenProperties;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#readTokenSeedFile(com.galtenex.am.core.tokenmgmt.ITokenBatch, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName,
			String initKey, String operKey, String adminKey,
			Map<String, String> params) throws TokenException {
		// Measures the whole import for the summary log line at the end.
		BRTokenHandler.StopWatch sw = new BRTokenHandler.StopWatch();
		sw.start();

		logger.info("Reading token file: " + fileName);
		List<TokenTO> tokenList = new ArrayList<TokenTO>();
		List<String> lines;
		try {
			// The HSM is opened once for the whole file. A read failure is converted into a
			// TokenException with code -1 and still closes the HSM through the finally.
			openHSM(batch);
			try {
				lines = readBRTokenFile(fileName);
			} catch (IOException e) {
				logger.error("Failed to read BR Token seed file with fileName="+fileName, e);
				throw new TokenException(-1, e.getMessage());
			}
			// each line holds a 12 character serial number followed by the encrypted seed blob
			BRTokenAPI.BRTokenStruct struct;
			for (String line : lines) {
				// For a line "ABCDEFGHIJKLxyz…", serial is "ABCDEFGHIJKL" and sBlob is everything
				// from index 12 on. A line shorter than 12 characters makes substring throw
				// StringIndexOutOfBoundsException. That is not a TokenException, so it skips the
				// catch, but the HSM is still closed.
				String serial = line.substring(0, 12);
				String sBlob = line.substring(12);
				// A null operator key is passed as an empty string; initKey is passed as given.
				operKey = operKey==null ? "" : operKey;
				struct = BRTokenAPI_SafenetHsm.BRTDecryptKeyFile(initKey, operKey, serial, sBlob, params);
				// Each token is created through the update service under the server session, so
				// context must already be set by initialize.
				Token token = (Token) context.getUpdateService().create(
						context.getServerSession(),
						EnumConstant.ObjectClass.Token, params);
				
				// Tokens imported here get this handler's vendor tag together with the serial from
				// the line.
				token.setVendorAndSerialNum("BRTOKEN_FM_SAFENET", serial);
				token.setModel(struct.getModel());
				token.setStatus(struct.getStatus());
				token.setBatch(batch);
				// Restored without the vendor argument used elsewhere, then its blob is written. A
				// failure on any later line aborts the loop; this method does not remove tokens
				// already created for earlier lines.
				BRToken brtoken = BRToken.restore(token, params);
				brtoken.updateBlob();
				tokenList.add(token.toTokenTO());
			} 
		} catch (TokenException e) {
			logger.error("Failed to decrypt BR Token seed file from HSM", e);
			throw e;
		} finally {
			closeHSM();
		}
		logger.info(tokenList.size() + " tokens are created in " + sw.stop()
				+ " ms");
		
		return tokenList;
	}
	
	/**
	 * Reads the whole file into memory through a 2048-character buffer; an empty file yields an
	 * empty list and so zero tokens. Each line is traced when trace logging is enabled.
	 */
	private List<String> readBRTokenFile(String file) throws IOException {
		BufferedReader reader = null;
		try {
			List<String> lines = new ArrayList<String>();
			reader = new BufferedReader(new FileReader(file), 2048);
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (logger.isTraceEnabled())
					logger.trace(line);
				lines.add(line);
			}
			return lines;
		} finally {
			// Close errors are ignored so they cannot replace the returned list or an earlier read
			// exception.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#verifyOTP(com.galtenex.am.core.tokenmgmt.Token, java.lang.String, java.util.Map)
	 */
	public IResponse verifyOTP(Token token, String otp, Map<String, String> params) throws TokenException {
		BRToken brtoken = null;
		TokenException eToThrow = null;
		try {
			brtoken = BRToken.restore(token, params, BRToken.VENDOR.SAFENET_HSM);
			openHSM(token.getBatch());
			// Same order and exception precedence as verifyDigitalSignature: the blob is saved
			// whether or not the OTP check passes, and an OTP error wins over a blob-write error.
			try {
				brtoken.verifyOTP(otp);
			} finally {
				try {
					brtoken.updateBlob();
				} catch (TokenException e) {
					logger.error("Failed to update BR Token blob", e);
					eToThrow = e;
				}
			}
		} catch (TokenException e) {
			logger.error("Failed to verify BR Token OTP from HSM", e);
			eToThrow = e;
		} finally {
			closeHSM();
			if (eToThrow != null)
				throw eToThrow;
		}
		return null;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.BRTokenHandler.HasParameters#getParameters()
	 */
	public Map<String, BasicType> getParameters() throws TokenException {
		// Parameters come from the HSM API, not from a per-model handler.
		return BRTokenAPI_SafenetHsm.BRTReadParmsSafeSIGNATURE();
	}

	/**
	 * Interprets the bytes as JSON text; a parse failure is rethrown unchecked as
	 * BaseRuntimeException.
	 */
	public JSONObject serializeSecurityData(byte[] securityData) {
		try {
			return new JSONObject(EncodingUtil.toString(securityData));
		} catch (JSONException e) {
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Reverses serializeSecurityData: null gives null, and otherwise the JSON text is converted to
	 * bytes.
	 */
	public byte[] deserializeSecurityData(JSONObject securityData) {
		if (securityData != null)
			return EncodingUtil.toBytes(securityData.toString());
		return null;
	}

	/**
	 * Does nothing for this handler and returns null.
	 */
	@Override
	public IResponse initNewToken(Token token,
			ITokenPolicy policy, String[] inputSeeds, Map<String, Object> params) throws TokenException {
		return null;
	}

	@Override
	public IResponse generateOTP(Token token, ITokenPolicy policy,
			String[] inputSeeds, Map<String, String> auditParams)
			throws TokenException {
		throw new TokenException(-1, "Function not implemented");
	}

	/**
	 * The model argument is ignored, so every model gets the same HSM parameters.
	 */
	public Map<String, BasicType> getKernelParameter(String model) throws TokenException {
		return getParameters();
	}
	
	/**
	 * An incomplete batch is replaced by its complete copy from the cached object repository,
	 * looked up by UUID. The policy is then fetched from the same cache using the UUID of that
	 * batch's policy.
	 */
	private static ITokenPolicy getCompleteTokenPolicy(ITokenBatch batch) {
		CachedObjectRepository cache = J2seServerContext
				.getInstance().getCachedObjectRepository();
		if (!batch.isComplete())
			batch = (ITokenBatch) cache.getObjectByUUID(batch.getUUID(), true);
		return (ITokenPolicy) cache.getObjectByUUID(batch
				.getPolicy().getUUID(), true);
	}

}
