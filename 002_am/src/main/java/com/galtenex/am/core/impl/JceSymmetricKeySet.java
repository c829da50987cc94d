/*
 * Handles one set of JCE symmetric keys: it describes the set's attributes, mints new key versions
 * and owns the rollover maintainer. initialize must run first: it stores the server context and
 * the IKeyInfoSet, then starts a PeriodicalKeyMaintainer that is given this handler. createKeyInfo
 * asks the update service for a new KeyInfo bound to JceSymmetricKeyTemplate, then copies the
 * set's identity and crypto attributes onto it. The static getters read those attributes from the
 * set and the template's static setters write them onto the key. stop unregisters the maintainer
 * from the server timer and stops it.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IEditableKeyInfoSet;
import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyInfoSetHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.KeyMaintainer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.KeyInfo.Algorithm;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages set of JCE (Java Crypto Engine) symmetric keys.  Key rollover is handled by a PeriodicalKeyMaintainer.
 */
public class JceSymmetricKeySet implements IKeyInfoSetHandler, IModuleFeature.IHasAttributeDefinitions {
	public static final String ATTR_Purpose             = "Purpose";
	public static final String ATTR_Algorithm           = "Algorithm";
	public static final String ATTR_JceProvider         = "JceProvider";
	public static final String ATTR_KeyLength           = "KeyLength";
	public static final String ATTR_Mode                = "Mode";
	public static final String ATTR_Padding             = "Padding";
	public static final String ATTR_SaltingScheme       = "SaltingScheme";
	public static final String ATTR_SecureRandomAlgorithm = "SecureRandomAlgorithm";

	/**
	 * Set-level attributes reuse the per-key template definitions, plus the purpose definition
	 * from IKeyInfo and the rollover definitions from PeriodicalKeyMaintainer. A set therefore
	 * offers the same crypto choices and defaults that each key version will receive in
	 * createKeyInfo.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{
		IKeyInfo.DEF_Purpose,
		JceSymmetricKeyTemplate.DEF_Algorithm,
		JceSymmetricKeyTemplate.DEF_JceProvider,
		JceSymmetricKeyTemplate.DEF_KeyLength,
		JceSymmetricKeyTemplate.DEF_Mode,
		JceSymmetricKeyTemplate.DEF_Padding,
		JceSymmetricKeyTemplate.DEF_SaltingScheme,
		JceSymmetricKeyTemplate.DEF_SecureRandomAlgorithm,
		PeriodicalKeyMaintainer.DEF_Rollover_Enabled,
		PeriodicalKeyMaintainer.DEF_Rollover_Interval,
		PeriodicalKeyMaintainer.DEF_Rollover_NumOfKeysToKeep
		};
	/**
	 * Declared after ATTRIBUTE_DEFINITIONS because static initialisers run in textual order and
	 * the array must already exist when the map is built.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() { return ATTRIBUTE_DEFINITIONS_MAP; }

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() { return ATTRIBUTE_DEFINITIONS; }

	/**
	 * serverContext and keyInfoSet are assigned only by initialize, and km only by
	 * startKeyMaintainer. createKeyInfo, getKeyInfoSet and stop depend on initialize having run.
	 */
	private IServerContext serverContext;
	private IKeyInfoSet keyInfoSet;
	private KeyMaintainer km;

	/*---------------------------------------------------------------------------------------------------------*
	 *                                     Properties - Attributes                                             *
	 *---------------------------------------------------------------------------------------------------------*/
	protected static void setAttribute(IEditableKeyInfoSet keyInfoSet, String attrName, Object value) {
		keyInfoSet.setAttribute(attrName, value);
	}
	/** Sets Algorithm. */
	public static void setAlgorithm(IEditableKeyInfoSet keyInfoSet, Algorithm algo) {
		setAttribute(keyInfoSet, ATTR_Algorithm, algo);
	}
	/** Sets JCE (Java Crypto Engine) provider. */
	public static void setJceProvider(IEditableKeyInfoSet keyInfoSet, String jceProvider) {
		setAttribute(keyInfoSet, ATTR_JceProvider, jceProvider);
	}
	/** Sets key length. */
	public static void setKeyLength(IEditableKeyInfoSet keyInfoSet, int keyLength) {
		// Boxes the int so it goes through the Object-typed setAttribute, as with the other
		// attributes.
		setAttribute(keyInfoSet, ATTR_KeyLength, new Integer(keyLength));
	}
	/** Sets Mode. */
	public static void setMode(IEditableKeyInfoSet keyInfoSet, Mode mode) {
		setAttribute(keyInfoSet, ATTR_Mode, mode);
	}
	/** Sets Padding. */
	public static void setPadding(IEditableKeyInfoSet keyInfoSet, Padding padding) {
		setAttribute(keyInfoSet, ATTR_Padding, padding);
	}
	/** Sets salting scheme - defines what algorithm is used to salt the key. */
	public static void setSaltingScheme(IEditableKeyInfoSet keyInfoSet, KeyInfo.SaltingScheme saltingScheme) {
		setAttribute(keyInfoSet, ATTR_SaltingScheme, saltingScheme);
	}
	/** Sets SecureRandomAlgorithm. */
	public static void setSecureRandomAlgorithm(IEditableKeyInfoSet keyInfoSet, String secureRandomAlgorithm) {
		setAttribute(keyInfoSet, ATTR_SecureRandomAlgorithm, secureRandomAlgorithm);
	}
	/** Returns this object's algorithm. */
	public static Algorithm getAlgorithm(IKeyInfoSet keyInfoSet) { return Algorithm.valueOf(keyInfoSet.getAttributeStringValueWithDefault(ATTR_Algorithm)); }
	/** Gets JCE (Java Crypto Engine) provider. */
	public static String getJceProvider(IKeyInfoSet keyInfoSet) { return keyInfoSet.getAttributeStringValueWithDefault(ATTR_JceProvider); }
	/** Gets key length. */
	public static int getKeyLength(IKeyInfoSet keyInfoSet) { return keyInfoSet.getAttributeIntegerValueWithDefault(ATTR_KeyLength); }
	/** Gets Mode, or null if not set. */
	public static Mode getMode(IKeyInfoSet keyInfoSet) {
		String modeStr= keyInfoSet.getAttributeStringValueWithDefault(ATTR_Mode);
		return TypeUtil.stringEmpty(modeStr, true)? null : Mode.valueOf(modeStr.trim());
	}
	/** Gets Padding, or null if not set. */
	public static Padding getPadding(IKeyInfoSet keyInfoSet) {
		String paddingStr= keyInfoSet.getAttributeStringValueWithDefault(ATTR_Padding);
		return TypeUtil.stringEmpty(paddingStr, true)? null : Padding.valueOf(paddingStr.trim());
	}
	/** Gets SaltingScheme */
	public static KeyInfo.SaltingScheme getSaltingScheme(IKeyInfoSet keyInfoSet) {
		String saltingSchemeStr= keyInfoSet.getAttributeStringValueWithDefault(ATTR_SaltingScheme);
		return TypeUtil.stringEmpty(saltingSchemeStr, true)? null : KeyInfo.SaltingScheme.valueOf(saltingSchemeStr.trim());
	}
	/** Gets SecureRandomAlgorithm. */
	public static String getSecureRandomAlgorithm(IKeyInfoSet keyInfoSet) { return keyInfoSet.getAttributeStringValueWithDefault(ATTR_SecureRandomAlgorithm); }
	/*---------------------------------------------------------------------------------------------------------*/

