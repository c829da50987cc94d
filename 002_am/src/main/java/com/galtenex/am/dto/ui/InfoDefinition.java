package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.BaseObjectTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that describes basic information fields of an object. Basic
 * information includes ID, DN, Name, Description, creator, creation data, etc.
 * <p>
 * Basic information fields are divided into two groups: the left panel group
 * and the right panel group. Each of these panels contains a list of entry
 * definitions which are the definitions of the information fields.
 */
public class InfoDefinition implements UIDefinition
{
	private static final long serialVersionUID = 1L;
	// param names
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "_name";
	public static final String FIELD_UUID = "_uuid";
	public static final String FIELD_DESCRIPTION = "_description";
	public static final String FIELD_ID_INTEGER = "_idInteger";
	public static final String FIELD_DN = "_DN";
	public static final String FIELD_CREATOR = "_creator";
	public static final String FIELD_CREATED_TIME = "_createdTime";
	public static final String FIELD_ADMIN_MODIFIER = "_adminModifier";
	public static final String FIELD_ADMIN_MODIFIED_TIME = "_adminModifiedTime";
	public static final String FIELD_STATUS = "_status";
	public static final String FIELD_HANDLER_CLASS = "_handlerClass";
	/**
	 * FIELD_LABEL shares the value "_handlerClass" with FIELD_HANDLER_CLASS, so the two constants
	 * can't be told apart by value and a lookup by either name hits the same field.
	 */
	public static final String FIELD_LABEL = "_handlerClass";
	public static final String FIELD_DISCRIMINATOR1 = "_discriminator1";
	public static final String FIELD_DISCRIMINATOR2 = "_discriminator2";
	public static final String FIELD_VERSION = "_version";

	public static final String NAME_LEFT = "left";
	public static final String NAME_RIGHT = "right";

