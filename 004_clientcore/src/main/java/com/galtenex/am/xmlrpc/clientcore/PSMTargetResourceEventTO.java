/*
 * Records one event on a target resource as keyed entries: the resource id and address, the event
 * type, time and message, and the client and gateway IPs. It also holds the SSO and credential
 * details and the auto-login agent data. Every field is a string except eventTime, which is a Date
 * read with getDate. Each setter and getter pair shares one key, so renaming the key on one side
 * alone splits the property.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * PSM target resource event.
 */
public class PSMTargetResourceEventTO extends DataTransferObject
{
    // getters/setters
    public String getTargetResourceId() {return getString("targetResourceId");}
    /**
     * The parameter is spelled tagetResourceId, but the key written is targetResourceId.
     */
    public void setTargetResourceId(String tagetResourceId){set("targetResourceId", tagetResourceId);}

    public String getEventType() {return getString("eventType");}
    public void setEventType(String eventType){set("eventType", eventType);}
    
    public String getRemoteClientIP() {return getString("remoteClientIP");}
    public void setRemoteClientIP(String remoteClientIP){set("remoteClientIP", remoteClientIP);}
    
    public Date getEventTime() {return getDate("eventTime");}
    public void setEventTime(Date eventTime){set("eventTime", eventTime);}
    
    public String getEventMessage() {return getString("eventMessage");}
    public void setEventMessage(String eventMessage){set("eventMessage", eventMessage);}
    
    public String getPsmGatewayIP() {return getString("psmGatewayIP");}
    public void setPsmGatewayIP(String psmGatewayIP){set("psmGatewayIP", psmGatewayIP);}
    
    public String getTargetResourceIp() {return getString("targetResourceIp");}
    public void setTargetResourceIp(String targetResourceIp){set("targetResourceIp", targetResourceIp);}
    
    /**
     * The port is kept as a string, so no numeric range check happens here.
     */
    public String getTargetResourcePort() {return getString("targetResourcePort");}
    public void setTargetResourcePort(String targetResourcePort){set("targetResourcePort", targetResourcePort);}
    
    /**
     * The key is spelled ssoProtocal and must stay identical in the getter and the setter.
     */
    public String getSsoProtocal() {return getString("ssoProtocal");}
    public void setSsoProtocal(String ssoProtocal){set("ssoProtocal", ssoProtocal);}
    
    public String getCredentialId() {return getString("credentialId");}
    public void setCredentialId(String credentialId){set("credentialId", credentialId);}
    
    public String getAutoLoginAgentType() {return getString("autoLoginAgentType");}
    public void setAutoLoginAgentType(String autoLoginAgentType){set("autoLoginAgentType", autoLoginAgentType);}

    public String getAutoLoginProcessName() {return getString("autoLoginProcessName");}
    public void setAutoLoginProcessName(String autoLoginProcessName){set("autoLoginProcessName", autoLoginProcessName);}

}
