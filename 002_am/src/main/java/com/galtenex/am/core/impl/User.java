/*
 * Represents a user principal and holds its group memberships, per-realm authentication accounts,
 * per-login-module login accounts, login and logout history, token sharing id and challenge
 * question answers, and converts all of these to and from transfer objects. Group changes are kept
 * as pending added and removed sets on top of the persisted MemberOf relations until
 * resetChangesInner clears them. Authn accounts, login accounts, login events, logout events and
 * the token sharing id each live in a lazily loaded inner cache backed by UserAuthState records.
 * On first load, the first four copy legacy JSON attribute data into the table when
 * CR0564Migration reports no migration date, and then record that date. Edits stay in memory until
 * the matching save method runs; it persists the pending changes and resets the cache, so the next
 * read loads again, while challenge question accounts are read and written directly through a
 * JSON-valued attribute.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IChallengeQuestionAccount;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.auth.AM4UserStoreUserAuthStateMigrator;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.IAuthnAccount;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.UserAuthState;
import com.galtenex.am.core.auth.UserAuthStateRepository;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicy;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicyHandler;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AuthnAccountTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ChallengeQuestionAccountTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupInfoBean;
import com.galtenex.am.dto.bean.LoginAccountTO;
import com.galtenex.am.dto.bean.PrincipalTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the attribute data inherited from Principal, each instance carries its own pending group
 * sets and one cache object per side store. Two instances with the same UUID therefore share
 * identity through equals, but they do not share any unsaved edits.
 */
