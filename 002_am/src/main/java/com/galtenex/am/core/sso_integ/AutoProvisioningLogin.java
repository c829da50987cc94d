/*
 * Verifies a login whose credential carries provisioning assertions in place of a password: the
 * credential's clear value is parsed as a JSON array of assertions, and the first UserIdentity in
 * it is used. The agent session token inside that assertion must restore to a session of the
 * configured agent user, or to a server session when the module's _UseServerSessionForAgent
 * attribute allows it. The asserted user id must also equal the id of the user already in the
 * session context. initialize must run first, since it loads the module and the agent that
 * authenticate checks against.
 */
package com.galtenex.am.core.sso_integ;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.ILoginHandler;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.SessionContext;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Let Login Module allow access by asserting set of user attributes.
 * Login is allowed if agent session is passed and assertion is good.
 */
public class AutoProvisioningLogin implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions {
    
    /**
     * Module attribute naming the agent user whose session may vouch for other users; initialize
     * fails when it is not set.
     */
    public static final AttributeDefinition DEF_Agent = new AttributeDefinition (
            "_Agent", AttributeTO.DataType.BASEOBJECT,  AttributeTO.EncryptionFlag.NO, true);

    /**
     * Module attribute that, when true, lets a server session stand in for the agent's session.
     */
    public static final AttributeDefinition DEF_UseServerSessionForAgent = new AttributeDefinition (
            "_UseServerSessionForAgent", AttributeTO.DataType.BOOLEAN,  AttributeTO.EncryptionFlag.NO, false);
    
    /**
     * Both definitions are exposed through the two getters below, as an array and as a map keyed
     * by String.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_Agent,
        DEF_UseServerSessionForAgent,
    };
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);


    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    
    
    private static Logger logger = Logger.getLogger(AutoProvisioningLogin.class);

    private IServerContext cx;
    private GenericRepository repo;
    private User agent;
    private ILoginModule module;
    private String storeId;

    /**
     * Each failed check ends in VerificationFailed, and returning normally means the login passes.
     * Any UserIdentity after the first in the array is ignored.
     */
    @Override
    public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params) throws AuthenticationException {
        if (credential.getPassword() == null || credential.getPassword().getClearValue() == null) {
            throw new AuthenticationException.VerificationFailed("No credential");
        }

        List<JSONObject> oo = Assertions.find("UserIdentity", credential.getPassword().getClearValue());
        if (oo.size() < 1) {
            throw new AuthenticationException.VerificationFailed("No UserIdentity assertion");
        }
        Assertions.UserIdentity ass = new Assertions.UserIdentity();
        ass.unmarshal(oo .get(0));

        // ------ Verify agent to be allowed login without own password
        Session session = Session.restore( ass.getAgentSessionToken() ); 
        // A server session skips the agent UUID check, so it is accepted only when the module
        // attribute is true.
        if (session.isServerSession()) {
            boolean allowed = module.getAttributeBooleanValue(DEF_UseServerSessionForAgent.getName());
            logger.debug ("serverSession is used; allowed="+allowed);
            if (!allowed) {
                throw new AuthenticationException.VerificationFailed ("Server session rejected as it is not explicitly enabled");
            }
        } else {
            // Otherwise the restored session must belong to the configured agent, compared by
            // UUID.
            if (!session.getUserUUID().equals(agent.getUUID())) {
                throw new AuthenticationException.VerificationFailed ("Agent session rejected");
            }
        }
        // check the session user matches the user id in the assertion
        if (!sessionContext.getUser().getId().equals(ass.getUserId())) {
            // The assertion may only vouch for the user already set on the session context, and
            // the ids are compared with exact string equality.
            throw new AuthenticationException.VerificationFailed ("UserId not matched: " + sessionContext.getUser().getId() + " vs " + ass.getUserId());
        }
    }

    /**
     * Casts baseObj to ILoginModule and reads the agent attribute from it. A missing agent stops
     * initialization with SecurityException, so authenticate never runs against a null agent.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        cx = ctx;
        module = (ILoginModule) baseObj;
        repo = new GenericRepository();
        agent = (User) baseObj.getAttributeBaseObjectValue(DEF_Agent.getName());
        if (agent == null) {
            throw new SystemException.SecurityException ("Agent not found");
        }

    }

}
