/*
 * Opens E2EE sessions by asking the HSM, through the module context's host comm API, for a public
 * key and a server random, then storing the result as a ChallengeTO under a freshly generated
 * type-4 UUID session id. Later calls look the challenge up again by the session id carried in a
 * Password, and read its server random and key index through Params. Storage goes to one static
 * E2EESessionRepository shared by every handler instance, unless $testCache is set, in which case
 * that per-instance map is used instead. A session must be created by preauthenticate before
 * getValidateChallenge can find it, and removeSession deletes it.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.am.core.auth.E2EESessionRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.hsm.FMProtocol;
import com.galtenex.am.util.hsm.IFMConsts;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Session handler to handle session for E2EE preAuth challenge.
 * Challenges will be stored on a cache implementation via the 
 * getE2EESessionRepository() method.
 */
public class PreauthenticateSessionHandler implements IFMConsts {
    private static Logger log = Logger
        .getLogger(PreauthenticateSessionHandler.class);
    /**
     * When non-null, this map replaces the shared repository for put, get and remove on this
     * instance only.
     */
    public HashMap<String, ChallengeTO> $testCache;

    private static E2EESessionRepository _E2EESessionRepository;
    private KeyIdSet publicKeyIds;
    private IModuleCtx ctx;

    /**
     * Creates the repository lazily on first use. The method is synchronized on the class so
     * concurrent first calls still share one instance.
     */
    private static synchronized E2EESessionRepository getE2EESessionRepository() {
        if (_E2EESessionRepository == null)
            _E2EESessionRepository = new E2EESessionRepository();
        return _E2EESessionRepository;
    }

    private void putCache(String key, ChallengeTO c) {
        if ($testCache != null)
            $testCache.put(key, c);
        else
            getE2EESessionRepository().put(key, c);
    }

    public void removeSession(String key) {
        if ($testCache != null)
            $testCache.remove(key);
        else
            getE2EESessionRepository().remove(key);
    }

    private ChallengeTO getCache(String e2eeSid) {
        if ($testCache != null)
            return $testCache.get(e2eeSid);
        return getE2EESessionRepository().get(e2eeSid);
    }

    /**
     * Requires both the challenge inside the password and its E2EE session id to be non-null,
     * checked in that order, before the id is used as a cache key.
     */
    private String getMandatoryE2EESID(Password password) {
        Preconditions.ensureParametersNotNull(password.getChallenge());
        String e2eeSid = password.getMandatoryE2EESID();
        Preconditions.ensureParametersNotNull(e2eeSid);
        return e2eeSid;
    }

    /**
     * Looks up the challenge that preauthenticate cached for the password's session id. A miss is
     * logged with the operation name and raised as PreSessionNotFound, naming the session id and
     * user id. The lookup leaves the entry in place.
     */
    public Params getValidateChallenge(Password newPassword,
        String operationName, String userId) throws AuthenticationException {
        String e2eeSid = getMandatoryE2EESID(newPassword);
        ChallengeTO previousChallenge = getCache(e2eeSid);

        if (previousChallenge == null) {
            log.warn(operationName
                + ": E2EE session is not found in system cache, e2eeSid ="
                + e2eeSid);
            throw new AuthenticationException.PreSessionNotFound("e2eeSid [" + e2eeSid
                + "] of user Id [" + userId + "] not found.");
        }
        return new Params(previousChallenge);
    }

    /**
     * Read-only view over a cached challenge. Its values are the attributes preauthenticate
     * stored, so the server random is hex and the key index is the string form of the picked key
     * id.
     */
    public static class Params {
        private ChallengeTO chal;

        private Params(ChallengeTO c) {
            chal = c;
        }

        public byte[] getServerRandom() {
            return EncodingUtil.hexBinDecode(getServerRandomHex());
        }

        public String getServerRandomHex() {
            return chal.getAttribute(ATTR_ServerRandom);
        }

        public String getPublicKeyIndexAsString() {
            return chal.getAttribute(ATTR_PubKeyName);
        }

        /**
         * Returns an Integer or a String to match the type of the module's first configured public
         * key index, so that array must have at least one element.
         */
        public Object getPublicKeyIndex(IModuleCtx modCtx) {
            if (modCtx.getHSMPublicKeyIndexes()[0] instanceof Integer)
                return getPublicKeyIndexAsInt();
            else
                return getPublicKeyIndexAsString();
        }

        /**
         * -1 is the default handed to TypeUtil.parseInt for this conversion.
         */
        public int getPublicKeyIndexAsInt() {
            return TypeUtil.parseInt(getPublicKeyIndexAsString(), -1);
        }
    }

    public PreauthenticateSessionHandler(IModuleCtx ctx) {
        this.ctx = ctx;
        // The key id set is built once from the configured public key indexes, and preauthenticate
        // draws from it on each call.
        publicKeyIds = new KeyIdSet(ctx.getHSMPublicKeyIndexes());
    }

