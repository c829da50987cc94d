/*
 * Exposes token management operations as a SOAP web service, with each operation following the
 * same pattern. It logs entry through MethodLogger with the session token cut to 16 characters,
 * converts the SoapMap params into a plain Map with SoapHelper.toMap, and hands the work to a
 * TokenService, to GenericTokenService or to EventRepository. It then reshapes the result (list to
 * array, Map to SoapMap) for the wire. Any Throwable goes to one of two handleException overloads,
 * which log it and pass it to SoapException.handleException; the fallback return after that runs
 * only if the handler returns instead of throwing. Every operation calls ml.exit() in a finally
 * block, and the only state shared across calls is the lazily built TokenService and the
 * GenericTokenService held by the endpoint instance.
 */
package com.galtenex.am.server.soap;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventRepository;
import com.galtenex.am.core.tokenmgmt.GenericTokenService;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenAssignmentInstruction;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.DeliveryResult;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.SearchParams;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.service.TokenService;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.dto.SubInstruction;
import com.galtenex.am.server.soap.dto.TokenAssignmentParams;
import com.galtenex.am.server.soap.util.SoapHelper;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService.MethodLogger;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The name, serviceName, portName and targetNamespace values are what JAX-WS publishes in the
 * WSDL, so changing any of them changes the contract that existing clients are bound to.
 */
@WebService(name = "TokenService",
        serviceName = "TokenService",
        portName = "TokenServicePort",
        targetNamespace = "http://service.am.example/")
public class SoapTokenService {

    /**
     * This single logger serves every operation, the MethodLogger entries and both handleException
     * overloads.
     */
    private static final Logger log = LogManager.getLogger(SoapTokenService.class);

    /**
     * JAX-WS needs a public no-argument constructor to create the endpoint, and the service
     * instances are built later rather than here.
     */
    public SoapTokenService() {
        super();
    }

    /**
     * Stays null until the first ts() call. It is volatile because ts() uses double-checked
     * locking, and without volatile a thread could see the reference before the TokenService
     * behind it is fully built.
     */
    private volatile TokenService ts = null;

