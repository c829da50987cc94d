/*
 * Collects the string keys, object identifiers and small integer codes that the program uses to
 * name its settings, grouped into nested classes by the kind of object each set belongs to. Every
 * member is a public static field or, in one case, a static method, so callers read them as
 * AttributeConstant.Group.NAME and never need an instance. The String and int fields are
 * compile-time constants, so the compiler copies their values into every class that refers to
 * them, and a changed value only reaches those callers once they are recompiled. Several groups
 * declare the same key text, so an entry is identified by its string alone, not by the group whose
 * constant wrote it.
 */
package com.galtenex.am.dto;

/**
 * Serves only as a namespace and declares nothing of its own. Most groups inside are non-static
 * inner classes, which may still hold static final fields because each one is initialised with a
 * literal. Under older Java rules, a static method or a non-constant static field added to one of
 * those inner classes fails to compile unless the class is made static as well.
 */
public class AttributeConstant {
	
	
	
	/**
	 * Keys meant for any kind of object. The leading underscore is part of each string, so code
	 * that matches keys with String.equals must include it; "HandlerClass" without it is a
	 * different key.
	 */
	public class BaseObject {
		
		public static final String _ATTR_HandlerClass = "_HandlerClass";
		public static final String _ATTR_Conditions = "_Conditions";
		public static final String _ATTR_AttrTemplateId = "_AttrTemplateId";
		public static final String _ATTR_AEK = "_AEK";
	}
	
	public class Attribute {
		/**
		 * Unlike the keys around it, this is a value. It begins with two underscores, and no key
		 * in this file does, so it cannot be mistaken for any key declared here. Being an ordinary
		 * String, it is compared by text: an attribute whose real content is exactly these
		 * characters matches it too.
		 */
		public static final String NULL_VALUE = "__NULL__";
	}
	
	public class AuditPolicy {
		/**
		 * An identifier of one object rather than an attribute key. The field name OBJECT_ID
		 * recurs in several groups with different texts, so it must always be qualified by its
		 * group, or a static import of two groups will clash.
		 */
		public static final String OBJECT_ID = "DefaultAuditPolicy";
	}
	/**
	 * The _ATTR_ fields here hold values that start with an underscore, while the ATTR_ fields
	 * (givenName, email, mobile, pager) hold plain lowercase words. In this group the field prefix
	 * matches the stored text, but other groups below do not keep that rule.
	 */
	public class User {
		public static final String _ATTR_Interactive = "_Interactive";
		public static final String _ATTR_AccountStartTime = "_AccountStartTime";
		public static final String _ATTR_AccountEndTime = "_AccountEndTime";
		/**
		 * The "_v01" suffix is part of the key, so data stored under it is not found under
		 * "_LoginHistory" or under any other suffix; a new format needs a new literal rather than
		 * a changed one if old entries must stay readable.
		 */
		public static final String _ATTR_LoginHistory_v01 = "_LoginHistory_v01";
		
		public static final String _ATTR_ChangePasswordHistory = "_ChangePasswordHistory";
		public static final String _ATTR_DisabledByHousekeeping = "_DisabledByHousekeeping";
		
		public static final String ATTR_givenName = "givenName";
		public static final String ATTR_email = "email";
		public static final String ATTR_mobile = "mobile";
		public static final String ATTR_pager = "pager";
		
	}
	/**
	 * Holds three kinds of constant: underscore keys for connection settings, plain ATTR_ keys,
	 * and HANDLER_ names, which are values rather than keys.
	 */
	public class UserStore {
		public static final String _ATTR_StoreType="_StoreType";
		public static final String _ATTR_LoginId="_LoginId";
		public static final String _ATTR_Password="_Password";
		public static final String _ATTR_Urls = "_Urls";
		public static final String _ATTR_AllowAnonymousLogin = "_AllowAnonymousLogin";
		public static final String _ATTR_AuthMechanism = "_AuthMechanism";
		
		/**
		 * Five distinct handler names. None starts with an underscore or matches any key in this
		 * group, so a handler name stored as a value cannot be confused with a key of the same
		 * group.
		 */
		public static final String HANDLER_LdapUserStore="LdapUserStore";
		public static final String HANDLER_ADLdapUserStore="ADLdapUserStore";
		public static final String HANDLER_OpenLdapUserStore="OpenLdapUserStore";
		public static final String HANDLER_TAMLdapUserStore="TAMLdapUserStore";
		public static final String HANDLER_SunDSUserStore="SunDSUserStore";

		public static final String ATTR_SearchFilterForUser = "SearchFilterForUser";
		public static final String ATTR_SearchFilterForGroup = "SearchFilterForGroup";
		public static final String ATTR_AllowFastBinding = "AllowFastBinding";
		/**
		 * The field name and the key differ: the stored text is "BypassWorkstationCheck", and only
		 * that literal is what any saved setting carries.
		 */
		public static final String ATTR_ByPassWorkstationRestrictionChecking = "BypassWorkstationCheck";
	}
	/**
	 * _ATTR_UserStoreUUID has the same text as LookupModule's, and both password-policy keys match
	 * the ones in E2EE. An object read through any of these groups therefore sees one shared entry
	 * under each key, whichever constant was used to write it.
	 */
	public class LoginModule {
		public static final String _ATTR_UserStoreUUID = "_UserStoreUUID";
		public static final String _ATTR_LoginMethod = "_LoginMethod";
		public static final String _ATTR_LoginPolicy = "_LoginPolicy";
		public static final String _ATTR_PasswordQualityPolicy = "_PasswordQualityPolicy";
		public static final String _ATTR_PasswordExpiryPolicy = "_PasswordExpiryPolicy" ;

		/**
		 * The key text matches the field name after the prefix exactly, including its spelling, so
		 * any stored entry must use this literal.
		 */
		public static final String _ATTR_AutheLevel = "_AutheLevel";
		public static final String _ATTR_REQUIRE_USER_STORE = "_RequireUserStore";
		
		/**
		 * Same text as AuthnRealm.ATTR_SAMLAuthnContext, so the two constants are interchangeable
		 * as keys even though they sit in different groups.
		 */
		public static final String ATTR_SAMLAuthnContext = "SAMLAuthnContext";
		
		/**
		 * Nested two levels deep and reached as
		 * AttributeConstant.LoginModule.BiometricLoginModule.ATTR_...; its three keys share the
		 * "Biometric" prefix and no underscore.
		 */
		public class BiometricLoginModule {
			public static final String ATTR_BiometricVendor = "BiometricVendor";
			public static final String ATTR_BiometricType = "BiometricType";
			public static final String ATTR_BiometricLabel = "BiometricLabel";
		}
	}
	/**
	 * Shares its _ATTR_UserStoreUUID text with LoginModule; only _LookupMethod is unique to this
	 * group.
	 */
	public class LookupModule {
		
		public static final String _ATTR_UserStoreUUID = "_UserStoreUUID";
		public static final String _ATTR_LookupMethod = "_LookupMethod";
		
	}

	/**
	 * Declared static, as is its nested ChangePasswordBadLoginCountFlag. This is what allows the
	 * nested class to carry the static values() method, because older Java rules forbid static
	 * methods in non-static inner classes.
	 */
	public static class LoginPolicy {
		/**
		 * Three codes, 0, 1 and 2, dense and starting at zero, so each code equals its position in
		 * the array values() returns: values()[2] is SeparateCounter, which is 2. A zero left in
		 * an unset int field equals None.
		 */
		public static class ChangePasswordBadLoginCountFlag {
			public static final int None = 0;
			public static final int SharedCounterWithLogin = 1;
			public static final int SeparateCounter = 2;
			
			/**
			 * Builds a new array on every call, so a caller that sorts or overwrites its copy
			 * cannot change what the next caller receives. The order follows the numeric codes. A
			 * fourth code declared above is not listed here unless it is also added to this array,
			 * so any check that scans values() would reject it.
			 */
			public static final int [] values() {
				return new int [] {
						None , SharedCounterWithLogin, SeparateCounter
				};
			}
		}
	
	}
	/**
	 * Three lookup slots, one constant each, numbered from 1 with no slot 0; MultiChoiceLogin
	 * below follows the same pattern with the same numbering.
	 */
	public class MultiChoiceLookup {
		public static final String ATTR_lookupModule1 = "lookupModule1";
		public static final String ATTR_lookupModule2 = "lookupModule2";
		public static final String ATTR_lookupModule3 = "lookupModule3";
	}
	/**
	 * Mirrors MultiChoiceLookup's three-slot layout, but its texts start with "loginModule", so
	 * the two sets of keys never collide.
	 */
	public class MultiChoiceLogin {
		public static final String ATTR_loginModule1 = "loginModule1";
		public static final String ATTR_loginModule2 = "loginModule2";
		public static final String ATTR_loginModule3 = "loginModule3"; 
	}
	/**
	 * Holds a key and, next to it, a literal setting value. The value contains "=", which no key
	 * in this file does.
	 */
	public class CertificateDNLookup {
		public static final String ATTR_certificateFilter = "certificateFilter";
		/**
		 * This is content for the certificateFilter setting, not a key name; it is the only
		 * constant in its group whose field name ends in _DefaultValue.
		 */
		public static final String ATTR_certificateFilter_DefaultValue = "DN=Subject";
	}
	
