/*
 * Keeps one login account's state in a JSON object under short keys, while still reading the
 * longer legacy keys as a fallback and deleting a legacy key whenever its field is written. The
 * login module id is the one value held in a field instead of the JSON. The status,
 * force-change-password, start-time and end-time setters first read the current value, save it as
 * the "old" value and set a modified flag when it differs, and getModifiedFields later turns those
 * flags into change records. merge copies a LoginAccountTO into this object through those same
 * setters, and toLoginAccountTO builds the reverse copy. Custom attributes sit in a nested "$att"
 * object, which also holds the change-password bad-login counter and the status change reason.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IHasModifiedFields;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LoginAccountTO;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.util.ModifiedFieldUtil;
import com.galtenex.am.util.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccount
implements IWrappedJSONObject, IEditableLoginAccount, IsSerializable, IHasTO, IHasModifiedFields {
    private static final long serialVersionUID = 1L;
    private static final String JSON_KEY_END_TIME = "e";
    private static final String OLD_JSON_KEY_END_TIME = "endTime";
    private static final String JSON_KEY_BAD_COUNT = "c";
    private static final String OLD_JSON_KEY_BAD_COUNT = "badLoginCount";
    private static final String JSON_KEY_FORCE_CHG_PWD = "f";
    private static final String OLD_JSON_KEY_FORCE_CHG_PWD = "forceChangePwd";
    private static final String JSON_KEY_STATUS = "s";
    private static final String OLD_JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_LAST_STATUS_CHG = "s*";
    private static final String JSON_KEY_START_TIME = "t";
    private static final String OLD_JSON_KEY_START_TIME = "startTime";
    private static final String JSON_KEY_LAST_PWD_CHG = "p";
    private static final String OLD_JSON_KEY_LAST_PWD_CHG = "lastPasswordChanged";
    private static final String OLD_JSON_KEY_LOGIN_MODULE_ID = "loginModuleId";
    /**
     * The live backing store for every field except loginModuleId; it is transient, so Java
     * serialization does not carry it.
     */
    private transient JSONObject json;
    /**
     * Held outside the JSON, so equals, which compares JSON only, ignores it.
     */
    private String loginModuleId;
    private String oldStatus;
    private Boolean oldForceChgPwd;
    private Date oldStartTime;
    private Date oldEndTime;
    private boolean isStatusModified;
    private boolean isForceChgPwdModified;
    private boolean isStartTimeModified;
    private boolean isEndTimeModified;
    /**
     * Timestamps at or below this value are read back as null by the date getters, not as real
     * dates.
     */
    private static final long NULL_DATE_FLOOR;

    /**
     * Starts with an empty JSON object, so every getter returns its default: Activated status,
     * zero counts, false flag and null dates.
     */
    public LoginAccount() {
        this.json = new JSONObject();
        this.isStatusModified = false;
        this.isForceChgPwdModified = false;
        this.isStartTimeModified = false;
        this.isEndTimeModified = false;
    }

    /**
     * Runs the setLoginModuleId check, so construction depends on what the realm repository has
     * cached for that id.
     */
    public LoginAccount(final String loginModuleId) {
        this.json = new JSONObject();
        this.isStatusModified = false;
        this.isForceChgPwdModified = false;
        this.isStartTimeModified = false;
        this.isEndTimeModified = false;
        this.setLoginModuleId(loginModuleId);
    }

    @Override
    public JSONObject getJSON() {
        return this.json;
    }

    @Override
    public void setJSON(final JSONObject o) {
        this.json = o;
    }

    @Override
    public Date getStartTime() {
        Date d = null;
        try {
            if (this.json.has(JSON_KEY_START_TIME)) {
                d = new Date(this.json.getLong(JSON_KEY_START_TIME));
            }
            else {
                d = new Date(this.json.getLong(OLD_JSON_KEY_START_TIME));
            }
            // A stored 0 or any value up to NULL_DATE_FLOOR gives null, so small epoch values
            // cannot be told apart from "no start time".
            if (d != null && d.getTime() > LoginAccount.NULL_DATE_FLOOR) {
                return d;
            }
            return null;
        }
        catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Date getEndTime() {
        Date d = null;
        try {
            if (this.json.has(JSON_KEY_END_TIME)) {
                d = new Date(this.json.getLong(JSON_KEY_END_TIME));
            }
            else {
                d = new Date(this.json.getLong(OLD_JSON_KEY_END_TIME));
            }
            if (d != null && d.getTime() > LoginAccount.NULL_DATE_FLOOR) {
                return d;
            }
            return null;
        }
        catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void setBadLoginCount(final int count) {
        if (this.json.has(OLD_JSON_KEY_BAD_COUNT)) {
            this.json.remove(OLD_JSON_KEY_BAD_COUNT);
        }
        // Positive counts are stored and zero removes the key; a negative count changes neither
        // key, so any existing "c" value stays.
        if (count > 0) {
            JSONUtil.put(this.json, JSON_KEY_BAD_COUNT, count);
        }
        if (count == 0) {
            this.json.remove(JSON_KEY_BAD_COUNT);
        }
    }

    @Override
    public int getBadLoginCount() {
        if (this.json.has(JSON_KEY_BAD_COUNT)) {
            return this.json.optInt(JSON_KEY_BAD_COUNT, 0);
        }
        return this.json.optInt(OLD_JSON_KEY_BAD_COUNT, 0);
    }

    @Override
    public EnumConstant.ObjectStatus getStatus() {
        try {
            String status = null;
            if (this.json.has(JSON_KEY_STATUS)) {
                status = this.json.getString(JSON_KEY_STATUS);
            }
            else if (this.json.has(OLD_JSON_KEY_STATUS)) {
                status = this.json.getString(OLD_JSON_KEY_STATUS);
            }
            if (status == null) {
                return EnumConstant.ObjectStatus.Activated;
            }
            // "A" and "D" are accepted as short codes; any other string goes to Enum.valueOf,
            // which throws IllegalArgumentException for a name it does not know.
            if (status.equals("A")) {
                return EnumConstant.ObjectStatus.Activated;
            }
            if (status.equals("D")) {
                return EnumConstant.ObjectStatus.Disabled;
            }
            return EnumConstant.ObjectStatus.valueOf(status);
        }
        catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void setStatus(final EnumConstant.ObjectStatus status) {
        // Records the prior status only when the name changes. Prior null is recorded as "-". A
        // null argument counts as Activated, which is how it is stored.
        final EnumConstant.ObjectStatus oldStatus = this.getStatus();
        if (oldStatus != null) {
            // Example: stored Disabled, argument null. null is compared as Activated, so they
            // differ, oldStatus becomes "Disabled" and the flag is set.
            if (!oldStatus.equals(status != null ? status : EnumConstant.ObjectStatus.Activated)) {
                this.setOldStatus(oldStatus.name());
                this.isStatusModified = true;
            }
        }
        else if (status != null && !status.equals(oldStatus)) {
            this.isStatusModified = true;
            this.setOldStatus("-");
        }
        // Every status change resets the reason to 0, which is why the two-argument setStatus
        // writes the reason after this call.
        this.setStatusChangeReason(0);
        if (this.json.has(OLD_JSON_KEY_STATUS)) {
            this.json.remove(OLD_JSON_KEY_STATUS);
        }
        // Activated is stored as no key at all, which keeps the JSON small and matches the default
        // in getStatus.
        if (status == null || status == EnumConstant.ObjectStatus.Activated) {
            if (this.json.has(JSON_KEY_STATUS)) {
                this.json.remove(JSON_KEY_STATUS);
            }
            return;
        }
        JSONUtil.put(this.json, JSON_KEY_STATUS, status.name());
    }

    @Override
    public void setStartTime(final Date time) {
        // The old value has to be read before the legacy key is removed; otherwise a value held
        // only under "startTime" would be lost from the change record.
        final Date oldValue = this.getStartTime();
        if (this.json.has(OLD_JSON_KEY_START_TIME)) {
            this.json.remove(OLD_JSON_KEY_START_TIME);
        }
        if (oldValue != null) {
            if (!oldValue.equals(time)) {
                this.setOldStartTime(oldValue);
                this.isStartTimeModified = true;
            }
        }
        else if (time != null && !time.equals(oldValue)) {
            this.setOldStartTime(null);
            this.isStartTimeModified = true;
        }
        if (time == null) {
            this.json.remove(JSON_KEY_START_TIME);
        }
        else {
            JSONUtil.put(this.json, JSON_KEY_START_TIME, time.getTime());
        }
    }

    @Override
    public void setEndTime(final Date time) {
        // Captures the prior end time, whichever of the two keys holds it, before either key is
        // touched.
        final Date oldValue = this.getEndTime();
        if (oldValue != null) {
            if (!oldValue.equals(time)) {
                this.setOldEndTime(oldValue);
                this.isEndTimeModified = true;
            }
        }
        else if (time != null && !time.equals(oldValue)) {
            this.setOldEndTime(null);
            this.isEndTimeModified = true;
        }
        // The legacy key is removed only after the old value has been captured above, so a value
        // held only under "endTime" is still recorded.
        if (this.json.has(OLD_JSON_KEY_END_TIME)) {
            this.json.remove(OLD_JSON_KEY_END_TIME);
        }
        if (time == null) {
            this.json.remove(JSON_KEY_END_TIME);
        }
        else {
            JSONUtil.put(this.json, JSON_KEY_END_TIME, time.getTime());
        }
    }

    @Override
    public boolean isForceChangePwd() {
        if (!this.json.has(JSON_KEY_FORCE_CHG_PWD) && !this.json.has(OLD_JSON_KEY_FORCE_CHG_PWD)) {
            return false;
        }
        if (this.json.has(JSON_KEY_FORCE_CHG_PWD)) {
            return this.json.optBoolean(JSON_KEY_FORCE_CHG_PWD, false);
        }
        return this.json.optBoolean(OLD_JSON_KEY_FORCE_CHG_PWD, false);
    }

    @Override
    public void setForceChangePwd(final boolean force) {
        // The boxed old value is never null, so the only test that matters is whether it differs
        // from force.
        final Boolean oldValue = new Boolean(this.isForceChangePwd());
        if (oldValue != null && !oldValue.equals(force)) {
            this.setOldForceChgPwd(oldValue);
            this.isForceChgPwdModified = true;
        }
        if (this.json.has(OLD_JSON_KEY_FORCE_CHG_PWD)) {
            this.json.remove(OLD_JSON_KEY_FORCE_CHG_PWD);
        }
        if (this.json.has(OLD_JSON_KEY_FORCE_CHG_PWD)) {
            this.json.remove(OLD_JSON_KEY_FORCE_CHG_PWD);
        }
        // Only true is stored; false is represented by removing "f", matching the default in
        // isForceChangePwd.
        if (force) {
            JSONUtil.put(this.json, JSON_KEY_FORCE_CHG_PWD, force);
        }
        else if (this.json.has(JSON_KEY_FORCE_CHG_PWD)) {
            this.json.remove(JSON_KEY_FORCE_CHG_PWD);
        }
    }

    @Override
    public Date getLastPasswordChanged() {
        Date d = null;
        try {
            if (this.json.has(JSON_KEY_LAST_PWD_CHG)) {
                d = new Date(this.json.getLong(JSON_KEY_LAST_PWD_CHG));
            }
            else {
                d = new Date(this.json.getLong(OLD_JSON_KEY_LAST_PWD_CHG));
            }
            if (d != null && d.getTime() > LoginAccount.NULL_DATE_FLOOR) {
                return d;
            }
            return null;
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * Passing null only removes the legacy key; an existing "p" value is left in place. No
     * modification is recorded for this field.
     */
    public void setLastPasswordChanged(final Date time) {
        if (this.json.has(OLD_JSON_KEY_LAST_PWD_CHG)) {
            this.json.remove(OLD_JSON_KEY_LAST_PWD_CHG);
        }
        if (time != null) {
            JSONUtil.put(this.json, JSON_KEY_LAST_PWD_CHG, time.getTime());
        }
    }

    @Override
    public Date getLastStatusChanged() {
        return JSONUtil.optDate(this.json, JSON_KEY_LAST_STATUS_CHG);
    }

    @Override
    public void setLastStatusChanged(final Date t) {
        JSONUtil.put(this.json, JSON_KEY_LAST_STATUS_CHG, t);
    }

    @Override
    public void setLoginModuleId(final String loginModuleId) {
        // The result of the cached LoginModule lookup goes to the not-null check, so the id is
        // expected to name a login module the repository has cached.
        Preconditions.ensureParametersNotNull(RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId));
        if (this.json.has(OLD_JSON_KEY_LOGIN_MODULE_ID)) {
            this.json.remove(OLD_JSON_KEY_LOGIN_MODULE_ID);
        }
        this.loginModuleId = loginModuleId;
    }

    @Override
    public String getLoginModuleId() {
        if (this.json.has(OLD_JSON_KEY_LOGIN_MODULE_ID)) {
            this.json.remove(OLD_JSON_KEY_LOGIN_MODULE_ID);
            return this.loginModuleId;
        }
        return this.loginModuleId;
    }

    @Override
    public int getBadLoginCountForChangePwd() {
        return this.getCustomAttrs().optInt("$_c1", 0);
    }

    @Override
    public void setBadLoginCountForChangePwd(final int count) {
        final JSONObject atts = this.getCustomAttrs();
        JSONUtil.put(atts, "$_c1", count);
        this.setCustomAttrs(atts);
    }

    @Override
    public int getStatusChangeReason() {
        final JSONObject atts = this.getCustomAttrs();
        return atts.optInt("$_sr", 0);
    }

    @Override
    public void setStatus(final EnumConstant.ObjectStatus status, final int reason) {
        this.setStatus(status);
        this.setStatusChangeReason(reason);
    }

    private void setStatusChangeReason(final int reason) {
        final JSONObject atts = this.getCustomAttrs();
        JSONUtil.put(atts, "$_sr", reason);
        this.setCustomAttrs(atts);
    }

    @Override
    public void merge(final ITransferObject to) {
        this.merge(to, null, null);
    }

    @Override
    public void merge(final ITransferObject to, final Map<String, String> params, final Map<String, Object> cachedObjects) {
        if (!(to instanceof LoginAccountTO)) {
            throw new IllegalArgumentException("Failed to merge TO to object, since TO is not " + LoginAccountTO.class.getName());
        }
        final LoginAccountTO bto = (LoginAccountTO)to;
        this.setLoginModuleId(bto.getLoginModuleId());
        this.setStartTime(bto.getStartTime());
        this.setEndTime(bto.getEndTime());
        this.setForceChangePwd(bto.isForceChangePwd());
        // The status is taken before setStatus changes it, so the Disabled-to-Activated check at
        // the end can see the prior value.
        final EnumConstant.ObjectStatus oldStatus = this.getStatus();
        this.setStatus(bto.getStatus());
        this.setLastStatusChanged(bto.getLastStatusChanged());
        final Map<String, Serializable> cachedAttrs = bto.getCustomAttrs();
        final JSONObject atts = this.getCustomAttrs();
        // TO custom attributes are added over the existing ones; keys missing from the TO keep
        // their current values.
        for (final String k : cachedAttrs.keySet()) {
            JSONUtil.put(atts, k, cachedAttrs.get(k));
        }
        this.setCustomAttrs(atts);
        // These two writes come after the attribute copy, so the TO's typed getters win over any
        // "$_c1" or "$_sr" entry in its attribute map.
        this.setBadLoginCountForChangePwd(bto.getBadLoginCountForChangePwd());
        this.setStatusChangeReason(bto.getStatusChangeReason());
        final EnumConstant.ObjectStatus newStatus = this.getStatus();
        // Example: stored Disabled, TO says Activated. Both the bad-login count and "$_c1" are
        // reset to 0, so re-enabling an account also clears its failed-login counters.
        if (oldStatus != null && oldStatus.equals(EnumConstant.ObjectStatus.Disabled) && newStatus.equals(EnumConstant.ObjectStatus.Activated)) {
            this.setBadLoginCount(0);
            this.setBadLoginCountForChangePwd(0);
        }
    }

    @Override
    public ITransferObject toTO() {
        return this.toLoginAccountTO();
    }

    /**
     * Creates and attaches an empty "$att" object when it is missing, so callers always get a
     * non-null object they can change in place.
     */
    public JSONObject getCustomAttrs() {
        JSONObject attrs = this.json.optJSONObject("$att");
        if (attrs == null) {
            attrs = new JSONObject();
            JSONUtil.put(this.json, "$att", attrs);
        }
        return attrs;
    }

    public void setCustomAttrs(final JSONObject o) {
        JSONUtil.put(this.json, "$att", o);
    }

    /**
     * Reads the attributes, updates them, and stores them back under "$att"; the String overload
     * below works the same way.
     */
    public void setCustomAttr(final String name, final long value) {
        final JSONObject atts = this.getCustomAttrs();
        JSONUtil.put(atts, name, value);
        this.setCustomAttrs(atts);
    }

    public void setCustomAttr(final String name, final String value) {
        final JSONObject atts = this.getCustomAttrs();
        JSONUtil.put(atts, name, value);
        this.setCustomAttrs(atts);
    }

    @Override
    public LoginAccountTO toLoginAccountTO() {
        // Every value goes through the getters, so legacy keys, the NULL_DATE_FLOOR rule and the
        // Activated default all apply to the copy.
        final LoginAccountTO to = new LoginAccountTO(this.getLoginModuleId(), this.getStatus(), this.getStartTime(), this.getEndTime(), this.getBadLoginCount(), this.isForceChangePwd(), this.getLastPasswordChanged(), this.getLastStatusChanged());
        final JSONObject jo = this.getCustomAttrs();
        final Iterator keys = jo.keys();
        String k = null;
        while (keys.hasNext()) {
            k = (String)keys.next();
            // Each attribute value is turned into its string form, so numeric entries such as
            // "$_c1" reach the TO as text.
            to.getCustomAttrs().put(k, jo.opt(k).toString());
        }
        to.setBadLoginCountForChangePwd(this.getBadLoginCountForChangePwd());
        // Sets status and reason together on the TO, so the reason is carried across with the
        // status.
        to.setStatus(this.getStatus(), this.getStatusChangeReason());
        // The old status is copied only after setStatus has recorded a change on this object.
        if (this.getOldStatus() != null) {
            to.setOldStatus(this.getOldStatus());
        }
        return to;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality depends only on the JSON content, compared through JSONUtil.equals with its
        // third argument set to true.
        if (!(obj instanceof LoginAccount)) {
            return false;
        }
        return JSONUtil.equals(this.getJSON(), ((LoginAccount)obj).getJSON(), true);
    }

    public String getOldStatus() {
        return this.oldStatus;
    }

    public void setOldStatus(final String oldStatus) {
        this.oldStatus = oldStatus;
    }

    private void setOldStartTime(final Date oldStartTime) {
        this.oldStartTime = oldStartTime;
    }

    public Date getOldStartTime() {
        return this.oldStartTime;
    }

    private void setOldEndTime(final Date oldEndTime) {
        this.oldEndTime = oldEndTime;
    }

    public Date getOldEndTime() {
        return this.oldEndTime;
    }

    private void setOldForceChgPwd(final Boolean oldForceChgPwd) {
        this.oldForceChgPwd = oldForceChgPwd;
    }

    public Boolean getOldForceChgPwd() {
        return this.oldForceChgPwd;
    }

    @Override
    public List<ModifiedFieldTO> getModifiedFields() {
        final List<ModifiedFieldTO> modifiedFields = new ArrayList<ModifiedFieldTO>();
        if (this.isStatusModified && (this.getOldStatus() != null || this.getStatus() != null)) {
            // The new value is read at call time, so it reflects the latest status, not the value
            // from the call that raised the flag.
            final ModifiedFieldTO statusField = new ModifiedFieldTO("Status", ModifiedFieldUtil.formatValue(this.getOldStatus()), ModifiedFieldUtil.formatValue(this.getStatus()));
            modifiedFields.add(statusField);
        }
        if (this.isForceChgPwdModified && (this.getOldForceChgPwd() != null || new Boolean(this.isForceChangePwd()) != null)) {
            final ModifiedFieldTO forceChgPwdField = new ModifiedFieldTO("Force change password", ModifiedFieldUtil.formatValue(this.getOldForceChgPwd()), ModifiedFieldUtil.formatValue(new Boolean(this.isForceChangePwd())));
            modifiedFields.add(forceChgPwdField);
        }
        // Both sides are needed because a change from null to a date records null as the old
        // value.
        if (this.isEndTimeModified && (this.getOldEndTime() != null || this.getEndTime() != null)) {
            final ModifiedFieldTO endTimeField = new ModifiedFieldTO("End time", ModifiedFieldUtil.formatValue(this.getOldEndTime()), ModifiedFieldUtil.formatValue(this.getEndTime()));
            modifiedFields.add(endTimeField);
        }
        if (this.isStartTimeModified && (this.getOldStartTime() != null || this.getStartTime() != null)) {
            final ModifiedFieldTO startTimeField = new ModifiedFieldTO("Start time", ModifiedFieldUtil.formatValue(this.getOldStartTime()), ModifiedFieldUtil.formatValue(this.getStartTime()));
            modifiedFields.add(startTimeField);
        }
        return modifiedFields;
    }

    static {
        // Used only by the three timestamp getters that compare against it.
        NULL_DATE_FLOOR = 50065408L;
    }
}
