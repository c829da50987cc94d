/*
 * Declares the attribute names and definitions for a set of JCE asymmetric keys. It combines
 * per-key definitions taken from JceAsymmetricKeyTemplate with three rollover definitions declared
 * here. The definitions are collected into one array and a lookup map keyed by name. initialize
 * keeps the server context and the base object, cast to IKeyInfoSet, in protected fields so
 * subclasses can reach them.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableKeyInfo;
import com.galtenex.am.core.IKeyInfoSet;
import com.galtenex.am.core.IKeyInfoSetHandler;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

public class JceAsymmetricSet implements IKeyInfoSetHandler {
	public static final String ATTR_Purpose = "Purpose";
	public static final String ATTR_Algorithm = "Algorithm";
	public static final String ATTR_Mode = "Mode";
	public static final String ATTR_Padding = "Padding";
	public static final String ATTR_EncodingFormat = "EncodingFormat";
	public static final String ATTR_JceProvider = "JceProvider";
	public static final String ATTR_SecureRandomAlgorithm = "SecureRandomAlgorithm";
	public static final String ATTR_KeyLength = "KeyLength";
	public static final String ATTR_SaltingScheme = "SaltingScheme";
	public static final String ATTR_Rollover_Enabled = "RolloverEnabled";
	public static final String ATTR_Rollover_NumOfKeys = "RolloverNumOfKeys";
	public static final String ATTR_Rollover_Interval = "RolloverInterval";

	/**
	 * Rollover switch, a BOOLEAN attribute that defaults to Boolean.FALSE, so rollover stays off
	 * unless a set turns it on.
	 */
	public static final AttributeDefinition DEF_Rollover_Enabled = new AttributeDefinition(ATTR_Rollover_Enabled,
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(Boolean.FALSE);
	/**
	 * Rollover interval, a LONG attribute with a default of 120 and a floor of 60; the default is
	 * given as the long literal 120l to match the LONG data type.
	 */
	public static final AttributeDefinition DEF_Rollover_Interval = new AttributeDefinition(ATTR_Rollover_Interval,
			AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(120l).setFloor(60);
	/**
	 * Number of keys to keep across rollovers, an INTEGER attribute with a default of 10 and a
	 * floor of 5.
	 */
	public static final AttributeDefinition DEF_Rollover_NumOfKeysToKeep = new AttributeDefinition(ATTR_Rollover_NumOfKeys,
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(10).setFloor(5);

	/**
	 * Mixes the key template's crypto definitions with the three rollover definitions above. It
	 * must stay below them, because static fields are initialised in textual order and would still
	 * be null here otherwise.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{
		JceAsymmetricKeyTemplate.DEF_Purpose,
		JceAsymmetricKeyTemplate.DEF_Algorithm,
		JceAsymmetricKeyTemplate.DEF_Mode,
		JceAsymmetricKeyTemplate.DEF_Padding,
		JceAsymmetricKeyTemplate.DEF_KeyLength,
		JceAsymmetricKeyTemplate.DEF_SecureRandomAlgorithm,
		JceAsymmetricKeyTemplate.DEF_JceProvider,
		DEF_Rollover_Enabled,
		DEF_Rollover_Interval,
		DEF_Rollover_NumOfKeysToKeep};
	/**
	 * Built from ATTRIBUTE_DEFINITIONS, so it has to be declared after the array or
	 * arrayAsDefinitionMap would receive null during class initialisation.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	protected IServerContext serverContext;
	protected IKeyInfoSet baseObject;

	public JceAsymmetricSet() {}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.serverContext = ctx;
		this.baseObject = (IKeyInfoSet)baseObj;
	}

	private static PrivateKey regenPrivateKey(PrivateKey privateKey) throws Exception {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
		return keyFactory.generatePrivate(keySpec);
	}

	@Override
	public IEditableKeyInfo createKeyInfo(int version, Map<String, String> parameters) {
		return null;
	}

	@Override
	public void stop() {
	}

	@Override
	public IKeyInfoSet getKeyInfoSet() {
		return null;
	}
}
