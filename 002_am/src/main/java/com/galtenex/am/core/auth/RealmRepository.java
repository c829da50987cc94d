package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import socks.InetRange;

public class RealmRepository {
	
	private static final Logger logger = Logger.getLogger(RealmRepository.class);
	
	// constant to indicate to return null when not found instead of throwing query exception
	public static final int FLAG_RETURN_NULL_WHEN_NOT_FOUND = 0x0001;
	
	/**
	 * These service handles are fetched once, when the class is loaded, so the server context must
	 * be ready before this class is first used.
	 */
	private static final IServerContext serverContext = J2seServerContext.getInstance();
	
	static IQueryService qs = J2seServerContext.getInstance().getQueryService();
	
	static IUpdateService us = J2seServerContext.getInstance().getUpdateService();
	
	static IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
	
	/**
	 * This is the single shared instance returned by getInstance. The private constructor prevents
	 * any other.
	 */
	private static final RealmRepository repository = new RealmRepository();
	
	private static final GenericRepository gr = new GenericRepository();
	
	/** Factory method to get handle on RealmRepository. */
	public static RealmRepository getInstance() {
		return repository;
	}
	
	/** private constructor so that there won't be other instances created. */
	private RealmRepository() {
	}

	/**
	 * Only these object classes may be looked up through the cache helpers. Any other class, such
	 * as NASClient, raises IllegalArgumentException before the cache is read.
	 */
	private void ensureObjectClassSupported(EnumConstant.ObjectClass objClass) {
		if (objClass != EnumConstant.ObjectClass.UserStore &&
			objClass != EnumConstant.ObjectClass.AuthnRealm &&
			objClass != EnumConstant.ObjectClass.LookupModule &&
			objClass != EnumConstant.ObjectClass.LoginModule &&
			objClass != EnumConstant.ObjectClass.ResponseConfig &&
			objClass != EnumConstant.ObjectClass.UserApplication &&
			objClass != EnumConstant.ObjectClass.Configuration) {
			throw new IllegalArgumentException("Obj Class supported are Userstore, " + 
					"AuthnRealm, LookupModule & LoginModule & UserApplication/ResponseConfig");
		}
	}

	public UserStore getCompleteUserStore(String userStoreId) {
		Preconditions.ensureParametersNotNull(userStoreId);
		// The cast assumes the stored object for this class is a UserStore implementation.
		return (UserStore)QueryUtil.getCompleteObject(userStoreId, EnumConstant.ObjectClass.UserStore);
	}
	
	public LookupModule getCompleteLookupModule(String lookupModuleId) {
		Preconditions.ensureParametersNotNull(lookupModuleId);
		return (LookupModule)QueryUtil.getCompleteObject(lookupModuleId, EnumConstant.ObjectClass.LookupModule);
	}
	
	public LoginModule getCompleteLoginModule(String loginModuleId) {
		// This reads through the object cache and not through a session query, so there is no
		// access check. An unknown id returns null.
		return (LoginModule)getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
	}
	
	public IBaseObject getCachedAuthnObjectById(EnumConstant.ObjectClass objClass, String id) {
		Preconditions.ensureParametersNotNull(id);
		ensureObjectClassSupported(objClass);
		
		// The id is first mapped to a UUID through the cached object repository. An unknown id
		// gives null, and no query service is used.
		String uuid = serverContext.getCachedObjectRepository().
			getUUID(objClass, id, null);
		if (uuid != null) {
			return getCachedAuthnObjectByUUID(objClass, uuid);
		}
		return null;
	}
	
	public IBaseObject getCachedAuthnObjectByUUID(EnumConstant.ObjectClass objClass, String uuid) {
		Preconditions.ensureParametersNotNull(uuid);
		ensureObjectClassSupported(objClass);
		
		// The object comes from the in-memory cache, not from a query with a session, so no
		// session rights apply here.
		IBaseObject object = serverContext.getCachedObjectRepository().getObjectByUUID(uuid);
		
		if (object != null && object.getObjectClass() == objClass) {
			return object;
		}
		
		return object;
	}
	
