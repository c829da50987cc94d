package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base transfer object of UAM.<BR>
 * This class provides the methods to access the data that used to get and set attribute value.
 */
public class BaseObjectTO implements ITransferObject {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 *  Object UUID
	 */
	@XmlAttribute
	@Property
	private String uuid;

	/**
	 *  Object Class (enumeration value)
	 */
	@XmlAttribute
	@Property
	private ObjectClass objectClass;

	/**
	 *  Object Identifier
	 */
	@XmlAttribute
	@Property
	private String id;

	/**
	 *  Object Integer ID
	 */
	@XmlAttribute
	@Property
	private Integer idInteger;

	/**
	 *  Object Name
	 */
	@XmlAttribute
	@Property
	private String name;

	/**
	 *  Object's Distinguished Name (DN)
	 */
	@XmlAttribute
	@Property
	private String dn;

	/**
	 *  Object Description
	 */
	@XmlAttribute
	@Property
	private String description;

	/**
	 *  discriminator 1
	 */
	@Property
	private String discriminator1;

	/**
	 *  discriminator 2
	 */
	@Property
	private String discriminator2;

	/**
	 *  reserved 1
	 */
	@Property
	private String reserved1;

	/**
	 *  Parent UUID
	 */
	@XmlAttribute
	@Property
	private String parentUUID;

	/**
	 *  Parent Object Class
	 */
	@XmlAttribute
	@Property
	private ObjectClass parentObjectClass;

	/**
	 * optional handler class name of the object
	 */
	@Property
	private String handlerClass;

	/**
	 *  Object Creator
	 */
	@XmlAttribute
	@Property
	private String creator;

	/**
	 *  Object created time
	 */
	@XmlAttribute
	@Property
	private Date createdTime;

	/**
	 *  Object Modifier
	 */
	@XmlAttribute
	@Property
	private String modifier;

	/**
	 * Object latest Modified Time
	 */
	@XmlAttribute
	@Property
	private Date modifiedTime;

	/**
	 * Administrator modifier
	 */
	@XmlAttribute
	@Property
	private String adminModifier;

	/**
	 * Administrator modified time
	 */
	@XmlAttribute
	@Property
	private Date adminModifiedTime;

	/**
	 * Object locking flag
	 */
	@XmlAttribute
	@Property
	private Boolean lockFlag;

	/**
	 * Object locker of the transaction
	 */
	@XmlAttribute
	@Property
	private String lockBy;

	/**
	 * Object version
	 */
	@XmlAttribute
	@Property
	private long version = -1;

	/**
	 * Internal flag of the object
	 */
	@XmlAttribute
	@Property
	private boolean isInternal = true;
	
	/**
	 * The flag for a newly added object
	 */
	@XmlAttribute
	@Property
	private boolean isNew = false;
	
	/**
	 * The flag for indicating all the object data is complete
	 */
	@XmlAttribute
	@Property
	private boolean isComplete = false;

	/**
	 * The flag for indicating that the object is being deleted
	 */
	@XmlAttribute
	@Property
	private boolean isDeleting = false;

	/**
	 * The list of attribute name that initially set in a dataObject.
	 */
	@Property(entryType = String.class)
	private HashSet<String> originalAttributeNames = new HashSet<String>();

	/**
	 * The map of attribute name and its value
	 */
	@Property(type = HashMap.class, entryType = AttributeTO.class)
	private Map<String, AttributeTO> attributes = new HashMap<String, AttributeTO>();

	/**
	 * The map of attribute definition
	 */
	@Property(type = HashMap.class, entryType = AttributeDefinitionTO.class)
	private Map<String, AttributeDefinitionTO> attributeDefinitions = new HashMap<String, AttributeDefinitionTO>();

	/**
	 * Flag for indicating whether the object has a handler class.
	 */
	@XmlAttribute
	@Property
	private boolean hasHandlerClass = false;

