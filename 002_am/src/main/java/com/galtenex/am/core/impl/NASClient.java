/*
 * Defines the configuration object for one RADIUS network access server client. Every setting
 * (address, shared secret, prompts, realm mappings, proxy target, response formatting,
 * vendor-specific attributes, group options) is an attribute kept in the inherited BaseObject
 * store under an _ATTR key, and each key is described by a matching _DEF entry. The class exposes
 * typed getters and setters over those keys. validate enforces the required fields and keeps the
 * proxy settings consistent with each other. toNAS and toNASArray turn stored clients into
 * radserver3 NAS objects built from the resolved address, the object id and the secret.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.theorem.radserver3.NAS;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Declares no instance fields of its own. Each accessor below goes through the inherited attribute
 * store, and the inherited id field is read directly only by toNAS(InetAddress).
 */
public class NASClient extends BaseObject {
	
	private static final long serialVersionUID = 1L;

	/** Attribute name for default challenge response message */
	public static final String _ATTR_LOGIN_PROMPT = "_OtpLoginPrompt";
	
	/** Attribute name for default access reject message */
	public static final String _ATTR_LOGIN_FAILED_MESSAGE = "_LoginFailedMsg";
	
	/** Attributes for NAS client (IP address and secret) */
	public static final String _ATTR_NAS_IP = "_NASIpAddress";
	/**
	 * This key holds several values, because its definition is MULTISTRING, while _ATTR_NAS_IP
	 * holds one. validate and toNAS look only at the single address.
	 */
	public static final String _ATTR_NAS_IP_RANGES = "_NASIpAddressRanges";
	/**
	 * Its definition sets EncryptionFlag.YES. Both validate and toNAS(InetAddress) need it to be
	 * present.
	 */
	public static final String _ATTR_NAS_SECRET = "_NASSecret";	
	
	/** Attributes for Authentication (authentication realm) */
	public static final String _ATTR_AUTHN_REALM_WITH_NO_RADIUS_REALM = "_NilRealm";
	/**
	 * Realm1 and realm2 each pair a RADIUS realm name (a STRING) with an authentication realm
	 * object (a BASEOBJECT restricted to AuthnRealm). _ATTR_AUTHN_REALM_WITH_NO_RADIUS_REALM names
	 * the object used when no realm name applies.
	 */
	public static final String _ATTR_RADIUS_REALM1 = "_RadiusRealm1";
	public static final String _ATTR_AUTHN_REALM_FOR_RADIUS_REALM1 = "_AuthnRealmForRadiusRealm1";
	public static final String _ATTR_AUTHN_SEGMENT_ID = "_SegmentId";
	public static final String _ATTR_RADIUS_REALM2 = "_RadiusRealm2";
	public static final String _ATTR_AUTHN_REALM_FOR_RADIUS_REALM2 = "_AuthnRealmForRadiusRealm2";
	
	/** Attributes for Response definition (Session attribute, Radius vendor attribute response) */
	public static final String _ATTR_ACTIVE_RESPONSE_CLASS = "_ActiveResponseClass";
	/**
	 * The definitions of these keys limit the attribute to 11, 18 or 25 (default 11), the format
	 * to 1, 2 or 3 (default 2) and the encoding to a fixed list of charset names (default UTF8).
	 */
	public static final String _ATTR_RADIUS_RESPONSE_ATTR = "_RadiusResponseAttribute";
	public static final String _ATTR_RADIUS_RESPONSE_FORMAT = "_RadiusResponseFormat";
	public static final String _ATTR_RADIUS_RESPONSE_ENCODING = "_RadiusResponseEncoding";
	
	/**
	 * These values 1 to 3 are the same numbers as the choice list of _DEF_RADIUS_RESPONSE_FORMAT.
	 * Its default of 2 equals INCLUDE_VALUE_ONLY.
	 */
	public static final int INCLUDE_KEY_FOR_EACH_VALUE = 1;
	public static final int INCLUDE_VALUE_ONLY = 2;
	public static final int INCLUDE_VALUE_WITH_SINGLE_KEY_PREFIX = 3;
	public static final String _ATTR_RADIUS_RESPONSE_DELIMITER = "_RadiusResponseDelimiter";
	public static final String _ATTR_SEND_ACCESS_REJECT_PWD_WRONG = "_SendAccessRejectPwdWrong";
	public static final String _ATTR_RADIUS_ATTR_TAG_FOR_AUTH_REALM = "_RadiusAttrTagForAuthRealm";
	public static final String _ATTR_ENABLE_GROUP_BYPASS_AUTH = "_EnableGroupBypassAuth";
	public static final String _ATTR_USER_GROUP_FOR_BYPASS_AUTH = "_UserGroupForBypassAuth";	
	