	/**
	 * Retrieves all lookup modules matching with given criteria.
	 * 
	 * Users using this API should make sure the criteria is correctly specified.
	 * For example: to retrieve all lookup modules using criteria, it is better to 
	 * specify domain id explicitly in the criteria if domain id is not given as 
	 * part of you query then it might create security violations, as domain id 
	 * which you are logged in may have access rights to get list of users belonging
	 * to other domain users.
	 */
	public Collection<ILookupModule> findLookupModulesByCriteria(ISession session, Criterion criteria) {
		Preconditions.ensureParametersNotNull(session);
		
		List<ILookupModule> modules = new ArrayList<ILookupModule>();
		// The criteria may be null. A null result from the query service gives an empty list.
		IBaseObject[] objs = qs.listObjects(session, EnumConstant.ObjectClass.LookupModule, criteria, null);
		if (objs != null) {
			for (IBaseObject obj : objs) {
				modules.add((ILookupModule)obj);
			}
		}
		return modules;
	}
	
	/**
	 * Retrieves all NAS clients matching with given criteria.
	 * The listing is done with the server session.
	 */
	public Collection<NASClient> findNASClientsByCriteria(ISession session, Criterion criteria) {
		Preconditions.ensureParametersNotNull(session);
		
		List<NASClient> clients = new ArrayList<NASClient>();
		// This listing always runs with the server session, not the caller's session, so the
		// caller's access rights do not narrow the result. The session argument must still be
		// non-null.
		IBaseObject[] objs = qs.listObjects(
                J2seServerContext.getInstance().getServerSession(),
                EnumConstant.ObjectClass.NASClient, criteria, null);
		if (objs != null) {
			for (IBaseObject obj : objs) {
				clients.add((NASClient)obj);
			}
		}
		return clients;
	}
	/**
	 * Retrieves all NAS clients complete data matching with given criteria.
	 */
	public Collection<NASClient> findCompleteNASClientsByCriteria(ISession session, Criterion criteria) {

		Collection<NASClient> clients = findNASClientsByCriteria(session, criteria);
		ArrayList<NASClient> result = new ArrayList<NASClient>();
		for (NASClient client : clients) {
			// Each listed client is fetched again as a complete object with the caller's session.
			// The result keeps the order of the listing.
			NASClient nasClient =
					(NASClient) J2seServerContext.getInstance().getQueryService().getCompleteObject (session, client, null, null);
			result.add (nasClient);

		}
		return result;
	}

	/**
	 * Finds a NAS client by its id.
	 */
	public NASClient findNASClientById(ISession session, String id) {
		Preconditions.ensureParametersNotNull(session, id);
		return (NASClient)qs.findObjectByIdClass(session, id, 
				EnumConstant.ObjectClass.NASClient, null);
	}
	
	/**
	 * Finds a NAS client by its uuid.
	 */
	public NASClient findNASClientByUUID(ISession session, String uuid) {
		Preconditions.ensureParametersNotNull(session, uuid);
		return (NASClient)qs.getObjectByUUID(session, uuid, null);
	}
	
	public NASClient findCompleteNASClientById(ISession session, String id) {
		// This returns null when the id matches nothing, so getCompleteObject is called only for
		// an object that exists.
		NASClient client = findNASClientById(session, id);
		if (client != null) {
			return (NASClient)qs.getCompleteObject(session, client, null, null);
		}
		return null;
	}
	
	public NASClient findCompleteNASClientByUUID(ISession session, String uuid) {
		NASClient client = findNASClientByUUID(session, uuid);
		if (client != null) {
			return (NASClient)qs.getCompleteObject(session, client, null, null);
		}
		return null;
	}
	
	public NASClient findNASClientByIpAddress(ISession session, String ipAddress) {
		return findNASClientByIpAddress(session, ipAddress, 0);
	}
	
