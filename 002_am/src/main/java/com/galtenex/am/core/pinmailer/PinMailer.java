/*
 * Holds one PIN mailer record as a workflow object, with identity, maker/checker audit fields,
 * content and delivery references, fixed typed slots and an open attribute map. The attribute map
 * carries both caller values and internal entries whose keys start with "_": the action history
 * stored as JSON and a Base64 content hash. calculateAndSetHashForContent signs the content once
 * while the instance is editable, and validateContentHash re-checks it once the instance is
 * complete. toPinMailerTO and toMap export the state, and equality and hashing rest on the uuid
 * alone.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.IEditableWorkflowObjectInternal;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.event.IMessage;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.HistoryEntry;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.HistoryEntryTO;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinMailer implements IEditablePinMailer, IEditableWorkflowObjectInternal {

	private static final long serialVersionUID = 1L;

	/**
	 * Key for the history attribute, whose value is a JSONObject wrapping a JSONArray under this
	 * same key; the leading underscore keeps it out of the attributes exported by toPinMailerTO.
	 */
	public static final String _ATTR_Histories = "_Histories";
	/**
	 * Key for the Base64 text of the content digest, written once by calculateAndSetHashForContent
	 * and read by validateContentHash; the underscore also excludes it from the transfer object.
	 */
	public static final String _ATTR_ContentHash = "_ContentHash";

	private String uuid;
	private String id;
	private String entryUId;
	private String workflowType;
	private String contentType;
	private String contentAction;
	private String status;
	private String maker;
	private Date madeTime;
	private String checker;
	private Date checkedTime;
	private String creator;
	private Date createdTime;
	private String modifier;
	private Date modifiedTime;
	private Boolean isEnded;
	/**
	 * -1 means no version has been assigned; setVersion is private, so within this class nothing
	 * outside can change it.
	 */
	private long version = -1;
	private boolean isComplete = false;
	private boolean isDeleting = false;
	private boolean isEditable = false;
	private boolean isNew = false;
	private String moduleId;
	private String contentSummary;
	private String deliverySummary;
	private String templateUUID;
	private String deliveryChannelUUID;
	private String contentUUID;

	private String attr1Char16;
	private String attr2Char16;
	private String attr3Char32;
	private String attr4Char32;
	private String attr5Char64;
	private String attr6Char64;
	private String attr7Char128;
	private String attr8Char256;
	private Boolean flag1;
	private Boolean flag2;
	private Long number1;
	private Long number2;
	private Date time1;
	private Date time2;
	/**
	 * Holds only what setAttributeValue accepted: blank values are removed rather than stored, and
	 * unsupported types arrive as their toString text.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Keyed by attribute name plus "." plus part index, so one name can hold several parts;
	 * insertion order is kept.
	 */
	private transient Map<String, PinMailerAttribute> attrObjs = new LinkedHashMap<String, PinMailerAttribute>();
	private transient Map<String, Object> transientVars = new HashMap<String, Object>();
	/**
	 * Parsed history cache; it stays null until setHistories runs, so until then every history
	 * read reparses the JSON attribute.
	 */
	private transient LinkedList<HistoryEntry> _histories;

	private transient IMessage resolvedMessage;

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.PinMailer;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWorkflowType() {
		return workflowType;
	}

	protected void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}

	public String getEntryUId() {
		return entryUId;
	}

	protected void setEntryUId(String entryUId) {
		this.entryUId = entryUId;
	}

	public String getContentAction() {
		return contentAction;
	}

	public void setContentAction(String contentAction) {
		this.contentAction = contentAction;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isEnded() {
		// A null flag reads as not ended.
		return (isEnded != null) ? isEnded : false;
	}

	public void setEnded(Boolean isEnded) {
		this.isEnded = isEnded;
	}

	public Date getCheckedTime() {
		return checkedTime;
	}

	public void setCheckedTime(Date time) {
		checkedTime = time;
	}

	public String getChecker() {
		return checker;
	}

	public void setChecker(String uuid) {
		checker = uuid;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date time) {
		createdTime = time;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String uuid) {
		creator = uuid;
	}

	public Date getMadeTime() {
		return madeTime;
	}

	public void setMadeTime(Date time) {
		madeTime = time;
	}

	public String getMaker() {
		return maker;
	}

	public void setMaker(String uuid) {
		maker = uuid;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Date time) {
		modifiedTime = time;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String uuid) {
		modifier = uuid;
	}

	public long getVersion() {
		return version;
	}

	private void setVersion(long version) {
		this.version = version;
	}

	public boolean isComplete() {
		return isComplete;
	}

	public boolean isDeleting() {
		return isDeleting;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	@Override
	public void setDeleting(boolean isDeleting) {
		this.isDeleting = isDeleting;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * Marking an instance new also makes it editable, while setNew(false) leaves the editable flag
	 * as it was.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
		if (isNew())
			setEditable(true);
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getContentUUID() {
		return contentUUID;
	}

	public void setContentUUID(String contentUUID) {
		this.contentUUID = contentUUID;
	}

	public String getContentSummary() {
		return contentSummary;
	}

	public void setContentSummary(String contentSummary) {
		this.contentSummary = contentSummary;
	}

	public String getTemplateUUID() {
		return templateUUID;
	}

	public void setTemplateUUID(String templateUUID) {
		this.templateUUID = templateUUID;
	}

	public String getDeliveryChannelUUID() {
		return deliveryChannelUUID;
	}

	public void setDeliveryChannelUUID(String deliveryChannelUUID) {
		this.deliveryChannelUUID = deliveryChannelUUID;
	}

	public String getDeliverySummary() {
		return deliverySummary;
	}

	/**
	 * Returns this so calls can be chained, unlike the other setters.
	 */
	public PinMailer setDeliverySummary(String deliverySummary) {
		this.deliverySummary = deliverySummary;
		return this;
	}

	public String getAttr1Char16() {
		return attr1Char16;
	}

	public String getAttr2Char16() {
		return attr2Char16;
	}

	public String getAttr3Char32() {
		return attr3Char32;
	}

	public String getAttr4Char32() {
		return attr4Char32;
	}

	public String getAttr5Char64() {
		return attr5Char64;
	}

	public String getAttr6Char64() {
		return attr6Char64;
	}

	public String getAttr7Char128() {
		return attr7Char128;
	}

	public String getAttr8Char256() {
		return attr8Char256;
	}

	public Boolean getFlag1() {
		return flag1;
	}

	public Boolean getFlag2() {
		return flag2;
	}

	public Long getNumber1() {
		return number1;
	}

	public Long getNumber2() {
		return number2;
	}

	public Date getTime1() {
		return time1;
	}

	public Date getTime2() {
		return time2;
	}

	/**
	 * A null flag reads as false; flag2 below follows the same rule.
	 */
	public boolean isFlagged1() {
		if (flag1 != null) {
			return flag1;
		} else {
			return false;
		}
	}

	public boolean isFlagged2() {
		if (flag2 != null) {
			return flag2;
		} else {
			return false;
		}
	}

	public void setAttr1Char16(String value) {
		attr1Char16 = value;
	}

	public void setAttr2Char16(String value) {
		attr2Char16 = value;
	}

	public void setAttr3Char32(String value) {
		attr3Char32 = value;
	}

	public void setAttr4Char32(String value) {
		attr4Char32 = value;
	}

	public void setAttr5Char64(String value) {
		attr5Char64 = value;
	}

	public void setAttr6Char64(String value) {
		attr6Char64 = value;
	}

	public void setAttr7Char128(String value) {
		attr7Char128 = value;
	}

	public void setAttr8Char256(String value) {
		attr8Char256 = value;
	}

	public void setFlag1(Boolean flag) {
		flag1 = flag;
	}

	public void setFlag2(Boolean flag) {
		flag2 = flag;
	}

	public void setNumber1(Long number) {
		number1 = number;
	}

	public void setNumber2(Long number) {
		number2 = number;
	}

	public void setTime1(Date time) {
		time1 = time;
	}

	public void setTime2(Date time) {
		time2 = time;
	}

	/**
	 * Returns the raw stored value, or null when the key is absent; the typed getters below return
	 * false, null or 0 when the value is missing or of another type instead of converting it.
	 */
	public Object getAttributeValue(String attrName) {
		return attributes.get(attrName);
	}

	public boolean getAttributeValueAsBoolean(String attrName) {
		Object value = getAttributeValue(attrName);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		else
			return false;
	}

	public Date getAttributeValueAsDate(String attrName) {
		Object value = getAttributeValue(attrName);
		if (value instanceof Date)
			return (Date) value;
		else
			return null;
	}

	/**
	 * Any Number is narrowed with intValue, so a stored Double of 3.9 returns 3.
	 */
	public int getAttributeValueAsInteger(String attrName) {
		Object value = getAttributeValue(attrName);
		if (value instanceof Number)
			return ((Number) value).intValue();
		else
			return 0;
	}

	public long getAttributeValueAsLong(String attrName) {
		Object value = getAttributeValue(attrName);
		if (value instanceof Number)
			return ((Number) value).longValue();
		else
			return 0;
	}

	public String[] getAttributeValueAsMultiString(String attrName) {
		Object value = getAttributeValue(attrName);
		if (value instanceof String[])
			return (String[]) value;
		else
			return null;
	}

	public String getAttributeValueAsString(String attrName) {
		Object value = getAttributeValue(attrName);
		if (value != null)
			return value.toString();
		else
			return null;
	}

	/**
	 * Null, whitespace-only strings such as "  " and zero-length arrays delete the key, so any key
	 * present in the map holds a non-blank value.
	 */
	public void setAttributeValue(String attrName, Object value) {
		if (value == null
				|| (value instanceof String && ((String) value).trim().length() == 0)
				|| (value instanceof String[] && ((String[]) value).length == 0)) {
			attributes.remove(attrName);
			return;
		}
		// Values outside these types are stored as their toString text; for example, a
		// StringBuilder holding "abc" is stored as the String "abc".
		if (!(value instanceof Number)
				&& !(value instanceof Boolean)
				&& !(value instanceof Date)
				&& !(value instanceof String)
				&& !(value instanceof String[])
				&& !(value instanceof Password)
				&& !(value instanceof JSONObject)) {
			attributes.put(attrName, value.toString());
		} else {
			attributes.put(attrName, value);
		}

	}

	/**
	 * Requires an editable instance with no hash yet; any non-blank existing hash aborts, so an
	 * instance is signed only once. Content summary, content UUID and UUID must be final before
	 * this call, since all three feed the digest.
	 */
	void calculateAndSetHashForContent() {
		if (!isEditable())
			throw new UpdateException.ReadOnly("PIN Mailer instance is not editable");
		if (!TypeUtil.stringEmpty(getAttributeValueAsString(PinMailer._ATTR_ContentHash), false))
			throw new SystemException.SecurityException("Content summary of the PIN Mailer was signed before; resigning is not allowed");
		byte[] digest = calculateContentHash();
		setAttributeValue(PinMailer._ATTR_ContentHash, EncodingUtil.toString(Base64.encode(digest)));
	}

	/**
	 * Requires a complete instance, and a missing hash or a mismatch both raise SecurityException;
	 * the stored text is Base64-decoded back to bytes and compared byte by byte with a freshly
	 * computed digest.
	 */
	void validateContentHash() {
		if (!isComplete())
			throw new QueryException("Failed to calculate hash since PIN Mailer instance is not complete");
		String hash = getAttributeValueAsString(PinMailer._ATTR_ContentHash);
		if (TypeUtil.stringEmpty(hash, false))
			throw new SystemException.SecurityException("Content information may have been tampered (original hash cannot be found)");
		byte[] originalDigest = Base64.decode(EncodingUtil.toBytes(hash));
		if (!Arrays.equals(originalDigest, calculateContentHash()))
			throw new SystemException.SecurityException("Content information may have been tampered (hash comparison failed)");
	}

	/**
	 * Builds the input in a fixed order: content summary (null becomes ""), then content UUID (a
	 * null is appended as the text "null"), then a fixed phrase and the UUID. Changing any of
	 * these fields after signing, or this order or phrase, makes every stored hash fail
	 * validation.
	 */
	private byte[] calculateContentHash() {
		String content = getContentSummary();
		StringBuilder sb = new StringBuilder(content != null ? content : "");
		sb.append(getContentUUID());
		sb.append("Mirage is signing PinMailer").append(this.getUUID());
		return CryptoUtil.sha1Digest(sb.toString());
	}

	public void merge(ITransferObject to) {
		return;
	}

	public void merge(ITransferObject to, Map<String, String> params,Map<String, Object> cachedObjects) {
		return;
	}

	public ITransferObject toTO() {
		return toPinMailerTO();
	}

	/**
	 * History and attributes are filled only for a complete instance; otherwise the history list
	 * is null and the attribute map empty. Null flags are sent as false and null numbers as 0L.
	 */
	public PinMailerTO toPinMailerTO() {
		List<HistoryEntryTO> historyTOs = null;
		if (isComplete())
			historyTOs = IHasTO.Factory.toTO(getHistories(), HistoryEntryTO.class);
		Map<String, Serializable> attributes = new HashMap<String, Serializable>();
		if (isComplete()) {
			Map<String, ?> attrs = getAttributes();
			for (Map.Entry<String, ?> entry : attrs.entrySet()) {
				// Keeps only keys without a leading "_" and values that are Date, String, Number
				// or Boolean, so String[], Password and JSONObject values are dropped along with
				// the internal history and hash.
				if (!entry.getKey().startsWith("_")
						&& (entry.getValue() instanceof Date
						|| entry.getValue() instanceof String
						|| entry.getValue() instanceof Number
						|| entry.getValue() instanceof Boolean))
					attributes.put(entry.getKey(), (Serializable) entry.getValue());
			}
		}
		return new PinMailerTO(getUUID(), getId(),
				getEntryUId(), getWorkflowType(), getContentType(), getContentAction(), getContentUUID(),
				getStatus(), getMaker(), getMadeTime(), getChecker(), getCheckedTime(),
				getCreator(), getCreatedTime(), getModifier(), getModifiedTime(),
				isEnded(), getVersion(),
				getModuleId(),
				getContentSummary(), getDeliverySummary(),
				getTemplateUUID(), getDeliveryChannelUUID(),
				getAttr1Char16(), getAttr2Char16(), getAttr3Char32(), getAttr4Char32(),
				getAttr5Char64(), getAttr6Char64(), getAttr7Char128(), getAttr8Char256(),
				getFlag1() == null ? false : getFlag1(), getFlag2() == null ? false : getFlag2(),
				getNumber1() == null ? 0L : getNumber1(), getNumber2() == null ? 0L : getNumber2(), historyTOs, attributes);
	}

	/**
	 * Returns a copy of the map, so changes made by callers do not reach this object; writes must
	 * go through setAttributeValue.
	 */
	public Map<String, ?> getAttributes() {
		return new HashMap<String, Object>(attributes);
	}

	/**
	 * Clears first and then re-adds, so the result holds exactly the given collection; a later
	 * entry with the same name and part index replaces an earlier one.
	 */
	PinMailer replaceInternalAttributes(Collection<PinMailerAttribute> attrs) {
		attrObjs.clear();
		for (PinMailerAttribute attr : attrs) {
			setInternalAttribute(attr);
		}
		return this;
	}

	PinMailer setInternalAttribute(PinMailerAttribute attr) {
		// An attribute named "pin" with part index 2 is stored under "pin.2", so
		// getInternalAttribute must be called with that composite key.
		attrObjs.put(attr.getName() + "." + attr.getPartIndex(), attr);
		return this;
	}

	public PinMailerAttribute getInternalAttribute(String name) {
		return attrObjs.get(name);
	}

	public Map<String, PinMailerAttribute> getInternalAttributes() {
		return new HashMap<String, PinMailerAttribute>(attrObjs);
	}

	public Map<String, Object> getTransientVars() {
		return transientVars;
	}

	public Map<String, Object> getVars() {
		return this.getTransientVars();
	}

	/**
	 * A null argument is replaced by a new empty map, so toMap and getVars keep receiving a map; a
	 * non-null map is kept by reference and not copied.
	 */
	public void setTransientVars(Map<String, Object> transientVars) {
		if (transientVars != null)
			this.transientVars = transientVars;
		else
			this.transientVars = new HashMap<String, Object>();
	}

	/**
	 * Read-only view over the cached list once setHistories has run, otherwise over a freshly
	 * parsed list.
	 */
	public List<HistoryEntry> getHistories() {
		return Collections.unmodifiableList(getModifyableHistories(false));
	}

	/**
	 * Returns the cache when present; otherwise it parses the JSON attribute into a new list
	 * without storing it, since only setHistories fills the cache.
	 */
	private LinkedList<HistoryEntry> getModifyableHistories(boolean refreshCache) {
		if (_histories != null)
			return _histories;
		LinkedList<HistoryEntry> histories = new LinkedList<HistoryEntry>();
		// The cast relies on the history attribute holding a JSONObject, which is what
		// setHistories writes.
		JSONObject json = (JSONObject) getAttributeValue(_ATTR_Histories);
		if (json != null) {
			try {
				JSONArray array = json.getJSONArray(_ATTR_Histories);
				for (int index = 0; index < array.length(); index++) {
					JSONObject entry = array.getJSONObject(index);
					histories.add(new HistoryEntry(entry));
				}
			} catch (JSONException e) {
				// JSON parse errors are rethrown wrapped in the system's own runtime exception
				// type.
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}
		return histories;
	}

	/**
	 * The newest entry sits first because addHistoryEntry inserts at the head, so this edits the
	 * latest action; on an empty history getFirst throws NoSuchElementException. The list is then
	 * written back to the attribute.
	 */
	void setCommentForLatestAction(String comment) {
		LinkedList<HistoryEntry> histories = getModifyableHistories(true);
		HistoryEntry entry = histories.getFirst();
		entry.setComment(comment);
		setHistories(histories);
	}

	/**
	 * The sequence number is the current count, so entries are numbered 0, 1, 2 from oldest to
	 * newest while the list keeps the newest first; a third entry gets 2 and goes to the head.
	 */
	void addHistoryEntry(Date workflowActionTime, String workflowAction, String actor, String comment) {
		LinkedList<HistoryEntry> histories = getModifyableHistories(true);
		HistoryEntry entry = new HistoryEntry(histories.size(), workflowActionTime, workflowAction, actor, comment);
		histories.addFirst(entry);
		setHistories(histories);
	}

	/**
	 * Writes the JSON attribute and the cache together so the two stay in step; the wrapper object
	 * is never blank, so setAttributeValue keeps it.
	 */
	private void setHistories(LinkedList<HistoryEntry> histories) {
		JSONArray array = new JSONArray();
		for (HistoryEntry entry : histories) {
			array.put(entry.toJsonObject());
		}
		JSONObject json = new JSONObject();
		JSONUtil.put(json, PinMailer._ATTR_Histories, array);
		setAttributeValue(PinMailer._ATTR_Histories, json);
		_histories = histories;
	}

	public IMessage getResolvedMessage() {
		return resolvedMessage;
	}

	void setResolvedMessage(IMessage resolvedMessage) {
		this.resolvedMessage = resolvedMessage;
	}

	/**
	 * Uses only the uuid, matching equals: instances sharing a uuid hash alike even when other
	 * fields differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test lets a subclass instance equal a PinMailer with the same uuid; two
		// null uuids also count as equal.
		if (!(obj instanceof PinMailer))
			return false;
		PinMailer other = (PinMailer) obj;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getObjectClass()).append(": ").append(this.getId()).append(" (").append(this.getUUID()).append(')');
		sb.append(", entryUId=").append(this.getEntryUId());
		sb.append(", workflowType=").append(this.getWorkflowType());
		sb.append(", status=").append(this.getStatus());
		sb.append(", ver=").append(this.getVersion());
		sb.append(", hashCode=").append(this.hashCode());
		// The identity hash tells apart separate instances that share a uuid and therefore print
		// the same hashCode.
		sb.append(", identityHashCode=" + System.identityHashCode(this));
		return sb.toString();
	}

	/**
	 * Later puts win: transient vars go in first, then attributes overwrite matching keys, and the
	 * fixed fields overwrite both, so an attribute named "status" is replaced by the status field.
	 * Unlike the transfer object, this map includes the "_" attributes.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>(this.getTransientVars());
		map.putAll(this.getAttributes());
		map.put("uuid", uuid);
		map.put("id", id);
		map.put("entryUId", entryUId);
		map.put("workflowType", workflowType);
		map.put("contentType", contentType);
		map.put("contentAction", contentAction);
		map.put("status", status);
		map.put("maker", maker);
		map.put("madeTime", madeTime);
		map.put("checker", checker);
		map.put("checkedTime", checkedTime);
		map.put("creator", creator);
		map.put("createdTime", createdTime);
		map.put("modifier", modifier);
		map.put("modifiedTime", modifiedTime);
		map.put("moduleId", moduleId);
		map.put("contentSummary", contentSummary);
		map.put("deliverySummary", deliverySummary);
		map.put("templateUUID", templateUUID);
		map.put("deliveryChannelUUID", deliveryChannelUUID);
		map.put("contentUUID", contentUUID);
		map.put("attr1Char16", attr1Char16);
		map.put("attr2Char16", attr2Char16);
		map.put("attr3Char32", attr3Char32);
		map.put("attr4Char32", attr4Char32);
		map.put("attr5Char64", attr5Char64);
		map.put("attr6Char64", attr6Char64);
		map.put("attr7Char128", attr7Char128);
		map.put("attr8Char256", attr8Char256);
		map.put("flag1", flag1);
		map.put("flag2", flag2);
		map.put("number1", number1);
		map.put("number2", number2);
		map.put("time1", time1);
		map.put("time2", time2);
		return map;
	}
}
