package com.galtenex.am.dto.bean;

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

/**
 * LoginAccountTO contains containing the AccountOnGenome
 */
public class LoginAccountTO implements ITransferObject, ITransferObject.IMapSerializationHandler {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	@Property
	private String loginModuleId;

	@XmlAttribute
	@Property
	private EnumConstant.ObjectStatus status;

	@XmlAttribute
	@Property
	private Date startTime;

	@XmlAttribute
	@Property
	private Date endTime;

	@XmlAttribute
	@Property
	private int badLoginCount;

	@XmlAttribute
	@Property
	private boolean isForceChangePwd;

	@XmlAttribute
	@Property
	private Date lastPasswordChanged;

	@XmlAttribute
	@Property
	private Date lastStatusChanged;
	
	/**
	 * Every value keeps its runtime type through recordActualType, so values must be Serializable.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(type=SoapMap.class,value=MapXmlAdapter.class)
	@Property(type = HashMap.class, entryType = Serializable.class, recordActualType = true)
	private HashMap<String, Serializable> customAttrs = new HashMap<String, Serializable>();
	
	@XmlAttribute
	@Property
	private int badLoginCountForChangePwd;
	
	@XmlAttribute
	@Property
	private int statusChangeReason;
	
	@Property
	private Date pwdExpiryTime;
	@Property
	private String oldStatus;
	
    /**
	 * Get PasswordExpiryTime
	 * @return PasswordExpiryTime
	 */
	public Date getPwdExpiryTime() {
		return pwdExpiryTime;
	}

	/**
	 * Set PasswordExpiryTime
	 * @param pwdExpiryTime
	 */
	public void setPwdExpiryTimeFromPolicy(Date pwdExpiryTime) {
		this.pwdExpiryTime = pwdExpiryTime;
	}

	/**
	 * Value constant for 1(BadLoginCountExceeded For Login).
	 * @see LoginAccountTO#StatusChangeReason_BadLoginCountExceededForChgPwd
	 */
	public static final int StatusChangeReason_BadLoginCountExceededForLogin = 1;
	/**
	 * Value constant for 2(BadLoginCountExceeded For ChgPwd).
	 * @see LoginAccountTO#StatusChangeReason_BadLoginCountExceededForLogin
	 */
	public static final int StatusChangeReason_BadLoginCountExceededForChgPwd = 2;

	/**
	 * Make a new LoginAccountTO for data transfer object
	 */
	public LoginAccountTO() {
		
	}
	
	 /*
	  * Make a new LoginAccountTO for data transfer object
	  */
	public LoginAccountTO(String loginModuleId, EnumConstant.ObjectStatus status, Date startTime, Date endTime, int badLoginCount,
			boolean isForceChangePwd, Date lastPasswordChanged, Date lastStatusChanged) {
		this.loginModuleId = loginModuleId;
		this.status = status;
		setStartTime(startTime);
		setEndTime(endTime);
		this.badLoginCount = badLoginCount;
		this.isForceChangePwd = isForceChangePwd;
		this.lastPasswordChanged = lastPasswordChanged;
		setLastStatusChanged(lastStatusChanged);
	}
	
	/**
	 * Get Status
	 * @return ObjectStatus
	 */
	public EnumConstant.ObjectStatus getStatus() {
		return status;
	}

	/**
	 * Set Status
	 * @param status
	 */
	public void setStatus(EnumConstant.ObjectStatus status) {
		// The one-argument form resets statusChangeReason to 0, which is neither of the reason
		// constants below.
		setStatus(status,0);
	}
	
	/**
	 * Get StartTime
	 * @return StartTime
	 */
	public Date getStartTime() {
		// Returns a copy only for startTime; the other Date getters return the stored object.
		return startTime!=null? new Date(startTime.getTime()): null;
	}

	/**
	 * Set StartTime
	 * @param startTime
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * Get EndTime
	 * @return EndTime
	 */
	public Date getEndTime() {
		return endTime;
	}
	
	/**
	 * Set EndTime
	 * @param endTime
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Get IsForceChangePwd
	 * @return isForceChangePwd
	 */
	public boolean isForceChangePwd() {
		return isForceChangePwd;
	}
	