	/**
	 * validate treats these four proxy keys as one group. Once a realm or a server IP is set, all
	 * four must be valid.
	 */
	public static final String _ATTR_PROXY_RADIUS_REALM1 = "_ProxyRadiusRealm1";
	public static final String _ATTR_SERVER_IP_FOR_PROXY_RADIUS_REALM1 = "_ServerIPForProx1";
	public static final String _ATTR_SERVER_PORT_FOR_PROXY_RADIUS_REALM1 = "_ServerPortForProx1";
	public static final String _ATTR_SERVER_SECRET_FOR_PROXY_RADIUS_REALM1 = "_ServerSecretForProx1";

	/**
	 * The VSA keys are read only through the typed getters further down. The mapping is
	 * MULTISTRING and is parsed into a map by getVSAMapping.
	 */
	public static final String _ATTR_VSA_MAPPING = "_VSAMapping";
	public static final String _ATTR_VSA_VENDOR_ID = "_VSAVendorId";
	public static final String _ATTR_VSA_ENABLE = "_VSAEnable";
	public static final String _ATTR_VSA_RESPONSE_CLASS = "_VSAResponseClass";
	public static final String _ATTR_VSA_FIELD = "_VSAField";
	
	public static final String _ATTR_VSA_MULTIPLE_VALUE_SUPPORT = "_VSAMultiValueSupport";
	public static final String _ATTR_VSA_MULTIPLE_VALUE_DELIMITER = "_VSAMultiValueDelimiter";
	
	/**
	 * Lookups use the quoted strings, not the constant names, and the two differ here, for example
	 * _ATTR_RADIUS_AUTHN_GROUP maps to "_UserGroupForReauthentication".
	 */
	public static final String _ATTR_ENABLE_GROUP_MEMBERSHIP_AUTHN_MAPPING = "_EnableGroupAuthnMapping";
	public static final String _ATTR_RADIUS_AUTHN_GROUP = "_UserGroupForReauthentication";
	public static final String _ATTR_RADIUS_AUTHN_FOR_GROUP = "_LoginModuleForReauthentication";
	

