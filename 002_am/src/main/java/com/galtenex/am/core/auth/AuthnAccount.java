/*
 * Keeps an authentication account's state in one JSONObject under short keys, and still reads
 * older long camel-case keys, which the matching setter deletes when it writes. toTO copies every
 * field and the "$att" custom attributes into an AuthnAccountTO, and merge writes a TO back
 * through the setters. The setters for status, start time, end time and realm-assigned first
 * compare the new value with the current one. On a change they keep the prior value and raise a
 * flag, and getModifiedFields turns those flags into ModifiedFieldTO entries. Equality compares
 * the wrapped JSON only.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IHasModifiedFields;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AuthnAccountTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.util.ModifiedFieldUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AuthnAccount implements IAuthnAccount, IsSerializable,IHasTO, IWrappedJSONObject

, IHasModifiedFields


{
	static Logger logger = Logger.getLogger(AuthnAccount.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Short keys used for every write; the getters fall back to the long key, e.g. "startTime",
	 * when the short one is absent.
	 */
	private static final String JSON_KEY_START_TIME = "t";
	private static final String JSON_KEY_END_TIME = "e";
	private static final String JSON_KEY_STATUS = "s";
	private static final String JSON_KEY_LAST_SUCC_LOGIN = "l";
	private static final String JSON_KEY_SUCC_ADDR = "r";
	private static final String JSON_KEY_FAILED_TIME = "f";
	private static final String JSON_KEY_FAIL_ADDR = "q";
	private static final String JSON_KEY_REALM_ASSIGNED = "A";
	/** last status changed time*/
	private static final String JSON_KEY_LAST_STAT_CHG = "s*";
	private static final String JSON_KEY_LAST_LOGOUT = "o";

	/**
	 * Held in a field rather than in the JSON; both its getter and setter delete any "realmId" key
	 * found in the JSON.
	 */
	private String realmId;
	/** last status */
	private String oldStatus;

	/**
	 * Prior values kept by the setters on a change; they live outside the JSON, so setJSON does
	 * not reset them.
	 */
	private Date oldStartTime;
	private Date oldEndTime;

	private Boolean oldRealmAssigned;

	/**
	 * Change flags raised by the setters and never cleared in this class; getModifiedFields reads
	 * them.
	 */
	private boolean isStatusModified;
	private boolean isStartTimeModified;
	private boolean isEndTimeModified;
	private boolean isRealmAssignedModified;

	@Override
	public ITransferObject toTO() {
		AuthnAccountTO to = new AuthnAccountTO();
		to.setStatus(getStatus());
		to.setLastStatusChanged(getLastStatusChanged());
		to.setRealmId(getRealmId());
		to.setStartTime(getStartTime());
		to.setEndTime(getEndTime());
		to.setLastLoginFailureAddr(getLastLoginFailureAddr());
		to.setLastLoginFailureTime(getLastLoginFailureTime());
		to.setLastLoginSuccessAddr(getLastLoginSuccessAddr());
		to.setLastLoginSuccessTime(getLastLoginSuccessTime());
		to.setLastLogoutTime(getLastLogoutTime());
		to.setRealmAssigned(isRealmAssigned());
		// getCustomAttrs creates an empty "$att" entry when none exists, so toTO can add that
		// entry to the JSON.
		JSONObject attrs = getCustomAttrs();
		Iterator i = attrs.keys();
		String k = null;
		while (i.hasNext()) {
			k = (String) i.next();
			// Each attribute value is passed through toString, so a stored number 5 reaches the TO
			// as the string "5".
			to.getCustomAttrs().put(k, attrs.opt(k).toString());
		}
		return to;
	}

	@Override
	public void merge(ITransferObject to) {
		// Delegates with null maps; the three-argument merge does not read params or
		// cachedObjects.
		merge(to, null, null);
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		// Any transfer object other than AuthnAccountTO fails this cast with ClassCastException.
		AuthnAccountTO source = (AuthnAccountTO) to;

		setRealmId(source.getRealmId());
		logger.info("status="+source.getStatus().name()+" "+source.getStatus().name()+", valueOf="+(EnumConstant.ObjectStatus.valueOf(source.getStatus().name()))+" "+EnumConstant.ObjectStatus.valueOf(source.getStatus().name()));
		// Going through the setters means a merge also records old values and change flags for
		// status, times and realm-assigned.
		setStatus(source.getStatus());
		setStartTime(source.getStartTime());
		setEndTime(source.getEndTime());
		setLastLoginFailureAddr(source.getLastLoginFailureAddr());
		setLastLoginFailureTime(source.getLastLoginFailureTime());
		setLastLoginSuccessAddr(source.getLastLoginSuccessAddr());
		setLastLoginSuccessTime(source.getLastLoginSuccessTime());
		setLastLogoutTime(source.getLastLogoutTime());
		// The Boolean is unboxed inside setRealmAssigned, so a null from the source throws
		// NullPointerException.
		setRealmAssigned(source.isRealmAssigned());
		setLastStatusChanged(source.getLastStatusChanged());
		// Attributes are merged into the existing set, not replaced: keys missing from the TO keep
		// their current values.
		Map<String, Serializable> customAttrs = source.getCustomAttrs();
		JSONObject attrs = getCustomAttrs();
		for (String k : customAttrs.keySet()) {
			JSONUtil.put(attrs, k, customAttrs.get(k));
		}
		this.setCustomAttrs(attrs);
	}

	public AuthnAccount() {
		super();
	}

	@Override
	public String getRealmId() {
		// Reading also deletes a stray "realmId" JSON key, so this getter changes the JSON.
		if (json.has("realmId"))
			json.remove("realmId");
		return realmId;
	}

	/** 注意该函数不单纯是reflection-based的 */
	public void setRealmId(String id) {
		if (json.has("realmId"))
			json.remove("realmId");
		realmId = id;
	}

	@Override
	public Date getStartTime() {
		Date d;
		// The short key wins when both are present; the legacy key is read only when the short one
		// is absent.
		if (json.has(JSON_KEY_START_TIME)) {
			d = JSONUtil.optDate(json, JSON_KEY_START_TIME);
		} else {
			d = JSONUtil.optDate(json, "startTime");
		}

		// A date whose millisecond value is not above NULL_DATE_FLOOR counts as unset, so a stored
		// 0 reads back as null.
		return d != null && d.getTime() > NULL_DATE_FLOOR ? d : null;
	}

	/** 
	 * 注意该函数不单纯是reflection-based的
	 * 
	 * */
	public void setStartTime(Date d) {
		// The old value comes from the getter, so floor dates count as null. Example: old X, new
		// null sets the flag with oldStartTime X; old null, new null sets nothing.
		Date oldValue = getStartTime();
		if (oldValue != null) {
			if (!oldValue.equals(d)) {
				setOldStartTime(oldValue);
				isStartTimeModified = true;
			}
		} else {
			if (d != null && !d.equals(oldValue)) {
				setOldStartTime(null);
				isStartTimeModified = true;
			}
		}
		
		// Dropping the legacy key keeps a single copy of the value in the JSON.
		if (json.has("startTime"))
			json.remove("startTime");
		JSONUtil.put(json, JSON_KEY_START_TIME, d);
	}

	@Override
	public Date getEndTime() {
		Date d;
		if (json.has(JSON_KEY_END_TIME)) {
			d = JSONUtil.optDate(json, JSON_KEY_END_TIME);
		} else {
			d = JSONUtil.optDate(json, "endTime");
		}
		return d != null && d.getTime() > NULL_DATE_FLOOR ? d : null;
	}

	/** 
	 * 注意该函数不单纯是reflection-based的 
	 * 
	 * */
	public void setEndTime(Date d) {
		// Same change detection as setStartTime, applied to the end time.
		Date oldValue = getEndTime();
		if (oldValue != null) {
			if (!oldValue.equals(d)) {
				setOldEndTime(oldValue);
				isEndTimeModified = true;
			}
		} else {
			if (d != null && !d.equals(oldValue)) {
				setOldEndTime(null);
				isEndTimeModified = true;
			}
		}
		if (json.has("endTime"))
			json.remove("endTime");
		JSONUtil.put(json, JSON_KEY_END_TIME, d);
	}

	/**
	 * Millisecond threshold used by getStartTime and getEndTime to treat small stored dates as
	 * null.
	 */
	private static final long NULL_DATE_FLOOR = 50065408L;

	/**
	 * Unlike the start and end getters, this has no legacy key fallback and no NULL_DATE_FLOOR
	 * filter.
	 */
	public Date getLastStatusChanged() {
		return JSONUtil.optDate(json, JSON_KEY_LAST_STAT_CHG);
	}

	public void setLastStatusChanged(Date t) {
		JSONUtil.put(json, JSON_KEY_LAST_STAT_CHG, t);
	}

	@Override
	public EnumConstant.ObjectStatus getStatus() {
		String s = null;
		// A missing or empty value means Activated. "A" and "D" are short codes, and any other
		// string goes to valueOf, which throws IllegalArgumentException for an unknown name.
		if (json.has(JSON_KEY_STATUS)) {
			s = json.optString(JSON_KEY_STATUS);
		} else {
			s = json.optString("status", null);
		}
		if (s == null || s.length() == 0) {
			return EnumConstant.ObjectStatus.Activated;
		}
		if ("A".equals(s)) {
			return EnumConstant.ObjectStatus.Activated;
		}
		if ("D".equals(s)) {
			return EnumConstant.ObjectStatus.Disabled;
		}
		return EnumConstant.ObjectStatus.valueOf(s);
	}

	/** 
	 * 注意该函数不单纯是reflection-based的
	 * 
	 * activated are not stored
	 * 
	 * */
	public void setStatus(EnumConstant.ObjectStatus s) {

		// The comparison is by enum name, and s.name() is called on the argument, so s must not be
		// null.
		String oldValue = getStatus().name();
		if (oldValue != null) {
			if (!oldValue.equals(s.name())) {
				setOldStatus(oldValue);
				isStatusModified = true;
			}
		} else {
			if (s != null && !s.equals(oldValue)) {
				setOldStatus("-");
				isStatusModified = true;
			}
		}
		if (json.has("status"))
			json.remove("status");
		// activated are not stored
		if (s == null || s == EnumConstant.ObjectStatus.Activated) {
			if (json.has(JSON_KEY_STATUS))
				json.remove(JSON_KEY_STATUS);
		} else {
			// A non-Activated status is stored by its enum name, e.g. Disabled is stored as
			// "Disabled". A missing key reads back as Activated.
			JSONUtil.put(json, JSON_KEY_STATUS, s.name());
		}

	}

	@Override
	public Date getLastLoginSuccessTime() {
		// Prefers the short key and falls back to the legacy "lastLoginSuccessTime".
		if (json.has(JSON_KEY_LAST_SUCC_LOGIN))
			return JSONUtil.optDate(json, JSON_KEY_LAST_SUCC_LOGIN);
		return JSONUtil.optDate(json, "lastLoginSuccessTime");
	}

	public void setLastLoginSuccessTime(Date d) {
		if (json.has("lastLoginSuccessTime"))
			json.remove("lastLoginSuccessTime");
		JSONUtil.put(json, JSON_KEY_LAST_SUCC_LOGIN, d);
	}

	@Override
	public String getLastLoginSuccessAddr() {
		// The null default makes a missing short key fall back to the legacy key, and org.json's
		// optString returns "" when that key is absent too.
		String result = json.optString(JSON_KEY_SUCC_ADDR, null);
		if (result == null)
			result = json.optString("lastLoginSuccessAddr");
		return result;
	}

	public void setLastLoginSuccessAddr(String ipaddr) {
		if (json.has("lastLoginSuccessAddr"))
			json.remove("lastLoginSuccessAddr");
		JSONUtil.put(json, JSON_KEY_SUCC_ADDR, ipaddr);
	}

	public void setLastLoginFailureTime(Date d) {
		if (json.has("lastLoginFailureTime"))
			json.remove("lastLoginFailureTime");
		JSONUtil.put(json, JSON_KEY_FAILED_TIME, d);
	}

	@Override
	public Date getLastLoginFailureTime() {
		if (json.has(JSON_KEY_FAILED_TIME))
			return JSONUtil.optDate(json, JSON_KEY_FAILED_TIME);
		return JSONUtil.optDate(json, "lastLoginFailureTime");
	}

	@Override
	public String getLastLoginFailureAddr() {
		// Checks presence with has() rather than a null default; the result is still "" when
		// neither key exists.
		if (json.has(JSON_KEY_FAIL_ADDR))
			return json.optString(JSON_KEY_FAIL_ADDR);
		return json.optString("lastLoginFailureAddr");
	}

	public void setLastLoginFailureAddr(String ipaddr) {
		if (json.has("lastLoginFailureAddr"))
			json.remove("lastLoginFailureAddr");
		JSONUtil.put(json, JSON_KEY_FAIL_ADDR, ipaddr);
	}

	public Date getLastLogoutTime() {
		return JSONUtil.optDate(json, JSON_KEY_LAST_LOGOUT);
	}

	public void setLastLogoutTime(Date d) {
		JSONUtil.put(json, JSON_KEY_LAST_LOGOUT, d);
	}

	@Override
	public boolean isRealmAssigned() {
		// The legacy key is read first, and a missing value on both keys means true. Any value
		// other than "Y" means false. The result is then rewritten under "A" as "Y" or "N", so
		// reading normalises the JSON.
		String yn = json.optString("realmAssigned", null);
		if (yn == null && json.has(JSON_KEY_REALM_ASSIGNED))
			yn = json.optString(JSON_KEY_REALM_ASSIGNED);
		boolean result = yn == null || yn.equals("Y");
		if (json.has("realmAssigned"))
			json.remove("realmAssigned");
		if (result) {
			JSONUtil.put(json, JSON_KEY_REALM_ASSIGNED, "Y");
		} else {
			JSONUtil.put(json, JSON_KEY_REALM_ASSIGNED, "N");
		}

		return result;
	}

	public void setRealmAssigned(Boolean b) {
		// Example: stored "N" and b true record oldRealmAssigned false, raise the flag and store
		// "Y". A null b throws at booleanValue.
		Boolean oldValue = new Boolean(isRealmAssigned());
		if (!oldValue.equals(b)) {
			setOldRealmAssigned(oldValue);
			isRealmAssignedModified = true;
		}
		if (json.has("realmAssigned"))
			json.remove("realmAssigned");
		if (b.booleanValue()) {
			JSONUtil.put(json, JSON_KEY_REALM_ASSIGNED, "Y");
		} else {
			JSONUtil.put(json, JSON_KEY_REALM_ASSIGNED, "N");
		}
	}

	public JSONObject getCustomAttrs() {
		// When absent, an empty attribute object is created and stored under "$att" before it is
		// returned.
		JSONObject attrs = json.optJSONObject("$att");
		if (attrs == null) {
			attrs = new JSONObject();
			JSONUtil.put(json, "$att", attrs);
		}
		return attrs;
	}

	public void setCustomAttrs(JSONObject o) {
		JSONUtil.put(json, "$att", o);
	}

	public void setCustomAttr(String name, long value) {
		JSONObject atts = getCustomAttrs();
		// Writes into the attribute object and then puts it back under "$att", so the change is
		// held in the JSON either way.
		JSONUtil.put(atts, name, value);
		setCustomAttrs(atts);
	}

	public void setCustomAttr(String name, String value) {
		JSONObject atts = getCustomAttrs();
		JSONUtil.put(atts, name, value);
		setCustomAttrs(atts);
	}

	@Override
	public JSONObject getJSON() {
		return json;
	}

	/**
	 * Storage for every account field except realmId and the old-value and flag fields; setJSON
	 * swaps it whole.
	 */
	private JSONObject json = new JSONObject();

	@Override
	public void setJSON(JSONObject o) {
		json = o;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the JSON is compared; realmId, old values and change flags play no part.
		if (!(obj instanceof AuthnAccount))
			return false;
		return JSONUtil.equals(getJSON(), ((AuthnAccount) obj).getJSON(), true);
	}

	public void setOldStatus(String oldStatus) {
		this.oldStatus = oldStatus;
	}

	public String getOldStatus() {
		return oldStatus;
	}

	private void setOldStartTime(Date oldStartTime) {
		this.oldStartTime = oldStartTime;
	}

	public Date getOldStartTime() {
		return oldStartTime;
	}

	private void setOldEndTime(Date oldEndTime) {
		this.oldEndTime = oldEndTime;
	}

	public Date getOldEndTime() {
		return oldEndTime;
	}

	private void setOldRealmAssigned(Boolean oldRealmAssigned) {
		this.oldRealmAssigned = oldRealmAssigned;
	}

	public Boolean getOldRealmAssigned() {
		return oldRealmAssigned;
	}

	@Override
	public List<ModifiedFieldTO> getModifiedFields() {
		List<ModifiedFieldTO> modifiedFields = new ArrayList<ModifiedFieldTO>();
		// Entries appear only for raised flags, in the order status, realm assigned, end time,
		// start time. The old value is the one from before the most recent change, and the new
		// value is read live.
		if (this.isStatusModified
				&& (this.getOldStatus() != null || this.getStatus() != null)) {
			ModifiedFieldTO m1 = new ModifiedFieldTO("Status",
					ModifiedFieldUtil.formatValue(this.getOldStatus()),
					ModifiedFieldUtil.formatValue(this.getStatus()));
			modifiedFields.add(m1);
		}

		if (this.isRealmAssignedModified
				&& (this.getOldRealmAssigned() != null || new Boolean(
						this.isRealmAssigned()) != null)) {
			ModifiedFieldTO m2 = new ModifiedFieldTO("Is realm assigned",
					ModifiedFieldUtil.formatValue(this.getOldRealmAssigned()),
					ModifiedFieldUtil.formatValue(new Boolean(this
							.isRealmAssigned())));
			modifiedFields.add(m2);
		}

		if (this.isEndTimeModified
				&& (this.getOldEndTime() != null || this.getEndTime() != null)) {
			ModifiedFieldTO m3 = new ModifiedFieldTO("End time",
					ModifiedFieldUtil.formatValue(this.getOldEndTime()),
					ModifiedFieldUtil.formatValue(this.getEndTime()));
			modifiedFields.add(m3);
		}

		if (this.isStartTimeModified
				&& (this.getOldStartTime() != null || this.getStartTime() != null)) {
			ModifiedFieldTO m3 = new ModifiedFieldTO("Start time",
					ModifiedFieldUtil.formatValue(this.getOldStartTime()),
					ModifiedFieldUtil.formatValue(this.getStartTime()));
			modifiedFields.add(m3);

		}
		return modifiedFields;
	}

}
