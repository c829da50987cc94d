/*
 * Models an ESSO application whose extra data lives in typed attributes. Per-principal attribute
 * definitions and ADF info are JSON objects stored under "_PrincipalApplicationAttribute" and
 * "_ADFInfo". The default link and the screen info are base-object attributes, and the
 * password-sharing group is kept as a UUID in discriminator2. toBaseObjectTO and merge convert to
 * and from ESSOApplicationTO, and both go through the same getters and setters.
 * isAccessibleBySession combines status, impersonation rules and login-module authentication
 * levels to decide access.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.accmgmt.ImpersonationRepository;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.privpwd.IPasswordTargetResource;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ESSOAppInfoBean;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.ESSOResourceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ImpersonationRule;
import com.galtenex.am.dto.bean.PrincipalApplicationAttributeTO;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * ESSO应用程序。
 * 
 */

public class ESSOApplication extends ESSOResource implements IEditableESSOApplication,IsSerializable
{
    private static final long serialVersionUID = 1L;
    
    @Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() 
	{
		return ATTRIBUTE_DEFINITIONS;
	}
	
	/**
	 * Hands this object and the server session to the context's update service, and casts whatever
	 * it returns to the editable interface.
	 */
	@Override
	public IEditableESSOApplication edit()
	{
		BaseServerContext cx = J2seServerContext.getInstance();
		return
			(IEditableESSOApplication)
			cx.getUpdateService().edit(
					cx.getServerSession(),
					this,
					null);
	}
	
	/**
	 * Builds a fresh map on every call by wrapping each key's JSON object in a
	 * PrincipalApplicationAttribute. optJSONObject yields null when a value is not a JSON object.
	 * A missing attribute gives an empty map.
	 */
	@SuppressWarnings({ "cast", "unchecked"})
    @Override
	public Map<String, IPrincipalApplicationAttribute> getPrincipalApplicationAttributes()
	{
		Map<String, IPrincipalApplicationAttribute> map = 
			new HashMap<String, IPrincipalApplicationAttribute>();
	    
	    JSONObject json = getAttributeJSONValue(
	    		 "_PrincipalApplicationAttribute");
	    if(json == null) return map;
	    
	    for(Iterator it = json.keys();it.hasNext();)
	    {
	    	String key = (String)it.next();
	    	JSONObject attrJson  = json.optJSONObject(key);
	        PrincipalApplicationAttribute attribute = 
	        	new PrincipalApplicationAttribute(attrJson);
	        map.put((String)key, attribute);
	    }
	    
		return map;
	}
	
	/**
	 * JSONObject.getNames returns null for an object with no keys, so both the missing-attribute
	 * case and the empty-object case give an empty list.
	 */
	public Collection<String> getPrincipalApplicationAttributeNames()
	{
		Collection<String> names = new ArrayList<String>();
		
	    JSONObject json = 
	    	getAttributeJSONValue("_PrincipalApplicationAttribute");
	    if(json == null) return names;
	    
	    String[] arr = JSONObject.getNames(json);
	    if(arr == null) return names;
	    
	    for(String s : arr) {
	    	names.add(s);
	    }
	    return names;
	}
	
	/**
	 * Parses the whole JSON attribute on each call. A name that is not present yields null.
	 */
	public IPrincipalApplicationAttribute getPrincipalApplicationAttribute(String attrName)
	{
        return getPrincipalApplicationAttributes() == null ? 
                null : getPrincipalApplicationAttributes().get(attrName);
	}

	/**
	 * Reuses the existing entry's JSON when there is one, so fields not set here survive.
	 * Afterwards the whole object is stored again through setAttribute as JSON, and other names in
	 * it are left as they were.
	 */
	@Override
	public void setPrincipalApplicationAttribute(
			String name, String defaultValue, String encryption)
	{
	    JSONObject json = getAttributeJSONValue(
	            "_PrincipalApplicationAttribute");
	    
	    if(json == null) json = new JSONObject();
	    
	    JSONObject attrJson = json.optJSONObject(name);
	    if(attrJson == null) attrJson = new JSONObject();
	    
	    PrincipalApplicationAttribute attribute = 
	    	new PrincipalApplicationAttribute(attrJson);
	    
	    attribute.setName(name);
	    attribute.setDefaultValue(defaultValue);
	    attribute.setEncryption(encryption);

	    JSONUtil.put(json,name,attribute.getJSON());
	    
	    setAttribute("_PrincipalApplicationAttribute",
	    		json, AttributeTO.DataType.JSON);
	}
	
