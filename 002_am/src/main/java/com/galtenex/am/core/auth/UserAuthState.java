/*
 * Converts a user's login-module account, realm account, realm login events and logout events to
 * and from one record keyed by user UUID, type code and auth UUID. The static toUserAuthState
 * overloads fill the columns and pack everything else into a JSON string in otherAttrs;
 * toLoginAccount, toAuthnAccount, toLoginEvents and toLogoutEvents read that JSON back. Realm and
 * login-module ids are swapped for UUIDs, and back, through the objects cached in RealmRepository.
 * When reading an account, the "$0" key in otherAttrs decides whether fields come from the columns
 * or the whole JSON goes to the account's setJSON.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUser.LoginEvent;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.UserTO.LogoutEvent;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAuthState implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Type codes say which conversion wrote a record: L and R come from the account overloads, HR
	 * and HRO from the event-list overloads; the remaining codes are not produced in this class.
	 */
	public static final String TYPE_LOGIN_MODULE_ACCOUNT = "L";
	public static final String TYPE_LOGOUT_REALM_EVENT = "HRO";
	public static final String TYPE_LOGIN_REALM_EVENT = "HR";
	public static final String TYPE_LOGIN_REALM_ACCOUNT = "R";
	public static final String TYPE_PASSWORD_HISTORY = "PWD";
	public static final String TYPE_SESSION_PERSISTENT = "SES";
	public static final String TYPE_TOKEN_SHARING_VIRTUAL_USER = "TSU";
	public static final String TYPE_OAUTH_ACCESSTOKEN = "OAT";

	/**
	 * Status codes written by the realm login-event overload from the outcome of the last kept
	 * event; account records store an ObjectStatus name in the same field instead.
	 */
	public static final String STATUS_SUCCESS = "S";
	public static final String STATUS_FAIL = "F";

	private String userUUID;
	private String type;
	private String authUUID;
	/**
	 * Starts at -1 and is changed only through setVersion; setFrom does not copy it.
	 */
	private long version = -1;
	private int partitionId = 0;
	private String status;
	private String controlFlag;
	private Date startDate;
	private Date endDate;
	private int successCount = 0;
	private int failCount = 0;
	private Date lastLoginDate;
	private Date lastLogoutDate;
	private Date lastPasswordChangedDate;
	private Date lastStatusChangedDate;
	private String securityHash;
	private String otherAttrs;
	private Date lastModifiedDate;

	/**
	 * Hashes the same three key fields that equals compares, so equal records always hash alike; a
	 * null part simply concatenates as "null".
	 */
	public int hashCode() {
		return (userUUID + type + authUUID).hashCode();
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof UserAuthState) {
			UserAuthState u = (UserAuthState) o;
			return TypeUtil.stringEqual(userUUID, u.userUUID) && TypeUtil.stringEqual(type, u.type)
					&& TypeUtil.stringEqual(authUUID, u.authUUID);
		}
		return false;
	}

	/**
	 * Copies every state field but leaves the three key fields, version and lastModifiedDate
	 * untouched, so the target keeps its identity.
	 */
	public void setFrom(UserAuthState s) {
		this.setPartitionId(s.getPartitionId());
		this.setStatus(s.getStatus());
		this.setControlFlag(s.getControlFlag());
		this.setStartDate(s.getStartDate());
		this.setEndDate(s.getEndDate());
		this.setSuccessCount(s.getSuccessCount());
		this.setFailCount(s.getFailCount());
		this.setLastLoginDate(s.getLastLoginDate());
		this.setLastLogoutDate(s.getLastLogoutDate());
		this.setLastPasswordChangedDate(s.getLastPasswordChangedDate());
		this.setLastStatusChangedDate(s.getLastStatusChangedDate());
		this.setSecurityHash(s.getSecurityHash());
		this.setOtherAttrs(s.getOtherAttrs());
	}

	public String getAuthUUID() {
		return authUUID;
	}

	public void setAuthUUID(String authUUID) {
		this.authUUID = authUUID;
	}

	public String getControlFlag() {
		return controlFlag;
	}

	public void setControlFlag(String controlFlag) {
		this.controlFlag = controlFlag;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Date getLastLogoutDate() {
		return lastLogoutDate;
	}

	public void setLastLogoutDate(Date lastLogoutDate) {
		this.lastLogoutDate = lastLogoutDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getLastPasswordChangedDate() {
		return lastPasswordChangedDate;
	}

	public void setLastPasswordChangedDate(Date lastPasswordChangedDate) {
		this.lastPasswordChangedDate = lastPasswordChangedDate;
	}

	public Date getLastStatusChangedDate() {
		return lastStatusChangedDate;
	}

	public void setLastStatusChangedDate(Date lastStatusChangedDate) {
		this.lastStatusChangedDate = lastStatusChangedDate;
	}

	public String getOtherAttrs() {
		return otherAttrs;
	}

	public void setOtherAttrs(String otherAttrs) {
		this.otherAttrs = otherAttrs;
	}

	public int getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(int partitionId) {
		this.partitionId = partitionId;
	}

	public String getSecurityHash() {
		return securityHash;
	}

	public void setSecurityHash(String securityHash) {
		this.securityHash = securityHash;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public static UserAuthState toUserAuthState(IUser u, LoginAccount a) {
		UserAuthState s = new UserAuthState();
		s.setUserUUID(u.getUUID());
		s.setType(TYPE_LOGIN_MODULE_ACCOUNT);
		// The account holds a login-module id while the record keys on its UUID; when the module
		// is not cached, the raw id is stored as authUUID instead.
		IBaseObject lm = RealmRepository.getInstance().getCachedAuthnObjectById(ObjectClass.LoginModule,
				a.getLoginModuleId());
		if (lm != null) {
			s.setAuthUUID(lm.getUUID());
		} else
			s.setAuthUUID(a.getLoginModuleId());
		s.setStatus(a.getStatus().name());
		s.setLastStatusChangedDate(a.getLastStatusChanged());
		// "F" marks a forced password change and is the value toLoginAccount tests for; any other
		// case stores null.
		s.setControlFlag(a.isForceChangePwd() ? "F" : null);
		s.setStartDate(a.getStartTime());
		s.setEndDate(a.getEndTime());
		s.setLastPasswordChangedDate(a.getLastPasswordChanged());
		s.setFailCount(a.getBadLoginCount());
		JSONObject jo = new JSONObject();
		JSONUtil.put(jo, "$0", 1); // marks that the account fields are stored in the columns
		// Custom attributes nest under "$att", which toLoginAccount reads back with optJSONObject.
		setCustomAttrs(jo, a.getCustomAttrs());
		s.setOtherAttrs(jo.toString());
		return s;
	}

	public LoginAccount toLoginAccount() {
		// Looks up by UUID only, so a record whose authUUID holds the raw-id fallback from
		// toUserAuthState yields null here rather than an account.
		IBaseObject loginModule = RealmRepository.getInstance().getCachedAuthnObjectByUUID(ObjectClass.LoginModule,
				this.getAuthUUID());
		if (loginModule == null) {
			return null;
		}
		LoginAccount a = new LoginAccount();
		a.setLoginModuleId(loginModule != null ? loginModule.getId() : getAuthUUID());
		// With no otherAttrs only the login-module id is set on the returned account.
		if (this.getOtherAttrs() != null) {
			JSONObject jo = JSONUtil.toJSONObject(this.getOtherAttrs());
			// A "$0" above zero means the columns hold the account fields; ObjectStatus.valueOf
			// throws if the status column is not one of its names. Without the marker the JSON is
			// handed to setJSON whole.
			if (jo.optInt("$0", 0) > 0) { // optimized version
				a.setStatus(EnumConstant.ObjectStatus.valueOf(getStatus()));
				a.setLastStatusChanged(getLastStatusChangedDate());
				a.setForceChangePwd("F".equals(getControlFlag()));
				a.setStartTime(getStartDate());
				a.setEndTime(getEndDate());
				a.setLastPasswordChanged(getLastPasswordChangedDate());
				a.setBadLoginCount(getFailCount());
				a.setCustomAttrs(jo.optJSONObject("$att"));
			} else {
				a.setJSON(jo);
			}
		}
		return a;
	}

	public List<LoginEvent> toLoginEvents() {
		List<LoginEvent> evts = new ArrayList<LoginEvent>();
		// The realm id found from authUUID is written into the JSON's "r", replacing the stored
		// value, and every event then takes that same realm id.
		JSONObject json = JSONUtil.toJSONObject(getOtherAttrs());
		if (json != null) {
			IBaseObject realm = null;
			if (getAuthUUID() != null && getAuthUUID().length() > 0)
				realm = RealmRepository.getInstance().getCachedAuthnObjectByUUID(ObjectClass.AuthnRealm, getAuthUUID());
			if (realm != null) {
				JSONUtil.put(json, "r", realm.getId());
			} else {
				JSONUtil.put(json, "r", getAuthUUID());
			}
			JSONArray arr = json.optJSONArray("list");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject jo = arr.optJSONObject(i);
				LoginEvent current = new LoginEvent();
				evts.add(current);
				current.remoteHost = jo.optString("h");
				current.realmId = json.optString("r");
				current.successful = jo.optInt("s") == 1;
				// Entries written by the realm login-event overload use "T" through gmtPut; "t" is
				// read only when no "T" date is present.
				current.time = JSONUtil.gmtOptDate(jo, "T");
				if (current.time == null)
					current.time = JSONUtil.optDate(jo, "t");
			}
		}
		return evts;
	}

	/**
	 * One logout record covers all realms, hence the "*" auth UUID, with each event's realm kept
	 * per entry under "rlm".
	 */
	public static UserAuthState toUserAuthState(IUser user, List<LogoutEvent> evs) {
		UserAuthState current = new UserAuthState();
		current.setUserUUID(user.getUUID());
		current.setType(TYPE_LOGOUT_REALM_EVENT);
		current.setAuthUUID("*");
		LogoutEvent last = null;
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONUtil.put(json, "list", arr);
		for (LogoutEvent ev : evs) {
			// Keeps the event with the latest time; on equal times the earlier entry stays because
			// before is strict. For times 10:00, 12:00 and 11:00 the 12:00 event becomes
			// lastLogoutDate.
			if (last == null)
				last = ev;
			else if (last.time.before(ev.time))
				last = ev;
			JSONObject jo = new JSONObject();
			if (ev.reason == null)
				ev.reason = EventTypeTO.Logout;
			JSONUtil.put(jo, "r", ev.reason.name());
			// Written under "t" with plain put, so toLogoutEvents finds no "T" and falls back to
			// optDate.
			JSONUtil.put(jo, "t", ev.time);
			JSONUtil.put(jo, "rlm", ev.realmId);
			arr.put(jo);
		}
		// An empty event list leaves otherAttrs and lastLogoutDate null.
		if (arr.length() > 0) {
			current.setOtherAttrs(json.toString());
		}
		if (last != null)
			current.setLastLogoutDate(last.time);
		return current;
	}

	public List<LogoutEvent> toLogoutEvents() {
		List<LogoutEvent> evs = new ArrayList<LogoutEvent>();
		JSONObject json = JSONUtil.toJSONObject(this.getOtherAttrs());
		RealmRepository rr = RealmRepository.getInstance();
		rr.getCachedAuthnObjectByUUID(ObjectClass.AuthnRealm, getAuthUUID());
		if (json != null) {
			JSONArray arr = json.optJSONArray("list");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject jo = arr.optJSONObject(i);
				LogoutEvent ev = new LogoutEvent();
				// Each entry needs a reason name; optString gives an empty string for a missing
				// "r", which EventTypeTO.valueOf rejects with an exception.
				ev.reason = EventTypeTO.valueOf(jo.optString("r"));
				ev.time = JSONUtil.gmtOptDate(jo, "T");
				if (ev.time == null)
					ev.time = JSONUtil.optDate(jo, "t");
				ev.realmId = jo.optString("rlm");
				evs.add(ev);
			}
		}
		return evs;
	}

	/**
	 * realmId must be non-null because it is compared with equals against every event; events for
	 * other realms are dropped.
	 */
	public static UserAuthState toUserAuthState(IUser user, String realmId, List<LoginEvent> evs) {
		UserAuthState current = new UserAuthState();
		current.setUserUUID(user.getUUID());
		current.setType(TYPE_LOGIN_REALM_EVENT);
		IBaseObject realm = RealmRepository.getInstance().getCachedAuthnObjectById(ObjectClass.AuthnRealm, realmId);
		if (realm != null) {
			current.setAuthUUID(realm.getUUID());
		} else
			current.setAuthUUID(realmId);
		// Unlike the logout overload, last is the final matching event in list order, not the
		// latest by time. For events in realms A, B, A with realmId A, two entries are stored and
		// the third event sets lastLoginDate and status, S if it succeeded.
		LoginEvent last = null;
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		// Stored for completeness; toLoginEvents overwrites "r" with the id resolved from
		// authUUID.
		JSONUtil.put(json, "r", realmId);
		JSONUtil.put(json, "list", arr);
		for (LoginEvent ev : evs) {
			if (!realmId.equals(ev.realmId))
				continue;
			JSONObject jo = new JSONObject();
			JSONUtil.put(jo, "h", ev.remoteHost);
			JSONUtil.put(jo, "s", ev.successful ? 1 : 0);
			JSONUtil.gmtPut(jo, "T", ev.time);
			arr.put(jo);
			last = ev;
		}
		if (last != null) {
			current.setLastLoginDate(last.time);
			current.setStatus(last.successful ? STATUS_SUCCESS : STATUS_FAIL);
			if (arr.length() > 0) {
				current.setOtherAttrs(json.toString());
			}
		}
		return current;
	}

	public AuthnAccount toAuthnAccount() {
		AuthnAccount a = new AuthnAccount();
		// Tries authUUID first as a UUID and then as a raw realm id, since the event overload may
		// store the id when the realm was not cached; if neither is found, ObjectNotFound is
		// thrown.
		IBaseObject realm = RealmRepository.getInstance().getCachedAuthnObjectByUUID(ObjectClass.AuthnRealm,
				this.getAuthUUID());
		if (realm == null) {
			realm = RealmRepository.getInstance().getCachedAuthnObjectById(ObjectClass.AuthnRealm, this.getAuthUUID());
		}
		if (realm == null) {
			throw new QueryException.ObjectNotFound("Realm not found for uuid=" + this.getAuthUUID());
		}
		a.setRealmId(realm.getId());
		if (this.getOtherAttrs() != null) {
			JSONObject jo = JSONUtil.toJSONObject(this.getOtherAttrs());
			// The column values are set first, then updateAuthnAccountFromOtherAttrs overwrites
			// lastLoginSuccessTime and lastStatusChanged from "$1" and "$6", so the JSON copies
			// win.
			if (jo.optInt("$0", 0) > 0) { // optimized version
				a.setStatus(EnumConstant.ObjectStatus.valueOf(getStatus()));
				a.setStartTime(getStartDate());
				a.setEndTime(getEndDate());
				a.setLastLogoutTime(getLastLogoutDate());
				a.setLastStatusChanged(getLastStatusChangedDate());
				a.setLastLoginSuccessTime(getLastLoginDate());
				updateAuthnAccountFromOtherAttrs(a, jo);
			} else {
				a.setJSON(jo);
			}
		}
		return a;
	}

	/**
	 * A null string leaves the account unchanged.
	 */
	public static void updateAuthnAccountFromOtherAttrs(AuthnAccount a, String otherAttrs) {
		if (otherAttrs != null) {
			JSONObject jo = JSONUtil.toJSONObject(otherAttrs);
			updateAuthnAccountFromOtherAttrs(a, jo);
		}
	}

	/**
	 * Every key is applied even when absent: a missing "$2" or "$4" sets null, a missing "$5" sets
	 * false and a missing "$att" passes null, so earlier values are cleared rather than kept.
	 */
	public static void updateAuthnAccountFromOtherAttrs(AuthnAccount a, JSONObject jo) {
		if (jo != null) {
			a.setLastLoginSuccessTime(JSONUtil.optDate(jo, "$1"));
			a.setLastLoginSuccessAddr(jo.optString("$2", null));
			a.setLastLoginFailureTime(JSONUtil.optDate(jo, "$3"));
			a.setLastLoginFailureAddr(jo.optString("$4", null));
			a.setRealmAssigned(jo.optInt("$5", 0) > 0);
			a.setLastStatusChanged(JSONUtil.optDate(jo, "$6"));

			// set custom attrs for account
			a.setCustomAttrs(jo.optJSONObject("$att"));
		}
	}

	/**
	 * Unlike the login-module overload, this one requires the realm to be cached and throws
	 * JavaRuntimeException otherwise.
	 */
	public static UserAuthState toUserAuthState(IUser u, AuthnAccount a) {
		UserAuthState s = new UserAuthState();
		s.setUserUUID(u.getUUID());
		s.setType(TYPE_LOGIN_REALM_ACCOUNT);
		IBaseObject realm = RealmRepository.getInstance().getCachedAuthnObjectById(ObjectClass.AuthnRealm,
				a.getRealmId());
		if (realm != null) {
			s.setAuthUUID(realm.getUUID());
			s.setStatus(a.getStatus().name());
			s.setStartDate(a.getStartTime());
			s.setEndDate(a.getEndTime());
			s.setLastLoginDate(a.getLastLoginSuccessTime());
			s.setLastLogoutDate(a.getLastLogoutTime());
			s.setLastStatusChangedDate(a.getLastStatusChanged());
			JSONObject jo = new JSONObject();
			JSONUtil.put(jo, "$0", 1); // marks that the account fields are stored in the columns
			// Keys "$1" to "$6" hold last success time and address, last failure time and address,
			// the realm-assigned flag as 1 or 0, and the status change time, read back by
			// updateAuthnAccountFromOtherAttrs.
			JSONUtil.put(jo, "$1", a.getLastLoginSuccessTime());
			JSONUtil.put(jo, "$2", a.getLastLoginSuccessAddr());
			JSONUtil.put(jo, "$3", a.getLastLoginFailureTime());
			JSONUtil.put(jo, "$4", a.getLastLoginFailureAddr());
			JSONUtil.put(jo, "$5", a.isRealmAssigned() ? 1 : 0);
			JSONUtil.put(jo, "$6", a.getLastStatusChanged());
			// save customAttrs to otherAttrs
			setCustomAttrs(jo, a.getCustomAttrs());
			s.setOtherAttrs(jo.toString());
			return s;
		}
		throw new SystemException.JavaRuntimeException("Realm not found for realmId=" + a.getRealmId());
	}

	/**
	 * A null source removes "$att" so no stale attributes are left in the JSON; otherwise the
	 * object is put under "$att".
	 */
	private static void setCustomAttrs(JSONObject inUserAuthState, JSONObject fromAuthObject) {
		if (fromAuthObject == null)
			inUserAuthState.remove("$att");
		else {
			JSONUtil.put(inUserAuthState, "$att", fromAuthObject);
		}
	}
}
