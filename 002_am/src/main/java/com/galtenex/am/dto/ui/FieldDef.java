package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.bean.AttributeDefinitionTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.util.UUIDUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Definition for a field
 */
public class FieldDef extends AttrEntryDef {
    private static final long serialVersionUID = 1L;

    /**
     * XML Element name
     */
    public static final String EL_NAME = "field";

    /**
     * Definition to make the field be read-only, which cannot be edited
     */
    public static final String READ_ONLY = Boolean.TRUE.toString();


    /**
     * Special parameter for {@code read-only}: Make the field be read-only when opened in edit page
     */
    public static final String READ_ONLY_EDIT = "edit";

    /**
     * Special parameter for {@code read-only}: Make the field be read-only when its class is on built-in user store
     */
    public static final String READ_ONLY_INTERNAL = "system-store";

    /**
     * Special parameter for {@code read-only}: Make the field be read-only when its class is on external user store
     */
    public static final String READ_ONLY_EXTERNAL = "external";

    /**
     * Field name representing the ID property<p>
     * This field name is equivalent to {@link BaseObjectTO#getId()}
     */
    public static final String FIELD_ID = "_id";

    /**
     * Field name representing the name property<p>
     * This field name is equivalent to {@link BaseObjectTO#getName()}
     */
    public static final String FIELD_NAME = "_name";

    /**
     * Field name representing the UUID property<p>
     * This field name is equivalent to {@link BaseObjectTO#getUUID()}
     */
    public static final String FIELD_UUID = "_uuid";

    /**
     * Field name representing the user store property<p>
     * Its value is derived from the UUID of the object
     */
    public static final String FIELD_USER_STORE = "_userStore";

    /**
     * Field name representing the description property<p>
     * This field name is equivalent to {@link BaseObjectTO#getDescription()}
     */
    public static final String FIELD_DESCRIPTION = "_description";

    /**
     * Field name representing the ID(Integer) property<p>
     * This field name is equivalent to {@link BaseObjectTO#getIdInteger()}
     */
    public static final String FIELD_ID_INTEGER = "_idInteger";

    /**
     * Field name representing the DN property<p>
     * This field name is equivalent to {@link BaseObjectTO#getDN()}
     */
    public static final String FIELD_DN = "_DN";

    /**
     * Field name representing the creator property<p>
     * This field name is equivalent to {@link BaseObjectTO#getCreator()}
     */
    public static final String FIELD_CREATOR = "_creator";

    /**
     * Field name representing the created time property<p>
     * This field name is equivalent to {@link BaseObjectTO#getCreatedTime()}
     */
    public static final String FIELD_CREATED_TIME = "_createdTime";

    /**
     * Field name representing the modifier property<p>
     * This field name is equivalent to {@link BaseObjectTO#getAdminModifier()}
     */
    public static final String FIELD_ADMIN_MODIFIER = "_adminModifier";

    /**
     * Field name representing the modified time property<p>
     * This field name is equivalent to {@link BaseObjectTO#getAdminModifiedTime()}
     */
    public static final String FIELD_ADMIN_MODIFIED_TIME = "_adminModifiedTime";

    /**
     * Field name representing the status property<p>
     * This field name is equivalent to {@link BaseObjectTO#getStatus()}
     */
    public static final String FIELD_STATUS = "_status";

    /**
     * Field name representing the handler class property<p>
     * This field name is equivalent to {@link BaseObjectTO#getHandlerClass()}
     */
    public static final String FIELD_HANDLER_CLASS = "_handlerClass";

    /**
     * Field name representing the handler class label property. It has the same value as {@link #FIELD_HANDLER_CLASS}
     */
    public static final String FIELD_LABEL = "_handlerClass";

    /**
     * Field name representing the discriminator1 property<p>
     * This field name is equivalent to {@link BaseObjectTO#getDiscriminator1()}
     */
    public static final String FIELD_DISCRIMINATOR1 = "_discriminator1";