public class User extends Principal implements IEditableUser, IsSerializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(User.class);
	
	/**
	 * Groups added in memory but not yet persisted, keyed by group UUID. addGroup removes the UUID
	 * from removedGroups and removeGroup removes it from this map, so each method cancels the
	 * opposite pending change.
	 */
	private final Map<String, IGroup> addedGroups = new HashMap<String, IGroup>();
    /**
     * UUIDs of groups to drop from the persisted membership. getGroups hides these UUIDs, and
     * resetChangesInner clears the set together with addedGroups.
     */
    private final Set<String> removedGroups = new HashSet<String>(); 
    /**
     * Both shared instances are built here, but their UUID, id, name and complete flag are only
     * assigned in the static block at the end of the class.
     */
    public static final IUser SERVER_USER = new User();
    public static final IUser ANONYMOUS_USER = new User(); //Used by the virtual anonymous user.
    public static final String SERVER_USER_ID = "$SYSTEM-USER";
    public static final String ANONYMOUS_USER_ID = "$ANONYMOUS-USER";
    public static final String LOGIN_EVENTS_SUCCESS = "success";
    public static final String LOGIN_EVENTS_FAILURE = "failure";
    public static final String KEY_LOGOUT_EVENTS = "logout";
    
    /**
     * Name of the legacy JSON attribute that held authn accounts keyed by realm id. It is read
     * only while the accounts are being migrated into the table.
     */
    public static final String _ATTR_AuthnAccounts = "_AuthnAccounts";

    /**
     * No-argument constructor. It is used by the two shared virtual users and leaves all
     * identifying fields to be set afterwards.
     */
    public User() {
    }
    
    @Override
    public IEditableUser edit() {
    	// Editing always goes through the server session of the J2SE context. The cast assumes
    	// that the update service returns an IEditableUser for a user object.
    	BaseServerContext cx = J2seServerContext.getInstance();
    	return (IEditableUser) getUpdateService().edit(cx.getServerSession(), this, null);
    }

    @Override
	public void validate() {
        String name = getName();
        if(name==null||name.trim().equals("")) throw new DataValidationException("Name of "+getObjectClass()+" object cannot be empty/null");
        String id = getId();
        if(id==null||id.trim().equals("")) throw new DataValidationException("Id of "+getObjectClass()+" object cannot be empty/null");
    }
    
    @Override
    public void addGroup(IGroup group) {
    	if(!getGroups().contains(group)) {
	        ensureGroupIsNotNull(group);
	    	// Clearing a pending removal first means that adding back a group removed in this
	    	// session cancels the removal instead of leaving both states.
	    	removedGroups.remove(group.getUUID());
	    	addedGroups.put(group.getUUID(), group);
	        addChange(new ChangeEntry(ChangeEntry.ChangeAction.User.addGroup, null, group.getUUID(), group.getId()));
    	}
    }

    private final void ensureGroupIsNotNull(IGroup group) {
    	Preconditions.ensureBaseObjectsNotNull(group);
    }
    
    @Override
    public boolean removeGroup(IGroup group) {
        ensureGroupIsNotNull(group);
        
        if(getGroups().contains(group)) {
        	return removeGroup(group.getUUID(), group.getId());
        } else {
        	return false;
        }
    }
    
    private boolean removeGroup(String grpUUID, String grpId) {
 	   	// A blank UUID cannot identify a relation row, so it is rejected before any pending state
 	   	// changes.
 	   	if(TypeUtil.stringEmpty(grpUUID, true)) throw new IllegalArgumentException("removeGroup: grpUUID should not be empty");
    	
    	// Dropping a pending addition is enough to hide a group that was never persisted. The UUID
    	// is still recorded as removed, so a persisted copy would also be hidden.
    	addedGroups.remove(grpUUID);
    	// Set.add returns false for a duplicate, so the change entry is written only once per
    	// UUID, and a second call returns false.
    	boolean isNewlyRemoved = removedGroups.add(grpUUID);
    	if(isNewlyRemoved) {
    		addChange( new ChangeEntry(ChangeEntry.ChangeAction.User.removeGroup, null, grpUUID).setPropertyValueId(grpId) );
    	}
    	return isNewlyRemoved;
    }

    @Override
    public Collection<IGroup> getGroups() {
    	// Example: persisted groups {A,B}, removedGroups {B} and addedGroups {C} give [A, C]. A
    	// persisted group that is also in addedGroups is skipped in the first loop, so only the
    	// pending instance appears.
    	Collection<IGroup> grps = getGroupsFromPersistenceOnly();
    	List<IGroup> result = new ArrayList<IGroup>();
    	
    	//Skip persisted groups that were removed or re-added locally
    	for(IGroup grp : grps) {
    		if(!removedGroups.contains(grp.getUUID()) && !addedGroups.containsKey(grp.getUUID())) {
    			result.add(grp);
    		}
    	}
    	//Add any new added groups
    	for(IGroup grp : addedGroups.values()) {
    		result.add(grp);
    	}
    	// The returned view is read-only. Membership must change through addGroup and removeGroup
    	// so that change entries are recorded.
    	return Collections.unmodifiableCollection(result);
    }
    
    /**
     * Returns the live set and not a copy, so changes made by a caller alter the pending removals
     * directly.
     */
    public Collection<String> getRemovedGroup(){
    	return removedGroups;
    }
    
    private Collection<IGroup> getGroupsFromPersistenceOnly() {
 	   // Group UUIDs come from the MemberOf relation where this user is the first object. They are
 	   // then resolved through the cached object repository, so the result reflects the persisted
 	   // state without any pending edits.
 	   Set<String> grpUUIDs = getBaseServerContext().getCachedObjectRepository().getRelationByObj1UUID(uuid, EnumConstant.RelationNameTO.MemberOf);
 	   Map<String, IGroup> grps = getBaseServerContext().getCachedObjectRepository().getGroupsByUUID(grpUUIDs,false);
       return Collections.unmodifiableCollection(grps.values());
    }

    /**
     * Returns the live map of pending additions keyed by UUID, with no copy.
     */
    public Map<String, IGroup> getAddedGroup() {
	   return addedGroups;
    }
   
    ////////////////////////////////////////////////////////
    //   String userDN, userId as aliases of DN and id
    ////////////////////////////////////////////////////////
    public void setUserDN(String dn) {
        setDN(dn);
    }
    
    public void setUserId(String id) {
        setId(id);
    }
    
    public String getUserDN(){
       return getDN();
    }
    
    public String getUserId(){
       return getId();
    }
    
    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.User;
    }
    
    @Override
    public int hashCode() {
	   // Only the UUID takes part, matching equals. A user whose UUID is null hashes to 31 * 1 + 0
	   // = 31.
	   final int PRIME = 31;
       int result = 1;
       result = PRIME * result + ((uuid == null) ? 0 : uuid.hashCode());
       return result;
    }

    @Override
    public boolean equals(Object obj) {
       if (this == obj){
          return true;
       }
       if (obj == null){
          return false;
       }
       User other = (User) obj;
       if (uuid == null) {
          if (other.uuid != null){
             return false;
          }
       } else if (!uuid.equals(other.uuid)){
          return false;
       }
       return true;
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
	   return ATTRIBUTE_DEFINITIONS_MAP;
    }
    
    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
	   return ATTRIBUTE_DEFINITIONS;
    }
    
    /**
     * Keeps one UserAuthState record per user, with type TYPE and authUUID AUTHUUID. Its date
     * fields record when each of four data sets moved from JSON attributes into the table. Each
     * side store creates its own instance inside load, where a null date starts the migration.
     * When auto-migration is off, every getter returns a non-null date, so the stores read only
     * the table and never migrate.
     */
    private static class CR0564Migration {
    	private IUser _user;
    	private UserAuthState ustate;
    	private volatile boolean loaded = false;
    	final static String TYPE = "$MG";
    	final static String AUTHUUID = "CR#0564";
    	private CR0564Migration(IUser u) {_user = u;}
    	private void ensureLoaded() {
    		if(!loaded)load();
    	}
    	/**
    	 * When no stored record exists, a new one is prepared with the user UUID, type and
    	 * authUUID already set, so that save() inserts it. BaseRuntimeException passes through and
    	 * any other exception is wrapped.
    	 */
    	void load() {
			try {
				UserAuthStateRepository svc = 
					new UserAuthStateRepository(J2seServerContext.getInstance());
				ustate = svc.findUserAuthState(_user.getUUID(), TYPE, AUTHUUID);
				if(ustate == null) {
					ustate = new UserAuthState();
					ustate.setUserUUID(_user.getUUID());
					ustate.setType(TYPE);
					ustate.setAuthUUID(AUTHUUID);
				}
				loaded = true;
			} catch(BaseRuntimeException x) {
				throw x;
			} catch(Exception x) {
				throw new SystemException.JavaRuntimeException("load migration", x);
			}
    	}

    	final boolean isDirty() {return dirty;}
    	/**
    	 * Dropping the record forces the next getUserAuthState call to read the repository again.
    	 */
    	void reset() {
    		ustate = null;
    		loaded = false;
    	}
    	/**
    	 * A save is allowed only after one of the setMigratedDate methods has set dirty. Otherwise
    	 * a ConstraintViolated exception is thrown before the repository is touched.
    	 */
    	void save() {
    		if(!dirty) {
    			throw new UpdateException.ConstraintViolated("object is not dirty");
    		}
    		try {
	    		UserAuthStateRepository svc = 
					new UserAuthStateRepository(J2seServerContext.getInstance());
				ArrayList<UserAuthState> l = new ArrayList<UserAuthState>();
				l.add(ustate);
	    		// The single record is sent as a one-element list. reset() then discards the
	    		// in-memory copy.
	    		svc.save(l);
	    		reset();
			} catch(BaseRuntimeException x) {
				throw x;
			} catch(Exception x) {
				throw new SystemException.JavaRuntimeException("save migration", x);
			}
    	}

    	/**
    	 * Loads the record the first time it is needed, so a store that never asks for its date
    	 * causes no query.
    	 */
    	final UserAuthState getUserAuthState() {ensureLoaded();return ustate;}
    	//---------------------------------
    	// AuthnAccounts
    	//---------------------------------
    	private volatile boolean dirty = false;
    	/**
    	 * The authn-account marker is kept in the record's lastStatusChangedDate field. A null
    	 * value means the legacy attribute has not been copied yet.
    	 */
    	final Date getMigratedDateForAuthnAccounts() {
    		if(!isAutoMigrationEnabled()){
    			Date t = getCreatedTimeOrCRTime();
    			migrationLogger.debug("AuthnAccounts autoMigration is off, return createdTime/CRTime=" + t);
    			return t;
    		}
    		Date t = getUserAuthState().getLastStatusChangedDate();
    		migrationLogger.debug("AuthnAccounts loading migrated=" + t + " json=" 
    				+ _user.getAttributeJSONValue(_ATTR_AuthnAccounts));
    		return t;    		
    	}
    	final void setMigratedDateForAuthnAccounts(Date d) {
    		getUserAuthState().setLastStatusChangedDate(d);
    		dirty = true;
    	}

    	//---------------------------------
    	// LoginAccounts
    	//---------------------------------
    	final Date getMigratedDateForLoginAccounts() {
    		if(!isAutoMigrationEnabled()){
    			migrationLogger.debug("LoginAccounts autoMigration is off");
    			return getCreatedTimeOrCRTime();
    		}
    		Date t = getUserAuthState().getLastPasswordChangedDate();
    		migrationLogger.debug("LoginAccounts loading migrated=" + t + " json=" 
    				+ _user.getAttributeJSONValue(_ATTR_LoginAccounts));
    		return t;    		
    	}
    	final void setMigratedDateForLoginAccounts(Date d) {
    		getUserAuthState().setLastPasswordChangedDate(d);
    		dirty = true;
    	}
    	//---------------------------------
    	// LoginEvents
    	//---------------------------------
    	final Date getMigratedDateForLoginHistory() {
    		if(!isAutoMigrationEnabled()){
    			migrationLogger.debug("LoginEvents autoMigration is off");
    			return getCreatedTimeOrCRTime();
    		}
    		Date t = getUserAuthState().getLastLoginDate();
    		migrationLogger.debug("LoginEvents loading migrated=" + t + " json=" 
    				+ _user.getAttributeJSONValue("_LoginHistory_v01"));
    		return t;
    	}
    	final void setMigratedDateForLoginHistory(Date d) {
    		getUserAuthState().setLastLoginDate(d);
    		dirty = true;
    	}
    	//---------------------------------
    	// LogoutEvents
    	//---------------------------------
    	final Date getMigratedDateForLogoutHistory() {
    		if(!isAutoMigrationEnabled()){
    			migrationLogger.debug("LogoutEvents autoMigration is off");
    			return getCreatedTimeOrCRTime();
    		}
    		Date t = getUserAuthState().getLastLogoutDate();
    		migrationLogger.debug("LogoutEvents loading migrated=" + t + " json=" 
    				+ _user.getAttributeJSONValue("_LoginHistory_v01"));
    		return t;
    	}
    	final void setMigratedDateForLogoutHistory(Date d) {
    		getUserAuthState().setLastLogoutDate(d);
    		dirty = true;
    	}
    	final boolean isAutoMigrationEnabled() {
    		// Any value other than a case-insensitive "true", including an unset property, counts
    		// as off.
    		return "true".equalsIgnoreCase(System.getProperty(AUTHUUID + ".userAuthState.autoMigration"));
    	}
    	/**
    	 * Fallback marker used when the user has no created time. It keeps the auto-migration-off
    	 * getters from ever returning null.
    	 */
    	static final Date CR_TIME = new GregorianCalendar(2010, 10, 10).getTime();
    	final Date getCreatedTimeOrCRTime() {
    		Date t = _user.getCreatedTime();
	    	if(t == null) t = CR_TIME;
	    	return t;    		
    	}
    }
    
    //----------------------------------
    //    attribute(_ATTR_AuthnAccounts)
    //     |
    //     v
    //     _authnAccounts
    //----------------------------------
    private JSONUtil.AttributeBackedJSONObject _deprecate_authnAccounts = 
    	new JSONUtil.AttributeBackedJSONObject(this, _ATTR_AuthnAccounts);
    /**
     * Shared by all migration logging. It is assigned in the static block, after the two virtual
     * users are built.
     */
    private static Logger migrationLogger;

    //----------------------------------
    // table based AuthnAccounts
    //----------------------------------
    private class TableAuthnAccounts {
		private final Map<String, AuthnAccount> 
		$addedAuthnAccounts = new HashMap<String, AuthnAccount>();
		private final Map<String, AuthnAccount> 
		$modifiedAuthnAccounts = new HashMap<String, AuthnAccount>();
		private final Map<String, AuthnAccount> 
		$removedAuthnAccounts = new HashMap<String, AuthnAccount>();
		
		/**
		 * Set only at the end of a successful load. A failed load leaves it false, so the next
		 * access tries again.
		 */
		volatile boolean loaded = false;
		final HashMap<String, AuthnAccount> 
		$accountsByRealm= new HashMap<String, AuthnAccount>();

		/**
		 * A copy is returned so that callers can iterate it while setAuthnAccount changes the
		 * cache.
		 */
		public Map<String, AuthnAccount> getAuthnAccounts() {
			ensureLoaded();
			Map<String, AuthnAccount> m = new HashMap<String, AuthnAccount>();
			m.putAll($accountsByRealm);
			return m;
		}
		
		/**
		 * Returns the cached instance itself. The public getAuthnAccount copies its JSON before
		 * handing it out.
		 */
		public AuthnAccount getAuthnAccount(String realmId) {
			ensureLoaded();
			return $accountsByRealm.get(realmId);
		}

		/**
		 * add and update behave the same: the realm id is the key, so a second account for the
		 * same realm replaces the first.
		 */
		public void add(AuthnAccount a) {
			ensureLoaded();
			$accountsByRealm.put(a.getRealmId(), a);
		}

		public void remove(String realmId) {
			ensureLoaded();
			$accountsByRealm.remove(realmId);
		}

		public void remove(AuthnAccount a) {
			ensureLoaded();
			$accountsByRealm.remove(a.getRealmId());
		}

		public void update(AuthnAccount a) {
			ensureLoaded();
			$accountsByRealm.put(a.getRealmId(), a);
		}

		boolean isLoaded() {return loaded;}
		
		void ensureLoaded() {
			if(!isLoaded())load();
		}
		/**
		 * Clears the pending maps along with the cache, so anything not yet saved is discarded.
		 */
		void reset() {
			$accountsByRealm.clear();
			loaded = false;
			$addedAuthnAccounts.clear();
			$modifiedAuthnAccounts.clear();
			$removedAuthnAccounts.clear();
		}
		
		void load() {
			try {
				CR0564Migration migration = new CR0564Migration(User.this);
				// A non-null migration date means the table is authoritative and the rows are read
				// from it. Otherwise the legacy attribute, if present, is copied once and the date
				// is then recorded.
				if(migration.getMigratedDateForAuthnAccounts() != null) { //Loading migrated data from table
	                UserAuthStateRepository svc = 
						new UserAuthStateRepository(J2seServerContext.getInstance());
	                List<UserAuthState> list = 
	                	svc.findUserAuthStates(User.this.getUUID(), "R", null);
	                List<UserAuthState> fromDeletedRealms = new ArrayList<UserAuthState>();
	                for(UserAuthState s : list) {
	                	try {
		                	AuthnAccount a = s.toAuthnAccount();
		                	$accountsByRealm.put(a.getRealmId(), a);
		                    migrationLogger.debug("AuthnAccounts load from table authnAcct: realm=" + a.getRealmId() + " " + s.getOtherAttrs());
	                	} catch(QueryException.ObjectNotFound x) {
	                		// A realm whose object can no longer be found is collected instead of
	                		// failing the whole load. Its rows are then deleted, so the next load
	                		// does not meet them again.
	                		fromDeletedRealms.add(s);
	                		migrationLogger.warn("AuthnAccounts realm not found for uuid=" + s.getAuthUUID());
	                	}
	                }
	                if(fromDeletedRealms.size() > 0) { //drop accounts of realms that no longer exist
	                	svc.delete(fromDeletedRealms);
	                	migrationLogger.warn("AuthnAccounts deleted for realms not found: total=" + fromDeletedRealms.size());
	                }
				} else { //Migrate data from attribute
					if(getAttribute(_ATTR_AuthnAccounts) != null) {
						// The migrated accounts enter the modified map so that _save writes them
						// as table rows. _save(false) leaves the pending maps and the cache
						// filled, so these accounts are written once more by the next save().
						$accountsByRealm.putAll(getAuthnAccounts_json());
		                migrationLogger.info("AuthnAccounts load from old json attrib for realms " + $accountsByRealm.keySet());
		                for(String realmId : $accountsByRealm.keySet()) {
		                	$modifiedAuthnAccounts.put(realmId, $accountsByRealm.get(realmId));
		                }
		                _save(false);
		                migrationLogger.info("AuthnAccounts copied json data to UserAuthState table");
					}
	                //Create migrated data so table will be used next time.
	                migration.setMigratedDateForAuthnAccounts(new Date());
	                migration.save();
	                migrationLogger.info("AuthnAccounts updated migration timestamp to UserAuthState table"); 
				}
				loaded = true;
			}
			catch(BaseRuntimeException x) {
				throw x;
			}
			catch(Exception x) {
				throw new SystemException.JavaRuntimeException("load authnAccounts", x);
			}
		}
		
		void save() {
			_save(true);
		}
		
		/**
		 * Deletes run before saves. A realm whose row has to be rewritten is therefore not removed
		 * after its new version is stored, and each account becomes one UserAuthState row through
		 * toUserAuthState.
		 */
		private void _save(boolean reset) {
			try {
				Map<String, AuthnAccount> accsRemoved = getRemovedAuthnAccounts();
				Map<String, AuthnAccount> accsAdded = getAddedAuthnAccounts();
				Map<String, AuthnAccount> accsModified = getModifiedAuthnAccounts();
	            UserAuthStateRepository svc = 
					new UserAuthStateRepository(J2seServerContext.getInstance());
	            List<UserAuthState> list = new ArrayList<UserAuthState>();
	            /// - first delete those not necessary
	            for(AuthnAccount a : accsRemoved.values()) {
	            	list.add(UserAuthState.toUserAuthState(User.this, a));
	            }
	            svc.delete(list);
	            /// - Then add/change
	            list.clear();
	            for(AuthnAccount a : accsAdded.values()) {
	            	list.add(UserAuthState.toUserAuthState(User.this, a));
	            }
	            for(AuthnAccount a : accsModified.values()) {
	            	list.add(UserAuthState.toUserAuthState(User.this, a));
	            }
	            svc.save(list);
	            // With reset false, the migration caller keeps its freshly loaded cache and avoids
	            // a reload in the middle of load().
	            if(reset) reset();
	        } catch(BaseRuntimeException x) {
	            throw x;
	        } catch(Exception e) {
	            throw new SystemException.JavaRuntimeException("save authnAccounts", e);
	        }
		}
	}
    
    /**
     * One cache per User instance. A new instance therefore reads the table again on first access.
     */
    private TableAuthnAccounts tableAuthnAccounts= new TableAuthnAccounts();
    /**
     * Name of the legacy JSON attribute that held login accounts keyed by login module id.
     */
    public static final String _ATTR_LoginAccounts = "_LoginAccounts_v001";

    /**
     * Writes the pending authn-account changes and clears the cache. Until this is called,
     * setAuthnAccount edits exist only in memory.
     */
    public void saveAuthnAccounts() {tableAuthnAccounts.save();}
    //Reads the authn accounts from the old json attribute
    private Map<String, AuthnAccount> getAuthnAccounts_json() {
    	// Each top-level key of the legacy JSON is a realm id, and its value is that realm's
    	// account object. The realm id is set after the JSON so that it survives whatever setJSON
    	// assigns.
    	HashMap<String, AuthnAccount> m = new HashMap<String, AuthnAccount>();
        JSONObject json = _deprecate_authnAccounts.get();
        Iterator keys = json.keys();
        while(keys.hasNext()) {
        	String realmId = (String) keys.next();
        	AuthnAccount a = new AuthnAccount();
        	a.setJSON(json.optJSONObject(realmId));
           	a.setRealmId(realmId);
           	m.put(realmId, a);
        }
        return m;    	
    }

    /**
     * Returns a copy of the account; a newly created one has isRealmAssigned() == false.
     */
    @Override
    public AuthnAccount getAuthnAccount(String realmId, boolean createIfNecessary) {
        // The JSON is copied with JSONUtil.copy, so changing the result does not affect the cache
        // until it is passed to setAuthnAccount. Example: an absent realm "r1" with
        // createIfNecessary true gives a new unstored account with realmId "r1" and realmAssigned
        // FALSE. With false, the result is null.
        JSONObject o = null;

        AuthnAccount existing = tableAuthnAccounts.getAuthnAccount(realmId);
        if (existing != null) o = existing.getJSON();

        if (o != null || createIfNecessary) {
            AuthnAccount a = new AuthnAccount();
            if (o != null) a.setJSON(JSONUtil.copy(o));
            else {
                a.setRealmAssigned(Boolean.FALSE);
            }
            a.setRealmId(realmId);
            return a;
        }
        return null;
    }

    @Override
    public IAuthnAccount getAuthnAccount(String realmId) {
        return getAuthnAccount(realmId, false);
    }
    
    @Override
    public void setAuthnAccount(String realmId, AuthnAccount a) {
    	AuthnAccount oldAuthnAcc = getAuthnAccount(realmId,false);
    	if(oldAuthnAcc != null){
    		if(a == null){
    			AuthnAccount acc = (AuthnAccount) getAuthnAccount(realmId);
    			a = acc; 
    			// Removal cancels any pending addition or modification for the realm, so _save
    			// only deletes its row.
    			tableAuthnAccounts.$removedAuthnAccounts.put(realmId, acc);
    			tableAuthnAccounts.$addedAuthnAccounts.remove(realmId);
    			tableAuthnAccounts.$modifiedAuthnAccounts.remove(realmId);
    			removeAuthnAccounts(realmId);
    		}else if(!a.equals(oldAuthnAcc)){
    			// An account added earlier in this session stays in the added map with its latest
    			// value, instead of being moved to modified.
    			if(tableAuthnAccounts.$addedAuthnAccounts.containsKey(realmId)){
    				tableAuthnAccounts.$addedAuthnAccounts.put(realmId,a);
    			}else{
    				tableAuthnAccounts.$modifiedAuthnAccounts.put(realmId, a);
    				tableAuthnAccounts.$removedAuthnAccounts.remove(realmId);
    			}
    			changeAuthnAccounts(a);
    		}
    	}else{
    		if(a != null){
    			tableAuthnAccounts.$addedAuthnAccounts.put(realmId,a);
    			tableAuthnAccounts.$removedAuthnAccounts.remove(realmId);
    			addAuthnAccounts(a);
    		}
    	}
    }
    
    /**
     * Each helper checks for null and then updates only the cache. The pending maps are kept by
     * setAuthnAccount itself.
     */
    private void addAuthnAccounts(AuthnAccount authnAcc){
    	Preconditions.ensureParametersNotNull(authnAcc);
    	tableAuthnAccounts.add(authnAcc);
    }
    private void changeAuthnAccounts(AuthnAccount authnAcc){
    	Preconditions.ensureParametersNotNull(authnAcc);
    	tableAuthnAccounts.update(authnAcc);
    }
    private void removeAuthnAccounts(AuthnAccount authnAcc){
    	Preconditions.ensureParametersNotNull(authnAcc);
    	removeAuthnAccounts(authnAcc.getRealmId());
    }
    private void removeAuthnAccounts(String realmId){
    	tableAuthnAccounts.remove(realmId);
    }
    //----------------------------------
    //       table-based LoginAccounts
    //----------------------------------
    private void addLoginAccounts(LoginAccount loginAcc){
    	changeLoginAccounts(loginAcc);
    }
    private void changeLoginAccounts(LoginAccount loginAcc){
    	Preconditions.ensureParametersNotNull(loginAcc);
    	tableLoginAccounts.update(loginAcc);
    }
	private void removeLoginAccounts(LoginAccount loginAcc){
    	Preconditions.ensureParametersNotNull(loginAcc);
    	removeAuthnAccounts(loginAcc.getLoginModuleId());
   	}
    /**
     * Removes the account from the cache only. setLoginAccount records the deletion in the removed
     * map.
     */
    private void removeLoginAccounts(String loginModuleId){
    	tableLoginAccounts.remove(loginModuleId);
    }
    //----------------------------------
    //      attribute(_ATTR_LoginAccounts)
    //       |
    //       v
    //       _loginAccounts
    //----------------------------------
    private JSONUtil.AttributeBackedJSONObject _deprecated_loginAccounts = 
        new JSONUtil.AttributeBackedJSONObject(this, _ATTR_LoginAccounts);

    /**
     * Same pattern as TableAuthnAccounts, but keyed by login module id: a lazily loaded cache,
     * three pending maps, a one-time copy from the legacy attribute, and reset after a full save.
     */
    private class TableLoginAccounts {
        private final Map<String, LoginAccount> $addedLoginAccounts = 
        	new HashMap<String, LoginAccount>();
        private final Map<String, LoginAccount> $modifiedLoginAccounts = 
        	new HashMap<String, LoginAccount>();
        private final Map<String, LoginAccount> $removedLoginAccounts = 
        	new HashMap<String, LoginAccount>();
        private volatile boolean loaded = false;
        private HashMap<String, LoginAccount> $accountsByModule = new HashMap<String, LoginAccount>();
        //------------------
        final LoginAccount getLoginAccount(String loginModuleId) {
        	ensureLoaded();
            return $accountsByModule.get(loginModuleId);
        }
        //------------------
        final Set<String> getLoginAccountIds() {
        	ensureLoaded();
            Set<String> s = new HashSet<String>();
            s.addAll($accountsByModule.keySet());
            return s;
        }
        //------------------
        final List<LoginAccount> getLoginAccounts() {
        	ensureLoaded();
            ArrayList<LoginAccount> list = new ArrayList<LoginAccount>();
            list.addAll($accountsByModule.values());
            return list;
        }
        //------------------
        final void remove(String loginModuleId) {ensureLoaded();$accountsByModule.remove(loginModuleId);}
        final void add(LoginAccount a) {ensureLoaded();$accountsByModule.put(a.getLoginModuleId(), a);}
        final void update(LoginAccount a){ensureLoaded();$accountsByModule.put(a.getLoginModuleId(), a);}
        //------------------
        void ensureLoaded() {
        	if(!loaded) {
        		load();
        	}
        }
       //------------------
        void load() {
            try {
            	CR0564Migration migration = new CR0564Migration(User.this);
            	if(migration.getMigratedDateForLoginAccounts() != null) { // Loading migrated data from table
	                UserAuthStateRepository svc =
						new UserAuthStateRepository(J2seServerContext.getInstance());
	                List<UserAuthState> states = svc.findUserAuthStates(User.this.getUUID(), "L", null);
	                for(UserAuthState s : states) {
	                    LoginAccount a = s.toLoginAccount();
	                    if(a == null){
	                        migrationLogger.warn("LoginAccount is null for authUUID="+s.getAuthUUID());
	                        continue;
	                    } else {
	                    	$accountsByModule.put(a.getLoginModuleId(), a);
	                        migrationLogger.debug("LoginAccounts loaded from table: " + a.getLoginModuleId() + ' ' + a.getStatus() + ' ' + a.getBadLoginCount());
	                    }
	                }
            	}
                else { //Migrating data
                	if(User.this.getAttributeJSONValue(_ATTR_LoginAccounts) != null) {
	                	for(ILoginAccount loginAccount:getLoginAccounts_json()) {
	                		LoginAccount a = (LoginAccount) loginAccount;
	                    	$accountsByModule.put(a.getLoginModuleId(), a);
	                    	// Migrated login accounts go into the added map, whereas migrated
	                    	// authn accounts go into the modified map. Both are written by
	                    	// _save(false).
	                    	$addedLoginAccounts.put(a.getLoginModuleId(), a);
	                        migrationLogger.info("LoginAccounts loaded from json: " + a.getLoginModuleId() + ' ' + a.getStatus() + ' ' + a.getBadLoginCount());
	                	}
	                	
	                	_save(false);
	                    migrationLogger.info("LoginAccounts copied json data to UserAuthState table");
                	}
                    //Create migrated data so table will be used next time.
                    migration.setMigratedDateForLoginAccounts(new Date());
                    migration.save();
                    migrationLogger.info("LoginAccounts updated migration timestamp to UserAuthState table"); 
                }
                loaded = true;
            } catch(BaseRuntimeException x) {
                throw x;
            } catch(Exception e) {
                // Wrapped exceptions carry only the exception class name as their message.
                throw new SystemException.JavaRuntimeException(e.getClass().getName(), e);
            }
        }
        
        //------------------
        void save() {
        	_save(true);
        }
        final void reset() {
        	$accountsByModule.clear();
        	loaded = false;
			$addedLoginAccounts.clear();
			$modifiedLoginAccounts.clear();
			$removedLoginAccounts.clear();
        }
        /**
         * Deletes first, then additions and modifications in one save call. This mirrors the
         * authn-account _save.
         */
        private void _save(boolean reset) {
        	try {
                Map<String, LoginAccount> accsRemoved = getRemovedLoginAccounts();
                Map<String, LoginAccount> accsAdded = getAddedLoginAccounts();
                Map<String, LoginAccount> accsModified = getModifiedLoginAccounts();
	            UserAuthStateRepository svc = 
					new UserAuthStateRepository(J2seServerContext.getInstance());
	            List<UserAuthState> list = new ArrayList<UserAuthState>();
	            /// - first delete those not necessary
	            for(LoginAccount a : accsRemoved.values()) {
	            	list.add(UserAuthState.toUserAuthState(User.this, a));
	            }
	            svc.delete(list);
	            /// - Then add/change
	            list.clear();
	            for(LoginAccount a : accsAdded.values()) {
	            	list.add(UserAuthState.toUserAuthState(User.this, a));
	            }
	            for(LoginAccount a : accsModified.values()) {
	            	list.add(UserAuthState.toUserAuthState(User.this, a));
	            }
	            svc.save(list);
	            if(reset) reset();
	        } catch(BaseRuntimeException x) {
	            throw x;
	        } catch(Exception e) {
	            throw new SystemException.JavaRuntimeException("save loginAccounts", e);
	        }
        }
    }
    /**
     * One cache per User instance, loaded on first access.
     */
    private TableLoginAccounts tableLoginAccounts = new TableLoginAccounts();
    /**
     * Persists pending login-account changes and resets the cache for the next read.
     */
    public void saveLoginAccounts() {tableLoginAccounts.save();}

    /**
     * Reads the cache directly. getLoginAccount(String), by contrast, would build a blank account,
     * so this is the way to test whether an account really exists.
     */
    public boolean hasLoginAccount(ILoginModule loginModule) {
        Preconditions.ensureBaseObjectsNotNull(loginModule);
        String loginModuleId = loginModule.getId();
        return tableLoginAccounts.getLoginAccount(loginModuleId) != null;
    }
    @Override
    public List<ILoginAccount> getLoginAccounts() {
        List<ILoginAccount> l = new ArrayList<ILoginAccount>();
        l.addAll(tableLoginAccounts.getLoginAccounts());
        return l;
    }

   /**
    * Each key of the legacy JSON is a login module id. An attribute with no keys gives the shared
    * immutable empty list.
    */
   private List<ILoginAccount> getLoginAccounts_json() {
        List<ILoginAccount> accs = new ArrayList<ILoginAccount>(); 
        Iterator kk = _deprecated_loginAccounts.get().keys();
        while(kk.hasNext()) {
        	LoginAccount acc = new LoginAccount();
                String loginModuleId = (String) kk.next();
                JSONObject o = _deprecated_loginAccounts.get().optJSONObject(loginModuleId);
                acc.setLoginModuleId(loginModuleId);
                acc.setJSON(o);
                accs.add(acc);
        }
        if(accs.isEmpty()) return Collections.emptyList();
        return accs;
    }

    @Override
    public ILoginAccount getLoginAccount(ILoginModule loginModule) {
        Preconditions.ensureBaseObjectsNotNull(loginModule);
        String loginModuleId = loginModule.getId();
        return getLoginAccount(loginModuleId, true);
    }

    /**
     * An existing account is returned as a copy of its JSON. A missing one gives null when
     * createIfNecessary is false, or a new unstored LoginAccount for the id when it is true.
     * Nothing is added to the cache here.
     */
    public LoginAccount getLoginAccount(String loginModuleId, boolean createIfNecessary) {
        JSONObject o = null;

        LoginAccount existing = tableLoginAccounts.getLoginAccount(loginModuleId);
        if (existing != null) o = existing.getJSON();

        LoginAccount acc = new LoginAccount(loginModuleId);
        if(o == null) {
            if(!createIfNecessary) return null;
            ILoginModule loginAcc = (ILoginModule) 
            	RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
            if (loginAcc != null) {
                return acc;
            }
        } else acc.setJSON(JSONUtil.copy(o));
        return acc;
    }
    
    @Override
    public ILoginAccount getLoginAccount(String loginModuleId) {
        return getLoginAccount(loginModuleId, true);
    }
    
    @Override
    public void setLoginAccount(ILoginModule loginModule, ILoginAccount acc) {
        setLoginAccount(loginModule.getId(), (LoginAccount) acc);
    }

    public void setLoginAccount(String loginModuleId, LoginAccount acc){
        // The creating lookup is used here. For a module with no stored account, the new value is
        // compared with a blank account and, when it differs, is recorded in the modified map.
        LoginAccount oldAcc = (LoginAccount) getLoginAccount(loginModuleId);
        if(oldAcc != null){
            if(acc == null){
            	// Removal records the current copy for deletion and cancels any pending addition
            	// or modification for the same module.
            	tableLoginAccounts.$removedLoginAccounts.put(loginModuleId,oldAcc);
            	tableLoginAccounts.$addedLoginAccounts.remove(loginModuleId);
            	tableLoginAccounts.$modifiedLoginAccounts.remove(loginModuleId);
            	removeLoginAccounts(oldAcc.getLoginModuleId());
            }else if(tableLoginAccounts.$addedLoginAccounts.containsKey(loginModuleId)){
            	tableLoginAccounts.$addedLoginAccounts.put(loginModuleId, acc);
            	changeLoginAccounts(acc);
            }else if(!acc.equals(oldAcc)){
            	//update new change in modifiedLoginAccounts
            	acc = copyLoginAccountOldStatus(acc, oldAcc.getStatus(), acc.getStatus());
            	tableLoginAccounts.$modifiedLoginAccounts.put(loginModuleId, acc);
            	tableLoginAccounts.$removedLoginAccounts.remove(loginModuleId);
            	changeLoginAccounts(acc);
            }
        }else{
            if(acc != null){
            	tableLoginAccounts.$addedLoginAccounts.put(loginModuleId,acc);
            	tableLoginAccounts.$removedLoginAccounts.remove(loginModuleId);
            	addLoginAccounts(acc);
            }
        }
    }
    

    @Override
    public void setLoginAccountStatus(ILoginModule m, EnumConstant.ObjectStatus status) {
        setLoginAccountStatus(m.getId(), status);
    }

    @Override
    public void setLoginAccountStatus(String loginModuleId, EnumConstant.ObjectStatus status) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        a = copyLoginAccountOldStatus(a, a.getStatus(), status);
        a.setStatus(status);
        setLoginAccount(loginModuleId, a);
    }
    
    /**
     * Example: old Activated with a different new status sets oldStatus "Activated", and the same
     * status sets "-". A null old status leaves oldStatus as it was. The account is changed in
     * place and returned.
     */
    private LoginAccount copyLoginAccountOldStatus(LoginAccount a, EnumConstant.ObjectStatus oldStatus, EnumConstant.ObjectStatus newStatus){
    	if(oldStatus != null){
	    	if(!oldStatus.equals(newStatus)){
	    		a.setOldStatus(oldStatus.name());
	    	}else{
	    		a.setOldStatus("-");
	    	}
    	}
    	return a;
    }

    @Override
    public EnumConstant.ObjectStatus getLoginAccountStatus(ILoginModule m) {
        return getLoginAccountStatus(m.getId());
    }

    @Override
    public EnumConstant.ObjectStatus getLoginAccountStatus(String loginModuleId) {
        // For a module with no account, this reads the status of a freshly built blank account,
        // since the lookup creates one.
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        return a.getStatus();
    }

    @Override
    public void setLoginAccountForceChgPwd(ILoginModule m, boolean toForce) {
        setLoginAccountForceChgPwd(m.getId(), toForce);
    }

    @Override
    public void setLoginAccountForceChgPwd(String loginModuleId, boolean toForce) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        a.setForceChangePwd(toForce);
        setLoginAccount(loginModuleId, a);
    }

    @Override
    public boolean getLoginAccountForceChgPwd(ILoginModule m) {
        return getLoginAccountForceChgPwd(m.getId());
    }

    @Override
    public boolean getLoginAccountForceChgPwd(String loginModuleId) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        return a.isForceChangePwd();
    }

    @Override
    public void setLoginAccountBadLoginCount(ILoginModule m, int count) {
        setLoginAccountBadLoginCount(m.getId(), count);
    }

    @Override
    public void setLoginAccountBadLoginCount(String loginModuleId, int count) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        a.setBadLoginCount(count);
        setLoginAccount(loginModuleId, a);
    }

    /**
     * Keeps a separate counter from getLoginAccountBadLoginCount, so failures during a password
     * change and failures during login are counted independently.
     */
    public void setLoginAccountBadLoginCountForChangePwd(String loginModuleId, int count) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        a.setBadLoginCountForChangePwd(count);
        setLoginAccount(loginModuleId, a);
    }
    
    
    @Override
    public int getLoginAccountBadLoginCount(ILoginModule m) {
        return getLoginAccountBadLoginCount(m.getId());
    }

    @Override
    public int getLoginAccountBadLoginCount(String loginModuleId) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        return a.getBadLoginCount();
    }

    public int getLoginAccountBadLoginCountForChangePwd(String loginModuleId) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        return a.getBadLoginCountForChangePwd();
    }

    @Override
    public void setLoginAccountStartTime(ILoginModule m, Date t) {
        setLoginAccountStartTime(m.getId(), t);
    }

    @Override
    public void setLoginAccountStartTime(String loginModuleId, Date t) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        a.setStartTime(t);
        setLoginAccount(loginModuleId, a);
    }

    @Override
    public Date getLoginAccountStartTime(ILoginModule m) {
        return getLoginAccountStartTime(m.getId());
    }

    @Override
    public Date getLoginAccountStartTime(String loginModuleId) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        return a.getStartTime();
    }

    @Override
    public void setLoginAccountEndTime(ILoginModule m, Date t) {
        setLoginAccountEndTime(m.getId(), t);
    }

    @Override
    public void setLoginAccountEndTime(String loginModuleId, Date t) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        a.setEndTime(t);
        setLoginAccount(loginModuleId, a);
    }

    @Override
    public Date getLoginAccountEndTime(ILoginModule m) {
        return getLoginAccountEndTime(m.getId());
    }

    @Override
    public Date getLoginAccountEndTime(String loginModuleId) {
        LoginAccount a = (LoginAccount) getLoginAccount(loginModuleId);
        return a.getEndTime();
    }


    //----------------------------------
    //     attribute("_LoginHistory_v01")
    //----------------------------------
    private static IUser.LoginEvent newLoginEvent(JSONObject o) {
        IUser.LoginEvent ev = new IUser.LoginEvent();
        ev.remoteHost = o.optString("remoteHost");
        ev.successful = o.optBoolean("successful");
        ev.time = TypeUtil.gmtStringToDate(o.optString("time"));
        ev.realmId = o.optString("realmId");
        return ev;
    }
    /**
     * The inverse of newLoginEvent. The time is written as a GMT string, so it reads back through
     * gmtStringToDate.
     */
    private static JSONObject toJSON(IUser.LoginEvent ev) {
        JSONObject o = new JSONObject();
        JSONUtil.put(o, "successful", ev.successful);
        JSONUtil.put(o, "remoteHost", ev.remoteHost);
        JSONUtil.put(o, "time", TypeUtil.dateToGMTString(ev.time));
        JSONUtil.put(o, "realmId", ev.realmId);
        return o;
    }
    //----------------------------------
    //       TimeOrderedEvents
    //----------------------------------
    // This is stored according to stored order but
    // when returning, we should order them by time
    // - default will be oldest first
    //----------------------------------
    private class TimeOrderedEvents {
        /**
         * One TreeMap per realm id, keyed by epoch milliseconds. Two events of the same realm at
         * the same millisecond replace each other, whatever their outcome.
         */
        HashMap<String, TreeMap<Long, IUser.LoginEvent>> 
        evMap = new HashMap<String, TreeMap<Long, IUser.LoginEvent>>(); //key is realmId
        /**
         * Creates the realm's map on first use, so callers never get null.
         */
        TreeMap<Long, IUser.LoginEvent> $getLoginEvs(String realmId) {
            TreeMap<Long, IUser.LoginEvent> 
            evs = evMap.get(realmId);
            if(evs == null) {
                evs = new TreeMap<Long, IUser.LoginEvent>();
                evMap.put(realmId, evs);
            }
            return evs;
        }
        void put(IUser.LoginEvent ev) {
            // An event without a time cannot be ordered or keyed, so it is dropped without being
            // stored.
            if(ev.time == null) return;
            //keep last number of events data
            ArrayList<IUser.LoginEvent> succ = new ArrayList<IUser.LoginEvent>();
            ArrayList<IUser.LoginEvent> fail = new ArrayList<IUser.LoginEvent>();
            $getLoginEvs(ev.realmId).put(ev.time.getTime(), ev);
            //split the realm's events into 2 buckets: succ and fail
            for(IUser.LoginEvent ev1 : $getLoginEvs(ev.realmId).values()) {
                if(ev1.successful) succ.add(ev1);
                else fail.add(ev1);
            }
            //remove earlier events from left to right
            //thus keeping the most recent events data - but it's still sorted.
            for(int i = 0; i < succ.size() - maxLoginEvents; i ++) {
                $getLoginEvs(ev.realmId).remove(succ.get(i).time.getTime());
            }
            for(int i = 0; i < fail.size() - maxLoginEvents; i ++) {
                $getLoginEvs(ev.realmId).remove(fail.get(i).time.getTime());
            }
        }
        void clear() {evMap.clear();}
        /**
         * Merges every realm's events into one list ordered by time, oldest first. The "last"
         * event is therefore the final element.
         */
        Collection<IUser.LoginEvent> loginEvents() {
            ArrayList<IUser.LoginEvent> evts = new ArrayList<IUser.LoginEvent>();
            for(TreeMap<Long, IUser.LoginEvent> evs : evMap.values()) {
                evts.addAll(evs.values());
            }
            //### Ordered by time - need sort after combining them
            Collections.sort(evts, new Comparator<IUser.LoginEvent>() {
				@Override
				public int compare(IUser.LoginEvent o1, IUser.LoginEvent o2) {
					return o1.time.after(o2.time)?1:-1;
				}
			});
            return evts;
        }
    }
    
    //----------------------------------
    //       TableLoginEvents
    //----------------------------------
    private class TableLoginEvents {
        TimeOrderedEvents
        $orderByTime = new TimeOrderedEvents();
        HashSet<String>
        $realmsModified = new HashSet<String>();
        volatile boolean
        loaded = false;
        boolean isLoaded() {return loaded;}
        void ensureLoaded() {
        	if(!isLoaded()) load();
        }
        /** Loads all data */
        void load() {
            try {
            	CR0564Migration migration = new CR0564Migration(User.this);
            	if(migration.getMigratedDateForLoginHistory() != null) {//Loading migrated data from table
	                UserAuthStateRepository svc = 
						new UserAuthStateRepository(J2seServerContext.getInstance());
	                // Reads every stored login event for the user. Passing them through _add
	                // applies the per-realm trimming again.
	                List<IUser.LoginEvent> evts = svc.findLoginEvents(User.this.getUUID(), null);
	                for(IUser.LoginEvent ev : evts) {
	                    _add(ev);
	                    migrationLogger.debug("LoginEvents loaded from table: " + ev.realmId + ' ' + ev.remoteHost + ' ' + ev.time + ' ' + ev.successful);
	                }
	                /*if users exported from AM4, last successful login
	                 * event have to be merged */
	                String lastLogin = getAttributeStringValue("_AM4_last_login_ok");
	                if(lastLogin != null){
	                	// Events merged from these attributes use realm id "-1" and are not marked
	                	// modified, so they are not written back to the table.
	                	_add(AM4UserStoreUserAuthStateMigrator.parseAM4PrnLoginEvent(lastLogin, "-1", true));
	                }
	                lastLogin = getAttributeStringValue("_AM4_last_login_fail");
	                if(lastLogin != null){
	                	_add(AM4UserStoreUserAuthStateMigrator.parseAM4PrnLoginEvent(lastLogin, "-1", false));
	                } 
            	} else { //Migrating data
            		if(User.this.getAttributeJSONValue("_LoginHistory_v01") != null) {
	            		for(IUser.LoginEvent ev : getLoginEvents_json(LOGIN_EVENTS_SUCCESS)) {
	            			_add(ev); //Add to buckets
	            			// Marking each migrated realm as modified makes _save(false) create
	            			// one row per realm from the legacy data.
	            			$realmsModified.add(ev.realmId); //Add to loop to generate new rows
	            			migrationLogger.info("LoginEvents loaded from json: " + ev.realmId + ' ' + ev.remoteHost + ' ' + ev.time + ' ' + ev.successful);
	            		}
	            		for(IUser.LoginEvent ev : getLoginEvents_json(LOGIN_EVENTS_FAILURE)) {
	            			_add(ev); //Add to buckets
	            			$realmsModified.add(ev.realmId); //Add to loop to generate new rows
	            			migrationLogger.info("LoginEvents loaded from json: " + ev.realmId + ' ' + ev.remoteHost + ' ' + ev.time + ' ' + ev.successful);
	            		}
	            		_save(false);
	            		migrationLogger.info("LoginEvents copied json data to UserAuthState table");
            		}
                	//Create migrated data so table will be used next time.
                	migration.setMigratedDateForLoginHistory(new Date());
                	migration.save();
                    migrationLogger.info("LoginEvents updated migration timestamp to UserAuthState table"); 
            	}
                loaded = true;
            } catch(BaseRuntimeException x) {
                throw x;
            } catch(Exception e) {
                throw new SystemException.JavaRuntimeException(e.getClass().getName(), e);
            }
        }
        
        /** Persists the events of the realms that were modified */
        void save() {
        	_save(true);
        }
        /**
         * Groups the retained events of the modified realms, oldest first, and saves one
         * UserAuthState per realm. Realms that were not touched are left as they are in the table.
         */
        private void _save(boolean reset) {
            // store the events of each modified realm
            // in a corresponding UserAuthState record
        	try {
	            UserAuthStateRepository svc = 
					new UserAuthStateRepository(J2seServerContext.getInstance());
	            List<UserAuthState> ss = new ArrayList<UserAuthState>();
	            HashMap<String, List<IUser.LoginEvent>> eventsByRealm = new HashMap<String, List<IUser.LoginEvent>>();
	            for(IUser.LoginEvent ev: $orderByTime.loginEvents()) {
	            	if(!$realmsModified.contains(ev.realmId)) continue;
	            	List<IUser.LoginEvent> evs = eventsByRealm.get(ev.realmId);
	            	if(evs == null) {
	            		evs = new ArrayList<IUser.LoginEvent>();
	            		eventsByRealm.put(ev.realmId, evs);
	            	}
	            	evs.add(ev);
	            }
	            for(String realmId : eventsByRealm.keySet()) {
	            	List<IUser.LoginEvent> evs = eventsByRealm.get(realmId);
	            	if(evs.size() > 0) { //Has data 
	                	// An empty realm id, such as one read from legacy JSON, cannot key a row.
	                	// The first event's realm is tried and then any realm that has an authn
	                	// account; if there is none, the group is skipped.
	                	if(realmId.length() == 0) {
	                		realmId = evs.get(0).realmId;
	                		if(realmId== null || realmId.length() == 0) { //fall back to any known realm
		                		// The HashMap key order decides which realm is used. Reading the
		                		// authn accounts here may also load that cache.
		                		Set<String> realmIds = tableAuthnAccounts.getAuthnAccounts().keySet(); 
		                		if(realmIds.size() > 0){
		                			realmId = realmIds.iterator().next();
		                			migrationLogger.warn("LoginEvent: assume realmId=" + realmId);
		                		}else{
		                			migrationLogger.warn("LoginEvent: skipping empty realmId");
		                			continue;
		                		}
	                		}else{
	                			migrationLogger.warn("LoginEvent: assume realmId=" + realmId);
	                		}
	                	}
	            		UserAuthState s = UserAuthState.toUserAuthState(User.this, realmId, evs);
	            		ss.add(s);
	            	}
	            }
	            svc.save(ss);
	            if(reset) reset();
	        } catch(BaseRuntimeException x) {
	            throw x;
	        } catch(Exception e) {
	            throw new SystemException.JavaRuntimeException(e.getClass().getName(), e);
	        }
        }
        
        /**
         * Clears events and modified realms, so the next access reads the table again.
         */
        void reset() {
            $orderByTime.clear();
            $realmsModified.clear();
        	loaded = false;
        }
        void add(IUser.LoginEvent ev) {
        	// The stored history is loaded before the new event is merged. Trimming then covers
        	// old and new events together, and the saved row holds the full retained set for the
        	// realm.
        	ensureLoaded(); 
        	$realmsModified.add(ev.realmId); 
        	_add(ev); 
        }
        private void _add(IUser.LoginEvent ev) { 
        	$orderByTime.put(ev); 
        }
        
		/**
		 * Only successful events, oldest first. getFailedEvents below is the mirror for failures.
		 */
		List<IUser.LoginEvent> getSuccessfulEvents() {
			ensureLoaded();
			return _getSuccessfulEvents();
		}
		private List<IUser.LoginEvent> _getSuccessfulEvents() {
	    	List<IUser.LoginEvent> list = new ArrayList<IUser.LoginEvent>();
	    	for(IUser.LoginEvent ev : $orderByTime.loginEvents()) {
	    		if(ev.successful) list.add(ev);
	    	}
			return list;
		}
		List<IUser.LoginEvent> getFailedEvents() {
			ensureLoaded();
			return _getFailedEvents();
		}
		private List<IUser.LoginEvent> _getFailedEvents() {
	    	List<IUser.LoginEvent> list = new ArrayList<IUser.LoginEvent>();
	    	for(IUser.LoginEvent ev : $orderByTime.loginEvents()) {
	    		if(!ev.successful) list.add(ev);
	    	}
			return list;
		}
    }

    /**
     * new table-based approach
     */
    private TableLoginEvents 
    tableLoginEvents = new TableLoginEvents();
    /**
     * Writes the rows of the realms touched since the last load and clears the history cache.
     */
    public void saveLoginHistory() { tableLoginEvents.save();}

    /**
     * Serialises events in list order. A JSONException is rethrown as the project's unchecked
     * wrapper.
     */
    private static JSONArray toJSONArray(List<IUser.LoginEvent> ev) {
        JSONArray arr = new JSONArray();
        for(int i = 0; i < ev.size(); i ++) {
            try {
                arr.put(i, toJSON(ev.get(i)));
            } catch(JSONException e) {
                throw new SystemException.JavaRuntimeException.JSONException(e);
            }
        }
        return arr;
    }
    /**
     * The attribute holds two arrays, keyed "success" and "failure". A missing attribute or array
     * gives an empty list rather than null.
     */
    private List<IUser.LoginEvent> getLoginEvents_json(String key) {
        ArrayList<IUser.LoginEvent> evs = new ArrayList<IUser.LoginEvent>();
        JSONObject json = getAttributeJSONValue("_LoginHistory_v01");
        if(json != null && json.optJSONArray(key) != null) {
            JSONArray arr = json.optJSONArray(key);
            for(int i = 0; i < arr.length(); i ++ ) {
                JSONObject a = arr.optJSONObject(i);
                IUser.LoginEvent ev = newLoginEvent(a);
                evs.add(ev);
            }
        }
        return evs;
    }
    /**
     * Successful and failed logins both come from the same lazily loaded history, oldest first.
     */
    @Override
    public List<IUser.LoginEvent> getSuccessfulLogins()
    {return tableLoginEvents.getSuccessfulEvents();}

    @Override
    public List<IUser.LoginEvent> getFailedLogins()
    {return tableLoginEvents.getFailedEvents();}

    @Override
    public IUser.LoginEvent getLastSuccessfulLogin() {
        List<IUser.LoginEvent> events = getSuccessfulLogins();
        if(events.size() < 1) return null;
        return events.get(events.size() - 1);
    }

    @Override
    public IUser.LoginEvent getLastSuccessfulLoginBefore(Date d) {
    	if(d == null)return null;
        List<IUser.LoginEvent> events = getSuccessfulLogins();
        for(int i = events.size() - 1; i >= 0; i --) {
            if(events.get(i).time.before(d)) 
                return events.get(i);
        }
        return null;
    }

    @Override
    public Date getLastSuccessfulLoginDate() {
        IUser.LoginEvent event = getLastSuccessfulLogin();
        if(event == null) return null;
        return event.time;
    }

    @Override
    public IUser.LoginEvent getLastFailedLogin() {
        List<IUser.LoginEvent> events = getFailedLogins();
        if(events.size() < 1) return null;
        return events.get(events.size() - 1);
    }
    
    @Override
    public Date getLastFailedLoginDate() {
    	IUser.LoginEvent event = getLastFailedLogin();
        if(event == null) return null;
        return event.time;
    }
    
    /**
     * Per-realm limit applied separately to successes and failures in TimeOrderedEvents.put.
     * Example: 2 means up to 4 events kept for each realm.
     */
    private int maxLoginEvents = 2;
    /**
     * A limit on the total number of logout events, not per realm. TableLogoutEvents.add enforces
     * it by removing the oldest.
     */
    private int maxLogoutEvents = 8;
    /**
     * Records the event and then updates the realm's authn account, creating it with realmAssigned
     * FALSE if needed. Because of short-circuiting, realm is dereferenced only when the account is
     * not yet assigned. Nothing is persisted here: saveLoginHistory and saveAuthnAccounts must
     * follow.
     */
    public void addSuccessfulLogin(IUser.LoginEvent ev, IAuthnRealm realm) {
        tableLoginEvents.add(ev);
        
        AuthnAccount a = getAuthnAccount(ev.realmId, true);
        a.setLastLoginSuccessTime(ev.time);
        a.setLastLoginSuccessAddr(ev.remoteHost);
        
        if(!a.isRealmAssigned() && realm.isPublic()) {
            a.setRealmAssigned(Boolean.TRUE);
        }
        // Goes through setAuthnAccount, so a new account lands in the added map and an existing
        // one in the modified map.
        setAuthnAccount(a.getRealmId(), a);
    }
    
    /**
     * The failure counterpart: it updates the last failure time and address. The same assignment
     * rule applies to public realms.
     */
    public void addFailedLogin(IUser.LoginEvent ev, IAuthnRealm realm) {
        tableLoginEvents.add(ev);

        AuthnAccount a = getAuthnAccount(ev.realmId, true);
        a.setLastLoginFailureTime(ev.time);
        a.setLastLoginFailureAddr(ev.remoteHost);
        
        if(!a.isRealmAssigned() && realm.isPublic()) {
            a.setRealmAssigned(Boolean.TRUE);
        }
        setAuthnAccount(a.getRealmId(), a);
    }

    //-----------------------------------------------------------------------
    // LogoutEvents
    //-----------------------------------------------------------------------
    private class TableLogoutEvents {
		private volatile boolean loaded = false;
		private volatile boolean dirty = false;
		private TreeMap<Date, UserTO.LogoutEvent> $orderByTime = new TreeMap<Date, UserTO.LogoutEvent>();
		final void ensureLoaded() {if(!loaded)load();}
		final void reset() {loaded = false;dirty = false;$orderByTime.clear();}
		final List<UserTO.LogoutEvent> getLogoutEvents() {
			ensureLoaded();
			List<UserTO.LogoutEvent> evs = new ArrayList<UserTO.LogoutEvent>(); evs.addAll($orderByTime.values());
			return evs;
		}
		/**
		 * Example with maxLogoutEvents 8: adding a ninth event removes the oldest key, so the
		 * newest eight remain.
		 */
		final void add(UserTO.LogoutEvent ev) {
			ensureLoaded();
			dirty = true;
			$orderByTime.put(ev.time, ev);
			while($orderByTime.size() > maxLogoutEvents) $orderByTime.remove($orderByTime.firstKey());
		}
		final void load() {
			try {
				CR0564Migration migration = new CR0564Migration( User.this );
            	if(migration.getMigratedDateForLogoutHistory() != null) {
	            	UserAuthStateRepository svc = 
	            		new UserAuthStateRepository(J2seServerContext.getInstance());
	            	// Logout rows use type code "HRO" with authUUID "*". Events from every
	            	// matching record are merged into the one time-ordered map.
	            	List<UserAuthState> ss = svc.findUserAuthStates(User.this.getUUID(), "HRO", "*");
	            	for(UserAuthState s : ss) {
	            		List<UserTO.LogoutEvent> evs = s.toLogoutEvents();
	            		for(UserTO.LogoutEvent ev : evs) {
	            			$orderByTime.put(ev.time, ev); //No need to kick out extra data coz it's done in "add"
	            			migrationLogger.debug("LogoutEvents load from table: " + ev.time + ' ' + ev.reason);
	            		}
	            	}
            	} else {
            		// The legacy logout attribute is copied into a table row only when it exists.
            		// The migration date is recorded either way.
            		JSONObject jo = User.this.getAttributeJSONValue("_LogoutHistory");
            		if(jo != null) {
		            	List<UserTO.LogoutEvent> evs = User.this.getLogoutEvents_json();
		            	for(UserTO.LogoutEvent ev : evs) {
		            		$orderByTime.put(ev.time, ev);
		            		migrationLogger.info("LogoutEvents load from json: " + ev.time + ' ' + ev.reason);
		            	}
		            	_save(false);
            		}
            		migrationLogger.info("LogoutEvents update migration timestamp to table");
            		migration.setMigratedDateForLogoutHistory(new Date());
            		migration.save();
            	}
            	loaded = true;
			} catch(BaseRuntimeException x) {
                throw x;
            } catch(Exception e) {
			throw new SystemException.JavaRuntimeException("loading LogoutEvents", e);
			}
		}
		final void save() {
			// Saving is refused unless add() was called since the last load or reset, so calling
			// save after only reading throws.
			if(!dirty) throw new UpdateException.ConstraintViolated("Not dirty cannot save");
			_save(true);
		}
		private void _save(boolean reset) {
			try {
				UserAuthStateRepository svc = 
					new UserAuthStateRepository(J2seServerContext.getInstance());
				List<UserTO.LogoutEvent> evs = new ArrayList<UserTO.LogoutEvent>();
				evs.addAll($orderByTime.values());
				// All retained events are written as a single UserAuthState record.
				UserAuthState s = UserAuthState.toUserAuthState(User.this, evs);
				List<UserAuthState> list = new ArrayList<UserAuthState>();
				list.add(s);
				svc.save(list);
				if(reset) reset();
			} catch(BaseRuntimeException x) {
                throw x;
			} catch(Exception e) {
				throw new SystemException.JavaRuntimeException("loading LogoutEvents", e);
			}
		}
    }
    /**
     * One logout cache per User instance, loaded on first access.
     */
    private TableLogoutEvents tableLogoutEvents = new TableLogoutEvents();
    private final static String KEY_TIME = "time";
    private final static String KEY_REASON = "reason";
    
    private static final String _ATTR_ChallengeQuestionAccounts  = "_ChallengeQuestionAccounts";
    
    /**
     * Throws unless a logout event was added since the cache was last loaded.
     */
    public void saveLogoutHistory() {tableLogoutEvents.save();}
    /**
     * Reads the array stored under "logout". A missing attribute or array gives an empty list.
     */
    private List<UserTO.LogoutEvent> getLogoutEvents_json() {
        List<UserTO.LogoutEvent> evs = new LinkedList<UserTO.LogoutEvent>();
        JSONObject json = getAttributeJSONValue("_LogoutHistory");

        if(json != null) {
            JSONArray array = json.optJSONArray(KEY_LOGOUT_EVENTS);
            if(array != null) {
                for(int i = 0; i < array.length(); i ++ ) {
                    JSONObject a = array.optJSONObject(i);
                    UserTO.LogoutEvent ev = toLogoutEvent(a);
                    evs.add(ev);
                }
            }
        }
        return evs;
    }
    /**
     * Loads the stored history, adds the event, trims to maxLogoutEvents and marks the cache
     * dirty. Persisting needs saveLogoutHistory.
     */
    public void addLogoutEvent(UserTO.LogoutEvent ev) {
    	tableLogoutEvents.add(ev);
    }
    /**
     * A new list of the retained events, oldest first, because the map is ordered by Date.
     */
    public List<UserTO.LogoutEvent> getLogoutEvents() { 
    	return tableLogoutEvents.getLogoutEvents();
    }
    private static UserTO.LogoutEvent toLogoutEvent(JSONObject o) {
        UserTO.LogoutEvent ev = new UserTO.LogoutEvent();
        ev.time   = TypeUtil.gmtStringToDate(o.optString(KEY_TIME));
        String reason = o.optString(KEY_REASON);
        // An empty reason becomes null. Any other value must match an EventTypeTO constant name
        // exactly, otherwise Enum.valueOf throws IllegalArgumentException.
        ev.reason = (TypeUtil.stringEmpty(reason, true)) ? null : EnumConstant.EventTypeTO
                .valueOf(reason);
        return ev;
    }
    private static JSONObject toJSON(UserTO.LogoutEvent ev) {
        JSONObject o = new JSONObject();
        JSONUtil.put(o, KEY_TIME, TypeUtil.dateToGMTString(ev.time));
        // A null reason is written as a null value, mirroring the empty-string handling in
        // toLogoutEvent.
        JSONUtil.put(o, KEY_REASON, ev.reason != null ? ev.reason.toString() : null);
        return o;
    }
    //========================================================================
    // single point management of user challenge questions
    //========================================================================
    private JSONUtil.AttributeBackedJSONObject challengeQuestionAccounts = 
        new JSONUtil.AttributeBackedJSONObject(this, _ATTR_ChallengeQuestionAccounts);
    public boolean hasChallengeQuestionAccount(String challengeQuestionUUID) {
        if(challengeQuestionUUID == null) return false;
        // A null UUID is treated as absent rather than passed to the JSON lookup.
        JSONObject o = challengeQuestionAccounts.get().optJSONObject(challengeQuestionUUID);
        return o != null ? true : false;
    }
    public List<IChallengeQuestionAccount> getChallengeQuestionAccounts() {
        List<IChallengeQuestionAccount> accs = new ArrayList<IChallengeQuestionAccount>(); 
        Iterator kk = challengeQuestionAccounts.get().keys();
        while(kk.hasNext()) {
            ChallengeQuestionAccount acc = null;
            // Each account is built from the bytes of the user's UUID, so accounts are tied to the
            // user they were read from.
            acc = new ChallengeQuestionAccount(EncodingUtil.toBytes(getUUID()));
            String challengeQuestionUUID = (String) kk.next();
            JSONObject o = challengeQuestionAccounts.get().optJSONObject(challengeQuestionUUID);
            acc.setJSON(o);
            accs.add(acc);
        }
        if(accs.isEmpty()) return Collections.emptyList();
        return accs;
    }

    /**
     * A null UUID gives null. For an unknown question, a new account's JSON is put into the
     * in-memory JSON object without calling set(), so a mere read adds an entry that the next
     * set() will write.
     */
    public IChallengeQuestionAccount getChallengeQuestionAccount(String challengeQuestionUUID) {
        if(challengeQuestionUUID == null) return null;
        JSONObject o = challengeQuestionAccounts.get().optJSONObject(challengeQuestionUUID);
        ChallengeQuestionAccount acc = null;
        acc = new ChallengeQuestionAccount(EncodingUtil.toBytes(getUUID()));
        if(o == null) {
            JSONUtil.put(challengeQuestionAccounts.get(), challengeQuestionUUID, acc.getJSON());
            acc.setChallengeQuestionUUID(challengeQuestionUUID);
        } else {
            acc.setJSON(o);
        }
        return acc;
    }
    /**
     * Replaces the question's entry and writes the whole JSON object back to the attribute.
     */
    public void setChallengeQuestionAccount(String challengeQuestionUUID, ChallengeQuestionAccount acc) {
        JSONUtil.put(challengeQuestionAccounts.get(), challengeQuestionUUID, acc.getJSON());
        challengeQuestionAccounts.set();
    }
    /**
     * Get-or-create, then store, so setting an answer for an unknown question creates its account.
     */
    public void setChallengeQuestionAnswer(String challengeQuestionUUID, String answer) {
        IChallengeQuestionAccount acct = getChallengeQuestionAccount(challengeQuestionUUID);
        acct.setAnswer(answer);
        setChallengeQuestionAccount(challengeQuestionUUID, (ChallengeQuestionAccount)acct);
    }
    public int getChallengeQuestionBadAnswerCount(String challengeQuestionUUID) {
        IChallengeQuestionAccount acct = getChallengeQuestionAccount(challengeQuestionUUID);
        return acct.getBadAnswerCount();
    }

    /**
     * Sums the bad-answer counters of all questions. With no questions the total is 0.
     */
    public int getChallengeQuestionTotalBadAnswerCount() {
        int total = 0;
        List<IChallengeQuestionAccount> list = getChallengeQuestionAccounts();
        for(IChallengeQuestionAccount acct: list) {
            total += acct.getBadAnswerCount();
        }
        return total;
    }

    /**
     * Like the other per-question methods, an unknown UUID yields a blank account rather than an
     * error.
     */
    public boolean isCorrectAnswer(String challengeQuestionUUID, String answer, boolean isCaseSensitive) {
        IChallengeQuestionAccount acct = getChallengeQuestionAccount(challengeQuestionUUID);
        return acct.isCorrectAnswer(answer, isCaseSensitive);
    }

    public void increaseChallengeQuestionBadAnswerCount(
        String challengeQuestionUUID) {
        IChallengeQuestionAccount acct = getChallengeQuestionAccount(challengeQuestionUUID);
        acct.increaseBadAnswerCount();
        setChallengeQuestionAccount(challengeQuestionUUID, (ChallengeQuestionAccount) acct);
    }

    public void setChallengeQuestionBadAnswerCount(
        String challengeQuestionUUID, int count) {
        IChallengeQuestionAccount acct = getChallengeQuestionAccount(challengeQuestionUUID);
        acct.setBadAnswerCount(count);
        setChallengeQuestionAccount(challengeQuestionUUID, (ChallengeQuestionAccount) acct);
    }

    /**
     * Removing an absent key still rewrites the attribute through set().
     */
    public void removeChallengeQuestionAccount(String challengeQuestionUUID) {
        challengeQuestionAccounts.get().remove(challengeQuestionUUID);
        challengeQuestionAccounts.set();
    }

    /**
     * Drops the whole attribute instead of emptying the JSON object.
     */
    public void removeAllChallengeQuestionAccounts() {
        removeAttribute(_ATTR_ChallengeQuestionAccounts);
    }

    @Override
    protected void resetChangesInner() {
        super.resetChangesInner();
        addedGroups.clear();
        removedGroups.clear();
    }
    
	@Override
	public UserTO toUserTO() {
		return (UserTO) toBaseObjectTO();
	}

	@Override
	public BaseObjectTO toBaseObjectTO() { 
		PrincipalTO bto = (PrincipalTO) super.toBaseObjectTO();
		Set<String> groupUUIDs = null;
		Map<String, LoginAccountTO> logintos = null;
		Map<String, AuthnAccountTO> authntos = new HashMap<String, AuthnAccountTO>();
		IUser.LoginEvent lastSuccessfulLogin = null;
		IUser.LoginEvent lastFailedLogin = null;
		Map<String, ChallengeQuestionAccountTO> challengeQuestionAccountTOs = null;
		String photoUrl = null;
		if (isComplete()) {
			groupUUIDs = TypeUtil.collectUUIDSet(getGroups());
			List<ILoginAccount> logins = getLoginAccounts();
			logintos = new HashMap<String, LoginAccountTO>(logins.size());
			for (ILoginAccount i : logins) {
				logintos.put(i.getLoginModuleId(), i.toLoginAccountTO());
			}
			Map<String, AuthnAccount> accts = tableAuthnAccounts.getAuthnAccounts();
			Iterator keys = accts.keySet().iterator();
			while(keys.hasNext()) {
				String realmId = (String) keys.next();
				AuthnAccount a = accts.get(realmId);
				// Authn accounts whose realm is not assigned, such as ones created only by a login
				// in a non-public realm, are left out of the transfer object.
				if(a.isRealmAssigned()) { //only realms assigned to the user
					authntos.put(realmId, (AuthnAccountTO) a.toTO());
				}
			}
			lastSuccessfulLogin = getLastSuccessfulLogin();
			lastFailedLogin = getLastFailedLogin();
			photoUrl = getUserPhotoUrl();
			List<IChallengeQuestionAccount> questions = getChallengeQuestionAccounts();
			challengeQuestionAccountTOs = new HashMap<String, ChallengeQuestionAccountTO>(questions.size());
			for (IChallengeQuestionAccount a : questions) {
				challengeQuestionAccountTOs.put(a.getChallengeQuestionUUID(), a.toChallengeQuestionAccountTO());
			}
		}
		UserTO to = new UserTO(
			bto, groupUUIDs, 
			logintos, authntos, 
			lastSuccessfulLogin == null ? null : lastSuccessfulLogin.toTO(), 
			lastFailedLogin == null ? null : lastFailedLogin.toTO(),
			challengeQuestionAccountTOs,
			photoUrl
			);
		if(isComplete()) {
			List<UserTO.LogoutEvent> logouts = getLogoutEvents();
			// The logout list is oldest first, so its last element is the most recent logout.
			if(logouts != null && logouts.size() > 0)to.setLastLogout(logouts.get(logouts.size() -1));
		}
		to.setTokenSharingId(getTokenSharingId());
		return to;
	}
	//Return account ids
    public Set<String> getAuthAccountIds() {
    	// The key set belongs to a fresh copy, so a caller may change it without affecting the
    	// cache.
    	return tableAuthnAccounts.getAuthnAccounts().keySet();
    }
    
    //Return login module IDs
    private Set<String> getLoginAccountIds() {
    	return tableLoginAccounts.getLoginAccountIds();
	}


	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		if (!(to instanceof UserTO)) throw new IllegalArgumentException("Expects "+UserTO.class.getName()+", not "+(to != null ? to.getClass().getName() : null));
		
		// Null maps are replaced so that the exclusion list can always be added before super.merge
		// reads it.
		params = (params == null ? new HashMap<String, String>() : params);
		cachedObjects = (cachedObjects == null ? new HashMap<String, Object>() : cachedObjects);
		
		//Don't update _LoginHistory_v01, _LogoutHistory, _SystemPasswordBasic.passwords;  _ChallengeQuestionAccounts
		params.put(
			"attributes.exclude", 
			TypeUtil.stringJoin(new String[]{"_LoginHistory_v01", "_LogoutHistory", "_SystemPasswordBasic.passwords", "_ChallengeQuestionAccounts"})
			);
		super.merge(to, params, cachedObjects);
		UserTO uto = (UserTO) to;
		Set<String> groupUUIDs = TypeUtil.collectUUIDSet(getGroups());
		for (String i : uto.getGroupUUIDs()) {
			// Groups named in the TO but not yet visible are loaded by UUID and added. The UUID is
			// then added to groupUUIDs, so the removal step below keeps it.
			if (!groupUUIDs.contains(i)){
				IGroup grp = (IGroup) getQueryService()
						.getObjectByUUID(getBaseServerContext().getServerSession(), i, null);
				addGroup(grp);
				groupUUIDs.add(i);
			}
		}
		// Any current group not named in the TO is removed by UUID alone, so its change entry
		// carries no group id.
		Set<String> removedGroupUUIDs = new HashSet<String>(groupUUIDs);
		removedGroupUUIDs.removeAll(uto.getGroupUUIDs());
		for(String i : removedGroupUUIDs) removeGroup(i, null);

		Set<String> utoLoginModuleIds = new HashSet<String>();
		for(LoginAccountTO i : uto.getLoginAccounts().values()) {
			utoLoginModuleIds.add(i.getLoginModuleId());
			// Each TO account is merged into a copy of the existing account, or into a new one,
			// and stored through setLoginAccount so that it is tracked as a change.
			LoginAccount loginAcc = getLoginAccount(i.getLoginModuleId(), true);
			loginAcc.merge(i);
			setLoginAccount(i.getLoginModuleId(), loginAcc);
		}
		// Login modules with an account here but none in the TO are removed by passing null.
		Set<String> loginAccToRemove = new HashSet<String>(getLoginAccountIds());
		loginAccToRemove.removeAll(utoLoginModuleIds);
		for(String i : loginAccToRemove) setLoginAccount(i, null);
		
		Set<String> utoAuthnIds = new HashSet<String>();
		for(AuthnAccountTO i : uto.getAuthnAccounts().values()) {
			utoAuthnIds.add(i.getRealmId());
			// Authn accounts follow the same merge-then-prune steps, keyed by realm id.
			AuthnAccount acc = getAuthnAccount(i.getRealmId(), true);
			acc.merge(i);
			setAuthnAccount(i.getRealmId(), acc);
		}
		Set<String> authnToRemove = new HashSet<String>(getAuthAccountIds());
		authnToRemove.removeAll(utoAuthnIds);
		for(String i : authnToRemove) {
			setAuthnAccount(i, null);
		}
		//allow modification of challenge questions
		for (ChallengeQuestionAccountTO a:uto.getChallengeQuestionAccounts().values()){
			// Only entries that carry an answer change anything. Setting an answer also resets
			// that question's bad-answer count to 0.
			if (a.isSetAnswer()){
				setChallengeQuestionAnswer(a.getChallengeQuestionUUID(), a.getAnswer());
				setChallengeQuestionBadAnswerCount(a.getChallengeQuestionUUID(), 0);
			}

		}
		
		// Keys to remove are collected first and removed afterwards, so the JSON object is not
		// changed while its key iterator is in use.
		List<String> removedQuestions = new ArrayList<String>();
		for (Iterator it = challengeQuestionAccounts.get().keys(); it.hasNext(); ){
			String uuid = (String)it.next();
			if (uto.getChallengeQuestionAccounts().containsKey(uuid) == false){
				removedQuestions.add(uuid);
			}
		}
		
		for (String uuid: removedQuestions){
			removeChallengeQuestionAccount(uuid);
		}
		
		// An empty id from the TO is stored as null, which makes the next saveTokenSharingId
		// delete the record.
		setTokenSharingId(uto.getTokenSharingId());
	}

	@Override
	public boolean isInteractive() {
		// The default used when the attribute is absent comes from the inherited accessor.
		return this.getAttributeBooleanValueWithDefault("_Interactive");
	}

	@Override
	public void setInteractive(boolean isInteractive) {
		setAttribute("_Interactive", Boolean.valueOf(isInteractive),
				AttributeTO.DataType.BOOLEAN);
	}

	@Override
	public String getEmailAddress() {
		// Email and mobile number are plain string attributes named "email" and "mobile".
		return this.getAttributeStringValue("email");
	}
	@Override
	public String getMobilePhoneNumber() {
		return this.getAttributeStringValue("mobile");
	}
	
	//Pending changes of login and authn accounts
	public Map<String, LoginAccount> getAddedLoginAccounts(){
		return tableLoginAccounts.$addedLoginAccounts;
	}

	public Map<String, LoginAccount> getModifiedLoginAccounts(){
		return tableLoginAccounts.$modifiedLoginAccounts;
	}

	public Map<String, LoginAccount> getRemovedLoginAccounts(){
		return tableLoginAccounts.$removedLoginAccounts;
	}

	public Map<String, AuthnAccount> getAddedAuthnAccounts(){
		return tableAuthnAccounts.$addedAuthnAccounts;
	}

	public Map<String, AuthnAccount> getModifiedAuthnAccounts(){
		return tableAuthnAccounts.$modifiedAuthnAccounts;
	}

	public Map<String, AuthnAccount> getRemovedAuthnAccounts(){
		return tableAuthnAccounts.$removedAuthnAccounts;
	}

	
	/**
	 * Works out which realms and login modules should appear in a UserInfoBean. These are every
	 * public realm plus any realm for which the user has an assigned account. Missing authn or
	 * login accounts are added as Activated placeholders.
	 */
	private class RealmRegistry {
		/** 
		 * Collects all public realms plus the realms of the user's authn accounts,
		 * so that authn and login accounts not yet created can be added.
		 */
		HashMap<String, AuthnRealm> realms = new HashMap<String, AuthnRealm>();
		HashMap<String, LoginAccountTO> loginAccts = new HashMap<String, LoginAccountTO>();
		HashMap<String, AuthnAccountTO> authnAccts = new HashMap<String, AuthnAccountTO>();
		IServerContext ctx = J2seServerContext.getInstance();
		/**
		 * Runs a query over all AuthnRealm UUIDs on every construction and keeps only the public
		 * realms found in the cache, keyed by realm id.
		 */
		RealmRegistry() {
			List<String> uuids = ctx.getQueryService().findByQuery(
					ctx.getServerSession(), "select UUID from AuthnRealm", null, null);
			for(String uuid : uuids) {
				AuthnRealm r = (AuthnRealm) ctx.getCachedObjectRepository().getObjectByUUID(uuid);
				if(r != null && 
					r.isPublic()) {
					realms.put(r.getId(), r);
				}
			}
		}
		/**
		 * A non-public realm is added only when the user has an account in it. A realm id that is
		 * not found is skipped for the realm map, but the account is still remembered.
		 */
		void registerRealm(AuthnAccountTO a) {
			if(!realms.containsKey(a.getRealmId())) { //Add non-public because it has user data
				AuthnRealm r = (AuthnRealm) 
					ctx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.AuthnRealm, a.getRealmId(), null);
				if(r != null) {
					realms.put(r.getId(), r);
				}
			}
			authnAccts.put(a.getRealmId(), a);
		}
		void registerLoginModule(LoginAccountTO a) {
			loginAccts.put(a.getLoginModuleId(), a);
		}
		/**
		 * A null list skips its part. Public realms without an account get an Activated authn
		 * placeholder, and every login module of every realm gets a login placeholder if it has
		 * none. Each login TO, existing or new, is tagged with a realmId custom attribute; for a
		 * module shared by two realms, the realm visited last wins.
		 */
		void addLoginAccountsNotYetCreated(ArrayList<AuthnAccountTO> aaccs, ArrayList<LoginAccountTO> accs) {
			for(AuthnRealm r : realms.values()) {
				AuthnAccountTO authnAcct = authnAccts.get(r.getId());
				if(aaccs != null && 
					authnAcct == null && 
					r.isPublic() //public realms only
				) { 
					authnAcct = new AuthnAccountTO();
					authnAcct.setRealmId(r.getId());
					authnAcct.setStatus(EnumConstant.ObjectStatus.Activated);
					aaccs.add(authnAcct);
				}
				if(accs != null) {
					for(ILoginModule m : r.getLoginModules()) {
						LoginAccountTO a = loginAccts.get(m.getId());
						if(a == null) {
							a = new LoginAccountTO(
								m.getId(), EnumConstant.ObjectStatus.Activated, null, null, 0, false, null, null);
							accs.add(a);
							loginAccts.put(a.getLoginModuleId(), a); //Hold this for now to avoid duplicate
						}
						HashMap<String, Serializable> atts = a.getCustomAttrs();
						if(atts == null) a.setCustomAttrs(atts = new HashMap<String, Serializable>());
						atts.put("realmId", r.getId());
					}
				}
			}
		}
	}
	/**
	 * A null template asks for every section. Otherwise a section is filled only when the matching
	 * template field is non-null, and that field acts as a selector rather than as data.
	 */
	public void setUserInfo(UserInfoBean b, UserInfoBean template) {
		super.setPrincipalInfo(b, template);
		if(template == null || template.groups != null) {
			b.groups = new ArrayList<GroupInfoBean>();
			
			// Non-null selector fields make setGroupInfo include uuid, id and name for each group
			// and leave the other fields out.
			GroupInfoBean gtemplate = new GroupInfoBean(); //Set all to non-null will include the id
			// The rest left null
			gtemplate.uuid = ""; gtemplate.id = ""; gtemplate.name = "";
			for(IGroup g : this.getGroups()) {
				GroupInfoBean gb = new GroupInfoBean();
				((Group) g).setGroupInfo(gb, gtemplate);
				b.groups.add(gb);
			}
		}
		
		//registers all realms and adds <authnAccounts realmId="x" status="Activated"/>
		// for non-registered public realms
		RealmRegistry realmRegistry = new RealmRegistry();
		
		// Only assigned authn accounts are listed, and each one is registered so that its realm
		// counts even when it is not public.
		if(template == null || template.authnAccounts != null) {
			Map<String, AuthnAccount> accs = tableAuthnAccounts.getAuthnAccounts();
			b.authnAccounts = new ArrayList<AuthnAccountTO>();
			for(AuthnAccount acc : accs.values()) {
				if(acc.isRealmAssigned()) {
					AuthnAccountTO a = (AuthnAccountTO) acc.toTO();
					b.authnAccounts.add(a);
					realmRegistry.registerRealm(a);
				}
			}
		}
		
		if(template == null || template.loginAccounts != null) {
			b.loginAccounts = new ArrayList<LoginAccountTO>();
			// Expiry times from the password policy are computed only when the template asks for
			// them.
			PasswordExpiryFromPolicy expiryFromPolicy = new PasswordExpiryFromPolicy(template);
			for(ILoginAccount a : this.getLoginAccounts()) {
				LoginAccountTO ato = a.toLoginAccountTO();
				expiryFromPolicy.apply(ato);
				b.loginAccounts.add(ato);
				realmRegistry.registerLoginModule(ato);
			}
		}
		
		// Must follow both registration steps, because placeholders are created only for realms
		// and modules not registered above. A list left null by the template gets no placeholders.
		realmRegistry.addLoginAccountsNotYetCreated(b.authnAccounts, b.loginAccounts);
		
		if(template == null || template.getTokenSharingId() != null) {
			b.setTokenSharingId(getTokenSharingId());
		}
		
		if (template == null || template.logoutEvents != null) {
			b.logoutEvents = new ArrayList<UserTO.LogoutEvent>();
			for (UserTO.LogoutEvent ev : getLogoutEvents()) {
				b.logoutEvents.add(ev);
			}
		}
		
		// Both login lists are oldest first, as returned by the history cache.
		if (template == null || template.loginSuccessfulEvents != null) {
			b.loginSuccessfulEvents = new ArrayList<>();
			for (IUser.LoginEvent ev : getSuccessfulLogins()) {
				b.loginSuccessfulEvents.add(ev);
			}
		}
		
		if (template == null || template.loginFailedEvents != null) {
			b.loginFailedEvents = new ArrayList<>();
			for(IUser.LoginEvent ev : getFailedLogins()) {
				b.loginFailedEvents.add(ev);
			}
		}
	}

	/**
	 * Fills the policy-based password expiry time of login account TOs. The evaluation is switched
	 * on only when some template login account carries a non-null pwdExpiryTime.
	 */
	private class PasswordExpiryFromPolicy {
		private IServerContext cx = J2seServerContext.getInstance();
		boolean pwdExpiryTime;
		PasswordExpiryFromPolicy(UserInfoBean template) {
			if(template != null && template.loginAccounts != null) {
				for(LoginAccountTO a : template.loginAccounts) {
					if(a.getPwdExpiryTime() != null) {
						pwdExpiryTime = true;
						break;
					}
				}
			}
			String templateId = null;
			if(template != null)templateId = template.id;
			log.trace("CR#1205 user=" + templateId + " eval.pwdExpiryTime=" + pwdExpiryTime);
		}
		/**
		 * If the module or its policy cannot be found, the TO is left unchanged. Otherwise the
		 * policy handler evaluates with this user under the key "user", and a null result sets the
		 * expiry to null.
		 */
		void apply(LoginAccountTO a) {
			if(pwdExpiryTime) {
				LoginModule loginModule = (LoginModule) cx.getCachedObjectRepository()
						.getObjectById(EnumConstant.ObjectClass.LoginModule, a.getLoginModuleId(), null);
				if(loginModule == null) return; //ignore
				IPasswordExpiryPolicy policy = loginModule.getCachedPasswordExpriyPolicy();
				if(policy == null) return;
				IPasswordExpiryPolicyHandler handler = (IPasswordExpiryPolicyHandler) 
					cx.getModuleHandler(policy.getObjectClass(), policy.getId());
				HashMap<String, Object> evalParams = new HashMap<String, Object>();
				evalParams.put("user", User.this); 
				IPasswordExpiryPolicyHandler.EvalResult evalResult = handler.evaluate(policy, loginModule, null, evalParams);
				String loginModuleId = null; Date pwdExpiryTime = null;
				if(a != null)loginModuleId = a.getLoginModuleId();
				if(evalResult != null)pwdExpiryTime = evalResult.pwdExpiryTime;
				log.trace("CR#1205 loginModule=" + loginModuleId + 
					" pwdExpiryTime=" + pwdExpiryTime);
				a.setPwdExpiryTimeFromPolicy(pwdExpiryTime);
			}
		}
	}

	@Override
	public PasswordHistory getSystemPasswordBasicHistory() {
		// Password history is built from the multi-valued attribute that merge excludes, so a
		// merge never overwrites it.
		String[] encyrptedPasswords = getAttributeStringMultiValues("_SystemPasswordBasic.passwords") ;
		return PasswordHistory.toPasswordHistory(encyrptedPasswords);
	}
	//token sharing id, stored as a UserAuthState record
	private class TokenSharingId {
		private String id;
		private UserAuthState ust;
		private boolean loaded;
		String getId() {
			if(!loaded)load();
			return id;
		}
		void load() {
			UserAuthStateRepository repo = 
				new UserAuthStateRepository(J2seServerContext.getInstance());
			ust = repo.findUserAuthState(User.this.getUUID(), "TSU", null);
			if(ust != null) {
				id = ust.getAuthUUID(); 
			}
			loaded = true;
		}
		/**
		 * The stored record is loaded before the id is replaced, so save can compare against it.
		 * An empty string is stored as null.
		 */
		void setId(String key) {
			if(!loaded)load();
			id = key;
			if(id != null && id.length() == 0)id = null;
		}
		void reset() {loaded = false;id = null;ust = null;}
		/**
		 * Example: stored "a" with new id "b" saves a new "b" record, deletes the "a" record and
		 * resets. A null id with a stored record deletes it. An unchanged id does nothing and
		 * keeps the cache.
		 */
		void save() {
			UserAuthStateRepository repo = 
				new UserAuthStateRepository(J2seServerContext.getInstance());
			if(id == null) {
				if(ust != null) {
					repo.delete(ust);
					reset();
				}
			} else {
				if(ust == null || !ust.getAuthUUID().equals(id)) {
					UserAuthState ust = new UserAuthState();
					ust.setUserUUID(User.this.getUUID());
					ust.setType("TSU");
					ust.setAuthUUID(id);
					repo.save(ust);
					if(this.ust != null) repo.delete(this.ust);
					reset();
				} else {/* no change */}
			}
		}
	}
	/**
	 * Writes the token sharing id only when it differs from the stored record.
	 */
	public void saveTokenSharingId() {
		tokenSharingId.save();
	}
	/**
	 * One token sharing id holder per User instance, loaded on first access.
	 */
	private TokenSharingId tokenSharingId = new TokenSharingId();
	
	static {
        // Gives each virtual user a fixed UUID, id and name, and marks it complete so that
        // conversions fill every section for it.
        logger.info("Creating server user ...");
        ((User) SERVER_USER).setUUID(SERVER_USER_ID);
        SERVER_USER.setId(SERVER_USER_ID);
        SERVER_USER.setName(SERVER_USER_ID);
        ((User) SERVER_USER).setComplete(true);
        ((User) SERVER_USER).refreshCompleteAttributeDefinitions(false, null, null);
        logger.info("Creating anonymous user ...");
        ((User) ANONYMOUS_USER).setUUID(ANONYMOUS_USER_ID);
        ANONYMOUS_USER.setId(ANONYMOUS_USER_ID);
        ANONYMOUS_USER.setName(ANONYMOUS_USER_ID);
        ((User) ANONYMOUS_USER).setComplete(true);
        ((User) ANONYMOUS_USER).refreshCompleteAttributeDefinitions(false, null, null);
        // migrationLogger is set at the end of this block. Code that runs earlier in the block and
        // reaches migration logging would see it as null.
        migrationLogger = Logger.getLogger(CR0564Migration.class);
	}

    /**
     * The first call reads the record from the repository.
     */
    public String getTokenSharingId() {
    	return tokenSharingId.getId();
    }

	public void setTokenSharingId(String key) {tokenSharingId.setId(key);}
	
	/* Returns the raw user photo byte array */
	@Override
	public byte[] getUserPhoto(){
		// Raw bytes of the "photo" binary attribute, or whatever the accessor returns when the
		// attribute is absent.
		return getAttributeBinaryValue("photo");
	}
	/* Returns the base 64 user photo url string */
	public String getUserPhotoUrl(){
		// Builds a data URL with a PNG media type whatever the stored image format, and returns
		// null when there is no photo.
		byte[] photo = getUserPhoto();
		String returnStr = null;
		if(photo != null){
			returnStr = "data:image/png;base64,"+EncodingUtil.base64EncodeAsString(photo);
		}
		return returnStr;
	}
}
