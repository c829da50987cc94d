/*
 * Declares the read side of an OAuth client and the attribute definitions its implementations
 * share: redirect URIs and token lifetime.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface IOAuthClient extends IBaseObject {
	/**
	 * The client id is stored in the object's discriminator1 field.
	 */
	public static final String FIELD_ClientId = "discriminator1";
	public static final String ATTR_RedirectUris = "RedirectUris";
	public static final IAttributeDefinition DEF_RedirectUris = new AttributeDefinition(ATTR_RedirectUris,
			AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);

	public static final String ATTR_ExpiryInSecs = "ExpiryInSecs";
	/**
	 * Token lifetime in seconds, bounded from 600 (10 minutes) to 7200 (2 hours).
	 */
	public static final IAttributeDefinition DEF_ExpiryInSecs =
			new AttributeDefinition(ATTR_ExpiryInSecs, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
					true)
							.setFloor((int) TimeUnit.MINUTES.toSeconds(10L))
							.setCeiling((int) TimeUnit.HOURS.toSeconds(2L));

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS =
			{ DEF_RedirectUris, DEF_ExpiryInSecs };

	/**
	 * Name-keyed map of the same definitions, which OAuthClient returns as its definition map.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	String getClientId();

	boolean isValidUris(String redirectUri);

	int getExpiryInSecs();
}
