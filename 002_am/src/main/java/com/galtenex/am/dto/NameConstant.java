/*
 * Collects string keys and codes used across the program: command names, workflow states and
 * actions, monitoring metric keys, token attribute names, vendor identifiers and request parameter
 * names. Most constants are grouped into nested classes and read statically, for example
 * NameConstant.Command.CMD_ASSIGN_TOKEN; those nested classes are inner classes but their static
 * members are compile-time constants, so no instance is needed to read them. Top-level arrays
 * gather related constants into ordered lists. The package-private TokenVendorInfo maps obsolete
 * vendor identifiers to the identifiers that replace them.
 */
package com.galtenex.am.dto;

import java.util.HashMap;

public class NameConstant {
	
	
	/**
	 * Command identifiers; a name and its value can differ, as with CMD_UNLOCK_TOKEN, whose string
	 * is CmdGetUnlockTokenCode.
	 */
	public class Command {
		public static final String CMD_CHANGE_TOKEN_STATUS = "CmdChgTokenStatus";

		public static final String CMD_RESYNC_TOKEN = "CmdResyncToken";

		public static final String CMD_RESET_STATIC_PASSWORD = "CmdResetStaticPassword";

		public static final String CMD_CHANGE_STATIC_PASSWORD = "CmdChangeStaticPassword";

		public static final String CMD_DELETE_TOKEN = "CmdDeleteToken"; 
		
		public static final String CMD_MODIFY_TOKEN_ATTRS = "CmdModifyTokenAttrs";
		
		public static final String CMD_UNLOCK_TOKEN = "CmdGetUnlockTokenCode";
		
		public static final String CMD_ASSIGN_TOKEN = "CmdAssignToken";
	}
	
	
	/**
	 * The first five values are request states and the ACTION_ values are operations on a request;
	 * the top-level WORKFLOW_REQUEST_STATUS and WORKFLOW_REQUEST_ACTIONS arrays list them in the
	 * same order.
	 */
	public class WorkflowRequest {

		public static final String PENDING = "Pending";

		public static final String APPROVED = "Approved";

		public static final String REJECTED = "Rejected";

		public static final String DELETED = "Deleted";

		public static final String WITHDRAWN = "Withdrawn";
		
		public static final String ACTION_APPROVE = "Approve";

		public static final String ACTION_REJECT = "Reject";
		
		public static final String ACTION_WITHDRAW = "Withdraw";

		public static final String ACTION_DELETE = "Delete";
		
		public static final String ACTION_EDIT = "Edit";
				
		public static final String ACTION_SUBMIT = "Submit";
		
		/**
		 * Unlike its neighbours, this array is an instance field, so it can only be read through a
		 * WorkflowRequest instance, which as an inner class needs an enclosing NameConstant.
		 * WORKFLOW_REQUEST_ACTIONS holds the same six values statically.
		 */
		public final String[] ACTION = {ACTION_APPROVE, ACTION_REJECT, ACTION_WITHDRAW, ACTION_DELETE, ACTION_EDIT, ACTION_SUBMIT};
	}


	/**
	 * Keys and item names for server monitoring: HSM and provider identifiers, hardware and
	 * session check names, then dotted metric keys grouped by source as the inline comments mark.
	 */
	public class ServerMonitoringConfiguration {
		public static final String HSM_PHEFT = "HSM_PHEFT";
		public static final String HSM_JCPROV = "HSM_Jcprov";
		public static final String NAF_SERVICE_PROVIDER = "NAF_SERVICE_PROVIDER";
		
		public static final String BATTERY_STATUS = "BatteryStatus";
		
		public static final String HARDDISK_STATUS = "HardDiskStatus";
		
		public static final String HOSTPORT_STATUS = "HostPortStatus";

		public static final String RAM_STATUS = "RAMStatus";

		public static final String ROM_STATUS = "ROMStatus";

		public static final String INITIALIZE = "Initialize";

		public static final String FINALIZE = "Finalize";

		public static final String OPEN_SESSION = "OpenSession";

		public static final String CLOSE_SESSION = "CloseSession";
		
		public static final String SERVER_NAME = "am.serverName";
		
