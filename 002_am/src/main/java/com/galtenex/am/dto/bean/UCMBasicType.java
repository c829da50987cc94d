package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.soap.util.NumberLongXmlAdapter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * A value class represents a type which has 0 or 1 value.
 * </p>
 * 
 * 
 */
public class UCMBasicType implements Serializable, Cloneable
{
    /**
     * Fixed so serialized instances stay compatible as long as the field layout is kept.
     */
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    @Property
    private String stringValue;

    @XmlElement
    @XmlJavaTypeAdapter(type = Long.class, value = NumberLongXmlAdapter.class)
    @Property(recordActualType = true)
    private Number numberValue;

    @XmlElement
    @Property
    private Boolean booleanValue;

    @XmlElement 
    @Property
    private String[] multiStringValue;

    @XmlElement 
    @Property
    private Integer[] multiIntegerValue;

    @XmlAttribute
    @Property
    private Date dateValue;

    @XmlElement
    @Property
    private Password password;

    /**
     * Builds a new instance field by field. The array elements are shared because String and
     * Integer are immutable. Date gets a new instance and Password is cloned, so neither is shared
     * with the original.
     */
    @Override
    public Object clone() {
        UCMBasicType bt = new UCMBasicType();
        // immutable values
        bt.stringValue = this.stringValue;
        bt.numberValue = this.numberValue;
        bt.booleanValue = this.booleanValue;
        // Date
        if (this.dateValue != null){
            bt.dateValue = new Date(this.dateValue.getTime());
        }
        // two arrays
        if (this.multiStringValue != null) {
            // The array is copied element by element, so changing one array's slots later does not
            // affect the other.
            bt.multiStringValue = new String[this.multiStringValue.length];
            for (int i = 0; i < this.multiStringValue.length; i++) {
                bt.multiStringValue[i] = this.multiStringValue[i];
            }
        }
        if (this.multiIntegerValue != null) {
            bt.multiIntegerValue = new Integer[this.multiIntegerValue.length];
            for (int i = 0; i < this.multiIntegerValue.length; i++) {
                bt.multiIntegerValue[i] = this.multiIntegerValue[i];
            }
        }
        // custom
        if (this.password != null) {
            bt.password = (Password) this.password.clone();
        }
        return bt;
    }

    /**
     * Creates an empty value, so getValue returns null until a value is set.
     */
    public UCMBasicType()
    {
        super();
    }

    /**
     * Copy constructor.
     */
    public UCMBasicType(UCMBasicType source)
    {
        // Reading the value through getValue gives a defensive copy, and the matching setter
        // copies arrays and dates again. If the source is empty, the new object stays empty.
        Object value = source.getValue();
        if (value instanceof String)
        {
            this.setValue((String) value);
        }
        else if (value instanceof Number)
        {
            this.setValue((Number) value);
        }
        else if (value instanceof Boolean)
        {
            this.setValue((Boolean) value);
        }
        else if (value instanceof String[])
        {
            this.setValue((String[]) value);
        }
        else if (value instanceof Integer[])
        {
            this.setValue((Integer[]) value);
        }
        else if (value instanceof Date)
        {
            this.setValue((Date) value);
        }
        else if (value instanceof Password)
        {
            this.setValue((Password) value);
        }
    }

