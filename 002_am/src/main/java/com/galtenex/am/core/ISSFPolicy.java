/*
 * Policy schema whose attributes switch individual functions on or off and bound the
 * challenge-question and response rules. Each setting has an ATTR_ name string and a DEF_
 * AttributeDefinition that gives its data type, default and, for integers, a floor and ceiling.
 * ATTRIBUTE_DEFINITIONS gathers the definitions, and ATTRIBUTE_DEFINITIONS_MAP is built from that
 * array by AttributeDefinition.arrayAsDefinitionMap. All of these are interface constants,
 * initialised in declaration order, so each array or map must stay below the constants it reads.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.auth.SMSOTPLogin;
import com.galtenex.am.core.auth.SystemPasswordBasic;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

public interface ISSFPolicy extends IPolicy, IEditableBaseObject, IsSerializable {
	/**
	 * The value 10 equals the ceiling of DEF_MaxNumOfChallengeQuestions, while that definition's
	 * own default is 3.
	 */
	static final int DEFAULT_MAX_NUM_OF_CHALLENGEQUESTIONS = 10;
	
	/**
	 * Each ATTR_ value equals the name given to its DEF_ counterpart;
	 * ATTR_LoginModuleUUIDForRetrieveESSOAppPwd and DEF_LoginModuleIdForRetrieveESSOPwd share
	 * "ReauthnLoginModuleUUIDForRetrieveESSOAppPwd" even though their field names differ.
	 */
	static final String ATTR_IsFunctionSetupChallengeQuestionEnabled = "IsFunctionSetupChallengeQuestionEnabled";
	static final String ATTR_IsFunctionRetrieveESSOAppPwdEnabled = "IsFunctionRetrieveESSOAppPwdEnabled";
	static final String ATTR_IsFunctionResetADPwdEnabled = "IsFunctionResetADPwdEnabled";
	static final String ATTR_IsFunctionApplicationEnrollmentEnabled = "IsFunctionApplicationEnrollmentEnabled";
	static final String ATTR_PasswordDisplayTimeSeconds = "PasswordDisplayTimeSeconds";
	static final String ATTR_EnableLoginAccountFlag = "EnableLoginAccountFlag";
	static final String ATTR_ChangeProfileFlag = "ChangeProfileFlag";
	static final String ATTR_MinNumOfChallengeQuestions = "MinNumOfChallengeQuestions";
	static final String ATTR_MaxNumOfChallengeQuestions = "MaxNumOfChallengeQuestions";
	static final String ATTR_MinNumOfResponses = "MinNumOfResponses";
	static final String ATTR_MinLengthOfResponse = "MinLengthOfResponse";
	static final String ATTR_MaxLengthOfResponse = "MaxLengthOfResponse";
	static final String ATTR_MaxFailurePerChallengeQuestion = "MaxFailurePerChallengeQuestion";
	static final String ATTR_MaxFailureAllChallengeQuestions = "MaxFailureAllChallengeQuestions";
	static final String ATTR_CaseSensitivityFlag = "CaseSensitivityFlag";
	static final String ATTR_RealmIdForQAndAKBALogin = "RealmIdForQAndAKBALogin";
	static final String ATTR_LoginModuleUUIDForRetrieveESSOAppPwd = "ReauthnLoginModuleUUIDForRetrieveESSOAppPwd";
	
	/**
	 * Of the four function switches, setup of challenge questions and AD password reset default to
	 * false, while ESSO application password retrieval and application enrollment default to true.
	 * These switches and PasswordDisplayTimeSeconds pass false as the last constructor argument;
	 * every later definition passes true.
	 */
	static final AttributeDefinition DEF_IsFunctionSetupChallengeQuestionEnabled = new AttributeDefinition("IsFunctionSetupChallengeQuestionEnabled", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(false);
	
	static final AttributeDefinition DEF_IsFunctionRetrieveESSOAppPwdEnabled = new AttributeDefinition("IsFunctionRetrieveESSOAppPwdEnabled", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(true);
	
	static final AttributeDefinition DEF_IsFunctionResetADPwdEnabled = new AttributeDefinition("IsFunctionResetADPwdEnabled", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(false);
	
	static final AttributeDefinition DEF_IsFunctionApplicationEnrollmentEnabled = new AttributeDefinition("IsFunctionApplicationEnrollmentEnabled", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(true);
	
	/**
	 * Integer kept between 10 and 300 with a default of 30, which lies inside that range.
	 */
	static final AttributeDefinition DEF_PasswordDisplayTimeSeconds = new AttributeDefinition("PasswordDisplayTimeSeconds", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(30)
		.setFloor(10)
		.setCeiling(300);
	
	/**
	 * EnableLoginAccountFlag and ChangeProfileFlag are declared here but are not listed in
	 * ATTRIBUTE_DEFINITIONS.
	 */
	static final AttributeDefinition DEF_EnableLoginAccountFlag = new AttributeDefinition("EnableLoginAccountFlag", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true)
		.setDefaultValue(true);
	static final AttributeDefinition DEF_ChangeProfileFlag = new AttributeDefinition("ChangeProfileFlag", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true)
		.setDefaultValue(true);
	
	/**
	 * Floor and ceiling bound each count on its own; these definitions hold no rule linking the
	 * minimum to MaxNumOfChallengeQuestions. For example, a minimum of 4 with a maximum of 2 fits
	 * both 0..10 ranges.
	 */
	static final AttributeDefinition DEF_MinNumOfChallengeQuestions = new AttributeDefinition("MinNumOfChallengeQuestions", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(10).setDefaultValue(1);
	
	static final AttributeDefinition DEF_MaxNumOfChallengeQuestions = new AttributeDefinition("MaxNumOfChallengeQuestions", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(10).setDefaultValue(3);
	
	static final AttributeDefinition DEF_MinNumOfResponses = new AttributeDefinition("MinNumOfResponses", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(10).setDefaultValue(1);
	
	/**
	 * The minimum response length allows 0..10 with a default of 2, and the maximum length below
	 * allows 0..120 with a default of 30.
	 */
	static final AttributeDefinition DEF_MinLengthOfResponse = new AttributeDefinition("MinLengthOfResponse", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(10).setDefaultValue(2);
	
	static final AttributeDefinition DEF_MaxLengthOfResponse = new AttributeDefinition("MaxLengthOfResponse", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(120).setDefaultValue(30);
	
	/**
	 * Failures per question allow 0..10 with a default of 3, and failures across all questions
	 * allow 0..100 with a default of 5.
	 */
	static final AttributeDefinition DEF_MaxFailurePerChallengeQuestion = new AttributeDefinition("MaxFailurePerChallengeQuestion", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(10).setDefaultValue(3);

	static final AttributeDefinition DEF_MaxFailureAllChallengeQuestions = new AttributeDefinition("MaxFailureAllChallengeQuestions", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
			.setFloor(0).setCeiling(100).setDefaultValue(5);

	static final AttributeDefinition DEF_CaseSensitivityFlag = new AttributeDefinition("CaseSensitivityFlag", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(false);
	
	/**
	 * Free string with no default, floor or ceiling.
	 */
	static final AttributeDefinition DEF_RealmIdForQAndAKBALogin = new AttributeDefinition("RealmIdForQAndAKBALogin", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

	/**
	 * Holds a base object reference whose choice lists admit only LoginModule objects with handler
	 * class SMSOTPLogin or SystemPasswordBasic.
	 */
	static final AttributeDefinition DEF_LoginModuleIdForRetrieveESSOPwd = new AttributeDefinition("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule).setHandlerClassChoiceList(new Class[]{SMSOTPLogin.class, SystemPasswordBasic.class});
	
	/**
	 * Lists fifteen of the seventeen DEF_ constants declared above; the trailing comma is legal in
	 * a Java array initializer.
	 */
	static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_IsFunctionSetupChallengeQuestionEnabled,
		DEF_IsFunctionRetrieveESSOAppPwdEnabled,
		DEF_IsFunctionResetADPwdEnabled,
		DEF_IsFunctionApplicationEnrollmentEnabled,
		DEF_PasswordDisplayTimeSeconds,

		DEF_MinNumOfChallengeQuestions,
		DEF_MaxNumOfChallengeQuestions,
		DEF_MinNumOfResponses,
		DEF_MinLengthOfResponse,
		DEF_MaxLengthOfResponse,
		DEF_MaxFailurePerChallengeQuestion,
		DEF_MaxFailureAllChallengeQuestions,
		DEF_CaseSensitivityFlag,
		DEF_RealmIdForQAndAKBALogin,
		DEF_LoginModuleIdForRetrieveESSOPwd,
	};
	
	/**
	 * Keyed by String and built once from ATTRIBUTE_DEFINITIONS, so a definition left out of that
	 * array is not added here.
	 */
	static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
}
