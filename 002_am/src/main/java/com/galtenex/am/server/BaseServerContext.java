/*
 * Bootstraps and tears down an access-management server: start() builds every service in a fixed
 * order, interleaving plugin and bootstrap-cache load stages, and stop() dismantles them in a
 * matching order. Two Ehcache caches hold shared state. One holds main objects (domain, server and
 * UCM configuration) keyed by UUID. The other holds module handler instances keyed by
 * "ObjectClass:id", with "::storeId" appended for other stores. Persistence event listeners evict
 * entries from both caches, so the next lookup reloads from the database. The context also keeps
 * registries of handler classes per object class and runs background work on a java.util.Timer, a
 * UCM thread pool and a Quartz-based scheduler service.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBulkJobService;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IEditableServer;
import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IEventService;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.IWorkflowService;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.accmgmt.AuthorizationService;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.accmgmt.ServerAuthzContext;
import com.galtenex.am.core.auth.AuthenticationService;
import com.galtenex.am.core.auth.BiometricServiceImpl;
import com.galtenex.am.core.auth.DynamicSessionCookieService;
import com.galtenex.am.core.auth.IAuthenticationService;
import com.galtenex.am.core.auth.IBiometricService;
import com.galtenex.am.core.auth.ILoginHandler;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.ILookupHandler;
import com.galtenex.am.core.auth.PasswordService;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.SafenetPHEFTLoginModuleHandler;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.contextual.ContextualAuthnService;
import com.galtenex.am.core.auth.contextual.IContextualAuthnService;
import com.galtenex.am.core.dataprotect.DataProtectionService;
import com.galtenex.am.core.dataprotect.IDataProtectionService;
import com.galtenex.am.core.esso.task.ESSONormalizedEntitlementBackgroundTask;
import com.galtenex.am.core.esso.task.ESSONormalizedEntitlementService;
import com.galtenex.am.core.event.DefaultEventNotifier;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.event.IEventManager;
import com.galtenex.am.core.event.IEventNotifier;
import com.galtenex.am.core.event.LocalEventManager;
import com.galtenex.am.core.housekeeping.HousekeepingSchedJob;
import com.galtenex.am.core.housekeeping.IHousekeepingTask;
import com.galtenex.am.core.housekeeping.UserReconciliationSchedJob;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.Configuration;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.SEKMaintainer;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.ServerService;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.oauth.IOAuthService;
import com.galtenex.am.core.oauth.OAuthService;
import com.galtenex.am.core.pinmailer.IPinMailerService;
import com.galtenex.am.core.pinmailer.PinMailerService;
import com.galtenex.am.core.privpwd.CheckinEventListener;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.ManualUpdatePasswordEventListener;
import com.galtenex.am.core.privpwd.OnPasswordSafeBackupPDFPasswordChangeEventListener;
import com.galtenex.am.core.privpwd.UCMAccountDiscoveryTask;
import com.galtenex.am.core.privpwd.UCMCheckinOverdueTask;
import com.galtenex.am.core.privpwd.UCMCheckoutOverdueTask;
import com.galtenex.am.core.privpwd.UCMConfiguration;
import com.galtenex.am.core.privpwd.UCMCredentialUpdater;
import com.galtenex.am.core.privpwd.UCMCredentialUpdaterExpiredPassword;
import com.galtenex.am.core.privpwd.UCMCredentialVerifier;
import com.galtenex.am.core.privpwd.UCMCsvImportTask;
import com.galtenex.am.core.privpwd.UCMIndexReconciliationTask;
import com.galtenex.am.core.privpwd.UCMService;
import com.galtenex.am.core.privpwd.UCMThreadFactory;
import com.galtenex.am.core.privpwd.UCMVideoUpdater;
import com.galtenex.am.core.privpwd.VerifyPasswordEventListener;
import com.galtenex.am.core.saml.ISAMLService;
import com.galtenex.am.core.saml.SAMLService;
import com.galtenex.am.core.scheduler.ISchedulerService;
import com.galtenex.am.core.scheduler.SchedulerService;
import com.galtenex.am.core.tokenmgmt.GenericTokenService;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.MemoryTokenStore;
import com.galtenex.am.core.util.AmBootstrapCacheLoaderFactory;
import com.galtenex.am.core.util.JMXUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.util.attrtemplate.AttributeTemplates;
import com.galtenex.am.core.util.attrtemplate.AttributeTemplatesReader;
import com.galtenex.am.core.workflow.WorkflowService;
import com.galtenex.am.crypto.CryptoService;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.GUIDCombGenerator;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.infra.SegmentStoreController;
import com.galtenex.am.report.ReportService;
import com.galtenex.am.server.plugin.ProductModuleHandlersRegistrationPlugin;
import com.galtenex.am.server.radius.AMRadiusServer;
import com.galtenex.am.util.AbstractEhCacheEventListener;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.DerbyServer;
import com.galtenex.am.util.JndiDebugger;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.PropertiesUtil;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.db.C3P0ConnectionProvider;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.DbUtil;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.quartz.Trigger;

/**
 * Base implementation class for IServerContext.
 */
public class BaseServerContext implements IServerContext {

    // Touch SystemProperties before the logger is created
    static {
        // Static initializers run in source order, so this call finishes before the logger field
        // below is assigned; moving the block under the logger would reverse that.
        SystemProperties.getBuildVersion();
    }

    /**
     * Static because static helpers such as the licence upload and the handler-key parser log
     * through it as well.
     */
    private static Logger logger = Logger.getLogger(BaseServerContext.class);
    
    /**
     * Built from the class name so that prepareMainObjectCache finds and reuses a cache already
     * registered under this name in the cache manager instead of adding a second one.
     */
    private static final String MAIN_OBJECTS_CACHE_NAME = BaseServerContext.class.getName() + ".mainObjects";
    
    /**
     * Same naming scheme as the main objects cache; prepareModuleHandlerCache reuses an existing
     * cache with this name.
     */
    private static final String MODULE_HANDLERS_CACHE_NAME = BaseServerContext.class.getName() + ".moduleHandlers";

    /**
     * Created and initialized in start() after the authentication service, so it is null until
     * bootstrap gets that far.
     */
    private DynamicSessionCookieService dynamicSessionCookieService;

	private IBiometricService biometricService;

    /**
     * Exposed through getEventService; stopEventManager sets it to null, which is why the shutdown
     * event is reported before the event manager is stopped.
     */
    private IEventManager eventManager;

    /**
     * Created first in start() and asked to load plugins at every LoadStage; stopPluginManager
     * stops it and clears the field.
     */
    private PluginManager pluginManager;

    /**
     * Built in start() right after the event manager; plain field, null before start.
     */
    private IServerService serverService;

    private IAuthenticationService autheService;

    private PasswordService passService;

    /**
     * The single PersistenceManager instance that getPersistenceManager, getUpdateService and
     * getQueryService all return.
     */
    private PersistenceManager persistenceProvider;

    private ICryptoService cryptoService;

    private IAuthorizationService authzService;

    private IWorkflowService workflowService;

    /**
     * Created at the end of setupCryptoStuff, after the key caches are synced, and stopped early
     * in stop().
     */
    private SEKMaintainer sekMaintainer;

    private IEventNotifier eventNotifier;

    /**
     * Segment store controller built from the startup parameters right after the database data
     * update step.
     */
    private ISegmentService segmentService;

    // Report service
    private ReportService reportService;

    private IPinMailerService pinMailerService;

    private IDataProtectionService dataProtectionService;
    
    /**
     * Preloaded from token batches during start(); scheduleHousekeepingTask later reads the
     * default housekeeping tasks from it.
     */
    private CachedObjectRepository cachedObjectRepository;

    private IUCMService ucmService;
    
    private ISAMLService samlService;
    
    private IOAuthService oauthService;
    
    private IBulkJobService bulkJobService;
    
    private IContextualAuthnService contextualAuthnService;
    
    /**
     * Quartz-backed scheduler wrapper; jobs are scheduled by cluster name ("default-cluster",
     * "ucm-cluster") and startAllSchedulers runs only near the end of start().
     */
    private ISchedulerService schedulerService;

    /**
     * Ehcache manager from EhCacheConfigurator; both caches of this class are created in it, and
     * it is shut down last in stop().
     */
    private CacheManager cacheManager;
    
    /**
     * Daemon Timer created by startScheduler; it runs the Scheduler adapters added through
     * addTimerTask and the Timer-based UCM tasks.
     */
    private Timer serverTimer;

    /**
     * Maps each task to its Scheduler adapter so removeTimerTask can cancel it; a plain HashMap,
     * created by startScheduler.
     */
    private Map<IScheduledTask, Scheduler> timerTaskMap;

    /**
     * Four-thread pool used for the UCM tasks that addTimerTask_scheduleAtFixedRateForUCM
     * schedules; shut down with shutdownNow in stopScheduler.
     */
    private ScheduledExecutorService scheduledExecutorServiceUCM; // UCM

    /**
     * Maps each pool-scheduled UCM task to its ScheduledFuture so removeTimerTaskForUCM can cancel
     * it.
     */
    private Map<IScheduledTask, ScheduledFuture<?>> scheduledTaskMap; // UCM

    /**
     * Volatile so isStarted can be read without the lock in the double-checked tests of start and
     * stop; true only after every bootstrap step succeeded.
     */
    private volatile boolean started = false;

    /**
     * Set after a failed start; from then on getUpdateService, getQueryService and getCacheManager
     * throw instead of returning null.
     */
    private volatile boolean failedOnStart = false;

    /**
     * Loaded directly with systemPluginContext rather than through the plugin manager, and
     * unloaded by unloadSystemPlugin with the same context.
     */
    private IPlugin productModuleHandlersRegistrationPlugin;

    /**
     * Stays null when the optional plugin class cannot be found or instantiated;
     * startAaaSHandlersRegistrationPlugin then just logs and returns.
     */
    private IPlugin AaaSHandlerRegistrationPlugin;

    private PluginContext AaaSluginContext;

    private PluginContext systemPluginContext;

    /**
     * Non-null only when the system property dbDerbyServer.enabled was "true" at start; unloaded
     * near the end of stop().
     */
    private DerbyServer derbyServer;

    /* Handler class map for each object class */
    protected Map<String, Map<String, Class<? extends IModuleHandler>>> handlerClassMapMap = Collections.synchronizedMap(new HashMap<String, Map<String, Class<? extends IModuleHandler>>>());

    /** Module handlers cache */
    private Cache moduleHandlers;

    /** Class map for each interface class */
    protected Map<Class<?>, Map<String, Class<?>>> registedClassMapMap = Collections.synchronizedMap(new HashMap<Class<?>, Map<String, Class<?>>>());

    /**
     * The basic domain object. This object should not be modified once
     * created, to avoid needles synchronization.
     */
    private volatile IDomain basicDomain;

    /** Whether the session is server session, ie true if server is created */
    private volatile boolean hasServer = false;

    /**
     * Guards only the load-and-put of the domain in getDomain, so concurrent cache misses query
     * the database once; the fast path reads without it.
     */
    private Object lockDomain = new Object(); // lock to synchronize domain's
                                              // object caching

    private Object lockServer = new Object(); // lock to synchronize server's
                                              // object caching
    
    private Object lockUserReconciliation = new Object();
    
    /**
     * Shared by getUCMConfguration, startUCMBackgroundTask and UCMConfigurationCacheListener; Java
     * monitors are reentrant, so the listener can call getUCMConfguration while already holding
     * it.
     */
    private Object lockUCM = new Object(); // lock to synchronize UCMConfiguration's object caching
    
    /**
     * UUID of the domain, used as key in the main objects cache.
     */
    private volatile String domainUUID;
    
    /**
     * UUID of the server, used as key in the main objects cache.
     */
    private volatile String serverUUID;

    /**
     * UUID of the User Reconciliation Task.
     */
    private volatile String userReconcilitaionTaskUUID;
    
    /**
     * UUID of the UCMConfiguration, used as key in the main objects cache.
     */
    private volatile String ucmConfigurationUUID;
    
    /**
     * The main objects cache:
     * 
     * <pre>
     * Cache key        cache entry content
     * ------------------------------------------------
     * {Domain.UUID}    {Domain object}
     * {Server.UUID}    {Server object}
     * {object.UUID}    {corresponding object instance}
     * ------------------------------------------------
     * 
     * Replication Key  | Cache Entry
     * ------------------------------------------------
     * {Domain.UUID}    | {Domain.UUID}
     * {Server.UUID}    | {Server.UUID}
     * {Object.UUID}    | {Object.UUID}
     *                  |
     * </pre>
     */
    private Cache mainObjects;
    
    /**
     * Additional synchronized Set to store all MainObject cache replication keys. Replication keys can be any
     * object UUID that should not be removed on event.
     */
    private Set<String> mainObjectsReplKeys = new HashSet<String>();

    /** Map containing attribute templates*/
    private Map<String, Map<String, IAttributeDefinition>> templateAttrs = new HashMap<String, Map<String, IAttributeDefinition>>();
   
    /**
     * DB connection provider
     */
    private IDbConnectionProvider dbprovider;
   
    /**
     * Monitoring thread
     */
    private ServerMonitoringThread serverMonitoringThread;
    //UCM scheduled task
    private UCMCredentialVerifier verifier;
    
    /**
     * Together with the other UCM task fields, replaced by a new instance when the UCM
     * configuration changes. The updater and the checkout, checkin and CSV import tasks run on
     * serverTimer, while the verifier, expired-password, discovery and index tasks run on the UCM
     * pool, so each must be removed with the matching remove method.
     */
    private UCMCredentialUpdater updater;
    
    private UCMCheckoutOverdueTask checkoutOverdueTask;
    
    private UCMCheckinOverdueTask checkinOverdueTask;
    
    private UCMCsvImportTask csvImportTask;
    
    private UCMCredentialUpdaterExpiredPassword updaterPasswordExpired;
    
    private UCMAccountDiscoveryTask accountDiscoveryTask;
    
    private UCMIndexReconciliationTask indexReconciliationTask;

    /**
     * Returns null until start() reaches the authentication service step.
     */
    public DynamicSessionCookieService getDynamicSessionCookieService() {
        return dynamicSessionCookieService;
    }

    /**
     * Created eagerly so it exists before start; stop() clears its content and
     * setServerAuthzContext can replace the instance.
     */
    private ServerAuthzContext serverAuthzContext = new ServerAuthzContext();

    /**
     * Whether UCM module is enabled
     */
    private boolean isUCMEnabled;
    
	/**
	 * Created in start() after the UCM service; null before that.
	 */
	private ITokenService tokenService;
	    
	/**
	 * Whether UAM module is enabled
	 */
	private boolean isUAMEnabled;
	
    /**
     * Whether USO module is enabled
     */
    private boolean isUSOEnabled;
    
    /**
     * Built after the UCM background tasks; its background job is scheduled only when the USO
     * module is licensed.
     */
    private ESSONormalizedEntitlementService essoEntitlementNormalizedService;
    
