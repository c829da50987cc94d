/*
 * Defines the contract for a domain's configuration: string keys for each setting, and
 * AttributeDefinition objects that pair a key with a data type, an encryption flag and, where set,
 * a default value, a choice list, a floor or a ceiling. The definitions are built once, when the
 * interface is initialized. They are gathered into ATTRIBUTE_DEFINITIONS, which is then turned
 * into ATTRIBUTE_DEFINITIONS_MAP, so both depend on the textual order of the fields above them.
 * The abstract methods declare getters for session, token management, LDAP pool, query and
 * concurrency settings, plus edit(), which returns an IEditableDomain. Time constants come in two
 * units: the *_in_ms constants and HALF_AN_HOUR_MILIS are milliseconds, and the other named
 * durations are seconds.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant.ConcurrentSessionPolicy;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenConsts.ModelFunctionMap;

import java.util.List;
import java.util.Map;

/**
 * Every field here is implicitly public static final because it lives in an interface, so
 * implementing classes and callers share one set of keys and definition objects, created when the
 * interface is first initialized.
 */
public interface IDomain extends IBaseObject {

	/**
	 * These session keys are passed again as names to the session definitions further down, so
	 * each key and its definition carry the same string; all four hold seconds except the cache
	 * size, which is a count.
	 */
	public static final String _ATTR_SessionCacheSize           = "_SessionCacheSize";                  // Do not change value
	public static final String _ATTR_SessionIdleTimeSeconds     = "_SessionIdleTimeSeconds";            // Do not change value
	public static final String _ATTR_SessionLifeTimeSeconds     = "_SessionLifeTimeSeconds";            // Do not change value
	public static final String _ATTR_E2EESessionLifeTimeSeconds = "_E2EESessionLifeTimeSeconds";        // Do not change value
	
	/**
	 * DEF_DisplayLegalBanner and DEF_QUERY_LIMIT below take their names from these two keys.
	 */
	public static final String ATTR_DisplayLegalBanner   = "DisplayLegalBanner";   // Do not change value
	public static final String ATTR_QueryLimit           = "QueryLimit";           // Do not change value
	
	/**
	 * Each of these keys names a DEF_ definition further down, which holds the default value and
	 * the allowed range or pattern.
	 */
	public static final String ATTR_MinUserIdLength 	 = "MinUserIdLength";        // Do not change value
	public static final String ATTR_MaxUserIdLength 	 = "MaxUserIdLength";        // Do not change value
	public static final String ATTR_UserIdCharset   	 = "UserIdCharset";          // Do not change value
	