    /**
     * Field name representing the discriminator2 property<p>
     * This field name is equivalent to {@link BaseObjectTO#getDiscriminator2()}
     */
    public static final String FIELD_DISCRIMINATOR2 = "_discriminator2";

    /**
     * Field name representing the version
     * <p>
     * This field name is equivalent to {@link BaseObjectTO#getVersion()}
     */
    public static final String FIELD_VERSION = "_version";

    /**
     * Field name representing the serial number property<p>
     * This field name is equivalent to {@link TokenTO#getSerialNum()}
     */
    public static final String FIELD_SERIAL_NUMBER = "_serialNumber";

    /**
     * Field name representing the vendor property<p>
     * This field name is equivalent to {@link TokenTO#getVendor()}
     */
    public static final String FIELD_VENDOR = "_vendor";
    /**
     * Field name representing the group UUIDs<p>
     * This field name is equivalent to {@link TokenTO#getTokenGroupUUIDs()}
     */
    public static final String FIELD_GROUPS = "_groups";

    /**
     * Field name representing the token batch property<p>
     * This field name is equivalent to {@link TokenTO#getBatchUUID()}
     */
    public static final String FIELD_TOKEN_BATCH = "_tokenBatch";

    /**
     * Field name representing the parent UUID property
     */
    public static final String FIELD_PARENT_UUID = "_parentUUID";

    /**
     * Constructor of empty <code>FieldDef</code> object
     */
    public FieldDef() {
    }

    /**
     * Constructor from {@link AttributeDefinitionTO}
     *
     * @param defTO Object to be represented
     */
    public FieldDef(AttributeDefinitionTO defTO) {
        setName(defTO.getName());
        setLabel(defTO.getNameLabel());
    }

    /**
     * Constructor from {@link AttributeTO}
     *
     * @param attr Objected to be represented
     */
    public FieldDef(AttributeTO attr) {
        setName(attr.getName());
    }

    /**
     * Get attribute name, corresponding to the {@code name} parameter
     *
     * @return Attribute name of this object
     */
    public String getName() {
        // Every getter here reads one parameter of the field element by its XML name; a parameter
        // that is not set comes back as whatever getParam returns for a missing key.
        return getParam("name");
    }

    /**
     * Get field type, which will be used to determine the way to show field on interface, corresponding to the {@code type}
     * parameter
     *
     * @return Find type of the field
     */
    public String getType() {
        return getParam("type");
    }

    /**
     * Get field type for read only, which will be used to determine the way to show field on interface, corresponding
     * to the {@code type-view} parameter
     *
     * @return Find type of the field to show it in a read-only mode
     */
    public String getViewType() {
        return getParam("type-view");
    }

    /**
     * Get help text to shown on corresponding field when opened in edit mode,
     * corresponding to the {@code help} parameter
     *
     * @return Help string that will be used as the field tip when opened in edit page
     */
    public String getHelp() {
        return getParam("help");
    }

    /**
     * Get field label, which will be used as the field display caption, corresponding
     * to the {@code label} parameter
     * <p>
     * If this value is blank or empty string, a default label key is returned for
     * some basic info fields, otherwise the attribute name is returned
     *
     * @return Field label key to show for this field
     */
    public String getLabel() {
        // The name is read first because it picks the default label key when no label parameter is
        // given.
        String name = getName();
        String label = getParam("label");

        // A blank label, such as "   ", counts as unset, just like null, so basic fields still get
        // their built-in label key.
        if (label == null || label.trim().length() == 0) {
            if (FIELD_ID.equals(name)) {
                label = "Lbl_IdArg1";
            } else if (FIELD_NAME.equals(name)) {
                label = "Lbl_NameArg1";
            } else if (FIELD_DESCRIPTION.equals(name)) {
                label = "Lbl_Desc";
            } else if (FIELD_USER_STORE.equals(name)) {
                label = "Lbl_UserStore";
            } else if (FIELD_DN.equals(name)) {
                label = "Lbl_dn";
            } else {
                label = name;
            }
        }

        return label;
    }


