package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataValidationException;

import java.util.Map;

/**
 * This class provides getters and setters for password quality attributes to
 * support password quality checking. It has default value so this policy can be used
 * directly for all realm.
 *  
 *         
 */
public class PasswordQualityPolicy extends Policy implements IPasswordQualityPolicy, IValidator{
	
	
	/**
	 * Policy values live in the attribute map of the base class; getters fall back to defaults
	 * when an attribute is unset.
	 */
	private static final long serialVersionUID = 1L;

	public static final String className = "com.galtenex.am.core.pwdbasic.PasswordQualityPolicy";

	/**
	 * Return the list of IAttributeDefinition use in password quality policy.
	 * @return
	 */
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	/**
	 * Return a Map of password quality attribute definitions.
	 * @return
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	/**
	 * Get the minimum length of password.
	 * @return
	 */
	public int getMinPasswordLength() {
		return getAttributeIntegerValueWithDefault("passwordMinLength");
	}
	
	/**
	 * Set the minimum length of password.
	 * @param minPassLength
	 */
	public void setMinPasswordLength(Integer minPassLength) {
		setAttribute("passwordMinLength", minPassLength, AttributeTO.DataType.INTEGER);
	}

	/**
	 * Return the maximum length of password.
	 * @return
	 */
	public int getMaxPasswordLength() {
		return getAttributeIntegerValueWithDefault("passwordMaxLength");
	}
	
	/**
	 * Set the maximum length of password.
	 * @param maxPassLength
	 */
	public void setMaxPasswordLength(Integer maxPassLength) {
		setAttribute("passwordMaxLength", maxPassLength, AttributeTO.DataType.INTEGER);
	}

	/**
	 * Return the minimum non alphanumeric character.
	 * @return
	 */
	public int getMinNonAlphanumeric() {
		return getAttributeIntegerValueWithDefault("passwordMinNonAlphanumeric");
	}
	
	/**
	 * Set the minimum non alphanumeric character.
	 * @param minNonAlphanumeric
	 */
	public void setMinNonAlphanumeric(Integer minNonAlphanumeric) {
		setAttribute("passwordMinNonAlphanumeric", minNonAlphanumeric, AttributeTO.DataType.INTEGER);;
	}

	/**
	 * Return the minimum numeric character.
	 * @return
	 */
	public int getMinNumeric() {
		return getAttributeIntegerValueWithDefault("passwordMinNumeric");
	}

	/**
	 * Set the minimum numeric character.
	 * @param minNumeric
	 */
	public void setMinNumeric(Integer minNumeric) {
		setAttribute("passwordMinNumeric", minNumeric, AttributeTO.DataType.INTEGER);
	}

	/**
	 * Return the minimum uppercase character.
	 * @return
	 */
	public int getMinUpper() {
		return getAttributeIntegerValueWithDefault("passwordMinUpper");
	}
	
	/**
	 * Set the minimum uppercase character.
	 * @param minUpper
	 */
	public void setMinUpper(Integer minUpper) {
		setAttribute("passwordMinUpper", minUpper, AttributeTO.DataType.INTEGER);
	}

	/**
	 * Return the minimum lowercase character.
	 * @return
	 */
	public int getMinLower() {
		return getAttributeIntegerValueWithDefault("passwordMinLower");
	}
	
	/**
	 * Set the minimum lowercase character.
	 * @param minLower
	 */
	public void setMinLower(Integer minLower) {
		setAttribute("passwordMinLower", minLower, AttributeTO.DataType.INTEGER);
	}

	/**
	 * Return the minimum consecutive character.
	 * @return
	 */
	public int getConsecutiveLength() {
		return getAttributeIntegerValueWithDefault("passwordConsecutiveCharacterLength");
	}
	
	/**
	 * Set the minimum consecutive character.
	 * @param consecutiveLength
	 */
	public void setConsecutiveLength(Integer consecutiveLength) {
		setAttribute("passwordConsecutiveCharacterLength", consecutiveLength, AttributeTO.DataType.INTEGER);
	}
	
	/**
	 * Return true if dictionary checking is enabled else false.
	 * @return
	 */
	public boolean getDictionaryStatus() {
		return getAttributeBooleanValueWithDefault("dictionaryStatus");
	}
	
	/**
	 * Set whether dictionary checking is enabled or not.
	 * @param dictionaryStatus
	 */
	public void setDictionaryStatus(Boolean dictionaryStatus) {
		setAttribute("dictionaryStatus", dictionaryStatus, AttributeTO.DataType.BOOLEAN);
	}
	
