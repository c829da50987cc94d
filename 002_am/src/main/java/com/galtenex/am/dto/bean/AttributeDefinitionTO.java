/*
 * Describes one attribute (its name, label, data type, encryption flag, required flag, choice
 * sources, floor and ceiling) and holds a default value for it. The default is kept in one of
 * several typed fields, and the field is chosen by dataType. The constructor therefore stores
 * dataType before it calls setDefaultValue, and getDefaultValue reads the value back through the
 * same dataType test. AttributeTO's definition constructor copies the name, data type and
 * encryption flag from an instance of this class.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.criteria.Criterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A transfer object class representing a attribute def.
 * This can be copied in and out of AttributeTO objects.
 */
public class AttributeDefinitionTO implements ITransferObject
{
    private static final long serialVersionUID = 1L;

    @Property
    private String name;

    @Property
    private String nameLabel;

    @Property
    private String stringValue;

    /**
     * Holds the default for LONG and INTEGER. A String default is parsed with Long.valueOf, so it
     * is kept as a Long even when dataType is INTEGER.
     */
    @Property(recordActualType=true)
    private Number numberValue;

    @Property
    private Boolean booleanValue;

    @Property(entryType=String.class)
    private ArrayList<String> multiStringValue;

    @Property
    private Date dateValue;

    @Property
    private AttributeTO.DataType dataType;

    /**
     * NO applies only to the no-argument constructor. The full constructor overwrites it with its
     * argument, which may be null.
     */
    @Property
    private AttributeTO.EncryptionFlag encryptionFlag = AttributeTO.EncryptionFlag.NO;

    @Property
    private boolean isRequired;

    @Property
    private String enumClassName;

    @Property
    private String[] choiceList;

    @Property
    private EnumConstant.ObjectClass objectClassChoiceList;

    @Property
    private String[] handlerClassChoiceList;

    @Property(recordActualType = true)
    private Criterion criteriaChoiceList;

    /**
     * Floor and ceiling are stored and returned exactly as given. Nothing in this class compares
     * them to each other or to the default.
     */
    @Property
    private Integer floor;

    @Property
    private Integer ceiling;

    @Property
    private boolean internalUseOnly;


    public AttributeDefinitionTO()
    {
    }

    public AttributeDefinitionTO(String name,
            String nameLabel,
            Object defaultValue,
            AttributeTO.DataType dataType,
            AttributeTO.EncryptionFlag encryptionFlag,
            boolean isRequired,
            String enumClassName,
            String[] choiceList,
            EnumConstant.ObjectClass objectClassChoiceList,
            String[] handlerClassChoiceList,
            Criterion criteriaChoiceList,
            Integer floor,
            Integer ceiling)
    {
        this.name = name;
        this.nameLabel = nameLabel;
        // This assignment has to come before setDefaultValue at the end of the constructor,
        // because that method picks its target field by dataType. With dataType still null, no
        // branch would match and a non-null default would be silently dropped.
        this.dataType = dataType;
        this.encryptionFlag = encryptionFlag;
        this.isRequired = isRequired;
        this.enumClassName = enumClassName;
        // The constructor keeps the caller's array reference, but getChoiceList hands out a copy.
        this.choiceList = choiceList;
        this.objectClassChoiceList = objectClassChoiceList;
        this.handlerClassChoiceList = handlerClassChoiceList;
        this.criteriaChoiceList = criteriaChoiceList;
        this.floor = floor;
        this.ceiling = ceiling;
        setDefaultValue(defaultValue);
    }

    /**
     * There is no way to clear this flag again. It is separate from isInternalAttribute, which
     * looks only at the name.
     */
    public void setInternalUserOnly()
    {
        this.internalUseOnly = true;
    }

    /**
     * Returns the name.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the name label.  Null may be returned.
     */
    public String getNameLabel()
    {
        return this.nameLabel;
    }

    public boolean isInternalAttribute()
    {
        // True only for a non-empty name whose first character is an underscore. For example,
        // "_pin" gives true, while "pin_" and "" give false.
        return (this.name != null) && (this.name.length() > 0) && (this.name.charAt(0) == '_');
    }