	/**
	 * Matching runs in three passes, stopping at the first hit: an exact string match on the NAS
	 * IP address, then the configured address ranges, then, unless switched off, a comparison of
	 * resolved addresses. Clients are checked in the order the query service returns them, so when
	 * two clients could match, the earlier one wins.
	 */
	public NASClient findNASClientByIpAddress(ISession session, String ipAddress, int flags) {
		InetAddress address = null;
		Collection<NASClient> nasClients = findCompleteNASClientsByCriteria(session, null);
		Collection<NASClient> nasClientsRetrieved = new ArrayList<NASClient>();
		
		logger.debug("start looking for nasclient.");
		
		for (NASClient nasClient : nasClients) {
			
			// Each client is fetched again as a complete object so that multi-valued attributes
			// such as the address ranges are filled in before they are read.
			NASClient client = (NASClient) J2seServerContext.getInstance().getQueryService().getCompleteObject(session, nasClient, null, null);
			// This is a plain string comparison, so an address written in another form only
			// matches in the resolved-address pass below.
			if (client.getNASIpAddress().equals (ipAddress)) {
				logger.debug("found nasclient: " + ipAddress);
				return client;
			}
			String[] ranges;
			// Each range string is loaded into a fresh InetRange on its own, so one range entry
			// never affects how another is tested.
			if ((ranges = client.getAttributeStringMultiValues("_NASIpAddressRanges")) != null) {
				
				for( String range : ranges) {
					final InetRange ir = new InetRange();
				
					ir.add(range);
					if (ir.contains( ipAddress )) {
						logger.debug("found nasclient: " + ipAddress + " in range " + range);
						return client;
					}
				}
			}
			
			// store for later use
			nasClientsRetrieved.add(client);
		}
		
		// fall back to comparing resolved addresses unless disabled by system property
		if (!"false".equalsIgnoreCase(System.getProperty("RealmRepository.findNASClientByIpAddress.IPv6"))) {
			// Setting the system property to "false", in any letter case, skips this pass. Any
			// other value, or no value at all, leaves it on.
			for (NASClient client : nasClientsRetrieved) {
				try {
					// The caller's address is resolved only once, on the first client that reaches
					// this point. With no clients left, no lookup is made at all.
					if (address == null) {
						try {
							logger.debug("trying to get address for ip: " + ipAddress);
							address = InetAddress.getByName(ipAddress);
							logger.debug("address got: " + address.getHostAddress());
						} catch (UnknownHostException e1) {
							// A caller address that cannot be resolved ends the whole search with
							// a QueryException, even when the not-found flag is set. This
							// exception is not the UnknownHostException caught below, so the loop
							// does not carry on.
							throw new QueryException("Not valid IP Address: " + ipAddress);
						}
					}
					// A NAS host name may resolve to several addresses. Any one of them equal to
					// the caller's address counts as a match.
					for (InetAddress nasAddress : InetAddress.getAllByName(client.getNASIpAddress())) {
						if (nasAddress.equals(address)) {
							logger.debug("found nasclient by resolved address: " + client.getNASIpAddress());
							return client;
						}
					}
				} catch (UnknownHostException e) {
					// just log a warning and then go to next one.
					logger.warn("IP address not valid: " + client.getNASIpAddress());
				}
			}
		}
	
		// With the flag set, a miss returns null. Without it, including the two-argument overload
		// that passes 0, a miss throws ObjectNotFound.
		if ((flags & FLAG_RETURN_NULL_WHEN_NOT_FOUND) != 0) {
			return null;
		}
		throw new QueryException.ObjectNotFound("NAS with ip " + ipAddress + " not found");
	}
	
