/*
 * Supplies the settings of a biometric policy, currently a single integer Threshold that defaults
 * to 80 and is bounded to 0–100. The definition array and map are static and shared by every
 * instance. initialize must run before getThreshold, because it stores the policy object the
 * threshold is read from.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

public class BasicBiometricPolicyHandler implements IBiometricPolicyHandler {
	private static Logger logger = Logger.getLogger(BasicBiometricPolicyHandler.class);

	private IServerContext serverContext;
	private IBiometricPolicy biometricPolicy;

	public static final String ATTR_Threshold = "Threshold";

	/**
	 * The floor and ceiling bound the value to 0–100 inclusive, and 80 is used when the policy has
	 * no stored value.
	 */
	public static final AttributeDefinition DEF_Threshold = new AttributeDefinition(ATTR_Threshold, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(80).setFloor(0).setCeiling(100);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {  
		DEF_Threshold
	};

	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public BasicBiometricPolicyHandler() {
	}

	@Override
	public void initialize(IServerContext serverContext, IBaseObject baseObj) {
		this.serverContext = serverContext;
		// The base object must implement IBiometricPolicy, or this cast throws ClassCastException.
		this.biometricPolicy = (IBiometricPolicy) baseObj;
	}
	
	@Override
	public Map<String,IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	public int getThreshold() { 
		// A call before initialize fails with a NullPointerException, since biometricPolicy is
		// still null. An unset attribute yields the default of 80 from DEF_Threshold.
		return biometricPolicy.getAttributeIntegerValueWithDefault(ATTR_Threshold);
	}

}