	/**
	 * Set IsForceChangePwd
	 * @param isForceChangePwd
	 */
	public void setForceChangePwd(boolean isForceChangePwd) {
		this.isForceChangePwd = isForceChangePwd;
	}
	
	/**
	 * Get BadLoginCount
	 * @return BadLoginCount
	 */
	public int getBadLoginCount() {
		return badLoginCount;
	}
	
	/**
	 * Set BadLoginCount
	 * @param count
	 */
	public void setBadLoginCount(int count) {
		this.badLoginCount = count;
	}
	
	/**
	 * Get LoginModuleId
	 * @return LoginModuleId
	 */
	public String getLoginModuleId() {
		return loginModuleId;
	}

	/**
	 * Get LastPasswordChanged
	 * @return LastPasswordChanged
	 */
	public Date getLastPasswordChanged() {
		return lastPasswordChanged;
	}

	/**
	 * Get LastStatusChanged
	 * @return LastStatusChanged
	 */
	public Date getLastStatusChanged() {
		return lastStatusChanged;
	}

	/**
	 * Set LastStatusChanged
	 * @param lastStatusChanged
	 */
	public void setLastStatusChanged(Date lastStatusChanged) {
		this.lastStatusChanged = lastStatusChanged;
	}

	/**
	 * Get CustomAttrs. 
	 * @return CustomAttrs
	 */
	public HashMap<String, Serializable> getCustomAttrs() {
		return customAttrs;
	}

	/**
	 * Set CustomAttrs. 
	 * @param customAttrs
	 */
	public void setCustomAttrs(HashMap<String, Serializable> customAttrs) {
		this.customAttrs = customAttrs;
	}

	/**
	 * Get BadLoginCountForChangePwd
	 * @return BadLoginCountForChangePwd
	 */
	public int getBadLoginCountForChangePwd() {
		return badLoginCountForChangePwd;
	}

	/**
	 * Set BadLoginCountForChangePwd
	 * @param badLoginCountForChangePwd
	 */
	public void setBadLoginCountForChangePwd(int badLoginCountForChangePwd) {
		this.badLoginCountForChangePwd = badLoginCountForChangePwd;
	}

	/**
	 * Get StatusChangeReason
	 * @return StatusChangeReason
	 */
	public int getStatusChangeReason() {
		return statusChangeReason;
	}

	/**
	 * Set Status by ObjectStatus and Reason
	 * @param status
	 * @param statusChangeReason
	 */
	public void setStatus(EnumConstant.ObjectStatus status,int statusChangeReason) {
		this.status = status;
		this.statusChangeReason = statusChangeReason;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.dto.ITransferObject.IMapSerializationHandler#deserialized(java.util.Map)
	 */
	@Override
	public void deserialized(Map<String, Object> map) {
		// A missing "_L_" key keeps the current value, and "0" turns into null, mirroring
		// toStringL; text that is not a number throws NumberFormatException.
		startTime = toDateL((String) map.get("startTime_L_"), startTime);
		endTime = toDateL((String) map.get("endTime_L_"), endTime);
		lastStatusChanged = toDateL((String) map.get("lastStatusChanged_L_"), lastStatusChanged);
	}
	
	/* (non-Javadoc)
	 * @see com.galtenex.am.dto.ITransferObject.IMapSerializationHandler#serialized(java.util.Map)
	 */
	@Override
	public void serialized(Map<String, Object> map) {
		// Dates are written as epoch milliseconds in text, with null written as "0", so a real
		// date at exactly epoch 0 comes back as null.
		map.put("startTime_L_", toStringL(startTime));
		map.put("endTime_L_", toStringL(endTime));
		map.put("lastStatusChanged_L_", toStringL(lastStatusChanged));
	}
	
	private static Date toDateL(String l,Date curr) {
		if (l == null)
			return curr;
		long t = Long.parseLong(l);
		if (t == 0)
			return null;
		return new Date(t);
	}
	private static String toStringL(Date curr) {
		if (curr == null)
			return "0";
		return String.valueOf(curr.getTime());
	}
	/**
	 * Get OldStatus
	 * @return OldStatus
	 */
	public String getOldStatus() {
		return oldStatus;
	}

	/**
	 * Set OldStatus
	 * @param oldStatus
	 */
	public void setOldStatus(String oldStatus) {
		this.oldStatus = oldStatus;
	}
}
