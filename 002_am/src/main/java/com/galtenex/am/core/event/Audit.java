/*
 * Holds one audit event as two name-to-value maps, one for standard fields and one for custom
 * fields, plus a list of AuditAttribute rows for values stored in parts. Values enter through
 * typed setters, through the string-map constructor that parses each known name by its type, or by
 * rebuilding from attribute rows fetched with ReportService. The typed getters cast or convert
 * whatever object sits in the map, so a setter and its getter must agree on the value's type.
 * sign() hashes the non-empty fields other than signature, the custom fields and the attributes
 * into the signature field, and verify() recomputes that hash and compares it. Equality and
 * hashing use only serverId and id.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.report.ReportService;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class Audit implements IAudit, IEditable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values for the names in CUSTOM_FIELD_NAMES (attrN, flagN, numberN, timeN), filled by
     * setCustomField and by rebuilt attributes whose name is a custom field.
     */
    private final Map<String, Object> customFields = new HashMap<String, Object>();
    /**
     * Values for the standard fields, and also for attribute-derived names such as actorIds that
     * are in neither name set. setField removes the key on null, so a missing key and a null value
     * read the same.
     */
    private final Map<String, Object> fields = new HashMap<String, Object>();

    /**
     * Rows in name, partIndex order after a rebuild; they feed signUsedFields, each part hashed
     * separately under the key name.partIndex.
     */
    private List<AuditAttribute> attributes = new ArrayList<AuditAttribute>();

    /**
     * Sorted set, so the constructor and signUsedFields visit standard fields in alphabetical
     * order.
     */
    private static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("serverId", "id",
            "reportedTime", "moduleName", "category", "type", "result", "resultCode", "extResultCode", "message",
            "txId", "signature",
            "actorClass", "actorUUID", "actorId", "actorUserStore", "actorSessionId", "actorSegmentUUID",
            "actorIPAddress", "realActorId", "realActorUserStore", "realActorSessionId", "realActorSegmentUUID",
            "clientId", "clientType", "targetClass", "targetUUID", "targetId", "targetUserStore", "targetSegmentUUID",
            "customDescription")));

    public static final Set<String> CUSTOM_FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(
            "attr1Char16", "attr2Char16", "attr3Char32", "attr4Char32", "attr5Char64", "attr6Char64", "attr7Char64",
            "attr8Char128", "flag1", "flag2", "flag3", "flag4", "number1", "number2", "number3", "number4", "time1",
            "time2", "time3", "time4")));

    /**
     * Sorted union of FIELD_NAMES and CUSTOM_FIELD_NAMES, built in the static block below.
     */
    public static final Set<String> ALL_FIELDS_NAMES;

    /**
     * Attribute names that have no matching typed getter; after a rebuild their values sit in the
     * fields map and are read through getField or getFieldAsStringArray.
     */
    public static final Set<String> ATTRIBUTE_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "actorClasses", "actorIds", "actorSessionIds", "actorUserStores", "actorUUIDs")));

    /**
     * Each name here is also in FIELD_NAMES.
     */
    public static final Set<String> MANDATORY_FIELDS = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(
            "serverId", "id", "reportedTime", "category", "type", "signature")));

    /**
     * Tables that pick the parse step in the string-map constructor; LONG_FIELDS and DATE_FIELDS
     * also cover the custom number and time fields.
     */
    private static final Set<String> INTEGER_FIELDS = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("serverId", "clientType")));

    private static final Set<String> LONG_FIELDS = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("id", "number1", "number2", "number3", "number4")));

    private static final Set<String> DATE_FIELDS = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("reportedTime", "time1", "time2", "time3", "time4")));

    private static final Set<String> BOOLEAN_FIELDS = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("flag1", "flag2", "flag3", "flag4")));

    /**
     * Exposed through isDeleting and setDeleting; nothing else in this class reads it.
     */
    protected boolean isDeleting = false;

    static {
        // Static initializers run in textual order, so this block must stay after FIELD_NAMES and
        // CUSTOM_FIELD_NAMES are assigned, or the copy would start from null.
        final Set<String> _tmp = new TreeSet<String>(FIELD_NAMES);
        _tmp.addAll(CUSTOM_FIELD_NAMES);
        ALL_FIELDS_NAMES = Collections.unmodifiableSet(_tmp);
    }

    /**
     * Set to true only when a list of attribute rows has been folded back into the maps.
     */
    private boolean isComplete = false;

    public Audit() {

    }

    /**
     * Builds an audit from string values keyed by field name; keys outside ALL_FIELDS_NAMES are
     * ignored. Each name is converted by the first matching type table, and a blank value (as
     * TypeUtil.stringEmpty judges it) leaves the field absent. For example serverId "3" becomes
     * Integer 3 and flag1 "true" becomes Boolean.TRUE. A non-numeric number or an enum name the
     * enum lacks makes valueOf throw, which aborts construction.
     */
    public Audit(Map<String, String> fields) {
        for (String name : ALL_FIELDS_NAMES) {
            Object value = null;
            if (LONG_FIELDS.contains(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = Long.valueOf(val);
                }
            } else if (INTEGER_FIELDS.contains(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = Integer.valueOf(val);
                }
            } else if (BOOLEAN_FIELDS.contains(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = Boolean.parseBoolean(val);
                }
            } else if (DATE_FIELDS.contains(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = TypeUtil.gmtStringToDate(val);
                }
            } else if ("category".equals(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = EventCategoryTO.valueOf(val);
                }
            } else if ("type".equals(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = EventTypeTO.valueOf(val);
                }
            } else if ("actorClass".equals(name) || "targetClass".equals(name)) {
                String val = fields.get(name);
                if (!TypeUtil.stringEmpty(val, true)) {
                    value = ObjectClass.valueOf(val);
                }
            } else {
                // Names in no type table, such as message or attr1Char16, are kept as the given
                // string.
                value = fields.get(name);
            }
            // Routes each converted value to the map its name belongs to; null values remove the
            // key.
            if (FIELD_NAMES.contains(name)) {
                setField(name, value);
            } else if (CUSTOM_FIELD_NAMES.contains(name)) {
                setCustomField(name, value);
            }
        }
    }

    @Override
    public long getVersion() {
        // Audits carry no version; the constant -1 is returned.
        return -1;
    }

    @Override
    public boolean isDeleting() {
        return isDeleting;
    }

    @Override
    public void setDeleting(boolean b) {
        isDeleting = b;
    }

    @Override
    public boolean isNew() {
        // Audits are never new and never editable through the IEditable contract.
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Integer getServerId() {
        return getFieldAsInteger("serverId");
    }

    public Audit setServerId(Integer serverId) {
        setField("serverId", serverId);
        return this;
    }

    @Override
    public Long getId() {
        return getFieldAsLong("id");
    }

    public Audit setId(Long id) {
        setField("id", id);
        return this;
    }

    @Override
    public Date getReportedTime() {
        return getFieldAsDate("reportedTime");
    }

    /**
     * Once a reported time exists and the isOffline field holds Boolean.TRUE, the existing time is
     * kept and the argument is ignored. isOffline is not in FIELD_NAMES, so it can only be set
     * through setField and the constructor never fills it.
     */
    public Audit setReportedTime(Date reportedTime) {
        if (getReportedTime() != null && getFieldAsBoolean("isOffline") != null && getFieldAsBoolean("isOffline")) {
            setField("reportedTime", getReportedTime());
        } else {
            setField("reportedTime", reportedTime);
        }
        return this;
    }

    @Override
    public String getModuleName() {
        return getFieldAsString("moduleName");
    }

    public Audit setModuleName(String moduleName) {
        setField("moduleName", moduleName);
        return this;
    }

    @Override
    public EventCategoryTO getCategory() {
        return (EventCategoryTO) getField("category");
    }

    public Audit setCategory(EventCategoryTO category) {
        setField("category", category);
        return this;
    }

    @Override
    public EventTypeTO getType() {
        return (EventTypeTO) getField("type");
    }

    public Audit setType(EventTypeTO type) {
        setField("type", type);
        return this;
    }

    @Override
    public String getResult() {
        return getFieldAsString("result");
    }

    public Audit setResult(String result) {
        setField("result", result);
        return this;
    }

    @Override
    public String getResultCode() {
        return getFieldAsString("resultCode");
    }

    public Audit setResultCode(String result) {
        setField("resultCode", result);
        return this;
    }

    @Override
    public String getExtendedResultCode() {
        return getFieldAsString("extResultCode");
    }

    public Audit setExtendedResultCode(String result) {
        setField("extResultCode", result);
        return this;
    }

    @Override
    public String getMessage() {
        return getFieldAsString("message");
    }

    public Audit setMessage(String message) {
        setField("message", message);
        return this;
    }

    @Override
    public String getTxId() {
        return getFieldAsString("txId");
    }

    public Audit setTxId(String txId) {
        setField("txId", txId);
        return this;
    }

    @Override
    public String getSignature() {
        return getFieldAsString("signature");
    }

    /**
     * Private so the signature changes only through sign().
     */
    private Audit setSignature(String signature) {
        setField("signature", signature);
        return this;
    }

    @Override
    public ObjectClass getActorClass() {
        return (ObjectClass) getField("actorClass");
    }

    public Audit setActorClass(ObjectClass actorClass) {
        setField("actorClass", actorClass);
        return this;
    }

    @Override
    public String getActorUUID() {
        return getFieldAsString("actorUUID");
    }

    public Audit setActorUUID(String actorUUID) {
        setField("actorUUID", actorUUID);
        return this;
    }

    @Override
    public String getActorId() {
        return getFieldAsString("actorId");
    }

    public Audit setActorId(String actorId) {
        setField("actorId", actorId);
        return this;
    }

    @Override
    public String getActorUserStore() {
        return getFieldAsString("actorUserStore");
    }

    public Audit setActorUserStore(String actorUserStore) {
        setField("actorUserStore", actorUserStore);
        return this;
    }

    @Override
    public String getActorIpAddress() {
        return getFieldAsString("actorIPAddress");
    }

    public Audit setActorIpAddress(String actorIpAddress) {
        setField("actorIPAddress", actorIpAddress);
        return this;
    }

    @Override
    public String getActorSessionId() {
        return getFieldAsString("actorSessionId");
    }

    public Audit setActorSessionId(String actorSessionId) {
        setField("actorSessionId", actorSessionId);
        return this;
    }

    // real actor
    @Override
    public String getRealActorId() {
        return getFieldAsString("realActorId");
    }

    @Override
    public String getRealActorUserStore() {
        return getFieldAsString("realActorUserStore");
    }

    public String getRealActorSessionId() {
        return getFieldAsString("realActorSessionId");
    }

    public void setRealActorId(String realActorId) {
        setField("realActorId", realActorId);
    }

    public Audit setRealActorUserStore(String realActorUserStore) {
        setField("realActorUserStore", realActorUserStore);
        return this;
    }

    public Audit setRealActorSessionId(String realActorSessionId) {
        setField("realActorSessionId", realActorSessionId);
        return this;
    }

    @Override
    public Integer getClientType() {
        return getFieldAsInteger("clientType");
    }

    public Audit setClientType(Integer clientType) {
        setField("clientType", clientType);
        return this;
    }

    @Override
    public String getClientId() {
        return getFieldAsString("clientId");
    }

    public Audit setClientId(String clientId) {
        setField("clientId", clientId);
        return this;
    }

    @Override
    public ObjectClass getTargetClass() {
        return (ObjectClass) getField("targetClass");
    }

    public Audit setTargetClass(ObjectClass targetClass) {
        setField("targetClass", targetClass);
        return this;
    }

    @Override
    public String getTargetUUID() {
        return getFieldAsString("targetUUID");
    }

    public Audit setTargetUUID(String targetUUID) {
        setField("targetUUID", targetUUID);
        return this;
    }

    @Override
    public String getTargetId() {
        return getFieldAsString("targetId");
    }

    public Audit setTargetId(String targetId) {
        setField("targetId", targetId);
        return this;
    }

    @Override
    public String getCustomDescription() {
        return getFieldAsString("customDescription");
    }

    /**
     * Writes straight into the map instead of using setField, so a null argument stores a null
     * mapping rather than removing the key; getters still read it as null.
     */
    public Audit setCustomDescription(String description) {
        fields.put("customDescription", description);
        return this;
    }

    public void setActorSegmentUUID(String actorSegmentUUID) {
        fields.put("actorSegmentUUID", actorSegmentUUID);
    }

    @Override
    public String getActorSegmentUUID() {
        return getFieldAsString("actorSegmentUUID");
    }

    public void setRealActorSegmentUUID(String realActorSegmentUUID) {
        fields.put("realActorSegmentUUID", realActorSegmentUUID);
    }

    @Override
    public String getRealActorSegmentUUID() {
        return getFieldAsString("realActorSegmentUUID");
    }

    public void setTargetSegmentUUID(String targetSegmentUUID) {
        fields.put("targetSegmentUUID", targetSegmentUUID);
    }

    @Override
    public String getTargetSegmentUUID() {
        return getFieldAsString("targetSegmentUUID");
    }

    public void setTargetUserStore(String targetUserStore) {
        fields.put("targetUserStore", targetUserStore);
    }

    @Override
    public String getTargetUserStore() {
        return getFieldAsString("targetUserStore");
    }

    @Override
    public String getAttr1Char16() {
        return getCustomFieldAsString("attr1Char16");
    }

    public Audit setAttr1Char16(String string) {
        return setCustomField("attr1Char16", string);
    }

    @Override
    public String getAttr2Char16() {
        return getCustomFieldAsString("attr2Char16");
    }

    public Audit setAttr2Char16(String string) {
        return setCustomField("attr2Char16", string);
    }

    @Override
    public String getAttr3Char32() {
        return getCustomFieldAsString("attr3Char32");
    }

    public Audit setAttr3Char32(String string) {
        return setCustomField("attr3Char32", string);
    }

    @Override
    public String getAttr4Char32() {
        return getCustomFieldAsString("attr4Char32");
    }

    public Audit setAttr4Char32(String string) {
        return setCustomField("attr4Char32", string);
    }

    @Override
    public String getAttr5Char64() {
        return getCustomFieldAsString("attr5Char64");
    }

    public Audit setAttr5Char64(String string) {
        return setCustomField("attr5Char64", string);
    }

    @Override
    public String getAttr6Char64() {
        return getCustomFieldAsString("attr6Char64");
    }

    public Audit setAttr6Char64(String string) {
        return setCustomField("attr6Char64", string);
    }

    @Override
    public String getAttr7Char64() {
        return getCustomFieldAsString("attr7Char64");
    }

    public Audit setAttr7Char64(String string) {
        return setCustomField("attr7Char64", string);
    }

    @Override
    public String getAttr8Char128() {
        return getCustomFieldAsString("attr8Char128");
    }

    public Audit setAttr8Char128(String string) {
        return setCustomField("attr8Char128", string);
    }

    @Override
    public boolean isFlagged1() {
        // A missing flag counts as false here, while getFlag1 returns the raw null.
        Boolean bool = getFlag1();
        return (bool != null) ? bool.booleanValue() : false;
    }

    public Boolean getFlag1() {
        return getCustomFieldAsBoolean("flag1");
    }

    public Audit setFlag1(Boolean flag) {
        return setCustomField("flag1", flag);
    }

    @Override
    public boolean isFlagged2() {
        Boolean bool = getFlag2();
        return (bool != null) ? bool.booleanValue() : false;
    }

    public Boolean getFlag2() {
        return getCustomFieldAsBoolean("flag2");
    }

    public Audit setFlag2(Boolean flag) {
        return setCustomField("flag2", flag);
    }

    @Override
    public boolean isFlagged3() {
        Boolean bool = getFlag3();
        return (bool != null) ? bool.booleanValue() : false;
    }

    public Boolean getFlag3() {
        return getCustomFieldAsBoolean("flag3");
    }

    public Audit setFlag3(Boolean flag) {
        return setCustomField("flag3", flag);
    }

    @Override
    public boolean isFlagged4() {
        Boolean bool = getFlag4();
        return (bool != null) ? bool.booleanValue() : false;
    }

    public Boolean getFlag4() {
        return getCustomFieldAsBoolean("flag4");
    }

    public Audit setFlag4(Boolean flag) {
        return setCustomField("flag4", flag);
    }

    @Override
    public Long getNumber1() {
        return getCustomFieldAsLong("number1");
    }

    /**
     * Accepts any Number; getNumber1 reads it back through longValue, so Integer 3 comes back as
     * 3L and a fractional value is truncated.
     */
    public Audit setNumber1(Number number) {
        return setCustomField("number1", number);
    }

    @Override
    public Long getNumber2() {
        return getCustomFieldAsLong("number2");
    }

    public Audit setNumber2(Number number) {
        return setCustomField("number2", number);
    }

    @Override
    public Long getNumber3() {
        return getCustomFieldAsLong("number3");
    }

    public Audit setNumber3(Number number) {
        return setCustomField("number3", number);
    }

    @Override
    public Long getNumber4() {
        return getCustomFieldAsLong("number4");
    }

    public Audit setNumber4(Number number) {
        return setCustomField("number4", number);
    }

    @Override
    public Date getTime1() {
        return getCustomFieldAsDate("time1");
    }

    public Audit setTime1(Date time) {
        return setCustomField("time1", time);
    }

    @Override
    public Date getTime2() {
        return getCustomFieldAsDate("time2");
    }

    public Audit setTime2(Date time) {
        return setCustomField("time2", time);
    }

    @Override
    public Date getTime3() {
        return getCustomFieldAsDate("time3");
    }

    public Audit setTime3(Date time) {
        return setCustomField("time3", time);
    }

    @Override
    public Date getTime4() {
        return getCustomFieldAsDate("time4");
    }

    public Audit setTime4(Date time) {
        return setCustomField("time4", time);
    }

    /**
     * A null actor clears both actorClass and actorUUID, because setField removes keys whose value
     * is null.
     */
    public Audit setActor(IBaseObject actor) {
        setActorClass((actor != null) ? actor.getObjectClass() : null);
        setActorUUID((actor != null) ? actor.getUUID() : null);
        return this;
    }

    /**
     * Like setActor, a null target clears both targetClass and targetUUID.
     */
    public Audit setTarget(IBaseObject target) {
        setTargetClass((target != null) ? target.getObjectClass() : null);
        setTargetUUID((target != null) ? target.getUUID() : null);
        return this;
    }

    // ///////Custom field
    public Object getCustomField(String field) {
        return customFields.get(field);
    }

    public String getCustomFieldAsString(String field) {
        Object object = getCustomField(field);
        return (object != null) ? object.toString() : null;
    }

    public Long getCustomFieldAsLong(String field) {
        Object object = getCustomField(field);
        // Reads any Number stored under the name; a non-Number value throws ClassCastException.
        return (object != null) ? Long.valueOf(((Number) object).longValue()) : null;
    }

    public Boolean getCustomFieldAsBoolean(String field) {
        Object object = getCustomField(field);
        // Plain cast: a value that is not a Boolean throws ClassCastException.
        return (object != null) ? (Boolean) object : null;
    }

    public Date getCustomFieldAsDate(String field) {
        Object object = getCustomField(field);
        return (object != null) ? (Date) object : null;
    }

    public Audit setCustomField(String field, Object value) {
        // Null removes the entry, so signing and getters treat an unset and a cleared custom field
        // alike.
        if (value == null) {
            customFields.remove(field);
        } else {
            customFields.put(field, value);
        }
        return this;
    }

    // ////////fields
    @Override
    public Object getField(String field) {
        return fields.get(field);
    }

    public String getFieldAsString(String field) {
        Object object = getField(field);
        return (object != null) ? object.toString() : null;
    }

    public Integer getFieldAsInteger(String field) {
        Object object = getField(field);
        // Converts any stored Number, so a Long id read this way is narrowed by intValue.
        return (object != null) ? Integer.valueOf(((Number) object).intValue()) : null;
    }

    public Long getFieldAsLong(String field) {
        Object object = getField(field);
        return (object != null) ? Long.valueOf(((Number) object).longValue()) : null;
    }

    public Boolean getFieldAsBoolean(String field) {
        Object object = getField(field);
        return (object != null) ? (Boolean) object : null;
    }

    public Date getFieldAsDate(String field) {
        Object object = getField(field);
        return (object != null) ? (Date) object : null;
    }

    @Override
    public String[] getFieldAsStringArray(String field) {
        // Meant for values stored as String[], such as MULTISTRING attributes rebuilt by
        // getCombinedFieldValue; any other stored type throws ClassCastException.
        String[] object = (String[]) getField(field);
        return (object != null) ? object : null;
    }

    public Audit setField(String field, Object value) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
        return this;
    }

    // ///other

    public List<AuditAttribute> getAttributes() {
        return attributes;
    }

    Audit setAttributes(List<AuditAttribute> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    public int hashCode() {
        // Combines serverId and id as 31 * (31 + serverIdHash) + idHash, with 0 for a missing
        // value. For serverId 2 and id 7: 31 * 33 + 7 = 1030.
        final Integer serverId = getServerId();
        final Long id = getId();
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((serverId == null) ? 0 : serverId.hashCode());
        result = PRIME * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Audit))
            return false;
        final Audit other = (Audit) obj;
        // Differing hash codes already prove different serverId or id, so this check exits early
        // before comparing the values.
        if (hashCode() != obj.hashCode())
            return false;

        Integer serverId = getServerId();
        Long id = getId();
        Integer otherServerId = other.getServerId();
        Long otherId = other.getId();

        // Two audits are equal exactly when serverId and id match, both null counting as a match;
        // all other fields are ignored.
        if (serverId == null) {
            if (otherServerId != null)
                return false;
        } else if (!serverId.equals(otherServerId))
            return false;
        if (id == null) {
            if (otherId != null)
                return false;
        } else if (!id.equals(otherId))
            return false;
        return true;
    }

    // computes the signature over the current fields and stores it
    void sign() {
        // Must run after every field, custom field and attribute is final, since any later change
        // makes verify() fail.
        setSignature(signUsedFields());
    }

    // to sign the required fields
    private String signUsedFields() {
        // The TreeMap orders entries by key, so the hashed text does not depend on map or list
        // order. Each non-empty value adds "name=value," under its name. With only category X and
        // id 5 set, the text is "category=X,id=5," followed by the fixed suffix.
        SortedMap<String, String> signMap = new TreeMap<String, String>();
        StringBuffer fieldStrBf = new StringBuffer(1000);
        StringBuffer sb = new StringBuffer(2000);

        for (Iterator<String> iter = FIELD_NAMES.iterator(); iter.hasNext();) {
            String name = iter.next();
            fieldStrBf.delete(0, fieldStrBf.length());
            // The signature itself is left out, or the hash would depend on the value it produces.
            if (!"signature".equals(name)) {
                String value = convertToStringForSigning(getField(name));
                signMap = populateSignData(signMap, name, value);
            }
        }

        // add custom fields
        for (Iterator<String> iter = CUSTOM_FIELD_NAMES.iterator(); iter.hasNext();) {
            String name = iter.next();
            String value = convertToStringForSigning(getCustomField(name));
            signMap = populateSignData(signMap, name, value);
        }

        // add attributes
        for (Iterator<AuditAttribute> iter = attributes.iterator(); iter.hasNext();) {
            AuditAttribute attr = iter.next();
            String value = convertToStringForSigning(attr.getValue());
            // Parts are keyed as name.partIndex, compared as strings, so part 10 sorts before part
            // 2 and the keys mix alphabetically with the field names.
            signMap = populateSignData(signMap, attr.getName() + "." + attr.getPartIndex(), value);
        }

        for (Iterator<String> iter = signMap.keySet().iterator(); iter.hasNext();) {
            String name = iter.next();
            sb.append(signMap.get(name));
        }

        // A fixed text is appended before hashing, so the digest differs from a plain hash of the
        // field text.
        sb.append("Mirage is an auditor as well");
        byte[] digest = CryptoUtil.sha1Digest(sb.toString());
        // The digest from CryptoUtil.sha1Digest is Base64-encoded and turned into a String; intern
        // returns the pooled copy of that string.
        return EncodingUtil.toString(Base64.encode(digest)).intern();
    }

    private SortedMap<String, String> populateSignData(SortedMap<String, String> signMap, String name, String value) {
        // Null and empty values were both converted to "" and are skipped, so clearing a field and
        // never setting it give the same signature.
        if (value != null && value.length() > 0) {
            StringBuffer fieldStrBf = new StringBuffer();
            fieldStrBf.append(name).append('=').append(value).append(',');
            signMap.put(name, fieldStrBf.toString());
        }
        return signMap;
    }

    // to verify the signature
    boolean verify() {
        // Recomputes the hash over the current state and compares it with the stored signature; an
        // audit with no stored signature has getSignature return null before equals is reached.
        String generatedSignature = signUsedFields();
        boolean verifySuccessful = false;
        if (getSignature().equals(generatedSignature)) {
            verifySuccessful = true;
        } else {
            verifySuccessful = false;
        }
        return verifySuccessful;
    }

    private String convertToStringForSigning(Object o) {
        String string;
        if (o == null) {
            string = "";
        } else if (o instanceof Date) {
            // Dates are rendered by TypeUtil.dateToGMTString so the text does not depend on
            // Date.toString; everything else uses toString.
            string = TypeUtil.dateToGMTString((Date) o);
        } else {
            string = o.toString();
        }
        return string;
    }

    @Override
    public String[] retrieveAttributes(IServerContext serverContext) {
        // A null value for persistence.query.limit is passed with the query; the meaning of that
        // null is decided by ReportService.
        Map<String, String> params = new HashMap<String, String>();

        params.put("persistence.query.limit", null);
        J2seServerContext.getInstance().getReportService();

        // Loads this audit's attribute rows ordered by name and then partIndex; the grouping in
        // makeCompleteAuditFieldsWithFinalizedList relies on rows with one name being adjacent and
        // in part order.
        List<AuditAttribute> attrs = ReportService.queryAuditAndAuditAttribute(
                "from AuditAttribute where serverId=? and auditId=? order by name, partIndex",
                Arrays.<Object>asList(getServerId(), getId()), params);

        return makeCompleteAuditFieldsByAuditAttributes(attrs);
    }

    public String[] retrieveAttributesSelectively(IServerContext serverContext) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("persistence.query.limit", null);
        J2seServerContext.getInstance().getReportService();

        // Same query as retrieveAttributes; only the folding step afterwards differs.
        List<AuditAttribute> attrs = ReportService.queryAuditAndAuditAttribute(
                "from AuditAttribute where serverId=? and auditId=? order by name, partIndex",
                Arrays.<Object>asList(getServerId(), getId()), params);

        return makeCompleteAuditFieldsByAuditAttributesSelectively(attrs);
    }

    /**
     * Keeps rows whose serverId equals this audit's, so this audit's serverId must be set before
     * any rebuild.
     */
    private List<AuditAttribute> filterAuditAttributesByAuditServerId(List<AuditAttribute> attrs) {
        List<AuditAttribute> auditAttrs = new ArrayList<AuditAttribute>(); // list filtered by serverId
        if (attrs == null || attrs.size() == 0) {
            return auditAttrs;
        }

        for (AuditAttribute aa : attrs) {
            if (getServerId().intValue() == aa.getServerId()) {
                auditAttrs.add(aa);
            }
        }

        return auditAttrs;
    }

    /**
     * Empty or null input returns an empty array and leaves fields, attributes and isComplete
     * untouched.
     */
    public String[] makeCompleteAuditFieldsByAuditAttributes(List<AuditAttribute> attrs) {
        if (attrs == null || attrs.size() == 0) {
            return new String[0]; // nothing
        }

        attrs = filterAuditAttributesByAuditServerId(attrs);

        return makeCompleteAuditFieldsWithFinalizedList(attrs);
    }

    /**
     * Like makeCompleteAuditFieldsByAuditAttributes, but every row of a name that has more than
     * four parts is dropped, so that name is neither rebuilt nor listed. For example a name with
     * five parts is skipped while one with three is kept.
     */
    public String[] makeCompleteAuditFieldsByAuditAttributesSelectively(List<AuditAttribute> attrs) {
        if (attrs == null || attrs.size() == 0) {
            return new String[0]; // nothing
        }

        attrs = filterAuditAttributesByAuditServerId(attrs);

        Map<String, LinkedList<AuditAttribute>> field_RecordsSizeMap = checkFieldsRecordSize(attrs);

        // keep only the fields that consist of at most four parts
        attrs.clear();
        for (String fieldName : field_RecordsSizeMap.keySet()) {
            if (field_RecordsSizeMap.get(fieldName).size() <= 4) {
                attrs.addAll(field_RecordsSizeMap.get(fieldName));
            }
        }

        return makeCompleteAuditFieldsWithFinalizedList(attrs);
    }

    // the 'attrs' param of following code is the filtered version
    private String[] makeCompleteAuditFieldsWithFinalizedList(List<AuditAttribute> attrs) {
        List<String> names = new ArrayList<String>();
        String lastName = null;
        DataType lastType = null;
        LinkedList<String> values = new LinkedList<String>();
        attributes.clear();
        for (AuditAttribute i : attrs) {
            attributes.add(i);
            String name = i.getName();
            if (name.equals(lastName)) {
                values.add(i.getValue());
            } else {
                if (lastName != null) {
                    // A new name closes the previous run, so that run's collected values are
                    // combined now.
                    getCombinedFieldValue(lastName, values, lastType);
                }
                lastName = name;
                lastType = i.getDataType();
                // The list is reused for the next run; getCombinedFieldValue has already copied or
                // joined its contents.
                values.clear();
                values.add(i.getValue());
                names.add(name);
            }
        }
        // The last run has no following name to close it, so it is combined after the loop.
        if (lastName != null) {
            getCombinedFieldValue(lastName, values, lastType);
        }

        isComplete = true;

        return names.toArray(new String[names.size()]);
    }

    public boolean isComplete() {
        return isComplete;
    }

    // groups the attributes by name
    private Map<String, LinkedList<AuditAttribute>> checkFieldsRecordSize(List<AuditAttribute> attrs) {
        Map<String, LinkedList<AuditAttribute>> fieldRowSize = new HashMap<String, LinkedList<AuditAttribute>>();

        for (AuditAttribute a : attrs) {
            if (fieldRowSize.get(a.getName()) == null) {
                LinkedList<AuditAttribute> set = new LinkedList<AuditAttribute>();
                set.add(a);
                fieldRowSize.put(a.getName(), set);
            } else {
                LinkedList<AuditAttribute> set = fieldRowSize.get(a.getName());
                set.add(a);
                fieldRowSize.put(a.getName(), set);
            }
        }

        return fieldRowSize;
    }

    /**
     * CLOB and JSON parts are joined into one string by TypeUtil.stringJoin with the (char) 0
     * arguments; MULTISTRING parts become a String[] in part order. Any other data type leaves the
     * value null, which removes that field from its map.
     */
    private void getCombinedFieldValue(String fieldName, List<String> values, DataType dataType) {
        Object fieldValue = null;
        if (DataType.CLOB.equals(dataType)) {
            fieldValue = TypeUtil.stringJoin(values, (char) 0, (char) 0);
        } else if (DataType.MULTISTRING.equals(dataType)) {
            fieldValue = values.toArray(new String[values.size()]);
        } else if (DataType.JSON.equals(dataType)) {
            fieldValue = TypeUtil.stringJoin(values, (char) 0, (char) 0);
        }

        // Custom field names go to the custom map; every other name, including those in
        // ATTRIBUTE_NAMES, goes to the standard fields map.
        if (Audit.CUSTOM_FIELD_NAMES.contains(fieldName)) {
            setCustomField(fieldName, fieldValue);
        } else if (Audit.FIELD_NAMES.contains(fieldName)) {
            setField(fieldName, fieldValue);
        } else {
            // fieldName include actorClasses etc
            setField(fieldName, fieldValue);
        }
    }

    private IAudit removeFields(String... names) {
        // Each name is cleared through setField, which removes the key; a null array does nothing.
        if (names != null) {
            for (String i : names) {
                setField(i, null);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        // The target and actor parts appear only when their id is set. The identity hash tells
        // apart instances that share serverId and id and so compare equal.
        return "Audit: serverId=" + getServerId() + ", id=" + getId() + " (" + "event=" + getCategory() + "-" + getType()
                + ((getTargetId() == null) ? "" : ", target=" + getTargetClass() + ':' + getTargetId())
                + ((getActorId() == null) ? "" : ", actor=" + getActorClass() + ':' + getActorId())
                + ((getReportedTime() == null) ? "" : ", reportedTime=" + TypeUtil.dateToString(getReportedTime()))
                + ")" + ", identity=" + System.identityHashCode(this);
    }
}