	    // web container / app server stats       
	    public static final String JVM_MAX_MEMORY = "jvm.maxMemory";
	    public static final String JVM_FREE_MEMORY = "jvm.freeMemory";
	    public static final String JVM_THREAD_COUNT = "jvm.threadCount";
	    public static final String THREAD_POOL_ACTIVE_COUNT = "eventManager.threadPoolActiveCount";
	    public static final String THREAD_POOL_QUEUE_SIZE = "eventManager.threadPoolQueueSize";
	    public static final String THREAD_POOL_MAX_SIZE = "eventManager.threadPoolMaxSize";
	    public static final String THREAD_POOL_MAX_QUEUE_SIZE = "eventManager.threadPoolMaxQueueSize";
	    // database stats
	    public static final String HIBERNATE_STATISTICS_ENABLED = "hibernate.statisticsEnabled"; 
	    public static final String HIBERNATE_SESSION_COUNT = "hibernate.sessionCount";
	    // cache stats
	    public static final String CACHED_AM_SESSION = "am.cachedSession"; // cachedSession 
	    public static final String PERSISTED_AM_SESSION = "am.persistedSession";// persistedSession
	    public static final String E2EE_SESSION_CACHE = "am.e2eeSessionCache"; // e2eeSessions
	    public static final String SMS_OTP_CACHE = "am.smsOtpCache";// smsOtpCaches
	    public static final String AUTH_RESP_TIME = "am.auth.responseTime";
	    public static final String AUTH_RESP_TIME_90TH = "am.auth.responseTime90th";
	    public static final String E2EE_NON_EXPIRED_SESSION_CACHE = "am.e2eeNonExpiredSessionCache"; // e2eeNonExpiredSessions
	    // parameters
	    public static final String PARAMS_DISABLE_OTHER_LINES = "disable.other.lines";
	    
	    // Errors
	    public static final int ERR_SMSOTP_NO_LICENCE = -1;

	
	    // Tomcat
	    public static final String TOMCAT_BUSY_THREAD = "am.tomcat.thread.busy.count";
	    public static final String TOMCAT_CURRENT_THREAD = "am.tomcat.thread.current.count";
	    public static final String TOMCAT_CONNECTOR_NAME = "am.tomcat.connector.name";
	    
	    //DBCP
		public static final String DBCP_ACTIVE_CONNECTIONS = "dbcp.ActiveConnections";
		public static final String DBCP_IDLE_CONNECTIONS = "dbcp.IdleConnections";
		public static final String DBCP_ALL_CONNECTIONS = "dbcp.AllConnections";
		
	}

	
	/**
	 * The map is built once, when this class is first initialized, and the two methods below only
	 * read it.
	 */
	static final class TokenVendorInfo {
		private static final HashMap<String, String> obsoletes;
		static {
			obsoletes = new HashMap<String, String>();
			// Each entry maps an obsolete vendor identifier to the identifier that replaces it;
			// both sides also appear in VENDORS.
			obsoletes.put(VENDOR_VASCO_FM_ERACOM, VENDOR_VASCO_FM_SAFENET);
			obsoletes.put(VENDOR_VASCO_FM_NCIPHER, VENDOR_VASCO_FM_THALES);
		}
		
		/**
		 * These are instance methods even though the map is static, so callers need a
		 * TokenVendorInfo object. Both look up the vendor string exactly as given, with
		 * case-sensitive matching.
		 */
		final boolean isObsolete(String vendor) {
			return obsoletes.containsKey(vendor);
		}
		
		/**
		 * Returns null for any vendor not in the map, so a current vendor such as VENDOR_RSA
		 * yields null rather than itself; VENDOR_VASCO_FM_NCIPHER, for example, yields
		 * VENDOR_VASCO_FM_THALES.
		 */
		final String getSynonymousVendor(String vendor) {
			return obsoletes.get(vendor);
		}
	}
	
	public class Domain {
		public static final String NO_CHANGE = "NoChange";
		public static final String DEFAULT_VALUE = "DefaultValue";
	}
	
