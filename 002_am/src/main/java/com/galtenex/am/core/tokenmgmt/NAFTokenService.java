/*
 * Connects token operations to a NAF SOAP service and mirrors their outcome in the local token
 * store. The public entry points first fill in empty service provider and authentication operator
 * ids from domain attributes and validate their inputs. They then load the local token by device
 * id under vendor NAF_EXTERNAL, restore its per-device-type state, call the SOAP port chosen by
 * service provider id, and turn any non-zero NAF status into an AuthenticationException through
 * translateNAFError. Authentication, challenge and transaction signing calls report an event,
 * return their outcome in an NAFResultTO and save the restored state in a finally block. Linking
 * and unlinking call NAF first, then create, assign, unassign or delete the local token.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.InvalidParameterException;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.tokenmgmt.GenericTokenService.EventReporter;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventType;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.NAFDeviceType;
import com.galtenex.am.dto.bean.EnumConstant.NAFServiceStatusCode;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.NAFResultTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached;
import com.galtenex.am.dto.exception.AuthenticationException.NotImplemented;
import com.galtenex.am.dto.exception.AuthenticationException.SystemFailure;
import com.galtenex.am.dto.exception.AuthenticationException.TokenNotActive;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.QueryException.ObjectNotFound;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.infra.NAFServiceProviderHandler;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.naf.ws.AuthenticationResponse;
import com.naf.ws.ChallengeResponse;
import com.naf.ws.DeviceRegistrationResponse;
import com.naf.ws.LinkResponse;
import com.naf.ws.RTAPServiceInterface;
import com.naf.ws.TransactionSigningVerificationResponse;
import com.naf.ws.UnlinkingResponse;
import com.naf.ws.VerificationResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Singleton vendor handler with resync support; every token lookup, creation, assignment and
 * deletion it performs uses vendor NAF_EXTERNAL.
 */
public class NAFTokenService implements ITokenVendorHandler, ITokenVendorHandler.Resyncable {
	final private static Logger log = LogManager.getLogger(NAFTokenService.class);
	/**
	 * Shared by every call; serial-number lookups and deletions through it always pass an empty
	 * store id and vendor NAF_EXTERNAL.
	 */
	private static TokenRepository repository = new TokenRepository();
    /**
     * Eager singleton returned by getInstance; the class keeps no mutable instance state, so one
     * object serves all callers.
     */
    private static final NAFTokenService instance = new NAFTokenService();
    
    /**
     * Message for the SystemFailure raised when the SOAP call fails with anything other than
     * ObjectNotFound; the cause's own message goes into the extended message.
     */
    private final String NAFConnectionFailedMsg = "Failed to establish connnection to NAF SOAP Service"; 

    public static NAFTokenService getInstance() {
        return instance;
    }

