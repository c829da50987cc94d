/*
 * Declares the attribute schema of a password-consumer object and gives typed getters over the
 * BaseObject attribute storage. The object has three attributes: the authenticated user id, a
 * location-restriction reference and a list of credential ids. The definition array and the map
 * built from it are static, so every instance shares them. Each getter reads its value by the
 * attribute name that the matching definition uses.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class PasswordConsumer extends BaseObject implements IBaseObject {
	private static final long serialVersionUID = 1L;

	public final static String ATTR_AUTHENTICATED_USERID = "AuthenticatedUserId";
	public final static String ATTR_LOCATION_RESTRICTION = "LocationRestriction";
	public final static String ATTR_CREDID = "CredentialId";

	public final static AttributeDefinition DEF_AUTHENTICATED_USERID = new AttributeDefinition(ATTR_AUTHENTICATED_USERID,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * The reference may point only to an object of class LocationRestriction.
	 */
	public final static AttributeDefinition DEF_LOCATION_RESTRICTION = new AttributeDefinition(ATTR_LOCATION_RESTRICTION,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(
			EnumConstant.ObjectClass.LocationRestriction);
	/**
	 * MULTISTRING is the reason getCredIds returns an array of values rather than a single string.
	 */
	public final static AttributeDefinition DEF_CREDID = new AttributeDefinition(ATTR_CREDID, AttributeTO.DataType.MULTISTRING,
			AttributeTO.EncryptionFlag.NO, true);

	public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] { DEF_AUTHENTICATED_USERID,
			DEF_LOCATION_RESTRICTION, DEF_CREDID };

	/**
	 * The map is built once from the array, so a definition added to the array also appears in the
	 * map.
	 */
	public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.PasswordConsumer;
	}

	public String getAuthenticatedUserId() {
		return getAttributeStringValue(ATTR_AUTHENTICATED_USERID);
	}

	public String[] getCredIds() {
		return getAttributeStringMultiValues(ATTR_CREDID);
	}

	public String getLocationRestriction() {
		// Returns the UUID of the referenced location-restriction object, not the object itself.
		return getAttributeBaseObjectValueUUID(ATTR_LOCATION_RESTRICTION);
	}
}