    /**
     * Get labels and label arguments to show for this field, combining
     * the values from {@link #getLabel()} and the parameter {@code label-args}<p>
     * Parameter {@code label-args} represents the arguments to format label key string
     * after translating to a readable string. All the arguments are separated
     * by a comma {@code ","}<p>
     * If {@link #getLabel()} returns blank or empty string, an empty
     * array is returned
     *
     * @return Labels with arguments to show for this field
     */
    public String[] getLabels() {
        // getLabel only returns blank when the name is also null or blank; in that case no label
        // args are attached.
        String label = getLabel();
        String[] labels;

        if (label == null || label.trim().length() == 0) {
            labels = new String[0];
        } else {
            String argString = getParam("label-args");

            // A blank label-args parameter gives a single-element array, never an array holding
            // one empty argument.
            if (argString == null || argString.trim().length() == 0) {
                labels = new String[] {label};
            } else {
                // The split does not trim, so "a, b" gives the arguments "a" and " b"; trailing
                // empty pieces are dropped, so "a,b," gives two arguments.
                String[] args = argString.split(",");

                // Slot 0 holds the label key and the arguments follow it. For example, label
                // "Lbl_X" with label-args "1,2" gives {"Lbl_X", "1", "2"}.
                labels = new String[args.length + 1];
                labels[0] = label;

                for (int i = 0; i < args.length; ++i) {
                    labels[i + 1] = args[i];
                }
            }
        }

        return labels;
    }

    /**
     * Get remark text to show on corresponding field, corresponding to the
     * {@code remark} parameter
     *
     * @return Remark string that will be used to show as remark on corresponding field
     */
    public String getRemark() {
        return getParam("remark");
    }

    /**
     * Get width to shown on corresponding field, corresponding to the {@code width} parameter
     *
     * @return Width for this field
     */
    public String getWidth() {
        return getParam("width");
    }

    /**
     * Get height to shown on corresponding field, corresponding to the {@code rows} parameter<p>
     * This height definition is for multiple-line text field, such as text area
     *
     * @return Height for this field
     */
    public String getRows() {
        return getParam("rows");
    }

    /**
     * Get the wrap setting for multiple-line field, corresponding to the {@code wrap} parameter
     *
     * @return Wrap setting of this field
     */
    public String getWrap() {
        return getParam("wrap");
    }

    /**
     * Get the label for NULL value to shown on corresponding field, corresponding to the
     * {@code null-label} parameter
     *
     * @return Label for NULL value of this field
     */
    public String getLabelForNULL() {
        return getParam("null-label");
    }

    /**
     * Get the label prefix string for multiple options of a single field, corresponding
     * to the {@code value-label-prefix} parameter
     *
     * @return Label prefix string for the field
     */
    public String getValueLabelPrefix() {
        return getParam("value-label-prefix");
    }

    /**
     * Get the label keys for true and false of a boolean field, corresponding to
     * the {@code boolean-labels} parameter
     *
     * @return Labels for boolean field
     */
    public List<String> getBooleanLabels() {
        return getParamAsList("boolean-labels");
    }

    /**
     * Get the max length of field, corresponding to the {@code max-length}
     * parameter<p>
     * If not set an valid value (an valid integer), {@code -1} is returned
     *
     * @return Max length of this field
     */
    public int getMaxLength() {
        // Any max-length that does not parse as an integer falls back to -1, which stands for no
        // limit.
        return getParamAsInt("max-length", -1);
    }

    /**
     * Get the field values for this field to be hidden even if it has
     * a value other than NULL, corresponding to the {@code hidden-on-values}
     * parameter
     *
     * @return Field values to hide this field
     */
    public List<String> getHiddenOnValues() {
        return getParamAsList("hidden-on-values");
    }