	/**
	 * Mixes numeric limits and codes (ints) with the String keys of the settings they relate to.
	 * The ints carry no link to those keys other than sitting in the same group.
	 */
	public class PasswordQualityPolicy{
		/**
		 * Two length ranges: a minimum length from 1 to 16 and a maximum length from 2 to 64. The
		 * maximum's floor is one above the minimum's floor, so a policy at both floors, 1 and 2,
		 * still allows a maximum greater than the minimum. Nothing here enforces minimum <=
		 * maximum; a minimum of 16 with a maximum of 2 lies inside both ranges.
		 */
		public static final int MIN_PASSWORD_LENGTH_FLOOR = 1;
		public static final int MIN_PASSWORD_LENGTH_CEILING = 16;
		public static final int MAX_PASSWORD_LENGTH_FLOOR = 2;
		public static final int MAX_PASSWORD_LENGTH_CEILING = 64;
		/**
		 * A history range of 2 to 16 stored as two ints; whether the ends count as inclusive
		 * depends on the comparison code that uses them.
		 */
		public static final int MIN_PASSWORD_HISTORY = 2;
		public static final int MAX_PASSWORD_HISTORY = 16;
		/**
		 * First-character codes run from 0 to 3, with ANY declared first but given the highest
		 * code, 3. Comparisons go by number, not by declaration order, so reordering these lines
		 * changes nothing, while renumbering changes the meaning of any code already stored.
		 */
		public static final int FIRST_CHAR_ANY =3;		
		public static final int FIRST_CHAR_ALPHA =0;		
		public static final int FIRST_CHAR_NUM = 1;		
		public static final int FIRST_CHAR_SPECIAL=2;	
		/**
		 * OFF is 2, not 0, so a zero left in an unset int field equals USERID_EXACT rather than
		 * USERID_OFF.
		 */
		public static final int USERID_EXACT = 0;	
		public static final int USERID_CONTAIN = 1;	
		public static final int USERID_OFF = 2;	
		/**
		 * The keys in this group use camelCase texts starting with "password" or "dictionary";
		 * matching is case-sensitive, so "PasswordMinLength" would be a different key.
		 */
		public static final String  ATTR_password_minLength = "passwordMinLength";
		public static final String  ATTR_password_maxLength = "passwordMaxLength";
		public static final String  ATTR_password_minNonAlphanumeric= "passwordMinNonAlphanumeric"; 
		public static final String ATTR_password_minNumeric = "passwordMinNumeric";
		public static final String ATTR_password_minUpper = "passwordMinUpper";
		public static final String ATTR_password_minLower = "passwordMinLower";
		public static final String ATTR_password_consecutiveCharacterLength="passwordConsecutiveCharacterLength";
		public static final String ATTR_dictionaryStatus = "dictionaryStatus";
		public static final String ATTR_dictionaryFile = "dictionaryFile";
		public static final String ATTR_dictionaryCaseSensitive = "dictionaryCaseSensitive";
		public static final String ATTR_dictionaryCombination = "dictionaryCombination";
		/**
		 * passwordHistory and passwordHistoryToKeep are separate keys whose texts share a prefix;
		 * code that matches keys by prefix rather than by equals would hit both.
		 */
		public static final String ATTR_passwordHistory = "passwordHistory";
		public static final String ATTR_passwordHistoryToKeep = "passwordHistoryToKeep";
		public static final String ATTR_password_minAgeDays="passwordMinAgeDays";
		
		public static final String ATTR_password_firstCharChecking="passwordFirstCharChecking";
		public static final String ATTR_password_MinAlphabet = "passwordMinAlphabet";
		
		public static final String ATTR_password_AllowSequenceChar = "passwordAllowSequenceChar";
		public static final String ATTR_password_AllowSequenceAlpha = "passwordAllowSequenceAlpha";
		public static final String ATTR_password_AllowSequenceNumeric = "passwordAllowSequenceNumeric";
		public static final String ATTR_password_AllowSameAsUserId = "passwordAllowSameAsUserId";
		/**
		 * The stored text spells the name out in full, although the field name abbreviates it, so
		 * searches of stored settings must use the literal.
		 */
		public static final String ATTR_enforce_PwQPolicy_on_Reset_Pwd = "enforcePasswordQualityPolicyOnResetPassword";
		
	}
	
	
	/**
	 * Three plain keys with no underscore variant; the policy object itself is referenced from
	 * LoginModule and E2EE through their _PasswordExpiryPolicy keys.
	 */
	public class PasswordExpiryPolicy{
		
		public static final String ATTR_passwordExpiryDays = "passwordExpiryDays";
		public static final String ATTR_passwordWarningDays = "passwordWarningDays";
		public static final String ATTR_segmentRules = "segmentRules";
		
	}
	/**
	 * Most keys come in pairs: a switch-like key and a "MaxDays" companion, for example
	 * purgeAudits and purgeAuditsMaxDays. The two user actions, suspend and delete, each add a
	 * third "AfterFirstLogin" variant. recordsPerTransaction and PurgeHardwareTokenRules stand
	 * alone.
	 */
	public class HousekeepingPolicy {
		public static final String OBJECT_ID = "DefaultHousekeepingPolicy";
		
		public static final String ATTR_records_per_transaction = "recordsPerTransaction";
		public static final String ATTR_suspend_inactive_users = "suspendInactiveUsers";
		public static final String ATTR_suspend_inactive_users_max_days = "suspendInactiveUsersMaxDays";
		public static final String ATTR_suspend_inactive_users_max_days_after_first_login = "suspendInactiveUsersMaxDaysAfterFirstLogin";
		
		public static final String ATTR_delete_inactive_users = "deleteInactiveUsers";
		public static final String ATTR_delete_inactive_users_max_days = "deleteInactiveUsersMaxDays";
		public static final String ATTR_delete_inactive_users_max_days_after_first_login = "deleteInactiveUsersMaxDaysAfterFirstLogin";
		public static final String ATTR_purge_audits = "purgeAudits";
		public static final String ATTR_purge_audits_max_days = "purgeAuditsMaxDays";
		public static final String ATTR_purge_deleted_objects = "purgeDeletedObjects";
		public static final String ATTR_purge_deleted_objects_max_days = "purgeDeletedObjectsMaxDays";
		
		public static final String ATTR_purge_events = "purgeEvents";
		public static final String ATTR_purge_events_max_days = "purgeEventsMaxDays";
		
		public static final String ATTR_purge_tokens = "purgeTokens";
		public static final String ATTR_purge_tokens_max_days = "purgeTokensMaxDays";
		/**
		 * Unlike every other key in this group, the text starts with an uppercase letter; key
		 * matching is case-sensitive, so "purgeHardwareTokenRules" would not match it.
		 */
		public static final String ATTR_PurgeHardwareTokenRules = "PurgeHardwareTokenRules";
	}

	/**
	 * The identifier plus four keys. _housekeepingPolicy keeps the underscore-and-camelCase form,
	 * while the three task keys are plain lowercase.
	 */
	public class HousekeepingTask {
		public static final String OBJECT_ID = "DefaultHousekeepingTask";

		public static final String _ATTR_housekeeping_policy = "_housekeepingPolicy";
		
		public static final String ATTR_simulation = "simulation";
		public static final String ATTR_interval = "interval";
		public static final String ATTR_first_time = "firstTime";
	}
	
	/**
	 * Uses the same four key texts as HousekeepingTask; only OBJECT_ID differs. A settings map
	 * therefore holds the same key names for both tasks, and the two are told apart only by the
	 * object they belong to.
	 */
	public class HousekeepingTaskForUserRecon {
		public static final String OBJECT_ID = "DefaultUserReconciliationTask";

		public static final String _ATTR_housekeeping_policy = "_housekeepingPolicy";
		
		public static final String ATTR_simulation = "simulation";
		public static final String ATTR_interval = "interval";
		public static final String ATTR_first_time = "firstTime";
	}
	
	/**
	 * Keys for SMTP delivery settings. The key for ATTR_EnableStartTls is "StartTls", without the
	 * "Enable" of the field name.
	 */
	public class ATTRS_EmailDeliverer {
		
		public static final String ATTR_SMTPAuth = "SMTPAuth";
		public static final String ATTR_SMTPHost = "SMTPHost";
		public static final String ATTR_SMTPPort = "SMTPPort";
		public static final String ATTR_SMTPSecure = "SMTPSecure";
		public static final String ATTR_UserName = "UserName";
		public static final String ATTR_UserPassword = "UserPassword";
		public static final String ATTR_AddressTranslator = "AddressTranslator";
		public static final String ATTR_MailDebug = "MailDebug";
		public static final String ATTR_EnableStartTls = "StartTls";
	}
	/**
	 * Server-wide keys. The three EventManagerPool keys belong together as a set: a maximum, a
	 * queue size and a blocking wait time.
	 */
	public class Server {		
		public static final String ATTR_InetAddress = "InetAddress";
		public static final String ATTR_LicenceKey = "LicenceKey";
		public static final String ATTR_RADIUS_SERVER_ENABLED = "RadiusServerEnabled";
		public static final String ATTR_RADIUS_SERVER_PORT = "RadiusServerPort";
		public static final String ATTR_EVENT_MANAGER_POOL_MAX = "EventManagerPoolMax";
		public static final String ATTR_EVENT_MANAGER_POOL_QUEUE_SIZE = "EventManagerPoolQueueSize";
		public static final String ATTR_EVENT_MANAGER_POOL_QUEUE_BLOCKING_WAIT_TIME = "EventManagerPoolQueueBlockingWaitTime";
	}
	
	/**
	 * The largest group. Its _ATTR_ fields do not all hold underscore texts: the four session keys
	 * and the four _SEK keys do, but every _ATTR_ field from TokenMgtIsVerifyingAfterResync
	 * onwards holds plain text. The prefix on a field name therefore does not tell whether the
	 * stored key starts with an underscore.
	 */
	public class Domain {
		/**
		 * Session settings as four keys. The non-interactive lifetime is a separate key, so
		 * setting _SessionLifeTimeSeconds alone leaves it unset.
		 */
		public static final String _ATTR_SessionCacheSize = "_SessionCacheSize";
		public static final String _ATTR_SessionIdleTimeSeconds = "_SessionIdleTimeSeconds";
		public static final String _ATTR_SessionLifeTimeSeconds = "_SessionLifeTimeSeconds";
		public static final String _ATTR_SessionLifeTimeSecondsForNonInteractive = "_SessionLifeTimeSecondsForNonInteractive";
		public static final String ATTR_DisplayLegalBanner = "DisplayLegalBanner";
		public static final String ATTR_MinUserIdLength = "MinUserIdLength";
		public static final String ATTR_MaxUserIdLength = "MaxUserIdLength";
		