	/**
	 * The list of class used as condition handler.
	 */
	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> conditionHandlers = new ArrayList<String>();

	/**
	 * The field for store the identifier of object in the repository
	 */
	@Property
	private String storeId;

	/**
	 * Object Enable Status
	 */
	@XmlAttribute
	@Property
	private ObjectStatus status;

	/**
	 * default constructor
	 */
	public BaseObjectTO() {
	}

	/**
	 * large constructor
	 */
	public BaseObjectTO(String uuid, ObjectClass objectClass, String id, Integer idInteger, String name, String dn,
		String desc, String discriminator1, String discriminator2, String parentUUID, ObjectClass parentObjectClass,
		String creator, Date createdTime, String modifier, Date modifiedTime, String adminModifier, Date adminModifiedTime,
		Boolean lockFlag, String lockBy, String reserved1, long version, boolean isInternal, boolean isNew, boolean isComplete,
		boolean isDeleting, Map<String, AttributeTO> attributes, Map<String, AttributeDefinitionTO> attributeDefinitions,
		boolean hasHandlerClass, String storeId, ObjectStatus status, String handlerClass) {
		this.uuid = uuid;
		this.objectClass = objectClass;
		this.id = id;
		this.idInteger = idInteger;
		this.name = name;
		this.dn = dn;
		this.description = desc;
		this.discriminator1 = discriminator1;
		this.discriminator2 = discriminator2;
		this.parentUUID = parentUUID;
		this.parentObjectClass = parentObjectClass;
		this.creator = creator;
		this.createdTime = createdTime;
		this.modifier = modifier;
		this.modifiedTime = modifiedTime;
		this.adminModifier = adminModifier;
		this.adminModifiedTime = adminModifiedTime;
		this.lockFlag = lockFlag;
		this.lockBy = lockBy;
		this.reserved1 = reserved1;
		this.version = version;
		this.isInternal = isInternal;
		this.isNew = isNew;
		this.isComplete = isComplete;
		this.isDeleting = isDeleting;
		// A null map keeps the empty map from the field initializer, so attributes is never null
		// after construction; a non-null map is kept by reference, not copied.
		if (attributes != null) {
			this.attributes = attributes;
		}
		// The original names are a snapshot of the keys at construction, so later addAttribute or
		// removeAttribute calls do not change them.
		this.originalAttributeNames = new HashSet<String>(this.attributes.keySet());
		// A null definitions map likewise keeps the empty default; a non-null one is shared with
		// the caller.
		if (attributeDefinitions != null) {
			this.attributeDefinitions = attributeDefinitions;
		}
		this.hasHandlerClass = hasHandlerClass;
		this.storeId = storeId;
		this.status = status;
		this.handlerClass = handlerClass;
	}

	/**
	 * Copy Constructor
	 */
	public BaseObjectTO(BaseObjectTO to) {
		// The attribute and definition maps come from the getters, which return the live maps, so
		// the copy shares them with the source object; Date fields are cloned by their getters.
		this(to.getUUID(), to.getObjectClass(), to.getId(), to.getIdInteger(), to.getName(), to.getDN(), to.getDescription(),
			to.getDiscriminator1(), to.getDiscriminator2(), to.getParentUUID(), to.getParentObjectClass(), to.getCreator(),
			to.getCreatedTime(), to.getModifier(), to.getModifiedTime(), to.getAdminModifier(), to.getAdminModifiedTime(),
			to.getLockFlag(), to.getLockBy(), to.getReserved1(), to.getVersion(), to.isInternal(), to.isNew(), to.isComplete(),
			to.isDeleting(), to.getAttributes(), to.getAttributeDefinitions(), to.hasHandlerClass(), to.getStoreId(),
			to.getStatus(), to.getHandlerClass());
	}

	/**
	 * get Object UUID
	 */
	public String getUUID() {
		return uuid;
	}

	/**
	 * set Object UUID
	 */
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * get Object Class
	 */
	public ObjectClass getObjectClass() {
		return objectClass;
	}

