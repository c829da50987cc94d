/*
 * Defines the attribute set of the single WSA configuration object: file extensions to ignore, URL
 * patterns treated as illegal, a session cookie scheme and an acceptance window. The definitions
 * are collected in one array, and a name-keyed map is built from it; the two getters return these
 * directly, and initialize does nothing.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Module handler with a unique instance holding the WSA configuration attributes.
 */
public class WSAConfiguration implements IModuleHandler, IModuleFeature.IUniqueInstance, IModuleFeature.IHasAttributeDefinitions {
	public static final String OBJECT_ID = "WSAConfiguration";
	
	/**
	 * Integer codes stored by the SessionCookieScheme attribute.
	 */
	public static final int SESSION_COOKIE_SCHEME_AM5_DEFAULT = 1;
	public static final int SESSION_COOKIE_SCHEME_AM4_COMPATIBLE = 2;
	public static final int SESSION_COOKIE_SCHEME_AM5_DYNAMIC = 3;

	/**
	 * Constant. Do not change.
	 */
	public static final IAttributeDefinition DEF_IgnoreFileExts = new AttributeDefinition(
			"IgnoreFileExts", 
			AttributeTO.DataType.MULTISTRING, 
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(new String[] { 
					".jpg", ".gif", ".js", ".css", ".png",".jpeg",".ico",".bmp" });

	/**
	 * Constant. Do not change.
	 */
	// .. is to prevent parent directory jump.
	public static final IAttributeDefinition DEF_IllegalUrlPatterns = new AttributeDefinition(
			"IllegalUrlPatterns", 
			AttributeTO.DataType.MULTISTRING, 
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(new String[] { 
					"\\.\\.\\/" });
	
	/**
	 * Defaults to scheme 1; the choice list offers only codes 1 and 2.
	 */
	public static final IAttributeDefinition DEF_SessionCookieScheme = new AttributeDefinition(
			"SessionCookieScheme", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(SESSION_COOKIE_SCHEME_AM5_DEFAULT).setChoiceList(
					new String[] { String.valueOf(SESSION_COOKIE_SCHEME_AM5_DEFAULT), 
								String.valueOf(SESSION_COOKIE_SCHEME_AM4_COMPATIBLE) } );
	
	public static final IAttributeDefinition DEF_ASSDST01AcceptanceWindow = new AttributeDefinition(
			"ASSDSTScheme01.acceptanceWindow", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(30000);

	/**
	 * Adding a definition here also adds it to the map below, which is built from this array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_IgnoreFileExts,
		DEF_IllegalUrlPatterns,
		DEF_SessionCookieScheme,
		DEF_ASSDST01AcceptanceWindow
	};
	/**
	 * Declared after the array because static fields initialise in order; placed earlier, it would
	 * see a null array.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/**
	 * Empty: this handler keeps no per-object state.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {		
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
}
