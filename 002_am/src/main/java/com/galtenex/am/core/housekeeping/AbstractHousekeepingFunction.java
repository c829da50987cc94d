package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IEventService;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * <p>
 * Abstract base class for implementing different housekeeping functions.
 */
public abstract class AbstractHousekeepingFunction implements IHousekeepingFunction
{

    /** The parent task */
    protected IHousekeepingTaskRuntime task;

    /** The server context of the enclosing server */
    protected IServerContext        serverContext;

    /* Update service instance. */
    protected IUpdateService        updateService;
    /* Query service instance. */
    protected IQueryService         queryService;
    /* Event service instance. */
    protected IEventService         eventService;  

    /** Generic repository to do CRUD operations and utilities. */
    protected GenericRepository     genericRepository;
    /**
     * Initialize the function.
     *
     * @param task the parent task
     * @param params the initialization parameters that may be set for this function in the common configuration file.
     */
    @Override
    public void initialize(IHousekeepingTaskRuntime task, Map<String, String> params)
    {
        // Every service field below is read from the task's server context, so the task must
        // already be bound to a context before this is called.
        this.task = task;
        this.serverContext = task.getServerContext();
        this.updateService = serverContext.getUpdateService();
        this.queryService = serverContext.getQueryService();
        this.eventService = serverContext.getEventService();
        
        this.genericRepository = GenericRepository.getInstance();
        // The cached object repository is also taken from the server context, while the generic
        // repository is a process-wide singleton.
        cachedObjects = serverContext.getCachedObjectRepository();
    }
    /** Cached object repository of the server context. */
    protected CachedObjectRepository cachedObjects;
    /**
     * Get a session wrapper for accessing the database.
     *
     * @return a session wrapper corresponding to the current simulation setting.
     */
    public HibernatePersistenceProvider.SessionWrapper getSessionWrapper()
    {
        // In simulation mode the session is opened read-only, so a function that goes through this
        // overload cannot persist changes during a dry run.
        return getSessionWrapper(task.isSimulation());
    }

    /**
     * Get a session wrapper for accessing the database.
     *
     * @param isReadOnly is this session read-only?
     * @return a session wrapper with the given read-only setting.
     */
    public HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean isReadOnly)
    {
        PersistenceManager pm = (PersistenceManager) serverContext.getPersistenceManager();
        // The second argument is passed as null here for every wrapper this class hands out.
        return pm.getSessionWrapper(isReadOnly, null);
    }


}
