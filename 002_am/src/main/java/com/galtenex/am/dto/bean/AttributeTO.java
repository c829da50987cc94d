/*
 * Carries one attribute value for an object that is identified by uuid and objectClass. As in
 * AttributeDefinitionTO, the value sits in a typed field chosen by dataType, but this class also
 * handles JSON and throws IllegalArgumentException for types it has no branch for. The nested
 * DataType enum sorts types into large-object, part and other groups, and it can guess a type from
 * a Java value. EncryptionFlag maps each flag to a one-character code. Every constructor sets
 * dataType before it calls setObjectValue.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A transfer object class representing a attribute.
 */
public class AttributeTO implements ITransferObject
{
    private static final long serialVersionUID = 1L;

    public enum DataType
    {
        BOOLEAN,
        STRING,
        MULTISTRING,
        BASEOBJECT,
        LONG,
        INTEGER,
        TIMESTAMP,
        BINARY,						// not supported yet
        BLOB,						// not supported yet
        BLOBPART,					// not supported yet
        CLOB,
        CLOBPART,					// not supported yet
        JSON,
        JSONPART;					// not supported yet
        
        /**
         * Contains BLOB, CLOB and JSON. The set is unmodifiable.
         */
        public final static Set<DataType> XLOB_TYPES;
        static {
        	XLOB_TYPES = Collections.unmodifiableSet( new HashSet<DataType>(Arrays.asList(BLOB, CLOB, JSON)) );
        }
        
        public final static Set<DataType> XLOBPART_TYPES;
        static {
        	XLOBPART_TYPES = Collections.unmodifiableSet( new HashSet<DataType>(Arrays.asList(BLOBPART, CLOBPART, JSONPART)) );
        }
        
        /**
         * Computed as all 14 constants minus the two sets above, which leaves 8. Static blocks run
         * in textual order, so this block must stay below both sets; if it ran earlier, removeAll
         * would receive null and throw NullPointerException.
         */
        public final static Set<DataType> NON_XLOB_TYPES;
        static {
        	Set<DataType> set = new HashSet<DataType>();
        	for (DataType d : DataType.values())
        		set.add(d);
        	
        	set.removeAll(XLOB_TYPES);
        	set.removeAll(XLOBPART_TYPES);
        	NON_XLOB_TYPES = Collections.unmodifiableSet(set);
        }
        
        public static boolean isXlob(DataType d)
        {
        	return XLOB_TYPES.contains(d);
        }
        
        public static boolean isXlobPart(DataType d) {
        	return XLOBPART_TYPES.contains(d);
        }
        
        
        /**
         * The order of the checks matters. Integer and Short are tested before Number, so they map
         * to INTEGER, while Long, Byte, Double and other Numbers map to LONG. Null gives null, and
         * any unmatched class falls back to STRING.
         */
        public static DataType guessDataType(Object value) {
        	if (value == null)
        		return null;
        	else if (value instanceof String)
        		return STRING;
        	else if ((value instanceof Integer) || (value instanceof Short))
        		return INTEGER;
        	else if (value instanceof Number)
        		return LONG;
        	else if (value instanceof Boolean)
        		return BOOLEAN;
        	else if (value instanceof Date)
        		return TIMESTAMP;
        	else if (value instanceof String[])
        		return MULTISTRING;
        	else
        		return STRING;
        }
    }

    public enum EncryptionFlag
    {
        YES('Y'),
        NO('N');

        private final char code;
        /**
         * Reverse lookup from a code to its constant. It is built once, after the constants exist.
         */
        private static final Map<Character, EncryptionFlag> BY_CODE;

        static {
        	Map<Character, EncryptionFlag> map = new HashMap<Character, EncryptionFlag>();
        	for (EncryptionFlag i : EncryptionFlag.values())
        		map.put(i.getCode(), i);
        	BY_CODE = Collections.unmodifiableMap(map);
        }

        private EncryptionFlag(char code)
        {
        	this.code = code;
        }

        public char getCode()
        {
        	return code;
        }

        /**
         * Overloads the built-in valueOf(String). 'Y' gives YES and 'N' gives NO; any other char,
         * including lowercase 'y', throws IllegalArgumentException.
         */
        public static EncryptionFlag valueOf(char code)
        {
        	EncryptionFlag value = BY_CODE.get(code);
        	if (value == null)
        		throw new IllegalArgumentException("No enum const with code EncryptionFlag." + code);
        	return value;
        }
    }

	@Property
	private String uuid;

	@Property
	private EnumConstant.ObjectClass objectClass;

	@Property
	private String name;

	@Property
	private String stringValue;
	@Property(recordActualType = true)
	private Number numberValue;
	@Property
	private Boolean booleanValue;
	@Property(entryType = String.class)
	private ArrayList<String> multiStringValue;
	@Property
	private Date dateValue;
	@Property
	private IJsonableTO jsonableTO;

	@Property
	private DataType dataType;
	@Property
	private EncryptionFlag encryptionFlag = EncryptionFlag.NO;
	/**
	 * Defaults to true, and only the seven-argument constructor sets it to anything else.
	 */
	@Property
	private boolean isInSystemStore = true;
	
	/**
	 * Public, and unlike the other fields it carries no Property marker.
	 */
	public Identity baseObject;

