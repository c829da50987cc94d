/*
 * Builds the JSON payload for a password command against one target resource and sends it to the
 * UCM gateway. prepareJsonData must run before connect. It serializes the request into the
 * jsonData field, which connect hands to a UCMConnectorToGateway with the timeout given at
 * construction. The Data object is built in this order: the target resource's own attributes, any
 * matching IBM screen configuration parsed from a properties-format attribute into nested JSON,
 * command-specific recon credentials, the user and password fields, then caller extras and
 * removals. Any failure while preparing is rethrown as UCMException.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCMConnectorRequest implements IUCMConnectorRequest {

	private static Logger log = Logger.getLogger(UCMConnectorRequest.class);

	private IBaseObject targetRsc;
	private IServerContext context;
	private IUCMConnectorToGateway connector;
	/**
	 * Holds the serialized request from the last prepareJsonData call. It is null until then, and
	 * each successful call replaces it, so one instance holds one pending request.
	 */
	private String jsonData; 
	/**
	 * Gateway read timeout in seconds; the gateway client multiplies it by 1000.
	 */
	private int timeout;
	
	public UCMConnectorRequest(IBaseObject targetRsc, IServerContext context, int timeout) {
		this.targetRsc = targetRsc;
		this.context = context;
		this.timeout = timeout;
		connector = new UCMConnectorToGateway();
	}

	/**
	 * Like the overload below it, this sends an empty string as the new password, so TRNewPassword
	 * is present but empty. Passing null through the fuller overloads leaves that key out.
	 */
	public void prepareJsonData(CommandType cmdType, String userId, String oldPassword) {
		prepareJsonData(cmdType, userId, oldPassword, "");
	}

	public void prepareJsonData(CommandType cmdType, String userId, String oldPassword, Map<String, Object> additionalData) {
		prepareJsonData(cmdType, userId, oldPassword, "", additionalData);
	}
	
	public void prepareJsonData(CommandType cmdType, String userId, String oldPassword, String newPassword) {
		prepareJsonData(cmdType, userId, oldPassword, newPassword, null);
	}

	public void prepareJsonData(CommandType cmdType, String userId, String oldPassword, 
			String newPassword, Map<String, Object> additionalData) {
		prepareJsonData(cmdType, userId, oldPassword, newPassword, additionalData, null);
	}
	
	@Override
	public void prepareJsonData(CommandType cmdType, String userId, String oldPassword, 
			String newPassword, Map<String, Object> additionalData, List<String> deletedData) {
		MethodLogger ml = MethodLogger.enter(log, "UCMRequest.prepareJsonData", "cmdType=" + cmdType, "userId=" + userId);
		
		StringWriter writer = null;
		try {
			if (cmdType == null) {
				throw new NullPointerException("Command type is null.");
			}
			if (log.isDebugEnabled()) {
				log.debug("Prepare json payload for target resource type '" + targetRsc.getHandlerClass() + "'");
			}
			
			// Order matters here. Resource attributes come first, so the recon, user, password and
			// additionalData entries put afterwards overwrite any attribute of the same name.
			// deletedData is applied last so it can strip any of them.
			JSONObject joDataVal = generateJsonData(cmdType);
			
			// RESET_PWD logs in with the resource's privileged credential rather than the user's,
			// and the cast assumes the target is an IPasswordTargetResource. The recon id is
			// prefixed with the privileged resource's DomainName, else serverName, else host. For
			// example, DomainName CORP and user svc give CORP\svc; if all three are missing the id
			// stays bare.
			if (cmdType == CommandType.RESET_PWD) {
				IUCMCredential privCredential = ((IPasswordTargetResource)targetRsc).getPrivilegedCredential();
				if (privCredential == null) {
					log.error("Privileged credential not found for target res " + targetRsc.getId());
					ml.exit();
					// This is inside the try, so the catch below wraps it in a general
					// UCMException that has this exception as its cause.
					throw new UCMException.CredResetPwdException("Privileged credential not found for target res " + targetRsc.getId());
				}
				String privId = privCredential.getUserId();
				IPasswordTargetResource privTargetResource = privCredential.getTargetResource();
				String privDomainName = privTargetResource.getAttributeStringValueWithDefault("DomainName");
				String privServerName = (privDomainName != null && privDomainName.length() > 0) ? privDomainName :
					privTargetResource.getAttributeStringValueWithDefault("serverName");
				if (privServerName == null || privServerName.isEmpty()) {
					privServerName = privTargetResource.getAttributeStringValueWithDefault("host");
				}
				if (privServerName != null) {
					privId = privServerName + "\\" + privId;
				}
				joDataVal.put("reconId", privId);
				joDataVal.put("reconPassword", new UCMCredentialEncryptor().getDecryptedPassword(privCredential));
			} else if (cmdType == CommandType.CHANGE_PWD && IUCMConstant.TargetResource.isWindows(targetRsc.getHandlerClass())) {
				String domainName = targetRsc.getAttributeStringValueWithDefault("DomainName");
				String serverName = (domainName != null && domainName.length() > 0) ? domainName :
					targetRsc.getAttributeStringValueWithDefault("host");
				joDataVal.put("reconId", serverName + "\\" + userId);
			}
			
			if (userId != null) {
				log.debug("Put user id value into json payload; userId=" + userId);
				joDataVal.put("TRUserId", userId);
			}
			if (oldPassword != null) {
				log.debug("Put old passwd value into json payload");
				joDataVal.put("TROldPassword", oldPassword);
			}
			if (newPassword != null) {
				log.debug("Put new passwd value into json payload");
				joDataVal.put("TRNewPassword", newPassword);
			}
			
			// Extra entries are put as given and overwrite same-named keys already in Data.
			if (additionalData != null && !additionalData.isEmpty()) {
				Set<String> keys = additionalData.keySet();
				for (String key : keys) {
					joDataVal.put(key, additionalData.get(key));
				}
			}
			
			// Removal runs after all puts, so it can drop attributes, recon fields or the TR
			// fields. Keys that are not present are ignored.
			if (deletedData != null && !deletedData.isEmpty()) {
				for (String key : deletedData) {
					if (joDataVal.has(key)) {
						joDataVal.remove(key);
					}
				}
			}
			
			// The resulting shape is TRType -> handler class, CommandType -> command name, Data ->
			// the object built above. The middle key is the simple name of the CommandType class.
			JSONObject joData = new JSONObject();
			joData.put("TRType", targetRsc.getHandlerClass());
			joData.put(CommandType.class.getSimpleName(), cmdType.name());
			joData.put("Data", joDataVal);
			
			writer = new StringWriter();
			joData.write(writer);
			jsonData = writer.toString();
			
		} catch (Exception e) {
			log.error("Prepare json data failed, msg=" + e.getLocalizedMessage(), e);
			throw new UCMException("Prepare json data failed, msg=" + e.getLocalizedMessage(), e);
		} finally {
			close(writer);
			ml.exit();
		}
	}
	
	@Override
	public JSONObject connect() {
		// Sends the payload stored by the last prepareJsonData and returns the gateway's parsed
		// response.
		return connector.connect(jsonData, timeout);
	}
	
	
	/** Generates json data from non null target resource specific attributes. */
	private JSONObject generateJsonData(CommandType cmdType) {
		JSONObject json = new JSONObject();
		
		// The loop covers defined attributes as well as set ones, reading each value with its
		// default.
		Set<String> trAttrNames = targetRsc.getAttributeNamesAndDefinedAttrNames();
		String handlerClass =  targetRsc.getHandlerClass();
		for (String trAttrName : trAttrNames) {
		    // These four attributes are never copied into the payload.
		    if ("_AEK".equals(trAttrName) || 
		    		"_AttrTemplateId".equals(trAttrName) ||
		    		"testConnectionUser".equals(trAttrName) ||
		    		"testConnectionPassword".equals(trAttrName)) {
		    	continue;
		    }
		    
		    try {
		    	
				// IBM screen-configuration attributes are sent only for their own command:
				// IBMScrConfigChgPwd for CHANGE_PWD and IBMScrConfigVerLogin for VERIFY_LOGIN. The
				// match is nested as ScreenInfoProperty -> command name -> parsed screen info.
				if (IUCMConstant.TargetResource.isIBMSystem(handlerClass) && (trAttrName.equals("IBMScrConfigChgPwd") || 
				    	trAttrName.equals("IBMScrConfigVerLogin"))) {
			    	
				    if (!(trAttrName.equals("IBMScrConfigChgPwd") && cmdType == CommandType.CHANGE_PWD) && 
				    		!(trAttrName.equals("IBMScrConfigVerLogin") && cmdType == CommandType.VERIFY_LOGIN)) {
				    	continue;
			    	}
			    	if (log.isDebugEnabled()) {
						log.debug("Put IBM Screen Info Property into json payload; attrName= " + trAttrName);
					}
					// If the property is blank or unparsable, getJsonScreenInfo throws. The catch
					// at the end of this loop only logs a warning, so ScreenInfoProperty is then
					// left out of the payload.
					JSONObject joScreenInfo = getJsonScreenInfo(trAttrName);
					JSONObject joCompleteScreenInfo = new JSONObject();
					joCompleteScreenInfo.put(cmdType.name(), joScreenInfo);
					json.put("ScreenInfoProperty", joCompleteScreenInfo);
		    		
				} else {
					
				    if (log.isDebugEnabled()) {
						log.debug("Put Target Rsc attribute value into json payload; attrName= " + trAttrName);
					}
					Object trAttrVal = targetRsc.getAttributeValueWithDefault(trAttrName);
				    
					if (trAttrName.equals("host") || 
			    			trAttrName.equals("DomainName") || 
			    			trAttrName.equals("serverName")) {
					
					    if (IUCMConstant.TargetResource.isWindows(handlerClass)) {
					    	json.put(trAttrName, String.valueOf(trAttrVal));
					    	continue;
					    }
					}
					// String.valueOf turns a null attribute value into the text null instead of
					// omitting the key.
					json.put(trAttrName, String.valueOf(trAttrVal));
				}
				
		    } catch (Throwable t) {
		    	// A failure on one attribute is logged and skipped, so the rest of the payload is
		    	// still built.
		    	log.warn("Failed to put Target Rsc Atrribute '" + trAttrName + "' into json payload, err=" + t.getLocalizedMessage());
		    }
		}
		// Windows targets take the host from DomainName, then host, then serverName.
		if (IUCMConstant.TargetResource.isWindows(handlerClass)) {
			String host = targetRsc.getAttributeStringValueWithDefault("DomainName");
			if (host == null || host.isEmpty()) {
				host = targetRsc.getAttributeStringValueWithDefault("host");
				if (host == null || host.isEmpty()) {
					host = targetRsc.getAttributeStringValueWithDefault("serverName");
				}
			}
			try {
				json.put("host", host);
			} catch (JSONException e) {
				log.error(e);
			}
		}
		return json;
	}
	
	/**
	 * Gets the IBM system screen info property of the given attribute as nested json.
	 */
	private JSONObject getJsonScreenInfo(String scrInfoAttrName) {
		try {
			Properties scrInfoProps = getScreenInfoProperties(scrInfoAttrName);
			return propertiesToJsonScreenInfo(scrInfoProps);
			
		} catch (UCMException ucme) {
			log.error(ucme.getLocalizedMessage(), ucme);
			throw new UCMException(ucme.getLocalizedMessage(), ucme);
			
		} catch (Exception e) {
			log.error("Get json screen config failed, msg=" + e.getLocalizedMessage(), e);
			throw new UCMException("Get json screen config failed, msg=" + e.getLocalizedMessage(), e);
		}
	}
	
	/** Gets IBM screen info properties. */
	private Properties getScreenInfoProperties(String scrAttrName) {
		Properties screenInfoProp = new Properties();
		
		StringReader reader = null;
		try {
			String strScreenInfo = targetRsc.getAttributeStringValueWithDefault(scrAttrName);
			// Blank text counts as missing. The NullPointerException is turned into a UCMException
			// by the generic catch below.
			if (TypeUtil.stringEmpty(strScreenInfo, true)) {
				throw new NullPointerException("Screen info property is null or empty.");
			}
			reader = new StringReader(strScreenInfo);
			// Properties.load parses key=value lines, so dotted keys become paths in the nested
			// JSON built later.
			screenInfoProp.load(reader);
			
		} catch (IOException ioe) {
			log.error("Get screen info properties failed, IO Error!", ioe);
			throw new UCMException("Get screen info properties failed, IO Error!", ioe);
		} catch (Exception e) {
			log.error("Get screen info properties failed, msg=" + e.getLocalizedMessage(), e);
			throw new UCMException("Get screen info properties failed, msg=" + e.getLocalizedMessage(), e);
		} finally {
			close(reader);
		}
		return screenInfoProp;
	}
	
	/** Converts key/value pair screen info properties into nested json format. */
	private JSONObject propertiesToJsonScreenInfo(Properties scrInfoProps) {
		
		JSONObject joScreenInfo = new JSONObject();
		Set<String> pNames = scrInfoProps.stringPropertyNames();
		
		for (String pName : pNames) {
			String pValue = scrInfoProps.getProperty(pName);
			Object scrInfoValue = getScreenInfoPropertyValue(pName, pValue);
			
			List<String> scrInfoNames = new ArrayList<String>();
			// The name a.b.c yields [a, b, c]. StringTokenizer skips empty segments, so a..b
			// yields [a, b].
			StringTokenizer stAttrNames = new StringTokenizer(pName, ".");
			while (stAttrNames.hasMoreTokens()) {
				scrInfoNames.add(stAttrNames.nextToken());
			}
			
			try {
				// A key that cannot be merged is logged and skipped. This happens, for example,
				// when a shorter key already holds a plain value at a prefix of its path.
				joScreenInfo = generateJSONScreenInfo(scrInfoNames, scrInfoValue, joScreenInfo);
			} catch (Exception e) {
				log.error("Failed to generate json for screen info property '" + pName + "'");
			}
		}
		return joScreenInfo;
	}
	
	/** Gets proper screen info attribute value. */
	private Object getScreenInfoPropertyValue(String name, String value) {
		
		Object result = null;
		// A null value gives a null result.
		if (value != null){
			// For multi-valued screen info attribute, returns JSON Array.
			if (value.contains(",")) {
				// StringTokenizer drops empty items, so x,,y gives [x, y] and a lone comma gives
				// an empty array.
				StringTokenizer st = new StringTokenizer(value, ",");
				JSONArray jaValue = new JSONArray();
				while(st.hasMoreElements()) {
					jaValue.put(st.nextToken());
				}
				result = jaValue;
			} else {
				// SCR_ATTR_LIST_TYPE - key list which always expected list 
				// even if one single value is present.
				
				// Check last attribute in case of something like: config.USRP.ZoswithRacfId.RACINIT.groupAdmin
				String scrAttrName = name;
				if (name.contains(".")) {
					int pos = name.lastIndexOf(".");
					scrAttrName = name.substring(pos + 1);
				}
				// A name without dots is checked whole. A match turns value v into [v]; otherwise
				// the plain string is returned.
				if (SCR_ATTR_LIST_TYPE.contains(scrAttrName)) {
					JSONArray jaValue = new JSONArray();
					jaValue.put(value);
					result = jaValue;
				} else {
					result = value;
				}
			}
		}
		return result;
	}
	
	/** Generates Nested JSONObject from list of names. */
	private JSONObject generateJSONScreenInfo(List<String> scrInfoNames, Object scrInfoValue, 
			JSONObject joScreenInfo) throws JSONException {

		// The method walks existing objects along the path while the keys exist. At the first
		// missing key it builds the remaining tail bottom-up, attaches it and stops. Example: into
		// an empty object, path [a, b, c] with value v adds a -> b -> c -> v. A later path [a, b,
		// d] with w descends through a and b, finds d missing at the last index and puts d -> w
		// directly.
		String[] attrNames = scrInfoNames.toArray(new String[0]);
		JSONObject joPrevScrInfo = joScreenInfo;
		
		for (int scrInfoIdx = 0; scrInfoIdx < attrNames.length; scrInfoIdx++) {
			String attrName = attrNames[scrInfoIdx];
			
			// Descending needs the existing value to be a JSONObject; otherwise getJSONObject
			// throws JSONException, which the caller logs. If the whole path already exists as
			// objects, the loop ends without writing anything.
			if (joPrevScrInfo.has(attrName)) {
				joPrevScrInfo = joPrevScrInfo.getJSONObject(attrNames[scrInfoIdx]);
				continue;
			}
			
			JSONObject joNextScrInfo = new JSONObject();
			int lastAttrNameIdx = attrNames.length - 1;
			// This builds from the last name back to the one after the current index, so
			// joNextScrInfo ends as the subtree for the names after scrInfoIdx.
			for (int j = lastAttrNameIdx; j > scrInfoIdx; j--) {
				String nextAttrName = attrNames[j];
				if (j == lastAttrNameIdx) {
					joNextScrInfo.put(nextAttrName, scrInfoValue);
				} else {
					JSONObject joLastScrInfo = new JSONObject();
					joLastScrInfo.put(nextAttrName, joNextScrInfo);
					joNextScrInfo = joLastScrInfo;
				}
			}
			// check is last attribute in name list.
			if (scrInfoIdx == lastAttrNameIdx) {
				joPrevScrInfo.put(attrName, scrInfoValue);
			} else {
				joPrevScrInfo.put(attrName, joNextScrInfo);
			}
			break;
		}
		// Returns the root object, which was changed in place.
		return joScreenInfo;
	}
	
	/** Safely closes specified Closeable. */
	private static void close(Closeable closeable) {
		// Any Throwable from close is swallowed, so cleanup never replaces the exception already
		// being thrown.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable t) {
				// Ignore
			}
		}
	}
	
}
