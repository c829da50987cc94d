/*
 * Carries a user id together with a flag for whether it exists in UCM, a credential id type and a
 * privilege level, and gives users a natural order by user id so lists of them can be sorted.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMUserTO implements ITransferObject, Comparable<UCMUserTO> {

	private static final long serialVersionUID = 1L;

	private String userId;

	private boolean isExistInUcm;

	private String UcmCredentialIdType;

	private String privilegeLevel;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public boolean isExistInUcm() {
		return isExistInUcm;
	}

	public void setExistInUcm(boolean isExistInUcm) {
		this.isExistInUcm = isExistInUcm;
	}

	public String getUcmCredentialIdType() {
		return UcmCredentialIdType;
	}

	public void setUcmCredentialIdType(String ucmCredentialIdType) {
		UcmCredentialIdType = ucmCredentialIdType;
	}

	public String getPrivilegeLevel() {
		return privilegeLevel;
	}

	public void setPrivilegeLevel(String privilegeLevel) {
		this.privilegeLevel = privilegeLevel;
	}

	/**
	 * Orders by userId with String.compareTo, which is case-sensitive, so "Zed" sorts before
	 * "alice"; a null userId on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(UCMUserTO ucmUserTO) {
		return this.userId.compareTo(ucmUserTO.getUserId());
	}
	
	/**
	 * Produces text such as
	 * "userId=u1,isExistInUcm=true,UcmCredentialIdType=null,privilegeLevel=admin;", with unset
	 * strings printed as null.
	 */
	public String toString() {
		String res = "";
		res += "userId=" + getUserId() + ",";
		res += "isExistInUcm=" + isExistInUcm() + ",";
		res += "UcmCredentialIdType=" + getUcmCredentialIdType() + ",";
		res += "privilegeLevel=" + getPrivilegeLevel() + ";";
		return res;
	}
}