	/**
	 * Retrieves all login modules matching with given criteria.
	 * 
	 * Users using this API should make sure the criteria is correctly specified.
	 * For example: to retrieve all login modules using criteria, it is better to 
	 * specify realm id explicitly in the criteria if realm id is not given as 
	 * part of you query then it might create security violations, as realm id 
	 * which you are logged in may have access rights to get list of users belonging
	 * to other realm.
	 */
	public Collection<ILoginModule> findLoginModulesByCriteria(ISession session, Criterion criteria) {
		Preconditions.ensureParametersNotNull(session);
		List<ILoginModule> modules = new ArrayList<ILoginModule>();
		IBaseObject[] objs = qs.listObjects(session, EnumConstant.ObjectClass.LoginModule, criteria, null);
		if (objs != null) {
			for (IBaseObject obj : objs) {
				modules.add((ILoginModule)obj);
			}
		}
		return modules;
	}
	
	/** Finds a login module by uuid, password filteration is not done against this object */
	public ILoginModule findLoginModuleByUUID(ISession session, String module_uuid) {
		Preconditions.ensureParametersNotNull(session, module_uuid);
		return (ILoginModule)qs.getObjectByUUID(session, module_uuid, null);
	}
	
	/** Finds a login module by module id, password filteration is not done against this object */
	public ILoginModule findLoginModuleById(ISession session, String module_id) {
		Preconditions.ensureParametersNotNull(session, module_id);
		return (ILoginModule)qs.findObjectByIdClass(session, module_id, 
				EnumConstant.ObjectClass.LoginModule, null);
	}

	/** Returns complete ILoginModule object, password filteration is not done against this object */
	public ILoginModule findCompleteLoginModuleByUUID(ISession session, String module_uuid) {
		Preconditions.ensureParametersNotNull(session, module_uuid);
		// The module is fetched first so that getCompleteObject runs only for a UUID that exists.
		// Otherwise the method returns null.
		ILoginModule module = (ILoginModule)qs.getObjectByUUID(session, module_uuid, null);
		//@TODO: improve this method, to get complete login module with passwords filtered
		if (module != null) {
			return (ILoginModule)qs.getCompleteObject(session, module, null, null);
		}
		return null;
	}

	/** Returns complete ILoginModule object, password filteration is not done against this object */
	public ILoginModule findCompleteLoginModuleById(ISession session, String module_id) {
		Preconditions.ensureParametersNotNull(session, module_id);
		ILoginModule module = (ILoginModule)qs.findObjectByIdClass(session, module_id, EnumConstant.ObjectClass.LoginModule, null);
		//@TODO: improve this method, to get complete login module with passwords filtered
		if (module != null) {
			return (ILoginModule)qs.getCompleteObject(session, module, null, null);
		}
		return null;
	}

	/** Finds a lookup module by uuid */
	public ILookupModule findLookupModuleByUUID(ISession session, String module_uuid) {
		Preconditions.ensureParametersNotNull(session, module_uuid);
		return (ILookupModule)qs.getObjectByUUID(session, module_uuid, null);
	}
	
	/** Returns complete ILookupModule object by module id, password filteration is not done against this object */
	public ILookupModule findCompleteLookupModuleById(ISession session, String module_id) {
		Preconditions.ensureParametersNotNull(session, module_id);
		ILookupModule module = (ILookupModule)qs.findObjectByIdClass(session, module_id, 
				EnumConstant.ObjectClass.LookupModule, null);
		if (module != null) {
			return (ILookupModule)qs.getCompleteObject(session, module, null, null);
		}
		return null;
	}
	
	/** Returns complete ILookupModule object, password filteration is not done against this object */
	public ILookupModule findCompleteLookupModuleByUUID(ISession session, String module_uuid) {
		Preconditions.ensureParametersNotNull(session, module_uuid);
		ILookupModule module = (ILookupModule)qs.getObjectByUUID(session, module_uuid, null);
		//@TODO: improve this method, to get complete lookup module with passwords filtered
		if (module != null) {
			return (ILookupModule)qs.getCompleteObject(session, module, null, null);
		}
		return null;
	}
	
