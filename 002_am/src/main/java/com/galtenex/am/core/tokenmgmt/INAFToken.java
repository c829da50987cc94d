/*
 * Declares what a token must offer for login bookkeeping, device-type internal data, mapping NAF
 * status codes onto token status, and conversion to a Token.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.BasicType;

import java.util.Map;

public interface INAFToken {

	 void setSucceedLogin();

	 void incrBadLoginCountOrLockToken(ISession session, Map<String, BasicType> params);

	 void setTokenInternalData(String deviceTypeId);

	 boolean isTokenStateLocked();

	 void resetCustomTokenData();

	 Token toToken();

	 void updateTokenStatusBasedOnNAFTokenStatus(ISession session, int nafTokenStatusCode, String nafTokenStatusMessage);

	 String getValidityWindows(String deviceTypeID);

}