    /**
     * Get whether the field should be hidden always, corresponding to the
     * {@code hidden} parameter
     *
     * @return {@code true} for the field to be hidden
     */
    public boolean isHidden() {
        // Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
        // false.
        return Boolean.valueOf(getParam("hidden"));
    }

    /**
     * Get whether the field should be hidden when NULL value is set to it,
     * corresponding to the {@code null-hidden} parameter
     *
     * @return {@code true} for the field to be hidden when having NULL value
     */
    public boolean isHiddenOnNULL() {
        return Boolean.valueOf(getParam("null-hidden"));
    }

    /**
     * Get whether the field is read only, corresponding to the {@code read-only}
     * parameter
     *
     * @return {@code true} for the field to be read only
     */
    public boolean isReadOnly() {
        // This is true only for the plain "true" value; the special values such as "edit" are
        // checked by the methods below.
        return Boolean.valueOf(getParam("read-only"));
    }

    /**
     * Get whether the field is read only in edit page, corresponding to the
     * values {@code edit} in the {@code read-only} parameter
     *
     * @return {@code true} for the field to be read only in edit page
     */
    public boolean isReadOnlyInEdit() {
        // The read-only parameter is read as a set, so one element can carry several special
        // values, for example both "edit" and "external".
        return getParamAsSet("read-only").contains(READ_ONLY_EDIT);
    }

    /**
     * Get whether the field is read only when handler object is created with system store,
     * corresponding to the values {@code system-store} in the {@code read-only} parameter
     *
     * @return {@code true} for the field to be read only for system store
     */
    public boolean isReadOnlyForSystemStore() {
        return getParamAsSet("read-only").contains(READ_ONLY_INTERNAL);
    }

    /**
     * Get whether the field is read only when handler object is created with external store,
     * corresponding to the values {@code external} in the {@code read-only} parameter
     *
     * @return {@code true} for the field to be read only for external store
     */
    public boolean isReadOnlyForExternalStore() {
        return getParamAsSet("read-only").contains(READ_ONLY_EXTERNAL);
    }

    /**
     * Check whether the field should show NULL value to user if it is NULL, corresponding to the
     * {@code show-null-value} parameter<p>
     * The parameter is a boolean string, but without a parameter value, it is taken as {@code true}
     *
     * @return {@code true} if it should show "NULL" to user when the field has a NULL value
     */
    public boolean showNullValue() {
        // A missing or blank value defaults to true. Any text other than "true", such as "yes",
        // gives false.
        String value = getParam("show-null-value");

        if (value != null) {
            value = value.trim();
        }

        return (value == null || value.length() == 0) ? true : Boolean.parseBoolean(value);
    }

    /**
     * Get whether the field is mandatory, corresponding to the {@code mandatory} parameter<p>
     * Use {@link #isMandatory(BaseObjectTO)} to also take the attribute definition into account
     *
     * @return {@code true} for the field to be required
     */
    public boolean isMandatory() {
        return Boolean.valueOf(getParam("mandatory"));
    }

    //-------------------------------------------------------
    // Extended methods
    //-------------------------------------------------------

    /**
     * Get value of the field which is represented by the definition<p>
     * If it is a basic info field, basic information is returned, otherwise the attribute
     * value (or its default) is returned
     *
     * @param baseObject Object where attribute value is get
     * @return Value defined for this field
     */
    public Object getFieldValue(BaseObjectTO baseObject) {
        String name = getName();

        // Basic info fields are read from the object's own properties rather than its attribute
        // map, even when an attribute with the same name exists.
        if (isBasicInfoField(name)) {
            return getBasicInfoValue(baseObject, name);
        } else {
            return baseObject.getAttributeValueWithDefault(name);
        }
    }