	/**
	 * Attribute names for token data; the constants with the BR_PARMS_ prefix form a second set of
	 * parameter names. SIGNATURE_WINDOW and BR_PARMS_SIGNATURE_WINDOW are both the string
	 * signatureWindow, so they cannot be told apart when used as keys in the same map.
	 */
	public class Token {
		public static final String SECRET = "secret";
		public static final String CHALLENGE = "challenge";
		public static final String COUNTER = "counter";
		public static final String TIME = "time";
		public static final String TIME_INTERVAL = "timeInterval";
		public static final String TIME_DRIFT = "timeDrift";
		public static final String MANUFACTURER = "manufacturer";
		public static final String ALGORITHM = "algorithm";
		public static final String BAD_LOGIN_COUNT = "badLoginCount";
		public static final String STATUS = "status";
		public static final String AUTHENTICATION_ERRORS = "authErrors";
		public static final String SIGNATURE_ERRORS = "signErros";
		public static final String EVENT_WINDOW = "eventWindow";
		public static final String TIME_WINDOW = "timeWindow";
		public static final String SIGNATURE_WINDOW = "signatureWindow";
		public static final String SYNC_WINDOW_SIZE = "syncWindowSize";
		public static final String LAST_SUCCESSFUL_AUTHENTICATION = "lastSuccAuth";
		public static final String LAST_FAILED_AUTHENTICATION = "lastFailedAuth";
		public static final String LOCKED = "locked";
		public static final String CHALLENGE_FORMAT_LENGTH = "challengeFormatLength";
		public static final String RESPONSE_FORMAT_LENGTH = "responseFormatLength";
		public static final String OCRA_SUITE = "ocraSuite";
		public static final String SUITE = "suite";
		public static final String LAST_TOTP = "lastTotp";
		public static final String DEFAULT_TOTP_SUITE = "defaultTOTPSuite";
		public static final String DEFAULT_HOTP_SUITE = "defaultHOTPSuite";
		public static final String ACTIVATION_DATE = "activationDate";
		public static final String EXPIRATION_DATE = "expirationDate";
		public static final String OTP_LENGTH = "otpLength";
		public static final String SIGNATURE_LENGTH = "signatureLength";
		public static final String DATA_SIGNATURE = "dataSignature";
		public static final String TXN_BIT_DATASIGNATURE = "txnDataBitSignature";
		public static final String BR_PARMS_MAX_ERROR = "maxError";
		public static final String BR_PARMS_OTP_WINDOW = "otpWindow";
		public static final String BR_PARMS_SIGNATURE_WINDOW = "signatureWindow";
		public static final String BR_PARMS_GMT_DIFF = "gmtDiff";
		public static final String BR_PARMS_TOKEN_EXPIRES = "tokenExpires";
		public static final String BR_PARMS_UNBLOCK_AUT_HOURS = "unblockAutHours";
		public static final String BR_PARMS_UNBLOCK_AUT_MINUTES = "unblockAutMinutes";
		public static final String BR_PARMS_UNBLOCK_AUT_DAY = "unblockAutDay";
		public static final String BR_PARMS_HSM_SLOT_ID = "slotId";
		public static final String BR_PARMS_HSM_STORAGE_KEY_NAME = "storageKeyName";
		public static final String BR_PARMS_HSM_STORAGE_KEY_PASS = "storageKeyPass";
		
	}
	
	public class LoginModule {
		public static final String COMPOSITE_LOGIN = "CompositeLogin";
		public static final String MULTICHOICE_LOGIN = "MultiChoiceLogin";
	}

	public class TokenPinMailerPrinterDriverType {
		public static final String COM_DRIVER = "COM driver";
		public static final String PRINTER_DRIVER = "Printer driver";
	}
	
	public class CustomObjectAccessRestriction {
		public static final String CUSTOM_OBJECT_CLASS_UUIDs =  "customObjectClassUUIDs";
		public static final String OWN_ACCOUNT = "OwnAccount";
		public static final String ALL_ACCOUNTS = "AllAccounts";
		public static final String OpTO = "OpTO";
	}
	
	
	public class SAML {
		