		/**
		 * Four keys sharing the _SEK prefix; only these and the session keys above keep the
		 * underscore in their texts within this group.
		 */
		public static final String _ATTR_SEKNumberOfKeys = "_SEKNumberOfKeys";
		public static final String _ATTR_SEKAutomaticRollover = "_SEKAutomaticRollover";
		public static final String _ATTR_SEKRolloverInterval = "_SEKRolloverInterval";
		public static final String _ATTR_SEKKeySize = "_SEKKeySize";
		
		/**
		 * The _ATTR_ prefix here does not match the text: the stored key is
		 * "TokenMgtIsVerifyingAfterResync", without an underscore, and the same holds for every
		 * _ATTR_ field down to _ATTR_TokenVascoUnlockModel.
		 */
		public static final String _ATTR_TokenMgtIsVerifyingAfterResync = "TokenMgtIsVerifyingAfterResync";
		public static final String _ATTR_TokenMgtTokenSharingAllowed = "TokenMgtTokenSharingAllowed";
		public static final String _ATTR_TokenMgtTokenSharingAllowedIfSameAttributes = "TokenMgtTokenSharingAllowedIfSameAttributes";
		public static final String _ATTR_TokenMgtVendorModelFunctionMap = "TokenMgtVendorModelFunctionMap";

		/**
		 * The TokenImport keys form one set; four of them end in "Function" in both the field name
		 * and the text.
		 */
		public static final String _ATTR_TokenImportNumberOfKeyComponents = "TokenImportNumberOfKeyComponents";
		public static final String _ATTR_TokenImportShowExtKeys = "TokenImportShowExtKeys";
		public static final String _ATTR_TokenImportAssignTokenToGrpFunction = "TokenImportAssignTokenToGrpFunction";
		public static final String _ATTR_TokenImportDeleteTokenFunction = "TokenImportDeleteTokenFunction";
		public static final String _ATTR_TokenImportImportPinFunction = "TokenImportImportPinFunction";
		public static final String _ATTR_TokenImportPinMailerFunction = "TokenImportPinMailerFunction";
		public static final String _ATTR_TokenStatusIfThresholdExceeded = "TokenStatusIfThresholdExceeded";
		public static final String _ATTR_TokenStatusForUsableFunctions = "TokenStatusForUsableFunctions";
		public static final String _ATTR_TokenVascoResyncModel = "TokenVascoResyncModel";
		public static final String _ATTR_TokenVascoResetStaticPasswordModel = "TokenVascoResetStaticPasswordModel";
		public static final String _ATTR_TokenVascoUnlockModel = "TokenVascoUnlockModel";
		
		/**
		 * Plain ATTR_ keys for token display and assignment. The "After" keys differ only in
		 * Assign versus Unassign, so take care when picking one.
		 */
		public static final String ATTR_PreloadTokenBatch = "PreloadTokenBatch";
		public static final String ATTR_TokenStatusDisplayList = "TokenStatusDisplayList";
		public static final String ATTR_TokenStatusAfterTokenUnassign = "TokenStatusAfterTokenUnassign";
		public static final String ATTR_TokenStatusAfterTokenAssign = "TokenStatusAfterTokenAssign";
		public static final String ATTR_TokenAssignableStatuses = "TokenAssignableStatuses";	
		
		// Session persistence
		public static final String ATTR_SessionPersistence = "SessionPersistence";
		public static final String ATTR_SessionConcurrency = "SessionConcurrency";
		/**
		 * The key text "IsUUIDPrefixed" is far shorter than the field name; stored settings carry
		 * only that literal.
		 */
		public static final String ATTR_UUID_Prefixed_With_Server_Id_Integer = "IsUUIDPrefixed";
		public static final String ATTR_UUID_Default_Length = "UUIDLengthDefaultLength";	//Default length in case it's not listed below
		/**
		 * Together with the default above, these four keys give UUID lengths per object family.
		 * Each text drops the "N"/"n" connectors of its field name except the last, whose text
		 * keeps "N" between its two parts.
		 */
		public static final String ATTR_UUID_Length_For_User_N_Token = "UUIDLengthForUserToken";	
		public static final String ATTR_UUID_Length_For_Group_N_Segment = "UUIDLengthForGroupSegment";	
		public static final String ATTR_UUID_Length_For_Applications = "UUIDLengthForApplications";	
		public static final String ATTR_UUID_Length_For_Authn_n_Authz = "UUIDLengthForAuhnNAuthz";	//NAS or Radius
		/**
		 * A plain key with no underscore, like the other ATTR_ fields at the end of this group.
		 */
		public static final String ATTR_NumberOfAssignableTokensToUser = "NumberOfAssignableTokensToUser";
	
	}
	/**
	 * One lookup-module slot and five login-module slots, numbered 01 to 05 with a leading zero.
	 * "_LoginModule_1" without the zero is a different key.
	 */
	public class AuthnRealm {
		public static final String _ATTR_LookupModule = "_LookupModule";
		public static final String _ATTR_LoginModule_01 = "_LoginModule_01";
		public static final String _ATTR_LoginModule_02 = "_LoginModule_02";
		public static final String _ATTR_LoginModule_03 = "_LoginModule_03";
		public static final String _ATTR_LoginModule_04 = "_LoginModule_04";
		public static final String _ATTR_LoginModule_05 = "_LoginModule_05";
		public static final String _ATTR_Public = "_Public";
		
		/**
		 * An identifier of a realm, not an attribute key; it is the only constant in the group
		 * named ID_.
		 */
		public static final String ID_SYSTEM_REALM = "SystemRealm";
		
		/**
		 * These two _ATTR_ fields hold plain texts without an underscore, as do
		 * _ATTR_ResponseConfig and _ATTR_ContextualAuthnPolicy below.
		 */
		public static final String _ATTR_enableLoginHistorySaving = "enableLoginHistorySaving";
		public static final String _ATTR_allowLoginOnFailureSavingHistory = "allowLoginOnFailureSavingHistory";
		
		public static final String ATTR_IsAdvancedLoginRestrictionCheckEnabled = "IsAdvancedLoginRestrictionCheckEnabled";
		
		/**
		 * The stored key is "AuthnRealmResponseConfig", longer than the field name; it does not
		 * equal SAMLServiceProvider.VALUE_NameIdValue_ResponseConfig, which is "ResponseConfig".
		 */
		public static final String _ATTR_ResponseConfig = "AuthnRealmResponseConfig";
		public static final String _ATTR_ContextualAuthnPolicy = "ContextualAuthnPolicy";
		/**
		 * Same text as LoginModule.ATTR_SAMLAuthnContext, so both constants address one entry.
		 */
		public static final String ATTR_SAMLAuthnContext = "SAMLAuthnContext";
	}
	
	/**
	 * All six keys start with an underscore. Field names and texts differ: _ATTR_LOGIN_PROMPT
	 * holds "_OtpLoginPrompt" and _ATTR_RADIUS_RESPONSE_ATTR holds "_RadiusResponseAttribute".
	 */
	public class NASClient {
		
		public static final String _ATTR_LOGIN_PROMPT = "_OtpLoginPrompt";
		public static final String _ATTR_LOGIN_FAILED_MESSAGE = "_LoginFailedMsg";
		public static final String _ATTR_NAS_IP = "_NASIpAddress";
		public static final String _ATTR_NAS_SECRET = "_NASSecret";
		public static final String _ATTR_SESSION_RESPONSE_ATTR = "_SessionResponseAttr";
		public static final String _ATTR_RADIUS_RESPONSE_ATTR = "_RadiusResponseAttribute";
		

	}

	/**
	 * Six module codes in uppercase. Five of them reappear as the names of nested classes below,
	 * each holding that module's licence keys.
	 */
	public class Licence {
		public static final String MODULE_CORE = "CORE";
		public static final String MODULE_UAS = "UAS";
		public static final String MODULE_UAM = "UAM";
		public static final String MODULE_UCM = "UCM";
		public static final String MODULE_USO = "USO";
		public static final String MODULE_UIM = "UIM";

		/**
		 * Short uppercase keys for the core licence; they share no text with any other group's
		 * keys.
		 */
		public class CORE {
			public static final String ATTR_CUSTOMER_ID = "CUSTOMER";
			public static final String ATTR_HOST_ADDRESS = "HOST";
			public static final String ATTR_MAX_USERS = "MAXUSERS";
			public static final String ATTR_MAC_ADDR = "MAC";
			public static final String ATTR_START_DATE = "START";
			public static final String ATTR_END_DATE = "END";
			public static final String ATTR_DUAL_CONTROL = "DUALCONTROL";
			public static final String ATTR_SEG_HIERARCHY_EXT = "SEGHIREXT";
			public static final String ATTR_SEG_HIERARCHY_INT = "SEGHIRINT";
			
		}
		/**
		 * Licence keys for this module, all in uppercase without separators, plus two
		 * BIOMETRIC_VENDOR_ values at the end, which are values and not keys.
		 */
		public class UAS {
			public static final String ATTR_TOKEN_VENDORS = "TOKENVENDORS";
			public static final String ATTR_VASCO_BASE_deprecated = "VASCOBASE";
			public static final String ATTR_VASCO_DPWEB = "VASCODPWEB";
			public static final String ATTR_VASCO_DPVIRTUAL = "VASCODPVIRTUAL";
			public static final String ATTR_VASCO_EMVCAP = "VASCOEMVCAP";
			public static final String ATTR_TOKEN_PINMAILER = "TOKENPINMAILER";
			public static final String ATTR_VASCO_DOUBLEDPX = "VASCODOUBLEDPX";
			public static final String ATTR_VASCO_OTPHSM = "VASCOOTPHSM";
			public static final String ATTR_VASCO_MATRIXCARD = "VASCOMATRIXCARD";
			
