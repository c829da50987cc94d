/*
 * Serves as the lookup and persistence entry point for servers, domains, housekeeping tasks and
 * configurations, reached through the getInstance singleton. Most methods delegate to a shared
 * GenericRepository, choosing an object class and whether the result is made complete. Save and
 * delete methods return only the workflow request of the Result. Server lookups by integer id go
 * through an Ehcache cache that maps each id to a UUID, and the UUID is then resolved through the
 * context's cached object repository. The constructor creates or reuses that cache and registers a
 * listener that drops a mapping when a server delete event arrives.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IEditableDomain;
import com.galtenex.am.core.IEditableServer;
import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingTask;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class ServerRepository {
	
	/**
	 * Key for:<br>
	 * 	key=serverIdInteger (Integer);<br>
	 * 	value=serverUUID (String); Server UUID which confirm to above serverIdInteger<br>
	 */
	private static final String SERVER_IDINTEGER_UUID = ServerRepository.class.getName()+".serverIdIntegerUUID";
    private static final BaseServerContext cx = J2seServerContext.getInstance();
    private static Logger log = Logger.getLogger(ServerRepository.class);

    /**
     * This instance is created during static initialization, after cx and log are assigned. The
     * constructor uses both through prepareServerIdIntegerUUIDCache, so moving this line above
     * them would leave them null at that point. gr is still null here, which is harmless only
     * because the constructor does not touch it.
     */
    private static final ServerRepository repository = new ServerRepository();

    public static ServerRepository getInstance() {
        return repository;
    }
    
    /**
     * This repository performs the finds, saves and deletes for most methods of this class.
     */
    private static final GenericRepository gr = new GenericRepository();
    
	private ServerRepository() {
		prepareServerIdIntegerUUIDCache();
	}
	
	/**
	 * The boolean argument decides whether the found object is made complete. The find* methods
	 * pass false and the findComplete* methods pass true.
	 */
	public IServer findServerById(ISession session, String server_ID) {
		return (IServer) gr.findObjectByIdClass(session, null, server_ID, EnumConstant.ObjectClass.Server, false,null);
	}
	
	public IServer findServerByUUID(ISession session, String server_UUID) {
		return (IServer) gr.findObjectByUUID(session, server_UUID, false, null);
	}
	
	public IServer getCompleteServerByUUIDFromCache(String server_UUID) {
		return (IServer) cx.getCachedObjectRepository().getObjectByUUID(server_UUID);
	}
	
	/**
	 * Get and complete server object by serverIdInteger value. Either from cache or from database. If not in cache, insert into cache.
	 */
    public IServer getCompleteServerByIdIntegerFromCache(int serverIdInteger) {
    	// Resolution takes two steps. The integer id is first mapped to a UUID through
    	// serverIdIntegerUUID, and the UUID is then resolved through the cached object repository.
    	Integer serverIdInt = new Integer(serverIdInteger);
    	String serverUUID = null;
		Element el = serverIdIntegerUUID.get(serverIdInt);
		serverUUID = el!=null?(String)el.getValue():null;
		// On a miss or an expired entry, the server is loaded from the database and its id-to-UUID
		// pair is cached. For example, id 7 loaded with UUID u stores (7, u), so the next call for
		// 7 skips the query. If no server has that id, nothing is cached.
		if (serverUUID==null) {
	        Server s = findCompleteServerByIdInteger(serverIdInteger);
	        if (s!=null) {
	        	serverUUID = s.getUUID();
				el = new Element(serverIdInt, serverUUID);
				serverIdIntegerUUID.put(el);
	        }
		}
		// Null is returned only when no UUID was found. The object itself comes from the cached
		// object repository, not from the server loaded above.
		if (serverUUID!=null) return getCompleteServerByUUIDFromCache(serverUUID);
		return null;
	}

    /**
	 * Parameters for case insensitive search
	 */
	private static final HashMap<String,String> P_CASE_INSENSITIVE = new HashMap<String,String>();
	static {
		// These query parameters make findCompleteServerById(String) match the id regardless of
		// letter case.
		P_CASE_INSENSITIVE.put("persistence.query.case_sensitive", "false");
	}
	
	public Server findCompleteServerById(String serverId) {
		IQueryService qs = J2seServerContext.getInstance().getQueryService();
		// This lookup runs with a null session, unlike findCompleteServerByIdInteger, which uses
		// the server session for both the query and completion.
		IBaseObject bo = qs.findObjectByIdClass(null, serverId, EnumConstant.ObjectClass.Server, P_CASE_INSENSITIVE);
		if (bo==null) return null;
		return (Server)qs.getCompleteObject(null,bo,null,null);
	}
    public IServer findCompleteServerById(ISession session, String server_ID) {
		return (IServer) gr.findObjectByIdClass(session, null, server_ID, EnumConstant.ObjectClass.Server, true, null);
	}
	
	public Server findCompleteServerByIdInteger(int serverIdInteger) {
		IQueryService qs = J2seServerContext.getInstance().getQueryService();
		ISession serverSession = J2seServerContext.getInstance().getServerSession();
		// This is a positional query on the integer id. If several rows come back only the first
		// is used, and a null or empty result gives null.
		List l = qs.findByQuery(serverSession, "from Server where idInteger=?", Arrays.asList(new Integer[]{new Integer(serverIdInteger)}), null);
		IBaseObject bo = null;
		if (l!=null && l.size()>0) bo = (IBaseObject)l.get(0);
		if (bo==null) return null;
		return (Server)qs.getCompleteObject(serverSession,bo,null,null);
	}

	public IServer findCompleteServerByUUID(ISession session, String server_UUID) {
		return (IServer) gr.findObjectByUUID(session, server_UUID, true, null);
	}
	
	/**
	 * Criteria searches never request completion and narrow the results to IServer with
	 * TypeUtil.castBaseObjects.
	 */
	public Collection<IServer> findServersByCriteria(ISession session, Criterion criteria) {
		Collection<? extends IBaseObject> serverList = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.Server, false, true, null);
		return TypeUtil.castBaseObjects(serverList, IServer.class, true);
	}

	/**
	 * add servers to the database
	 * @param session The session being used
	 * @param servers The servers to save
	 * @return IWorkflowRequest of the save result
	 */
    public IWorkflowRequest addServer(ISession session, IServer ... servers) {
		// Each server must also implement ISaveable, or the cast throws ClassCastException. All
		// servers go to the repository in one save call, so they share a single Result and
		// workflow request.
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(servers.length);
		for (IServer server : servers)
			saveables.add((ISaveable)server);
		Result result = gr.save(session, saveables);
		return result.getWorkflowRequest();
	}

	/**
	 * delete a server from database
	 * @param session The session being used
	 * @param server The server to delete
	 * @return IWorkflowRequest of the delete result
	 */
	public IWorkflowRequest deleteServer(ISession session, IServer server) {
		Result result = gr.delete(session, server);
		return result.getWorkflowRequest();
	}

	/**
	 * Save the server with the given session
	 * @param session The session being used
	 * @param server The server to save
	 * @return IWorkflowRequest of the save result
	 */
	public IWorkflowRequest saveEditableServer(ISession session, IEditableServer server) {
		Result result = gr.save(session, server);
		return result.getWorkflowRequest();
	}
	
	public IDomain findDomainById(ISession session, String domain_ID) {
		return (IDomain) gr.findObjectByIdClass(session, null, domain_ID, EnumConstant.ObjectClass.Domain, false, null);
	}
	
	public IDomain findDomainByUUID(ISession session, String domain_UUID) {
		return (IDomain) gr.findObjectByUUID(session, domain_UUID, false, null);
	}
	
	public IDomain findCompleteDomainById(ISession session, String domain_ID) {
		return (IDomain) gr.findObjectByIdClass(session, null, domain_ID, EnumConstant.ObjectClass.Domain, true, null);
	}
	
	public IDomain findCompleteDomainByUUID(ISession session, String domain_UUID) {
		return (IDomain) gr.findObjectByUUID(session, domain_UUID, true, null);
	}

	/**
	 * Get the domains matching the criteria.
	 * @param session The session being used
	 * @param criteria The criteria to filter by
	 * @return Collection<IDomain>
	 */
	public Collection<IDomain> findDomainsByCriteria(ISession session, Criterion criteria) {
		Collection<? extends IBaseObject> domainList = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.Domain, false, true, null);
		return TypeUtil.castBaseObjects(domainList, IDomain.class, true);
	}

	/**
	 * Save the domain with the given session
	 * @param session The session being used
	 * @param domain The domain to save
	 * @return IWorkflowRequest of the save result
	 */
	public IWorkflowRequest saveEditableDomain(ISession session, IEditableDomain domain) {
		Result result = gr.save(session, domain);
		return result.getWorkflowRequest();
	}
    
	//start of housekeeping tasks
	public IHousekeepingTask findHousekeepingTaskById(ISession session, String taskId) {
		return (IHousekeepingTask) gr.findObjectByIdClass(session, null, taskId, EnumConstant.ObjectClass.HousekeepingTask, false, null);
	}
	
	public IHousekeepingTask findHousekeepingTaskByUUID(ISession session, String taskUUID) {
		return (IHousekeepingTask) gr.findObjectByUUID(session, taskUUID, false, null);
	}
	
	/**
	 * return IHousekeepingTask collection with matching criteria.
	 */
	@SuppressWarnings("unchecked")
	public List findHousekeepingTaskByCriteria(ISession session, Criterion criteria) {
		Collection<? extends IBaseObject> serverList = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.HousekeepingTask, false, true, null);
		return TypeUtil.castBaseObjects(serverList, IHousekeepingTask.class, true);
	}
	
	public IHousekeepingTask findCompleteHousekeepingTaskById(ISession session, String taskId) {
		return (IHousekeepingTask) gr.findObjectByIdClass(session, null, taskId, EnumConstant.ObjectClass.HousekeepingTask, true, null);
	}
	
	public IHousekeepingTask findCompleteHousekeepingTaskByUUID(ISession session, String taskUUID) {
		return (IHousekeepingTask) gr.findObjectByUUID(session, taskUUID, true, null);
	}
	
	public IWorkflowRequest saveEditableHousekeepingTask(ISession session, IHousekeepingTask rule) {
		Result result = gr.save(session, rule);
		return result.getWorkflowRequest();
	}
	//end of housekeeping tasks

	private Cache serverIdIntegerUUID;

	private void prepareServerIdIntegerUUIDCache() {
		CacheManager singletonManager = J2seServerContext.getInstance().getCacheManager();
		serverIdIntegerUUID = singletonManager.getCache(SERVER_IDINTEGER_UUID);
		if (serverIdIntegerUUID==null) {
			// A new cache holds at most 50 in-memory entries, with no overflow to disk, not
			// eternal, and a 3600-second time-to-live and time-to-idle. Mappings therefore expire
			// after an hour and are reloaded by getCompleteServerByIdIntegerFromCache. A cache
			// already registered under this name in the shared manager is reused instead.
			serverIdIntegerUUID = new Cache(SERVER_IDINTEGER_UUID, 50, false, false, 3600,3600);
			singletonManager.addCache(serverIdIntegerUUID);
		}
		else 
			log.debug("Existing serverIdIntegerUUID cache exists, cache="+serverIdIntegerUUID);
		log.debug("serverIdIntegerUUID cache, cache="+serverIdIntegerUUID);

		// Only persistence Delete events are subscribed to, so a mapping is dropped when a server
		// is deleted. Other changes leave it cached until it expires.
		cx.getEventService().addEventListener(
				new EventCategoryTypePair[]{EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence,EnumConstant.EventType.Persistence.Delete)}, 
				new ServerIdIntegerUUIDChangesListener());
	}
	
	private class ServerIdIntegerUUIDChangesListener implements IEventListener {
		@Override
		public void eventReported(IEvent event) {
			String targetUUID = event.getTargetUUID();
			// Events without a target UUID are ignored, and so are events for any class other than
			// Server.
			if (!TypeUtil.stringEmpty(targetUUID,true)) {
				try {
					if (event.getTargetClass().equals(EnumConstant.ObjectClass.Server)) {
						// Just invalidate UUID, if non-existent means no caching and nothing to do
						Integer serverInt = getServerIntegerFromCacheList(serverIdIntegerUUID.getKeys(), targetUUID);
						if (serverIdIntegerUUID.remove(serverInt) && log.isDebugEnabled()) {
							log.debug("Modification on "+event.getTargetClass()+":"+event.getTargetId()+" ("+targetUUID+") is detected, remove object from cache to reload it on next call");
						}
					}
				} catch (Exception e) {
					// Any failure while invalidating is logged as a warning with the event's
					// class, id and UUID, and is not rethrown to the event service.
					log.warn("Exception when event listener trying to remove main object, targetUUID="+targetUUID+", targetClass="+event.getTargetClass()+", id="+event.getTargetId()+", msg="+e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Scans the current keys and returns the first one whose cached UUID equals the given UUID, or
	 * null. Entries that expire between getKeys and get read as null and never match.
	 * serverUUIDToBeCompare must be non-null because equals is called on it.
	 */
	private Integer getServerIntegerFromCacheList(List<Integer> list, String serverUUIDToBeCompare) {
		String serverUUID = null;
		if (list!=null&&list.size()>0) {
			for(Integer key:list) {
				Element el = serverIdIntegerUUID.get(key);
				serverUUID = el!=null?(String)el.getValue():null;
				if (serverUUIDToBeCompare.equals(serverUUID)) return key;
			}
		}
		return null;
	}
	
	public IConfiguration findConfigurationById(ISession session, String id, boolean makeComplete, Map<String,String> params) {
		return (IConfiguration) gr.findObjectByIdClass(session, null, id, EnumConstant.ObjectClass.Configuration, makeComplete, null);
	}
	
	public IConfiguration findConfigurationByUUID(ISession session, String uuid, boolean makeComplete, Map<String,String> params) {
		return (IConfiguration) gr.findObjectByUUID(session, uuid, makeComplete,params);
	}

	/**
	 * return IConfiguration collection with matching criteria.
	 */
	public Collection<IConfiguration> findConfigurationsByCriteria(ISession session, Criterion criteria, Map<String,String> params) {
		Collection<? extends IBaseObject> confList = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.Configuration, false, true, null);
		return TypeUtil.castBaseObjects(confList, IConfiguration.class, true);
	}
	
	/**
	 * As with the other save methods, only the workflow request of the save Result is returned.
	 */
	public IWorkflowRequest saveEditableConfiguration(ISession session, IEditableConfiguration conf) {
		Result result = gr.save(session, conf);
		return result.getWorkflowRequest();
	}

}