	/*---------------------------------------------------------------------------------------------------------*
	 *                                            Operations                                                   *
	 *---------------------------------------------------------------------------------------------------------*/
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// Both fields are assigned before startKeyMaintainer runs, because that method passes
		// serverContext and this handler to the factory. Once the maintainer holds the handler,
		// getKeyInfoSet already returns the set.
		this.serverContext = ctx;
		this.keyInfoSet = (IKeyInfoSet)baseObj;
		startKeyMaintainer();
	}
	private void startKeyMaintainer() {
		// The maintainer implementation is chosen by class name through the factory, and this
		// handler is passed as its owner. The instance is kept in km so stop can unregister and
		// stop it.
		km = KeyMaintainer.Factory.newInstance(PeriodicalKeyMaintainer.class.getName(), serverContext, this, null);
	}

	@Override
	public IEditableKeyInfo createKeyInfo(int version, Map<String, String> overrideParameters) {
		// The "_AttrTemplateId" parameter carries the template's simple class name. That name
		// equals JceSymmetricKeyTemplate.getId(), which binds the new KeyInfo to that template's
		// attribute definitions.
		Map<String, String> params = new HashMap<String, String>();
		params.put("_AttrTemplateId", JceSymmetricKeyTemplate.class.getSimpleName());
		// The object is created through the server's update service under the server session and
		// cast to IEditableKeyInfo so the setters below can write to it.
		IEditableKeyInfo keyInfo = (IEditableKeyInfo)serverContext.getUpdateService().create(serverContext.getServerSession(), EnumConstant.ObjectClass.KeyInfo, params);
		// The id comes from the set for this version number, and the name is the set name plus the
		// version. For example, a set named "Main" at version 3 gives the key "Main 3".
		keyInfo.setId(keyInfoSet.toKeyInfoId(version));
		keyInfo.setName(keyInfoSet.getName() + " " + version);
		keyInfo.setKeyProviderId(keyInfoSet.getKeyProviderId());
		keyInfo.setPurpose(keyInfoSet.getPurpose());

		// Each crypto attribute is read from the set with this class's getters and written with
		// the template's setters. When getMode, getPadding or getSaltingScheme returns null, null
		// is what gets stored on the key.
		JceSymmetricKeyTemplate.setAlgorithm(keyInfo, getAlgorithm(keyInfoSet));
		JceSymmetricKeyTemplate.setJceProvider(keyInfo, getJceProvider(keyInfoSet));
		JceSymmetricKeyTemplate.setKeyLength(keyInfo, getKeyLength(keyInfoSet));
		JceSymmetricKeyTemplate.setMode(keyInfo, getMode(keyInfoSet));
		JceSymmetricKeyTemplate.setPadding(keyInfo, getPadding(keyInfoSet));
		JceSymmetricKeyTemplate.setSaltingScheme(keyInfo, getSaltingScheme(keyInfoSet));
		JceSymmetricKeyTemplate.setSecureRandomAlgorithm(keyInfo, getSecureRandomAlgorithm(keyInfoSet));

		return keyInfo;
	}

	/** Returns the base object. */
	@Override
	public IKeyInfoSet getKeyInfoSet() { return keyInfoSet; }

	@Override
	public void stop() {
		// The maintainer is first removed from the server's timer tasks and only then stopped.
		// This needs initialize to have run, otherwise km is null.
		serverContext.removeTimerTask(km);
		km.stop();
	}
	/*---------------------------------------------------------------------------------------------------------*/
}
