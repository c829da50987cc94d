package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Date;
import java.util.Map;

/**
 * Interface for password expiry handler.  It evaluates password expiration based on the password expiry policy.
 * It is designed to be implemented to provide important functionality for authentication.
 */
public interface IPasswordExpiryPolicyHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions {

    /**
     * Defaults deny access and request no password change. Expiry dates stay null unless the
     * evaluating handler sets them.
     */
    public static class EvalResult {
    	public boolean allowed = false;
    	public boolean forceChangePassword = false;
    	public Date pwdExpiryWarning = null;
    	public String remark; 
    	public Date pwdExpiryTime;
    }
    
    // Evaluates the password expiry policy for the given login module and session.
    public EvalResult evaluate(IPasswordExpiryPolicy pepol, ILoginModule loginMod, ISession sess, Map params) throws QueryException;
    
}