			public static final String ATTR_RADIUS_PAM = "RADIUSPAM";
			public static final String ATTR_RADIUS_CLIENT = "RADIUSCLT";
			public static final String ATTR_E2EEA_BASE = "E2EEABASE";
			public static final String ATTR_E2EEA_PINMAILER = "E2EEAPINMAILER";
			public static final String ATTR_E2EEA_REMOTEPRINT = "E2EEAREMOTEPRINT";
			public static final String ATTR_TOKEN_SERVICE = "TOKENSERVICE";
			public static final String ATTR_TOKEN_BATCH = "TOKENBATCH";
			public static final String ATTR_TOKEN_GROUP = "TOKENGROUP";
	
			/**
			 * BIOMVENDORS is the key; the two BIOMETRIC_VENDOR_ constants below hold candidate
			 * texts in mixed case, so compare them exactly as written.
			 */
			public static final String ATTR_BIOMETRIC_VENDORS ="BIOMVENDORS";
			public static final String ATTR_E2EE_DP ="E2EEDP";
			
			public static final String BIOMETRIC_VENDOR_Fingerprint_NEC = "Fingerprint_NEC";
			public static final String BIOMETRIC_VENDOR_Voice_I2R = "Voice_I2R";
		}
		/**
		 * Not the same class as the top-level AttributeConstant.UAM further down. Inside Licence
		 * the simple name UAM means this one, and the two hold unrelated keys.
		 */
		public class UAM {
			public static final String ATTR_MAX_UAM_APPS = "UAMAPPS";
			public static final String ATTR_APP_TYPES = "APPTYPES";
			public static final String ATTR_MAX_OAUTH_CLIENTS = "OAUTCLTS";
			public static final String ATTR_MAX_SAML_SERVICE_PROVIDERS = "SAMLSPS";
		}
		
		/**
		 * Four licence keys; USOSVR and USOCLT differ only in their last three letters.
		 */
		public class USO {
			public static final String ATTR_MAX_ESSO_APPS = "ESSOAPPS";
			public static final String ATTR_PORTAL_INTEGRATION = "PORTALINTEGRA";
			public static final String ATTR_SERVER = "USOSVR";
			public static final String ATTR_USOCLIENT = "USOCLT";
		}
		
		/**
		 * Distinct from the top-level AttributeConstant.UCM; its ATTR_MAX_RESOURCES text "RESRCS"
		 * also differs from UIM's "RES", so the two resource limits are separate keys.
		 */
		public class UCM {
			public static final String ATTR_INTERACTIVE = "INTERACTIVE";
			public static final String ATTR_PROGRAMMATIC = "PROG";
			public static final String ATTR_DBCONNECTOR = "DBCONNECTOR";
			public static final String ATTR_PROVCONNECTOR = "PROVCONNECTOR";
			public static final String ATTR_MAX_RESOURCES = "RESRCS";
		}
		
		/**
		 * The shortest keys in the file, "RES" and "CON". Their texts match no other Licence key,
		 * so they cannot overwrite another module's limits in a shared map.
		 */
		public class UIM {
			public static final String ATTR_MAX_RESOURCES = "RES";
			public static final String ATTR_MAX_CONNECTORS = "CON";
		}
	}
	/**
	 * Most keys here start with "%" and many use dots between words. The first two and the last
	 * constant do not, so no single prefix test picks out all keys of this group.
	 */
	public class ESSOApplication {
		
		public static final String ATTR_AllowUserViewPassword = "AllowUserViewPassword";
		public static final String ATTR_AllowUserEnrollApplication = "AllowUserEnrollApplication";
		/**
		 * The "%" is part of each key, so matching with String.equals must include it.
		 */
		public static final String ATTR_info = "%info";
		public static final String ATTR_apppath = "%apppath";
		public static final String ATTR_workDir = "%workDir";
		public static final String ATTR_argument="%argument";
		/**
		 * The dotted suffix makes "%apppath.citrix" a key in its own right, separate from
		 * "%apppath".
		 */
		public static final String ATTR_apppath_citrix="%apppath.citrix";
		public static final String ATTR_launchOption="%launchOption";
		public static final String ATTR_processexternlaunch="%processexternlaunch";
		public static final String ATTR_offline="%offline";
		public static final String ATTR_allow_launchapp="%allow.launchapp";
		public static final String ATTR_allow_draganddrop="%allow.draganddrop";
		public static final String ATTR_pwd_reset="%pwd.reset";
		public static final String ATTR_pwd_isSID="%pwd.isSID";
		public static final String ATTR_setenv="%setenv";
		/**
		 * The "%pwd." keys form one family; a prefix match on "%pwd." also catches "%pwd.reset"
		 * and "%pwd.isSID", not just the length and generation rules.
		 */
		public static final String ATTR_pwd_chg_mode="%pwd.chg.mode";
		public static final String ATTR_pwd_min_length ="%pwd.min.length";
		public static final String ATTR_pwd_max_length="%pwd.max.length" ;
		public static final String ATTR_pwd_gen_minuc = "%pwd.gen.minuc" ;
		public static final String ATTR_pwd_gen_minlc="%pwd.gen.minlc";
		public static final String ATTR_pwd_gen_minn="%pwd.gen.minn" ;
		public static final String ATTR_pwd_min_special="%pwd.min.special";
		public static final String ATTR_pwd_maxrepc="%pwd.maxrepc" ;
		public static final String ATTR_pwd_min_age="%pwd.min.age" ;
		public static final String ATTR_pwd_max_expiry="%pwd.max.expiry" ;
		public static final String ATTR_pwd_gen_mask="%pwd.gen.mask";
		public static final String ATTR_verifyReplay="%verifyReplay";
		public static final String ATTR_verifyReplayMethod="%verifyReplayMethod";
		public static final String ATTR_verifyReplayBeforeLaunch="%verifyReplayBeforeLaunch";
		public static final String ATTR_rememberprofile="%rememberprofile";
		/**
		 * "%multiple.profile" and the three "%multiple.pwd." keys share a prefix; a test on
		 * "%multiple." matches all four.
		 */
		public static final String ATTR_multiple_profile = "%multiple.profile";
		public static final String ATTR_multiple_pwd_prn="%multiple.pwd.prn";
		public static final String ATTR_multiple_pwd_concat_uid = "%multiple.pwd.concat.uid";
		public static final String ATTR_multiple_pwd_concat_pwd = "%multiple.pwd.concat.pwd";
		public static final String ATTR_emu_name="%emu.name";
		public static final String ATTR_emu_version="%emu.version";
		public static final String ATTR_emu_host="%emu.host";
		public static final String ATTR_signoff="%signoff";
		public static final String ATTR_signofftimeout="%signofftimeout";
		public static final String ATTR_integritycheckingchecksum="%integritycheckingchecksum";
		public static final String ATTR_enableintegritychecking="%enableintegritychecking";
		/**
		 * The only key in this group with an underscore prefix and no "%".
		 */
		public static final String _ATTR_PrincipalApplicationAttribute = "_PrincipalApplicationAttribute";
		
	}
	/**
	 * Templates and delivery channels come in three numbered slots, 1 to 3. The numbers in the two
	 * sets match, which lets code pair template n with channel n by index.
	 */
	public class EventNotificationPolicy {
		
		public static final String _ATTR_Enabled = "_Enabled";
		public static final String _ATTR_EventCategoryType = "_EventCategoryType";
		public static final String _ATTR_Template1 = "_Template1";
		public static final String _ATTR_Template2 = "_Template2";
		public static final String _ATTR_Template3 = "_Template3";
		public static final String _ATTR_DeliveryChannel1 = "_DeliveryChannel1";
		public static final String _ATTR_DeliveryChannel2 = "_DeliveryChannel2";
		public static final String _ATTR_DeliveryChannel3 = "_DeliveryChannel3";
		
	}
	/**
	 * Keys without underscores. Several come as Min/Max pairs (challenge questions, response
	 * length), and the group's own constants do not enforce that a minimum stays below its
	 * maximum.
	 */
	public class SSFPolicy{
		public static final String ATTR_IsFunctionSetupChallengeQuestionEnabled = "IsFunctionSetupChallengeQuestionEnabled" ;
		public static final String ATTR_IsFunctionRetrieveESSOAppPwdEnabled = "IsFunctionRetrieveESSOAppPwdEnabled" ;
		public static final String ATTR_IsFunctionResetADPwdEnabled = "IsFunctionResetADPwdEnabled" ;
		public static final String ATTR_IsFunctionApplicationEnrollmentEnabled = "IsFunctionApplicationEnrollmentEnabled" ;
		public static final String ATTR_PasswordDisplayTimeSeconds = "PasswordDisplayTimeSeconds" ;
		public static final String ATTR_EnableLoginAccountFlag = "EnableLoginAccountFlag" ;
		public static final String ATTR_ChangeProfileFlag = "ChangeProfileFlag" ;
		/**
		 * MinNumOfChallengeQuestions and MaxNumOfChallengeQuestions bound the number of questions;
		 * MinNumOfResponses is a separate key.
		 */
		public static final String ATTR_MinNumOfChallengeQuestions= "MinNumOfChallengeQuestions";
		public static final String ATTR_MaxNumOfChallengeQuestions = "MaxNumOfChallengeQuestions" ;
		public static final String ATTR_MinNumOfResponses = "MinNumOfResponses" ;
		public static final String ATTR_MinLengthOfResponse = "MinLengthOfResponse" ; 
		public static final String ATTR_MaxLengthOfResponse = "MaxLengthOfResponse" ;
		public static final String ATTR_MaxFailurePerChallengeQuestion = "MaxFailurePerChallengeQuestion" ;
		public static final String ATTR_MaxFailureAllChallengeQuestions = "MaxFailureAllChallengeQuestions" ;;
		public static final String ATTR_CaseSensitivityFlag = "CaseSensitivityFlag" ;
		public static final String ATTR_RealmIdForQAndAKBALogin = "RealmIdForQAndAKBALogin" ;;
	}
	/**
	 * ATTR_ constants are keys of a question object; the two PARAM_ constants use a different
	 * prefix for texts that are not attributes of a question.
	 */
	public class ChallengeQuestion{
		public static final String ATTR_Question="Question";
		public static final String ATTR_InUseFlag="InUseFlag";
		public static final String ATTR_MandatoryFlag="MandatoryFlag";
		public static final String ATTR_QuestionUUID="ChallengeQuestionUUID";
		public static final String ATTR_QuestionNumber="ChallengeQuestionNumber";
		/**
		 * "NumOfRemainingResponses" and "ChallengeQuestionStatus" are not among this group's ATTR_
		 * keys, so they never collide with a question's attributes.
		 */
		public static final String PARAM_NumOfRemainingResponses="NumOfRemainingResponses";	
		public static final String PARAM_ChallengeQuestionStatus="ChallengeQuestionStatus";
	}
	/**
	 * Despite the _ATTR_ prefix, all three texts here lack an underscore; ATTR_StaticVector is the
	 * only field named without the prefix.
	 */
	public class TokenBatch {
		public static final String _ATTR_ExpiryTime = "ExpiryTime";
		public static final String _ATTR_ManufactureTime  = "ManufactureTime";
		public static final String _ATTR_TokenPolicy  = "TokenPolicy";
				
		
		public static final String ATTR_StaticVector = "StaticVector";
		
	}
	/**
	 * _Model, _LastAssignee and _LastAssignedTime keep the underscore in their texts, but
	 * _ATTR_StartTime and _ATTR_EndTime do not. The four unprefixed constants after them hold
	 * camelCase or PascalCase texts.
	 */
	public class Token {
		
