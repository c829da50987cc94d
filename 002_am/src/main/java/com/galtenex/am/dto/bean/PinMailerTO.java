/*
 * Carries one PIN mailer record that, once built, the class itself never changes: the full
 * constructor sets every field and only getters follow, so an object made with the no-argument
 * constructor keeps null, false or 0 in every field unless something outside this class fills it.
 * The searchable names in FIELDS are the Java field names, such as "UUID" and "attr1Char16", while
 * several transfer names differ, such as "uuid" and "attr1". FIELDS leaves out the times, ended,
 * version, the flags, the numbers, histories and attributes, so those are not listed as
 * searchable. The history list and attribute map are stored and returned as the same objects the
 * caller passed in.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transfer form of a PIN mailer: the workflow entry, its content, who made, checked, created and
 * modified it and when, its delivery, the extra columns, the history and the plain attributes.
 * The extra columns are sent as attr1 to attr8.
 */
public class PinMailerTO implements ITransferObject {

	/**
	 * Java serialization checks this value when reading a serialized copy, so changing it breaks
	 * reading older ones.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Names of the PIN mailer fields that can be searched on.
	 */
	public static final Set<String> FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"UUID", "id", "entryUId", "workflowType", "moduleId", "contentType", "contentAction",
			"contentUUID", "status", "maker", "checker", "creator", "modifier", "contentSummary",
			"deliverySummary", "templateUUID", "deliveryChannelUUID", "attr1Char16", "attr2Char16",
			"attr3Char32", "attr4Char32", "attr5Char64", "attr6Char64", "attr7Char128", "attr8Char256")));

	/**
	 * The transfer name is lowercase "uuid", while the field, the getter and the FIELDS entry all
	 * use "UUID".
	 */
	@Property(name = "uuid")
	private String UUID;
	@Property
	private String id;
	@Property
	private String entryUId;
	@Property
	private String workflowType;
	@Property
	private String contentType;
	@Property
	private String contentAction;
	@Property
	private String contentUUID;
	@Property
	private String status;
	/**
	 * Each person field is paired with a time field: maker with madeTime, checker with
	 * checkedTime, creator with createdTime, modifier with modifiedTime.
	 */
	@Property
	private String maker;
	@Property
	private Date madeTime;
	@Property
	private String checker;
	@Property
	private Date checkedTime;
	@Property
	private String creator;
	@Property
	private Date createdTime;
	@Property
	private String modifier;
	@Property
	private Date modifiedTime;
	/**
	 * A primitive field, so it defaults to false rather than null when no value is given.
	 */
	@Property
	private boolean ended;
	@Property
	private long version;
	@Property
	private String moduleId;
	@Property
	private String contentSummary;
	@Property
	private String deliverySummary;
	@Property
	private String templateUUID;
	@Property
	private String deliveryChannelUUID;
	/**
	 * The eight extra columns go out under the short names attr1 to attr8, but FIELDS lists them
	 * by their full field names.
	 */
	@Property(name = "attr1")
	private String attr1Char16;
	@Property(name = "attr2")
	private String attr2Char16;
	@Property(name = "attr3")
	private String attr3Char32;
	@Property(name = "attr4")
	private String attr4Char32;
	@Property(name = "attr5")
	private String attr5Char64;
	@Property(name = "attr6")
	private String attr6Char64;
	@Property(name = "attr7")
	private String attr7Char128;
	@Property(name = "attr8")
	private String attr8Char256;
	/**
	 * The flags and numbers are primitives that default to false and 0, and none of them appears
	 * in FIELDS.
	 */
	@Property
	private boolean flag1;
	@Property
	private boolean flag2;
	@Property
	private long number1;
	@Property
	private long number2;
	/**
	 * The list is kept by reference, so later changes the caller makes to it show up here.
	 */
	@Property
	private List<HistoryEntryTO> histories;
	/**
	 * Any Serializable value can be stored under a key, and the map is not copied.
	 */
	@Property
	private Map<String, Serializable> attributes;

	/**
	 * With no setters in the class, this leaves every field at its default.
	 */
	public PinMailerTO() {
	}

	/**
	 * The 37 parameters are positional, and many neighbours share the type String, so swapping two
	 * of them still compiles. Their order also differs from FIELDS; for example, moduleId comes
	 * after version here but after workflowType in FIELDS.
	 */
	public PinMailerTO(String UUID, String id, String entryUId, String workflowType, String contentType,
			String contentAction, String contentUUID, String status, String maker, Date madeTime,
			String checker, Date checkedTime, String creator, Date createdTime, String modifier,
			Date modifiedTime, boolean ended, long version, String moduleId, String contentSummary,
			String deliverySummary, String templateUUID, String deliveryChannelUUID, String attr1Char16,
			String attr2Char16, String attr3Char32, String attr4Char32, String attr5Char64,
			String attr6Char64, String attr7Char128, String attr8Char256, boolean flag1, boolean flag2,
			long number1, long number2, List<HistoryEntryTO> histories,
			Map<String, Serializable> attributes) {
		// The parameters shadow the fields, so the this. prefix is needed, and without it each
		// line would assign a parameter to itself.
		this.UUID = UUID;
		this.id = id;
		this.entryUId = entryUId;
		this.workflowType = workflowType;
		this.contentType = contentType;
		this.contentAction = contentAction;
		this.contentUUID = contentUUID;
		this.status = status;
		this.maker = maker;
		this.madeTime = madeTime;
		this.checker = checker;
		this.checkedTime = checkedTime;
		this.creator = creator;
		this.createdTime = createdTime;
		this.modifier = modifier;
		this.modifiedTime = modifiedTime;
		this.ended = ended;
		this.version = version;
		this.moduleId = moduleId;
		this.contentSummary = contentSummary;
		this.deliverySummary = deliverySummary;
		this.templateUUID = templateUUID;
		this.deliveryChannelUUID = deliveryChannelUUID;
		this.attr1Char16 = attr1Char16;
		this.attr2Char16 = attr2Char16;
		this.attr3Char32 = attr3Char32;
		this.attr4Char32 = attr4Char32;
		this.attr5Char64 = attr5Char64;
		this.attr6Char64 = attr6Char64;
		this.attr7Char128 = attr7Char128;
		this.attr8Char256 = attr8Char256;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.number1 = number1;
		this.number2 = number2;
		// Both collections are assigned as given, with no defensive copy and no null check.
		this.histories = histories;
		this.attributes = attributes;
	}

	/**
	 * Under JavaBeans naming this getter gives the property name "UUID", because a name starting
	 * with two capitals keeps its case, and that differs from the annotated name "uuid".
	 */
	public String getUUID() {
		return UUID;
	}

	public String getId() {
		return id;
	}

	public String getEntryUId() {
		return entryUId;
	}

	public String getWorkflowType() {
		return workflowType;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentAction() {
		return contentAction;
	}

	public String getContentUUID() {
		return contentUUID;
	}

	public String getStatus() {
		return status;
	}

	public String getMaker() {
		return maker;
	}

	public Date getMadeTime() {
		return madeTime;
	}

	public String getChecker() {
		return checker;
	}

	public Date getCheckedTime() {
		return checkedTime;
	}

	public String getCreator() {
		return creator;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public String getModifier() {
		return modifier;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public boolean isEnded() {
		return ended;
	}

	public long getVersion() {
		return version;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getContentSummary() {
		return contentSummary;
	}

	public String getDeliverySummary() {
		return deliverySummary;
	}

	public String getTemplateUUID() {
		return templateUUID;
	}

	public String getDeliveryChannelUUID() {
		return deliveryChannelUUID;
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

	public boolean isFlag1() {
		return flag1;
	}

	public boolean isFlag2() {
		return flag2;
	}

	public long getNumber1() {
		return number1;
	}

	public long getNumber2() {
		return number2;
	}

	/**
	 * Returns the stored list itself, which is null for an object built with the no-argument
	 * constructor.
	 */
	public List<HistoryEntryTO> getHistories() {
		return histories;
	}

	/**
	 * Returns the stored map itself, so a caller's changes reach this object.
	 */
	public Map<String, Serializable> getAttributes() {
		return attributes;
	}
}
