/*
 * Extends BaseObjectInfoBean with public lists of a principal's own and inherited rights, own and
 * inherited application privileges, and ESSO entitlements, each bound as an XML element.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

/**
 * This is class to used principal information bean
 * 
 */
public class PrincipalInfoBean extends BaseObjectInfoBean {

	private static final long serialVersionUID = 1L;

	@XmlElement
	@Property(entryType = RightInfoBean.class)	
	public ArrayList<RightInfoBean> ownRights;
	
	@XmlElement
	@Property(entryType = RightInfoBean.class)	
	public ArrayList<RightInfoBean> inheritedRights;
	
	@XmlElement
	@Property(entryType = ESSOEntitlementEntryTO.class)	
	public ArrayList<ESSOEntitlementEntryTO> essoEntitlements;
	
	@XmlElement
	@Property(entryType = ApplicationPrivilegeInfoBean.class)	
	public ArrayList<ApplicationPrivilegeInfoBean> ownApplicationPrivileges;
	
	@XmlElement
	@Property(entryType = ApplicationPrivilegeInfoBean.class)	
	public ArrayList<ApplicationPrivilegeInfoBean> inheritedApplicationPrivileges;
}
