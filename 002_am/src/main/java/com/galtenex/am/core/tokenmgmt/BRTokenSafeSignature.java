/*
 * Serves the software (NON_HSM) variant of the BR token for resync, OTP checks, digital signature
 * checks, challenge generation and property reads. Each of these operations rebuilds a BRToken
 * from the stored token and the call parameters. The operations that can change token state then
 * call updateBlob, so the token's stored data picks up the new state. Resync takes its window from
 * the token batch's policy. generateOTP, initNewToken, readTokenSeedFile and the two security-data
 * conversion methods return null. verifyResponse always throws a TokenException with code -1.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class BRTokenSafeSignature implements ITokenVendorHandler, ITokenVendorHandler.Resyncable,
		ITokenVendorHandler.DigitalSignatureFeature,
		ITokenVendorHandler.ChallengeResponseFeature, BRTokenHandler.HasParameters {
	private static Logger logger = Logger.getLogger(BRTokenSafeSignature.class);

	/**
	 * The window comes from the complete policy of the token's batch and is looked up by the
	 * SyncWindow attribute name. BRTokenPolicy gives that attribute a default of 5 and a floor of
	 * 0.
	 */
	public IResponse resyncToken(Token token, Map<String, String> params) throws TokenException {
		ITokenPolicy policy = BRTokenHandler.getCompleteTokenPolicy(token.getBatch());
		int sWnd = policy.getAttributeIntegerValueWithDefault(BRTokenPolicy.DEF_SyncWindow.getName());
		if (logger.isTraceEnabled()) {
			logger.trace("Synchronizing token '"+ token.getSerialNum() +"' for "+ sWnd +" hours");
		}
		BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.NON_HSM);
		// The order matters: resync changes the restored BRToken, and updateBlob must follow so
		// the change is stored back on the token.
		brtoken.resync(sWnd);
		brtoken.updateBlob();
		return null;
	}

	/**
	 * The call returns null rather than a response object. The signature check is followed by
	 * updateBlob, because the check can change the token's state.
	 */
	public IResponse verifyDigitalSignature(Token token, String[] data, String signature, Map<String, String> params) throws TokenException {
		BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.NON_HSM);
		brtoken.verifySignature(data, signature);
		brtoken.updateBlob();
		return null;
	}

	public IResponse verifyOTP(Token token, String otp, Map<String, String> params) throws TokenException {
		BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.NON_HSM);
		brtoken.verifyOTP(otp);
		brtoken.updateBlob();
		return null;
	}

	/**
	 * The generated bit sequence is returned as the Challenge attribute "txnDataBitSignature". No
	 * updateBlob call follows here.
	 */
	public IResponse generateChallenge(Token token, Map<String, String> params) throws TokenException {
		BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.NON_HSM);
		String bitSeq = brtoken.generateChallenge();
		Challenge challenge = new Challenge();
		challenge.setAttribute("txnDataBitSignature", bitSeq);
		return challenge;
	}

	public IResponse verifyResponse(Token token, String challenge, String response, Map<String, String> params) throws TokenException {
		throw new TokenException(-1, "Function not implemented");
	}

	public byte[] deserializeSecurityData(JSONObject securityData) {
		return null;
	}

	public IResponse generateOTP(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, String> auditParams) throws TokenException {
		return null;
	}

	/**
	 * This is a read-only restore, so no updateBlob follows.
	 */
	public List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params) throws TokenException {
		BRToken brtoken = BRToken.restore(token, params, BRToken.VENDOR.NON_HSM);
		return brtoken.getProperties();
	}

	public IResponse initNewToken(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, Object> params) throws TokenException {
		return null;
	}

	public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName, String initKey, String operKey, String adminKey, Map<String, String> params) throws TokenException {
		return null;
	}

	public JSONObject serializeSecurityData(byte[] securityData) {
		return null;
	}

	public void initialize(IServerContext ctx, com.galtenex.am.core.IBaseObject baseObj) {

	}

	/**
	 * The values come from the static non-HSM API's SafeSIGNATURE parameter read.
	 */
	public Map<String, BasicType> getParameters() throws TokenException {
		return BRTokenAPI_NonHsm.BRTReadParmsSafeSIGNATURE();
	}
}
