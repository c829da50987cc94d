/*
 * Changes a user's password through an HSM function module: the end-to-end encrypted new password,
 * the current stored transformed PIN and earlier ones are sent as an ordered parameter list, and a
 * new stored value comes back. changePassword loads the user's password history and trims it to
 * the quality policy's remember count. It then calls changePasswordExternal and saves the returned
 * value as the new current password. changePasswordExternal checks the preauthentication
 * challenge, builds the parameters, maps a failing return value to an AuthenticationException
 * subclass and copies every response parameter into the caller's params map. The preauthentication
 * session is removed on success, and on failure unless the session policy allows reuse for a
 * retry.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEStruct;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.BasicLoginPolicy;
import com.galtenex.am.core.auth.LoginModulePasswordHistory;
import com.galtenex.am.core.auth.UserAuthStateRepository;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.E2EESessionPolicy;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.hsm.FMProtocol;
import com.galtenex.am.util.hsm.IFMConsts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements IFMConsts so the e2eefm_ parameter ids, function ids and return values can be used
 * unqualified.
 */
public class ChangePasswordHandler implements IFMConsts {
    private static Logger log = Logger.getLogger(ChangePasswordHandler.class);

    private IServerContext ctx;
    private IModuleCtx modCtx;

    private PreauthenticateSessionHandler paSesHandler;
    /**
     * Built from the server context in the constructor; used to load and save the per-login-module
     * password history.
     */
    private UserAuthStateRepository uasRepo;

    /**
     * Pool of HSM key ids for new TPINs, taken from the module context; one is picked at random
     * for each change.
     */
    private KeyIdSet tpinKeyIdSet;

    public ChangePasswordHandler(IServerContext sc, IModuleCtx mc, PreauthenticateSessionHandler pa) {
        this.ctx = sc;
        this.modCtx = mc;
        this.paSesHandler = pa;
        this.uasRepo = new UserAuthStateRepository(sc);
        this.tpinKeyIdSet = new KeyIdSet(mc.getHSMTpinKeyIndexes());
    }

    /**
     * Only used to format algorithm ids for debug logging.
     */
    static String toHex(byte[] bytes) {
        return EncodingUtil.hexBinEncodeAsString(bytes);
    }

    /**
     * Holds the current stored TPIN to verify against. When there is none, each accessor returns
     * an empty array or empty string so the old-PIN parameters are still sent but empty, and the
     * algorithm id falls back to the default passed in.
     */
    private class CurrentStoredTPIN {
        TPIN current; // parse currentStoredTPV

        CurrentStoredTPIN(String currentStoredTPV, Map<String,String> params) {
            current = currentStoredTPV != null ? TPIN.parse(modCtx, currentStoredTPV) : null;
            // Only the exact string "false" turns verification off; a missing key or any other
            // value keeps the parsed TPIN.
            if (params != null && "false".equals(params.get("verifyPassword"))) {
                current = null; // not verifyPassword
            }
        }

        boolean toVerifyPassword() { return current != null; }

        byte[] currentRawPin() { return current != null ? current.getRawPin() : new byte[0]; }
        byte[] currentKeyIdAsBytes() { return current != null ? current.getKeyIdAsBytes() : new byte[0]; }
        Object currentKeyId() { return current != null ? current.getKeyId() : ""; }
        /**
         * Falls back when there is no current TPIN or it carries no algorithm id of its own.
         */
        byte[] currentAlgoId(byte[] defaultAlgo) {
            return current != null && current.getAlgoId() != null ? current.getAlgoId() : defaultAlgo;
        }
    }