	/** Finds a lookup module by module id, password filteration is not done against this object */
	public ILookupModule findLookupModuleById(ISession session, String module_id) {
		Preconditions.ensureParametersNotNull(session, module_id);
		return (ILookupModule)qs.findObjectByIdClass(session, module_id, 
				EnumConstant.ObjectClass.LookupModule, null);
	}

	/** Finds a user store by id */
	public IUserStore findUserStoreById(ISession session, String user_store_ID) {
		Preconditions.ensureParametersNotNull(session, user_store_ID);
		IBaseObject result = 
			qs.findObjectByIdClass(session, user_store_ID, 
					EnumConstant.ObjectClass.UserStore, null);
		return (IUserStore) result;
	}
	
	/** Finds a user store by uuid */
	public IUserStore findUserStoreByUUID(ISession session, String user_store_UUID) {
		Preconditions.ensureParametersNotNull(session, user_store_UUID);
		IBaseObject result = qs.getObjectByUUID(session, user_store_UUID, null);
		return (IUserStore) result;
	}

	/** Finds a userstore by userstore id and gives the complete user store */
	public IUserStore findCompleteUserStoreById(ISession session, String user_store_ID) {
		Preconditions.ensureParametersNotNull(session, user_store_ID);
		// When the store is not found, the null result is returned as it is.
		IUserStore user_store = findUserStoreById(session, user_store_ID);
		if (user_store != null) {
			IBaseObject result = qs.getCompleteObject(session, user_store, null, null);
			return (IUserStore)result;
		}
		return user_store;
	}

	/** Finds a userstore by userstore uuid and gives the complete user store */
	public IUserStore findCompleteUserStoreByUUID(ISession session, String user_store_UUID) {
		Preconditions.ensureParametersNotNull(session, user_store_UUID);
		IUserStore user_store = findUserStoreByUUID(session, user_store_UUID);
		if (user_store != null) {
			IBaseObject result = qs.getCompleteObject(session, user_store, null, null);
			return (IUserStore)result;
		}
		return user_store;
	}
	
	/**
	 * Finds userstores matching with the given criteria.
	 */
	public Collection<IUserStore> findUserStoresByCriteria(ISession session, Criterion criteria) {
		Preconditions.ensureParametersNotNull(session);
		
		IBaseObject[] base_objects = qs.listObjects(session, 
				EnumConstant.ObjectClass.UserStore, criteria, null);
		
		// The copy assumes listObjects never returns null here: a null array would throw
		// NullPointerException, unlike the other finders, which return an empty list. The list
		// returned is read-only.
		IUserStore[] user_stores = new IUserStore[base_objects.length];
		System.arraycopy(base_objects, 0, user_stores,0, base_objects.length);
		
		return Collections.unmodifiableList(Arrays.asList(user_stores));
	}

	/**
	 * Retrieves all authn realms matching with given criteria.
	 * 
	 * Users using this API should make sure the criteria is correctly specified.
	 * For example: to retrieve all authn realms using criteria, it is better to 
	 * specify domain id explicitly in the criteria if domain id is not given as 
	 * part of you query then it might create security violations, as domain id 
	 * which you are logged in may have access rights to get list of users belonging
	 * to other domain users.
	 */
	public Collection<IAuthnRealm> findAuthnRealmsByCriteria(ISession session, Criterion criteria){
		Preconditions.ensureParametersNotNull(session);
		List<IAuthnRealm> realms = new ArrayList<IAuthnRealm>();
		IBaseObject[] objs = qs.listObjects(session, EnumConstant.ObjectClass.AuthnRealm, criteria, null);
		if (objs != null) {
			for (IBaseObject obj : objs) {
				realms.add((IAuthnRealm)obj);
			}
		}
		return realms;
	}
	
	/** Finds an authn realm by uuid */
	public IAuthnRealm findAuthnRealmByUUID(ISession session, String realm_uuid) {
		Preconditions.ensureParametersNotNull(session, realm_uuid);
		return (IAuthnRealm)qs.getObjectByUUID(session, realm_uuid, null);
	}