	/** Definition of _ATTR_PROXY_RADIUS_REALM1 */
	public static final AttributeDefinition _DEF_PROXY_RADIUS_REALM1 = 
		new AttributeDefinition(_ATTR_PROXY_RADIUS_REALM1,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_SERVER_IP_FOR_PROXY_RADIUS_REALM1 */
	public static final AttributeDefinition _DEF_SERVER_IP_FOR_PROXY_RADIUS_REALM1 = 
		new AttributeDefinition(_ATTR_SERVER_IP_FOR_PROXY_RADIUS_REALM1,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_SERVER_PORT_FOR_PROXY_RADIUS_REALM1 */
	public static final AttributeDefinition _DEF_SERVER_PORT_FOR_PROXY_RADIUS_REALM1 = 
		new AttributeDefinition(_ATTR_SERVER_PORT_FOR_PROXY_RADIUS_REALM1,  AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(1812);
	
	/** Definition of _ATTR_SERVER_SECRET_FOR_PROXY_RADIUS_REALM1 */
	public static final AttributeDefinition _DEF_SERVER_SECRET_FOR_PROXY_RADIUS_REALM1 = 
		new AttributeDefinition(_ATTR_SERVER_SECRET_FOR_PROXY_RADIUS_REALM1,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
	
	/** Definition of _ATTR_LOGIN_PROMPT */
	public static final AttributeDefinition _DEF_LOGIN_PROMPT = 
		new AttributeDefinition(_ATTR_LOGIN_PROMPT,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Authentication required. ");
	
	public static String _ATTR_RADIUS_RESPONSE_KEY_PREFIX = "_ResponseKeyPrefix";

	
	// Definition of _ATTR_AUTHN_REALM_WITH_NO_RADIUS_REALM 
	public static final AttributeDefinition _DEF_JAAS_REALM_WITHOUT_RADIUS_REALM = 
		new AttributeDefinition(_ATTR_AUTHN_REALM_WITH_NO_RADIUS_REALM, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.AuthnRealm);	
	// Definition of _ATTR_AUTHN_SEGMENT_ID
	public static final AttributeDefinition _DEF_AUTHN_SEGMENT_ID = 
		new AttributeDefinition(_ATTR_AUTHN_SEGMENT_ID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(null);	
	// Definition of _ATTR_AUTHN_REALM_FOR_RADIUS_REALM1 
	public static final AttributeDefinition _DEF_JAAS_REALM_FOR_RADIUS_REALM1 = 
		new AttributeDefinition(_ATTR_AUTHN_REALM_FOR_RADIUS_REALM1, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.AuthnRealm);	
	// Definition of _ATTR_AUTHN_REALM_FOR_RADIUS_REALM2 
	public static final AttributeDefinition _DEF_JAAS_REALM_FOR_RADIUS_REALM2 = 
		new AttributeDefinition(_ATTR_AUTHN_REALM_FOR_RADIUS_REALM2, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.AuthnRealm);	
	// Definition of _ATTR_RADIUS_REALM1
	public static final AttributeDefinition _DEF_RADIUS_REALM1 = 
		new AttributeDefinition(_ATTR_RADIUS_REALM1, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("ad");
	// Definition of _ATTR_RADIUS_REALM2
	public static final AttributeDefinition _DEF_RADIUS_REALM2 = 
		new AttributeDefinition(_ATTR_RADIUS_REALM2, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	/** Definition of _ATTR_LOGIN_FAILED_MESSAGE */
	public static final AttributeDefinition _DEF_LOGIN_FAILED_MESSAGE = 
		new AttributeDefinition(_ATTR_LOGIN_FAILED_MESSAGE,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Login failed. ");
	
	/** Definition of _ATTR_NAS_IP */
	public static final AttributeDefinition _DEF_NAS_IP = 
		new AttributeDefinition(_ATTR_NAS_IP,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);	
	
	/** Definition of _ATTR_NAS_IP_RANGES */
	public static final AttributeDefinition _DEF_NAS_IP_RANGES = 
		new AttributeDefinition(_ATTR_NAS_IP_RANGES,  AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);	
	
	/** Definition of _ATTR_NAS_SECRET */
	public static final AttributeDefinition _DEF_NAS_SECRET = 
		new AttributeDefinition(_ATTR_NAS_SECRET,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, true);	
	
	/** Definition of _ATTR_ACTIVE_RESPONSE_CLASS */
	public static final AttributeDefinition _DEF_ACTIVE_RESPONSE_CLASS = 
		new AttributeDefinition(_ATTR_ACTIVE_RESPONSE_CLASS, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.ResponseConfig);	

	/** Definition of _ATTR_RADIUS_RESPONSE_ATTR */
	public static final AttributeDefinition _DEF_RADIUS_RESPONSE_ATTRIBUTE = 
		new AttributeDefinition(_ATTR_RADIUS_RESPONSE_ATTR,  AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(11)
		.setChoiceList(new String[] {"11", "18", "25"});
	
	/** Definition of _ATTR_RADIUS_RESPONSE_FORMAT */
	public static final AttributeDefinition _DEF_RADIUS_RESPONSE_FORMAT = 
		new AttributeDefinition(_ATTR_RADIUS_RESPONSE_FORMAT,  AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(2)
		.setChoiceList(new String[] {"1", "2", "3"});
	
	/** Definition of _ATTR_RADIUS_RESPONSE_ENCODING */
	public static final AttributeDefinition _DEF_RADIUS_RESPONSE_ENCODING = 
		new AttributeDefinition(_ATTR_RADIUS_RESPONSE_ENCODING,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("UTF8")
		.setChoiceList(new String[] {"BIG5", "CP2312", "GBK", "GB2312", "ISO-8859-1", "UTF8"});
	
	/** Definition of _ATTR_RADIUS_RESPONSE_KEY_PREFIX */
	public static final AttributeDefinition _DEF_RADIUS_RESPONSE_KEY_PREFIX = 
		new AttributeDefinition(_ATTR_RADIUS_RESPONSE_KEY_PREFIX,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Group");	
	
	/** Definition of _ATTR_RADIUS_RESPONSE_DELIMITER */
	public static final AttributeDefinition _DEF_RADIUS_RESPONSE_DELIMITER = 
		new AttributeDefinition(_ATTR_RADIUS_RESPONSE_DELIMITER,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(";");	
	
	/** Definition of _ATTR_SEND_ACCESS_REJECT_PWD_WRONG */
	public static final AttributeDefinition _DEF_SEND_ACCESS_REJECT_PWD_WRONG = 
		new AttributeDefinition(_ATTR_SEND_ACCESS_REJECT_PWD_WRONG,  AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(false);	

	/** Definition of _ATTR_RADIUS_ATTR_TAG_FOR_AUTH_REALM */
	public static final AttributeDefinition _DEF_RADIUS_ATTR_TAG_FOR_AUTH_REALM = 
		new AttributeDefinition(_ATTR_RADIUS_ATTR_TAG_FOR_AUTH_REALM,  AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_VSA_ENABLE */
	public static final AttributeDefinition _DEF_VSA_ENABLE = 
		new AttributeDefinition(_ATTR_VSA_ENABLE, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);
	
	/** Definition of _ATTR_VSA_RESPONSE_CLASS */
	public static final AttributeDefinition _DEF_VSA_RESPONSE_CLASS = 
		new AttributeDefinition(_ATTR_VSA_RESPONSE_CLASS, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.ResponseConfig);	

	/** Definition of _ATTR_VSA_MAPPING */
	public static final AttributeDefinition _DEF_VSA_MAPPING = 
		new AttributeDefinition(_ATTR_VSA_MAPPING, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);	
	
	/** Definition of _ATTR_VSA_VENDOR_ID */
	public static final AttributeDefinition _DEF_VSA_VENDOR_ID = 
		new AttributeDefinition(_ATTR_VSA_VENDOR_ID, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_VSA_FIELD */
	public static final AttributeDefinition _DEF_VSA_FIELD = 
		new AttributeDefinition(_ATTR_VSA_FIELD, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_VSA_MULTIPLE_VALUE_SUPPORT */
	public static final AttributeDefinition _DEF_VSA_MULTIPLE_VALUE_SUPPORT = 
		new AttributeDefinition(_ATTR_VSA_MULTIPLE_VALUE_SUPPORT, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);	
	
	/** Definition of _ATTR_VSA_MULTIPLE_VALUE_DELIMITER */
	public static final AttributeDefinition _DEF_VSA_MULTIPLE_VALUE_DELIMITER = 
		new AttributeDefinition(_ATTR_VSA_MULTIPLE_VALUE_DELIMITER,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(";");	

	/** Definition of _ATTR_ENABLE_GROUP_BYPASS_AUTH */
	public static final AttributeDefinition _DEF_ATTR_ENABLE_GROUP_BYPASS_AUTH = 
		new AttributeDefinition(_ATTR_ENABLE_GROUP_BYPASS_AUTH, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);

	/** Definition of _ATTR_USER_GROUP_FOR_BYPASS_AUTH */
	public static final AttributeDefinition _DEF_ATTR_USER_GROUP_FOR_BYPASS_AUTH = 
		new AttributeDefinition(_ATTR_USER_GROUP_FOR_BYPASS_AUTH, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_ENABLE_GROUP_MEMBERSHIP_AUTHN_MAPPING */
	public static final AttributeDefinition _DEF_ENABLE_GROUP_MEMBERSHIP_AUTHN_MAPPING = 
		new AttributeDefinition(_ATTR_ENABLE_GROUP_MEMBERSHIP_AUTHN_MAPPING,  AttributeTO.DataType.BOOLEAN, 
				AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);	
	
	/** Definition of _ATTR_RADIUS_AUTHN_GROUP */
	public static final AttributeDefinition _DEF_RADIUS_AUTHN_GROUP = 
		new AttributeDefinition(_ATTR_RADIUS_AUTHN_GROUP,  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	
	/** Definition of _ATTR_RADIUS_AUTHN_FOR_GROUP */
	public static final AttributeDefinition _DEF_RADIUS_AUTHN_FOR_GROUP = 
		new AttributeDefinition(_ATTR_RADIUS_AUTHN_FOR_GROUP, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);	
	
	/**
	 * Static fields are initialised in textual order. Every _DEF entry therefore has to be
	 * declared above this array, or it would be stored here as null. Each definition declared in
	 * this class appears in the list exactly once.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = 
	{	
		_DEF_LOGIN_PROMPT,
		_DEF_LOGIN_FAILED_MESSAGE,
		_DEF_NAS_IP,
		_DEF_NAS_IP_RANGES,
		_DEF_NAS_SECRET,
		_DEF_ACTIVE_RESPONSE_CLASS,
		_DEF_RADIUS_RESPONSE_ATTRIBUTE,
		_DEF_RADIUS_RESPONSE_FORMAT,
		_DEF_RADIUS_RESPONSE_DELIMITER,
		_DEF_RADIUS_RESPONSE_KEY_PREFIX,
		_DEF_JAAS_REALM_WITHOUT_RADIUS_REALM,
		_DEF_AUTHN_SEGMENT_ID,
		_DEF_JAAS_REALM_FOR_RADIUS_REALM1,
		_DEF_JAAS_REALM_FOR_RADIUS_REALM2,
		_DEF_RADIUS_REALM1,
		_DEF_RADIUS_REALM2,
		_DEF_SEND_ACCESS_REJECT_PWD_WRONG,
		_DEF_PROXY_RADIUS_REALM1,
		_DEF_SERVER_IP_FOR_PROXY_RADIUS_REALM1,
		_DEF_SERVER_PORT_FOR_PROXY_RADIUS_REALM1,
		_DEF_SERVER_SECRET_FOR_PROXY_RADIUS_REALM1,
		_DEF_VSA_MAPPING,
		_DEF_VSA_VENDOR_ID,
		_DEF_VSA_RESPONSE_CLASS,
		_DEF_VSA_ENABLE,
		_DEF_VSA_FIELD,
		_DEF_VSA_MULTIPLE_VALUE_SUPPORT,
		_DEF_VSA_MULTIPLE_VALUE_DELIMITER,
		_DEF_ENABLE_GROUP_MEMBERSHIP_AUTHN_MAPPING,
		_DEF_RADIUS_AUTHN_FOR_GROUP,
		_DEF_RADIUS_AUTHN_GROUP,
		_DEF_RADIUS_RESPONSE_ENCODING,
		_DEF_RADIUS_ATTR_TAG_FOR_AUTH_REALM,
		_DEF_ATTR_ENABLE_GROUP_BYPASS_AUTH,
		_DEF_ATTR_USER_GROUP_FOR_BYPASS_AUTH
	};
	
	/**
	 * Built once at class load from the array above, so a definition is reachable by name only if
	 * it is listed there. It has to stay declared after ATTRIBUTE_DEFINITIONS for the same
	 * ordering reason.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
		AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Checks run in a fixed order: name, id, NAS IP, NAS secret, then the proxy group. The first
	 * failure throws DataValidationException, so later fields are not checked. A whitespace-only
	 * value counts as empty for the first four.
	 */
	@Override
	public void validate()
	{
		/* Validations of name, id, NAS ip address and secret*/
		
		String name = getName();
		if (name==null || name.trim().equals("")) {
			throw new DataValidationException("Name of "+getObjectClass()+" object cannot be empty/null");			
		}
		
		String id = getId();
		if (id==null || id.trim().equals("")) {
			throw new DataValidationException("Id of "+getObjectClass()+" object cannot be empty/null");			
		}
		
		// Only the single-address attribute is required. The ranges attribute plays no part in
		// validation.
		String nasIp = getNASIpAddress();
		if (nasIp==null || nasIp.trim().equals("")) {
			throw new DataValidationException("NAS ip address of "+getObjectClass()+" object cannot be empty/null");			
		}
		
		String nasSecret = getNASSecret();
		
		if (nasSecret==null || nasSecret.trim().equals("")) {
			throw new DataValidationException("NAS secret of "+getObjectClass()+" object cannot be empty/null");			
		}
		
		// Read once up front. The port is kept boxed so that its absence can be told apart from a
		// number before any range comparison unboxes it.
		String proxyrRadiusReaml1 = getProxyRadiusReaml1();
		String proxyServerIPForRadiusReaml1 = getProxyServerIPForRadiusReaml1();
		Integer proxyServerPortForRadiusReaml1 = getProxyServerPortForRadiusReaml1();
		String proxyServerSecretForRadiusReaml1 = getProxyServerSecretForRadiusReaml1();
		
		// The group is checked when either the realm name is non-blank or the server IP is
		// non-empty. For example, with realm "corp" and no IP, the IP check below throws. With
		// neither value set, the whole block is skipped, even if a port or secret is stored.
		if ((proxyrRadiusReaml1!=null && !proxyrRadiusReaml1.trim().equals("")) 
				|| (proxyServerIPForRadiusReaml1 !=null && !proxyServerIPForRadiusReaml1.equals("")))
		{
			if (proxyrRadiusReaml1==null || proxyrRadiusReaml1.trim().equals("")) {
				throw new DataValidationException("Proxy Radius Reaml1 cannot be empty if ip is provided");			
			}
			
			if (proxyServerIPForRadiusReaml1==null || proxyServerIPForRadiusReaml1.equals("")) {
				throw new DataValidationException("Server IP for Proxy Radius Reaml1 cannot be empty if realm is provided");			
			}
			
			if (proxyServerPortForRadiusReaml1==null) {
				throw new DataValidationException("Server Port for Proxy Radius Reaml1 cannot be empty if realm is provided");			
			}
			
			// getByName accepts either a literal address or a host name. A host name triggers a
			// name lookup, and a name that does not resolve is rejected the same way as a
			// malformed literal. The empty case never gets here, because the check above returns
			// first.
			try{
				// Checks that the address can be resolved
				InetAddress.getByName(proxyServerIPForRadiusReaml1);
			}catch (UnknownHostException e) {
				throw new DataValidationException("Server IP for Proxy Radius Reaml1 is not valid IP address.");			
			}
			
			// Accepts ports from 1 to 65535. The definition's default of 1812 passes, while 0 and
			// 70000 are rejected.
			if(proxyServerPortForRadiusReaml1 > 65535 || proxyServerPortForRadiusReaml1 < 1){
				throw new DataValidationException("Server Port for Proxy Radius Reaml1 should be value 0-65535.");			
			}
			
			// The proxy secret is checked last, after the address has resolved and the port is in
			// range.
			if (proxyServerSecretForRadiusReaml1==null || proxyServerSecretForRadiusReaml1.trim().equals("")) {
				throw new DataValidationException("Server Secret for Proxy Radius Reaml1 cannot be empty.");			
			}
		}
	}
	
	/**
	 * Returns the boxed Integer from getAttributeIntegerValue. validate tests it for null before
	 * comparing it.
	 */
	public Integer getProxyServerPortForRadiusReaml1(){
		return getAttributeIntegerValue(_ATTR_SERVER_PORT_FOR_PROXY_RADIUS_REALM1);
	}
	
	public String getProxyServerIPForRadiusReaml1(){
		return getAttributeStringValue(_ATTR_SERVER_IP_FOR_PROXY_RADIUS_REALM1);
	}
	public String getProxyRadiusReaml1(){
		return getAttributeStringValue(_ATTR_PROXY_RADIUS_REALM1);
	}
	
	public String getProxyServerSecretForRadiusReaml1(){
		return getAttributeStringValue(_ATTR_SERVER_SECRET_FOR_PROXY_RADIUS_REALM1);
	}
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.NASClient;
	}
	
	public String getNASIpAddress() {
		return getAttributeStringValue(_ATTR_NAS_IP);
	}

	public String getNASSecret() {
		return getAttributeStringValue(_ATTR_NAS_SECRET);
	}
	
	/**
	 * Uses the WithDefault accessor for this key. _DEF_LOGIN_PROMPT declares "Authentication
	 * required. " as its default, and _DEF_LOGIN_FAILED_MESSAGE declares "Login failed. ".
	 */
	public String getAccessChallengePrompt() {
		return getAttributeStringValueWithDefault(_ATTR_LOGIN_PROMPT);
	}

	public String getAccessRejectPrompt() {
		return getAttributeStringValueWithDefault(_ATTR_LOGIN_FAILED_MESSAGE);
	}
	
	/**
	 * Yields null when no UUID is stored under the key. Otherwise it fetches the ResponseConfig
	 * with that UUID from the RealmRepository cache and casts the result. The UUID getter is
	 * called twice, once for the test and once for the lookup.
	 */
	public ResponseConfig getActiveResponseClass()
	{
		ResponseConfig result = null;
		
		if (getAttributeBaseObjectValueUUID(_ATTR_ACTIVE_RESPONSE_CLASS) != null) {
			
			result = (ResponseConfig) RealmRepository.getInstance().getCachedAuthnObjectByUUID(
				EnumConstant.ObjectClass.ResponseConfig, 
				getAttributeBaseObjectValueUUID(_ATTR_ACTIVE_RESPONSE_CLASS));
		}
		
		return result;
	}
	
	/**
	 * Returns a primitive int through the WithDefault accessor. The definitions of the response
	 * attribute and format declare defaults of 11 and 2.
	 */
	public int getRadiusResponseAttribute() {
		return getAttributeIntegerValueWithDefault(_ATTR_RADIUS_RESPONSE_ATTR);
	}
	
	public int getRadiusResponseFormat() {
		return getAttributeIntegerValueWithDefault(_ATTR_RADIUS_RESPONSE_FORMAT);
	}
	
	/**
	 * The delimiter and key prefix definitions declare defaults of ";" and "Group".
	 */
	public String getRadiusResponseDelimiter() {
		return getAttributeStringValueWithDefault(_ATTR_RADIUS_RESPONSE_DELIMITER);	
	}
	
	public String getRadiusResponseKeyPrefix() {
		return getAttributeStringValueWithDefault(_ATTR_RADIUS_RESPONSE_KEY_PREFIX);
	}
	
	/**
	 * Writes through the two-argument setAttribute. The typed setters below pass the DataType
	 * explicitly.
	 */
	public void setNASIpAddress(String value)
	{
		setAttribute(_ATTR_NAS_IP, value);
	}
	
	public void setNASSecret(String value)
	{
		setAttribute(_ATTR_NAS_SECRET, value);
	}
	
	public void setLoginPrompt(String value)
	{
		setAttribute(_ATTR_LOGIN_PROMPT, value);
	}
	
	public void setLoginFailedMsg(String value)
	{
		setAttribute(_ATTR_LOGIN_FAILED_MESSAGE, value);
	}
	
	public void setSessionResponseAttr(String value)
	{
		setAttribute(_ATTR_ACTIVE_RESPONSE_CLASS, value);
	}
	
	/**
	 * The value is stored as INTEGER without being checked against the choice list of 11, 18 and
	 * 25.
	 */
	public void setRadiusResponseAttribute(int value)
	{
		setAttribute(_ATTR_RADIUS_RESPONSE_ATTR, value, AttributeTO.DataType.INTEGER);
	}
	
	public void setSendAccessRejectIfPasswordWrong(boolean value)
	{
		setAttribute(_ATTR_SEND_ACCESS_REJECT_PWD_WRONG, value, AttributeTO.DataType.BOOLEAN);
	}
	
	public void setRadiusAttrTagForAuthRealm(int value)
	{
		setAttribute(_ATTR_RADIUS_ATTR_TAG_FOR_AUTH_REALM, value, AttributeTO.DataType.INTEGER);
	}
	
	/**
	 * Takes the server context singleton and passes its server session, this object and a null
	 * third argument to the update service's edit. Whatever that call returns is cast to NASClient
	 * and handed back.
	 */
	public NASClient edit()
	{
		BaseServerContext cx = J2seServerContext.getInstance();
		return (NASClient) cx.getUpdateService().edit(cx.getServerSession(), this, null);
	}
	
	/* Conversion methods */
	
	public NAS toNAS() throws UnknownHostException {
		// The IP must be non-null before resolution. getByName throws UnknownHostException when a
		// host name cannot be resolved, and that exception propagates to the caller. The resolved
		// address then goes to the overload below.
		String NASIp = getNASIpAddress();
		Preconditions.ensureParametersNotNull(NASIp);
		InetAddress nasAddr = InetAddress.getByName(NASIp);
		return toNAS(nasAddr);
	}
	
	/**
	 * Builds the NAS from the given address, the inherited id and the stored secret. Address and
	 * secret are checked for null first. Callers that already hold a resolved address use this
	 * overload to skip resolution.
	 */
	public NAS toNAS(InetAddress nasAddr)
	{
		String NASSecret = getNASSecret();
		Preconditions.ensureParametersNotNull(nasAddr, NASSecret);
		return new NAS(nasAddr, this.id, NASSecret);
	}
	
	/**
	 * The result array has exactly clients.size() slots, filled in iteration order. If any
	 * client's address fails to resolve, the exception ends the whole conversion and no partial
	 * array is returned.
	 */
	public static NAS[] toNASArray(Collection<NASClient> clients) 
		throws UnknownHostException
	{
		NAS[] result = new NAS[clients.size()];
		int count = 0;
		
		for (NASClient client : clients) {
			// Each element is first reloaded through the query service under
			// Session.SERVER_SESSION. The reloaded object, not the element passed in, supplies the
			// IP, id and secret.
			NASClient completeClient = (NASClient) J2seServerContext.getInstance()
				.getQueryService().getCompleteObject(Session.SERVER_SESSION, client, null, null);
			result[count] = completeClient.toNAS();
			count++;
		}
		
		return result;
	}
	
	/**
	 * Casts the stored base-object value to IAuthnRealm. The definition restricts choices to
	 * AuthnRealm objects, and it is the only realm definition declared with true as its fourth
	 * argument.
	 */
	public IAuthnRealm getAuthnRealmForNilRadiusRealm() {
		return (IAuthnRealm) getAttributeBaseObjectValueWithDefault(_ATTR_AUTHN_REALM_WITH_NO_RADIUS_REALM);
	}
	
	/**
	 * Leading and trailing spaces are trimmed, so " seg1 " yields "seg1" and a value of only
	 * spaces yields an empty string. A missing value stays null, which is also the definition's
	 * declared default.
	 */
	public String getSegmentId(){
		String s = getAttributeStringValue(_ATTR_AUTHN_SEGMENT_ID);
		if(s!=null) s = s.trim();
		return s;
	}
		
	/**
	 * Reads through the WithDefault accessor. _DEF_RADIUS_REALM1 declares "ad" as its default,
	 * while _DEF_RADIUS_REALM2 declares none.
	 */
	public String getRadiusRealm1(){
		return getAttributeStringValueWithDefault(_ATTR_RADIUS_REALM1);
	}
	
	public String getRadiusRealm2(){
		return getAttributeStringValueWithDefault(_ATTR_RADIUS_REALM2);
	}
	
	/**
	 * Each RADIUS realm has its own authentication realm key. Both definitions restrict their
	 * choices to AuthnRealm objects.
	 */
	public IAuthnRealm getAuthnRealmForRadiusRealm1() {
		return (IAuthnRealm) getAttributeBaseObjectValueWithDefault(_ATTR_AUTHN_REALM_FOR_RADIUS_REALM1);
	}
	
	public IAuthnRealm getAuthnRealmForRadiusRealm2() {
		return (IAuthnRealm) getAttributeBaseObjectValueWithDefault(_ATTR_AUTHN_REALM_FOR_RADIUS_REALM2);
	}
	
	/**
	 * The definition declares a default of false, as the definitions of the VSA enable,
	 * multi-value support, group mapping and group bypass flags also do.
	 */
	public boolean isSendAccessRejectIfPasswordWrong()
	{
		return getAttributeBooleanValueWithDefault(_ATTR_SEND_ACCESS_REJECT_PWD_WRONG);
	}
	
	public boolean isVSAEnabled() {
		return getAttributeBooleanValueWithDefault(_ATTR_VSA_ENABLE);
	}
	
	public int getVSAVendorId() {
		return getAttributeIntegerValueWithDefault(_ATTR_VSA_VENDOR_ID);
	}
	
	/**
	 * Unlike getProxyServerPortForRadiusReaml1, this unboxes the result into an int. The tag must
	 * therefore be stored before calling, because its definition declares no default.
	 */
	public int getRadiusAttrTagForAuthRealm() {
		return getAttributeIntegerValue(_ATTR_RADIUS_ATTR_TAG_FOR_AUTH_REALM);
	}
	
	/**
	 * Follows the same UUID-then-cache lookup as getActiveResponseClass, but reads the VSA
	 * response key. It yields null when nothing is stored.
	 */
	public ResponseConfig getVSAResponseClass() {
		ResponseConfig result = null;
		
		if (getAttributeBaseObjectValueUUID(_ATTR_VSA_RESPONSE_CLASS) != null) {
			
			result = (ResponseConfig) RealmRepository.getInstance().getCachedAuthnObjectByUUID(
				EnumConstant.ObjectClass.ResponseConfig, 
				getAttributeBaseObjectValueUUID(_ATTR_VSA_RESPONSE_CLASS));
		}
		
		return result;
	}
	
	public int getVSAField() {
		return getAttributeIntegerValueWithDefault(_ATTR_VSA_FIELD);
	}
	
	/**
	 * Each stored value is split on "=" by MapUtil.parseToMap. A null result is replaced with an
	 * empty map, so callers always get a map back, never null.
	 */
	public Map<String, String> getVSAMapping() {
		String[] values = getAttributeStringMultiValues(_ATTR_VSA_MAPPING);
		Map<String, String> result = MapUtil.parseToMap(values, "=", true, false, false);
		if (result == null) {
			result = new HashMap<String, String>(0);
		}
		return result;
	}
	
	public boolean isVSAMultiValueSupport(){
		return getAttributeBooleanValueWithDefault(_ATTR_VSA_MULTIPLE_VALUE_SUPPORT);
	}
	
	/**
	 * The definition declares ";" as the default delimiter, the same as the default for the RADIUS
	 * response delimiter.
	 */
	public String getVSAMultiValueDelimiter(){
		return getAttributeStringValueWithDefault(_ATTR_VSA_MULTIPLE_VALUE_DELIMITER);
	}
	
	public boolean isGroupAuthnRealmMappingEnabled(){
		return getAttributeBooleanValueWithDefault(
				_ATTR_ENABLE_GROUP_MEMBERSHIP_AUTHN_MAPPING);
	}
	
	/**
	 * Casts the stored base object to ILoginModule. Its definition restricts choices to
	 * LoginModule objects.
	 */
	public ILoginModule getAuthnLoginModuleForGroup()
	{
		return (ILoginModule) getAttributeBaseObjectValueWithDefault(_ATTR_RADIUS_AUTHN_FOR_GROUP);
	}
	
	/**
	 * Reads the key spelled "_UserGroupForReauthentication". Its definition declares no default.
	 */
	public String getGroupForGroupAuthnMapping(){
		return getAttributeStringValueWithDefault(_ATTR_RADIUS_AUTHN_GROUP);
	}
	
	/**
	 * Returns one of the charset names from _DEF_RADIUS_RESPONSE_ENCODING's choice list, with UTF8
	 * declared as the default.
	 */
	public String getNASClientEncoding(){
		return getAttributeStringValueWithDefault(_ATTR_RADIUS_RESPONSE_ENCODING);
	}
	
	// Group Bypass Auth -
		public boolean isAttrEnableGroupBypassAuth(){
			// The definition declares a default of false for this flag.
			return getAttributeBooleanValueWithDefault(_ATTR_ENABLE_GROUP_BYPASS_AUTH);
		}
		
		public void setAttrEnableGroupBypassAuth(boolean value)
		{
			setAttribute(_ATTR_ENABLE_GROUP_BYPASS_AUTH, value, AttributeTO.DataType.BOOLEAN);
		}
		
		/**
		 * Reads without the WithDefault accessor. The definition declares no default, so an unset
		 * group comes back as whatever the plain getter returns for a missing key.
		 */
		public String getAttrUserGroupForBypassAuth(){
			return getAttributeStringValue(_ATTR_USER_GROUP_FOR_BYPASS_AUTH);
		}
		
		/**
		 * Stored with an explicit STRING type, matching _DEF_ATTR_USER_GROUP_FOR_BYPASS_AUTH.
		 */
		public void setAttrUserGroupForBypassAuth(String value)
		{
			setAttribute(_ATTR_USER_GROUP_FOR_BYPASS_AUTH, value, AttributeTO.DataType.STRING);
		}
}
