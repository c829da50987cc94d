package com.galtenex.am.core.pwdbasic;

import com.galtenex.accessmatrix.base.system.Timer;
import com.galtenex.accessmatrix.base.util.DateUtil;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class is used to enforce the password policy. <br>
 *         The supported password policy includes:<br><br>
 *         1. The minimum number of lowercase characters<br>
 *         2. The minimum number of uppercase characters<br>
 *         3. The minimum number of numeric characters<br>
 *         4. The minimum number of non-alphanumeric characters<br>
 *         5. Consecutive character length<br>
 *         6. Dictionary checking<br>
 *         7. Minimum password age<br>
 *         8. First character checking<br>
 *         9. Minimum number of alphabets<br>
 *         10. Allow/Disallow repeated characters<br>
 *         11. Allow/Disallow sequential alphabets<br>
 *         12. Allow/Disallow sequential numeric<br>
 *         
 *
 *         For example:<br>
 *         <code>
 *     	
	 *	PasswordQualityPolicy policy = new PasswordQualityPolicy();<br><br>
	 *	// Set password policy here.<br>
	 *	policy.setMinUpper(1);<br>
	 *	policy.setMinLower(1);<br>
	 *	policy.setMinNumeric(1);<br>
	 *	policy.setMinNonAlphanumeric(1);<br>
	 *	policy.setConsecutiveLength(4);<br>
	 *	policy.setDictionaryStatus(true);<br>
	 *	policy.setDictionaryFile("path to dictionary for checking");<br>
	 *	policy.setDictionaryCaseSensitive(false);<br>
	 *	policy.setDictionaryCombination(true);<br>
	 *	policy.setMinPasswordAgeDays(1);<br>
	 *	policy.setFirstCharChecking(AttributeConstant.PASSWORD_FIRST_CHECKING_ALPHABET);<br>
	 *	policy.setMinAlphabet(2);<br>
	 * 	policy.setAllowSequenceChar(Boolean.TRUE);<br>
	 * 	policy.setAllowSequenceAlpha(Boolean.TRUE);<br>
	 * 	policy.setAllowSequenceNumeric(Boolean.TRUE);<br>
	 * 	policy.setAllowSameAsUserId(AttributeConstant.PASSWORD_ALLOW_SAME_AS_USER_ID);<br><br>
	 *	PasswordQualityChecker checker = new PasswordQualityChecker(policy);<br><br>
	 *	// If password quality is passed, checker will not throw DeniedByPolicy exception.<br>
	 *	checker.ensurePasswordQuality(user, newPassword);<br>
	 * </code>
 *
 *
 */
public class PasswordQualityChecker {

	
	private Pattern consecutivePattern;
	private String consecutiveExp;
	private int maxPwdLength;
	private int minPwdLength;
	private int  minNumeric; 
	private int  minNonAlphanumeric;
	private int  minUpper;
	private int  minLower;   
	private int  consecutiveLength;
	private boolean  dictionaryStatus; 
	private String  dictionaryFile;
    private boolean  dictionaryCaseSensitive;  
	private boolean  dictionaryCombination;   
	private int minPasswordAgeDays;
	
	private int firstCharChecking;
	private int minAlphabet;
	private boolean allowSeqChar;
	private boolean allowSeqAlphabet;
	private boolean allowSeqNumeric;
	private int allowSameAsUserId;
	