		public static final String _ATTR_Model = "_Model";
		public static final String _ATTR_LastAssignee = "_LastAssignee";
		public static final String _ATTR_LastAssignedTime = "_LastAssignedTime";
		
		public static final String _ATTR_StartTime = "StartTime";
		public static final String _ATTR_EndTime  = "EndTime";
		/**
		 * NEXT_CODE_REQUIRED, NEW_PIN_REQUIRED, NEXT_CODE_MODE and TOKEN_CODE follow neither the
		 * ATTR_ nor the _ATTR_ naming of the fields above.
		 */
		public static final String NEXT_CODE_REQUIRED = "NextCodeRequired";
		public static final String NEW_PIN_REQUIRED = "NewPinRequired";
		public static final String NEXT_CODE_MODE = "NextCodeMode";
		public static final String TOKEN_CODE = "TokenCode";
		public static final String USE_REAL_ACTOR_ID_AND_PAC_AS_TOKEN_UUID = "useRealActorIdNPACAsTokenUUID";
		
		
		
	}
	/**
	 * Only _Encoded carries an underscore; the other keys describe how a key is created and used,
	 * each as one plain PascalCase text.
	 */
	public class KeyInfo {
		
		public static final String _ATTR_Encoded = "_Encoded";
		
		public static final String ATTR_KeyProviderId = "KeyProviderId";
		public static final String ATTR_KeyType  = "KeyType";
		public static final String ATTR_Purpose  = "Purpose";
		public static final String ATTR_Algorithm  = "Algorithm";
		public static final String ATTR_Mode  = "Mode";
		public static final String ATTR_Padding  = "Padding";
		public static final String ATTR_EncodingFormat  = "EncodingFormat";
		public static final String ATTR_JceProvider  = "JceProvider";
		public static final String ATTR_SecureRandomAlgorithm  = "SecureRandomAlgorithm";
		public static final String ATTR_KeyLength  = "KeyLength";
		public static final String ATTR_KeyStoreType  = "KeyStoreType";
		public static final String ATTR_Pkcs11ConfigPath  = "Pkcs11ConfigPath";
		public static final String ATTR_SaltingScheme  = "SaltingScheme";
		
		/**
		 * Generated and KeyCheckValue are separated from the creation keys above but are ordinary
		 * keys of the same object.
		 */
		public static final String ATTR_Generated  = "Generated";
		public static final String ATTR_KeyCheckValue  = "KeyCheckValue";

		/**
		 * Holds the text "EncoderWrapperKeyId", a key distinct from KeyProviderId above.
		 */
		public static final String ATTR_EncoderWrapperKeyId  = "EncoderWrapperKeyId";
				
	}
	/**
	 * Two keys for which key is active, one for attribute encryption and one for session
	 * encryption; each is set separately.
	 */
	public class KeyProvider {
				
		public static final String ATTR_ActiveKeyForAttributeEncryption = "ActiveKeyForAttributeEncryption";
		public static final String ATTR_ActiveKeyForSessionEncryption = "ActiveKeyForSessionEncryption";
	}
	/**
	 * Six action names, each a distinct capitalised word. They are values, not keys, and matching
	 * them is case-sensitive, so "approve" is not ACTION_APPROVE.
	 */
	public class WorkflowService {
		
		public static final String ACTION_APPROVE = "Approve";
		public static final String ACTION_REJECT = "Reject";
		public static final String ACTION_WITHDRAW = "Withdraw";
		public static final String ACTION_DELETE = "Delete";
		public static final String ACTION_EDIT = "Edit";;
		public static final String ACTION_SUBMIT = "Submit";

	}
	
	/**
	 * Static, unlike most groups, because it contains the ServerType enum. Its "Domain" and
	 * "Context" texts equal the top-level UAM group's ATTR_DOMAIN and ATTR_CONTEXT.
	 */
	public static class WebApp {
		public static final String ATTR_Host = "Host";
		public static final String ATTR_Port = "Port";
		public static final String ATTR_DNS = "DNS";
		public static final String ATTR_Domain = "Domain";
		public static final String ATTR_SecureCookie = "SecureCookie";
		public static final String ATTR_HTTPOnlyCookie = "HTTPOnlyCookie";
		public static final String ATTR_EnforceFixedUserAgent = "EnforceFixedUserAgent";
		public static final String ATTR_EnforceFixedRemoteAddr = "EnforceFixedRemoteAddr";
		
		/**
		 * The Url keys all start with "Url"; "UrlLogin" is a prefix of "UrlLoginSuccess" and
		 * "UrlLoginFailure", so only exact matching keeps them apart.
		 */
		public static final String ATTR_Realm = "Realm";
		public static final String ATTR_Context = "Context";
		public static final String ATTR_UrlLogin = "UrlLogin";
		public static final String ATTR_UrlLoginSuccess = "UrlLoginSuccess";
		public static final String ATTR_UrlLoginFailure = "UrlLoginFailure";
		public static final String ATTR_UrlLogout = "UrlLogoutSuccess";
		public static final String ATTR_UrlChgPwd = "UrlChgPwd";
		public static final String ATTR_UrlChgPwdSuccess = "UrlChgPwdSuccess";
		public static final String ATTR_UrlAccessDenied = "UrlAccessDenied";
		public static final String ATTR_UrlReauthenticate = "UrlReauthenticate";
		public static final String ATTR_UrlReauthenticateSuccess = "UrlReauthenticateSuccess";
		
		/**
		 * The key that sits beside the enum declared next.
		 */
		public static final String ATTR_ServerType = "ServerType";
		/**
		 * Enum.valueOf on these names is case-sensitive, so "apache" throws
		 * IllegalArgumentException. The ordinals follow declaration order, IIS 0 through Others 4,
		 * so inserting a constant in the middle shifts any ordinal that was stored.
		 */
		public enum ServerType {
			IIS, NES, Domino, Apache, Others
		}
		
	}
	
	
	/**
	 * Every key starts with "SMPP", so these texts cannot collide with the SNMP or SMTP keys of
	 * the other delivery groups.
	 */
	public class SMPPDeliverer {
		public static final String ATTR_SMPPHost = "SMPPHost";
		public static final String ATTR_SMPPPort = "SMPPPort";
		public static final String ATTR_SMPPSystemId =  "SMPPSystemId"  ;
		public static final String ATTR_SMPPPassword =  "SMPPPassword" ;
		public static final String ATTR_SMPPBindType =  "SMPPBindType" ;
		public static final String ATTR_SMPPSourceTON = "SMPPSourceTON"   ;
		public static final String ATTR_SMPPSourceNPI = "SMPPSourceNPI";                                                                                       
		public static final String ATTR_SMPPAddressRange = "SMPPAddressRange";                                                                                 
		public static final String ATTR_SMPPDestTON = "SMPPDestTON";      
		public static final String ATTR_SMPPDestNPI = "SMPPDestNPI";      
		public static final String ATTR_SMPPSourceAddress =  "SMPPSourceAddress";                                                                                   
		public static final String ATTR_SMPPValidityPeriod = "SMPPValidityPeriod"   ;                                                      
		public static final String ATTR_SMPPDeliveryStatus = "SMPPDeliveryStatus"  ;
		public static final String ATTR_SMPPEnquireLinkTime = "SMPPEnquireLinkTime"  ;                                                      
		public static final String ATTR_SMPPTransactionTimeout = "SMPPTransactionTimeout" ;                                               
		public static final String ATTR_SMPPConnectionTimeout = "SMPPConnectionTimeout"  ;                                                
		public static final String ATTR_SMPPSessionTimeout = "SMPPSessionTimeout"   ;             
		public static final String ATTR_SMPPProtocolId = "SMPPProtocolId"  ;  
		
		
		
	}
	