    public UCMBasicType(String value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(Number value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(Boolean value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(Date value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(String[] value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(Integer[] value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(Password value)
    {
        super();
        this.setValue(value);
    }

    public UCMBasicType(Object validBasicTypeValue)
    {
        super();
        this.setValue(validBasicTypeValue);
    }

    //------------------------------------------------------------
    // Private methods to set value of basic type.
    //------------------------------------------------------------

    /**
     * If the given String value is null, the previous value will be cleared.
     * 
     * @param value
     */
    private void setValue(String value)
    {
        // Every setter clears all fields first, which keeps at most one field non-null. getValue
        // depends on that rule.
        clearValue();
        this.stringValue = value;
    }

    /**
     * If the given value is null, the previous value will be cleared.
     * 
     * @param value
     */
    private void setValue(Number value)
    {
        clearValue();
        this.numberValue = value;
    }

    /**
     * If the given value is null, the previous value will be cleared.
     * 
     * @param value
     */
    private void setValue(Boolean value)
    {
        clearValue();
        this.booleanValue = value;
    }

    /**
     * The previous value will be cleared. If the given String Array value is
     * not null, it will be copied into internal array.
     * 
     * @param value
     */
    private void setValue(String[] value)
    {
        clearValue();
        if (value != null) {
            String[] copy = new String[value.length];
            System.arraycopy(value, 0, copy, 0, value.length);
            this.multiStringValue = copy;
        }
    }

    /**
     * The previous value will be cleared. If the given Integer Array value is
     * not null, it will be copied into internal array.
     * 
     * @param value
     */
    private void setValue(Integer[] value)
    {
        clearValue();
        if (value != null) {
            Integer[] copy = new Integer[value.length];
            System.arraycopy(value, 0, copy, 0, value.length);
            this.multiIntegerValue = copy;
        }
    }

    /**
     * If the given Date value is null, the previous value will be cleared
     * otherwise will be copied into internal Date value.
     * 
     * @param value
     */
    private void setValue(Date value)
    {
        clearValue();
        // The Date is copied on the way in so later changes to the caller's Date do not alter this
        // value.
        this.dateValue = (value != null) ? new Date(value.getTime()) : null;
    }

    /**
     * The previous value will be cleared and the given Password value
     * will be stored.
     * 
     * @param value
     */
    private void setValue(Password value)
    {
        this.clearValue();
        // The Password reference is stored as given. It is copied only when read through getValue.
        this.password = value;
    }

    private void setValue(Object value)
    {
        if (!isValidBasicTypeValue(value)) {
            throw new IllegalArgumentException("Class of value is not supported by BasicType, value.class="
                    + value.getClass().getName());
        }

        // A null argument passes the validity check and just empties the value.
        if (value == null) {
            clearValue();
        }
        else if (value instanceof String) {
            setValue((String) value);
        }
        else if (value instanceof Number) {
            // Any Number subclass is accepted here and kept with its actual type, for example a
            // Long or a Double.
            setValue((Number) value);
        }
        else if (value instanceof Boolean) {
            setValue((Boolean) value);
        }
        else if (value instanceof String[]) {
            setValue((String[]) value);
        }
        else if (value instanceof Integer[]) {
            setValue((Integer[]) value);
        }
        else if (value instanceof Date) {
            setValue((Date) value);
        }
        else if (value instanceof Password) {
            setValue((Password) value);
        }
        else {
            throw new SystemException.JavaRuntimeException("Unexpected value, is this a new type? value.class="
                    + value.getClass().getName());
        }
    }

    //------------------------------------------------------------
    // Methods to get value of basic type.
    //------------------------------------------------------------

    /**
     * <p>If this is String type, an String object will be returned, 
     * if this is Number type, an Number object will be returned,
     * if this is Boolean type, an Boolean object will be returned,
     * if this is String[] type, an String[] object will be returned,
     * if this is Integer[] type, an Integer[] object will be returned,
     * if this is Date type, an Date object will be returned,
     * if this is Password type, an Password object will be returned.</p>
     * <p>If this object is a empty object, null will be returned.</p>
     * 
     * @return 
     */
    public Object getValue()
    {
        // The checks follow the field order given here. Because setters keep only one field set,
        // at most one branch can match.
        if (stringValue != null) {
            return this.stringValue;
        }
        else if (numberValue != null) {
            return this.numberValue;
        }
        else if (dateValue != null) {
            // Dates, arrays and passwords are returned as copies, so callers cannot change the
            // stored value through the result.
            return new Date(dateValue.getTime());
        }
        else if (booleanValue != null) {
            return this.booleanValue;
        }
        else if (multiStringValue != null) {
            String[] copy = new String[multiStringValue.length];
            System.arraycopy(multiStringValue, 0, copy, 0, copy.length);
            return copy;
        }
        else if (multiIntegerValue != null) {
            Integer[] copy = new Integer[multiIntegerValue.length];
            System.arraycopy(multiIntegerValue, 0, copy, 0, copy.length);
            return copy;
        }
        else if (password != null) {
            return new Password(password);
        }
        else {
            return null;
        }
    }

    public Number getNumberValue()
    {
        // Throws ClassCastException if the stored value is not a Number. The other typed getters
        // behave the same way for their own types.
        return (Number) this.getValue();
    }

    public Integer getIntegerValue()
    {
        Number num = getNumberValue();
        // Narrowed with intValue, so a stored Long of 4294967297 becomes 1, and a Double of 2.9
        // becomes 2.
        return (num != null) ? new Integer(num.intValue()) : null;
    }

    public Long getLongValue()
    {
        Number num = getNumberValue();
        return (num != null) ? new Long(num.longValue()) : null;
    }

    public Boolean getBooleanValue()
    {
        return (Boolean) this.getValue();
    }

    public Date getDateValue()
    {
        return (Date) this.getValue();
    }

    public String getStringValue()
    {
        return (String) this.getValue();
    }

    public String[] getMultiStringValue()
    {
        return (String[]) this.getValue();
    }

    public Integer[] getMultiIntegerValue()
    {
        return (Integer[]) this.getValue();
    }

    public Password getPasswordValue()
    {
        return (Password) this.getValue();
    }

    //------------------------------------------------------------
    // Overrides of Object methods.
    //------------------------------------------------------------

    /**
     * Clear internal value of basic type.
     */
    public void clearValue()
    {
        stringValue = null;
        numberValue = null;
        booleanValue = null;
        multiStringValue = null;
        multiIntegerValue = null;
        dateValue = null;
        password = null;
    }

    @Override
    public int hashCode()
    {
        // Every field is included in the hash, but only one field can be non-null. Arrays are
        // hashed by their content, not by identity.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((stringValue == null) ? 0 : stringValue.hashCode());
        result = PRIME * result + ((numberValue == null) ? 0 : numberValue.hashCode());
        result = PRIME * result + ((booleanValue == null) ? 0 : booleanValue.hashCode());
        result = PRIME * result + ((multiStringValue == null) ? 0 : Arrays.hashCode(multiStringValue));
        result = PRIME * result + ((multiIntegerValue == null) ? 0 : Arrays.hashCode(multiIntegerValue));
        result = PRIME * result + ((dateValue == null) ? 0 : dateValue.hashCode());
        result = PRIME * result + ((password == null) ? 0 : password.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final UCMBasicType other = (UCMBasicType) obj;
        return Objects.equals(stringValue, other.stringValue)
                && Objects.equals(numberValue, other.numberValue)
                && Objects.equals(booleanValue, other.booleanValue)
                && Arrays.equals(multiStringValue, other.multiStringValue)
                && Arrays.equals(multiIntegerValue, other.multiIntegerValue)
                && Objects.equals(dateValue, other.dateValue)
                && Objects.equals(password, other.password);
    }

    @Override
    public String toString()
    {
        // An empty value prints as "null".
        return String.valueOf(this.getValue());
    }

    public static String getStringValue(UCMBasicType basicType)
    {
        if (basicType == null || basicType.getValue() == null) {
            return null;
        } 
        else {
            // Converts any stored type with String.valueOf. For example, Number 5 becomes "5" and
            // Boolean true becomes "true".
            return String.valueOf(basicType.getValue());
        }
    }

    public static Number getNumberValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getNumberValue() : null;
    }

    public static Integer getIntegerValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getIntegerValue() : null;
    }

    public static Long getLongValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getLongValue() : null;
    }

    public static Boolean getBooleanValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getBooleanValue() : null;
    }

    public static Date getDateValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getDateValue() : null;
    }

    public static String[] getMultiStringValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getMultiStringValue() : null;
    }

    public static Integer[] getMultiIntegerValue(UCMBasicType basicType)
    {
        return (basicType != null) ? basicType.getMultiIntegerValue() : null;
    }

    public static Password getPasswordValue(UCMBasicType basicType) {
        return (basicType != null) ? basicType.getPasswordValue() : null;
    }

    /**
     * <p>Judging if a object's class type is accepted by internal basic type value.
     * It will return true if same as one of the valid basic type
     * classes (including null), otherwise return false. If given
     * value is null, it will still return true.</p>
     * 
     * @param obj Object waiting for judgement.
     * @return Negative result if given value is not one of valid class.
     */
    public static boolean isValidBasicTypeValue(Object obj) {
        // Matches subclasses as well, for example any Number subtype. null counts as valid.
        if ((obj instanceof String) ||
                (obj instanceof Number) ||
                (obj instanceof Boolean) ||
                (obj instanceof String[]) ||
                (obj instanceof Integer[]) ||
                (obj instanceof Date) ||
                (obj instanceof Password) ||
                obj == null) {
            return true;
        }
        else {
            return false;
        }
    }

    public static UCMBasicType valueOf(Object validBasicTypeValue) {
        // A null input gives null, not an empty instance. Callers must handle that.
        if (validBasicTypeValue == null) {
            return null;
        }
        else {
            return new UCMBasicType(validBasicTypeValue);
        }
    }
}
