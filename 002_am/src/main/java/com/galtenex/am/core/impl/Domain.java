package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IEditableDomain;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.UrlTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Domain extends BaseObject implements IEditableDomain {
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Domain;
	}
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	@Override
	public IEditableDomain edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		return (IEditableDomain)getUpdateService().edit(cx.getServerSession(), this, null);
	}

	@Override
	public int getSessionCacheSize() {
		return getAttributeIntegerValueWithDefault("_SessionCacheSize");
	}
	
	@Override
	public int getSessionIdleTimeoutInSeconds() {
		return getAttributeIntegerValueWithDefault("_SessionIdleTimeSeconds");
	}
	
	@Override
	public int getSessionLifeTimeInSeconds() {
		return getAttributeIntegerValueWithDefault("_SessionLifeTimeSeconds");
	}
	
	@Override
	public int getSessionLifeTimeInSecondsForNonInteractive() {
		return getAttributeIntegerValueWithDefault("_SessionLifeTimeSecondsForNonInteractive");
	}
	
	@Override
	public void validate() {
		int sesIdleTimeout = getSessionIdleTimeoutInSeconds();
		int minSesIdleTimeout = IDomain._DEF_SessionIdleTimeSeconds.getFloor() == null ? -1 : IDomain._DEF_SessionIdleTimeSeconds.getFloor().intValue();
		int sesLifeTime = getSessionLifeTimeInSeconds();
		if (sesIdleTimeout < minSesIdleTimeout || sesIdleTimeout > sesLifeTime)
			throw new DataValidationException("session idle timeout must be between "+minSesIdleTimeout+"s to "+sesLifeTime+"s");
	}
	
	@Override
	public void setSessionCacheSize(int size) {
		setAttribute("_SessionCacheSize", Integer.valueOf(size), AttributeTO.DataType.INTEGER);
	}
	
	@Override
	public void setSessionIdleTimeoutInSeconds(int idleTime) {
		setAttribute("_SessionIdleTimeSeconds", Integer.valueOf(idleTime), AttributeTO.DataType.INTEGER);
	}
	
	@Override
	public void setSessionLifeTimeInSeconds(int lifeTime) {
		setAttribute("_SessionLifeTimeSeconds", Integer.valueOf(lifeTime), AttributeTO.DataType.INTEGER);
	}
	
	@Override
	public boolean isTokenMgtVerifyingAfterResync() {
		return getAttributeBooleanValueWithDefault(_DEF_TokenMgtIsVerifyingAfterResync.getName());
	}
	
	public void setTokenMgtVerifyingAfterResync(boolean b) {
		setAttribute(_DEF_TokenMgtIsVerifyingAfterResync.getName(), b ? Boolean.TRUE : Boolean.FALSE);
	}
	
	@Override
	public boolean isTokenMgtTokenSharingAllowed() {
		return getAttributeBooleanValueWithDefault(_DEF_TokenMgtTokenSharingAllowed.getName());
	}
	
	public void setTokenMgtTokenSharingAllowed(boolean b) {
		setAttribute(_DEF_TokenMgtTokenSharingAllowed.getName(), b ? Boolean.TRUE : Boolean.FALSE);
	}
	
	@Override
	public String[] getTokenMgtTokenSharingAllowedIfSameAttributes() {
		return getAttributeStringMultiValuesWithDefault(_DEF_TokenMgtTokenSharingAllowedIfSameAttributes.getName());
	}
	
	public void getTokenMgtTokenSharingAllowedIfSameAttributes(String[] attrNames) {
		setAttribute(_DEF_TokenMgtTokenSharingAllowedIfSameAttributes.getName(), attrNames);
	}
	
	@Override
	public List<TokenConsts.ModelFunctionMap> getTokenMgtVendorModelFunctionMaps() {
		// The stored strings are parsed into ModelFunctionMap entries by TokenConsts.
		String[] v = getAttributeStringMultiValuesWithDefault(_DEF_TokenMgtVendorModelFunctionMap.getName());
		return TokenConsts.ModelFunctionMap.fromStringArray(v);
	}
	
	static Logger logger = Logger.getLogger(Domain.class);
	static final String _ATTR_MODULE_HANDLER_BEANS = "_ModuleHandlerBeans";
	
	@Override
	public List<IDomain.ModuleHandlerBean> getModuleHandlerBeans() {
		ArrayList<IDomain.ModuleHandlerBean> beans = new ArrayList<IDomain.ModuleHandlerBean>();
		JSONObject json = getAttributeJSONValue(_ATTR_MODULE_HANDLER_BEANS);
		if (json == null)
			return beans;
		JSONArray arr = json.optJSONArray("beans");
		for (int i=0; arr!=null && i < arr.length(); i++) {
			try {
				JSONObject o = arr.getJSONObject(i);
				IDomain.ModuleHandlerBean b = new IDomain.ModuleHandlerBean();
				// optString gives an empty string for a missing key, so valueOf then throws and
				// the entry fails like any other parse error.
				b.baseObjectClass = EnumConstant.ObjectClass.valueOf(o.optString("baseObjectClass"));
				// Class.forName loads the named classes; the generic casts are unchecked at run
				// time.
				b.implementation = (Class<? extends IModuleHandler>)Class.forName(o.getString("implementation"));
				b.implementedInterface = (Class<? extends IModuleHandler>)Class.forName(o.getString("implementedInterface"));
				b.description = o.optString("description");
				beans.add(b);
			}
			catch (Exception e) {
				logger.error("Error in getModuleHandlerBeans", e);
				throw new SystemException.JavaRuntimeException("Error in getModuleHandlerBeans", e);
			}
		}
		return beans;
	}
	
	@Override
	public BaseObjectTO toBaseObjectTO() {
		return toDomainTO();
	}
	
	@Override
	public ITransferObject toTO() {
		return toDomainTO();
	}
	
	public DomainTO toDomainTO() {
		BaseObjectTO bto = super.toBaseObjectTO();
		DomainTO dto = new DomainTO(bto);
		// An incomplete object carries only the base attributes; beans, login policy and URL
		// settings are filled in only when isComplete() holds.
		if (isComplete()) {
			for (IDomain.ModuleHandlerBean b : getModuleHandlerBeans()) {
				DomainTO.ModuleHandlerBean b2 = new DomainTO.ModuleHandlerBean();
				b2.baseObjectClass = b.baseObjectClass.name();
				b2.description = b.description;
				b2.implementation = b.implementation.getName();
				b2.implementedInterface = b.implementedInterface.getName();
				dto.getModuleHandlerBeans().add(b2);
			}
			IServerContext cx = J2seServerContext.getInstance();
			DomainTO.LoginRealmPolicy p = new DomainTO.LoginRealmPolicy();
			// Stored flat as pairs (address rule, realm id). Each pair becomes a row with a third
			// display column "name (id)", and pairs whose realm is not found are dropped. Example:
			// "10.*","r1" with realm Main gives ["10.*","r1","Main (r1)"].
			String[] rules = getAttributeStringMultiValues("_LoginRealmPolicy.RemoteAddrRules");
			for (int i=0; rules != null && i < rules.length; i+=2) {
				IAuthnRealm realm = RealmRepository.getInstance().findAuthnRealmById(cx.getServerSession(), rules[i+1]);
				if (realm != null)
					p.getIpAddrRules().add(new String[]{rules[i], rules[i+1], (realm.getName()+" ("+realm.getId()+')')});
			}
			// Here the pairs are (group UUID, realm id); a resolved group adds its id as a fourth
			// column.
			rules = getAttributeStringMultiValues("_LoginRealmPolicy.GroupRules");
			for (int i=0; rules != null && i < rules.length; i+=2) {
				IAuthnRealm realm = RealmRepository.getInstance().findAuthnRealmById(cx.getServerSession(), rules[i+1]);
				try {
					IGroup grp = (IGroup)cx.getQueryService().findObjectByUUID(cx.getServerSession(), rules[i], null);
					if (realm != null && grp != null)
						p.getGroupRules().add(new String[]{rules[i], rules[i+1], (realm.getName()+" ("+realm.getId()+')'), grp.getId()});
				}
				catch (BaseRuntimeException e) {
					logger.error("Unable to retrieve group uuid="+rules[i], e);
					if (realm != null)
						p.getGroupRules().add(new String[]{rules[i], rules[i+1], (realm.getName()+" ("+realm.getId()+')'), "Failed to retrieve group: "+e.getClass()+": "+e.getMessage()});
				}
			}
			JSONObject json = getAttributeJSONValue("_LoginRealmPolicy.Rules");
			if (json != null) {
				// Each entry is an array [pattern, idle seconds, lifetime seconds]; optInt gives 0
				// for a missing number.
				JSONArray arr = json.optJSONArray("sessionTimeoutByIpAddr");
				for (int i=0; arr != null && i < arr.length(); i++) {
					JSONArray r = arr.optJSONArray(i);
					DomainTO.SessionTimeoutRule str = new DomainTO.SessionTimeoutRule();
					str.pattern = r.optString(0);
					str.idleTimeoutSecs = r.optInt(1);
					str.lifeTimeSecs = r.optInt(2);
					p.getSessionTimeoutRulesByIpAddr().add(str);
				}
			}
			dto.setLoginRealmPolicy(p);
			dto.setUserUrls(getUserUrls());
			dto.setUrlMenuTitle(getUrlMenuTitle());
			dto.setUrlLinkWindowFeatures(getUrlLinkWindowFeatures());
			dto.setUrlAfterLogout(getUrlAfterLogout());
		}
		return dto;
	}
	
	public void merge(DomainTO to) throws JSONException {
		super.merge(to);
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray(); 
		// The stored module handler beans are replaced wholesale by those in the TO, not merged
		// with them.
		json.put("beans", arr);
		List<com.galtenex.am.dto.bean.DomainTO.ModuleHandlerBean> bb = to.getModuleHandlerBeans();
		for (com.galtenex.am.dto.bean.DomainTO.ModuleHandlerBean b : bb) {
			JSONObject o = new JSONObject();
			o.put("description", b.description);
			o.put("implementation", b.implementation);
			o.put("implementedInterface", b.implementedInterface);
			o.put("baseObjectClass", b.baseObjectClass);
			arr.put(o);
		}
		setAttribute(_ATTR_MODULE_HANDLER_BEANS, json, AttributeTO.DataType.JSON);
		
		List<String[]> rules = to.getLoginRealmPolicy().getIpAddrRules(); 
		String[] rv = new String[rules.size()*2];
		for (int i = 0; i < rules.size(); i++) {
			rv[i*2] = rules.get(i)[0];
			rv[i*2+1] = rules.get(i)[1];
		}
		setAttribute("_LoginRealmPolicy.RemoteAddrRules", rv, AttributeTO.DataType.MULTISTRING);

		rules = to.getLoginRealmPolicy().getGroupRules(); 
		rv = new String[rules.size()*2];
		for (int i = 0; i < rules.size(); i++) {
			rv[i*2] = rules.get(i)[0];
			rv[i*2+1] = rules.get(i)[1];
		}
		setAttribute("_LoginRealmPolicy.GroupRules", rv, AttributeTO.DataType.MULTISTRING);
		
		// Other keys already in the rules JSON are kept and only sessionTimeoutByIpAddr is
		// replaced; a null or empty list leaves that key removed.
		json = getAttributeJSONValue("_LoginRealmPolicy.Rules");
		if (json == null)
			json = new JSONObject();
		else
			json.remove("sessionTimeoutByIpAddr");
		List<DomainTO.SessionTimeoutRule> strs = to.getLoginRealmPolicy().getSessionTimeoutRulesByIpAddr();
		if (strs != null && strs.size() > 0) {
			arr = new JSONArray();
			JSONUtil.put(json, "sessionTimeoutByIpAddr", arr);
			for (DomainTO.SessionTimeoutRule str : to.getLoginRealmPolicy().getSessionTimeoutRulesByIpAddr()) {
				JSONArray r = new JSONArray();
				r.put(str.pattern);
				r.put(str.idleTimeoutSecs);
				r.put(str.lifeTimeSecs);
				arr.put(r);
			}
		}
		setAttribute("_LoginRealmPolicy.Rules", json, AttributeTO.DataType.JSON);

		// setUserUrls writes a fresh '_UserUrls' object holding only the list, so it must run
		// before the three setters below, which add their keys to that same attribute; in the
		// other order it would erase them.
		setUserUrls(to.getUserUrls());
		setUrlMenuTitle(to.getUrlMenuTitle());
		setUrlLinkWindowFeatures(to.getUrlLinkWindowFeatures());
		setUrlAfterLogout(to.getUrlAfterLogout());
	}
	
	// sessions
	@Override
	public boolean isSessionPersistent() {
		return getAttributeBooleanValueWithDefault(DEF_SESSION_PERSISTENCE.getName());
	}
	
	public void setSessionPersistent(boolean b) {
		setAttribute(DEF_SESSION_PERSISTENCE.getName(), b ? Boolean.TRUE : Boolean.FALSE);
	}
	
	@Override
	public EnumConstant.ConcurrentSessionPolicy getConcurrentSessionPolicy() {
		// valueOf throws IllegalArgumentException if the stored string is not a constant name; the
		// setter stores name(), so the values it writes round-trip.
		return EnumConstant.ConcurrentSessionPolicy.valueOf(getAttributeStringValueWithDefault(DEF_SESSION_CONCURRENCY.getName()));
	}
	
	public void setConcurrentSessionPolicy(EnumConstant.ConcurrentSessionPolicy p) {
		setAttribute(DEF_SESSION_CONCURRENCY.getName(), p.name());
	}
	
	// miscellaneous
	@Override
	public void setQueryLimit(int queryLimit) {
		setAttribute(DEF_QUERY_LIMIT.name, Integer.valueOf(queryLimit));
	}
	
	@Override
	public int getQueryLimit() {
		return getAttributeIntegerValueWithDefault(DEF_QUERY_LIMIT.name);
	}
	
	// User URLs
	public List<UrlTO> getUserUrls() {
		ArrayList<UrlTO> list = new ArrayList<UrlTO>();
		JSONObject json = getAttributeJSONValue("_UserUrls");
		if (json == null)
			return list;
		JSONArray arr = json.optJSONArray("list");
		for (int i=0; arr!=null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			UrlTO u = new UrlTO();
			u.setName(o.optString("name"));
			u.setEnabled(o.optBoolean("enabled"));
			u.setLabel(o.optString("label"));
			u.setUrl(o.optString("url"));
			list.add(u);
		}
		return list;
	}

	public void setUserUrls(List<UrlTO> urls) {
		// Builds a new object rather than editing the stored one, so menuTitle, windowFeatures and
		// urlAfterLogout are dropped until set again.
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray(); 
		JSONUtil.put(json, "list", arr);
		for (UrlTO u : urls) {
			JSONObject o = new JSONObject();
			JSONUtil.put(o, "name", u.getName());
			JSONUtil.put(o, "enabled", u.isEnabled());
			JSONUtil.put(o, "label", u.getLabel());
			JSONUtil.put(o, "url", u.getUrl());
			arr.put(o);
		}
		setAttribute("_UserUrls", json, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO);
	}

	public String getUrlMenuTitle() {
		JSONUtil.AttributeBackedJSONObject jo = new JSONUtil.AttributeBackedJSONObject(this, "_UserUrls");
		// The title, window features and logout URL are extra keys beside 'list' in the
		// '_UserUrls' JSON; the title defaults to "External Links".
		return jo.get().optString("menuTitle", "External Links");
	}

	public void setUrlMenuTitle(String t) {
		JSONObject json = getAttributeJSONValue("_UserUrls");
		// Starts from the stored object so the list and other keys survive; null removes the
		// title, which then reads back as the default.
		if (json == null) json = new JSONObject();
		if (t == null) {
			json.remove("menuTitle");
		} else {
			JSONUtil.put(json, "menuTitle", t);
		}
		setAttribute("_UserUrls", json, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO);
	}
	
	public void setUrlLinkWindowFeatures(String featureString) {
		JSONUtil.AttributeBackedJSONObject jo = new JSONUtil.AttributeBackedJSONObject(this, "_UserUrls");
		if (featureString == null) {
			jo.get().remove("windowFeatures");
		}
		else {
			JSONUtil.put(jo.get(), "windowFeatures", featureString);
		}
		// The edit goes through jo.get() and is followed by jo.set(), the same pair
		// setUrlAfterLogout uses.
		jo.set();
	}
	
	public String getUrlLinkWindowFeatures() {
		JSONUtil.AttributeBackedJSONObject jo = new JSONUtil.AttributeBackedJSONObject(this, "_UserUrls");
		// Unset features read back as "height=480,width=640"; an unset logout URL reads back as
		// null.
		return jo.get().optString("windowFeatures", "height=480,width=640");
	}
	
	public void setUrlAfterLogout(String url) {
		JSONUtil.AttributeBackedJSONObject jo = new JSONUtil.AttributeBackedJSONObject(this, "_UserUrls");
		if (url == null)
			jo.get().remove("urlAfterLogout");
		else
			JSONUtil.put(jo.get(), "urlAfterLogout", url);
		jo.set();
	}

	public String getUrlAfterLogout() {
		JSONUtil.AttributeBackedJSONObject jo = new JSONUtil.AttributeBackedJSONObject(this, "_UserUrls");
		return jo.get().optString("urlAfterLogout", null);
	}

	@Override
	public boolean isTokenBatchPreloaded() {
		return getAttributeBooleanValueWithDefault(DEF_PRELOAD_TOKEN_BATCH.name);
	}
	
	@Override
	public void setTokenBatchPreloaded(String value) {
		setAttribute(DEF_PRELOAD_TOKEN_BATCH.name, value);
	}
	
	public IAuthnRealm getAM4DefaultPam() {
		return null;
	}

	@Override
	public Map<String, String> getLdapConnectionPoolProperties() {
		// Takes names with the 'ldap.connect.pool' prefix both from the attributes set here and
		// from all defined attributes, so defaults are reported even when unset; the set keeps a
		// name found in both only once.
		List<String> attrNames = getAttributeNames();
		Set<String> ldapNames = new HashSet<String>();// to avoid duplication 
		for (String i: attrNames){
			if (i.startsWith("ldap.connect.pool")) {
				ldapNames.add(i);
			}
		}
		for (String i: getCompleteAttributeDefinitionMap().keySet()) {
			if (i.startsWith("ldap.connect.pool")) {
				ldapNames.add(i);
			}
		}
		Map<String, String> result = new HashMap<String, String>(ldapNames.size());
		for (String i: ldapNames) {
			// Null values are left out; the rest are stringified and trimmed, so " 20 " becomes
			// "20".
			Object value = getAttributeValueWithDefault(i);
			if (value != null) {
				result.put(i, value.toString().trim());
			}
		}
		return result;
	}

}
