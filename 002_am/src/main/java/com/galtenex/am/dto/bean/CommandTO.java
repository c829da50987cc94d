package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Transfer object representing commands.
 *
 */
public class CommandTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    @Property
    private String            name;

    @Property(type = HashMap.class, entryType = BasicType.class)
    private Map<String, BasicType>  fields = new HashMap<String, BasicType>();

    @Property
    private String workflowAction;

    @Property
    private String workflowType;

    @Property
    private String workflowContent;

    public CommandTO() {
    }

    public CommandTO(String name, Map<String, BasicType> fields,
                     String workflowAction, String workflowType, String workflowContent) {
        this.name = name;

        // A null map keeps the empty map created by the field initializer, so getters never see a
        // null fields map.
        if (fields != null)
            this.fields = fields;

        this.workflowAction = workflowAction;
        this.workflowType = workflowType;
        this.workflowContent = workflowContent;
    }

    public CommandTO(CommandTO cto) {
        // The copy shares the source's fields map, so a parameter set on either instance shows up
        // in both.
        this(cto.name, cto.fields, cto.workflowAction, cto.workflowType, cto.workflowContent);
    }

    public String getName() {
        return name;
    }

    /**
     * Retrieve the parameter as {@link Boolean} value
     * @param parameterId
     * @return a boolean value, or null if the parameter does not exist or is not in boolean form.
     */
    public Boolean getParameterAsBoolean(String parameterId) {
        // A missing parameter reaches BasicType as null; BasicType decides what that yields.
        return BasicType.getBooleanValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Retrieve the parameter as primitive boolean value, given a default value.
     * @param parameterId
     * @param defaultValue -- if the parameter <br/>
     *                       1. does not exist; or <br/>
     *                       2. is not boolean
     * @return either a primitive boolean or the given default value.
     */
    public boolean getParameterAsBoolean(String parameterId, boolean defaultValue) {
        // The value is unboxed only after the null check, so a missing parameter returns the
        // default instead of throwing.
        Boolean value = BasicType.getBooleanValue(getParameterAsBasicType(parameterId));
        return value==null ? defaultValue : value;
    }
    /**
     * Retrieve the parameter as {@link Date} value
     * @param parameterId
     * @return a {@link Date} value, or null if the parameter does not exist or is not in date form.
     */
    public Date getParameterAsDate(String parameterId) {
        return BasicType.getDateValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Retrieve the parameter as {@link Integer} value
     * @param parameterId
     * @return an integer value, or null if the parameter does not exist, or cannot be parsed into integral form
     */
    public Integer getParameterAsInteger(String parameterId) {
        return BasicType.getIntegerValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Retrieve the parameter as {@link Long} value
     * @param parameterId
     * @return a long value, or null if the parameter does not exist, or cannot be parsed into integral form
     */
    public Long getParameterAsLong(String parameterId) {
        return BasicType.getLongValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Retrieve the parameter as string array.
     * @param parameterId
     * @return a string array, or null if the parameter does not exist.
     */
    public String[] getParameterAsMultiString(String parameterId) {
        return BasicType.getMultiStringValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Retrieve the parameter as {@link Password} value.
     * @param parameterId
     * @return a {@link Password} value, or null if the parameter does not exist or is not in password form.
     */
    public Password getParameterAsPassword(String parameterId) {
        return BasicType.getPasswordValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Get the parameter as string value.
     * @param parameterId
     * @return a string value, or null if the parameter does not exist.
     */
    public String getParameterAsString(String parameterId) {
        return BasicType.getStringValue(getParameterAsBasicType(parameterId));
    }

    /**
     * Get the parameter as {@link Map} value
     * @param parameterId
     * @return a Map value, with the first, third, fifth, ... items as keys, and second, fourth, sixth, ... items
     *         as values. If there are one or more items left without corresponding values, those final items
     *         are not included.
     */
    public Map<String, String> getParameterAsMap(String parameterId) {
        // Maps are stored as a flat string array in key, value order; a missing parameter gives
        // null, not an empty map.
        String[] kv = getParameterAsMultiString(parameterId);
        if (kv == null)
            return null;

        Map<String, String> map = new HashMap<String, String>();
        // The i + 1 bound drops a trailing key that has no value, e.g. five items give two
        // entries.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // A repeated key overwrites the earlier one, so the last pair with that key wins.
            map.put(kv[i], kv[i + 1]);
        }

        return map;
    }

    /**
     * Set the parameter with a {@link Boolean} value
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, Boolean parameterValue) {
        return setFieldInternal(parameterId, new BasicType(parameterValue));
    }

    /**
     * Set the parameter with a {@link Date} value
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, Date parameterValue) {
        return setFieldInternal(parameterId, new BasicType(parameterValue));
    }

    /**
     * Set the parameter with a number value
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, Number parameterValue) {
        return setFieldInternal(parameterId, new BasicType(parameterValue));
    }

    /**
     * Set the parameter with a password value
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, Password parameterValue) {
        return setFieldInternal(parameterId, new BasicType(parameterValue));
    }

    /**
     * Set the parameter with a string value
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, String parameterValue) {
        return setFieldInternal(parameterId, new BasicType(parameterValue));
    }

    /**
     * Set the parameter with a string array
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, String[] parameterValue) {
        return setFieldInternal(parameterId, new BasicType(parameterValue));
    }

    /**
     * Set the parameter with a string-keyed map, which is represented as a string array with item
     * sequence of key, value, key, value, ..., key, value.
     * @param parameterId
     * @param parameterValue
     * @return current instance
     */
    public CommandTO setParameter(String parameterId, Map<String, String> parameterValue) {
        String[] values;
        // A null map is stored as an empty array, so reading it back gives an empty map rather
        // than null.
        if (parameterValue == null)
            values = new String[0];
        else {
            // Each entry takes two slots, e.g. three entries give an array of six.
            values = new String[parameterValue.size() * 2];
            int i = 0;
            for (String k : parameterValue.keySet()) {
                values[i] = k;
                // A null value is kept in the array; the key is never dropped.
                values[i + 1] = parameterValue.get(k); // may be null
                i += 2;
            }
        }

        // call the string array setter
        return setParameter(parameterId, values);
    }


    public Map<String, BasicType> getFieldsAsMap() {
        // The live map is returned, so changes by the caller alter this command.
        return fields;
    }

    /**
     * Get parameter as {@link BasicType}
     * @param parameterName
     * @return the {@link BasicType} object associated with the given name, or null if the parameter does not exist.
     */
    private BasicType getParameterAsBasicType(String parameterName) {
        return fields.get(parameterName);
    }

    /**
     * Internal setter for fields.
     * @param id
     * @param value
     * @return current instance
     */
    private CommandTO setFieldInternal(String id, BasicType value) {
        // Setting an existing id replaces its previous value of any type.
        fields.put(id, value);
        return this;
    }

    public String getWorkflowAction() {
        return workflowAction;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowContent() {
        return workflowContent;
    }
}