	/**
	 * Same read-modify-write as the three-argument form, but the encryption value is not touched:
	 * an existing entry keeps its value and a new entry gets none.
	 */
	@Override
	public void setPrincipalApplicationAttribute(String name, String defaultValue)
	{
	    JSONObject json = getAttributeJSONValue(
	            "_PrincipalApplicationAttribute");
	    
	    if(json == null) json = new JSONObject();
	    
	    JSONObject attrJson = json.optJSONObject(name);
	    if(attrJson == null) attrJson = new JSONObject();
	    
	    PrincipalApplicationAttribute attribute = 
	    	new PrincipalApplicationAttribute(attrJson);
	    
	    attribute.setName(name);
	    attribute.setDefaultValue(defaultValue);

	    JSONUtil.put(json,name,attribute.getJSON());
	    
	    setAttribute("_PrincipalApplicationAttribute",
	    		json, AttributeTO.DataType.JSON);	    
	}
	
	/**
	 * optString turns each value into text, so a nested object or number comes back as its string
	 * form.
	 */
	@SuppressWarnings({ "cast", "unchecked" })
    public Map<String, String> getADFInfos()
	{
		Map<String, String> map = new HashMap<String, String>();
	    JSONObject json = getAttributeJSONValue("_ADFInfo");
	    if(json == null) return map;
	    for(Iterator it = json.keys();it.hasNext();) {
	    	String key = (String)it.next();
	        String value = json.optString(key);
	        map.put((String)key, value);
	    }
		return map;
	}
	
	public Collection<String> getADFInfoNames()
	{
		Collection<String> names = new ArrayList<String>();
	    JSONObject json = getAttributeJSONValue("_ADFInfo");
	    if(json == null) return names;
	    String[] arr = JSONObject.getNames(json);
	    if(arr == null) return names;
	    for(String s : arr) {
	    	names.add(s);
	    }
	    return names;
	}
	
	
	public String getADFInfo(String name)
	{
	   return getADFInfos() == null ? 
			   null : getADFInfos().get(name);
	}	
	/**
	 * Adds or overwrites one key and keeps the others, then stores the whole object again.
	 */
	public void setADFInfo(String name, String value)
	{
	    JSONObject json = getAttributeJSONValue(
	    		"_ADFInfo");
	    if(json == null) json= new JSONObject();
	    JSONUtil.put(json,name,value);
	    setAttribute("_ADFInfo",
	    		json, AttributeTO.DataType.JSON);
	}	
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() 
	{
		return EnumConstant.ObjectClass.ESSOApplication;	
	}
	
	@Override
	public void setScreenInfo(IESSOScreenInfo info)
	{
		setAttribute(
				_DEF_SCREEN_INFO.getName(), 
				info,
				AttributeTO.DataType.BASEOBJECT);
	}
	
	@Override
	public IESSOScreenInfo getScreenInfo()
	{
		return (IESSOScreenInfo)getAttributeValue(
				_DEF_SCREEN_INFO.getName());
	}
	
	@Override
	protected void resetChangesInner()
	{
		super.resetChangesInner();
	}
	
	/**
	 * The cast holds because toBaseObjectTO below builds an ESSOApplicationTO.
	 */
	@Override
	public ESSOApplicationTO toESSOApplicationTO()
	{
		return (ESSOApplicationTO)toBaseObjectTO();
	}	
	
