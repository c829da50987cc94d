/*
 * Defines the configurable settings of a password quality policy: a string key and an
 * AttributeDefinition for each setting, giving its data type, default and allowed floor and
 * ceiling, plus code constants for the first-character and user-id checks. The definitions are
 * built once when the interface initializes, collected into ATTRIBUTE_DEFINITIONS, and then turned
 * into a String-keyed map by AttributeDefinition.arrayAsDefinitionMap. Implementing classes also
 * report two history sizes through getNumOfPasswordsToRemember and getNumOfPasswordsToKeep.
 * PasswordHistory reads MIN_PASSWORD_HISTORY to validate its size argument.
 */
package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public interface IPasswordQualityPolicy extends IPolicy, IEditableBaseObject, IsSerializable {
	/**
	 * Bounds for the two length settings: the minimum length may be set from 1 to 16 and the
	 * maximum from 2 to 64, and the defaults below, 4 and 20, fall inside both ranges.
	 */
	public static final int MIN_PASSWORD_LENGTH_FLOOR = 1;
	public static final int MIN_PASSWORD_LENGTH_CEILING = 16;
	public static final int MAX_PASSWORD_LENGTH_FLOOR = 2;
	public static final int MAX_PASSWORD_LENGTH_CEILING = 64;
	/**
	 * Range 2 to 16 applied to NUM_OF_PASSWORDS_TO_REMEMBER; the upper value is also the only
	 * bound on NUM_OF_PASSWORDS_TO_KEEP, and PasswordHistory rejects any nonzero size below the
	 * lower value.
	 */
	public static final int MIN_PASSWORD_HISTORY = 2;
	public static final int MAX_PASSWORD_HISTORY = 16;

	/**
	 * Codes for the first-character check; FIRST_CHAR_CHECKING accepts 0 to 3 and defaults to 3,
	 * so a policy left at its default uses FIRST_CHAR_ANY.
	 */
	public static final int FIRST_CHAR_ANY = 3;
	public static final int FIRST_CHAR_ALPHA = 0;
	public static final int FIRST_CHAR_NUM = 1;
	public static final int FIRST_CHAR_SPECIAL = 2;
	// ALLOW_SAME_AS_USER_ID
	public static final int USERID_EXACT = 0;	// only exact match will be rejected
	public static final int USERID_CONTAIN = 1;	// user id substring and vice-versa reject   
	public static final int USERID_OFF = 2;		// turn-off
	
	/**
	 * Each key below is the name given to exactly one AttributeDefinition in this interface, so
	 * renaming a key renames that setting everywhere the definition is used.
	 */
	public static final String ATTR_password_minLength = "passwordMinLength";
	public static final String ATTR_password_maxLength = "passwordMaxLength";
	public static final String ATTR_password_minNonAlphanumeric = "passwordMinNonAlphanumeric";
	public static final String ATTR_password_minNumeric = "passwordMinNumeric";
	public static final String ATTR_password_minUpper = "passwordMinUpper";
	public static final String ATTR_password_minLower = "passwordMinLower";
	public static final String ATTR_password_consecutiveCharacterLength = "passwordConsecutiveCharacterLength";
	public static final String ATTR_dictionaryStatus = "dictionaryStatus";
	public static final String ATTR_dictionaryFile = "dictionaryFile";
	public static final String ATTR_dictionaryCaseSensitive = "dictionaryCaseSensitive";
	public static final String ATTR_dictionaryCombination = "dictionaryCombination";
	public static final String ATTR_passwordHistory = "passwordHistory"; // required password history size
	public static final String ATTR_passwordHistoryToKeep = "passwordHistoryToKeep"; // the max passwords in history to keep
	public static final String ATTR_password_minAgeDays = "passwordMinAgeDays";
	public static final String ATTR_password_firstCharChecking = "passwordFirstCharChecking";
	public static final String ATTR_password_MinAlphabet = "passwordMinAlphabet";
	public static final String ATTR_password_AllowSequenceChar = "passwordAllowSequenceChar";
	public static final String ATTR_password_AllowSequenceAlpha = "passwordAllowSequenceAlpha";
	public static final String ATTR_password_AllowSequenceNumeric = "passwordAllowSequenceNumeric";
	public static final String ATTR_password_AllowSameAsUserId = "passwordAllowSameAsUserId";

	/**
	 * These two getters are the only methods declared here; everything else in the interface is a
	 * constant.
	 */
	public abstract int getNumOfPasswordsToRemember();
	public abstract int getNumOfPasswordsToKeep();
	
	/**
	 * Each definition is built in one chained expression, with each setter returning the
	 * definition; the four constructor arguments give the name, the data type, the encryption flag
	 * and a boolean that is false for every setting in this interface.
	 */
	public static final AttributeDefinition MIN_PASSWORD_LENGTH = new AttributeDefinition(ATTR_password_minLength, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(4))
		.setFloor(MIN_PASSWORD_LENGTH_FLOOR)
		.setCeiling(MIN_PASSWORD_LENGTH_CEILING);
	
	public static final AttributeDefinition MAX_PASSWORD_LENGTH = new AttributeDefinition(ATTR_password_maxLength, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(20))
		.setFloor(MAX_PASSWORD_LENGTH_FLOOR)
		.setCeiling(MAX_PASSWORD_LENGTH_CEILING);
	
	/**
	 * The character-class minimums share the range 0 to 8, and only MIN_NUMERIC defaults above
	 * zero, so a policy left at its defaults asks for one digit and no count of any other class.
	 */
	public static final AttributeDefinition MIN_NON_ALPHANUMERIC = new AttributeDefinition(ATTR_password_minNonAlphanumeric, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(0))
		.setFloor(0)
		.setCeiling(8);
	
	public static final AttributeDefinition MIN_NUMERIC = new AttributeDefinition(ATTR_password_minNumeric, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(1))
		.setFloor(0)
		.setCeiling(8);
	
	public static final AttributeDefinition MIN_UPPER = new AttributeDefinition(ATTR_password_minUpper, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(0))
		.setFloor(0)
		.setCeiling(8);
	
	public static final AttributeDefinition MIN_LOWER = new AttributeDefinition(ATTR_password_minLower, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(0))
		.setFloor(0)
		.setCeiling(8);
	
	public static final AttributeDefinition CONSECUTIVE_CHARACTER_LENGTH = new AttributeDefinition(ATTR_password_consecutiveCharacterLength, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Integer(0))
		.setFloor(0)
		.setCeiling(3);
	
	/**
	 * Dictionary settings: the check itself defaults to off, while case sensitivity and
	 * combination default to on and the file name defaults to dictionary.txt.
	 */
	public static final AttributeDefinition DICTIONARY_STATUS = new AttributeDefinition(ATTR_dictionaryStatus, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Boolean(false));
	
	public static final AttributeDefinition DICTIONARY_FILE = new AttributeDefinition(ATTR_dictionaryFile, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("dictionary.txt");
	
	public static final AttributeDefinition DICTIONARY_CASE_SENSITIVE = new AttributeDefinition(ATTR_dictionaryCaseSensitive, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Boolean(true));
	
	public static final AttributeDefinition DICTIONARY_COMBINATION = new AttributeDefinition(ATTR_dictionaryCombination, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(new Boolean(true));
	
	/**
	 * The default of 3 lies inside the 2 to 16 history range.
	 */
	public static final AttributeDefinition NUM_OF_PASSWORDS_TO_REMEMBER = new AttributeDefinition(ATTR_passwordHistory, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(3).setFloor(MIN_PASSWORD_HISTORY).setCeiling(MAX_PASSWORD_HISTORY);
	
	/**
	 * Unlike the remember setting, this one has no default and no floor, only the ceiling of 16.
	 */
	public static final AttributeDefinition NUM_OF_PASSWORDS_TO_KEEP = new AttributeDefinition(ATTR_passwordHistoryToKeep, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setCeiling(MAX_PASSWORD_HISTORY);
	
	/**
	 * Minimum age has a default of 0 and neither a floor nor a ceiling.
	 */
	public static final AttributeDefinition MIN_AGE_DAYS = new AttributeDefinition(ATTR_password_minAgeDays, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(0);
	
	public static final AttributeDefinition FIRST_CHAR_CHECKING = new AttributeDefinition(ATTR_password_firstCharChecking, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(3).setFloor(0).setCeiling(3);
	
	public static final AttributeDefinition MIN_ALPHABET = new AttributeDefinition(ATTR_password_MinAlphabet, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(0)
	.setFloor(0)
	.setCeiling(8);
	
	/**
	 * All three sequence permissions default to true.
	 */
	public static final AttributeDefinition ALLOW_SEQUENCE_CHAR = new AttributeDefinition(ATTR_password_AllowSequenceChar, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(new Boolean(true));
	
	public static final AttributeDefinition ALLOW_SEQUENCE_Alpha = new AttributeDefinition(ATTR_password_AllowSequenceAlpha, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(new Boolean(true));
	
	public static final AttributeDefinition ALLOW_SEQUENCE_Numeric = new AttributeDefinition(ATTR_password_AllowSequenceNumeric, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(new Boolean(true));
	
	/**
	 * The choice list 0, 1, 2 matches USERID_EXACT, USERID_CONTAIN and USERID_OFF, and the default
	 * of 1 selects USERID_CONTAIN.
	 */
	public static final AttributeDefinition ALLOW_SAME_AS_USER_ID = new AttributeDefinition(ATTR_password_AllowSameAsUserId, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
	.setChoiceList(new String[] { "0", "1", "2" })
	.setDefaultValue(1);
	
	/**
	 * A compile-time constant string, so declaring it after the earlier definitions does not
	 * affect initialization; the definition that follows defaults to false.
	 */
	public static final String ATTR_Enforce_Policy_on_Reset_Pw = "enforcePasswordQualityPolicyOnResetPassword";
	
	public static final AttributeDefinition Enforce_Policy_on_Reset_Pw = new AttributeDefinition(ATTR_Enforce_Policy_on_Reset_Pw, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(new Boolean(false));

	/**
	 * Lists all 21 definitions declared above, each exactly once. It must stay below them, because
	 * interface fields are initialized in textual order, and any new definition has to be appended
	 * here to reach the map.
	 */
	public static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		MIN_PASSWORD_LENGTH,
		MAX_PASSWORD_LENGTH,
		MIN_NON_ALPHANUMERIC,
		MIN_NUMERIC,
		MIN_UPPER,
		MIN_LOWER,
		CONSECUTIVE_CHARACTER_LENGTH,
		DICTIONARY_STATUS,
		DICTIONARY_FILE,
		DICTIONARY_CASE_SENSITIVE,
		DICTIONARY_COMBINATION,
		NUM_OF_PASSWORDS_TO_REMEMBER,
		NUM_OF_PASSWORDS_TO_KEEP,
		MIN_AGE_DAYS,
		FIRST_CHAR_CHECKING,
		MIN_ALPHABET,
		ALLOW_SEQUENCE_CHAR,
		ALLOW_SEQUENCE_Alpha,
		ALLOW_SEQUENCE_Numeric,
		ALLOW_SAME_AS_USER_ID,
		Enforce_Policy_on_Reset_Pw,
	};
	
	/**
	 * Interface fields are implicitly public static final, so this map and the array are final
	 * even without the keyword; the map is built from the array during initialization, which is
	 * why it must follow the array.
	 */
	public static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

}