	/**
	 * A set of basic field names
	 */
	public static final Set<String> BASIC_INFO_FIELDS = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList(FIELD_UUID,
					FIELD_ID, FIELD_ID_INTEGER, FIELD_NAME, FIELD_DN,
					FIELD_DESCRIPTION, FIELD_CREATOR, FIELD_CREATED_TIME,
					FIELD_ADMIN_MODIFIER, FIELD_ADMIN_MODIFIED_TIME,
					FIELD_STATUS, FIELD_HANDLER_CLASS,
					FIELD_DISCRIMINATOR1, FIELD_DISCRIMINATOR2, FIELD_VERSION)));

	// default definition
	public static final InfoDefinition DEFAULT_INFO_LEFT = new InfoDefinition(
			NAME_LEFT, Arrays.asList(
					new FieldDefinition(FIELD_ID).setReadOnly("edit"),
					new FieldDefinition(FIELD_DESCRIPTION)
							.setLabel("Lbl_Desc").setWidth("90%"),
					new FieldDefinition(FIELD_HANDLER_CLASS)
							.setLabel("Lbl_Implementation")
							.setReadOnly(FieldDefinition.READ_ONLY)
							.setHiddenOnNULL(true)));

	/**
	 * The left and right defaults are shared static instances, and getDefinitions hands out their
	 * live list, so adding to that list changes the default for every caller.
	 */
	public static final InfoDefinition DEFAULT_INFO_RIGHT = new InfoDefinition(
			NAME_RIGHT, Arrays.asList(
					new FieldDefinition(FIELD_NAME).setWidth("90%"),
					new FieldDefinition(FIELD_VERSION).setLabel("Lbl_version")
							.setReadOnly(FieldDefinition.READ_ONLY)));

	/**
	 * Params are keyed by plain strings; "name" picks the panel slot, such as left or right, and
	 * "label" is read by getLabel.
	 */
	protected Map<String, String> params = new HashMap<String, String>();
	
	private List<EntryDefinition> definitions = new ArrayList<EntryDefinition>();

	public InfoDefinition()
	{

	}

	/**
	 * The given list is copied, so later changes to it don't reach this definition, but the
	 * entries themselves are shared.
	 */
	public InfoDefinition(String name, List<EntryDefinition> definitions)
	{
		this.params.put("name", name);
		this.definitions.addAll(definitions);
	}

	public InfoDefinition(Map<String, String> params, List<EntryDefinition> definitions)
	{
		this.params.putAll(params);
		this.definitions.addAll(definitions);
	}
	
	@Override
	public String getParam(String name)
	{
		return params.get(name);
	}
	
	@Override
	public Set<String> getParamNames()
	{
		return new HashSet<String>(params.keySet());
	}

	public String getName() {
		return params.get("name");
	}

	public String getLabel() {
		return this.params.get("label");
	}

	/**
	 * This returns the live list, not a copy; changes made to it change this definition.
	 */
	public List<EntryDefinition> getDefinitions() {
		return definitions;
	}
	
	/**
	 * Merge and create a joined info definition with another info definition.
	 * @param definition the other definition, could be <code>null</code>
	 * @return a joined info definition
	 */
	public InfoDefinition join(InfoDefinition definition)
	{
		// The result is a fresh object, so joining never changes either input. When both sides
		// share a param key, the argument's value wins, and entry lists are appended with this
		// one's entries first, with no de-duplication.
		InfoDefinition result = new InfoDefinition();
		result.params.putAll(this.params);
		result.definitions.addAll(this.definitions);
		if (definition != null)
		{
			result.params.putAll(definition.params);
			result.definitions.addAll(definition.definitions);
		}
		return result;
	}
	
	/**
	 * Useful method to check if a field is a basic info field
	 * @param fieldName the field name to check
	 * @return boolean true if it is a basic info field
	 */
	public static boolean isBasicInfoField(String fieldName)
	{
		// Names are matched exactly and case-sensitively, so "_dn" is not a basic field while
		// "_DN" is.
		return BASIC_INFO_FIELDS.contains(fieldName);
	}
	
	/**
	 * Get basic field value from a object
	 * @param baseObject the object
	 * @param name the field name
	 * @return the value of the field
	 */
	public static Object getBasicInfoValue(BaseObjectTO baseObject, String name)
	{
		// Names are compared with constant.equals(name), so a null name falls through to null
		// rather than throwing; a null baseObject throws on any known name.
		if (FIELD_ID.equals(name))
			return baseObject.getId();
		if (FIELD_ID_INTEGER.equals(name))
			return baseObject.getIdInteger();
		if (FIELD_NAME.equals(name))
			return baseObject.getName();
		if (FIELD_DESCRIPTION.equals(name))
			return baseObject.getDescription();
		if (FIELD_DN.equals(name))
			return baseObject.getDN();
		if (FIELD_UUID.equals(name))
			return baseObject.getUUID();
		if (FIELD_ADMIN_MODIFIER.equals(name))
			return baseObject.getAdminModifier();
		if (FIELD_ADMIN_MODIFIED_TIME.equals(name))
			return baseObject.getAdminModifiedTime();
		if (FIELD_CREATOR.equals(name))
			return baseObject.getCreator();
		if (FIELD_CREATED_TIME.equals(name))
			return baseObject.getCreatedTime();
		if (FIELD_HANDLER_CLASS.equals(name))
			return baseObject.getHandlerClass();
		// Status always yields null here, even though getBasicInfoType reports it as STRING.
		if (FIELD_STATUS.equals(name))
			return null;
		if (FIELD_DISCRIMINATOR1.equals(name))
			return baseObject.getDiscriminator1();
		if (FIELD_DISCRIMINATOR2.equals(name))
			return baseObject.getDiscriminator2();
		if (FIELD_VERSION.equals(name))
			return baseObject.getVersion();
		return null;
	}
	
	/**
	 * Get basic field data type from an object
	 * @param baseObject the object
	 * @param name the field name
	 * @return DataType
	 */
	public static DataType getBasicInfoType(BaseObjectTO baseObject, String name)
	{
		// baseObject is never read, so null is accepted. Discriminator fields and unknown names
		// fall through to STRING.
		if (FIELD_ID.equals(name))
			return DataType.STRING;
		if (FIELD_ID_INTEGER.equals(name))
			return DataType.INTEGER;
		if (FIELD_NAME.equals(name))
			return DataType.STRING;
		if (FIELD_DESCRIPTION.equals(name))
			return DataType.STRING;
		if (FIELD_DN.equals(name))
			return DataType.STRING;
		if (FIELD_UUID.equals(name))
			return DataType.STRING;
		if (FIELD_ADMIN_MODIFIER.equals(name))
			return DataType.BASEOBJECT;
		if (FIELD_ADMIN_MODIFIED_TIME.equals(name))
			return DataType.TIMESTAMP;
		if (FIELD_CREATOR.equals(name))
			return DataType.BASEOBJECT;
		if (FIELD_CREATED_TIME.equals(name))
			return DataType.TIMESTAMP;
		if (FIELD_HANDLER_CLASS.equals(name))
			return DataType.STRING;
		if (FIELD_STATUS.equals(name))
			return DataType.STRING;
		if (FIELD_VERSION.equals(name))
			return DataType.LONG;
		return DataType.STRING;
	}
}