    /**
     * Check if the field is mandatory: ID and name fields always are, other fields are
     * if their attribute definition is required or the {@code mandatory} parameter is set
     *
     * @param baseObject Object whose attribute definition is checked
     * @return {@code true} for the field to be required
     */
    public boolean isMandatory(BaseObjectTO baseObject) {
        // The attribute definition is looked up before the checks run; a null definition only
        // skips the required check.
        String name = getName();
        AttributeDefinitionTO attrDef = baseObject.getAttributeDefinition(name);

        // The ID and name fields are always mandatory, whatever their definition or parameter
        // says.
        return FIELD_ID.equals(name) || FIELD_NAME.equals(name)
            || (attrDef != null && attrDef.isRequired())
            || isMandatory();
    }

    /**
     * Check if the field is a basic information field
     *
     * @return {@code true} if this is one of the basic information field, such as ID, name, etc.
     */
    public boolean isBasicInfoField() {
        return isBasicInfoField(getName());
    }

    //-------------------------------------------------------
    // Object manipulations
    //-------------------------------------------------------

    /**
     * Set label for the field
     *
     * @param label Label to set
     * @return The same object this time
     */
    public FieldDef setLabel(String label) {
        setAttr("label", label);
        return this;
    }

    /**
     * Set name for this field
     *
     * @param name Field name to set
     * @return The same object this time
     */
    public FieldDef setName(String name) {
        setAttr("name", name);
        return this;
    }

    @Override
    public String getElementName() {
        return EL_NAME;
    }