	private static final Logger log = Logger.getLogger(PasswordQualityChecker.class);
	
	
	/**
     * Assign the password policy to the checker.
     * 
     * @param policy PasswordQualityPolicy
     */
	public PasswordQualityChecker(PasswordQualityPolicy policy){
		
		
		maxPwdLength = policy.getMaxPasswordLength();
		minPwdLength = policy.getMinPasswordLength();
		
		minNumeric = policy.getMinNumeric();
		minNonAlphanumeric = policy.getMinNonAlphanumeric();
		minUpper = policy.getMinUpper();
		minLower = policy.getMinLower();
		consecutiveLength = policy.getConsecutiveLength();	
				
		dictionaryStatus = policy.getDictionaryStatus();
		dictionaryFile = policy.getDictionaryFile();
		dictionaryCaseSensitive = policy.getDictionaryCaseSensitive();
		dictionaryCombination = policy.getDictionaryCombination();
		minPasswordAgeDays = policy.getMinPasswordAgeDays();
		
		firstCharChecking = policy.getFirstCharChecking();
		minAlphabet = policy.getMinAlphabet();
		allowSeqChar = policy.getAllowSequenceChar();
		allowSeqAlphabet = policy.getAllowSequenceAlpha();
		allowSeqNumeric = policy.getAllowSequenceNumeric();
		allowSameAsUserId = policy.getAllowSameAsUserId();		
				
		// A consecutive length below 1 falls back to the maximum password length, so the repeat
		// rule can then only trip on a run longer than any password allowed.
		if( consecutiveLength < 1 ) consecutiveLength = maxPwdLength;
		
		 // The quantifier counts repeats after the first character, so a length of 3 rejects a run
		 // of 4 identical characters, e.g. "aaaa", and accepts "aaa".
		 consecutiveExp = "^.*(.)\\1{" + consecutiveLength + ",}.*$"; 
		 if( log.isDebugEnabled() ) log.debug("compiling regex " + consecutiveExp);
		 // Compiled once per checker, so a policy change needs a new checker to take effect.
		 consecutivePattern = Pattern.compile(consecutiveExp);
		
		
	}
	
    /**
     * Check the password is conform to the password quality check or not.
     * 
     * @param user IUser
     * @param newPassword String
     * @throws DeniedByPolicy
     */
	public void ensurePasswordQuality(IUser user, String newPassword) throws AuthenticationException.DeniedByPolicy{
		
		// Length is checked before any other rule, so a too short or too long password always
		// reports the length policy first.
		if( newPassword.length() < this.minPwdLength || newPassword.length() > this.maxPwdLength )
			throw new AuthenticationException.DeniedByPasswordLengthPolicy( minPwdLength, maxPwdLength);		
		
		// The checks run in this order and the first failure throws, so only one reason is
		// reported per attempt.
		checkAllowSameAsUserId(newPassword, user.getId());
		checkAllowContainUserId(newPassword, user.getId());
		// Only one of the repeated-character and consecutive-pattern checks acts, chosen by
		// allowSeqChar.
		checkRepeatedChars(newPassword);
		checkConsecutivePattern(newPassword);
		// Runs after the length check, so charAt(0) is only reached on an empty password when the
		// minimum length is 0.
		checkFirstChar(newPassword);		
		checkMinAlphaChars(newPassword);
		checkSequenceAlphaChars(newPassword);
		checkSequenceNumericChars(newPassword);

		int upper = 0;
		int lower = 0;
		int numeric = 0;
		int nonAlphanumeric = 0;
		boolean firstOrLastIndex = false;
		
		for(int i = 0; i<newPassword.length(); i++){
			
			char c = newPassword.charAt(i);
			// uppercase [A-Z]
			if(c >= 'A' && c <= 'Z') upper ++;
			// lowercase [a-z], underscore also counts as lowercase
			else if( (c >= 'a' && c <= 'z') || c =='_' ) lower ++;
			// numeric[0-9]
			else if( c >= '0' && c <= '9' ) numeric ++;
			// non-alphanumeric
			else {
				nonAlphanumeric ++;
				// firstOrLastIndex is set here but no check reads it.
				if( i == 0 || i == newPassword.length() - 1 ) firstOrLastIndex = true;
			}
			
			
		}
		
		// Class minimums are tested in this order: non-alphanumeric, numeric, upper, lower.
		if( nonAlphanumeric < minNonAlphanumeric )
			throw new AuthenticationException.DeniedByPasswordMinNonAlphanumCharsPolicy( minNonAlphanumeric );
		if( numeric < minNumeric )
			throw new AuthenticationException.DeniedByPasswordMinNumericCharsPolicy( minNumeric );
		if( upper < minUpper )
			throw new AuthenticationException.DeniedByPasswordMinUppercaseCharsPolicy( minUpper );
		if( lower < minLower )
			throw new AuthenticationException.DeniedByPasswordMinLowercaseCharsPolicy( minLower );
		
	
		// The dictionary lookup runs last, only after every character rule has passed.
		if( dictionaryStatus ){

			try {
				DictionaryPasswordChecker dictionary = DictionaryPasswordChecker.getInstance(this.dictionaryFile, this.dictionaryCaseSensitive);
				
				if(dictionary.isDictionaryWord(newPassword, this.dictionaryCombination,
						this.dictionaryCaseSensitive))
					throw new AuthenticationException.DeniedByPasswordDictionaryPolicy();
			} catch (FileNotFoundException exc) {
				// A missing dictionary file denies the change rather than skipping the dictionary
				// check.
				throw new AuthenticationException.DeniedByPolicy(exc.getMessage() +
						", unable to proceed with dictionary checking");
			}
		}

	}