    /*
     * Sends preauth to the HSM with slot id, public key index and user pin.
     * The response holds the public key and a server random, which are cached
     * as a new E2EE session challenge.
     */
    public ChallengeTO preauthenticate(Map<String, String> params)
        throws AuthenticationException {
        // The params map is used only in this log line and is not sent to the HSM.
        Object pubKeyId = publicKeyIds.pickKeyId();
        log.debug("preauth pubKey=" + pubKeyId + " params=" + params);

        // The request carries three parameters. The slot id is cast to one byte, so only its low 8
        // bits are sent and slot 1 becomes 0x01. The picked key id goes as bytes, and the user pin
        // is encoded in the platform default charset.
        FMProtocol.FMParam[] fmparms = new FMProtocol.FMParam[]{
            new FMProtocol.FMParam(e2eefm_PARAM_SlotId,
                new byte[]{(byte)ctx.getHSMSlotId()}),
            new FMProtocol.FMParam(e2eefm_PARAM_KeyLabel, KeyIdSet
                .toIdBytes(pubKeyId)),
            new FMProtocol.FMParam(e2eefm_PARAM_UserPin, ctx.getHSMUserPin()
                .getBytes()),};

        log.debug("preauth slotId=" + ctx.getHSMSlotId() + " pubKey="
            + pubKeyId);

        String modulus = null;
        String exponent = null;
        String serverRandom = null;

        try {
            // The response size limit can be overridden by system property, and 768 is used when
            // the property is absent.
            int maxResponseLen = TypeUtil.parseInt(System
                .getProperty(
                    "com.galtenex.am.core.auth.commonE2EE.preauthenticate.maxResponseLen",
                    "768"), 768);
            FMProtocol.FMRespMsg res = ctx.getHostCommApi().exec(
                e2eefm_FUNC_GetPublicKey, fmparms, maxResponseLen);

            // Debug messages are logged before the status check, so they remain visible when the
            // HSM reports a failure.
            for (int i = 0; i < res.paramCount(); i++) {
                if (res.paramAt(i).id == e2eefm_PARAM_DebugMessage)
                    log.debug(i + ". debugmsg: "
                        + new String(res.paramAt(i).data));
            }

            // A non-zero FM status or a non-zero return value fails the call. For example, status
            // 0 with return value 5 gives extended code 0 and the message "fm=0x0 rv=0x5".
            if (res.getFmStatus() != 0
                || res.getReturnValue() != 0) {
                AuthenticationException e = new AuthenticationException.SystemFailure();
                e.setExtendedCode(res.getFmStatus());
                e.setExtendedMessage("fm=0x"
                    + Integer.toHexString(res.getFmStatus()) + " rv=0x"
                    + Integer.toHexString(res.getReturnValue()));
                throw e;
            }

            // Each parameter's bytes are hex-encoded. A repeated id keeps the last value, and any
            // other id, debug messages included, is logged.
            for (int i = 0; i < res.paramCount(); i++) {
                if (res.paramAt(i).id == e2eefm_PARAM_Modulus)
                    modulus = new String(HexBin.encode(res.paramAt(i).data));
                else if (res.paramAt(i).id == e2eefm_PARAM_Exponent)
                    exponent = new String(HexBin.encode(res.paramAt(i).data));
                else if (res.paramAt(i).id == e2eefm_PARAM_ServerRandom)
                    serverRandom = new String(HexBin
                        .encode(res.paramAt(i).data));
                else
                    log.debug("preauth param 0x"
                        + Integer.toHexString(res.paramAt(i).id) + " "
                        + new String(HexBin.encode(res.paramAt(i).data)));
            }
            // if exp is less than modulus then pad L.Zero to exp so
            // as to match size of modulus
            if (exponent.length() < modulus.length()) {
                StringBuffer b = new StringBuffer();
                // Pads in whole "00" pairs. A 256-character modulus and the exponent "010001"
                // leave a gap of 250, so 125 pairs are added and the exponent becomes 256
                // characters.
                while (b.length() < modulus.length() - exponent.length())
                    b.append("00");
                b.append(exponent);
                exponent = b.toString();
            }

        } catch (AuthenticationException e1) {
            // Authentication errors, including the SystemFailure built above, are rethrown
            // unchanged. Anything else is wrapped in JavaRuntimeException.
            throw e1;
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new SystemException.JavaRuntimeException(e1);
        }

        // A new session id is generated on every call and used as the cache key, so each
        // preauthenticate starts an independent session.
        String e2eeSid = UUIDUtil.createType4UUID();
        ChallengeTO challenge = new ChallengeTO(e2eeSid);
        // The public key is stored as the hex modulus, the hex exponent and the literal NO_KCV,
        // joined by commas.
        challenge.setAttribute("pubKey", modulus + ',' + exponent
            + ",NO_KCV");
        challenge.setAttribute(ATTR_PubKeyName, pubKeyId.toString());
        challenge.setAttribute(ATTR_ServerRandom, serverRandom);
        challenge.setAttribute(ATTR_e2eeSid, e2eeSid);
        challenge.setAttribute("expirySecs", getE2EESessionRepository()
            .getExpiryTimeoutSecs());
        // Expiry is the current time in milliseconds plus the repository timeout converted from
        // seconds, so a 300-second timeout puts it 300000 ms ahead. The timeout is read from the
        // shared repository even when $testCache is in use.
        challenge.setAttribute("expiredAt", String
            .valueOf(System.currentTimeMillis()
                + (getE2EESessionRepository().getExpiryTimeoutSecs() * 1000)));

        putCache(challenge.getAttribute(ATTR_e2eeSid), challenge);

        // Read back from the challenge only for the debug log that follows.
        e2eeSid = challenge.getAttribute(ATTR_e2eeSid);
        log.debug("e2eeSid: [" + e2eeSid.length() + "] " + e2eeSid);

        return challenge;
    }

    /**
     * Attribute keys shared by preauthenticate, which writes them, and Params, which reads them
     * back.
     */
    private static final String ATTR_e2eeSid = "e2eeSid";
    private static final String ATTR_PubKeyName = "pubKeyIndex";
    private static final String ATTR_ServerRandom = "serverRandom";
}
