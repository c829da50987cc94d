/*
 * Holds web session settings: the idle time and total lifetime in seconds, a persistence flag, the
 * URL to go to after logout, and a list of user links with their window features and menu title.
 * Each accessor reads or writes one field, with no range checks.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.List;

public class WPESessionConfig implements ITransferObject {
	private static final long serialVersionUID = 1L;
	/**
	 * The ints default to 0 and the flag to false until set, and nothing here rejects negative
	 * values.
	 */
	private int sessionIdleTimeInSecs;
	private int sessionLifeTimeInSecs;
	private boolean isSessionPersistence;
	private String urlAfterLogout;
	private List<UrlTO> userUrls;	
	private String urlLinkWindowFeatures;
	private String urlMenuTitle;
	
	public int getSessionIdleTimeInSecs() {
		return sessionIdleTimeInSecs;
	}
	
	public void setSessionIdleTimeInSecs(int sessionIdleTimeInSecs) {
		this.sessionIdleTimeInSecs = sessionIdleTimeInSecs;
	}
	public int getSessionLifeTimeInSecs() {
		return sessionLifeTimeInSecs;
	}
	
	public void setSessionLifeTimeInSecs(int sessionLifeTimeInSecs) {
		this.sessionLifeTimeInSecs = sessionLifeTimeInSecs;
	}
	public boolean isSessionPersistence() {
		return isSessionPersistence;
	}
	public void setSessionPersistence(boolean isSessionPersistence) {
		this.isSessionPersistence = isSessionPersistence;
	}
	public String getUrlAfterLogout() {
		return urlAfterLogout;
	}
	public void setUrlAfterLogout(String urlAfterLogout) {
		this.urlAfterLogout = urlAfterLogout;
	}
	public List<UrlTO> getUserUrls() {
		return userUrls;
	}
	/**
	 * Stores the list reference itself, so later changes by the caller show through.
	 */
	public void setUserUrls(List<UrlTO> userUrls) {
		this.userUrls = userUrls;
	}
	public String getUrlLinkWindowFeatures() {
		return urlLinkWindowFeatures;
	}
	public void setUrlLinkWindowFeatures(String urlLinkWindowFeatures) {
		this.urlLinkWindowFeatures = urlLinkWindowFeatures;
	}
	public String getUrlMenuTitle() {
		return urlMenuTitle;
	}
	public void setUrlMenuTitle(String urlMenuTitle) {
		this.urlMenuTitle = urlMenuTitle;
	}

	
	
}
