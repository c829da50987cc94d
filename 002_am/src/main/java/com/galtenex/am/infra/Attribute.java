/*
 * Holds one named attribute value of an object, keyed by the object's UUID and the attribute name,
 * in one of several typed columns. Dates go in dateValue; integers, longs and booleans go in
 * longValue; base-object references go in baseObjectValue; everything else, including any
 * encrypted value, goes in stringValue. The constructors set the data type and encryption flag
 * first, because setValue picks the target column from those two fields, and toAttributeImpl
 * reverses the same mapping to build an AttributeImpl. Equality and hashing use only name and
 * uuid.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Hibernate persistence implementation class for attribute.
 */
public class Attribute implements IsSerializable {
	private static final long serialVersionUID = 1L;

	public static final int CLOB_MAX_STRING_LENGTH = 3072;
	public static final int BLOB_MAX_BINARY_LENGTH = 2304;

	/**
	 * Booleans are stored in longValue as 1 for true and 0 for false; setValue writes these
	 * constants and toAttributeImpl compares against them when reading back.
	 */
	public static final Long LONG_BOOLEAN_TRUE = new Long(1);
	public static final Long LONG_BOOLEAN_FALSE = new Long(0);

	protected String uuid;
	protected EnumConstant.ObjectClass objectClass;
	/**
	 * Upper-case copy of name kept in step by setName; it has no public setter, so any other path
	 * that assigns name, such as duplicate, must also copy this field.
	 */
	private String nameUpper;
	protected String name;
	protected Date dateValue;
	protected Long longValue;
	protected String stringValue;
	protected String baseObjectValue;
	/**
	 * Defaults to NO, so setValue stores by data type unless a constructor or setter marks the
	 * attribute encrypted.
	 */
	protected AttributeTO.EncryptionFlag encryptionFlag = AttributeTO.EncryptionFlag.NO;
	protected AttributeTO.DataType dataType;
	protected Date modifiedTime;
	protected String searchValue;
	protected boolean isDeleting = false;
	protected boolean isInSystemStore = true;
	/**
	 * Starts at -1 for an attribute that has no version yet; toAttributeImpl and duplicate pass it
	 * on unchanged.
	 */
	protected long version = -1;

	public Attribute() {
	}

	/**
	 * Takes identity from the owning object, and type and encryption from the definition; no value
	 * is set, so setValue has to follow.
	 */
	public Attribute(IHasUUID object, IAttributeDefinition attrDefinition) {
		this.setUUID(object.getUUID());
		this.setObjectClass(object.getObjectClass());
		this.setName(attrDefinition.getName());
		this.setDataType(attrDefinition.getDataType());
		this.setEncryptionFlag(attrDefinition.getEncryptionFlag());
	}

	public Attribute(String uuid, EnumConstant.ObjectClass objectClass, String name, AttributeTO.DataType dataType,
			AttributeTO.EncryptionFlag encryptionFlag) {
		this.setUUID(uuid);
		this.setObjectClass(objectClass);
		this.setName(name);
		this.setDataType(dataType);
		this.setEncryptionFlag(encryptionFlag);
	}

