/*
 * Turns a password whose clear value is a JSON object into a challenge response built from its
 * sid, session and rpin1 fields, and passes any other password through unchanged. The public
 * overloads differ in the attribute name that receives sid, "e2eeSid" or "HeaderUniqueId", and the
 * ICredential ones wrap the result in a new UserCredential. JSON errors are logged and rethrown as
 * AuthenticationException.OtherReasons.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.exception.AuthenticationException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LunaSARPINParser {
    private static final Logger log = LogManager.getLogger(LunaSARPINParser.class);
    
    public static Password parsePassword(Password credentialPwd) throws AuthenticationException {
        return parsePassword(credentialPwd, "e2eeSid");
    }
    
    public static ICredential parseSingPassPassword(ICredential credentialPwd) throws AuthenticationException {
        Preconditions.checkNull(credentialPwd, "Credential Password cannot be null.") ;
        return new UserCredential(parsePassword(credentialPwd.getPassword(), "HeaderUniqueId"));
        
    }
    
    public static ICredential parsePassword(ICredential credentialPwd) throws AuthenticationException {
        Preconditions.checkNull(credentialPwd, "Credential Password cannot be null.") ;
        return new UserCredential(parsePassword(credentialPwd.getPassword()));
    }

    
    private static Password parsePassword(Password credentialPwd, String valueForSid) throws AuthenticationException {
        String s = "";
        try {
            s = credentialPwd.getClearValue();
            // Only text starting with '{' and ending with '}' is parsed; e.g.
            // {"sid":"s1","rpin1":"p"} stores s1 under the sid attribute name and uses p as the
            // response.
            if (s != null && s.startsWith("{") && s.endsWith("}")) {
                
                final JSONObject jo = new JSONObject(s);
                ChallengeTO c = new ChallengeTO();
                // org.json's optString returns an empty string for a missing key, so an absent
                // sid, session or rpin1 becomes "" rather than null.
                c.setAttribute(valueForSid, jo.optString("sid"));
                String rSession = null;
                if (jo.optString("session") != null ) {
                    rSession = jo.optString("session");
                }
                c.setAttribute("session", rSession);
                credentialPwd = Password.newResponseForChallenge(jo.optString("rpin1"), c);
                
            }
            return credentialPwd;
            
        } catch (final JSONException e) {
            final StringBuilder sb = new StringBuilder();
            sb.append("parsePassword error=");
            log.error(sb.toString(), e);
            throw new AuthenticationException.OtherReasons(e.getMessage());
        }
    }
    
}