	/**
	 * Every key starts with "SNMP"; the auth and priv settings each come as a password key and a
	 * protocol key.
	 */
	public class SNMPDeliverer{
		public static final String ATTR_SNMPHost = "SNMPHost" ;
		public static final String ATTR_SNMPPort = "SNMPPort" ;
		public static final String ATTR_SNMPOID = "SNMPOID" ;
		public static final String ATTR_SNMPVersion = "SNMPVersion" ;
		public static final String ATTR_SNMPSecurityLevel = "SNMPSecurityLevel" ;
		public static final String ATTR_SNMPContextName = "SNMPContextName" ;
		public static final String ATTR_SNMPSecurityName= "SNMPSecurityName" ;
		public static final String ATTR_SNMPAuthPassword = "SNMPAuthPassword" ;
		public static final String ATTR_SNMPAuthProtocal = "SNMPAuthProtocal" ;
		public static final String ATTR_SNMPPrivPassword = "SNMPPrivPassword" ;
		public static final String ATTR_SNMPPrivProtocal = "SNMPPrivProtocal" ;
		
	}
	/**
	 * CHALLENGE_ATTR_ keys are camelCase texts. The two _ATTR_ policy keys have the same text as
	 * LoginModule's, so both groups address the same entries.
	 */
	public class E2EE{
		public static final String CHALLENGE_ATTR_pubKey = "pubKey";
		public static final String CHALLENGE_ATTR_pubKeyIndex = "pubKeyIndex";
		public static final String CHALLENGE_ATTR_serverRandom = "serverRandom";
		public static final String CHALLENGE_ATTR_e2eeSid = "e2eeSid";
		public static final String CHALLENGE_ATTR_expiredAt = "expiredAt";
		public static final String CHALLENGE_ATTR_loginModuleUUID = "loginModuleUUID";
		/**
		 * "oaepHashAlgo" is the only CHALLENGE_ATTR_ key naming an algorithm choice; the other six
		 * hold key material, identifiers or timing.
		 */
		public static final String CHALLENGE_ATTR_oaepHashAlgo = "oaepHashAlgo" ;
		public static final String _ATTR_PasswordQualityPolicy = "_PasswordQualityPolicy";
		public static final String _ATTR_PasswordExpiryPolicy = "_PasswordExpiryPolicy" ;
	}
	/**
	 * Mixes plain keys, one HSM vendor value (HSM_VENDOR_SAFENETPHEFT) and two CRITERIA_ names at
	 * the end, which follow their own naming.
	 */
	public class SafenetPHEFTLoginModule{
		public static final String ATTR_PublicKeyIndex = "PublicKeyIndex";
		public static final String HSM_VENDOR_SAFENETPHEFT ="SafeNetPHEFT";
		public static final String ATTR_KTPVIndex = "KTPVIndex";
		public static final String ATTR_MessageTemplate = "MessageTemplate";
		public static final String ATTR_PasswordLength = "PasswordLength";
		public static final String ATTR_PasswordType = "PasswordType";
		public static final String ATTR_ResetPasswordByAdmin = "ResetPasswordByAdmin";
		/**
		 * The key text is "ResetPasswordBySystemAssigned", which adds "By" to the field name; the
		 * Pending variant below shares that longer text as a prefix.
		 */
		public static final String ATTR_ResetPasswordSystemAssigned = "ResetPasswordBySystemAssigned";
		public static final String ATTR_ResetPasswordBySystemAssignedPending = "ResetPasswordBySystemAssignedPending";
		public static final String ATTR_ResetPasswordByRandomPasswordGeneration = "ResetPasswordByRandomPasswordGeneration";
		public static final String ATTR_PinMailerWorkFlowType = "PinMailerWorkFlowType";
		
		//PHE Enrolment
		public static final String ATTR_HSMId = "HSMId";
		public static final String ATTR_PrintingHSMId = "PrintingHSMId";
		public static final String ATTR_PPKIndex = "PPKIndex";
		public static final String ATTR_ExcludedChars = "ExcludedChars";
		public static final String ATTR_ServerRandomLength = "ServerRandomLength";
		public static final String ATTR_LegacyKTPVIndex = "LegacyKTPVIndex";
		public static final String ATTR_HashAlgorithm = "HashAlgorithm";
		
		public static final String CRITERIA_passwordGenerationOption = "passwordGenerationOption";
		/**
		 * The text is "policyAttributes", unrelated to the field name, so code must use this
		 * literal when matching.
		 */
		public static final String CRITERIA_passwordQualityPolicy= "policyAttributes";
	}
	/**
	 * CHALLENGE_ATTR_ keys here use short texts such as "pwdMinLength", distinct from the longer
	 * keys in PasswordQualityPolicy, so the two sets never address the same entry.
	 */
	public class LUNASAE2EELoginModule{
		public static final String ATTR_RPINKey = "RPINKey";
		public static final String ATTR_TPVKey = "TPVKey";
		public static final String CHALLENGE_ATTR_passwordMinLength = "pwdMinLength";
		public static final String CHALLENGE_ATTR_passwordMinSpecialChar = "pwdMinSpecialChar";
		public static final String CHALLENGE_ATTR_startDate = "startDate";
		public static final String CHALLENGE_ATTR_EndDate = "endDate";
		
	}
	// Result codes for temp and perm account login
	public class LUNASAE2EEWithTempAccountLoginModule{
		/**
		 * Three result-code keys name which outcome each code marks. RETURNED_RESULT_CODE_KEY,
		 * "extendedCode", has the same text as in the next group.
		 */
		public static final String ATTR_TempPINLoginModule = "TempPINLoginModule";
		public static final String ATTR_PermAuthSuccesResultCode = "PermAuthSuccessResultCode";
		public static final String ATTR_TempAuthSuccesResultCode = "TempAuthSuccessResultCode";
		public static final String ATTR_PasswordChangeRequiredResultCode = "PasswordChangeRequiredResultCode";
		public static final String RETURNED_RESULT_CODE_KEY = "extendedCode";
		/**
		 * The two LOGIN_AUDIT_KEY_ constants form their own prefix family, separate from the ATTR_
		 * keys above.
		 */
		public static final String LOGIN_AUDIT_KEY_IsFirstTimeLogin = "IsFirstTimeLogin";
		public static final String LOGIN_AUDIT_KEY_PinTypeIndicator = "LoginPinTypeIndicator";
	}
	// SingPass login support
	public class SINGPASSLoginModule{
		/**
		 * Most keys come in pairs with and without the "RSP_" prefix, for example RSP_PSI_AGENT_ID
		 * and PSI_AGENT_ID, each pair being two separate keys.
		 */
		public static final String ATTR_RSP_PSI_AGENT_ID = "RSP_PSI_AGENT_ID";
		public static final String ATTR_RSP_PSI_ESERVICE_ID = "RSP_PSI_ESERVICE_ID";
		public static final String ATTR_PSI_AGENT_ID = "PSI_AGENT_ID";
		public static final String ATTR_PSI_ESERVICE_ID = "PSI_ESERVICE_ID";
		public static final String ATTR_PSI_RETURN_URL = "PSI_RETURN_URL";
		public static final String ATTR_DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
		public static final String ATTR_PSI_SERVICE_URL = "PSI_SERVICE_URL";
		public static final String ATTR_PSI_REQ_FORMAT = "PSI_REQ_FORMAT";
		public static final String ATTR_MODULE = "MODULE";
		public static final String ATTR_IS_NEW = "IS_NEW";
		public static final String ATTR_NAM_ini_Path = "NAM_Ini_Path";
		public static final String ATTR_TIMEOUT = "TIMEOUT";
		public static final String _ATTR_PSiRequestPayload = "PSiRequestPayload";
		public static final String _ATTR_headerUniqueId = "HeaderUniqueId";
		/**
		 * Same text as RETURNED_RESULT_CODE_KEY in the temp-account group, so both resolve to one
		 * entry in a shared map.
		 */
		public static final String RETURNED_RESULT_CODE_KEY = "extendedCode";
		public static final String ATTR_AuthSuccesResultCode = "AuthSuccessResultCode" ;
		/**
		 * These two hold fixed literals that do not follow their field names; when matching, go by
		 * the literal.
		 */
		public static final String _ATTR_psiReqType = "CSM";
		public static final String _ATTR_psiService = "SingPass";
	}

	
	/**
	 * All plain PascalCase keys. The password-related ones share the "Password" prefix only in
	 * some names, so a prefix test would miss ATTR_MaxResetPwdDuration.
	 */
	public class PasswordSafe{
		public static final String ATTR_MaxCheckOutDuration = "MaxCheckOutDuration";
		public static final String ATTR_MaxResetPwdDuration = "MaxResetPwdDuration";
		public static final String ATTR_PasswordDisplayCounter = "PasswordDisplayCounter";
		public static final String ATTR_PasswordMaxExpiryDays = "PasswordMaxExpiryDays";
		public static final String ATTR_PasswordMask = "PasswordMask";
		/**
		 * CredentialBackupPassword sits beside the three Backup keys below: BackupFilesLocation,
		 * MaintainedBackupFiles and LastBackupFileGenerationStatus.
		 */
		public static final String ATTR_CredentialBackupPassword = "CredentialBackupPassword";	
		public static final String ATTR_DisablePasswordUpdateOnCheckIn = "DisablePasswordUpdateOnCheckIn";	
		public static final String ATTR_LastBackupFileGenerationStatus = "LastBackupFileGenerationStatus";	
		public static final String ATTR_MaintainedBackupFiles = "MaintainedBackupFiles";
		public static final String ATTR_BackupFilesLocation = "BackupFilesLocation";
		public static final String ATTR_HideConcurrentCheckout = "HideConcurrentCheckout";	
		public static final String ATTR_CharacterExclusion= "CharacterExclusion";	
		public static final String ATTR_EnableDisplayPasswordAfterCheckout ="EnableDisplayPasswordAfterCheckout";
		public static final String ATTR_AllowApproverSelection ="AllowApproverSelection";
	}
	
	
	public class PasswordService {
		public static final String ATTR_NewSTPV="newSTPV";
	}
	
