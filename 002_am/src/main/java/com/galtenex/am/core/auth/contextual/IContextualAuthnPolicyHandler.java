package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Map;

public interface IContextualAuthnPolicyHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions
{
    /**
     * Outcome of one policy evaluation. A denied result carries reason; sufficient means this
     * result alone grants access.
     */
    public static class EvalResult
    {
        /**
         * If user is denied to log in, this attribute should be set to true.
         */
        public boolean denied = false;
        
        /**
         * If the evaluation result says that this detail is sufficient to access
         * the entity (service+privilege) protected.
         */
        public boolean sufficient = false;
        
        /**
         * The reason that the detail is denied access.
         */
        public String reason;

        /**
         * Any remark on the evaluation.
         */
        public String remark;
    }

    /** 
     * Evaluate the user's current login against the policy.
     * 
     * @param policy The policy to evaluate against
     * @param session The session that the login will generate.
     * @param loginAttempt The nth login attempt
     * @param backinfo Additional login information.
     * @return Evaluation result
     * @throws QueryException Error during query
     */
    public EvalResult evaluateAfterLogin(
            IContextualAuthnPolicy policy, ISession session, 
            int loginAttempt, Map<String, String> backinfo) throws QueryException;
}
