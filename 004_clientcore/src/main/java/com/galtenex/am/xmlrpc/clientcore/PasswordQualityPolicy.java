/*
 * Read-only view of a password quality policy: every accessor reads one keyed entry with getint,
 * getboolean, getString or getMap, and no setters are declared. Several keys differ from the
 * method names, so the key string, not the method name, decides which entry is read.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 *  JavaBeans class describing a password quality policy.
 */
public class PasswordQualityPolicy extends AbstractTransferObject
{
	/**
	 * These int codes and the FIRST_CHAR ones below are not referenced inside this class.
	 */
	public final static int PWD_CANNOT_EQUAL = 0;
	public final static int PWD_CANNOT_CONTAIN = 1;
	public final static int PWD_NOT_RESTRICTED = 2;
	
	public final static int FIRST_CHAR_ALPHA = 0;
	public final static int FIRST_CHAR_NUM = 1;
	public final static int FIRST_CHAR_SPECIAL = 2;
	public final static int FIRST_CHAR_ANY = 3;
	
	public String getId(){return getString("id");}
	
	/**
	 * Lengths and minimum counts are plain ints, and this class does not check that a minimum is
	 * at most the maximum.
	 */
	public int getPasswordMaxLength(){return getint("passwordMaxLength");}
	public int getPasswordMinLength(){return getint("passwordMinLength");}
	public int getPasswordMinNonAlphanumeric(){return getint("passwordMinNonAlphanumeric");}
	public int getPasswordMinNumeric(){return getint("passwordMinNumeric");}
	public int getPasswordMinUpper(){return getint("passwordMinUpper");}
	public int getPasswordMinLower(){return getint("passwordMinLower");}
	public int getPasswordConsecutiveCharacterLength(){return getint("passwordConsecutiveCharacterLength");}

	/**
	 * Reads the dictionaryStatus key.
	 */
	public boolean isDictionaryEnabled(){return getboolean("dictionaryStatus");}
	public String getDictionaryFile(){return getString("dictionaryFile");}
	public boolean isDictionaryCaseSensitive(){return getboolean("dictionaryCaseSensitive");}
	public boolean isDictionaryCombination(){return getboolean("dictionaryCombination");}
	
	/**
	 * getPasswordsToRemember reads passwordHistory, and getPasswordsToKeep reads
	 * passwordHistoryToKeep.
	 */
	public int getPasswordsToRemember(){return getint("passwordHistory");}
	public int getPasswordsToKeep(){return getint("passwordHistoryToKeep");}
	public int getPasswordMinAgeDays(){return getint("passwordMinAgeDays");}
	public int getPasswordFirstCharChecking(){return getint("passwordFirstCharChecking");}
	public int getPasswordMinAlphabet(){return getint("passwordMinAlphabet");}
	public boolean isPasswordAllowSequenceChar(){return getboolean("passwordAllowSequenceChar");}
	public boolean isPasswordAllowSequenceAlpha(){return getboolean("passwordAllowSequenceAlpha");}
	public boolean isPasswordAllowSequenceNumeric(){return getboolean("passwordAllowSequenceNumeric");}
	public int getPasswordAllowSameAsUserId(){return getint("passwordAllowSameAsUserId");}
	
	/**
	 * The map is returned raw and untyped, and the annotation silences the unchecked warning
	 * rather than checking entry types.
	 */
	@SuppressWarnings("unchecked")
	public Map getCustomAttributes(){return getMap("customAttributes");}
}