	/**
	 * Runs the five-argument constructor first so dataType and encryptionFlag are in place before
	 * setValue(AttributeImpl) decides how to read and store the value.
	 */
	public Attribute(AttributeImpl attr) {
		this(attr.getUUID(), attr.getObjectClass(), attr.getName(), attr.getDataType(), attr.getEncryptionFlag());
		this.setValue(attr);
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(EnumConstant.ObjectClass objectClass) {
		this.objectClass = objectClass;
	}

	public String getNameUpper() {
		return nameUpper;
	}

	private void setNameUpper(String nameUpper) {
		this.nameUpper = nameUpper;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// A null name gives a null nameUpper instead of failing in toUpperCase.
		setNameUpper(name != null ? name.toUpperCase() : null);
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getBaseObjectValue() {
		return baseObjectValue;
	}

	public void setBaseObjectValue(String baseObjectValue) {
		this.baseObjectValue = baseObjectValue;
	}

	public AttributeTO.EncryptionFlag getEncryptionFlag() {
		return encryptionFlag;
	}

	public void setEncryptionFlag(AttributeTO.EncryptionFlag encryptionFlag) {
		this.encryptionFlag = encryptionFlag;
	}

	public AttributeTO.DataType getDataType() {
		return dataType;
	}

	public void setDataType(AttributeTO.DataType dataType) {
		this.dataType = dataType;
	}

	public Date getModifiedTime() {
		// Returns a copy so callers cannot alter the stored time through the returned Date; the
		// setter copies on the way in for the same reason.
		return modifiedTime != null ? new Date(modifiedTime.getTime()) : null;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime != null ? new Date(modifiedTime.getTime()) : null;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	/* Private accessors for the persistence mapping. */
	private String getBaseObjectValueForPersistence() {
		return getBaseObjectValue();
	}

	private void setBaseObjectValueForPersistence(String stringValue) {
		setBaseObjectValue(stringValue);
	}

	private String getStringValueForPersistence() {
		return getStringValue();
	}

	private void setStringValueForPersistence(String stringValue) {
		setStringValue(stringValue);
	}

	private Long getLongValueForPersistence() {
		return getLongValue();
	}

	private void setLongValueForPersistence(Long longValue) {
		setLongValue(longValue);
	}

	/*
	 * Convenient method to set value for Attribute. It will know what value to
	 * set based on attribute data type.
	 * 
	 * @param o Attribute value
	 */
	public void setValue(Object o) {
		try {
			// The encryption flag is tested before the data type, so an encrypted attribute of any
			// type takes o as a String in stringValue, which toAttributeImpl later hands over as
			// the encrypted value.
			if (AttributeTO.EncryptionFlag.YES == encryptionFlag) {
				setStringValue((String) o);
			} else if (AttributeTO.DataType.BOOLEAN == dataType) {
				Boolean value = null;
				// A String goes through Boolean.valueOf, so "TRUE" in any case gives true and any
				// other text, e.g. "yes", gives false and is stored as 0; a null o leaves
				// longValue null.
				if (o instanceof String) {
					value = Boolean.valueOf((String) o);
				} else {
					value = (Boolean) o;
				}
				if (value == null) {
					setLongValue(null);
				} else if (value.booleanValue()) {
					setLongValue(LONG_BOOLEAN_TRUE);
				} else {
					setLongValue(LONG_BOOLEAN_FALSE);
				}
			} else if (AttributeTO.DataType.INTEGER == dataType || AttributeTO.DataType.LONG == dataType) {
				// Example: "42" becomes 42L, an Integer 7 becomes 7L, and a Double 3.9 becomes 3L
				// through Number.longValue; text such as "4x" throws NumberFormatException, which
				// the catch below rewraps.
				Long value = null;
				if (o == null) {
					value = null;
				} else if (o instanceof String) {
					value = Long.valueOf((String) o);
				} else {
					value = ((Number) o).longValue();
				}
				setLongValue(value);
			} else if (AttributeTO.DataType.BINARY == dataType) {
				String value = null;
				// A byte array is turned into text by AttributeImpl.convertToString; any other
				// value must already be a String or null.
				if (o instanceof byte[]) {
					value = AttributeImpl.convertToString(o);
				} else {
					value = (String) o;
				}
				setStringValue(value);
			} else if (AttributeTO.DataType.STRING == dataType) {
				// Any non-null object is stored by its toString, so STRING accepts numbers and
				// other types without a cast failure.
				setStringValue(o != null ? o.toString() : null);
			} else if (AttributeTO.DataType.MULTISTRING == dataType) {
				String value = null;
				if (o instanceof String[]) {
					value = AttributeImpl.convertToString(o);
				} else {
					value = (String) o;
				}
				setStringValue(value);
			} else if (AttributeTO.DataType.BASEOBJECT == dataType) {
				setBaseObjectValue((String) o);
			} else if (AttributeTO.DataType.TIMESTAMP == dataType) {
				Date value = null;
				// A String is parsed by TypeUtil.gmtStringToDate; any other value must be a Date
				// or null.
				if (o instanceof String) {
					value = TypeUtil.gmtStringToDate((String) o);
				} else {
					value = (Date) o;
				}
				setDateValue(value);
			} else if (AttributeTO.DataType.BLOB == dataType) {
				setStringValue((String) o);
			} else if (AttributeTO.DataType.BLOBPART == dataType) {
				setStringValue((String) o);
			} else if (AttributeTO.DataType.CLOB == dataType) {
				setStringValue((String) o);
			} else if (AttributeTO.DataType.CLOBPART == dataType) {
				setStringValue((String) o);
			} else if (AttributeTO.DataType.JSON == dataType) {
				setStringValue((String) o);
			} else if (AttributeTO.DataType.JSONPART == dataType) {
				setStringValue((String) o);
			} else {
				// Types not matched above fall back to toString, like STRING.
				setStringValue(o != null ? o.toString() : null);
			}
		} catch (Exception e) {
			// A failure such as a ClassCastException, when o does not match the class this type
			// expects, is rethrown as a runtime exception naming the attribute, type and value.
			throw new SystemException.JavaRuntimeException(
					"Failed to set attribute name=" + name + ", type=" + dataType + ", value=" + o + ", message=" + e.getMessage()
					, e);
		}
	}

	public void setValue(AttributeImpl attr) {
		// Base-object attributes read the reference from the source as a string; every other type
		// passes the source's object value to setValue(Object), which converts it by this
		// attribute's type.
		if (AttributeTO.DataType.BASEOBJECT == dataType) {
			setValue(attr.getBaseObjectValueAsString());
		} else {
			setValue(attr.getObjectValue());
		}
	}

	public boolean isDeleting() {
		return isDeleting;
	}

	public void setDeleting(boolean isDeleting) {
		this.isDeleting = isDeleting;
	}

	/**
	 * Built from name and uuid only, matching equals; a change of value, type or version keeps the
	 * attribute in the same hash bucket.
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((name == null) ? 0 : name.hashCode());
		result = PRIME * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		final Attribute other = (Attribute) obj;
		// Comparing hash codes first lets most unequal attributes fail before the string
		// comparisons; equal name and uuid always give equal hashes, so this check cannot reject a
		// true match.
		if (this.hashCode() != obj.hashCode())
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Attribute: ").append(this.getName()).append(", ").append("ver=").append(this.getVersion()).append(", ")
				.append("hashCode=").append(this.hashCode()).append(", ")
				.append("identityHashCode=" + System.identityHashCode(this));
		return sb.toString();
	}

	public AttributeImpl toAttributeImpl() {
		// Reads back the typed column that setValue wrote for this type, so the two methods must
		// stay in step when a type is added.
		AttributeImpl attr = new AttributeImpl(this.uuid, this.objectClass, this.name, this.dataType, this.encryptionFlag);
		attr.setVersion(this.version);
		// Encrypted attributes hand over stringValue as the encrypted value and are marked
		// encrypted, whatever their data type.
		if (AttributeTO.EncryptionFlag.YES == this.encryptionFlag) {
			attr.setEncryptedValue(stringValue);
			attr.setHasBeenEncrypted(true);
		} else if (AttributeTO.DataType.LONG == this.dataType) {
			attr.setLongValue(this.longValue);
		} else if (AttributeTO.DataType.INTEGER == this.dataType) {
			// Narrowed with intValue, e.g. a stored 5L becomes Integer 5; null stays null.
			attr.setIntegerValue(this.longValue != null ? Integer.valueOf(this.longValue.intValue()) : null);
		} else if (AttributeTO.DataType.BOOLEAN == this.dataType) {
			boolean isNull = this.longValue == null;
			// Only 1 and 0 map to TRUE and FALSE; null or any other stored number gives a null
			// boolean.
			if (!isNull && LONG_BOOLEAN_TRUE.equals(this.longValue)) {
				attr.setBooleanValue(Boolean.TRUE);
			} else if (!isNull && LONG_BOOLEAN_FALSE.equals(this.longValue)) {
				attr.setBooleanValue(Boolean.FALSE);
			} else {
				attr.setBooleanValue(null);
			}
		} else if (AttributeTO.DataType.TIMESTAMP == this.dataType) {
			attr.setDateValue(this.dateValue != null ? new Date(this.dateValue.getTime()) : null);
		} else if (AttributeTO.DataType.STRING == this.dataType) {
			attr.setStringValue(this.stringValue);
		} else if (AttributeTO.DataType.MULTISTRING == this.dataType) {
			attr.setStringValue(this.stringValue);
		} else if (AttributeTO.DataType.BINARY == this.dataType) {
			attr.setStringValue(this.stringValue);
			// BINARY, BLOB and JSON values are flagged as already translated to string; STRING,
			// MULTISTRING and CLOB are not.
			attr.setHasBeenTranslatedToString(true);
		} else if (AttributeTO.DataType.BASEOBJECT == this.dataType) {
			attr.setBaseObjectValue(this.baseObjectValue);
		} else if (AttributeTO.DataType.BLOB == this.dataType) {
			attr.setStringValue(this.stringValue);
			attr.setHasBeenTranslatedToString(true);
		} else if (AttributeTO.DataType.CLOB == this.dataType) {
			attr.setStringValue(this.stringValue);
		} else if (AttributeTO.DataType.JSON == this.dataType) {
			attr.setStringValue(this.stringValue);
			attr.setHasBeenTranslatedToString(true);
		}

		return attr;
	}

	/**
	 * Return a new instance by copying the fields/properties of this instance.
	 * Hibernate proxy class will be changed to the instance's class from
	 * proxy's parent.
	 */
	public Attribute duplicate() {
		// Assigns fields directly instead of through setters, so nameUpper is copied as stored;
		// only dateValue is cloned, because the other copied fields are strings, enums, Longs and
		// primitives.
		Attribute attr = new Attribute();
		attr.baseObjectValue = this.baseObjectValue;
		attr.dataType = this.dataType;
		attr.dateValue = this.dateValue != null ? new Date(this.dateValue.getTime()) : null;
		attr.encryptionFlag = this.encryptionFlag;
		attr.isDeleting = this.isDeleting;
		attr.isInSystemStore = this.isInSystemStore;
		attr.longValue = this.longValue;
		attr.name = this.name;
		attr.nameUpper = this.nameUpper;
		attr.objectClass = this.objectClass;
		attr.stringValue = this.stringValue;
		attr.uuid = this.uuid;
		attr.version = this.version;

		return attr;
	}

	public static Map<String, Attribute> toMap(Collection<Attribute> attributes) {
		// Keys by name only, so attributes of the same name from different objects overwrite each
		// other and the one iterated last wins; a null collection yields an empty map and null
		// elements are skipped.
		final Map<String, Attribute> map = new HashMap<String, Attribute>(attributes != null ? attributes.size() : 0);
		if (attributes != null) {
			for (Attribute attr : attributes) {
				if (attr != null) {
					map.put(attr.getName(), attr);
				}
			}
		}

		return map;
	}
}