	/**
	 * set Object Class
	 */
	public void setObjectClass(ObjectClass oc) {
		this.objectClass = oc;
	}

	/**
	 * get Object ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * set Object ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * get Object Integer ID
	 */
	public Integer getIdInteger() {
		return idInteger;
	}

	/**
	 * set Object Integer ID
	 */
	public void setIdInteger(Integer idInteger) {
		this.idInteger = idInteger;
	}

	/**
	 * get Object Name
	 */
	public String getName() {
		return name;
	}

	/**
	 * set Object Name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * get Object Distinguished Name (LDAP)
	 */
	public String getDN() {
		return dn;
	}

	/**
	 * set Object Distinguished Name (LDAP)
	 */
	public void setDn(String dn) {
		this.dn = dn;
	}

	/**
	 * get Object Description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * set Object Description
	 */
	public void setDescription(String desc) {
		this.description = desc;
	}

	/**
	 * get discriminator 1
	 */
	public String getDiscriminator1() {
		return discriminator1;
	}

	/**
	 * set discriminator 1
	 */
	public void setDiscriminator1(String discriminator1) {
		this.discriminator1 = discriminator1;
	}

	/**
	 * get discriminator 2
	 */
	public String getDiscriminator2() {
		return discriminator2;
	}

	/**
	 * set discriminator 2
	 */
	public void setDiscriminator2(String discriminator2) {
		this.discriminator2 = discriminator2;
	}

	/**
	 * get reserved 1
	 */
	public String getReserved1() {
		return reserved1;
	}

	/**
	 * set reserved 1
	 */
	public void setReserved1(String reserved1) {
		this.reserved1 = reserved1;
	}

	/**
	 * @return the parentUUID
	 */
	public String getParentUUID() {
		return parentUUID;
	}

	/**
	 * @param parentUUID the parentUUID
	 */
	public void setParentUUID(String parentUUID) {
		this.parentUUID = parentUUID;
	}

	/**
	 * @return the parentObjectClass
	 */
	public ObjectClass getParentObjectClass() {
		return parentObjectClass;
	}

	/**
	 * @param parentObjectClass the parentObjectClass
	 */
	public void setParentObjectClass(ObjectClass parentObjectClass) {
		this.parentObjectClass = parentObjectClass;
	}

	/**
	 * get creator
	 */
	public String getCreator() {
		return creator;
	}

	/**
	 * get create time (Clone)
	 */
	public Date getCreatedTime() {
		// Returns a new Date each call, so changing the returned value leaves the stored time
		// unchanged.
		return (createdTime != null) ? new Date(createdTime.getTime()) : null;
	}

	/**
	 * get last modifier
	 */
	public String getModifier() {
		return modifier;
	}

	/**
	 * get last modify time (Clone)
	 */
	public Date getModifiedTime() {
		return (modifiedTime != null) ? new Date(modifiedTime.getTime()) : null;
	}

	/**
	 *  get last Administrator modifier
	 */
	public String getAdminModifier() {
		return this.adminModifier;
	}

	/**
	 * get last Administrator modify time
	 */
	public Date getAdminModifiedTime() {
		return (adminModifiedTime != null) ? new Date(adminModifiedTime.getTime()) : null;
	}

	/**
	 * get lock flag
	 */
	public Boolean getLockFlag() {
		return lockFlag;
	}