	public AttributeTO()
	{
	}

	public AttributeTO(String uuid,
			EnumConstant.ObjectClass objectClass,
			AttributeDefinitionTO definition,
			Object value)
	{
		// The definition must be non-null; only its name, data type and encryption flag are read.
		// The value argument is stored, not the definition's default.
		this(uuid, objectClass, definition.getName(), value, definition.getDataType(), definition.getEncryptionFlag());
	}

	public AttributeTO(String uuid,
			EnumConstant.ObjectClass objectClass,
			String name,
			Object value,
			DataType dataType,
			EncryptionFlag encryptionFlag)
	{
		this.uuid = uuid;
		this.objectClass = objectClass;
		this.name = name;
		this.dataType = dataType;
		this.encryptionFlag = encryptionFlag;
		// Comes last because setObjectValue branches on the dataType assigned just above.
		this.setObjectValue(value);
	}

	public AttributeTO(String uuid,
			EnumConstant.ObjectClass objectClass,
			String name,
			Object value,
			DataType dataType,
			EncryptionFlag encryptionFlag,
			boolean isInSystemStore)
	{
		this.uuid = uuid;
		this.objectClass = objectClass;
		this.name = name;
		this.dataType = dataType;
		this.encryptionFlag = encryptionFlag;
		this.setObjectValue(value);
		this.isInSystemStore = isInSystemStore;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean isInSystemStore()
	{
		return this.isInSystemStore;
	}

	public boolean isInternalAttribute()
	{
		return (this.name != null) && (this.name.length() > 0) && (this.name.charAt(0) == '_');
	}

	public DataType getDataType()
	{
		return this.dataType;
	}

	public EncryptionFlag getEncryptionFlag()
	{
		return this.encryptionFlag;
	}

	public String getUUID()
	{
		return this.uuid;
	}

	public EnumConstant.ObjectClass getObjectClass()
	{
		return this.objectClass;
	}

	/**
	 * Returns the field that matches dataType, copying Dates and turning the list into a new
	 * array. Types with no branch (BINARY, BLOB and the part types) and a null dataType throw
	 * IllegalArgumentException.
	 */
	public Object getObjectValue()
	{
		if (DataType.STRING.equals(this.dataType) || DataType.CLOB.equals(this.dataType) || DataType.BASEOBJECT.equals(this.dataType))
			return this.stringValue;
		else if (DataType.TIMESTAMP.equals(this.dataType))
			return (this.dateValue != null) ? new Date(this.dateValue.getTime()) : null;
		else if (DataType.BOOLEAN.equals(this.dataType))
			return this.booleanValue;
		else if (DataType.LONG.equals(this.dataType) || DataType.INTEGER.equals(this.dataType))
			return this.numberValue;
		else if (DataType.MULTISTRING.equals(this.dataType))
		{
			if (this.multiStringValue == null)
				return null;
			else
				return this.multiStringValue.toArray(new String[this.multiStringValue.size()]);
		}
		else if ( DataType.JSON.equals(this.dataType) )
			return this.jsonableTO;
		else
			throw new IllegalArgumentException("AttributeTO does not handle this datatype=" + this.dataType);
	}

	/**
	 * A null value clears all fields for any dataType, even an unsupported one. A non-null value
	 * must fit the type. For MULTISTRING, a lone String becomes a one-element list, so "a" gives
	 * ["a"], and a String[] is copied into a new list. JSON accepts only an IJsonableTO; anything
	 * else falls through to the IllegalArgumentException.
	 */
	public void setObjectValue(Object value)
	{
		if (value == null)
			setAllValuesToNULL();
		else if (DataType.STRING.equals(this.dataType) || DataType.CLOB.equals(this.dataType) || DataType.BASEOBJECT.equals(this.dataType))
			this.stringValue = value.toString();
		else if (DataType.TIMESTAMP.equals(this.dataType))
			this.dateValue = new Date(((Date)value).getTime()); // Must copy value!
		else if (DataType.BOOLEAN.equals(this.dataType))
			this.booleanValue = (value instanceof String) ? Boolean.valueOf((String) value) : (Boolean) value;
		else if (DataType.LONG.equals(this.dataType) || DataType.INTEGER.equals(this.dataType))
			this.numberValue = (value instanceof String) ? Long.valueOf((String) value) : (Number) value;
		else if (DataType.MULTISTRING.equals(this.dataType))
			if( value instanceof String )
			{
				this.multiStringValue = new ArrayList<String>();
				this.multiStringValue.add((String)value);
			}
			else
				this.multiStringValue = new ArrayList<String>(Arrays.asList((String[]) value));
		else if ( DataType.JSON.equals(this.dataType) && (value instanceof IJsonableTO) )
			this.jsonableTO = (IJsonableTO) value;
		else
			throw new IllegalArgumentException("AttributeTO does not handle this datatype=" + this.dataType);
	}

	/**
	 * Also clears jsonableTO, which the definition class does not have.
	 */
	private void setAllValuesToNULL()
	{
		this.stringValue = null;
		this.dateValue = null;
		this.booleanValue = null;
		this.numberValue = null;
		this.multiStringValue = null;
		this.jsonableTO = null;
	}
}