    /**
     * Get the DB connection provider
     */
    public IDbConnectionProvider getDbConnectionProvider() {
    	// Null before start and again after stopPersistenceProvider closes the provider.
    	return this.dbprovider;
    }
    
    @Override
    public IPersistenceProvider getPersistenceManager() {
        // Unlike getQueryService, this returns the field as it is and does not throw after a
        // failed start.
        return persistenceProvider;
    }

    @Override
    public PasswordService getPasswordService() {
        return this.passService;
    }

    public int getServerIdInteger() {
        // Dereferences getCompleteServer directly, so it throws NullPointerException when no
        // server id is set or the server is not found.
        return getCompleteServer().getIdInteger();
    }

    @Override
    public final ISession getServerSession() {
        // The first call forces the server to load; a null result is returned as null so bootstrap
        // code can detect it, while later calls skip the lookup once hasServer is true.
        if (!hasServer) {
            if (getCompleteServer() == null) { // trigger server creation
                return null; // bootstrap fails
            }
            hasServer = true;
        }
        return Session.SERVER_SESSION;
    }


    @Override
    public IServer getCompleteServer() {
        // Lock-free fast path; the cache entry can expire (TTL one hour) or be evicted by
        // MainObjectChangesListener, after which the server is loaded again.
        Element el = serverUUID == null ? null : mainObjects.get(serverUUID);
        IServer s = el == null ? null : (IServer) el.getValue();
        if (s == null) {
            // Double-checked under lockServer so only one thread queries the repository after a
            // miss.
            synchronized (lockServer) {
                el = serverUUID == null ? null : mainObjects.get(serverUUID);
                s = el == null ? null : (IServer) el.getValue();
                // With no configured server id nothing is loaded and null is returned.
                if (s == null && getServerId()!=null) {
                    s = ServerRepository.getInstance().findCompleteServerById(getServerId());
                    if (s != null) {
                        // Recording the UUID lets later calls hit the cache and lets the change
                        // listener evict this entry by the same UUID on modify or delete.
                        serverUUID = s.getUUID();
                        el = new Element(serverUUID, s);
                        mainObjects.put(el);
                    }
                }
            }
        }
        return s;
    }

    @Override
    public String getHomeDir() {
        return SystemProperties.getHomeDir();
    }

    @Override
    public String getServerId() {
        return SystemProperties.getServerId();
    }

    @Override
    public IDomain getBasicDomain() {
        // Returns the domain object created during start; unlike getDomain it is never reloaded
        // after changes.
        return this.basicDomain;
    }

    @Override
    public IDomain getDomain() {
        // Before prepareMainObjectCache has run there is no cache, so null is returned instead of
        // loading.
        if (mainObjects == null) {
            return null;
        }
        // domainUUID is set by createDomain; the cache entry expires after one hour or on a domain
        // change event, and is then rebuilt here.
        Element el = mainObjects.get(domainUUID);
        if (el == null) { 
            // Load the domain into the cache if it is not cached
            synchronized (lockDomain) {
                el = mainObjects.get(domainUUID);
                if (el == null) {
                    // findObjectByUUID may return a partial object, so getCompleteObject is called
                    // to obtain the full domain before caching it.
                    IDomain d = (IDomain) getQueryService().findObjectByUUID(getServerSession(),domainUUID, null);
                    d = (IDomain) getQueryService().getCompleteObject(getServerSession(), d, null, null);
                    el = new Element(domainUUID, d);
                    mainObjects.put(el);
                }
            }
        }
        // The cached copy is shared by all callers until it is evicted.
        return (IDomain) el.getValue();
    }
    
    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String getPluginDir() {
        return SystemProperties.getPluginDir();
    }

    @Override
    public String getWorkDir() {
        return SystemProperties.getWorkDir();
    }

    @Override
    public final long getServerCurrentLocalTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public final Date getServerCurrentLocalTime() {
        return new Date(getServerCurrentLocalTimeMillis());
    }

    /**
     * Runs the whole bootstrap once: the started flag is tested before and inside
     * synchronized(this), so concurrent callers block and later calls return immediately. Steps
     * are ordered by dependency, for example caches before persistence and domain before server.
     * Any Throwable rolls back through stop(true) and marks the context as failed.
     */
    public void start(Map<String, String> startupParams) throws SystemException {

        if (!isStarted()) {
            synchronized (this) {
                if (!isStarted()) {
                    try {
                        if (JndiDebugger.isEnabled()) {
                            JndiDebugger.debug();
                        }
                        
                        // Only a warning; startup continues on a single core.
                        int cores = Runtime.getRuntime().availableProcessors();
                        if (cores <= 1) {
                            String message = "AM Server recommended requirement is dual-core or more processor. Your current processor is single-core.";
                            logger.warn(message);
                            System.out.println("WARNING: " + message);
                        }

                        logger.info("Starting plugin service ...");
                        // Created before the database is touched, so plugins of the
                        // ServerContextStart stage run before any storage exists.
                        pluginManager = new PluginManager(this);
                        pluginManager.start();
                        pluginManager.loadPlugins(IPluginContext.LoadStage.ServerContextStart);

                        // Runs before the connection provider is created so an embedded Derby
                        // database is already listening when the provider connects.
                        startDerby();

                        dbprovider = DbConnectionProviderFactory.newConnectionProvider(startupParams);
                        // May set the system property am.domain.store.dialect, so it must run
                        // before the persistence manager is created below.
                        configureHibernateDialect(dbprovider);
                        DbSchemaValidator schemaValidator = new DbSchemaValidator(this, dbprovider);
                        // Validation comes before the caches and the persistence manager, so a
                        // schema mismatch aborts bootstrap early.
                        schemaValidator.validate();

                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterSchemaValidation);

                        // The cache manager is needed by the cache loaders and by
                        // prepareMainObjectCache and prepareModuleHandlerCache further on.
                        this.cacheManager = EhCacheConfigurator.configure(this, dbprovider, startupParams);

                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterEhcacheConfiguration);

                        // Each LoadStage is announced twice, to the plugin manager and to the
                        // bootstrap cache loaders, always in that order.
                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterEhcacheConfiguration);
                        
                        logger.info("Starting persistence service ...");
                        // From here on getQueryService and getUpdateService return a usable
                        // service.
                        this.persistenceProvider = new PersistenceManager(this, startupParams);

                        DbDataUpdaterLauncher dataUpdaterLauncher = new DbDataUpdaterLauncher(this);
                        // Data updates run against the freshly created persistence manager before
                        // any service reads domain data.
                        dataUpdaterLauncher.validateAndUpdate();
                        
                        this.segmentService = new SegmentStoreController(this, startupParams);
                        
                        if (SystemProperties.isEHCacheJMXEnabled()) {
                            // Optional JMX registration of the cache manager, controlled by a
                            // system property.
                            JMXUtil.registerEHCache(getCacheManager(), true);
                        }

                        // Prepare main objects cache
                        prepareMainObjectCache();
                        
                        // Prepare module handlers cache
                        prepareModuleHandlerCache();
                        
                        logger.info("Starting event service ...");
                        // The event manager class name comes from system properties and defaults
                        // to LocalEventManager; both caches were prepared above because the
                        // listeners added later work on them.
                        this.eventManager = IEventManager.Factory.newInstance(SystemProperties.getEventManagerClass(LocalEventManager.class.getName()), this, startupParams);
                        
                        // Registered before any scheduled task can run, so their Started and
                        // Completed events are already observed.
                        registerScheduledTaskEvent();
                        
                        logger.info("Starting server service ...");
                        this.serverService = new ServerService(this);

                        logger.info("Starting crypto service ...");
                        this.cryptoService = new CryptoService(this);

                        logger.info("Starting authorization service ...");
                        this.authzService = new AuthorizationService();

                        logger.info("Starting cached object repository ...");
                        this.cachedObjectRepository = new CachedObjectRepository(this, startupParams);
                        // Preloads repository content so later lookups, such as the housekeeping
                        // tasks, are served from the repository cache.
                        this.cachedObjectRepository.preloadFromTokenBatches();
                      
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterBasicServices);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterBasicServices);
                        
                        createDomain(); // must create internal domain object first before server
                        createServerUser();
                        createServer();
                        // Runs after createServer; it throws only when a server id was specified
                        // but could not be found, which aborts bootstrap.
                        resolveServerId();
                        // Needs the server session and the complete server object, so it must
                        // follow server creation.
                        CR0247uploadLicenceFile(this);
                        
                        this.eventNotifier = new DefaultEventNotifier(this, startupParams);
                        
                        // The Timer must exist before any addTimerTask call and before the
                        // Timer-based UCM tasks.
                        startScheduler(); // Start our own scheduler
                        
                        logger.info("Starting scheduler service ...");  //Start quartz scheduler
                        // Must exist before scheduleHousekeepingTask and the UCM and ESSO jobs are
                        // scheduled; its schedulers are started only at the end.
                        this.schedulerService = new SchedulerService(this);
                        
