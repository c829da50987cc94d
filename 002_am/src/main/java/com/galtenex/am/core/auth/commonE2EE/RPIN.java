/*
 * Parses an RPIN string into an AxMxE2EEStruct and rejects it unless it holds a usable session id
 * and RPIN, or is flagged as an invalid pin.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEStruct;
import com.galtenex.am.dto.exception.AuthenticationException;

import org.apache.log4j.Logger;

/**
 * @exclude 
 * RPIN Utility
 *
 */
public class RPIN {
	/**
	 * Validate RPIN.
	 * 
	 * @param RPIN1
	 * @param log
	 * @throws AuthenticationException
	 */
    public static AxMxE2EEStruct validatePassword(String RPIN1, Logger log)
        throws AuthenticationException {
        AxMxE2EEStruct e2eeStruct = AxMxE2EEStruct.parseRPIN(RPIN1);
        String e2eeSid = e2eeStruct.sid;
        String rPin = e2eeStruct.rpin1;
        // A flagged invalid pin skips the format checks and always leads to VerificationFailed
        // below. An unflagged struct fails as InvalidE2EEParams when the session id or RPIN is
        // null or empty, or when retCode1 is non-zero.
        if (e2eeStruct.invalidPin1 == false
            && (e2eeSid == null || rPin == null || e2eeSid.length() == 0
                || rPin.length() == 0 || e2eeStruct.retCode1 != 0)) {
            log.warn("verifyPassword:Error: Invalid E2EE Param format, expected format is E2EE_SID,RPIN");
            AuthenticationException e = new AuthenticationException.InvalidE2EEParams(
                "Invalid E2EE Param format, expected format is E2EE_SID,RPIN");
            throw e;
        } else if (e2eeStruct.invalidPin1 == true) {
            log
                .warn("verifyPassword:Error: Invalid Pin treated as password not matched");
            AuthenticationException e = new AuthenticationException.VerificationFailed();
            e.setExtendedMessage("Invalid Pin treated as password not matched");
            throw e;
        }
        return e2eeStruct;
    }
}