    /**
     * This set is fixed and cannot be changed. FIELD_LABEL is not listed separately because it has
     * the same value as FIELD_HANDLER_CLASS.
     */
    public static final Set<String> BASIC_INFO_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        FIELD_UUID, FIELD_ID, FIELD_ID_INTEGER, FIELD_NAME, FIELD_USER_STORE, FIELD_DN, FIELD_DESCRIPTION, FIELD_CREATOR, FIELD_CREATED_TIME,
        FIELD_ADMIN_MODIFIER, FIELD_ADMIN_MODIFIED_TIME, FIELD_STATUS, FIELD_HANDLER_CLASS, FIELD_DISCRIMINATOR1, FIELD_DISCRIMINATOR2,
        FIELD_VERSION, FIELD_SERIAL_NUMBER, FIELD_VENDOR, FIELD_GROUPS, FIELD_TOKEN_BATCH, FIELD_PARENT_UUID)));


    /**
     * Check if the given field is a basic information field
     *
     * @param name Field name to check
     * @return {@code true} if this is one of the basic information field
     */
    public static boolean isBasicInfoField(String name) {
        return BASIC_INFO_FIELDS.contains(name);
    }

    /**
     * Get value of a basic information field from a BaseObjectTO
     *
     * @param baseObject Object to get value from
     * @param name Basic field name
     * @return Value for this field, or {@code null} if the field is not handled for this object
     */
    public static Object getBasicInfoValue(BaseObjectTO baseObject, String name) {
        if (FIELD_ID.equals(name)) {
            return baseObject.getId();
        } else if (FIELD_ID_INTEGER.equals(name)) {
            return baseObject.getIdInteger();
        } else if (FIELD_NAME.equals(name)) {
            return baseObject.getName();
        } else if (FIELD_DESCRIPTION.equals(name)) {
            return baseObject.getDescription();
        } else if (FIELD_DN.equals(name)) {
            return baseObject.getDN();
        } else if (FIELD_UUID.equals(name)) {
            return baseObject.getUUID();
        } else if (FIELD_USER_STORE.equals(name)) {
            // The user store is derived from the object's UUID, not from any stored attribute.
            String storeId = UUIDUtil.getUserStoreId(baseObject.getUUID());

            // When the UUID yields no store ID, a label key for the domain store is returned
            // instead, so the field is never empty.
            if (storeId == null || storeId.trim().length() == 0) {
                storeId = "Lbl_" + UserStoreTO.DOMAIN_STORE_ID;
            }

            return storeId;
        } else if (FIELD_ADMIN_MODIFIER.equals(name)) {
            return baseObject.getAdminModifier();
        } else if (FIELD_ADMIN_MODIFIED_TIME.equals(name)) {
            return baseObject.getAdminModifiedTime();
        } else if (FIELD_CREATOR.equals(name)) {
            return baseObject.getCreator();
        } else if (FIELD_CREATED_TIME.equals(name)) {
            return baseObject.getCreatedTime();
        } else if (FIELD_HANDLER_CLASS.equals(name)) {
            return baseObject.getHandlerClass();
        } else if (FIELD_STATUS.equals(name)) {
            // The status is returned as a label key built from the enum constant name, for example
            // "Lbl_" plus the constant name, or null when no status is set.
            return baseObject.getStatus() != null ? "Lbl_" + baseObject.getStatus().name() : null;
        } else if (FIELD_DISCRIMINATOR1.equals(name)) {
            return baseObject.getDiscriminator1();
        } else if (FIELD_DISCRIMINATOR2.equals(name)) {
            return baseObject.getDiscriminator2();
        } else if (FIELD_VERSION.equals(name)) {
            return baseObject.getVersion();
        } else if (FIELD_SERIAL_NUMBER.equals(name) && baseObject instanceof TokenTO) {
            return ((TokenTO)baseObject).getSerialNum();
        } else if (FIELD_VENDOR.equals(name) && baseObject instanceof TokenTO) {
            return ((TokenTO)baseObject).getVendor();
        } else if (FIELD_GROUPS.equals(name) && baseObject instanceof TokenTO) {
            // The group UUIDs are returned as a new array, so later changes to the token's
            // collection do not reach the returned value.
            return ((TokenTO)baseObject).getTokenGroupUUIDs().toArray(new String[0]);
        } else if (FIELD_TOKEN_BATCH.equals(name) && baseObject instanceof TokenTO) {
            return ((TokenTO)baseObject).getBatchUUID();
        } else {
            return null;
        }
    }

    /**
     * Get data type of a basic information field
     *
     * @param baseObject Object to get data type
     * @param name Basic field name
     * @return Data type for this field, {@link DataType#STRING} if not otherwise known
     */
    public static DataType getBasicInfoType(BaseObjectTO baseObject, String name) {
        // The order of these checks matches getBasicInfoValue. The discriminator, group, batch and
        // parent fields are not listed and fall back to STRING.
        if (FIELD_ID.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_ID_INTEGER.equals(name)) {
            return DataType.INTEGER;
        } else if (FIELD_NAME.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_DESCRIPTION.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_DN.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_UUID.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_USER_STORE.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_ADMIN_MODIFIER.equals(name)) {
            // The creator and modifier are typed as object references, although their values come
            // straight from the object.
            return DataType.BASEOBJECT;
        } else if (FIELD_ADMIN_MODIFIED_TIME.equals(name)) {
            return DataType.TIMESTAMP;
        } else if (FIELD_CREATOR.equals(name)) {
            return DataType.BASEOBJECT;
        } else if (FIELD_CREATED_TIME.equals(name)) {
            return DataType.TIMESTAMP;
        } else if (FIELD_HANDLER_CLASS.equals(name)) {
            return DataType.STRING;
        } else if (FIELD_STATUS.equals(name)) {
            // STATUS is typed as a string because getBasicInfoValue turns it into a label key.
            return DataType.STRING;
        } else if (FIELD_VERSION.equals(name)) {
            return DataType.LONG;
        } else if (FIELD_SERIAL_NUMBER.equals(name) && baseObject instanceof TokenTO) {
            return DataType.STRING;
        } else if (FIELD_VENDOR.equals(name) && baseObject instanceof TokenTO) {
            return DataType.STRING;
        } else {
            return DataType.STRING;
        }
    }
}
