/*
 * Represents an OAuth access token (instance id, user, client, creation and expiry times, scopes)
 * and converts it to and from an opaque string. pack writes a hex header naming the version and
 * session-key index, then a random IV and the AES-GCM ciphertext of the fields, both as URL-safe
 * base64. restore reverses those steps with the key the header names and, by default, has the
 * OAuth service and client repository check the result. toUserAuthState records the token's expiry
 * under its iid in a user auth state's JSON, and AccessTokensDO reads those entries back.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.auth.AM5Session;
import com.galtenex.am.core.auth.UserAuthState;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.crypto.CryptoService;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.BinUtil;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AccessToken {
	private static final Logger log = LogManager.getLogger(AccessToken.class);

	/**
	 * pack base64-decodes the instance id, and restore takes the first 16 decrypted bytes back as
	 * the iid, so it must decode to exactly 16 bytes for the later fields to line up.
	 */
	private final String iid;
	private final String userUUID;
	private final String clientUUID;
	private final long createdTime;
	/**
	 * Absolute epoch-millisecond time at which the token will expire, not a duration.
	 */
	private long expiryTime;
	/**
	 * Stays null until a setScopes call; pack does not write scopes, so a restored token has null
	 * scopes.
	 */
	private Set<String> scopes;
	
	public AccessToken(String iid, String userUUID, String clientUUID, long createdTime) {
		this.iid = iid;
		this.userUUID = userUUID;
		this.clientUUID = clientUUID;
		this.createdTime = createdTime;
	}
	
	AccessToken setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
		return this;
	}
	
	/**
	 * Adds to the current set, creating a HashSet on first use, unlike the public setter, which
	 * replaces the whole set.
	 */
	AccessToken setScopes(Collection<String> scopes) {
		if (this.scopes == null) {
			this.scopes = new HashSet<>();
		}
		this.scopes.addAll(scopes);
		return this;
	}
	
	public Set<String> getScopes() {
		return scopes;
	}

	public void setScopes(Set<String> scopes) {
		this.scopes = scopes;
	}

	public String getIid() {
		return iid;
	}

	public String getUserUUID() {
		return userUUID;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * <pre>
	 * {
	 * 	"s": {"$iid": {"e": $expiryTimeMillis}, ...}
	 * }
	 * </pre>
	 * 
	 * @param existing
	 * @return the updated or newly created user auth state
	 */
	public UserAuthState toUserAuthState(UserAuthState existing) {
		JSONObject otherAttrs = null;

		// With no existing state a new one of type "OAT" is built for this user and client; a
		// given state must belong to the same client and user or an IllegalArgumentException is
		// thrown.
		if (existing == null) {
			UserAuthState temp = new UserAuthState();
			temp.setUserUUID(userUUID);
			temp.setAuthUUID(clientUUID);
			temp.setType("OAT");
			existing = temp;
			otherAttrs = new JSONObject();
		} else {
			if (!clientUUID.equals(existing.getAuthUUID()) || !userUUID.equals(existing.getUserUUID())) {
				throw new IllegalArgumentException("Existing user authstate has different clientUUID or userUUID, clientUUID="
						+ existing.getAuthUUID() + ", userUUID=" + existing.getUserUUID() + ", expects " + clientUUID
						+ " and " + userUUID);
			}

			otherAttrs = JSONUtil.toJSONObject(existing.getOtherAttrs());
		}

		// Entries for other iids are kept and an entry with this token's iid is replaced, e.g.
		// {"s":{"a":{"e":100}}} plus iid "b" expiring at 200 becomes
		// {"s":{"a":{"e":100},"b":{"e":200}}}.
		JSONObject sessions = otherAttrs.optJSONObject(JSON_KEY_sessions);
		if (sessions == null) {
			sessions = new JSONObject();
		}

		JSONObject ses = new JSONObject();
		JSONUtil.put(ses, JSON_KEY_expiry, expiryTime);
		JSONUtil.put(sessions, iid, ses);
		JSONUtil.put(otherAttrs, JSON_KEY_sessions, sessions);

		// The JSON is stored back as a string, so when a state is passed in, that same object is
		// changed and returned.
		existing.setOtherAttrs(otherAttrs.toString());

		return existing;
	}

	public String toAccessTokenString(IServerContext serverContext) {
		return pack(serverContext);
	}

	/**
	 * <p>
	 * The access_token is a hex header followed by URL-safe base64 parts, and can be represented as follows:
	 * </p>
	 * <p>
	 * Scheme consists of:
	 * </p>
	 * <table>
	 * <caption>Major Packaging Scheme</caption>
	 * <tr>
	 * <th>Item Id</th>
	 * <th>Size (bytes)</th>
	 * <th>Value</th>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * <td>1</td>
	 * <td>Version, 0x01</td>
	 * </tr>
	 * <tr>
	 * <td>1</td>
	 * <td>2</td>
	 * <td>Encryption Key Index</td>
	 * </tr>
	 * <tr>
	 * <td>2</td>
	 * <td>12</td>
	 * <td>AESGCM IV</td>
	 * </tr>
	 * <tr>
	 * <td>3</td>
	 * <td>N</td>
	 * <td>AESGCM encrypted data, in this order: iid, creationTime, expiryTime, userUUID, clientUUID</td>
	 * </tr>
	 * </table>
	 * 
	 * <p>
	 * For item #3, the packing follows:
	 * </p>
	 * 
	 * <table>
	 * <caption>Packing Scheme of Item #3</caption>
	 * <tr>
	 * <th>Item Id</th>
	 * <th>Size (bytes)</th>
	 * <th>Value</th>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * <td>16</td>
	 * <td>Base64-16 bytes of iid</td>
	 * </tr>
	 * <tr>
	 * <td>1</td>
	 * <td>8</td>
	 * <td>creationTime, epoch milliseconds</td>
	 * </tr>
	 * <tr>
	 * <td>2</td>
	 * <td>8</td>
	 * <td>expiryTime, epoch milliseconds</td>
	 * </tr>
	 * <tr>
	 * <td>3</td>
	 * <td>N</td>
	 * <td>comma-separated: $userUUID,$clientUUID</td>
	 * </tr>
	 * </table>
	 * 
	 * <p>
	 * Note that expiryTime is not the time that the access toke has expired, instead it represents the time the access token will expire
	 * </p>
	 * 
	 *
	 * @return the packed access token string
	 */
	private String pack(IServerContext serverContext) {
		try {
			final StringBuilder packed = new StringBuilder();

			CryptoService cs = (CryptoService) serverContext.getCryptoService();
			KeyInfoTO.SymmetricKeyInfo key = cs.getSessionKey(cs.getActiveSessionKeyIndex(), null);
			// restore reads characters 2 to 6 as a hexadecimal key index, so the index written
			// here must fit in four hex digits.
			packed.append("01");
			packed.append(AM5Session.toHexString(key.getKeyIndex(), 4));

			// Taken before the IV is appended, so only the six header characters become additional
			// authenticated data; restore rebuilds the same bytes from substring(0, 6), and any
			// edit to the header makes decryption fail.
			final byte[] clearBytes = AM5Session.toBytes(packed.toString());
			final byte[] iv = CryptoUtil.getSecureRandomBytes(12);

			// Twelve IV bytes encode to 16 URL-safe base64 characters without padding, which is
			// why restore reads the IV from characters 6 to 22 and the ciphertext from 22 onward.
			packed.append(Base64.encodeBase64URLSafeString(iv));

			final byte[] iidBytes = Base64.decodeBase64(iid);
			final byte[] creationTimeBytes = AM5Session.longToByteArray(createdTime);
			final byte[] expiryTimeBytes = AM5Session.longToByteArray(expiryTime);

			// The two UUIDs are joined with a comma and restore splits on commas, so the user UUID
			// must not contain one.
			StringBuilder stringData = new StringBuilder();
			stringData.append(userUUID);
			stringData.append(',').append(clientUUID);

			// Plaintext layout is 16 iid bytes, 8 creation-time bytes, 8 expiry-time bytes, then
			// the encoded UUID string, matching the offsets restore splits at.
			byte[] bdata = BinUtil.join(
					iidBytes,
					creationTimeBytes,
					expiryTimeBytes,
					EncodingUtil.toBytes(stringData.toString()));

			log.debug("clearBytes=" + EncodingUtil.hexBinEncodeAsString(clearBytes));
			log.debug("iv=" + EncodingUtil.hexBinEncodeAsString(iv));
			log.debug("packed=" + packed);
			log.debug("bdata=" + EncodingUtil.hexBinEncodeAsString(bdata));
			log.debug("iidBytes=" + EncodingUtil.hexBinEncodeAsString(iidBytes));
			log.debug("creationTimeBytes=" + EncodingUtil.hexBinEncodeAsString(creationTimeBytes));
			log.debug("expiryTimeBytes=" + EncodingUtil.hexBinEncodeAsString(expiryTimeBytes));
			// the header bytes are used as additional authenticated data
			final byte[] encryptedBytes = AM5Session.encryptAESGCM(
					AM5Session.getAEADParams(
							EncodingUtil.base64Decode(key.getEncodedKey()),
							clearBytes,
							iv),
					bdata);
			packed.append(Base64.encodeBase64URLSafeString(encryptedBytes));

			return packed.toString();
		} catch (Exception ex) {
			log.error("Failed to pack access token", ex);
			// Any failure, such as a missing session key, is logged and rethrown as a runtime
			// exception without the cause attached.
			throw new SystemException.JavaRuntimeException("Failed to pack access token");
		}
	}

	/**
	 * Verifies the token but does not check which client id it was issued to.
	 */
	public static AccessToken restore(IServerContext serverContext, String accessTokenString) {
		return restore(serverContext, accessTokenString, null);
	}

	public static AccessToken restore(IServerContext serverContext, String accessTokenString, final String expectedClientId) {
		return restore(serverContext, accessTokenString, true, expectedClientId);
	}

	public static AccessToken restore(IServerContext serverContext, String accessTokenString,
			boolean ensureValidity, final String expectedClientId) {
		try {
			CryptoService cs = (CryptoService) serverContext.getCryptoService();
			final String version = accessTokenString.substring(0, 2);
			if (!version.equals("01")) {
				throw new IllegalArgumentException("Invalid version: " + version);
			}
			// Selects the session key the token was packed with, so tokens made under an older key
			// index still decrypt while that key is available.
			int keyIndex = Integer.parseInt(accessTokenString.substring(2, 6), 16);

			KeyInfoTO.SymmetricKeyInfo key = cs.getSessionKey(keyIndex, null);

			final byte[] clearBytes = AM5Session.toBytes(accessTokenString.substring(0, 6));
			final byte[] iv = Base64.decodeBase64(accessTokenString.substring(6, 22));
			final byte[] encryptedBytes = Base64.decodeBase64(accessTokenString.substring(22));

			byte[] bdata = AM5Session.decryptAESGCM(
					AM5Session.getAEADParams(
							EncodingUtil.base64Decode(key.getEncodedKey()),
							clearBytes,
							iv),
					encryptedBytes);

			log.debug("clearBytes=" + EncodingUtil.hexBinEncodeAsString(clearBytes));
			log.debug("iv=" + EncodingUtil.hexBinEncodeAsString(iv));
			log.debug("bdata=" + EncodingUtil.hexBinEncodeAsString(bdata));

			// Splits the plaintext at the fixed sizes pack used, 16, 8 and 8 bytes plus the
			// remainder; e.g. a 90-byte plaintext leaves 58 bytes for the UUID string.
			byte[][] bdataparts = BinUtil.subBytesMultiple(bdata,
					0,
					16,
					8,
					8,
					bdata.length - (16 + 8 + 8));
			String iid = Base64.encodeBase64URLSafeString(bdataparts[0]);
			long createdTime = AM5Session.byteArrayToLong(bdataparts[1]);
			long expiryTime = AM5Session.byteArrayToLong(bdataparts[2]);

			String stringData = EncodingUtil.toString(bdataparts[3]);
			String[] stringDataParts = stringData.split(",");
			String userUUID = stringDataParts[0];
			String clientUUID = stringDataParts[1];

			log.debug("iidBytes=" + EncodingUtil.hexBinEncodeAsString(bdataparts[0]));
			log.debug("creationTimeBytes=" + EncodingUtil.hexBinEncodeAsString(bdataparts[1]));
			log.debug("expiryTimeBytes=" + EncodingUtil.hexBinEncodeAsString(bdataparts[2]));

			AccessToken accessToken = new AccessToken(iid, userUUID, clientUUID, createdTime);
			accessToken.expiryTime = expiryTime;

			// With ensureValidity the OAuth service must accept the token, the client named by its
			// clientUUID must be in the cache, and when expectedClientId is not empty per
			// TypeUtil.stringEmpty its trimmed value must equal that client's id.
			if (ensureValidity) {
				serverContext.getOAuthService().verifyAccessToken(accessToken);
				IOAuthClient client = ((OAuthService) serverContext.getOAuthService()).getRepository()
						.getCachedClientByUUID(clientUUID);
				if (client == null) {
					throw new QueryException.ObjectNotFound(
							"OAuth Client with uuid=" + clientUUID + " cannot be found");
				}
				if (!TypeUtil.stringEmpty(expectedClientId, true)
						&& !expectedClientId.trim().equals(client.getClientId())) {
					throw new SystemException.SecurityException("Invalid access token, clientId="
							+ client.getClientId() + ", expected=" + expectedClientId);
				}
			}
			return accessToken;
		} catch (Exception ex) {
			log.error("Failed to unpack access token", ex);
			throw new SystemException.SecurityException("Invalid access token");
		}

	}

	/**
	 * Creates a token with a new type-4 UUID iid, created now; e.g. expiryInSecs 600 sets
	 * expiryTime to createdTime + 600000.
	 */
	static AccessToken newAccessToken(String userUUID, String clientUUID, int expiryInSecs) {
		final String iid = UUIDUtil.createType4UUID();

		AccessToken accessToken = new AccessToken(iid, userUUID, clientUUID, System.currentTimeMillis());
		accessToken.setExpiryTime(accessToken.getCreatedTime() + TimeUnit.SECONDS.toMillis((long) expiryInSecs));
		return accessToken;
	}

	/**
	 * Keys in the UserAuthState JSON: "s" maps each iid to an object whose "e" holds that token's
	 * expiry in epoch milliseconds.
	 */
	private static final String JSON_KEY_expiry = "e";// epoch milliseconds
	private static final String JSON_KEY_sessions = "s";

	/**
	 * Not thread-safe; should not be called by two or more different threads.
	 */
	public static class AccessTokensDO {
		private final UserAuthState state;
		/**
		 * Parsed once in the constructor, so later changes to the state's otherAttrs are not seen
		 * by hasIId.
		 */
		private transient JSONObject otherAttrs;

		public AccessTokensDO(UserAuthState state) {
			this.state = state;
			this.otherAttrs = JSONUtil.toJSONObject(state.getOtherAttrs());
		}

		/**
		 * True only when the sessions object exists and has the iid as a key.
		 */
		public boolean hasIId(String iid) {
			JSONObject sessions = otherAttrs.optJSONObject(JSON_KEY_sessions);
			if (sessions != null) {
				return sessions.has(iid);
			}
			return false;
		}
	}
}
