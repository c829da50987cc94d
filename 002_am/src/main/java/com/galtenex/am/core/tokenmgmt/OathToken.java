/*
 * Wraps one OATH credential (HOTP, TOTP or OCRA) kept in a token's JSON internal data, where each
 * entry parses into an OATHTokenState that holds an OATHTokenBlob. An instance is built in one of
 * three ways: from an imported key package, from a token spec with a fresh random seed, or by
 * restoring a stored state, which decrypts the seed and stamps the request time. The verification
 * methods choose the OCRA, HOTP or TOTP handler from the stored algorithm name. Each then writes
 * the state back to the token in a finally block, whether the handler returned or threw. Most
 * accessors read or write fields of the current state's blob, so a state must be assigned before
 * they are used.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenSpecTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.Preconditions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class OathToken {

    /**
     * PSKC algorithm URNs; each one is paired with a short constant name in oathAlgorithm.
     */
    public final static String OATH_ALGO_HOTP = "urn:ietf:params:xml:ns:keyprov:pskc:hotp";

    public final static String OATH_ALGO_TOTP = "urn:ietf:params:xml:ns:keyprov:pskc:totp";

    public final static String OATH_ALGO_OCRA = "urn:ietf:params:xml:ns:keyprov:pskc:ocra";

    /**
     * The constant names are persisted as the algorithm value of a token
     * (via <code>toString()</code>), so they must not be renamed.
     */
    public enum oathAlgorithm {

        /**
         * isHotp, isTotp and isOcra compare only against the short constant name (h, t or o). The
         * URN and the full name travel with it, and validate uses getFullName in its messages.
         */
        h(OATH_ALGO_HOTP, "HOTP"), t(OATH_ALGO_TOTP, "TOTP"), o(OATH_ALGO_OCRA, "OCRA");

        private String _algoString;

        private String _fullName;

        oathAlgorithm(String algoString, String fullName) {
            this._algoString = algoString;
            this._fullName = fullName;
        }

        public String getAlgoString() {
            return _algoString;
        }

        public String getFullName() {
            return _fullName;
        }
    };

    /**
     * Owning token: it supplies the serial number, batch and policy, and receives the serialized
     * state in setTokenInternalData.
     */
    private IToken token;

    /**
     * The state this instance reads and writes; every blob accessor below dereferences it, so each
     * factory and restore path sets it before any other call.
     */
    private OATHTokenState oathstate;

    /**
     * Key id taken from the import package; only the import constructor sets this and
     * intendedAuthMode, so both read as null on instances from the factories or restore.
     */
    private String intendedKeyId;

    private String intendedAuthMode;

    /**
     * Used by the static factories and restore methods, which assign token and oathstate
     * themselves.
     */
    private OathToken() {
    }

    /**
     * Builds a state from an imported key package. The key id and usage become the state's app id
     * and auth mode, and the clear secret is encrypted with the policy's key before storage. Each
     * optional field is copied only when the package carries it, otherwise the blob keeps its own
     * value.
     */
    public OathToken(IToken token, PSKCKeyPackageTypeTO otc) {
        super();

        this.token = token;

        // oathstate must exist before the setters below, since each writes through it;
        // encryptSecurityData also needs token for its serial number and batch.
        oathstate = new OATHTokenState(new OATHTokenBlob(), otc.keyId, otc.keyUsage);

        this.setAlgorithm(otc.keyAlgorithm);
        this.setEncryptedTokenSecretSeed(encryptSecurityData(otc.clearSecret));
        this.setBadLoginCount(0);
        this.setManufacturer(otc.manufacturer);
        this.intendedKeyId = otc.keyId;
        this.intendedAuthMode = otc.keyUsage;

        if (otc.counter != null) {
            this.setCounter(otc.counter);
        }

        if (otc.eventWindow != null) {
            this.setEventWindow(otc.eventWindow);
        }

        if (otc.responseFormatLength != null) {
            this.setResponseFormatLength(otc.responseFormatLength);
        }

        if (otc.suite != null) {
            this.setOcraSuite(otc.suite);
        }

        if (otc.signatureWindow != null) {
            this.setSignatureWindow(otc.signatureWindow);
        }

        // The same suite string is stored both as the OCRA suite and as the general suite.
        if (otc.suite != null) {
            this.setSuite(otc.suite);
        }

        // setInitialTokenCounterTime stores zero for any value not above zero.
        if (otc.initialCounterTokenTime != null) {
            this.setInitialTokenCounterTime(otc.initialCounterTokenTime.intValue());
        }

        if (otc.timeDrift != null) {
            this.setTimeDrift(otc.timeDrift.intValue());
        }

        if (otc.timeInterval != null) {
            this.setTimeInterval(otc.timeInterval);
        }

        if (otc.timeWindow != null) {
            this.setTimeWindow(otc.timeWindow);
        }
    }

    /**
     * Create an OathToken instance with a randomly generated secret.
     * 
     * @param token
     *            must NOT be null
     * @param tokenSpec
     *            must NOT be null
     * @throws TokenException
     */
    public static OathToken createOathTokenWithRandomSeed(IToken token, TokenSpecTO tokenSpec) throws TokenException {

        Preconditions.ensureParametersNotNull(token, tokenSpec);

        OathToken o = new OathToken();
        o.token = token;

        // Policy as held by the token's batch; used for the default TOTP suite and the OCRA
        // signature window.
        ITokenPolicy p = token.getBatch().getPolicy();

        // mapAlgo turns the spec's algorithm into the short name that isTotp and isOcra test. No
        // HOTP branch exists here, so any other result ends in the IllegalArgumentException at the
        // end.
        String shortAlgo =
                PSKCKeyPackageWrapper.mapAlgo(tokenSpec.getAlgorithm());

        if (isTotp(shortAlgo)) {
            // An empty or '*' auth mode falls back to OTP usage for TOTP; the spec's app id
            // becomes the state's app id.
            if (TypeUtil.stringEmpty(tokenSpec.getAuthMode(), true)
                    || tokenSpec.getAuthMode().equals("*")) {

                o.oathstate =
                        new OATHTokenState(new OATHTokenBlob(), tokenSpec
                                .getAppId(), EnumConstant.OATHKeyUsage.OTP.name());
            } else {
                o.oathstate =
                        new OATHTokenState(new OATHTokenBlob(), tokenSpec
                                .getAppId(), tokenSpec.getAuthMode());
            }

            if (TypeUtil.stringEmpty(tokenSpec.getSuite(), true)) {
                // if no suite is supplied, use default best practice
                o.setSuite(OATHTokenFactory
                        .getDefaultSuiteByKeyAlgorithmFromTokenPolicy(
                                oathAlgorithm.t.toString(), p));
            } else {
                // if suite supplied, use supplied and ensure it is supported,
                // else, throw exception
                o.setSuite(OATHTokenFactory
                        .resolveSuiteToMapHashFunction(tokenSpec.getSuite()));
            }

            // Either resolution can leave the suite empty. That case is rejected here with the
            // spec's own values, before HMAC_CRYPTO.valueOf would be called on it.
            if (TypeUtil.stringEmpty(o.getSuite(), true)) {
                throw new IllegalArgumentException("HMAC algo, "
                        + tokenSpec.getSuite()
                        + " is not supported for "
                        + tokenSpec.getAlgorithm());
            }

            // keyLength is the MAC byte length of the suite's HMAC_CRYPTO entry and sets how many
            // random bytes key the seed generator.
            int keyLength = OATHPSKCEncryptor.HMAC_CRYPTO.valueOf(o.getSuite()).macBytesLength;
            String secret = generateRandomOATHSeed(keyLength);
            // The clear seed is set alongside the encrypted one; on restore paths it is filled
            // only by decrypting the stored seed.
            o.setClearTokenSecretSeed(secret);
            o.setEncryptedTokenSecretSeed(o.encryptSecurityData(secret));
            o.setBadLoginCount(0);
            // The stored algorithm is the constant name 't', which the dispatch methods and
            // validate compare against.
            o.setAlgorithm(oathAlgorithm.t.toString());
            o.setManufacturer("i-Sprint");
            o.setTimeInterval(tokenSpec.getTimeInterval());
            // A time not above zero is stored as zero.
            o.setInitialTokenCounterTime(tokenSpec.getTime());
            o.setTimeDrift(tokenSpec.getTimeDrift());
            o.setResponseFormatLength(tokenSpec.getResponseFormatLength());

        } else if (isOcra(shortAlgo)) {

            // For OCRA, an empty or '*' auth mode falls back to the CR key usage.
            if (TypeUtil.stringEmpty(tokenSpec.getAuthMode(), true)
                    || tokenSpec.getAuthMode().equals("*")) {

                o.oathstate =
                        new OATHTokenState(new OATHTokenBlob(), tokenSpec
                                .getAppId(), EnumConstant.OATHKeyUsage.CR.name());
            } else {
                o.oathstate =
                        new OATHTokenState(new OATHTokenBlob(), tokenSpec
                                .getAppId(), tokenSpec.getAuthMode());
            }
            // The -1 is never used: each branch below either sets a length or throws.
            int keyLength = -1;
            // Digest chosen by case-insensitive substring search, checked in the order sha1,
            // sha256, sha512, and only a hit at index 2 or later counts. Example:
            // "OCRA-1:HOTP-SHA1-6:QN08" lowercased has "sha1" at index 12, giving the HmacSHA1
            // length.
            if (tokenSpec.getSuite().toLowerCase().indexOf("sha1") > 1) {
                keyLength = OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA1.macBytesLength;
            } else if (tokenSpec.getSuite().toLowerCase().indexOf("sha256") > 1) {
                keyLength = OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA256.macBytesLength;
            } else if (tokenSpec.getSuite().toLowerCase().indexOf("sha512") > 1) {
                keyLength = OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA512.macBytesLength;
            } else {
                throw new IllegalArgumentException("HMAC algo, "
                        + tokenSpec.getSuite()
                        + ", is not supported for "
                        + tokenSpec.getAlgorithm());
            }

            String secret = generateRandomOATHSeed(keyLength);
            o.setClearTokenSecretSeed(secret);
            o.setEncryptedTokenSecretSeed(o.encryptSecurityData(secret));

            o.setBadLoginCount(0);
            o.setAlgorithm(oathAlgorithm.o.toString());
            o.setManufacturer("i-Sprint");

            // Unlike the TOTP branch, the OCRA suite is stored exactly as given, without resolving
            // it through OATHTokenFactory.
            o.setSuite(tokenSpec.getSuite());
            o.setOcraSuite(tokenSpec.getSuite());
            // Signature window is read from the batch policy's DEF_SignatureWindow attribute.
            o
                    .setSignatureWindow(p
                            .getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_SignatureWindow
                                    .getName()));

            // The parsed suite decides which inputs are stored. The counter is set only for
            // counter-based suites; the interval, start time and drift only for timestamp suites,
            // and that interval comes from the suite, not the spec.
            OathOCRASuite os = new OathOCRASuite(tokenSpec.getSuite());

            if (os.isUseCounter()) {
                o.setCounter(tokenSpec.getCounter());
            }

            if (os.isUseTimeStamp()) {
                o.setTimeInterval(os.getTimeInterval());
                o.setInitialTokenCounterTime(tokenSpec.getTime());
                o.setTimeDrift(tokenSpec.getTimeDrift());
            }

        } else {
            // The message names the spec's class, not the unsupported algorithm.
            throw new IllegalArgumentException("TokenSpec is not supported: "
                    + tokenSpec.getClass().getName());

        }

        return o;
    }

    /**
     * Draws numberBytes random bytes and uses them as an HMAC-SHA512 key, then returns the hex of
     * the MAC over empty input. The result is therefore 64 bytes, 128 hex characters, for any
     * numberBytes. A numberBytes of zero makes SecretKeySpec reject the empty key with
     * IllegalArgumentException.
     */
    public static String generateRandomOATHSeed(int numberBytes) {

        byte[] seed = new byte[numberBytes];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(seed);

        SecretKey secretKey = new SecretKeySpec(seed, "RAW");

        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(secretKey);
            seed = mac.doFinal();
        } catch (NoSuchAlgorithmException e) {
            // Checked JCA failures are rethrown as the unchecked BaseRuntimeException.
            throw new BaseRuntimeException(e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new BaseRuntimeException(e.getMessage(), e);
        }

        return Hex.encodeHexString(seed);
    }

    /**
     * Restores one instance per stored state, all sharing the same token, each with its seed
     * decrypted and request time set. A token with no states yields an empty list, and a token
     * that is not a Token fails the cast.
     */
    public static Collection<OathToken> restoreAllStates(IToken token)
            throws UpdateException.ObjectNotFound, TokenException {
        Map<String, OATHTokenState> v = getOATHTokenStates((Token) token);
        List<OathToken> result = new ArrayList<OathToken>(v.size());
        for (OATHTokenState i : v.values()) {
            OathToken o = new OathToken();
            o.token = token;
            o.oathstate = i;

            o.setClearTokenSecretSeed(o
                    .decryptSecurityData(o.getEncryptedTokenSecretSeed()));

            // The request time stamped here is what setSucceedLogin and
            // incrBadLoginCountOrLockToken later record.
            o.setReqtime();

            result.add(o);
        }

        return result;
    }

    public static OathToken restore(IToken token, Map<String, String> params)
            throws UpdateException.ObjectNotFound, TokenException {
        // Delegates with no preferred auth mode.
        return restore(token, null, params);
    }

    /**
     * Selects one state by the authMode and appId entries of params, decrypts its seed and stamps
     * the request time. preferredAuthMode is used only when params give neither value. Example:
     * states A/OTP and B/CR, empty params, preferred OTP: only A matches, and the ambiguity check
     * finds one app id, so A is returned.
     */
    public static OathToken restore(IToken token, String preferredAuthMode, Map<String, String> params)
            throws UpdateException.ObjectNotFound, TokenException {

        Map<String, OATHTokenState> v = getOATHTokenStates((Token) token);

        String authMode = "";
        String appId = "";
        if (params == null) {
            params = new HashMap<String, String>(); // empty map to avoid NPE
        }

        // A missing or empty entry leaves the empty-string default, which means "no criterion" in
        // getOATHTokenState and match.
        authMode =
                (params != null && params.get("authMode") != null && params
                        .get("authMode").length() > 0) ? params.get("authMode")
                        : authMode;
        appId =
                (params != null && params.get("appId") != null && params.get(
                        "appId").length() > 0) ? params.get("appId") : appId;
        if (TypeUtil.stringEmpty(authMode, true)
                && TypeUtil.stringEmpty(appId, true)
                && !TypeUtil.stringEmpty(preferredAuthMode, true)) {
            authMode = preferredAuthMode;
        }

        // With both criteria empty, a state is found only when the token holds exactly one.
        // Otherwise the result is null and ensureBlobFound throws ObjectNotFound listing the
        // available states.
        OATHTokenState ots = getOATHTokenState(v.values(), authMode, appId);
        ensureBlobFound(ots, authMode, appId, v.values());

        OathToken o = new OathToken();
        o.token = token;
        o.oathstate = ots;

        o.setClearTokenSecretSeed(o.decryptSecurityData(o
                .getEncryptedTokenSecretSeed()));

        o.setReqtime();

        return o;
    }

    /**
     * Returns the state keys, or null rather than an empty set when the token has no states.
     */
    static Set<String> getAppIdsByToken(IToken token) {
        Map<String, OATHTokenState> v = getOATHTokenStates((Token) token);
        if (v != null && v.size() > 0)
            return v.keySet();
        else
            return null;
    }

    /**
     * Wraps a state the caller already holds; no selection or ambiguity check is made.
     */
    public static OathToken restore(IToken token, OATHTokenState oathTokenState) {
        OathToken o = new OathToken();
        o.token = token;
        o.oathstate = oathTokenState;

        o.setClearTokenSecretSeed(o.decryptSecurityData(o
                .getEncryptedTokenSecretSeed()));

        o.setReqtime();

        return o;
    }

    /**
     * Encrypts with the key object that the complete policy's DEF_EncryptionKey attribute refers
     * to, together with the token's serial number. Decrypting needs only the data and the serial
     * number.
     */
    private String encryptSecurityData(String data) {
        ITokenPolicy p = getCompleteTokenPolicy();
        IBaseObject bo =
                p.getAttributeBaseObjectValue(OATHTokenPolicy.DEF_EncryptionKey
                        .getName());

        OATHPSKCEncryptor e =
                new OATHPSKCEncryptor(bo.getId(), data, token.getSerialNum());

        return e.encryptStorageData();
    }

    private String decryptSecurityData(String data) {

        OATHPSKCEncryptor e = new OATHPSKCEncryptor(data, token.getSerialNum());

        return e.decryptStorageData();
    }

    /**
     * Null and empty both read as null, here and in the three getters below.
     */
    public String getIntendedKeyId() {
        if (intendedKeyId != null && intendedKeyId.length() > 0) {
            return intendedKeyId;
        }
        return null;
    }

    public String getIntendedAuthMode() {
        if (intendedAuthMode != null && intendedAuthMode.length() > 0) {
            return intendedAuthMode;
        }
        return null;
    }

    /**
     * The retrieved values come from the current state rather than from the import package.
     */
    public String getRetrievedKeyId() {
        if (oathstate.getAppIdCumKeyId() != null
                && oathstate.getAppIdCumKeyId().length() > 0) {
            return oathstate.getAppIdCumKeyId();
        }
        return null;
    }

    public String getRetrievedAuthMode() {
        if (oathstate.getAuthMode() != null
                && oathstate.getAuthMode().length() > 0) {
            return oathstate.getAuthMode();
        }
        return null;
    }

    /**
     * Writes the current state's JSON back to the token. It is keyed by app id and auth mode when
     * both are non-empty, otherwise it goes through the single-argument form. JSON failures become
     * BaseRuntimeException.
     */
    public void setTokenInternalData() {
        try {
            JSONObject j = new JSONObject();
            if (oathstate.getAppIdCumKeyId() != null
                    && oathstate.getAppIdCumKeyId().length() > 0
                    && oathstate.getAuthMode() != null
                    && oathstate.getAuthMode().length() > 0) {
                token.setInternalData(oathstate.getAppIdCumKeyId(), oathstate
                        .getAuthMode(), oathstate.ToJSON());
            } else {
                token.setInternalData(oathstate.ToJSON());
            }

        } catch (JSONException e) {
            throw new BaseRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Counts a failed attempt when the policy's max bad login count is above zero: it increments
     * the count, sets the last failed time to the request time, and once the count reaches the max
     * it locks the token and returns ERROR_THRESHOLD_REACHED. A max of zero or less disables
     * counting. Example: max 3, count 2 becomes 3 and locks. params always receives
     * thresholdExceeded and errorCount, so it must be mutable.
     */
    public OATHTokenHandler.ReturnCode incrBadLoginCountOrLockToken(
            OATHTokenHandler.ReturnCode currRetCode, Map<String, BasicType> params)
            throws TokenException {
        // If resync did not succeed, we increase the bad login
        // count. If the count exceeds what is allowed in the
        // Token policy, we lock the token.

        ITokenPolicy p =
                this.getCompleteTokenPolicy(token.getBatch());

        int maxLoginCount =
                p
                        .getAttributeIntegerValueWithDefault(OATHTokenPolicy.DEF_MaxBadLoginCount
                                .getName());

        boolean thresholdReached = false;

        int badLoginCount = this.getBadLoginCount();

        if (maxLoginCount > 0) {
            badLoginCount++;
            this.setBadLoginCount(badLoginCount);
            this.setLastFailedAuth(this.getReqtime());

            if (badLoginCount >= maxLoginCount) {
                // the threshold has been reached, lock the token
                this.setLocked(true);
                currRetCode =
                        com.galtenex.am.core.tokenmgmt.OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED;

                thresholdReached = true;
            }
        }

        params.put("thresholdExceeded", BasicType.valueOf(thresholdReached));
        params.put("errorCount", BasicType.valueOf(badLoginCount));

        return currRetCode;
    }

    /**
     * Clears the lock, bad count and both timestamps; setSucceedLogin instead records the request
     * time as the last success.
     */
    public void resetCustomTokenData() {
        this.setLocked(false);
        this.setBadLoginCount(0);
        this.setLastFailedAuth(0);
        this.setLastSuccAuth(0);
    }

    /**
     * Clears the bad count and the lock, and takes the last success time from the request time
     * stamped at restore.
     */
    public void setSucceedLogin() {
        this.setBadLoginCount(0);
        // Update the lastSuccessfulAuthTime
        this.setLastSuccAuth(this.getReqtime());
        // Unlock a locked token upon a successful authentication
        this.setLocked(false);
    }

    ITokenPolicy getCompleteTokenPolicy() {
        return getCompleteTokenPolicy(token.getBatch());
    }

    /**
     * An incomplete batch is first replaced by its cached copy so its policy reference can be
     * read. The policy is then fetched from the cache by UUID.
     */
    ITokenPolicy getCompleteTokenPolicy(ITokenBatch batch) {

        CachedObjectRepository cache =
                J2seServerContext.getInstance().getCachedObjectRepository();

        if (!batch.isComplete()) {
            batch =
                    (ITokenBatch) cache
                            .getObjectByUUID(batch.getUUID(), true);
        }
        return (ITokenPolicy) cache.getObjectByUUID(batch.getPolicy()
                        .getUUID(), true);
    }

    /**
     * Only OCRA tokens verify signatures; any other algorithm gets NotImplemented wrapped in a
     * TokenException.
     */
    public IResponse verifyDigitalSignature(String[] data, String sig,
            Map<String, String> params) throws TokenException {

        IResponse res = null;
        String algorithm = this.getAlgorithm();

        try {
            if (isOcra(algorithm)) {
                res = new OathOcraHandler().verifyDigitalSignature(this, data, sig, params);
            }
            else {
                AuthenticationException.NotImplemented e =
                        new AuthenticationException.NotImplemented(
                                "Algorithm " + algorithm
                                        + " not supported ");

                throw new TokenException.ContainsAuthenticationException(e);
            }
        } finally {
            // Runs on success and on any exception, so state changes the handler made, such as
            // counters or bad login counts, are always written back.
            this.setTokenInternalData();
        }

        return res;
    }

    /**
     * OCRA only, like verifyDigitalSignature; the state is written back in the finally block
     * either way.
     */
    public IResponse verifyResponse(String challenge, String response,
            Map<String, String> params) throws TokenException {

        IResponse res = null;
        String algorithm = this.getAlgorithm();

        try {
            if (isOcra(algorithm)) {
                res =
                        new OathOcraHandler().verifyResponse(this, challenge, response, params);
            }
            else {
                AuthenticationException.NotImplemented e =
                        new AuthenticationException.NotImplemented(
                                "Token " + algorithm
                                        + " is not OCRA ");

                throw new TokenException.ContainsAuthenticationException(e);
            }
        } finally {
            this.setTokenInternalData();
        }

        return res;
    }

    /**
     * OCRA only; a generated challenge leaves its state change persisted through the finally
     * block.
     */
    public IResponse generateChallenge(Map<String, String> params)
            throws TokenException {

        IResponse res = null;
        String algorithm = this.getAlgorithm();

        try {
            if (isOcra(algorithm)) {
                res =
                        new OathOcraHandler().generateChallenge(this, params);
            }
            else {
                AuthenticationException.NotImplemented e =
                        new AuthenticationException.NotImplemented(
                                "Token " + algorithm
                                        + " is not OCRA ");

                throw new TokenException.ContainsAuthenticationException(e);
            }
        } finally {
            this.setTokenInternalData();
        }

        return res;
    }

    /**
     * Resync, OTP verification and host sync accept all three algorithms, each routed to its own
     * handler.
     */
    public IResponse resyncToken(Map<String, String> params)
            throws TokenException {

        IResponse res = null;
        String algorithm = this.getAlgorithm();

        try {
            if (isOcra(algorithm)) {
                res = new OathOcraHandler().resyncToken(this, params);
            }
            else if (isHotp(algorithm)) {
                res = new OathHotpHandler().resyncToken(this, params);
            }
            else if (isTotp(algorithm)) {
                res = new OathTotpHandler().resyncToken(this, params);
            }
            else {
                throw new TokenException.ContainsAuthenticationException(
                        new AuthenticationException.NotImplemented(
                                "resyncToken not implemented in Token "
                                        + algorithm));
            }
        } finally {
            this.setTokenInternalData();
        }

        return res;
    }

    public IResponse verifyOTP(String otp, Map<String, String> params)
            throws TokenException {

        IResponse res = null;
        String algorithm = this.getAlgorithm();

        try {
            if (isOcra(algorithm)) {
                res = new OathOcraHandler().verifyOTP(this, otp, params);
            }
            else if (isHotp(algorithm)) {
                res = new OathHotpHandler().verifyOTP(this, otp, params);
            }
            else if (isTotp(algorithm)) {
                res = new OathTotpHandler().verifyOTP(this, otp, params);
            }
            else {
                AuthenticationException.NotImplemented e =
                        new AuthenticationException.NotImplemented(
                                "Algorithm " + algorithm
                                        + " not supported ");

                throw new TokenException.ContainsAuthenticationException(e);
            }
        } finally {
            this.setTokenInternalData();
        }
        return res;
    }

    public IResponse syncTokenAndHost(String challenge1, String response1,
            String challenge2, String response2, Map<String, String> params)
            throws TokenException {
        IResponse res = null;
        String algorithm = this.getAlgorithm();
        try {
            if (isOcra(algorithm)) {
                res =
                        new OathOcraHandler().syncTokenAndHost(this, challenge1, response1, challenge2,
                                response2, params);

            }
            else if (isHotp(algorithm)) {
                res =
                        new OathHotpHandler().syncTokenAndHost(this, challenge1,
                                response1,
                                challenge2,
                                response2,
                                params);
            }
            else if (isTotp(algorithm)) {
                res =
                        new OathTotpHandler().syncTokenAndHost(this, challenge1,
                                response1,
                                challenge2,
                                response2,
                                params);
            }
            else {
                AuthenticationException.NotImplemented e =
                        new AuthenticationException.NotImplemented(
                                "Algorithm " + algorithm
                                        + " not supported ");
                throw new TokenException.ContainsAuthenticationException(e);

            }
        } finally {
            this.setTokenInternalData();
        }
        return res;
    }

    /**
     * token must be a Token, or the cast throws.
     */
    public List<Map<String, String>> getTokenProperties(Map<String, String> params)
            throws AuthenticationException.NotImplemented, TokenException, JSONException {

        return getTokenProperties((Token) token, params);
    }

    /**
     * Throws ObjectNotFound when no state was selected, listing every available app id and auth
     * mode pair. When several states exist and no app id was given, it throws
     * TooManyTokenBlobsFound if more than one app id has the requested auth mode. Example: A/OTP
     * and B/OTP with authMode OTP: selection returns A, but the check finds two ids and throws.
     */
    private static void ensureBlobFound(OATHTokenState x, String authMode, String appId,
            Collection<OATHTokenState> v)
            throws UpdateException.ObjectNotFound, TokenException {
        if (x == null) {
            StringBuffer msg = new StringBuffer("No digipass found for");
            if (authMode != null && authMode.length() > 0) {
                msg.append(" authMode='" + authMode + "'");
            }
            if (appId != null && appId.length() > 0) {
                msg.append(" appId='" + appId + "'");
            }
            msg.append("; available are");
            for (OATHTokenState i : v) {
                msg.append(" [appId='" + i.getAppIdCumKeyId() + "',authMode='"
                        + i.getAuthMode() + "']");
            }

            throw new UpdateException.ObjectNotFound(msg.toString());
        }

        // multiple blobs and appId is not specified
        if (v.size() > 1 && (appId == null || appId.length() == 0)) {
            // A set, so the same app id is counted once.
            HashSet<String> appIds = new HashSet<String>();
            for (OATHTokenState i : v) {
                if (i.getAuthMode().equals(authMode)) {
                    appIds.add(i.getAppIdCumKeyId());
                }
            }
            if (appIds.size() > 1) {
                StringBuffer msg = new StringBuffer(
                        "More than one blob for authMode=");
                msg.append(authMode);
                msg.append("; appIds are ");
                // A comma goes before every id except the first.
                int i = 0;
                for (String id : appIds) {
                    if (i > 0) {
                        msg.append(',');
                    }
                    msg.append("'");
                    msg.append(id);
                    msg.append("'");
                    i++;
                }

                throw new TokenException.ContainsAuthenticationException(
                        new AuthenticationException.TooManyTokenBlobsFound(
                                msg.toString()));
            }
        }
    }

    /**
     * Locate the selected <code>OATHTokenState</code> by the supplied parameter
     * and return the properties in application needed format.
     * 
     * @param token
     *            , cannot be <code>null</code>. MUST be a complete
     *            <code>Token</code>.
     * @param params
     *            .authMode authentication mode to be used. Can be
     *            <code>null</code>, <code>empty string</code>. A default query
     *            will be made if no <code>authMode</code> is provided.
     * @param params
     *            .appId application ID to be used. Can be <code>null</code>
     *            if not provided. Can be <code>empty string</code>. A default
     *            query will be made if no <code>appId</code> is provided.
     * @return the properties of all token states, sorted by appId
     * @throws TokenException
     * @throws NotImplemented
     */
    @SuppressWarnings("unused")
    static List<Map<String, String>> getTokenProperties(Token token, Map<String, String> params)
            throws TokenException, AuthenticationException.NotImplemented {

        // Selection here only validates the request; the list built below covers every state,
        // whatever was selected.
        Map<String, OATHTokenState> v = getOATHTokenStates(token);

        String authMode = "";
        String appId = "";
        if (params == null) {
            params = new HashMap<String, String>(); // empty map to avoid NPE
        }
        authMode =
                (params != null && params.get("authMode") != null && params
                        .get("authMode").length() > 0) ? params.get("authMode")
                        : authMode;
        appId =
                (params != null && params.get("appId") != null && params.get(
                        "appId").length() > 0) ? params.get("appId") : appId;

        // With neither auth mode nor app id every state is listed, so none has to be chosen.
        if (authMode.length() > 0 || appId.length() > 0 || v.size() < 2) {
            OATHTokenState blob = getOATHTokenState(v.values(), authMode, appId);
            ensureBlobFound(blob, authMode, appId, v.values());
        }

        List<Map<String, String>> props = new ArrayList<Map<String, String>>();

        // Each state is rendered by the handler for its own algorithm and given the token-level
        // lock flag. Any unknown algorithm aborts the whole listing.
        Iterator<String> iter = v.keySet().iterator();
        while (iter.hasNext()) {
            String applicationId = iter.next();

            OATHTokenState ots = v.get(applicationId);

            String algo = ots.getOATHTokenBlob().getAlgorithm();

            if (OathToken.isOcra(algo))
                props.add(OathOcraHandler.toMap(token.isLocked(), ots));
            else if (OathToken.isHotp(algo))
                props.add(OathHotpHandler.toMap(token.isLocked(), ots));
            else if (OathToken.isTotp(algo))
                props.add(OathTotpHandler.toMap(token.isLocked(), ots));
            else {
                throw new AuthenticationException.NotImplemented("Algoritm "
                        + algo + " not supported");
            }
        }

        // Maps without an appId compare equal to every other map.
        Collections.sort(props, new Comparator<Map<String, String>>() {

            public int compare(Map<String, String> arg0,
                    Map<String, String> arg1) {
                if (arg0.get("appId") != null && arg1.get("appId") != null) {
                    return arg0.get("appId").compareTo(arg1.get("appId"));
                }

                return 0;
            }

        });

        return props;
    }

    /**
     * Extracts the internalData attribute from the supplied token and
     * deserializes it into a map of <code>OATHTokenState</code> instances keyed
     * by their entry name.
     * 
     * @param token
     * @return A map of <code>OATHTokenState</code> instances or an empty map.
     *         NEVER returns null!!!
     */
    static Map<String, OATHTokenState> getOATHTokenStates(Token token) {
        JSONObject j = serializeSecurityData(token);

        return getOATHTokenStates(j);
    }

    /**
     * Each top-level key maps to one state built from its nested object, except the old-format
     * key, whose state is read from the root object itself. Any parse failure aborts with
     * BaseRuntimeException, and a null input gives an empty map.
     */
    public static Map<String, OATHTokenState> getOATHTokenStates(JSONObject j) {
        Map<String, OATHTokenState> v = new HashMap<String, OATHTokenState>();

        if (j != null) {

            Iterator i = j.keys();

            Iterator<String> iter = i;
            while (iter.hasNext()) {
                String key = iter.next();

                try {
                    OATHTokenState x = null;

                    // the old format stores the state directly in the root object
                    if (!key
                            .equals(OATHTokenState.OATHSTATE_SEC_DATA_OLD_PREFIX)) {
                        // optJSONObject yields null when the value is not an object, and that null
                        // goes to the state constructor.
                        x = new OATHTokenState(j.optJSONObject(key));
                    } else {
                        x = new OATHTokenState(j);
                    }

                    v.put(key, x);

                } catch (Exception e) {
                    throw new BaseRuntimeException(e.getMessage(), e);
                }
            }
        }

        return v;
    }

    /**
     * Returns the internal data of the supplied token.
     * 
     * @param token
     *            the token holding the serialized security data
     * @return the value of <code>token.getInternalData</code>, may be null
     */
    static JSONObject serializeSecurityData(Token token) {
        return token.getInternalData();
    }

    /**
     * The clear seed is present only after restore decryption or a random-seed factory call.
     */
    public String getClearTokenSecretSeed() {
        return oathstate.getOATHTokenBlob().getClearTokenSecretSeed();
    }

    public void setClearTokenSecretSeed(String secret) {
        oathstate.getOATHTokenBlob().setClearTokenSecretSeed(secret);
    }

    public String getEncryptedTokenSecretSeed() {
        return oathstate.getOATHTokenBlob().getEncryptedTokenSecretSeed();
    }

    public void setEncryptedTokenSecretSeed(String secureSecret) {
        oathstate.getOATHTokenBlob().setEncryptedTokenSecretSeed(secureSecret);
    }

    public String getChallenge() {
        return oathstate.getOATHTokenBlob().getChallenge();
    }

    public long getCounter() {
        return oathstate.getOATHTokenBlob().getCounter();
    }

    public void setCounter(long counter) {
        oathstate.getOATHTokenBlob().setCounter(counter);
    }

    public long getInitialTokenCounterTimeSeconds() {
        return oathstate.getOATHTokenBlob().getTime();
    }

    /**
     * Zero or negative times are stored as zero.
     */
    public void setInitialTokenCounterTime(long time) {
        if (time > 0) {
             oathstate.getOATHTokenBlob().setTime(time); 
        } else {
             oathstate.getOATHTokenBlob().setTime(0); 
        }   
    }

    public int getTimeInterval() {
        return oathstate.getOATHTokenBlob().getTimeInterval();
    }

    public void setTimeInterval(int timeInterval) {
        oathstate.getOATHTokenBlob().setTimeInterval(timeInterval);
    }

    public long getTimeDrift() {
        return oathstate.getOATHTokenBlob().getTimeDrift();
    }

    public void setTimeDrift(long timeDrift) {
        oathstate.getOATHTokenBlob().setTimeDrift(timeDrift);
    }

    private void setManufacturer(String manufacturer) {
        oathstate.getOATHTokenBlob().setManufacturer(manufacturer);
    }

    public String getAlgorithm() {
        return oathstate.getOATHTokenBlob().getAlgorithm();
    }

    private void setAlgorithm(String algorithm) {
        oathstate.getOATHTokenBlob().setAlgorithm(algorithm);
    }

    public int getBadLoginCount() {
        return oathstate.getOATHTokenBlob().getBadLoginCount();
    }

    public void setBadLoginCount(int badLoginCount) {
        oathstate.getOATHTokenBlob().setBadLoginCount(badLoginCount);
    }

    public long getEventWindow() {
        return oathstate.getOATHTokenBlob().getEventWindow();
    }

    public void setEventWindow(long eventWindow) {
        oathstate.getOATHTokenBlob().setEventWindow(eventWindow);
    }

    public long getTimeWindow() {
        return oathstate.getOATHTokenBlob().getTimeWindow();
    }

    public void setTimeWindow(long timeWindow) {
        oathstate.getOATHTokenBlob().setTimeWindow(timeWindow);
    }

    public long getSignatureWindow() {
        return oathstate.getOATHTokenBlob().getSignatureWindow();
    }

    public void setSignatureWindow(long signatureWindow) {
        oathstate.getOATHTokenBlob().setSignatureWindow(signatureWindow);
    }

    public long getLastSuccAuth() {
        return oathstate.getOATHTokenBlob().getLastSuccAuth();
    }

    public void setLastSuccAuth(long lastSuccAuth) {
        oathstate.getOATHTokenBlob().setLastSuccAuth(lastSuccAuth);
    }

    public long getLastFailedAuth() {
        return oathstate.getOATHTokenBlob().getLastFailedAuth();
    }

    public void setLastFailedAuth(long lastFailedAuth) {
        oathstate.getOATHTokenBlob().setLastFailedAuth(lastFailedAuth);
    }

    public boolean isLocked() {
        return oathstate.getOATHTokenBlob().isLocked();
    }

    public void setLocked(boolean locked) {
        oathstate.getOATHTokenBlob().setLocked(locked);
    }

    public long getChallengeFormatLength() {
        return oathstate.getOATHTokenBlob().getChallengeFormatLength();
    }

    public void setChallengeFormatLength(long challengeFormatLength) {
        oathstate.getOATHTokenBlob().setChallengeFormatLength(
                challengeFormatLength);
    }

    public long getResponseFormatLength() {
        return oathstate.getOATHTokenBlob().getResponseFormatLength();
    }

    public void setResponseFormatLength(long responseFormatLength) {
        oathstate.getOATHTokenBlob()
                .setResponseFormatLength(responseFormatLength);
    }

    public String getOcraSuite() {
        return oathstate.getOATHTokenBlob().getOcraSuite();
    }

    public void setOcraSuite(String ocraSuite) {
        oathstate.getOATHTokenBlob().setOcraSuite(ocraSuite);
    }

    /**
     * Maps the stored spelling "HMAC-SHA1" to OATHTokenFactory.HMAC_SHA1; any other value,
     * including null, is returned unchanged.
     */
    public String getSuite() {
        String v = oathstate.getOATHTokenBlob().getSuite();
        if (v != null && v.length() > 0 && v.equals("HMAC-SHA1")) {
            return OATHTokenFactory.HMAC_SHA1;
        }
        return v;
    }

    public void setSuite(String suite) {
        oathstate.getOATHTokenBlob().setSuite(suite);
    }

    /**
     * The verified time step is kept in the blob's lastTotp field.
     */
    public long getLastVerifiedTimeStep() {
        return oathstate.getOATHTokenBlob().getLastTotp();
    }
    
    public void setLastVerifiedTimeStep(long lastVerifiedTimeStep) {
        oathstate.getOATHTokenBlob().setLastTotp(lastVerifiedTimeStep);
    }

    public String getSerialNum() {
        return token.getSerialNum();
    }

    public ITokenBatch getBatch() {
        return token.getBatch();
    }

    public long getReqtime() {
        return oathstate.getOATHTokenBlob().getReqtime();
    }

    /**
     * currentTimeMillis counts milliseconds since the epoch, which does not depend on the time
     * zone.
     */
    public void setReqtime() {
        oathstate.getOATHTokenBlob().setReqtime(getUTCTimeInMilis());
    }

    public String getDump() {
        StringBuilder b = new StringBuilder();
        System.out
                .println(token
                        .getInternalData().toString());
        return b.toString();
    }

    /**
     * First checks the fields common to every algorithm, then those the algorithm needs, and stops
     * at the first failure with DataValidationException, which is unchecked since the helper
     * declares nothing. An OCRA suite that uses neither a counter nor a timestamp is rejected.
     * Numeric getters return primitives, which box to non-null values and never match the String
     * test.
     */
    public void validate() throws TokenException.ContainsAuthenticationException {
        String serialNumber = getSerialNum();
        checkNotNullAndNotEmpty(serialNumber, "Token serialNumber", serialNumber);
        checkNotNullAndNotEmpty(serialNumber, "Token secret", getEncryptedTokenSecretSeed());
        checkNotNullAndNotEmpty(serialNumber, "Token manufacturer", getManufacturer());
        checkNotNullAndNotEmpty(serialNumber, "Token key Id", getRetrievedKeyId());
        checkNotNullAndNotEmpty(serialNumber, "Token key usage", getRetrievedAuthMode());
        checkNotNullAndNotEmpty(serialNumber, "Token key algorithm", getAlgorithm());

        if (isHotp(getAlgorithm())) {// HOTP
            checkNotNullAndNotEmpty(serialNumber, "Event Window of " + OathToken.oathAlgorithm.h.getFullName()
                    + " token", getEventWindow());
            checkNotNullAndNotEmpty(serialNumber, "Response format length of " + OathToken.oathAlgorithm.h.getFullName()
                    + " token", getResponseFormatLength());
            checkNotNullAndNotEmpty(serialNumber, "Counter of " + OathToken.oathAlgorithm.h.getFullName()
                    + " token", getCounter());
        }
        else if (isTotp(getAlgorithm())) { // TOTP
            checkNotNullAndNotEmpty(serialNumber, "Time window of " + OathToken.oathAlgorithm.t.getFullName()
                    + " token", getTimeWindow());
            checkNotNullAndNotEmpty(serialNumber, "Response format length of " + OathToken.oathAlgorithm.t.getFullName()
                    + " token", getResponseFormatLength());
            checkNotNullAndNotEmpty(serialNumber, "Time interval of " + OathToken.oathAlgorithm.t.getFullName()
                    + " token", getTimeInterval());
        }
        else if (isOcra(getAlgorithm())) { // OCRA
            checkNotNullAndNotEmpty(serialNumber, "OCRA Suite of " + OathToken.oathAlgorithm.o.getFullName()
                    + " token", getSuite());
            checkNotNullAndNotEmpty(serialNumber, "Signature window of " + OathToken.oathAlgorithm.o.getFullName()
                    + " token", getSignatureWindow());
            // The suite is parsed again here to learn whether a time interval is required.
            OathOCRASuite os = new OathOCRASuite(getSuite());
            if (os.isUseTimeStamp()) {
                checkNotNullAndNotEmpty(serialNumber, "Time interval of " + OathToken.oathAlgorithm.o.getFullName()
                        + " time-based token", getTimeInterval());
            }
            if (!os.isUseCounter() && !os.isUseTimeStamp()) {
                throw new TokenException.ContainsAuthenticationException(
                        new AuthenticationException.NotImplemented(
                                "This OCRA token is neither time-based nor event-based"));
            }
        }
    }

    /**
     * Check not null or not empty
     * 
     * @param serialNum
     * @param fieldName
     * @param fieldValue
     * @throws DataValidationException
     */
    private static void checkNotNullAndNotEmpty(String serialNum, String fieldName, Object fieldValue) {
        // A null value is not an instance of String, so at most one of the two messages is ever
        // appended.
        StringBuilder sb = new StringBuilder();
        if (fieldValue == null) {
            if (sb.length() > 0) {
                sb.append(AuditUtil.LINE_SEPARATOR);
            }
            sb.append(fieldName).append(" for serial number ").append("[").append(serialNum).append("]")
                    .append(" cannot be null. ");
        }

        if (fieldValue instanceof String && TypeUtil.stringEmpty((String)fieldValue, false)) {
            if (sb.length() > 0) {
                sb.append(AuditUtil.LINE_SEPARATOR);
            }
            sb.append(fieldName).append(" for serial number ").append("[").append(serialNum).append("]")
                    .append(" cannot be an empty String. ");
        }

        if (sb.length() > 0) {
            throw new DataValidationException(sb.toString());
        }
    }

    private long getUTCTimeInMilis() {
        return System.currentTimeMillis();
    }

    /**
     * Compares against the enum constant name; a null algorithm throws NullPointerException, as in
     * the two methods below.
     */
    static boolean isTotp(String algorithm) {
        return algorithm.equals(oathAlgorithm.t.toString());
    }

    static boolean isHotp(String algorithm) {
        return algorithm.equals(oathAlgorithm.h.toString());
    }

    static boolean isOcra(String algorithm) {
        return algorithm.equals(oathAlgorithm.o.toString());
    }

    public String getManufacturer() {
        return oathstate.getOATHTokenBlob().getManufacturer();
    }

    /**
     * With both criteria empty, returns the only state, or null when there are several. Otherwise
     * it returns the first state matching every non-empty criterion, so the collection's iteration
     * order decides among several matches. Null authMode or appId throws here, which is why
     * callers pass empty strings.
     */
    static OATHTokenState getOATHTokenState(Collection<OATHTokenState> tokens,
            String authMode, String appId) {

        if (tokens == null || tokens.size() == 0) {
            return null;
        }

        for (OATHTokenState i : tokens) {
            if (authMode.length() == 0 && appId.length() == 0) {
                return tokens.size() == 1 ? i : null;
            } else if (match(i, authMode, appId)) {
                return i;
            }
        }

        return null;
    }

    /**
     * A null or empty criterion matches any state.
     */
    private static boolean match(OATHTokenState ots, String authMode,
            String appId) {

        if (authMode != null && authMode.length() > 0
                && !authMode.equals(ots.getAuthMode())) {
            return false;
        }

        if (appId != null && appId.length() > 0
                && !appId.equals(ots.getAppIdCumKeyId())) {
            return false;
        }

        return true;
    }
}