		public static final String SAML_RELAYSTATE = "RelayState";
		public static final String ATTR_SP_ISSUER = "SPIssuer";
		public static final String SAML2_SCHEMA_VALIDATOR_SUITE_ID = "saml2-core-schema-validator";

	}
	
	
	/**
	 * KEY_PARAM_REALM_ID and PARAM_REALM_ID hold the same string realmId, so either one reads a
	 * value stored under the other.
	 */
	public static final String KEY_PARAM_AUTH_RESULT = "authResult";
	public static final String KEY_PARAM_ADMIN_RIGHTS = "adminRights";
	public static final String KEY_PARAM_ADMIN_RIGHTS_UUID = "adminRightsUUID";
	public static final String KEY_PARAM_REALM_ID = "realmId";
	public static final String KEY_PARAM_PASSWORD_BASIC = "passwordBasic";
	public static final String PARAM_REALM_ID = "realmId";
	public static final String PARAM_REMOTE_ADDR = "remoteAddr";
	public static final String PARAM_STORE_ID = "storeId";
	public static final String PARAM_VENDOR_ID = "vendorId";
	public static final String PARAM_TOKEN_ID = "tokenId";
	/**
	 * Vendor identifiers; a constant's name need not match its value, as VENDOR_ISPRINT_SMS_OTP
	 * holds SMS and VENDOR_DYNAMIC_CODE holds SHDLDC.
	 */
	public static final String VENDOR_VASCO = "VASCO";
	public static final String VENDOR_VASCO_MULTI_DEVICE = "VASCO_MULTI_DEVICE";
	public static final String VENDOR_ISPRINT_SMS_OTP = "SMS";
	public static final String VENDOR_RSA = "RSA";
	public static final String VENDOR_OATH = "OATH";
	public static final String VENDOR_VASCO_FM_ERACOM = "VASCO_FM_ERACOM";
	public static final String VENDOR_VASCO_FM_NCIPHER = "VASCO_FM_NCIPHER";
	public static final String VENDOR_BRTOKEN = "BRTOKEN";
	public static final String VENDOR_NAF_EXTERNAL = "NAF_EXTERNAL";
	public static final String VENDOR_VASCO_FM_SAFENET = "VASCO_FM_SAFENET";
	public static final String VENDOR_VASCO_FM_THALES = "VASCO_FM_THALES";
	public static final String VENDOR_SAFENET_FM_SAFENET = "BRTOKEN_FM_SAFENET";
	public static final String VENDOR_DYNAMIC_CODE = "SHDLDC";
	public static final String VENDOR_REMOTE_TOKEN = "REMOTE_TOKEN";
	public static final String VENDOR_GLOBAL_TOKEN = "GLOBAL_TOKEN";

	/**
	 * Seventeen entries, in an order unlike the declaration order above. Each of the fifteen
	 * VENDOR_ constants appears once, including the obsolete ones that TokenVendorInfo maps.
	 * FMOATH and FISCII exist only here, as literals.
	 */
	public static final String[] VENDORS = new String[] {
		VENDOR_ISPRINT_SMS_OTP,
		VENDOR_OATH,
		VENDOR_RSA,
		VENDOR_VASCO,
		VENDOR_REMOTE_TOKEN,
		VENDOR_GLOBAL_TOKEN,
		VENDOR_VASCO_MULTI_DEVICE,
		VENDOR_VASCO_FM_ERACOM,
		VENDOR_VASCO_FM_NCIPHER,
		VENDOR_VASCO_FM_SAFENET,
		VENDOR_VASCO_FM_THALES,
		VENDOR_BRTOKEN,
		VENDOR_NAF_EXTERNAL,
		VENDOR_SAFENET_FM_SAFENET,
		"FMOATH",
		"FISCII",
		VENDOR_DYNAMIC_CODE
	};
	/**
	 * Kept apart from VENDORS, so a search of that array does not find these two identifiers.
	 */
	public static final String[] BIOMETRIC_VENDORS = new String[] {
		"Fingerprint_NEC",
		"Voice_I2R",
	};
	
	public static final String TOKEN_ASSIGNED = "TOKEN_ASSIGNED";
	public static final String TOKEN_UNASSIGNED = "TOKEN_UNASSIGNED";
	
	/**
	 * The same five states, in the order declared in WorkflowRequest.
	 */
	public static final String[] WORKFLOW_REQUEST_STATUS =
		{
			WorkflowRequest.PENDING,
			WorkflowRequest.APPROVED,
			WorkflowRequest.REJECTED,
			WorkflowRequest.DELETED,
			WorkflowRequest.WITHDRAWN
		};
	
	/**
	 * Matches WorkflowRequest.ACTION element for element, but is static, so it can be read without
	 * any instance.
	 */
	public static final String[] WORKFLOW_REQUEST_ACTIONS = 
		{
			WorkflowRequest.ACTION_APPROVE,
			WorkflowRequest.ACTION_REJECT,
			WorkflowRequest.ACTION_WITHDRAW,
			WorkflowRequest.ACTION_DELETE,
			WorkflowRequest.ACTION_EDIT,
			WorkflowRequest.ACTION_SUBMIT
			
		};
	

}