	/**
	 * Return the dictionary file to check on. 
	 * @return
	 */
	public String getDictionaryFile() {
		return getAttributeStringValueWithDefault("dictionaryFile");
	}
	
	/**
	 * Set the dictionary file to check on.
	 * @param dictionaryFile
	 */
	public void setDictionaryFile(String dictionaryFile) {
		setAttribute("dictionaryFile", dictionaryFile, AttributeTO.DataType.STRING);
	}
	
	/**
	 * Return true if the check on dictionary is case sensitive.
	 * @return
	 */
	public boolean getDictionaryCaseSensitive() {
		return getAttributeBooleanValueWithDefault("dictionaryCaseSensitive");
	}

	/**
	 * Set whether the check on dictionary is case sensitive.
	 * @param dictionaryCaseSensitive
	 */
	public void setDictionaryCaseSensitive(Boolean dictionaryCaseSensitive) {
		setAttribute("dictionaryCaseSensitive", dictionaryCaseSensitive, AttributeTO.DataType.BOOLEAN);
	}
	
	/**
	 * Return true if check for dictionary on combination set like "123avf13","qw34tg65".
	 * @return
	 */
	public boolean getDictionaryCombination() {
		return getAttributeBooleanValueWithDefault("dictionaryCombination");
	}
	
	/**
	 * Set whether to check for dictionary on combination set like "123avf13","qw34tg65".
	 * @param dictionaryCombination
	 */
	public void setDictionaryCombination(Boolean dictionaryCombination) {
		setAttribute("dictionaryCombination", dictionaryCombination, AttributeTO.DataType.BOOLEAN);
	}
	
	/**
	 * Return the number of old password to keep. i.e. if this is 10, then user will not be allowed
	 * to reuse any of the previous 10 passwords. The getNumOfPasswordsToKeep() value should be equal 
	 * or greater that this value.
	 */
	@Override
	public int getNumOfPasswordsToRemember(){
		return getAttributeIntegerValueWithDefault("passwordHistory");
	}
	public void setNumOfPasswordsToRemember(Integer passwordHistory){
		// This setter and the later ones without a data type rely on the two-argument setAttribute
		// of the base class.
		setAttribute("passwordHistory", passwordHistory);
	}
	
	/**
	 * Return the number of old passwords to keep. This can be used when auditing of password history is required.
	 * If getNumOfPasswordsToRemember()  value is greater than this value, getNumOfPasswordsToRemember() will
	 * be returned.
	 */
	@Override
	public int getNumOfPasswordsToKeep(){
		
		int passwordsToKeep =  getAttributeIntegerValueWithDefault("passwordHistoryToKeep");
		// Keep is never less than remember: with remember 5 and keep 3, 5 is returned.
		if( passwordsToKeep < getNumOfPasswordsToRemember()){
			passwordsToKeep = getNumOfPasswordsToRemember();
		}
		
		return passwordsToKeep;
		
	}
	public void setNumOfPasswordsToKeep(Integer passwordHistoryToKeep){
		setAttribute("passwordHistoryToKeep", passwordHistoryToKeep);
	}
	
	/**
	 * Returns the minimum number of days since the last password change before the
	 * password may be changed again.
	 */
	public int getMinPasswordAgeDays(){
		return getAttributeIntegerValueWithDefault("passwordMinAgeDays");
	}
	public void setMinPasswordAgeDays(Integer minPasswordAgeDays){
		setAttribute("passwordMinAgeDays", minPasswordAgeDays);
	}
	
	/**
	 * Return the first character is start with which type.
	 * Set 0, Alphabets 
     * Set 1, Numerics 
     * Set 2, Non-Alphanumeric 
	 * @return
	 */
	public int getFirstCharChecking(){
		// 0 requires a letter first, 1 a digit, 2 neither; any other value disables the rule.
		return getAttributeIntegerValueWithDefault("passwordFirstCharChecking");
	}
	public void setFirstCharChecking(Integer firstCharChecking){
		setAttribute("passwordFirstCharChecking", firstCharChecking);
	}
	
	/**
	 * Return the minimum number of alphabets.
	 * @return
	 */
	public int getMinAlphabet(){
		return getAttributeIntegerValueWithDefault("passwordMinAlphabet");
	}
	public void setMinAlphabet(Integer minAlphabet){
		setAttribute("passwordMinAlphabet", minAlphabet);
	}
	
