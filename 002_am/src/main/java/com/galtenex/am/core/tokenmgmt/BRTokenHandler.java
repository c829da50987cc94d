/*
 * Dispatches BR token operations to a per-model handler and handles non-HSM seed import itself.
 * getTokenHandler maps the token's model string to a BRTokenModel constant, creates a fresh
 * instance of that constant's handler class on each call, and the caller casts it to the feature
 * interface it needs. readTokenSeedFile decrypts each seed-file line without an HSM and creates a
 * Token through the static context set by initialize. setSecurityData stores the clear seed,
 * encrypted, in the token's internal JSON under "secret", and getSecurityData reverses that.
 * StopWatch and HasParameters are also used by BRTokenFMHandler.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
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
 * Breathe token handler for token management system. This breathe token handler will write/read token
 * seed using non-HSM.<br>
 */
public class BRTokenHandler implements ITokenVendorHandler, ITokenVendorHandler.Resyncable, ITokenVendorHandler.DigitalSignatureFeature, 
		ITokenVendorHandler.HasKCV, ITokenVendorHandler.ChallengeResponseFeature {

	private static Logger logger = Logger.getLogger(BRTokenHandler.class);
	/**
	 * Static and shared by all instances; initialize sets it, and readTokenSeedFile needs it to
	 * create tokens.
	 */
	private static IServerContext context;
	
	/**
	 * Constructor
	 */
	public BRTokenHandler() {
	}

	public byte[] deserializeSecurityData(JSONObject securityData) {
		if (securityData != null)
			return EncodingUtil.toBytes(securityData.toString());
		return null;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.Resyncable#resyncToken(com.galtenex.am.core.tokenmgmt.Token, java.util.Map)
	 */
	public IResponse resyncToken(Token token, Map<String, String> params)
			throws TokenException {
		ITokenVendorHandler handler = getTokenHandler(token);
		// If the model's handler does not implement Resyncable, this cast throws
		// ClassCastException rather than TokenException. The same applies to the other feature
		// casts below.
		Resyncable h = (Resyncable)handler;
		return h.resyncToken(token, params);
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#generateOTP(com.galtenex.am.core.tokenmgmt.Token, com.galtenex.am.core.tokenmgmt.ITokenPolicy, java.lang.String[], java.util.Map)
	 */
	public IResponse generateOTP(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, String> auditParams) throws TokenException {
		// The policy, seeds and audit parameters are passed unchanged to the model's handler.
		return getTokenHandler(token).generateOTP(token, policy, inputSeeds, auditParams);
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.DigitalSignatureFeature#verifyDigitalSignature(com.galtenex.am.core.tokenmgmt.Token, java.lang.String[], java.lang.String, java.util.Map)
	 */
	public IResponse verifyDigitalSignature(Token token, String[] data, String signature, Map<String, String> params) throws TokenException {
		return ((DigitalSignatureFeature)getTokenHandler(token)).verifyDigitalSignature(token, data, signature, params);
	}
	
	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.ChallengeResponseFeature#generateChallenge(com.galtenex.am.core.tokenmgmt.Token, java.util.Map)
	 */
	public IResponse generateChallenge(Token token, Map<String, String> params) throws TokenException {
		return ((ChallengeResponseFeature)getTokenHandler(token)).generateChallenge(token, params);
	}
	
	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.ChallengeResponseFeature#verifyResponse(com.galtenex.am.core.tokenmgmt.Token, java.lang.String, java.lang.String, java.util.Map)
	 */
	public IResponse verifyResponse(Token token, String challenge, String response, Map<String, String> params) throws TokenException {
		return ((ChallengeResponseFeature)getTokenHandler(token)).verifyResponse(token, challenge, response, params);
	}
	
	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#getTokenProperties(com.galtenex.am.core.tokenmgmt.Token, java.util.Map)
	 */
	public List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params) throws TokenException {
		return getTokenHandler(token).getTokenProperties(token, params);
	}

	/**
	 * Does nothing here and returns null.
	 */
	public IResponse initNewToken(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, Object> params) throws TokenException {
		return null;
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#readTokenSeedFile(com.galtenex.am.core.tokenmgmt.ITokenBatch, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName, String initKey, String operKey, String adminKey, Map<String, String> params) throws TokenException {
		StopWatch sw = new StopWatch();
		sw.start();

		logger.info("Reading token file: " + fileName);
		List<TokenTO> tokenList = new ArrayList<TokenTO>();
		List<String> lines;
		try {
			// Unlike the HSM handler, the whole file is read before any decryption. A read failure
			// becomes a TokenException with code -1 and the IOException's message.
			lines = readBRTokenFile(fileName);
		} catch (IOException e) {
			throw new TokenException(-1, e.getMessage());
		}
		// each line holds a 12 character serial number followed by the encrypted seed blob
		BRTokenAPI.BRTokenStruct struct;
		for (String line : lines) {
			// A line "ABCDEFGHIJKLxyz…" gives serial "ABCDEFGHIJKL" and blob "xyz…". A line
			// shorter than 12 characters makes substring throw StringIndexOutOfBoundsException and
			// stops the import.
			String serial = line.substring(0, 12);
			String sBlob = line.substring(12);
			operKey = operKey==null ? "" : operKey;
			// Decryption runs in software, with a null operator key replaced by an empty string
			// just above.
			struct = BRTokenAPI_NonHsm.BRTDecryptKeyFile(initKey, operKey, serial, sBlob, params);
			Token token = (Token) context.getUpdateService().create(
					context.getServerSession(),
					EnumConstant.ObjectClass.Token, params);
			token.setVendorAndSerialNum("BRTOKEN", serial);
			token.setModel(struct.getModel());
			token.setStatus(struct.getStatus());
			token.setBatch(batch);
			// The clear seed from decryption is encrypted with the policy's key and stored in the
			// token's internal data here, instead of through a BRToken blob.
			setSecurityData(token, struct.getBlob());
			tokenList.add(token.toTokenTO());
		}
		logger
				.info(tokenList.size() + " tokens are created in " + sw.stop()
						+ " ms");
		
		return tokenList;
	}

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
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
	}
	
	public JSONObject serializeSecurityData(byte[] securityData) {
		try {
			return new JSONObject(EncodingUtil.toString(securityData));
		} catch (JSONException e) {
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler#verifyOTP(com.galtenex.am.core.tokenmgmt.Token, java.lang.String, java.util.Map)
	 */
	public IResponse verifyOTP(Token token, String otp, Map<String, String> params) throws TokenException {
		ITokenVendorHandler handler = getTokenHandler(token);
		return handler.verifyOTP(token, otp, params);
	}

	/**
	 * @see com.galtenex.am.core.tokenmgmt.ITokenVendorHandler.HasKCV#getKCV(java.lang.String)
	 */
	public String getKCV(String key) throws TokenException {
		// Any failure is wrapped as a TokenException with code -1, keeping only the message.
		try {
			return CryptoUtil.getKCV(key);
		} catch (Exception e) {
			throw new TokenException(-1, e.getMessage());
		}
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		context = ctx;
	}
	
	private ITokenVendorHandler getTokenHandler(Token token) throws TokenException {
		return getTokenHandler(token.getModel());
	}
	
	private ITokenVendorHandler getTokenHandler(String tokenModel) throws TokenException {
		// valueOf throws IllegalArgumentException for a name with no matching constant and
		// NullPointerException for a null model; neither is converted to TokenException.
		BRTokenAPI_NonHsm.BRTokenModel model = BRTokenAPI_NonHsm.BRTokenModel.valueOf(tokenModel);
		Class<?> c = model.getHandler();
		Object o = null;
		try {
			// A new instance is created through the no-argument constructor on every call, so no
			// instance state carries over between calls. Reflection failures become TokenException
			// with the original message.
			o = c.newInstance();
			return (ITokenVendorHandler) o;
		} catch (ClassCastException cce) {
			// Reached when the class was instantiated but does not implement ITokenVendorHandler;
			// the message names that class.
			throw new TokenException(-1, "Class " + o.getClass().getName() + " is not a token handler");
		} catch (Exception e) {
			throw new TokenException(-1, e.getMessage());
		}
	}

	/**
	 * Encrypts the clear seed with the policy's DEF_EncryptionKey object (by id), passing the
	 * token's serial number along. It stores the ciphertext string under "secret" in the internal
	 * JSON, creating the JSON if absent and keeping other keys. It returns the ciphertext's bytes,
	 * not the clear seed.
	 */
	static byte[] setSecurityData(IToken token, byte[] clear) throws TokenException {
		ITokenPolicy p = getCompleteTokenPolicy(token.getBatch());
		IBaseObject o = p.getAttributeBaseObjectValueWithDefault(BRTokenPolicy.DEF_EncryptionKey.getName());
		String cip = J2seServerContext.getInstance().getCryptoService().encryptValue(o.getId(), clear, token.getSerialNum(), null);
		JSONObject json = token.getInternalData();
		if (json == null)
			json = new JSONObject();
		try {
			json.put("secret", cip);
			token.setInternalData(json);
		} catch (JSONException e) {
			throw new TokenException(-1, e.getMessage());
		}
		return EncodingUtil.toBytes(cip);
	}
	
	/**
	 * Returns null when the token has no internal data. JSON without "secret" makes getString
	 * throw, which surfaces as TokenException -1. Decryption receives the same serial number that
	 * setSecurityData passed to encryptValue.
	 */
	static byte[] getSecurityData(IToken token) throws TokenException {
		try {
			JSONObject json = token.getInternalData();
			if (json == null)
				return null;
			String blob = json.getString("secret");
			return J2seServerContext.getInstance().getCryptoService().decryptValueAsBinary(blob, token.getSerialNum(), null);
		} catch (JSONException e) {
			throw new TokenException(-1, e.getMessage());
		}
	}
	
	/**
	 * start records the wall-clock time in milliseconds. stop returns the elapsed time without
	 * resetting, so a second stop still measures from the same start.
	 */
	static class StopWatch {
		private long startTime;

		public long start() {
			this.startTime = System.currentTimeMillis();
			return this.startTime;
		}

		public long stop() {
			return System.currentTimeMillis() - this.startTime;
		}
	}
	
	/**
	 * Loads the complete batch from the cache when needed, then returns the cached policy found by
	 * the UUID of the batch's policy.
	 */
	static ITokenPolicy getCompleteTokenPolicy(ITokenBatch batch) {
		CachedObjectRepository cache = J2seServerContext
				.getInstance().getCachedObjectRepository();
		if (!batch.isComplete())
			batch = (ITokenBatch) cache.getObjectByUUID(batch.getUUID(), true);
		return (ITokenPolicy) cache.getObjectByUUID(batch
				.getPolicy().getUUID(), true);
	}
	
	/**
	 * Implemented by handlers that expose kernel parameters; getKernelParameter checks for it on
	 * the per-model handler.
	 */
	public static interface HasParameters {
		/**
		 * Returns the kernel parameters of the handler.
		 * @return Map<String, BasicType>
		 * @throws TokenException
		 */
		public Map<String, BasicType> getParameters()
			throws TokenException;
	}

	public Map<String, BasicType> getKernelParameter(String model) throws TokenException {
		
		ITokenVendorHandler handler = getTokenHandler(model);
		// The handler is a fresh per-model instance. A model whose handler lacks HasParameters
		// gets a TokenException -1 naming the model.
		if (handler instanceof HasParameters)
			return ((HasParameters) handler).getParameters();
		else
			throw new TokenException(-1, "This function is not supported for model: "+model);
	}
	

}