	/**
	 * Once set here the flag is never null; only the large constructor can leave it null.
	 */
	public void setLockFlag(boolean b) {
		lockFlag = (b) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * getStatus
	 * @return Enable status
	 */
	public ObjectStatus getStatus() {
		return status;
	}

	/**
	 * get user locked
	 */
	public String getLockBy() {
		return this.lockBy;
	}

	/**
	 * get object's version
	 */
	public long getVersion() {
		return version;
	}

	/**
	 * get Internal Flag
	 */
	public boolean isInternal() {
		return isInternal;
	}

	/**
	 * Get isNew flag
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Get isComplete flag
	 */
	public boolean isComplete() {
		return isComplete;
	}

	/**
	 * get Deleting Flag
	 */
	public boolean isDeleting() {
		return isDeleting;
	}

	public void setDeleting(boolean isDeleting) {
		this.isDeleting = isDeleting;
	}

	/**
	 * set Status
	 */
	public void setStatus(ObjectStatus status) {
		this.status = status;
	}

	//
	// * Operational Method *
	//

	/**
	 * get the map of attributes
	 */
	public Map<String, AttributeTO> getAttributes() {
		// The live map is returned, so changes made through it change this object.
		return attributes;
	}

	/**
	 * get a list of attribute name
	 */
	public Set<String> getAttributeNames() {
		// A snapshot copy wrapped read-only, so later attribute changes do not show up in the
		// returned set.
		return Collections.unmodifiableSet(new HashSet<String>(this.attributes.keySet()));
	}

	/**
	 *  get Attribute Object's value by AttributeName
	 */
	public Object getAttributeValue(String name) {
		AttributeTO attr = attributes.get(name);
		if (attr != null) {
			return attr.getObjectValue();
		}
		return null;
	}

	/**
	 * set Attribute Object's value by AttributeName
	 */
	public void setAttributeValue(String name, Object value) {
		setAttributeValue(name, value, null, null);
	}

	/**
	 * set Attribute Object's value by AttributeName
	 * NOTE that the data type and flag are used only when the attribute was not set.
	 */
	public void setAttributeValue(String name, Object value, DataType dataTypeIfUndefined, EncryptionFlag encryptionFlagIfUndefined) {
		// An existing attribute only has its value replaced; the type and encryption arguments are
		// ignored then.
		AttributeTO attr = attributes.get(name);
		if (attr != null) {
			attr.setObjectValue(value);
		} else {
			if (dataTypeIfUndefined == null) {
				dataTypeIfUndefined = DataType.STRING;
			}
			if (encryptionFlagIfUndefined == null) {
				encryptionFlagIfUndefined = EncryptionFlag.NO;
			}

			// A known definition takes precedence over the supplied type and flag; without one,
			// the attribute defaults to STRING with encryption NO.
			AttributeDefinitionTO def = attributeDefinitions.get(name);
			attr = (def != null) ? new AttributeTO(this.uuid, this.objectClass, def, value) : new AttributeTO(this.uuid,
				this.objectClass, name, value, dataTypeIfUndefined, encryptionFlagIfUndefined);
			attributes.put(name, attr);
		}
	}

	/**
	 *  get Attribute Object's value by AttributeName
	 * If of the value is null, use a default value for instead.
	 */
	public Object getAttributeValueWithDefault(String name) {
		AttributeTO attr = attributes.get(name);
		Object value = null;
		// The default applies both when the attribute is absent and when its value is null; with
		// no definition, null is returned.
		if ((attr == null) || ((value = attr.getObjectValue()) == null)) {
			AttributeDefinitionTO def = attributeDefinitions.get(name);
			if (def != null) {
				value = def.getDefaultValue();
			}
		}
		return value;
	}

	/**
	 *  get Attribute Object's value by AttributeName in byte[]
	 */
	public byte[] getAttributeBinaryValue(String name) {
		Object o = getAttributeValue(name);
		if (o instanceof byte[]) {
			return (byte[]) o;
		}
		return null;
	}

	/**
	 *  get Attribute Object's value by AttributeName in String
	 */
	public String getAttributeStringValue(String name) {
		Object o = getAttributeValue(name);
		if (o != null) {
			return o.toString();
		}
		return null;
	}
	
	/**
	 *  get Attribute Object's value by AttributeName in Multi String value
	 */
	public String[] getAttributeStringMultiValues(String name) {
		Object o = getAttributeValue(name);
		if (o instanceof String[]) {
			return (String[]) o;
		}
		return null;
	}

	/**
	 *  get Attribute Object's value by AttributeName in boolean
	 */
	public boolean getAttributeBooleanValue(String name) {
		Object o = getAttributeValue(name);
		if (o != null) {
			if (o instanceof Boolean) {
				return ((Boolean) o).booleanValue();
			} else if (o instanceof String) {
				// Any string other than "true", ignoring case, gives false; so do null and other
				// types.
				return Boolean.valueOf(o.toString()).booleanValue();
			}
		}
		return false;
	}

	/**
	 * get Attribute Object's value by AttributeName in Integer
	 */
	public int getAttributeIntegerValue(String name) {
		Object o = getAttributeValue(name);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		} else if (o instanceof String) {
			// A non-numeric string throws NumberFormatException; null or other types give 0.
			return Integer.valueOf(o.toString()).intValue();
		}
		return 0;
	}