    /**
     * Reads the typed field that matches dataType. A TIMESTAMP comes back as a new Date and a
     * MULTISTRING as a fresh array, so changing either does not touch the stored value. Any other
     * type, including JSON, BINARY or a null dataType, yields null.
     */
    public Object getDefaultValue()
    {
        if( DataType.STRING.equals(dataType) || DataType.CLOB.equals(dataType) || DataType.BASEOBJECT.equals(dataType) )
            return this.stringValue;
        else if( DataType.TIMESTAMP.equals(dataType) )
            return (dateValue != null) ? new Date(dateValue.getTime()) : null;
        else if( DataType.BOOLEAN.equals(dataType) )
            return this.booleanValue;
        else if( DataType.LONG.equals(dataType) || DataType.INTEGER.equals(dataType) )
            return this.numberValue;
        else if( DataType.MULTISTRING.equals(dataType) )
        {
            if (multiStringValue == null)
                return null;
            else
                return multiStringValue.toArray(new String[multiStringValue.size()]);
        }
        else
            return null;
    }

    /**
     * A null value clears every typed field. BOOLEAN accepts a Boolean or a String; with a String,
     * "true" in any case gives true and anything else gives false. MULTISTRING requires a
     * String[], so a single String throws ClassCastException. For types with no branch, a non-null
     * value is ignored.
     */
    private void setDefaultValue(Object value)
    {
        if( value == null )
            setAllValuesToNULL();
        else if( DataType.STRING.equals(dataType) || DataType.CLOB.equals(dataType) || DataType.BASEOBJECT.equals(dataType) )
            this.stringValue = value.toString();
        else if( DataType.TIMESTAMP.equals(dataType) )
            this.dateValue = new Date(((Date)value).getTime());         // Must copy value!
        else if( DataType.BOOLEAN.equals(dataType) )
            this.booleanValue = (value instanceof String) ? Boolean.valueOf((String)value) : (Boolean)value;
        else if( DataType.LONG.equals(dataType) || DataType.INTEGER.equals(dataType) )
            this.numberValue = (value instanceof String) ? Long.valueOf((String)value) : (Number)value;
        else if( DataType.MULTISTRING.equals(dataType) )
            this.multiStringValue = new ArrayList<String>(Arrays.asList((String[])value));
    }

    /**
     * Clearing every slot makes getDefaultValue return null whatever dataType is.
     */
    private void setAllValuesToNULL()
    {
        this.stringValue = null;
        this.dateValue = null;
        this.booleanValue = null;
        this.numberValue = null;
        this.multiStringValue = null;
    }

    public AttributeTO.DataType getDataType()
    {
        return this.dataType;
    }

    public AttributeTO.EncryptionFlag getEncryptionFlag()
    {
        return this.encryptionFlag;
    }

    public boolean isRequired()
    {
        return this.isRequired;
    }

    public String getEnumClassName()
    {
        return this.enumClassName;
    }

    public String[] getChoiceList()
    {
        if (choiceList == null)
            return null;
        
        // Returns a copy so that callers cannot change the stored choices.
        String[] retValue = new String[choiceList.length];
        System.arraycopy(choiceList, 0, retValue, 0, choiceList.length);
        return retValue;
    }
    
    

    public EnumConstant.ObjectClass getObjectClassChoiceList()
    {
        return this.objectClassChoiceList;
    }

    public String[] getHandlerClassChoiceList()
    {
    	if (handlerClassChoiceList == null)
    		return null;
    	
    	String[] retValue = new String[handlerClassChoiceList.length];
    	System.arraycopy(handlerClassChoiceList, 0, retValue, 0, handlerClassChoiceList.length);
    	return retValue;
    }
    
    public Criterion getCriteriaChoiceList()
    {
        return this.criteriaChoiceList;
    }

    public Integer getFloor()
    {
        return this.floor;
    }

    public Integer getCeiling()
    {
        return this.ceiling;
    }

    public boolean isInternalUseOnly()
    {
        return this.internalUseOnly;
    }

}