	/** Finds an authn realm by id */
	public IAuthnRealm findAuthnRealmById(ISession session, String realm_id) {
		Preconditions.ensureParametersNotNull(session, realm_id);
		return (IAuthnRealm)qs.findObjectByIdClass(session, realm_id, 
				EnumConstant.ObjectClass.AuthnRealm, null);
	}
	
	
	public IAuthnRealm findCompleteAuthnRealmByUUID(ISession session, String realm_uuid) {
		Preconditions.ensureParametersNotNull(session, realm_uuid);
		IAuthnRealm realm = (IAuthnRealm)qs.getObjectByUUID(session, realm_uuid, null);
		if (realm != null) {
			return (IAuthnRealm)qs.getCompleteObject(session, realm, null, null);
		}
		return null;
	}

	public IAuthnRealm findCompleteAuthnRealmById(ISession session, String realm_id) {
		Preconditions.ensureParametersNotNull(session, realm_id);
		IAuthnRealm realm = (IAuthnRealm)qs.findObjectByIdClass(session, realm_id, 
				EnumConstant.ObjectClass.AuthnRealm, null);
		if (realm != null) {
			return (IAuthnRealm)qs.getCompleteObject(session, realm, null, null);
		}
		return null;
	}
	
	public IWorkflowRequest addUserStore(ISession session, IUserStore... 
		user_stores ) {
		// The array and every element must be non-null. Each element is cast to ISaveable, so a
		// store that does not implement it fails with ClassCastException before anything is saved.
		Preconditions.ensureParametersNotNull((Object[])user_stores);
		
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(user_stores.length);
		for (IUserStore us : user_stores) {
			saveables.add((ISaveable)us);
		}
		// All the stores go to one save call, grouped under the Infrastructure object class, and
		// the workflow request it creates is returned.
		return gr.save(session, AdminOperationTO.ActionTO.Create, EnumConstant.ObjectClass.Infrastructure, 
				saveables);
	}

	/** deletes user store if not used in any login module/user lookup module */
	public IWorkflowRequest deleteUserStore (ISession session, IUserStore user_object) {
		// This returns one row for each distinct object class among login or lookup modules whose
		// _UserStoreUUID attribute equals this store's UUID. Any row at all blocks the delete.
		String queryString = "select distinct(objectClass) from Attribute where name=? and " +
			" stringValueForPersistence=? and " +
			"(UUID in (select UUID from LoginModule) or UUID in (select UUID from LookupModule))";
		List<String> queryParams = new ArrayList<String>();
		queryParams.add("_UserStoreUUID");
		queryParams.add(user_object.getUUID());
		// The query runs through the generic repository with the caller's session.
		Collection result = gr.findByQuery(session, null, queryString, queryParams, false, null);
		// The message label is set so the client can show a localised message for this refusal.
		if ((result != null) && (result.size() > 0)) {
			DataValidationException exception = new DataValidationException(
					"Couldn't delete user store because it is used by other login module/user lookup module.");
			exception.setMessageLabel("Exc_CouldNotDeleteUserStore");
			throw exception;
		}
		// The delete only happens once the reference check above finds no module using this store.
		return gr.delete(session, AdminOperationTO.ActionTO.Delete, EnumConstant.ObjectClass.Infrastructure, user_object);
	}
	
	public IWorkflowRequest saveEditableUserStore(ISession session, IEditableUserStore user_store) {
		return gr.save(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.Infrastructure, user_store);
	}
	
	public IWorkflowRequest addLookupModule(ISession session, ILookupModule... module)	{
		// Each module must be non-null and implement ISaveable. All of them are created in one
		// save call.
		Preconditions.ensureParametersNotNull((Object[])module);
		
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(module.length);
		for (ILookupModule lm : module) {
			saveables.add((ISaveable)lm);
		}
		return gr.save(session, AdminOperationTO.ActionTO.Create, EnumConstant.ObjectClass.Infrastructure, 
				saveables);
	}