    /**
     * @param oldPassword ignored
     * @param newPassword E2EE-encrypted new password (sid, rpin1, rpin2)
     * @param currentStoredTPV currently stored password TPIN
     * @param historicalStoredTPVs historically stored password TPINs
     * @param salt salt
     * @param userId userid
     * @param params request parameters; FM response parameters are put into it
     * @throws AuthenticationException
     */
    public PasswordResultTO changePasswordExternal(Password oldPassword, Password newPassword, String currentStoredTPV, String[] historicalStoredTPVs, String salt, String userId, Map<String,String> params) throws AuthenticationException {
        Preconditions.ensureParametersNotNull(newPassword);
        Preconditions.ensureParametersNotNull(newPassword.getClearValue());

        // Resolves the preauthentication session behind newPassword for this user; its public key
        // index and server random are passed to the function module.
        PreauthenticateSessionHandler.Params chal = paSesHandler.getValidateChallenge(newPassword, "changePassword", userId);
        Object pubKeyId = chal.getPublicKeyIndex(modCtx);
        String serverRandom = chal.getServerRandomHex(); // hexrand

        // The same id is stored in the TPIN built from the response, so the new stored value
        // records which key transformed it.
        Object tpinKeyIdNew = tpinKeyIdSet.pickKeyId(); //tpinKeyId
        AxMxE2EEStruct e2eeStruct = RPIN.validatePassword(newPassword.getClearValue(), log); //sid.rpin1.rpin2
        // rpin2 is used by default; rpin1 only replaces it below when verification is off and
        // rpin2 is empty.
        String rPin = e2eeStruct.rpin2;

        CurrentStoredTPIN currentStoredTpin = new CurrentStoredTPIN(currentStoredTPV, params);
        // Skipping verification needs the cached login policy to exist and to allow it; otherwise
        // the change is denied before any HSM call.
        if (!currentStoredTpin.toVerifyPassword()) { //no verify password
            log.info("changePassword: verifyPassword=false");
            // loginPolicy must allow
            if (modCtx.getLoginModule().getCachedLoginPolicy() == null ||
                !modCtx.getLoginModule().getCachedLoginPolicy().getAttributeBooleanValueWithDefault(BasicLoginPolicy.DEF_allowChangePasswordWithoutVerifyingPassword.getName())) {
                throw new AuthenticationException.DeniedByPolicy("LoginPolicy does not allow change password without verifying password");
            }

            // rpin2 is not provided
            if (e2eeStruct.rpin2 == null || e2eeStruct.rpin2.length() == 0) {
                rPin = e2eeStruct.rpin1;
                log.info("changePassword: verifyPassword=false and only rpin1 is used");
            }
        }

        String oaep = "";
        // Splits an optional OAEP prefix off at the first colon: "ab:cd" gives oaep "ab" and rPin
        // "cd"; without a colon oaep stays empty and rPin is unchanged. Both are hex-decoded when
        // the parameters are built.
        int sep = rPin.indexOf(':');
        if (sep > -1) {
            oaep = rPin.substring(0, sep);
            rPin = rPin.substring(sep + 1);
        }

        PasswordResultTO result = new PasswordResultTO();
        // Read in the finally block to decide whether the preauthentication session is removed.
        boolean ok = false;
        try {
            // Algorithm id for the new TPIN; it is also the fallback for current and historical
            // TPINs that carry none.
            byte[] algoId = TPIN.resolveAlgoId(modCtx, params, null);
            log.debug("changePassword: algoId=" + new String(HexBin.encode(algoId)));
            ArrayList<FMProtocol.FMParam> fmparms = new ArrayList<FMProtocol.FMParam>();
            // The slot id is cast to one byte, so only its low 8 bits are sent.
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_SlotId, new byte[] {(byte)modCtx.getHSMSlotId()}));// slot id
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_AlgoIdNew, algoId)); //algo id
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_KeyLabelNew, KeyIdSet.toIdBytes(tpinKeyIdNew))); // keyIdNew
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_PrivateKeyLabel, KeyIdSet.toIdBytes(pubKeyId))); //public key idx
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_UserPin, modCtx.getHSMUserPin().getBytes())); //user pin
            // The server random is held as hex and sent as raw bytes.
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_ServerRandom, HexBin.decode(serverRandom.getBytes()))); //hexrand
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_InitVector, TPIN.getInitVector(16, params, salt))); //IV
            // A null salt makes getBytes throw NullPointerException, which the general catch wraps
            // as a JavaRuntimeException.
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_Salt, salt.getBytes("UTF-8")));
            fmparms.add(new FMProtocol.FMParam(208, new byte[] {(byte)modCtx.getHSMDebugMode()}));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_OAEP, HexBin.decode(oaep.getBytes())));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_E2EE_RPIN, HexBin.decode(rPin.getBytes())));
            // These three old-TPIN parameters are empty when verification is off.
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_TransformedPin, currentStoredTpin.currentRawPin())); //old tpin raw
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_AlgoId, currentStoredTpin.currentAlgoId(algoId))); //old algo id
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_KeyLabel, currentStoredTpin.currentKeyIdAsBytes())); //old keyid

            // optionally pass the password quality policy to the FM
            FMProtocol.FMParam qualityPolicyParam = getPasswordQualityPolicyParam(params);
            // Appended only when the request sets the quality-policy flag to "true".
            if (qualityPolicyParam != null) {
                fmparms.add(qualityPolicyParam);
            }

            log.debug("chgPwd keyIdNew=" + tpinKeyIdNew);
            log.debug("chgPwd tpin#cur. 0x" + toHex(currentStoredTpin.currentAlgoId(algoId)) + ' ' + currentStoredTpin.currentKeyId() + " " + new String(HexBin.encode(currentStoredTpin.currentRawPin())));
            // Walks the array from its last element to its first, so with three entries [2], [1]
            // and [0] are sent in that order. Each entry adds key label, raw PIN and algorithm id,
            // in that order. A null array throws NullPointerException.
            for (int i = 0; i < historicalStoredTPVs.length; i++) {
                TPIN tpin = TPIN.parse(modCtx, historicalStoredTPVs[historicalStoredTPVs.length - 1 - i]); // reverse order
                fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_KeyLabelHistorical, tpin.getKeyIdAsBytes()));
                fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_TransformedPinHistorical, tpin.getRawPin()));
                byte[] histAlgoId = tpin.getAlgoId() != null ? tpin.getAlgoId() : algoId;
                fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_AlgoIdHistorical, histAlgoId));
                log.debug("chgPwd tpin#" + i + ". 0x" + toHex(histAlgoId) + ' ' + tpin.getKeyId() + " " + new String(HexBin.encode(tpin.getRawPin())));
            }

            FMProtocol.FMRespMsg res = modCtx.getHostCommApi().exec(e2eefm_FUNC_ChangePassword, fmparms.toArray(new FMProtocol.FMParam[fmparms.size()]), 1024);
            // Debug messages are logged before the status check so they also appear when the call
            // fails.
            for (int i = 0; i < res.paramCount(); i++) {
                if (res.paramAt(i).id == e2eefm_PARAM_DebugMessage) {
                    log.debug("changePassword: debugMsg: " + new String(res.paramAt(i).data));
                }
            }

            // A nonzero FM status or a nonzero return value counts as failure. The return value
            // picks the exception subclass, and any code not matched below ends as DeniedByPolicy.
            if (res.getFmStatus() != 0 || res.getReturnValue() != 0) {
                AuthenticationException e;
                if (res.getReturnValue() == e2eefm_RV_VERIFY_NEW_PIN_USED_BEFORE) e = new AuthenticationException.PasswordReusedNotAllowed();
                else if (res.getReturnValue() == e2eefm_RV_VERIFY_FAIL_PIN) e = new AuthenticationException.OldPasswordNotMatched();
                else if (res.getReturnValue() == e2eefm_RV_VERIFY_OLD_AND_NEW_PINS_SAME) e = new AuthenticationException.PasswordReusedNotAllowed("Old and new passwords should not be the same");

                else if (res.getReturnValue() < 688 && res.getReturnValue() > 703) e = new AuthenticationException.SystemFailure();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_TooShort || res.getReturnValue() == e2eefm_RV_TPIN_TooLong) e = new AuthenticationException.DeniedByPasswordLengthPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_MinNumeric) e = new AuthenticationException.DeniedByPasswordMinNumericCharsPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_MinAlpha) e = new AuthenticationException.DeniedByPasswordMinAlphaPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_MinLowerCase) e = new AuthenticationException.DeniedByPasswordMinLowercaseCharsPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_MinUpperCase) e = new AuthenticationException.DeniedByPasswordMinUppercaseCharsPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_MinNonAlpha) e = new AuthenticationException.DeniedByPasswordMinNonAlphanumCharsPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_MaxConsecutive) e = new AuthenticationException.DeniedByPasswordConsecutiveCharPolicy();
                else if (res.getReturnValue() == e2eefm_RV_TPIN_NumRepeatChars) e = new AuthenticationException.DeniedByPasswordRepeatedCharPolicy();
                else e = new AuthenticationException.DeniedByPolicy();
                // Attaches the return value and the response's error text to the exception before
                // it is thrown.
                ErrorHandler.setError(e, res);
                throw e;
            }

            // If the response carries no TransformedPin parameter, tpin stays null and the result
            // has no STPV; if there are several, the last one wins.
            TPIN tpin = null;
            for (int i = 0; i < res.paramCount(); i++) {
                if (res.paramAt(i).id == e2eefm_PARAM_TransformedPin) {
                    tpin = new TPIN(tpinKeyIdNew, algoId, res.paramAt(i).data);
                } else if (res.paramAt(i).id == e2eefm_PARAM_DebugMessage || res.paramAt(i).id == e2eefm_PARAM_ErrorMessage) {
                    log.debug("fmChangePassword: debugMsg: " + new String(res.paramAt(i).data));
                }
                // Each response parameter is copied into params under its id in lowercase hex: id
                // 26 with data {0x01, 0x23} becomes "resParam#0x1a" = "0123". A null params map
                // throws here.
                String paramKey = "resParam#0x" + Integer.toHexString(res.paramAt(i).id);
                String paramValue = new String(HexBin.encode(res.paramAt(i).data));
                params.put(paramKey, paramValue);
            }
            result.setReturnCode("0");
            ok = true;
            if (tpin != null){
            	result.setSTPV(tpin.toString());
            }
            return result;

        } catch (AuthenticationException e) {
            throw e;
        } catch (BaseException e) {
            throw new SystemException.JavaRuntimeException(e);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e);
        } finally {
            // On success the session is always removed; on failure it is kept only when
            // E2EESessionPolicy allows reuse for a retry.
            if (ok || !E2EESessionPolicy.isAllowReuseForRetry(params)) {
                paSesHandler.removeSession(e2eeStruct.sid);
            }
        }
    }

    /**
     * Changes the password of a known user and stores the resulting TPIN as the current password
     * in the user's history; oldPassword is only passed on.
     */
    public void changePassword(ISession userSession, IUser user, Password oldPassword, Password newPassword, Map<String,String> params) throws AuthenticationException
    {
        Preconditions.ensureParametersNotNull(newPassword);
        Preconditions.ensureParametersNotNull(newPassword.getClearValue());

        //      sID 와  user.getId() 비교
        PreauthenticateSessionHandler.Params chal = paSesHandler.getValidateChallenge(newPassword, "changePassword", user != null ? user.getId() : null);
        // A null user or no challenge is reported as UserNotFound before any history is read.
        if (user == null || chal == null)
        {
            throw new AuthenticationException.UserNotFound();
        }

        // A fresh map is needed because the IV seed is put here and response parameters are put
        // later.
        if (params == null) params = new            HashMap();
        String salt = params.get("salt");
        if (user != null) {
            // The user's UUID replaces any salt given in params.
            salt = user.getUUID(); // prefer instead of UID
        }
        // Stored under "IV.seed" in params, which reaches TPIN.getInitVector in
        // changePasswordExternal.
        params.put("IV.seed", user.getUUID()); // optional

        try{

            LoginModulePasswordHistory pwh = uasRepo.getPasswordHistory(user, modCtx.getLoginModule());
            // With no saved history a new instance is used; its current password may then be null,
            // which means no verification and so requires the login policy to allow that.
            if (pwh == null) pwh = LoginModulePasswordHistory.newInstance(user, modCtx.getLoginModule());

            Password current = pwh.getCurrentPassword();
            Password pw[] = pwh.getPreviousPasswords();

            String polUUID = modCtx.getPasswordQualityPolicyUUID();
            PasswordQualityPolicy pwdQualityPolicy = polUUID == null ? null : (PasswordQualityPolicy)ctx.getCachedObjectRepository().getObjectByUUID(polUUID);
            // Without a quality policy nothing is remembered, so no historical TPINs are sent.
            int toRemember = pwdQualityPolicy != null ? pwdQualityPolicy.getNumOfPasswordsToRemember() : 0;
            // Takes the last min(pw.length, toRemember) entries, last first: with 5 previous
            // passwords and toRemember 3 the array is pw[4], pw[3], pw[2].
            String[] historicalStoredTPVs = new String[pw.length > toRemember ? toRemember : pw.length];
            for (int i = 0; i < historicalStoredTPVs.length; i++) {
                 historicalStoredTPVs[i] = pw[pw.length - 1 - i].getClearValue();
            }

            PasswordResultTO result = changePasswordExternal(oldPassword, newPassword, current != null ? current.getClearValue() : null, historicalStoredTPVs, salt, user.getId(), params);
            //No exception
            String tpin = result.getSTPV();
            if (user != null) {
                // n is passed with the new current password to setCurrentPassword; it is 3 when no
                // quality policy is configured.
                int n = 3; // Default
                if (pwdQualityPolicy != null) {
                    n = pwdQualityPolicy.getNumOfPasswordsToKeep();
                }

                // The history is loaded again after the HSM call, then updated with the new TPIN
                // and saved.
                pwh = uasRepo.getPasswordHistory(user, modCtx.getLoginModule());
                if (pwh == null) pwh = LoginModulePasswordHistory.newInstance(user, modCtx.getLoginModule());

                user.edit();
                pwh.setCurrentPassword(new Password(tpin), n);
                uasRepo.savePasswordHistory(pwh);
            }

        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e);
        }
    }

    /**
     * Request parameter key whose value must be "true" for the quality policy to be sent to the
     * function module.
     */
    public static final String PARAM_CheckPwdQualityPolicy = "AM-3146";

    /**
     * Builds the 13-byte policy struct. Bytes 0–1 are '1','F', and bytes 2–8 are min length, max
     * length, min upper, min lower, min numeric, min alphabet and min non-alphanumeric, each cast
     * to a byte. Byte 9 is consecutive length minus one, so 3 gives 2, while 0 or less gives 0xff.
     * Bytes 10–11 are 1 when the alpha or numeric sequence is disallowed, else 0. Byte 12 is 0xff
     * when the character sequence is allowed, else 0.
     */
    private FMProtocol.FMParam getPasswordQualityPolicyParam(Map<String,String> params) {
        if (params != null && "true".equals(params.get(PARAM_CheckPwdQualityPolicy))) {
            byte[] data = new byte[13];
            data[0] = '1'; data[1] = 'F'; // versionId

            int i = 2;
            // Looked up on each call; if no policy object is found, the first getter throws
            // NullPointerException.
            PasswordQualityPolicy pol = (PasswordQualityPolicy)ctx.getCachedObjectRepository().getObjectByUUID(modCtx.getPasswordQualityPolicyUUID());
            data[i++] = (byte)pol.getMinPasswordLength();
            data[i++] = (byte)pol.getMaxPasswordLength();
            data[i++] = (byte)pol.getMinUpper();
            data[i++] = (byte)pol.getMinLower();
            data[i++] = (byte)pol.getMinNumeric();
            data[i++] = (byte)pol.getMinAlphabet();
            data[i++] = (byte)pol.getMinNonAlphanumeric();
            data[i++] = (pol.getConsecutiveLength() - 1 < 0) ? (byte)0xff : (byte)(pol.getConsecutiveLength() - 1);
            data[i++] = pol.getAllowSequenceAlpha() ? (byte)0 : 1;
            data[i++] = pol.getAllowSequenceNumeric() ? (byte)0 : 1;
            data[i++] = pol.getAllowSequenceChar() ? (byte)-1 : 0;
            //FM treat false as allow, and true as disallow, which is inversed

            return new FMProtocol.FMParam(e2eefm_PARAM_PwdPolicyStruct, data);
        }
        // Null means no policy parameter is added.
        return null;
    }
}
