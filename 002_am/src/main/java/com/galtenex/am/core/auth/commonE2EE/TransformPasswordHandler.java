/*
 * Turns a user's password credential into a stored TPIN string by sending one transform request to
 * the HSM. Callers use it in three steps. transformPasswordInit returns a factory as a memento.
 * transformPassword is called with that memento for each password. transformPasswordShutdown then
 * closes the factory. The factory decides where the RPIN inputs come from. The default one
 * validates a preauthentication challenge and parses an E2EE struct, keeping session ids so it can
 * remove them at close. The custom one reads a key id from "PinTranslation" and hex-decodes the
 * clear password. transformPassword adds a TPIN key id, salt and IV, calls the HSM, and wraps the
 * returned pin with its key name and algorithm id.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEStruct;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.hsm.FMProtocol;
import com.galtenex.am.util.hsm.IFMConsts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @access private
 * 
 * Transformation of password into formats supporting storage in secure repo.
 */
public class TransformPasswordHandler implements IFMConsts, IModuleFeature.ITransformPasswordsForStorage {
    private static Logger log = Logger.getLogger(TransformPasswordHandler.class);

    private IModuleCtx ctx;
    private PreauthenticateSessionHandler paSesHandler;
    /**
     * Built from the context's HSM TPIN key indexes; transformPassword picks one id per call and
     * records its name in the resulting TPIN.
     */
    private KeyIdSet tpinKeyIds;

    public TransformPasswordHandler(IModuleCtx c, PreauthenticateSessionHandler pa) {
        ctx = c;
        paSesHandler = pa;
        tpinKeyIds = new KeyIdSet(c.getHSMTpinKeyIndexes());
    }

    /**
     * The defaults give every HSM parameter a non-null value when a factory leaves a field unset;
     * rawRpin has no default, so each factory sets it.
     */
    private static class RpinParams {
        Object pubKeyId; // Integer or String
        byte[] serverRandom = new byte[0];
        byte[] rawRpin;
        byte[] oaep = new byte[0];
        String e2eeSid = "";
        String rpinCustomization = "";
    }

    private class RpinParamsFactoryDefault implements RpinParamsFactory {
        /**
         * Gathers the sid of each struct parsed by get, so close can remove those sessions; a
         * repeated sid is stored and removed once.
         */
        private HashSet<String> e2eeSids = new HashSet<String>();

        public void init(IUser user, Map<String, String> params) throws AuthenticationException {
        }

        public RpinParams get(IUser user, Password pwd, Map<String, String> params)
            throws AuthenticationException {
            // The challenge is validated against "resetPassword" and the user's id, or against a
            // null id when there is no user.
            PreauthenticateSessionHandler.Params chal = paSesHandler.getValidateChallenge(pwd, "resetPassword",
                user != null ? user.getId() : null);
            RpinParams rpp = new RpinParams();
            rpp.pubKeyId = chal.getPublicKeyIndex(ctx);
            rpp.serverRandom = chal.getServerRandom();
            AxMxE2EEStruct e2eeStruct = RPIN.validatePassword(
                    pwd.getClearValue(), log);
            rpp.e2eeSid = e2eeStruct.sid;
            e2eeSids.add(rpp.e2eeSid);
            String rPin = e2eeStruct.rpin1;
            String oaep = "";
            // rpin1 may carry an OAEP part before its first colon. For "AB:CDEF", the oaep bytes
            // come from "AB" and the RPIN from "CDEF". With no colon, oaep stays an empty array.
            int k = rPin.indexOf(':');
            if (k > -1) {
                oaep = rPin.substring(0, k);
                rPin = rPin.substring(k + 1);
                rpp.oaep = HexBin.decode(oaep.getBytes());
            }
            rpp.rawRpin = HexBin.decode(rPin.getBytes());
            return rpp;
        }

        public void close() {
            for (String sid : e2eeSids)
                paSesHandler.removeSession(sid);
        }
    }

    private class RpinParamsFactoryCust implements RpinParamsFactory {
        public void init(IUser user, Map<String, String> params) throws AuthenticationException {
        }

        public RpinParams get(IUser user, Password pwd, Map<String, String> params)
            throws AuthenticationException {
            // Needs "PinTranslation" in params. For "k1,x", the key label is "k1" and the whole
            // string "k1,x" is sent as the customization.
            String[] ss = params.get("PinTranslation").split(",");
            RpinParams rpp = new RpinParams();
            rpp.pubKeyId = ss[0];
            // The clear password here is taken as hex text and decoded straight into the RPIN
            // bytes.
            rpp.rawRpin = HexBin.decode(pwd.getClearValue().getBytes());
            rpp.rpinCustomization = params.get("PinTranslation");

            return rpp;
        }

        public void close() {
        }
    }

    private RpinParamsFactory getRpinParamsFactory(IUser user, Map<String, String> params)
        throws AuthenticationException {
        // Only the exact value "false" selects the custom factory; null params, a missing key or
        // any other value give the default.
        if (params != null && "false".equals(params.get("E2EE-RPIN")))
            return new RpinParamsFactoryCust();
        return new RpinParamsFactoryDefault();
    }

    /**
     * Creates the RPIN params factory that is passed as memento to
     * transformPassword and transformPasswordShutdown.
     * 
     * @param user
     *            the user whose password is transformed
     * @param params
     *            "E2EE-RPIN"="false" selects the custom pin translation
     * @throws AuthenticationException
     *             any error
     */
    public Object transformPasswordInit(IUser user, Map<String, String> params)
        throws AuthenticationException {
        return getRpinParamsFactory(user, params);
    }