	public IWorkflowRequest saveEditableNASClient(ISession session, NASClient client) {
		// NAS client edits are saved under the NASClient object class, not Infrastructure.
		return gr.save(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.NASClient, 
				client);
	}

	public IWorkflowRequest addNASClient(ISession session, NASClient... client) {
		// NASClient is stored directly without a cast. NAS clients are saved under their own
		// object class rather than Infrastructure.
		Preconditions.ensureParametersNotNull((Object[])client);
		
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(client.length);
		for (NASClient nc : client) {
			saveables.add(nc);
		}
		return gr.save(session, AdminOperationTO.ActionTO.Create, EnumConstant.ObjectClass.NASClient, 
				saveables);
	}

	public IWorkflowRequest deleteNASClient(ISession session, NASClient module)	{
		return gr.delete(session, AdminOperationTO.ActionTO.Delete, EnumConstant.ObjectClass.NASClient, module);
	}

	public IWorkflowRequest deleteLookupModule(ISession session, ILookupModule module)	{
		return gr.delete(session, AdminOperationTO.ActionTO.Delete, EnumConstant.ObjectClass.Infrastructure, module);
	}

	public IWorkflowRequest saveEditableLookupModule(ISession session, IEditableLookupModule module) {
		return gr.save(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.Infrastructure, 
				module);
	}

	public IWorkflowRequest addLoginModule(ISession session, ILoginModule... module) {

		// Each module must be non-null and implement ISaveable. All of them are created in one
		// save call.
		Preconditions.ensureParametersNotNull((Object[])module);
		
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(module.length);
		for (ILoginModule lm : module) {
			saveables.add((ISaveable)lm);
		}
		return gr.save(session, AdminOperationTO.ActionTO.Create, EnumConstant.ObjectClass.Infrastructure, 
			saveables);
	}
	
	public IWorkflowRequest deleteLoginModule(ISession session, ILoginModule module) {
		return gr.delete(session, AdminOperationTO.ActionTO.Delete, EnumConstant.ObjectClass.Infrastructure, module);
	}

	public IWorkflowRequest saveEditableLoginModule(ISession session, IEditableLoginModule module) {
		return gr.save(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.Infrastructure,
				module);
	}

	public IWorkflowRequest addAuthnRealm(ISession session, IAuthnRealm... realm) {

		// Each realm must be non-null and implement ISaveable. All of them are created in one save
		// call.
		Preconditions.ensureParametersNotNull((Object[])realm);

		Collection<ISaveable> saveables = new ArrayList<ISaveable>(realm.length);
		for (IAuthnRealm objRealm : realm) {
			saveables.add((ISaveable)objRealm);
		}
		return gr.save(session, AdminOperationTO.ActionTO.Create, EnumConstant.ObjectClass.Infrastructure, 
				saveables);
	}
	
	public IWorkflowRequest deleteAuthnRealm(ISession session, IAuthnRealm realm) {
		
		// A null realm skips the SystemRealm guard and is handed straight to the generic delete.
		// The id check is exact and case-sensitive.
		if(realm != null) {
			// The realm with id "SystemRealm" can never be deleted through this method.
			if( "SystemRealm".equals(realm.getId())) {
				throw new UpdateException.OtherReasons("Realm " + realm.getId() + 
                " is not deletable");
			}
		}
		
		return gr.delete(session, AdminOperationTO.ActionTO.Delete, EnumConstant.ObjectClass.Infrastructure, realm);
	}

	public IWorkflowRequest saveEditableAuthnRealm(ISession session, IEditableAuthnRealm realm) {
		return gr.save(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.Infrastructure, 
				realm);
	}

	public IAuthnRealm findAuthnRealmById(String id) {
		Preconditions.ensureParametersNotNull(id);
		// This overload takes no session and reads the complete realm through QueryUtil.
		return (IAuthnRealm)QueryUtil.getCompleteObject(id, EnumConstant.ObjectClass.AuthnRealm);
	}
}