	/**
	 * Return whether allow repeated character or not.
	 * @return
	 */
	public boolean getAllowSequenceChar(){
		return getAttributeBooleanValueWithDefault("passwordAllowSequenceChar");
	}
	public void setAllowSequenceChar(Boolean allowSeqChar){
		setAttribute("passwordAllowSequenceChar", allowSeqChar);
	}
	
	/**
	 * Return whether allow sequential alphabet or not.
	 * @return
	 */
	public boolean getAllowSequenceAlpha(){
		return getAttributeBooleanValueWithDefault("passwordAllowSequenceAlpha");
	}
	public void setAllowSequenceAlpha(Boolean allowSeqAlpha){
		setAttribute("passwordAllowSequenceAlpha", allowSeqAlpha);
	}
	
	/**
	 * Return whether allow sequential numeric or not.
	 * @return
	 */
	public boolean getAllowSequenceNumeric(){
		return getAttributeBooleanValueWithDefault("passwordAllowSequenceNumeric");
	}
	public void setAllowSequenceNumeric(Boolean allowSeqNumeric){
		setAttribute("passwordAllowSequenceNumeric", allowSeqNumeric);
	}
	
	/**
	 * Return the user id rule for passwords. 0 disallows a password same as the user id,
	 * 1 disallows a password containing the user id.
	 * @return
	 */
	public int getAllowSameAsUserId(){
		// 0 rejects a password equal to the user id ignoring case, 1 rejects one containing it;
		// any other value allows both.
		return getAttributeIntegerValueWithDefault("passwordAllowSameAsUserId");
	}
	public void setAllowSameAsUserId(Integer allowSameAsUserId){
		setAttribute("passwordAllowSameAsUserId", allowSameAsUserId);
	}
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.PasswordQualityPolicy;
	}

	/**
	 * Return the class name.
	 */
	@Override
	public String getClassName() {
		return className;
	}
	
	/**
	 * Return the name of the class.
	 * @return
	 */
	public static String className(){
		return className;
	}
	
	/**
	 * Validate the values of attributes before use it.
	 * 
	 */
	@Override
	public void validate() {
		
		int minPwdLen = getMinPasswordLength();
		int maxPwdLen = getMaxPasswordLength();
		
		// Length bounds are checked first; the first rule broken throws and later rules are not
		// checked.
		if(minPwdLen < 1) {
			throw new DataValidationException("minimum password length cannot less than 1");
		} else if(minPwdLen > 16) {
			throw new DataValidationException("minimum password length cannot greater than 16");
		} else if(maxPwdLen < 2) {
			throw new DataValidationException("maximum password length cannot less than 2");
		} else if(maxPwdLen > 64) {
			throw new DataValidationException("maximum password length cannot greater than 64");
		} else if(minPwdLen > maxPwdLen) {
			// Equal minimum and maximum is accepted, fixing the password to one length.
			throw new DataValidationException("minimum password length cannot greater than maximum password");
		}

		int minNonAlpha  = getMinNonAlphanumeric();
		int minNumeric	 = getMinNumeric();
		int minUpper     = getMinUpper();
		int minConsecutive = getConsecutiveLength();
		int numPasswordHistory = getNumOfPasswordsToRemember();
		
		// Each class minimum may be at most the minimum length, so a minimum length of 8 allows at
		// most 8 digits required.
		if(minNonAlpha < 0 || minNonAlpha > minPwdLen) {
			throw new DataValidationException("minimum non-alphanumeric character must greater than 0 and less than " + minPwdLen);
		} else if(minNumeric < 0 || minNumeric > minPwdLen) {
			throw new DataValidationException("minimum numeric character must greater than 0 and less than " + minPwdLen);
		} else if(minUpper < 0 || minUpper > minPwdLen) {
			throw new DataValidationException("minimum upper character must greater than 0 and less than " + minPwdLen);
		} else if(minConsecutive < 0 || minConsecutive > minPwdLen) {
			// A consecutive length of 0 passes here and the checker turns it into the maximum
			// password length.
			throw new DataValidationException("minimum consecutive character allowed must greater than 0 and less than " + minPwdLen);
		} else if(numPasswordHistory < 2 || numPasswordHistory > 16) {
			throw new DataValidationException("number of previous password to remember must greater than 2 and less than 16");
		} else if(getAttributeBooleanValueWithDefault("dictionaryStatus")){
			if(getAttributeStringValueWithDefault("dictionaryFile") == null || getAttributeStringValueWithDefault("dictionaryFile").equals("")){
				throw new DataValidationException("dictionary file cannot empty or null");
			}
		}
			
	}

	

}