	/**
	 * Authentication Request, NAF offers a choice between two types 
	 * of Authentication which are: the Basic Authentication with 
	 * Time-based OTP, and Challenge- Based Authentication
	 * 
	 * @param session
	 * @param deviceId
	 * @param deviceType
	 * @param AOId
	 * @param SPId
	 * @param twoFAData
	 * @param E2EEFlag
	 * @param challenge
	 * @return NAFResultTO
	 * @throws AuthenticationException
	 */
	public NAFResultTO authenticationRequest(ISession session, String deviceId, 
			String deviceType, String AOId, String SPId, 
			String twoFAData, String E2EEFlag, String challenge) 
    		throws AuthenticationException {

		// A null or empty id falls back to the domain attributes ServiceProviderId and
		// AuthenticationOperatorId, so an explicit value always wins over the default.
		if (SPId == null || (SPId != null && SPId.length() == 0)){
			SPId = getDefaultServiceProviderId();
		}
		if (AOId == null || (AOId != null && AOId.length() == 0)){
			AOId = getDefaultAuthenticationOperatorId();
		}
		
		// These checks run before the try, so whatever they throw reaches the caller instead of
		// being folded into the returned NAFResultTO.
		Preconditions.checkEmptyString(deviceId,
				true, "Device Id cannot be an empty String");
		Preconditions.checkEmptyString(deviceType,
				true, "DeviceType cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");
		Preconditions.checkEmptyString(twoFAData,
				true, "Two FA Data cannot be an empty String");
		
        EventReporter reporter = null;
        IResponse res = null;
        AuthenticationResponse authResp = null;
        // Returned on every path: on success it holds NAF's status with code 0; on failure it
        // holds the code and message of the exception caught below.
        NAFResultTO c = new NAFResultTO();

        INAFToken rt = null;
        Map<String, String> params = new HashMap<String, String>();
        
        Token token = null;
        EventTypeTO eventType = null;
        try {        	
        	// An unknown device type is raised as TokenNotFound before the reporter exists, so the
        	// catch block builds a FAILED reporter whose event type is still null.
        	if (EnumConstant.NAFDeviceType.values.contains(deviceType) == false) {
        		throw new AuthenticationException.TokenNotFound("Invalid Device Type");
        	}
        	
        	// Picks the audit event: challenge-response devices report VerifyResponse and
        	// time-based devices VerifyOTP; any other listed type leaves eventType null.
        	if (deviceType.equals(EnumConstant.NAFDeviceType.Challenge_Response_OTP)) {
        		eventType = EventType.Token.VerifyResponse;
        	}
        	else if (deviceType.equals(EnumConstant.NAFDeviceType.Time_Based_OTP)) {
        		eventType = EventType.Token.VerifyOTP;
        	}
        	
        	// The lookup uses the server session rather than the caller's; a null result means no
        	// NAF_EXTERNAL token has this serial number.
        	token = this.getEditableToken(J2seServerContext.getInstance().getServerSession(), deviceId);
    		
    		if (token == null) {
    			throw new AuthenticationException.TokenNotFound("Token with device ID=" + deviceId + " not found.");
    		}
    		
            // Created once the token is known, so both success and failure events carry it; res
            // stays null and this method puts nothing into params.
            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
            		EventCategoryTO.Token, eventType, EventResult.SUCCESSFUL, 
            		token, res, null, null, null, null, null, params);

            // Throws TokenNotActive, before any NAF traffic, when the token's status is not one of
            // the domain's usable statuses.
            checkTokenStatus(token);
            
            // Restores the per-device-type state held in the token, which supplies the validity
            // windows and the login counting used below; device types outside HardwareOTPDevice
            // throw NotImplemented.
            rt = getRestoredToken(token, deviceType);
            if (log.isDebugEnabled() && rt == null) {
            	log.debug("restored token is null");
            }
            
            try {
            	// The 2FA data encoding is looked up by device type, and the validity windows come
            	// from the restored token. Any failure other than SystemFailure, including
            	// ObjectNotFound from getPort, goes to handleExceptionThrown, which always throws,
            	// so execution continues past this block only with a non-null response.
            	authResp = getPort(SPId).authenticationRequest(deviceId, deviceType, AOId, SPId, twoFAData, 
            			E2EEFlag, NAFDeviceType.TwoFADataEncodingByDeviceType.get(deviceType), rt.getValidityWindows(deviceType), 
            			challenge);
	        	if (authResp == null) {
	                throw new AuthenticationException.SystemFailure("Error calling NAF SOAP Service, null response returned");
	        	}
            } 
            catch (AuthenticationException.SystemFailure e) {
            	// Rethrown unchanged so that the null-response SystemFailure above is not
            	// rewrapped with the connection-failed message.
            	throw e;
            }
            catch (Throwable e) {
            	handleExceptionThrown(e);
            }
            if (log.isDebugEnabled()) {
            	log.debug("execute NAF authenticationRequest successfully -" + authResp.getStatusCode());
            }            
            c.setStatusCode(new Integer(authResp.getStatusCode()));
            c.setStatusMessage(authResp.getStatusMessage());
        	// Any non-zero NAF status is a failure. The restored token counts the bad attempt or
        	// locks, takes its status from the NAF code, and the translated exception carrying
        	// exceptionParams is thrown into the catch below, which returns c.
        	if (c.getStatusCode() != 0) {
		        Map<String, BasicType> exceptionParams = new HashMap<String, BasicType>();
        		rt.incrBadLoginCountOrLockToken(session, exceptionParams);
                rt.updateTokenStatusBasedOnNAFTokenStatus(session, c.getStatusCode(), c.getStatusMessage());
        		AuthenticationException ae = translateNAFError(c.getStatusCode(), c.getStatusMessage(), exceptionParams);
        		throw ae;
        	} 
        	// Code 0 marks success for callers; the success is recorded on the restored token,
        	// which the finally block then saves.
        	c.setCode(0);
        	c.setMessage(c.getStatusMessage());
        	rt.setSucceedLogin();
            reporter.reportSuccess(token, res);
		} catch (AuthenticationException e) {
        	c.setCode(e.getCode());
        	c.setMessage(e.getMessage());
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, eventType, EventResult.FAILED, 
	            		token, res, null, null, null, null, null, params);
        	}
        	reporter.reportError(null, e, token, params);
        	return c;
		} catch (Exception e) {
			// Unexpected exceptions are wrapped in OtherReasons, so c carries an
			// AuthenticationException code in this case as well.
			AuthenticationException authEx = new AuthenticationException.OtherReasons(e.getMessage());
        	c.setMessage(authEx.getMessage());
        	c.setCode(authEx.getCode());
        	log.error(e.getMessage(), e);
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, eventType, EventResult.FAILED, 
	            		token, res, null, null, null, null, null, params);
        	}
        	reporter.reportError(null, authEx, token, params);
        	return c;
		} finally {
			// Runs on every path, including the returns in the catch blocks. It does nothing when
			// rt is null, which happens when the method failed before the token state was
			// restored.
			this.saveTokenAndInternalData(session, rt, deviceType);
		}
	    return c;
	}

	/**
	 * Challenge Request: A customer calls his bank to authenticate and ask a 
	 * question such as customer’s balance, the networking interface calls the 
	 * challenge request SOAP API to obtain a challenge code and this code is 
	 * communicated to the customer. On the customer side, this challenge code is 
	 * provided as an input to the TOTP generation algorithm. The customer replies 
	 * to the challenge by providing the generated TOTP pin (aka New Pin). This 
	 * New Pin is communicated by the customer to the operator who calls the 
	 * authentication request SOAP API to verify the authenticity of the customer.
	 *   
	 * @param session
	 * @param deviceId
	 * @param deviceType
	 * @param AOId
	 * @param SPId
	 * @param requestType
	 * @return NAFResultTO
	 * @throws AuthenticationException
	 */
	public NAFResultTO challengeRequest(ISession session, String deviceId, 
			String deviceType, String AOId, String SPId, String requestType) 
    		throws AuthenticationException {

		if (SPId == null || (SPId != null && SPId.length() == 0)){
			SPId = getDefaultServiceProviderId();
		}
		if (AOId == null || (AOId != null && AOId.length() == 0)){
			AOId = getDefaultAuthenticationOperatorId();
		}

		Preconditions.checkEmptyString(deviceId,
				true, "Device Id cannot be an empty String");
		Preconditions.checkEmptyString(deviceType,
				true, "DeviceType cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");
		Preconditions.checkEmptyString(requestType,
				true, "Request Type cannot be an empty String");
		
        EventReporter reporter = null;
        IResponse res = null;
        NAFResultTO c = new NAFResultTO();

        INAFToken rt = null;
        Map<String, String> params = new HashMap<String, String>();

        Token token = null;
        
        ChallengeResponse challengeResp = null;

        // Built before the token lookup, so it holds a null token; reportSuccess and reportError
        // receive the token explicitly instead.
        reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
        		EventCategoryTO.Token, EventType.Token.GenerateChallenge, EventResult.SUCCESSFUL, 
        		token, res, null, null, null, null, null, params);

        try {
        	if (EnumConstant.NAFDeviceType.values.contains(deviceType) == false) {
        		throw new AuthenticationException.TokenNotFound("Invalid Device Type");
        	}
        	
        	token = this.getEditableToken(J2seServerContext.getInstance().getServerSession(), deviceId);
        	
        	// Request type "1" needs an existing usable token and restores its state, so that a
        	// failing NAF status can update the token's status. Other request types go to NAF
        	// without reading the token store.
        	if (requestType.equals("1")) {
        		if (token == null) {
        			throw new AuthenticationException.TokenNotFound("Token with device ID=" + deviceId + " not found.");
        		}
        		
                checkTokenStatus(token);

                // Only hardware OTP device types are restored; for any other type rt stays null
                // and the finally block saves nothing.
                if (NAFDeviceType.HardwareOTPDevice.contains(deviceType)) {
                	rt = (INAFToken) NAFHardwareOTPToken.restore(token, deviceType);
                } 
                
                if (log.isDebugEnabled() && rt == null) {
                	log.debug("restored token is null");
                }
        	}
            
            try {
            	challengeResp = getPort(SPId).challengeRequest(deviceId, deviceType, AOId, SPId, requestType);
            }
            catch (AuthenticationException.SystemFailure e) {
            	throw e;
            }
            catch (Throwable e){
            	handleExceptionThrown(e);
            }
            // The status code arrives as a string and goes through getStatusCode, so a null code
            // becomes -1 and is treated as a failure.
            c.setStatusCode(getStatusCode(challengeResp.getStatusCode()));
            c.setStatusMessage(challengeResp.getStatusMessage());
            // A null or empty challenge yields ""; otherwise the letters A to F are mapped to
            // digits, so "3B9f" becomes "3195".
            c.setChallenge(challengeResp.getChallenge() != null && challengeResp.getChallenge().length() > 0 ? getConvertedChallengeCode(challengeResp.getChallenge()) : "");            
            
        	if (c.getStatusCode() != 0) {
        		// the token is only restored for request type "1"
        		if (rt != null) {
        			rt.updateTokenStatusBasedOnNAFTokenStatus(session, c.getStatusCode(), c.getStatusMessage());
        		}
        		// No bad-login counting happens here: a failed challenge request only updates the
        		// token status and passes null params to translateNAFError.
        		AuthenticationException ae = translateNAFError(c.getStatusCode(), c.getStatusMessage(), null);
        		throw ae;
        	} 
        	c.setCode(0);
        	c.setMessage(c.getStatusMessage());
            reporter.reportSuccess(token, res);
		} catch (AuthenticationException e) {
        	c.setCode(e.getCode());
        	c.setMessage(e.getMessage());
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.GenerateChallenge, EventResult.FAILED, 
	            		token, res, null, null, null, null, null, params);
        	}
        	reporter.reportError(null, e, token, params);
        	return c;
		} catch (Exception e) {
        	c.setMessage(e.getMessage());
        	log.error(e.getMessage(), e);
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.GenerateChallenge, EventResult.FAILED, 
	            		token, res, null, null, null, null, null, params);
        	}
        	reporter.reportError(null, new AuthenticationException.OtherReasons(e.getMessage()), token, params);
        	return c;
		} finally {
			// Saves the restored state on every path; when requestType is not "1" or the device
			// type is not a hardware one, rt is null and nothing is written.
			this.saveTokenAndInternalData(session, rt, deviceType);
		}
	    return c;
	}

	/**
	 * Transaction Signing Verification Request
	 * 
	 * @param session
	 * @param deviceId
	 * @param deviceType
	 * @param AOId
	 * @param SPId
	 * @param twoFAData
	 * @param E2EEFlag
	 * @param transactionInfo
	 * @return NAFResultTO
	 * @throws AuthenticationException
	 */
	public NAFResultTO transactionSigningVerificationRequest(ISession session, String deviceId, 
			String deviceType, String AOId, String SPId, 
			String twoFAData, String E2EEFlag, String[] transactionInfo) 
    		throws AuthenticationException {

		if (SPId == null || (SPId != null && SPId.length() == 0)){
			SPId = getDefaultServiceProviderId();
		}
		if (AOId == null || (AOId != null && AOId.length() == 0)){
			AOId = getDefaultAuthenticationOperatorId();
		}

		// At most two transaction information strings are accepted; getHashedTrxInfos hashes them
		// before they are sent.
		if (transactionInfo != null && transactionInfo.length > 2) {
			throw new DataValidationException("Invalid number of transaction information");
		}
		Preconditions.checkEmptyString(deviceId,
				true, "Device Id cannot be an empty String");
		Preconditions.checkEmptyString(deviceType,
				true, "DeviceType cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");
		Preconditions.checkEmptyString(twoFAData,
				true, "Two FA Data cannot be an empty String");
        	
		// This check runs outside the try, so an invalid device type reaches the caller here as a
		// thrown TokenNotFound rather than inside a result.
		if (EnumConstant.NAFDeviceType.values.contains(deviceType) == false) {
    		throw new AuthenticationException.TokenNotFound("Invalid Device Type");
    	}
    	
        EventReporter reporter = null;
        IResponse res = null;
        NAFResultTO c = new NAFResultTO();

        INAFToken rt = null;
        Map<String, String> params = new HashMap<String, String>();
        
        Token token = null;
        
        TransactionSigningVerificationResponse trxSignResp = null;        

        reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
        		EventCategoryTO.Token, EventType.Token.VerifyDigitalSignature, EventResult.SUCCESSFUL, 
        		token, res, null, null, null, null, null, params);

        try {
        	if (EnumConstant.NAFDeviceType.values.contains(deviceType) == false) {
        		throw new AuthenticationException.TokenNotFound("Invalid Device Type");
        	}
        	        	
        	token = this.getEditableToken(J2seServerContext.getInstance().getServerSession(), deviceId);
        	
    		if (token == null) {
    			throw new AuthenticationException.TokenNotFound("Token with device ID=" + deviceId + " not found.");
    		}
    		
            // Same usable-status check as in authenticationRequest; only hardware OTP device types
            // get a restored state.
            checkTokenStatus(token);

            if (NAFDeviceType.HardwareOTPDevice.contains(deviceType)) {
            	rt = (INAFToken) NAFHardwareOTPToken.restore(token, deviceType);
            } 
                        
            if (log.isDebugEnabled() && rt == null) {
            	log.debug("restored token is null");
            }
        	
            try {
            	// Sends the hex SHA-1 of the joined transaction information together with the
            	// encoding and the validity windows of the restored token.
            	trxSignResp = getPort(SPId).transactionSigningVerificationRequest(deviceId, deviceType, 
            			AOId, SPId, twoFAData, E2EEFlag, NAFDeviceType.TwoFADataEncodingByDeviceType.get(deviceType), 
            			getHashedTrxInfos(transactionInfo), rt.getValidityWindows(deviceType));
            }
            catch (AuthenticationException.SystemFailure e) {
            	throw e;
            }
            catch (Throwable e){
            	handleExceptionThrown(e);
            }
        	
            c.setStatusCode(getStatusCode(trxSignResp.getStatusCode()));
            c.setStatusMessage(trxSignResp.getStatusMessage()); 
            
        	// A non-zero status counts as a failed attempt on the token, exactly as in
        	// authenticationRequest, and the translated exception is then thrown into the catch
        	// below.
        	if (c.getStatusCode() != 0) {
        		Map<String, BasicType> exceptionParams = new HashMap<String, BasicType>();
        		rt.incrBadLoginCountOrLockToken(session, exceptionParams);
                rt.updateTokenStatusBasedOnNAFTokenStatus(session, c.getStatusCode(), c.getStatusMessage());
        		AuthenticationException ae = translateNAFError(c.getStatusCode(), c.getStatusMessage(), exceptionParams);
        		throw ae;
        	} 
        	c.setCode(0);
        	c.setMessage(c.getStatusMessage());
            rt.setSucceedLogin();
            reporter.reportSuccess(token, res);
 		} catch (AuthenticationException e) {
        	c.setCode(e.getCode());
        	c.setMessage(e.getMessage());
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.VerifyDigitalSignature, EventResult.FAILED, 
	            		token, res, null, null, null, null, null, params);
        	}
	        // The caught exception is reported as the error.
	        reporter.reportError(null, e, token, params);
	    	return c;
		} catch (Exception e) {
        	c.setMessage(e.getMessage());
        	log.error(e.getMessage(), e);
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.VerifyDigitalSignature, EventResult.FAILED, 
	            		token, res, null, null, null, null, null, params);
        	}
        	reporter.reportError(null, new AuthenticationException.OtherReasons(e.getMessage()), token, params);
        	return c;
		} finally {
			// Logged on every path before the restored state is saved.
			log.info("saveTokenAndInternalData, deviceId=" + deviceId + ", deviceType=" + deviceType);			
			this.saveTokenAndInternalData(session, rt, deviceType);
		}
	    return c;
	}

	/**
	 * Device Registration Request
	 * 
	 * @param userIdentifierFlag
	 * @param userIdentifier
	 * @param AOId
	 * @param SPId
	 * @return NAFResultTO
	 * @throws AuthenticationException
	 */
	public NAFResultTO deviceRegistrationRequest(String userIdentifierFlag, String userIdentifier, String AOId, 
			String SPId) throws AuthenticationException {
		if (SPId == null || (SPId != null && SPId.length() == 0)){
			SPId = getDefaultServiceProviderId();
		}
		if (AOId == null || (AOId != null && AOId.length() == 0)){
			AOId = getDefaultAuthenticationOperatorId();
		}

		Preconditions.checkEmptyString(userIdentifierFlag,
				true, "User Identifier Flag cannot be an empty String");
		Preconditions.checkEmptyString(userIdentifier,
				true, "User Identifier cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");

		// No token, session or event reporting is involved here; anything thrown by getPort or the
		// SOAP call, including ObjectNotFound for an unknown provider, reaches the caller
		// unchanged.
		DeviceRegistrationResponse deviceRegResp = null;
        NAFResultTO c = new NAFResultTO();
        
        deviceRegResp = getPort(SPId).deviceRegistrationRequest(userIdentifierFlag, 
    			userIdentifier, AOId, SPId);
        translateNAFError(getStatusCode(deviceRegResp.getStatusCode()), deviceRegResp.getStatusMessage(), null);

        c.setStatusCode(getStatusCode(deviceRegResp.getStatusCode()));
        c.setStatusMessage(deviceRegResp.getStatusMessage());
        // Only this result carries a URL message, copied from the registration response.
        c.setURLMessage(deviceRegResp.getUrlMessage());
    	c.setCode(0);
    	c.setMessage(c.getStatusMessage());
		return c;
	}
	
	/**
	 * Link and assign token: There are 3 steps: 
	 * a. Prelink verification 
	 * b. Linking 
	 * c. Assign token 
	 * 
	 * @param session
	 * @param userStoreId
	 * @param userId
	 * @param deviceID
	 * @param twoFAData
	 * @param challenge
	 * @param tokenBatchId
	 * @param tokenGroupId
	 * @param extTokReqTO
	 * @param params
	 * @return NAFResultTO
	 * @throws UpdateException
	 * @throws TokenException
	 */
	@SuppressWarnings("unchecked")
	public NAFResultTO linkAndAssignToken(ISession session, 
			String userStoreId, String userId, String deviceID, String twoFAData, String challenge, 
			String tokenBatchId, String tokenGroupId, NAFTokenRequestTO extTokReqTO, Map params)
	    throws UpdateException, TokenException, AuthenticationException, DataValidationException {	
		
		// Both ids come from the request object and fall back to the domain defaults when they are
		// null or empty.
		String SPId = resolveSPId(extTokReqTO.getSPId());
		String AOId = resolveAOId(extTokReqTO.getAOId());

		String userUUID = null;
		IBaseObject user = null;
		// A user in a real store is loaded through that store's UserRepository; the dummy store
		// id, or a null one, goes through the GenericRepository lookup by id and class. The UUID
		// becomes the token holder, and the user object is passed on only for the event in
		// linkingRequest.
		if (userStoreId != null && !userStoreId.equals(IUserStore.DUMMY_USERSTORE_ID)) {
			user = (User) this.getUserRepository(userStoreId).findCompleteUserById(session, userId);
			if (user == null) {
				throw new QueryException.ObjectNotFound("User Id " + userId + "not found");
			}
			userUUID = user.getUUID();
		}
		else {
			GenericRepository gr = new GenericRepository();
			Map<String, String> p = new HashMap<String, String>();
			user = gr.findObjectByIdClass(session, IUserStore.DUMMY_USERSTORE_ID, 
					userId, ObjectClass.User, false, p);
			userUUID = user.getUUID();
		}
		
		// When the service provider enables prelink checking, verificationRequest must succeed
		// first. It throws on any NAF error, so linking is not attempted for an end user who fails
		// verification.
		boolean isPrelinkCheckingEnabled = getNAFServiceProviderHandlerBySPId(SPId).isPrelinkEndUserValidityCheckingEnabled();
		if (isPrelinkCheckingEnabled) {
			this.verificationRequest(session, extTokReqTO.getNAFUserName(), extTokReqTO.getUserIdentifierFlag(), extTokReqTO.getUserIdentifier(), AOId, SPId, params);
		}
		
		Preconditions.ensureParametersNotNull(extTokReqTO);
		Preconditions.checkEmptyString(extTokReqTO.getNAFUserName(),
				true, "NAF User Name cannot be an empty String");
		Preconditions.checkEmptyString(deviceID,
				true, "Device Id cannot be an empty String");
		Preconditions.checkEmptyString(extTokReqTO.getDeviceType(),
				true, "Device Type Identifier Flag cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");
		
	    // linkingRequest reports its own failures and returns them in the status code instead of
	    // throwing, so the local token work below runs only when NAF answered 0.
	    NAFResultTO c = this.linkingRequest(session, user, extTokReqTO.getNAFUserName(), deviceID, extTokReqTO.getDeviceType(), 
	    		AOId, SPId, twoFAData, extTokReqTO.getE2EEFlag(), NAFDeviceType.TwoFADataEncodingByDeviceType.get(extTokReqTO.getDeviceType()), challenge, params);
	    	    
	    if (c.getStatusCode() == 0) {
	    	Token token = getEditableToken(session, deviceID);
			// There is no local token with this serial yet, so one is created in the given batch
			// and group and then assigned to the user.
			if (token == null) {
				//token does not exist
		    	token = this.initNewTokenAssignGroupBatch(session, deviceID, tokenBatchId, tokenGroupId, userUUID, 
			    		"HardwareOTPDevice", params);
		    	this.assignTokenToUser(session, token, userUUID, params);
		    	if (log.isDebugEnabled()) {
					log.debug("Token -" + deviceID + " assigned to userUUID -" + userUUID);
				}
	    	}
			else {
				if (log.isDebugEnabled()) {
					log.debug("Token is not null");
				}
				// An existing token is assigned only if this user does not already hold it. When
				// it is assigned, the state for each device type is reset and the token is saved.
				boolean tokenAssigned = this.checkUserAssignedWithToken(
								session, userUUID, deviceID, null);
				if (!tokenAssigned) {
			    	this.assignTokenToUser(session, token, userUUID, params);
			    	this.updateTokenWithNewDeviceTypeTokenState(session, token);					
				}
			}
	    	
	    	// Only a successful link sets code 0 here; on failure c is returned with the status
	    	// code and message that linkingRequest set.
	    	c.setCode(0);
	    	c.setMessage(c.getStatusMessage());
	    }

	    return c;
	}

	/**
	 * Unlinks the device at NAF once for each hardware OTP device type, then unassigns the token
	 * from the user and deletes it locally. The token must already be assigned to the user, or
	 * DataValidationException is thrown. The value returned is the deletion result.
	 */
	@SuppressWarnings("unchecked")
	public ResultTO unlinkAndUnassignToken(ISession session, 
			String userStoreId, String userId, String deviceID, NAFTokenRequestTO tokenReqTO, String reasonCode, 
			String remark, Map params)
			throws UpdateException, TokenException, AuthenticationException, DataValidationException, InvalidParameterException {
				
		// Defaults apply when no request object is given; a given object can override each id on
		// its own, and an empty value falls back to the same default.
		String SPId = getDefaultServiceProviderId();
		String AOId = getDefaultAuthenticationOperatorId();

		if (tokenReqTO != null) {

			SPId = resolveSPId(tokenReqTO.getSPId());
			AOId = resolveAOId(tokenReqTO.getAOId());
		}
		
		String userUUID = null;
		if (userStoreId != null && !userStoreId.equals(IUserStore.DUMMY_USERSTORE_ID)) {
			User user = (User) this.getUserRepository(userStoreId).findCompleteUserById(session, userId);
			if (user == null) {
				throw new QueryException.ObjectNotFound("User Id " + userId + "not found");
			}
			userUUID = user.getUUID();
		}
		else {
			GenericRepository gr = new GenericRepository();
			Map<String, String> p = new HashMap<String, String>();
			IBaseObject u = gr.findObjectByIdClass(session, IUserStore.DUMMY_USERSTORE_ID, 
					userId, ObjectClass.User, false, p);
			userUUID = u.getUUID();
		}
		
		Map<String, Exception> exceptions = new HashMap<String, Exception>();

		// first check if the token is assigned to the user
		boolean tokenAssigned = this.checkUserAssignedWithToken(
						session, userUUID, deviceID, null);		
		
		if (tokenAssigned) {
			// Each hardware OTP device type is tried in turn, and a failure for one type does not
			// stop the loop; each iteration has its own reporter.
			for (String dt : NAFDeviceType.HardwareOTPDevice) {
		        EventReporter reporter = null;
				try
				{
					this.unlinkingRequest(session, deviceID, dt, AOId, SPId, reasonCode, remark, params);
				}
				catch (AuthenticationException e)
				{
					log.info("execute NAF unlinkingRequest for device Id [" + 
							deviceID + "] with device type -" + dt + ", status code=" + e.getExtendedCode() + 
							", status message=" + e.getExtendedMessage());
					// Invalid_2FA_Device_Type and Invalid_Device_ID answers are only logged and
					// not counted, so a device type that NAF rejects for this device does not
					// block the unassignment.
					if (e.getExtendedCode() != NAFServiceStatusCode.Invalid_2FA_Device_Type &&
						e.getExtendedCode() != NAFServiceStatusCode.Invalid_Device_ID) {
			        	if (reporter == null) {
				            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
				            		EventCategoryTO.Token, EventType.Token.Unassign, EventResult.FAILED, 
				            		null, null, null, null, null, null, null, null);
			        	}
			        	reporter.reportError(null, e, null, params);
						exceptions.put(dt, e);
					}
				}
				catch (Exception e)
				{
					exceptions.put(dt, e);
		        	log.error(e.getMessage(), e);
		        	if (reporter == null) {
			            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
			            		EventCategoryTO.Token, EventType.Token.Unassign, EventResult.FAILED, 
			            		null, null, null, null, null, null, null, null);
		        	}
		        	AuthenticationException authEx = new AuthenticationException.OtherReasons(e.getMessage());
		        	reporter.reportError(null, authEx, null, params);
				}
			}
			
			ResultTO rt = null;
			// Throws only when the number of failed device types reaches the number of hardware
			// OTP device types, that is, when every unlink failed. For example, with two types,
			// one counted failure and one success still let the token be unassigned and deleted.
			if (exceptions.size() != 0 && 
					exceptions.size() >= NAFDeviceType.HardwareOTPDevice.size()) {
				StringBuilder sb = new StringBuilder();
				for (String deviceType : exceptions.keySet()) {
					if (sb.length() > 0) sb.append(", ");
					sb.append("Unlink device type [").append(deviceType).append("] error:").append(exceptions.get(deviceType).getMessage());
				}
				// Joins every failure as "Unlink device type [type] error:message", separated by
				// commas, inside a single OtherReasons.
				throw new TokenException.ContainsAuthenticationException(new AuthenticationException.OtherReasons(sb.toString()));
			}
			
			// Unassigns through the token service with vendor NAF_EXTERNAL and then deletes the
			// token; the deletion result replaces the unassignment result.
			rt = J2seServerContext.getInstance().getTokenService().unassignTokenBySerialNum(
					session, "", "NAF_EXTERNAL", deviceID, userUUID, params);
			rt = this.deleteToken(deviceID, null);
			return rt;
		}
		else {
			throw new DataValidationException.CannotUnassignTokenNotAssignedToUser("Cannot unassign - token not assigned to user");
		}
	}
	
	/**
	 * Deletes by serial number under vendor NAF_EXTERNAL with the server session, whatever session
	 * the caller holds.
	 */
	private ResultTO deleteToken(String deviceId, Map<String, String> params) 
	throws UpdateException, AuthenticationException {
		Result result = repository.deleteTokenByTokenSerialNumber(J2seServerContext.getInstance().getServerSession(), 
				"", "NAF_EXTERNAL", deviceId, params);
		return result.toResultTO();
	}
	
	/**
	 * Used when an existing token gets a new holder. For each hardware OTP device type, the state
	 * is restored from the token, reset with resetCustomTokenData and written back into the same
	 * Token. The token and its internal data are then saved once.
	 */
	private void updateTokenWithNewDeviceTypeTokenState(ISession session, Token token) 
	throws TokenException {
		INAFToken rt = null;
		for (String deviceType : NAFDeviceType.HardwareOTPDevice) {
			rt = (INAFToken) NAFHardwareOTPToken.restore(token, deviceType);
			rt.resetCustomTokenData();
			rt.setTokenInternalData(deviceType);
		}
		TokenRepository.getTokenStoreHandler("").saveToken(session, token, true);
        GenericTokenService.saveInternalData(session, token);
	}
	
    /**
     * The Challenge serves only as an attribute holder for the FAILED Assign event. Failures
     * inside the try, whether from NAF or local, are reported and copied into c's status code and
     * message instead of being thrown.
     */
    private NAFResultTO linkingRequest(ISession session, IBaseObject user, String NAFUserName, String deviceId, 
		String deviceType, String AOId, String SPId,
		String twoFAData, String E2EEFlag, String twoFADataEncoding, String challenge, Map params) 
			throws AuthenticationException {

		Preconditions.checkEmptyString(NAFUserName,
				true, "NAF User Name cannot be an empty String");
		Preconditions.checkEmptyString(deviceId,
				true, "Device Id cannot be an empty String");
		Preconditions.checkEmptyString(deviceType,
				true, "Device Type Identifier Flag cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");

		LinkResponse linkResponse = null;
        NAFResultTO c = new NAFResultTO();
        
        EventReporter reporter = null;

        // Holds the serial number, holder name and vendor so that a failure event shows which
        // device was being linked.
        Challenge cto = new Challenge();
        
    	try {
        	if (EnumConstant.NAFDeviceType.values.contains(deviceType) == false) {
        		throw new AuthenticationException.TokenNotFound("Invalid Device Type");
        	}
    		
    		cto.setAttribute("tokenSerNum", deviceId);
    		cto.setAttribute("holderName", NAFUserName);
    		cto.setAttribute("vendorId", "NAF_EXTERNAL");

            try {
    	    	linkResponse = getPort(SPId).linkRequest(NAFUserName, deviceId, deviceType, AOId, SPId,
    			    		twoFAData, E2EEFlag, twoFADataEncoding, this.getValidityWindowsForLinkingRequest(SPId), challenge);
            }
            catch (AuthenticationException.SystemFailure e) {
            	throw e;
            }
            catch (Throwable e) {
            	handleExceptionThrown(e);
            }
    	    
    	    //for other status code NAF has returned
            AuthenticationException authExc = translateNAFError(getStatusCode(linkResponse.getStatusCode()), linkResponse.getStatusMessage(), null);
            // A null result means the code matched none of translateNAFError's error sets, so the
            // response's code and message are copied into c as they are.
            if (authExc != null) {
            	throw authExc;
            }
    	    
    	    c.setStatusCode(getStatusCode(linkResponse.getStatusCode()));
    	    c.setStatusMessage(linkResponse.getStatusMessage());

		} catch (AuthenticationException e) {
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.Assign, EventResult.FAILED, 
	            		user, cto, null, null, null, null, null, null);
        	}
        	reporter.reportError(null, e, null, params);
        	// The exception's own code replaces the NAF status, so callers compare c's status code
        	// with 0 to detect any failure.
        	c.setStatusCode(e.getCode());
        	c.setStatusMessage(e.getMessage());
		} catch (Exception e) {
        	log.error(e.getMessage(), e);
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.Assign, EventResult.FAILED, 
	            		user, cto, null, null, null, null, null, null);
        	}
        	AuthenticationException authEx = new AuthenticationException.OtherReasons(e.getMessage());
	        reporter.reportError(null, authEx, null, params);
		}
	    return c;
	}	    
	    
    /**
     * Unlike linkingRequest, this reports nothing itself and throws every failure to its caller;
     * unlinkAndUnassignToken decides which failures count.
     */
    private NAFResultTO unlinkingRequest(ISession session, String deviceId, String deviceType, String AOId, String SPId, 
    		String reasonCode, String remark, Map params) 
    		throws AuthenticationException, InvalidParameterException {

		Preconditions.checkEmptyString(deviceId,
				true, "Device Id cannot be an empty String");
		Preconditions.checkEmptyString(deviceType,
				true, "Device Type Identifier Flag cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");
		Preconditions.checkEmptyString(reasonCode,
				true, "Reason code cannot be an empty String");
		
    	if (EnumConstant.NAFDeviceType.values.contains(deviceType) == false) {
    		throw new AuthenticationException.TokenNotFound("Invalid Device Type");
    	}
    	
    	// The reason code must be one of the keys of
    	// EnumConstant.NAFReasonCode.UnlinkingReasonCodes; any other value throws
    	// InvalidParameterException before NAF is called.
    	if (EnumConstant.NAFReasonCode.UnlinkingReasonCodes.keySet().contains(reasonCode) == false) {
    		throw new InvalidParameterException("Invalid unlinking reason code");
    	}

		UnlinkingResponse linkResponse = null;
        NAFResultTO c = new NAFResultTO();

        linkResponse = getPort(SPId).unlinkingRequest(deviceId, deviceType, AOId, SPId,
	    		reasonCode, remark);

	    //for other status code NAF has returned
        AuthenticationException authExc = translateNAFError(getStatusCode(linkResponse.getStatusCode()), linkResponse.getStatusMessage(), null);
        if (authExc != null) {
        	throw authExc;
        }	
	    
	    c.setStatusCode(getStatusCode(linkResponse.getStatusCode()));
	    c.setStatusMessage(linkResponse.getStatusMessage());
	    
	    return c;
	}	    
	    
	/**
	 * Returns true on success and otherwise throws. Each failure is reported as an Assign FAILED
	 * event; NAF errors are rethrown as their AuthenticationException, and anything else is
	 * wrapped in TokenException.ContainsAuthenticationException.
	 */
	private boolean verificationRequest(ISession session, String NAFUserName, 
			String userIdentifierFlag, String userIdentifier, String AOId, String SPId, Map params) 
			throws AuthenticationException, TokenException {
		Preconditions.checkEmptyString(NAFUserName,
				true, "NAF user name cannot be an empty String");
		Preconditions.checkEmptyString(userIdentifierFlag,
				true, "User identifier flag cannot be an empty String");
		Preconditions.checkEmptyString(userIdentifier,
				true, "User identifier cannot be an empty String");
		Preconditions.checkEmptyString(AOId,
				true, "AO Id cannot be an empty String");
		Preconditions.checkEmptyString(SPId,
				true, "SP Id cannot be an empty String");

        NAFResultTO c = new NAFResultTO();
        
        EventReporter reporter = null;

        try {
        	VerificationResponse verificationResp = getPort(SPId).verificationRequest(NAFUserName, 
        			userIdentifier, userIdentifierFlag, AOId, SPId);
            AuthenticationException authExc = translateNAFError(getStatusCode(verificationResp.getStatusCode()), verificationResp.getStatusMessage(), null);
            if (authExc != null) {
            	throw authExc;
            }

            c.setStatusCode(getStatusCode(verificationResp.getStatusCode()));
            c.setStatusMessage(verificationResp.getStatusMessage());
            return true;
		} catch (AuthenticationException e) {
        	if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.Assign, EventResult.FAILED, 
	            		null, null, null, null, null, null, null, null);
        	}
        	reporter.reportError(null, e, null, params);
        	c.setStatusCode(e.getCode());
        	c.setStatusMessage(e.getMessage());
        	throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (reporter == null) {
	            reporter = new EventReporter(null, TypeUtil.listSingleValue(session), 
	            		EventCategoryTO.Token, EventType.Token.Assign, EventResult.FAILED, 
	            		null, null, null, null, null, null, null, null);
        	}
        	AuthenticationException authEx = new AuthenticationException.OtherReasons(e.getMessage());
	        reporter.reportError(null, authEx, null, params);
	        throw new TokenException.ContainsAuthenticationException(new AuthenticationException.OtherReasons("Error found during verifcation request:" + e.getMessage()));
		}
	}

    /**
     * Creates the local token for a device that has just been linked. It is activated with the
     * device id as its UUID, placed in the batch and group, and stored with its NAF internal data,
     * and AssignGroup and AssignBatch events are reported.
     */
    private Token initNewTokenAssignGroupBatch(ISession session, 
    		String tokenSerialNum, String tokenBatchId, String tokenGroupId, 
    		String userUUID, String deviceGroup, Map params) throws TokenException, AuthenticationException {
    	    	
		Preconditions.checkEmptyString(tokenBatchId,
				true, "tokenBatchId cannot be an empty String");
		Preconditions.checkNull(tokenBatchId, "tokenBatchId cannot be null");
		Preconditions.checkEmptyString(tokenGroupId,
				true, "tokenGroupId cannot be an empty String");
		Preconditions.checkNull(tokenGroupId, "tokenGroupId cannot be null");
    	
    	TokenBatch batch = (TokenBatch) QueryUtil.getCompleteObject(tokenBatchId, ObjectClass.TokenBatch);
    	if (batch == null) {
    		throw new QueryException.ObjectNotFound("Token Batch for Id [" + tokenBatchId + "] not found.");
    	}
    	TokenGroup group = null;
		group = (TokenGroup) QueryUtil.getCompleteObject(tokenGroupId, ObjectClass.TokenGroup);
		if (group == null) {
			QueryException q = new QueryException.ObjectNotFound("Token group not found for id="+tokenGroupId);
			throw q;
		}
		// The group is opened for editing before the token is added to it and saved through the
		// update service.
		group = (TokenGroup) J2seServerContext.getInstance().getUpdateService().edit(session, group, null);
		
    	Token token = (Token) J2seServerContext.getInstance().getUpdateService()
    	.create(Session.SERVER_SESSION, ObjectClass.Token, params);
        token.setStatus(EnumConstant.ObjectStatus.Activated);
        token.setUUID(tokenSerialNum);

        String serialNum = null;
		// An external UUID is reduced to its external part for the serial number, while the UUID
		// set above keeps the full value; a plain id is used for both.
		if (UUIDUtil.isExternal(tokenSerialNum)) {
			serialNum = UUIDUtil.getExternalUUID(tokenSerialNum);
		}
		else {
			serialNum = tokenSerialNum;
		}
		token.setVendorAndSerialNum("NAF_EXTERNAL", serialNum);
    	
		token.setAttribute("_SerialNum", serialNum, AttributeTO.DataType.STRING);
		token.setAttribute("_Model", "NAF_EXTERNAL", AttributeTO.DataType.STRING);

    	if (batch != null) {
    		token.setBatch(batch);
    	}
    	
    	// Wraps the token with the device type set that deviceGroup maps to; linkAndAssignToken
    	// passes "HardwareOTPDevice".
    	NAFHardwareOTPToken NAFToken = new NAFHardwareOTPToken(token, (Set) NAFDeviceType.DeviceGroup.get(deviceGroup));
    	
    	// One response object serves both events, so the tokenGroup attribute set before the group
    	// event is still present in the batch event.
    	IResponse tokenRes = this.getAssignedTokenGroupOrBatchResponse(token);
    	IResponse tokenBatchResp = tokenRes;
    	IResponse tokenGroupResp = tokenRes;
    	
    	group.addToken(token);
    	J2seServerContext.getInstance().getUpdateService().save(session, group, null);

        tokenGroupResp.setAttribute("tokenGroup", group.getName());
        TokenEvent.reportEvent(null, TypeUtil.listSingleValue(session), EventCategoryTO.Token, EventType.Token.AssignGroup, EventResult.SUCCESSFUL, token, tokenGroupResp, null, null, null, token.getId(), null, params);
    	
		if (log.isDebugEnabled()) {
			log.debug("saving new token created -" + tokenSerialNum);
		}
    	// What gets saved is the wrapper's toToken, followed by its internal data; the method
    	// returns the token object created above.
    	TokenRepository.getTokenStoreHandler("").saveToken(session, NAFToken.toToken(), true);
		if (log.isDebugEnabled()) {
			log.debug("saving new token internal data -" + tokenSerialNum);
		}
        GenericTokenService.saveInternalData(session, NAFToken.toToken());
    	
        tokenBatchResp.setAttribute("tokenBatch", batch.getName());
        TokenEvent.reportEvent(null, TypeUtil.listSingleValue(session), EventCategoryTO.Token, EventType.Token.AssignBatch, EventResult.SUCCESSFUL, batch, tokenBatchResp, null, null, null, token.getId(), null, params);

	    if (log.isDebugEnabled()) {
	    	log.debug("New token created -" + tokenSerialNum);
	    }
    	
    	return token;
    }

    /**
     * Challenge is used here only as a generic attribute container describing a single token for
     * the group and batch events.
     */
    private IResponse getAssignedTokenGroupOrBatchResponse(Token tok) {
    	IResponse res = new Challenge();
		res.setAttribute("tokenUUID", tok.getUUID());
		res.setAttribute("tokenSerNum", tok.getSerialNum());
		res.setAttribute("tokenCount", 1);
		res.setAttribute("tokenStatus", tok.getStatus().name());
		res.setAttribute("vendorId", tok.getVendor());
		return res;
    }
    
    private ResultTO assignTokenToUser(ISession session, Token token, String userUUID, Map<String, String> params) throws AuthenticationException, UpdateException, DataValidationException {    	
    	try {
        	// Adds the vendor filter to the caller's params map, so the map passed in is changed
        	// and must accept puts.
        	params.put(TokenConsts.TokenSearchKeys.VENDOR_EQUALS.name(), "NAF_EXTERNAL");
    		ITokenService gts = J2seServerContext.getInstance().getTokenService();
    		return gts.assignToken(session, "", token.getUUID(), userUUID, params);
    	} catch (AuthenticationException e) {
    		log.warn("assignToken error:"+e.getMessage(), e);
    		throw e;
    	} catch (UpdateException e) {
    		log.warn("assignToken error:"+e.getMessage(), e);
    		throw e;
		} catch (DataValidationException e) {
    		log.warn("assignToken error:"+e.getMessage(), e);
			throw e;
		}
    }
    
    /**
     * A null or blank id selects the system store; any other id is looked up, and a store that is
     * not found is tolerated only for the domain store id.
     */
    private UserRepository getUserRepository(String userStoreId) {
        IUserStore userStore = IUserStore.SYSTEM_STORE;
        if (null != userStoreId && userStoreId.trim().length() != 0) {
            userStore = RealmRepository.getInstance().getCompleteUserStore(userStoreId);
        }
        if (userStore == null && !userStoreId.equalsIgnoreCase(IUserStore.DOMAIN_STORE_ID)) {
            throw new QueryException.ObjectNotFound("User store " + userStoreId + " not found");
        }
        return new UserRepository(userStore);
    }

	/**
	 * Maps a NAF status code to the first matching exception category, checked in the order below,
	 * and keeps the code and message as extended fields. A code found in none of the sets yields
	 * null.
	 */
	private AuthenticationException translateNAFError(int statusCode, String errorMessage, 
			Map<String, BasicType> params) {
		AuthenticationException authExc = null;
		log.info("NAF returned status code=" + statusCode + ", error message=" + errorMessage);
		
		if (NAFServiceStatusCode.VerificationFailed.contains(new Integer(statusCode))) {
			authExc = new AuthenticationException.VerificationFailed();
			authExc.setExtendedCode(statusCode);
			authExc.setExtendedMessage(errorMessage);
		}
		else if (NAFServiceStatusCode.TokenValidationException.contains(statusCode)) {
			authExc = new AuthenticationException.TokenValidationError();
			authExc.setExtendedCode(statusCode);
			authExc.setExtendedMessage(errorMessage);
		}
		else if (NAFServiceStatusCode.TokenNotActive.contains(statusCode)) {
			authExc = new AuthenticationException.TokenNotActive();
			authExc.setExtendedCode(statusCode);
			authExc.setExtendedMessage(errorMessage);
		}
		else if (NAFServiceStatusCode.AccountNotEnabled.contains(statusCode)) {
			authExc = new AuthenticationException.AccountNotEnabled();
			authExc.setExtendedCode(statusCode);
			authExc.setExtendedMessage(errorMessage);
		}
		else if (NAFServiceStatusCode.OtherReasons.contains(statusCode)) {
			authExc = new AuthenticationException.OtherReasons();
			authExc.setExtendedCode(statusCode);
			authExc.setExtendedMessage(errorMessage);
		}
		// Callers that counted a failed attempt pass the map filled by
		// incrBadLoginCountOrLockToken, and its entries are copied into the exception's params.
		if (params != null) {
			authExc.getParams().putAll(params);
		}
		return authExc;
	}
	
	/**
	 * Returns the service provider's configured OTP window length as a string, or null when none
	 * is set.
	 */
	private String getValidityWindowsForLinkingRequest(String SPId) {
		NAFServiceProviderHandler sp = getNAFServiceProviderHandlerBySPId(SPId);
		String lengthOfValidityWindowOfOTP = sp.getLengthOfValidityWindowOfOTP();
		if (lengthOfValidityWindowOfOTP != null) {
			return lengthOfValidityWindowOfOTP.toString();
		}
		return null;
	}
	
	/**
	 * An unknown service provider id raises ObjectNotFound here. Callers that catch Throwable
	 * around the SOAP call turn it into SystemFailure through handleExceptionThrown; the other
	 * callers see ObjectNotFound itself.
	 */
	private RTAPServiceInterface getPort(String SPId) throws SystemFailure {
		NAFServiceProviderHandler conf = getNAFServiceProviderHandlerBySPId(SPId);
		if (conf != null) {
			return conf.getNAFServicePort();
		}
		throw new ObjectNotFound("Invalid Service Provider Id ["
				+ SPId + "], NAF connection cannot be established.");
	}
	
	/**
	 * Replaces each hex letter with a digit, mapping A or a to 0 up to F or f to 5, and leaves
	 * digits unchanged. Because replace swaps every occurrence, a letter that repeats is fully
	 * converted on its first visit.
	 */
	private String getConvertedChallengeCode(String challengeCode) {
		Map<Character, Character> convertionMap = new HashMap<Character, Character>();
		convertionMap.put('A', '0');
		convertionMap.put('a', '0');
		convertionMap.put('B', '1');
		convertionMap.put('b', '1');
		convertionMap.put('C', '2');
		convertionMap.put('c', '2');
		convertionMap.put('D', '3');
		convertionMap.put('d', '3');
		convertionMap.put('E', '4');
		convertionMap.put('e', '4');
		convertionMap.put('F', '5');
		convertionMap.put('f', '5');
		
		String returnChallenge = challengeCode;
		
		for(int count = 0; count < challengeCode.length(); count++){
			char c = challengeCode.charAt(count);
			if(Character.isDigit(c) == false){	// some character needed to be replaced
				Character charToReplaced = convertionMap.get(c);
				returnChallenge = returnChallenge.replace(c, charToReplaced);
			}
		}
		return returnChallenge;
	}
	
	/**
	 * Appends "FF" after each entry and pads an odd length with "F" so the string decodes to whole
	 * bytes. For example, ["12","345"] gives "12FF345FF", nine characters, padded to "12FF345FFF".
	 * Its five bytes are hashed with SHA-1, and the 20-byte digest is returned as 40 hex
	 * characters.
	 */
	private String getHashedTrxInfos(String[] trxInfos) {
		StringBuilder userInputFieldString = new StringBuilder();
		for (String trxInfo : trxInfos) {
			userInputFieldString.append(trxInfo);
			userInputFieldString.append("FF");
		}
		if (userInputFieldString.length()%2 != 0) {
			userInputFieldString.append("F");
		}
		return EncodingUtil.hexBinEncodeAsString(CryptoUtil.sha1Digest(EncodingUtil.hexBinDecode(userInputFieldString.toString())));
	}

	@Override
	public byte[] deserializeSecurityData(JSONObject securityData) {
		return null;
	}

	@Override
	public IResponse generateOTP(Token token, ITokenPolicy policy,
			String[] inputSeeds, Map<String, String> auditParams)
			throws TokenException {
		return null;
	}

	@Override
	public List<Map<String, String>> getTokenProperties(Token token,
			Map<String, String> params) throws TokenException {
		// Delegates to NAFHardwareOTPToken; the params map is not used.
		return NAFHardwareOTPToken.getTokenProperties(token);
	}

	@Override
	public IResponse initNewToken(Token token, ITokenPolicy policy,
			String[] inputSeeds, Map<String, Object> params)
			throws TokenException {
		return null;
	}


	@Override
	public List<TokenTO> readTokenSeedFile(ITokenBatch batch, String fileName,
			String initKey, String operKey, String adminKey,
			Map<String, String> params) throws TokenException {
		return null;
	}

	@Override
	public JSONObject serializeSecurityData(byte[] securityData) {
		return null;
	}

	@Override
	public IResponse verifyOTP(Token token, String otp,
			Map<String, String> params) throws TokenException {
		return null;
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {}
	
    /**
     * Finds the vendor handler for a token by the token's own vendor, through the token vendor
     * handler factory.
     */
    static ITokenVendorHandler getHandler(Token tok) {
    	return getHandler(tok.getVendor(), tok);
    }

    private static ITokenVendorHandler getHandler(String vendor, Token tok) {
    	return TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, tok);
    }
	
    /**
     * Returns null when no NAF_EXTERNAL token has this serial number. Otherwise the token is
     * reopened through GenericTokenService.editToken with the server session, whichever session
     * was used for the lookup.
     */
    private Token getEditableToken(ISession session, String serialNumber) {
		Map<String, String> params = new HashMap<String, String>();
		Token token = repository.findTokenBySerialNumber(session, "", "NAF_EXTERNAL", serialNumber, true, params);
		if (token != null) {
			token = GenericTokenService.editToken(J2seServerContext.getInstance().getServerSession(), 
					TokenRepository.getTokenStoreHandler(token), token.getUUID(), true, null);
		}
		return token;
	}

    /**
     * Reads the usable statuses from the domain attribute TokenStatusForUsableFunctions and
     * compares them with the status name. For example, if the attribute lists only Activated, a
     * token in any other status throws TokenNotActive.
     */
    private void checkTokenStatus(Token t) throws AuthenticationException {
        String[] stats = J2seServerContext.getInstance().getDomain().getAttributeStringMultiValuesWithDefault("TokenStatusForUsableFunctions");
        int k = -1;
        for (int i = 0; i < stats.length; i++) {
            if (stats[i].equals(t.getStatus().name())) {
                k = i;
                break;
            }
        }
        if (k < 0) {
        	log.debug("Token status=" + t.getStatus());
            TokenNotActive te = new TokenNotActive(t.getStatus(), "Token is not in usable function state: status=" + t.getStatus());
            throw te;
        }
    }

    /**
     * Only hardware OTP device types are supported; any other type throws NotImplemented.
     */
    private INAFToken getRestoredToken(Token t, String deviceType) throws AuthenticationException, TokenException {
    	INAFToken token = null;
    	if (NAFDeviceType.HardwareOTPDevice.contains(deviceType)) {
    		token = NAFHardwareOTPToken.restore(t, deviceType);
    	}    	
    	else {
    	    throw new NotImplemented(deviceType + " not implemented");
    	}
    	return token;
    }

    private void checkTokenAuthStateStatus(INAFToken token) throws AuthenticationException {
        boolean locked = token.isTokenStateLocked();
        if (locked) {
            DeniedByPolicyMaxFailedAttemptsReached e = new DeniedByPolicyMaxFailedAttemptsReached();
            throw e;
        }
    }

	/**
	 * Scans the holder's assignments in the default token store and matches them by serial number.
	 * Assignments without a token are skipped, and a holder with no assignments yields false.
	 */
	private boolean checkUserAssignedWithToken(ISession session, String userUUID, 
			String tokenSerialNum, Map params) {
		
		ITokenStoreHandler h = TokenRepository.getTokenStoreHandler("");
		List<TokenAssignment> ass = h.findTokenAssignmentsByHolder(session, userUUID, params);
		boolean assigned = false;
		if (ass.size() != 0) {
			for (TokenAssignment ta : ass) {
				Token foundToken = ta.getToken();
				if (foundToken != null) {
					if (foundToken.getSerialNum().equals(tokenSerialNum)) {
						assigned = true;
						break;
					}
				}
			}
		}
		return assigned;
	}
	
	/**
	 * The device-type state must be written into the Token before saving, because both the token
	 * and its internal data are saved from rt.toToken().
	 */
	private void saveTokenAndInternalData(ISession session, INAFToken rt, String deviceType) {
		if (rt != null) {
			rt.setTokenInternalData(deviceType);
			Token token = rt.toToken();
			TokenRepository.getTokenStoreHandler("").saveToken(session, token, true);
	        GenericTokenService.saveInternalData(session, token);
		}		
	}
	
	/**
	 * Returns the module handler registered under this service provider id, or null when there is
	 * none.
	 */
	public NAFServiceProviderHandler getNAFServiceProviderHandlerBySPId(String SPId) {
		NAFServiceProviderHandler conf = (NAFServiceProviderHandler) J2seServerContext.getInstance().getModuleHandler(ObjectClass.NAFServiceProvider, SPId);
		if (conf != null) {
			return conf;
		}
		return null;
	}
	
	/**
	 * Always throws a SystemFailure. An ObjectNotFound keeps its message and passes its code on as
	 * the extended code; anything else gets the fixed connection-failed message, with the cause's
	 * message as the extended message.
	 */
	private void handleExceptionThrown(Throwable e) throws AuthenticationException {
		log.error("Error connecting to NAF SOAP service", e);
		AuthenticationException t;
		
		if (e instanceof ObjectNotFound) {
			ObjectNotFound q = (ObjectNotFound) e;
			t = new SystemFailure(q.getMessage());
			t.setExtendedCode(q.getCode());
		}
		else {
			t = new SystemFailure(this.NAFConnectionFailedMsg);
			t.setExtendedMessage(e.getMessage());
		}
		throw t;
	}
	
	/**
	 * Reads the domain attribute ServiceProviderId with its default; the result may be null.
	 */
	private String getDefaultServiceProviderId() {
		String defaultSPId = J2seServerContext.getInstance().getDomain().getAttributeStringValueWithDefault("ServiceProviderId");
		if (defaultSPId == null) {
			return null;
		}
		return defaultSPId;
	}
	
	/**
	 * Reads the domain attribute AuthenticationOperatorId with its default; the result may be
	 * null.
	 */
	private String getDefaultAuthenticationOperatorId() {
		String defaultAOId = J2seServerContext.getInstance().getDomain().getAttributeStringValueWithDefault("AuthenticationOperatorId");
		if (defaultAOId == null) {
			return null;
		}
		return defaultAOId;
	}	
	
	private String resolveSPId(String SPId) {
		if (SPId == null || (SPId != null && SPId.length() == 0)){
			SPId = getDefaultServiceProviderId();
		}
		return SPId;
	}

	private String resolveAOId(String AOId) {
		if (AOId == null || (AOId != null && AOId.length() == 0)){
			AOId = getDefaultAuthenticationOperatorId();
		}
		return AOId;
	}

	/**
	 * Resets the NAF state for the device type named by the authMode param, or for every hardware
	 * OTP device type when that param is absent, and writes the result into the token's internal
	 * data. It makes no save call itself and always returns null.
	 */
	@Override
	public IResponse resyncToken(Token token, Map<String, String> params)
			throws TokenException {
		Challenge challenge = null;
		if (params != null && params.size() > 0 && params.get("authMode") != null) {
			String deviceType = params.get("authMode");
			INAFToken nafToken = NAFHardwareOTPToken.restore(token, deviceType);
			nafToken.resetCustomTokenData();
			nafToken.setTokenInternalData(deviceType);
		}
		else {
			INAFToken nafToken = null;
			for (String deviceType : NAFDeviceType.HardwareOTPDevice) {
				nafToken = NAFHardwareOTPToken.restore(token, deviceType);
				nafToken.resetCustomTokenData();
				nafToken.setTokenInternalData(deviceType);
			}
		}
		return challenge;
	}
	
	/**
	 * NAF returns status codes as strings: "0" becomes 0, null becomes -1 after a warning, and a
	 * non-numeric string makes the Integer constructor throw NumberFormatException.
	 */
	private int getStatusCode(String statusCode) {
		if (statusCode != null) {
			return new Integer(statusCode);
		}
		log.warn("status code returned from NAF AO is null!");
		return -1;
	}
}
