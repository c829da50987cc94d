/*
 * Holds one named attribute value for an owner object, identified by the owner's UUID and object
 * class, with a data type that decides which typed field holds the value. setObjectValue and
 * getObjectValue switch on that data type, so the type must be set before a value is written or
 * read. Binary, JSON and multi-string values are kept as text in stringValue, as Base64, JSON text
 * or tab-joined text, through convertToString. Base object references are kept as
 * "ObjectClass:UUID" text and looked up through the shared query service when read. Encryption and
 * translation flags follow the value's state, and toAttributeTO uses them to send a mask instead
 * of an encrypted string.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableAttribute;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.UUIDUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * This is the base implementation class for an Attribute object.<br>
 * It has an abstract definition of the attribute.  Object that contains <br>
 * attribute should extends or use this class.<br>
 *
 */
public class AttributeImpl
	implements IEditableAttribute, IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned as is by getClassName rather than taken from the runtime class, so subclasses
	 * report the same string.
	 */
	public static final String className = "com.galtenex.am.core.impl.Attribute";

	public static final Long LONG_BOOLEAN_TRUE = new Long(1);
	public  static final Long LONG_BOOLEAN_FALSE = new Long(0);

	/** Logger */
	static transient Logger logger = Logger.getLogger(AttributeImpl.class);

	/** Reference to the server context */
	private static transient BaseServerContext ctx = J2seServerContext.getInstance();
	/**
	 * Set once when the class loads from the same server context singleton; getQueryService
	 * fetches it again only if it is still null.
	 */
	private static transient IQueryService qs = J2seServerContext.getInstance().getQueryService();
	
	/*
	 * Attribute value fields.
	 */
	protected String uuid;
	protected EnumConstant.ObjectClass objectClass;
	private String nameUpper;
	protected String name;
	protected Date dateValue;
	protected Boolean booleanValue;
	protected Integer integerValue;
	protected Long longValue;
	protected String stringValue;
	/**
	 * Holds the reference as "ObjectClass:UUID" text, not as the object; getBaseObjectValue
	 * resolves it on every call.
	 */
	protected String baseObjectValue;
	/**
	 * Decoded cache of the Base64 text in stringValue; it is filled lazily by getBinaryValue and
	 * set directly by setBinaryValue.
	 */
	protected byte[] binaryValue;

	/*
	 * Encryption and translation state.
	 */
	private String encryptedValue;
	/**
	 * When true for an encrypted STRING attribute, toAttributeTO sends getMarkedValue() instead of
	 * the value.
	 */
	private boolean hasBeenEncrypted;
	private boolean hasBeenDecrypted;
	private boolean hasBeenTranslatedToString;
	/**
	 * True means binaryValue already matches stringValue, so getBinaryValue skips decoding.
	 */
	private boolean hasBeenTranslatedToActual;

	/**
	 * Starts as NO, so isEncrypted() is false until a YES flag is set.
	 */
	protected AttributeTO.EncryptionFlag encryptionFlag = AttributeTO.EncryptionFlag.NO;

	protected AttributeTO.DataType dataType;

	protected boolean isDeleting = false;
	protected boolean isInSystemStore = true;
	/**
	 * A version of -1 makes isNew() true until a stored version of zero or more is set.
	 */
	protected long version = -1;

	/**
	 * Default constructor.
	 *
	 */
	public AttributeImpl() {
	}

	/**
	 * Takes the owner's identity from the object and the name, data type and encryption flag from
	 * the definition; no value is set.
	 */
	public AttributeImpl(IHasUUID object, IAttributeDefinition attrDefinition) {
		this.setUUID(object.getUUID());
		this.setObjectClass(object.getObjectClass());
		this.setName(attrDefinition.getName());
		this.setDataType(attrDefinition.getDataType());
		this.setEncryptionFlag(attrDefinition.getEncryptionFlag());
	}

	/**
	 * This is the constructor that could be used by objects who used this class.
	 *
	 * @param ownerUUID - The owner uuid.
	 * @param objectClass - The owner object class.
	 * @param name - The name.
	 * @param dataType - The data type.
	 * @param encryptionFlag - The encryption flag.
	 */
	public AttributeImpl(String ownerUUID, EnumConstant.ObjectClass objectClass, String name,
			AttributeTO.DataType dataType, EncryptionFlag encryptionFlag) {
		this.setUUID(ownerUUID);
		this.setObjectClass(objectClass);
		this.setName(name);
		this.setDataType(dataType);
		this.setEncryptionFlag(encryptionFlag);
	}

	 /**
	 * {@inheritDoc}
	 */
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	 /**
	 * {@inheritDoc}
	 */
	public EncryptionFlag getEncryptionFlag() {
		return encryptionFlag;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEncryptionFlag(EncryptionFlag encryptionFlag) {
		this.encryptionFlag = encryptionFlag;
	}

	public String getNameUpper() {
		return nameUpper;
	}

	private void setNameUpper(String nameUpper) {
		this.nameUpper = nameUpper;
	}

	/**
	 * Returns the attribute name.
	 *
	 * @return The attribute name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the attribute name.
	 *
	 * @param name - The attribute name.
	 */
	public void setName(String name) {
		this.name = name;
		// nameUpper is only kept in step here, so any other path that changes name must also
		// update it.
		setNameUpper(name != null ? name.toUpperCase() : null);
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(EnumConstant.ObjectClass objectClass) {
		this.objectClass = objectClass;
	}

	/**
	 * Returns the date value.
	 *
	 * @return The date value.
	 */
	public Date getDateValue() {
		// Returns a new Date, so changing the returned date leaves the stored value as it was.
		return dateValue!=null ? new Date(dateValue.getTime()) : null;
	}

	/**
	 * Sets the date value.
	 *
	 * @param dateValue - The date value.
	 */
	public void setDateValue(Date dateValue) {
		// copy the object
		this.dateValue = dateValue!=null ? new Date(dateValue.getTime()) : null;
	}

	 /**
	 * {@inheritDoc}
	 */
	public Boolean getBooleanValue() {
		return booleanValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBooleanValue(Boolean booleanValue) {
		this.booleanValue = booleanValue;
	}

	 /**
	 * {@inheritDoc}
	 */
	public Integer getIntegerValue() {
		return integerValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIntegerValue(Integer integerValue) {
		this.integerValue = integerValue;
	}

	 /**
	 * {@inheritDoc}
	 */
	public Long getLongValue() {
		return longValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

	 /**
	 * {@inheritDoc}
	 */
	public String getStringValue() {
		return stringValue;
	}

	 /**
	 * {@inheritDoc}
	 */
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Gets the base object value.  Get this value by using the UUID.
	 *
	 * @return The base object value, or null if the UUID does not exist.
	 */
	public IBaseObject getBaseObjectValue() {
		// The lookup runs on every call with the server session, so each call may return a
		// different instance or null if the object no longer exists.
		String baseObjectUUID = getBaseObjectValueUUID();

		if (TypeUtil.stringEmpty(baseObjectUUID, true)) {
			return null;
		}

		return getQueryService().findObjectByUUID(getBaseServerContext().getServerSession(), baseObjectUUID.trim(), null);
	}

	 /**
	 * {@inheritDoc}
	 */
	public String getBaseObjectValueUUID() {
		if (TypeUtil.stringEmpty(baseObjectValue, true)) {
			return null;
		}

		// The split limit of 2 keeps any further colons in the UUID part, e.g. " K:4:2 " trims to
		// "K:4:2" and gives "4:2".
		String[] array = baseObjectValue.trim().split(":", 2);

		if ((array == null) || (array.length < 2) || (array[1] == null)) {
			return null;
		}

		return array[1].trim();
	}

	 /**
	 * {@inheritDoc}
	 */
	public EnumConstant.ObjectClass getBaseObjectValueObjectClass() {
		if (TypeUtil.stringEmpty(baseObjectValue, true)) {
			return null;
		}

		String[] array = baseObjectValue.trim().split(":", 2);

		if ((array == null) || (array.length < 2) || (array[0] == null)) {
			return null;
		}

		// Enum.valueOf throws IllegalArgumentException when the prefix is not the name of an
		// ObjectClass constant.
		return EnumConstant.ObjectClass.valueOf(array[0].trim());
	}

	 /**
	 * {@inheritDoc}
	 */
	public void setBaseObjectValue(IBaseObject baseObjectValue) {
		this.baseObjectValue = convertToString(baseObjectValue);
	}

	/**
	 * Sets the base object value from an "ObjectClass:UUID" string; invalid input clears the value.
	 */
	public void setBaseObjectValue(String baseObjectValue) {
		if (TypeUtil.stringEmpty(baseObjectValue, true)) {
			this.baseObjectValue = null;
			return;
		}

		// The text is stored untrimmed; the readers trim it. Input without a colon, such as "K",
		// gives one element and clears the value.
		String[] array = baseObjectValue.split(":", 2);

		if ((array == null) || (array.length < 2) ||
			(TypeUtil.stringEmpty(array[0], true)) || (TypeUtil.stringEmpty(array[1], true))) {
			this.baseObjectValue = null;
			return;
		}

		this.baseObjectValue = baseObjectValue;
	}

	 /**
	 * {@inheritDoc}
	 */
	public byte[] getBinaryValue() {
		try {
			if (!hasBeenTranslatedToActual) {
				// Decoding happens once; later calls return from binaryValue until
				// hasBeenTranslatedToActual is reset through its setter.
				binaryValue = stringValue!=null ? Base64.decode(EncodingUtil.toBytes(stringValue)) : null;
				hasBeenTranslatedToActual = true;
			}

			return TypeUtil.byteCopy(binaryValue);
		}
		catch (Exception e) {
			// The message leaves the value out when the attribute is encrypted.
			throw new SystemException.JavaRuntimeException("Failed to decode blob, msg=" + e.getMessage()
					+ ", blobValue=" + (!isEncrypted() ? binaryValue : "{encrypted}"), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBinaryValue(byte[] blob) {
		// Stores the Base64 text and the array itself and sets both translation flags, so
		// getBinaryValue does not decode again.
		stringValue = convertToString(blob);
		binaryValue = blob;

		hasBeenTranslatedToString = true;
		hasBeenTranslatedToActual = true;
	}

	private JSONObject getJsonValue() {
		try {
			// Parses stringValue on every call and returns a new JSONObject each time, or null
			// when the text is empty.
			return !TypeUtil.stringEmpty(stringValue, true) ? new JSONObject(stringValue) : null;
		}
		catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to parse JSONObject, msg=" + e.getMessage()
					+ ", json=" + (!isEncrypted() ? stringValue : "{encrypted}"), e);
		}
	}

	public void setJsonValue(JSONObject jsonObject) {
		// Only the JSON text is kept; no parsed object is cached, so getJsonValue parses it again.
		stringValue = convertToString(jsonObject);

		hasBeenTranslatedToString = true;
	}

	public String getBaseObjectValueAsString() {
		return baseObjectValue;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public boolean isDeleting() {
		return isDeleting;
	}

	public void setDeleting(boolean deleting) {
		this.isDeleting = deleting;
	}

	public boolean isNew() {
		return version < 0;
	}

	public boolean isEditable() {
		return true;
	}

	public boolean isInSystemStore() {
		return isInSystemStore;
	}

	public void setInSystemStore(boolean isInSystemStore) {
		this.isInSystemStore = isInSystemStore;
	}

	/**
	 * Tests if this attribute contains encrypted data.<br>
	 * This method returns <code>true</code> if the attribute contains encrypted data,<br>
	 * and <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if this attribute contains encrypted data, <code>false</code> otherwise.
	 */
	public boolean isEncrypted() {
		boolean ret = false;
		// Only YES counts; a null flag is treated as not encrypted.
		if ((encryptionFlag != null) && (encryptionFlag.equals(AttributeTO.EncryptionFlag.YES))) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Creates a new instance of an object by copying the object's fields from another object.
	 */
	public AttributeImpl duplicate() {
		AttributeImpl attr;
		try {
			// Needs a no-argument constructor on the runtime class; a subclass without an
			// accessible one ends up in the exception below.
			attr = (AttributeImpl) this.getClass().newInstance();
		}
		catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to make a duplicate copy of " + this);
		}

		// Fields are assigned by reference, so the copy shares the same Date and byte array
		// objects as this one. Fields declared in subclasses keep whatever the no-argument
		// constructor gives them.
		attr.uuid = uuid;
		attr.objectClass = objectClass;
		attr.nameUpper = nameUpper;
		attr.name = name;
		attr.dateValue = dateValue;
		attr.booleanValue = booleanValue;
		attr.integerValue = integerValue;
		attr.longValue = longValue;
		attr.stringValue = stringValue;
		attr.baseObjectValue = baseObjectValue;
		attr.binaryValue = binaryValue;

		attr.encryptedValue = encryptedValue;
		attr.hasBeenEncrypted = hasBeenEncrypted;
		attr.hasBeenDecrypted = hasBeenDecrypted;
		attr.hasBeenTranslatedToString = hasBeenTranslatedToString;
		attr.hasBeenTranslatedToActual = hasBeenTranslatedToActual;

		attr.encryptionFlag = encryptionFlag;
		attr.dataType = dataType;

		attr.isDeleting = isDeleting;
		attr.isInSystemStore = isInSystemStore;
		attr.version = version;

		return attr;
	}

	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Only name and owner UUID count, so two attributes with the same name on the same owner
		// are equal whatever their values. With both null the result is 31 * 31 = 961.
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		result = PRIME * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// instanceof lets a subclass instance equal a plain AttributeImpl with the same name and
		// UUID.
		if (!(obj instanceof AttributeImpl)) {
			return false;
		}

		final AttributeImpl other = (AttributeImpl) obj;

		// Differing hash codes mean name or uuid differ, so the field checks below are skipped.
		if (this.hashCode() != obj.hashCode()) {
			return false;
		}

		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}

		if (uuid == null) {
			if (other.uuid != null) {
				return false;
			}
		}
		else if (!uuid.equals(other.uuid)) {
			return false;
		}

		return true;
	}

	public String getClassName() {
		return className;
	}

	 /**
	 * {@inheritDoc}
	 */
	public Object getObjectValue() {
		// BINARY and BLOB both decode the Base64 text. The *PART types and CLOB return the raw
		// string, a null type falls back to the string, and any other type gives null.
		if (DataType.BOOLEAN.equals(dataType)) {
			return booleanValue;
		}
		else if (DataType.INTEGER.equals(dataType)) {
			return integerValue;
		}
		else if (DataType.LONG.equals(dataType)) {
			return longValue;
		}
		else if (DataType.BINARY.equals(dataType)) {
			return getBinaryValue();
		}
		else if (DataType.STRING.equals(dataType)) {
			return stringValue;
		}
		else if (DataType.MULTISTRING.equals(dataType)) {
			return getStringMultiValues();
		}
		else if (DataType.BASEOBJECT.equals(dataType)) {
			return getBaseObjectValue();
		}
		else if (DataType.TIMESTAMP.equals(dataType)) {
			return getDateValue();
		}
		else if (DataType.BLOB.equals(dataType)) {
			return getBinaryValue();
		}
		else if (DataType.BLOBPART.equals(dataType)) {
			return stringValue;
		}
		else if (DataType.CLOB.equals(dataType)) {
			return stringValue;
		}
		else if (DataType.CLOBPART.equals(dataType)) {
			return stringValue;
		}
		else if (DataType.JSON.equals(dataType)) {
			return getJsonValue();
		}
		else if (DataType.JSONPART.equals(dataType)) {
			return stringValue;
		}
		else if (dataType==null) { // default to String
			return stringValue;
		}
		else {
			return null;
		}
	}

	 /**
	 * {@inheritDoc}
	 */
	public void setObjectValue(Object o) {
		try {
			// Every branch accepts either its native type or a String to parse. A value of any
			// other type fails the cast and ends in the catch block below.
			if (DataType.BOOLEAN.equals(getDataType())) {
				Boolean value = null;
				if (o instanceof String) {
					// Boolean.valueOf gives true only for "true", ignoring case, so "yes" or "1"
					// become false.
					value = Boolean.valueOf((String) o);
				}
				else {
					value = (Boolean) o;
				}
				setBooleanValue(value);
			}
			else if (DataType.INTEGER.equals(getDataType())) {
				Integer value = null;
				if (o instanceof String) {
					value = new Integer((String) o);
				}
				else if (o instanceof Long) {
					// Goes through the decimal text, so 7L becomes 7, while a Long outside the int
					// range throws NumberFormatException and is wrapped below.
					value = new Integer(((Long) o).toString());
				}
				else {
					value = (Integer) o;
				}
				setIntegerValue(value);
			}
			else if (DataType.LONG.equals(getDataType())) {
				Long value = null;
				if (o instanceof String) {
					value = new Long((String) o);
				}
				else if (o instanceof Integer) {
					value = new Long(((Integer) o).longValue());
				}
				else {
					value = (Long) o;
				}
				setLongValue(value);
			}
			else if (DataType.BINARY.equals(getDataType())) {
				setBinaryValue((byte[]) o);
			}
			else if (DataType.STRING.equals(getDataType()) && !isEncrypted()) {
				setStringValue(o != null ? o.toString() : null);
			}
			else if (DataType.STRING.equals(getDataType()) && isEncrypted()) {
				// Compare if the new value is not the represent of the current encrypted value
				if (!getMarkedValue().equals((String) o)) {
					setStringValue(o != null ? o.toString() : null);
				}
			}
			else if (DataType.MULTISTRING.equals(getDataType())) {
				setStringMultiValues((String[]) o);
			}
			else if (DataType.BASEOBJECT.equals(getDataType())) {
				// Base Object value could be ObjectClass:UUID format or IBaseObject format.
				if (o instanceof String) {
					setBaseObjectValue(o.toString());
				}
				else {
					setBaseObjectValue((IBaseObject) o);
				}
			}
			else if (DataType.TIMESTAMP.equals(getDataType())) {
				Date value = null;
				if (o instanceof String) {
					value = TypeUtil.gmtStringToDate((String) o);
				}
				else {
					value = (Date) o;
				}
				setDateValue(value);
			}
			else if (DataType.BLOB.equals(getDataType())) {
				setBinaryValue((byte[]) o);
			}
			else if (DataType.BLOBPART.equals(getDataType())) {
				setStringValue((String) o);
			}
			else if (DataType.CLOB.equals(getDataType())) {
				setStringValue((String) o);
			}
			else if (DataType.CLOBPART.equals(getDataType())) {
				setStringValue((String) o);
			}
			else if (DataType.JSON.equals(getDataType())) {
				setJsonValue((JSONObject) o);
			}
			else if (DataType.JSONPART.equals(getDataType())) {
				setStringValue((String) o);
			}
			else {
				// Default put object into string, e.g. when data type is empty
				setStringValue(o!=null ? o.toString() : null);
			}

			// Any write to an encrypted attribute drops the old encrypted form and marks the value
			// as plain. toAttributeTO then returns it through getObjectValue rather than the mask.
			if (isEncrypted()) {
				encryptedValue = null;
				hasBeenEncrypted = false;
				hasBeenDecrypted = true;
			}
		}
		catch (Exception e) {
			// The logged value is masked for encrypted attributes; the thrown exception names the
			// attribute and type but not the value.
			logger.error("Failed to set attribute type=" + getDataType() + ", value=" + (!isEncrypted() ? o : "{encrypted}"), e);
			throw new SystemException.JavaRuntimeException("Failed to set attribute value, this=" + this +
					 (this != null ? (", name=" + getName() + ", dataType=" + getDataType()) : "") +
					", msg=" + e.getMessage(), e);
		}
	}

	 /**
	 * {@inheritDoc}
	 */
	public String[] getStringMultiValues() {
		Object o = getStringValue();
		if (o!=null && o instanceof String) {
			// The -1 limit keeps trailing empty entries, e.g. "a\t\tb\t" gives ["a", "", "b", ""];
			// an empty string gives one empty entry.
			return ((String) o).split("\t", -1);
		}
		else {
			return null;
		}
	}

	 /**
	 * {@inheritDoc}
	 */
	public void setStringMultiValues(String[] array) {
		setStringValue(convertToString(array));
	}

	public static boolean isInternalAttribute(String name) {
		// Names starting with an underscore are internal; null or empty names are not.
		return (name!=null && name.length()>0 && name.charAt(0)=='_');
	}

	public boolean isInternalAttribute() {
		return isInternalAttribute(name);
	}

	public void updateFromDefinition(IAttributeDefinition attrDefinition, Object value) {
		// Set data type and encryption flag to what's defined in the schema
		this.setDataType(attrDefinition.getDataType());
		this.setEncryptionFlag(attrDefinition.isEncrypted() ? AttributeTO.EncryptionFlag.YES : AttributeTO.EncryptionFlag.NO);

		this.setObjectValue(value);
	}

	public boolean isEquivalent(IAttributeDefinition attrDefinition) {
		// Check if the existing attribute is still equivalent to the definition
		return this.dataType != null && this.dataType.equals(attrDefinition.getDataType());
	}

	public AttributeTO toAttributeTO() {
		Serializable value;
		Identity boi = null;

		// Values of these types are left out of the TO, so only their name, type and flags are
		// sent.
		if (DataType.JSON.equals(dataType) ||
			DataType.BLOB.equals(dataType) || DataType.BINARY.equals(dataType) ||
			DataType.isXlobPart(dataType)) {
			// Values of these data types are not put into the TO.
			value = null;
		}
		else if (DataType.BASEOBJECT.equals(dataType)) {
			// The TO value is the UUID of the resolved object, so it is null when the lookup finds
			// nothing, even if baseObjectValue holds text.
			IBaseObject bo = getBaseObjectValue();
			value = bo != null ? bo.getUUID() : null;
			boi = bo != null ? bo.toIdentity() : null;
		}
		else if (DataType.STRING.equals(dataType) && AttributeTO.EncryptionFlag.YES.equals(encryptionFlag) && hasBeenEncrypted) {
			value = getMarkedValue();
		}
		else {
			value = (Serializable) getObjectValue();
		}

		AttributeTO to = new AttributeTO(
			uuid,
			objectClass,
			name,
			value,
			dataType, 
			encryptionFlag, 
			isInSystemStore
		);

		to.baseObject = boi;

		return to;
	}

	public String getMarkedValue(){
		return "******************";
	}

	public void merge(ITransferObject to) {
		merge(to,null,null);
	}
	
	public void merge(ITransferObject to, Map<String,String> params, Map<String,Object> cachedObjects){
		// A null argument also fails instanceof and throws.
		if (!(to instanceof AttributeTO)) {
			throw new IllegalArgumentException("Failed to merge TO to object, since TO is not " + AttributeTO.class.getName());
		}

	}
	
	public ITransferObject toTO() {
		return toAttributeTO();
	}

	/**
	 * Encodes the types that are stored as text; null gives null, and types without a branch use
	 * toString().
	 */
	public static final String convertToString(Object object) {
		String output = null;

		if (object instanceof byte[]) {
			try {
				output = EncodingUtil.toString(Base64.encode((byte[]) object));
			}
			catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to encode blob, msg=" + e.getMessage(), e);
			}
		}
		else if (object instanceof JSONObject) {
			try {
				output = ((JSONObject) object).toString();
			}
			catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to encode blob, msg=" + e.getMessage(), e);
			}
		}
		else if (object instanceof Date) {
			output = TypeUtil.dateToGMTString((Date) object);
		}
		else if (object instanceof String[]) {
			StringBuffer sb = new StringBuffer();
			String[] array = (String[]) object;

			for (int i = 0; i < array.length; i++) {
				sb.append(array[i] != null ? array[i] : "");
				sb.append("\t");
			}

			// Each element is followed by a tab and the last tab is cut off, e.g. ["a", null, "b"]
			// gives "a\t\tb". An empty array and [""] both give "", which getStringMultiValues
			// reads back as one empty entry.
			output = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
		}
		else if (object instanceof IBaseObject) {
			IBaseObject bo = (IBaseObject) object;
			EnumConstant.ObjectClass oc = bo.getObjectClass();
			String uuid = bo.getUUID();

			output = UUIDUtil.getObjectClassUUIDForAttribute(oc, uuid);
		}
		else if (object != null) {
			output = object.toString();
		}

		return output;
	}

	protected BaseServerContext getBaseServerContext(){
		// ctx is normally set when the class loads; this fetches the singleton again only if it is
		// still null.
		if(null == ctx){
			synchronized(AttributeImpl.class){
				if(null == ctx){
					ctx = J2seServerContext.getInstance();
				}
			}
		}
		return ctx;
	}

	protected IQueryService getQueryService(){
		// qs is fetched again from the server context only if the class-load value is null.
		if(null == qs){
			synchronized(AttributeImpl.class){
				if(null == qs){
					qs = getBaseServerContext().getQueryService();
				}
			}
		}
		return qs;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Adds the identity hash because equal attributes share a hashCode; the error messages in
		// duplicate and setObjectValue print this text.
		sb.append("AttributeImpl: ").append(this.getName()). append(", ver=").append(this.getVersion())
			.append(", hashCode=").append(this.hashCode())
			.append(", identityHashCode=" + System.identityHashCode(this));
		return sb.toString();
	}
	
	public String getEncryptedValue() {
		return encryptedValue;
	}

	/**
	 * Within this class only duplicate copies this field and setObjectValue clears it; callers set
	 * it through this method.
	 */
	public void setEncryptedValue(String encryptedValue) {
		this.encryptedValue = encryptedValue;
	}

	public boolean hasBeenEncrypted() {
		return hasBeenEncrypted;
	}

	/**
	 * Besides this setter, setObjectValue only ever sets the flag to false, and duplicate copies
	 * it.
	 */
	public void setHasBeenEncrypted(boolean hasBeenEncrypted) {
		this.hasBeenEncrypted = hasBeenEncrypted;
	}

	public boolean hasBeenDecrypted() {
		return hasBeenDecrypted;
	}

	public void setHasBeenDecrypted(boolean hasBeenDecrypted) {
		this.hasBeenDecrypted = hasBeenDecrypted;
	}

	public boolean hasBeenTranslatedToString() {
		return hasBeenTranslatedToString;
	}

	public void setHasBeenTranslatedToString(boolean hasBeenTranslatedToString) {
		this.hasBeenTranslatedToString = hasBeenTranslatedToString;
	}

	public boolean hasBeenTranslatedToActual() {
		return hasBeenTranslatedToActual;
	}

	/**
	 * Setting this to false makes the next getBinaryValue call decode stringValue again.
	 */
	public void setHasBeenTranslatedToActual(boolean hasBeenTranslatedToActual) {
		this.hasBeenTranslatedToActual = hasBeenTranslatedToActual;
	}
	
}
