/*
 * Checks a user's password against a RADIUS server and turns the server's answer into a normal
 * return or an AuthenticationException. initialize must run first, because it loads the complete
 * login module whose attributes verifyPassword reads on every call. verifyPassword picks the
 * primary or secondary server from the shared serverIndexInUse, sends the password with optional
 * State and Calling-Station-Id attributes through RadiusClient, and maps the reply code: accept
 * returns, reject fails, and a challenge carries the server's reply message and State back to the
 * caller. A socket failure moves the index to the next server and retries.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.log4j.Logger;

public class RadiusLogin implements ILoginHandler, IModuleFeature.IVerifyPassword, IModuleFeature.IHasAttributeDefinitions {
	
	static Logger logger = Logger.getLogger(RadiusLogin.class);
	
	/**
	 * Shared by all logins through this handler. It only moves upward, and verifyPassword advances
	 * it under a lock only past the server that failed, so concurrent socket failures on one server
	 * move it by one.
	 */
	private volatile int serverIndexInUse = 0; //0-primary, 1-secondary; above 1 means all servers are down
	

    // attribute definition
	public static String ATTR_RadiusSharedSecret = "RadiusSharedSecret";
	/**
	 * The shared secret is stored with encryption, and it is the one primary attribute with no
	 * default value, so it can be null.
	 */
	public static AttributeDefinition DEF_RadiusSharedSecret = new AttributeDefinition(ATTR_RadiusSharedSecret, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, true);
    public static String ATTR_RadiusServerIP = "RadiusServerIP";
	/**
	 * Without a configured address the primary server is the local host.
	 */
	public static AttributeDefinition DEF_RadiusServerIP = new AttributeDefinition(ATTR_RadiusServerIP, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("127.0.0.1");
    public static String ATTR_RadiusServerPort = "RadiusServerPort";
    /**
     * 1812 is the standard RADIUS authentication port.
     */
    public static AttributeDefinition DEF_RadiusServerPort = new AttributeDefinition(ATTR_RadiusServerPort, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(1812);
    
    // support secondary server for failover
    public static String ATTR_RadiusSharedSecretSecondary = "RadiusSharedSecretSecondary";
	/**
	 * The secondary definitions pass false as the last flag, where the primary ones pass true, and
	 * they set no default values.
	 */
	public static AttributeDefinition DEF_RadiusSharedSecretSecondary = new AttributeDefinition(ATTR_RadiusSharedSecretSecondary, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
    public static String ATTR_RadiusServerIPSecondary = "RadiusServerIPSecondary";
	public static AttributeDefinition DEF_RadiusServerIPSecondary = new AttributeDefinition(ATTR_RadiusServerIPSecondary, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static String ATTR_RadiusServerPortSecondary = "RadiusServerPortSecondary";
    public static AttributeDefinition DEF_RadiusServerPortSecondary = new AttributeDefinition(ATTR_RadiusServerPortSecondary, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false);
    
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_RadiusSharedSecret, DEF_RadiusServerIP, DEF_RadiusServerPort, 
        DEF_RadiusSharedSecretSecondary, DEF_RadiusServerIPSecondary, DEF_RadiusServerPortSecondary
    };
    /**
     * Built once from the array above, so both getters hand out the same static instances on every
     * call.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    private IServerContext serverContext;
    private LoginModule completeModule;
    private ILoginModule loginModule;
    @Override
    public void initialize(IServerContext serverContext, IBaseObject module) {
        this.serverContext = serverContext;
        this.loginModule = (ILoginModule)module;
        completeModule = RealmRepository.getInstance().getCompleteLoginModule(loginModule.getId());
        String radiusServer = completeModule.getAttributeStringValueWithDefault(ATTR_RadiusServerIP);
        int radiusPort = completeModule.getAttributeIntegerValueWithDefault(ATTR_RadiusServerPort);
        String sharedSecret = completeModule.getAttributeStringValue(ATTR_RadiusSharedSecret);
        logger.info("RADIUS server=" + radiusServer + ",port=" + radiusPort + ",length of shared secret=" + (sharedSecret == null?"0":sharedSecret.length()));
    }

    @Override
    public void authenticate(SessionContext sessionCtx, ICredential credential, Map<String, String> params) throws AuthenticationException {
        verifyPassword(sessionCtx.getSession(), sessionCtx.getUser(), credential, params);
    }

    @Override
    public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params) throws AuthenticationException {
    
		String hostName = null;
		int accountingPort = 0;
		String sharedSecret = null; 
		
		// The volatile field is read once into a local, so the server choice and the failover
		// check after a failure both use the same value. For example, two threads read 0 and both
		// fail: the first raises the index to 1, the second sees 1 != 0 and leaves it, and both
		// retry on the secondary.
		int serverIndex = serverIndexInUse;
		if(serverIndex > 1){
			String reason = "All the Redius Servers are down, please make sure at least one of the servers is working and restart server to fail-back.";
            logger.error(reason);
			throw new AuthenticationException.SystemFailure(reason);
		}
		if(serverIndex == 0){
			hostName = completeModule.getAttributeStringValueWithDefault(ATTR_RadiusServerIP);
			accountingPort = completeModule.getAttributeIntegerValueWithDefault(ATTR_RadiusServerPort);
			sharedSecret = completeModule.getAttributeStringValue(ATTR_RadiusSharedSecret);
		}else if(serverIndex == 1){
			hostName = completeModule.getAttributeStringValueWithDefault(ATTR_RadiusServerIPSecondary);
			accountingPort = completeModule.getAttributeIntegerValueWithDefault(ATTR_RadiusServerPortSecondary);
			sharedSecret = completeModule.getAttributeStringValue(ATTR_RadiusSharedSecretSecondary);			
		}
        // params must not be null. A State value here is sent back to the server as attribute 24,
        // under the same key that a challenge below sets from the server's reply.
        String state = params.get("State");
        // support caller id
        String callingStationId = params.get("CallingStationId");

        String loginId = user.getId();
        ICredential passwordContext = credential;
        
        // RADIUS needs the clear password, which the client encodes with the shared secret.
        String authInfo = passwordContext.getPassword().getClearValue();                
        // The authentication port follows the selected server, like the accounting port.
        int authenticationPort = accountingPort;

        
        // 3 = Access-Reject
        int radiusReturnCode = 3;
        RadiusClient rc = null;

        try {
            rc = new RadiusClient(hostName, authenticationPort, accountingPort, sharedSecret, loginId);

            // Gathers the encoded optional attributes that are passed along with the password to
            // rc.authenticate.
            ByteArrayOutputStream radiusInputAttr = new ByteArrayOutputStream();
            if (state != null) {
                logger.info("otherParams.state=" + state);
                // 24 = State attribute
                rc.setAttribute(24, EncodingUtil.toBytes(state), radiusInputAttr);
            }
            if (callingStationId != null) {
                // 31 = Calling-Station-Id attribute
                rc.setAttribute(31, EncodingUtil.toBytes(callingStationId),
                    radiusInputAttr);
            }

            radiusReturnCode = rc.authenticate(authInfo, radiusInputAttr);
            
        } catch (Exception e) {
        	// Only socket errors and timeouts count as a server being down; other errors do not
        	// move the index.
        	if(e instanceof SocketException || e instanceof SocketTimeoutException ){
        		logger.error("Redius Servers No."+ serverIndex+" is down, please check and restart server to fail-back.");
            	synchronized (this) {
            		if (serverIndexInUse == serverIndex) {
            			serverIndexInUse++;
            		}
            	}
            	// Retries against the next server by recursion. Each socket failure moves the
            	// index past the failed server, so a call recurses at most twice before the index exceeds 1 and
            	// the guard at the top throws SystemFailure.
            	verifyPassword(userSession, user, credential, params);
            	return;
        	}else{
        		// After logging, control falls through to the switch with code 3.
        		logger.error(e);
        	}
        } finally {
            if (rc != null) {
                rc.close();
            }
        }

        // Codes follow RADIUS packet types: 2 Access-Accept, 3 Access-Reject, 11 Access-Challenge.
        switch (radiusReturnCode) {
            case 2: // Access-Accept
                return;

            case 3: // Access-Reject
                // rc is null when the RadiusClient constructor threw, so no reply message can be
                // logged.
                if(rc != null){
                    logger.warn("Login module: " + loginModule.getId() + "->Access Reject->" + rc.getReplyMessage());
                }
                throw new AuthenticationException.VerificationFailed();

            case 11: // Access-Challenge
                Challenge challenge = new Challenge();
                challenge.setCode(String.valueOf(11));
                challenge.setMessage(rc.getReplyMessage());

                // The server's State is copied into the challenge so that the caller's next
                // attempt can return it through params.
                byte[] stateFromRadiusServer = rc.getResponseAttrValue(24);
                if (stateFromRadiusServer != null) {
                    challenge.setAttribute("State", EncodingUtil.toString(stateFromRadiusServer));

                    logger.debug("stateFromRadiusServer=" + EncodingUtil.toString(stateFromRadiusServer));
                }
                logger.info("Login module: " + loginModule.getId() + "->Access Challenge->" 
                    + rc.getReplyMessage());
                throw new AuthenticationException.VerificationFailed(challenge.toChallengeTO());
            default:
                // Any other code from the server fails with OtherReasons instead of being treated
                // as a rejection.
                String errMsg = "Unknown RADIUS response code:" + radiusReturnCode;
                logger.info("Login module: " + loginModule.getId() + "," + errMsg);
                throw new AuthenticationException.OtherReasons(errMsg);
        }
    }
}
