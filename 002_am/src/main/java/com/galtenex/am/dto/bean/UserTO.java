/*
 * Describes a user on top of PrincipalTO: the UUIDs of its groups, its login, authentication and
 * challenge-question accounts keyed by string, its last successful login, last failed login and
 * last logout, a token sharing id and a photo URL. The collections start empty, and the getters
 * hand out the live maps and set, so callers edit them in place. Within this class, only
 * setChallengQuestionAnswer and removeChallengeQuestionAccount change the challenge-question map
 * themselves. The nested LoginEventTO and LogoutEvent hold event details as public fields.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class UserTO extends PrincipalTO {

	private static final long serialVersionUID = 1L;

	@Property(type = HashSet.class, entryType = String.class)
	private Set<String> groupUUIDs = new HashSet<String>();

	@Property(type = HashMap.class, entryType = LoginAccountTO.class)
	private Map<String, LoginAccountTO> loginAccounts = new HashMap<String, LoginAccountTO>();

	@Property(type = HashMap.class, entryType = AuthnAccountTO.class)
	private Map<String, AuthnAccountTO> authnAccounts = new HashMap<String, AuthnAccountTO>();

	@Property(type = HashMap.class, entryType = ChallengeQuestionAccountTO.class)
	private Map<String, ChallengeQuestionAccountTO> challengeQuestionAccounts = new HashMap<String, ChallengeQuestionAccountTO>();

	@Property
	private LoginEventTO lastSuccessfulLogin;

	@Property
	private LoginEventTO lastFailedLogin;

	@Property
	private LogoutEvent lastLogout;

	@Property
	private String tokenSharingId;

	@Property
	private String photoUrl;

	public UserTO() {
	}

	/**
	 * A null collection argument leaves the empty default in place, so the collection getters do
	 * not return null after this constructor. Non-null collections are stored as given and shared
	 * with the caller. The two login events and the photo URL are stored even when null, and
	 * lastLogout stays null.
	 */
	public UserTO(PrincipalTO pc, Set<String> groupUUIDs, Map<String, LoginAccountTO> loginAccounts, Map<String, AuthnAccountTO> authnAccounts, LoginEventTO lastSuccessfulLogin, LoginEventTO lastFailedLogin, Map<String, ChallengeQuestionAccountTO> challengeQuestionAccounts, String photoUrl) {
		super(pc);
		if (groupUUIDs != null) {
			this.groupUUIDs = groupUUIDs;
		}
		if (loginAccounts != null) {
			this.loginAccounts = loginAccounts;
		}
		if (authnAccounts != null) {
			this.authnAccounts = authnAccounts;
		}
		this.lastSuccessfulLogin = lastSuccessfulLogin;
		this.lastFailedLogin = lastFailedLogin;
		this.photoUrl = photoUrl;
		if (challengeQuestionAccounts != null) {
			this.challengeQuestionAccounts = challengeQuestionAccounts;
		}
	}

	public Set<String> getGroupUUIDs() {
		return groupUUIDs;
	}

	public Map<String, LoginAccountTO> getLoginAccounts() {
		return loginAccounts;
	}

	public Map<String, AuthnAccountTO> getAuthnAccounts() {
		return authnAccounts;
	}

	/**
	 * Returns only the time of the last successful login, or null when none is recorded.
	 */
	public Date getLastSuccessfulLoginDate() {
		return lastSuccessfulLogin != null ? lastSuccessfulLogin.time : null;
	}

	public Map<String, ChallengeQuestionAccountTO> getChallengeQuestionAccounts() {
		return challengeQuestionAccounts;
	}

	/**
	 * A null or empty answer deletes the question's account. Otherwise the existing account is
	 * updated, or a new one is created with 0 as its second argument, and the account is put back
	 * under the same UUID.
	 */
	public void setChallengQuestionAnswer(String challengeQuestionUUID, String answer) {
		if (answer == null || answer.length() == 0) {
			removeChallengeQuestionAccount(challengeQuestionUUID);
		}
		else {
			ChallengeQuestionAccountTO qAcct;
			if (challengeQuestionAccounts.containsKey(challengeQuestionUUID)) {
				qAcct = challengeQuestionAccounts.get(challengeQuestionUUID);
			}
			else {
				qAcct = new ChallengeQuestionAccountTO(challengeQuestionUUID, 0);
			}
			qAcct.setAnswer(answer);
			challengeQuestionAccounts.put(challengeQuestionUUID, qAcct);
		}
	}

	public void removeChallengeQuestionAccount(String challengeQuestionUUID) {
		challengeQuestionAccounts.remove(challengeQuestionUUID);
	}

	/**
	 * A plain field holder with no logic; its public fields start null or false.
	 */
	public static class LoginEventTO implements ITransferObject {
		private static final long serialVersionUID = 1L;

		@XmlAttribute
		@Property
		public boolean successful;

		@XmlAttribute
		@Property
		public String remoteHost;

		@XmlAttribute
		@Property
		public Date time;

		@XmlAttribute
		@Property
		public String realmId;
	}

	public static class LogoutEvent implements ITransferObject {
		private static final long serialVersionUID = 1L;

		@XmlAttribute
		@Property
		public Date time;

		@XmlAttribute
		@Property
		public EnumConstant.EventTypeTO reason;

		@XmlAttribute
		@Property
		public String realmId;
	}

	public LoginEventTO getLastFailedLogin() {
		return lastFailedLogin;
	}

	public void setLastFailedLogin(LoginEventTO lastFailedLogin) {
		this.lastFailedLogin = lastFailedLogin;
	}

	public LoginEventTO getLastSuccessfulLogin() {
		return lastSuccessfulLogin;
	}

	public void setLastSuccessfulLogin(LoginEventTO lastSuccessfulLogin) {
		this.lastSuccessfulLogin = lastSuccessfulLogin;
	}

	public LogoutEvent getLastLogout() {
		return lastLogout;
	}

	public void setLastLogout(LogoutEvent lastLogout) {
		this.lastLogout = lastLogout;
	}

	public void setTokenSharingId(String id) {
		this.tokenSharingId = id;
	}

	public String getTokenSharingId() {
		return tokenSharingId;
	}

	public String getUserPhotoUrl() {
		return photoUrl;
	}

}
