/*
 * Builds new user and group objects through the server's update service; a single shared instance
 * serves every caller. The three-argument createUser and createGroup only create the object and
 * set its id and name. The extended createUser builds on the three-argument one: it attaches realm
 * accounts, adds the groups and ESSO applications it can find through the query service, and may
 * set a parent segment and copy matching attributes from params. It then hands the user to
 * UserRepository in the system store to be saved.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.esso.CurrentESSOApplication;
import com.galtenex.am.core.esso.CurrentESSOUser;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Arrays;
import java.util.Map;

public class UserFactory {
	
	/**
	 * Created when the class loads; the private constructor means no other instance can exist.
	 */
	private static final UserFactory instance = new UserFactory();
	
	private UserFactory() {}
	
	public static UserFactory getInstance() {
    	return instance;
    }

	/**
	 * Only the session is checked for null; userId and name are set as given, and the update
	 * service receives null params.
	 */
	public IEditableUser createUser(ISession session, String userId, String name) throws UpdateException {
		Preconditions.ensureParametersNotNull(session);
		IEditableUser user = (IEditableUser) J2seServerContext.getInstance().
				getUpdateService().create(session, EnumConstant.ObjectClass.User, null);
		user.setId(userId);
		user.setName(name);
		return user;
	}
	
	
	/**
	 * Null arrays and null params are skipped. Group and ESSO ids that the query returns null for
	 * are dropped without error.
	 */
	public IEditableUser createUser(ISession session, String userId, String name, String[] realmIds,
			String[] groupIds, String[] essoAppIds, Map<String,String> params) 
	{
		IEditableUser user = createUser(session, userId, name);
		if (realmIds != null) {
			for (String realmId: realmIds) {
				// Each realm's account is fetched with the flag true, marked activated and
				// realm-assigned, then stored back under its own realm id.
				AuthnAccount account = user.getAuthnAccount(realmId, true);
				account.setRealmId(realmId);
				account.setStatus(EnumConstant.ObjectStatus.Activated);
				account.setRealmAssigned(true);
				user.setAuthnAccount(account.getRealmId(), account);
			}
		}
		// Group and ESSO lookups share this query service, the caller's session and the same
		// params map.
		BaseServerContext server = J2seServerContext.getInstance();
		IQueryService query = server.getQueryService();
		
		if (groupIds != null) {
			for (String groupId: groupIds) {
				IGroup group = (IGroup) query.findObjectByIdClass(session, groupId, 
						EnumConstant.ObjectClass.Group, params);
				if (group != null) {
					user.addGroup(group);
				}
			}
		}
		
		if (essoAppIds != null) {
			for (String essoAppId: essoAppIds) {
				ESSOApplication application = (ESSOApplication) query.findObjectByIdClass(session, essoAppId, 
						EnumConstant.ObjectClass.ESSOApplication, params);
				if (application != null) {
					// Each entitlement links the user and application together with the
					// CurrentESSOUser and CurrentESSOApplication singletons.
					user.addESSOEntitlement(new ESSOResourceEntitlement(user, application, 
							CurrentESSOUser.getInstance(), CurrentESSOApplication.getInstance()));
				}
			}
		}
		
		// To add the user into segment while creating
		if(params != null){
			// A segment is looked up only when params has "segmentId"; a missing "segmentStoreId"
			// passes null as the store. Example: {"segmentId":"s1"} makes the UUID of segment s1
			// the user's parent UUID.
			String segmentId = params.get("segmentId");
			if(segmentId != null ){
				String segmentStore = params.get("segmentStoreId");
				SegmentRepository sr = new SegmentRepository(J2seServerContext.getInstance());
				ISegment segment = sr.findSegmentById(session, segmentStore, segmentId, false, params);
				user.setParentUUID(segment.getUUID());
			}
			
			// Only defined attributes are filled from params, and each takes the raw string value.
			// For example, with params {"segmentId":"s1","title":"x"} and a defined "title"
			// attribute, the user gets title "x". "segmentId" is copied only if an attribute of
			// that name is defined.
			Map<String, IAttributeDefinition> attrDefs = user.getAttributeDefinitionMap();
			for(String key : attrDefs.keySet()){
	    		IAttributeDefinition attrDef = attrDefs.get(key);
            	if(params.containsKey(attrDef.getName()))
	    			user.setAttribute(attrDef.getName(), params.get(attrDef.getName()));
	    	}
		}
		
		// Groups, entitlements, accounts and attributes are all saved together in this single
		// save, through the user's command as InitData saves its users.
		new UserRepository(IUserStore.SYSTEM_STORE).addPrincipalsEx1(session, Arrays.<IPrincipal>asList(user), null, params);
		return user;
	}
	
	/**
	 * Same steps as the three-argument createUser, applied to the Group class.
	 */
	public IEditableGroup createGroup(ISession session, String groupId, String name) throws UpdateException {
		Preconditions.ensureParametersNotNull(session);
		IEditableGroup group = (IEditableGroup) J2seServerContext.getInstance().
			getUpdateService().create(session, EnumConstant.ObjectClass.Group, null);
		group.setId(groupId);
		group.setName(name);
		return group;
	}
	
	
}
