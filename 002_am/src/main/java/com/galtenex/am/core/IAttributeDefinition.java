package com.galtenex.am.core;

import com.galtenex.am.dto.bean.AttributeDefinitionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IJsonableTO;
import com.galtenex.am.dto.criteria.Criterion;

/**
 * The definition of an attribute of a class of objects: name, data type, encryption, default
 * value (the definition's own value) and the choices a value may take.
 */
public interface IAttributeDefinition extends IAttribute {

	public String getNameLabel();

	public Object getDefaultValue();

	/**
	 * Whether changes to the attribute are written to the audit change entries.
	 */
	public boolean getChangeEntryAuditFlag();

	/**
	 * The allowed values, or null when any value is allowed; the next three methods limit the
	 * choice of a BASEOBJECT value.
	 */
	public String[] getChoiceList();

	/**
	 * Limits a BASEOBJECT value to objects of this class, as the policy attributes of ILoginModule
	 * do.
	 */
	public EnumConstant.ObjectClass getObjectClassChoiceList();

	/**
	 * Limits a BASEOBJECT value to objects whose handler is one of these classes.
	 */
	public Class<?>[] getHandlerClassChoiceList();

	public Criterion getCriteriaChoiceList();

	/**
	 * Converts a JSON value of the attribute to and from its transfer object, or null.
	 */
	public IJsonableTOConverter<IJsonableTO> getJsonableTOConverter();

	/**
	 * Internal-use attributes are not offered to users, e.g. in exports.
	 */
	public boolean isInternalUseOnly();

	public boolean isSearchable();

	public AttributeDefinitionTO toAttributeDefinitionTO();
}
