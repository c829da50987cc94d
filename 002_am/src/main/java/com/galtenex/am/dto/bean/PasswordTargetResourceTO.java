package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Target resource view over a base object. Most values live in the generic attribute store under
 * fixed key names, and the nested facade classes read them per protocol.
 */
public class PasswordTargetResourceTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;
	
	@Property
	private Map<String, Map<String, String>> loginStrategy;
	
	public PasswordTargetResourceTO() {
	}

	public PasswordTargetResourceTO(BaseObjectTO bo) {
		super(bo);
	}
	
	public void setADFTemplateUUID(String adfTemplateUUID) {
		// Stored as a base object reference with no encryption; isHasEssoTemplate only checks
		// whether this key has a value.
		setAttributeValue("_ADFTemplate", adfTemplateUUID, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
	}
	
	public String getADFTemplateUUID() {
		return getAttributeStringValue("_ADFTemplate");
	}
	
	/**
	 * Flattens the map to "key,value;" pairs, e.g. {a=1, b=2} gives "a,1;b,2;". Entries with a
	 * null or empty key are dropped. Keys or values that contain "," or ";" will not read back
	 * unchanged.
	 */
	public void setAttrSsoProtocol(Map<String, String> attrSsoProtocolList) {
		int size = 0;
		if (attrSsoProtocolList != null) {
			Set<String> keys = attrSsoProtocolList.keySet();
			size = keys.size();
			if (size > 0) {
				Iterator<String> itr = keys.iterator();
				// A value of null is written as the text "null", because string concatenation
				// converts it.
				String data = "";
				while (itr.hasNext()) {
					String key = itr.next();
					if (key != null && !key.equals("")) {
						data += key + "," + attrSsoProtocolList.get(key) + ";";
					}
				}				
				setAttributeValue("SsoProtocol", data);
			} else {
				if (getAttribute("SsoProtocol") != null) {
					removeAttribute("SsoProtocol");
				}
			}
		} else {
			if (getAttribute("SsoProtocol") != null) {
				removeAttribute("SsoProtocol");
			}
		}
	}
	
	/**
	 * Reverses setAttrSsoProtocol and keeps the stored order. Returns null, not an empty map, when
	 * nothing is stored.
	 */
	public Map<String, String> getAttrSsoProtocol() {
		Map<String, String> res = null;
		String tmp = getAttributeStringValue("SsoProtocol");
		if (tmp != null && !tmp.equals("")) {
			res = new LinkedHashMap<String, String>();
			String[] strAttr = tmp.split(";");
			if (strAttr != null && strAttr.length > 0) {
				for (int i = 0; i < strAttr.length; i++) {
					String strSsoProtocol = strAttr[i];
					if (strSsoProtocol != null && !strSsoProtocol.equals("")) {
						// Only the first two comma-separated parts are used, so "k,v,x" yields
						// k=v. A segment without a comma is skipped.
						String[] datas = strSsoProtocol.split(",");
						if (datas != null && datas.length > 1) {
							res.put(datas[0], datas[1]);
						}
					}
				}
			}
		}
		return res;
	}
	
	public DeviceTO getDevice() {
		return device;
	}

	public void setDevice(DeviceTO device) {
		this.device = device;
	}
	
	public ShellScriptTemplateTO getShellScriptTemplate() {
		return shellScriptTemplate;
	}

	public void setShellScriptTemplate(ShellScriptTemplateTO shellScriptTemplate) {
		this.shellScriptTemplate = shellScriptTemplate;
	}
	
	public List<BaseObjectTO> getResources() {
		return resources;
	}
	
	public void setResources(List<BaseObjectTO> resources) {
		this.resources = resources;
	}

	/**
	 * get host of the target resource
	 * 
	 * @return host
	 */
	public String getHost() {
		// Falls back to "serverName" when "host" is missing or empty. Never returns null.
		String host =  getAttributeStringValue("host");
		if (host == null || host.isEmpty()) {
			host = getAttributeStringValue("serverName");
		}
		
		return host != null ? host : "";
	}
	
	/**
	 * get type of the target resource
	 * 
	 * @return type
	 */
	public String getSubType() {
		// How the subtype is found depends on the handler class: the JDBC type attribute, the
		// device id for network devices, or the "type" attribute otherwise. Null becomes "".
		String subType = "";
		if (IUCMConstant.TargetResource.isJdbc(this.getHandlerClass())) {
			subType = getAttributeStringValue("JdbcType");
		} else if (IUCMConstant.TargetResource.isNetworkDevice(this.getHandlerClass())) {
			DeviceTO device = getDevice();
			if (device != null) {
				subType = device.getId();
			}
		} else {
			subType = getAttributeStringValue("type");			
		}
		
		return subType != null ? subType : "";
	}
	
	/**
	 * get protocol of target resource
	 * 
	 * @return protocol
	 */
	public String getProtocol() {
		return getAttributeStringValueWithDefault("protocol");
	}
	
	/**
	 * get port of target resource
	 * 
	 * @return port
	 */
	public int getPort() {
		return getAttributeIntegerValueWithDefault("port");
	}
	
	/**
	 * check esso template
	 * 
	 * @return true/false
	 */
	public boolean isHasEssoTemplate() {
		return getAttributeValue("_ADFTemplate") != null;
	}
	
	/**
	 * The facades wrap the same instance and add protocol-specific reads; they hold no state of
	 * their own.
	 */
	public static class FacadeSshTelnetTargetResource implements ITransferObject {
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeSshTelnetTargetResource() {
		}
		
		public FacadeSshTelnetTargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get protocol of the target resource
		 * 
		 * @return protocol
		 */
		public String getProtocol() {
			// Network devices use the configured protocol in lower case. All other handlers map to
			// "ssh" or "telnet", and anything that is not ssh becomes telnet.
			if (IUCMConstant.TargetResource.isNetworkDevice(to.getHandlerClass().toString())) {
				return to.getAttributeStringValueWithDefault("protocol").toLowerCase();
			}
			return IUCMConstant.TargetResource.getProtocolByHandlerClass(to.getHandlerClass()).equals("ssh") ? "ssh" : "telnet";
		}
		
		/**
		 * get login prompt of the target resource
		 * 
		 * @return login prompt
		 */
		public String getLoginIdPrompt() {
			// A shell script template, when present, overrides the prompts on the resource itself.
			// This template-first order repeats in the prompt and su getters below.
			if (to.getShellScriptTemplate() != null) {
				return to.getShellScriptTemplate().getAttributeStringValueWithDefault("prompt.loginUsername");
			}
			
			return to.getAttributeStringValueWithDefault("prompt.loginUsername");
		}
		
		/**
		 * get password prompt
		 * 
		 * @return password prompt
		 */
		public String getLoginPasswordPrompt() {
			if (to.getShellScriptTemplate() != null) {
				return to.getShellScriptTemplate().getAttributeStringValueWithDefault("prompt.loginPassword");
			}
			
			return to.getAttributeStringValueWithDefault("prompt.loginPassword");
		}
	
		/**
		 * get shell prompt
		 * 
		 * @return shell prompt
		 */
		public String getShellPrompt() {
			if (to.getShellScriptTemplate() != null) {
				return to.getShellScriptTemplate().getAttributeStringValueWithDefault("prompt.shellPrompt");
			}
			
			return to.getAttributeStringValueWithDefault("prompt.shellPrompt");
		}
		
		/**
		 * get su command
		 * 
		 * @return su command
		 */
		public String getSUCommand() {
			if (to.getShellScriptTemplate() != null) {
				return to.getShellScriptTemplate().getAttributeStringValueWithDefault("command.su.login");
			}
			
			// Without a template, Cisco handlers always get "enable" and the attribute is ignored.
			return IUCMConstant.TargetResource.isCisco(to.getHandlerClass()) ? "enable" : to.getAttributeStringValueWithDefault("command.su.login");
		}
		
		/**
		 * get su password prompt
		 * 
		 * @return su password prompt
		 */
		public String getSuPasswordPrompt() {
			if (to.getShellScriptTemplate() != null) {
				return to.getShellScriptTemplate().getAttributeStringValueWithDefault("prompt.enterSuPassword");
			}
			
			// Without a template, Cisco handlers read the enable password prompt key instead of
			// the su prompt key.
			String attrName = IUCMConstant.TargetResource.isCisco(to.getHandlerClass()) ? "prompt.enablePassword" : "prompt.enterSuPassword";
			
			return to.getAttributeStringValueWithDefault(attrName);
		}
		
		/**
		 * get su shell prompt
		 * 
		 * @return su shell prompt
		 */
		public String getSuShellPrompt() {
			if (to.getShellScriptTemplate() != null) {
				return to.getShellScriptTemplate().getAttributeStringValueWithDefault("prompt.suShellPrompt");
			}
			
			return to.getAttributeStringValueWithDefault("prompt.suShellPrompt");
		}
		
		/**
		 * get launching timeout
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout() {
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
		
		/**
		 * get full path of window manager (for x-client)
		 * 
		 * @return full path of window manager
		 */
		public String getXClientWindowManagerFullPath() {
			String fullPath = to.getAttributeStringValueWithDefault("xClient.windowManager.fullPath");
			
			return fullPath != null ? fullPath : ""; 
		}
	}
	
	public static class FacadeHttpTargetResource implements ITransferObject {
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeHttpTargetResource() {
		}
		
		public FacadeHttpTargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get launching url of the target resource
		 * 
		 * @return launching url 
		 */
		public String getLaunchingUrl() {
			String launchUrl = to.getAttributeStringValue("LaunchingURL");
			if (launchUrl != null && !launchUrl.toLowerCase().startsWith("http://") && !launchUrl.toLowerCase().startsWith("https://")) {
				launchUrl = "http://" + launchUrl;
			}
			return launchUrl;
		}

		/**
		 * get matching url pattern of the target resource
		 *  
		 * @return matching url pattern
		 */
		public String getMatchingUrl() {
			return to.getAttributeStringValue("MatchingURL");
		}
		
		/**
		 * get application title
		 * 
		 * @return application title
		 */
		public String getAppTitle() {
			return to.getAttributeStringValue("ApplicationTitle");
		}
		
		/**
		 * get login success url
		 * 
		 * @return login success url
		 */
		public String getLoginSuccessUrl() {
			return to.getAttributeStringValue("LoginSuccessURL");
		}
		
		/**
		 * get login success identifier
		 * 
		 * @return login success identifier
		 */
		public String getLoginSuccessIdentifier() {
			return to.getAttributeStringValue("LoginSuccessIdentifier");
		}
		
		/**
		 * Detects which kind of tag identifier (TagAttribute, TagIndex or JS) the attribute value contains.
		 * 
		 * @param attrName
		 * @return identifier type, or empty string if none
		 */
		private String getTagIdentifierType(String attrName) {
			String attrValue = to.getAttributeStringValue(attrName);
			if (attrValue != null && !attrValue.isEmpty()) {
				if (attrValue.indexOf("TagAttribute") > -1) {
					return "TagAttribute";
				} else if (attrValue.indexOf("TagIndex") > -1) {
					return "TagIndex";
				} else if (attrValue.indexOf("JS") > -1) {
					return "JS";
				}
			}
			return "";
		}
		
		/**
		 * Returns the value part of the first "name=value" pair of the attribute.
		 * 
		 * @param attrName
		 * @return tag key, or empty string if none
		 */
		private String getTagKey(String attrName) {
			String attrValue = to.getAttributeStringValue(attrName);
			if (attrValue != null && !attrValue.isEmpty()) {
				String[] params = attrValue.split(";");
				if (params.length > 0) {
					String[] pairs = params[0].split("=");
					if (pairs.length > 1) {
						return pairs[1]; 
					}
				} 
			}
			return "";
		}
		
		/**
		 * Returns the value part of the second "name=value" pair of the attribute.
		 * 
		 * @param attrName
		 * @return tag value, or empty string if none
		 */
		private String getTagValue(String attrName) {
			String attrValue = to.getAttributeStringValue(attrName);
			if (attrValue != null && !attrValue.isEmpty()) {
				String[] params = attrValue.split(";");
				if (params.length > 1) {
					String[] pairs = params[1].split("=");
					if (pairs.length > 1) {
						return pairs[1]; 
					}
				} 
			}
			return "";
		}
		
		/**
		 * get user id tag identifier type
		 * 
		 * @return user id tag identifier type
		 */
		public String getUserIdTagIdentifierType() {
			return getTagIdentifierType("ElementUserId");
		}
		
		/**
		 * get user id tag key
		 * 
		 * @return user id tag key
		 */
		public String getUserIdTagKey() {
			return getTagKey("ElementUserId");
		}
		
		/**
		 * get user id tag value
		 * 
		 * @return user id tag value
		 */
		public String getUserIdTagValue() {
			return getTagValue("ElementUserId");
		}
		
		/**
		 * get password  tag identifier type
		 * 
		 * @return password tag identifier type
		 */
		public String getPasswordTagIdentifierType() {
			return getTagIdentifierType("ElementPassword");
		}
		
		/**
		 * get password tag key
		 * 
		 * @return password tag key
		 */
		public String getPasswordTagKey() {
			return getTagKey("ElementPassword");
		}
		
		/**
		 * get password tag value
		 * 
		 * @return  password tag value
		 */
		public String getPasswordTagValue() {
			return getTagValue("ElementPassword");
		}
		
		/**
		 * get submit tag identifier type
		 * 
		 * @return submit tag identifier type
		 */
		public String getSubmitTagIdentifierType() {
			return getTagIdentifierType("ElementSubmit");
		}
		
		/**
		 * get submit tag key
		 * 
		 * @return submit key
		 */
		public String getSubmitTagKey() {
			return getTagKey("ElementSubmit");
		}
		
		/**
		 * get submit tag value
		 * 
		 * @return submit value
		 */
		public String getSubmitTagValue() {
			return getTagValue("ElementSubmit");
		}
		
		/**
		 * get password update connector
		 * 
		 * @return password update connector
		 */
		public Object getPasswordUpdateConnector() {
			return to.getAttributeValue("password.update.connector");
		}
		
		/**
		 * check login setting type
		 *  
		 * @return true/false
		 */
		public boolean isLoginWithBasicAuthentication(){
			return to.getAttributeBooleanValueWithDefault("HttpAutoLoginType");
		}
		
		/**
		 * get launching timeout
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
	} // end class FacadeHttpTargetResource
	
	public static class FacadeJdbcTargetResource implements ITransferObject {
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeJdbcTargetResource() {
		}
		
		public FacadeJdbcTargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/** 
		 * get JDBC url pattern
		 * 
		 * @return JDBC url
		 */
		public String getJdbcUrl() {
			return to.getAttributeStringValue("JdbcUrl");
		}
		
		/**
		 * get launching timeout 
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
		
		/**
		 * get login username identifier
		 * 
		 * @return username identifier
		 */
		public String getLoginUsernameIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.username.identifier");
		}
		
		/**
		 * get login password identifier
		 * 
		 * @return password identifier
		 */
		public String getLoginPasswordIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.password.identifier");
		}
		
		/**
		 * get login success identifier
		 * 
		 * @return login success identifier
		 */
		public String getLoginSuccessIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.success.identifier");
		}
	} // end class FacadeJdbcTargetResource
	
	public static class FacadeWindowsTargetResource implements ITransferObject {
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeWindowsTargetResource() {
		}
		
		public FacadeWindowsTargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get domain name of target resource
		 * 
		 * @return domain name
		 */
		public String getDomain(){
			return to.getAttributeStringValue("DomainName");
		}
		
		/**
		 * get launching timeout 
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
	}
	
	public static class FacadeFtpTargetResource implements ITransferObject {
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeFtpTargetResource() {
		}
		
		public FacadeFtpTargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get launching timeout
		 * 
		 * @return lanching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
	} // end class FacadeFtpTargetResource
	
	
	/**
	 * get login strategy
	 * @return strategy
	 */
	public Map<String, Map<String, String>> getLoginStrategy() {
		return loginStrategy;
	}
	
	/**
	 * set login strategy
	 * @param loginStrategy
	 */
	public void setLoginStrategy(Map<String, Map<String, String>> loginStrategy) {
		this.loginStrategy = loginStrategy;
	}
	
	
	public static class FacadeTn3270TargetResource implements ITransferObject {
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeTn3270TargetResource() {
		}
		
		public FacadeTn3270TargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get launching timeout
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
		
		/**
		 * get pre login text identifier
		 * 
		 * @return pre login text identifier
		 */
		public String getPreLoginIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.prelogin.identifier");
		}
		
		/**
		 * get pre login row index
		 * 
		 * @return row index of pre login text
		 */
		public int getPreLoginRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.prelogin.row");
		}
		
		/**
		 * get pre login command
		 * 
		 * @return pre login command
		 */
		public String getPreLoginCommand(){
			return to.getAttributeStringValueWithDefault("ucmclient.prelogin.command");
		}
		
		/**
		 * get pre login action key
		 * 
		 * @return pre login action key
		 */
		public String getPreLoginActionKey(){
			return to.getAttributeStringValueWithDefault("ucmclient.prelogin.actionkey");
		}
		
		/**
		 * get login username text identifier
		 * 
		 * @return username text identifier
		 */
		public String getLoginUsernameIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.username.identifier");
		}
		
		/**
		 * get login username row index
		 * 
		 * @return row index of login username
		 */
		public int getLoginUsernameRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.login.username.row");
		}
		
		/**
		 *  get login username action key
		 *  
		 *  @return  username action key
		 */
		public String getLoginUsernameActionKey(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.username.actionkey");
		}
		
		/**
		 * get login password identifier
		 * 
		 * @return login password identifier
		 */
		public String getLoginPasswordIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.password.identifier");
		}
		
		/**
		 * get login password row index
		 * 
		 * @return row index of password
		 */
		public int getLoginPasswordRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.login.password.row");
		}
		
		/**
		 * get login passowrd action key
		 *  
		 * @return password action key
		 */
		public String getLoginPasswordActionKey(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.password.actionkey");
		}
		
		/**
		 * get login success text identifier
		 * 
		 * @return success text identifier
		 */
		public String getLoginSuccessIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.success.identifier");
		}
		
		/**
		 * get login success row index
		 * 
		 * @return row index of login success
		 */
		public int getLoginSuccessRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.login.success.row");
		}
		
		/**
		 * get logout text identifier
		 * 
		 * @return logout text identfier
		 */
		public String getLogoutIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.logout.identifier");
		}
		
		/**
		 * get logout row index
		 * 
		 * @return logout row index
		 */
		public int getLogoutRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.logout.row");
		}
	} //end class FacadeTn3270TargetResource
	
	public static class FacadeTn5250TargetResource implements ITransferObject{
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeTn5250TargetResource() {
		}
		
		public FacadeTn5250TargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get launching timeout
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
		
		/**
		 * get login username text identifier
		 * 
		 * @return username text identifier
		 */
		public String getLoginUsernameIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.username.identifier");
		}
		
		/**
		 * get login username row index
		 * 
		 * @return row index of login username
		 */
		public int getLoginUsernameRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.login.username.row");
		}
		
		/**
		 *  get login username action key
		 *  
		 *  @return  key of username
		 */
		public String getLoginUsernameActionKey(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.username.actionkey");
		}
		
		/**
		 * get login password identifier
		 * 
		 * @return login password identifier
		 */
		public String getLoginPasswordIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.password.identifier");
		}
		
		/**
		 * get login password row index
		 * 
		 * @return row index of password
		 */
		public int getLoginPasswordRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.login.password.row");
		}
		
		/**
		 * get login passowrd action key
		 *  
		 * @return password action key
		 */
		public String getLoginPasswordActionKey(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.password.actionkey");
		}
		
		/**
		 * get login success text identifier
		 * 
		 * @return success text identifier
		 */
		public String getLoginSuccessIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.login.success.identifier");
		}
		
		/**
		 * get login success row index
		 * 
		 * @return row index of login success
		 */
		public int getLoginSuccessRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.login.success.row");
		}
		
		/**
		 * get logout text identifier
		 * 
		 * @return logout text identfier
		 */
		public String getLogoutIdentifier(){
			return to.getAttributeStringValueWithDefault("ucmclient.logout.identifier");
		}
		
		/**
		 * get logout row index
		 * 
		 * @return logout row index
		 */
		public int getLogoutRow(){
			return to.getAttributeIntegerValueWithDefault("ucmclient.logout.row");
		}
	} //end class FacadeTn5250TargetResource
	
	public static class FacadeESXiTargetResource implements ITransferObject{
		
		private static final long serialVersionUID = 1L;
		
		@Property
		protected PasswordTargetResourceTO to;
		
		public FacadeESXiTargetResource() {
		}
		
		public FacadeESXiTargetResource(PasswordTargetResourceTO to) {
			this.to = to;
		}
		
		/**
		 * get launching timeout
		 * 
		 * @return launching timeout
		 */
		public int getLaunchingTimeout(){
			return to.getAttributeIntegerValueWithDefault("checkout.launchingTimeout");
		}
	}//end class FacadeESXiTargetResource
	
	@Property
	private DeviceTO device;
	
	@Property
	private ShellScriptTemplateTO shellScriptTemplate;
	
	private List<BaseObjectTO> resources;
	
	/**
	 * Each instance builds one facade per protocol, and every facade refers back to this object.
	 */
	public FacadeSshTelnetTargetResource asSshTelnetTargetResource = new FacadeSshTelnetTargetResource(this);
	public FacadeHttpTargetResource asHttpTargetResource = new FacadeHttpTargetResource(this);
	public FacadeJdbcTargetResource asJdbcTargetResource = new FacadeJdbcTargetResource(this);
	public FacadeWindowsTargetResource asWindowsTargetResource = new FacadeWindowsTargetResource(this);
	public FacadeFtpTargetResource asFtpTargetResource = new FacadeFtpTargetResource(this);
	/**
	 * The field name reads 3279 but it holds the 3270 facade. Callers use this name as it is.
	 */
	public FacadeTn3270TargetResource asTn3279TargetResource = new FacadeTn3270TargetResource(this);
	public FacadeTn5250TargetResource asTn5250TargetResource = new FacadeTn5250TargetResource(this);
	public FacadeESXiTargetResource asESXiTargetResource = new FacadeESXiTargetResource(this);
}