    /**
     * Transform the password credential. E.g. iterate pin into tpin, encrypt pin
     * using HSM, etc.
     * 
     * @param memento
     *            the factory returned by transformPasswordInit
     * @param user
     *            used to salt the tpin
     * @param password
     *            the password credential to transform
     * @param params
     *            passed thru
     * @throws AuthenticationException
     *             any error
     */
    public String transformPassword(Object memento, IUser user, ICredential password,
        Map<String, String> params) throws AuthenticationException {
        // Gives the later reads and the IV.seed put a map to work on; a map passed in by the
        // caller gets IV.seed added to it.
        if (params == null)
            params = new HashMap<String, String>();
        String salt;
        // The "salt" parameter is used only when user is null; otherwise the user's UUID replaces
        // it. With neither set, salt stays null and the later getBytes call ends in the generic
        // catch.
        salt = params.get("salt");
        if (user != null)
            salt = user.getUUID();
        // use default initialization seed of user UUID
        if (!params.containsKey("IV.seed") && user != null)
            params.put("IV.seed", user.getUUID());

        RpinParamsFactory rppFty = (RpinParamsFactory)memento;
        // init runs on every transform call, before the RPIN parameters are fetched.
        rppFty.init(user, params);

        // Picked outside the try because its name is needed both in the request and in the TPIN
        // built from the response.
        Object tpinKeyName = tpinKeyIds.pickKeyId();
        String tpin = null;

        try {
            byte[] algoId = TPIN.resolveAlgoId(ctx, params, null);
            RpinParams rpp = rppFty.get(user, password.getPassword(), params);

            // HSM request parameters, each tagged by its parameter id
            ArrayList<FMProtocol.FMParam> fmparms = new ArrayList<FMProtocol.FMParam>();
            // The slot id is sent as a single byte, so only its low eight bits reach the HSM.
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_SlotId, new byte[]{(byte)ctx.getHSMSlotId()}));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_AlgoId, algoId));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_KeyLabel, KeyIdSet.toIdBytes(tpinKeyName)));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_PrivateKeyLabel, KeyIdSet.toIdBytes(rpp.pubKeyId)));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_UserPin, ctx.getHSMUserPin().getBytes()));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_ServerRandom, rpp.serverRandom));
            fmparms.add(new FMProtocol.FMParam(208, new byte[]{(byte)ctx.getHSMDebugMode()}));
            // A 16-byte IV is derived from params, including the IV.seed set above, and from the
            // salt.
            fmparms
                .add(new FMProtocol.FMParam(e2eefm_PARAM_InitVector, TPIN.getInitVector(16, params, salt)));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_Salt, salt.getBytes("UTF-8")));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_OAEP, rpp.oaep));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_E2EE_RPIN, rpp.rawRpin));
            fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_RPIN_Customize, rpp.rpinCustomization.getBytes()));

            // The last argument, 2048, is passed with the function id and parameter array.
            FMProtocol.FMRespMsg res = ctx.getHostCommApi().exec(
                e2eefm_FUNC_TransformPassword,
                fmparms.toArray(new FMProtocol.FMParam[fmparms.size()]), 2048);

            log.debug("transformPassword: rv=0x" + Integer.toHexString(res.getReturnValue())
                + " fm=0x" + Integer.toHexString(res.getFmStatus()) + " params="
                + res.getParams().length);

            // A nonzero FM status or return value throws a SystemFailure, filled in by
            // ErrorHandler from the response.
            if (res.getFmStatus() != 0 || res.getReturnValue() != 0) {
                AuthenticationException e = new AuthenticationException.SystemFailure();
                ErrorHandler.setError(e, res);
                throw e;
            }

            // If several TransformedPin parameters come back, the last one wins; if none come
            // back, the method returns null.
            for (int i = 0; i < res.paramCount(); i++) {
                if (res.paramAt(i).id == e2eefm_PARAM_TransformedPin)
                    tpin = new TPIN(tpinKeyName.toString(), algoId, res.paramAt(i).data).toString();

                if (res.paramAt(i).id == e2eefm_PARAM_DebugMessage)
                    log.debug("resetPassword: debugMsg: " + new String(res.paramAt(i).data));
                else {
                    String s = "resetPassword: 0x" + Integer.toHexString(res.paramAt(i).id) + ": "
                        + new String(HexBin.encode(res.paramAt(i).data));
                    log.debug(s);
                    System.out.println(s);
                }
            }

            return tpin;
        }
        catch (AuthenticationException e1) {
            throw e1;
        }
        catch (BaseRuntimeException e1) {
            throw e1;
        }
        catch (Exception e1) {
            throw new SystemException.JavaRuntimeException(e1);
        }
    }

    /**
     * Must receive the memento from transformPasswordInit. For the default factory this removes
     * every session recorded by get.
     */
    public void transformPasswordShutdown(Object memento) {
        RpinParamsFactory f = (RpinParamsFactory)memento;
        f.close();
    }

    /**
     * Each instance serves one init/transform/shutdown cycle: init and get run on every
     * transformPassword call, and close runs once at shutdown.
     */
    private interface RpinParamsFactory {
        public void init(IUser user, Map<String, String> params) throws AuthenticationException;

        public RpinParams get(IUser user, Password pwd, Map<String, String> params)
            throws AuthenticationException;

        public void close();
    }
}
