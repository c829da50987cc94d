/*
 * Describes one login session: its token, authentication state, server, user, impersonator, where
 * and when it logged in, and the user's parent. It also holds a free-form attribute map and a
 * bit-flag word. The nested LoginModuleState class records the outcome for each login module. Only
 * the fields marked for XML or as properties carry the XML annotations. The remaining fields, such
 * as realm, user id, remote address and times, are plain fields reached through getters and
 * setters.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.MapXmlAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class SessionTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;

    @XmlAttribute
    @Property
	private String sessionToken;

    @XmlAttribute
    @Property
	private boolean authenticated;

    @XmlAttribute
    @Property
	private String serverId;

    @XmlAttribute
    @Property
	private String userUUID;

    @XmlAttribute
    @Property
	private String impersonatorUUID;

	private String realmId;

    @XmlAttribute
    @Property
	private String iid;

	private String userId;

	private String remoteAddress;

    @Property
	private String loginLocation;

    @Property
	private String loginUserAgent;

	private Date loginTime;

    public SessionTO()
    {
    }

    /**
     * Stores the token, authentication state, server id, user UUID and remote address. Every other
     * field keeps its default: null, an empty attribute map, or 0 for the flags.
     */
    public SessionTO(String sessionToken, boolean authenticated, String serverId, String userUUID, String remoteAddr)
    {
        this.sessionToken = sessionToken;
        this.authenticated = authenticated;
        this.serverId = serverId;
        this.userUUID = userUUID;
        this.remoteAddress = remoteAddr;
    }

    public SessionTO(String sessionToken, boolean authenticated, String serverId, String userUUID, String remoteAddr, Map<String,BasicType> responses)
    {
    	this(sessionToken, authenticated, serverId, userUUID, remoteAddr);
    }

    public String getSessionToken()
    {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken)
    {
        this.sessionToken = sessionToken;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getUserUUID()
    {
        return userUUID;
    }

    public String getImpersonatorUUID()
    {
        return impersonatorUUID;
    }

    public void setImpersonatorUUID(String uuid)
    {
        impersonatorUUID = uuid;
    }

    /**
     * Records one login module's result: whether it authenticated and checked its policy, whether
     * the password can or must be changed, and when it expires.
     */
    public static class LoginModuleState implements ITransferObject, Serializable
    {
		private static final long serialVersionUID = 1L;

	    @XmlAttribute
	    @Property
		private String loginModuleId;

	    @XmlAttribute
	    @Property
		private boolean authenticated;

	    @XmlAttribute
	    @Property
		private boolean policyChecked;

	    @XmlAttribute
	    @Property
		private boolean canChangePassword;

	    @XmlAttribute
	    @Property
		private boolean forceChangePassword;

	    @XmlAttribute
	    @Property
		private Date passwordExpiryDate;

	    /**
	     * Public and readable directly; no constructor or setter shown here assigns it, so it
	     * stays 0 unless set from outside.
	     */
	    @XmlAttribute
	    @Property
		public int forceChangePasswordReason;

	    public LoginModuleState()
	    {
		}
		public LoginModuleState(String loginModuleId, boolean authenticated, boolean policyChecked, boolean canChangePassword, boolean canResetPassword, boolean forceChangePassword, int badLoginCount, Date passwordExpiryWarning)
		{
			this.loginModuleId = loginModuleId;
			this.authenticated = authenticated;
			this.policyChecked = policyChecked;
			this.canChangePassword = canChangePassword;
			this.forceChangePassword = forceChangePassword;
			this.passwordExpiryDate = passwordExpiryWarning;
		}

		public Date getPasswordExpiryWarning()
		{
			return getPasswordExpiryDate();
		}

		public Date getPasswordExpiryDate()
		{
			// Returns a new Date with the same time, so changing the returned Date leaves the
			// stored expiry unchanged. A null expiry gives null.
			return passwordExpiryDate == null ? null : new Date(passwordExpiryDate.getTime());
		}

		public boolean isAuthenticated()
		{
			return authenticated;
		}
		
		public int getBadLoginCount()
		{
			return -1;
		}
		
		public boolean isCanChangePassword()
		{
			return canChangePassword;
		}
		
		public boolean isCanResetPassword()
		{
			return false;
		}
		
		public boolean isForceChangePassword()
		{
			return forceChangePassword;
		}

		public String getLoginModuleId()
		{
			return loginModuleId;
		}
		public boolean isPolicyChecked()
		{
			return policyChecked;
		}
    }

	public String getRemoteAddr()
	{
		return remoteAddress;
	}

	public void setRemoteAddr(String remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}

	public String getRealmId()
	{
		return realmId;
	}

	public void setRealmId(String realmId)
	{
		this.realmId = realmId;
	}

	public String getIId()
	{
		return iid;
	}

	public void setIId(String iid)
	{
		this.iid = iid;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String infoUserId)
	{
		this.userId = infoUserId;
	}

	private Date lastAccessTime = null;
	public void setLastAccessTime(Date lastAccessTime)
	{
		this.lastAccessTime = lastAccessTime;
	}
	
	public Date getLastAccessTime()
	{
		return lastAccessTime;
	}

	public String getLoginLocation()
	{
		return loginLocation;
	}

	public void setLoginLocation(String loginLocation)
	{
		this.loginLocation = loginLocation;
	}

	public Date getLoginTime()
	{
		return loginTime;
	}

	public void setLoginTime(Date loginTime)
	{
		this.loginTime = loginTime;
	}

	private String userParentUUID;
	private String userParentId;
	private String userParentDN;
	
	/**
	 * Copies the segment's UUID, id and DN at the time of the call, so later changes to seg are
	 * not reflected here. seg must be non-null.
	 */
	public void setUserParent(BaseObjectTO seg)
	{
		userParentUUID = seg.getUUID();
		userParentId = seg.getId();
		userParentDN = seg.getDN();
	}
	
	public String getUserParentUUID()
	{
		return userParentUUID;
	}
	
	public String getUserParentId()
	{
		return userParentId;
	}

	public String getUserParentDN()
	{
		return userParentDN;
	}

	public String getLoginUserAgent()
	{
		return loginUserAgent;
	}

	public void setLoginUserAgent(String loginUserAgent)
	{
		this.loginUserAgent = loginUserAgent;
	}

    /**
     * Written as an XML element through MapXmlAdapter, with SoapMap as its XML form. It starts as
     * an empty map.
     */
    @XmlElement
    @XmlJavaTypeAdapter(value = MapXmlAdapter.class, type=SoapMap.class)
    @Property(type=HashMap.class)
	private Map<String,String> attributes = new HashMap<String,String>();

	/**
	 * Returns the stored map itself, so callers can change the session's attributes through it.
	 */
	public Map<String,String> getAttributes()
	{
		return attributes;
	}

	/**
	 * Replaces the map reference, so a null argument leaves getAttributes returning null.
	 */
	public void setAttributes(Map<String, String> attributes)
	{
		this.attributes = attributes;
	}

	/**
	 * Bit set built from the FLAG_ constants below; 0 means no flag is set.
	 */
	@XmlAttribute
	@Property
	private long sessionFlags = 0;

	/**
	 * Each constant sets a separate bit, so flags can be combined with OR. For example,
	 * FLAG_INTERACTIVE | FLAG_IMPERSONATED is 5.
	 */
	public static final int FLAG_INTERACTIVE = 0x00000001;
	public static final int FLAG_CHECKED_RESTRICTIONS = 0x00000002;
	public static final int FLAG_IMPERSONATED = 0x00000004;

	public long getSessionFlags()
	{
		return sessionFlags;
	}

	public void setSessionFlags(long sessionFlags)
	{
		this.sessionFlags = sessionFlags;
	}

	/**
	 * ORs the bit in, so setting a flag twice leaves the result unchanged.
	 */
	public void setFlag(int flagConstant)
	{
		this.sessionFlags |= flagConstant;
	}

	/**
	 * The int complement is sign-extended to long, so ~0x1 becomes all ones except bit 0. This
	 * clears only that flag and keeps every higher bit. For example, 5 becomes 4.
	 */
	public void unsetFlag(int flagConstant)
	{
		this.sessionFlags &= ~flagConstant;
	}

	/**
	 * True only when every bit of the argument is set. For example, with flags 5, testing 3 gives
	 * false because bit 1 is clear. An argument of 0 always gives true.
	 */
	public boolean testFlag(int flagConstant)
	{
		return ((this.sessionFlags & flagConstant) == flagConstant);
	}
}