	// Monitoring server
	public class ServerMonitoringConfiguration {
		/**
		 * The identifier has the same text as the class name, as in ConflictingRolePolicy,
		 * ESSOClientConfiguration and ESSOServerConfiguration.
		 */
		public static final String OBJECT_ID = "ServerMonitoringConfiguration";

		public static final String ATTR_SAFENET_PHEFT_HSMs="SafenetPHEFTHSMs";
		public static final String ATTR_SAFENET_JCPROV_TOKENLABELS="SafenetJcprovTokenLabels";
		public static final String ATTR_NAF_CONNECTIVITY_BY_SERVICE_PROVIDERs="NAFConnectivityByServiceProviders";
		/**
		 * Thresholds mostly come in Warn and Critical pairs: free memory, average authentication
		 * time and busy thread count.
		 */
		public static final String ATTR_JVM_FREE_MEM_WARN="JVMFreeMemoryWarn";
		public static final String ATTR_JVM_FREE_MEM_CRITICAL="JVMFreeMemoryCritical";
		public static final String ATTR_EVENT_MGR_MAX_POOL_QUEUE="EventMaxPoolQueue";
		public static final String ATTR_HIBERNATE_SESSION_COUNT="HibernateSessionCount";
		public static final String ATTR_AVERAGE_AUTHENTICATION_TIME_WARN="AverageAuthenticationResponseTimeWarn";
		public static final String ATTR_AVERAGE_AUTHENTICATION_TIME_CRITICAL="AverageAuthenticationResponseTimeCritical";
		public static final String ATTR_THREAD_BUSY_COUNT_WARN="TomcatThreadBusyCountWarnThreshold";
		public static final String ATTR_THREAD_BUSY_COUNT_CRITICAL="TomcatThreadBusyCountCriticalThreshold";
		/**
		 * The only threshold here with a Warn key and no Critical counterpart, and its text is
		 * abbreviated, unlike the others.
		 */
		public static final String ATTR_AVERAGE_AUTHZ_TIME_WARN="AvgAuthzRespTimeWarn";
	}
	
	// Conflicting Group/Role Policy
	public class ConflictingRolePolicy {
		/**
		 * The identifier and the single key differ only by the trailing "s" of "ConflictingRoles".
		 */
		public static final String OBJECT_ID = "ConflictingRolePolicy";
		public static final String ATTR_ConflictingRoles="ConflictingRoles";
	}

	// ESSO client configuration
	public class ESSOClientConfiguration {
		/**
		 * A single configuration object identified by this text; the keys below are plain
		 * PascalCase except the audit-filter key, which uses dotted segments.
		 */
		public static final String OBJECT_ID="ESSOClientConfiguration";

		public static final String ATTR_AutoLaunchApp="AutoLaunchApp";
		public static final String ATTR_Minimized="Minimized";
		public static final String ATTR_AutoLogin="AutoLogin";
		public static final String ATTR_AutoLoginLocal="AutoLoginLocal";
		public static final String ATTR_AutoSwitchToOfflineMode="AutoSwitchToOfflineMode";
		public static final String ATTR_AutoSwitchToOnlineMode="AutoSwitchToOnlineMode";	
		public static final String ATTR_EnableManualDragAndDrop="EnableManualDragAndDrop";
		public static final String ATTR_ForceScreenSaver="ForceScreenSaver";
		public static final String ATTR_ScreenSaverTimeout="ScreenSaverTimeout";
		public static final String ATTR_MinSessionCheckInterval="MinSessionCheckInterval";
		public static final String ATTR_IdleTimeoutPromptTime="IdleTimeoutPromptTime";
		public static final String ATTR_Environment="Environment";
		public static final String ATTR_KillBrowser="KillBrowser";
		public static final String ATTR_LogoutWhenBrowserClosed="LogoutWhenBrowserClosed";
		public static final String ATTR_AllowDisableApplicationTemporarily="AllowDisableApplicationTemporarily";
		public static final String ATTR_AllowDisableApplicationPermanently="AllowDisableApplicationPermanently";
		public static final String ATTR_AllowChangingAppPath="AllowChangingAppPath";
		public static final String ATTR_SortApplicationListBy="SortApplicationListBy";
		public static final String ATTR_AllowUserToManageProfile="AllowUserToManageProfile";
		public static final String ATTR_OFFLINE_AUDIT="OfflineAudit";
		public static final String ATTR_OFFLINE_AUDIT_SERVER="OfflineAuditServer";
		public static final String ATTR_DefaultLanguage="DefaultLanguage";
		public static final String ATTR_StateUponSwitchOffline="StateUponSwitchOffline";
		@Deprecated
		public static final String ATTR_EnablePwdChgConf="EnablePwdChgConf";
		public static final String ATTR_PollingTime="PollingTime";
		/**
		 * Deprecated the same way as ATTR_EnablePwdChgConf, with the same effect.
		 */
		@Deprecated
		public static final String ATTR_ChgPwdReappearConsiderFail="ChgPwdReappearConsiderFail";
		public static final String ATTR_DisableMenu="DisableMenu";
		public static final String ATTR_AutorunWhenLoginOS="AutorunWhenLoginOS";
		public static final String ATTR_UninstallationAllowed="UninstallationAllowed";
		public static final String ATTR_ReloadAppListAfterChgPwd="ReloadAppListAfterChgPwd";
		public static final String ATTR_DialogTimeout="DialogTimeout";
		public static final String ATTR_LogLevel="LogLevel";
		public static final String ATTR_EnablePSE="EnablePSE";
		public static final String ATTR_PSEFileOption="PSEFileOption";
		public static final String ATTR_PTDType="PTDType";
		public static final String ATTR_CSPName="CSPName";
		
		//	for client framework downloader
		public static final String ATTR_DownloadMode="DownloadMode";
		
		// for ESSO hook
		public static final String ATTR_EnableHook="EnableHook";
		
		// single signoff
		public static final String ATTR_EnableSingleSignoff="EnableSingleSignoff";
		
		//createShortcut
		public static final String ATTR_CreateShortcut="CreateShortcut";
		
		//HTTPPreConnector
		public static final String	ATTR_RequestMethod_Default="RequestMethod_Default";
		/**
		 * The three RequestMethod keys share the "RequestMethod_" prefix and differ only in the
		 * suffix: Default, Get and Post.
		 */
		public static final String	ATTR_RequestMethod_Get="RequestMethod_Get";
		public static final String	ATTR_RequestMethod_Post="RequestMethod_Post";
		/**
		 * A timeout key for the same connector as the RequestMethod keys above.
		 */
		public static final String ATTR_HttpTimeout="HttpTimeout";
		//HTTPPreConnector-Server List
		public static final String ATTR_ServerList = "ServerList";
		
		//for auditFilterESSO
		public static final String ATTR_auditFilter_filter_wildcard_eventType = "auditFilter.filter.wildcard.eventType";
 
		/**
		 * UseCustomBrowser and CustomBrowserPath are separate keys, so setting the path alone
		 * leaves the flag unset.
		 */
		public static final String ATTR_UseCustomBrowser="UseCustomBrowser";
		public static final String ATTR_CustomBrowserPath="CustomBrowserPath";
		public static final String ATTR_CompressAppInfo="CompressAppInfo";
		public static final String ATTR_AutoShowLogin="AutoShowLogin";
		public static final String ATTR_AutoLoginInUCMGatewayServer="AutoLoginInUCMGatewayServer";
		public static final String ATTR_Hide_USOClient="HideUSOClient";
		public static final String ATTR_PTDServerRealm="PTDServerRealm";
		public static final String ATTR_MergeLoginMenu="MergeLoginMenu";
		/**
		 * "MaxPSELoginDay" is singular in its text; matching is exact, so "MaxPSELoginDays" is a
		 * different key.
		 */
		public static final String ATTR_MaxPSELoginDay="MaxPSELoginDay";
		public static final String ATTR_ClientCertificatePort="ClientCertificatePort";
		public static final String ATTR_PSEFileCustomDir="PSEFileCustomDir";
		public static final String ATTR_HidePSEFile="HidePSEFile";
		public static final String ATTR_AutoLaunchAppOnLogOut="AutoLaunchAppOnLogOut";
	} 
	
	// ESSO server configuration
	public class ESSOServerConfiguration {
		/**
		 * Most keys use dotted, capitalised segments, but several do not: ASA_CACHE and its
		 * siblings use underscores, and ShowUSOClientInstallerURL and AppListStyle have no dots
		 * although their field names suggest a group.
		 */
		public static final String OBJECT_ID="ESSOServerConfiguration";

