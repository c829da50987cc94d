/*
 * Implements the OATH vendor handler by restoring an OathToken from the stored token and
 * delegating each operation to it. OTP checks restore with the OTP key usage; challenge, response
 * and signature checks use the CR key usage; resync and token-host sync pass no key usage. Seed
 * import reads the batch policy's TokenImporter attribute, creates that class by name and turns
 * the loaded tokens into transfer objects. Security data moves between bytes and JSON as an
 * encoded string. newTokenException maps a ReturnCode to the matching TokenException, wrapping an
 * authentication exception for the replay and threshold cases.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides OATH Token Handler
 */
public class OATHTokenHandler
implements
    ITokenVendorHandler,
    ITokenVendorHandler.Resyncable,
    ITokenVendorHandler.ChallengeResponseFeature,
    ITokenVendorHandler.DigitalSignatureFeature,
    ITokenVendorHandler.SyncTokenAndHost,
    ITokenVendorHandler.ReadTokenSeedsFromReader
{
	/**
	 * OATHTokenState also uses this as the JSON key for the app id, and resyncToken uses it as the
	 * parameter that selects which app id to restore.
	 */
	public static final String PARAM_KEY_ID = "appId";
	/**
	 * OATHTokenState also uses this as the JSON key under which it stores the auth mode.
	 */
	public static final String PARAM_ALGORITHM = "authMode";

	static Logger logger = Logger.getLogger(OATHTokenHandler.class);

	/**
	 * Decodes the bytes to a string and parses it as JSON; malformed content surfaces as an
	 * unchecked BaseRuntimeException rather than a TokenException.
	 */
	@Override
    public JSONObject serializeSecurityData(byte[] securityData)
    {
	    try {
            return new JSONObject(EncodingUtil.toString(securityData));
        }
        catch (JSONException e) {
            throw new BaseRuntimeException(e.getMessage(), e);
        }
    }

	/**
	 * Reverse of serializeSecurityData; a null object yields null instead of bytes.
	 */
	@Override
    public byte[] deserializeSecurityData(JSONObject securityData)
    {
	    if (securityData != null)
	        return EncodingUtil.toBytes(securityData.toString());
		return null;
    }

	@Override
    public IResponse generateOTP(Token token, ITokenPolicy policy, String[] inputSeeds,
            Map<String, String> auditParams) throws TokenException
    {
		return null;
    }


	/**
	 * Any failure, including a TokenException thrown by OathToken, is rewrapped as an unchecked
	 * BaseRuntimeException.
	 */
	@Override
    public List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params)
            throws TokenException
    {
		try {
			return OathToken.getTokenProperties(token, params);
		} catch (Exception e) {
			throw new BaseRuntimeException("Failed getTokenProperties ", e);
		}

	}

	@Override
    public IResponse initNewToken(Token token, ITokenPolicy policy, String[] inputSeeds,
            Map<String, Object> params) throws TokenException
    {
		return null;
    }


	/**
	 * Opens the file and hands the reader to readTokenSeeds; only a missing file is converted
	 * here, into a TokenException whose message starts with the exception class.
	 */
	@Override
    public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName, String initKey,
            String operKey, String adminKey, Map<String, String> params) throws TokenException
    {
		try {
			return readTokenSeeds(batch, new FileReader(fileName), initKey, operKey, adminKey, params);
        }
        catch (FileNotFoundException e) {
            throw new TokenException(e.getClass() + ": " + e.getMessage());
        }
    }

	@Override
    public List<TokenTO> readTokenSeeds(ITokenBatch batch, Reader reader, String initKey,
                                String operKey, String adminKey, Map<String, String> params) throws TokenException
    {
        ITokenPolicy policy = batch.getPolicy();
        if (policy != null) {
        	// A policy that is not complete is replaced by the full object fetched from the cached
        	// repository by UUID, so that the TokenImporter attribute can be read.
        	if(!policy.isComplete()){
        		// get complete object by UUID
        		policy = (ITokenPolicy) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(policy.getUUID());
        	}
			// The value is a class name, and it must name a class with a public no-argument
			// constructor that implements OATHTokenImporter.
			String importer = policy.getAttributeStringValueWithDefault(OATHTokenPolicy.DEF_TokenImporter.getName());
			OATHTokenImporter tokenImporter;
			try {
				// The unchecked cast is only checked when the new instance is assigned, so a class
				// that does not implement OATHTokenImporter fails inside this try, just like a
				// missing class, and is rethrown as BaseRuntimeException.
				@SuppressWarnings("unchecked")
				Class<OATHTokenImporter> clazz = (Class<OATHTokenImporter>) Class.forName(importer);
	            tokenImporter = clazz.newInstance();
            }
            catch (Exception e) {
            	throw new BaseRuntimeException("Failed to create new importer class instance", e);
            }

            // Only initKey reaches the importer; operKey, adminKey and params are not passed on
            // along this path.
            List<IToken> tokens = tokenImporter.loadTokensFromReader(batch, reader, initKey);

            List<TokenTO> tokensTo = new ArrayList<TokenTO>();
            for(IToken token:tokens){
            	tokensTo.add(token.toTokenTO());
            }
            return tokensTo;
        }
        else {
            // Without a policy there is no importer class to load, so the import stops here.
            throw new SystemException.JavaRuntimeException("No token policy found for batch");
        }
    }

	@Override
    public IResponse verifyOTP(Token token, String otp, Map<String, String> params)
            throws TokenException
    {
		OathToken oathToken = OathToken.restore(token, EnumConstant.OATHKeyUsage.OTP.name(), params);
		return oathToken.verifyOTP(otp, params);
	}

	@Override
    public void initialize(IServerContext ctx, IBaseObject baseObj)
    {
	}

	/**
	 * With params, one resync runs for the app id they select and null is returned. Without
	 * params, each app id from getAppIdsByToken is resynced in turn, and a failure is logged and
	 * skipped. The result of the last successful resync is returned, or null if none succeeded.
	 */
	@Override
    public IResponse resyncToken(Token token, Map<String, String> params) throws TokenException
    {
		Challenge challenge = null;
		if(params != null && params.size() > 0){
			OathToken oathToken = OathToken.restore(token, params);
			oathToken.resyncToken(params);
		}
		else {
			// no params given: resync every app id found on the token
			params = new HashMap<String, String>();
			Set<String> appIds = OathToken.getAppIdsByToken(token);
			for(String appId:appIds){
				// The map is reused on every pass, so it has to be cleared here or the previous
				// app id would carry over into the blob entry.
				params.clear();
				// The blob entry is restored with an empty map, so no appId parameter is sent for
				// it.
				if(!"blob".equals(appId)){
					params.put(PARAM_KEY_ID, appId);
				}
				try {
					OathToken oathToken = OathToken.restore(token, params);
					challenge = (Challenge) oathToken.resyncToken(params);
				} catch (Exception e){
					logger.error("resync error for " + appId + ":" + e.getMessage());
				}
			}
		}
		return challenge;
	}

	@Override
	public IResponse generateChallenge(Token token, Map<String, String> params) throws TokenException {
		IResponse res = null;
		OathToken oathToken = OathToken.restore(token, EnumConstant.OATHKeyUsage.CR.name(), params);
		res = oathToken.generateChallenge(params);
		return res ;
	}

	@Override
	public IResponse verifyResponse(Token token, String challenge, String response, Map<String, String> params)
			throws TokenException {
		IResponse res = null;
		OathToken oathToken = OathToken.restore(token, EnumConstant.OATHKeyUsage.CR.name(), params);
		res = oathToken.verifyResponse(challenge, response, params);
		return res ;
	}

	@Override
	public IResponse verifyDigitalSignature(Token token, String[] data, String signature, Map<String, String> params)
			throws TokenException {
		IResponse res = null;
		// Signature verification restores the token with the same CR key usage as
		// challenge-response.
		OathToken oathToken = OathToken.restore(token, EnumConstant.OATHKeyUsage.CR.name(), params);
		res = oathToken.verifyDigitalSignature(data, signature, params);
		return res ;
	}

	/**
	 * The numeric codes 1, 201 and 202 mark a failed verification, a replay and a reached error
	 * threshold; OTHER carries Integer.MIN_VALUE as its code.
	 */
	public enum ReturnCode
	{
		CODE_NOT_VERIFIED(1, "OTP or signature or response not verified"),
		CODE_REPLAY_ATTEMPT(201, "OTP replay attempt"),
		ERROR_THRESHOLD_REACHED(202, "Error threshold reached"),
		OTHER(Integer.MIN_VALUE, "Undocumented error");

		private final int returnCode;
		private final String defaultErrorMessage;

		private ReturnCode(int returnCode, String defultErrorMessage)
		{
			this.returnCode = returnCode;
			this.defaultErrorMessage = defultErrorMessage;
		}

		public int getReturnCode()
		{
			return returnCode;
		}

		public String getDefaultErrorMessage()
		{
			return defaultErrorMessage;
		}
	}


	/**
	 * When t is given, its message replaces the default message. For example,
	 * ERROR_THRESHOLD_REACHED with t null yields an authentication exception with extended code
	 * 202 and the message "Error threshold reached", plus thresholdExceeded=true. Caller params
	 * are copied last, so they can overwrite that flag. OTHER falls through to a plain
	 * TokenException that carries its own code.
	 */
	static TokenException newTokenException(ReturnCode returnCode, Throwable t, Map<String, BasicType> params)
	{
		TokenException te = null;
		if(returnCode == ReturnCode.CODE_NOT_VERIFIED){
			te = new TokenException.VerificationFailed(ReturnCode.CODE_NOT_VERIFIED.getReturnCode(), t != null ? t.getMessage() : ReturnCode.CODE_NOT_VERIFIED.getDefaultErrorMessage());
		} else if(returnCode == ReturnCode.CODE_REPLAY_ATTEMPT){
			AuthenticationException.DeniedByPolicyOtpReuseNotAllowed e = new AuthenticationException.DeniedByPolicyOtpReuseNotAllowed();
			e.setEventType(EnumConstant.EventTypeTO.VerifyOTP);
			e.setExtendedCode(ReturnCode.CODE_REPLAY_ATTEMPT.getReturnCode());
			e.setExtendedMessage(t != null ? t.getMessage() : ReturnCode.CODE_REPLAY_ATTEMPT.getDefaultErrorMessage());
			te = new TokenException.ContainsAuthenticationException(e);
		} else if(returnCode == ReturnCode.ERROR_THRESHOLD_REACHED){
			AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached e = new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached();
			e.setEventType(EnumConstant.EventTypeTO.VerifyOTP);
			e.setExtendedCode(ReturnCode.ERROR_THRESHOLD_REACHED.getReturnCode());
			e.setExtendedMessage(t != null ? t.getMessage() : ReturnCode.ERROR_THRESHOLD_REACHED.getDefaultErrorMessage());
			te = new TokenException.ContainsAuthenticationException(e);
			te.getParams().put("thresholdExceeded", new BasicType(true));
		} else {
			te = new TokenException(returnCode.getReturnCode(), t != null ? t.getMessage() : returnCode.getDefaultErrorMessage());
		}
		if(params != null){
			te.getParams().putAll(params);
		}
		return te;
	}

	@Override
	public IResponse syncTokenAndHost(Token token, String challenge1, String password1, String challenge2,
	        String password2, Map<String, String> params) throws TokenException
    {
		// Restores the token without a key usage, as resync does, and passes both challenge and
		// password pairs through unchanged.
		OathToken oathToken = OathToken.restore(token, params);
		return oathToken.syncTokenAndHost(challenge1, password1, challenge2, password2, params);
    }

}
