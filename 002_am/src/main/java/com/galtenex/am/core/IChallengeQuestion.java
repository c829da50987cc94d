/*
 * A challenge question as an editable base object with three attributes: question text, a
 * mandatory flag and an in-use flag. Each definition passes true as its fourth constructor
 * argument and a label key. Both flags default to true. The definitions feed ATTRIBUTE_DEFINITIONS
 * and then the map.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;

import java.util.Map;

/**
 * Interface defining a basic Challenge Question, which is an administrator-managed object.
 * 
 *
 */

public interface IChallengeQuestion extends IEditableBaseObject, IsSerializable {
	
	public static final String ATTR_Question = "Question";
	public static final String ATTR_InUseFlag = "InUseFlag";
	public static final String ATTR_MandatoryFlag = "MandatoryFlag";

	public static final AttributeDefinition DEF_Question = new AttributeDefinition(ATTR_Question, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true, "Lbl_Question");
	/**
	 * setDefaultValue(true) autoboxes to Boolean, where IAuditPolicy passes new Boolean(false)
	 * explicitly.
	 */
	public static final AttributeDefinition DEF_MandatoryFlag = new AttributeDefinition(ATTR_MandatoryFlag, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true, "Lbl_MandatoryFlag").setDefaultValue(true);
	public static final AttributeDefinition DEF_InUseFlag = new AttributeDefinition(ATTR_InUseFlag, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true, "Lbl_InUseFlag").setDefaultValue(true);
	
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_Question, DEF_MandatoryFlag, DEF_InUseFlag
	};
	/**
	 * Must stay below ATTRIBUTE_DEFINITIONS, which it reads at initialisation.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	public IChallengeQuestion edit();

    public ChallengeQuestionTO toChallengeQuestionTO();
	
	public boolean isInUse();

    /**
     * A second conversion, returning the nested ChallengeQuestionTO.ChallengeQuestion type rather
     * than the ChallengeQuestionTO from toChallengeQuestionTO.
     */
    public ChallengeQuestionTO.ChallengeQuestion toSimpleChallengeQuestion();
}