                        startUCMScheduledThreadPool(); // UCM Start UCM Scheduled Thread Pool
                        
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterDomainAndServer);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterDomainAndServer);
                        
                        // Registers the product handler classes, which createNewModuleHandler
                        // needs before any module handler can be built.
                        startProductModuleHandlersRegistrationPlugin();

                        // Loads attribute templates from listed files into templateAttrs before
                        // the module handler change listener is attached.
                        startAttributeTemplatesRegistration();
                        // Add module handler changes listener (local)
                        // Use listener to remove module handler from cache on
                        // module changes, which also handles object deletion.
                        this.eventManager.addEventListener(new EventCategoryTypePair[] {
                                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.Add),
                                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.Modify),
                                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.Delete) }, new ModuleHandlerChangesListener());

                        // Later stages can rely on product handler classes and attribute templates
                        // being registered.
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterModuleHandlersRegistration);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterModuleHandlersRegistration);
                        
                        this.reportService = new ReportService();

                        // Creates the system key provider, syncs keys and starts the key
                        // maintainer; plugins at the AfterCrypto stage run after it.
                        setupCryptoStuff(startupParams); // including component
                                                         // key info api
                                                         // initialization
                                                         
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterCrypto);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterCrypto);
                        
                        // Registers login handler classes listed on the domain, so it must follow
                        // crypto setup and precede the authentication service.
                        loadRegisteredCustomHandlers();
                        
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterCustomHandlersRegisration);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterCustomHandlersRegisration);

                        logger.info("Starting authentication service ...");
                        // Created only after custom login handler classes are registered.
                        this.autheService = new AuthenticationService(this);

                        this.dynamicSessionCookieService = new DynamicSessionCookieService();
                        this.dynamicSessionCookieService.init(this);

                        this.passService = new PasswordService(this);

                        logger.info("Starting data protection service ...");
                        this.dataProtectionService = new DataProtectionService(this);

                        logger.info("Starting workflow service ...");
                        this.workflowService = new WorkflowService(this, startupParams);

                        logger.info("Starting pinmailer service ...");
                        this.pinMailerService = new PinMailerService(this);
                        
                        logger.info("Starting UCM service ...");
                        this.ucmService = new UCMService(this);
                        
                        logger.info("Starting Token service ...");
                        this.tokenService = new GenericTokenService(this);
                        
                        logger.info("Starting bulk job service ...");
                        this.bulkJobService = new BulkJobService(this);
                        
                        logger.info("Starting SAML service ...");
                        // SAML failures are tolerated: on any Throwable the service is left null
                        // and bootstrap continues, so getSAMLService callers must handle null.
                        try {
                            this.samlService = new SAMLService(this);
                            ((SAMLService)this.samlService).initialize();
                        } catch (Throwable e) {
                            logger.error("Failed to start SAML Service, continue AM bootstrap without SAML feature", e);
                            this.samlService = null;
                        }
                        
                        logger.info("Starting OAuth service ...");
                        // Same tolerance as SAML: a failed OAuth service leaves getOAuthService
                        // returning null.
                        try {
                            this.oauthService = new OAuthService(this);
                        } catch (Throwable e) {
                            logger.error("Failed to start OAuth Service, continue AM bootstrap without OAuth feature", e);
                            this.oauthService = null;
                        }
                        
                        logger.info("Starting Biometric service ...");
                        this.biometricService = new BiometricServiceImpl(this);
                        
                        logger.info("Starting Contextual Authentication service ...");
                        this.contextualAuthnService = new ContextualAuthnService(this);
                        
                        pluginManager.loadPlugins(IPluginContext.LoadStage.After2ndLevelServices);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.After2ndLevelServices);
                        
                        // The GUID generator is initialized before InitData creates server data.
                        GUIDCombGenerator.init(this);
                        InitData.initServerData(this);

                        // Optional plugin; if its class is absent bootstrap continues without it.
                        startAaaSHandlersRegistrationPlugin();
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterInitData);
                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterInitData);
                        
                        // Must run after InitData, since it reads the ESSO server configuration
                        // and a realm from the database.
                        setDefaultPam();
                        
                        // Reads the licence and server flags itself; failure to start is logged
                        // and does not abort bootstrap.
                        startRadiusServer();
                        
                        // Add main object changes listener
                        // Use listener to remove main objects from cache on server / domain changes.
                        this.eventManager.addEventListener(
                                new EventCategoryTypePair[] { EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, 
                                    EnumConstant.EventType.Persistence.Modify),
                                    EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, 
                                        EnumConstant.EventType.Persistence.Delete) }, 
                                new MainObjectChangesListener());
                        
                        // The licence is read once here and drives the UCM, USO and UAM flags, the
                        // SMS token store, the E2EEABASE setting and the UCM and ESSO background
                        // tasks below.
                        LicenceModule.Licence licence = LicenceModule.getLicence(this, getCompleteServer());
                        if (licence.getUCMModule().isEnabled()) {
                            // The flag and the four UCM event listeners are set only when the UCM
                            // module is licensed; otherwise isUCMEnabled stays false.
                            isUCMEnabled = true;
                            CheckinEventListener onCheckinEventListener = new CheckinEventListener(this);
                            ManualUpdatePasswordEventListener manualUpdatePasswordListener = new ManualUpdatePasswordEventListener(this);
                            VerifyPasswordEventListener verifyPasswordEventListener = new VerifyPasswordEventListener(this);
                            OnPasswordSafeBackupPDFPasswordChangeEventListener onPasswordSafeBackupPDFPasswordChangeEventListener = new OnPasswordSafeBackupPDFPasswordChangeEventListener(this);
                            this.eventManager.addEventListener(onCheckinEventListener.getFilter(), onCheckinEventListener);
                            this.eventManager.addEventListener(manualUpdatePasswordListener.getFilter(), manualUpdatePasswordListener);
                            this.eventManager.addEventListener(verifyPasswordEventListener.getFilter(), verifyPasswordEventListener);
                            this.eventManager.addEventListener(onPasswordSafeBackupPDFPasswordChangeEventListener.getFilter(), onPasswordSafeBackupPDFPasswordChangeEventListener);
                        } // if (licence.getUCMModule().isEnabled())
                        
                        if (licence.getUSOModule().isEnabled())
                            isUSOEnabled = true;
                        
						if (licence.getUAMModule().isEnabled())
							isUAMEnabled = true;
							
                        // Requires the scheduler service and the preloaded cached object
                        // repository created earlier.
                        scheduleHousekeepingTask();
                        
                        // Set global connection pool configuration, if any
                        setLdapConnectionPoolSystemProperties();

                        // Instantiate the memory token store when SMS tokens are licensed
                        if (licence.getUASModule().isEnabled()) {
                            // The vendor match is exact and case-sensitive; only the vendor "SMS"
                            // creates the memory token store.
                            String[] tokenVendors = licence.getUASModule().getTokenVendors();
                            for (String tokenVendor : tokenVendors) {
                                if (tokenVendor.equals("SMS")) {
                                    MemoryTokenStore.getInstance(this);
                                    logger.info("SMS OTP MemoryTokenStore instantiated");
                                }
                            }
                        }

                        // Start monitoring thread
                        ServerMonitoringThread monitor;
                        // A daemon thread, so it does not keep the JVM alive; uncaught exceptions
                        // go to the monitor's own handler.
                        monitor = new ServerMonitoringThread(this, null);
                        Thread thread = new Thread(monitor, "ServerMonitoring");
                        thread.setDaemon(true);
                        thread.setUncaughtExceptionHandler(monitor.uncaughtExceptionHandler);
                        thread.start();
                        this.serverMonitoringThread = monitor;

                        // The attribute is cast to String and only the exact value "true" enables
                        // the login module preauthentication.
                        String e2eea = (String)licence.getUASModule().getAttributes().get("E2EEABASE");
                        if ("true".equals(e2eea)) {
                            initializeSafenetPHEFTLoginModule();
                            logger.info("SafenetPHEFTLoginModule initialized");
                        }
                        
                        // UCM background task
                        if (licence.getUCMModule().isEnabled())
                        {
                            // Both steps run only when UCM is licensed; startUCMBackgroundTask
                            // also attaches the UCM configuration cache listener.
                            startUCMBackgroundTask();
                            scheduleUCMBackgroundTask();
                        }
                        
                        // Created in every case; only its background job depends on the USO
                        // licence.
                        this.essoEntitlementNormalizedService = new ESSONormalizedEntitlementService(this);
                       
                        if (licence.getUSOModule().isEnabled())
                            startESSOBackgroundTask();
                        
                        // Start all module handlers that needs to be automatically started
                        startModuleHandlersAutomatically();
                        
                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterAutomaticStartOfModuleHandler);

                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterAutomaticStartOfModuleHandler);
                        
                        // Start the schedulers
                        ((SchedulerService) this.schedulerService).startAllSchedulers();

                        // The flag is set before the Started event is reported, so listeners
                        // reacting to that event already see isServerStarted() as true.
                        this.started = true;
                        reportServerStartedEvent(); // MUST BE THE LAST EVENT TO REPORT
                        logger.info("Server Context started. Version " + SystemProperties.getBuildVersion());

                        pluginManager.loadPlugins(IPluginContext.LoadStage.AfterServerStarted);
                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.AfterServerStarted);
                        pluginManager.loadPlugins(IPluginContext.LoadStage.ServerContextEnd);
                        AmBootstrapCacheLoaderFactory.load(IPluginContext.LoadStage.ServerContextEnd);
                    } catch (Throwable e) {
                        // stop(true) ignores the started flag, which is still false here, so
                        // partly built services are torn down. Only after that is failedOnStart
                        // set.
                        logger.error("Error encountered when starting server:", e);
                        e.printStackTrace();
                        stop(true);
                        this.failedOnStart = true;
                        
                        // With catch-all bootstrap enabled the failure is only logged, and callers
                        // see null services or exceptions from the getters guarded by
                        // failedOnStart.
                        if (!SystemProperties.isCatchAllInBootstrap()) {
                            throw new SystemException("Failed to start server", e);
                        } else {
                            logger.warn("Catch all throwables are enabled, the server will not propagate exception to webapp server, client API call may get an unexpected behaviour");
                            System.err.println("Catch all throwables are enabled, the server will not propagate exception to webapp server, client API call may get an unexpected behaviour");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A single OnScheduledTaskRun listener receives the Started and Completed events of
     * housekeeping, the key maintainer and every UCM task, plus the key maintainer Initialize
     * event.
     */
    private void registerScheduledTaskEvent() {
        eventManager.addEventListener(new EventCategoryTypePair[] {
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Housekeeping, EnumConstant.EventType.Housekeeping.Started),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Housekeeping, EnumConstant.EventType.Housekeeping.Completed),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.KeyMaintainer, EnumConstant.EventType.KeyMaintainer.Started),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.KeyMaintainer, EnumConstant.EventType.KeyMaintainer.Completed),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.KeyMaintainer, EnumConstant.EventType.KeyMaintainer.Initialize),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckoutOverdueTaskStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckoutOverdueTaskCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckinOverdueTaskStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckinOverdueTaskCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredUpdaterStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredUpdaterCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredUpdaterPaswdExpStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredUpdaterPaswdExpCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredVerifierStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredVerifierCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CsvImportTaskStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CsvImportTaskCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.AccountDiscoveryStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.AccountDiscoveryCompleted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.IndexReconciliationStarted),
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.IndexReconciliationCompleted)
            }, new OnScheduledTaskRun());
        logger.info(" ScheduledTaskViewEventListener registered");
    }

    
    /**
     * Only the mode S_FATAL_ID_SPECIFIED_NOT_FOUND is fatal; every other resolution result lets
     * bootstrap continue.
     */
    private void resolveServerId() throws SocketException {
        String serverId = getServerId();
        ServerResolution.ResolutionResult s = ServerResolution.resolveServerId(serverId);
        if (s.mode == ServerResolution.ResolutionMode.S_FATAL_ID_SPECIFIED_NOT_FOUND) {
            throw new SystemException.SecurityException("Failed to resolve server instance");
        }
    }

    /**
     * Uploads a licence from the file named by am.licence.upload-file: an absent or empty property
     * does nothing, and a missing path or a directory only logs a warning. The key is saved on the
     * server only when verification reports no problems.
     */
    private static void CR0247uploadLicenceFile(IServerContext cx) throws IOException {
        logger.info("Checking for uploading licence files in system property am.licence.upload-file");
        File licfile = null;
        String filename = System.getProperty("am.licence.upload-file");
        if (filename != null && filename.length() > 0) {
            licfile = new File(filename);
            if (!licfile.exists() || licfile.isDirectory()) {
                logger.warn("The licence file specified by " + filename + " does not exist or is a directory.");
                return;
            }
        }
        if (licfile == null) {
            return;
        }
        
        FileInputStream fin = new FileInputStream(licfile);
        String lickey = LicenceModule.FileFormat.readLicenceKey(fin);
        fin.close();
        Map<String, String> map = LicenceModule.verifyLicenceKey(lickey);
        // Verification returns a map of problems, so an empty map means success; any entry aborts
        // the upload after each problem is logged.
        if (map.size() > 0) {
            logger.fatal("Uploading licence key failed ...");
            for (String k1 : map.keySet()) {
                logger.error("* " + k1 + ": " + map.get(k1));
            }
            return;
        }
        
        // Edit-then-save: edit returns an editable server object, and the licence key is persisted
        // only by the save call.
        IEditableServer svr = (IEditableServer) cx.getUpdateService().edit(cx.getServerSession(), cx.getCompleteServer(), null);
        svr.setLicenceKey(lickey);
        cx.getUpdateService().save(cx.getServerSession(), svr, null);
        
        // The file is deleted after a successful upload so the next start does not upload it
        // again; a failed delete only logs a warning.
        if (!licfile.delete()) {
            logger.warn("Failed to remove licence file " + licfile + "; please remove it manually");
        }
        
        logger.info("Uploaded licence key from " + licfile);
    }

    /**
     * Order matters: the system key provider is created, the key repository cache is synced with
     * the database, the crypto service builds its key info sets, and only then does the key
     * maintainer start.
     */
    private void setupCryptoStuff(Map<String, String> startupParams) {
        InitData.createSystemKeyProvider(this);
        KeyRepository.getInstance().syncCacheWithDatabase();
        ((CryptoService) getCryptoService()).initializeKeyInfoSets();

        logger.info("Starting key maintainer ...");
        this.sekMaintainer = new SEKMaintainer(this, startupParams);
    }

    /**
     * The domain UUID becomes a replication key, so a domain change event triggers a cache removal
     * event even when the domain is not cached; the domain id is also published through
     * SystemProperties.
     */
    private void createDomain() {
        IDomain dom = InitData.createInitialDomain(this);
        this.basicDomain = dom;
        this.domainUUID = dom.getUUID();
        addMainObjectsReplicationKey(domainUUID);
        SystemProperties.setDomainId(dom.getId());
    }
    
    /**
     * The comparison ignores case, so "TRUE" also enables Derby; an unset property leaves it
     * disabled.
     */
    private void startDerby() {
        if ("true".equalsIgnoreCase(System.getProperty("dbDerbyServer.enabled"))) {
            logger.info("Starting Derby ...");
            derbyServer = new DerbyServer();
            derbyServer.load();
        } else {
            logger.info("Not starting Derby, disabled ...");
        }
    }

    private void createServer() {
        InitData.initServerSystem(this);
        logger.info("Generating server session ...");
    }

    /**
     * The Timer is a daemon so it cannot keep the JVM alive; the task map is replaced by a new
     * empty map on each call.
     */
    private void startScheduler() {
        logger.info("Starting server scheduler ...");
        this.serverTimer = new Timer("AM Scheduler", true);
        this.timerTaskMap = new HashMap<IScheduledTask, Scheduler>();
    }
    
    /**
     * Start ScheduledThreadPool for UCM
     * This is basically instantiation steps
     */
    private void startUCMScheduledThreadPool() {
        // The pool size is fixed at four threads even though up to four UCM tasks share it, and
        // the counter passed to the thread factory starts at zero.
        logger.info("Starting UCM Scheduled Thread Pool");
        int taskCount = 4;  //minimum for 4 background task
        AtomicInteger atomicInteger = new AtomicInteger(0);
        this.scheduledExecutorServiceUCM = Executors.newScheduledThreadPool(taskCount, new UCMThreadFactory("UCM Scheduled Thread Pool", atomicInteger));
        this.scheduledTaskMap = new HashMap<IScheduledTask, ScheduledFuture<?>>();
    }

    /**
     * Loaded directly rather than through the plugin manager; the context is kept so
     * unloadSystemPlugin can pass the same one.
     */
    private void startProductModuleHandlersRegistrationPlugin() {
        logger.info("Creating system plugin ...");
        productModuleHandlersRegistrationPlugin = new ProductModuleHandlersRegistrationPlugin();
        systemPluginContext = new PluginContext(this, null, null, productModuleHandlersRegistrationPlugin, ProductModuleHandlersRegistrationPlugin.class.getName());
        productModuleHandlersRegistrationPlugin.load(systemPluginContext);
    }
    
    /**
     * The plugin class is resolved by name at run time; if it cannot be loaded or instantiated,
     * the context logs at info level and continues without it.
     */
    private void startAaaSHandlersRegistrationPlugin() {
        logger.info("Creating AaaS plugin ...");
        Class aaasCls = null;
        try {
            aaasCls = Class.forName("com.galtenex.AaaS.AaaSPlugin");
        } catch (Throwable e) {
            logger.info("AaaS plugin not found ... " + e.getClass().getName() + ": " + e.getMessage());
            return;
        }
        try {
            // newInstance requires an accessible no-argument constructor; any failure here is also
            // caught and only logged.
            AaaSHandlerRegistrationPlugin = (IPlugin) aaasCls.newInstance();
            AaaSluginContext = new PluginContext(this, null, null, AaaSHandlerRegistrationPlugin, "AaaSPlugin");
            AaaSHandlerRegistrationPlugin.load(AaaSluginContext);
        } catch (Throwable e) {
            logger.info("AaaSPlugin not loaded, " + e.getClass().getName() + ": " + e.getMessage());
            return;
        }
    }
    
    /**
     * loadListedFiles may return null, in which case no templates are registered; a template whose
     * object class and id repeat an earlier one replaces it.
     */
    private void startAttributeTemplatesRegistration() {
        logger.info("Loading attribute templates...");
        AttributeTemplates def = AttributeTemplatesReader.loadListedFiles();
        if (def != null) {
            List<IAttributeTemplate> templates = AttributeTemplatesReader.createAttributeTemplates(def);
            for (IAttributeTemplate template : templates) {
                addAttributeDefinitionsFromTemplate(template);
            }
        }
    }
    
    @Override
    public void loadRegisteredCustomHandlers() {
        logger.info("Loading custom module handlers ...");
        IDomain dom = getDomain();
        List<IDomain.ModuleHandlerBean> mhBeans = dom.getModuleHandlerBeans();
        logger.info("IDomain.ModuleHandlerBeans " + mhBeans.size());
        for (IDomain.ModuleHandlerBean b : mhBeans) {
            logger.info("IDomain.ModuleHandlerBean " + b.implementedInterface + ' ' + b.implementation + ' '
                    + b.implementedInterface.equals(ILoginHandler.class));
            if (b.implementedInterface.equals(ILoginHandler.class)) {
                addLoginModuleHandlerClass(b.implementation);
            }
        }
    }
    
    /**
     * Both default tasks are read from the cached object repository and scheduled on
     * "default-cluster". The listener then reschedules a task whenever any HousekeepingTask object
     * is modified.
     */
    private void scheduleHousekeepingTask() {
        IHousekeepingTask task = (IHousekeepingTask) getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingTask, "DefaultHousekeepingTask", null);
        Trigger trigger = task.getJobTrigger();
        getSchedulerService().scheduleJob("default-cluster", HousekeepingSchedJob.class, trigger);
        
        task = (IHousekeepingTask) getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingTask, "DefaultUserReconciliationTask", null);
        trigger = task.getJobTrigger();
        getSchedulerService().scheduleJob("default-cluster", UserReconciliationSchedJob.class, trigger);
    
        getEventService().addEventListener(new EventCategoryTypePair[]{EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.Modify)}, new IEventListener(){
            @Override
            public void eventReported(IEvent event) {
                if (EnumConstant.ObjectClass.HousekeepingTask.equals(event.getTargetClass())) {
                    // The modified task is read through the query service and completed, so the
                    // trigger reflects the saved change.
                    IHousekeepingTask task = (IHousekeepingTask) BaseServerContext.this.getQueryService().findObjectByUUID(BaseServerContext.this.getServerSession(),event.getTargetUUID(), null);
                    task = (IHousekeepingTask) BaseServerContext.this.getQueryService().getCompleteObject(BaseServerContext.this.getServerSession(),task, null, null);
                    Trigger trigger = task.getJobTrigger();
                    // Only the id "DefaultHousekeepingTask" maps to HousekeepingSchedJob; every
                    // other housekeeping task id is scheduled as the user reconciliation job.
                    if (task.getId().equals("DefaultHousekeepingTask"))
                        BaseServerContext.this.getSchedulerService().scheduleJob("default-cluster", HousekeepingSchedJob.class, trigger);
                    else
                        BaseServerContext.this.getSchedulerService().scheduleJob("default-cluster", UserReconciliationSchedJob.class, trigger);
                }
            }
        });
    }
    
    /**
     * Schedules the UCM video job on "ucm-cluster" with the trigger taken from the current UCM
     * configuration.
     */
    private void scheduleUCMBackgroundTask() {
        UCMConfiguration config = getUCMConfguration();
        Trigger trigger=config.getJobTriggerUCMVideoConverter();
        getSchedulerService().scheduleJob("ucm-cluster", UCMVideoUpdater.class, trigger);
    }

    /**
     * Starts only if the property am.radius.enabled is true (default true), the UAS module is
     * licensed, the server enables RADIUS and maxRadiusClient is above zero. For example, a
     * licence with maxRadiusClient 0 keeps the server off and logs why.
     */
    private void startRadiusServer() {
        LicenceModule.Licence licence = LicenceModule.getLicence(this, getCompleteServer());
        int maxRadiusClient = licence.getUASModule().getMaxRadiusClient();
        boolean isRadiusEnabled = MapUtil.getPropertyAsBoolean(System.getProperties(), "am.radius.enabled", true) && licence.getUASModule().isEnabled() && getCompleteServer().isRadiusServerEnabled();
        if (isRadiusEnabled && maxRadiusClient > 0) {
            try {
                AMRadiusServer.getInstance().start();
                logger.info("Radius server started");
            } catch (Exception e) {
                logger.error("Failed to start radius server", e);
            }
        } else {
            logger.info("Radius server not enabled: UASLicence=" + licence.getUASModule().isEnabled() + " radiusServer=" + isRadiusEnabled + " maxClients=" + maxRadiusClient);
        }

    }

    /**
     * The event has no target object; it is attributed to the server user and server session and
     * marked successful.
     */
    private void reportServerStartedEvent() {
        IEvent evt = new Event(null, EnumConstant.EventCategoryTO.Server, EnumConstant.EventType.Server.Started,
                null, null, User.SERVER_USER, TypeUtil.listSingleValue(Session.SERVER_SESSION));
        evt.setResult(EventResult.SUCCESSFUL);
        getEventService().reportEvent(evt);
    }

	/**
	 * The attribute is written only when it has no value, so an existing default PAM set by an
	 * administrator is kept across restarts.
	 */
	private void setDefaultPam() {
		ServerRepository sr = ServerRepository.getInstance();
		IConfiguration conf = sr.findConfigurationById(getServerSession(), "ESSOServerConfiguration", true, null);
		if (conf.getAttributeBaseObjectValueWithDefault("AM4_DEFAULT_PAM") == null) {
			Configuration essoServerConfig = (Configuration) getUpdateService().edit(getServerSession(), conf, null);
			essoServerConfig.setAttribute("AM4_DEFAULT_PAM", RealmRepository.getInstance().findAuthnRealmById("40151"));
			getUpdateService().save(getServerSession(), essoServerConfig, null);
		}
	}

    private void createServerUser() {
        IUser u = User.SERVER_USER;
    }

    /**
     * Tears down in dependency order, each step catching its own exceptions so one failure does
     * not skip later steps. The shutdown event goes out while the event manager still runs, and
     * the cache manager goes last.
     */
    private void stop(boolean ignoreStartedFlag) {

        if (isStarted() || ignoreStartedFlag) {
            synchronized (this) {
                if (isStarted() || ignoreStartedFlag) {

                    reportServerShutdownEvent();
                    stopRadiusServer();
                    stopPluginManager();
                    stopSEKMaintainer();
                    stopBulkJobService();
                    unloadSystemPlugin();
                    stopScheduler();
                    stopMonitoringThread();
                    // The first pass keeps user store, key provider and configuration handlers
                    // alive while other handlers and the event manager stop; the second call
                    // below, with no exclusions, then removes them.
                    stopAllHandlers(EnumConstant.ObjectClass.UserStore, EnumConstant.ObjectClass.KeyProvider, EnumConstant.ObjectClass.Configuration);
                    stopEventManager();
                    stopAllHandlers();
                    stopPersistenceProvider();
                    stopCacheManager();
                    if (derbyServer != null) {
                        derbyServer.unload();
                    }
                    serverAuthzContext.clear();
                    // Reset only after every step, so a concurrent stop waiting on the lock finds
                    // started false and does nothing.
                    this.started = false;
                }
            }
        }
    }

    /**
     * Does nothing unless the server has started.
     */
    public void stop() {
        stop(false);
    }

    /**
     * The field is cleared even if shutdown throws, so after a failed start getCacheManager throws
     * instead of returning a dead manager.
     */
    private void stopCacheManager() {
        try {
            if (cacheManager != null) {
                logger.info("Stopping cache manager...");
                cacheManager.shutdown();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping cache manager", t);
        } finally {
            cacheManager = null;
        }
    }

    private void stopEventManager() {
        try {
            if (eventManager != null) {
                logger.info("Stopping event manager...");
                eventManager.stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping event manager", t);
        } finally {
            eventManager = null;
        }
    }
    
    /**
     * Casts the service to IModuleFeature.IStopable; any exception is logged and the field is
     * still cleared.
     */
    private void stopBulkJobService() {
        try {
            if (bulkJobService != null) {
                logger.info("Stopping bulk job service...");
                ((IModuleFeature.IStopable)bulkJobService).stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping bulk job service", t);
        } finally {
            bulkJobService = null;
        }
    }
    
    /**
     * A call with no arguments passes an empty array, not null, so nothing is excluded; keys that
     * cannot be parsed yield a null object class and are removed too.
     */
    private void stopAllHandlers(EnumConstant.ObjectClass... excluded) {
        try {
            Set<EnumConstant.ObjectClass> excludedSet = excluded != null?new HashSet<EnumConstant.ObjectClass>(Arrays.asList(excluded)):new HashSet<EnumConstant.ObjectClass>(0);
            if (moduleHandlers != null && moduleHandlers.getSize() > 0) {
                // Copy original keys before removing handlers from the cache
                List<String> keys = new ArrayList<String>(moduleHandlers.getKeysWithExpiryCheck());
                for (String handlerKey : keys) {
                    try {
                        EnumConstant.ObjectClass oc = extractObjectClassFromHandlerKey(handlerKey);
                        if (oc != null && excludedSet.contains(oc)) {
                            continue;
                        }
                        // Passing false suppresses cache replicator notification, so a local
                        // shutdown does not remove handlers on other nodes.
                        removeModuleHandler(handlerKey, false);
                    } catch (Throwable t) {
                        logger.warn("Exception occured when stopping handler " + handlerKey, t);
                    }
                }
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping module handlers", t);
        }
    }
    
    /**
     * Only the text before the first colon is parsed, so "LoginModule:ldap1::store" yields
     * LoginModule; an unknown name makes valueOf throw, which is logged, and null is returned.
     */
    private static EnumConstant.ObjectClass extractObjectClassFromHandlerKey(String handlerInstanceKey) {
        EnumConstant.ObjectClass oc = null;
        try {
            oc = EnumConstant.ObjectClass.valueOf(handlerInstanceKey.split(":", 2)[0]);
        } catch (Throwable t) {
            logger.info("Exception occured when extracting objectclass from handler key: " + handlerInstanceKey, t);
        }
        return oc;
    }
    
    /**
     * The persistence manager is stopped before the connection provider it uses is closed; each
     * field is cleared in its finally block.
     */
    private void stopPersistenceProvider() {
        try {
            if (persistenceProvider != null) {
                logger.info("Stopping persistence provider...");
                persistenceProvider.stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping persistence provider", t);
        } finally {
            persistenceProvider = null;
        }
        try {
            if (dbprovider != null) {
                logger.info("Stopping DB provider...");
                dbprovider.close();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping DB provider", t);
        } finally {
            dbprovider = null;
        }
    }
    
    private void stopPluginManager() {
        try {
            if (pluginManager != null) {
                logger.info("Stopping plugin manager...");
                pluginManager.stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping plugin manager", t);
        } finally {
            pluginManager = null;
        }
    }

    /**
     * Stops RADIUS only if its singleton reports that it is running.
     */
    private void stopRadiusServer() {
        try {
            if(AMRadiusServer.getInstance().isStarted()) {
                logger.info("Stopping Radius server...");
                AMRadiusServer.getInstance().stop();
            }
        } catch (Throwable e) {
            logger.info("Exception occured when stopping Radius Server, msg="+e.getMessage(), e);
        }
    }
    
    /**
     * Timer tasks are removed one by one over a copy of the key set, because removeTimerTask
     * changes timerTaskMap; the Timer is then cancelled, followed by the Quartz scheduler and the
     * UCM pool.
     */
    private void stopScheduler() {
        try {
            if (serverTimer != null) {
                logger.info("Stopping server scheduler...");
                Set<IScheduledTask> keys = new HashSet<IScheduledTask>(timerTaskMap.keySet());
                for (IScheduledTask task : keys) {
                    try {
                        removeTimerTask(task);
                    } catch (Throwable t) {
                        logger.info("Exception occured when removing timer task: " + task.taskGetId(), t);
                    }
                }
                serverTimer.cancel();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping scheduler", t);
        } finally {
            serverTimer = null;
        }
        
        try {
            if (schedulerService != null) {
                logger.info("Stopping Quartz scheduler...");
                ((SchedulerService)schedulerService).stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping Quartz scheduler", t);
        } finally {
            schedulerService = null;
        }

        if (scheduledExecutorServiceUCM != null) {
            logger.info("Stopping UCM Scheduled Thread Pool...");
            // shutdownNow interrupts running UCM tasks rather than waiting for them to finish.
            scheduledExecutorServiceUCM.shutdownNow();
            scheduledExecutorServiceUCM = null;
        }
    }
    
    private void stopMonitoringThread() {
        try {
            if (serverMonitoringThread != null) {
                logger.info("Stopping monitoring thread...");
                serverMonitoringThread.stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping monitoring thread", t);
        } finally {
            serverMonitoringThread = null;
        }
    }
    
    private void stopSEKMaintainer() {
        try {
            if (sekMaintainer != null) {
                logger.info("Stopping SEK maintainer...");
                sekMaintainer.stop();
            }
        } catch (Throwable t) {
            logger.info("Exception occured when stopping SEK maintainer", t);
        } finally {
            sekMaintainer = null;
        }
    }
    
    private void unloadSystemPlugin() {
        try {
            if (productModuleHandlersRegistrationPlugin != null) {
                productModuleHandlersRegistrationPlugin.unload(systemPluginContext);
            }
        } catch (Throwable t) {
            logger.warn("Exception occured when unloading system plugin, msg="+t.getMessage(), t);
        } finally {
            productModuleHandlersRegistrationPlugin = null;
        }
    }
    
    /**
     * Skips reporting when start failed before the event manager existed; otherwise it waits 1.5
     * seconds so the event can reach listeners before the event manager is stopped.
     */
    private void reportServerShutdownEvent() {
        try {
            if (getEventService() == null) { // Event manager is not started
                logger.info("Event service is not started, skip reporting shutdown event");
                return;
            }
            IEvent evt = new Event(null, EnumConstant.EventCategoryTO.Server,
                    EnumConstant.EventType.Server.Shutdown, null, null,
                    User.SERVER_USER,
                    TypeUtil.listSingleValue(Session.SERVER_SESSION));
            evt.setResult(EventResult.SUCCESSFUL);
            getEventService().reportEvent(evt);

            logger.debug("Sleep for 1.5s to wait for server shutdown event to propagate");
            Thread.sleep(1500);
        } catch (Throwable t) {
            logger.info("Exception occured when reporting shutdown event", t);
        }
    }

    /**
     * Obtain the handler for a particular module object. If the handler is not
     * yet instantiated, the handler will be instantiated, and initialized.
     * 
     * @param objectClass
     *            type of the object (used to load / query the database).
     * @param id
     *            ID of the object. Since ID is unique per objectClass, the ID
     *            is used with objectClass as dictionary key.
     * @return the module handler
     * @throws QueryException.ObjectNotFound
     */
    @Override
    public IModuleHandler getModuleHandler(EnumConstant.ObjectClass objectClass, String id) throws QueryException.ObjectNotFound {
        // Uses the cache, so repeated calls for the same module share one handler instance.
        return getModuleHandler(objectClass, id, true);
    }
    
    @Override
    public IModuleHandler getModuleHandlerEx(String storeId, EnumConstant.ObjectClass objectClass, String id) throws QueryException.ObjectNotFound {
        // The store id becomes part of the cache key, so modules with the same class and id in
        // different stores get separate handlers.
        return getModuleHandler(storeId, objectClass, id, true);
    }
    
    /**
     * Obtain module handler instance for the given module object.
     * <p>If getFromCache is false, a new handler will be created by this method and an existing
     * cached handler will not be affected.
     * <p>If getFromCache is true, cache will be queried first. If a cached handler exists, this
     * handler will be returned regardless the module is the same instance as the cached module
     * <p>Once the module instance is not found in cache and handler created, is added into cache.
     * <p>The supplied module is required to be complete, otherwise exception will be thrown.
     * 
     * @param module the complete module object itself
     * @param getFromCache if true, get cached copy first
     * @return handler instance
     * @throws QueryException.ObjectNotFound
     */
    public IModuleHandler getModuleHandler(IBaseObject module, boolean getFromCache) throws QueryException.ObjectNotFound {
        // These checks run before any cache access; the cache is null until start has prepared it.
        if (module == null) {
            throw new IllegalArgumentException("module should not be NULL");
        }
        if (!module.isComplete()) {
            throw new IllegalArgumentException("module must be a complete base object");
        }
        if (moduleHandlers == null) {
            throw new java.lang.IllegalStateException("Module Handlers cache is not yet created, please wait for server to start");
        }
        
        // Extract objectClass and id to form module instance key
        EnumConstant.ObjectClass objectClass = module.getObjectClass();
        String id = module.getId();
        
        IModuleHandler moduleHandler = null;
        try {
            if (getFromCache) {
                // The store id is derived from the module UUID; a null or empty store id gives the
                // plain "ObjectClass:id" key.
                String storeId = UUIDUtil.getUserStoreId(module.getUUID());
                moduleHandler = getModuleHandlerFromCache(storeId, objectClass, id);
                if (moduleHandler == null) {
                    // Double-checked under the cache monitor, so two threads asking for the same
                    // module create only one handler. The entry is stored under "ObjectClass:id",
                    // for example "LoginModule:ldap1", with "::storeId" added when storeId is
                    // non-empty, the same key that getModuleHandlerFromCache looks up.
                    synchronized (moduleHandlers) {
                        moduleHandler = getModuleHandlerFromCache(storeId, objectClass, id);
                        if (moduleHandler == null) {
                            // The handler is built and initialized while holding the cache
                            // monitor, so a slow initialize delays other threads creating
                            // handlers.
                            moduleHandler = createNewModuleHandler((BaseObject) module);
                            String moduleInstanceKey = objectClass.name() + ':' + id;
                            if (storeId != null && storeId.length() > 0) {
                                moduleInstanceKey = moduleInstanceKey + "::" + storeId;
                            }
                            moduleHandlers.put(new Element(moduleInstanceKey, moduleHandler));
                            if (logger.isDebugEnabled()) {
                                logger.debug("Added new module handler" + moduleInstanceKey + " to cache");
                            }
                        }
                    }
                }
            } else {
                // Always return a new handler, do not add to handler cache
                moduleHandler = createNewModuleHandler((BaseObject) module);
            }  
            // With getFromCache false a fresh handler is returned and the cache is not touched.
            return moduleHandler;
        } catch (BaseRuntimeException e) {
            // Do not wrap BaseRuntimeException
            throw e;
        } catch (Throwable e) {
            // Runtime exceptions of the base type pass through unchanged; anything else, including
            // the checked instantiation exceptions, is wrapped in BaseRuntimeException.
            throw new BaseRuntimeException(e);
        }
    }
    
    /**
     * Obtain module handler instance of the given module.
     * If getFromCache is set to false, a new handler instance is created every time this
     * method is called.
     * 
     * @param objectClass
     * @param id
     * @param getFromCache
     * @return
     * @throws QueryException.ObjectNotFound
     */
    public IModuleHandler getModuleHandler(EnumConstant.ObjectClass objectClass, String id, boolean getFromCache) throws QueryException.ObjectNotFound {
        return getModuleHandler(null, objectClass, id, getFromCache);
    }

    /**
     * A cache hit returns without any database query; on a miss the complete module is loaded for
     * the given store and the object-based overload rechecks the cache under its lock.
     */
    public IModuleHandler getModuleHandler(String storeId, EnumConstant.ObjectClass objectClass, String id, boolean getFromCache) throws QueryException.ObjectNotFound {
        Preconditions.ensureParametersNotNull(objectClass, id);
        IModuleHandler moduleHandler = null;
        if (getFromCache) {
            moduleHandler = getModuleHandlerFromCache(storeId, objectClass, id);
        }
        if (moduleHandler == null) {
            // With getFromCache false the module is always loaded from the database, and the
            // overload below creates an uncached handler from it.
            BaseObject module = (BaseObject) QueryUtil.getCompleteObjectWithStore(storeId, id, objectClass);
            if (module == null) {
                throw new QueryException.ObjectNotFound("Object " + objectClass + " id=" + id + " not found");
            }
            // Check the obtained module handler (instance) 
            moduleHandler = getModuleHandler(module, getFromCache);
        } 
        return moduleHandler;
    }
    
    /**
     * Create the new module handler instance based on module object.
     * The returned instance has reference to the module object.
     * <p>The returned handler instance is not cached. Caller may
     * add created instance to cache. The instance is initialized before returned to
     * caller.
     * 
     * <p>The module object MUST be complete, otherwise exception will be thrown.
     * @param module The module object to create handler. Must be complete
     * @return handler instance representing the module.
     */
    private IModuleHandler createNewModuleHandler(BaseObject module) throws InstantiationException, IllegalAccessException {
        EnumConstant.ObjectClass objectClass = module.getObjectClass();
        IModuleHandler moduleHandler = null;
        // Handler classes are found by the module's handlerClass short name within the map of its
        // object class; an unregistered name throws JavaRuntimeException.
        Map<String, Class<? extends IModuleHandler>> handlerClassMap = getHandlerClassMap(objectClass);
        if (logger.isTraceEnabled()) {
            logger.trace("----- handlerClassMap of " + module.getObjectClass() + " = " + handlerClassMap);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Constructing handler " + module.getHandlerClass() + " for " + module.getObjectClass() + ":" + module.getId());
        }
        Class<? extends IModuleHandler> handlerClass = handlerClassMap.get(module.getHandlerClass());
        if (handlerClass == null) {
            logger.warn("HandlerClass " + module.getHandlerClass() + " is not registered, handlerClassMap=" + handlerClassMap);
            throw new SystemException.JavaRuntimeException("HandlerClass " + module.getHandlerClass() + " is not registered");
        }
        
        try {
            // newInstance needs an accessible no-argument constructor; the two checked exceptions
            // are rethrown as they are, and other failures become runtime exceptions.
            moduleHandler = handlerClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("Error instantiating " + handlerClass.getName(), e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
        // The handler gets this context and the module right after construction, so it is fully
        // initialized before it can be cached or returned.
        moduleHandler.initialize(this, module);
        if (logger.isTraceEnabled()) {
            logger.trace("New instance of handler is created and initialized, instance=" + moduleHandler);
        }
        return moduleHandler;
    }
    
    /**
     * Remove the module handler from module instance handler cache and stop it if it is
     * a user store handler or stoppable.
     * @param objectClass object class 
     * @param id module object Id
     * @return the removed module handler instance
     */
    public IModuleHandler removeModuleHandler(EnumConstant.ObjectClass objectClass, String id) throws QueryException.ObjectNotFound {
        // The key has no store suffix, so this removes only the default-store handler and notifies
        // cache replicators.
        Preconditions.ensureParametersNotNull(objectClass);
        Preconditions.checkEmptyString(id, true, "id should not be NULL");
        String moduleInstanceKey = objectClass.name() + ':' + id;
        return removeModuleHandler(moduleInstanceKey, true);
    }
    
    /**
     * getQuiet reads without updating access statistics; the removal passes the negated flag as
     * doNotNotifyCacheReplicators. User store handlers are stopped through that interface,
     * otherwise IStopable handlers are stopped; stop failures are only logged.
     */
    private IModuleHandler removeModuleHandler(String moduleInstanceKey, boolean triggerReplication) throws QueryException.ObjectNotFound {
        Preconditions.checkEmptyString(moduleInstanceKey, true, "moduleInstanceKey should not be NULL");
        Element el = moduleHandlers.getQuiet(moduleInstanceKey);
        IModuleHandler handler = el==null?null:(IModuleHandler)el.getObjectValue();
        if (handler != null) {
            logger.info("Removing module handler " + moduleInstanceKey + ", instance=" + handler + ", triggerReplication=" + triggerReplication);
            moduleHandlers.remove(moduleInstanceKey, !triggerReplication); // param = doNotNotifyCacheReplicators
            // Shutdown user store if the handler is user store
            if (handler instanceof IUserStoreHandler) {
                try {
                    ((IUserStoreHandler)handler).stop();
                } catch (Throwable t) {
                    logger.warn("Exception when shutting down user store, msg=" + t.getMessage(), t);
                }
            } else if (handler instanceof IModuleFeature.IStopable) {
                try {
                    ((IModuleFeature.IStopable)handler).stop();
                } catch (Throwable t) {
                    logger.warn("Exception when shutting down module handler, msg=" + t.getMessage(), t);
                }
            }   
        }
        return handler;
    }
    
    /**
     * Start the modules that is implementation of IAutomaticallyStart interface.
     */
    private void startModuleHandlersAutomatically() {
        // find all automatically start handler classes
        Map<String, Set<String>> handlersToStart = new HashMap<String, Set<String>>();
        // Scans every registered handler class of every object class and groups the short names of
        // those implementing IAutomaticallyStart by object class name.
        for (Map.Entry<String, Map<String, Class<? extends IModuleHandler>>> i : handlerClassMapMap.entrySet()) {
            Map<String, Class<? extends IModuleHandler>> handlerMap = i.getValue();
            for (Map.Entry<String, Class<? extends IModuleHandler>> k : handlerMap.entrySet()) {
                if (IModuleFeature.IAutomaticallyStart.class.isAssignableFrom(k.getValue())) {
                    // ok, require start up
                    Set<String> handlerIdsToStart = handlersToStart.get(i.getKey());
                    if (handlerIdsToStart == null) {
                        handlerIdsToStart = new HashSet<String>();
                        handlersToStart.put(i.getKey(), handlerIdsToStart);
                    }
                    handlerIdsToStart.add(k.getKey());
                }
            }
        }
        
        // start all automatically start handler
        for (Map.Entry<String, Set<String>> i : handlersToStart.entrySet()) {
            String objectClass = i.getKey();
            for (String handlerClass : i.getValue()) {
                logger.debug("Find module handler instances for automatic start-up, handlerClass=" + handlerClass + ", objectClass=" + objectClass);
                // Finds every module of that object class whose handlerClass matches, using a
                // query built from the object class name and one bound parameter.
                List<String> baseObjectIds = getQueryService().findByQuery(this.getServerSession(), "select id from " + objectClass + " where handlerClass = ?", (List) Arrays.asList(handlerClass), null);
                if (baseObjectIds != null && !baseObjectIds.isEmpty()) {
                    for (String id : baseObjectIds) {
                        try {
                            logger.debug("Starting module handler instance for automatic start-up, id=" + id);
                            // Object class names here come from objectClass.name() in
                            // getHandlerClassMap, so valueOf turns them back into the enum; each
                            // handler is created, initialized and cached, and a failure is logged
                            // per id.
                            getModuleHandler(EnumConstant.ObjectClass.valueOf(objectClass), id);
                        } catch (Throwable t) {
                            logger.warn("Failed to automatically start module handler instance, id=" + id + ", handlerClass=" + handlerClass + ", objectClass=" + objectClass + ", msg=" + t.getMessage(), t);
                        }
                    }
                } else {
                    logger.debug("No module handler instances found in database with handlerClass=" + handlerClass + ", objectClass=" + objectClass);
                }
            }
        }
    }
    
    /**
     * Get registered IModuleHandler classes (including product module handlers
     * and custom modules). The map contains mapping from short name to the
     * class itself.
     * <p>The map is synchronized for storing plug ability.
     * 
     * @param objectClass object class type
     * @return the map of all registered module handler classes
     * @throws QueryException.ObjectNotFound
     */
    public Map<String, Class<? extends IModuleHandler>> getRegisteredHandlerClasses(EnumConstant.ObjectClass objectClass) throws QueryException.ObjectNotFound {
        return getHandlerClassMap(objectClass);
    }

    /**
     * Get the login module handler of the specified login module id.
     * 
     * @param loginModuleId
     *            id of the login module
     * @return the login handler associated with the login module.
     * @throws QueryException.ObjectNotFound
     */
    @Override
    public ILoginHandler getLoginHandler(String loginModuleId) throws QueryException.ObjectNotFound {
        // The cast holds because addLoginModuleHandlerClass only accepts classes implementing
        // ILoginHandler.
        return (ILoginHandler) getModuleHandler(EnumConstant.ObjectClass.LoginModule, loginModuleId);
    }

    /**
     * Get the lookup module handler of the specified lookup module id.
     * 
     * @param lookupModuleId
     *            id of the lookup module
     * @return the lookup handler associated with the lookup module.
     * @throws QueryException.ObjectNotFound
     */
    @Override
    public ILookupHandler getLookupHandler(String lookupModuleId) throws QueryException.ObjectNotFound {
        return (ILookupHandler) getModuleHandler(EnumConstant.ObjectClass.LookupModule, lookupModuleId);
    }

    @Override
    public IUserStoreHandler getUserStoreHandler(String userStoreId) throws QueryException.ObjectNotFound {
        return (IUserStoreHandler) getModuleHandler(EnumConstant.ObjectClass.UserStore, userStoreId);
    }

    public IKeyProviderHandler getKeyProviderHandler(String keyProviderId) throws QueryException.ObjectNotFound {
        return (IKeyProviderHandler) getModuleHandler(EnumConstant.ObjectClass.KeyProvider, keyProviderId);
    }

    
    /**
     * Reads a static field declared on the class itself, not inherited; a missing, non-static or
     * inaccessible field returns null.
     */
    private static Object getClassFieldValue(Class<?> clz, String fieldName) {
        try {
            Field f = clz.getDeclaredField(fieldName);
            return f.get(null);
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static IAttributeDefinition[] getClassAttributeDefinitions(Class<?> clz) {
        return (IAttributeDefinition[]) getClassFieldValue(clz, "ATTRIBUTE_DEFINITIONS");
    }
    
    /**
     * Classes implementing IHasAttributeDefinitions are instantiated just to read their map, which
     * needs a no-argument constructor; other classes must expose a static
     * ATTRIBUTE_DEFINITIONS_MAP field, or null is used.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, IAttributeDefinition> getClassAttributeDefinitionMap(Class clz) {
        // Check implementation of IHasAttributeDefinitions
        if (IModuleFeature.IHasAttributeDefinitions.class.isAssignableFrom(clz)) {
            try {
                IModuleFeature.IHasAttributeDefinitions h = (IModuleFeature.IHasAttributeDefinitions)clz.newInstance();
                return h.getAttributeDefinitionMap();
            } catch (Exception e) {
                logger.error("Failed to instantiate " + clz, e);
                return null;
            }
        } else {
            return (Map<String, IAttributeDefinition>) getClassFieldValue(clz, "ATTRIBUTE_DEFINITIONS_MAP");
        }
    }
    
    private static void addCustomAttributeDefinitions(String handlerClass, Class<?> clz) {
        // Both the array and the map are stored under the handler's short name, the same name
        // modules use in their handlerClass attribute.
        BaseObject.setCustomAttributeDefinitions(handlerClass, getClassAttributeDefinitions(clz), getClassAttributeDefinitionMap(clz));
    }

    /**
     * Get the map of registered module handler classes for the specified object class type.
     * <p>This method may create a new map for storing if there is no map yet created for
     * the objectClass. 
     * @param objectClass category of the module, currently defined by its objectClass type
     * @return a map of registered classes for specified objectclass
     */
    public Map<String, Class<? extends IModuleHandler>> getHandlerClassMap(EnumConstant.ObjectClass objectClass) {
        return getHandlerClassMap(objectClass, null);
    }
    
    public Map<String, Class<? extends IModuleHandler>> getHandlerClassMap(EnumConstant.ObjectClass objectClass, Map<String,String> params) {
        // Maps are keyed by objectClass.name() and created on first use; each inner map is
        // synchronized so plugins can register classes concurrently with lookups.
        Map<String, Class<? extends IModuleHandler>> handlerClassMap = handlerClassMapMap.get(objectClass.name());
        if (handlerClassMap == null) {
            handlerClassMap = Collections.synchronizedMap(new HashMap<String, Class<? extends IModuleHandler>>());
            handlerClassMapMap.put(objectClass.name(), handlerClassMap);
        }
        return handlerClassMap;
    }
    
    /**
     * Get the registered handler class of particular class name for certain object class.
     * @param objectClass the objectClass type of module
     * @param handlerClassShortName the relative class name of handler class (not full class name)
     * @return the registered handler class
     */
    @Override
    public Class<? extends IModuleHandler> getHandlerClass(EnumConstant.ObjectClass objectClass, String handlerClassShortName) {
        Map<String, Class<? extends IModuleHandler>> map = getHandlerClassMap(objectClass);
        // Returns null when no class is registered under that short name for the object class.
        return map.get(handlerClassShortName);
    }

    /**
     * Register module handler class. Once added, the handler class can be used to
     * instantiate handlers of modules. <p>
     * Note: Class shortname is added as registered handler name.
     * 
     * @param handlerClass Module handler class
     * @param objectClass objectClass type of the module handler
     * @param handlerSuperClass the interface the handler class must implement
     */
    @Override
    public void addHandlerClass(Class<? extends IModuleHandler> handlerClass, EnumConstant.ObjectClass objectClass, Class<? extends IModuleHandler> handlerSuperClass) {
        // The interface check runs before registration, so a class not implementing
        // handlerSuperClass is rejected with BaseRuntimeException.
        if (!handlerSuperClass.isAssignableFrom(handlerClass)) {
            throw new BaseRuntimeException(handlerClass + " is not implementation of " + handlerSuperClass);
        }
        String handlerClassShortName = ClassUtil.getClassShortName(handlerClass);
        logger.debug("Adding module handler class for " + objectClass + ", registered name=" + handlerClassShortName + ", class=" + handlerClass.getName());
        Map<String, Class<? extends IModuleHandler>> handlerClassMap = getHandlerClassMap(objectClass);
        // A class with the same short name replaces the earlier entry; handlers already created
        // from the old class stay in the handler cache.
        handlerClassMap.put(handlerClassShortName, handlerClass);
        addCustomAttributeDefinitions(handlerClassShortName, handlerClass);
    }

    /**
     * Remove the specified module handler class from this server context
     * 
     * @param handlerClass
     *            the specified handler class
     * @param objectClass objectClass type
     */
    @Override
    public boolean removeHandlerClass(Class<? extends IModuleHandler> handlerClass, EnumConstant.ObjectClass objectClass) {
        String handlerClassShortName = ClassUtil.getClassShortName(handlerClass);
        Map<String, Class<? extends IModuleHandler>> handlerClassMap = getHandlerClassMap(objectClass);
        // Returns true only if a class was registered under that short name; existing cached
        // handler instances are not touched.
        return (null != handlerClassMap.remove(handlerClassShortName));
    }

    @Override
    public void addLoginModuleHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        addHandlerClass(handlerClass, EnumConstant.ObjectClass.LoginModule, ILoginHandler.class);
    }

    /**
     * Remove the specified module handler class (ILoginHandler type) from this
     * server context
     * 
     * @param handlerClass
     *            the specified handler class
     */
    @Override
    public boolean removeLoginModuleHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        return removeHandlerClass(handlerClass, EnumConstant.ObjectClass.LoginModule);
    }

    /**
     * Add lookup module handler to this server.
     * 
     * @param handlerClass
     *            Lookup handler class
     */
    @Override
    public void addLookupModuleHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        addHandlerClass(handlerClass, EnumConstant.ObjectClass.LookupModule, ILookupHandler.class);
    }

    /**
     * Remove lookup handler class.
     * 
     * @param handlerClass
     *            Lookup handler class
     */
    @Override
    public boolean removeLookupModuleHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        return removeHandlerClass(handlerClass, EnumConstant.ObjectClass.LookupModule);
    }

    @Override
    public void addUserStoreHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        addHandlerClass(handlerClass, EnumConstant.ObjectClass.UserStore, IUserStoreHandler.class);
    }

    @Override
    public boolean removeUserStoreHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        return removeHandlerClass(handlerClass, EnumConstant.ObjectClass.UserStore);
    }

    @Override
    public void addKeyProviderHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        addHandlerClass(handlerClass, EnumConstant.ObjectClass.KeyProvider, IKeyProviderHandler.class);
    }

    @Override
    public boolean removeKeyProviderHandlerClass(Class<? extends IModuleHandler> handlerClass) {
        return removeHandlerClass(handlerClass, EnumConstant.ObjectClass.KeyProvider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> Class<? extends E> getRegisteredClass(Class<E> interfaceClazz, String shortName) {
        Map<String, Class<?>> classMap = getRegisteredClassMap(interfaceClazz);
        Class<?> clazz = classMap.get(shortName);
        // asSubclass throws ClassCastException if the stored class does not extend the interface;
        // an unknown short name returns null.
        return clazz != null ? (Class<? extends E>) clazz.asSubclass(interfaceClazz) : null;
    }

    @Override
    public <E> Set<String> getRegisteredClassShortNames(Class<E> interfaceClazz) {
        Map<String, Class<?>> classMap = getRegisteredClassMap(interfaceClazz);
        // Returns a copy, so callers can iterate without holding the synchronized map's lock.
        return new HashSet<String>(classMap.keySet());
    }

    private <E> Map<String, Class<?>> getRegisteredClassMap(Class<E> interfaceClazz) {
        Map<String, Class<?>> classMap = registedClassMapMap.get(interfaceClazz);
        if (classMap == null) {
            // Double-checked under the outer map's lock, so concurrent first calls for one
            // interface share a single inner map.
            synchronized (registedClassMapMap) {
                classMap = registedClassMapMap.get(interfaceClazz);
                if (classMap == null) {
                    classMap = Collections.synchronizedMap(new HashMap<String, Class<?>>());
                    registedClassMapMap.put(interfaceClazz, classMap);
                }
            }
        }
        return classMap;
    }
    
    @Override
    public <E> void addRegisteredClass(Class<E> interfaceClazz, Class<? extends E> clazz) {
        Map<String, Class<?>> classMap = getRegisteredClassMap(interfaceClazz);
        String shortName = ClassUtil.getClassShortName(clazz);
        // The first class registered under a short name wins; unlike addHandlerClass, a later
        // class with the same short name is ignored.
        if (!classMap.containsKey(shortName)) {
            classMap.put(shortName, clazz);
        }
    }

    @Override
    public <E> boolean removeRegisteredClass(Class<E> interfaceClazz, Class<? extends E> clazz) {
        Map<String, Class<?>> classMap = getRegisteredClassMap(interfaceClazz);
        String shortName = ClassUtil.getClassShortName(clazz);
        return null != classMap.remove(shortName);
    }

    @Override
    public boolean isServerStarted() {
        return this.started;
    }


    @Override
    public boolean canRunOnThisServer(String runOnServer) {
        // Null or "*" means any server; otherwise the id must match this server's id ignoring
        // case, so "srv1" matches a configured "SRV1".
        if (runOnServer != null && !runOnServer.equals("*") && !runOnServer.equalsIgnoreCase(getServerId())) {
            return false;
        }
        return true;
    }
    
    private void addTimerTask_scheduleAtFixedRate(IScheduledTask task, Date firstTime, long period, boolean skipMissedSchedule) {
        // The adapter is handed to Timer.scheduleAtFixedRate, so it is a TimerTask;
        // skipMissedSchedule is passed to the adapter, not to the Timer.
        Scheduler taskAdapter = new Scheduler(this, task, firstTime, period, skipMissedSchedule);
        this.serverTimer.scheduleAtFixedRate(taskAdapter, firstTime, period);
        // Recorded so removeTimerTask and stopScheduler can later cancel the adapter.
        this.timerTaskMap.put(task, taskAdapter);
        logger.info("Task."+task.taskGetId()+" added, firstTime="+firstTime+", skipMissedSchedule="+skipMissedSchedule+", period="+period+", task="+task.toString());
    }
    
    private void addTimerTask_scheduleAtFixedRateTimerUCM(IScheduledTask task, Date firstTime, long period, boolean skipMissedSchedule) {
        // The first run is moved to the next slot after now, so a fixed-rate Timer does not replay
        // executions missed while the server was down.
        long l = checkFirstExec(firstTime, period, true);
        addTimerTask_scheduleAtFixedRate(task, new Date(l), period, skipMissedSchedule);
    }
    
    /**
     * Add timer task into scheduledExecutorServiceUCM.
     * @param task IScheduledTask implementation object
     * @param firstTime Date, time of first execution, eg 6.00 AM
     * @param period long, period of execution in milliseconds
     * @param skipMissedSchedule boolean, if true, any missed schedule during server shutdown will be skipped
     */
    private void addTimerTask_scheduleAtFixedRateForUCM(IScheduledTask task, Date firstTime, long period, boolean skipMissedSchedule) {
        UCMScheduler taskAdapter = new UCMScheduler(this, task, firstTime, period, skipMissedSchedule);
        // The executor takes a delay, so checkFirstExec is called with isTimer false; the second
        // call below only computes the absolute time for the log line.
        this.scheduledTaskMap.put(task, scheduledExecutorServiceUCM.scheduleAtFixedRate(taskAdapter, checkFirstExec(firstTime, period, false), period, TimeUnit.MILLISECONDS));
        long firstTimeExec = checkFirstExec(firstTime, period, true);
        logger.info("Task."+task.taskGetId()+" added, firstTime="+new Date(firstTimeExec)+", skipMissedSchedule="+skipMissedSchedule+", period="+period+", task="+task.toString());
    }
    
    /**
     * manual schedule ESSO Entitlement business job 
     * @return
     */
    public ESSONormalizedEntitlementBackgroundTask manualStartESSOEntitlementTask() {
        // Schedules the ESSO job on "default-cluster" with the trigger of a new task instance and
        // returns that instance.
        ESSONormalizedEntitlementBackgroundTask task = new ESSONormalizedEntitlementBackgroundTask();
        Trigger trigger = task.getJobTrigger();
        getSchedulerService().scheduleJob("default-cluster", ESSONormalizedEntitlementBackgroundTask.class, trigger);
        return task;
    }
    
    /**
     * check if the first time execution was run within scheduleAtFixedRate time
     * 
     * @param firstTime Date, time of first execution, eg 6.00 AM
     * @param period long, period of execution in milliseconds
     * @param isTimer boolean, if true, check first exec for scheduleAtFixedRate, if false for scheduledExecutorService
     * @return long
     */
    private long checkFirstExec(Date firstTime, long period, boolean isTimer) {
        // A future firstTime is used unchanged. Otherwise the base is today at firstTime's clock
        // time, one day earlier if that is still ahead, and the result is the first base plus a
        // whole number of periods after now. Example: base 06:00, period one hour, now 09:20 gives
        // 3 elapsed periods and a result of 10:00, or a 40-minute delay when isTimer is false.
        long result = 0;
        Calendar cal;
        Date now = new Date();
        if( now.getTime()<=firstTime.getTime() ) {
            result = firstTime.getTime();
        }
        else {
            cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, firstTime.getHours());
            cal.set(Calendar.MINUTE, firstTime.getMinutes());
            cal.set(Calendar.SECOND, firstTime.getSeconds());
            if( cal.getTimeInMillis() > now.getTime() ) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
            }
            int multiply = (int)((now.getTime()-cal.getTimeInMillis())/period);
            int adding = (int)((multiply+1)*period);
            result = cal.getTimeInMillis()+adding;
        }
        // for scheduledExecutorService, return the delay from now
        if(!isTimer) {
            result = result - now.getTime();
        }
        return result;
    }

    @Override
    public boolean addTimerTask(IScheduledTask task, Properties timerTaskProperties, String propertiesPrefix) throws UnsupportedOperationException, IllegalArgumentException {
        // Keys are read under propertiesPrefix; defaults are runOn "*", mode scheduleAtFixedRate,
        // period 0 and skipMissedSchedule true.
        Properties wprop = PropertiesUtil.wrap(timerTaskProperties, propertiesPrefix, true, true);
        
        String runOn = PropertiesUtil.getProperty(wprop, "runOn", "*");
        String mode = PropertiesUtil.getProperty(wprop, "mode", "scheduleAtFixedRate");
        
        Date firstTime = PropertiesUtil.getPropertyAsDate(wprop, "firstTime", null);
        //if firstTime is less than 2 days, roll to next time of day (same time of next day)
        if( firstTime!=null && firstTime.getTime()<172800000L ) {
            // Below 48 hours past the epoch the date is taken as a time of day and rolled forward
            // to its next occurrence.
            firstTime = PropertiesUtil.rollToNextTimeOfDay(firstTime);
        }

        long period = PropertiesUtil.getPropertyAsLong(wprop, "period", 0L);
        boolean skipMissedSchedule = PropertiesUtil.getPropertyAsBoolean(wprop, "skipMissedSchedule", true);
        
        // Mode and arguments are checked before runOn, so bad properties throw even on servers
        // that would not run the task.
        if (!mode.equalsIgnoreCase("scheduleAtFixedRate")) {
            throw new UnsupportedOperationException("Invalid timer task properties, unsupported mode, mode="+mode);
        }
        if( firstTime==null || period==0 ) {
            throw new IllegalArgumentException("Invalid timer task properties, mode="+mode+", firstTime="+firstTime+", period="+period);
        }
        
        if (!canRunOnThisServer(runOn)) {
            logger.info("Task."+task.taskGetId()+" not intended to run on this server, task cancelled, runOn="+runOn+", task="+task.toString());
            return false;
        }
        // This path uses firstTime as given, without checkFirstExec, and always returns true after
        // scheduling.
        addTimerTask_scheduleAtFixedRate(task, firstTime, period, skipMissedSchedule);
       
        return true;
    }
    
    @Override
    public boolean removeTimerTask(IScheduledTask task) {
        // Returns false for a task that was never added; otherwise it returns the result of
        // TimerTask.cancel.
        Scheduler taskAdapter = this.timerTaskMap.get(task);
        if (taskAdapter == null) {
            return false;
        }
        
        this.timerTaskMap.remove(task);
        boolean result = taskAdapter.cancel();
        logger.info("Task."+task.taskGetId()+" is removed, cancellation result="+result);
        return result;
    }
    
    /**
     * Remove the timer job used by UCM.
     * 
     * @param task IScheduledTask implementation object
     * @return true for successfull cancellation; false otherwise
     */
    public boolean removeTimerTaskForUCM(IScheduledTask task) {
        // Returns false for a task not scheduled on the UCM pool; cancel(true) also interrupts a
        // run in progress.
        ScheduledFuture<?> future = this.scheduledTaskMap.get(task);
        if (future == null) {
            return false;
        }
        
        this.scheduledTaskMap.remove(task);
        
        boolean result = future.cancel(true);
        logger.info("Task."+task.taskGetId()+" is removed, cancellation result="+result);
        return result;
    }
    
	@Override
	public IBiometricService getBiometricService() {
		return biometricService;
	}
	
    @Override
    public ITokenService getTokenService() {        
        return tokenService;
    }
	
    @Override
    public IAuthenticationService getAuthenticationService() {
        return this.autheService;
    }

    @Override
    public IEventService getEventService() {
        return this.eventManager;
    }

    @Override
    public IPinMailerService getPinMailerService() {
        return this.pinMailerService;
    }
    
    @Override
    public IUCMService getUCMService() {
        return this.ucmService;
    }

    @Override
    public IEventNotifier getEventNotifierService() {
        return this.eventNotifier;
    }

    @Override
    public IUpdateService getUpdateService() {
        // Before start this returns null; it throws only when bootstrap has already failed and the
        // persistence manager is gone.
        if (this.persistenceProvider == null && this.failedOnStart) {
            throw new SystemException("Failed server bootstrap, check server log");
        }
        return this.persistenceProvider;
    }

    @Override
    public IQueryService getQueryService() {
        if (this.persistenceProvider == null && this.failedOnStart) {
            throw new SystemException("Failed server bootstrap, check server log");
        }
        return this.persistenceProvider;
    }

    @Override
    public ISAMLService getSAMLService() {
        return this.samlService;
    }

    @Override
    public IOAuthService getOAuthService() {
        return this.oauthService;
    }
    
    @Override
    public IServerService getServerService() {
        return this.serverService;
    }

    @Override
    public IAuthorizationService getAuthorizationService() {
        return this.authzService;
    }

    @Override
    public ICryptoService getCryptoService() {
        return this.cryptoService;
    }

    @Override
    public IDataProtectionService getDataProtectionService() {
        return this.dataProtectionService;
    }

    @Override
    public IWorkflowService getWorkflowService() {
        return this.workflowService;
    }
    
    @Override
    public CachedObjectRepository getCachedObjectRepository() {
        return this.cachedObjectRepository;
    }
    
    @Override
    public IBulkJobService getBulkJobService() {
        return this.bulkJobService;
    }
    
    public IContextualAuthnService getContextualAuthnService() {
        return this.contextualAuthnService;
    }
    
    @Override
    public ISchedulerService getSchedulerService() {
        return this.schedulerService;
    }
    
    @Override
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Get the default (active) key provider handler, which is the handler of the
     * system key provider.
     * 
     * @return the active key provider handler.
     */
    @Override
    public IKeyProviderHandler getActiveKeyProviderHandler() {
        try {
            // Goes through the J2seServerContext singleton with the id "SystemKeyProvider", not
            // through this instance, and turns ObjectNotFound into a runtime exception.
            return J2seServerContext.getInstance().getKeyProviderHandler("SystemKeyProvider");
        } catch (QueryException.ObjectNotFound ex) {
            throw new SystemException.JavaRuntimeException(ex.getMessage(), ex);
        }
    }

    @Override
    public final IUser getServerUser() {
        return User.SERVER_USER;
    }
    
    /**
     * ModuleHandlerChangesListener (type is IEventListener).
     * This listener monitors module changes,
     * and remove relevant module handler if proper.
     * 
     * This listener filters Add, Modify and Delete events from PERSISTENCE service.
     * On Modify and Delete events, this listener will check the targetClass and targetId
     * of the event and tries to remove the corresponding module handler instance.
     * If module instance can be found and removed, a log message will be printed.
     */
    private class ModuleHandlerChangesListener implements IEventListener {

        @Override
        public void eventReported(IEvent event) {
            // Events lacking a target class, a target id or a non-empty "_HandlerClass" field are
            // ignored, so only changes to module objects that carry a handler class are handled.
            EnumConstant.ObjectClass targetClass = event.getTargetClass();
            String targetId = event.getTargetId();
            String handlerClass = event.getFieldAsString("_HandlerClass");
            
            if (targetClass == null || targetId == null || TypeUtil.stringEmpty(handlerClass, true)) {
                return;
            }
            
            try {
                // Remove module for either edit or delete operation
                if (EnumConstant.EventType.Persistence.Modify == event.getType() || EnumConstant.EventType.Persistence.Delete == event.getType()) {
                    // Removes the default-store handler and notifies cache replicators.
                    IModuleHandler handler = removeModuleHandler(targetClass, targetId);
                    // A module of another store is cached under "ObjectClass:id::storeId"
                    String storeId = UUIDUtil.getUserStoreId(event.getTargetUUID());
                    // Store-specific entries are removed only when the target UUID carries a store
                    // id.
                    if (storeId != null && storeId.length() > 0) {
                        removeModuleHandler(targetClass.name() + ':' + targetId + "::" + storeId, true);
                    }
                    // If no handler found, trigger also a cache event
                    if (handler == null && !TypeUtil.stringEmpty(handlerClass, true)) {
                        // When nothing was cached, a null element is put and removed under the
                        // cache lock so a removal still passes through the cache and its
                        // replicators.
                        synchronized (moduleHandlers) {
                            String moduleInstanceKey = targetClass.name() + ':' + targetId;
                            handler = removeModuleHandler(targetClass, targetId);
                            if (logger.isDebugEnabled()) {
                                logger.debug("No handler found for " + moduleInstanceKey + ", but handlerClass is set (" + handlerClass + "). Simulate handler removal cache event.");
                            }
                            if (handler == null) {
                                moduleHandlers.put(new Element(moduleInstanceKey, null));
                                moduleHandlers.remove(moduleInstanceKey);
                            }
                        }
                    }
                }
                
                // Module CREATE or MODIFY events. Currently only supports automatically start components.
                if (EnumConstant.EventType.Persistence.Modify == event.getType() || EnumConstant.EventType.Persistence.Add == event.getType()) {
                    // After a Modify the old handler was removed above, so an automatically
                    // started module is recreated at once with its new settings.
                    Class<? extends IModuleHandler> clazz = getHandlerClass(targetClass, handlerClass);
                    if (clazz != null && IModuleFeature.IAutomaticallyStart.class.isAssignableFrom(clazz)) {
                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Automatically start the module handler instance");
                            }
                            getModuleHandler(targetClass, targetId);
                        } catch (Throwable t) {
                            logger.warn("Failed to automatically start module handler instance, id=" + targetId + ", handlerClass=" + handlerClass + ", objectClass=" + targetClass + ", msg=" + t.getMessage(), t);
                        }
                    }
                }
                
            } catch (Exception e) {
                // Any failure is only logged, so a broken module change never stops event
                // delivery.
                logger.warn("Exception when event listener trying to remove module handler, objectClass=" + targetClass + ", id=" + targetId + ", msg=" + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Copies the domain's LDAP pool settings into system properties prefixed "com.sun.jndi.";
     * names are sorted ignoring case only for the log order.
     */
    public void setLdapConnectionPoolSystemProperties() {
        IDomain domain = getDomain();
        Map<String,String> props = domain.getLdapConnectionPoolProperties();
        String[] names = props.keySet().toArray(new String[props.size()]);
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        logger.debug("Setting LDAP connection pool global configuration: ");
        for (String i : names) {
            String value = props.get(i);
            System.setProperty("com.sun.jndi." + i, value);
            // Values whose names contain "password" are masked in the log.
            logger.debug("  + com.sun.jndi." + i + "=" + (i.indexOf("password")>=0?"******":value));
        }
    }

    @Override
    public ISegmentService getSegmentService() {
        return this.segmentService;
    }

    public ReportService getReportService() {
        return this.reportService;
    }
    
    /**
     * An existing cache with this name is reused; otherwise it holds at most 50 objects in memory,
     * with no disk overflow and a one-hour time to live and time to idle.
     */
    public void prepareMainObjectCache() {
        CacheManager singletonManager = getCacheManager();
        mainObjects = singletonManager.getCache(MAIN_OBJECTS_CACHE_NAME);
        if (mainObjects == null) {
            // No overflow to disk, eternal = false and TTL=1h.
            // Max. hold:  50 objects 
            mainObjects = new Cache(MAIN_OBJECTS_CACHE_NAME, 50, false, false, 3600L, 3600L);
            singletonManager.addCache(mainObjects);
        } else {
            logger.debug("Existing main objects cache exists, cache=" + mainObjects);
        }
        logger.debug("Main objects cache, cache=" + mainObjects);
    }
    
    /**
     * The set is a plain HashSet, so writers lock on the set itself.
     */
    private void addMainObjectsReplicationKey(String key) {
        Preconditions.checkEmptyString(key, true, "MainObjects replication key should not be empty");
        synchronized (mainObjectsReplKeys) {
            mainObjectsReplKeys.add(key);
        }
    }
    
    /**
     * Same locking and non-empty check as when adding a key.
     */
    private void removeMainObjectsReplicationKey(String key) {
        Preconditions.checkEmptyString(key, true, "MainObjects replication key should not be empty");
        synchronized (mainObjectsReplKeys) {
            mainObjectsReplKeys.remove(key);
        }
    }
    
    /**
     * Holds up to 300 handlers with no disk overflow; the entries are eternal, so they leave only
     * by explicit removal or memory-limit eviction.
     */
    public void prepareModuleHandlerCache() {
        CacheManager singletonManager = getCacheManager();
        moduleHandlers = singletonManager.getCache(MODULE_HANDLERS_CACHE_NAME);
        if (moduleHandlers == null) {
            // No overflow to disk, eternal entries
            moduleHandlers = new Cache(MODULE_HANDLERS_CACHE_NAME, 300, false, true, 0L, 0L);
            singletonManager.addCache(moduleHandlers);
        } else {
            logger.debug("Existing module handlers cache exists, cache=" + moduleHandlers);
        }
        logger.debug("Module handlers cache, cache=" + moduleHandlers);
    }
    
    /**
     * Builds the same "ObjectClass:id" or "ObjectClass:id::storeId" key used when storing; returns
     * null before the cache exists.
     */
    private IModuleHandler getModuleHandlerFromCache(String storeId, EnumConstant.ObjectClass objectClass, String id) {
        if (moduleHandlers == null) {
            return null;
        }
        String moduleInstanceKey = objectClass.name() + ':' + id;
        if (storeId != null && storeId.length() > 0) {
            moduleInstanceKey = moduleInstanceKey + "::" + storeId;
        }
        Element el = moduleHandlers.get(moduleInstanceKey);
        if (el != null) {
            return (IModuleHandler) el.getObjectValue();
        } else {
            return null;
        }
    }
    
    /**
     * Removes cached objects with the changed object's UUID from main objects cache
     */
    private class MainObjectChangesListener  implements IEventListener {
        @Override
        public void eventReported(IEvent event) {
            // Events without a target UUID are ignored.
            String targetUUID = event.getTargetUUID();
            if (TypeUtil.stringEmpty(targetUUID, true)) {
                return;
            }
            
            try {             
                boolean isRemoved = false;
                
                // Removing a cached entry fires removal notifications on registered listeners such
                // as UCMConfigurationCacheListener, so dependents refresh.
                if (mainObjects.isElementInMemory(targetUUID)) {
                    isRemoved = mainObjects.remove(targetUUID);
                    if (isRemoved && logger.isDebugEnabled()) {
                        logger.debug("Modification on " + event.getTargetClass() + ":" + event.getTargetId() + " (" + targetUUID + ") is detected, remove object from cache to reload it on next call");
                    }
                }
                
                // If no cache entry removed by the UUID, check for replication key. If replication is cached,
                // trigger also a cache event.
                if (!isRemoved && mainObjectsReplKeys.contains(targetUUID)) {
                    synchronized (mainObjects) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("No cached object found for replication key " + targetUUID + ". Simulate removal cache event.");
                        }
                        mainObjects.put(new Element(targetUUID, null));
                        mainObjects.remove(targetUUID);
                    }
                }
            
            } catch (Exception e) {
                logger.warn("Exception when event listener trying to remove main object, targetUUID=" + targetUUID +
                        ", targetClass=" + event.getTargetClass() + ", id=" + event.getTargetId() + ", msg=" + e.getMessage(), e);
            }
        }
    }
    
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionsFromTemplate(EnumConstant.ObjectClass objectClass, String templateId) {
        // Templates are stored under "ObjectClass-templateId"; null is returned when none is
        // registered.
        return templateAttrs.get(objectClass.name() + "-" + templateId);
    }

    @Override
    public Set<String> getAttributeTemplateNames(EnumConstant.ObjectClass objectClass) {
        // Works on a copy of the keys; with object class UserStore, a key "UserStore-ldap" yields
        // "ldap".
        Set<String> names = new HashSet<String>(templateAttrs.keySet());
        Set<String> result = new HashSet<String>();
        for (String i : names) {
            if (i.startsWith(objectClass.name() + "-")) {
                result.add(i.substring(objectClass.name().length() + 1));
            }
        }
        return result;
    }

    @Override
    public void addAttributeDefinitionsFromTemplate(IAttributeTemplate template) {
        try {
            // A template with no definition map stores nothing. The map is wrapped read-only, a
            // later template with the same key replaces the earlier one, and any error is only
            // logged.
            String key = template.getObjectClass().name() + "-" + template.getId();
            Map<String, IAttributeDefinition> defs = template.getAttributeDefinitionMap();

            if (defs == null) { // no definitions
                return;
            }

            synchronized (templateAttrs) {
                Map<String, IAttributeDefinition> result = templateAttrs.put(key, Collections.unmodifiableMap(defs));
                logger.debug("Adding attribute definitions from template class for " + template.getObjectClass() + ", template id=" + template.getId() + ", class=" + template.getClass().getName());
                if (result != null) {
                    logger.info("Previous attr defs has been replaced, key=" + key);
                }
            }
        } catch (Throwable t) {
            logger.warn("Failed to add attribute definitions from template, objectClass=" + template.getObjectClass() + ", id=" + template.getId() + ", template=" + template + ", msg=" + t.getMessage(), t);
        }
    }
    
    /**
     * Unlike getCompleteServer, this takes no lock; a server found in the repository is cached
     * under its own UUID for later calls.
     */
    public IServer getCompleteServerByUUIDFromCache(ISession session,String server_UUID){
        Preconditions.checkEmptyString(server_UUID, true, "UUID should not be empty");
        Element el = server_UUID == null ? null : mainObjects.get(server_UUID);
        IServer s = el == null ? null : (IServer) el.getValue();
        if(s!=null) {
            return s;
        }else{
            s = ServerRepository.getInstance().findCompleteServerByUUID(session, server_UUID);
            if (s != null) {
                server_UUID = s.getUUID();
                el = new Element(server_UUID, s);
                mainObjects.put(el);
            }
        }
        return s;
    }

    @Override
    public CacheManager getCacheManager() {
        // Returns null before start, but throws once bootstrap has failed.
        if (this.cacheManager==null && failedOnStart) {
            throw new SystemException("Failed server bootstrap, check server log");
        }
        return this.cacheManager;
    }
    
    /**
     * Finds login modules whose handlerClass equals the handler class's simple name and
     * preauthenticates the first one with empty parameters. Only BaseRuntimeException is caught
     * here, so other errors abort bootstrap.
     */
    private void initializeSafenetPHEFTLoginModule() {
        try {
            Conjunction criteria = Restrictions.conjunction();
            criteria.add(Restrictions.eq("handlerClass",SafenetPHEFTLoginModuleHandler.class.getSimpleName()));
            Collection<ILoginModule> results = RealmRepository.getInstance().findLoginModulesByCriteria(getServerSession(), criteria);
            if(results.size() > 0) {
                ILoginModule[] modules = results.toArray(new  ILoginModule[results.size()]);
                ILoginModule m = modules[0];
                Map<String, String> params = new HashMap();
                autheService.preauthenticate(m.getId(),params);
            }
        } catch (BaseRuntimeException e) {
            logger.warn("Failed to initialize SafeNet PHEFT Login Module:" + e.getMessage());
        }
    }

    @Override
    public ServerAuthzContext getServerAuthzContext() {
        return this.serverAuthzContext;
    }

    /**
     * Replaces the context instance; stop() clears whichever instance is set at that time.
     */
    public void setServerAuthzContext(ServerAuthzContext serverAuthzContext) {
        this.serverAuthzContext = serverAuthzContext;
    }

    /**
     * Initialize UCM background task.
     */
    private void startUCMBackgroundTask() {
        // Attaches the UCM cache listener and builds all eight tasks from one configuration. When
        // the configured background server is another machine, the tasks exist but are not
        // scheduled, and a later configuration change can schedule them.
        synchronized (lockUCM) {
            this.mainObjects.getCacheEventNotificationService().registerListener(new UCMConfigurationCacheListener());
            
            UCMConfiguration config= getUCMConfguration();
            verifier = new UCMCredentialVerifier(config);
            updater = new UCMCredentialUpdater(config);
            checkoutOverdueTask = new UCMCheckoutOverdueTask(config); // Checkout Overdue Task
            checkinOverdueTask = new UCMCheckinOverdueTask(config); // Checkin Overdue Task
            csvImportTask = new UCMCsvImportTask(config); // CsvImport Task
            updaterPasswordExpired = new UCMCredentialUpdaterExpiredPassword(config);
            accountDiscoveryTask = new UCMAccountDiscoveryTask(config); // use this for account discovery
            indexReconciliationTask = new UCMIndexReconciliationTask(config); // use this for index reconciliation

            // No configured server gives null, which canRunOnThisServer accepts, so the tasks are
            // then scheduled here.
            String backgroundTaskServerId = config.getBackgroundTaskServer()!= null ? config.getBackgroundTaskServer().getId():null;
            if (!canRunOnThisServer(backgroundTaskServerId)) {
                logger.info("Server id defined in ucm configuration was different with server id on this machine, all ucm task would not scheduled on this machine, server id=" + backgroundTaskServerId);
            } else {
                // The verifier and the last three tasks go to the UCM pool; the updater and the
                // overdue and CSV tasks go to the Timer, with first runs moved past now.
                addTimerTask_scheduleAtFixedRateForUCM(verifier, new Date(verifier.getFirstTimeRun()), verifier.getPeriod(), false);
                addTimerTask_scheduleAtFixedRateTimerUCM(updater, new Date(updater.getFirstTimeRun()), updater.getPeriod(), false);
                addTimerTask_scheduleAtFixedRateTimerUCM(checkoutOverdueTask, new Date(checkoutOverdueTask.getFirstTimeRun()), checkoutOverdueTask.getPeriod(), false);
                addTimerTask_scheduleAtFixedRateTimerUCM(checkinOverdueTask, new Date(checkinOverdueTask.getFirstTimeRun()), checkinOverdueTask.getPeriod(), false);
                addTimerTask_scheduleAtFixedRateTimerUCM(csvImportTask, new Date(csvImportTask.getFirstTimeRun()), csvImportTask.getPeriod(), false);

                // ScheduledExecutorService
                addTimerTask_scheduleAtFixedRateForUCM(updaterPasswordExpired, new Date(updaterPasswordExpired.getFirstTimeRun()), updaterPasswordExpired.getPeriod(), false);
                addTimerTask_scheduleAtFixedRateForUCM(accountDiscoveryTask, new Date(accountDiscoveryTask.getFirstTimeRun()), accountDiscoveryTask.getPeriod(), false); // account discovery
                addTimerTask_scheduleAtFixedRateForUCM(indexReconciliationTask, new Date(indexReconciliationTask.getFirstTimeRun()), indexReconciliationTask.getPeriod(), false); // index reconciliation

                logger.info("Scheduled all ucm task on this machine, server id = " + backgroundTaskServerId);
            }
        } // synchronized
    }
    
    private void startESSOBackgroundTask() {
        ESSONormalizedEntitlementBackgroundTask task = new ESSONormalizedEntitlementBackgroundTask();
        Trigger trigger = task.getJobTrigger();
        getSchedulerService().scheduleJob("default-cluster", ESSONormalizedEntitlementBackgroundTask.class, trigger);
    }

    /**
     * Caches the configuration object by UUID in mainObjects, then re-initializes the shared
     * cached UCMConfiguration handler with it on every call, so all callers receive the same
     * handler instance.
     */
    public UCMConfiguration getUCMConfguration() {
        Element el = ucmConfigurationUUID == null ? null : mainObjects.get(ucmConfigurationUUID);
        IConfiguration conf = el == null ? null : (IConfiguration) el.getValue();
        if(conf==null) {
            synchronized (lockUCM) {
                el = ucmConfigurationUUID == null ? null : mainObjects.get(ucmConfigurationUUID);
                conf = el == null ? null : (IConfiguration) el.getValue();
                if(conf==null) {
                    conf = ServerRepository.getInstance().findConfigurationById(getServerSession() ,"UCMConfiguration", true, null);
                    if(conf != null) {
                        this.ucmConfigurationUUID = conf.getUUID();
                        el = new Element(ucmConfigurationUUID, conf);
                        this.mainObjects.put(el);
                    }
                }
            }
        }
        IModuleHandler handler = getModuleHandler(EnumConstant.ObjectClass.Configuration, "UCMConfiguration");
        UCMConfiguration ucmConfig = (UCMConfiguration) handler;
        ucmConfig.initialize(this, conf);
        return ucmConfig;
    }
    
    /**
     * UCMConfigurationCacheListener
     */
    public class UCMConfigurationCacheListener extends AbstractEhCacheEventListener {
        @Override
        public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
            // Fires for every removal from mainObjects; only the removal of the UCM configuration
            // entry is handled.
            if (!element.getObjectKey().equals(ucmConfigurationUUID)) {
                return;
            }
            
            IConfiguration conf = ServerRepository.getInstance().findConfigurationById(getServerSession() ,"UCMConfiguration", true, null);

            IModuleHandler handler = getModuleHandler(EnumConstant.ObjectClass.Configuration, "UCMConfiguration");
            UCMConfiguration configFromDb = (UCMConfiguration) handler;
            // configFromDb is the same cached handler instance that getUCMConfguration returns,
            // now initialized with the database copy.
            configFromDb.initialize(BaseServerContext.this,conf); 
            
            // Synchronize on lockUCM so that only one thread reschedules the UCM tasks at a time.
            synchronized(lockUCM) {
                // Reloads the cache entry so later reads hit the cache again; it runs under
                // lockUCM, which this thread already holds.
                getUCMConfguration();
                    
                // Each task is rescheduled only when its properties differ, so unchanged tasks
                // keep their timing. The old task is removed with the remove method of the
                // scheduler it runs on, and a new one is added only if this server is the
                // background task server.
                if (!verifier.isPropertiesEquals(configFromDb)) {
                    removeTimerTaskForUCM(verifier);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+verifier.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        verifier = new UCMCredentialVerifier(configFromDb);
                        addTimerTask_scheduleAtFixedRateForUCM(verifier, new Date(verifier.getFirstTimeRun()), verifier.getPeriod(), false);
                        logger.info("Adding Task."+verifier.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!updater.isPropertiesEquals(configFromDb)) {
                    removeTimerTask(updater);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+updater.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        updater = new UCMCredentialUpdater(configFromDb);
                        addTimerTask_scheduleAtFixedRateTimerUCM(updater, new Date(updater.getFirstTimeRun()), updater.getPeriod(), false);
                        logger.info("Adding Task."+updater.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!checkoutOverdueTask.isPropertiesEquals(configFromDb)) {
                    removeTimerTask(checkoutOverdueTask);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+checkoutOverdueTask.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        checkoutOverdueTask = new UCMCheckoutOverdueTask(configFromDb);
                        addTimerTask_scheduleAtFixedRateTimerUCM(checkoutOverdueTask, new Date(checkoutOverdueTask.getFirstTimeRun()), checkoutOverdueTask.getPeriod(), false);
                        logger.info("Adding Task."+checkoutOverdueTask.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!checkinOverdueTask.isPropertiesEquals(configFromDb)) {
                    removeTimerTask(checkinOverdueTask);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+checkinOverdueTask.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        checkinOverdueTask = new UCMCheckinOverdueTask(configFromDb);
                        addTimerTask_scheduleAtFixedRateTimerUCM(checkinOverdueTask, new Date(checkinOverdueTask.getFirstTimeRun()), checkinOverdueTask.getPeriod(), false);
                        logger.info("Adding Task."+checkinOverdueTask.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!csvImportTask.isPropertiesEquals(configFromDb)) {
                    removeTimerTask(csvImportTask);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+csvImportTask.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        csvImportTask = new UCMCsvImportTask(configFromDb);
                        addTimerTask_scheduleAtFixedRateTimerUCM(csvImportTask, new Date(csvImportTask.getFirstTimeRun()), csvImportTask.getPeriod(), false);
                        logger.info("Adding Task."+csvImportTask.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!updaterPasswordExpired.isPropertiesEquals(configFromDb)) {
                    removeTimerTaskForUCM(updaterPasswordExpired);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+updaterPasswordExpired.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        updaterPasswordExpired = new UCMCredentialUpdaterExpiredPassword(configFromDb);
                        addTimerTask_scheduleAtFixedRateForUCM(updaterPasswordExpired, new Date(updaterPasswordExpired.getFirstTimeRun()), updaterPasswordExpired.getPeriod(), false); // Expired Password
                        logger.info("Adding Task."+updaterPasswordExpired.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!accountDiscoveryTask.isPropertiesEquals(configFromDb)) {
                    removeTimerTaskForUCM(accountDiscoveryTask);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+accountDiscoveryTask.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        accountDiscoveryTask = new UCMAccountDiscoveryTask(configFromDb);
                        addTimerTask_scheduleAtFixedRateForUCM(accountDiscoveryTask, new Date(accountDiscoveryTask.getFirstTimeRun()), accountDiscoveryTask.getPeriod(), false);
                        logger.info("Adding Task."+accountDiscoveryTask.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
                
                if (!indexReconciliationTask.isPropertiesEquals(configFromDb)) {
                    removeTimerTaskForUCM(indexReconciliationTask);
                    if (!canRunOnThisServer(configFromDb.getBackgroundTaskServer().getId())) {
                        logger.info("Task."+indexReconciliationTask.taskGetId()+" not intended to run on this server, task cancelled, runOn="+configFromDb.getBackgroundTaskServer().getId());
                    }
                    else {
                        indexReconciliationTask = new UCMIndexReconciliationTask(configFromDb);
                        addTimerTask_scheduleAtFixedRateForUCM(indexReconciliationTask, new Date(indexReconciliationTask.getFirstTimeRun()), indexReconciliationTask.getPeriod(), false);
                        logger.info("Adding Task."+indexReconciliationTask.taskGetId()+" into ucm background task, server id = " + configFromDb.getBackgroundTaskServer().getId());
                    }
                }
            } // synchronized
            
        }
    }
        
    /**
     * With no configured dialect, the suggested one is set as a system property, unless the
     * provider is C3P0 with no datasource property, in which case Hibernate detects it. A
     * configured dialect always wins over a different suggestion, and errors are only logged.
     */
    private void configureHibernateDialect(IDbConnectionProvider provider) {
        try {
            boolean useJdbc = provider instanceof C3P0ConnectionProvider && TypeUtil.stringEmpty(System.getProperty("am.domain.store.datasource"), true);
            String dialect = System.getProperty("am.domain.store.dialect");
            String suggested = DbUtil.getHibernateDialect(provider);
            if (TypeUtil.stringEmpty(dialect, true)) {
                if (TypeUtil.stringEmpty(suggested, true)) {
                    logger.warn("Dialect is not configured and AM fails to suggest a dialect");
                } else if (useJdbc) {
                    logger.info("Default store connection is using direct JDBC (not datasource), leave dialect detection to Hibernate");
                } else {
                    System.setProperty("am.domain.store.dialect", suggested);
                }
            } else if (dialect.equals(suggested)) {
                logger.info("Configured dialect matches suggested dialect");
            } else { // does not match
                if (TypeUtil.stringEmpty(suggested, true)) {
                    logger.info("AM fails to suggest a dialect. Configured dialect will be used");
                } else {
                    logger.info("Configured dialect does not match suggested dialect. Configured dialect will be used: configured=" + dialect + ", suggested=" + suggested);
                }
            }
            logger.info("Use this dialect for hibernate: " + System.getProperty("am.domain.store.dialect"));
        } catch (Throwable t) {
            logger.warn("AM fails to detect hibernate dialect", t);
        }
    }
    
    /**
     * Check whether UCM is enabled
     * @return
     */
    @Override
    public boolean isUCMEnabled()
    {
        return isUCMEnabled;
    }
    
	@Override
	public boolean isUAMEnabeld() {
		return isUAMEnabled;
	}
	
    @Override
    public boolean isUSOEnabled()
    {
        return isUSOEnabled;
    }
    
    public ESSONormalizedEntitlementService getESSONormalizedEntitlementService() {
    	return essoEntitlementNormalizedService;
    }
    
    /**
     * Keyed by the instance's class name; every accessor is synchronized on this context.
     */
    private final HashMap<String, Object> singletonMap = new HashMap();

    /**
     * Lookup uses the exact class name, so an instance stored from a subclass is not found by its
     * superclass.
     */
    public synchronized Object getSingleton(Class cls) {
        String name = cls.getName();
        return singletonMap.get(name);
    }

    public synchronized void setSingleton(Object o) {
        String name = o.getClass().getName();
        singletonMap.put(name, o);
    }

    /**
     * Removes whatever entry is stored under o's class name, even if it is a different instance of
     * that class; null returns null.
     */
    public synchronized Object removeSingleton(Object o) {
        if (null == o)
            return null;
        else
            return singletonMap.remove(o.getClass().getName());
    }

    public synchronized Object removeSingleton(Class cls) {
        return singletonMap.remove(cls.getName());
    }
    
    
}