	/**
	 * get Attribute Object's value by AttributeName in Long
	 */
	public long getAttributeLongValue(String name) {
		Object o = getAttributeValue(name);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		} else if (o instanceof String) {
			return Long.valueOf(o.toString()).longValue();
		}
		return 0L;
	}

	/**
	 * get Attribute value in Date object
	 */
	public Date getAttributeDateValue(String name) {
		Object o = getAttributeValue(name);
		if (o instanceof Date) {
			return (Date) o;
		}
		return null;
	}

	/**
	 * Get value set in String with default value set if not found
	 * if not found, return null
	 */
	public String getAttributeStringValueWithDefault(String attributeName) {
		Object o = getAttributeValueWithDefault(attributeName);
		if (o != null) {
			return o.toString();
		}
		return null;
	}
	
	/**
	 * Get Multi-values set in String with default value set if not found
	 * if not found, return null
	 */
	public String[] getAttributeStringMultiValuesWithDefault(String attributeName) {
		Object o = getAttributeValueWithDefault(attributeName);
		if (o instanceof String[]) {
			return (String[]) o;
		}
		return null;
	}

	/**
	 * Get value set in Integer with default value set if not found
	 */
	public int getAttributeIntegerValueWithDefault(String attributeName) {
		Object o = getAttributeValueWithDefault(attributeName);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		} else if (o instanceof String) {
			// As in getAttributeIntegerValue, a non-numeric string throws NumberFormatException.
			return Integer.valueOf(o.toString()).intValue();
		}
		return 0;
	}

	/**
	 * Get value set in Long with default value set if not found
	 */
	public long getAttributeLongValueWithDefault(String attributeName) {
		Object o = getAttributeValueWithDefault(attributeName);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		} else if (o instanceof String) {
			// As in getAttributeLongValue, a numeric string is parsed here, for example "42"
			// gives 42L.
			return Long.valueOf(o.toString()).longValue();
		}
		return 0L;
	}

	/**
	 * Get value set in boolean with default value set if not found
	 */
	public boolean getAttributeBooleanValueWithDefault(String attributeName) {
		Object o = getAttributeValueWithDefault(attributeName);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		} else if (o instanceof String) {
			return Boolean.valueOf(o.toString()).booleanValue();
		}
		return false;
	}

	/**
	 * get Attribute value with default value when the value of the
	 * attribute not set.
	 */
	public Date getAttributeDateValueWithDefault(String attributeName) {
		Object o = getAttributeValueWithDefault(attributeName);
		if (o instanceof Date) {
			return (Date) o;
		}
		return null;
	}

	/**
	 * get AttributeTO except the origin AttributeDefinitionTO
	 */
	public AttributeTO getAttribute(String name) {
		return attributes.get(name);
	}

	public void addAttribute(AttributeTO attr) {
		this.attributes.put(attr.getName(), attr);
	}

	public void removeAttribute(String name) {
		this.attributes.remove(name);
	}

	public Set<String> getOriginalAttributeNames() {
		// A read-only view over the live set, not a copy.
		return Collections.unmodifiableSet(this.originalAttributeNames);
	}

	/**
	 *  Attribute Definition of the class of the object
	 */
	public Map<String, AttributeDefinitionTO> getAttributeDefinitions() {
		return this.attributeDefinitions;
	}

	public AttributeDefinitionTO getAttributeDefinition(String name) {
		return attributeDefinitions.get(name);
	}

	/**
	 * get Flag whether the object has a handler class
	 */
	public boolean hasHandlerClass() {
		return hasHandlerClass;
	}

	/**
	 *  get handler class of the object (may be null)
	 */
	public String getHandlerClass() {
		return handlerClass;
	}

	/**
	 *  set handler class of the object
	 */
	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	/**
	 * get the list (List[String]) of condition handler class
	 */
	public List<String> getConditionHandlers() {
		return this.conditionHandlers;
	}

	/**
	 * Set the list (List[String]) of condition handler class
	 */
	public void setConditionHandlers(List<String> conditionHandlers) {
		this.conditionHandlers = conditionHandlers;
	}

	/**
	 * get stored id in the repository
	 */
	public String getStoreId() {
		return storeId;
	}

	/**
	 * get the attribute template ID is the identifier of each object to get attribute template
	 * @return the array string of string type
	 */
	public String[] getAttrTemplateId() {
		return this.getAttributeStringMultiValues("_AttrTemplateId");
	}

	/**
	 * get the first value in the attribute template ID is the identifier of each object to get attribute template
	 * @return the string type
	 */
	public String getFirstAttrTemplateId() {
		String[] templates = this.getAttrTemplateId();
		// Null when the attribute is absent, not a String[], or an empty array.
		return (templates != null && templates.length > 0) ? templates[0] : null;
	}

	/** 
	 * Default Comparison Class
	 */
	public static class DefaultComparator implements Comparator<BaseObjectTO> {
		public static final DefaultComparator instance = new DefaultComparator();

		public int compare(BaseObjectTO o1, BaseObjectTO o2) {
			// Orders by id, ignoring case; a null id throws NullPointerException.
			return o1.getId().compareToIgnoreCase(o2.getId());
		}
	}

	@Override
	public boolean equals(Object o) {
		// Two objects are equal when they are the same instance or share a UUID; a null UUID on
		// this object throws NullPointerException once o is another BaseObjectTO.
		return super.equals(o) || (o instanceof BaseObjectTO && this.getUUID().equals(((BaseObjectTO) o).getUUID()));
	}

	@Override
	public int hashCode() {
		return (uuid != null) ? uuid.hashCode() : 0;
	}

	/**
	 * BaseObject References
	 */
	private ArrayList<Identity> baseObjectRefs = new ArrayList<Identity>();

	/**
	 * Returns true when the uuid is already held, and then adds nothing; false means a new
	 * reference was added. Matching is on uuid alone, so a different object class for the same
	 * uuid is ignored.
	 */
	public boolean addBaseObjectRef(ObjectClass oc, String uuid) {
		for (int i = 0; i < baseObjectRefs.size(); i++) {
			if (baseObjectRefs.get(i).uuid.equals(uuid)) {
				return true;
			}
		}
		Identity iden = new Identity();
		iden.uuid = uuid;
		iden.objectClass = oc;
		baseObjectRefs.add(iden);
		return false;
	}

	/**
	 * Removes only the first reference with this uuid and reports whether one was found.
	 */
	public boolean removeBaseObjectRef(String uuid) {
		for (int i = 0; i < baseObjectRefs.size(); i++) {
			if (baseObjectRefs.get(i).uuid.equals(uuid)) {
				baseObjectRefs.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * The live list is returned, so callers can change the references directly.
	 */
	public ArrayList<Identity> getBaseObjectRefs() {
		return baseObjectRefs;
	}
}