	/**
	 * Each setter call returns an AttributeDefinition, so the default value, choice list and
	 * bounds chain onto the constructor in one field initializer; here the default is
	 * Boolean.FALSE.
	 */
	public static final AttributeDefinition DEF_UUID_Prefixed = new AttributeDefinition("IsUUIDPrefixed", 
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(Boolean.FALSE);
	
	/**
	 * Integer defaults sit beside string choice lists; in this UUID group each default also
	 * appears in its list (10 is among "8","10","12","16","22"), which keeps the default a valid
	 * choice.
	 */
	public static final AttributeDefinition DEF_UUID_Length_For_User_N_Token = new AttributeDefinition("UUIDLengthForUserToken", 
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(10).setChoiceList(new String[] {"8","10","12","16","22"}); 
	
	public static final AttributeDefinition DEF_UUID_Length_For_Group_N_Segment = new AttributeDefinition("UUIDLengthForGroupSegment", 
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(8).setChoiceList(new String[] {"5", "6", "8","10","12","16","22"});

	public static final AttributeDefinition DEF_UUID_Length_For_Applications = new AttributeDefinition("UUIDLengthForApplications", 
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(4).setChoiceList(new String[] {"4","5","6","8","10"});
	
	public static final AttributeDefinition DEF_UUID_Length_For_Authn_Authz = new AttributeDefinition("UUIDLengthForAuhnNAuthz", 
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(2).setChoiceList(new String[] {"2","3","4"});
	
	/**
	 * Default 5 is one of "3","4","5","6","8","10"; the five length definitions differ only in
	 * name, default and choice list.
	 */
	public static final AttributeDefinition DEF_UUID_Length_Default = new AttributeDefinition("UUIDLengthDefaultLength", 
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(5).setChoiceList(new String[] {"3","4","5","6","8","10"});
	
	/**
	 * Each LDAP pool key is this prefix plus a dot and a suffix, e.g. ATTR_LDAP_POOL_maxsize is
	 * "ldap.connect.pool.maxsize"; changing the prefix renames all seven keys at once.
	 */
	public static final String PREFIX_ATTR_LDAP_POOL         = "ldap.connect.pool";
	public static final String ATTR_LDAP_POOL_authentication = PREFIX_ATTR_LDAP_POOL + ".authentication";
	public static final String ATTR_LDAP_POOL_debug          = PREFIX_ATTR_LDAP_POOL + ".debug";
	public static final String ATTR_LDAP_POOL_initsize       = PREFIX_ATTR_LDAP_POOL + ".initsize";
	public static final String ATTR_LDAP_POOL_maxsize        = PREFIX_ATTR_LDAP_POOL + ".maxsize";
	public static final String ATTR_LDAP_POOL_prefsize       = PREFIX_ATTR_LDAP_POOL + ".prefsize";
	public static final String ATTR_LDAP_POOL_protocol       = PREFIX_ATTR_LDAP_POOL + ".protocol";
	public static final String ATTR_LDAP_POOL_timeout        = PREFIX_ATTR_LDAP_POOL + ".timeout";
	
	/**
	 * Each of these three keys names one of the global token management definitions below.
	 */
	public static final String _ATTR_TokenMgtIsVerifyingAfterResync                   = "TokenMgtIsVerifyingAfterResync";  // Do not change value
	public static final String _ATTR_TokenMgtTokenSharingAllowed                   = "TokenMgtTokenSharingAllowed";  // Do not change value
	public static final String _ATTR_TokenMgtTokenSharingAllowedIfSameAttributes   = "TokenMgtTokenSharingAllowedIfSameAttributes";  // Do not change value

	/**
	 * Names the multistring definition whose default encodes vendors, functions and model patterns
	 * in one flat array.
	 */
	public static final String _ATTR_TokenMgtVendorModelFunctionMap     = "TokenMgtVendorModelFunctionMap";      // Do not change value

	/**
	 * The delete-function key feeds the definition _DEF_TokenImportDeleteTokenToGrpFunction, so
	 * field name and key text differ for that entry.
	 */
	public static final String _ATTR_TokenImportNumberOfKeyComponents   = "TokenImportNumberOfKeyComponents";  // Do not change value
	public static final String _ATTR_TokenImportShowExtKeys             = "TokenImportShowExtKeys";            // Do not change value
	public static final String _ATTR_TokenImportAssignTokenToGrpFunction = "TokenImportAssignTokenToGrpFunction"; // Do not change value
	public static final String _ATTR_TokenImportDeleteTokenFunction      = "TokenImportDeleteTokenFunction";      // Do not change value
	public static final String _ATTR_TokenImportImportPinFunction        = "TokenImportImportPinFunction";        // Do not change value
	public static final String _ATTR_TokenImportPinMailerFunction        = "TokenImportPinMailerFunction";        // Do not change value

	/**
	 * _DEF_TokenMgtRestrictOneTokenPerUser defaults to false and
	 * DEF_NumberOfAssignableTokensToUser defaults to 5 with a ceiling of 10.
	 */
	public static final String _ATTR_TokenMgtRestrictOneTokenPerUser     = "TokenMgtRestrictOneTokenPerUser";      // Do not change value
	public static final String ATTR_NumberOfAssignableTokensToUser     = "NumberOfAssignableTokensToUser";      // Do not change value
	
	/**
	 * The definitions built from these keys each hold a list of model patterns for one token
	 * function: resync, static password reset or unlock.
	 */
	public static final String _ATTR_TokenVascoResyncModel               = "TokenVascoResyncModel";               // Do not change value
	public static final String _ATTR_TokenVascoResetStaticPasswordModel  = "TokenVascoResetStaticPasswordModel";  // Do not change value
	public static final String _ATTR_TokenVascoUnlockModel               = "TokenVascoUnlockModel";               // Do not change value
	
	public static final String ATTR_PreloadTokenBatch                   = "PreloadTokenBatch";                   // Do not change value

	/**
	 * The status definitions built from these keys take their choices from
	 * ObjectStatus.values(ObjectClass.Token), so their choice lists follow the Token statuses in
	 * that enum.
	 */
	public static final String ATTR_TokenStatusDisplayList = "TokenStatusDisplayList"; 
	public static final String ATTR_TokenStatusAfterTokenUnassign = "TokenStatusAfterTokenUnassign";
	public static final String ATTR_TokenStatusAfterTokenAssign = "TokenStatusAfterTokenAssign";
	public static final String ATTR_TokenAssignableStatuses = "TokenAssignableStatuses";

	/**
	 * The connection definitions in this group are plain strings with no default value or choice
	 * list.
	 */
	public static final AttributeDefinition DEF_NAFEndPointURL = new AttributeDefinition("NAFEndPointURL", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_SSLClientTrustStorePath = new AttributeDefinition("SSLClientTrustStorePath", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * The two password definitions in this group are the only ones in this interface flagged
	 * EncryptionFlag.YES; the path and URL entries use EncryptionFlag.NO.
	 */
	public static final AttributeDefinition DEF_SSLClientTrustStorePassword = new AttributeDefinition("SSLClientTrustStorePassword", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	public static final AttributeDefinition DEF_SSLClientKeyStorePath = new AttributeDefinition("SSLClientKeyStorePath", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_SSLClientKeyStorePassword = new AttributeDefinition("SSLClientKeyStorePassword", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	/**
	 * Takes its choices from an object class through setObjectClassChoiceList rather than from a
	 * fixed string array.
	 */
	public static final AttributeDefinition DEF_ServiceProviderId = new AttributeDefinition("ServiceProviderId", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(ObjectClass.NAFServiceProvider);
	public static final AttributeDefinition DEF_AuthenticationOperatorId = new AttributeDefinition("AuthenticationOperatorId", 
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	
	// Global Token Management Settings
	
	public static final AttributeDefinition _DEF_TokenMgtIsVerifyingAfterResync = new AttributeDefinition
	 		(_ATTR_TokenMgtIsVerifyingAfterResync, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false, "LblTokenMgtIsVerifyingAfterResync")
	 			.setDefaultValue(Boolean.FALSE);
	
	/**
	 * Like verify-after-resync above, sharing defaults to Boolean.FALSE; these definitions pass
	 * their Lbl string as a fifth constructor argument, while the import definitions below set
	 * theirs through setNameLabel.
	 */
	public static final AttributeDefinition _DEF_TokenMgtTokenSharingAllowed = new AttributeDefinition
	 		(_ATTR_TokenMgtTokenSharingAllowed, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false, "LblTokenMgtTokenSharingAllowed")
	 			.setDefaultValue(Boolean.FALSE);
	
	/**
	 * A MULTISTRING with no default value set, unlike the two boolean settings beside it.
	 */
	public static final AttributeDefinition _DEF_TokenMgtTokenSharingAllowedIfSameAttributes = new AttributeDefinition
	 		(_ATTR_TokenMgtTokenSharingAllowedIfSameAttributes, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false, "LblTokenMgtTokenSharingAllowedIfSameAttributes");
	
	// "$V" starts a vendor, "$F" starts a function followed by the model patterns it applies to
	public static final AttributeDefinition _DEF_TokenMgtVendorModelFunctionMap = new AttributeDefinition
	 		(_ATTR_TokenMgtVendorModelFunctionMap, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false, "LblTokenMgtVendorModelFunctionMap")
		.setDefaultValue( new String[] 
		 		   {"$V","VASCO"			,"$F",TokenConsts.TokenFunctions.UNLOCK.name()		, "DP[0-9]{3,5}"    ,"$F",TokenConsts.TokenFunctions.RESYNC.name()			,"(DP)?GO[0-9]+","DP[0-9]{3,5}",".*"                ,"$F",TokenConsts.TokenFunctions.RESET_STATIC_PWD.name()  ,"(DP)?GO[0-9]+"
		 	   ,"$V","VASCO_FM_ERACOM"	,"$F",TokenConsts.TokenFunctions.UNLOCK.name()		, "DP[0-9]{3,5}"    ,"$F",TokenConsts.TokenFunctions.RESYNC.name()			,"(DP)?GO[0-9]+","DP[0-9]{3,5}",".*"                ,"$F",TokenConsts.TokenFunctions.RESET_STATIC_PWD.name()  ,"(DP)?GO[0-9]+"
		 	   ,"$V","VASCO_FM_NCIPHER"	,"$F",TokenConsts.TokenFunctions.UNLOCK.name()		, "DP[0-9]{3,5}"    ,"$F",TokenConsts.TokenFunctions.RESYNC.name()			,"(DP)?GO[0-9]+","DP[0-9]{3,5}",".*"                ,"$F",TokenConsts.TokenFunctions.RESET_STATIC_PWD.name()  ,"(DP)?GO[0-9]+"
		 	   ,"$V","VASCO_MULTI_DEVICE"	,"$F",TokenConsts.TokenFunctions.UNLOCK.name()		, "DP[0-9]{3,5}"    ,"$F",TokenConsts.TokenFunctions.RESYNC.name()			,"(DP)?GO[0-9]+","DP[0-9]{3,5}",".*"                ,"$F",TokenConsts.TokenFunctions.RESET_STATIC_PWD.name()  ,"(DP)?GO[0-9]+"
		 	   ,"$V","RSA"             	,"$F",TokenConsts.TokenFunctions.RESYNC.name()     	,".*"
		 	   ,"$V","OATH"            	,"$F",TokenConsts.TokenFunctions.RESYNC.name()     	,".*"
		 	   ,"$V","BRTOKEN"			,"$F",TokenConsts.TokenFunctions.RESYNC.name()		, ".*"
		 	   ,"$V","BRTOKEN_FM_SAFENET"	,"$F",TokenConsts.TokenFunctions.UNLOCK.name()		, ".*","$F",TokenConsts.TokenFunctions.RESYNC.name()			,".*",
		 	   "$V","NAF_EXTERNAL"		,"$F",TokenConsts.TokenFunctions.RESYNC.name()		, ".*"
		 	   ,"$V","SHDLDC"           ,"$F",TokenConsts.TokenFunctions.RESYNC.name() ,".*"
		 	   
		 	   ,"$F",TokenConsts.TokenFunctions.ACTIVATE.name(),".*"
		 	   ,"$F",TokenConsts.TokenFunctions.UNLOCK.name(),".*"
		 	   } )
		;

	/**
	 * Defaults to 1 key component, boxed through new Integer rather than autoboxing; the label is
	 * attached afterwards with setNameLabel.
	 */
	public static final AttributeDefinition _DEF_TokenImportNumberOfKeyComponents = new AttributeDefinition
	 		(_ATTR_TokenImportNumberOfKeyComponents, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false) 
	 	.setDefaultValue(new Integer(1)).setNameLabel("Lbl_TokenImportNumberOfKeyComponents");
	
	public static final AttributeDefinition _DEF_TokenImportShowExtKeys = new AttributeDefinition
	 		(_ATTR_TokenImportShowExtKeys, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false) 
	 	.setDefaultValue(Boolean.FALSE).setNameLabel("Lbl_TokenImportShowExtKeys");
	
	/**
	 * Of the four import function switches, assign and delete default to Boolean.TRUE, while PIN
	 * import and PIN mailer default to Boolean.FALSE.
	 */
	public static final AttributeDefinition _DEF_TokenImportAssignTokenToGrpFunction = new AttributeDefinition
	 		(_ATTR_TokenImportAssignTokenToGrpFunction, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	 	.setDefaultValue(Boolean.TRUE).setNameLabel("Lbl_TokenImportAssignTokenToGrpFunction");
	
	public static final AttributeDefinition _DEF_TokenImportDeleteTokenToGrpFunction = new AttributeDefinition
		(_ATTR_TokenImportDeleteTokenFunction, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false) 
	 	.setDefaultValue(Boolean.TRUE).setNameLabel("Lbl_TokenImportDeleteTokenFunction");
	
	public static final AttributeDefinition _DEF_TokenImportImportPinFunction = new AttributeDefinition
		(_ATTR_TokenImportImportPinFunction, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false) 
	 	.setDefaultValue(Boolean.FALSE).setNameLabel("Lbl_TokenImportImportPinFunction");
	
	public static final AttributeDefinition _DEF_TokenImportPinMailerFunction = new AttributeDefinition
		(_ATTR_TokenImportPinMailerFunction, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false) 
	 	.setDefaultValue(Boolean.FALSE).setNameLabel("Lbl_TokenImportPinMailerFunction");
	
	/**
	 * These three patterns are the same ones listed for RESYNC in the vendor map default above.
	 * Read as regular expressions, "(DP)?GO[0-9]+" accepts "GO6" and "DPGO6", "DP[0-9]{3,5}"
	 * accepts "DP270" but not "DP27", and ".*" accepts any model string.
	 */
	public static final AttributeDefinition _DEF_TokenVascoResyncModel = new AttributeDefinition
		(_ATTR_TokenVascoResyncModel, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false, "LblTokenVascoResyncModel") 
	 	.setDefaultValue( new String[] {"(DP)?GO[0-9]+","DP[0-9]{3,5}",".*"})
	 	;
	
	/**
	 * Only the "(DP)?GO[0-9]+" pattern is listed, matching the RESET_STATIC_PWD entries of the
	 * vendor map.
	 */
	public static final AttributeDefinition _DEF_TokenVascoResetStaticPasswordModel = new AttributeDefinition
		(_ATTR_TokenVascoResetStaticPasswordModel, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false, "LblTokenVascoResetStaticPasswordModel") 
	 	.setDefaultValue( new String[] {"(DP)?GO[0-9]+"} )
	 	;
	
	/**
	 * Only "DP[0-9]{3,5}" is listed, DP followed by three to five digits, matching the UNLOCK
	 * entries of the vendor map.
	 */
	public static final AttributeDefinition _DEF_TokenVascoUnlockModel = new AttributeDefinition
		(_ATTR_TokenVascoUnlockModel, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false, "LblTokenVascoUnlockModel") 
	 	.setDefaultValue( new String[] {"DP[0-9]{3,5}"})
	 	;
	
	
	/**
	 * Has a choice list but no default value.
	 */
	public static final AttributeDefinition DEF_TokenStatusDisplayList = new AttributeDefinition
	 		(ATTR_TokenStatusDisplayList, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false)
	 		.setChoiceList(ObjectStatus.values(ObjectClass.Token));
	
	/**
	 * The default is stored as ObjectStatus.Unassigned.name(), a String, so it follows the enum
	 * constant's name if that is renamed.
	 */
	public static final AttributeDefinition DEF_TokenStatusAfterTokenUnassign = new AttributeDefinition
	 		(ATTR_TokenStatusAfterTokenUnassign, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
	 		.setChoiceList(ObjectStatus.values(ObjectClass.Token))
	 		.setDefaultValue(ObjectStatus.Unassigned.name());
	
	/**
	 * The default is the literal "NoChange" rather than an ObjectStatus name, so enum changes do
	 * not alter it.
	 */
	public static final AttributeDefinition DEF_TokenStatusAfterTokenAssign = new AttributeDefinition
	 		(ATTR_TokenStatusAfterTokenAssign, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
	 		.setChoiceList(ObjectStatus.values(ObjectClass.Token))
	 		.setDefaultValue("NoChange");

	// TOKEN STATUS
	
	public static final AttributeDefinition DEF_TokenStatusIfThresholdExceeded = new AttributeDefinition
	 		("TokenStatusIfThresholdExceeded", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
	 		.setDefaultValue(ObjectStatus.Locked.name())
	 		.setChoiceList(ObjectStatus.values(ObjectClass.Token));
	
	/**
	 * Defaults to Activated and PreActivation; DEF_TokenAssignableStatuses below defaults to the
	 * same two plus Locked.
	 */
	public static final AttributeDefinition DEF_TokenStatusForUsableFunctions = new AttributeDefinition
	 		("TokenStatusForUsableFunctions", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false)
	 		.setChoiceList(ObjectStatus.values(ObjectClass.Token))
	 		.setDefaultValue(new String[] { ObjectStatus.Activated.name(),ObjectStatus.PreActivation.name()});

	/**
	 * Uses the five-argument constructor with true and a label, and sets the default before the
	 * choice list; the order of the chained calls differs from the other status definitions.
	 */
	public static final AttributeDefinition DEF_TokenAssignableStatuses = new AttributeDefinition
	 		(ATTR_TokenAssignableStatuses, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true, "Lbl_TokenAssignableStatuses")
	 		.setDefaultValue(new String[] { ObjectStatus.Activated.name(),ObjectStatus.PreActivation.name(), ObjectStatus.Locked.name()})
	 		.setChoiceList(ObjectStatus.values(ObjectClass.Token));

	// Do not change value
	public static final AttributeDefinition _DEF_TokenMgtRestrictOneTokenPerUser = new AttributeDefinition
	(_ATTR_TokenMgtRestrictOneTokenPerUser, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	 	.setDefaultValue(false);
  
	/**
	 * The count defaults to 5 and has a ceiling of 10 but no floor.
	 */
	public static final AttributeDefinition DEF_NumberOfAssignableTokensToUser = new AttributeDefinition
	(ATTR_NumberOfAssignableTokensToUser, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(new Integer(5)).setCeiling(new Integer(10));

	
	/**
	 * Declared without public, but as interface fields they are still public static final. The
	 * millisecond values are ONE_MINUTE_in_ms = 60,000, ONE_HOUR_in_ms = 3,600,000 and
	 * ONE_DAY_in_ms = 86,400,000, all well within int range.
	 */
	static final String GLOBAL_SETTING = "Global Setting";
	static final int ONE_MINUTE_in_ms = 1000 * 60;
	static final int ONE_HOUR_in_ms = ONE_MINUTE_in_ms * 60;
	static final int ONE_DAY_in_ms = ONE_HOUR_in_ms * 24;
	/**
	 * These are seconds: TEN_DAYS = 864,000, EIGHT_HOURS = 28,800, TWO_MINUTES = 120, FIVE_MINUTES
	 * = 300, TEN_MINUTES = 600, ONE_HOUR = 3,600. The session definitions use them, so an _in_ms
	 * constant put in their place would be 1000 times too large.
	 */
	static final int TEN_DAYS = 3600 * 24 * 10;
	static final int EIGHT_HOURS = 3600 * 8;
	static final int TWO_MINUTES = 60 * 2 ;
	static final int FIVE_MINUTES = 60 * 5 ;
	static final int TEN_MINUTES = 60 * 10 ;
	static final int ONE_HOUR = 3600;

	//  Session Management
	public static final AttributeDefinition _DEF_SessionCacheSize = new AttributeDefinition
		 (_ATTR_SessionCacheSize,AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		 .setDefaultValue(new Integer(20000)).setFloor(new Integer(5000)).setCeiling(new Integer(200000));

	/**
	 * Idle timeout defaults to 600 seconds with a floor of 120 and no ceiling. The cache size
	 * definition above defaults to 20,000 entries, between a floor of 5,000 and a ceiling of
	 * 200,000.
	 */
	public static final AttributeDefinition _DEF_SessionIdleTimeSeconds = new AttributeDefinition
		 (_ATTR_SessionIdleTimeSeconds, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		 .setDefaultValue(TEN_MINUTES).setFloor(TWO_MINUTES); 
	
	/**
	 * Lifetime defaults to 28,800 seconds (eight hours), bounded by 120 below and 864,000 (ten
	 * days) above.
	 */
	public static final AttributeDefinition _DEF_SessionLifeTimeSeconds = new AttributeDefinition
		 (_ATTR_SessionLifeTimeSeconds, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		 .setDefaultValue(EIGHT_HOURS).setFloor(TWO_MINUTES).setCeiling(TEN_DAYS);
	
	/**
	 * Named with a string literal instead of a key constant; its default is 0, and it has no floor
	 * or ceiling.
	 */
	public static final AttributeDefinition _DEF_SessionLifeTimeSecondsForNonInteractive = new AttributeDefinition
		("_SessionLifeTimeSecondsForNonInteractive", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		 .setDefaultValue(new Integer(0));
	
	/**
	 * Defaults to 600 seconds, between a floor of 300 and a ceiling of 3,600.
	 */
	public static final AttributeDefinition _DEF_E2EESessionLifeTimeSeconds = new AttributeDefinition
		 (_ATTR_E2EESessionLifeTimeSeconds, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		 .setDefaultValue(TEN_MINUTES).setFloor(FIVE_MINUTES).setCeiling(ONE_HOUR);
	
	/**
	 * The boolean default true is autoboxed, as are the int defaults and bounds in the following
	 * definitions.
	 */
	public static final AttributeDefinition DEF_DisplayLegalBanner = new AttributeDefinition(IDomain.ATTR_DisplayLegalBanner, AttributeTO.DataType.BOOLEAN,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(true);
	
	/**
	 * Minimum length defaults to 2 within 1..32; maximum length below defaults to 20 within 8..64,
	 * and these definitions set no bound between the two values.
	 */
	public static final AttributeDefinition DEF_MinUserIdLength = new AttributeDefinition(IDomain.ATTR_MinUserIdLength, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(2).setFloor(1).setCeiling(32);
	
	public static final AttributeDefinition DEF_MaxUserIdLength = new AttributeDefinition(IDomain.ATTR_MaxUserIdLength, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(20).setFloor(8).setCeiling(64);
	
	/**
	 * Read as a regular expression, the default "[a-zA-Z0-9]+" accepts one or more ASCII letters
	 * or digits, so "abc123" fits and "a.b" or an empty id does not.
	 */
	public static final AttributeDefinition DEF_UserIdCharset = new AttributeDefinition(IDomain.ATTR_UserIdCharset, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue("[a-zA-Z0-9]+");
	
	/**
	 * The default holds two space-separated words in one STRING value.
	 */
	public static final AttributeDefinition DEF_LDAP_POOL_authentication = new AttributeDefinition
	 		(ATTR_LDAP_POOL_authentication,AttributeTO.DataType.STRING, 
	 		AttributeTO.EncryptionFlag.NO, false).setDefaultValue("none simple");
	
	/**
	 * Offers "fine" and "all" as choices and sets no default.
	 */
	public static final AttributeDefinition DEF_LDAP_POOL_debug = new AttributeDefinition
	 		(ATTR_LDAP_POOL_debug,AttributeTO.DataType.STRING, 
	 		AttributeTO.EncryptionFlag.NO, false).setChoiceList(new String[] { "fine", "all" });
	
	/**
	 * The three pool sizes share a floor of 0, with defaults init 1, preferred 5 and max 10;
	 * nothing in these definitions ties one size to another.
	 */
	public static final AttributeDefinition DEF_LDAP_POOL_initsize = new AttributeDefinition
	 		(ATTR_LDAP_POOL_initsize,AttributeTO.DataType.INTEGER, 
	 		AttributeTO.EncryptionFlag.NO, false).setFloor(0).setDefaultValue(1);
	
	public static final AttributeDefinition DEF_LDAP_POOL_maxsize = new AttributeDefinition
	 		(ATTR_LDAP_POOL_maxsize,AttributeTO.DataType.INTEGER, 
	 		AttributeTO.EncryptionFlag.NO, false).setFloor(0).setDefaultValue(10);
	
	public static final AttributeDefinition DEF_LDAP_POOL_prefsize = new AttributeDefinition
	 		(ATTR_LDAP_POOL_prefsize,AttributeTO.DataType.INTEGER, 
	 		AttributeTO.EncryptionFlag.NO, false).setFloor(0).setDefaultValue(5);
	
	public static final AttributeDefinition DEF_LDAP_POOL_protocol = new AttributeDefinition
	 		(ATTR_LDAP_POOL_protocol,AttributeTO.DataType.STRING, 
	 		AttributeTO.EncryptionFlag.NO, false).setDefaultValue("plain");
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 milliseconds, unlike the second-based session values above.
	 */
	public static final int HALF_AN_HOUR_MILIS = 30 * 60 * 1000;
	public static final AttributeDefinition DEF_LDAP_POOL_timeout = new AttributeDefinition
	 		(ATTR_LDAP_POOL_timeout,AttributeTO.DataType.INTEGER, 
	 		AttributeTO.EncryptionFlag.NO, false).setDefaultValue(HALF_AN_HOUR_MILIS);
	
	/**
	 * Defaults to Boolean.FALSE; isSessionPersistent is the matching getter name below.
	 */
	public static final AttributeDefinition DEF_SESSION_PERSISTENCE = new AttributeDefinition
	 		("SessionPersistence",AttributeTO.DataType.BOOLEAN, 
	 		AttributeTO.EncryptionFlag.NO, false).setDefaultValue( Boolean.FALSE );
	
	/**
	 * Choices and default are built from ConcurrentSessionPolicy names, so the stored strings
	 * follow the enum constants, while getConcurrentSessionPolicy returns the enum type itself.
	 */
	public static final AttributeDefinition DEF_SESSION_CONCURRENCY = new AttributeDefinition
			( "SessionConcurrency",AttributeTO.DataType.STRING, 
					AttributeTO.EncryptionFlag.NO, false).setDefaultValue( ConcurrentSessionPolicy.Allow.name()).setChoiceList(
							new String[] { ConcurrentSessionPolicy.Allow.name(), 
									ConcurrentSessionPolicy.Disallow.name(), 
									ConcurrentSessionPolicy.KillExistingSessions.name(),
									ConcurrentSessionPolicy.OptionToKillExistingSessions.name()}
							);

	/**
	 * Defaults to 200, with no floor or ceiling set.
	 */
	public static final AttributeDefinition DEF_QUERY_LIMIT = new AttributeDefinition
	 		(ATTR_QueryLimit,AttributeTO.DataType.INTEGER, 
	 			AttributeTO.EncryptionFlag.NO, false).setDefaultValue( 200 );
	
	public static final AttributeDefinition DEF_PRELOAD_TOKEN_BATCH = new AttributeDefinition
	 		(ATTR_PreloadTokenBatch,AttributeTO.DataType.BOOLEAN, 
		 		AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);
	
	/**
	 * Static fields initialize in textual order, so each element must be declared above this array
	 * or its reference would not compile; new definitions reach the map below only once they are
	 * added here.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			_DEF_SessionCacheSize,
			_DEF_SessionIdleTimeSeconds,
			_DEF_SessionLifeTimeSeconds,
			_DEF_SessionLifeTimeSecondsForNonInteractive,
			_DEF_E2EESessionLifeTimeSeconds,
			DEF_DisplayLegalBanner,
			DEF_MinUserIdLength,
			DEF_MaxUserIdLength,
			DEF_UserIdCharset,
			_DEF_TokenMgtIsVerifyingAfterResync,
			_DEF_TokenMgtTokenSharingAllowed,
			_DEF_TokenMgtTokenSharingAllowedIfSameAttributes,
			_DEF_TokenMgtVendorModelFunctionMap,
			_DEF_TokenMgtRestrictOneTokenPerUser,
			_DEF_TokenImportNumberOfKeyComponents,
			_DEF_TokenImportShowExtKeys,
			_DEF_TokenImportAssignTokenToGrpFunction,
			_DEF_TokenImportDeleteTokenToGrpFunction,
			_DEF_TokenImportImportPinFunction,
			_DEF_TokenImportPinMailerFunction,
			_DEF_TokenVascoResetStaticPasswordModel,
			_DEF_TokenVascoResyncModel,
			_DEF_TokenVascoUnlockModel,
			DEF_TokenStatusDisplayList,
			DEF_TokenStatusAfterTokenUnassign,
			DEF_TokenStatusAfterTokenAssign,
			DEF_TokenStatusIfThresholdExceeded,
			DEF_TokenStatusForUsableFunctions,
			DEF_TokenAssignableStatuses,
			DEF_NumberOfAssignableTokensToUser,
			DEF_LDAP_POOL_authentication,
			DEF_LDAP_POOL_debug,
			DEF_LDAP_POOL_initsize,
			DEF_LDAP_POOL_maxsize,
			DEF_LDAP_POOL_prefsize,
			DEF_LDAP_POOL_protocol,
			DEF_LDAP_POOL_timeout,
			DEF_SESSION_PERSISTENCE,
			DEF_SESSION_CONCURRENCY,
			DEF_PRELOAD_TOKEN_BATCH,
			DEF_UUID_Length_Default,
			DEF_UUID_Length_For_User_N_Token,
			DEF_UUID_Prefixed,
			DEF_UUID_Length_For_Group_N_Segment,
			DEF_UUID_Length_For_Applications,
			DEF_UUID_Length_For_Authn_Authz,
			DEF_NAFEndPointURL,
			DEF_SSLClientTrustStorePath,
			DEF_SSLClientTrustStorePassword,
			DEF_SSLClientKeyStorePath,
			DEF_SSLClientKeyStorePassword,
			DEF_ServiceProviderId,
			DEF_AuthenticationOperatorId
	};
	
	/**
	 * Built once from ATTRIBUTE_DEFINITIONS by AttributeDefinition.arrayAsDefinitionMap, so it
	 * must stay below the array it reads.
	 */
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public static final String SSF_POLICY_ID = "SSFPolicy";

	/**
	 * The only method here that returns an IEditableDomain; every other method takes no arguments
	 * and returns a value.
	 */
	IEditableDomain edit();

	/**
	 * Named after the session definitions above; those definitions hold seconds, except the cache
	 * size, which is a count.
	 */
	int getSessionCacheSize();
	int getSessionIdleTimeoutInSeconds();
	int getSessionLifeTimeInSeconds();
	int getSessionLifeTimeInSecondsForNonInteractive();
	
	boolean isTokenMgtVerifyingAfterResync();
	boolean isTokenMgtTokenSharingAllowed();

	/**
	 * Returns a String array, matching the MULTISTRING type of the sharing-attributes definition.
	 */
	String[] getTokenMgtTokenSharingAllowedIfSameAttributes();

	List<ModelFunctionMap> getTokenMgtVendorModelFunctionMaps();

	/**
	 * Returns string pairs, while several of the LDAP pool definitions declare INTEGER data types.
	 */
	Map<String, String> getLdapConnectionPoolProperties();
	List<ModuleHandlerBean> getModuleHandlerBeans();
	boolean isSessionPersistent();
	ConcurrentSessionPolicy getConcurrentSessionPolicy();

	int getQueryLimit();

	boolean isTokenBatchPreloaded();

	/**
	 * A plain holder with four public, mutable fields and only the default constructor. Both Class
	 * fields are bounded to IModuleHandler subtypes, so the compiler rejects any other class
	 * assigned to them.
	 */
	public static class ModuleHandlerBean {
		public Class<? extends IModuleHandler> implementation;
		public Class<? extends IModuleHandler> implementedInterface;
		public ObjectClass baseObjectClass;
		public String description;
	}

}
