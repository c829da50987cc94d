package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.bean.AttributeDefinitionTO;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

/**
 * North Bound representation for a field definition
 */
public class FieldDefinition extends EntryDefinition {
    private static final long serialVersionUID = 1L;

    /**
     * Definition to make the field be read-only, which cannot be edited
     */
    public static final String READ_ONLY = Boolean.TRUE.toString();

    /**
     * Special parameter for {@code read-only}: Make the field be read-only when opened in edit page
     */
    public static final String READ_ONLY_EDIT = "edit";

    public FieldDefinition() {
        super();
    }

    /**
     * The given parameters are copied into this definition, so later changes to the map do not
     * affect it.
     */
    public FieldDefinition(Map<String, String> map) {
        super();
        params.putAll(map);
    }

    /**
     * Constructor from {@link AttributeDefinitionTO}
     * <p>
     * It sets the {@code name} and {@code label} parameters
     * @param defTO Object to be represented
     */
    public FieldDefinition(AttributeDefinitionTO defTO) {
        // The name is set through the String constructor before the label is set.
        this(defTO.getName());

        setLabel(defTO.getNameLabel());
    }

    /**
     * Constructor from {@link AttributeTO}
     * <p>
     * It sets the {@code name} parameter
     * @param attr Objected to be represented
     */
    public FieldDefinition(AttributeTO attr) {
        this(attr.getName());
    }

    /**
     * Constructor from an attribute name to be represented
     *
     * @param name Attribute name
     */
    public FieldDefinition(String name) {
        super();

        params.put("name", name);
    }

    /**
     * Get attribute name, corresponding to the {@code name} parameter
     *
     * @return Attribute name of this object
     */
    public String getName() {
        return params.get("name");
    }

    /**
     * Get field type, which will be used to determine the way to show field on North Bound interface, corresponding
     * to the {@code type} parameter
     *
     * @return Find type of the field
     */
    public String getType() {
        return params.get("type");
    }

    /**
     * Get field type for read only, which will be used to determine the way to show field on North Bound interface, corresponding
     * to the {@code type-view} parameter
     *
     * @return Find type of the field to show it in a read-only mode
     */
    public String getViewType() {
        return params.get("type-view");
    }

    /**
     * Get help text to shown on corresponding field when opened in edit mode, corresponding to the
     * {@code help} parameter
     *
     * @return Help string that will be used as the field tip when opened in edit page
     */
    public String getHelp() {
        return params.get("help");
    }

    /**
     * Get field label, which will be used as the field display caption, corresponding to the
     * {@code label} parameter
     *
     * @return Field label
     */
    public String getLabel() {
        return params.get("label");
    }

    /**
     * Get remark text to show on corresponding field, corresponding to the
     * {@code remark} parameter
     *
     * @return Remark string that will be used to show as remark on corresponding field
     */
    public String getRemark() {
        return params.get("remark");
    }

    /**
     * Get width to shown on corresponding field, corresponding to the {@code width} parameter
     *
     * @return Width for this field
     */
    public String getWidth() {
        return params.get("width");
    }

    /**
     * Get the label for NULL value to shown on corresponding field, corresponding to the
     * {@code null-label} parameter
     *
     * @return Label for NULL value of this field
     */
    public String getLabelForNULL() {
        return params.get("null-label");
    }

    /**
     * Get the label prefix string for multiple options of a single field, corresponding
     * to the {@code value-label-prefix} parameter
     *
     * @return Label prefix string for the field
     */
    public String getValueLabelPrefix() {
        return params.get("value-label-prefix");
    }

    /**
     * Get whether the field should be hidden always, corresponding to the
     * {@code hidden} parameter
     *
     * @return {@code true} for the field to be hidden
     */
    public boolean isHidden() {
        return Boolean.valueOf(params.get("hidden"));
    }

    /**
     * Get whether the field should be hidden when NULL value is set to it,
     * corresponding to the {@code null-hidden} parameter
     *
     * @return {@code true} for the field to be hidden when having NULL value
     */
    public boolean isHiddenOnNULL() {
        return Boolean.valueOf(params.get("null-hidden"));
    }

    /**
     * Get whether the field is read only, corresponding to the {@code read-only}
     * parameter
     *
     * @return {@code true} for the field to be read only
     */
    public boolean isReadOnly() {
        return Boolean.valueOf(params.get("read-only"));
    }

    /**
     * Get whether the field is read only in edit page, i.e. the {@code read-only}
     * parameter is {@code edit}
     *
     * @return {@code true} for the field to be read only in edit page
     */
    public boolean isReadOnlyInEdit() {
        // Unlike FieldDef, only a single exact "edit" value, in any letter case, counts here; a
        // list of values does not match.
        return READ_ONLY_EDIT.equalsIgnoreCase(params.get("read-only"));
    }

    /**
     * Check whether the field should show NULL value to user if it is NULL, corresponding to the
     * {@code show-null-value} parameter<p>
     * The parameter is a boolean string, but without a parameter value, it is taken as {@code true}
     *
     * @return {@code true} if it should show "NULL" to user when the field has a NULL value
     */
    public boolean showNullValue() {
        String value = params.get("show-null-value");

        if (value != null) {
            value = value.trim();
        }

        // A missing or blank value defaults to true, and any text other than "true" gives false.
        return (value == null || value.length() == 0) ? true : Boolean.parseBoolean(value);
    }

    /**
     * Get the max length of field, corresponding to the {@code max-length}
     * parameter<p>
     * If not set an valid value (an valid integer), {@code -1} is returned
     *
     * @return Max length of this field
     */
    public int getMaxLength() {
        // A missing parameter also gives -1, because Integer.parseInt(null) throws
        // NumberFormatException.
        try {
            return Integer.parseInt(params.get("max-length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Set label for the field
     *
     * @param label Label to set
     * @return The same object this time
     */
    public FieldDefinition setLabel(String label) {
        params.put("label", label);
        return this;
    }

    /**
     * Set whether the field should be hidden when NULL value is set to it,
     * corresponding to the {@code null-hidden} parameter
     *
     * @param hiddenOnNull {@code true} for the field to be hidden when having NULL value
     * @return The same object this time
     */
    public FieldDefinition setHiddenOnNULL(boolean hiddenOnNull) {
        params.put("null-hidden", Boolean.toString(hiddenOnNull));
        return this;
    }

    /**
     * Set whether the field is read only, corresponding to the {@code read-only}
     * parameter
     *
     * @param readOnly {@link #READ_ONLY} to make the field be read only
     * @return The same object this time
     */
    public FieldDefinition setReadOnly(String readOnly) {
        // Store READ_ONLY ("true") for a fully read-only field, or READ_ONLY_EDIT for a field that
        // is read-only only on the edit page.
        params.put("read-only", readOnly);
        return this;
    }

    /**
     * Set width to shown on corresponding field, corresponding to the {@code width} parameter
     *
     * @param width Width for this field
     * @return The same object this time
     */
    public FieldDefinition setWidth(String width) {
        params.put("width", width);
        return this;
    }
}
