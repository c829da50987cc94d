/*
 * Adapts a token to hardware-OTP login bookkeeping. For each device type, a bad-login count, a
 * lock flag and the last success and failure times are kept in a NAFHardwareOTPTokenState and
 * stored as JSON in the token's internal data under that device type id. A new object writes fresh
 * state for each given device type. restore reads one device type's state back and stamps the
 * request time that later success and failure records use. Login outcome methods change only the
 * in-memory state and, on a lock or an external status code, the token's status and history; the
 * JSON is rewritten only when setTokenInternalData is called.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NAFHardwareOTPToken implements INAFToken {
    /**
     * The wrapped token; the status updates and toToken cast it to Token, so it must be one.
     */
    private IToken token;
    /**
     * State for one device type; the public constructor writes this same object under every device
     * type it is given.
     */
    private NAFHardwareOTPTokenState tokenState;

    /**
     * Used only by restore, which sets both fields itself.
     */
    private NAFHardwareOTPToken() {
    }

    /**
     * Constructor
     * @param token
     * @param deviceTypeIDSet
     */
    public NAFHardwareOTPToken(IToken token,  Set<String> deviceTypeIDSet) {
        this.token = token;
        // Fresh state is unlocked with zero counts and a reqtime of 0, so success and failure
        // times recorded through this object stay 0 until setReqtime is called.
        tokenState = new NAFHardwareOTPTokenState();
        tokenState.setBadLoginCount(0);

        // An empty set writes nothing to the token's internal data.
        for (String deviceTypeId:deviceTypeIDSet) {
            setTokenInternalData(deviceTypeId);
        }
    }

    /**
     * Factory creation
     * @param token
     */
    public static NAFHardwareOTPToken restore(IToken token, String deviceTypeId) throws TokenException {
    	// the state is read from the token internal data stored under the device type
    	NAFHardwareOTPToken hardwareOTPToken = new NAFHardwareOTPToken();
        hardwareOTPToken.token = token;
        NAFHardwareOTPTokenState ts = new NAFHardwareOTPTokenState();
        JSONObject tsJSON = hardwareOTPToken.getTokenInternalData(deviceTypeId);
        // With no stored data for this device type, restore fails with TokenInvalidated instead of
        // starting from blank state.
        if (tsJSON == null) {
        	throw new TokenException.TokenInvalidated();
        }
        ts.setJSONData(tsJSON, deviceTypeId);
        hardwareOTPToken.tokenState = ts;
        // Stamps now as the request time, which setSucceedLogin and incrBadLoginCountOrLockToken
        // record as the success or failure time.
        hardwareOTPToken.setReqtime();
        return hardwareOTPToken;
    }

    @Override
    public void setTokenInternalData(String deviceTypeId) {
    	// Serializes the current state under deviceTypeId and passes the id as both of the first
    	// two arguments of setInternalData; a JSONException is rethrown unchecked as
    	// BaseRuntimeException.
    	try {
			JSONObject tkInternalData_JSONObj = new JSONObject(); // for token internal store
			tkInternalData_JSONObj = tokenState.toJSON(deviceTypeId);
			token.setInternalData(deviceTypeId, deviceTypeId, tkInternalData_JSONObj);
		} catch (JSONException e) {
			throw new BaseRuntimeException(e.getMessage(), e);
		}
	}
    
	private JSONObject getTokenInternalData(String deviceTypeId) {
        return token.getInternalData(deviceTypeId, "");
    }

    private static JSONObject getTokenInternalData(Token token, String deviceTypeId) {
        return token.getInternalData(deviceTypeId, "");
    }

    /**
     * Increase Bad Login Count
     * @param params
     */
    @Override
    public void incrBadLoginCountOrLockToken(ISession sess, Map<String, BasicType> params) {
        // The limit comes from the complete policy of the token's batch; a limit of 0 or less
        // turns locking off.
        ITokenPolicy policy = getCompleteTokenPolicy(token.getBatch());
        int maxLoginCount = policy.getAttributeIntegerValueWithDefault(NAFTokenPolicy.DEF_MaxBadLoginCount.getName());
        int badLoginCount = getBadLoginCount();
        badLoginCount++;
        setBadLoginCount(badLoginCount);
        // The failure time is the request time set by restore or setReqtime, not the current
        // clock.
        setLastFailedAuth(getReqtime());

        boolean thresholdReached = false;
        // With a limit of 3, a count of 2 becomes 3 and reaches the limit, so the state locks, the
        // token gets Locked status with reason 10403, and params receive thresholdExceeded true
        // and errorCount 3.
        if (maxLoginCount > 0 && badLoginCount >= maxLoginCount) {
            thresholdReached = true;
            setIsTokenStateLocked(true);

            updateStatusHistory(sess, 10403, "Denied by token policy - maximum failed attempts reached", EnumConstant.ObjectStatus.Locked, (Token) token);
        }
        // Both outputs are written on every call, whether or not the token locked.
        params.put("thresholdExceeded", BasicType.valueOf(thresholdReached));
        params.put("errorCount", BasicType.valueOf(badLoginCount));
    }

	/**
	 * Update token status on NAFToken status
	 * @param sess
	 * @param nafTokenStatusCode
	 * @param nafTokenStatusMessage
	 */
    @Override
    public void updateTokenStatusBasedOnNAFTokenStatus(ISession sess, int nafTokenStatusCode, String nafTokenStatusMessage) {
        // Only the lockout, revoked and suspended codes map to a token status; any other code
        // leaves the status and history untouched.
        boolean toBeUpdated = false;
        com.galtenex.am.dto.bean.EnumConstant.ObjectStatus objSts = null;

        if (nafTokenStatusCode == EnumConstant.NAFServiceStatusCode.Two_FA_Device_Is_Lockedout.intValue()) {
            objSts = EnumConstant.ObjectStatus.Locked;
            toBeUpdated = true;
        } else if (nafTokenStatusCode == EnumConstant.NAFServiceStatusCode.Two_FA_Device_is_Revoked.intValue()) {
            objSts = EnumConstant.ObjectStatus.Revoked;
            toBeUpdated = true;
        } else if (nafTokenStatusCode == EnumConstant.NAFServiceStatusCode.Two_FA_Device_is_Suspended.intValue()) {
            objSts = EnumConstant.ObjectStatus.Suspended;
            toBeUpdated = true;
        }

        if (toBeUpdated) {
            updateStatusHistory(sess, nafTokenStatusCode, nafTokenStatusMessage, objSts, (Token) token);
        }
    }

    /**
     * update token status history
     * @param sess
     * @param reasonCode
     * @param newStatus
     * @param tok
     */
    private void updateStatusHistory(ISession sess, int reasonCode, String nafTokenStatusMessage, EnumConstant.ObjectStatus newStatus, Token tok) {
        // Records the session user and the reason code in the history entry, then sets the new
        // status.
        tok.addStatusHistory(newStatus, sess.getUserUUID(), reasonCode, null);
        tok.setStatus(newStatus);
    }

    public int getBadLoginCount() {
        return tokenState.getBadLoginCount();
    }

    private void setBadLoginCount(int badLoginCount) {
        tokenState.setBadLoginCount(badLoginCount);
    }

	@Override
	public boolean isTokenStateLocked() {
		return tokenState.getLocked();
	}
    
    public void setIsTokenStateLocked(boolean locked) {
        tokenState.setLocked(locked);
    }

    public long getLastFailedAuth() {
        return tokenState.getLastFailedAuth();
    }

    public void setLastFailedAuth(long millis) {
        tokenState.setLastFailedAuth(millis);
    }

    @Override
    public void resetCustomTokenData() {
    	// Zeroing lastSuccAuth makes getValidityWindows return the resync windows until the next
    	// successful login.
    	setIsTokenStateLocked(false);
        setBadLoginCount(0);
        setLastFailedAuth(0);
        setLastSuccAuth(0);
    }

    @Override
    public void setSucceedLogin() {
        // Clears the failure count and unlocks but keeps lastFailedAuth. lastSuccAuth becomes the
        // request time, and it must be nonzero for getValidityWindows to use the normal windows.
        setBadLoginCount(0);
        setLastSuccAuth(getReqtime());

        setIsTokenStateLocked(false);
    }

    public long getLastSuccAuth() {
        return tokenState.getLastSuccAuth();
    }

    public void setLastSuccAuth(long millis) {
        tokenState.setLastSuccAuth(millis);
    }

    ITokenPolicy getCompleteTokenPolicy() {
    	return getCompleteTokenPolicy(token.getBatch());
    }

    ITokenPolicy getCompleteTokenPolicy(ITokenBatch batch) {
    	CachedObjectRepository cache = J2seServerContext.getInstance().getCachedObjectRepository();

        // An incomplete batch is reloaded in full from the cached repository before its policy
        // UUID is read; the policy is then fetched from the same repository.
        if (!batch.isComplete()) { //may actually be simple now so check if complete.
            batch = (ITokenBatch) cache.getObjectByUUID(batch.getUUID(), true);
        }
        
        return (ITokenPolicy) cache.getObjectByUUID(batch.getPolicy().getUUID(), true);
    }

    @Override
    public String getValidityWindows(String deviceTypeID) {
    	// A lastSuccAuth of 0, as on a new or reset token, selects the resync windows. Time-based
    	// and challenge-response devices share the time window, transaction signing uses the
    	// signature window, and any other device type gets the fixed string 200 for resync or 100
    	// otherwise. deviceTypeID must be non-null because equals is called on it.
    	ITokenPolicy p = getCompleteTokenPolicy();
        if (getLastSuccAuth() == 0) {
            // used for resync
            if (deviceTypeID.equals(EnumConstant.NAFDeviceType.Time_Based_OTP) ||
            		deviceTypeID.equals(EnumConstant.NAFDeviceType.Challenge_Response_OTP)) {
                return new Long(p.getAttributeLongValueWithDefault(NAFTokenPolicy.DEF_ResyncTimeWindow.getName())).toString();
            } else if (deviceTypeID.equals(EnumConstant.NAFDeviceType.Transaction_Signing_OTP)) {
                return new Long(p.getAttributeLongValueWithDefault(NAFTokenPolicy.DEF_ResyncSignatureWindow.getName())).toString();
            } else {
                return "200";
            }
        }
        
        if (deviceTypeID.equals(EnumConstant.NAFDeviceType.Time_Based_OTP) ||
        		deviceTypeID.equals(EnumConstant.NAFDeviceType.Challenge_Response_OTP)) {
            return new Long(p.getAttributeLongValueWithDefault(NAFTokenPolicy.DEF_TimeWindow.getName())).toString();
        } else if (deviceTypeID.equals(EnumConstant.NAFDeviceType.Transaction_Signing_OTP)) {
            return new Long(p.getAttributeLongValueWithDefault(NAFTokenPolicy.DEF_SignatureWindow.getName())).toString();
        } else {
            return "100";
        }
    }

	public long getReqtime() {
		return tokenState.getReqtime();
	}

	public void setReqtime() {
		// The UTC offset that getTimezoneMilis subtracts is always zero, so this stores the
		// current epoch milliseconds.
		tokenState.setReqtime(getUTCTimeInMilis());
	}

	/**
	 * Subtracts the given zone's offset at that instant. For example, with the UTC zone the
	 * result equals the input.
	 */
	private long getTimezoneMilis(long millis, TimeZone timezone) {
		// getOffset includes any daylight-saving shift in effect at that instant.
		int offset = timezone.getOffset(millis);
		return millis - offset;
	}

	private long getUTCTimeInMilis(long millis) {
		return getTimezoneMilis(millis,TimeZone.getTimeZone("UTC"));
	}

	private long getUTCTimeInMilis() {
		return getTimezoneMilis(System.currentTimeMillis(),TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Builds one display map per device type in HardwareOTPDevice, in that order, each parsed from
	 * the token's stored JSON for that type through a fresh state object.
	 */
	public static List<Map<String,String>> getTokenProperties(Token token) {
		List<Map<String,String>> listMap = new ArrayList<Map<String,String>>();

		for (String deviceTypeId: EnumConstant.NAFDeviceType.HardwareOTPDevice) {
			JSONObject internalData = getTokenInternalData(token, deviceTypeId);

	        NAFHardwareOTPTokenState ts = new NAFHardwareOTPTokenState();
	        ts.setJSONData(internalData, deviceTypeId);

	        listMap.add(ts.toMap());
		}

		return listMap;
	}

	@Override
	public Token toToken() {
		// The cast succeeds only when the wrapped IToken is a Token.
		return (Token)token;
	}
}