	/**
	 * Screen info UUID, default-link id, principal attributes and ADF info are filled only when
	 * the object is complete; otherwise they stay null in the transfer object. The default link is
	 * sent as its id, which merge looks up by id again. The password-sharing group is looked up
	 * and converted whether or not the object is complete.
	 */
	@Override
	public BaseObjectTO toBaseObjectTO()
	{
		ESSOResourceTO bto = (ESSOResourceTO)super.toBaseObjectTO();
		
		String screenInfoUUID = null;
		String defaultLinkTo = null;
		Collection<String> prnAppAttrNames = null;
		Map<String,PrincipalApplicationAttributeTO> prnAppAttrs = null;
		
		if(isComplete())
		{
			IESSOScreenInfo screen = getScreenInfo();
			if(screen != null) screenInfoUUID = screen.getUUID();
			defaultLinkTo = getDefaultLinkTo() == null ?
					null : getDefaultLinkTo().getId();

            prnAppAttrNames = getPrincipalApplicationAttributeNames();
            if(prnAppAttrNames != null) {
            	prnAppAttrs = new HashMap<String,PrincipalApplicationAttributeTO>();
            	for(String attrName : prnAppAttrNames)
            	{
            		prnAppAttrs.put(attrName,
            				getPrincipalApplicationAttribute(attrName).toPrincipalApplicationAttributeTO());
            	}
            }
		}		
		
        Map<String, String> adfInfos = null;
        if(isComplete()) adfInfos = getADFInfos();       
		
		
		ESSOApplicationGroup pwdShrGrp = (ESSOApplicationGroup)getPasswordSharingGroup();
		return new ESSOApplicationTO(
				bto,
				screenInfoUUID,
				defaultLinkTo,
				prnAppAttrs,
				adfInfos
				).setPasswordSharingGroup(pwdShrGrp!=null?pwdShrGrp.toESSOApplicationGroupTO():null);
	}	
	
	/**
	 * Anything other than an ESSOApplicationTO, including null, raises IllegalArgumentException.
	 * super.merge runs first so base fields are set before the application-specific ones.
	 */
	@Override
	public void merge(ITransferObject to)
	{
		if(!(to instanceof ESSOApplicationTO)) {
			throw new IllegalArgumentException(
					"Expects " + ESSOApplicationTO.class.getName() + 
					", not " + (to != null ? to.getClass().getName() : null));
		}
		
		super.merge(to);
		
		ESSOApplicationTO bto = (ESSOApplicationTO)to;
		
		// The link id is resolved as an application through the query service with the server
		// session; a null id clears the link.
		if(bto.getDefaultLinkTo() != null) {
			IBaseObject bo = getQueryService().findObjectByIdClass(
				getBaseServerContext().getServerSession(),
				bto.getDefaultLinkTo(),
				EnumConstant.ObjectClass.ESSOApplication, 
				null);
			setDefaultLinkTo(bo);
		} else {
			setDefaultLinkTo(null);
		}

		//PrincipalApplicationAttributes
		if(bto.getPrincipalApplicationAttributeNames() != null) {        
        	for(String attrName : bto.getPrincipalApplicationAttributeNames()) {
        			PrincipalApplicationAttributeTO attr = bto.getPrincipalApplicationAttribute(attrName);
        			setPrincipalApplicationAttribute(
        					attr.getName(),attr.getDefaultValue(),                				
        					attr.getEncryptionFlag().name().toLowerCase());
        	} 
        }
		
		//ADFInfo
		if(bto.getADFInfos() != null && bto.getADFInfos().size() > 0) {
			for(String name : bto.getADFInfos().keySet()) {
				setADFInfo(name, bto.getADFInfos().get(name));
			}
		}		
	}
	
	@Override
	public IBaseObject getDefaultLinkTo() 
    {
		return getAttributeBaseObjectValueWithDefault(
				"_DefaultLinkTo");
    }
	
	@Override
	public void setDefaultLinkTo(IBaseObject defaultLinkTO) 
    {
		setAttribute("_DefaultLinkTo", 
				defaultLinkTO,
				AttributeTO.DataType.BASEOBJECT);
    }
	
