/*
 * Application handler for web applications. It declares the attributes a web app carries: host,
 * port, cookie flags, context path, the URLs of its login, logout, password and re-authentication
 * pages, and server type. A static block registers every definition by name in one map, which both
 * getters read; initialize does nothing. UAMRepository reads Host, Port and Context from here when
 * checking for duplicates.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.AttributeConstant;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;

public class WebApp implements IApplication.IAppHandler {
	/**
	 * Empty: the handler holds no per-object state.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {		
	}
	
	/**
	 * Declared before the DEF_ fields and the static block that fills it, so it exists when that
	 * block runs; keys are attribute names.
	 */
	private static HashMap<String, IAttributeDefinition> attrDefs = new HashMap<String, IAttributeDefinition>();

	public static final IAttributeDefinition DEF_Host = new AttributeDefinition(
			"Host", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	
	/**
	 * Port defaults to 80 and is bounded to 1 through 65535; UAMRepository uses this default when
	 * an application has no Port.
	 */
	public static final IAttributeDefinition DEF_Port = new AttributeDefinition(
			"Port", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(80).setFloor(1).setCeiling(65535);
	
	public static final IAttributeDefinition DEF_DNS = new AttributeDefinition(
			"DNS", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	
	public static final IAttributeDefinition DEF_Domain = new AttributeDefinition(
			"Domain", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	
	public static final IAttributeDefinition DEF_SecureCookie = new AttributeDefinition(
			"SecureCookie", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	public static final IAttributeDefinition DEF_HTTPOnlyCookie = new AttributeDefinition(
			"HTTPOnlyCookie", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	public static final IAttributeDefinition DEF_EnforceFixedUserAgent = new AttributeDefinition(
			"EnforceFixedUserAgent", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	public static final IAttributeDefinition DEF_EnforceFixedRemoteAddr = new AttributeDefinition(
			"EnforceFixedRemoteAddr", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	/**
	 * The empty-string default is what UAMRepository compares when an application sets no Context.
	 */
	public static final IAttributeDefinition DEF_Context = new AttributeDefinition(
			"Context", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("");
	
	/**
	 * Each URL default is a relative page path, used unless an application sets its own.
	 */
	public static final IAttributeDefinition DEF_UrlLogin = new AttributeDefinition(
			"UrlLogin", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_login_form.html");
	
	public static final IAttributeDefinition DEF_UrlLoginSuccess = new AttributeDefinition(
			"UrlLoginSuccess", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_login_ok.html");
	
	public static final IAttributeDefinition DEF_UrlLoginFailure = new AttributeDefinition(
			"UrlLoginFailure", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_login_failure.html");
	
	public static final IAttributeDefinition DEF_UrlLogoutSuccess = new AttributeDefinition(
			"UrlLogoutSuccess", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_logout_ok.html");
	
	public static final IAttributeDefinition DEF_UrlChgPwd = new AttributeDefinition(
			"UrlChgPwd", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_pwd_form.html");
	
	public static final IAttributeDefinition DEF_UrlChgPwdSuccess = new AttributeDefinition(
			"UrlChgPwdSuccess", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_pwd_ok.html");
	
	public static final IAttributeDefinition DEF_UrlAccessDenied = new AttributeDefinition(
			"UrlAccessDenied", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_access_deny.html");
	
	public static final IAttributeDefinition DEF_UrlReauthenticate = new AttributeDefinition(
			"UrlReauthenticate", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_reauth_form.html");
	
	public static final IAttributeDefinition DEF_UrlReauthenticateSuccess = new AttributeDefinition(
			"UrlReauthenticateSuccess", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("/wsa_reauth_ok.html");
	
	/**
	 * No default; the allowed values come from the ServerType constants.
	 */
	public static final IAttributeDefinition DEF_ServerType = new AttributeDefinition(
			"ServerType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(AttributeConstant.WebApp.ServerType.values());
	

	static {
		// Every definition must be listed here to appear in the map; one left out exists only as a
		// constant.
		IAttributeDefinition[] definitions = new IAttributeDefinition[] {
				DEF_Host, 
				DEF_Port, 
				DEF_DNS, 
				DEF_Domain,
				DEF_SecureCookie,
				DEF_HTTPOnlyCookie,
				DEF_EnforceFixedUserAgent,
				DEF_EnforceFixedRemoteAddr,
				DEF_Context,
				DEF_UrlLogin, 
				DEF_UrlLoginSuccess, 
				DEF_UrlLoginFailure,
				DEF_UrlLogoutSuccess,
				DEF_UrlChgPwd,
				DEF_UrlChgPwdSuccess,
				DEF_UrlAccessDenied,
				DEF_UrlReauthenticate,
				DEF_UrlReauthenticateSuccess,
				DEF_ServerType
		};
		
		for (IAttributeDefinition definition : definitions) {
			// Keyed by name, so two definitions with the same name would keep only the last.
			attrDefs.put(definition.getName(), definition);
		}
	}
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		// Returns the shared map itself, so a caller that changes it changes it for every caller.
		return attrDefs;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		// A fresh array on each call, in HashMap order rather than declaration order.
		return attrDefs.values().toArray(new IAttributeDefinition[attrDefs.size()]);
	}
}
