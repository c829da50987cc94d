package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableAttribute;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IOrganizationalUnit;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeDefinitionTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IJsonableTO;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException.InvalidObject;
import com.galtenex.am.dto.exception.UpdateException.ReadOnly;
import com.galtenex.am.dto.exception.UpdateException.StaleObject;
import com.galtenex.am.infra.ChangeEntry.ChangeAction;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.CaseInsensitiveHashMap;
import com.galtenex.am.util.CaseInsensitiveSet;
import com.galtenex.am.util.ChangeLogUtil;
import com.galtenex.am.util.LdapHelper;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

/**
 * This is the base class where baseobject class derived from it.
 */
public class BaseObject extends AbstractHasAttributes implements IEditableBaseObject, IBaseObject, IsSerializable {

	/** comment for serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * specify the names of the attributes to be excluded from the merge.
	 * <p> Value: String &nbsp; Default: "" </p>
	 * @see {@link #merge}
	 */
	public static final String MERGE_attributes_exclude = "attributes.exclude";
	/**
	 * specify whether to check the isNew() flag is same between this object (isNew=true|false) and TO (doesTO.isNew=true|false)
	 * <p> Value: boolean &nbsp; Default: true </p>
	 * @see {@link #merge}
	 */
	public static final String MERGE_isNew_check = "isNew.check";
	/**
	 * specify list of changes (put in the cachedObjects parameter)
	 * <p> Value: List&lt;ChangeEntry&gt; &nbsp; Default: null </p>
	 * <p> Description: Based on the list of changes, object can be partially updated (only updated based on the change).
	 * </p>
	 * @see {@link #merge}
	 */
	public static final String MERGE_changeEntries = "changeEntries";

	/** base context. */
	private static transient BaseServerContext ctx = J2seServerContext.getInstance();
	/** query service. */
	private static transient IQueryService qs = J2seServerContext.getInstance().getQueryService();
	/** update service. */
	private static transient IUpdateService us = J2seServerContext.getInstance().getUpdateService();

	/**
	 * the unique identifier (UUID) of the object in certain User Store.
	 */
	protected String uuid;

	/**
	 * the unique identifier of the object in certain User Store. <br>
	 * <p>
	 * The valid value of id is different and depends on the object class of each object. Here are a few examples: for the "User" object class, id is the username or loginName; for the "Repository" object class, id is the
	 * repository name; for the "Zone" object class, id is the Zone's name and so on. </p>
	 */
	protected String id;

	/** the upper case version of "id". */
	private String idUpper;
 
	/**
	 * id as Integer.
	 */
	private Integer idInteger;

	/**
	 * the name of the object in certain User Store. <br>
	 * <p>
	 * You should assign a meaningful name to the object for display purpose. For most of the object classes, name equals id. In some cases the name of the object (e.g. User) can be better than id in terms of human
	 * readability. We provide such kind of flexibility here. </p>
	 */
	protected String name;

	/** the upper case version of "name". */
	private String nameUpper;

	/** the Distinguished Name, used by LDAP model. */
	protected String dn;

	/** the upper case version of "dn". */
	private String dnUpper;

	/** the description of the object. */
	protected String desc;

	/** the UUID of the parent BaseObject. */
	protected String parentUUID;

	/** the name class of moduleHandler. */
	protected String handlerClass;

	/** the parent of the object class of the object in certain User Store. */
	protected EnumConstant.ObjectClass parentObjectClass;

	/** the creator's UUID of the object in certain User Store. */
	protected String creator;

	/** the creation time of the object in certain User Store. */
	protected java.util.Date createdTime;

	/** the UUID of the last modifier. */
	protected String modifier;

	/** the time of the last modification. */
	protected java.util.Date modifiedTime;

	/** the UUID of the administrator who did the last modification. */
	protected String adminModifier;

	/** the time of the last modification made by the administrator. */
	protected java.util.Date adminModifiedTime;

	/** the lock flag of the object in certain User Store. */
	protected Boolean lockFlag;

	/** the user name of locking the object in certain User Store. */
	protected String lockBy;

	/** the object type. */
	protected String discriminator1;
	
	protected String discriminator2;

	/** reserved. */
	protected String reserved1;

	/** the status of the object in certain User Store. */
	protected EnumConstant.ObjectStatus status = EnumConstant.ObjectStatus.Activated;

	/** the version of the object. */
	protected long version = -1;

	/** indicate whether the object is delayed Deleting(true). */
	protected boolean isDeleting = false;

	/** determine if the baseobject & all its attributes are stored in System Store. */
	protected boolean isInSystemStore = true;

	/** can use to determine whether the object is deletion mark or not. */
	protected boolean isDeletedObject = false;

	/** the changes object. */
	protected List<ChangeEntry> changes = new ArrayList<ChangeEntry>();

	/** flag indicating whether the object is newly created. */
	protected boolean isNew = false;

	/** flag indicating whether the object is complete. */
	protected boolean isComplete = false;

	/** if is editable true, can call the set-related method to change the attributes of the baseObject. */
	protected boolean isEditable = false;

	/** if is Force Increment Version is True, each baseobject will increase version 1 when doing update api in SystemStore. */
	private boolean isForceIncrementVersion = false;

	/** the empty attribute definition map. */
	private static final Map<String, IAttributeDefinition> emptyMap = new CaseInsensitiveHashMap<IAttributeDefinition>();

	/** the map to store the customer attribute definition for each class of module handler. */
	private static final Map<String, IAttributeDefinition[]> customAttrDef = Collections.synchronizedMap(new HashMap<String,IAttributeDefinition[]>());

	/** the map to store the customer attribute definition map for each class of module handler. */
	private static final Map<String, Map<String, IAttributeDefinition>> customAttrMap = Collections.synchronizedMap(new HashMap<String,Map<String, IAttributeDefinition>>());

	/** the lock object. */
	private static final Object lockCustomAttrDef = new Object();

	/** the complete attribute definition list array. this includes:
	 * <li>general attributes</li>
	 * <li>handler (custom) attributes</li>
	 * <li>attribute templates</li>
	 * <li>basic attributes</li>*/
	private IAttributeDefinition[] completeAttrDef;

	/** the complete attribute definition list map. */
	private Map<String, IAttributeDefinition> completeAttrDefMap;

	/** the parent base object instance. */
	private IBaseObject parentObject;

	/** the character used to indicate the reference. */
	private static final String ATTR_BO_REF = "_refersTo.";

	/**
	 * Getter method.
	 * @return Returns the adminModifier.
	 */
	public String getAdminModifier() { return adminModifier; }

	/**
	 * Setter method.
	 * @param adminModifier The adminModifier to set.
	 */
	void setAdminModifier(final String adminModifier) { this.adminModifier = adminModifier; }

	/**
	 * Getter method.
	 * @return Returns the adminModifiedTime.
	 */
	public Date getAdminModifiedTime() { return adminModifiedTime != null ? new Date(adminModifiedTime.getTime()) : null; }

	/**
	 * Setter method.
	 * @param adminModifiedTime The adminModifiedTime to set.
	 */
	void setAdminModifiedTime(final Date adminModifiedTime) { this.adminModifiedTime = adminModifiedTime != null ? new Date(adminModifiedTime.getTime()) : null; }

