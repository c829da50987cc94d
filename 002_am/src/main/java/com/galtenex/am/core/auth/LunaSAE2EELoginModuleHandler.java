package com.galtenex.am.core.auth;

import com.galtenex.accessmatrix.base.crypto.util.Util;
import com.galtenex.accessmatrix.base.security.CipherKeyException;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicy;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.core.pwdbasic.PasswordQualityChecker;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.JSafeAm4Util;
import com.galtenex.am.util.LunaSARPINParser;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * LunaSA e2ee PIN login handler
 */
public class LunaSAE2EELoginModuleHandler implements ILoginHandler,
        IModuleFeature.IPreauthenticate, IModuleFeature.IChangePassword, IModuleFeature.IVerifyPassword,
        IModuleFeature.IResetPassword {

    private final static Logger log = LogManager
            .getLogger(LunaSAE2EELoginModuleHandler.class);

    private ILoginModule config;
    private IServerContext ctx;
    private IKeyInfo RPINKey;
    private IKeyInfo TPVKey;

    private static E2EESessionRepository E2EESessionRepository = new E2EESessionRepository();

    private static String SERVER_RANDOM_NOT_MATCHED = "Invalid pre-Session: client server random is not matched with cache server random.";
    private static int TPV_RANDOM_LENGTH = 12;
    private static int SERVER_RANDOM_LENGTH = 20;

    private UserAuthStateRepository userAuthStateRep;

    public static final String ATTR_RPINKey = "RPINKey";
    public static final String ATTR_TPVKey = "TPVKey";
    public static final String ATTR_CharsetForExtraTransformation = "CharsetForExtraTransformation";

    public static String _ATTR_PasswordQualityPolicy = "_PasswordQualityPolicy";
    public static String _ATTR_PasswordExpiryPolicy = "_PasswordExpiryPolicy";
    public static AttributeDefinition DEF_PasswordQualityPolicy = new AttributeDefinition(
            _ATTR_PasswordQualityPolicy, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
            .setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordQualityPolicy);
    public static AttributeDefinition DEF_PasswordExpiryPolicy = new AttributeDefinition(
            _ATTR_PasswordExpiryPolicy, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
            .setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordExpiryPolicy);

    public static final AttributeDefinition DEF_RPIN_KEY = new AttributeDefinition(
            ATTR_RPINKey, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
            .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo);

    public static final AttributeDefinition DEF_TPV_KEY = new AttributeDefinition(
            ATTR_TPVKey, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
            .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo);

    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_PasswordQualityPolicy,
            DEF_PasswordExpiryPolicy, DEF_RPIN_KEY, DEF_TPV_KEY };

    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObject) {

        config = (ILoginModule) baseObject;
        this.ctx = ctx;

        userAuthStateRep = new UserAuthStateRepository(ctx);

    }

    private static final String[] AM4_PREAUTHE_SEQUENCE = { "e2eeSid", "serverRandom", "pubKey",
            "pwdMinLength", "pwdMinSpecialChar" };

    @Override
    public ChallengeTO preauthenticate(Map<String, String> params)
            throws AuthenticationException {


        ChallengeTO e2eeParams = createE2EEParam();
        // the object to return; add contents into challenge object. password
        // reset will use a new one

        ChallengeTO returnChallenge = new ChallengeTO();
        returnChallenge.setAttribute("pubKey", e2eeParams.getAttribute("pubKey"));
        returnChallenge.setAttribute("serverRandom", e2eeParams.getAttribute("serverRandom"));
        returnChallenge.setAttribute("pwdMinSpecialChar",
                String.valueOf(e2eeParams.getAttribute("pwdMinSpecialChar")));
        returnChallenge.setAttribute("pwdMinLength",
                String.valueOf(e2eeParams.getAttribute("pwdMinLength")));
        returnChallenge.setAttribute("AM4Sequence", AM4_PREAUTHE_SEQUENCE);

        // add login module into the challenge transient
        e2eeParams.setAttribute("loginModuleUUID", config.getUUID());
        E2EESessionRepository.put(e2eeParams.getAttribute("e2eeSid"),
                e2eeParams);
        returnChallenge.setAttribute("e2eeSid", e2eeParams.getAttribute("e2eeSid"));

        if (log.isTraceEnabled()) {
            StringBuilder s = logE2EEParams(returnChallenge);
            if ((s != null) && (s.length() > 0))
                log.trace(s.toString());
        }

        return returnChallenge;
    }

    public void authenticate(SessionContext sessionContext, ICredential credential,
                             boolean validateSessionLoginModule, Map<String, String> params) throws AuthenticationException {
        Preconditions.checkNull(sessionContext, "SessionContext cannot be null");

        Session session = sessionContext.getSession();
        verifyPassword(session, session.getUser(), credential, validateSessionLoginModule, params
        );
    }

    @Override
    public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params) throws AuthenticationException {
        authenticate(sessionContext, credential, false, params);
    }

    public void resetPassword(IEditableUser user, Password newPassword, boolean validateSessionLoginModule, Map<String, String> params)
            throws AuthenticationException {
        log.trace("resetPassword for login module " + config.getId());

        boolean pwdInClear = false;
        newPassword = LunaSARPINParser.parsePassword(newPassword);
        if (params != null) {
            String allowClear = params.get("allowClear");
            if (allowClear != null && allowClear.equals("true"))
                pwdInClear = true;
        }

        String userUUID = user.getUUID();

        String hexEncodedBase64EncodedEncryptedHashedPin = null;

        StopWatch sw = StopWatch.getInstance();

        String pwdString = newPassword.getClearValue();

        StringBuilder s = new StringBuilder();
        if (pwdInClear)
            hexEncodedBase64EncodedEncryptedHashedPin = assignPIN(pwdString, userUUID, getTPVKey()
                    .getKeyId());
        else {

            ChallengeTO cachedChallenge = E2EESessionRepository.getChallengeWithValidation(newPassword,
                    "resetPassword", user.getId(), log, config, validateSessionLoginModule);

            String e2eeSid = cachedChallenge.getAttribute("e2eeSid");
            String RPubKey = cachedChallenge.getAttribute("pubKeyIndex");
            String R = cachedChallenge.getAttribute("serverRandom");
            hexEncodedBase64EncodedEncryptedHashedPin = requestPIN(pwdString, RPubKey, R, userUUID, getTPVKey().getKeyId());
            logE2EEParams(cachedChallenge);
            s.append(", rpin length=").append(pwdString.length());
            if (user != null)
                s.append(", user id=").append(user.getId());
            // remove the e2ee session in repository to prevent replay
            E2EESessionRepository.remove(e2eeSid);
		}

        if (hexEncodedBase64EncodedEncryptedHashedPin == null
                || hexEncodedBase64EncodedEncryptedHashedPin.length() < 1) {
            log.error("resetPasswordEx: Error: TPV returned from HSM is null/empty");
            throw new AuthenticationException.OtherReasons(
                    "TPV returned from HSM is null/empty");
        } else {
            try {
                // use hex
                STPV stpv = new STPV(hexEncodedBase64EncodedEncryptedHashedPin,
                        getTPVKey().getId(), true, null);

                LoginModulePasswordHistory userPasswordHistory = setNewPassword(
                        user, stpv.getStoredTPV(), stpv.getKTPVIndex());
                sw.lapse("b4 savePwd");
                savePasswordHistory(userPasswordHistory);
                sw.lapse("after savePwd");

            } catch (Exception e) {
                log.error("saving STPV error=", e);
                throw new AuthenticationException.OtherReasons(
                        "[resetPassword] " + e.getMessage());
            }
        }


        if (log.isTraceEnabled()) {
            if ((s != null) && (s.length() > 0))
                log.trace(s.toString());
        }

    }

    @Override
    public void resetPassword(IEditableUser user, Password newPassword, Map<String, String> params) throws AuthenticationException {
        resetPassword(user, newPassword, true, params);
    }

    public void changePassword(ISession userSession, IUser user,
                               Password oldPassword, Password newPassword, boolean validationSessionLoginModule, Map<String, String> params)
            throws AuthenticationException {

        LoginModulePasswordHistory userPwdHistory = null;
        userPwdHistory = getUserPasswordHistory(user, true, "");
        changePassword(userSession, user, oldPassword, newPassword,
                userPwdHistory.getCurrentPassword(),
                userPwdHistory.getPreviousPasswords(), userPwdHistory, validationSessionLoginModule, params);
    }

    @Override
    public void changePassword(ISession userSession, IUser user,
                               Password oldPassword, Password newPassword, Map<String, String> params)
            throws AuthenticationException {
        LoginModulePasswordHistory userPwdHistory = null;
        userPwdHistory = getUserPasswordHistory(user, true, "");
        changePassword(userSession, user, oldPassword, newPassword,
                userPwdHistory.getCurrentPassword(),
                userPwdHistory.getPreviousPasswords(), userPwdHistory, false, params);
    }

    @Override
    public void verifyPassword(ISession userSession, IUser user,
                               ICredential credential, Map<String, String> params)
            throws AuthenticationException {
        verifyPassword(userSession, user, credential, true, params);
    }

    public void verifyPassword(ISession userSession, IUser user,
                               ICredential credential, boolean validationSessionLoginModule,
                               Map<String, String> params) throws AuthenticationException {
        LoginModulePasswordHistory userPasswordHistory = null;
        userPasswordHistory = getUserPasswordHistory(user, true, "");

        Password currentPwd = userPasswordHistory.getCurrentPassword();
        verifyPassword(userSession, user, credential, currentPwd, validationSessionLoginModule, params);
    }

    public void verifyPassword(ISession userSession, IUser user,
                               ICredential credential, Password currentPwd, boolean validateSessionLoginModule,
                               Map<String, String> params) throws AuthenticationException {
        Password credPwd = credential.getPassword();
        credPwd = LunaSARPINParser.parsePassword(credPwd);
        ChallengeTO cachedChallenge = E2EESessionRepository.getChallengeWithValidation(credPwd,
                "verifyPassword", user.getId(), log, config, validateSessionLoginModule);

        Preconditions.checkNull(user, "User cannot be null");
        Preconditions.checkNull(credPwd, "Credential Password cannot be null");
        Preconditions.checkNull(credPwd.getClearValue(),
                "Credential Password in clear cannot be null");
        Preconditions.checkEmptyString(credPwd.getClearValue(), true,
                "Credential Password in clear cannot be an empty String");

        String RPIN = credPwd.getClearValue(); // the encrypted PIN.
        STPV currentPwdSTPV = null;
        if (currentPwd != null && currentPwd.getClearValue() != null) {
            currentPwdSTPV = new STPV(currentPwd.getClearValue(), null);

            verifyPin(
                    user,
                    cachedChallenge.getAttribute("e2eeSid"),
                    RPIN,
                    cachedChallenge.getAttribute("pubKeyIndex"),
                    cachedChallenge.getAttribute("serverRandom"),
                    currentPwdSTPV.getCleanTPV(),
                    currentPwdSTPV.getKTPVIndex());

            StringBuilder s = logE2EEParams(cachedChallenge);
            s.append(", encryptedUserPinBlock=").append(RPIN)
                    .append(", currentPwdTPV=")
                    .append(currentPwdSTPV.getPrintedTPV())
                    .append(", salt=")
                    .append(currentPwdSTPV.getSaltIfNotAM4Data());
            if (user != null)
                s.append(", user id=").append(user.getId());

        } else
            throw new AuthenticationException.OtherReasons(
                    "Error resolving current password STPV");

    }

    public LoginModulePasswordHistory getUserPasswordHistory(IUser user,
                                                             boolean throwExceptionIfNull, String exceptionMessage)
            throws AuthenticationException {

        LoginModulePasswordHistory loginModulePasswordHistory = userAuthStateRep
                .getPasswordHistory(user, config);
        if (throwExceptionIfNull && (loginModulePasswordHistory == null))
            throw new AuthenticationException.PasswordNotFound(
                    exceptionMessage);

        return loginModulePasswordHistory;
    }

    public void changePassword(ISession userSession, IUser user,
                               final Password old1_Password, Password newPassword, Password currentPassword,
                               Password[] prevPasswords, LoginModulePasswordHistory userPasswordHistory,
                               boolean validateSessionLoginModule, Map<String, String> params) throws AuthenticationException {
        try {

            Preconditions.checkNull(newPassword, "New Password cannot be null");

            newPassword = LunaSARPINParser.parsePassword(newPassword);
            Preconditions.checkNull(newPassword.getClearValue(),
                    "New Password in clear cannot be null");
            Preconditions.checkEmptyString(newPassword.getClearValue(), true,
                    "New Password in clear cannot be an empty String");

            if (user != null)
                passwordQualityChecking(user);

            ChallengeTO newPwdChallenge = E2EESessionRepository.getChallengeWithValidation(newPassword,
                    "changePassword", user.getId(), log, config, validateSessionLoginModule);
            String sid = null;
            String R = null;
            String rPKI = null;
            if (newPwdChallenge != null) {
                sid = newPwdChallenge.getAttribute("e2eeSid");
                R = newPwdChallenge.getAttribute("serverRandom");
                rPKI = newPwdChallenge.getAttribute("pubKeyIndex");
            }

            String RPin = newPassword.getClearValue();
            String stpvStr = currentPassword.getClearValue();
            if ((stpvStr == null) || (stpvStr.length() == 0))
                throw new Exception("User stored password not found");

            STPV stpv = new STPV(stpvStr, null);
            String[] wrapRPins2 = LunaSAE2EEPinWrapper.unwrapRPin(RPin);
            String rPin2 = wrapRPins2[0];

            String hexEncodedBase64EndcodedEncryptedHashedPin = stpv.getCleanTPV();
            String TPVKeyId = stpv.getKTPVIndex();
            String newSPin = changePin(rPin2, rPKI, R,
                    hexEncodedBase64EndcodedEncryptedHashedPin, TPVKeyId, user.getUUID(), prevPasswords);

            E2EESessionRepository.remove(sid);
            STPV newPwdSTPV = new STPV(newSPin, getTPVKey().getId(), true, null);

            userPasswordHistory = setNewPassword(user,
                    newPwdSTPV.getStoredTPV(),
                    newPwdSTPV.getKTPVIndex());

            savePasswordHistory(userPasswordHistory);

            log.info("Principal " + user.getId()
                    + " has changed password successfully");

        } catch (AuthenticationException e) {
            throw e;
        } catch (BaseException e) {
            throw new AuthenticationException.OtherReasons(
                    "[changePassword] " + e.getMessage());
		} catch (Exception e) {
			throw new AuthenticationException.OtherReasons(
					"[changePassword] " + e.getMessage());
        }

    }


    // reuse by all the different e2ee methods
    private IKeyInfo getRPINKey() {

        if (RPINKey == null) {
            RPINKey = (IKeyInfo) config
                    .getAttributeBaseObjectValue(ATTR_RPINKey);

        }
        if ((RPINKey != null) && (!RPINKey.isComplete())) {
            RPINKey = (IKeyInfo) ctx.getQueryService()
                    .getCompleteObject(ctx.getServerSession(), RPINKey, null, null);
        }

        return RPINKey;
    }

    private IKeyInfo getTPVKey() {

        if (TPVKey == null) {
            TPVKey = (IKeyInfo) config
                    .getAttributeBaseObjectValue(ATTR_TPVKey);

        }
        if ((TPVKey != null) && (!TPVKey.isComplete())) {
            TPVKey = (IKeyInfo) ctx.getQueryService()
                    .getCompleteObject(ctx.getServerSession(), TPVKey, null, null);
        }

        return TPVKey;
    }

    private String getCharsetForExtraTransformation() {
        String charset = config
                .getAttributeStringValueWithDefault(ATTR_CharsetForExtraTransformation);
        if (TypeUtil.stringEmpty(charset, true))
            charset = "cp1252";
        return charset;
    }



    private IPasswordQualityPolicy getPasswordQualityPolicy() {
        ILoginModule completeModule = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, config.getId());
        return completeModule.getCachedPasswordQualityPolicy();
    }

    private IPasswordExpiryPolicy getPasswordExpiryPolicy() {
        ILoginModule completeModule = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, config.getId());
        return completeModule.getCachedPasswordExpriyPolicy();
    }

    private int getNumOfPasswordsToRemember() {

        IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();

        Preconditions.checkNull(pwdQualityPolicy,
                "Password quality policy is null or not found");

        return pwdQualityPolicy.getNumOfPasswordsToRemember();

    }

    private LoginModulePasswordHistory setNewPassword(IUser user, String stpv, String keyIndex)
            throws BaseException {

        LoginModulePasswordHistory userPasswordhistory = getUserPasswordHistory(
                user, false, "");
        if (userPasswordhistory == null)
            userPasswordhistory = LoginModulePasswordHistory.newInstance(
                    user, config);
        userPasswordhistory.setCurrentPassword(new Password(stpv), getNumOfPasswordsToRemember());

        return userPasswordhistory;

    }

    private void savePasswordHistory(
            LoginModulePasswordHistory userPasswordHistory) throws BaseException {

        userAuthStateRep.savePasswordHistory(userPasswordHistory);

    }

    private ChallengeTO createE2EEParam() throws AuthenticationException {
        ChallengeTO e2eeParams = new ChallengeTO();
        // add login module into the challenge transient
        e2eeParams.setAttribute("loginModuleUUID", config.getUUID());
        e2eeParams.setAttribute("e2eeSid", UUIDUtil.createType4UUID());
        e2eeParams.setAttribute("serverRandom", new String(Base64
                .encode(CryptoUtil.getSecureRandomBytes(SERVER_RANDOM_LENGTH))));

        Map<String, String> p = new HashMap<String, String>();
        KeyInfoTO.PublicKeyInfo pubKey = ctx.getCryptoService()
                .getPublicKey(getRPINKey().getId(), p);
        String pubKeyInHex = getPubKeyHexString(pubKey);
        e2eeParams.setAttribute("pubKey", pubKeyInHex);
        e2eeParams.setAttribute("pubKeyIndex", getRPINKey().getId());
        Integer passwordMinLength = getPasswordQualityPolicy()
                                    .getAttributeIntegerValue("passwordMinLength");
        e2eeParams.setAttribute("pwdMinLength", passwordMinLength.intValue());
        Integer passwordMinSpecialChar = getPasswordQualityPolicy()
                    .getAttributeIntegerValue("passwordMinNonAlphanumeric");
        e2eeParams.setAttribute("pwdMinSpecialChar", passwordMinSpecialChar.intValue());

        return e2eeParams;
    }


    private String requestPIN(String RPIN, String RPKeyId, String R,
                              String userUUID, String TPVKeyId) throws AuthenticationException {

        String SPIN = null;

        String wrapPin = decryptRPIN(RPIN, RPKeyId);
        String[] wrapPins = null;
        try {
            wrapPins = LunaSAE2EEPinWrapper.unwrapPin(wrapPin);
        } catch (Exception e) {
            throw new AuthenticationException.OtherReasons("[unwrapPin] "
                    + e.getMessage());
        }

        String R1 = wrapPins[0];
        String hashPin1 = wrapPins[1];

        if (R.equals(R1)) {
            String rnd = createRandomForEncryption();
            log.debug("requestPIN: random generated.");

            String salt = UUIDUtil.getExternalUUID(userUUID);
            SPIN = encrypt(rnd, hashPin1, TPVKeyId, salt);

            // destroy the sensitive data...
            RPKeyId = null;
            RPIN = null;
            wrapPin = null;
            wrapPins = null;
            R1 = null;
            hashPin1 = null;
            R = null;

        } else {
            log.debug("[AxMxE2EEImpl.verifyPIN] Invalid pre-session");
            SPIN = null;
            throw new AuthenticationException.InvalidE2EEParams(
                    SERVER_RANDOM_NOT_MATCHED);
        }

        return SPIN;
    }

    // used by resetPassword when the password is given in clear
    private String assignPIN(String IPIN, String userUUID, String SPKeyId) throws AuthenticationException {

        StopWatch sw = StopWatch.getInstance();
        try {
            String cipher = null;

            MessageDigest md = MessageDigest.getInstance("SHA");
           // There is no other way; we have to stored the pwd in the String form no matter what
            md.update(IPIN.getBytes("ISO-8859-1"));
            byte[] hashPin = md.digest();
            String hPinStr = bytesToString(hashPin);

            sw.lapse("b4 random");
            String rnd = createRandomForEncryption();
            String salt = UUIDUtil.getExternalUUID(userUUID);
            sw.lapse("b4 encrypt");
            cipher = encrypt(rnd, hPinStr, SPKeyId, salt);
            sw.lapse("after encrypt");
            IPIN = null;
            hashPin = null;
            hPinStr = null;
            rnd = null;

            return cipher;

        } catch (Exception e) {
            log.error("assignPIN error=", e);
            throw new AuthenticationException.OtherReasons("[assignPIN] "
                    + e.getMessage());
        }

    }

    private String changePin(String RPIN2, String RPKI, String R, String TPV, String TPVKeyId, String userUUID, Password[] userPwdHistory) throws AuthenticationException {
        String hexEncodedBase64EncodedEncryptedHashedPin = null;
        String wrapPin = decryptRPIN(RPIN2, RPKI);
        String[] wrapPins = null;

        try {
            wrapPins = LunaSAE2EEPinWrapper.unwrapPin2(wrapPin);

        } catch (Exception e) {
            log.error("unwrap RPIN2 error=", e);
            throw new AuthenticationException.OtherReasons(
                    "[unwrapPin2 - RPIN2] " + e.getMessage());
        }

        String R1 = wrapPins[0];
        String hashOldPin1 = wrapPins[1];
        String hashNewPin1 = wrapPins[2];

        String salt = UUIDUtil.getExternalUUID(userUUID);
        String hashPin2 = decryptSPINGetHashPin(TPV, TPVKeyId, salt);

        if (compareTrimZero(hashOldPin1, hashPin2)) {
            // the old password is correct; reject reuse of a remembered password

            for (int i = 0; i < userPwdHistory.length; i++) {
                Password aPin = userPwdHistory[i];
                if (aPin != null) {
                    STPV stpv = new STPV(aPin.getClearValue(), null);
                    String hashedPin = decryptSPINGetHashPin(stpv.getCleanTPV(),
                            stpv.getKTPVIndex(), salt);

                    if (compareTrimZero(hashNewPin1, hashedPin)) {
                        throw new AuthenticationException.PasswordReusedNotAllowed();

                    }
                }
            }

            if (R.equals(R1)) {
                String rnd = createRandomForEncryption();
                hexEncodedBase64EncodedEncryptedHashedPin = encrypt(rnd, hashNewPin1, getTPVKey().getId(), salt);
            } else {
                log.info("ChanagePIN: Invalid pre-session");
                log.info("ChanagePIN: " + R);
                log.info("ChanagePIN: " + R1);
                hexEncodedBase64EncodedEncryptedHashedPin = null;
                throw new AuthenticationException.InvalidE2EEParams(
                        SERVER_RANDOM_NOT_MATCHED);
            }

        } else {
            log.info("[AxMxE2EEImpl.changePIN] Invalid old password");
            throw new AuthenticationException.OldPasswordNotMatched();
        }

        return hexEncodedBase64EncodedEncryptedHashedPin;
    }

    private boolean verifyPin(IUser user, String sid, String RPIN, String RPK,
                              String random, String TPV, String TPVKeyId) throws AuthenticationException {
        boolean verified = false;

        String wrapPin = decryptRPIN(RPIN, RPK);
        String[] wrapPins = LunaSAE2EEPinWrapper.unwrapPin(wrapPin);

        String R1 = wrapPins[0];
        String hashPin1 = wrapPins[1];

        String salt = UUIDUtil.getExternalUUID(user.getUUID());
        String hashPin2 = decryptSPINGetHashPin(TPV, TPVKeyId, salt);

        if (compareTrimZero(hashPin1, hashPin2)) {

            if (random.equals(R1)) {
                verified = true;
            } else {
                log.info("verifyPIN:Invalid pre-session");
                log.info("verifyPIN: R2: " + R1);
                log.info("verifyPin R1: " + random);
                throw new AuthenticationException.InvalidE2EEParams(
                        SERVER_RANDOM_NOT_MATCHED);
            }

            // destoey the sensitive data...
            TPVKeyId = null;
            RPK = null;
            RPIN = null;
            wrapPin = null;
            wrapPins = null;
            R1 = null;
            hashPin1 = null;
            hashPin2 = null;
            random = null;
            E2EESessionRepository.remove(sid);

        } else {
            log.info("verifyPin: Invalid password");
            throw new AuthenticationException.VerificationFailed();
        }

        return verified;

    }

    // reuse by SetPIN, ChangePIN and Verify PIN
    private String decryptRPIN(String RPIN, String RPKeyId) throws AuthenticationException { // from hsm
        if (RPIN == null) {
            throw new AuthenticationException.InvalidE2EEParams("RPIN is null");

        } else {
            String encryptedStr = null;
            try {
                byte[] decodedCipherText = base64BeforeDecrypt(RPIN);
                log.debug("decryptRPIN: BEFORE DECRYPT, RPIN's length: "
                        + RPIN.length());

                long beforeTime = System.currentTimeMillis();
                byte[] decryptedByte = ctx.getCryptoService()
                        .decryptValueAsBinary(RPKeyId, decodedCipherText, null, null);
                long afterTime = System.currentTimeMillis();
                log.info("decrypt RPIN (in milisec) = "
                        + (afterTime - beforeTime));

                log.debug("decryptRPIN: BEFORE DECRYPT RPIN LEN: "
                        + RPIN.length());

                encryptedStr = bytesToString(decryptedByte);
                log.debug("decryptRPIN: AFTER DECRYPT RPIN LENGTH: "
                        + encryptedStr.length());

            } catch (Exception e) {
                log.error("decryptRPIN error=", e);
                throw new AuthenticationException.OtherReasons(
                        "[decryptRPIN] " + e.getMessage());
            }

            return encryptedStr;
        }
    }

    private byte[] base64EncodingAfterEncrypt(byte[] encryptedPinByteArry)
            throws CipherKeyException {

        byte[] encodeCipherText = null;

        try {
            encodeCipherText = EncodingUtil.base64Encode(encryptedPinByteArry);

        } catch (Exception e) {

            throw new CipherKeyException(e.getMessage());

        }

        return encodeCipherText;
    }

    private byte[] base64BeforeDecrypt(String pin) throws CipherKeyException {

        byte[] decodeCipherText = null;
        try {

            decodeCipherText = EncodingUtil.base64Decode(stringToBytes(pin));

        } catch (Exception e) {

            throw new CipherKeyException(e.getMessage());

        }

        return decodeCipherText;
    }

    // base64Decoding:java side, and hsmDecryption.
    private String decryptSPINGetHashPin(String hexEncodedBase64EncodedEncryptedHashedPin,
                                         String TPVKeyId, String PEKSalt) throws AuthenticationException {
        String base64EncodedEncryptedHashedPin = null;
        String hashPin2 = null;
        try {
            base64EncodedEncryptedHashedPin = HexBin.decodeString(hexEncodedBase64EncodedEncryptedHashedPin);
            // be aware hsm's KTPVKeyId
            KeyInfoTO.SymmetricKeyInfo TPVKeyInfo = getTPVSymmetricKey(TPVKeyId);
            byte[] encryptedHashPinBytes = base64BeforeDecrypt(base64EncodedEncryptedHashedPin);
            byte[] PEKSaltBytes = PEKSalt.getBytes("ISO-8859-1");
            long beforeTime = System.currentTimeMillis();
            byte[] decryptedBytes = JSafeAm4Util.decryptUsingDerivedKey(
                    TPVKeyInfo, PEKSaltBytes, encryptedHashPinBytes,
                    getCharsetForExtraTransformation());

            long afterTime = System.currentTimeMillis();
            log.info("decrypt SPIN/TPV (in milisec) = "
                    + (afterTime - beforeTime));

            hashPin2 = removeRnd(bytesToString(decryptedBytes));
        } catch (Exception e) {
            log.error("[decryptSPINGetHashPin] with encryptedHash "
                    + hexEncodedBase64EncodedEncryptedHashedPin + ",encryptedHashB64 "
                    + base64EncodedEncryptedHashedPin + ", TPVKeyID " + TPVKeyId
                    + ", salt " + PEKSalt + " - " + e.getMessage(), e);
            throw new AuthenticationException.OtherReasons(
                    "[decryptSPINGetHashPin] with encryptedHash "
                            + hexEncodedBase64EncodedEncryptedHashedPin + ",encryptedHashB64 "
                            + base64EncodedEncryptedHashedPin + ", TPVKeyID "
                            + TPVKeyId + ", salt " + PEKSalt + " - "
                            + e.getMessage());
        }

        return hashPin2;
    }


    // looks up the symmetric key identified by TPVKeyId
    private KeyInfoTO.SymmetricKeyInfo getTPVSymmetricKey(String TPVKeyId) {

        KeyInfoTO.SymmetricKeyInfo TPVKeyInfo = ctx.getCryptoService()
                .getSymmetricKey(TPVKeyId);
        if (TPVKeyInfo != null) {
            log.debug("[decryptSPINGetHashPin] key found: "
                    + TPVKeyInfo.getKeyId());
            return TPVKeyInfo;
        } else {
            log.debug("[decryptSPINGetHashPin] TPV key not found");
            return null;
        }
    }


    private String createRandomForEncryption() throws AuthenticationException {

        try {
            byte[] randomBytes = CryptoUtil
                    .getSecureRandomBytes(TPV_RANDOM_LENGTH);
            return bytesToString(randomBytes);
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticationException.OtherReasons(
                    "[decryptSPINGetHashPin] " + e.getMessage());
        }
    }

    // strips the leading random prefix from the decrypted value
    private String removeRnd(String value) {

		if (value == null)
			return null;
		if (value.length() <= TPV_RANDOM_LENGTH) {
            return null;
        }
		return value.substring(TPV_RANDOM_LENGTH);

    }

    private String encrypt(String random, String hashPin, String TPVKeyId,
                           String PEKSalt) throws AuthenticationException {

        String hexEncodedBase64EncodedEncryptedHashedPin = null;

        try {
            String hashPin2 = random + hashPin;
            log.debug("[encrypt] random generated.");
            KeyInfoTO.SymmetricKeyInfo TPVKeyInfo = getTPVSymmetricKey(TPVKeyId);
            if (TPVKeyInfo != null) {
                log.debug("[encrypt] key found: " + TPVKeyInfo.getKeyId());
            } else {
                log.debug("[encrypt] key not found.");
                return null;
            }
            byte[] PEKSaltBytes = PEKSalt.getBytes("ISO-8859-1");
            byte[] encryptedHashPinBytes = JSafeAm4Util.encryptUsingDerivedKey(
                    TPVKeyInfo, PEKSaltBytes, stringToBytes(hashPin2),
                    getCharsetForExtraTransformation());

            byte[] base64EncodedhashPin2Bytes = base64EncodingAfterEncrypt(encryptedHashPinBytes);

            hexEncodedBase64EncodedEncryptedHashedPin = HexBin.encodeString(bytesToString(base64EncodedhashPin2Bytes));

        } catch (Exception e) {
            log.error("encrypt error=", e);
            throw new AuthenticationException.OtherReasons("[encrypt] "
                    + e.getMessage());

        }
        return hexEncodedBase64EncodedEncryptedHashedPin;
    }

    private boolean compareTrimZero(String value1, String value2) {
        // getEncoded buffer can be larger than the input
        // the pinparams MOST HAVE THE SAME BUFFER SIZE
        if (value1 == null || value2 == null)
            return false;

        int len = value1.length();

        if (len > value2.length())
            len = value2.length();

        if (len == 0)
            return false;

        // any part of the longer buffer beyond the common length must be zero padding
        if (!isZeroPadding(value1, len) || !isZeroPadding(value2, len))
            return false;

        if (value1.substring(0, len).compareToIgnoreCase(value2.substring(0, len)) == 0)
            return true;
        else return false;

    }

    private static boolean isZeroPadding(String value, int from) {
        for (int i = from; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\u0000' && c != '0')
                return false;
        }
        return true;
    }


    private void passwordQualityChecking(
            IUser user)
            throws AuthenticationException {

        IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();
        Preconditions.checkNull(pwdQualityPolicy,
                "Password quality policy is null or not found");

        PasswordQualityChecker checker = null;
        if (pwdQualityPolicy != null)
            checker = new PasswordQualityChecker(
                    (PasswordQualityPolicy) pwdQualityPolicy);

        if (checker != null)
            checker.checkPasswordAgeDays(user, config.getId());


    }

    private StringBuilder logE2EEParams(ChallengeTO c) {

        StringBuilder s = new StringBuilder();
        if (c != null && c.getParams() != null) {
            if(c.getParams().get("pubKey") != null)
                s.append("pubKey" + "= ").append(
                        c.getParams().get("pubKey"));
            if(c.getParams().get("pubKeyIndex") != null)
                s.append(", " + "pubKeyIndex" + "= ").append(
                        c.getParams().get("pubKeyIndex"));
            if(c.getParams().get("serverRandom") != null)
                s.append(", " + "serverRandom" + "= ").append(
                        c.getParams().get("serverRandom"));
            if(c.getParams().get("e2eeSid") != null)
                s.append(", Sid= ").append(
                        c.getParams().get("e2eeSid"));
        }

        return s;
    }

    private String bytesToString(byte[] bytes) throws UnsupportedEncodingException {

        return new String(bytes, "ISO-8859-1");
    }

    private byte[] stringToBytes(String string) throws UnsupportedEncodingException {

        return string.getBytes("ISO-8859-1");
    }

    /**
     * Converts a public key to a byte structure:
     * [x'00'] [Modulus size] [Modulus] [Public exponent size] [Public exponent],
     * each size written as two bytes.
     *
     * @return the hex string of the key data
     */
    private String keyToHexString(byte[] pubExponent, byte[] modulus)
            throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);

        int i = modulus.length;
        baos.write((i & 0xFF00) >> 8);
        baos.write((i & 0x00FF));
        baos.write(modulus);

        i = pubExponent.length;
        baos.write((i & 0xFF00) >> 8);
        baos.write((i & 0x00FF) >> 0);
        baos.write(pubExponent);

        return Util.bytesToHex(baos.toByteArray());
    }

    private String getPubKeyHexString(KeyInfoTO.PublicKeyInfo pubKey)
            throws AuthenticationException {
        if (pubKey == null)
            throw new AuthenticationException.InvalidE2EEParams(
                    "RPIN public key not found");

        byte[] exponentByteArry = EncodingUtil.hexBinDecode(pubKey
                .getExponent());
        byte[] modulusByteArry = EncodingUtil.hexBinDecode(pubKey.getModulus());

        String pubKeyHexStr = null;

        try {

            pubKeyHexStr = keyToHexString(exponentByteArry, modulusByteArry);

        } catch (IOException e) {
            throw new AuthenticationException.InvalidE2EEParams(
                    "Error converting public key string to Hex string:"
                            + e.getMessage());
        }

        return pubKeyHexStr;
    }

}
