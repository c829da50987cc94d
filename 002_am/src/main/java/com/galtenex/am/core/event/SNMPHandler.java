/*
 * Sends one message body as an SNMPv2c or SNMPv3 trap, using the host, port, OID and security
 * settings read from an SNMPDeliverer. run picks the path from the configured version, and each
 * path opens its own UDP session, binds the body as an OctetString under the configured OID and
 * sends it without waiting for a reply. The v3 path first registers a USM user that matches the
 * security level and sends a ScopedPDU to a UserTarget; the v2c path sends a plain PDU to a
 * CommunityTarget. Both paths keep the session in a field so that run can close it in its finally
 * block.
 */
package com.galtenex.am.core.event;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPHandler {
	private Logger logger = Logger.getLogger(SNMPHandler.class);
	private IMessage message;
	private SNMPDeliverer deliverer;
	/**
	 * Set by whichever submit path runs; it stays null if run throws before a session is created,
	 * which close tolerates.
	 */
	private Snmp snmp = null;

	
	
	/**
     * Creates a new trap handler.
     * 
     * @param deliverer
     * 			  The deliverer which provides the SNMP settings.
     */
    public SNMPHandler(SNMPDeliverer deliverer){
    	this.deliverer = deliverer;
    }
    public SNMPHandler(SNMPDeliverer deliverer, IMessage message) {
        this(deliverer);
        this.message = message;
    }
    /**
     * Logs each IOException and rethrows it wrapped in a RuntimeException, so callers only see
     * unchecked exceptions. The version is checked before any session opens, so an unsupported
     * version leaves snmp null. Under Java finally semantics, an IOException from close replaces
     * any exception already thrown by the send.
     */
    public void run() {
        try {
            try {
                // configured version 2 means SNMPv2c
                if (deliverer.getSNMPVersion() == 2)
							submitV2ShortMessage();
                else if (deliverer.getSNMPVersion() == SnmpConstants.version3)
                    submitV3ShortMessage();
                else
                    throw new RuntimeException("Message not set because of SNMPVersion wrongly specified, we only support version2c and 3!");
                
            } catch (IOException e) {
            	logger.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        } finally {
            //We should close the session regardless.
            try {
                close();
            } catch (IOException e) {
            	logger.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * NOAUTH_NOPRIV registers no user and leaves securityName and contextName null, so neither is
     * set on the target or the PDU. AUTH_NOPRIV registers the security name with the auth protocol
     * and password, and AUTH_PRIV also adds the privacy protocol and password. Any other level
     * throws before a session exists.
     */
    private void submitV3ShortMessage() throws IOException {
        UserTarget target;
        String securityLevelString = deliverer.getSecurityLevel();
        OctetString securityName = null;
        OctetString contextName = null;
        int securityLevel = 0;
        if (securityLevelString.equalsIgnoreCase("NOAUTH_NOPRIV")){
        	this.createSnmpSession(null,null, null, null,null);
        	securityLevel = SecurityLevel.NOAUTH_NOPRIV;
        }
        else if (securityLevelString.equalsIgnoreCase("AUTH_NOPRIV"))
        {
        	securityName = new OctetString(deliverer.getSecurityName());
        	contextName = new OctetString(deliverer.getContextName());
        	this.createSnmpSession(securityName,getEncryhptionProtocal(deliverer.getAuthProtocal()), new OctetString(deliverer.getAuthPassword()),null, null);
        	securityLevel = SecurityLevel.AUTH_NOPRIV;
        }
        else if (securityLevelString.equalsIgnoreCase("AUTH_PRIV"))
        {
        	securityName = new OctetString(deliverer.getSecurityName());
        	contextName = new OctetString(deliverer.getContextName());
        	this.createSnmpSession(securityName,getEncryhptionProtocal(deliverer.getAuthProtocal()), new OctetString(deliverer.getAuthPassword()),getPrivacyProtocal(deliverer.getPrivProtocal()), new OctetString(deliverer.getPrivPassword()));
        	securityLevel = SecurityLevel.AUTH_PRIV;
        }
        else
        	throw new RuntimeException("Message not set because of SecurityLevel wrongly specified!");
        
        target = new UserTarget();
        // snmp4j parses the host/port form, for example localhost/162.
        Address targetaddress = new UdpAddress(deliverer.getHost() +"/"+ deliverer.getPort());
        target.setAddress(targetaddress);
        target.setVersion (SnmpConstants.version3);
        target.setSecurityLevel(securityLevel);
        if(securityName != null)
        	target.setSecurityName(securityName);
        // A v3 trap needs a ScopedPDU to carry the context name; the type is set explicitly
        // because a new PDU defaults to GET.
        ScopedPDU trap = new ScopedPDU();
        trap.setType(PDU.TRAP);
        if(contextName != null)
        	trap.setContextName(contextName);
        		
		String oidString = deliverer.getOIDString();
        OID oid = new OID(oidString);
        Variable var = new OctetString(message.getBody());
        trap.add(new VariableBinding(oid, var)); 
		// A null user handle and null listener make this a fire-and-forget send with no response
		// awaited.
		snmp.send(trap, target, null, null);
        if (logger.isTraceEnabled()) {
            String msg = message.getBody();
            // A 12-character body is logged as its first 10 characters plus ..., while a body of
            // 11 characters or fewer is logged whole.
            if (msg.length() > 11)
                msg = msg.substring(0, 10) + "...";
            logger.trace("Message sent {content=" + msg + "}");
        }
    }
    /**
     * Stores the new session in the snmp field so close can release it. On every call it also
     * registers a USM with a newly created local engine ID in the process-wide SecurityModels
     * singleton. A user is added, keyed by its security name, only when a name is given.
     */
    private Snmp createSnmpSession(OctetString securityName, OID authProtocol, OctetString authPass, OID privacyProtocol, OctetString privacyPass) throws IOException {
    	TransportMapping transport = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);
        //add a default USM
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);
        if(securityName != null)
        {
        	UsmUser user = new UsmUser(securityName,authProtocol,authPass,privacyProtocol,privacyPass);
        	snmp.getUSM().addUser(securityName,user);
        }
        return snmp;
    }

    private void submitV2ShortMessage() throws IOException{
    	Address targetaddress = new UdpAddress(deliverer.getHost() +"/"+ deliverer.getPort());
    	CommunityTarget target = new CommunityTarget();
		target.setVersion (SnmpConstants.version2c);
		target.setAddress(targetaddress);
		TransportMapping transport = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);
        
        // Carries the same single binding as the v3 path, but in a plain PDU with no context name.
        PDU trap = new PDU();
        trap.setType(PDU.TRAP);
		
		String oidString = deliverer.getOIDString();
        OID oid = new OID(oidString);
        Variable var = new OctetString(message.getBody());
        trap.add(new VariableBinding(oid, var));
		snmp.send(trap, target, null, null);
	    if (logger.isTraceEnabled()) {
            String msg = message.getBody();
            if (msg.length() > 11)
                msg = msg.substring(0, 10) + "...";
            logger.trace("Message sent {content=" + msg + "}");
        }
	}
    
    
    /**
     * Matches MD5 or SHA-1, ignoring case, to the snmp4j auth protocol IDs; null or any other name
     * gives null.
     */
    private OID getEncryhptionProtocal(String protocalString)
    {
    	OID authProtocal = null;
    	if ( protocalString == null)
    		return null;
    	else if (protocalString.equalsIgnoreCase("MD5"))
    		authProtocal = AuthMD5.ID;
    	else if (protocalString.equalsIgnoreCase("SHA-1"))
    		authProtocal = AuthSHA.ID;
    	return authProtocal;
    }

    /**
     * Maps "DES", "3DES", "AES" or "AES128", "AES192" and "AES256", in any case, to the snmp4j
     * privacy protocol OID; null for null or any other name.
     */
    private OID getPrivacyProtocal(String protocalString)
    {
    	if (protocalString == null)
    		return null;
    	else if (protocalString.equalsIgnoreCase("DES"))
    		return PrivDES.ID;
    	else if (protocalString.equalsIgnoreCase("3DES"))
    		return Priv3DES.ID;
    	else if (protocalString.equalsIgnoreCase("AES") || protocalString.equalsIgnoreCase("AES128"))
    		return PrivAES128.ID;
    	else if (protocalString.equalsIgnoreCase("AES192"))
    		return PrivAES192.ID;
    	else if (protocalString.equalsIgnoreCase("AES256"))
    		return PrivAES256.ID;
    	return null;
    }
    
    /**
     * Closes the SNMP session, if one was opened.
     * @throws java.io.IOException
     */
    private void close() throws IOException {
        if (snmp != null)
        	snmp.close();
    }
}
