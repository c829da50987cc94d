/*
 * Holds one workflow request as a serializable transfer object: audit names and times, a target
 * object, generic attribute, flag, number and time slots, state flags, and four lists. XML binding
 * covers only the members annotated with XmlAttribute or XmlElement, because the package turns off
 * default JAXB access. Identity rests on uuid alone: equals and hashCode ignore every other field.
 * Dates are copied on the way out, and lists are handed out as read-only views, except
 * getSaveableInfos. The content list can grow only through addContent.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class WorkflowRequestTO implements ITransferObject {
    private static final long serialVersionUID = 1L;
    @XmlAttribute
	@Property
	private String uuid;
	@XmlAttribute
	@Property
	private String id;
    @XmlAttribute
    @Property
	private EnumConstant.ObjectClass objectClass = EnumConstant.ObjectClass.WorkflowRequest;
	@XmlAttribute
	@Property
	private String templateId;
	@XmlAttribute
	@Property
	private String saveableAction;
	@XmlAttribute
	@Property
	private String saveableType;
	@XmlAttribute
	@Property
	private String status;
	@XmlAttribute
	@Property
	private EnumConstant.ObjectClass targetClass;
	@XmlAttribute
	@Property
	private String target;
	@XmlAttribute
	@Property
	private Date checkedTime;
	@XmlAttribute
	@Property
	private String checker;
	@XmlAttribute
	@Property
	private Date createdTime;
	@XmlAttribute
	@Property
	private String creator;
    @XmlAttribute
    @Property
	private Date madeTime;
	@XmlAttribute
	@Property
	private String maker;
	@XmlAttribute
	@Property
	private Date modifiedTime;
	@XmlAttribute
	@Property
	private String modifier;
    @XmlAttribute
    @Property
	private String attr1Char16;
	@XmlAttribute
	@Property
	private String attr2Char16;
	@XmlAttribute
	@Property
	private String attr3Char32;
	@XmlAttribute
	@Property
	private String attr4Char32;
	@XmlAttribute
	@Property
	private String attr5Char64;
    @XmlAttribute
    @Property
	private String attr6Char64;
	@XmlAttribute
	@Property
	private String attr7Char128;
	@XmlAttribute
	@Property
	private String attr8Char256;
	@XmlAttribute
	@Property
	private Boolean flag1;
	@XmlAttribute
	@Property
	private Boolean flag2;
    @XmlAttribute
    @Property
	private Long number1;
	@XmlAttribute
	@Property
	private Long number2;
	@XmlAttribute
	@Property
	private Date time1;
	@XmlAttribute
	@Property
	private Date time2;
    @XmlAttribute
    @Property
    private long version = -1l;
    @XmlAttribute
    @Property
    private boolean isComplete = false;
    @XmlAttribute
    @Property
    private boolean isDeleting = false;
    @XmlAttribute
    @Property
    private boolean isEditable = false;
    @XmlAttribute
    @Property
    private boolean isNew = false;
	/**
	 * Has no XmlElement, so with the package's NONE access type JAXB neither writes nor reads this
	 * list.
	 */
	@Property(type = ArrayList.class, entryType = SaveableInfoTO.class)
	private List<SaveableInfoTO> saveableInfos = new ArrayList<SaveableInfoTO>();
	@XmlElement
	@Property(type = ArrayList.class, entryType = HistoryEntryTO.class)
    private List<HistoryEntryTO> histories = new ArrayList<HistoryEntryTO>();
	@XmlElement
    @Property(type = ArrayList.class, entryType = String.class)
    private List<String> content = new ArrayList<String>();
    /**
     * Like saveableInfos, this list has no XML annotation and is left out of JAXB binding.
     */
    @Property(type = ArrayList.class, entryType = ModifiedFieldsEntryTO.class)
    private List<ModifiedFieldsEntryTO> modifiedFieldsEntries = new ArrayList<ModifiedFieldsEntryTO>();

	public WorkflowRequestTO() {
		super();
	}

	/**
	 * Scalar and Date arguments are stored as given. A list argument replaces the field's default
	 * empty list only when it is non-null.
	 */
	public WorkflowRequestTO(final String uuid, final String id, final String templateId,
	        final String saveableAction, final String saveableType, final String status,
	        final EnumConstant.ObjectClass targetClass, final String target, final Date checkedTime,
	        final String checker, final Date createdTime, final String creator,
	        final Date madeTime, final String maker, final Date modifiedTime,
	        final String modifier, final String attr1Char16, final String attr2Char16,
	        final String attr3Char32, final String attr4Char32, final String attr5Char64,
	        final String attr6Char64, final String attr7Char128, final String attr8Char256,
	        final Boolean flag1, final Boolean flag2, final Long number1,
	        final Long number2, final Date time1, final Date time2, final long version,
	        final boolean isComplete, final boolean isDeleting, final boolean isEditable,
	        final boolean isNew, final List<SaveableInfoTO> saveableInfos,
	        final List<HistoryEntryTO> histories, final List<String> content,
	        final List<ModifiedFieldsEntryTO> modifiedFieldsEntries) {
		super();
		this.uuid = uuid;
		this.id = id;
		this.templateId = templateId;
		this.saveableAction = saveableAction;
		this.saveableType = saveableType;
		this.status = status;
		this.targetClass = targetClass;
		this.target = target;
		this.checkedTime = checkedTime;
		this.checker = checker;
		this.createdTime = createdTime;
		this.creator = creator;
		this.madeTime = madeTime;
		this.maker = maker;
		this.modifiedTime = modifiedTime;
		this.modifier = modifier;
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
		this.time1 = time1;
		this.time2 = time2;
        this.version = version;
        this.isComplete = isComplete;
        this.isDeleting = isDeleting;
        this.isEditable = isEditable;
        this.isNew = isNew;
        // Keeping the empty ArrayList defaults for null arguments means the list getters,
        // getSaveables and dump never iterate a null list.
        if (saveableInfos != null) this.saveableInfos = saveableInfos;
        if (histories != null) this.histories = histories;
        if (content != null) this.content = content;
        if (modifiedFieldsEntries != null) this.modifiedFieldsEntries = modifiedFieldsEntries;
    }

    public List<HistoryEntryTO> getHistories() {
        // The view is backed by the stored list, so later changes show through it. Any attempt to
        // modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(this.histories);
    }

    public List<ModifiedFieldsEntryTO> getModifiedFieldsEntries() {
        return Collections.unmodifiableList(this.modifiedFieldsEntries);
    }

    public List<String> getContent() {
        return Collections.unmodifiableList(this.content);
    }

    public List<ITransferObject> getSaveables() {
        // The list is sized to saveableInfos and filled in the same order with each entry's getTO
        // result. It is a new snapshot, so later changes to saveableInfos do not alter a list
        // already returned.
        final List<ITransferObject> saveables = new ArrayList<ITransferObject>(saveableInfos.size());
        for (SaveableInfoTO i : saveableInfos) {
            saveables.add(i.getTO());
        }
        return Collections.unmodifiableList(saveables);
    }

    // allow add content
    public void addContent(final String s) {
        // Because getContent is read-only, this is the only way to append. ArrayList also accepts
        // null and duplicate strings here.
        this.content.add(s);
    }

    public List<SaveableInfoTO> getSaveableInfos()
    {
        // Unlike the other list getters, this returns the stored list itself, so changes a caller
        // makes alter this object and what getSaveables returns.
        return this.saveableInfos;
    }

    public void setAttr1Char16(final String s) {
        this.attr1Char16 = s;
    }

    public void setAttr2Char16(final String s) {
        this.attr2Char16 = s;
    }

    public void setAttr3Char32(final String s) {
        this.attr3Char32 = s;
    }

    public void setAttr4Char32(final String s) {
        this.attr4Char32 = s;
    }

    public void setAttr5Char64(final String s) {
        this.attr5Char64 = s;
    }

    public void setAttr6Char64(final String s) {
        this.attr6Char64 = s;
    }

    public void setAttr7Char128(final String s) {
        this.attr7Char128 = s;
    }

    public void setAttr8Char256(final String s) {
        this.attr8Char256 = s;
    }

    public void setFlag1(final Boolean b) {
        this.flag1 = b;
    }

    public void setFlag2(final Boolean b) {
        this.flag2 = b;
    }

    public void setNumber1(final Long n) {
        this.number1 = n;
    }

    public void setNumber2(final Long n) {
        this.number2 = n;
    }

    public void setTarget(final String uuid) {
     // the Objects's UUID
        this.target = uuid;
    }

    public void setTargetClass(final EnumConstant.ObjectClass targetClass) {
        this.targetClass = targetClass;
    }

    public void setTime1(final Date d)
    {
        // Copying means a caller who later mutates its Date cannot change time1. Passing null
        // clears the field.
        this.time1 = d == null ? null : new Date(d.getTime());
    }

    public void setTime2(final Date d)
    {
        this.time2 = d == null ? null : new Date(d.getTime());
    }

    public void setSaveableType(final String s) {
        this.saveableType = s;
    }

    // imm. available -> see Constructor
    public String getSaveableAction() {
        return saveableAction;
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

    public Date getCheckedTime() {
        // Returns a fresh copy or null, so callers cannot mutate the stored time. The same holds
        // for the other Date getters.
        return checkedTime == null ? null : new Date(checkedTime.getTime());
    }

    public String getChecker() {
        return checker;
    }

    public Date getCreatedTime() {
        return createdTime == null ? null : new Date(createdTime.getTime());
    }

    public String getCreator() {
        return creator;
    }

    public Boolean getFlag1() {
        return flag1;
    }

    public Boolean getFlag2() {
        return flag2;
    }

    public Date getMadeTime() {
        return madeTime == null ? null : new Date(madeTime.getTime());
    }

    public String getMaker() {
        return maker;
    }

    public Date getModifiedTime() {
        return modifiedTime == null ? null : new Date(modifiedTime.getTime());
    }

    public String getModifier() {
        return modifier;
    }

    public Long getNumber1() {
        return number1;
    }

    public Long getNumber2() {
        return number2;
    }

    public String getStatus() {
        return status;
    }

    public String getTarget() {
        return target;
    }

    public EnumConstant.ObjectClass getTargetClass() {
        return targetClass;
    }

    public String getTemplateId() {
        return templateId;
    }

    public Date getTime1() {
        return time1 == null ? null : new Date(time1.getTime());
    }

    public Date getTime2() {
        return time2 == null ? null : new Date(time2.getTime());
    }

    public String getSaveableType() {
        return this.saveableType;
    }
    
    public long getVersion() {
        return this.version;
    }
    
    public boolean isFlagged1() {
        final Boolean flag = getFlag1();
        // Treats an unset flag as false: null gives false, Boolean.TRUE gives true.
        return flag == null ? false : flag;
    }
    
    public boolean isFlagged2() {
        final Boolean flag = getFlag2();
        return flag == null ? false : flag;
    }

    public EnumConstant.ObjectClass getObjectClass()
    {
        return this.objectClass;
    }

    public String getUUID()
    {
        return this.uuid;
    }

    public boolean isDeleting()
    {
        return isDeleting;
    }
    
    public void setDeleting(final boolean b)
    {
        this.isDeleting = b;
    }
    
    public boolean isComplete()
    {
        return isComplete;
    }

    public boolean isEditable()
    {
        return isEditable;
    }

    public boolean isNew()
    {
        return isNew;
    }

    
    /**
     * Package-private, so only code in this package can change the version.
     */
    void setVersion(final long version) {
        this.version=version;
    }
    
    
    public String getId() {
        return this.id;
    }
    
    /**
     * Package-private like setVersion; outside the package, id comes only from the constructor.
     */
    void setId(final String id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // UUID is the identity key
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The instanceof test also admits subclasses, and a subclass compares by uuid as well.
        if (!(obj instanceof WorkflowRequestTO))
            return false;
        final WorkflowRequestTO other = (WorkflowRequestTO) obj;
        // Two requests whose uuids are both null count as equal.
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        // With uuid "u1", id "R1" and the other fields unset, output starts " (u1) - R1,
        // templateId=null, status=null, ver=-1". The identity hash tells apart distinct instances
        // that are equal by uuid.
        sb.append(" (")
        .append(getUUID())
        .append(") - ")
        .append(getId())
        .append(", templateId=")
        .append(getTemplateId())
        .append(", status=")
        .append(getStatus())
        .append(", ver=")
        .append(getVersion())
        .append(", hashCode=")
        .append(hashCode())
        .append(", identityHashCode=" + System.identityHashCode(this));
        return sb.toString();
    }

    public String dump()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("\n\tuuid    = " + getUUID());
        sb.append("\n\tid      = " + getId());
        sb.append("\n\taction  = " + getSaveableAction());
        sb.append("\n\ttype    = " + getSaveableType());
        sb.append("\n\tstatus  = " + getStatus());
        sb.append("\n\tcontents: ");
        // Content lines are always listed, one per line with two tabs of indent.
        for (final String i : getContent()) {
            sb.append("\n\t\t" + i);
        }
        // Histories are listed only for complete requests; otherwise the output ends after the
        // content lines.
        if (isComplete()) {
            sb.append("\n\thistories: ");
            for (final HistoryEntryTO i : getHistories()) {
                sb.append("\n\t\tindex    = " + i.getIndex());
                sb.append("\n\t\tdate     = " + i.getWorkflowActionTime());
                sb.append("\n\t\taction   = " + i.getWorkflowAction());
                sb.append("\n\t\tactor    = " + i.getActorUUID());
                sb.append("\n\t\tcomment  = " + i.getComment());
            }
        }
        return sb.toString();
    }

}
