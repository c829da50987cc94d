/*
 * Adapts a native token engine, reached through one AAL2Wrap created in initialize, to the
 * server's token handler interfaces for tokens that carry several application blobs. Each token's
 * security data is a JSON object keyed by appId, and DigipassBlob wraps each entry, which holds
 * base64 engine data plus appId, authMode and device fields. Most operations follow one path: read
 * the blobs, pick one by authMode and appId, build kernel parameters from the batch's token policy
 * handler, run an engine call on the blob bytes, write the bytes back, then turn the engine return
 * code into an exception. Seed import reads a DPX file once per appId, groups the blobs by serial
 * number and passes them through a queue to two BlobMigrator threads that build token records.
 * initialize has to run before any method that touches the engine field.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.DefaultPasswordGenerationAlgorithm;
import com.galtenex.am.core.auth.InputSeeds;
import com.galtenex.am.core.auth.PasswordGenerationSpec;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.TokenService;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;
import com.vasco.dsappserver.DSAPPServer;
import com.vasco.dsappserver.response.RegistrationResponse;
import com.vasco.message.exception.MessageSDKException;
import com.vasco.message.generator.MessageGeneratorSDK;
import com.vasco.message.model.FormattedText;
import com.vasco.message.model.KeyValue;
import com.vasco.utils.AAL2Wrap;
import com.vasco.utils.Digipass;
import com.vasco.utils.DigipassInfo;
import com.vasco.utils.KernelParms;
import com.vasco.utils.response.RespDPXGetTokenBlobsEx;
import com.vasco.utils.response.RespGenMessageActivation2;
import com.vasco.utils.response.RespVerifyDeviceCode;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class VascoMultiDevice
	implements ITokenVendorHandler,
		ITokenVendorHandler.ChallengeResponseFeature,
		ITokenVendorHandler.DigitalSignatureFeature,
		ITokenVendorHandler.Resyncable,
		ITokenVendorHandler.PasswordProtectedToken,
		ITokenVendorHandler.ModifiableProperties,
		ITokenVendorHandler.HasActivationCode,
		ITokenVendorHandler.HasKCV,
		ITokenVendorHandler.SyncTokenAndHost,
		ITokenVendorHandler.EMVCAPModeFeature,
		ITokenVendorHandler.SyncTokenBlobs,
		ITokenVendorHandler.ReadTokenSeedsValidation,
		ITokenVendorHandler.MultiDeviceTokenFeature
		{
	static Logger logger = Logger.getLogger(VascoMultiDevice.class);
	// Used only by the seed import, to save the batch after the static and message vectors have
	// been set on it.
	private TokenService ts = new TokenService();

	//Hidden fields
	public static final String PARAM_READ_TOKEN_SEED_OnlyOneToken = "OnlyOneToken";
	// Batch attribute that holds the message vector read from the DPX file; activation messages
	// and message requests read it back from the token's batch.
	public static final String _ATTR_MessageVector = "MessageVector";
	// The next three names are token attributes filled per imported token by BlobMigrator and
	// copied onto the stored Token by setTokenCustomAttributes.
	public static final String ATTR_SeqNumThreshold = "SeqNumThreshold";
	public static final String ATTR_AuthMode = "AuthMode";
	// Per-token activation vector taken from the DPX blob; generateActivationMessage1 passes it
	// back to the engine.
	public static final String _ATTR_ActivationVector = "_ActivationVector";
	// Per-token key blob generated at import from the blob data and the batch message vector;
	// activation message 2 and message requests depend on it.
	public static final String _ATTR_PayloadKeyBlob = "_PayloadKeyBlob";
	
	
	// Stores the JSON object itself as the Token's internal data, with no byte conversion, unlike
	// the TokenTO overload below.
	private static void setSecurityData(Token token, JSONObject json) {
		token.setInternalData(json);
	}
	
	// TokenTO keeps security data as bytes, so the JSON is converted to its text encoding first; a
	// null JSON leaves null bytes.
	private void setSecurityData(TokenTO token, JSONObject json) {
		byte[] sd = deserializeSecurityData(json);
		token.setSecurityData(sd);
	}

	// Turns the blob map back into bytes through its JSON text; a null object yields null and any
	// encoding failure is rethrown as a runtime system exception.
	@Override
	public byte[] deserializeSecurityData(JSONObject json) {
		byte[] sd = null;
		if (json != null) {
			try {
				sd = EncodingUtil.toBytes(json.toString());
			} catch(Exception e) {
				throw new SystemException.JavaRuntimeException("setSecurityData", e);
			}
		}
		return sd;
	}
	
	// For a Token the JSON is read straight from its internal data; for a TokenTO it is parsed
	// from the stored bytes on every call, so each call yields a fresh object.
	public JSONObject serializeSecurityData(Token token) { //Token's method to get a JSON
		return token.getInternalData();
	}
	
	public JSONObject serializeSecurityData(TokenTO token) { //TokenTO's method
		return serializeSecurityData(token.getSecurityData());
	}
	
	// Inverse of deserializeSecurityData: null bytes give a null object, and bytes that do not
	// parse as JSON become a runtime system exception after the stack trace is printed.
	@Override
	public JSONObject serializeSecurityData(byte[] data) {
		JSONObject json = null;
		if (data != null) {
			try {
				json = new JSONObject(EncodingUtil.toString(data));
			} catch(Exception e) {
				e.printStackTrace();
				throw new SystemException.JavaRuntimeException("getSecurityData", e);
			}
		}
		return json;
	}
	
	// Both instance overloads only select where the JSON comes from and then share the static
	// parser below.
	public Map<String, DigipassBlob> getDigipassBlobs(Token token) { // pulls a JSON
		JSONObject json = serializeSecurityData(token);
		return getDigipassBlobs(json);
	}
	
	public Map<String, DigipassBlob> getDigipassBlobs(TokenTO token) { // pulls a JSON
		JSONObject json = serializeSecurityData(token);
		return getDigipassBlobs(json);
	}
	
	
	// Builds one DigipassBlob per top-level key, so the map keys are the appIds the blobs were
	// stored under; missing security data gives an empty map rather than null.
	public static Map<String, DigipassBlob> getDigipassBlobs(JSONObject json) {
		Map<String, DigipassBlob> l = new HashMap<String, DigipassBlob>();
		if (json != null) {
			for (Iterator kk = json.keys(); kk.hasNext(); ) {
				String k = (String) kk.next();
				DigipassBlob b = new DigipassBlob(json.optJSONObject(k));
				l.put(k, b);
			}
		}
		return l;
	}

	// Rebuilds the whole security data from the map, so any appId not present in blobs is dropped
	// from the token.
	public static void setDigipassBlobs(Token token, Map<String, DigipassBlob> blobs) {
		Iterator<String> appIds = blobs.keySet().iterator();
		JSONObject json = new JSONObject();
		while (appIds.hasNext()) {
			String k = appIds.next();  //get each digipass
			JSONUtil.put(json, k, blobs.get(k).json);
		}
		setSecurityData(token, json); //set the digipass blobs to the token
	}
	
	// With create set, an empty entry is added to the freshly parsed JSON when appId is absent,
	// but nothing is stored on the token until setDigipassBlob is called with the returned blob.
	// Without create, a missing or non-object entry gives null.
	public DigipassBlob getDigipassBlob(TokenTO token, String appId, boolean create) {
		JSONObject json = serializeSecurityData(token);
		if (create) {
			if (json == null) {
				json = new JSONObject();
			}
			if (json.optJSONObject(appId) == null) {
				JSONUtil.put(json, appId, new JSONObject());
			}
			return new DigipassBlob(json.optJSONObject(appId));
		}
		if (json != null) {
			if (json.optJSONObject(appId) != null) {
				return new DigipassBlob(json.optJSONObject(appId));
			}
		}
		return null;		
	}

	// Read-modify-write of the token's blob map: the entry under appId is replaced by the blob's
	// JSON and the map is stored again; the stopwatch laps time both halves.
	public void setDigipassBlob(Token token, String appId, DigipassBlob b) {
		JSONObject json = serializeSecurityData(token); // pull the JSON object from the token
		StopWatch w = StopWatch.getInstance();
		w.lapse("Vasco.serializeSecData");
		if (json == null) {
			json = new JSONObject();
		}
		JSONUtil.put(json, appId, b.json); //add the new digipass to this map
		setSecurityData(token, json); //change the json object on the token
		w.lapse("Vasco.setSecData");
	}
	
	// TokenTO counterpart used during import; since the JSON is reparsed from bytes each time,
	// only this write makes changes to b visible on the token.
	public void setDigipassBlob(TokenTO token, String appId, DigipassBlob b) {
		JSONObject json = serializeSecurityData(token);
		if (json == null) {
			json = new JSONObject();
		}
		JSONUtil.put(json, appId, b.json);
		setSecurityData(token, json);
	}

	
	/**
	 * One digipass application blob, kept as a JSON object in the token's security data.
	 */
	public static class DigipassBlob {
		/**
		 * The backing JSON entry; the outer class reads it directly when storing the blob back
		 * under its appId.
		 */
		private JSONObject json = new JSONObject();
		/**
		 * Virtual token types that generateOTP accepts; getStatus treats only PRIMARY as excluding
		 * the backup status.
		 */
		public static final String VIRTUAL_TOKEN_TYPE_PRIMARY = "PRIMARY";
		public static final String VIRTUAL_TOKEN_TYPE_BACKUP = "BACKUP";
		public static final Set VIRTUAL_TOKEN_TYPES;
		static {
			HashSet s = new HashSet();
			s.add(VIRTUAL_TOKEN_TYPE_BACKUP);
			s.add(VIRTUAL_TOKEN_TYPE_PRIMARY);
			VIRTUAL_TOKEN_TYPES = Collections.unmodifiableSet(s);
		}
		/**
		 * Status codes returned by getStatus; they match the choice list of the virtualTokenStatus
		 * property definition.
		 */
		public static final int VIRTUAL_TOKEN_STATUS_DISABLED=0;
		public static final int VIRTUAL_TOKEN_STATUS_PRIMARY=1;
		public static final int VIRTUAL_TOKEN_STATUS_BACKUP=2;
		public static final int VIRTUAL_TOKEN_STATUS_PRIMARY_AND_BACKUP=3;
		
		
		/**
		 * Only the enclosing class creates blobs, always wrapping an entry taken from a token's
		 * security data map.
		 */
		private DigipassBlob(JSONObject o) {
			json = o;
		}
		public String getDeviceId() {
			return json.optString("deviceId");
		}
		public void setDeviceId(String s) {
			JSONUtil.put(json,"deviceId", s);
		}
		
		public int getDeviceType() {
			return json.optInt("deviceType");
		}
		public void setDeviceType(int s) {
			JSONUtil.put(json,"deviceType", s);
		}
		
		public String getAppId() {
			return json.optString("appId");
		}
		public void setAppId(String s) {
			JSONUtil.put(json, "appId", s);
		}
		public String getAuthMode() {
			return json.optString("authMode");
		}
		public void setAuthMode(String s) {
			JSONUtil.put(json, "authMode", s);
		}
		/**
		 * Getters that go through getTokenInfo read one field of the engine's full info record and
		 * return an "ERR:" text if the record cannot be built; the others ask the engine for a
		 * single numbered item and return its string as given.
		 */
		public String getCodeWord(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 5);
		}
		public int getErrorCount(AAL2Wrap w, KernelParms kp) {
			// Numeric items are parsed from the engine's string with -1 passed as the fallback
			// value, so callers see -1 when the value is absent or not a number.
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 17);
			return TypeUtil.parseInt(v, -1);
		}
		public String getEventBasedAlgo(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 22);
		}
		public int getEventValue(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 18);
			return TypeUtil.parseInt(v, -1);
		}
		public int getLastEventValue(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 20);
			return TypeUtil.parseInt(v, -1);
		}
		public String getLastResponseType(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 16);
		}
		public int getLastTimeShift(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 4);
			return TypeUtil.parseInt(v, -1);
		}
		public String getLastTimeUsed(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 3);
		}
		public String getMaxInputFields(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 7);
		}
		public String getPinChForced(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 9);
		}
		public String getPinChOn(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 8);
		}
		public String getPinEnabled(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 21);
		}
		public int getPinLen(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 10);
			return TypeUtil.parseInt(v, -1);
		}
		public int getPinMinLen(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 11);
			return TypeUtil.parseInt(v, -1);
		}
		public String getPinSupported(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 6);
		}
		public String getStaticPinEnabled(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 1);
		}
		public String getStaticPinDisabled(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 1);
			// Reads the same item as getStaticPinEnabled and inverts it: "YES" becomes "NO", any
			// other non-null value becomes "YES", and null stays null.
			return v == null ? null : ("YES".equals(v) ? "NO" : "YES");
		}
		public String getResponseChecksum(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 10);
		}
		public String getResponseLength(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 8);
		}
		public String getResponseType(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 9);
		}
		/**
		 * Builds the full info record for the blob data on every call, so each of these getters
		 * pays a whole engine lookup.
		 */
		private static String getTokenInfo(AAL2Wrap w, byte[] dpData, KernelParms kp, int parm) {
			DigipassInfo di = w.AAL2GetTokenInfo(dpData, kp);
			if (di == null) {
				return "ERR: " + w.getRetCode() + ' ' +w.getLastError();
			}
			return di.getInfo(parm);
		}
		public String getTimeBasedAlgo(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 5);
		}
		public String getTimestepUsed(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 11);
		}
		public String getTokenModel(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 0);
		}
		public String getTripleDes(AAL2Wrap w, KernelParms kp) {
			return getTokenInfo(w, getData(null), kp, 6);
		}
		public String getUnlockSupported(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 7);
		}
		public int getUseCount(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 2);
			return TypeUtil.parseInt(v, -1);
		}
		public String getVirtualTokenEnabled(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 64);
		}
		public String getPrimaryTokenEnabled(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 128);
		}
		public String getVirtualTokenGracePeriodDate(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 12);
			return v;
		}
		public int getVirtualTokenRemainUse(AAL2Wrap w, KernelParms kp) {
			String v = w.AAL2GetTokenSingleInfo(getData(null), kp, 13);
			return TypeUtil.parseInt(v, -1);
		}
		public String getVirtualTokenSupported(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 32);
		}
		
		/**
		 * Primary with backup only counts as both when the type is not PRIMARY. Example: primary
		 * true, backup true, type "BACKUP" gives 3; same flags with type "PRIMARY" give 1; primary
		 * false, backup true, type "PRIMARY" gives 0.
		 */
		public static int getStatus(boolean primaryEnabled, boolean backupEnabled, String virtualTokenType) {
			if (primaryEnabled && backupEnabled && !DigipassBlob.VIRTUAL_TOKEN_TYPE_PRIMARY.equals(virtualTokenType)) {
				return VIRTUAL_TOKEN_STATUS_PRIMARY_AND_BACKUP;
			}
			if (primaryEnabled) {
				return VIRTUAL_TOKEN_STATUS_PRIMARY;
			}
			if (backupEnabled && !DigipassBlob.VIRTUAL_TOKEN_TYPE_PRIMARY.equals(virtualTokenType)) {
				return VIRTUAL_TOKEN_STATUS_BACKUP;
			}
			return VIRTUAL_TOKEN_STATUS_DISABLED; //0
		}
		/**
		 * Each of the three inputs is a separate engine query on the current blob data.
		 */
		public int getVirtualTokenStatus(AAL2Wrap w, KernelParms kp) {
			return getStatus(isPrimaryTokenEnabled(w, kp), isVirtualTokenEnabled(w, kp), getVirtualTokenType(w, kp));
		}
		public boolean isVirtualTokenSupported(AAL2Wrap w, KernelParms kp) {
			return "YES".equals(getVirtualTokenSupported(w, kp));
		}
		public boolean isVirtualTokenEnabled(AAL2Wrap w, KernelParms kp) {
			return "YES".equals(getVirtualTokenEnabled(w, kp));
		}
		public boolean isPrimaryTokenEnabled(AAL2Wrap w, KernelParms kp) {
			return "YES".equals(getPrimaryTokenEnabled(w, kp));
		}
		public String getVirtualTokenType(AAL2Wrap w, KernelParms kp) {
			return w.AAL2GetTokenSingleInfo(getData(null), kp, 15);
		}
		
		// decoded blob data, cached after the first read
		private transient byte[] data;
		/**
		 * Decodes the base64 text under key, defaulting to "data", and caches the result. Once
		 * cached, later calls return the same array whatever key they pass, until setData replaces
		 * it.
		 */
		public byte[] getData(String key) {
			if (key == null || key.isEmpty()) {
				key = "data";
			}
			if (data == null) {
				if (json.optString(key) != null) {
					data = Base64.decode(EncodingUtil.toBytes(json.optString(key)));
				} else {
					data = new byte[0];
				}
			}
			return data;
		}
		
		/**
		 * Replaces the cached bytes and stores their base64 text under key, defaulting to "data";
		 * the change only reaches the token when the blob is written back with setDigipassBlob.
		 */
		public void setData(byte[] dpdata, String key) {
			if (key == null || key.isEmpty()) {
				key = "data";
			}
			data = dpdata;
			
			JSONUtil.put(json, key, EncodingUtil.toString(Base64.encode(data)));
		}
	}

	// Convenience form with no request parameters, so the policy handler's default kernel
	// parameters are used.
	private KernelParms getKernelParms(String batchUUID, ITokenPolicyHandler[] out) { //delegate method
		return getKernelParms(batchUUID, out, null);
	}
		
	// Resolves the batch from the cached object repository, then its token policy, and asks the
	// policy's module handler for kernel parameters. When out has room, the handler is handed back
	// through out[0] so callers can pass it on to ensureBlobFound.
	KernelParms getKernelParms(String batchUUID, ITokenPolicyHandler[] out, Map<String, String> params) {
		TokenBatch b = null;
		KernelParms kp = null;
		b = (TokenBatch) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(batchUUID);
		ITokenPolicy pol = b.getPolicy();
		if (pol != null) {
			// An incomplete policy reference is reloaded by UUID so the handler lookup sees its
			// class and id.
			if (!pol.isComplete()) {
				pol = (ITokenPolicy) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(pol.getUUID());
			}
			ITokenPolicyHandler h = (ITokenPolicyHandler) J2seServerContext.getInstance().getModuleHandler(pol.getObjectClass(), pol.getId());
			if (out != null && out.length > 0) {
				out[0] = h;
			}
			if (kp == null) {
				// The policy handler has to implement KernelParametersFactory; another handler
				// type fails here with a cast error.
				KernelParametersFactory vkp = (KernelParametersFactory) h;
				kp = (params == null) ? vkp.getKernelParms(): vkp.getKernelParms(params);
			}
			// Callers change entries of the returned object with setParm, so it is built as a new
			// KernelParms around the factory's parameter values.
			return new KernelParms(kp.getParms());
		}
		// Reached when the batch has no token policy.
		throw new SystemException.JavaRuntimeException("No token policy found for batch");
	} 

	private GenericRepository gr = new GenericRepository();
		 
		// Looks up kernel parameters through the token's batch UUID.
		KernelParms getKernelParms(Token tok, ITokenPolicyHandler[] out) {
			return getKernelParms(tok.getBatchUUID(), out);
		}
		
		// A null or empty authMode or appId acts as a wildcard. Example: authMode "RO" with appId
		// "" matches any blob whose authMode is RO.
		private static boolean match(DigipassBlob b, String authMode, String appId) {
			if (authMode != null && authMode.length() > 0) {
				if (!authMode.equals(b.getAuthMode())) {
					return false;
				}
			}
			if (appId != null && appId.length() > 0) {
				if (!appId.equals(b.getAppId())) {
					return false;
				}
			}
			return true;
		}

		// Returns the first match in the collection's iteration order, which for the map values
		// used here is not fixed; ensureBlobFound decides whether that choice is ambiguous.
		static DigipassBlob getDigipassBlob(Collection<DigipassBlob> blobs, String authMode, String appId) {
			if (blobs == null || blobs.size() == 0) {
				return null;
			}
			for (DigipassBlob b1: blobs) {
				if (match(b1, authMode, appId)) {
					return b1;
				}
			}
			return null;
		}

		// Short form with no remark and no response appender.
		static void handleError(int code, AAL2Wrap w) throws TokenException {
			handleError(code, w, null, null);
		}

		// Throws only when toTokenException produces an exception, so code 0 returns silently.
		static void handleError(int code, AAL2Wrap w, String remark, ResponseAppender res) throws TokenException {
			TokenException e = toTokenException(code, w, remark, res);
			if (e != null) {
				throw e;
			}
		}
		
		// Builds the message from the engine's last error and the text for code, leaving out
		// either text when it contains "Unknown error code", then picks the exception type by the
		// code set that contains code.
		static TokenException toTokenException(int code, AAL2Wrap w, String remark, ResponseAppender res) {
			StringBuffer msg = new StringBuffer();
			String s = w.getLastError();
			if (s.indexOf("Unknown error code") < 0) {
				msg.append(s);
			}
			// Second text source, joined to the first with "; " when both are kept.
			s = w.AAL2DPXGetErrorMsg(code);  //get error msg if any
			if (s.indexOf("Unknown error code") < 0) {
				if (msg.length() > 0) {
					msg.append("; ");
				}
				msg.append(s);
			}
			if (remark != null) {
				msg.append(" - " + remark);
			}
			TokenException e = null;
			// The first three code sets wrap an authentication exception that carries the numeric
			// code and message; verification failures get their own token exception type.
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
			} else if (code != 0) {
				e = new TokenException(code, msg.toString());
			}
			if (e != null) {
				// The appender adds values such as error count and threshold to the exception's
				// params before they are appended to the logged message.
				if (res != null) {
					res.append(e.getParams());
				}
				for (Map.Entry<String, BasicType> ent: e.getParams().entrySet()) {
					msg.append(", ").append(ent.getKey()).append('=').append(ent.getValue().getValue());
				}
				logger.error("error " + code + ' ' + msg);
			}
			return e;
		}
		
		// Copies appId, the first auth mode and the first data block from a DPX read into a blob.
		static void set(DigipassBlob b, String appId, RespDPXGetTokenBlobsEx dp) {
			b.setAppId(appId);
			b.setAuthMode(dp.getAuthMode()[0]);
			b.setData(dp.getDPData()[0], null);
		}
			
		// True only for the token type string "DPEMV".
		static boolean isEMV(Digipass dp) {
			return "DPEMV".equals(dp.getTokenType());
		}

		//takes off the AppID from the SerialNumber
		static String getTokenSerialNum(RespDPXGetTokenBlobsEx dp, String appId) {
			// Example: serial application "12345678APP1" with appId "APP1" gives "12345678"; the
			// first entry's text is assumed to end with appId.
			String serialNum = dp.getSerialAppl()[0];
			serialNum = serialNum.substring(0, serialNum.length() - appId.length());
			return serialNum;
		}
		
		// Inverse of the split above: each non-null serial application entry loses its first
		// serialNum.length() characters, so "12345678APP1" with serial "12345678" yields "APP1".
		static List<String> getTokenAppId(RespGenMessageActivation2 dp, String serialNum) {
			String appId = null;
			List<String> appIdList = new ArrayList<String>();
			for(int i=0;i<dp.getSerialAppl().length;i++){	
				appId = dp.getSerialAppl()[i];
				if (appId != null) { appIdList.add(appId.substring(serialNum.length(), appId.length()));
				}
			}
			return appIdList;
		}
		
		// Resolves the token's batch from the cached object repository.
		private TokenBatch getTokenBatch(Token tok) {
			return (TokenBatch) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(tok.getBatchUUID());
		}
	
		@Override
		public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName, String initKey, String operKey,
				String adminKey, Map<String, String> params) throws TokenException {
			if (batch == null) {
				throw new IllegalArgumentException("Token Batch must be specified");
			}
			// One-slot array that getKernelParms fills with the policy handler; the import passes
			// that handler on to the migrator threads.
			ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
			KernelParms kp = getKernelParms(batch.getUUID(), h);
			return readTokenSeedFile(kp, h, batch, fileName, initKey, operKey, adminKey, params);
		}

	@Override
	public void validateTokenSeedsReading(ITokenBatch batch, String fileName, String initKey, String operKey,
			String adminKey, Map<String, String> params) throws TokenException {
		// Copies the caller's map before adding the flag, so the caller's params are left
		// unchanged.
		params = (params == null) ? new HashMap<String,String>(): new HashMap<String,String>(params);
		// With this flag the import reads only one token per appId; the import still stores the
		// batch vectors, and the token list is discarded.
		params.put(PARAM_READ_TOKEN_SEED_OnlyOneToken, Boolean.TRUE.toString());
		this.readTokenSeedFile(batch, fileName, initKey, operKey, adminKey, params);
		
	}

	// Reader-based validation is not supported by this handler.
	@Override
	public void validateTokenSeedsReading(ITokenBatch batch, Reader reader, String initKey, String operKey,
			String adminKey, Map<String, String> params) throws TokenException {
		throw new SystemException.JavaRuntimeException.MethodNotSupported();
	}
	
	// Collects, for one serial number, the DPX read result of each appId; it is the unit of work
	// passed to the migrator threads.
	private static class TokenDigipasses {
		private final String serialNumber;
		private final Map<String, RespDPXGetTokenBlobsEx> digipasses = new HashMap<String, RespDPXGetTokenBlobsEx>();

		TokenDigipasses(String serialNumber) {
			this.serialNumber = serialNumber;
		}
	}
	
    // Asks the policy handler through reflection whether it requires a double-encrypted DPX; a
    // handler without isDoubleDpxRequired counts as not requiring it, and lookup or call failures
    // are logged and also count as false.
    private void checkDoubleDpxRequired(ITokenPolicyHandler h, String[] transportKeyNameAndKCV) {
        Boolean doubleDpx = Boolean.FALSE;
        try {
            Method meth = h.getClass().getMethod("isDoubleDpxRequired");
            doubleDpx = (Boolean) meth.invoke(h);
        } catch (SecurityException e) {
            logger.warn("Error getting isDoubleDpxRequired method", e);
        } catch (NoSuchMethodException e) {
            // ignore it.
        } catch (InvocationTargetException e) {
            logger.warn("Error calling isDoubleDpxRequired method", e);
        } catch (IllegalAccessException e) {
            logger.warn("Error calling isDoubleDpxRequired method", e);
        }

        // When required, the first slot of transportKeyNameAndKCV must hold a non-empty key name
        // or the import stops with a runtime exception.
        if (doubleDpx && (transportKeyNameAndKCV[0] == null || transportKeyNameAndKCV[0].length() == 0)) {
            throw new SystemException.JavaRuntimeException("DPX file is not double-encrypted as required by policy");
        }

    }

	// Drives the whole import: read vectors, read every token per appId, group by serial, convert
	// in two threads, then return one TokenTO per serial sorted by serial number. The finally
	// block closes the DPX file on every exit path.
	private List<TokenTO> readTokenSeedFile(KernelParms kp, ITokenPolicyHandler[] h, 
			ITokenBatch batch, String fileName, String initKey, String operKey,
			String adminKey, Map<String, String> params) throws TokenException {
		
		params = (params == null) ? new HashMap< String,String>() : params;
		try {
			logger.info("dpx file="+fileName+", exists="+ new File(fileName).exists());
			String[] appIds;
			
			// Without an admin key the plain init is used; with one, the extended init takes the
			// operator and admin keys as well; the same choice is repeated when the file is
			// reopened per appId.
			if (adminKey == null || adminKey.length() == 0) {
				appIds = api.AAL2DPXInit(fileName, initKey);
			} else {
				appIds = api.AAL2DPXInitEx(fileName, initKey, operKey, adminKey);
			}
			
			// A null appId list means the file could not be opened; handleError turns the engine's
			// return code into an exception.
			if (appIds == null) {
				handleError(api.getRetCode(), api);
			}
			
			// Token count is read once, here, and used as the number of reads for each appId
			// below.
			int tokenCount = api.getTokenCount();
			String[] transportKeyNameAndKCV = null;
			
			//just make it of the correct size
			if (transportKeyNameAndKCV == null || transportKeyNameAndKCV.length < 2) {
				transportKeyNameAndKCV = new String[] { null, null };
			}
			// Both vectors are read from the open file and saved on the batch before any token is
			// read, so they are stored even if a later step fails.
			String staticVector = api.AAL2DPXGetStaticVector(kp);
			String messageVector = api.AAL2DPXGetMessageVector(kp);
			
			batch.setAttribute("StaticVector", staticVector);
			batch.setAttribute(_ATTR_MessageVector, messageVector);
			ts.saveModifiedTokenBatch(J2seServerContext.getInstance().getServerSession().regenerateSessionToken(), batch.toBaseObjectTO(), null);

			// The file is closed and reopened for each appId below, so every appId pass starts
			// reading at the first token.
			api.AAL2DPXClose();
			logger.info("readTokenSeedFile " + fileName + 
					" keyName="+transportKeyNameAndKCV[0]+ " kcv="+transportKeyNameAndKCV[1]+
					", policyHandler=" + h[0]);

			
			checkDoubleDpxRequired(h[0], transportKeyNameAndKCV);

			// Default vendor id for imported tokens unless params supplies "vendorId".
			String vendorId = "VASCO_MULTI_DEVICE";
			if(params.get("vendorId")!=null){
				vendorId = params.get("vendorId");
			}
			// if only need to test token validation, just keep one token will be enough
			if (MapUtil.getPropertyAsBoolean(params, PARAM_READ_TOKEN_SEED_OnlyOneToken, false)) {
				// we will at least keep one token, then we will have good test of the file validation
				tokenCount = 1;
			}
			// Case-insensitive keys make serials that differ only in letter case share one
			// TokenDigipasses entry.
			TreeMap<String, TokenDigipasses> digipassesBySerial
					= new TreeMap<String, TokenDigipasses>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < appIds.length; i++) {
				String appId = appIds[i];
				if (adminKey == null || adminKey.length() == 0) {
					api.AAL2DPXInit(fileName, initKey);
				} else {
					api.AAL2DPXInitEx(fileName, initKey, operKey, adminKey);
				}
				// Each read returns the next token's blob for the current appId; a null read ends
				// the import through handleError.
				for (int j = 0; j < tokenCount; j++) {
					RespDPXGetTokenBlobsEx dp = api.AAL2DPXGetTokenBlobsEx(kp);
					if (dp == null) {
						handleError(api.getRetCode(), api);
					}
					String
							serialNumber = getTokenSerialNum(dp, appId);
					// Progress is logged on the first token and then every 5000 tokens of each
					// appId pass when debug logging is on.
					if (logger.isDebugEnabled() && 0 == (j % 5000)) {
						logger.debug("Read from DPX: App #" + (i+1) + " - Token #" + (j+1) + ": " +
								serialNumber + ", " + appId);
					}

					TokenDigipasses passes = digipassesBySerial.get(serialNumber);
					if (passes == null) {
						passes = new TokenDigipasses(serialNumber);
						digipassesBySerial.put(serialNumber, passes);
					}
					// A later read for the same serial and appId replaces the earlier one.
					passes.digipasses.put(appId, dp);
				}
				api.AAL2DPXClose();
			}

			// All work is queued before any thread starts, so the threads only consume.
			final LinkedBlockingQueue<TokenDigipasses> dpQueue = new LinkedBlockingQueue<TokenDigipasses>();
			for (TokenDigipasses dps: digipassesBySerial.values()) {
				try {
					if (!dpQueue.offer(dps, 5, TimeUnit.SECONDS)) {
						//Since the queue is unbounded, the offer operation will always be successful.
						throw new SystemException.JavaRuntimeException("Should not happen as the queue is unbounded");
					}
				} catch (InterruptedException e) {
					logger.error("Interrupted while filling up the digipass queue", e);
					throw new SystemException.JavaRuntimeException("Interrupted while filling up the digipass queue", e);
				}
			}
			// prepare to collect the tokens
			BlobMigrator[] migrators = new BlobMigrator[2];

			// Each migrator counts the latch down once when it exits, normally or after an error,
			// so the wait below ends after both have stopped.
			final CountDownLatch latch = new CountDownLatch(migrators.length);
			final LinkedBlockingQueue<TokenTO> tokenQueue = new LinkedBlockingQueue<TokenTO>();

			for (int i = 0; i < migrators.length; i++) {
				// Both threads share the same engine object, kernel parameters, token queue and
				// message vector.
				migrators[i] = new BlobMigrator(api, kp, h[0], transportKeyNameAndKCV, vendorId, appIds, latch, dpQueue, tokenQueue, messageVector);
				migrators[i].setName("BlobMigrator-" + (i+1) + '-' + migrators[i].getName());
				migrators[i].start();
			}
			// finish only sets the stop flag; a thread still drains the queue and exits once it is
			// empty.
			for (BlobMigrator migrator : migrators) {
				migrator.finish();
			}

			// Waits in 5-second steps, logging the running count of built tokens each time; an
			// interrupt is logged and the wait continues.
			boolean doneWaiting = false;
			while (!doneWaiting) {
				try {
					doneWaiting = latch.await(5, TimeUnit.SECONDS);
					logger.info("Number of migrated tokens: " + tokenQueue.size());
				} catch (InterruptedException e) {
					logger.warn("Interrupted while waiting for migrators finishing up", e);
				}
			}

			
			// The first migrator with a stored error fails the whole import; a TokenException is
			// rethrown as is and anything else is wrapped.
			for (BlobMigrator m : migrators) {
				if (m.error != null) {
					logger.error("BlobMigrator encountered problem", m.error);
					if (m.error instanceof TokenException) {
						throw (TokenException) m.error;
					}
					throw new SystemException.JavaRuntimeException("Encountered exception during import", m.error);
				}
			}

			// Keyed by serial number, so a serial reaching the queue twice appears once in the
			// result.
			Map<String,TokenTO> tokens = new HashMap<String, TokenTO>(tokenQueue.size());
			for (TokenTO t = tokenQueue.poll(); t != null; t = tokenQueue.poll()) {
				tokens.put(t.getSerialNum(), t);
			}
			
			ArrayList<TokenTO> tos = new ArrayList<TokenTO>();
			tos.addAll(tokens.values());
			// Sorting gives a stable serial order regardless of which thread built each token.
			Collections.sort(tos, ORDER_TOKEN_BY_SERIAL_NUMBER);

			return tos;
		} finally {
			api.AAL2DPXClose();
		}
	}
	// Plain case-sensitive comparison of serial numbers, unlike the case-insensitive grouping used
	// during reading.
	private static final Comparator<TokenTO> ORDER_TOKEN_BY_SERIAL_NUMBER = new Comparator<TokenTO>() {
		@Override
		public int compare(TokenTO o1, TokenTO o2) {
			return o1.getSerialNum().compareTo(o2.getSerialNum());
		}};

	
	// Worker thread that turns queued per-serial DPX results into TokenTO records with attributes
	// and security data, adding them to the shared token queue.
	private class BlobMigrator extends Thread {
	

		private final AAL2Wrap api;
		private final KernelParms kp;
		private final ITokenPolicyHandler handler;
		private final String[] transportKeyNameAndKCV;
		private final String vendorId;
		private final CountDownLatch latch;
		private final LinkedBlockingQueue<TokenDigipasses> dpQueue;
		private final Queue<TokenTO> tokenQueue;
		/**
		 * isStopped lets the thread drain the queue before exiting; isEmergencyStopped ends the
		 * loop at once.
		 */
		private final AtomicBoolean isStopped = new AtomicBoolean(false);
		private final AtomicBoolean isEmergencyStopped = new AtomicBoolean(false);
		private final String[] appIds;
		private final String messageVector;

		/**
		 * Volatile so the importing thread sees the failure after the latch has been counted down.
		 */
		private volatile Throwable error;

		BlobMigrator(AAL2Wrap api, KernelParms kp, ITokenPolicyHandler handler,
				String[] transportKeyNameAndKCV, String vendorId, String[] appIds,
				CountDownLatch latch, LinkedBlockingQueue<TokenDigipasses> dpQueue, Queue<TokenTO> tokenQueue, String messageVector) {
			this.api = api;
			this.kp = kp;
			this.handler = handler;
			this.transportKeyNameAndKCV = transportKeyNameAndKCV;
			this.vendorId = vendorId;
			this.appIds = appIds;
			this.latch = latch;
			this.dpQueue = dpQueue;
			this.tokenQueue = tokenQueue;
			this.messageVector = messageVector;
		}

		@Override
		public void run() {
			try {
				int counter = 0;
				// Keeps running until stopped with an empty queue, or at once on emergency stop.
				while (!isEmergencyStopped.get() && (!isStopped.get() || !dpQueue.isEmpty())) {
					TokenDigipasses dps = consumeFromBuffer();
					// A poll that times out after 5 seconds returns null; the loop then rechecks
					// its exit condition.
					if (dps == null) {
						continue;
					}
					// Name and model come from whichever appId's result the map yields first.
					RespDPXGetTokenBlobsEx dp1 = dps.digipasses.values().iterator().next();
					String serNum = dps.serialNumber;

					TokenTO tok = new TokenTO();

					tok.setVendor(vendorId);
					tok.setSerialNum(serNum);
					tok.setName(dp1.getTokenType() + ' ' + serNum);
					tok.setModel(dp1.getTokenType());
					
					// Every appId read from the file is expected for each serial; a missing one
					// makes dp null, the loop throws, and the thread ends with error set.
					for (String appId : appIds) {
						RespDPXGetTokenBlobsEx dp = dps.digipasses.get(appId);
						// These attributes are written on every appId pass, so the token keeps the
						// values of the last appId in appIds.
						tok.setAttributeValue(ATTR_SeqNumThreshold, dp.getSeqNumThreshold(),
								AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO);
						tok.setAttributeValue(ATTR_AuthMode, dp.getAuthMode(), AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO); //there are different authmodes
						tok.setAttributeValue(_ATTR_ActivationVector, dp.getActivationVector(), AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
						// The payload key blob is derived from the first data block and the batch
						// message vector.
						String payloadKeyBlob = api.AAL2GenPayloadKeyBlob(dp.getDPData()[0], kp, messageVector);
						tok.setAttributeValue(_ATTR_PayloadKeyBlob, payloadKeyBlob, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
						int ret = 0;
						
						if (ret != 0) {
							logger.error("Failed to migrate/reencrypt token blob, ret=" + ret);
							handleError(ret, api);
						}
						
						// Creates the appId entry in the new token's security data, fills it from
						// the DPX result and stores it back.
						DigipassBlob b = getDigipassBlob(tok, appId, true);
						set(b, appId, dp);
						setDigipassBlob(tok, appId, b);
						
					}
					
					counter++;
					if (logger.isDebugEnabled() && 0 == (counter % 1000)) {
						logger.debug(counter + " tokens processed");
					}
					// The token queue is filled concurrently by both migrators.
					tokenQueue.add(tok);
				}
				if (isEmergencyStopped.get()) {
					logger.info("emergency stop...");
				} else {
					logger.info("is finishing...");
				}
			} catch (Throwable t) {
				logger.error("Exception occured, msg=" + t.getMessage(), t);
				error = t;
			} finally {
				// Runs on every exit path so the importer's wait can finish.
				latch.countDown();
			}
		}

		/**
		 * Waits up to 5 seconds for work; an interrupt is logged and treated as no work.
		 */
		private TokenDigipasses consumeFromBuffer() {
			TokenDigipasses value = null;
			try {
				value = dpQueue.poll(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted, msg=" + e.getMessage(), e);
			}
			return value;
		}

		/**
		 * Requests an orderly stop once the queue is empty.
		 */
		public void finish() {
			isStopped.set(true);
		}

		/**
		 * Requests an immediate stop, leaving any queued work unprocessed.
		 */
		public void emergencyStop() {
			logger.info("tell migrator to do emergency stop: " + this.getName());
			isEmergencyStopped.set(true);
		}
	}
	
	
	// instance methods 

	public static VascoMultiDevice newInstance() {
		return new VascoMultiDevice();
	}

	// Engine wrapper shared by every operation of this handler instance; it stays null until
	// initialize runs.
	private AAL2Wrap api;

	// Creates the engine wrapper; a failure here is rethrown as a runtime system exception.
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		try {
				api = new AAL2Wrap();
			} catch (Exception e) {
			 	throw new SystemException.JavaRuntimeException("Failed to initialize AAL2Wrap for VascoMultiDevice ", e);
		}
		serverContext.getCacheManager();
		String name = getClass().getName()+".kernelParms";
	}

	// Selects an RO blob by default, or the authMode and appId given in params, and runs the
	// engine's encrypted static password change with the optional "challengeString".
	public IResponse changeEncryptedStaticPassword(Token tok,
			String otp, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values(); //list of all the multiple DP's on the RG
		String authMode = "RO"; //authmodes within Digipass
		if (params == null) {
			params = new HashMap<String, String>();
		}
		//check what are the params and if it is not null use it to find the authMode
		authMode = params != null && params.get("authMode") != null && params.get("authMode").length() > 0 ? params.get("authMode") : authMode;
		// The short ensureBlobFound form has no policy handler, so several appIds for the auth
		// mode throw instead of using a preferred appId.
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));

		ensureBlobFound(blob, authMode, params.get("appId"), blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];

		KernelParms kp = getKernelParms(tok, h);
		String challenge = (params == null) ? null : params.get("challengeString");
		// The engine works on dp in place; it is written back before handleError so the updated
		// state is kept even when the call fails.
		byte[] dp = blob.getData(null);
		int ret = api.AAL2ChangeEncryptedStaticPassword(dp, kp, challenge, otp);

		//the below is for returning the digipass
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		return new Challenge();
	}

	// Same flow as changeEncryptedStaticPassword, plus an optional "checkChallenge" override of
	// kernel parameter 4 and a "serverPublicKey" passed to the engine.
	public IResponse changeEncryptedStaticPasswordEs(Token tok,
			String otp, Map<String, String> params)
			throws TokenException {
		
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values(); //list of all the multiple DP's on the RG
		String authMode = "RO"; //authmodes within Digipass
		if (params == null) {
			params = new HashMap<String, String>();
		}
		//check what are the params and if it is not null use it to find the authMode
		authMode = params != null && params.get("authMode") != null && params.get("authMode").length() > 0 ? params.get("authMode") : authMode;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));

		ensureBlobFound(blob, authMode, params.get("appId"), blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];

		KernelParms kp = getKernelParms(tok, h);
		
		// The override is parsed with 0 as the fallback value and applied only to this call's
		// kernel parameters.
		if (params.get("checkChallenge") != null ) {
			kp.setParm(4, TypeUtil.parseInt(params.get("checkChallenge"), 0));
		}
		
		String challenge = (params == null) ? null : params.get("challengeString");
		
		String serverPublicKey = (params == null) ? null : params.get("serverPublicKey");
		byte[] dp = blob.getData(null);
		int ret = api.AAL2ChangeEncryptedStaticPasswordEs(dp, kp, challenge, otp, serverPublicKey);

		//the below is for returning the digipass
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		return new Challenge();
		
	}
	
	
	// Check-only form with no policy handler; callers keep their own blob and ignore any preferred
	// appId.
	static void ensureBlobFound(DigipassBlob blob, String authMode, String appId, Collection<DigipassBlob> blobs) throws UpdateException.ObjectNotFound, TokenException {
		ensureBlobFound(null, blob, authMode, appId, blobs);
	}

	// Fails with ObjectNotFound listing every available appId and authMode when no blob matched.
	// When there are several blobs and no appId was given, it groups blobs of this authMode by
	// appId; with more than one appId it returns the handler's preferred appId if set, else throws
	// TooManyTokenBlobsFound.
	static DigipassBlob ensureBlobFound(ITokenPolicyHandler h, DigipassBlob blob, String authMode, String appId, Collection<DigipassBlob> blobs) throws UpdateException.ObjectNotFound, TokenException {
		if (blob == null) {
			StringBuffer msg = new StringBuffer("No digipass found for");
			if (authMode != null && authMode.length() > 0){
				msg.append(" authMode='"+authMode+"'");
			}
			if(appId != null && appId.length() > 0){
				msg.append(" appId='"+appId+"'");
			}
			msg.append("; available are");
			for(DigipassBlob dp: blobs){
				msg.append(" [appId='"+dp.getAppId()+"',authMode='"+dp.getAuthMode()+"']");
			}
			throw new UpdateException.ObjectNotFound(msg.toString());
		}
		
		// Example: blobs RO/app1, RO/app2 and CR/app3 with authMode RO and no appId gives two
		// appIds, so a preference is needed; with only RO/app1 and CR/app3 the matched blob is
		// returned.
		if (blobs.size() > 1 && (appId == null || appId.length() == 0)) {
			// check unique appIds for the authMode
			HashMap<String,DigipassBlob> appIds = new HashMap<String,DigipassBlob>();
			for (DigipassBlob dp : blobs) {
				if (dp.getAuthMode().equals(authMode)) {
					appIds.put(dp.getAppId(), dp);
				}
			}
			if (appIds.size() > 1) {
				
				String appIdPref = null;  
				// Only callers that pass the handler from getKernelParms get the preferred appId;
				// the handler is assumed to be a VascoKernelParameters.
				if (h != null) {
					VascoKernelParameters vkp = (VascoKernelParameters) h;
					appIdPref = vkp.getPreferredAppId(authMode);
				}
				if (appIdPref != null && appIds.containsKey(appIdPref)) {
					return appIds.get(appIdPref);
				}
			
				// more than one appId for authMode
				StringBuffer msg = new StringBuffer("More than one blob for authMode=");
				msg.append(authMode).append("; appIds are ");
				int i = 0;
				for (String appIdKey: appIds.keySet()) {
					if (i > 0) {
						msg.append(',');
					}
					msg.append("'").append(appIdKey).append("'");
					i++;
				}
				// The ambiguity is reported as an authentication exception wrapped in a token
				// exception, listing the competing appIds.
				throw new TokenException.ContainsAuthenticationException(
						new AuthenticationException.TooManyTokenBlobsFound(msg.toString()));
			} else {
				return blob;
			}
		} else {
			return blob;
		}
	}

	// Default auth mode is RO, overridable by params. The blob is chosen with the policy handler's
	// preferred appId, the engine verifies the OTP against an optional "challenge", and the
	// updated blob is stored before any error is raised.
	@Override
	public IResponse verifyOTP(Token tok,
			String otp, Map<String, String> params)
			throws TokenException {	
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values(); //list of all the multiple DP's on the RG
		String authMode = "RO"; //authmodes within Digipass
		if (params == null) {
			params = new HashMap<String, String>();
		}
		//check what are the params and if it is not null use it to find the authMode
		
		authMode = params != null && params.get("authMode") != null && params.get("authMode").length() > 0 ? params.get("authMode") : authMode;
		StopWatch ww = StopWatch.getInstance();
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));
		ww.lapse("Vasco.getBlob");
		
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		// Request params go into the kernel parameter factory, so policy values can vary per
		// request.
		KernelParms kp = getKernelParms(tok.getBatchUUID(), h, params);
		ww.lapse("Vasco.getKernelParm");
		blob = ensureBlobFound(h[0], blob, authMode, params.get("appId"), blobs);

		// Test hook: when this param is present the call fails with that code, fallback 1, before
		// the engine is used and without changing the blob.
		if (params != null && params.get("$sim.verify.fail.code") != null) {
			int code = TypeUtil.parseInt(params.get("$sim.verify.fail.code"), 1);
			throw new TokenException.VerificationFailed(code, "$sim.verify.fail.code="+code);
		}
		if (params.get("checkChallenge") != null ) {
			kp.setParm(4, TypeUtil.parseInt(params.get("checkChallenge"), 0));
		}
		
		byte[] dp = blob.getData(null);
		ww.lapse("Vasco.getBlob");
		int ret = api.AAL2VerifyPassword(dp, kp, otp, params.get("challenge"));
		ww.lapse("Vasco.aal2verify");
		//the below is for returning the digipass
		blob.setData(dp, null);
		ww.lapse("Vasco.setBlobData");
		setDigipassBlob(tok, blob.getAppId(), blob);
		ww.lapse("Vasco.setDigipassBlob");
		Challenge c = new Challenge();
		// Only failures get an appender; it adds the error count, whether the threshold is reached
		// and the time window from kernel parameter 0 to the exception's params.
		ErrorCountAppender ra = ret == 0 ? null: new ErrorCountAppender(api, kp, blob);
		if (ra != null) {
			ra.addParam("iTimeWindow", kp.getParm(0));
			if (params != null && params.containsKey("iTimeWindowOption")) {
				ra.addParam("iTimeWindowOption", params.get("iTimeWindowOption"));
			}
		}
		handleError(ret, api, null, ra);
		// Set only after handleError returns, so a failed verification carries its details in the
		// exception, not in the response.
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		c.setAttribute("iTimeWindow", kp.getParm(0));
		// Copies the stopwatch timings into the response.
		ww.setInto(c);
		return c;
	}

	// Response appender that reads the blob's error count and threshold state when an exception is
	// built, after the failed call's blob bytes have been stored on the blob, plus any extra named
	// values.
	private static class ErrorCountAppender implements ResponseAppender {
		AAL2Wrap fac;
		KernelParms kp;
		DigipassBlob blob;
		
		ErrorCountAppender(AAL2Wrap fac, KernelParms kp, DigipassBlob blob) {
			this.fac = fac;
			this.kp = kp;
			this.blob = blob;
		}

		@Override
		public void append(Map<String, BasicType> values) {
			// thresholdExceeded is worked out with no request params.
			int c = blob.getErrorCount(fac, kp);
			values.put("thresholdExceeded", BasicType.valueOf(isThresholdExceeded(blob, fac, kp, null)));
			values.put("errorCount", BasicType.valueOf(c));
			for (Map.Entry<String,BasicType> ent : moreParams.entrySet()) {
				values.put(ent.getKey(), ent.getValue());
			}
		}
		
		/**
		 * Extra values added by callers; they are copied after the count and may replace entries
		 * of the same name.
		 */
		private HashMap<String,BasicType> moreParams = new HashMap<String, BasicType>();
		void addParam(String name, int value) {
			moreParams.put(name, BasicType.valueOf(value));
		}
		void addParam(String name, String value) {
			moreParams.put(name, BasicType.valueOf(value));
		}
	}
	
	// Variant of verifyOTP that passes a "serverPublicKey" to the engine; it uses default kernel
	// parameters and adds no time window details to the error.
	public IResponse verifyOTPEs(Token tok,
			String otp, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values(); //list of all the multiple DP's on the RG
		String authMode = "RO"; //authmodes within Digipass
	
		if (params == null) {
			params = new HashMap<String, String>();
		}
		//check what are the params and if it is not null use it to find the authMode
		authMode = params != null && params.get("authMode") != null && params.get("authMode").length() > 0 ? params.get("authMode") : authMode;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, params.get("appId"));

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		blob = ensureBlobFound(h[0], blob, authMode, params.get("appId"), blobs);

		if (params.get("checkChallenge") != null ) {
			kp.setParm(4, TypeUtil.parseInt(params.get("checkChallenge"), 0));
		}

		String serverPublicKey = (params == null) ? null : params.get("serverPublicKey");
		byte[] dp = blob.getData(null);
		
		int ret = api.AAL2VerifyPasswordEs(dp, kp, otp, params.get("challenge"), serverPublicKey);
		//the below is for returning the digipass
		blob.setData(dp, null);
		
		setDigipassBlob(tok, blob.getAppId(), blob);
		Challenge c = new Challenge();
		ErrorCountAppender ra = ret == 0 ? null: new ErrorCountAppender(api, kp, blob);
		handleError(ret, api, null, ra);
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		return c;
	}

	// Generates an OTP only from a blob whose virtual token is enabled and whose type is PRIMARY
	// or BACKUP; the OTP goes in the response as a secure attribute.
	@Override
	public IResponse generateOTP(Token tok, ITokenPolicy policy,
			String[] inputSeeds, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values(); //list of all the multiple DP's on the RG
		String authMode = "RO"; //authmodes within Digipass
		authMode = params != null && params.get("authMode") != null && params.get("authMode").length() > 0 ? params.get("authMode") : authMode;
		
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		blob = ensureBlobFound(h[0], blob, authMode, appId,  blobs);
		
		byte[] dp = blob.getData(null);
		
		int ret = -1;
		Challenge ch = new Challenge();
		if (blob.isVirtualTokenEnabled( api, kp)) {
			String vtt = blob.getVirtualTokenType(api, kp);
			// A type outside the two known values falls through to the ObjectNotFound below.
			if (DigipassBlob.VIRTUAL_TOKEN_TYPES.contains(vtt)) {
				ret = api.AAL2GenPassword(dp, kp, null);
				if (ret == 0) {
					ch.setSecureAttribute("otp", new Password(api.getStringResponse()));
				}
				// The blob is written back whether or not generation succeeded, then the return
				// code is checked.
				blob.setData(dp, null);
				setDigipassBlob(tok, blob.getAppId(), blob);
				handleError(ret, api);
				return ch;
			}
		}

		// Reports the enabled flag and type that blocked generation; both are queried again for
		// the message.
		throw new UpdateException.ObjectNotFound("No Virtual digipass found: " + blob.isVirtualTokenEnabled( api, kp) + ' ' + blob.getVirtualTokenType(api, kp));
	}

	// Challenge-response check fixed to the CR auth mode; the response is verified against the
	// given challenge and the blob is stored before errors are raised.
	@Override
	public IResponse verifyResponse(Token tok, String challenge,
			String response, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "CR", appId);
		
		ensureBlobFound(blob, "CR", appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		
		byte[] dp = blob.getData(null);
		int ret = -1;
		ret = api.AAL2VerifyPassword(dp, kp, response, challenge);
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		Challenge c = new Challenge();
		ErrorCountAppender ra = ret == 0 ? null: new ErrorCountAppender(api, kp, blob);
		handleError(ret, api, null, ra);
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		return c;
	}

	// Verifies a signature over the data fields with the SG blob. On a plain verification failure
	// with a blob last used more than 30 days ago, or when "forceSyncBlobs" is "true", it syncs
	// all blobs and verifies once more.
	@Override
	public IResponse verifyDigitalSignature(Token tok, String[] data,
			String signature, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "SG", appId);

		ensureBlobFound(blob, "SG", appId, blobs);
		// The chosen appId is put into params so the kernel parameter factory sees which
		// application is used.
		if (appId == null) {
			params.put("appId", blob.getAppId());			
		}
		

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok.getBatchUUID(), h, params);
		byte[] dp = blob.getData(null);
		int ret = -1;
		// DeferredSignatureData and OnlineSG come from params; OnlineSG, when 0 or more, overrides
		// kernel parameter 10 for this call.
		int DeferredSignatureData = 0;
		int OnlineSG = -1;
		if (params!= null && params.get("DeferredSignatureData") !=null) {
			DeferredSignatureData = TypeUtil.parseInt(params.get("DeferredSignatureData"), 0);
		}
		if (params!= null && params.get("OnlineSG") !=null) {
			// override Kernel Parm value
			OnlineSG = TypeUtil.parseInt(params.get("OnlineSG"),  -1);
		}
		if (OnlineSG > -1) {
			kp.setParm(10, OnlineSG );
		}
		Challenge c = new Challenge();
		// Always created here, so error details include the time window from kernel parameter 1
		// and the parameters above.
		ErrorCountAppender ra = new ErrorCountAppender(api, kp, blob);
		if(ra!=null){
			ra.addParam("sTimeWindow", kp.getParm(1));
			if (params != null && params.containsKey("sTimeWindowOption")) {
				ra.addParam("sTimeWindowOption", params.get("sTimeWindowOption"));
			}
			ra.addParam("DeferredSignatureData", DeferredSignatureData);
			if (OnlineSG > -1) {
				ra.addParam("OnlineSG", OnlineSG);
			}
		}
		
		// keep a copy of the blob to retry after syncing the blobs
		byte[] dpForRetry = new byte[dp.length];
		// The copy keeps the blob as it was before the first verify, which may change dp.
		System.arraycopy(dp, 0, dpForRetry, 0, dp.length);
		ret = api.AAL2VerifySignature(dp, kp, signature, data, data.length, 0);

		// The exception is built now but thrown only after the blob has been stored, so the retry
		// can replace it.
		TokenException e1 = toTokenException(ret, api, null, ra);
		
		if (ret == EnumConstant.VascoTokenErrorCode.Failure.intValue()) {
			boolean forceSyncBlobs = params != null && "true".equals(params.get("forceSyncBlobs"));
			// The last-used value from the engine is parsed as a date text.
			Date dt = new Date(blob.getLastTimeUsed(api, kp));
			// Elapsed milliseconds divided by 86400000 give whole days. Example: last use 40 days
			// ago gives 40, which is over 30 and triggers the sync.
			long days = System.currentTimeMillis() - dt.getTime();
			days /= 86400000; //number of days
			if (days > 30 || forceSyncBlobs) {
				blob.setData(dpForRetry, null);
				setDigipassBlob(tok, blob.getAppId(), blob);
				// The pre-verify copy is stored before syncing, so syncTokenBlobs reads and aligns
				// the state from before the failed attempt. Re-reading the token's blobs here
				// therefore sees dpForRetry, not dp.
				syncTokenBlobs(tok, params);
				// Reads the synced bytes for the same appId back from the token, since
				// syncTokenBlobs has stored its result there.
				dpForRetry = getDigipassBlobs(tok).get(blob.getAppId()).getData(null);
				String msg = "sync blobs and retry for lastTimeUsed="+dt+" days="+days+" forcedSync="+forceSyncBlobs;
				c.setAttribute("CR#1106", msg);
				logger.info("verifyDigitalSignature: "+tok.getModel()+' '+tok.getSerialNum()+' ' + msg);
				// The retry result replaces ret and the pending exception, so a successful retry
				// clears the failure.
				ret = api.AAL2VerifySignature(dpForRetry, kp, signature, data, data.length, 0);
				// dpForRetry becomes the persisted state only when the retry succeeds. Otherwise dp,
				// as updated by the first failed verify, is written back below.
				if (ret == 0) {
					dp = dpForRetry;
				}
				e1 = toTokenException(ret, api, null, ra);
			}
		}
		
		// Stores dp, or the synced bytes when the retry succeeded.
		blob.setData(dp, null);
		
		setDigipassBlob(tok, blob.getAppId(), blob);
		if (e1 != null) {
			throw e1;
		}
		c.setAttribute("sTimeWindow", kp.getParm(1));
		if (params != null && params.containsKey("sTimeWindowOption")) {
			c.setAttribute("sTimeWindowOption", params.get("sTimeWindowOption"));
		}
		c.setAttribute("returnHostCode", api.getStringReturnHostCode());
		c.setAttribute("DeferredSignatureData", DeferredSignatureData);
		if (OnlineSG > -1) {
			c.setAttribute("OnlineSG", OnlineSG);
		}
		// A confirmation code is added only when the engine returns one.
		String confirmationCode = api.getStringConfirmationCode();
		if (confirmationCode != null) {
			c.setAttribute("confCode", confirmationCode);
		}
		
		return c;
	}
	
	// Resets the selected blob's token info through the engine; without an "authMode" param any
	// blob matches the appId filter.
	@Override
	public IResponse resyncToken(Token tok, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);

		byte[] dp = blob.getData(null);
		int ret = api.AAL2ResetTokenInfo(dp, kp);
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		
		if (logger.isDebugEnabled()) logger.debug("VascoToken.resync: appId="+blob.getAppId()+", authMode="+blob.getAuthMode());
		handleError(ret, api);
		return new Challenge();
	}

	// Resynchronises one blob from two challenge and password pairs, passed to the engine as
	// password1, challenge1, password2, challenge2.
	@Override
	public IResponse syncTokenAndHost(Token token, String challenge1,
			String password1, String challenge2, String password2,
			Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(token).values(); 
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);

		byte[] dp = blob.getData(null);
		int ret = api.AAL2SyncTokenAndHost(dp, kp, password1,
				challenge1, password2, challenge2);
		blob.setData(dp, null);
		setDigipassBlob(token, blob.getAppId(), blob);
		
		if (logger.isDebugEnabled()) logger.debug("VascoToken.syncTokenAndHost: appId="+blob.getAppId()+", authMode="+blob.getAuthMode());
		ErrorCountAppender ra = ret == 0 ? null: new ErrorCountAppender(api, kp, blob);
		handleError(ret, api, null, ra);
		return new Challenge();
	}

	// Aligns all of the token's blobs with one engine call and stores each result; the response
	// carries each blob's last time shift and the blob count.
	@Override
	public IResponse syncTokenBlobs(Token token, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(token).values();
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);
		// dpdata and dpb share indexes, so each synced array goes back to the blob it came from.
		byte[][] dpdata = new byte[blobs.size()][];
		DigipassBlob[] dpb = new DigipassBlob[blobs.size()];
		int i=0; 
		for (DigipassBlob b  : blobs) {
			dpdata[i] = b.getData(null);
			dpb[i] = b;
			i++;
		}
		
		int ret = -1;
		// Only 2 to 8 blobs have a matching engine call; any other count leaves ret at -1, which
		// handleError then receives.
		switch (dpdata.length) {
		case 2: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], kp); break;
		case 3: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], dpdata[2], kp); break;
		case 4: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], dpdata[2], dpdata[3], kp); break;
		case 5: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], dpdata[2], dpdata[3], dpdata[4], kp); break;
		case 6: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], dpdata[2], dpdata[3], dpdata[4], dpdata[5], kp); break;
		case 7: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], dpdata[2], dpdata[3], dpdata[4], dpdata[5], dpdata[6], kp); break;
		case 8: ret = api.AAL2SyncTokenBlob(dpdata[0], dpdata[1], dpdata[2], dpdata[3], dpdata[4], dpdata[5], dpdata[6], dpdata[7], kp); break;
		}
		// Blobs are stored and time shifts reported before the return code is checked, so the
		// engine's changes are kept even on failure.
		Challenge c = new Challenge();
		for (i=0; i < dpb.length; i++) {
			dpb[i].setData(dpdata[i], null);
			setDigipassBlob(token, dpb[i].getAppId(), dpb[i]);
			c.setAttribute(dpb[i].getAppId()+".lastTimeShift", dpb[i].getLastTimeShift(api, kp));
		}
		 
		if (logger.isDebugEnabled()) logger.debug("VascoToken.syncTokenBlobs blobs="+dpdata.length+" ret="+ret);
		handleError(ret, api);
		c.setAttribute("blobCount",dpb.length);
		return c;
	}

	
	// Creating tokens this way is not supported here; the method returns null.
	@Override
	public IResponse initNewToken(Token token, ITokenPolicy policy, String[] inputSeeds, Map<String, Object> params) {
		return null;
	}

	
	//Implement these for the MultiDeviceFeatureAPI interface
	@Override
	public IResponse generateChallenge(Token tok, Map<String, String> params)
			throws TokenException {
		// Challenge generation for the MA blob works on the "data3" slot and returns the challenge
		// as message and attribute, with the return code as code.
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "MA", appId);
		ensureBlobFound(blob, "MA", appId, blobs);
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		// This reads the "data3" slot, and the result is written back to the same slot below.
		byte[] dp = blob.getData("data3"); // we are using the index 3 of the data
		String chal = api.AAL2GenerateChallenge(dp, kp);

		// Return code of the last engine call, read before any other engine call can replace it.
		int ret = api.getRetCode();
		
		blob.setData(dp, "data3");

		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		Challenge c = new Challenge();
		c.setCode("" + ret);
		c.setMessage(chal);
		c.setAttribute("challenge", chal);
		return c;
	}
	
	// Collects the blob's identity fields and engine-reported properties into strings; numeric
	// getters appear as text, so -1 shows as "-1". Each getter is a separate engine query.
	static HashMap<String,String> toMap(DigipassBlob blob, AAL2Wrap w, KernelParms kp) {
		HashMap<String,String> p = new HashMap<String, String>();
		p.put("appId", blob.getAppId());
		p.put("authMode", blob.getAuthMode());
		p.put("model", blob.getTokenModel(w, kp));
		
		p.put("codeWord", blob.getCodeWord(w, kp));

		p.put("errorCount", ""+blob.getErrorCount(w, kp));
		p.put("eventBasedAlgo", blob.getEventBasedAlgo(w, kp));
		p.put("timeBasedAlgo", blob.getTimeBasedAlgo(w, kp));
		p.put("responseLength", blob.getResponseLength(w, kp));
		p.put("responseType", blob.getResponseType(w, kp));
		p.put("lastTimeShift", ""+blob.getLastTimeShift(w, kp));
		p.put("lastEventValue", ""+blob.getLastEventValue(w, kp));
		p.put("eventValue", ""+blob.getEventValue(w, kp));
		p.put("lastResponseType", blob.getLastResponseType(w, kp));
		p.put("lastTimeUsed", blob.getLastTimeUsed(w, kp));
		p.put("maxInputFields", blob.getMaxInputFields(w, kp));

		p.put("pinChForced", blob.getPinChForced(w, kp));
		p.put("pinChOn", blob.getPinChOn(w, kp));
		p.put("pinEnabled", blob.getPinEnabled(w, kp));
		p.put("pinLen", ""+blob.getPinLen(w, kp));
		p.put("pinMinLen", ""+blob.getPinMinLen(w, kp));
		p.put("pinSupported", blob.getPinSupported(w, kp));
		p.put("staticPinEnabled", blob.getStaticPinEnabled(w, kp));
		p.put("staticPinDisabled", blob.getStaticPinDisabled(w, kp));
		p.put("responseChecksum", blob.getResponseChecksum(w, kp));
		p.put("timestepUsed", blob.getTimestepUsed(w, kp));
		p.put("tokenModel", blob.getTokenModel(w, kp));
		p.put("tripleDes", blob.getTripleDes(w, kp));
		p.put("unlockSupported", blob.getUnlockSupported(w, kp));
		p.put("useCount", ""+blob.getUseCount(w, kp));

		p.put("primaryTokenEnabled", blob.getPrimaryTokenEnabled(w, kp));
		p.put("virtualTokenEnabled", blob.getVirtualTokenEnabled(w, kp));
		p.put("virtualTokenType", blob.getVirtualTokenType(w, kp));
		p.put("virtualTokenStatus", ""+blob.getVirtualTokenStatus(w, kp));
		p.put("virtualTokenGracePeriodDate", blob.getVirtualTokenGracePeriodDate(w, kp));
		p.put("virtualTokenRemainUse", ""+blob.getVirtualTokenRemainUse(w, kp));
		

		return p;
	}
	
	// Returns one property map per blob, or only the blob whose appId equals params' "appId", each
	// with thresholdExceeded added, sorted by appId.
	@Override
	public List<Map<String,String>> getTokenProperties(Token token, final Map<String, String> params)
			throws TokenException {
		List<Map<String,String>> p = new ArrayList<Map<String,String>>();
		Map<String, DigipassBlob> blobs = getDigipassBlobs(token);
		Iterator<String> appIds = blobs.keySet().iterator();
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);
		String appIdFilt = (params != null) ? params.get("appId") : null;
		
		while (appIds.hasNext()) {
			String appId = appIds.next();
			// A null filter selects every blob.
			if (appIdFilt == null || appIdFilt.equals(appId)) {
				DigipassBlob blob = blobs.get(appId);
				Map<String, String> propertiesMap = toMap(blob, api, kp);
				propertiesMap.put("thresholdExceeded", String.valueOf(isThresholdExceeded(blob, api, kp, params)));
				p.add(propertiesMap);
			}
		}
		Collections.sort(p, new Comparator<Map<String,String>>() {
			@Override
			public int compare(Map<String, String> arg0, Map<String, String> arg1) {
				return arg0.get("appId").compareTo(arg1.get("appId"));
			}});
		return p;
	}

	// Resets the static password of the selected blob through the engine and stores the updated
	// blob.
	@Override
	public IResponse resetStaticPassword(Token tok, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);

		byte[] dp = blob.getData(null);
		int ret = api.AAL2ResetStaticPassword(dp, kp);
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		return new Challenge();
	}

	// Changes the static password of the selected blob from oldPassword to newPassword and stores
	// the blob before checking the result.
	@Override
	public IResponse changeStaticPassword(Token tok, String oldPassword,
			String newPassword, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);

		byte[] dp = blob.getData(null);
		int ret = api.AAL2ChangeStaticPassword(dp, kp, oldPassword, newPassword);
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		return new Challenge();
	}

	// Asks the engine for an unlock code for the challenge; the code is returned as message, code
	// and attribute.
	@Override
	public IResponse getUnlockTokenCode(Token tok, String challenge,
			Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);

		byte[] dp = blob.getData(null);
		// The engine returns the code as a string, so the return code is read separately.
		String c = api.AAL2Unlock(dp, kp, challenge);
		int ret = api.getRetCode();
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		Challenge ch = new Challenge();
		ch.setMessage(c);
		ch.setCode(c);
		ch.setAttribute("code", c);
		return ch;
	}
	
	
	// these are the properties that are modifiable
		public static final AttributeDefinition DEF_VIRTUAL_TOKEN_GRACE_PERIOD =
			new AttributeDefinition("virtualTokenGracePeriod", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setFloor(-1).setCeiling(364);
		// The definitions give names, ranges or choice lists for properties settable through
		// setTokenProperties; the values are checked against them only by callers of
		// getModifiablePropertyDefinitions.
		public static final AttributeDefinition DEF_VIRTUAL_TOKEN_REMAIN_USE = //254 is the max
			new AttributeDefinition("virtualTokenRemainUse", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setFloor(1).setCeiling(254);
		// Choices 0 to 3 are the VIRTUAL_TOKEN_STATUS codes of DigipassBlob.
		public static final AttributeDefinition DEF_VIRTUAL_TOKEN_STATUS = 
			new AttributeDefinition("virtualTokenStatus", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[]{"0", "1", "2", "3"});
		public static final AttributeDefinition DEF_PIN_CH_FORCED = 
			new AttributeDefinition("pinChForced", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[]{"0", "1"});
		public static final AttributeDefinition DEF_PIN_MIN_LEN =
			new AttributeDefinition("pinMinLen", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setFloor(3).setCeiling(8);
		public static final AttributeDefinition DEF_PIN_SUPPORTED = 
			new AttributeDefinition("pinSupported", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setFloor(1).setCeiling(2);
		
		// Floor and ceiling of 0 allow only resetting the error count to zero.
		public static final AttributeDefinition DEF_ERROR_COUNT = new AttributeDefinition("errorCount", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setFloor(0).setCeiling(0);
		public static final AttributeDefinition DEF_LAST_TIME_SHIFT = new AttributeDefinition("lastTimeShift", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setFloor(-100000).setCeiling(100000);
		
		// Both maps use the property name as key; modifiableProperties holds the definition and
		// vascoPropertyIds the engine property id.
		static final Map<String, IAttributeDefinition> modifiableProperties = new HashMap<String, IAttributeDefinition>();
		static final Map<String, Integer> vascoPropertyIds = new HashMap<String, Integer>();
		// Vendor names reported by getSupportedVendors.
		static Collection<String> vendors;
		
		static { 
			modifiableProperties.put(DEF_ERROR_COUNT.getName(), DEF_ERROR_COUNT);
			// Each property is registered in both maps, since setTokenProperties needs the engine
			// id.
			vascoPropertyIds.put(DEF_ERROR_COUNT.getName(), 17); //Maps a name to a property
			
			modifiableProperties.put(DEF_LAST_TIME_SHIFT.getName(), DEF_LAST_TIME_SHIFT);
			vascoPropertyIds.put(DEF_LAST_TIME_SHIFT.getName(), 4); //lastTimeShift
			
			modifiableProperties.put(DEF_PIN_CH_FORCED.getName(), DEF_PIN_CH_FORCED);
			vascoPropertyIds.put(DEF_PIN_CH_FORCED.getName(), 9);
			
			modifiableProperties.put(DEF_PIN_MIN_LEN.getName(), DEF_PIN_MIN_LEN);
			vascoPropertyIds.put(DEF_PIN_MIN_LEN.getName(), 11);
			
			modifiableProperties.put(DEF_PIN_SUPPORTED.getName(), DEF_PIN_SUPPORTED);
			vascoPropertyIds.put(DEF_PIN_SUPPORTED.getName(), 6);
			
			modifiableProperties.put(DEF_VIRTUAL_TOKEN_GRACE_PERIOD.getName(), DEF_VIRTUAL_TOKEN_GRACE_PERIOD);
			vascoPropertyIds.put(DEF_VIRTUAL_TOKEN_GRACE_PERIOD.getName(), 12);
			
			modifiableProperties.put(DEF_VIRTUAL_TOKEN_REMAIN_USE.getName(), DEF_VIRTUAL_TOKEN_REMAIN_USE);
			vascoPropertyIds.put(DEF_VIRTUAL_TOKEN_REMAIN_USE.getName(), 13);
			
			modifiableProperties.put(DEF_VIRTUAL_TOKEN_STATUS.getName(), DEF_VIRTUAL_TOKEN_STATUS);
			vascoPropertyIds.put(DEF_VIRTUAL_TOKEN_STATUS.getName(), 14);
			
			vendors = Arrays.asList("VASCO");
		}
		
		
	// The map is exposed read-only; token and params do not change it.
	@Override
	public Map<String, IAttributeDefinition> getModifiablePropertyDefinitions(Token token, Map<String, String> params) {
		return Collections.unmodifiableMap(modifiableProperties);
	}

	// True only for the generic failure code, the same code that starts the signature retry.
	public boolean codeIsPureVerificationFailure(int code) {
		return code == EnumConstant.VascoTokenErrorCode.Failure.intValue();
	}
		
	// Reads errorCount from getTokenProperties, so params' "appId" narrows the blobs; a token with
	// several blobs needs that filter, and no match gives -1.
	public int getErrorCount(Token token, Map<String, String> params) throws TokenException {
		List<Map<String,String>> pp = getTokenProperties(token, params);
		if (pp.size() > 1) {
			throw new TokenException("Too many blobs found; please specify appId");
		}
		if (pp.size() == 1) {
			String s = pp.get(0).get(DEF_ERROR_COUNT.getName());
			if (s != null) {
				return TypeUtil.parseInt(s, -1);
			}
		}
		return -1;
	}

	// Sets the error count through setTokenProperties, so the errorCount range of 0 to 0 is not
	// checked here.
	public IResponse setErrorCount(Token tok, int count,
			final Map<String, String> params) throws TokenException {
		Map<String,String> properties = new HashMap<String,String>();
		properties.put(DEF_ERROR_COUNT.getName(), String.valueOf(count));
		return setTokenProperties(tok, properties, params);
	}
	
	// Writes each named property to the selected blob through the engine, then stores the blob.
	// Unknown names fail with ObjectNotFound before any later property is handled.
	@Override
	public IResponse setTokenProperties(Token tok, Map<String,String> properties, final Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		int ret = 0;

		for (String pname: properties.keySet()) {
			Integer pid = vascoPropertyIds.get(pname);
			if (pid == null) {
				throw new UpdateException.ObjectNotFound("Vasco property not settable for name="+pname);
			}
			// Values are parsed with -9 as the fallback, so a non-number reaches the engine as -9.
			int val = TypeUtil.parseInt(properties.get(pname).toString(), -9);
			ret = api.AAL2SetTokenProperty(dp, kp, pid, val);
			// A nonzero code makes handleError throw, so the blob is not stored and earlier
			// properties of this call are not saved.
			if (ret != 0) {
				handleError(ret, api, "for "+pname+'='+val, null);
				break;
			}
		}

		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		return new Challenge();
	}
	
	// Builds an activation code from up to three blobs, RO, SG and CR, in that fixed order, with
	// an optional ERC. All blobs are stored back before the return code is checked.
	@Override
	public IResponse generateActivationCodeXErc(
			Token tok, String sharedSecret, String staticVector, boolean ercRequired, boolean isOnlineMode, final Map<String, String> params)
			throws TokenException {
		
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		if (blobs == null) {
			throw new UpdateException.ObjectNotFound("No digipass for token serial number" + tok.getSerialNum());
		}
	
		// Maps each array index passed to the engine back to its blob, so updated bytes return to
		// the right appId.
		Map<Integer, DigipassBlob> appIdDigiBlobMap = new HashMap<Integer, DigipassBlob>();
		// The first blob of each auth mode is used; a mode with no blob is left out and the array
		// shrinks to match.
		DigipassBlob ROBlob = getDigipassBlob(blobs, "RO", null);
		DigipassBlob SGBlob = getDigipassBlob(blobs, "SG", null);
		DigipassBlob CRBlob = getDigipassBlob(blobs, "CR", null);
		
		int count = 0;
		if (ROBlob != null) {
			count++;
		}
		if (SGBlob != null) {
			count++;
		}
		if (CRBlob != null) {
			count++;
		}
		
		byte[][] dpBlobs = new byte[count][];
		int counter = 0;
		if (ROBlob != null) {
			dpBlobs[counter] = ROBlob.getData(null);
			appIdDigiBlobMap.put(counter, ROBlob);
			counter++;
		}
		
		if (SGBlob != null) {
			dpBlobs[counter] = SGBlob.getData(null);
			appIdDigiBlobMap.put(counter, SGBlob);
			counter++;
		}
		

		if (CRBlob != null) {
			dpBlobs[counter] = CRBlob.getData(null);

			appIdDigiBlobMap.put(counter, CRBlob);
		}

		logger.info("Token serial number=" + tok.getSerialNum() + ", appl. count=" + dpBlobs.length);		
		
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);		
		// The serial without its first three characters is copied into a 14-byte zero-filled
		// buffer. Example: "ABC1234567890" gives "1234567890" followed by zeros; a remainder
		// longer than 14 bytes makes arraycopy throw.
		byte[] bSNS = new byte[14];
		String sns = tok.getSerialNum().substring(3);
		
		System.arraycopy(sns.getBytes(), 0, bSNS, 0, sns.length());
		
		byte[] erc = null;  
		// The ERC buffer exists only when requested; null tells the engine not to produce one.
		if (ercRequired) {
			erc = new byte[91];
		}
		// Output buffer the engine fills with the activation code; the trailing content is trimmed
		// when read.
		byte[] fad = new byte[4143];
		String alea = params.get("ALEA"); // ALEA might be null
		// Online mode passes flag 0 and offline mode flag 1.
		int activationFlags;
		if(isOnlineMode)
			activationFlags = 0;
		else
			activationFlags = 1;
		int ret = api.AAL2GenActivationCodeXErc(dpBlobs, (short) dpBlobs.length, kp, staticVector, sharedSecret, alea, activationFlags, bSNS, fad, erc);		
		
		
		Challenge c = new Challenge();
	
		for (Integer j : appIdDigiBlobMap.keySet()) {
			byte[] b = dpBlobs[j];
			DigipassBlob blob = appIdDigiBlobMap.get(j);
			blob.setData(b, null);
			setDigipassBlob(tok, blob.getAppId(), blob);
		}
		

		// Reached only after all blobs are stored.
		handleError(ret, api);
		String sERC = null;
		if (ret == 0) {
			if (ercRequired) {
				sERC = BytesToDigits(erc);
			}
			c.setAttribute("erc", sERC); // may be null
			// Buffers are turned into text and trimmed; erc stays null when it was not requested.
			String xfad = EncodingUtil.toString(fad).trim();
			c.setAttribute("activationCode", xfad); // fad
			c.setAttribute("sns", EncodingUtil.toString(bSNS).trim());
		}
		c.setAttribute("retCode", ret);
		return c;
	}



	// Single-blob activation code from "staticVector", "ALEA" and an optional "activationFormat"
	// in params, with fixed-size output buffers for the serial suffix and the code.
	@Override
	@Deprecated
	public IResponse generateActivationCode(Token tok, String sharedSecret,
			Map<String, String> params) throws TokenException {
		
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, params.get("authMode"), appId);
		ensureBlobFound(blob, params.get("authMode"), appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);

		byte[] dp = blob.getData(null);
		
		byte[] activationFormat = null;
		if (params.get("activationFormat") != null) {
			activationFormat = EncodingUtil.toBytes(params.get("activationFormat"));
		}
		
		// Buffers of 15 and 255 bytes the engine fills; both are trimmed when read back.
		byte[] outSnSuffix = new byte[15]; //15
		byte[] outActivationCode = new byte[255];
		
		int ret = api.AAL2GenActivationCodeEx(dp, kp, params.get("staticVector"),
				sharedSecret, params.get("ALEA"), activationFormat, outSnSuffix, outActivationCode);
		
		Challenge c = new Challenge();
		blob.setData(dp, null);
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		if (ret == 0) {
			String acode = EncodingUtil.toString(outActivationCode).trim();
			c.setCode(acode);
			c.setMessage(acode);
			c.setAttribute("activationCode", acode);
			c.setAttribute("snSuffix", EncodingUtil.toString(outSnSuffix).trim());
		}
		c.setAttribute("retCode", ret);
		return c;
	}

	
	// Replaces the challenge's activation code and ERC with the encrypted versions from the DSAPP
	// server library and adds the server public key, initial vector and encrypted nonces.
	public static Challenge encryptActivationData(String sharedSecret,
			Challenge challenge, String clientPublicKey, String initialVector)
			throws TokenException {
		String sFAD = challenge.getAttribute("activationCode");
		String erc = challenge.getAttribute("erc");
		RegistrationResponse advancedRegistrationContent;
		try {
			// Any library failure becomes a TokenException with code 0 carrying the message.
			advancedRegistrationContent = DSAPPServer.encryptActivationData(
					sharedSecret, sFAD, erc,
					clientPublicKey, initialVector);
		} catch (Exception e) {
			logger.error("Exception while encryptActivationData.");
			throw new TokenException(0, "Exception while encryptActivationData. Msg=" + e.getMessage());
		}
		
		challenge.setAttribute("serverPublicKey", advancedRegistrationContent.getEncryptedServerPublicKey());
		challenge.setAttribute("activationCode", advancedRegistrationContent.getXFad());
		challenge.setAttribute("erc", advancedRegistrationContent.getxErc());
		challenge.setAttribute("initialVector", advancedRegistrationContent.getServerInitialVector());
		challenge.setAttribute("serverNoncesEncypted", advancedRegistrationContent.getEncryptedNonces());
		return challenge;
	}
	
	// The three EMV CAP checks all use the MM auth mode blob, store it back and then raise any
	// error.
	@Override
	public IResponse verifyEMVCAPMode1(Token token, String password,
			String challenge, String amount, String currency, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(token).values();
		String appId = (params != null) ? params.get("appId") : null;
		String authMode = "MM";
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);
		
		byte[] dp = blob.getData(null);
		
		int ret = api.AAL2VerifyEMVCAPMode1(dp, kp, password, challenge, amount, currency);
		
		Challenge c = new Challenge();
		blob.setData(dp, null);
		setDigipassBlob(token, blob.getAppId(), blob);
		handleError(ret, api);
		
		return c;
	}
	
	@Override
	public IResponse verifyEMVCAPMode2(Token token, String password, String[] signedDataFields, boolean withTDS, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(token).values();
		String appId = (params != null) ? params.get("appId") : null;
		String authMode = "MM";
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);
		
		byte[] dp = blob.getData(null);
		// The TDS choice is passed to the engine as 1 or 0.
		int TDSFlag = 0;
		if (withTDS) {
			TDSFlag = 1;
		} else {
			TDSFlag = 0;
		}
		int ret = api.AAL2VerifyEMVCAPMode2(dp, kp, password, signedDataFields, TDSFlag);
		
		Challenge c = new Challenge();
		
		blob.setData(dp, null);
		setDigipassBlob(token, blob.getAppId(), blob);

		handleError(ret, api);
		
		return c;
	}
	
	@Override
	public IResponse verifyEMVCAPMode3(Token token, String otp,
			String challenge, Map<String, String> params) throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(token).values();
		String appId = (params != null) ? params.get("appId") : null;
		String authMode = "MM";
		DigipassBlob blob = getDigipassBlob(blobs, authMode, appId);
		ensureBlobFound(blob, authMode, appId, blobs);
		
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(token, h);
		
		byte[] dp = blob.getData(null);

		int ret = api.AAL2VerifyEMVCAPMode3(dp, kp, otp, challenge);
		
		Challenge c = new Challenge();

		blob.setData(dp, null);
		setDigipassBlob(token, blob.getAppId(), blob);

		handleError(ret, api, null, null);
		
		return c;
	}
	
	// Generates and stores an activation password through generateDPMSharedSecret, but returns
	// only whether one came back: sharedSecret is removed from the map and isGenerated is set
	// instead.
	public Map<String, Object> generateActivationPasswordEx2(ISession session, String tokenVendor, String tokenSerialNum,
			String midletLink, String eventNotificationPolicyId,
			final Map<String, String> params) {
		// midletLink and eventNotificationPolicyId must be non-null here, even though
		// generateDPMSharedSecret itself accepts nulls for them.
		Preconditions.ensureParametersNotNull(midletLink, eventNotificationPolicyId);
		Map<String, Object> map = generateDPMSharedSecret(session, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, params);
		String sharedSecret = null;
		if (map != null && map.size() > 0) {
			sharedSecret = (map.get("sharedSecret") != null) ? (String) map
					.get("sharedSecret") : null;
			map.remove("sharedSecret");
		}

		// the shared secret itself is not returned, only whether it was generated
		if (sharedSecret != null) {
			map.put("isGenerated", Boolean.TRUE);
		} else {
			map.put("isGenerated", Boolean.FALSE);
		}
		return map;
	}
	
	// Finds the token by vendor and serial, generates an activation password by the policy's code
	// length and character set, stores it as JSON with its creation time, saves the token and
	// reports an event. Any failure is logged and reported as a failed event instead of being
	// thrown.
	public static Map<String, Object> generateDPMSharedSecret(ISession session, String tokenVendor, String tokenSerialNum,
			String midletLink, String eventNotificationPolicyId,
			final Map<String, String> params) throws QueryException {
		String sharedSecret = null;
		IEvent event = null;
		TokenRepository tr = new TokenRepository();
		
		Token assignedToken = null;
		Map<String, Object> returnMap = new HashMap<String, Object>();
		String deliverySearchKey = null;
		
		try {
			Preconditions.ensureParametersNotNull(tokenVendor, tokenSerialNum);

			// generate activation password
			String[] inputSeeds = new String[] {};
			InputSeeds seeds = new InputSeeds(inputSeeds);
			ITokenBatch tokenBatch = null;
			
			assignedToken = tr.findTokenBySerialNumber(J2seServerContext.getInstance().getServerSession(), null, tokenVendor, tokenSerialNum, true,
					params);
			
			// A missing token is raised inside the try, so it too ends as a failed event with a
			// null secret.
			if (assignedToken == null) {
				throw new QueryException.ObjectNotFound("Token not found for serial number="+ tokenSerialNum);
			}
			
			if (assignedToken != null && assignedToken.getBatchUUID() != null) {
				tokenBatch = (ITokenBatch) J2seServerContext.getInstance()
						.getCachedObjectRepository().getObjectByUUID(assignedToken.getBatchUUID());
			}

			ITokenPolicy tokenPolicy = (ITokenPolicy) tokenBatch
					.getAttributeBaseObjectValue("TokenPolicy");
			
			// An incomplete policy reference is reloaded from the policy cache so its attribute
			// defaults are available.
			if (!tokenPolicy.isComplete()) {
				tokenPolicy = (ITokenPolicy) PolicyRepository.getInstance().getCachedPolicyByUUID(tokenPolicy.getUUID());
			}
			
			Integer codeLength = tokenPolicy.getAttributeIntegerValueWithDefault(VascoKernelParameters.DEF_CodeLength.getName());
			String codeCharacterSet = tokenPolicy.getAttributeStringValueWithDefault(VascoKernelParameters.DEF_CodeCharacterSet.getName());
			
			// A new UUID serves as the random input of the password generation spec, with the
			// empty input seeds.
			String randomNumber = UUIDUtil.nextUUID(GenericTokenService.class);
			PasswordGenerationSpec spec = new PasswordGenerationSpec(
					codeLength, GenericTokenService.formatMap.get(codeCharacterSet), seeds, randomNumber);

			DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();
			// The secret is assigned before the token is saved, so a later failure can still leave
			// it in the returned map.
			sharedSecret = algo.generatePassword(spec);

			logger.info("sharedSecret generated for token serial num="+ tokenSerialNum);
			
			JSONObject json = new JSONObject();
			JSONUtil.put(json, "activationPassword", sharedSecret);
			JSONUtil.put(json, "creationTime", new Date());
			
			// The token is opened for editing through the server session before the activation
			// password is set.
			assignedToken = GenericTokenService.editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(assignedToken),
							assignedToken.getUUID(), true, null);
			
			logger.info("setting ActivationPassword for token serial num="+ tokenSerialNum);
			assignedToken.setActivationPassword(json);
			
			logger.info("ActivationPassword for token serial num=" + tokenSerialNum + " is set");

			tr.saveToken(J2seServerContext.getInstance().getServerSession(), assignedToken, true);
			logger.info("Token saved for token serial num="+ tokenSerialNum);
			
			//Events
			TokenEvent te = new TokenEvent();
			// The event collects the link, activation code and token data put into res; toEvent
			// below builds it from that response.
			te.newEventForToken(session, TypeUtil.listSingleValue(session));
			
			Challenge res = new Challenge();
			
			//Link Related
			if(midletLink!=null)
				res.setAttribute("link", midletLink);
			
			//Activation Code Related
			res.setAttribute("userActivationCode", sharedSecret);

			//Token Related
			res.setAttribute("tokenSerNum", assignedToken.getSerialNum());
			res.setAttribute("tokenModel", assignedToken.getModel());
			res.setAttribute("vendorId", assignedToken.getVendor());
			
			// With a notification policy the delivery search key is a new UUID followed by the
			// token UUID, and it is returned to the caller; without one a different event type is
			// recorded.
			if(eventNotificationPolicyId!=null) {
				String deliveryKeyPrefix = UUIDUtil.nextUUID(GenericTokenService.class);
				deliverySearchKey = deliveryKeyPrefix + assignedToken.getUUID();
				te.setBaseEventInfo(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateUserActivationCode,
						null, session.getUser(), EventResult.SUCCESSFUL);
				
				res.setAttribute("eventNotificationId", eventNotificationPolicyId);
				res.setAttribute("deliverySearchKey", deliverySearchKey);
			}
			else {
				te.setBaseEventInfo(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenUserActivationCodeNoEvent,
						null, session.getUser(), EventResult.SUCCESSFUL);
			}
			
			te.setParams(params);
			event = te.toEvent(res);
			J2seServerContext.getInstance().getEventService().reportEvent(event);
			logger.info("Token assigned and user activation password generated successfully for token serial num -"
						+ tokenSerialNum + " with token vendor=" + tokenVendor);
		} catch (Exception e) {
			logger.error("error generating DPM user activation code for token serial num -"
					+ tokenSerialNum + ": " + e.getMessage());
			// The failure event records the error message and, when the token was found, its
			// serial, model and vendor.
			event = new Event(null, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateUserActivationCode, e.getMessage(),
							session.getUser(), J2seServerContext.getInstance().getServerUser(), TypeUtil.listSingleValue(J2seServerContext.getInstance().getServerSession()));
			event.setResult(EventResult.FAILED);
			event.setMessage(e.getMessage());
			if (assignedToken != null) {
				event.setField("tokenSerNum", assignedToken.getSerialNum());
				event.setField("tokenModel", assignedToken.getModel());
				event.setField("vendorId", assignedToken.getVendor());
			}
			J2seServerContext.getInstance().getEventService().reportEvent(event);
		}
		// Both entries are always present, possibly null.
		returnMap.put("sharedSecret", sharedSecret);
		returnMap.put("deliverySearchKey", deliverySearchKey);
		return returnMap;
	}
	
	// Characters 44 and 45 of the static vector are read as a hex byte of flags that decide how
	// much of the FAD precedes the activation code. Example: "C0" is 192, both flags are set, so
	// the code starts at index 112 + 14 = 126; "40" gives 14.
	public static String retrieveActivationCodeFromFAD(String staticVector, String sFAD) {
		int fadType = Integer.parseInt(staticVector.substring(44, 46), 16);
		boolean isSVIncludedInFAD = isFlagSet(fadType, 128L);
		boolean isSNSIncludedInFAD = isFlagSet(fadType, 64L);
		int activationCodeIndex = 0;
		if (isSVIncludedInFAD) {
			activationCodeIndex += 112;
		}
		if (isSNSIncludedInFAD) {
			activationCodeIndex += 14;
		}
		
		return sFAD.substring(activationCodeIndex);
		
	}
	
	// True only when every bit of flag is set in value.
	private static boolean isFlagSet(int value, long flag) {
		return ((value & flag) == flag);
	}
	
	// Read-only view of the vendor list set in the static block.
	public Collection<String> getSupportedVendors() {
		return Collections.unmodifiableCollection(vendors);
	}
	
	// Wraps any failure of the key check value computation in a TokenException with code 0.
	@Override
	public String getKCV(String key) throws TokenException {
		try {
			return CryptoUtil.getKCV(key);
		} catch (Exception e) {
			throw new TokenException(0, "Exception while get KCV. Msg=" + e.getMessage());
		}
	}
	
	// RO and CR blobs use kernel parameter 5 as the limit, SG blobs parameter 6, other modes none.
	// A limit of 0 never counts as exceeded; otherwise an error count of 4 with a limit of 4 is
	// exceeded. params is not used.
	private static boolean isThresholdExceeded(DigipassBlob blob, AAL2Wrap api, KernelParms kernelParms, 
			Map<String, String> params) {
		int errorCount = blob.getErrorCount(api, kernelParms);
		String authMode = blob.getAuthMode();
		int threshold = 0;
		if( authMode.equals("RO") || (authMode.equals("CR") )) {
			threshold = kernelParms.getParm(5);
			
		} else {
			if( authMode.equals("SG") ) {
				threshold = kernelParms.getParm(6);

			} 
		}
		if (threshold == 0) {
			return false;
		}
		return (errorCount >= threshold);
		
	}

	// the ERC comes back as a trimmed string of the returned bytes
	private static String BytesToDigits(byte[] array) {
		// The length is the array length masked to its low 8 bits; for the 91-byte ERC buffer that
		// is 91, so the whole buffer is read before trimming.
		int length = array.length & 0xFF;
		String s = new String(array, 0, length);
		s = s.trim();
		return s;
	}

	
	// Console helpers used only by main.
	private static void pr(String ln) {
		System.out.println(ln);
	}

	private static void prerr(AAL2Wrap w, String s) {
		pr(s + "; error " + w.getRetCode() + ' ' + w.getLastError());
	}


	// Manual test entry point: "testImportToken" opens a DPX file, prints its vectors and appIds,
	// then reads and prints every token for each appId; other arguments only print a message.
	public static void main(String[] args) throws Exception {
		if(args != null && args[0].equals("testImportToken")){
			int[] DEFAULT_KERNEL_PARAMS =
			{
				100, 24, 0, 0, 0, 4, 4, 0, 0, 6, 1, 100, 0, 0, 0, 0, 0, 0, 0
			};	
			KernelParms kp = new KernelParms(DEFAULT_KERNEL_PARAMS);
			String file = "F:/workspace/VascoCronto/Dpx/demoDP760.dpx";
			AAL2Wrap w = new AAL2Wrap();
			String[] appIds = w.AAL2DPXInit(file, "11111111111111111111111111111111");
			System.out.println("static vector = " + w.AAL2DPXGetStaticVector(kp));
			System.out.println("message vector = " + w.AAL2DPXGetMessageVector(kp));
			if (appIds == null) {
				prerr(w, "dpxInit");
			}
			for (int i=0; appIds != null && i < appIds.length; i++) {
				pr("appId "+i+". " + appIds[i]);
			}
			int count = w.getTokenCount();
			int ret = w.AAL2DPXClose();
			// A second parameter set, used only for the token reads below.
			KernelParms localKernelParms =
                new KernelParms(
                    30, 24, 0, 0, 0,
                    0x03, 0x01, 0, 0, 0x06,
                    0x01, 0x1E, 0, 0, 8388607,
                    0, 0, 0, 0);
			// The file is reopened for each appId so that reading starts at its first token, as in
			// the import.
			for (int j = 0; j < appIds.length; j++) {
                    	   w.AAL2DPXInit(file, "11111111111111111111111111111111");
			   pr(" --------- app#"+j+" "+appIds[j]+" ------------------");
			   for (int i=0; i < count; i++) {
				RespDPXGetTokenBlobsEx dp = w.AAL2DPXGetTokenBlobsEx(localKernelParms);
				if (dp == null) {
					prerr(w, "dp error #"+i+", appId="+appIds[j]);
					break;
				} else {
					pr("token#"+i+". appId="+appIds[j]+", "+getTokenSerialNum(dp, appIds[j])+' '+dp.getTokenType()+", "+dp.getAuthMode()+", " +
							dp.getDPData().length+' '+EncodingUtil.toString(Base64.encode(dp.getDPData()[0])));
				}
			    }
			    pr(w.AAL2DPXGetMessageVector(localKernelParms));
			    // Closes twice and prints the engine's status after each close.
			    ret = w.AAL2DPXClose();
			    prerr(w, "close");
			    ret = w.AAL2DPXClose();
			    prerr(w, "close again");
			}//end of for logic
		}
		else if(args != null && args[0].equals("testChangeEncryptedStaticPassword")){
			
		}
		else{
			System.out.println("args is null or function not supported!");
		}
	}
	

	// Copies the four import attributes from the TokenTO built by BlobMigrator onto the stored
	// Token; a missing sequence threshold falls back to the attribute default.
	@Override
	public Token setTokenCustomAttributes(Token t, TokenTO tok) throws TokenException {
		int seqNumThreshold = tok.getAttributeIntegerValueWithDefault(ATTR_SeqNumThreshold);
		String[] authModes = tok.getAttributeStringMultiValues(ATTR_AuthMode);
		String activationVector = tok.getAttributeStringValue(_ATTR_ActivationVector);
		String payloadKeyBlob = tok.getAttributeStringValue(_ATTR_PayloadKeyBlob);
		
		t.setAttribute(ATTR_SeqNumThreshold, seqNumThreshold, AttributeTO.DataType.INTEGER); 
		t.setAttribute(ATTR_AuthMode, authModes, AttributeTO.DataType.MULTISTRING);
		t.setAttribute(_ATTR_ActivationVector, activationVector, AttributeTO.DataType.STRING);
		t.setAttribute(_ATTR_PayloadKeyBlob, payloadKeyBlob, AttributeTO.DataType.STRING);
		
		
		return t;
	}

	// First activation message for the MA blob, built from the batch's static and message vectors
	// and the token's activation vector. The blob is stored only when a message comes back.
	@Override
	public IResponse generateActivationMessage1(Token tok, Map<String, String> params)
			throws TokenException {
		TokenBatch batch = getTokenBatch(tok);
		String staticVector = batch.getStaticVector();
		String messageVector = batch.getAttributeStringValue(_ATTR_MessageVector);
			
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
	
		DigipassBlob blob = getDigipassBlob(blobs, "MA", appId);
		ensureBlobFound(blob, "MA", appId, blobs);
	
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		
		
		String activationVector = tok.getAttributeStringValue(_ATTR_ActivationVector);
		
		String activationMsg1 = api.AAL2GenMessageActivation1(dp, kp, null, staticVector, messageVector, activationVector);

		int ret = api.getRetCode();
		
		Challenge c = new Challenge();
		// A nonzero code throws here, so the failure branch below is reached only with code 0 and
		// no message.
		handleError(ret, api);
		if(ret==0 && activationMsg1!=null){
			blob.setData(dp, null);

			setDigipassBlob(tok, blob.getAppId(), blob); 
		
			c.setCode("" + ret);
			c.setMessage(activationMsg1);
			c.setAttribute("activationMessage1", activationMsg1);
		}
		else{
			c.setCode("" + ret);
			c.setMessage("Message Activation 1 Generation Failed.");
			c.setAttribute("tokenUUID", tok.getUUID());
		}
		
		return c;
	}
	
	// Second activation message for the MA blob, built with the token's payload key blob and a
	// device id. On success the engine returns four data blocks that are stored in slots data0 to
	// data3 besides the main data.
	@Override
	public IResponse generateActivationMessage2(Token tok, String deviceId, Map<String, String> params)
			throws TokenException {
		TokenBatch batch = getTokenBatch(tok);
		String staticVector = batch.getStaticVector();
		String messageVector = batch.getAttributeStringValue(_ATTR_MessageVector);
			
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		
		DigipassBlob blob = getDigipassBlob(blobs, "MA", appId);
		ensureBlobFound(blob, "MA", appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		
		// An empty or missing deviceId falls back to the one stored on the blob by
		// verifyDeviceCode.
		if(deviceId==null || deviceId.isEmpty()){	
			deviceId = blob.getDeviceId();
		}
		
		String payloadKeyBlob = tok.getAttributeStringValue(_ATTR_PayloadKeyBlob);
		
		RespGenMessageActivation2 resp2 = api.AAL2GenMessageActivation2(dp, payloadKeyBlob, kp, staticVector, messageVector, deviceId);

		int ret = api.getRetCode();
		
		Challenge c = new Challenge();
		handleError(ret, api);
		if(ret != 0){
			c.setCode("" + ret);
			c.setMessage(resp2.getActivation2Message());
		}
		else{
			// The first setData stores dp under "data"; each loop pass then replaces the cached
			// array, so later getData calls on this blob object return the last block.
			blob.setData(dp, null);

			for(int i=0;i<4;i++){
				String key = "data"+i;
				blob.setData(resp2.getDPData()[i], key);	
			}			

			setDigipassBlob(tok, blob.getAppId(), blob);
		
			c.setAttribute("activationMessage2", resp2.getActivation2Message());
		}


		return c;
	

	}

	// Verifies a device code against the MA blob; on success the engine's device id and type are
	// stored on the blob for later activation messages.
	@Override
	public IResponse verifyDeviceCode(Token tok, String deviceCode, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "MA", appId);
		ensureBlobFound(blob, "MA", appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData(null);
		// The response object supplies the device id and type read below.
		RespVerifyDeviceCode resp1 = api.AAL2VerifyDeviceCode(dp, kp, null, deviceCode);

		int ret = api.getRetCode();
		handleError(ret, api);
		Challenge c = new Challenge();
		if(ret != 0){
			c.setCode("" + ret);
			c.setMessage("Code Verification Failed");
		}
		else{	
			blob.setData(dp, null);
			
			blob.setDeviceId(resp1.getDeviceID());
			blob.setDeviceType(resp1.getDeviceType());
			setDigipassBlob(tok, blob.getAppId(), blob);	
		
			c.setCode("" + ret);
			c.setMessage(resp1.getDeviceID() );
			c.setAttribute("deviceId", resp1.getDeviceID());
		}
		
		return c;
	}
	
	// Checks a signed message against the "data3" slot of the MA blob, the slot generateChallenge
	// also uses, and stores the slot back before raising any error.
	@Override
	public IResponse verifyMessageSignature(Token tok, String responseCode, String signedMessage, Map<String, String> params)
			throws TokenException {
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "MA", appId);
		ensureBlobFound(blob, "MA", appId, blobs);
		
		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		byte[] dp = blob.getData("data3");
				
		// The engine's direct result is shown in the message, while ret, read next, decides
		// success.
		int resp1 = api.AAL2VerifyMessageSignature(dp, kp, 0, responseCode, signedMessage, 0);
		
		int ret = api.getRetCode();
		blob.setData(dp, "data3");
		setDigipassBlob(tok, blob.getAppId(), blob);
		handleError(ret, api);
		Challenge c = new Challenge();
		String msg = "Verification Succeeded";
		if(ret != 0){ msg = "Verification Failed"; }	
		c.setCode("" + ret);
		c.setMessage(msg +" code = [" + resp1 +"]");
					
		return c;
	}
	

	@Override
	public IResponse generateChallengeTransactionMessageBodyV2(String challenge,
			Map<String, String> params) throws TokenException,
			MessageSDKException {
		/* Challenge V2 */
		FormattedText chalCrontoTitle = new FormattedText("Challenge");
		// The layout arguments are fixed here; only the challenge text and title vary.
		String msgBody = MessageGeneratorSDK.generateChallengeTransactionMessageBodyV2 (4, false, 0, 0, chalCrontoTitle,
				challenge);
		Challenge c = new Challenge();
		c.setAttribute("msgBody", msgBody);
		return c;
	}
	
	// Builds a signature transaction message body from key-value pairs with a fixed title and
	// fixed layout flags.
	@Override
	public IResponse generateSignatureTransactionMessageBodyV2(
			KeyValue[] objKeyValue, Map<String, String> params)
			throws TokenException, MessageSDKException {

		FormattedText transCrontoTitle = new FormattedText("Transaction");
		String msgBody = MessageGeneratorSDK.generateSignatureTransactionMessageBodyV2 (4, true, true, true, false, true, 0, 0,
				transCrontoTitle, objKeyValue);
		Challenge c = new Challenge();
		c.setAttribute("msgBody", msgBody);
		return c; 
	}
	
	// The free text is used as the formatted title of the message body.
	@Override
	public IResponse generateFreeTextTransactionMessageBody(String freeText,
			Map<String, String> params) throws TokenException,
			MessageSDKException {
		FormattedText freeTextCrontoTitle = new FormattedText(freeText);
		String msgBody = MessageGeneratorSDK.generateFreeTextTransactionMessageBody(4, true, false, true, false, true, 0, 0,
				freeTextCrontoTitle);
		Challenge c = new Challenge();
		c.setAttribute("msgBody", msgBody);
		return c;
	}
	
	// Builds a message request from the token's payload key blob, the batch message vector and the
	// challenge message; the MA blob is looked up only to check that one exists and is not
	// changed.
	@Override
	public IResponse generateMessageRequest(Token tok, String challengeMsg, Map<String, String> params)
			throws TokenException {
		TokenBatch batch = getTokenBatch(tok);
		String messageVector = batch.getAttributeStringValue(_ATTR_MessageVector);
			
		Collection<DigipassBlob> blobs = getDigipassBlobs(tok).values();
		String appId = (params != null) ? params.get("appId") : null;
		DigipassBlob blob = getDigipassBlob(blobs, "MA", appId);
		ensureBlobFound(blob, "MA", appId, blobs);

		ITokenPolicyHandler[] h = new ITokenPolicyHandler[1];
		KernelParms kp = getKernelParms(tok, h);
		
		String payloadKeyBlob = tok.getAttributeStringValue(_ATTR_PayloadKeyBlob);
		String msgRequest = api.AAL2GenMessageRequest(payloadKeyBlob, kp, messageVector, challengeMsg);
		int ret = api.getRetCode();
		
		handleError(ret, api);
		Challenge c = new Challenge();
		c.setCode("" + ret);
		c.setMessage(msgRequest);
		c.setAttribute("msgRequest", msgRequest);
		
		return c;
	}	
	
	

	// Implemented by token policy handlers so getKernelParms can obtain engine parameters, with or
	// without request params.
	public static interface KernelParametersFactory {
		KernelParms getKernelParms(Map<String,String> params);
		KernelParms getKernelParms();
	}
	
	
	// Callback that adds details to a token exception's params when toTokenException builds it.
	private interface ResponseAppender {
		void append(Map<String,BasicType> values);
	}

	
}