	/**
	 * The checks run in order: authenticated session, then Activated status, then impersonation
	 * rules, then authentication level. Access is granted as soon as one login module's level is
	 * at least the required level. Example: required level 2 with modules at 1 and 3 succeeds at
	 * the second one. A session with no login module states is refused.
	 */
	@Override
	public boolean isAccessibleBySession(ISession session)
	{
		if(!session.isAuthenticated()) return false;
		if(getStatus() != EnumConstant.ObjectStatus.Activated) return false;
		if(isDeniedByImpersonationRule(session)) return false;
		
		int requiredLevel = getAuthenticationLevel();
		for(Session.LoginModuleState lms : session.getLoginModuleStates())
		{
			short lmAuthnLevel = 
					((ILoginModule)
							RealmRepository.getInstance().getCachedAuthnObjectById(
									EnumConstant.ObjectClass.LoginModule, 
									lms.getLoginModuleId()
									)).getAuthenticationLevel();
			
			if(lmAuthnLevel >= requiredLevel) return true;
		}
		return false;
	}
	
	@Override
	public int getAuthenticationLevel()
	{
		return getAttributeIntegerValueWithDefault(
				"RequiredPrimaryAuthnLevel");
	}
	/**
	 * A session that is not impersonated is never denied here. When it is impersonated, access is
	 * allowed only if some rule valid at the current time lists this object's UUID as a target;
	 * with no such rule the session is denied.
	 */
	private boolean isDeniedByImpersonationRule(ISession session)
	{
		if(session.getImpersonatorUUID() == null) return false;
		ImpersonationRepository repo = 
			new ImpersonationRepository(J2seServerContext.getInstance());
		
		List<ImpersonationRule> rules = 
			repo.findValidRules(
					session,
					session.getUserUUID(),
					session.getImpersonatorUUID(),
					new Date(),
					true
					);
		for(ImpersonationRule r : rules)
		{
			for(ImpersonationRule.TargetObject to : r.getTargetObjects())
			{
				if(this.getUUID().equals(to.getObjectUUID())) return false;
			}
		}
		return true;
	}	
	
	/**
	 * The group is stored only as its UUID in discriminator2. ESSOApplicationGroup finds its
	 * members by querying that field.
	 */
	@Override
	public void setPasswordSharingGroup(IESSOApplicationGroup g) {
		if(g == null) {
			setDiscriminator2(null);
		}else {
			setDiscriminator2(g.getUUID());
		}
	}
	@Override
	public IESSOApplicationGroup getPasswordSharingGroup() {
		// A null or empty discriminator2 means no group; otherwise the group is looked up by UUID
		// on every call.
		if(getDiscriminator2()==null || getDiscriminator2().length() == 0) {
			return null;
		}
		return (IESSOApplicationGroup)
				QueryUtil.getObject(getDiscriminator2(),false);
	}	

	//for USO
	public void ucmUsoDynSetVersion(final IPasswordTargetResource rsc) {
		// Copies the version number from the given resource onto this application.
		setVersion(rsc.getVersion());
	}	
	
    /**
     * The template works as a field selector: with no template both group fields are filled, and
     * otherwise only those whose template field is non-null are. Example: a template with
     * passwordSharingGroupId set and passwordSharingGroupUUID null copies only the id. "%info" is
     * removed from the bean's attributes after the base info has been copied.
     */
    public void setInfoBean(ESSOAppInfoBean b, ESSOAppInfoBean template)
    {
        super.setBaseObjectInfo(b,template);
        if(b.attributes != null && b.attributes.size()>0){
        	b.attributes.remove("%info");
        }        

        boolean notemp = template == null;

        IESSOApplicationGroup grp = getPasswordSharingGroup();
        if(grp!=null) {
        	if(notemp || template.passwordSharingGroupId!=null){
        		b.passwordSharingGroupId = grp.getId();
        	}
        	if(notemp || template.passwordSharingGroupUUID!=null){
        		b.passwordSharingGroupUUID = grp.getUUID();
        	}
        }        
    }    

}//class
