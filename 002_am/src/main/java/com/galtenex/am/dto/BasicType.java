/*
 * Holds one value of one of six supported kinds (String, Number, Boolean, Date, String array or
 * Password), each in its own field, and the setters keep at most one of those fields non-null.
 * Every constructor goes through a private setValue overload that first calls clearValue. getValue
 * returns the first non-null field in a fixed order, and the typed getters and the static
 * null-safe helpers all read through it. Mutable Date and array values are copied both on the way
 * in and on the way out. The fields carry XML and property annotations, so their names and types
 * are part of the serialized shape.
 */
package com.galtenex.am.dto;

import com.galtenex.am.dto.bean.Property;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.soap.util.NumberLongXmlAdapter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class BasicType implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;

    /**
     * Copies each field directly instead of going through setValue. The Date and the array get
     * fresh instances, the password is duplicated by its own clone, and String, Number and Boolean
     * are shared as they are.
     */
    @Override
	public Object clone()
	{
		BasicType bt = new BasicType();
		bt.stringValue = this.stringValue;
		bt.numberValue = this.numberValue;
		bt.booleanValue = this.booleanValue;
		if ( this.dateValue != null ) bt.dateValue = new Date(this.dateValue.getTime());
		if ( this.multiStringValue != null ) {
			bt.multiStringValue = new String[this.multiStringValue.length];
			for( int i=0; i< this.multiStringValue.length; ++i ) {
				bt.multiStringValue[i] = this.multiStringValue[i];
			}
		}
		if ( this.password !=null ) {
			bt.password = (Password)this.password.clone();
		}
		return bt;
	}
	
	public BasicType() {}

	/**
	 * Dispatches on the runtime type of source.getValue(), which already returns copies of Date
	 * and array values. When source holds nothing, every field stays null and the new instance is
	 * empty.
	 */
	public BasicType(BasicType source) {
		Object value = source.getValue();
		if( value instanceof String ){
			setValue((String)value);
		}else if( value instanceof Number ){
			setValue((Number)value);
		}else if( value instanceof Boolean ){
			setValue((Boolean)value);
		}else if( value instanceof String[] ){
			setValue((String[])value);
		}else if( value instanceof Date ){
			setValue((Date)value);
		}else if( value instanceof Password ){
			setValue((Password)value);
		}
	}
	
	public BasicType(String value) {
		setValue(value);
	}

	public BasicType(Number value) {
		setValue(value);
	}

	public BasicType(Boolean value) {
		setValue(value);
	}
	
	public BasicType(Date value) {
		setValue(value);
	}
	
	public BasicType(String[] value) {
		setValue(value);
	}
	
	public BasicType(Password value) {
		setValue(value);
	}
	
	/**
	 * Takes the checked path: an unsupported type throws IllegalArgumentException, and null leaves
	 * the value empty.
	 */
	public BasicType(Object validBasicTypeValue) {
		setValue(validBasicTypeValue);
	}

	/**
	 * Each typed setter clears all fields before storing, so changing from one kind to another
	 * never leaves two fields set.
	 */
	private void setValue(String value) {
		this.clearValue();
		this.stringValue = value;
	}

	private void setValue(Number value) {
		this.clearValue();
		this.numberValue = value;
	}

	private void setValue(Boolean value) {
		this.clearValue();
		this.booleanValue = value;
	}

	/**
	 * The array is copied so later writes to the caller's array do not change this value; a null
	 * array leaves the value empty.
	 */
	private void setValue(String[] value) {
		this.clearValue();
		if( value != null ){
			String[] copy = new String[value.length];
			System.arraycopy(value,0,copy,0,value.length);
			this.multiStringValue = copy;
		}
	}
	
	private void setValue(Date value) {
		this.clearValue();
		this.dateValue = (value!=null)?new Date(value.getTime()):null;
	}
	
	private void setValue(Password value) {
		this.clearValue();
		this.password = value;
	}

	//Private helper function.
	private void setValue(Object validBasicTypeValue) {
		if (!isValidBasicTypeValue(validBasicTypeValue))
			throw new IllegalArgumentException( "Class of value is not supported by BasicType, value.class=" + validBasicTypeValue.getClass().getName() );

		if (validBasicTypeValue == null)
		{
			clearValue();
		}
		else if (validBasicTypeValue instanceof String)
		{
			setValue( ( String )validBasicTypeValue );
		}
		else if (validBasicTypeValue instanceof Number)
		{
			setValue( ( Number )validBasicTypeValue );
		}
		else if (validBasicTypeValue instanceof Boolean)
		{
			setValue( ( Boolean )validBasicTypeValue );
		}
		else if (validBasicTypeValue instanceof String[])
		{
			setValue( (String[])validBasicTypeValue );
		}
		else if (validBasicTypeValue instanceof Date)
		{
			setValue( (Date)validBasicTypeValue );
		}
		else if (validBasicTypeValue instanceof Password)
		{
			setValue( (Password)validBasicTypeValue );
		}
		else
		{
			// Reached only if isValidBasicTypeValue accepts a type that none of the branches above
			// handles, so the two lists must grow together.
			throw new SystemException.JavaRuntimeException( "Unexpected value, is this a new type? value.class=" + validBasicTypeValue.getClass().getName() );
		}
	}

	/**
	 * Order matters: an empty string is non-null and wins over every other field. Date and array
	 * results are fresh copies, so callers can modify them without affecting this object.
	 */
	public Object getValue() {
		if(stringValue != null) { // Watch out, an empty String is possible
			return stringValue;
		} else if(numberValue != null) {
			return numberValue;
		} else if(dateValue != null) {
			return new Date(dateValue.getTime());
		} else if(booleanValue != null) {
			return booleanValue;
    	} else if( multiStringValue != null ) {
    		String[] copy = new String[multiStringValue.length];
    		System.arraycopy(multiStringValue,0,copy,0,copy.length);
    		return copy;
    	} else if (password != null){
    		return new Password(password);
    	}
    
    	return null;
	}

	//Now, all the accessor functions to return a specific subtype of object.

	public Number getNumberValue()  {
		// These getters are plain casts, so a value of another kind throws ClassCastException; for
		// example, new BasicType("5").getNumberValue() throws.
		return ( Number ) getValue();
	}

	public Integer getIntegerValue()  {
		// Narrows with intValue, so a Long of 3000000000 becomes -1294967296 and a Double of 2.9
		// becomes 2.
		Number num = getNumberValue();
		return ( num != null ) ? new Integer( num.intValue() ) : null;
	}

	public Long getLongValue()  {
		Number num = getNumberValue();
		return ( num != null ) ? new Long( num.longValue() ) : null;
	}

	public Boolean getBooleanValue()  {
		return ( Boolean ) getValue();
	}

	public Date getDateValue() {
		return (Date) getValue();
	}

	public String getStringValue()  {
		return ( String ) getValue();
	}

	public String[] getMultiStringValue() {
		return (String[]) getValue();
	}

	public Password getPasswordValue() {
		return (Password) getValue();
	}
	
	public void clearValue()
	{
		stringValue = null;
		numberValue = null;
		booleanValue = null;
		multiStringValue = null;
        dateValue = null;
        password = null;
	}
	
    /**
     * Hashes the array by content so it matches value-based comparison in equals.
     */
    @Override
	public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((stringValue == null) ? 0 : stringValue.hashCode());
        result = PRIME * result + ((numberValue == null) ? 0 : numberValue.hashCode());
        result = PRIME * result + ((booleanValue == null) ? 0 : booleanValue.hashCode());
        result = PRIME * result + ((multiStringValue == null) ? 0 : Arrays.hashCode(multiStringValue));
        result = PRIME * result + ((dateValue == null) ? 0 : dateValue.hashCode());
        result = PRIME * result + ((password == null) ? 0 : password.hashCode());
        return result;
    }

    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain
		// BasicType; the array is compared by content to match hashCode.
		if (obj == null || getClass() != obj.getClass())
			return false;
		BasicType other = (BasicType) obj;
		return Objects.equals(stringValue, other.stringValue) && Objects.equals(numberValue, other.numberValue)
				&& Objects.equals(booleanValue, other.booleanValue) && Arrays.equals(multiStringValue, other.multiStringValue)
				&& Objects.equals(dateValue, other.dateValue) && Objects.equals(password, other.password);
	}

    /**
	 * Translates the value into a readable string.
	 */
    @Override
	public String toString() {
		return "" + getValue(); // Concatenating an empty string in order to handle a nullobject value properly.
	}

	// ------------------------------------------------------------------- //
	
	@XmlAttribute
	@Property
	private String stringValue;

	@XmlElement
	@Property(recordActualType=true)
	@XmlJavaTypeAdapter(value=NumberLongXmlAdapter.class, type=Long.class)
	private Number numberValue;
	
	@XmlElement
	@Property
	private Boolean booleanValue;
	
	@XmlElement
	@Property
	private String[] multiStringValue;

	@XmlAttribute()
	@Property
	private Date dateValue;

	@XmlElement
	@Property
	private Password password;

    /** Translate value to its string representation, or null if there is none.
     */
    public static String getStringValue(BasicType bt) {
    	// Unlike the instance getter, this renders any kind with String.valueOf, so a Number 42
    	// gives "42" instead of a ClassCastException. An empty value gives null, not the "null"
    	// text that toString returns.
    	return ((bt == null) || (bt.getValue() == null)) ? null : String.valueOf(bt.getValue());
    }
    
    // Implementation is meant to allow for null values to be passed to us
    
    public static Number getNumberValue(BasicType bt) {
    	// These wrappers only absorb a null BasicType; a value of the wrong kind still throws
    	// ClassCastException from the cast.
    	return ((bt != null)) ? bt.getNumberValue() : null;
    }
    
    public static Integer getIntegerValue(BasicType bt) {
    	return ((bt != null)) ? bt.getIntegerValue() : null;
    }
    
    public static Long getLongValue(BasicType bt) {
    	return ((bt != null)) ? bt.getLongValue() : null;
    }
    
    // Implementation is meant to allow for null values to be passed to us
    public static Boolean getBooleanValue(BasicType bt) {
    	return ((bt != null)) ? bt.getBooleanValue() : null;
    }
    
    public static Date getDateValue(BasicType bt) {
    	return ((bt != null)) ? bt.getDateValue() : null;
    }
    
    public static String[] getMultiStringValue(BasicType bt) {
    	return (bt != null) ? bt.getMultiStringValue() : null;
    }
    
    public static Password getPasswordValue(BasicType bt) {
    	return (bt != null) ? bt.getPasswordValue() : null;
    }
    
    public static boolean isValidBasicTypeValue(Object obj) {
		// Null counts as valid, which is what lets setValue(Object) treat null as clearing the
		// value.
		return (obj instanceof String)
			|| (obj instanceof Number)
			|| (obj instanceof Boolean)
			|| (obj instanceof String[])
			|| (obj instanceof Date)
			|| (obj instanceof Password)
			|| (obj == null);
	}

	//Wraps a supported value in a BasicType; null yields null.
    public static BasicType valueOf( Object validBasicTypeValue ) {
    	// Returns null rather than an empty instance, whereas the Object constructor given null
    	// builds an instance holding nothing.
    	if( validBasicTypeValue == null ) {
    		return null;
    	} else {
    		return new BasicType( validBasicTypeValue );
    	}
    }
}