    /**
     * Converts both SoapMaps into String[][] key/value rows with getArrays, then delegates the
     * assign and unassign sets together with the user store, user id and params. Both maps must be
     * non-null, because their entry counts are read for the entry log before the try block starts,
     * so a failure there bypasses the exception handler.
     */
    @WebMethod(operationName = "assignTokenBySerialNumId")
    @WebResult(name = "assignTokenBySerialNumIdResponse")
    public ResultTO assignTokenBySerialNumId(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokensToAssign") SoapMap vendorTokenToAssignMap,
            @WebParam(name = "tokensToUnassign") SoapMap vendorTokenToUnassignMap,
            @WebParam(name = "userStoreId")String userStoreId,
            @WebParam(name = "userId")String userId,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        // The log records how many tokens are to be assigned and unassigned rather than the serial
        // numbers themselves, for example 3 and 0 for three assignments and no unassignments.
        final MethodLogger ml = MethodLogger.enter(log, "assignTokenBySerialNumId",
                getShorterSessionToken(sessionToken),
                String.valueOf(vendorTokenToAssignMap.getEntries().size()), String.valueOf(vendorTokenToUnassignMap.getEntries().size()),
                tokenStoreId,
                userStoreId, userId);

        try {

            // Every operation converts its params the same way, so the service layer only ever
            // sees a Map<String, String> and never a SoapMap.
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            vendorTokenToAssignMap.getEntries().toArray();
            getArrays(vendorTokenToAssignMap);

            // Each getArrays call builds a new array from the current entries, so the rows arrive
            // in the same order as the SOAP entries, with the assign rows first and the unassign
            // rows second.
            return ts().assignTokenBySerialNumId(sessionToken, tokenStoreId, getArrays(vendorTokenToAssignMap), getArrays(vendorTokenToUnassignMap), userStoreId, userId, lparams);

        } catch (Throwable t) {

            // Only this operation logs a warning with the full stack trace before the shared
            // handler logs the same Throwable again at error level.
            log.warn("assignTokenBySerialNumId", t);
            // Passing false selects error-level logging with the stack trace, and the null return
            // below is reached only when SoapException.handleException returns instead of
            // throwing.
            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Assigns one token, identified by store, serial number and vendor, through a token group to a
     * user. All arguments pass straight through to TokenService and the resulting TokenInfoBean is
     * returned unchanged.
     */
    @WebMethod(operationName = "assignTokenByTokenGroupId")
    @WebResult(name = "assignTokenByTokenGroupIdResponse")
    public TokenInfoBean assignTokenByTokenGroupId(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "tokenVendorId")String tokenVendorId,
            @WebParam(name = "tokenGroupId")String tokenGroupId,
            @WebParam(name = "userId")String userId,
            @WebParam(name = "userStoreId")String userStoreId,
            @WebParam(name = "params")SoapMap params

            ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "assignTokenByTokenGroupId",
                getShorterSessionToken(sessionToken),
                tokenStoreId,
                tokenSerialNum, tokenVendorId, tokenGroupId,
                userId, userStoreId);
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().assignTokenByTokenGroupId(sessionToken, tokenStoreId, tokenSerialNum, tokenVendorId, tokenGroupId,
                    userId, userStoreId, lparams);

        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Sets the status of a token found by store, vendor and serial number, passing the status
     * string through unconverted. activateTokenByOTPSerial calls this with the name of
     * EnumConstant.ObjectStatus.Activated.
     */
    @WebMethod(operationName = "changeTokenStatusBySerialNum")
    @WebResult(name = "changeTokenStatusBySerialNumResponse")
    public ResultTO changeTokenStatusBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeID,
            @WebParam(name = "tokenVendorId")String vendor,
            @WebParam(name = "tokenSerialNum")String serialNum,
            @WebParam(name = "tokenStatus")String status,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        // The requested status is not part of the entry log; only the store, vendor and serial
        // number are.
        final MethodLogger ml = MethodLogger.enter(log, "changeTokenStatusBySerialNum", getShorterSessionToken(sessionToken), storeID, vendor, serialNum);

        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().changeTokenStatusBySerialNum(sessionToken, storeID, vendor, serialNum, status, lparams);

        } catch (Throwable t) {

            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }


    }



    /**
     * Searches a token store using the typed search params and a template bean. The Java parameter
     * named userStoreId is the one bound to the SOAP name tokenStoreId.
     */
    @WebMethod(operationName = "findTokens")
    @WebResult(name = "findTokensResponse")
    public TokenInfoBean[] findTokens(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String userStoreId,
            @WebParam(name = "tokenSearchParams")SearchParams.TokenSearchParams tokenSearchParams,
            @WebParam(name = "tokenTemplate")TokenInfoBean template,
            @WebParam(name = "params")SoapMap params
        ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "findTokens", getShorterSessionToken(sessionToken), userStoreId);

        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            List<TokenInfoBean> tos = ts().findTokens(sessionToken, userStoreId, tokenSearchParams, template, lparams);


            // The list is turned into an array sized exactly to it, which is the shape the SOAP
            // array response needs. A null list from the service would throw here and go through
            // handleException.
            return tos.toArray(new TokenInfoBean[tos.size()]);

        } catch (Throwable t) {

            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Lists the tokens assigned to the user with the given UUID in a store, filtered by the
     * template, and returns them as an array.
     */
    @WebMethod(operationName = "getAssignedTokens")
    @WebResult(name = "getAssignedTokensResponse")
    public TokenInfoBean[] getAssignedTokens(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "userUUID") String userUUID,
            @WebParam(name = "tokenTemplate")TokenInfoBean template,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "getAssignedTokens", getShorterSessionToken(sessionToken), storeId, userUUID);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            List<TokenInfoBean> tos = ts().getAssignedTokens(sessionToken, storeId, userUUID, template, lparams);

            return tos.toArray(new TokenInfoBean[tos.size()]);
        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Runs the reverse lookup of getAssignedTokens, listing the users a token UUID is assigned to
     * as UserInfoBean objects.
     */
    @WebMethod(operationName = "getTokenAssignees")
    @WebResult(name = "getTokenAssigneesResponse")
    public UserInfoBean[] getTokenAssignees(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "tokenUUID") String tokenUUID,
            @WebParam(name = "userTemplate")UserInfoBean template,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "getTokenAssignees", getShorterSessionToken(sessionToken), storeId, tokenUUID);
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            List<UserInfoBean> tos = ts().getTokenAssignees(sessionToken, storeId, tokenUUID, template, lparams);

            return tos.toArray(new UserInfoBean[tos.size()]);
        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Reads attributes of one token. Both the template and the params arrive as SoapMaps and are
     * converted, and the Map returned by the service is converted back into a SoapMap with
     * SoapHelper.toSoapMap.
     */
    @WebMethod(operationName = "getTokenAttributes")
    @WebResult(name = "getTokenAttributesResponse")
    public SoapMap getTokenAttributes(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String vendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "template")SoapMap template,
            @WebParam(name = "params")SoapMap params
            ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "getTokenAttributes", getShorterSessionToken(sessionToken), tokenStoreId, vendor, tokenSerialNum);
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            // The same helper produces a Map<String, Object> here through generic inference, so
            // template values are not restricted to strings.
            Map<String, Object> ltemplate = SoapHelper.toMap(template, null, true);

            Map<String, Object> map = ts().getTokenAttributes(sessionToken, tokenStoreId, vendor, tokenSerialNum, ltemplate, lparams);

            return SoapHelper.toSoapMap(map);
        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Deletes a token by UUID and returns the ResultTO from the service. There is no store or
     * serial lookup here.
     */
    @WebMethod(operationName = "deleteToken")
    @WebResult(name = "deleteTokenResponse")
    public ResultTO deleteToken(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenUUID") String tokenUUID,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "deleteToken", getShorterSessionToken(sessionToken), tokenUUID);
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().deleteToken(sessionToken, tokenUUID, lparams);
        } catch (Throwable t) {

            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Resynchronises a token found by store, vendor and serial number through a single delegated
     * call.
     */
    @WebMethod(operationName = "resyncTokenBySerialNum")
    @WebResult(name = "resyncTokenBySerialNumResponse")
    public ResultTO resyncTokenBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "tokenVendor")String vendor,
            @WebParam(name = "serialNum")String serialNum,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "resyncTokenBySerialNum", getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().resyncTokenBySerialNum(sessionToken, storeId, vendor, serialNum, lparams);

        } catch (Throwable t) {

            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }
    }




    /**
     * Verifies an OTP for a token found by serial number, with optional timing instrumentation.
     * When the "$dev.StopWatch.enabled" param is present it switches the StopWatch on or off, and
     * a null service result is turned into an empty ChallengeTO. Any "$dev.rawMap" param also
     * forces an empty ChallengeTO. Otherwise the timings are copied into the result's params map
     * before it is returned.
     */
    @WebMethod(operationName = "verifyOTPBySerialNum")
    @WebResult(name = "verifyOTPBySerialNumResponse")
    public ChallengeTO verifyOTPBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "tokenVendorId")String vendor,
            @WebParam(name = "tokenSerialNum")String serialNum,
            @WebParam(name = "otp")String otp,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "verifyOTPBySerialNum", getShorterSessionToken(sessionToken), storeId, vendor, serialNum);

        // This conversion sits outside the try block, so a failure while converting params escapes
        // without going through handleException.
        Map<String, String> lparams = SoapHelper.toMap(params, null, true);

        try {

            // Resetting first means the laps recorded below measure only this call and not
            // whatever an earlier call left behind.
            StopWatch w = StopWatch.getInstance();
            w.reset();

            if (lparams!=null) {

                // Enabling requires the value "true" in any letter case, so "TRUE" enables the
                // stopwatch, "yes" or "false" disables it, and an absent key leaves its current
                // state unchanged.
                if (lparams.get("$dev.StopWatch.enabled")!=null) {
                    StopWatch.getInstance().setEnabled("true".equalsIgnoreCase(lparams.get("$dev.StopWatch.enabled")));
                }

            }


            ChallengeTO c = ts().verifyOTPBySerialNum(sessionToken, storeId, vendor, serialNum, otp, lparams);

            // This lap covers the delegated verification, measured from the reset above.
            w.lapse("Soap.verifyOtp.tsVerify");

            // The whole ChallengeTO is logged through its toString at trace level, together with
            // the store, vendor and serial number.
            log.trace("verifyOTPBySerialNum: "+storeId+' '+vendor+' '+serialNum+" -> "+c);

            // The client receives an empty ChallengeTO instead of null. This early return also
            // skips the timing steps and the final reset below.
            if (c == null) {
                return new ChallengeTO();
            }

            if (lparams!=null) {
               // Only the presence of the key matters, so "$dev.rawMap" set to "false" still
               // returns an empty ChallengeTO and drops the real result.
               if (lparams.get("$dev.rawMap")!=null) {
                   return new ChallengeTO();
               }
            }

            // Records one more lap and the total under the Soap.verifyOtp labels before the
            // timings are handed over to the result.
            w.lapse("Soap.verifyOtp.toMap");

            w.total("Soap.verifyOtp.exit");

            // Timings are copied only when getParams returns a Map. The raw cast lets setInto
            // write into it whatever its declared generic type is.
            if (c.getParams() instanceof Map) {
                w.setInto((Map)c.getParams());
            }
            // Resetting after copying leaves the stopwatch clean for whichever call uses it next.
            w.reset();


            return c;
        } catch (Throwable t) {

            // Passing true logs only the message at warn level, with no stack trace, before the
            // exception is converted.
            handleException(t, true);

            return null;
        } finally {
            ml.exit();
        }


    }


    /**
     * Synchronises token and host for a token found by serial number using two challenge/password
     * pairs, which are passed to the service in the order received. The passwords and challenges
     * are not written to the entry log.
     */
    @WebMethod(operationName = "syncTokenAndHostBySerialNum")
    @WebResult(name = "syncTokenAndHostBySerialNumResponse")
    public ChallengeTO syncTokenAndHostBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "tokenVendorId")String vendor,
            @WebParam(name = "tokenSerialNum")String serialNum,
            @WebParam(name = "challenge1")String challenge1,
            @WebParam(name = "password1")String password1,
            @WebParam(name = "challenge2") String challenge2,
            @WebParam(name = "password2")String password2,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "syncTokenAndHostBySerialNum", getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().syncTokenAndHostBySerialNum(sessionToken, storeId, vendor, serialNum, challenge1, password1, challenge2, password2, lparams);
        } catch (Throwable t) {

            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Synchronises the stored blobs of a token found by store, vendor and serial number through a
     * single delegated call.
     */
    @WebMethod(operationName = "syncTokenBlobsBySerialNum")
    @WebResult(name = "syncTokenBlobsBySerialNumResponse")
    public ChallengeTO syncTokenBlobsBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "tokenVendorId")String vendor,
            @WebParam(name = "tokenSerialNum")String serialNum,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "syncTokenBlobsBySerialNum", getShorterSessionToken(sessionToken), storeId, vendor, serialNum);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().syncTokenBlobsBySerialNum(sessionToken, storeId, vendor, serialNum, lparams);
        } catch (Throwable t) {

            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Lists a user's assigned tokens narrowed by vendor, token model and segment, filtered by a
     * template, and returns them as an array. The entry log records the model before the vendor
     * and leaves out the segmentId.
     */
    @WebMethod(operationName = "getAssignedTokensBySegmentAndUserAndTokenModel")
    @WebResult(name = "getAssignedTokensBySegmentAndUserAndTokenModelResponse")
    public TokenInfoBean[] getAssignedTokensBySegmentAndUserAndTokenModel(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenModel")String tokenModel,
            @WebParam(name = "userStoreId")String userStoreId,
            @WebParam(name = "segmentId")String segmentId,
            @WebParam(name = "userId")String userId,
            @WebParam(name = "template")TokenInfoBean template,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "getAssignedTokensBySegmentAndUserAndTokenModel", getShorterSessionToken(sessionToken), tokenModel, tokenVendor, userStoreId, userId);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            List<TokenInfoBean> tokenInfoBeans = ts().getAssignedTokensBySegmentAndUserAndTokenModel(sessionToken, tokenVendor, tokenModel, userStoreId, segmentId, userId, template, lparams);

            return tokenInfoBeans.toArray(new TokenInfoBean[tokenInfoBeans.size()]);

        } catch (Throwable t) {

            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }
    }



    /**
     * Unlike its segment variant, this takes no template, and the service already returns a
     * TokenTO array, so the result needs no conversion. The service method name is used here
     * exactly as TokenService declares it.
     */
    @WebMethod(operationName = "getAssignedTokensByUserAndTokenModel")
    @WebResult(name = "getAssignedTokensByUserAndTokenModelResponse")
    public TokenTO[] getAssignedTokensByUserAndTokenModel(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenModel")String tokenModel,
            @WebParam(name = "userStoreId")String userStoreId,
            @WebParam(name = "userId")String userId,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "getAssignedTokensByUserAndTokenModel", getShorterSessionToken(sessionToken), tokenModel, tokenVendor, userStoreId, userId);

        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().getAssignedTokensByAndUserAndTokenModel(sessionToken, tokenVendor, tokenModel, userStoreId, userId, lparams);
        } catch (Throwable t) {
            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Generates an OTP for a token found by serial number under a policy. The inputSeeds array is
     * passed through unchanged and may be null as far as this method is concerned.
     */
    @WebMethod(operationName = "generateOTPBySerialNum")
    @WebResult(name = "generateOTPBySerialNumResponse")
    public ChallengeTO generateOTPBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String storeId,
            @WebParam(name = "tokenVendorId")String vendor,
            @WebParam(name = "tokenSerialNum")String serialNum,
            @WebParam(name = "tokenPolicyId")String policyId,
            @WebParam(name = "inputSeeds")String[] inputSeeds,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "generateOTPBySerialNum", getShorterSessionToken(sessionToken), storeId, vendor, serialNum, policyId);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().generateOTPBySerialNum(sessionToken, storeId, vendor, serialNum, policyId, inputSeeds, lparams);
        } catch (Throwable t) {
            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Generates activation data for a serial number in online or offline mode. isOnlineMode must
     * be non-null, because its toString() runs for the entry log before the try block.
     */
    @WebMethod(operationName = "generateActivationData")
    @WebResult(name = "generateActivationDataResponse")
    public ChallengeTO generateActivationData(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "isOnlineMode")Boolean isOnlineMode,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "generateActivationData", getShorterSessionToken(sessionToken), tokenSerialNum, isOnlineMode.toString());
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);


            return ts().generateActivationData(sessionToken, tokenSerialNum, isOnlineMode, lparams);
        } catch (Throwable t) {
            handleException(t, false);

            return null;

        } finally {
            ml.exit();
        }

    }

    /**
     * Bypasses TokenService entirely. It rebuilds the Session from the token string and asks the
     * EventRepository instance for the cached delivery result of the token's OTP.
     */
    @WebMethod(operationName = "getOTPDeliveryStatus")
    @WebResult(name = "getOTPDeliveryStatusResponse")
    public DeliveryResult getOTPDeliveryStatus(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenUUID") String tokenUUID,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "getOTPDeliveryStatus", getShorterSessionToken(sessionToken), tokenUUID);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return EventRepository.getInstance().queryDeliveryResultWithCache(Session.restore(sessionToken), tokenUUID, lparams);

        } catch (Throwable t) {
            handleException(t, false);
            return null;

        } finally {
            ml.exit();
        }

    }

    /**
     * Returns the activation password string produced by the service. Only the shortened session
     * token is logged, not the vendor or the serial number.
     */
    @WebMethod(operationName = "generateActivationPassword")
    @WebResult(name = "generateActivationPasswordResponse")
    public String generateActivationPassword(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenVendorId") String tokenVendor,
            @WebParam(name = "tokenSerialNum") String tokenSerialNum,
            @WebParam(name = "params")SoapMap params
            )
            throws SoapException {

       final MethodLogger ml = MethodLogger.enter(log, "generateActivationPassword", getShorterSessionToken(sessionToken));

        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().generateActivationPassword(sessionToken, tokenVendor, tokenSerialNum, lparams);

        } catch (Throwable t) {
            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }

    }


    /**
     * Reports success as a Boolean. On a handled failure it returns the prepared FALSE value
     * instead of null, but only if the handler returns rather than throws.
     */
    @WebMethod(operationName = "generateActivationPasswordEx")
    @WebResult(name = "generateActivationPasswordExResponse")
    public Boolean generateActivationPasswordEx(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenVendorId") String tokenVendor,
            @WebParam(name = "tokenSerialNum") String tokenSerialNum,
            @WebParam(name = "midletLink") String midletLink,
            @WebParam(name = "eventNotificationPolicyId") String eventNotificationPolicyId,
            @WebParam(name = "params")SoapMap params )
            throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "generateActivationPasswordEx", getShorterSessionToken(sessionToken), midletLink, eventNotificationPolicyId);
        // Nothing reassigns this value, so it serves purely as the fallback result for the catch
        // block.
        Boolean success = Boolean.FALSE;
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().generateActivationPasswordEx(sessionToken, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, lparams);
        } catch (Throwable t) {
            handleException(t, false);
            return success;
        } finally {
            ml.exit();
        }

    }


    /**
     * Takes the same inputs as generateActivationPasswordEx but returns the service's result map,
     * converted into a SoapMap.
     */
    @WebMethod(operationName = "generateActivationPasswordEx2")
    @WebResult(name = "generateActivationPasswordEx2Response")
    public SoapMap generateActivationPasswordEx2(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenVendorId") String tokenVendor,
            @WebParam(name = "tokenSerialNum") String tokenSerialNum,
            @WebParam(name = "midletLink") String midletLink,
            @WebParam(name = "eventNotificationPolicyId") String eventNotificationPolicyId,
            @WebParam(name = "params")SoapMap params )
            throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "generateActivationPasswordEx2", getShorterSessionToken(sessionToken), midletLink, eventNotificationPolicyId);

        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            Map<String, Object> map =  ts().generateActivationPasswordEx2(sessionToken, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, lparams);
            return SoapHelper.toSoapMap(map);

        } catch (Throwable t) {
            handleException(t, false);

            return null;
        } finally {
            ml.exit();
        }

    }


    /**
     * Generates a challenge for a token found by store, vendor and serial number through a single
     * delegated call.
     */
    @WebMethod(operationName = "generateChallengeBySerialNum")
    @WebResult(name = "generateChallengeBySerialNumResponse")
    public ChallengeTO generateChallengeBySerialNum(@WebParam(name = "session") String sessionToken,
                                             @WebParam(name = "tokenStoreId")String tokenStoreId,
                                             @WebParam(name = "tokenVendorId")String tokenVendor,
                                             @WebParam(name = "tokenSerialNum")String tokenSerialNum,
                                             @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "generateChallengeBySerialNum", getShorterSessionToken(sessionToken), tokenStoreId, tokenVendor, tokenSerialNum);

        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().generateChallengeBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, lparams);

        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Generates an OTP for a token addressed by UUID instead of by serial number, passing the
     * policy and inputSeeds through.
     */
    @WebMethod(operationName = "generateOTP")
    @WebResult(name = "generateOTPResponse")
    public ChallengeTO generateOTP(@WebParam(name = "session") String sessionToken,
                            @WebParam(name = "tokenUUID")String tokenUUID,
                            @WebParam(name = "policyId")String policyId,
                            @WebParam(name = "inputSeeds")String[] inputSeeds,
                            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "generateOTP", getShorterSessionToken(sessionToken), tokenUUID, policyId);

        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            return ts().generateOTP(sessionToken, tokenUUID, policyId, inputSeeds, lparams);

        } catch (Throwable t) {
            handleException(t, false);
            return null;
        } finally {
            ml.exit();
        }

    }



    /**
     * Verifies an OTP for a token UUID and feeds the response time into ServerStatistics. Because
     * that happens in the finally block, it records failed and successful verifications alike.
     */
    @WebMethod(operationName = "verifyOTP")
    @WebResult(name = "verifyOTPResponse")
    public ChallengeTO verifyOTP(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenUUID")String tokenUUID,
            @WebParam(name = "otp")String otp,
            @WebParam(name = "params")SoapMap params
            ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "verifyOTP", getShorterSessionToken(sessionToken), tokenUUID);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().verifyOTP(sessionToken, tokenUUID, otp, lparams);
        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
            // The response time is read after ml.exit(), and all the statistics steps that follow
            // run even when an exception was handled above.
            long resp = ml.getRespTimeMilis();

            Calendar c = Calendar.getInstance();
            // Setting the time to resp milliseconds past the epoch makes the MILLISECOND field
            // equal to resp mod 1000 for non-negative values. For example, resp 2345 gives millis
            // 345, and (int) resp stays 2345.
            c.setTimeInMillis(resp);

            int millis = c.get(Calendar.MILLISECOND);

            ServerStatistics.setAuthnRespTime(millis, (int)resp);
        }

    }


    /**
     * Verifies a signature over a data array for a token found by serial number. The entry log
     * records the array length, or the text "null", rather than the data itself, and failures are
     * logged at warn level without a stack trace.
     */
    @WebMethod(operationName = "verifyDigitalSignatureBySerialNum")
    @WebResult(name = "verifyDigitalSignatureBySerialNumResponse")
    public ChallengeTO verifyDigitalSignatureBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "data")String[] data,
            @WebParam(name = "signature")String signature,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "verifyDigitalSignatureBySerialNum", getShorterSessionToken(sessionToken), tokenStoreId, tokenVendor, tokenSerialNum, data == null ? "null" : String.valueOf(data.length));

        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().verifyDigitalSignatureBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, data, signature, lparams);

        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Checks a challenge/response pair for a token found by serial number. The challenge is logged
     * on entry but the response is not.
     */
    @WebMethod(operationName = "verifyResponseBySerialNum")
    @WebResult(name = "verifyResponseBySerialNumResponse")
    public ChallengeTO verifyResponseBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "challenge")String challenge,
            @WebParam(name = "response")String response,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "verifyResponseBySerialNum", getShorterSessionToken(sessionToken), tokenStoreId, tokenVendor, tokenSerialNum, challenge);
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().verifyResponseBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, challenge, response, lparams);


        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Asks the service for the unlock code that matches a challenge for a token found by serial
     * number, and logs failures at warn level.
     */
    @WebMethod(operationName = "getUnlockTokenCodeBySerialNum")
    @WebResult(name = "getUnlockTokenCodeBySerialNumResponse")
    public ResultTO getUnlockTokenCodeBySerialNum(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "challenge")String challenge,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "getUnlockTokenCodeBySerialNum", getShorterSessionToken(sessionToken), tokenStoreId, tokenVendor, tokenSerialNum, challenge);
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            return ts().getUnlockTokenCodeBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, challenge, lparams);

        } catch (Throwable t) {
            handleException(t, true);
            return null;
        } finally {
            ml.exit();

        }

    }



    /**
     * Created eagerly with the endpoint instance, unlike ts, and used only by
     * performTokenAssignment.
     */
    private GenericTokenService gs = new GenericTokenService();

    /**
     * Builds one InstructionBean named "TokenAssignmentInstructionForUser" that carries the user,
     * store and segment, optional realm and status settings, and one child instruction for each
     * SubInstruction. It wraps that bean in a TokenAssignmentInstruction and executes it through
     * GenericTokenService with a Session rebuilt from the token string.
     */
    @WebMethod(operationName = "performTokenAssignment")
    @WebResult(name = "performTokenAssignmentResponse")
    public ResultTO performTokenAssignment(
            @WebParam(name = "session")String sessionToken,
            @WebParam(name = "userStoreId")String userStoreId,
            @WebParam(name = "userId")String userId,
            @WebParam(name = "segmentId")String segmentId,
            @WebParam(name = "subInstructions")SubInstruction[] subInstructions,
            @WebParam(name = "tokenAssignmentParams")TokenAssignmentParams tokenAssignmentParams,
            @WebParam(name = "params")SoapMap params) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "performTokenAssignment", getShorterSessionToken(sessionToken));

        try {
            // A null or empty array becomes an IllegalArgumentException, which the catch block
            // below passes to the named handler like any other failure.
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("TokenAssignmentInstructionForUser");

            // The user store id is stored under the key "storeId", alongside the segment and user
            // ids, which keep their own names.
            instruction.setStringParam("storeId", userStoreId);
            instruction.setStringParam("segmentId", segmentId);
            instruction.setStringParam("userId", userId);

            // Each optional field is copied only when it is non-null, so any absent field leaves
            // its key unset on the instruction.
            if (tokenAssignmentParams!=null) {
                if (tokenAssignmentParams.realmIdToAssign!=null) {
                    instruction.setStringParam("realmIdToAssign", tokenAssignmentParams.realmIdToAssign);
                }
                if (tokenAssignmentParams.realmIdToUnassign!=null) {
                    instruction.setStringParam("realmIdToUnassign", tokenAssignmentParams.realmIdToUnassign);
                }
                if (tokenAssignmentParams.tokenStatusAfterAssignment!=null) {
                    instruction.setStringParam("tokenStatusAfterAssignment", tokenAssignmentParams.tokenStatusAfterAssignment);
                }
                if (tokenAssignmentParams.tokenStatusAfterUnassignment!=null) {
                    instruction.setStringParam("tokenStatusAfterUnassignment", tokenAssignmentParams.tokenStatusAfterUnassignment);
                }
            }

            // Children are added in array order. A null array element would throw inside toBean's
            // call and be handled as a failure of the whole request.
            for (SubInstruction sub: subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            TokenAssignmentInstruction tai = TokenAssignmentInstruction.newInstance(instruction);

            // The ResultTO from execute is returned unchanged.
            return gs.execute(Session.restore(sessionToken), tai, lparams);


        } catch (Throwable t) {

            // This overload logs at error level with the operation name and the stack trace before
            // converting the Throwable.
            handleException("performTokenAssignment", t);
            return null;
        } finally {
            ml.exit();
        }

    }



    /**
     * Looks up the token by serial number and asks the service for the first activation message.
     * No state is kept in this class between the multi-device steps, and each step resolves the
     * token again from its identifiers.
     */
    @WebMethod(operationName = "multiDeviceActivationStep1")
    @WebResult(name = "multiDeviceActivationStep1")
    public ChallengeTO multiDeviceActivationStep1(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "multiDeviceActivationStep1", getShorterSessionToken(sessionToken));
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            // The lookup is shared by all four steps and always passes true as its flag.
            Token tok = ts().findTokenBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, true, lparams);
            return ts().generateActivationMessage1(sessionToken, tok, lparams);

        } catch (Throwable t) {

            handleException("multiDeviceActivationStep1", t);
            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Checks the device code the client sends back against the same token, found again by serial
     * number.
     */
    @WebMethod(operationName = "multiDeviceActivationStep2")
    @WebResult(name = "multiDeviceActivationStep2")
    public ChallengeTO multiDeviceActivationStep2(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "deviceCode")String deviceCode,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "multiDeviceActivationStep2", getShorterSessionToken(sessionToken));
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            Token tok = ts().findTokenBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, true, lparams);

            return ts().verifyDeviceCode(sessionToken, tok, deviceCode, lparams);


        } catch (Throwable t) {

            handleException("multiDeviceActivationStep2", t);
            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Generates the second activation message for the token, bound to the given deviceId.
     */
    @WebMethod(operationName = "multiDeviceActivationStep3")
    @WebResult(name = "multiDeviceActivationStep3")
    public ChallengeTO multiDeviceActivationStep3(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "deviceId")String deviceId,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "multiDeviceActivationStep3", getShorterSessionToken(sessionToken));
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            Token tok = ts().findTokenBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, true, lparams);

            return ts().generateActivationMessage2(sessionToken, tok, deviceId, lparams);


        } catch (Throwable t) {

            handleException("multiDeviceActivationStep3", t);
            return null;
        } finally {
            ml.exit();
        }

    }

    /**
     * Hands the response code and the signed message to the service for verification against the
     * token.
     */
    @WebMethod(operationName = "multiDeviceActivationStep4")
    @WebResult(name = "multiDeviceActivationStep4")
    public ChallengeTO multiDeviceActivationStep4(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "responseCode")String responseCode,
            @WebParam(name = "signedMessage")String signedMessage,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "multiDeviceActivationStep4", getShorterSessionToken(sessionToken));
        try {

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            Token tok = ts().findTokenBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, true, lparams);

            return ts().verifyResponseCode(sessionToken, tok, responseCode, signedMessage, lparams);


        } catch (Throwable t) {

            handleException("multiDeviceActivationStep4", t);
            return null;
        } finally {
            ml.exit();
        }

    }


    /**
     * Picks the message generator by an exact, case-sensitive match on msgRequestType:
     * "Challenge", "TransactionSignature" or "FreeText". Any other value returns null without an
     * error, and a null type throws and goes through the handler.
     */
    @WebMethod(operationName = "generateMessageRequest")
    @WebResult(name = "generateMessageRequest")
    public ChallengeTO generateMessageRequest(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "msgString")String msgString,
            @WebParam(name = "msgRequestType")String msgRequestType,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "generateMessageRequest", getShorterSessionToken(sessionToken));
        try {
            // The inner try/catch handles failures and the outer try only guarantees that
            // ml.exit() runs, which gives the same effect as the single try used elsewhere.
            try {
                Map<String, String> lparams = SoapHelper.toMap(params, null, true);
                Token tok = ts().findTokenBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, true, lparams);
                ChallengeTO c = null;
                if (msgRequestType.equals("Challenge")) {
                    c = ts().generateChallengeMsgRequest(sessionToken, tok, msgString, lparams);
                } else if (msgRequestType.equals("TransactionSignature")) {
                    // The TransactionSignature branch does not pass msgString to the service.
                    c = ts().generateTransactionMsgRequest(sessionToken, tok, lparams);
                } else if (msgRequestType.equals("FreeText")) {
                    c = ts().generateFreeTextMsgRequest(sessionToken, tok, msgString, lparams);
                }
                return c;
            } catch (Throwable t) {
                handleException("generateMessageRequest", t);
                return null;
            }


        } finally {
            ml.exit();
        }
    }


    /**
     * Verifies a signed message and its response code for a token found again by serial number.
     */
    @WebMethod(operationName = "verifyMessageSignature")
    @WebResult(name = "verifyMessageSignature")
    public ChallengeTO verifyMessageSignature(
            @WebParam(name = "session") String sessionToken,
            @WebParam(name = "tokenStoreId")String tokenStoreId,
            @WebParam(name = "tokenVendorId")String tokenVendor,
            @WebParam(name = "tokenSerialNum")String tokenSerialNum,
            @WebParam(name = "responseCode")String responseCode,
            @WebParam(name = "signedMessage")String signedMessage,
            @WebParam(name = "params")SoapMap params
    ) throws SoapException {
        final MethodLogger ml = MethodLogger.enter(log, "verifyMessageSignature", getShorterSessionToken(sessionToken));
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            Token tok = ts().findTokenBySerialNum(sessionToken, tokenStoreId, tokenVendor, tokenSerialNum, true, lparams);

            return ts().verifyMessageSignature(sessionToken, tok, responseCode, signedMessage, lparams);

        } catch (Throwable t) {

            handleException("verifyMessageSignature", t);
            return null;
        } finally {
            ml.exit();
        }

    }




    /**
     * Turns a SoapMap into rows of {key, value} strings built with toString(), so entries (a,1)
     * and (b,2) become {{"a","1"},{"b","2"}}. A null key or value in a non-null entry throws here.
     */
    static String[][] getArrays(SoapMap map) {
        // The array is sized from the entry count, and each row starts as two nulls, so a null
        // entry leaves its row as {null, null}.
        String[][] resArray = new String[map.getEntries().size()][2] ;

        if (map.getEntries() != null) {
            for(int i=0; i<map.getEntries().size(); i++) {
                if(map.getEntries().get(i) != null){
                    resArray[i] = new String[2];
                    resArray[i][0] = map.getEntries().get(i).key.toString();
                    resArray[i][1] = map.getEntries().get(i).value.toString();
                }
            }
        }
        return resArray;
    }

    /**
     * Creates the TokenService on first use under a lock on this endpoint instance. The second
     * null check stops two threads that both saw null from each creating one.
     */
    private TokenService ts() {
        if (ts == null) {
            synchronized (this) {
                if (ts == null) {
                    ts = new TokenService();
                }
            }
        }

        return ts;
    }

    /**
     * Limits how much of the session token reaches the logs. Null becomes the text "null", a token
     * shorter than 16 characters is returned whole, and a 40-character token yields its first 16
     * characters.
     */
    private final String getShorterSessionToken(final String sessionToken) {

        if (sessionToken == null) {
            return "null";
        }

        if (sessionToken.length() < 16) {
            return sessionToken;
        }

        return sessionToken.substring(0, 16);
    }

    /**
     * Used by the assignment, activation and message operations. It always logs at error level
     * with the operation name and the stack trace.
     */
    private static void handleException(final String methodName, Throwable t) throws SoapException {

        log.error("Exception occurred in "+methodName, t);
        SoapException.handleException(t);
    }

    /**
     * The isWarn flag chooses between a warn line with the message only and an error line with the
     * stack trace. The conversion to SoapException is the same either way.
     */
    private static void handleException(Throwable t, boolean isWarn) throws SoapException {
        if (isWarn) {
            log.warn("Exception, msg="+t.getMessage());
        } else {
            log.error("Exception, msg="+t.getMessage(), t);
        }

        SoapException.handleException(t);
    }


    /**
     * Chains two public operations of this class, verifyOTPBySerialNum and then
     * changeTokenStatusBySerialNum with the status Activated. Each inner call does its own entry
     * logging, exit logging and exception handling.
     */
    @WebMethod(operationName = "activateTokenByOTPSerial")
    @WebResult(name = "activateTokenByOTPSerialResponse")
    public ChallengeTO activateTokenByOTPSerial(
                                                @WebParam(name = "session") String sessionToken,
                                                @WebParam(name = "tokenStoreId") String tokenStoreId,
                                                @WebParam(name = "tokenVendorId") String tokenVendorId,
                                                @WebParam(name = "tokenSerialNum") String tokenSerialNum,
                                                @WebParam(name = "tokenOTP")String tokenOTP,
                                                @WebParam(name = "params")SoapMap params
    ) throws SoapException {

        final MethodLogger ml = MethodLogger.enter(log, "activateTokenByOTPSerial", getShorterSessionToken(sessionToken), tokenStoreId, tokenVendorId, tokenSerialNum);

        try {
            try  {
                // verifyOTPBySerialNum turns a null service result into an empty ChallengeTO, so
                // verifyMap is null only when its handler returned instead of throwing.
                ChallengeTO verifyMap = verifyOTPBySerialNum(sessionToken, tokenStoreId, tokenVendorId, tokenSerialNum, tokenOTP, params);

                // The status change runs whenever verification returns, whatever the returned
                // ChallengeTO contains, and its ResultTO is discarded.
                changeTokenStatusBySerialNum(sessionToken, tokenStoreId, tokenVendorId, tokenSerialNum, EnumConstant.ObjectStatus.Activated.name(), params);
                if (verifyMap != null) {
                    return verifyMap;
                }

            } catch (Throwable t) {
                handleException(t, false);
                return null;
            }
        } finally {
            ml.exit();
        }
        // Reached only when verifyMap was null after the status change.
        return null;
    }


}