		public static final String ATTR_AM4_DEFAULT_PAM="AM4_DEFAULT_PAM";
		public static final String ATTR_ASA_CACHE="ASA_CACHE";
		public static final String ATTR_ASA_CACHE_SIZE="ASA_CACHE_SIZE";
		public static final String ATTR_ASA_CACHE_POLLING_SECS="ASA_CACHE_POLLING_SECS";
		public static final String ATTR_ASA_CACHE_EXPIRATION_SECS="ASA_CACHE_EXPIRATION_SECS";
		/**
		 * "ASA.Cache.SystemPolicy" uses dots and mixed case, while the four keys above use
		 * underscores and uppercase, so the two forms never match each other.
		 */
		public static final String ATTR_ASA_Cache_SystemPolicy="ASA.Cache.SystemPolicy";
		public static final String ATTR_FlowControl_Start="FlowControl.Start";
		public static final String ATTR_FlowControl_USOClient="FlowControl.USOClient";
		public static final String ATTR_Template_Path="Template.Path";
		public static final String ATTR_Authentication_PAM_ChgPwdAllowedList="Authentication.PAM.ChgPwdAllowedList";
		public static final String ATTR_Authentication_SetLoginIDToCookie="Authentication.SetLoginIDToCookie";
		public static final String ATTR_Cookie_Domain="Cookie.Domain";
		public static final String ATTR_Cookie_Path="Cookie.Path";
		public static final String ATTR_OnlySendCookieOnHTTPS="OnlySendCookieOnHTTPS";
		public static final String ATTR_Portlet_EnableIntegratedLogin="Portlet.EnableIntegratedLogin";
		public static final String ATTR_Portlet_IntegratedLoginPAMID="Portlet.IntegratedLoginPAMID";
		public static final String ATTR_Portlet_USOWebAppContextPath="Portlet.USOWebAppContextPath";
		public static final String ATTR_Portlet_USOClientRequestURI="Portlet.USOClientRequestURI";
		public static final String ATTR_Installation_EnableInstallFromWeb="Installation.EnableInstallFromWeb";
		public static final String ATTR_Installation_EnableUpgradeFromWeb="Installation.EnableUpgradeFromWeb";
		public static final String ATTR_Installation_TrustedLocation="Installation.TrustedLocation";
		public static final String ATTR_Installation_Version="Installation.Version";
		public static final String ATTR_Installation_ForwardToDoLaunchAfterInstalled="Installation.ForwardToDoLaunchAfterInstalled";
		public static final String ATTR_Installation_ForwardToShowAppListIfNotInstalled="Installation.ForwardToShowAppListIfNotInstalled";
		public static final String ATTR_Installation_ShowUpgrade="Installation.ShowUpgrade";
		/**
		 * The text lacks the "Installation." prefix that every other Installation field holds.
		 */
		public static final String ATTR_Installation_ShowUSOClientInstallerURL="ShowUSOClientInstallerURL";
		public static final String ATTR_Language_WebPage_Charset="Language.WebPage.Charset";
		public static final String ATTR_Language_MsgFile_Encoding="Language.MsgFile.Encoding";
		public static final String ATTR_Language_Locale_Language="Language.Locale.Language";
		public static final String ATTR_Language_Locale_Country="Language.Locale.Country";
		public static final String ATTR_Custom_WaitTillUSOCompleteDownload="Custom.WaitTillUSOCompleteDownload";
		public static final String ATTR_Custom_LogoutWhenUnloadShowAppList="Custom.LogoutWhenUnloadShowAppList";
		public static final String ATTR_Custom_AppListStyle="AppListStyle";
		/**
		 * The two Biometric keys use dotted texts, "Biometric.Check" and "Biometric.LoginModule".
		 */
		public static final String ATTR_Biometric_Check = "Biometric.Check";
		public static final String ATTR_Biometric_LoginModule = "Biometric.LoginModule";
	} 
	/**
	 * Constants fall into three prefix families, INPUT_, PARAM_ and OUTPUT_, each holding short
	 * camelCase or uppercase texts.
	 */
	public class DIGIPassForMobile {
		public static final String INPUT_CHS = "CHS";
		public static final String INPUT_ALEA = "ALEA";
		public static final String PARAM_STATIC_VECTOR = "staticVector";
		public static final String PARAM_USE_COUNT = "useCount";
		
		public static final String OUTPUT_ACTIVATION_CODE ="activationCode";
		public static final String OUTPUT_SNS = "sns";
		public static final String OUTPUT_ERC = "erc";
		public static final String OUTPUT_XFAD ="xfad";
		public static final String OUTPUT_XERC = "xerc";
		public static final String OUTPUT_SERVER_TIME = "serverTime";
		public static final String OUTPUT_RET_CODE = "retCode";
		public static final String OUTPUT_MESSAGE = "message";
		public static final String OUTPUT_CHALLENGE = "challenge";
	
		/**
		 * PARAM_CLIENT_PUBLIC_KEY and PARAM_INITIAL_VECTOR are inputs, paired with the two
		 * encrypted OUTPUT_ constants below.
		 */
		public static final String PARAM_CLIENT_PUBLIC_KEY = "publicKey";
		public static final String PARAM_INITIAL_VECTOR = "initialVector";
		public static final String OUTPUT_ENCRYPTED_SERVER_PUBLIC_KEY = "serverPublicKey";
		public static final String OUTPUT_ENCRYPTED_SERVER_NONCES = "serverNoncesEncypted";

	}
	
	/**
	 * The top-level group, separate from Licence.UAM. Its "Context" and "Domain" texts equal
	 * WebApp.ATTR_Context and WebApp.ATTR_Domain.
	 */
	public class UAM {
		
		public static final String ATTR_CONTEXT = "Context";
		public static final String ATTR_DOMAIN = "Domain";
	
	}
	
	/**
	 * The top-level group, separate from Licence.UCM; its only key is "SubTag".
	 */
	public class UCM {
		
		public static final String ATTR_SubTag = "SubTag";
			
	}
	
	/**
	 * Holds one identifier and keys. Most key texts are shorter than their field names; the InSecs
	 * suffix, for example, appears only in the field names.
	 */
	public class SAMLIdentityProvider {
		public static final String OBJECT_ID = "DefaultIdentityProvider";
		public static final String ATTR_Issuer						= "Issuer";
		public static final String ATTR_DigitalSignatureKeyPair		= "KeyPair";
		public static final String ATTR_DigitalSignatureKeyStore	= "KeyStore";
		public static final String ATTR_DigitalSignatureKeyStorePassphrase	= "KeyStorePass";
		public static final String ATTR_DigitalSignatureKeyAlias		= "KeyAlias";
		public static final String ATTR_DigitalSignaturePublicKeyStr	= "PublicKeyString";
		public static final String ATTR_AuthnRequestAcceptanceTimeInSecs	= "AuthnRequestAcceptanceTime";
		public static final String ATTR_AuthnReq_RequiredSigning		= "AuthnReqRequiredSigning";
		public static final String ATTR_AuthnAssertionValidityInSecs		= "AuthnAssertValidity";
		public static final String ATTR_AuthnSessionLifetimeInSecs		= "AuthnSessionLifetime";
		/**
		 * The three service keys end in "URLs" in their texts, as with "SSOSvcURLs".
		 */
		public static final String ATTR_ArtifactResolutionSvc			= "ArtifactResolveURLs";
		public static final String ATTR_AttrQuerySvc					= "AttrQuerySvcURLs";
		public static final String ATTR_SSOSvc							= "SSOSvcURLs";
	}
	
	/**
	 * Two keys and one VALUE_ constant. "ResponseConfig" is a value that can be stored under
	 * NameIdValue or NameIdValueResponseConfig, not a key.
	 */
	public class SAMLServiceProvider {
		public static final String ATTR_NameIdValue	= "NameIdValue";
		public static final String ATTR_NameIdValue_ResponseConfig	= "NameIdValueResponseConfig";
		public static final String VALUE_NameIdValue_ResponseConfig	= "ResponseConfig";
	}
	
	
	/**
	 * Four lowercase keys: font, style, size and driverType.
	 */
	public class TokenPinMailerCoordinateMessageFactory{
		public static final String ATTR_font = "font";
		public static final String ATTR_style = "style";
		public static final String ATTR_size = "size";
		public static final String ATTR_driverType = "driverType";
	}
	
	/**
	 * The two keystores each have a path key and a password key, so both keys must be set for each
	 * store.
	 */
	public class NAFServiceProvider{
		public static final String ATTR_SSLClientTrustStorePath="SSLClientTrustStorePath" ;
		public static final String ATTR_SSLClientKeyStorePath="SSLClientKeyStorePath";
		public static final String ATTR_SSLClientKeyStorePassword= "SSLClientKeyStorePassword";
		public static final String ATTR_SSLClientTrustStorePassword="SSLClientTrustStorePassword"; 
		public static final String ATTR_NAFEndPointURL="NAFEndPointURL"; 
		public static final String ATTR_LengthOfValidityWindowOfOTP ="LengthOfValidityWindowOfOTP" ;
		public static final String ATTR_KeyStoreAlias ="KeyStoreAlias" ;
		public static final String ATTR_PrelinkEndUserValidityChecking="PrelinkEndUserValidityChecking";
		/**
		 * The key text "ServiceProviderId" is much longer than the field name; ATTR_AOId below
		 * likewise holds "AuthenticationOperatorId".
		 */
		public static final String ATTR_SPId = "ServiceProviderId";
		public static final String ATTR_AOId = "AuthenticationOperatorId";
		
	}
	
	/**
	 * One identifier and three keys. The first two keys start with a lowercase letter and an
	 * uppercase one respectively, so key case must match exactly.
	 */
	public class ReportConfiguration {

		public static final String OBJECT_ID = "ReportConfiguration";
		// Configurable date format for report header
		public static final String ATTR_ReportHeaderDateFormat = "reportHeaderDateFormat"; 
		
		// Configurable encoding for CSV report
	 	public static final String ATTR_CSVReportEncoding = "CSVReportEncoding";
	 	
	 	// Audit isolation level
	 	public static final String ATTR_IsolationLevelForAudit="IsolationLevelForAudit";
	 	
	}

	/******* Bulk Job ********/
	public class BulkJobConfiguration {
		/**
		 * Only an identifier, with no keys of its own.
		 */
		public static final String OBJECT_ID = "BulkJobConfiguration";
		
	}
	
	public class BulkJob {
		
		/**
		 * A handler name, a value in the same form as the UserStore HANDLER_ constants.
		 */
		public static final String HANDLER_TokenImportBulkJob = "TokenImportBulkJob";
		
	}
	
/**
 * Only an identifier, with the same text as the class name.
 */
public class DesktopLoginConfiguration {
		
		public static final String OBJECT_ID = "DesktopLoginConfiguration";		
	}
}