	/**
     * Whether or not the password may be changed yet for this user
     * and login module. (MinPasswordAgeDays)
     * 
     * @param user IUser
     * @param loginModuleId String
     * @throws DeniedByPolicy
     */
	public void checkPasswordAgeDays(IUser user, String loginModuleId) throws AuthenticationException.DeniedByPolicy{

		ILoginAccount account = user.getLoginAccount(loginModuleId);
		// A forced change, a minimum age of 0, or no recorded last change all skip the age rule.
		if( !account.isForceChangePwd() && this.minPasswordAgeDays != 0
			&& (account.getLastPasswordChanged() != null) ){

			// With a minimum of 1, a change made earlier the same day gives a difference below 1
			// and is denied.
			if( DateUtil.calcDayDiff(Timer.getCurrentTime(), account.getLastPasswordChanged().getTime()) < minPasswordAgeDays )
				throw new AuthenticationException.DeniedByPasswordMinAgeDaysPolicy( this.minPasswordAgeDays );

		}

	}

	/**
     * Check whether the password start with the following pattern 
     * Set 0, Alphabets 
     * Set 1, Numerics 
     * Set 2, Non-Alphanumeric
     * 
     * @param newPassword String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkFirstChar(String newPassword) throws AuthenticationException.DeniedByPolicy{
		
		
		// Any other firstCharChecking value imposes no first-character rule.
		if(firstCharChecking == 0 && !Character.isLetter(newPassword.charAt(0)) )
			throw new AuthenticationException.DeniedByPasswordFirstCharCheckingPolicy( firstCharChecking );
		
		if(firstCharChecking == 1 && !Character.isDigit(newPassword.charAt(0)) )
			throw new AuthenticationException.DeniedByPasswordFirstCharCheckingPolicy( firstCharChecking );
		
		// Mode 2 rejects letters and digits as Character defines them, which includes non-ASCII
		// letters and digits.
		if(firstCharChecking == 2 && Character.isLetterOrDigit(newPassword.charAt(0)) )
			throw new AuthenticationException.DeniedByPasswordFirstCharCheckingPolicy( firstCharChecking );
				
		
		return true;
	}
	
	/**
     * Check whether the minimum alphabets set or not.
     * 
     * @param pwd String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkMinAlphaChars(String pwd) throws AuthenticationException.DeniedByPolicy{
		
		// A minimum of 0 or less turns this check off.
		if( minAlphabet > 0 ){
		
		int alphaCount = 0;
		for(int i=0; i<pwd.length(); i++){
			
			// Character.isLetter counts non-ASCII letters too, unlike the ASCII ranges in
			// ensurePasswordQuality.
			if(Character.isLetter(pwd.charAt(i))) alphaCount++;
			
		}
		
		if(alphaCount < minAlphabet ) 
			throw new AuthenticationException.DeniedByPasswordMinAlphaPolicy( minAlphabet );
		
		}
		
		return true;
	}
	
	/**
     * Check whether the password allow repeated characters or not.
     * 
     * @param pwd String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkRepeatedChars(String pwd) throws AuthenticationException.DeniedByPolicy{
		
		//Check the repeated character		
		if( allowSeqChar ) return true;
		
		// With repeats disallowed, any character seen twice anywhere in the password fails, not
		// only adjacent ones; "abca" is rejected.
		HashSet<String> tmpList = new HashSet<String>();
		
		for(int i = 0; i< pwd.length(); i++){
			
			// Comparison is case-sensitive, so "aA" passes.
			if( tmpList.contains(pwd.substring(i, i + 1)) )
				throw new AuthenticationException.DeniedByPasswordRepeatedCharPolicy();
			else
				tmpList.add(pwd.substring(i, i + 1));
			
		}
		
		return true;
	}
	
	/**
     * Check whether the password allow sequential alphabets or not.
     * 
     * @param pwd String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkSequenceAlphaChars(String pwd) throws AuthenticationException.DeniedByPolicy{
		
		//Check the sequential alphabets	
		if( allowSeqAlphabet ) return true;				
			
		for(int i = 0; i< pwd.length(); i++){
			
			if( i> 0 )
				if( (Character.isLetter(pwd.charAt(i - 1))) && (Character.isLetter(pwd.charAt(i))) &&
					(pwd.charAt(i - 1) + 1) == pwd.charAt(i))
					throw new AuthenticationException.DeniedByPasswordRepeatedAlphabetPolicy();
							
		}		
		
		return true;
	}
	
	/**
     * Check whether the password allow sequential numeric or not.
     * 
     * @param pwd String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkSequenceNumericChars(String pwd) throws AuthenticationException.DeniedByPolicy{
		
		//Check the sequential digits		
		if( allowSeqNumeric ) return true;
		
			
			
		for(int i = 0; i< pwd.length(); i++){
			if( i> 0 )
				
				if( (Character.isDigit(pwd.charAt(i - 1))) && (Character.isDigit(pwd.charAt(i))) &&
					(pwd.charAt(i - 1) + 1) == pwd.charAt(i))
				
					throw new AuthenticationException.DeniedByPasswordRepeatedNumericPolicy();
							
		}
				
		return true;
	}
	
	/**
     * Check whether the password should the same as user id or not.
     * 
     * @param pwd String
     * @param userId String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkAllowSameAsUserId(String pwd, String userId) throws AuthenticationException.DeniedByPolicy{
		
		//Check whether the password should the same as user id
		if( this.allowSameAsUserId == 0 ){
			
			// Case is ignored, so user id "john" also rejects "JOHN".
			if( pwd.equalsIgnoreCase(userId) ) 
				throw new AuthenticationException.DeniedByPasswordDisallowSameAsUserIdPolicy();
			
		}
				
		return true;
	}
	
	/**
     * Check whether the password should contain the user id or not.
     * 
     * @param pwd String
     * @param userId String
     * @return boolean
     * @throws DeniedByPolicy
     */
	public boolean checkAllowContainUserId(String pwd, String userId) throws AuthenticationException.DeniedByPolicy{
		
		//Check whether the password should contain the user id
		if( this.allowSameAsUserId == 1 ){
			
			// Surrounding spaces are trimmed from both values and the match is case-sensitive.
			if( pwd.trim().indexOf(userId.trim()) >= 0 || pwd.trim().indexOf(userId.trim()) >= 0 ) 
				throw new AuthenticationException.DeniedByPasswordDisallowSameAsUserIdPolicy();
			
		}
				
		return true;
	}
	
	/**
     * Check whether the password contain consecutive characters or not.
     * Only applied when repeated characters are allowed.
     * 
     * @param newPassword String
     * @return boolean
     * @throws DeniedByPasswordConsecutiveCharPolicy
     */
	public boolean checkConsecutivePattern(String newPassword) throws AuthenticationException.DeniedByPasswordConsecutiveCharPolicy{
		
		// The run-length rule applies only when repeats are allowed; otherwise checkRepeatedChars
		// already rejects any repeat.
		if( allowSeqChar ){

			Matcher m = this.consecutivePattern.matcher(newPassword);
			if( m.matches() )
				throw new AuthenticationException.DeniedByPasswordConsecutiveCharPolicy( consecutiveLength );

		}

		return true;

	}

}
