/*
 * Turns a user into a flat map of response strings, driven by a ResponseConfigTO. The general
 * collect first walks the enabled field responses. It maps each one to user properties, segment id
 * or name, login dates in epoch milliseconds, domain session timeouts, delimited lists of groups,
 * roles or tokens, or a JSON array of login accounts. It then processes attribute responses,
 * either through a CustomResponseCollector loaded by class name or through the typed attribute
 * value. The application-specific collect adds only the secondary account login id for the given
 * application. initialize does nothing, so calls need no setup order.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.CustomResponseCollector;
import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.SecondaryAccount;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; both collect methods build a fresh map on every call.
 */
public class UserResponseCollector implements IModuleFeature.IUserResponseCollector, IModuleFeature.IUserResponseCollector.AppSpecific {
	
	private static final Logger log = LogManager.getLogger(UserResponseCollector.class);
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		//no-op, nothing required.
	}
	
	@Override
	public Map<String, String> collect(IServerContext cx, ResponseConfigTO config, IUser user) {
		// Entries are keyed by responseKey, so a later entry with the same key overwrites an
		// earlier one. Attribute responses run after field responses, so they win any clash.
		HashMap<String,String> m = new HashMap<String,String>();
		
		for (ResponseConfigTO.ObjectField f: config.fieldResponses) {
			// Disabled fields are skipped, and a field that matches no branch below adds no entry.
			if (f.enabled == false) {
				continue;
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserUUID) {
				m.put(f.responseKey, user.getUUID());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserID) {
				m.put(f.responseKey, user.getId());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserName) {
				m.put(f.responseKey, user.getName());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserDescription) {
				m.put(f.responseKey, user.getDescription());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserDN) {
				m.put(f.responseKey, user.getDN());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserSegmentUUID) {
				// The parent UUID is put as is, even if null.
				m.put(f.responseKey, user.getParentUUID());
			}
			else if ((f.field == ResponseConfigTO.BaseObjectField.UserSegmentId) ||
					(f.field == ResponseConfigTO.BaseObjectField.UserSegmentName)) {
				// Id or name comes from the cached object repository by parent UUID. No entry is
				// added when the UUID is empty or not cached.
				if (TypeUtil.stringEmpty(user.getParentUUID(), false) == false) {
					ISegment seg = (ISegment) cx.getCachedObjectRepository().getObjectByUUID(user.getParentUUID());
					if (seg != null) {
						if (f.field == ResponseConfigTO.BaseObjectField.UserSegmentId) {
							m.put(f.responseKey, seg.getId());
						}
						else if (f.field == ResponseConfigTO.BaseObjectField.UserSegmentName) {
							m.put(f.responseKey, seg.getName());
						}
					}
				}
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.LastSuccessfulLoginDate) {
				// Dates become milliseconds since the epoch as decimal text; a null date adds no
				// entry.
				Date date = user.getLastSuccessfulLoginDate();
				if(date !=null){
					long lastSuccessfulLoginMilis = date.getTime();
					m.put(f.responseKey, String.valueOf(lastSuccessfulLoginMilis));
				}
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.LastFailedLoginDate) {
				Date date = user.getLastFailedLoginDate();
				if(date !=null){
					long lastFailedLoginMilis = date.getTime();
					m.put(f.responseKey, String.valueOf(lastFailedLoginMilis));
				}
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.SessionIdleTimeoutInSeconds) {
				// These timeout values come from the domain, so every user gets the same numbers.
				int sesIdle = J2seServerContext.getInstance().getDomain()
									.getSessionIdleTimeoutInSeconds();
				m.put(f.responseKey, String.valueOf(sesIdle));
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.SessionLifeTimeoutInSeconds) {
				int sesLife = J2seServerContext.getInstance().getDomain()
									.getSessionLifeTimeInSeconds();
				m.put(f.responseKey, String.valueOf(sesLife));
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.UserSessionExpiryTime) {
				int sesLife = J2seServerContext.getInstance().getDomain()
									.getSessionLifeTimeInSeconds();
				// Multiplying by 1000L does the math in long, so large lifetimes do not overflow
				// int. Example: a lifetime of 3600 gives now + 3,600,000 ms.
				long timeToExpire = System.currentTimeMillis() + ((sesLife * 1000L));
				m.put(f.responseKey, String.valueOf(timeToExpire));
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.GroupMembership) {
				// The delimiter goes only between ids, so groups g1 and g2 with ";" give "g1;g2".
				// No groups gives an empty string, which is still put.
				StringBuffer s = new StringBuffer();
				for (IGroup g: user.getGroups()) {
					if (s.length() > 0) {
						s.append(f.delimiter);
					}
					s.append(g.getId());
				}
				m.put(f.responseKey, s.toString());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.ApplicationRoles) {
				StringBuffer s = new StringBuffer();
				// Own roles come first, then inherited ones; a role present in both is listed
				// twice.
				for (PrivilegeTO p: user.getOwnApplicationRoles()) {
					if (s.length() > 0) {
						s.append(f.delimiter);
					}
					s.append(p.fld_Role);
				}
				for (PrivilegeTO p: user.getInheritedApplicationRoles()) {
					if (s.length() > 0) {
						s.append(f.delimiter);
					}
					s.append(p.fld_Role);
				}
				m.put(f.responseKey, s.toString());
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.TokenSerialNumber){
				// Each serial is followed by the delimiter, then the final character is cut off.
				// Example: "T100" and "T200" with "," build "T100,T200," and give "T100,T200".
				// Only strings longer than 2 characters are put, so a user with no tokens gets no
				// entry.
				List<TokenAssignment> tokenList=getAssignedTokens(cx, config, user);
				StringBuilder builder = new StringBuilder();
				
				for(TokenAssignment tokAssign : tokenList){
					builder.append(tokAssign.getToken().getSerialNum());
					builder.append(f.delimiter);
				}

				String response = builder.toString();
				
				if(response.length() > 2){
					response = response.substring(0, response.length()-1);
					m.put(f.responseKey, response);
				}
			}else if (f.field == ResponseConfigTO.BaseObjectField.TokenModel) {
				// Same build-and-trim steps as the serial numbers, applied to token models.
				List<TokenAssignment> tokenList=getAssignedTokens(cx, config, user);
				StringBuilder builder = new StringBuilder();
				
				for(TokenAssignment tokAssign : tokenList){
					builder.append(tokAssign.getToken().getModel());
					builder.append(f.delimiter);
				}

				String response = builder.toString();
				
				if(response.length() > 2){
					response = response.substring(0, response.length()-1);
					m.put(f.responseKey, response);
				}
			}
			else if (f.field == ResponseConfigTO.BaseObjectField.LoginAccounts) {
				// Builds one JSON object per login account with six fields; no accounts gives
				// "[]".
				List<ILoginAccount> loginAccounts = user.getLoginAccounts();
				JSONArray arr = new JSONArray();
				for (ILoginAccount loginAcc : loginAccounts) {
					JSONObject jsonObj = new JSONObject();
					JSONUtil.put(jsonObj, "loginModuleId", loginAcc.getLoginModuleId());
					JSONUtil.put(jsonObj, "forceChangePwd", loginAcc.isForceChangePwd());
					JSONUtil.put(jsonObj, "lastPasswordChanged", loginAcc.getLastPasswordChanged());
					JSONUtil.put(jsonObj, "status", loginAcc.getStatus());
					JSONUtil.put(jsonObj, "badLoginCount", loginAcc.getBadLoginCount());
					JSONUtil.put(jsonObj, "badLoginCountForChangePwd", loginAcc.getBadLoginCountForChangePwd());
					arr.put(jsonObj);
				}
				m.put(f.responseKey, arr.toString());
			}
		}
		
		//process attributes
		for (ResponseConfigTO.ObjectAttribute a: config.attributeResponses) {
			// "@<class name>" delegates to an external custom response collector
			if ( a.attributeName.startsWith("@")){
					// The trimmed text after "@" must name a class with an accessible no-argument
					// constructor. The class gets an empty parameter map. Loading and
					// instantiation failures are logged and add no entry. Exceptions thrown by
					// getResponseString are not caught here.
					String classToLoad = a.attributeName.substring(1).trim();
					try {
						@SuppressWarnings("unchecked")
						Class<CustomResponseCollector> clz = (Class<CustomResponseCollector>) Class.forName(classToLoad) ;
						CustomResponseCollector rc = clz.newInstance();
						String result=rc.getResponseString(user, a.responseKey, new HashMap<String,String>());
						m.put(a.responseKey, result);
						continue;
					} catch (ClassNotFoundException e) {
						log.error("Class "+classToLoad+" not found !!!");
						continue;
					} catch (InstantiationException e) {
						log.error("Failed to create instance of "+a.attributeName+":"+e);
						continue;
					} catch (IllegalAccessException e) {
						log.error(e);
						continue;
					}
			}
			
			
			// Without a definition the raw string value is used, and null becomes "", so an entry
			// is always put.
			IAttributeDefinition attrdef = user.getAttributeDefinition(a.attributeName);
			
			if (attrdef == null) {
				String s = user.getAttributeStringValue(a.attributeName);
				if (s == null) {
					s = "";
				}
				m.put(a.responseKey, s);
				continue;
			}
			// String, timestamp and multistring values add no entry when null. Boolean and integer
			// values are always put through string concatenation, e.g. "true" or "42". Other data
			// types add nothing.
			if (attrdef.getDataType() == AttributeTO.DataType.STRING) {
				String s = user.getAttributeStringValueWithDefault(a.attributeName);
				if (s != null) {
					m.put(a.responseKey, s);
				}
			}
			else if (attrdef.getDataType() == AttributeTO.DataType.BOOLEAN) {
				String s = "" + user.getAttributeBooleanValueWithDefault(a.attributeName);
				m.put(a.responseKey, s);
			}
			else if (attrdef.getDataType() == AttributeTO.DataType.INTEGER) {
				String s = "" + user.getAttributeIntegerValueWithDefault(a.attributeName);
				m.put(a.responseKey, s);
			}
			else if (attrdef.getDataType() == AttributeTO.DataType.TIMESTAMP) {
				Date d = user.getAttributeDateValueWithDefault(a.attributeName);
				if (d != null) {
					m.put(a.responseKey, TypeUtil.dateToString(d));
				}
			}
			else if (attrdef.getDataType() == AttributeTO.DataType.MULTISTRING) {
				String[] s = user.getAttributeStringMultiValuesWithDefault(a.attributeName);
				if (s != null) {
					// Only the first character of the configured delimiter is used for joining.
					m.put(a.responseKey, TypeUtil.stringJoin(s, a.delimiter.charAt(0), (char)0));
				}
			}
		}
		
		
		return m;
	}

	@Override
	public Map<String, String> collect(IServerContext cx, IApplication app, ResponseConfigTO config, IUser user) {
		HashMap<String,String> m = new HashMap<String,String>();
		
		for (ResponseConfigTO.ObjectField f: config.fieldResponses) {
			if (f.enabled == false) {
				continue;
			}
			//currently only collect secondary account ID
			else if (f.field == ResponseConfigTO.BaseObjectField.SecondaryAccountID) {
				// Looked up by user UUID and application UUID; when no account is found, no entry
				// is added.
				SecondaryAccount sa = SecondaryAccount.findSecondaryAccount(user.getUUID(), app.getUUID(), null);
				if (sa != null) {
					m.put(f.responseKey, sa.getLoginId());
				}
			}
		}
		
		return m;
	}
	
	/**
	 * Finds token assignments whose holder is this user's UUID, queried under the server session.
	 */
	private List<TokenAssignment> getAssignedTokens(IServerContext cx,
			ResponseConfigTO config,IUser user){
		List<String> userUUIDList=new ArrayList<String>();
		userUUIDList.add(user.getUUID());
		return new TokenRepository().findTokenAssignmentsByHolderOrTokenUUIDs(Session.SERVER_SESSION, "", userUUIDList, null, null);
	}
}
