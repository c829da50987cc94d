/*
 * Holds the authentication-side state of an account: realm id, status, validity start and end, the
 * time and address of the last login success and failure, logout and status-change times, whether
 * a realm is assigned, and custom attributes. Every accessor reads or writes its field directly,
 * with no checks. Date values are shared by reference rather than copied. Scalar fields are
 * written as XML attributes, while the custom attribute map becomes an XML element through a map
 * adapter.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.MapXmlAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This class contains the Authentication specific attributes of an account.
 */
public class AuthnAccountTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	@Property
	private String realmId;

	@XmlAttribute
	@Property
	private EnumConstant.ObjectStatus status;


	@Property
	@XmlAttribute
    private java.util.Date startTime;

	@Property
	@XmlAttribute
    private java.util.Date endTime;

	@Property
	@XmlAttribute
    private java.util.Date lastLoginSuccessTime;

	@Property
	@XmlAttribute
    private String lastLoginSuccessAddr;

	@Property
	@XmlAttribute
    private java.util.Date lastLoginFailureTime;

	@Property
	@XmlAttribute
    private String lastLoginFailureAddr;

	@Property
	@XmlAttribute
    private boolean realmAssigned;

	@Property
	@XmlAttribute
    private java.util.Date lastStatusChanged;

	@Property
	@XmlAttribute
    private java.util.Date lastLogoutTime;

	/**
	 * Starts as an empty map. Values only need to be Serializable, and the Property marker asks
	 * for their actual types to be recorded.
	 */
	@Property(type=HashMap.class, entryType=Serializable.class, recordActualType=true)
	@XmlElement
	@XmlJavaTypeAdapter(value = MapXmlAdapter.class, type=SoapMap.class)
	private HashMap<String, Serializable> customAttrs = new HashMap<String, Serializable>();

    	
    public java.util.Date getEndTime()
    {
        return this.endTime;
    }

    /**
     * The Date is stored as given, so later changes to the caller's object show up here. Nothing
     * checks it against startTime.
     */
    public void setEndTime(java.util.Date endTime)
    {
	this.endTime = endTime;
    }
    
	public String getRealmId()
	{
		return this.realmId;
	}

	public void setRealmId(String realmId)
	{
		this.realmId = realmId;
	}

    public java.util.Date getStartTime()
    {
        return this.startTime;
    }

    public void setStartTime(java.util.Date startTime)
    {
	this.startTime = startTime;
    }

    public EnumConstant.ObjectStatus getStatus()
    {
        return this.status;
    }

    public void setStatus(EnumConstant.ObjectStatus status)
    {
	this.status = status;
    }


    public String getLastLoginFailureAddr()
    {
        return this.lastLoginFailureAddr;
    }

    public void setLastLoginFailureAddr(String lastLoginFailureAddr)
    {
	this.lastLoginFailureAddr = lastLoginFailureAddr;
    }

    public java.util.Date getLastLoginFailureTime()
    {
        return this.lastLoginFailureTime;
    }

    public void setLastLoginFailureTime(java.util.Date lastLoginFailureTime)
    {
	this.lastLoginFailureTime = lastLoginFailureTime;
    }

    public String getLastLoginSuccessAddr()
    {
        return this.lastLoginSuccessAddr;
    }

    public void setLastLoginSuccessAddr(String lastLoginSuccessAddr)
    {
	this.lastLoginSuccessAddr = lastLoginSuccessAddr;
    }

    public java.util.Date getLastLoginSuccessTime()
    {
        return this.lastLoginSuccessTime;
    }

    public void setLastLoginSuccessTime(java.util.Date lastLoginSuccessTime)
    {
	this.lastLoginSuccessTime = lastLoginSuccessTime;
    }

    public boolean isRealmAssigned()
    {
        return this.realmAssigned;
    }

    public void setRealmAssigned(boolean realmAssigned)
    {
	this.realmAssigned = realmAssigned;
    }

    public java.util.Date getLastStatusChanged()
    {
        return this.lastStatusChanged;
    }

    public void setLastStatusChanged(java.util.Date lastStatusChanged)
    {
	this.lastStatusChanged = lastStatusChanged;
    }

    public java.util.Date getLastLogoutTime()
    {
        return this.lastLogoutTime;
    }

    public void setLastLogoutTime(java.util.Date lastLogoutTime)
    {
	this.lastLogoutTime = lastLogoutTime;
    }

    /**
     * Returns the live map, so changes through it alter this object.
     */
    public HashMap<String, Serializable> getCustomAttrs()
    {
		return this.customAttrs;
	}

	/**
	 * Replaces the whole map. After a null is passed, getCustomAttrs returns null.
	 */
	public void setCustomAttrs(HashMap<String, Serializable> customAttrs)
    {
		this.customAttrs = customAttrs;
	}
}
