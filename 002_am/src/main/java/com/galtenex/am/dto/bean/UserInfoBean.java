/*
 * Extends the principal's info with public lists of its groups, its authentication and login
 * accounts, its logout events, and its successful and failed login events. Each list is annotated
 * with its entry type so it can be built and filled generically. A token sharing id sits behind a
 * getter and setter.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class UserInfoBean extends PrincipalInfoBean implements ITransferObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The lists are public and start null; nothing in this class creates them.
	 */
	@XmlElement
	@Property(entryType = GroupInfoBean.class)
	public ArrayList<GroupInfoBean> groups;
	
	@XmlElement
	@Property(entryType = AuthnAccountTO.class)
	public ArrayList<AuthnAccountTO> authnAccounts;
	
	@XmlElement
	@Property(entryType = LoginAccountTO.class)
	public ArrayList<LoginAccountTO> loginAccounts;
	
	@XmlElement
	@Property(entryType = UserTO.LogoutEvent.class)
	public ArrayList<UserTO.LogoutEvent> logoutEvents;
	
	@XmlElement
	@Property(entryType = UserTO.LoginEventTO.class)
	public ArrayList<UserTO.LoginEventTO> loginSuccessfulEvents;
	
	@Property(entryType = UserTO.LoginEventTO.class)
	public ArrayList<UserTO.LoginEventTO> loginFailedEvents;
	
	@Property
	private String tokenSharingId;
	
	public String getTokenSharingId() {
		return tokenSharingId;
	}
	public void setTokenSharingId(String id) {
		this.tokenSharingId = id;
	}
	

}