	/**
	 * Getter method.
	 * @return Returns the createdTime.
	 */
	public Date getCreatedTime() { return createdTime != null ? new Date(createdTime.getTime()) : null; }

	/**
	 * Setter method.
	 * @param createdTime The createdTime to set.
	 */
	public void setCreatedTime(final Date createdTime) { this.createdTime = createdTime != null ? new Date(createdTime.getTime()) : null; }

	/**
	 * Getter method.
	 * @return Returns the creator.
	 */
	public String getCreator() { return creator; }

	/**
	 * Setter method.
	 * @param creator The creator to set.
	 */
	public void setCreator(final String creator) { this.creator = creator; }

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() { return desc; }

	/**
	 * {@inheritDoc}
	 */
	public void setDescription(final String desc) {
		if (TypeUtil.stringEqual(this.desc, desc))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setDescription, null, desc).addOldValue(this.desc));
		this.desc = desc;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDN() { return dn; }

	/**
	 * {@inheritDoc}
	 * <p>It will update the corresponding value of dnUpper.</p>
	 */
	public void setDN(final String dn) {
		if (TypeUtil.stringEqual(this.dn, dn))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setDN, null, dn).addOldValue(this.dn));
		this.dn = dn;
		setDNUpper(dn != null ? dn.toUpperCase() : null);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDNUpper() { return dnUpper; }

	/**
	 * Upper case of DN. If DN could not be normalized and the ID is not resolved from external store, Java Runtime Exception will be raised.
	 * @param dn the DN to be normalized.
	 * @throws SystemException.JavaRuntimeException
	 */
	private void setDNUpper(final String dn) {
		try {
			// A null dn yields a null upper value except when dnUpper is already "", in which case
			// normalizeDN is called with null.
			this.dnUpper = !"".equals(dnUpper) && dn == null ? null : LdapHelper.normalizeDN(dn);
		} catch (IllegalArgumentException e) {
			// A DN that fails to normalize is only an error for a new or editable object whose
			// UUID carries no user store id. Otherwise the raw DN is kept as the upper value and
			// its case is left unchanged.
			if((isNew() || isEditable()) && TypeUtil.stringEmpty(UUIDUtil.getUserStoreId(uuid), true)) {
				throw new SystemException.JavaRuntimeException("DN cannot be normalized");
			}
			this.dnUpper = dn;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getId() { return id; }

	/**
	 * {@inheritDoc}
	 * <p>It will update the corresponding value of idUpper.</p>
	 */
	public void setId(final String id) {
		if (TypeUtil.stringEqual(this.id, id))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setId, null, id).addOldValue(this.id));
		this.id = id;
		setIdUpper(id != null ? id.toUpperCase() : null);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIdUpper() { return idUpper; }

	/**
	 * Upper case of id.
	 * @param id
	 */
	private void setIdUpper(final String id) {
		this.idUpper = id;
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getIdInteger() { return idInteger; }

	/**
	 * Boxes the primitive and goes through the Integer setter so the change is logged the same
	 * way.
	 */
	public void setIdInteger(final int idInteger) {
		this.setIdInteger(new Integer(idInteger));
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIdInteger(final Integer idInteger) {
		// Integer values are compared with equals, so two equal Integer instances count as the
		// same and no change is recorded.
		if ((this.idInteger == null && idInteger == null) || ((this.idInteger != null && this.idInteger.equals(idInteger))))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setIdInteger, null, idInteger).addOldValue(this.idInteger));
		this.idInteger = idInteger;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLockBy() { return lockBy; }

	/**
	 * Setter method.
	 * @param lockBy The lockBy to set.
	 */
	protected void setLockBy(final String lockBy) { this.lockBy = lockBy; }

	/**
	 * {@inheritDoc}
	 */
	public Boolean getLockFlag() { return lockFlag; }

	/**
	 * {@inheritDoc}
	 */
	public boolean isLocked() {
		// a NULL lock flag means not locked
		return lockFlag != null ? lockFlag : false;
	}

	/**
	 * Setter method for the lock flag.
	 * @param lockFlag The lockFlag to set.
	 */
	protected void setLockFlag(final Boolean lockFlag) { this.lockFlag = lockFlag; }

	/**
	 * {@inheritDoc}
	 */
	public Date getModifiedTime() { return modifiedTime != null ? new Date(modifiedTime.getTime()) : null; }

	/**
	 * {@inheritDoc}
	 */
	public void setModifiedTime(final Date modifiedTime) { this.modifiedTime = modifiedTime != null ? new Date(modifiedTime.getTime()) : null; }

	/**
	 * Getter method.
	 * @return Returns the modifier.
	 */
	public String getModifier() { return modifier; }

	/**
	 * Setter method.
	 * @param modifier The modifier to set.
	 */
	public void setModifier(final String modifier) { this.modifier = modifier; }

	/**
	 * {@inheritDoc}
	 */
	public String getName() { return name; }

	/**
	 * {@inheritDoc}
	 * <p>It will update the corresponding value of nameUpper.</p>
	 */
	public void setName(final String name) {
		if (TypeUtil.stringEqual(this.name, name))
			return;
	    addChange(new ChangeEntry(ChangeAction.BaseObject.setName, null, name).addOldValue(this.name));
		this.name = name;
		setNameUpper(name != null ? name.toUpperCase() : null);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNameUpper() { return nameUpper; }

	/**
	 * Upper case of name.
	 * @param name
	 */
	protected void setNameUpper(final String name) {
		this.nameUpper = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public EnumConstant.ObjectClass getObjectClass() { return ObjectClass.BaseObject; }

	/**
	 * {@inheritDoc}
	 */
	public EnumConstant.ObjectClass getParentObjectClass() { return parentObjectClass; }

	/**
	 * {@inheritDoc}
	 */
	public void setParentObjectClass(final EnumConstant.ObjectClass parentObjectClass) {
		if ((this.parentObjectClass == null && parentObjectClass == null) ||
		    (this.parentObjectClass != null && this.parentObjectClass.equals(parentObjectClass)))
			return;
	    addChange(new ChangeEntry(ChangeAction.BaseObject.setParentObjectClass, null, parentObjectClass).addOldValue(this.parentObjectClass));
		this.parentObjectClass = parentObjectClass;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getParentUUID() { return parentUUID; }

	/**
	 * {@inheritDoc}
	 */
	public void setParentUUID(final String parentUUID) {
		if (TypeUtil.stringEqual(this.parentUUID, parentUUID))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setParentUUID, null, parentUUID).addOldValue(this.parentUUID));
		this.parentUUID = parentUUID;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUUID() { return uuid; }

	/**
	 * Setter method.
	 * @param uuid The uuid to set.
	 */
	public void setUUID(final String uuid) { this.uuid = uuid; }

	/**
	 * {@inheritDoc}
	 */
	public long getVersion() { return version; }

	/**
	 * Setter method.
	 * @param version The version to set.
	 */
	protected void setVersion(final long version) { this.version = version; }

	/**
	 * Duplicate itself.
	 * @return BaseObject
	 */
	public BaseObject duplicate() {
		BaseObject bo;
		try {
			// A no-arg constructor is required; any subclass lacking one makes duplicate throw.
			bo = this.getClass().newInstance();
		} catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to make a duplicate copy of " + this);
		}
		bo.uuid = uuid;

		bo.id = id;
		bo.idUpper = this.idUpper;
		bo.idInteger = this.idInteger;
		bo.name = name;
		bo.nameUpper = this.nameUpper;
		bo.dn = dn;
		bo.dnUpper = this.dnUpper;
		bo.desc = desc;
		bo.parentUUID = parentUUID;
		bo.parentObjectClass = parentObjectClass;
		bo.handlerClass = handlerClass;

		bo.creator = creator;
		bo.createdTime = this.createdTime != null ? new Date(this.createdTime.getTime()) : null;
		bo.modifier = this.modifier;
		bo.modifiedTime = this.modifiedTime != null ? new Date(this.modifiedTime.getTime()) : null;
		bo.adminModifier = this.adminModifier;
		bo.adminModifiedTime = this.adminModifiedTime != null ? new Date(this.adminModifiedTime.getTime()) : null;

		bo.lockFlag = lockFlag;
		bo.lockBy = lockBy;
		bo.discriminator1 = discriminator1;
		bo.discriminator2 = discriminator2;
		bo.reserved1 = reserved1;

		bo.version = version;
		bo.isDeleting = this.isDeleting;
		bo.isInSystemStore = this.isInSystemStore;
		bo.isNew = this.isNew;
		bo.isComplete = this.isComplete;
		bo.isEditable = this.isEditable;
		bo.isForceIncrementVersion = this.isForceIncrementVersion;

		bo.status = status;

		bo.attributes = new CaseInsensitiveHashMap<IAttribute>();
		for (Entry<String, IAttribute> entry : attributes.entrySet()) {
			AttributeImpl value = (AttributeImpl)entry.getValue();
			bo.attributes.put(entry.getKey(), value.duplicate());
		}

		bo.removedAttributes = new CaseInsensitiveHashMap<IAttribute>();
		for (Entry<String, IAttribute> entry : removedAttributes.entrySet()) {
			AttributeImpl value = (AttributeImpl)entry.getValue();
			bo.removedAttributes.put(entry.getKey(), value.duplicate());
		}

		bo.attributeNames = new ArrayList<String>();
		bo.attributeNames.addAll(this.attributeNames);

		// The copy starts with no pending changes, so persisting the duplicate records nothing
		// until it is edited again.
		bo.changes = new ArrayList<ChangeEntry>(); // initialized with empty list; no need to deep-copied

		// Definitions themselves are shared with the original object; only the array and the map
		// holding them are new.
		if (completeAttrDef != null) {
			bo.completeAttrDef = new IAttributeDefinition[completeAttrDef.length];
			for (int i=0; i < bo.completeAttrDef.length; i++) {
				bo.completeAttrDef[i] = this.completeAttrDef[i];
			}
		}
		if (completeAttrDefMap != null) {
			bo.completeAttrDefMap = new CaseInsensitiveHashMap<IAttributeDefinition>();
			bo.completeAttrDefMap.putAll(completeAttrDefMap);
		}

		return bo;
	}

	/**
	 * object's hash code is defined as uuid's hashcode.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// The hash depends only on uuid, so assigning a uuid with setUUID after the object is in a
		// hash set or map changes its bucket.
		result = PRIME * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	/**
	 * objects are equal if their UUIDs are equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The hashCode check comes before the cast: a non-IBaseObject with a colliding hash would
		// make the cast throw ClassCastException.
		if (this.hashCode() != obj.hashCode())
			return false;
		final IBaseObject other = (IBaseObject) obj;
		if (uuid == null) {
			if (other.getUUID() != null)
				return false;
		} else if (!uuid.equals(other.getUUID()))
			return false;
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>Return the compact description of this object.</p>
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(getObjectClass())
			.append(": ").append(getId()).append(" (").append(getUUID()).append(") - ").append(getName())
			.append(", ver=").append(getVersion())
			.append(", hashCode=").append(this.hashCode())
			.append(", identityHashCode=" + System.identityHashCode(this));
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleting() { return isDeleting; }

	/**
	 * Setter method.
	 * <p>use to determine whether the object is deletion mark(will be delete in the future).</p>
	 * @param isDeleting The isDeleting to set.
	 */
	public void setDeleting(final boolean isDeleting) { this.isDeleting = isDeleting; }

	/**
	 * {@inheritDoc}
	 */
	public boolean isInSystemStore() { return isInSystemStore; }

	/**
	 * Setter method.
	 * <p>If InSystemStore is true, baseobject in the current session by default is from System Store.</p>
	 * @param isInSystemStore The isInSystemStore to set.
	 */
	public void setInSystemStore(final boolean isInSystemStore) { this.isInSystemStore = isInSystemStore; }

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeletedObject() { return isDeletedObject; }

	/**
	 * Setter method.
	 * @param isDeletedObject The isDeletedObject to set.
	 */
	void setDeletedObject(final boolean isDeletedObject) { this.isDeletedObject = isDeletedObject; }

	/**
	 * {@inheritDoc}
	 */
	public void setAttribute(final String name, final Object value, final DataType dataTypeIfUndefined, final EncryptionFlag encryptionIfUndefined) {
		Object existing = getAttributeValue(name);
		if ((value == null && existing == null) ||                                                   // for 2 null
			(value != null && value.equals(existing)))                                               // for 2 the same attr type values
				return;
		// JSON values that compare equal through JSONUtil record no change, even when equals() on
		// the JSONObject instances would say they differ.
		if (value instanceof JSONObject && existing instanceof JSONObject  // for 2 the same json values
			&& JSONUtil.equals((JSONObject)existing, (JSONObject)value, false))
			return;

		// for exist ATTR_TYPE_PASSWORD , not reset attribute value, keep original value and dataType
		IAttribute attr = getAttribute( name );
		// A value equal to the masked form of an existing encrypted string is treated as
		// unchanged, so a masked value echoed back from a client never overwrites the stored
		// secret.
		if (attr != null && DataType.STRING.equals( attr.getDataType() ) && attr.isEncrypted() && (( AttributeImpl )attr).getMarkedValue().equals((String) value)) {
			return;
		}

		super.setAttribute(name, value, dataTypeIfUndefined, encryptionIfUndefined);
		attr = getAttribute(name);
		if (attr != null) {
			if (DataType.BASEOBJECT.equals(attr.getDataType())) {
				// BASEOBJECT values are recorded in string form, so the change entry holds a
				// reference rather than the live object.
				addChange(new ChangeEntry(ChangeAction.BaseObject.setAttribute, name, AttributeImpl.convertToString(value), dataTypeIfUndefined)
						.addPropertyValue(encryptionIfUndefined)
						.addPropertyValue(attr.getDataType())
						.addPropertyValue(attr.getEncryptionFlag())
						.addOldValue(existing));
			} else {
				addChange(new ChangeEntry(ChangeAction.BaseObject.setAttribute, name, value, dataTypeIfUndefined)
						.addPropertyValue(encryptionIfUndefined)
						.addPropertyValue(attr.getDataType())
						.addPropertyValue(attr.getEncryptionFlag())
						.addOldValue(existing));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>Only attributes stored in System Store are removed. The dataType &amp; encryption attribute of the removed attribute are saved into ChangeEntry.</p>
	 */
	public void removeAttribute(final String name) {
		final IAttribute attr = this.getAttribute(name);
		// Only editable attributes held in System Store are removed; for any other attribute the
		// call is a silent no-op and records no change.
		if (attr != null
			&& attr instanceof IEditableAttribute // condition checked by super
			&& attr.isInSystemStore()
		) {
			addChange(new ChangeEntry(ChangeAction.BaseObject.removeAttribute, name)
				.addPropertyValue(attr.getDataType())
				.addPropertyValue(attr.getEncryptionFlag())
				.addOldValue(attr.getObjectValue())
			);
			super.removeAttribute(name);
		}
	}

	/**
	 * mark the named attributes as not stored in System Store.
	 * @param names
	 */
	void setAttributesToExternal(final String[] names) {
		if (names == null)
			return;
		for (String i : names) {
			IAttribute a = getAttribute(i);
			if (a instanceof AttributeImpl) {
				((AttributeImpl) a).setInSystemStore(false);
			}
		}
	}

	/**
	 * Getter method.
	 * <p>get the changes object.</p>
	 * @return List&lt;ChangeEntry&gt;
	 */
	public List<ChangeEntry> getChanges() {
		return changes;
	}

	/**
	 * reset the changes by clear the change list.
	 */
	void resetChanges() {
		changes.clear();
		resetChangesInner();
	}

	/**
	 * any post process logic to reset change entries.
	 */
	protected void resetChangesInner() {
		// sub class may override the method
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean wasChanged() {
		return !changes.isEmpty();
	}

	/**
	 * indicate a change was made and save it into the changes list.
	 * @param change the object of type ChangeEntry
	 */
	protected void addChange(final ChangeEntry change) {
		// Changes are logged only while editable; setters on a read-only object still change the
		// fields, but wasChanged stays false.
		if (isEditable) {
			changes.add(change);
		}
	}

	/**
	 * Setter method.
	 * <p>set IsNew &amp; IsEditable true together.</p>
	 * @param isNew The isNew to set.
	 */
	protected void setNew(final boolean isNew) {
		this.isNew = isNew;
		// Making an object new also makes it editable. Because setEditable clears the change list,
		// any changes logged before this call are lost.
		if (isNew()) {
			setEditable(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isNew() { return isNew; }

	/**
	 * {@inheritDoc}
	 * <p>complete means the baseobject is with all the information of the objectclass.</P>
	 */
	public boolean isComplete() { return isComplete; }

	/**
	 * Setter method.
	 * @param isComplete The isComplete to set.
	 */
	public void setComplete(final boolean isComplete) { this.isComplete = isComplete; }

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable() { return isEditable; }

	/**
	 * Setter method.
	 * <p>an editable object is also marked complete; the change entries are always cleared.</p>
	 * @param isEditable The isEditable to set.
	 */
	public void setEditable(final boolean isEditable) {
		this.isEditable = isEditable;
		if (isEditable()) {
			setComplete(true);
		}
		// The change list is cleared on every call, including setEditable(false) and repeat calls
		// with the same value.
		resetChanges();
	}

	/**
	 * Getter method.
	 * <p>if is Force Increment Version is true, so when you do update api in SystemStore will add version 1 to the current  baseobject version.</p>
	 * @return Returns the isForceIncrementVersion.
	 */
	boolean isForceIncrementVersion() { return isForceIncrementVersion; }

	/**
	 * Setter method.
	 * @param isForceIncrementVersion The isForceIncrementVersion to set.
	 */
	void setForceIncrementVersion(final boolean isForceIncrementVersion) { this.isForceIncrementVersion = isForceIncrementVersion; }

	/**
	 * {@inheritDoc}
	 */
	public String getDiscriminator1() { return discriminator1; }

	/**
	 * {@inheritDoc}
	 */
	public void setDiscriminator1(final String discriminator) {
		if (TypeUtil.stringEqual(this.discriminator1, discriminator))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setDiscriminator1, null, discriminator).addOldValue(this.discriminator1));
		this.discriminator1 = discriminator;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDiscriminator2() { return discriminator2; }

	/**
	 * {@inheritDoc}
	 */
	public void setDiscriminator2(final String discriminator) {
		if (TypeUtil.stringEqual(this.discriminator2, discriminator))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setDiscriminator2, null, discriminator).addOldValue(this.discriminator2));
		this.discriminator2 = discriminator;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getReserved1() { return reserved1; }

	/**
	 * {@inheritDoc}
	 */
	public void setReserved1(final String reserved) {
		if (TypeUtil.stringEqual(this.reserved1, reserved))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setReserved1, null, reserved).addOldValue(this.reserved1));
		this.reserved1 = reserved;
	}

	/**
	 * {@inheritDoc}
	 */
	public EnumConstant.ObjectStatus getStatus() { return status; }

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled() { return EnumConstant.ObjectStatus.Activated.equals(status); }

	/**
	 * {@inheritDoc}
	 */
	public void setStatus(final EnumConstant.ObjectStatus status) {
		// On a new object every setStatus call is logged, even with an unchanged value, and the
		// entry carries no old value.
		if (EnumConstant.ObjectStatus.objectStatusEqual(this.status, status) && !isNew)
			return;
		ChangeEntry c = new ChangeEntry(ChangeAction.BaseObject.setStatus, null, status);
		if (!isNew) {
			c = c.addOldValue(this.status);
		}
		addChange(c);
		this.status = status;
	}

	/**
	 * get all the AttrTemplateId of BaseObject.
	 * <p>the property name is _AttrTemplateId.</p>
	 * @return String []
	 */
	public String[] getAttrTemplateId() {
		return getAttributeStringMultiValues("_AttrTemplateId");
	}

	/**
	 * get AEK UUID of baseObject.<p>the property name is _AEK.</p>
	 * @return String
	 */
	public String getAEKUUID() {
		return getAttributeBaseObjectValueUUID("_AEK");
	}

	/**
	 * set a String[] into the _AttrTemplateId attribute.
	 * @param templateId
	 */
	public void setAttrTemplateId(final String [] templateId) {
		setAttribute("_AttrTemplateId", templateId, AttributeTO.DataType.MULTISTRING);
	}

	/**
	 * set a List&lt;String&gt; into the _AttrTemplateId attribute.
	 * @param templateId
	 */
	public void setAttrTemplateId(final List<String> templateId) {
		// A null list clears the attribute through setAttribute with a null value.
		setAttribute("_AttrTemplateId", templateId != null ? templateId.toArray(new String[templateId.size()]) : null, AttributeTO.DataType.MULTISTRING);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAttributeDefinition getAttributeDefinition(final String name) {
		return getCompleteAttributeDefinitionMap().get(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return emptyMap;
	}

	/**
	 * {@inheritDoc}
	 */
	public IAttributeDefinition[] getAttributeDefinitions() {
		return new AttributeDefinition[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHandlerClass() { return handlerClass; }

	/**
	 * {@inheritDoc}
	 */
	public void setHandlerClass(final String handlerClass) {
		if (TypeUtil.stringEqual(this.handlerClass, handlerClass))
			return;
		addChange(new ChangeEntry(ChangeAction.BaseObject.setHandlerClass, null, handlerClass).addOldValue(this.handlerClass));
		this.handlerClass = handlerClass;
	}

	/**
	 * set the simple class name of the class.
	 * @param handlerClass
	 */
	public void setHandlerClass(final Class<? extends IModuleHandler> handlerClass) {
		// A null class throws a NullPointerException; only the simple name is stored, so handlers
		// with the same simple name in different packages cannot be told apart.
		setHandlerClass(handlerClass.getSimpleName());
	}

	/**
	 * copy all complete attribute definitions from another BaseObject with the same identity.
	 * @param bo
	 * @throws IllegalArgumentException if the argument is null, does not have the same object class or UUID as this
	 */
	void copyCompleteAttributeDefinitions(final BaseObject bo) {
		if (bo == null || bo.getUUID() == null)
			throw new IllegalArgumentException("baseobject/its UUID should not be NULL");
		if (bo.getObjectClass() != this.getObjectClass() || !bo.getUUID().equals(this.getUUID()))
			throw new IllegalArgumentException("baseobject parameter does not have the same identity as this object");
		synchronized (this) {
			// The definition array and map are shared with the other object, not copied; a later
			// refresh on either object replaces its own fields and leaves the other's untouched.
			completeAttrDef = bo.completeAttrDef;
			completeAttrDefMap = bo.completeAttrDefMap;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void refreshCompleteAttributeDefinitions(final IServerContext serverContext, final String[] newTemplateIds) {
		refreshCompleteAttributeDefinitions(true, serverContext, newTemplateIds);
	}

	/**
	 * Generate the complete attribute definitions list.
	 * @param loadTemplate
	 * @param serverContext
	 * @param newTemplateIds specify the new template id(e.g. through mutable object or TO) for checking template
	 * @see #getCompleteAttributeDefinitions()
	 * @see #getCompleteAttributeDefinitionMap()
	 */
	protected void refreshCompleteAttributeDefinitions(final boolean	loadTemplate, final IServerContext serverContext, final String[] newTemplateIds) {
		synchronized (this) {
			// Both cached fields are cleared first, so a failure part way through leaves the
			// getters throwing rather than returning a mix of old and new definitions.
			completeAttrDef = null;
			completeAttrDefMap = null;

			String[] templateIds = null;
			// A caller-supplied template list is used only for a new object; an existing object
			// always rebuilds from the template ids already stored in its _AttrTemplateId
			// attribute.
			boolean useNewTemplateIds = loadTemplate && isNew() && newTemplateIds != null;
			if (loadTemplate) {
				templateIds = useNewTemplateIds ? newTemplateIds : getAttrTemplateId();
			}

			Map<String, IAttributeDefinition> map = new CaseInsensitiveHashMap<IAttributeDefinition>();

			if (getHandlerClass() != null) {
				Map<String, IAttributeDefinition> handlerAttrMap = customAttrMap.get(getHandlerClass());
				if (handlerAttrMap != null)
					map.putAll(handlerAttrMap);
			}

			if (getObjectClass() != null) {
				// The key passed here is the ObjectClass name, matching the String keys stored by
				// setCustomAttributeDefinitions.
				Map<String, IAttributeDefinition> objectClassAttrMap = customAttrMap.get(getObjectClass().name());
				if (objectClassAttrMap != null)
					map.putAll(objectClassAttrMap);
			}

			// put general attributes after the handler ones (override handler defined attributes)
			map.putAll(getAttributeDefinitionMap());

			if (loadTemplate && templateIds != null) {
				// The loop runs from last to first so that each earlier template's putAll
				// overwrites later ones; with templates {A, B}, B is applied first, then A, so A
				// wins on a name both define.
				for (int i = templateIds.length - 1; i >= 0; i--) { // reverse loop so that the first template overrides the later ones
					Map<String, IAttributeDefinition> attrDef = serverContext.getAttributeDefinitionsFromTemplate(getObjectClass(), templateIds[i]);
					if (attrDef != null)
						map.putAll(attrDef);
				}
			}

			// put base attributes at the end of processing so they override all others
			map.putAll(BASE_ATTRIBUTE_DEFINITIONS_MAP);

			IAttributeDefinition[] arr = (map.values().toArray(new IAttributeDefinition[map.size()]));

			// set final property
			completeAttrDef = arr;
			completeAttrDefMap = map;

			// The new template ids are written back only after the definition maps are set;
			// setAttrTemplateId runs through setAttribute, which can consult the complete
			// definitions.
			if (loadTemplate && useNewTemplateIds) {
				// store the new template ids on the object
				setAttrTemplateId(templateIds);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>It must return a non-null result, it should only be null if {@link #refreshCompleteAttributeDefinitions()} is not invoked before.</p>
	 */
	public IAttributeDefinition[] getCompleteAttributeDefinitions() {

		if (completeAttrDef == null)
			throw new SystemException.JavaRuntimeException("refresh attribute definitions was not invoked");
		return completeAttrDef;

	}

	/**
	 * {@inheritDoc}
	 * <p>It must return a non-null result, it should only be null if {@link #refreshCompleteAttributeDefinitions()} is not invoked before.</p>
	 */
	public Map<String, IAttributeDefinition> getCompleteAttributeDefinitionMap() {

		if (completeAttrDefMap == null)
			throw new SystemException.JavaRuntimeException("refresh attribute definitions was not invoked");
		return completeAttrDefMap;

	}

	/**
	 * {@inheritDoc}
	 */
	public Set<String> getAttributeNamesAndDefinedAttrNames() {

		Set<String> all = new CaseInsensitiveSet();
		all.addAll(getAttributeNames());
		all.addAll(getCompleteAttributeDefinitionMap().keySet());
		return all;

	}

	/**
	 * set customer attribute definitions and custom attributes for the baseobject
	 * @param className
	 * @param customAttrDef
	 * @param customAttrMap
	 * @return definition list
	 */
	public static IAttributeDefinition[] setCustomAttributeDefinitions(final String		className,
			final IAttributeDefinition[]			customAttrDef,
			final Map<String, IAttributeDefinition>	customAttrMap) {

		// Both maps are written under one lock so readers that also take the lock see a matching
		// pair. refreshCompleteAttributeDefinitions reads customAttrMap without it.
		synchronized (lockCustomAttrDef) {
			BaseObject.customAttrDef.put(className, customAttrDef);
			BaseObject.customAttrMap.put(className, customAttrMap);
		}
		return customAttrDef;

	}

	/**
	 * update basic infofrom the parameter passed in
	 * @param baseObject the object contain the basic information.
	 */
	protected void update(final BaseObject baseObject) {
		// Attributes from the source are added over the existing ones without clearing first, so
		// attributes present only in this object survive. The attribute instances are shared with
		// the source.
		this.uuid = baseObject.getUUID();

		this.id = baseObject.getId();
		this.idUpper = baseObject.getIdUpper();
		this.idInteger = baseObject.getIdInteger();
		this.name = baseObject.getName();
		this.nameUpper = baseObject.getNameUpper();

		this.desc = baseObject.getDescription();

		this.discriminator1 = baseObject.getDiscriminator1();
		this.discriminator2 = baseObject.getDiscriminator2();
		this.reserved1 = baseObject.getReserved1();

		this.parentUUID = baseObject.getParentUUID();
		this.parentObjectClass = baseObject.getParentObjectClass();

		this.handlerClass = baseObject.getHandlerClass();

		this.creator = baseObject.getCreator();
		// The time getters return copies, so this object does not share Date instances with the
		// source.
		this.createdTime = baseObject.getCreatedTime();
		this.modifier = baseObject.getModifier();
		this.modifiedTime = baseObject.getModifiedTime();
		this.adminModifier = baseObject.getAdminModifier();
		this.adminModifiedTime = baseObject.getAdminModifiedTime();

		this.lockFlag = baseObject.getLockFlag();

		this.version = baseObject.getVersion();

		this.status = baseObject.getStatus();

		for (Entry<String, IAttribute> entry : baseObject.attributes.entrySet()) {
			this.attributes.put(entry.getKey(), entry.getValue());
		}
		this.removedAttributes.clear();
	}

	/**
	 * check if attribute is internal attribute.
	 * @param attrName
	 * @return boolean
	 */
	public final boolean isInternalAttribute(final String attrName) {
		return AttributeImpl.isInternalAttribute(attrName);
	}

	/**
	 * return the base server context, lazy loading and initialize the value.
	 * @return BaseServerContext
	 */
	protected BaseServerContext getBaseServerContext() {
		// The fields are already set at class load; the null checks only matter if the context
		// returned null then. The fields are not volatile.
		if (ctx == null) {
			synchronized (BaseObject.class) {
				if (ctx == null) {
					ctx = J2seServerContext.getInstance();
				}
			}
		}
		return ctx;
	}

	/**
	 * return the query service, lazy loading and initialize the value.
	 * @return IQueryService
	 */
	protected IQueryService getQueryService() {
		if (qs == null) {
			synchronized (BaseObject.class) {
				if (qs == null) {
					qs = getBaseServerContext().getQueryService();
				}
			}
		}
		return qs;
	}

	/**
	 * return the update service, lazy loading and initialize the value.
	 * @return IUpdateService
	 */
	protected IUpdateService getUpdateService() {
		if (us == null) {
			synchronized (BaseObject.class) {
				if (us == null) {
					us = getBaseServerContext().getUpdateService();
				}
			}
		}
		return us;
	}

	/**
	 * Retrieves the OU this BaseObject belongs to.
	 * @return always null for a base object
	 */
	public IOrganizationalUnit getOU() {

		return null;

	}

	/**
	 * return all the group of curent baseObject.
	 * @return user's groups.
	 */
	public Collection<IGroup> getGroups() {
		IGroup[] grps = getQueryService().getGroups(J2seServerContext.getInstance().getServerSession(), this, null);
		return Collections.unmodifiableCollection(Arrays.asList(grps));
	}

	/**
	 * {@inheritDoc}
	 */
	public void validate() {
		// sub class will do it
	}

	/**
	 * get the transferObject.
	 */
	public ITransferObject toTO() {
		return toBaseObjectTO();
	}

	/**
	 * The basic information transfer to the object of class BaseObjectTO.
	 * @see BaseObjectTO
	 */
	public BaseObjectTO toBaseObjectTO() {
		boolean hasHandler = (this instanceof IHasHandlerClass);

		Map<String, AttributeTO> attrtos = null;
		Map<String, AttributeDefinitionTO> deftos = null;
		if (isComplete()) {
			Map<String, IAttributeDefinition> attrDefs = getCompleteAttributeDefinitionMap();
			// Attribute TOs are built only for a complete object; for an incomplete one both maps
			// are passed as null.
			attrtos = new HashMap<String, AttributeTO>(attributes.size());
			for (IAttribute i : attributes.values()) {
				DataType type = i.getDataType();
				if (!DataType.BINARY.equals(type) &&
				    !DataType.BLOB.equals(type) &&
				    !DataType.isXlobPart(type)) {
					AttributeTO ato = null;
					if (DataType.JSON == type) { // handle JSON type
						IAttributeDefinition def = attrDefs.get(i.getName());
						// A JSON attribute with no definition or no converter is left out of the
						// TO entirely.
						if (def == null)
							continue;
						IJsonableTOConverter converter = def.getJsonableTOConverter();
						if (converter == null)
							continue;
						IJsonableTO jto = converter.convertToTransferObject((JSONObject)i.getObjectValue());
						ato = i.toAttributeTO();
						ato.setObjectValue(jto);
					}
					if (ato == null)
						ato = i.toAttributeTO();
					attrtos.put(i.getName(), ato);
				}
			}
			deftos = new HashMap<String, AttributeDefinitionTO>(attrDefs.size());
			for (IAttributeDefinition i : attrDefs.values()) {
				DataType type = i.getDataType();
				// A JSON definition without a converter is left out, matching the attribute filter
				// above, so clients never receive a JSON definition they cannot convert.
				if (!(DataType.BLOB.equals(type) ||
				      DataType.BINARY.equals(type) ||
				      DataType.isXlobPart(type)) &&
				    !(DataType.JSON == type && i.getJsonableTOConverter() == null) // JSON definitions need a converter
				   ) {
					deftos.put(i.getName(), i.toAttributeDefinitionTO());
				}
			}
		}

		return new BaseObjectTO(uuid, this.getObjectClass(),
			id, idInteger, name, dn, desc,
			discriminator1, discriminator2,
			parentUUID, parentObjectClass,
			creator, createdTime, modifier, modifiedTime, adminModifier, adminModifiedTime,
			lockFlag, lockBy,
			reserved1, version,
			isInSystemStore, isNew, isComplete, isDeleting, attrtos, deftos, hasHandler, UUIDUtil.getUserStoreId(uuid), status, handlerClass);
	}

	/**
	 * Populate the object properties using the TO (including the attrs saved in systemstore)
	 * @param to Should not be NULL.
	 * @see {@link #merge(ITransferObject, Map, Map)}.
	 */
	public void merge(final ITransferObject to) {
		merge(to, null, null);
	}

	/**
	 * Populate the object properties using the TO (including the attributes saved in system store).
	 * <p><b>Prerequisite:</b>
	 * <ol>
	 * <li>The object must be editable (by call setEditable(true); a new object is editable already)</li>
	 * <li>If the object is EXISTING (isNew is false), the UUID of TO must match and, without change entries, the version or the admin modified time of TO must match</li>
	 * </ol>
	 * @param to Should not be NULL.
	 * @param cachedObjects some cached objects, e.g. the change entries
	 * @see {@link #merge(ITransferObject)},
	 * {@link #setEditable(boolean)}.
	 */
	public void merge(final ITransferObject to, final Map<String, String> params, final Map<String, Object> cachedObjects) {

		if (! (to instanceof BaseObjectTO)) {
			throw new IllegalArgumentException("Failed to merge TO to object, since TO is not " + BaseObjectTO.class.getName());
		}

		BaseObjectTO bto = (BaseObjectTO) to;
		final Map<String, String> localParams = params == null ? new HashMap<String, String>() : params;
		final Map<String, Object> localCachedObjects = cachedObjects == null ? new HashMap<String, Object>() : cachedObjects;
		@SuppressWarnings("unchecked")
		final List<ChangeEntry> changeEntries = (List<ChangeEntry>)localCachedObjects.get(MERGE_changeEntries);
		// A non-null but empty change list counts as no change entries, which means a full merge.
		final boolean hasChangeEntry = changeEntries != null && !changeEntries.isEmpty();
		final Map<ChangeAction, List<ChangeEntry>> changes = hasChangeEntry ? ChangeLogUtil.categorizedByAction(changeEntries) : Collections.<ChangeAction, List<ChangeEntry>>emptyMap();

		if (!isEditable())
			throw new ReadOnly(getClass().getName() + " is not editable, so cannot merge the transfer object, object=" + this);

		// The isNew check is on by default; passing "false" for isNew.check lets a new TO be
		// merged into an existing object, or the reverse.
		if(MapUtil.getPropertyAsBoolean(localParams, MERGE_isNew_check, true)
				&& bto.isNew() != isNew())
			throw new IllegalStateException("Failed to merge TO to object, since TO.isNew=" + bto.isNew() + " and object.isNew=" + isNew());

		if (isNew()) {
			// A blank TO UUID keeps the object's own UUID; a supplied one also decides whether the
			// object is treated as stored in System Store.
			if (!TypeUtil.stringEmpty(bto.getUUID(), true)) { // e.g. client/non AM server generates UUID
				setUUID(bto.getUUID());
				setInSystemStore(!UUIDUtil.isExternal(bto.getUUID()));
			}
		} else {
			if(!TypeUtil.stringEqual(this.uuid, bto.getUUID()))
				throw new InvalidObject("Failed to merge TO to object" +
						", since the TO UUID is different, TO uuid=" + bto.getUUID() + ", baseObject uuid=" + this.uuid);

			// without change entries, reject the TO if both the version and the admin modified time differ
			if(!hasChangeEntry && getVersion() != bto.getVersion()
					&& !TypeUtil.dateEqual(getAdminModifiedTime(), bto.getAdminModifiedTime(), 1000))
				throw new StaleObject("The data has been modified by other user", getAdminModifiedTime(), getAdminModifier());
		}

		// With change entries, a property is merged only if the entry list names its action;
		// otherwise every property is copied from the TO. Each setter is a no-op when the value is
		// unchanged, so copying everything records only real differences.
		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setHandlerClass))
			setHandlerClass(bto.getHandlerClass());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setId))
			setId(bto.getId());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setIdInteger))
			setIdInteger(bto.getIdInteger());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setName))
			setName(bto.getName());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setDescription))
			setDescription(bto.getDescription());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setDN))
			setDN(bto.getDN());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setDiscriminator1))
			setDiscriminator1(bto.getDiscriminator1());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setDiscriminator2))
			setDiscriminator2(bto.getDiscriminator2());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setParentUUID))
			setParentUUID(bto.getParentUUID());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setParentObjectClass))
			setParentObjectClass(bto.getParentObjectClass());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setReserved1))
			setReserved1(bto.getReserved1());

		if (!hasChangeEntry || changes.containsKey(ChangeAction.BaseObject.setStatus))
			setStatus(bto.getStatus());

		// The deleting flag is always copied, whether or not change entries are given, and it is
		// never recorded as a change.
		setDeleting(bto.isDeleting());

		// Names come from a split of the exclude parameter; the default empty string gives
		// whatever TypeUtil.stringSplit returns for "". Matching against names in a plain HashSet
		// is case-sensitive.
		Set<String> excludedAttributes = new HashSet<String>(TypeUtil.stringSplit(MapUtil.getProperty(localParams, MERGE_attributes_exclude, "")));
		Map<String, IAttributeDefinition> attrDefs = getCompleteAttributeDefinitionMap();

		Set<String> modifiedAttrsFromChangeEntries = hasChangeEntry
				? ChangeLogUtil.getPropertyNames(changeEntries, new ChangeAction[]{ChangeAction.BaseObject.setAttribute, ChangeAction.BaseObject.removeAttribute})
				: null;
		// Add new/update attributes:
		for (AttributeTO i : bto.getAttributes().values()) {
			if (excludedAttributes.contains(i.getName()))
				continue;
			// When change entries are given, only attributes named in setAttribute or
			// removeAttribute entries are taken from the TO; all other attributes keep their
			// current values.
			if(hasChangeEntry && !modifiedAttrsFromChangeEntries.contains(i.getName()))
				continue; // only the attributes named in the change entries

			DataType type = i.getDataType();
			Object value = i.getObjectValue();
			// Binary, BLOB and large-object part attributes are never merged; toBaseObjectTO
			// leaves them out, so their absence from the TO carries no meaning.
			if (DataType.BLOB.equals(type) ||
				DataType.BINARY.equals(type) ||
				DataType.isXlobPart(type))
				continue;
			if (DataType.JSON == type) {
				IAttributeDefinition def = attrDefs.get(i.getName());
				if (def == null || def.getJsonableTOConverter() == null)
					continue;
				// A JSON attribute is merged only when its definition has a converter. A non-null
				// value that is not an IJsonableTO is skipped, while null passes through and
				// clears the attribute.
				if (value instanceof IJsonableTO) {
					value = def.getJsonableTOConverter().convertToJson((IJsonableTO)value);
				} else if (value != null) {
					continue;
				}
			}

			// A BASEOBJECT reference arrives as a UUID string and is looked up again here, so the
			// value stored is the object found, or null if the query returns null.
			if(DataType.BASEOBJECT.equals(type)
					&& value instanceof String
					&& !TypeUtil.stringEmpty((String)value, true)) { // BaseObject reference convert back from uuid to BaseObject
				String uuid = (String) value;
				value = getQueryService().findObjectByUUID(getBaseServerContext().getServerSession(), uuid, null);
			}

			setAttribute(i.getName(), value, type, i.getEncryptionFlag());
		}

		// Remove attributes not existing in the TO:
		for (String i : getAttributeNames()) {
			if (excludedAttributes.contains(i))
				continue;
			IAttribute attr = getAttribute(i);
			DataType type = attr.getDataType();
			// Only types that the merge loop handles can be deleted for being absent from the TO.
			// JSON, binary, BLOB and large-object part attributes stay, because the TO may omit
			// them even when they exist.
			if (!(DataType.JSON.equals(type) ||
				  DataType.BLOB.equals(type) ||
				  DataType.BINARY.equals(type) ||
				  DataType.isXlobPart(type))
			 && bto.getAttribute(i) == null) { // DELETE
				removeAttribute(i);
			}
		}

		// rebuild the _refersTo references from the TO
		clearBaseObjectReferences();
		for (Identity iden : bto.getBaseObjectRefs())
			addBaseObjectReference(iden.objectClass, iden.uuid);
	}

	/**
	 * Create the identity object for this baseObject.
	 * @return Identity
	 */
	public Identity toIdentity() {
		return new Identity(
				getUUID(),getId(),getName(),getDN(),
				getObjectClass(),
				UUIDUtil.getUserStoreId(getUUID()),
				getDescription(),
				getParentUUID());
	}

	/**
	 * transfer the baseobject attrs matched with the filter attrNames of the info bean into hashmap.
	 * @param bo the identity object of object.
	 * @param template the information of objectInfoBean used to filter attrNames into hashmap.
	 * @return
	 */
	public static HashMap<String, Serializable> transferAttrsForInfoBean(BaseObject bo, BaseObjectInfoBean template) {
		HashMap<String, Serializable> tplattrs = (template == null) ? new HashMap<String, Serializable>() : template.attributes;
		// A non-null template with null attributes yields null, whereas a null template includes
		// every attribute.
		if (tplattrs == null) return null;

		HashMap<String, Serializable> attributes = new HashMap<String, Serializable>();
		Map<String, IAttribute> objAttrs = bo.attributes;
		for (String name : objAttrs.keySet()) {
			if (objAttrs.get(name).isInternalAttribute()) continue;
			Serializable value = getAttrValue(bo, name);
			// An empty template attribute map means no filter: every non-internal attribute with a
			// non-null value is included.
			boolean include = tplattrs.size() == 0 || tplattrs.containsKey(name);
			if (include && value != null)
				attributes.put(name, value);
		}
		return attributes;
	}

	/**
	 * Setter method.
	 * @param b
	 * @param template
	 */
	public void setBaseObjectInfo(BaseObjectInfoBean b, BaseObjectInfoBean template) {
		if (template == null || template.objectClass != null) b.objectClass = getObjectClass();
		if (template == null || template.uuid != null) b.uuid = getUUID();
		if (template == null || template.id != null) b.id = getId();
		if (template == null || template.name != null) b.name = getName();
		if (template == null || template.dn != null) b.dn = getDN();
		if (template == null || template.description != null) b.description = getDescription();
		// getStatus must not be null here, or name() throws.
		if (template == null || template.status != null) b.status = getStatus().name();
		if (getParentUUID() != null && getParentUUID().length() > 0) {
			IBaseObject parent = QueryUtil.getObject(getParentUUID(), false);
			if (parent != null) {
				if (template == null || template.parentId != null) b.parentId = parent.getId();
				if (template == null || template.parentUUID != null) b.parentUUID = parent.getUUID();
			}
		}
		b.attributes = transferAttrsForInfoBean(this, template);
		b.version = getVersion();
		if (template == null || template.modifiedTime != null) b.modifiedTime = getModifiedTime();
		if (template == null || template.createdTime != null) b.createdTime = getCreatedTime();
		if (template == null || template.creatorUUID != null) b.creatorUUID = getCreator();
		if (template == null || template.modifierUUID != null) b.modifierUUID = getModifier();
		if (template == null || template.adminModifierUUID != null) b.adminModifierUUID = getAdminModifier();
		if (template == null || template.adminModifiedTime != null) b.adminModifiedTime = getAdminModifiedTime();

		IServerContext cx = getBaseServerContext();
		Set<String> serverUUIDs = cx.getCachedObjectRepository().getUUIDList(EnumConstant.ObjectClass.Server, null);
		String uuid = null;
		if ((template == null || template.creatorId != null) && (uuid = getCreator()) != null)
			b.creatorId = cx.getCachedObjectRepository().getId(serverUUIDs.contains(uuid) ? EnumConstant.ObjectClass.Server : EnumConstant.ObjectClass.User, uuid);
		if ((template == null || template.modifierId != null) && (uuid = getModifier()) != null)
			b.modifierId = cx.getCachedObjectRepository().getId(serverUUIDs.contains(uuid) ? EnumConstant.ObjectClass.Server : EnumConstant.ObjectClass.User, uuid);
		if ((template == null || template.adminModifierId != null) && (uuid = getAdminModifier()) != null)
			b.adminModifierId = cx.getCachedObjectRepository().getId(serverUUIDs.contains(uuid) ? EnumConstant.ObjectClass.Server : EnumConstant.ObjectClass.User, uuid);
		if (template == null || template.handlerClass != null) b.handlerClass = getHandlerClass();
	}

	/**
	 * return attribute's value.
	 * <p>if null returns null;</p>
	 * <p>if is instance of binary dataType return converted to byte[];</p>
	 * @param o
	 * @param name
	 * @return Serializable
	 */
	static Serializable getAttrValue(BaseObject o, String name) {
		AttributeImpl attr = (AttributeImpl) o.getAttribute(name);
		if (attr == null || o.getAttributeValue(name) == null) return null;
		if (attr.getDataType() == DataType.BINARY)
			return (Serializable) o.getAttributeBinaryValue(name);
		if (attr.getDataType() == DataType.BASEOBJECT) {
			IBaseObject v = o.getAttributeBaseObjectValue(name);
			if( v == null) { return null; }
			// A reference is rendered as "objectClass;uuid;id", for example "User;abc;jdoe".
			return v.getObjectClass() + ";" + v.getUUID() + ';' + v.getId();
		}
		if (attr.getDataType() == DataType.MULTISTRING)  return o.getAttributeStringMultiValues(name);
		if (attr.getDataType() == DataType.JSON) {
			return o.getAttributeJSONValue(name).toString();
		}
		return (Serializable) o.getAttributeValue(name);
	}

	/**
	 * return the _refersTo attribute which the BaseObject belongs to.
	 * @param objectClass
	 * @param uuid
	 * @param exists
	 * @return String
	 */
	private String getBaseObjectRefAttrName(ObjectClass objectClass, String uuid, boolean [] exists) {
		int N = 0;
		String name;
		int n;
		exists[0] = false;
		String uuidvalue = UUIDUtil.getObjectClassUUIDForAttribute(objectClass, uuid);
		for (Iterator<String> it = getAttributeNames().iterator(); it.hasNext();) {
			name = it.next();
			if (name.startsWith(ATTR_BO_REF)) {
				// A suffix that does not parse counts as 0. The next free name is the highest N
				// plus one, so with _refersTo.1 and _refersTo.3 a new reference gets _refersTo.4.
				n = TypeUtil.parseInt(name.substring(ATTR_BO_REF.length()), 0);
				if (n > N)
					N = n;
				// The search returns at the first match, so the highest N is only complete when
				// the reference is not found, which is the only case where the new name is used.
				if (getAttributeBaseObjectValueUUID(name).equals(uuidvalue)) {
					exists[0] = true;
					return name;
				}
			}
		}
		return ATTR_BO_REF+(N+1);
	}

	/**
	 * Add BaseObject reference to current object
	 * @param objectClass objectClass of the BaseObject being referenced
	 * @param uuid uuid of the BaseObject being referenced
	 */
	public void addBaseObjectReference(ObjectClass objectClass, String uuid) {
		boolean [] exists = new boolean[1];
		String name = getBaseObjectRefAttrName(objectClass, uuid, exists);
		if (!exists[0]) {
			setAttribute(name, UUIDUtil.getObjectClassUUIDForAttribute(objectClass, uuid), DataType.BASEOBJECT, EncryptionFlag.NO);
		}
	}

	/**
	 * Remove BaseObject reference from current object
	 * @param objectClass objectClass of the BaseObject being referenced
	 * @param uuid uuid of the BaseObject being referenced
	 */
	public void removeBaseObjectReference(ObjectClass objectClass, String uuid) {
		boolean [] exists = new boolean[1];
		String name = getBaseObjectRefAttrName(objectClass, uuid, exists);
		if (exists[0]) {
			removeAttribute(name);
		}
	}

	/**
	 * Clear any _refersTo.N attributes.
	 */
	public void clearBaseObjectReferences() {
		// removeAttribute alters the attribute set during this loop; this works only if
		// getAttributeNames returns a snapshot rather than a live view.
		for (String name : getAttributeNames()) {
			if (name.startsWith(ATTR_BO_REF)) {
				removeAttribute(name);
			}
		}
	}

}
