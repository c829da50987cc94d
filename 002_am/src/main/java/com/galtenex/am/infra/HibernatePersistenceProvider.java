/*
 * Stores and loads domain objects such as users, groups and relations through Hibernate. The
 * SessionFactory is built from a mapping config file whose properties are overridden by
 * constructor arguments, params and system properties, and per-class work is handed to a fixed set
 * of object handlers looked up by name. Read methods build Criteria or HQL (findByQuery adds
 * parent, ancestor, group and member clauses taken from the params map) and detach returned
 * entities by duplicating or evicting them before the session closes. Every database call goes
 * through SessionWrapper, whose thread-local state lets nested calls on one thread join the
 * outermost transaction; only the wrapper that began it commits or closes it, and read-only
 * wrappers never commit. Writes queue events that are reported only after a successful commit,
 * rollback listeners run when a transaction is closed without a commit, and a statistics map
 * exposes Hibernate session and cache counters.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBasicQueryService;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.IRelation;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUpdateServiceExtension;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.impl.Relation;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.JMXUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.dto.exception.WorkflowException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.LdapHelper;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.db.DbUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;

/**
 * One instance serves both the query and the update contracts, so reads and writes share the same
 * session factory, handler map and criteria translator.
 */
@SuppressWarnings({"unchecked", "rawtypes"}) // suppress warnings relating to generics AND raw types
public class HibernatePersistenceProvider implements
    IPersistenceProvider,
    IBasicQueryService,
    IQueryServiceExtension.RelationalQuery,
    IQueryServiceExtension.SpecificDetailQuery,
    IQueryServiceExtension.SpecificDetailMembershipQuery,
    IQueryServiceExtension.RetrieveByUUIDQuery,
    IUpdateService,
    IUpdateServiceExtension.WorkflowLock {
  private static final Logger log = LogManager.getLogger(HibernatePersistenceProvider.class);
  
  // Standard Hibernate property names; loadConfiguration copies the resolved store values into
  // params under these keys so they override the config file.
  public static final String
    HIBERNATE_CONF_DRIVER_CLASS = "hibernate.connection.driver_class",
    HIBERNATE_CONF_URL          = "hibernate.connection.url",
    HIBERNATE_CONF_USERNAME     = "hibernate.connection.username",
    HIBERNATE_CONF_PASSWORD     = "hibernate.connection.password",
    HIBERNATE_CONF_DATASOURCE   = "hibernate.connection.datasource",
    HIBERNATE_CONF_DIALECT      = "hibernate.dialect";

  // Each key is the part after "am.domain.store.": that prefix has 15 characters, so substring(16)
  // turns "am.domain.store.url" into "url". These short keys are the ones read from params.
  // STORE_EXTRA_MAPPING_PREFIX becomes "extra_mapping.", to which loadAdditionalMappings appends
  // an index. The last two keys name entries in the map returned by getStatistics.
  public static final String
    STORE_CONFIG_FILE           = "am.domain.store.config_file".substring("am.domain.store".length()+1),
    STORE_DATASOURCE            = "am.domain.store.datasource".substring("am.domain.store".length()+1),
    STORE_DIALECT               = "am.domain.store.dialect".substring("am.domain.store".length()+1),
    STORE_DRIVER_CLASS          = "am.domain.store.driver_class".substring("am.domain.store".length()+1),
    STORE_URL                   = "am.domain.store.url".substring("am.domain.store".length()+1),
    STORE_USERNAME              = "am.domain.store.username".substring("am.domain.store".length()+1),
    STORE_PASSWORD              = "am.domain.store.password".substring("am.domain.store".length()+1),
    STORE_EXTRA_MAPPING_PREFIX  = "am.domain.store.extra_mapping.".substring("am.domain.store".length()+1),
    STORE_EXTRA_TRACE           = "extraTrace",
    STORE_JMX                   = "jmx",
    
    // keys used for JMX 
    HIBERNATE_STATISTICS_ENABLED = "hibernate.statisticsEnabled",
    HIBERNATE_SESSION_COUNT = "hibernate.sessionCount";
  
  // May be null when the no-arg constructor is used; it is used for command initialization, event
  // reporting, the server-session check and looking up external objects.
  private final IServerContext serverContext;
  private final SessionFactory sessionFactory;
  // Filled during construction under synchronization, then replaced by an unmodifiable view at the
  // end of the constructor. Keys are the names returned by each handler's getHandledObject();
  // getHandler looks them up by class short name or by ObjectClass name.
  private Map<String, IHibernateObjectHandler> handlerMap = Collections.synchronizedMap(new HashMap<String, IHibernateObjectHandler>());
  private final Configuration hibernateConfiguration;
  // Turns a Criterion into an HQL where-fragment plus positional parameters, and resolves
  // requested field names for select lists.
  private final HibernateCriteriaTranslator translator = new HibernateCriteriaTranslator();
  // Both flags are written by loadConfiguration, which the constructor calls before it reads
  // registerJMX, so that call must stay first.
  private boolean isExtraTrace = false;
  private boolean registerJMX = false;
  
  // All arguments null: the configuration then comes only from system properties and the default
  // config file, and serverContext stays null.
  public HibernatePersistenceProvider() {
    this(null, null, null, null, null, null);
  }
  
  // Connection settings come only from params (and system properties), because the explicit
  // driver, url, username and password are null.
  public HibernatePersistenceProvider(IServerContext serverContext, Map<String, String> params) {
    this(serverContext, null, null, null, null, params);
  }

  // Explicit non-null connection arguments take precedence over the matching params entries. Any
  // failure during setup, including Errors, is wrapped into a DatabaseException.
  public HibernatePersistenceProvider(
      IServerContext serverContext,
      String driverClassName,
      String url,
      String username,
      String password,
      Map<String, String> params) {
    try {
      this.serverContext = serverContext;
      // Also sets isExtraTrace and registerJMX as a side effect.
      final Configuration t_config = loadConfiguration(driverClassName, url, username, password, params);
      // The interceptor has to be attached to the configuration before buildSessionFactory,
      // because the built factory is not reconfigured afterwards.
      sessionFactory = t_config.setInterceptor(new HibernateInterceptor()).buildSessionFactory();

      // A read-only wrapper is opened only to log connection metadata. Since commit is skipped for
      // read-only wrappers, close rolls back the transaction begun here and closes the session.
      final SessionWrapper session = getSessionWrapper(true, null);
      try {
        log.info("Printing Hibernate's database metadata");
        DbUtil.printMetaData(session.getSession().connection());
      } catch (Throwable t) {
        // Failures while printing metadata are logged at info and do not stop construction.
        log.info("Failed to print DB metadata, msg="+t.getMessage()); // Not important
      } finally {
        session.close();
      }

      // Assigned only after the metadata probe succeeded or was skipped, so the final field is set
      // exactly once on the success path.
      hibernateConfiguration = t_config; // we can only assign to final variable once, at this place
      
      // Register JMX for hibernate, if configured
      if (registerJMX) {
        // Statistics registered here only carry data if statistics generation is enabled in the
        // Hibernate properties.
        log.info("JMX is enabled, register Hibernate statistics, remember to set am.domain.store.hibernate.generate_statistics=true in amsystem.properties");
        JMXUtil.registerHibernate(sessionFactory, true);
      }

      // One handler per handled object name; each handler gets this provider so it can call back
      // into it.
      final IHibernateObjectHandler[] objectHandlers = new IHibernateObjectHandler[] {
        new UserHandler(this),
        new GroupHandler(this),
        new ServerHandler(this),
        new SegmentHandler(this),
        new AuthnRealmHandler(this),
        new BaseObjectHandler(this),
        new AuditHandler(this),
        new DeletedObjectHandler(this),
        new ChangeEntryHandler(this),
        new KeyInfoHandler(this),
        new EventHandler(this),
        new WorkflowRequestHandler(this),
        new ChallengeQuestionHandler(this),
        new TwoWayRelationHandler(this),
        new TokenGroupHandler(this),
        new PinMailerHandler(this),
        new CustomObjectHandler(this)
      };
      // Map.put semantics apply: if two handlers report the same handled object, the later one in
      // the array replaces the earlier one.
      for (int i = 0; i < objectHandlers.length; i++) {
        handlerMap.put(objectHandlers[i].getHandledObject(), objectHandlers[i]);
        log.debug("Handler for "+objectHandlers[i].getHandledObject()+": "+objectHandlers[i]);
      }
      // From here on, any put on handlerMap throws UnsupportedOperationException.
      handlerMap = Collections.unmodifiableMap(handlerMap);  // No need to keep the handler synchronized since no changes
                                                          // are done after this point.
    } catch (Throwable e) {
      // Both configuration errors, which arrive already wrapped by loadConfiguration, and factory
      // build errors end up here and are rethrown as a DatabaseException.
      log.error("Failed to initialize Hibernate SessionFactory, message="+e.getMessage(), e);
      throw new SystemException.DatabaseException("Failed to initialize Hibernate SessionFactory", e);
    }
  }

  // Returns the configuration the session factory was built from.
  public Configuration getHibernateConfiguration() {
    return hibernateConfiguration;
  }
  
  // Precedence from lowest to highest: the config file, then caller params, then am.domain.store.*
  // system properties merged over them, then the explicit arguments for driver, url, username and
  // password. Every resulting params entry is set on the Configuration. The method also reads the
  // extraTrace and jmx flags and loads extra mapping files.
  private Configuration loadConfiguration(
      String driverClassName,
      String url,
      String username,
      String password,
      Map<String, String> params) {
    try {
      // Step 1: Load configurations and override
      if (params == null) {
        // A new map is used in both branches so the caller's map is never modified by the puts
        // below.
        params = new HashMap<String, String>();
      } else {
        // Copy of the caller's map, so it can be changed freely.
        params = new HashMap<String, String>(params);
      }

      // Step 1.0a - first override with system properties AND filter out non am.domain.store.*,
      params.putAll(MapUtil.filterByPrefix(MapUtil.toMap(System.getProperties(), new HashMap<String, String>()), "am.domain.store.", true, false));

      // Step 1.1 - determine Hibernate's configuration file (e.g. hibernate.cfg.xml)
      final String configFile = MapUtil.getProperty(params, STORE_CONFIG_FILE, "hibernate/hibernate.cfg.xml");
      // The config file defaults to hibernate/hibernate.cfg.xml. A missing file raises
      // IllegalArgumentException, which the outer catch turns into a DatabaseException.
      final FileUtil.LoadedFile file = FileUtil.getFileInputStream(configFile, null);
      if (file == null) {
        throw new IllegalArgumentException("Configuration file cannot be found: "+configFile);
      }
      // Step 1.2 - load configuration file
        Configuration configuration;
        try {
          log.info("Hibernate will be configured using this config file: "+file.fullPath);
          // Hibernate reads the file through its URL, so the stream opened by getFileInputStream
          // is only closed in the finally block below.
          configuration = new Configuration().configure(file.url);
        } finally {
          if (file != null) {
            try {
              file.stream.close();
            } catch (Throwable t) {
              log.debug("Exception occured to close hibernate config file stream. Not important. Proceed", t);
            }
          }
        }

      // Step 1.3 - override hibernate config file with new info from MapUtil
      final String dataSource = params.get(STORE_DATASOURCE);
      // Example: if url is null and params hold "url" mapped to some JDBC URL, that value is
      // written under hibernate.connection.url and overrides the config file.
      final String dialect = params.get(STORE_DIALECT);
      // A non-null explicit argument wins; otherwise the short params key is used, and a null from
      // both leaves the file's value in place.
      driverClassName = driverClassName == null ? params.get(STORE_DRIVER_CLASS) : driverClassName;
      url = url == null ? params.get(STORE_URL) : url;
      username = username == null ? params.get(STORE_USERNAME) : username;
      password = password == null ? params.get(STORE_PASSWORD) : password;
      // Only non-null values are copied, so a setting absent from params keeps whatever the config
      // file declared.
      if (dataSource != null) { params.put(HIBERNATE_CONF_DATASOURCE, dataSource); }
      if (dialect != null) { params.put(HIBERNATE_CONF_DIALECT, dialect); }
      if (driverClassName != null) { params.put(HIBERNATE_CONF_DRIVER_CLASS, driverClassName); }
      if (url != null) { params.put(HIBERNATE_CONF_URL, url); }
      if (username != null) { params.put(HIBERNATE_CONF_USERNAME, username);}
      if (password != null) { params.put(HIBERNATE_CONF_PASSWORD, password); }

      // Step 1.4 - Now put into Hibernate configuration
      log.debug("Setting/Overriding Hibernate configuration: ");
      // Every params entry, including the short am keys and the flags, is pushed into the
      // Configuration. Values of keys containing "password" in any case are masked in the debug
      // log.
      for (String key : params.keySet()) {
        final String value = params.get(key);
        if (key.toLowerCase().indexOf("password") < 0) {
          log.debug("  + "+key+"="+value);
        } else {
          log.debug("  + "+key+"="+(value != null && value.length() > 0 ? "**********" : null));
        }
        // setProperty replaces any value for the same key that came from the config file.
        configuration.setProperty(key, value.toString());
      }

      // Step 1.5 - print the overriden configuration
      log.info("Effective database configuration: ");
      // Logs the effective values after all overrides, which may differ from params when a key
      // came only from the file.
      log.info("  + "+HIBERNATE_CONF_DATASOURCE+"="+configuration.getProperty(HIBERNATE_CONF_DATASOURCE));
      log.info("  + "+HIBERNATE_CONF_DIALECT+"="+configuration.getProperty(HIBERNATE_CONF_DIALECT));
      log.info("  + "+HIBERNATE_CONF_DRIVER_CLASS+"="+configuration.getProperty(HIBERNATE_CONF_DRIVER_CLASS));
      log.info("  + "+HIBERNATE_CONF_URL+"="+configuration.getProperty(HIBERNATE_CONF_URL));
      log.info("  + "+HIBERNATE_CONF_USERNAME+"="+configuration.getProperty(HIBERNATE_CONF_USERNAME));
      // The password is read back from the Configuration so that a password defined only in the
      // config file is also masked and checked for encryption.
      password = configuration.getProperty(HIBERNATE_CONF_PASSWORD);
      log.info("  + "+HIBERNATE_CONF_PASSWORD+"="+(password != null && password.length() > 0 ? "**********" : null));
      // If decryptPassphrase returns a different string, that string replaces the stored password
      // for connecting; an unchanged result means the stored value is used as it is. Both local
      // copies are blanked afterwards.
      if(password != null){  
        String decryptedPassword = BaseEncryptor.decryptPassphrase(password);
        if (!password.equals(decryptedPassword)) {
          log.info("password was encrypted, decrypted password will be used to start Hibernate");
          configuration.setProperty(HIBERNATE_CONF_PASSWORD, decryptedPassword);
          decryptedPassword = "";
        }
      }
      password = "";

      // Step 2: Load extra mapping
      isExtraTrace = MapUtil.getPropertyAsBoolean(params, STORE_EXTRA_TRACE, false);
      // Trace logging of wrappers, evictions and duplications happens only when this flag is on
      // and the logger is at trace level.
      if (isExtraTrace) {
        log.info("Extra tracing is turned ON, expect a lot of logging");
      }
      
      // Read by the constructor after this method returns.
      registerJMX = MapUtil.getPropertyAsBoolean(params, STORE_JMX, false);
      
      // Mapping files are added after all properties have been set.
      loadAdditionalMappings(configuration, params);

      return configuration;
    } catch (Throwable e) {
      // Catches everything, including the missing-file IllegalArgumentException, and rethrows it
      // with the original message.
      log.debug("Failed to configure Hibernate SessionFactory, msg="+e.getMessage(), e);
      throw new SystemException.DatabaseException("Failed to configure Hibernate SessionFactory, msg="+e.getMessage(), e);
    }
  }

  // Scans params keys "extra_mapping.0" to "extra_mapping.99". Index 0 may be blank and is then
  // skipped; from index 1, the first blank value ends the scan. Example: .0 blank, .1 "a.hbm.xml",
  // .2 "b.hbm.xml", .3 absent loads a and b. With .0 set and .1 absent, only .0 is loaded.
  private Configuration loadAdditionalMappings(Configuration config, Map<String, String> params) {
    log.info("Loading extra mappings:");
    for (int i = 0; i < 100; i++) {
      final String additional = params.get(STORE_EXTRA_MAPPING_PREFIX+i);
      // Stops at the first gap after index 0, so mappings listed after a gap are not read.
      if (i >= 1 && TypeUtil.stringEmpty(additional, true)) { break; }
      // Reached only for index 0 when it is blank.
      if (TypeUtil.stringEmpty(additional, true)) { continue; }
      log.info("  + "+additional);

      // Unlike the main config file, extra mappings are also searched with this class's class
      // loader, so they can come from the classpath.
      final FileUtil.LoadedFile file = FileUtil.getFileInputStream(additional, getClass().getClassLoader());
      if (file != null) {
        try {
          log.info("  + "+additional+" ==> "+file.fullPath+(file.isLoadedFromClassPath ? " (found in classpath)" : ""));
          // The mapping is parsed from the stream here, which is why closing it can wait for the
          // finally block.
          config.addInputStream(file.stream);
        } finally {
          try {
            file.stream.close();        
          } catch (Throwable t) {
            log.info("Failed to close stream: "+file.fullPath, t);
          }
        }
      } else {
        // A missing mapping file is logged and skipped, and the scan continues with the next
        // index.
        log.error("Failed to open extra mapping file " + additional);
      }
    }
    return config;
  }

  // Synchronized and guarded by isClosed, so repeated or concurrent calls close the factory once;
  // any exception is logged, not thrown.
  @Override
  synchronized public void stop() {
    try {
      log.info("Closing Hibernate SessionFactory");
      // isClosed is checked first so that a second stop() skips close().
      if (!sessionFactory.isClosed()) {
        sessionFactory.close();
      }
    } catch (Throwable t) {
      log.warn("Exception occured when shutting down Hibernate, msg="+t.getMessage(), t);
    }
  }

  // Looks up a single BaseObject by DN. Returns null when nothing matches and throws
  // IllegalStateException when more than one object matches.
  @Override
  public IBaseObject findObjectByDN(ISession session, String dn, Map<String, String> params) {
    // Null or empty DN is rejected before any session is opened.
    Preconditions.checkEmptyString(dn, true, "DN should not be empty or NULL");

    // Step 1 - Create session/acquire session
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();
    List<IBaseObject> objectList = new ArrayList<IBaseObject>();

    // The DN is normalized inside the try block so that a failure still closes the wrapper.
    try {
      // Step 2 - Normalize DN
      dn = LdapHelper.normalizeDN(dn);  // NORMALIZE!!! Some DN may be lower case, some may be upper-case

      // Step 3 - Query
      final Criteria criteria = hSession.createCriteria(BaseObject.class)
      .add(Restrictions.eq("DNUpper", dn));
      // Query caching defaults to on unless persistence.query.cache is false.
      criteria.setCacheable(isCacheable(params));
      // Matches the normalized DN against the DNUpper property.
      objectList = criteria.list();

      // Step 4  - validate, should only have one object
      if (objectList.size() > 1) {
        // Thrown inside the try block; the finally block still closes the wrapper, rolling back a
        // transaction begun here.
        throw new IllegalStateException("Too many objects found for dn="+dn);
      }
      
      // Detaching has to happen before close(), because afterwards the session can no longer evict
      // anything.
      objectList = evictOrDuplicate(sesWrapper, objectList); // prevent change on object list after session wrapper is closed

      // Step 5 - Clean-up before returning result
      sesWrapper.commit();
    } finally {
      // For a read-only wrapper the commit above is skipped, so a transaction begun here ends with
      // the rollback in close().
      sesWrapper.close();
    }

    // Either 0 or 1 elements remain after the size check.
    if (objectList.size() > 0) {
      return objectList.get(0); // no need to duplicate
    } else {
      return null;
    }
  }

  // True whenever the key is present, even with an empty value, because the empty value has its
  // own meaning in checkParentUUIDCriteria.
  private static boolean hasParam_PARENT_UUID(Map<String, String> params) {
    return params != null ? params.get("persistence.parentUUID") != null : false;
  }

  // Applies the persistence.parentUUID param to a Criteria, an HQL buffer plus its parameter list,
  // or both. Arguments left null are skipped. An empty value adds "parentUUID is null" with no
  // parameter. A non-empty value adds "parentUUID=?" and appends the value. Example: "from User"
  // with parentUUID "p1" becomes "from User where parentUUID=?" with "p1" added. Returns the raw
  // param value, or null when the key is absent.
  private static String checkParentUUIDCriteria(Criteria criteria, StringBuffer outQueryString, List outQueryParms, Map<String, String> params) {
    /* Can receive PARENT UUID via query params:
     * <code>
     * params.put("persistence.parentUUID", value)
     * </code>
     *
     * An empty value restricts the query to objects without a parent.
     */
    final String parentUUID = params != null ? params.get("persistence.parentUUID") : null;
    // With no parentUUID param, nothing is added and null is returned.
    if (parentUUID != null) {
      // An empty string means objects without a parent, not "no filter".
      if (parentUUID.length() == 0) {
        if (criteria != null) {
          criteria.add(Restrictions.isNull("parentUUID"));
        }
        if (outQueryString != null) {
          // Searches for "where" anywhere in the buffer, in lower or upper case, to choose between
          // starting a where clause and extending it.
          if (outQueryString.indexOf("where") < 0 && outQueryString.indexOf("WHERE") < 0) {
            outQueryString.append(" where ");
          } else {
            outQueryString.append(" and ");
          }
          outQueryString.append("parentUUID").append(" is null");
        }
      } else {
        // Both forms are filled when both are supplied, keeping the Criteria and HQL variants in
        // step.
        if (criteria != null) {
          criteria.add(Restrictions.eq("parentUUID", parentUUID));
        }
        if (outQueryString != null) {
          if (outQueryString.indexOf("where") < 0 && outQueryString.indexOf("WHERE") < 0) {
            outQueryString.append(" where ");
          } else {
            outQueryString.append(" and ");
          }
          outQueryString.append("parentUUID=?");
        }
        // The value is appended at the end, matching the "?" just added at the end of the query
        // string.
        if (outQueryParms != null) {
          outQueryParms.add(parentUUID);          
        }
      }
    }
    // The return value is not used by the callers shown here.
    return parentUUID;
  }

  // Looks up an object by id and object class, optionally narrowed by parent. The case_sensitive
  // param (default true) decides whether the id is compared against "id" or against "idUpper". The
  // id argument is passed unchanged in both cases. More than one match throws and asks the caller
  // to add a parent filter.
  @Override
  public IBaseObject findObjectByIdClass(ISession session, String id, EnumConstant.ObjectClass objectClass, Map<String, String> params) {
    if(log.isDebugEnabled()){
      log.debug("findObjByObjClass="+objectClass.name()+",Id="+id);
    }
    // Step 1 - Create session/acquire session
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();
    List<IBaseObject> objectList = new ArrayList<IBaseObject>();

    try {
      // Step 2 - Query
      final String idfld = MapUtil.getPropertyAsBoolean(params, "persistence.query.case_sensitive", true) ? "id" : "idUpper";
      // Query steps sit inside the try block so that a failure still closes the wrapper.
      final Criteria criteria = hSession.createCriteria(BaseObject.class)
      .add(Restrictions.eq(idfld, id));
      // The "class" property is compared with the enum constant's name, e.g. User compares against
      // "User".
      criteria.add(Restrictions.eq("class", objectClass.name()));
      // Only the Criteria form is filled; no HQL string or parameter list is involved here.
      checkParentUUIDCriteria(criteria, null, null, params);
      criteria.setCacheable(isCacheable(params));
      objectList = criteria.list();

      // Step 3 - Clean-up before returning result
      {
        // Two objects with the same id and class can exist under different parents; that ambiguity
        // is reported instead of picking one.
        if (objectList.size() > 1) {
          throw new IllegalStateException("Too many objects found for id="+id+" and objectClass="+objectClass+"; please specify PARENT_UUID criteria");
        }
      }
      // Detach the result before the session closes.
      objectList = evictOrDuplicate(sesWrapper, objectList);
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }

    if (objectList.size() > 0) {
      return objectList.get(0);
    } else {
      return null;
    }
  }
  
  // Searches the whole BaseObject hierarchy by primary key.
  @Override
  public IBaseObject findObjectByUUID(ISession session, String uuid, Map<String, String> params) {
    return findObjectByUUID(session, BaseObject.class, uuid, params);
  }
  
  // Loads by primary key with Session.get, which returns null rather than throwing when the row is
  // missing; clazz narrows the search, e.g. User.class or Relation.class. The result is duplicated
  // or evicted before the wrapper closes.
  private IBaseObject findObjectByUUID(ISession session, Class<?> clazz, String uuid, Map<String, String> params) {
    if(log.isDebugEnabled()){
      log.debug("findObjByUUID="+uuid);
    }
    // Step 1 - Create session/acquire session
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();
    // A null class falls back to BaseObject so every mapped subtype can match.
    if (clazz == null) {
      clazz = BaseObject.class;
    }
    IBaseObject baseObject = null;

    try {
      // Step 2 - let Hibernate get
      baseObject = (IBaseObject)hSession.get(clazz, uuid);
      // Without this step, a later flush in the same transaction could write changes the caller
      // made to the returned object.
      baseObject = evictOrDuplicate(sesWrapper, baseObject);
      
      // Step Clean-up
      sesWrapper.commit();
    } finally {
      // The debug log runs after close, and only if something was found.
      sesWrapper.close();
      if(log.isDebugEnabled() && baseObject!=null) {
        log.debug("Obj id="+baseObject.getId()+",objClass="+baseObject.getObjectClass().name());
      }
    }
    return baseObject;
  }
  
  // Exact, case-sensitive userId match on User rows, optionally restricted by parentUUID; more
  // than one match throws IllegalStateException.
  public IUser findUserById(ISession session, String userId, Map<String, String> params) {
    // Step 1 - Create session/acquire session
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();
    List<IUser> userList = new ArrayList<IUser>();

    try {
      // Step 2 - Query
      final Criteria criteria = hSession.createCriteria(User.class)
      .add(Restrictions.eq("id", userId));
      // The parent filter is how callers tell apart users with the same id in different segments.
      checkParentUUIDCriteria(criteria, null, null, params);
      criteria.setCacheable(isCacheable(params));
      userList = criteria.list();

      // Step 2 - Clean-up before returning result
      {
        if (userList.size() > 1) {
          throw new IllegalStateException("Too many users found for userId="+userId+", please refine by specifying the segment information");
        }
      }
      userList = evictOrDuplicate(sesWrapper, userList);
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }

    if (userList.size() > 0) {
      return userList.get(0);
    } else {
      return null;
    }
  }

  // Finds the single Relation linking uuid1 to uuid2, and to uuid3 when given. A null or empty
  // uuid3 matches only relations with no third object (null, empty or '__NULL__'). A null
  // relationName matches any name. Example: uuid3 null and name null gives "... r.object2UUID=?
  // and (r.object3UUID is null or ...)" with parameters [uuid1, uuid2].
  public IRelation findRelationByNameUUID(ISession session, RelationName relationName, String uuid1, String uuid2, String uuid3, Map<String, String> params) {
    // Both uuid1 and uuid2 are required; blank-only strings are also rejected.
    if (TypeUtil.stringEmpty(uuid1, true) || TypeUtil.stringEmpty(uuid2, true)) {
      throw new IllegalArgumentException("uuid1 and uuid2 should not be NULL or empty");
    }
    IRelation relation = null;
    
    List<Object> queryParams = new ArrayList<Object>();
    final StringBuffer queryString = new StringBuffer("from Relation r where r.object1UUID=? and r.object2UUID=?");
    queryParams.add(uuid1);
    queryParams.add(uuid2);
    
    // Parameters are appended in the same order as their placeholders, since binding is
    // positional.
    if (uuid3 != null && uuid3.length() > 0) {
      queryString.append(" and r.object3UUID=?");
      queryParams.add(uuid3);
    } else {
      // look for relations without object3, object3UUID can be NULL, '', or '__NULL__'
      queryString.append(" and (r.object3UUID is null or r.object3UUID='' or r.object3UUID='__NULL__')");
    }
        
    // The relation name is bound by getEnumValue(), not by the enum constant itself.
    if (relationName != null) {
      queryString.append(" and r.name=?");
      queryParams.add(relationName.getEnumValue());
    }
    
    // Goes through the generic findByQuery, so the params-driven clauses and order_by apply here
    // too.
    final List<IRelation> resultList = findByQuery(session, queryString.toString(), queryParams, IRelation.class, params);
   
    // Duplicate relations are reported as an error rather than silently picking one.
    if (resultList.size() > 1) {
      throw new IllegalStateException("Too many relations found for relationName="+relationName+", uuid1="+uuid1+", uuid2="+uuid2+", uuid3="+uuid3);      
    }
    if (resultList.size() == 1) {
      relation = resultList.get(0);
    }
    
    return relation;        
  }

  // Two-object variant on TwoWayRelation. relationName is required here because getEnumValue() is
  // called on it unconditionally. Returns null for no match and throws when more than one relation
  // matches.
  @Override
  public ITwoWayRelation findRelationByNameUUID(ISession session, RelationName relationName, String uuid1, String uuid2, Map<String, String> params) {
    ITwoWayRelation relation = null;
    
    List<Object> queryParams = new ArrayList<Object>();
    final StringBuffer queryString = new StringBuffer("from TwoWayRelation r where r.object1UUID=? and r.object2UUID=? and r.name=?");
    queryParams.add(uuid1);
    queryParams.add(uuid2);
    // Three placeholders and three parameters, in the same order.
    queryParams.add(relationName.getEnumValue());
    
    final List<ITwoWayRelation> resultList = findByQuery(session, queryString.toString(), queryParams, ITwoWayRelation.class, params);
   
    if (resultList.size() > 1) {
      throw new IllegalStateException("Too many relations found for relationName="+relationName+", uuid1="+uuid1+", uuid2="+uuid2);      
    }
    if (resultList.size() == 1) {
      relation = resultList.get(0);
    }
    
    return relation;        
  }

  /**
   * Param can be:
   * <code>
   * persistence.ancestorUUID --------> including ancestry (list all objects under this ancestor)
   *
   * persistence.memberUUID ----------> list all groups/roles that this member belongs to
   *
   * persistence.groupUUID -----------> list all members of this group/role
   *
   * persistence.parentUUID ----------> restrict to objects with this parent
   *                                     [NOTE: an empty value restricts to objects without parent]
   * </code>
   */
  public List findByQuery(ISession sessionId, String queryString, List<?> queryParams, Map<String, String> params) {
    // Untyped entry point; the element type depends on the HQL select (entities, scalars or
    // Object[] rows).
    return findByQuery(sessionId, queryString, queryParams, Object.class, params);
  }
  
  // Adds the ancestor filter: objects whose parent is the ancestor itself or any descendant listed
  // in Ancestry for that ancestor. The UUID is appended twice because the clause has two
  // placeholders. Both qs and qp always start as copies of the inputs, so qp is always a new
  // ArrayList.
  private class AncestorUUIDCond {
    String qs;
    ArrayList<Object> qp = new ArrayList<Object>();
    
    AncestorUUIDCond(Map<String, String> params, String currentQueryString, List<?> queryParams) {
      qs = currentQueryString;
      qp.addAll(queryParams);
      String ancestorUUID = null;
      // Assignment inside the condition: ancestorUUID is non-null only when the key exists, and an
      // empty value is still applied.
      if (params != null && (ancestorUUID = params.get("persistence.ancestorUUID")) != null) {
        if (qs.toLowerCase().indexOf(" where ") > -1) {
          qs += " and ";
        } else {
          qs += " where ";
        }
        // Assumes the outer query's entity has a parentUUID property, since the condition is
        // written without an alias.
        qs += "(parentUUID in (select descendant from Ancestry where ancestor=?) or parentUUID=?)";
        qp.add(ancestorUUID);
        qp.add(ancestorUUID);        
      }
    }
    
  }

  // Keeps only objects that are members of the group: their UUID appears as object1 of a MemberOf
  // relation whose object2 is the group UUID.
  private class GroupUUIDCond {
    String qs;
    ArrayList<Object> qp = new ArrayList<Object>();
    
    GroupUUIDCond(Map<String, String> params, String currentQueryString, List<?> queryParams) {
      qs = currentQueryString;
      qp.addAll(queryParams);
      String groupUUID = null;
      if (params != null && (groupUUID = params.get("persistence.groupUUID")) != null) {
        if (qs.toLowerCase().indexOf(" where ") > -1) {
          qs += " and ";
        } else {
          qs += " where ";
        }
        // The MemberOf constant is bound as the second parameter, right after the group UUID.
        qs += "UUID in (select m.object1UUID from TwoWayRelation m where m.object2UUID=? and m.name=?)";
        qp.add(groupUUID);
        qp.add(EnumConstant.RelationNameTO.MemberOf);
      }
    }
    
  }
  
  // Inverse of GroupUUIDCond: keeps only objects that the member belongs to, i.e. object2 of
  // MemberOf relations whose object1 is the member UUID.
  private class MemberUUIDCond {
    String qs;
    ArrayList<Object> qp = new ArrayList<Object>();
    
    MemberUUIDCond(Map<String, String> params, String currentQueryString, List<?> queryParams) {
      qs = currentQueryString;
      qp.addAll(queryParams);
      String memberUUID = null;
      if (params != null && (memberUUID = params.get("persistence.memberUUID")) != null) {
        if (qs.toLowerCase().indexOf(" where ") > -1) {
          qs += " and ";
        } else {
          qs += " where ";
        }
        // Same structure as the group condition, with object1 and object2 swapped.
        qs += "UUID in (select m.object2UUID from TwoWayRelation m where m.object1UUID=? and m.name=?)";
        qp.add(memberUUID);
        qp.add(EnumConstant.RelationNameTO.MemberOf);
      }
    }
    
  }

  // Core HQL runner. Clauses are appended in a fixed order (parent, ancestor, group, member, then
  // order by), and each step appends its parameters in the same order, so positional indices stay
  // aligned. Example: "from User" with parentUUID "p" and groupUUID "g" becomes "from User where
  // parentUUID=? and UUID in (select ... m.object2UUID=? and m.name=?)" with parameters ["p", "g",
  // MemberOf]. Results are detached before the session closes.
  private <E> List<E> findByQuery(ISession sessionId, String queryString, List<?> queryParams, Class<E> expectedResult, Map<String, String> params) {
    if (queryString == null || queryString.length() == 0) {
      throw new IllegalArgumentException("queryString should not be empty");
    }
    // A null parameter list is treated as empty.
    if (queryParams == null) {
      queryParams = new ArrayList();
    }

    // Step 0a - Set/Overwrite criteria based on the parent UUID param
    if (hasParam_PARENT_UUID(params)) {
      // Copied before appending, because callers may pass fixed-size lists such as Arrays.asList,
      // where add throws UnsupportedOperationException.
      queryParams = new ArrayList(queryParams);
      final StringBuffer qsbuf = new StringBuffer(queryString);
      checkParentUUIDCriteria(null, qsbuf, queryParams, params);
      queryString = qsbuf.toString();
    }

    // Step 0b - Manipulate the query if there is the ancestor UUID param
    final AncestorUUIDCond ancest = new AncestorUUIDCond(params, queryString, queryParams);
    queryString = ancest.qs;
    queryParams = ancest.qp;
    
    // Step 0c - Manipulate the query if there is the group UUID param
    // in case of: the caller wants to only list the members of a certain group
    final GroupUUIDCond groupCond = new GroupUUIDCond(params, queryString, queryParams);
    queryString = groupCond.qs;
    queryParams = groupCond.qp;

    // Step 0d - Manipulate the query if there is the member UUID param
    // in case of: the caller wants to only list the groups that a certain user belongs to
    final MemberUUIDCond memberCond = new MemberUUIDCond(params, queryString, queryParams);
    queryString = memberCond.qs;
    queryParams = memberCond.qp;

    // Step 0e - append ordering, if requested
    String queryStringComplete = queryString; 
    // order_by is appended as raw HQL after every where clause, e.g. "u.id desc" gives "... order
    // by u.id desc".
    final String orderBy = params != null ? params.get("persistence.query.order_by") : null;
    // An empty order_by value is ignored.
    if (orderBy != null && orderBy.length() > 0) {
      queryStringComplete += " order by "+orderBy;
    }
    
    // Step 1 - Create session/acquire session/transaction
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();
    List<E> resultList;

    try {
      // Step 2 - Query
      if(log.isDebugEnabled()) {
        log.debug("findByQuery: "+queryStringComplete+", params="+queryParams);
      }
      // Parameter logging happens only when debug is enabled.
      final Query query = hSession.createQuery(queryStringComplete);
      // Zero-based positional binding in list order.
      for (int i = 0; i < queryParams.size(); i++) {
        query.setParameter(i, queryParams.get(i));
      }    

      // Without a params map: caching on and no row limit. With one: persistence.query.cache
      // (default true) and persistence.query.limit (default 0).
      boolean cacheable = true;
      int maxResults = 0;
      if (params != null) {
        cacheable = isCacheable(params);
        maxResults = MapUtil.getPropertyAsInt(params,
            "persistence.query.limit",
            0);
      }
      query.setCacheable(cacheable);
      // A limit of 0 or less leaves the result size unbounded.
      if (maxResults > 0) {
        query.setMaxResults(maxResults);
      }
      // Executes the query inside the try block so that a failure still closes the wrapper.
      resultList = query.list();
      if(log.isDebugEnabled() || log.isTraceEnabled()) {
        log.debug("Found "+(resultList != null ? resultList.size() : "null")+" rec");
      }

      // Evict or duplicate the results before the session is closed
      resultList = evictOrDuplicateForFindByQuery(sesWrapper, resultList);
      // Reached only after the results were detached.
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }

    return resultList;
  }

  // Completes an attribute-bearing object. BaseObjects are handed to getCompleteObject, which
  // duplicates and evicts them. Any other type is completed by its class-hierarchy handler inside
  // a read-only wrapper, and the handler's result is returned without duplication or eviction. A
  // missing handler raises JavaRuntimeException.
  public AbstractHasAttributes getCompleteHasAttributesObject(ISession session, AbstractHasAttributes object, String[] hasMoreInterfaceNames, Map<String, String> params) {
    if (object == null) {
      throw new IllegalArgumentException("object should not be NULL");
    }

    // The BaseObject path returns before any wrapper is opened here; getCompleteObject opens its
    // own.
    if (object != null && object instanceof BaseObject) {
      return (AbstractHasAttributes)getCompleteObject(session, (BaseObject)object, hasMoreInterfaceNames, params);
    }

    // Step 1 - Create session/acquire session/transaction
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();

    try {
      // Step 2 - Retrieve object
      final IHibernateObjectHandler handler = getHandler(object);      
      // getHandler walks the class hierarchy, so null here means no class in the chain has a
      // registered handler.
      if (handler == null) {
        throw new SystemException.JavaRuntimeException("Cannot find handler of this object, "+object);
      }
      // The handler runs with both the caller's session and the Hibernate session.
      object = (AbstractHasAttributes)handler.getComplete(session, hSession, object, params);

      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }

    return object;
  }
  
  // Objects that are not BaseObject instances are returned unchanged. Otherwise the handler
  // completes the result of duplicate(object), not the argument itself, and the completed tree is
  // evicted. This keeps Hibernate from writing it when the transaction commits.
  @Override
  public IBaseObject getCompleteObject(ISession session, IBaseObject object, String[] iHasMoreInterfaceNames, Map<String, String> params) {
    if (object == null) {
      throw new IllegalArgumentException("object should not be NULL");
    }
    // Non-BaseObject implementations are returned as they are, with a trace log only.
    if (!(object instanceof BaseObject)) {
      if (log.isTraceEnabled()) {
        log.trace("I can only process "+BaseObject.class.getName()+". This object is "+object.getClass().getName()+", so I do not do anything. object="+object);
      }
      return object;
    }

    // Step 1 - Create session/acquire session/transaction
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    final Session hSession = sesWrapper.getSession();

    // The order is fixed: duplicate, complete, then evict. Eviction walks the object and, through
    // evictObjects, its attribute values, so none of them stay attached when commit or close runs.
    try {
      // Step 2 - Manipulate the object to fetch all information from DB
      // Step 2a - Obtain handler
      final IHibernateObjectHandler handler = getHandler(object);

      // Step 2b - let the handler get the complete information
      // Step 2b-1: Force Session.get to get complete information
      object = duplicate(object);
      // Step 2b-2: Complete the object
      object = (IBaseObject)handler.getComplete(
          session,
          hSession,
          object,
          params);

      // Step 3 - Evict entire object tree to prevent unexpected auto save of the object upon transaction.commit()
      evictObjects(sesWrapper, object);

      // Step 4 - clean up
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }

    return object;
  }

  // Only User instances are completed; other IUser implementations are returned unchanged.
  // Completion is delegated to getCompleteObject.
  public IUser getCompleteUser(ISession sessionId, IUser user, String[] iHasMoreInterfaceNames, Map<String, String> params) {
    if (user == null) {
      throw new IllegalArgumentException("object should not be NULL");
    }
    // Checked here so that non-User implementations skip getCompleteObject entirely.
    if (!(user instanceof User)) {
      if (log.isTraceEnabled()) {
        log.trace("I can only process "+User.class.getName()+". This object is "+user.getClass().getName()+", so I do not do anything. object="+user);
      }
      return user;
    }
    
    // The hasMore interface names are passed along; the handler decides how to use them.
    user = (IUser) getCompleteObject(sessionId, user, iHasMoreInterfaceNames, params);
    return user;
  }

  // Returns the groups a member belongs to through MemberOf relations: local Group rows first,
  // then groups held elsewhere. The second query collects target UUIDs that are neither local
  // groups nor recorded as deleted Group objects. Only those that UUIDUtil.isExternal accepts are
  // fetched through the server query service.
  @Override
  public IGroup[] getGroups(ISession session, IBaseObject member, Map<String, String> params) {
    if (member == null) {
      throw new SystemException.JavaRuntimeException("member should not be NULL");
    }
    // The same two parameters serve both queries below, because both bind object1UUID and name in
    // that order.
    final List<Object> queryParams = new ArrayList<Object>();
    queryParams.add(member.getUUID());
    queryParams.add(EnumConstant.RelationNameTO.MemberOf);
    // Local groups, returned as detached objects by findByQuery.
    final List<IGroup> groups = findByQuery(
        session,
        "from Group g where g.UUID in (select m.object2UUID from TwoWayRelation m where m.object1UUID=? and m.name=?)",
        queryParams,
        IGroup.class, params);
    // Scalar query: the result holds UUID strings, not entities.
    final List<String> externalUUIDs = findByQuery(
        session,
        "select m.object2UUID from TwoWayRelation m where m.object1UUID=? and m.name=? and m.object2UUID not in (select g.UUID from Group g) and m.object2UUID not in (select d.UUID from DeletedObject d where d.objectClass='Group')",
        queryParams,
        String.class, params);
    
    // Local groups come first in the returned array, followed by any external groups found.
    List<IGroup> allGroups = new ArrayList<IGroup>(groups);
    for (String uuid : externalUUIDs) {
      // UUIDs that are not external are skipped; they point to neither a live local group nor an
      // external one.
      if (UUIDUtil.isExternal(uuid)) {
        IGroup grp;
        try {
          // Goes through the server's query service so another store can answer; ObjectNotFound is
          // absorbed and that UUID is left out.
          grp = (IGroup)serverContext.getQueryService().getObjectByUUID(session, uuid, params);
        } catch (QueryException.ObjectNotFound e) {
          grp = null;
        }
        // Null results are left out too.
        if (grp != null) {
          allGroups.add(grp);
        }
      }
    }
    return allGroups.toArray(new IGroup[allGroups.size()]);
  }
  
  // Returns the members of a group: local BaseObjects linked by MemberOf first, then members whose
  // UUID has no local row, resolved through the server query service. Unlike getGroups, every
  // non-local UUID is tried, with no external-UUID check, and null results are left out.
  @Override
  public IBaseObject[] getMembers(ISession session, IGroup group, Map<String, String> params) {
    if (group == null) {
      throw new SystemException.JavaRuntimeException("group should not be NULL");
    }
    final List<Object> queryParams = new ArrayList<Object>();
    queryParams.add(group.getUUID());
    queryParams.add(EnumConstant.RelationNameTO.MemberOf);
    // Local members of any BaseObject subtype.
    final List<IBaseObject> baseObjects = findByQuery(
        session,
        "from BaseObject b where b.UUID in (select m.object1UUID from TwoWayRelation m where m.object2UUID=? and m.name=?)",
        queryParams,
        IBaseObject.class, params);
    
    // UUIDs with no local BaseObject row; this query does not exclude deleted objects.
    final List<String> externalUUIDs = findByQuery(
        session,
        "select m.object1UUID from TwoWayRelation m where m.object2UUID=? and m.name=? and m.object1UUID not in (select b.UUID from BaseObject b)",
        queryParams,
        String.class, params);
    
    List<IBaseObject> allBaseObjects = new ArrayList<IBaseObject>(baseObjects);
    // One lookup per non-local UUID, so the cost grows with the number of such members.
    for (String uuid : externalUUIDs) {
      // findObjectByUUID returns null rather than throwing when the object is absent.
      final IBaseObject bo = serverContext.getQueryService().findObjectByUUID(session, uuid, params);
      if (bo != null) {
        allBaseObjects.add(bo);
      }
    }
    return allBaseObjects.toArray(new IBaseObject[allBaseObjects.size()]);
  }
  
  // Strict variant of findObjectByUUID: a null result becomes QueryException.ObjectNotFound, with
  // the searched class in the message.
  private IBaseObject getObjectByUUID(ISession session, Class<?> clazz, String uuid, Map<String, String> params) {
    final IBaseObject baseObject = findObjectByUUID(session, clazz, uuid, params);

    // Turns "not found" into an exception for the public get* methods below.
    if (baseObject == null) {
      throw new QueryException.ObjectNotFound(clazz+" cannot be found for uuid="+uuid);
    }

    return baseObject;
  }

  // Searches every BaseObject subtype.
  public IBaseObject getObjectByUUID(ISession sessionId, String uuid, Map<String, String> params) {
    IBaseObject baseObject = null;

    baseObject = getObjectByUUID(sessionId, BaseObject.class, uuid, params);
    
    return baseObject;
  }
  
  // A UUID that belongs to a non-User object is reported as not found, because Session.get is
  // limited to User.class.
  public IUser getUserByUUID(ISession sessionId, String uuid, Map<String, String> params) {
    IUser user = null;

    user = (IUser) getObjectByUUID(sessionId, User.class, uuid, params);
    
    return user;
  }

  // Same lookup restricted to Relation.
  public IRelation getRelationByUUID(ISession sessionId, String uuid, Map<String, String> params) {
    IRelation relation = null;

    relation = (IRelation) getObjectByUUID(sessionId, Relation.class, uuid, params);
    
    return relation;
  }
  
  // Has the same argument checks as findRelationByNameUUID and can throw when duplicates exist; it
  // never returns true for an ambiguous match.
  public boolean isHavingRelation(ISession sessionId, RelationName relationName, String uuid1, String uuid2, String uuid3, Map<String, String> params) {
    return findRelationByNameUUID(sessionId, relationName, uuid1, uuid2, uuid3, params) != null;
  }  
    
  // An empty translated criterion gives "from Group", i.e. all groups, still subject to the
  // params-driven clauses added by findByQuery.
  public IGroup[] listGroups(ISession sessionId, Criterion criteria, Map<String, String> params) {    
    // The translator returns both the HQL fragment and its positional parameters; both are passed
    // on together.
    AbstractCriteriaTranslator.TranslatedCriteria translated = translator.translate(EnumConstant.ObjectClass.Group, criteria);
    final String criteriaString = translated.getCriteria();

    final StringBuffer queryString = new StringBuffer("from Group");
    // Blank fragments are treated as no criteria.
    if (!TypeUtil.stringEmpty(criteriaString, true)) {
      queryString.append(" where ").append(criteriaString);
    }
    final List<IGroup> result = findByQuery(sessionId, queryString.toString(), translated.getCriteriaParams(), IGroup.class, params);

    return result.toArray(new IGroup[result.size()]);
  }

  // Same as listGroups, but the HQL entity name is the object class's enum name, e.g.
  // ObjectClass.User queries "from User".
  @Override
  public IBaseObject[] listObjects(ISession sessionId, EnumConstant.ObjectClass objectClass, Criterion criteria, Map<String, String> params) {
    if (objectClass == null) {
      throw new SystemException.JavaRuntimeException("listObjects: objectClass should not be NULL. Please specify the object class");
    }

    final AbstractCriteriaTranslator.TranslatedCriteria translated = translator.translate(objectClass, criteria);
    final String criteriaString = translated.getCriteria();

    // The entity name is taken directly from the enum constant's name.
    final StringBuffer queryString = new StringBuffer("from ").append(objectClass.name());
    if (!TypeUtil.stringEmpty(criteriaString, true)) {
      queryString.append(" where ").append(criteriaString);
    }
    // The params-driven clauses from findByQuery are added after the translated where clause with
    // " and ".
    final List<IBaseObject> result = findByQuery(sessionId, queryString.toString(), translated.getCriteriaParams(), IBaseObject.class, params);

    return result.toArray(new IBaseObject[result.size()]);
  }

  // User counterpart of listGroups.
  public IUser[] listUsers(ISession sessionId, Criterion criteria, Map<String, String> params) {    
    final AbstractCriteriaTranslator.TranslatedCriteria translated = translator.translate(EnumConstant.ObjectClass.User, criteria);
    final String criteriaString = translated.getCriteria();

    final StringBuffer queryString = new StringBuffer("from User");
    if (!TypeUtil.stringEmpty(criteriaString, true)) {
      queryString.append(" where ").append(criteriaString);
    }
    final List<IUser> result = findByQuery(sessionId, queryString.toString(), translated.getCriteriaParams(), IUser.class, params);
    
    return result.toArray(new IUser[result.size()]);
  }

  // Builds "select <resolved fields> from <class> [where ...]" and returns string rows as a Table.
  // Fields the translator cannot resolve are left out of the select but kept in the expected list.
  // Example: infos ["id","foo"] with only "id" resolvable queries one column, with queriedFields
  // ["id"] and expected ["id","foo"].
  @Override
  public Table retrieveDetails(ISession session, EnumConstant.ObjectClass objectClass, Criterion criteria, String[] infos, Map<String, String> params) {
    if (objectClass == null) {
      throw new SystemException.JavaRuntimeException("retrieveObjectInfo: objectClass should not be NULL. Please specify the object class");
    }
    if (infos == null || infos.length == 0) {
      throw new IllegalArgumentException("retrieveObjectInfo: infos must be specified");
    }

    // The select is built before the criteria so that the select and from parts come first in the
    // buffer.
    final GeneratedSelect select = generateSelectFromFields(infos);
    final StringBuilder queryString = new StringBuilder(select.select);
    queryString.append(" from ").append(objectClass.name()); 

    // Step 1 - translate criteria
    final AbstractCriteriaTranslator.TranslatedCriteria translated = translator.translate(objectClass, criteria);
    // The criteria parameters are the only positional parameters before findByQuery adds its own.
    final String criteriaString = translated.getCriteria();

    // Step 2 - if there is criteria, apply it
    if (!TypeUtil.stringEmpty(criteriaString, true)) {
      queryString.append(" where ").append(criteriaString);
    }

    // Step 3 - perform query
    final Table result = retrieveDetails(session, queryString.toString(), translated.getCriteriaParams(), select.queriedFields, infos, params);

    // Step 4 - return result
    return result;
  }
  
  // Runs a projection query and converts the rows with toMultiArray; infos are the fields actually
  // selected, and expectedInfos are what the caller asked for.
  private Table retrieveDetails(ISession session, String queryString, List<?> queryParams, String[] infos, String[] expectedInfos, Map<String, String> params) {
    if (TypeUtil.stringEmpty(queryString, true)) {
      throw new SystemException.JavaRuntimeException("retrieveObjectInfo: objectClass should not be NULL. Please specify the object class");
    }
    // The query goes through findByQuery, so the parent, ancestor, group, member and order_by
    // params still apply.
    final List<Object> queryResult = findByQuery(session, queryString, queryParams, Object.class, params);

    // The date format for timestamp columns comes from the same params map.
    final Table result = new Table(infos, expectedInfos, toMultiArray(queryResult, params));

    return result;
  }

  // Member details of a group. Local members come from one projection query. Members without a
  // local row are grouped by store id and fetched per store as User objects through the
  // PersistenceManager, with only persistence.store.id in their params. The rows are concatenated,
  // local first, into a Table with null expectedInfos.
  @Override
  public Table retrieveMembersDetails(ISession session, String grpUUID, String[] infos, Map<String, String> params) {
    if (infos == null || infos.length == 0) {
      throw new IllegalArgumentException("retrieveObjectInfo: infos must be specified");
    }

    // Unresolvable fields are dropped from the select, just as in retrieveDetails.
    final GeneratedSelect select = generateSelectFromFields(infos);
    StringBuilder queryString = new StringBuilder(select.select);
    queryString.append(" from BaseObject b where b.UUID in (select m.object1UUID from TwoWayRelation m where m.object2UUID=? and m.name=?)");

    // The relation name is bound as the enum constant's name() string in this query.
    final Table internalResult = retrieveDetails(session, queryString.toString(), Arrays.asList(grpUUID, EnumConstant.RelationNameTO.MemberOf.name()), select.queriedFields, infos, params);

    final List<String[]> result = new ArrayList<String[]>();
    result.addAll(Arrays.asList(internalResult.getData()));

    // UUIDs of members that have no BaseObject row in this store.
    queryString = new StringBuilder("select m.object1UUID from TwoWayRelation m where m.object2UUID=? and m.name=? and m.object1UUID not in (select UUID from BaseObject)");

    // The Arrays.asList argument is fixed-size, but findByQuery never appends to the caller's list
    // directly.
    final List<String> extMemberUUIDs = findByQuery(session, queryString.toString(), Arrays.asList(grpUUID, EnumConstant.RelationNameTO.MemberOf.name()), String.class, params);

    // External member UUIDs are grouped by store id, so each store is queried once with an OR of
    // UUID equalities.
    Map<String, Set<String>> memberUUIDsByStoreId = UUIDUtil.groupUUIDsByStoreId(extMemberUUIDs);
    for (Map.Entry<String, Set<String>> part : memberUUIDsByStoreId.entrySet()) {
      Disjunction criteria = com.galtenex.am.dto.criteria.Restrictions.disjunction();
      for (String i : part.getValue()) {
        criteria.add(com.galtenex.am.dto.criteria.Restrictions.eq("UUID", i));
      }
      // The caller's params are not forwarded, so filters, limits and date formats apply only to
      // the local part.
      Map<String, String> params2 = new HashMap<String, String>();
      params2.put("persistence.store.id", part.getKey());
      // The query service is cast to PersistenceManager to reach its criteria-based
      // retrieveDetails.
      final Table extResult = ((PersistenceManager)serverContext.getQueryService()).retrieveDetails(session, EnumConstant.ObjectClass.User, criteria, infos, params2);
      result.addAll(Arrays.asList(extResult.getData()));
    }
    // The combined table keeps the caller's infos as its field list.
    return new Table(infos, null, result.toArray(new String[result.size()][]));
  }

  // Projection of the objects the member belongs to through MemberOf. Only local BaseObject rows
  // are returned, of any subtype, and no external lookup is made.
  @Override
  public Table retrieveGroupsDetails(ISession session, String memberUUID, String[] infos, Map<String, String> params) {
    if (infos == null || infos.length == 0) {
      throw new IllegalArgumentException("retrieveObjectInfo: infos must be specified");
    }

    final GeneratedSelect select = generateSelectFromFields(infos);
    final StringBuilder queryString = new StringBuilder(select.select);
    queryString.append(" from BaseObject b where b.UUID in (select m.object2UUID from TwoWayRelation m where m.object1UUID=? and m.name=?)");

    // Uses the same parameter order as the member query, with the UUID roles swapped in the HQL.
    final Table result = retrieveDetails(session, queryString.toString(), Arrays.asList(memberUUID, EnumConstant.RelationNameTO.MemberOf.name()), select.queriedFields, infos, params);

    return result;
  }
  
  // Converts each query row to String[] by its shape. A String[] is kept as it is. An Object[]
  // becomes one string per column, with nulls kept and Dates formatted. Any other value becomes a
  // one-column row. Example: row ["u1", Date, null] becomes ["u1", formatted date, null].
  private static String[][] toMultiArray(List<Object> array, Map<String, String> params) {
    // The persistence.timestamp.string_format param supplies a SimpleDateFormat pattern; without
    // it the default short date-time instance is used. The formatter is created once per call.
    final DateFormat timestampStringFormat =
        params != null && params.containsKey("persistence.timestamp.string_format") ?
        new SimpleDateFormat(params.get("persistence.timestamp.string_format")) :
          SimpleDateFormat.getInstance();
    
    // The output array has one row per query result, in query order.
    String[][] result = new String[array.size()][];

    int i = 0;
    for (Object o : array) {
      // Rows that are already String arrays are used without copying.
      if (o instanceof String[]) { // single info case
        result[i] = (String[])o;
      } else if (o instanceof Object[]) { // multi-info case
        final Object[] oo = ((Object[])o);
        final String[] ss = new String[oo.length];
        for (int j = 0; j < oo.length; j++) {
          // Nulls stay null, not "null".
          if (oo[j] == null) {
            ss[j] = null;
          } else if (oo[j] instanceof Date) {
            // format dates with the timestamp format
            ss[j] = timestampStringFormat.format((Date)oo[j]);

          } else {
            ss[j] = oo[j].toString(); // single info
          }
        }
        result[i] = ss;
      } else { // single query info
        // Scalar results from single-column selects; a null value becomes a one-element row
        // holding null.
        result[i] = new String[]{ o != null ? o.toString() : null };
      }
      i++;
    }

    return result;
  }

  // The select clause and the requested names that resolved, in input order, so Table can match
  // columns to names.
  private static class GeneratedSelect {
    final String select;
    final String[] queriedFields;
    GeneratedSelect(String select, String[] queriedFields) {
      this.select = select;
      this.queriedFields = queriedFields;
    }
  }
  
  // Joins the resolved field expressions with ", " after "select ", skipping names the translator
  // returns null for. Example: ["id","x","name"] with "x" unresolved yields "select <id>, <name>"
  // and queriedFields ["id","name"].
  private GeneratedSelect generateSelectFromFields(String[] fields) {
    final StringBuilder sb = new StringBuilder("select ");
    final LinkedList<String> queriedFields = new LinkedList<String>();
    boolean isFirst = true;
    for (String i : fields) {
      // Resolution is done by the shared translator, so the names match those accepted in
      // criteria.
      String resolved = translator.getResolvedField(i);
      // isFirst moves only when a field resolves, so skipped fields never cause a leading or
      // doubled comma.
      if (resolved != null) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(", ");
        }
        sb.append(resolved);
        queriedFields.add(i);
      }
    }
    return new GeneratedSelect(sb.toString(), queriedFields.toArray(new String[queriedFields.size()]));
  }
  
  // Maps UUIDs to object ids in one query with one "UUID = ?" term per element. Example: three
  // UUIDs give "where (UUID = ?) or (UUID = ?) or (UUID = ?)". UUIDs with no row, and rows with a
  // null UUID or id, are absent from the map. Duplicate input UUIDs collapse into one key.
  @Override
  public Map<String, String> retrieveObjectIdByUUID(ISession session, Collection<String> uuids, Map<String, String> params) {
    // Null or empty input returns an immutable empty map without touching the database.
    if (uuids == null || uuids.size() == 0) {
      return Collections.emptyMap();
    } else {
      // The first term is written inline, so the loop adds size()-1 more.
      StringBuffer sb = new StringBuffer("select UUID, id from BaseObject where (UUID = ?)");
      for (int i = 1; i < uuids.size(); i++) {
        sb.append(" or (UUID = ?)");
      }
      // Sized to the input, since there is at most one entry per distinct UUID.
      Map<String, String> uuidIdMap = new HashMap<String, String>(uuids.size());
      // The collection is copied into a list because findByQuery binds parameters by index in
      // iteration order.
      List<Object[]> result = findByQuery(session, sb.toString(), new ArrayList<String>(uuids), Object[].class, params);
      for (Object[] pair : result) {
        // Both columns must be non-null for an entry to be added.
        if (pair[0] != null && pair[1] != null) {
          uuidIdMap.put(pair[0].toString(), pair[1].toString());
        }
      }
      return uuidIdMap;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Updateable

  @Override
  public ISaveable create(ISession session, EnumConstant.ObjectClass objectClass, Map<String, String> params) {
    // Step 0 - Validate
    if (objectClass == null) {
      // A null objectClass is rejected before any handler lookup or session.
      throw new IllegalArgumentException("Invalid object. objectClass must not be NULL");
    }

    // Exact lookup by the enum name. When no handler is registered under that name, the BaseObject
    // handler creates the object instead, and IllegalStateException is raised only if that one is
    // missing too.
    IHibernateObjectHandler objectHandler = getHandler(objectClass);
    if(objectHandler == null) {
      // no business handler for the given object class, use BaseObject Handler instead
      objectHandler = getHandler(EnumConstant.ObjectClass.BaseObject); 
      if(objectHandler == null) {
        throw new IllegalStateException("Handler not found for objectClass="+objectClass);
      }
    }
    ISaveable saveableObject = null;

    // Step 1 - Create session/commit
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);

    // The wrapper is opened read-only, so the commit call below does not commit a transaction
    // begun here; close then rolls it back.
    try {
      final Session hSession = sesWrapper.getSession();

      // Step 2 - Get handler to create object
      saveableObject = objectHandler.create(session, hSession, objectClass, params);

      // Has an effect only for a wrapper that began its transaction and is not read-only.
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }

    return saveableObject;
  }

  // Asks the object's handler, found through the class hierarchy, for an editable form. An
  // IBaseObject result is duplicated or evicted before the wrapper closes; other results are
  // returned as they are.
  @Override
  public IEditable edit(ISession session, IReadOnly object, Map<String, String> params) {
    // Step 0 - Validate
    Preconditions.checkNull(object, "Invalid object. Object must not be NULL");

    // Null object is rejected by Preconditions before this lookup.
    final IHibernateObjectHandler objectHandler = getHandler(object);
    if(objectHandler == null) {
      throw new IllegalStateException("Handler not found for object.class="+object.getClass());
    }
    IEditable editableObject = null;

    // Step 1 - Create/reuse session/commit
    final SessionWrapper sesWrapper = getSessionWrapper(true, params);
    // Read-only wrapper: no commit happens for a transaction begun here.
    final Session hSession = sesWrapper.getSession();
    
    // The handler works inside the wrapper's transaction and Hibernate session.
    try {
      editableObject = objectHandler.edit(session, hSession, object, params);
      // Only IBaseObject results are detached; the debug log reads id and class from the detached
      // instance.
      if (editableObject instanceof IBaseObject) {
        editableObject = (IEditable)evictOrDuplicate(sesWrapper, (IBaseObject)editableObject);
        if(log.isDebugEnabled()) {
          IBaseObject logObject = (IBaseObject)editableObject;
          log.debug("Editing obj id="+logObject.getId()+",ObjClass="+logObject.getObjectClass().name());
        }
      }
      // Skipped for read-only wrappers.
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }
    
    return editableObject;
  }

  // Persists one object in a read-write transaction, or joins the thread's current one. Commands
  // are executed instead of saved, and their CommandResult is returned. Other saveables go to
  // their handler, queue a persistence event and a high-level event, and return null. Queued
  // events are reported only after the commit in this call succeeds.
  @Override
  public PersistenceResult save(ISession session, ISaveable object, Map<String, String> params) {
    if (object == null) {
      throw new IllegalArgumentException("Invalid object. Object must not be NULL");
    }

    // Step 1 - Create session/commit
    final SessionWrapper sesWrapper = getSessionWrapper(false, UUIDUtil.nextUUID(SessionWrapper.class), params);
    // A fresh transaction id is passed, but it is recorded only if this wrapper begins the
    // transaction; a joined transaction keeps its own id.
    final Session hSession = sesWrapper.getSession();
    try {
      PersistenceResult result = null;
      // Commands are checked first; an object that is both a command and another saveable is
      // always executed, never handed to a handler.
      if (object instanceof com.galtenex.am.core.ICommand) {
        // for command AM read/write is the same thing, there is no difference
        final ICommand cmd = (ICommand)object;
        CommandResult cr;
        try {
          // Initialized with the provider's server context before every execution.
          cmd.initialize(serverContext);
          log.info("Execute command: "+cmd);
          cr = cmd.execute(session);
          // A null result is replaced by an empty result that carries the command class, so
          // callers always receive a result object.
          if (cr == null) {
            cr = new CommandResult().setCommandName(cmd.getClass());
          }
          // Events returned by the command are queued on the thread and reported only after
          // commit.
          for (IEvent event : cr.getEventsToReport()) {
            sesWrapper.reportEventUponCommit(serverContext, event);
          }
        } catch (BaseException e) {
          // BaseException is turned into a result instead of being thrown, so the transaction
          // still commits. Any other exception propagates, and close() rolls back.
          cr = new CommandResult().setBaseException(e);
          log.info("BaseException caught when executing command = "+object+", msg="+e.getMessage());
        }
        result = cr;
      } else if (object instanceof ISaveable) {
        // Handler lookup walks the class hierarchy; a missing handler fails before anything is
        // saved.
        final IHibernateObjectHandler objectHandler = getHandler(object);
        if(objectHandler == null) {
          throw new IllegalStateException("Handler not found for object.class="+object.getClass());
        }
        // The handler writes through the wrapper's Hibernate session; nothing is committed yet.
        objectHandler.save(session, hSession, object, params);
        // Both events are built from the object's pending change list, which is why they come
        // before resetChanges. A null event only records the server context and is not queued.
        sesWrapper.reportEventUponCommit(serverContext, createEvent(session, object));
        sesWrapper.reportEventUponCommit(serverContext, createHighLevelEvent(session, object));
        // Change tracking exists only on BaseObject; other saveables skip this step.
        if (object instanceof BaseObject) {
          final BaseObject baseObject = ((BaseObject)object);
          // Cleared after the events have captured the change entries; clearing first would make
          // them report no changes.
          baseObject.resetChanges();
          if(log.isDebugEnabled()) {
            log.debug("Saving obj id="+baseObject.getId()+",objClass="+baseObject.getObjectClass().name());
          }
        }
      }
      // If this wrapper began the transaction, commit writes the data and then reports every
      // queued event for the thread; otherwise the outer wrapper does both later.
      sesWrapper.commit();
      return result;
    } finally {
      sesWrapper.close();
    }
  }

  // Saves or executes every element in one transaction, with the same per-object rules as save.
  // The result list has one entry per element: a CommandResult for commands and null for other
  // saveables. A null element throws IllegalArgumentException, and close() rolls back the elements
  // already processed when this wrapper began the transaction.
  @Override
  public List<PersistenceResult> saveAll(ISession session, ISaveable[] objects, Map<String, String> params) {
    // Step 1 - Create session/commit
    final SessionWrapper sesWrapper = getSessionWrapper(false, UUIDUtil.nextUUID(SessionWrapper.class), params);
    final Session hSession = sesWrapper.getSession();
    try {
      // Pre-sized to the input length, since exactly one entry is added per element.
      List<PersistenceResult> result = new ArrayList<PersistenceResult>(objects.length);
      for (int i = 0; i < objects.length; i++) {
        final ISaveable object = objects[i];
        // Checked per element, so elements before a null one have already gone to their handlers
        // by the time it throws.
        if (object == null) {
          throw new IllegalArgumentException("Invalid object. Object must not be NULL");
        }
        if (object instanceof com.galtenex.am.core.ICommand) {
          // for command AM read/write is the same thing, there is no difference
          final ICommand cmd = (ICommand)object;
          CommandResult cr;
          try {
            cmd.initialize(serverContext);
            log.info("Execute command: "+object);
            cr = cmd.execute(session);
            if (cr == null) {
              cr = new CommandResult().setCommandName(cmd.getClass());
            }
            for (IEvent event : cr.getEventsToReport()) {
              sesWrapper.reportEventUponCommit(serverContext, event);
            }
          } catch (BaseException e) {
            cr = new CommandResult().setBaseException(e);
            log.info("BaseException caught when executing command = "+object+", msg="+e.getMessage());
          }
          // Command failures of type BaseException are stored in their result, and the batch
          // continues.
          result.add(cr);
        } else if (object instanceof ISaveable) {
          final IHibernateObjectHandler objectHandler = getHandler(object);
          if(objectHandler == null) {
            throw new IllegalStateException("Handler not found for object.class="+object.getClass());
          }
          objectHandler.save(session, hSession, object, params);
          sesWrapper.reportEventUponCommit(serverContext, createEvent(session, object));
          sesWrapper.reportEventUponCommit(serverContext, createHighLevelEvent(session, object));
          if (object instanceof BaseObject) {
            final BaseObject baseObject = ((BaseObject)object);
            baseObject.resetChanges();
          }
          // A placeholder keeps result indices aligned with the input array.
          result.add(null);
        }
      }
      // One commit covers the whole batch, and events for all elements are reported after it.
      sesWrapper.commit();
      return result;
    } finally {
      sesWrapper.close();
    }
  }

  // Deletes through the object's handler in a read-write transaction, passing null params. No
  // events are queued here, so only what the handler does itself takes effect.
  public void delete(ISession session, IReadOnly object) throws UpdateException {
    // Step 0 - Validate
    if (object == null) {
      throw new UpdateException.InvalidObject("Invalid object. Object must not be NULL");
    }

    final IHibernateObjectHandler objectHandler = getHandler(object);
    if(objectHandler == null) {
      throw new UpdateException.InvalidObject("Handler not found for object.class="+object.getClass());
    }

    // Step 1 - Create session/commit
    final SessionWrapper sesWrapper = getSessionWrapper(false, null);
    // The transaction id is generated automatically if this wrapper begins the transaction.
    final Session hSession = sesWrapper.getSession();

    try {
      // The handler receives null params.
      objectHandler.delete(session, hSession, object, null);
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }
  }

  // Updates are supported for every object class; the per-class overload below also returns true.
  @Override
  public boolean isUpdateable() {
    return true; // This plugin supports Updateable interface
  }

  // Returns true regardless of the object class.
  @Override
  public boolean isUpdateable(EnumConstant.ObjectClass objectClass) {
    return true;
  }

  // Sets the workflow lock on each UUID's object within one transaction. If any UUID is missing or
  // locked by someone else, FailedToLock is thrown, and when this wrapper began the transaction,
  // close() rolls back locks already set in this call. Locking again with the same lockBy is a
  // no-op.
  @Override
  public void lockObjects(ISession session, Collection<String> uuids, String lockBy, Map<String, String> params) {
    // Read-write wrapper with no params, so no query timeout is applied.
    final SessionWrapper sesWrapper = getSessionWrapper(false, null);
    try {      
      // UUIDs are processed in collection order, and the first failure stops the loop.
      for (String uuid : uuids) {
        final BaseObject bo = (BaseObject) sesWrapper.getSession().
          get(BaseObject.class, uuid); 
        // A missing object fails the whole call rather than being skipped.
        if (bo == null) {
          throw new WorkflowException.FailedToLock("Object with uuid="+uuid+" cannot be found");
        }
        // lock the object if possible
        lock(sesWrapper, bo, lockBy);
      }
      // Commits every lock together, only if every UUID succeeded.
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }
  }
  
  // Lock rule: an unlocked object gets lockFlag TRUE and the given lockBy; an object already
  // locked with the same lockBy is left as it is; a lock held by any other lockBy throws
  // FailedToLock. The flush sends the update within the current transaction, so later steps in the
  // same transaction see the lock.
  private void lock(SessionWrapper sesWrapper, BaseObject bo, String lockBy) {
    Preconditions.ensureBaseObjectsNotNull(bo);
    // check if the object has been locked
    if (bo.isLocked()) {
      // lockBy is compared with equals, so the comparison is case-sensitive.
      if (lockBy.equals(bo.getLockBy())) {
        log.debug("Object has been locked by the request; no need to do anything, object="+bo);
        return; 
      } else {
        // locked by another workflow
        throw new WorkflowException.FailedToLock("Failed to lock object because it has been lock by other workflow, object="+bo);
      }      
    }
    
    // if not, do lock
    bo.setLockFlag(Boolean.TRUE);
    // Both fields are set before the flush so they are written together.
    bo.setLockBy(lockBy);
    // Flushing here writes the lock before the next UUID is processed.
    sesWrapper.getSession().flush();
    log.debug("Object: "+bo+" is now locked by "+lockBy);
  }

  // Clears the lock on those objects among the UUIDs whose lockBy equals the given value. Objects
  // locked by others, unlocked objects and unknown UUIDs are left untouched, and no exception is
  // raised for them.
  @Override
  public void unlockObjects(ISession session, Collection<String> uuids, String lockBy, Map<String, String> params) {
    // Read-write wrapper, so the cleared locks are committed below when this wrapper began the
    // transaction.
    final SessionWrapper sesWrapper = getSessionWrapper(false, null);
    try {
      // find all objects among the uuids that are locked by lockBy
      final List<BaseObject> bos = sesWrapper.getSession().createCriteria(BaseObject.class)
          .add(Restrictions.in("UUID", uuids))
          .add(Restrictions.eq("lockBy", lockBy))
          .list();
      // The list holds only rows already matching lockBy, so no ownership check is needed in the
      // loop.
      for (BaseObject bo:bos) {
        bo.setLockBy(null);
        bo.setLockFlag(null);
        // Flushed per object, so each cleared lock is written as soon as it is cleared.
        sesWrapper.getSession().flush();
        log.debug("Object: "+bo+" is unlocked by "+lockBy);
      }
      sesWrapper.commit();
    } finally {
      sesWrapper.close();
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Helper
  private IEvent createEvent(ISession session, ISaveable saveable) {
    // Builds the low-level persistence event for a BaseObject; any other saveable gives null,
    // which reportEventUponCommit ignores. The event is marked successful up front, because it is
    // reported only after a commit.
    if(saveable instanceof BaseObject) {
      BaseObject baseObject = (BaseObject)saveable;
      // The change entries are copied into an array now, before save() resets the object's
      // changes.
      ChangeEntry[] entries = baseObject.getChanges().toArray(new ChangeEntry[baseObject.getChanges().size()]);
      EnumConstant.EventTypeTO eventType;

      // Deleting is checked before new. Example: a new object marked for deletion produces Delete,
      // not Add.
      if(baseObject.isDeleting()) {
        eventType = EnumConstant.EventType.Persistence.Delete;
      } else if(baseObject.isNew()) {
        eventType = EnumConstant.EventType.Persistence.Add;
      } else {
        eventType = EnumConstant.EventType.Persistence.Modify;
      }

      // A null session gives an event with no authenticated user.
      IUser authenticatedUser = session != null ? session.getAuthenticatedUser() : null;
      IEvent event = new Event(null, EnumConstant.EventCategoryTO.Persistence, eventType, null, baseObject,
          authenticatedUser, TypeUtil.listSingleValue(session));    
      event.setResult(EventResult.SUCCESSFUL);
      // The handler class and the DNUpper value travel with the event as extra fields.
      event.setField("_HandlerClass", baseObject.getHandlerClass()); // TODO make it a final variable
      event.setField("targetDNUpper", baseObject.getDNUpper());
      event.setChangeEntries(entries);
      return event;
    } else {
      return null;
    }
  }
  
  // Maps a save to a domain-level event through EventMappingForPersistence, keyed by the object's
  // concrete class. It returns null for non-BaseObjects, for Relation objects, for saves made with
  // the server session or a null session, and when the mapping has no event type for the
  // operation.
  private IEvent createHighLevelEvent(ISession session, ISaveable saveable) {
    // Relation and its subclasses are excluded by the instanceof check.
    if(!(saveable instanceof BaseObject) || saveable instanceof Relation) {
      return null; // Mapping for relations is not implemented yet
    }
    // Compared by identity with the server's own session object.
    if(session == serverContext.getServerSession() || session == null) {
      return null; // Won't trigger any events for server-internal events
    }
    
    BaseObject baseObject = (BaseObject)saveable;
    // Copied before save() resets the changes, as in createEvent.
    ChangeEntry[] entries = baseObject.getChanges().toArray(new ChangeEntry[baseObject.getChanges().size()]);
    // The mapping is looked up by the exact runtime class, not by the object class enum.
    final EventMappingForPersistence.Entry entry = EventMappingForPersistence.get(baseObject.getClass()); 
    EnumConstant.EventTypeTO eventType;

    // Same precedence as createEvent: delete, then add, then modify.
    if(baseObject.isDeleting()) {
      eventType = entry.delete;
    } else if(baseObject.isNew()) {
      eventType = entry.add;
    } else {
      eventType = entry.modify;
    }
    
    // Each of the three operations can be mapped or left null independently.
    if (eventType == null) { // no high level event exists for this
      return null;
    }

    // Unlike createEvent, no authenticated user is attached here, and the category comes from the
    // mapping entry.
    final IEvent event = new Event(null, entry.category, eventType, null, baseObject, null, TypeUtil.listSingleValue(session));
    return event.setChangeEntries(entries).setResult(EventResult.SUCCESSFUL);
  }

  // Returns the handler registered for the nearest class in the object's hierarchy, or null if
  // none matches. The loop stops once clazz is Object, so "Object" itself is never looked up.
  // Example: for a class chain X, then BaseObject, then Object, it tries "X" and then
  // "BaseObject".
  public IHibernateObjectHandler getHandler(Object object) {
    IHibernateObjectHandler handler = null;
    // First try with object's class, then super class, until the handler is found
    // e.g. object=instance of Group, class=Group
    // first search will try for Group.class
    // not found, so ask getSuperClass()
    // now clazz=BaseObject and handler will be found.
    Class<?> clazz = object.getClass();
    // The class is advanced after each lookup, so the loop ends at the first hit or at Object.
    while (handler == null && clazz.getSuperclass() != null) {
      handler = handlerMap.get(ClassUtil.getClassShortName(clazz));
      clazz = clazz.getSuperclass();
    }

    return handler;
  }

  // Exact lookup by enum name with no hierarchy walk; null when nothing is registered under that
  // name.
  public IHibernateObjectHandler getHandler(EnumConstant.ObjectClass objectClass) {
    return handlerMap.get(objectClass.name());
  }

  // Exposes the factory shared by every wrapper this provider creates.
  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }
  
  // Package-private accessor for code in this package.
  IServerContext getServerContext() {
    return serverContext;
  }

  // //////////////////////////////////////////////////////////////
  // BEGIN: Session management
  public static class SessionWrapper {
    /**
     * Session the wrapper was created with; a wrapper that joined an outer transaction shares the
     * same session object with it.
     */
    private Session session;
    /**
     * True only for the wrapper that began the thread's transaction; only that wrapper's commit
     * and close do anything.
     */
    private boolean isStartedByMe = false;
    /**
     * A read-only wrapper never commits, even when it began the transaction, so its work ends in
     * rollback on close.
     */
    private boolean isReadOnly = true;
    /**
     * Per-thread state shared by every wrapper on the thread; the begin path resets it and
     * closeInternalAndCleanUp clears it. txId is what evictOrDuplicate checks to choose
     * duplication.
     */
    private static ThreadLocal<String> txId = new ThreadLocal<String>();
    private static ThreadLocal<List<IEvent>> eventsToReportUponCommit = new ThreadLocal<List<IEvent>>();
    private static ThreadLocal<List<IRollbackListener>> rollbackListeners = new ThreadLocal<List<IRollbackListener>>();
    /**
     * Set by the first reportEventUponCommit on a thread and not reset by commit or close, so it
     * stays for the thread once set.
     */
    private static ThreadLocal<IServerContext> serverContext = new ThreadLocal<IServerContext>();
    /**
     * Holds a session this class opened itself when the factory's current session was found
     * closed; it takes precedence over getCurrentSession until cleanup clears it.
     */
    private static ThreadLocal<Session> tlSession = new ThreadLocal<Session>();
    /**
     * FALSE on begin, true right after a successful commit; close uses it to decide whether
     * rollback listeners run.
     */
    private static ThreadLocal<Boolean> isCommitted = new ThreadLocal<Boolean>();

    /**
     * Private: instances are created only through the static getSessionWrapper.
     */
    private SessionWrapper(Session session, boolean isStartedByMe, boolean isReadOnly) {
      this.session = session;
      this.isStartedByMe = isStartedByMe;
      this.isReadOnly = isReadOnly;
    }

    /**
     * Wraps the current session of this thread, beginning a transaction if none is active.
     * Only the wrapper that began the transaction commits and closes it.
     */
    private static SessionWrapper getSessionWrapper(SessionFactory sessionFactory, boolean isReadOnly,
        String txId, Map<String, String> params) {
      // A session opened earlier by this class on the thread is reused before asking the factory.
      Session currentSession = tlSession.get();
      if(currentSession == null) { // no session in threadlocal, get the current session
        currentSession = sessionFactory.getCurrentSession();
      }
      try {
        // A closed session is replaced by a newly opened one, which is kept in tlSession so later
        // wrappers on this thread find it.
        if (!currentSession.isOpen()){
          // The current session has been closed; open a new one and keep it in our own threadlocal tlSession
          log.info("Acquired closed hibernate session, opening one now and store in our own threadlocal");
          currentSession = sessionFactory.openSession();
          tlSession.set(currentSession);
        }
        // Checked again after reopening, so a session that is still closed fails here instead of
        // at first use.
        if (!currentSession.isOpen()){ // safety-net after re-open
          throw new SystemException.DatabaseException("Failed to get session wrapper, since get current session from hibernate returns a closed session");
        }
        // The transaction object is fetched before the timeout is set, because the timeout has to
        // be applied before begin.
        final Transaction tx = currentSession.getTransaction();
        
        // Step 2.5 - Set the timeout on tx before begin
        if (params != null && params.get("persistence.query.timeout") != null) {
          // Parsed as an int and passed to Hibernate's Transaction.setTimeout (seconds). It is set
          // on every call, joined or not. A non-numeric value fails the call through the catch
          // below.
          final int timeout = new Integer(params.get("persistence.query.timeout"));
          tx.setTimeout(timeout);
        }
        
        // The begin path resets all per-transaction thread state, so leftovers from an earlier
        // transaction on this thread are not carried over.
        if (!tx.isActive()) {
          tx.begin();
          // A blank caller id is replaced with a generated one, so getTxId() is non-null while a
          // transaction begun here is open.
          if (TypeUtil.stringEmpty(txId, true)) {
            txId = UUIDUtil.nextUUID(SessionWrapper.class);
          }
          SessionWrapper.txId.set(txId);
          isCommitted.set(Boolean.FALSE);
          eventsToReportUponCommit.set(null);
          rollbackListeners.set(null);
          return new SessionWrapper(currentSession, true, isReadOnly);
        } else {
          // Joining wrapper: its commit and close return without acting, leaving both to the
          // wrapper that began the transaction.
          return new SessionWrapper(currentSession , false, isReadOnly);
        }
      } catch (Throwable t) {
        // Any failure, including a bad timeout value, rolls back and closes the current session
        // and clears the thread state before rethrowing.
        closeInternalAndCleanUp(currentSession);
        throw new SystemException.DatabaseException("Failed to get Hibernate Session, message="+t.getClass().getSimpleName()+":"+t.getMessage(), t);
      }
    }

    /**
     * Only the wrapper that began the transaction closes it, so callers can always close in
     * finally, even when nested.
     */
    public void close() {
      if (!isStartedByMe) {
        return;
      }
      closeInternalAndCleanUp(session);
    }
    
    /**
     * Debug helper that logs the session's identity hash, open state, transaction and connection;
     * any exception is logged with the partial text instead of being thrown.
     */
    private static void printSession(String prefix, Session ses) {
      StringBuilder sb = new StringBuilder(prefix);
      sb.append(" ==> ").append(System.identityHashCode(ses));
      try {
        sb.append(", open=").append(ses.isOpen());
        if (ses.isOpen()) {
          sb.append(", tx=").append(ses.getTransaction());
          if (ses.getTransaction() != null) {
            sb.append(", tx.active=").append(ses.getTransaction().isActive());
            if (ses.getTransaction().isActive()) {
              sb.append(", conn=").append(ses.connection());
            }
          }
        }
        log.debug(sb);
      } catch (Exception e) {
        sb.append(" <<<== EXCEPTION");
        log.debug(sb, e); // intentional pass e as cause to print stack trace when debug is on
      }
    }

    /**
     * Ends the thread's transaction: rolls back if still active and uncommitted, closes the
     * session, and clears thread-local state. If the thread's committed flag is not TRUE, it
     * collects the rollback listeners first and invokes them last. Example: a failed save leaves
     * the flag FALSE, so the listeners run; after a successful commit the flag is true and they
     * are dropped.
     */
    private static void closeInternalAndCleanUp(Session ses){
      List<IRollbackListener> rollbackListeners2 = null;
      try {
        try {
          // For an already closed session, only tlSession is cleared, and the listeners are
          // discarded without being invoked.
          if (ses.isOpen()) {
            try {
              final Transaction tx = ses.getTransaction();
              // wasCommitted is checked as well, so a committed transaction is never rolled back
              // here.
              if (tx.isActive() && !tx.wasCommitted()) {
                tx.rollback();
              }
            } catch (Throwable t) {
              log.warn("Exception occurred when rolling back transasction", t);
            } finally {
              try {
                if (ses.isOpen()) {
                  ses.close();
                }
              } catch (Throwable t) {
                log.warn("Exception occurred when closing session", t);
              } finally {
                // Cleared even if rollback or close threw, so the next call on this thread starts
                // fresh.
                tlSession.set(null);
                txId.set(null);
                eventsToReportUponCommit.set(null); // prevent object leak and prevent duplicate event commit
                // The listener list is captured here, before the finally block below clears the
                // thread-local.
                if (!Boolean.TRUE.equals(isCommitted.get())) {
                  rollbackListeners2 = getRollbackListeners();
                }
              }
            }
          } else {
            // Nothing to roll back or close; only the stale session reference is dropped.
            tlSession.set(null); // unset!
          }
        } catch (Throwable t) {
          log.warn("Exception occurred when closing session and cleaning up", t);
        } finally {
          // Always cleared, whether or not the listeners were captured.
          rollbackListeners.set(null);
          isCommitted.set(null);
        }
      } finally {
        // Runs after every thread-local has been cleared, and any listener failure is absorbed by
        // invokeRollbackListeners.
        if (rollbackListeners2 != null && !rollbackListeners2.isEmpty()) {
          invokeRollbackListeners(rollbackListeners2);
        }
      }
    }

    /**
     * Safely invoke rollback listeners. Any unchecked exception occurred during
     * the invocation will be captured up
     *
     * @param listeners
     */
    private static void invokeRollbackListeners(List<IRollbackListener> listeners) {
      try {
        if (listeners == null) {
          return;
        }
        // Each listener has its own try block, so one failing listener does not stop the rest.
        for (IRollbackListener listener : listeners) {
          try {
            if(log.isDebugEnabled()) {
              log.debug("Invoking rollback listener: "+listener);
            }
            listener.onRollback();
          } catch (Throwable t) {
            log.error("Exception occurred when invoking rollback listener: "+listener, t);
          }
        }
      } catch (Throwable t) {
        log.error("Exception occurred when invoking rollback listeners", t);
      }
    }

    /**
     * Commits only when this wrapper began the transaction and is not read-only. The database
     * commit happens first, then the committed flag is set, then queued events are reported.
     * Reporting therefore sees committed data, and a reporting failure cannot undo the commit. The
     * finally block clears txId and the event queue, so events are never reported twice.
     */
    public void commit() {
      // Step 1 - Commit under transaction started by me
      if (!isStartedByMe) {
        return;
      }

      // Step 2 - operations that cannot be committed cannot be committed
      //          [CRITICAL] DO NOT swap Step 1 and Step 2.
      if (isReadOnly) {
        // Read-only wrappers leave the transaction for close() to roll back.
        return;
      }

      // Both checks raise DatabaseException instead of letting Hibernate fail with a less specific
      // error.
      try {
        if (!session.isOpen()) {
          throw new SystemException.DatabaseException("Failed to commit, since there is no opened session");
        }
        final Transaction tx = session.getTransaction();
        if (!tx.isActive()) {
          throw new SystemException.DatabaseException("Failed to commit, since there is no active transaction");
        }
        // Reported events are only those queued on this thread since the transaction began.
        tx.commit();
        // Must be set before close(), otherwise cleanup would treat the transaction as uncommitted
        // and fire the rollback listeners.
        isCommitted.set(true); // DO NOT COMMENT OUT

        // getEventsToReportUponCommit creates an empty list when none exists, so the size check
        // below cannot meet null.
        final List<IEvent> events = getEventsToReportUponCommit(); // DO NOT INLINE
        
        if (log.isTraceEnabled() && events.size() > 0) {
          log.trace(events.size()+" events to report upon commmit");
        }
        // The server context is always set when events exist, because events enter the queue only
        // through reportEventUponCommit, which stores the context first.
        for (IEvent event : events) {
          serverContext.get().getEventService().reportEvent(event);
        }
      } finally {
        // txId is cleared here, so evictOrDuplicate calls after this commit on the same thread
        // take the evict path.
        txId.set(null);
        eventsToReportUponCommit.set(null);
      }
    }

    /**
     * The Hibernate session that handlers use for their work.
     */
    public Session getSession() {
      return session;
    }
    
    public boolean isStartedByMe() {
      return isStartedByMe;
    }

    /**
     * Null when no transaction id is recorded for this thread.
     */
    public static String getTxId() {
      return txId.get();
    }

    /**
     * Report event upon commit. Set serverContext if it has not been set
     *
     * @param serverContext
     * @param event
     */
    public void reportEventUponCommit(IServerContext serverContext, IEvent event) {
      // The first non-null context given on a thread is kept; later arguments are ignored, but a
      // null one is rejected while none is stored.
      if (SessionWrapper.serverContext.get() == null) {
        if (serverContext == null) {
          throw new IllegalArgumentException("serverContext should not be NULL");
        }
        SessionWrapper.serverContext.set(serverContext); // save for later
      }

      // A null event still records the context, so callers can pass createEvent results without
      // checking for null.
      if (event == null) {
        return;
      }

      // The queue is per thread, not per wrapper, so events added by nested wrappers are reported
      // at the outermost commit.
      getEventsToReportUponCommit().add(event);
    }

    /**
     * Creates the queue lazily; the begin path resets it to null.
     */
    private List<IEvent> getEventsToReportUponCommit() {
      List<IEvent> events = eventsToReportUponCommit.get();
      if (events == null) {
        events = new LinkedList<IEvent>();
        eventsToReportUponCommit.set(events);
      }
      return events;
    }

    /**
     * A null listener is ignored. Listeners run only if the thread's transaction is closed without
     * being committed; after a commit they are discarded.
     */
    public void addRollbackListener(IRollbackListener listener) {
      if (listener == null) {
        return;
      }
      getRollbackListeners().add(listener);
    }

    /**
     * Lazily created per thread; cleared at the end of every close by the wrapper that began the
     * transaction.
     */
    private static List<IRollbackListener> getRollbackListeners() {
      List<IRollbackListener> listeners = rollbackListeners.get();
      if (listeners == null) {
        listeners = new LinkedList<IRollbackListener>();
        rollbackListeners.set(listeners);
      }
      return listeners;
    }

    /**
     * Shows the session's identity hash, the wrapper flags and the thread's current transaction id
     * for trace logs.
     */
    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString())
      .append(": ")
      .append("ses=").append(System.identityHashCode(session))
      .append(", startedByMe=").append(isStartedByMe)
      .append(", readOnly=").append(isReadOnly)
      .append(", txId=").append(getTxId());
      return sb.toString();
    }
  }

  // A null txId means a generated id if this call begins the transaction.
  public SessionWrapper getSessionWrapper(boolean isReadOnly, Map<String, String> params) {
    SessionWrapper sesWrapper = SessionWrapper.getSessionWrapper(sessionFactory, isReadOnly, null, params);
    if (isExtraTrace && log.isTraceEnabled()) {
      log.trace("SessionWrapper: "+sesWrapper);
    }
    return sesWrapper;
  }

  // Used where the caller supplies the transaction id to record, e.g. save and saveAll.
  public SessionWrapper getSessionWrapper(boolean isReadOnly, String txId, Map<String, String> params) {
    SessionWrapper sesWrapper = SessionWrapper.getSessionWrapper(sessionFactory, isReadOnly, txId, params);
    if (isExtraTrace && log.isTraceEnabled()) {
      log.trace("SessionWrapper: "+sesWrapper);
    }
    return sesWrapper;
  }

  // Evicts each object from the wrapper's session, evicting the attribute values of
  // AbstractHasAttributes first. This detaches the whole tree, so later changes to it are not
  // flushed.
  private void evictObjects(SessionWrapper sesWrapper, Object... objects) {
    if (objects == null) {
      return;
    }

    for (Object i : objects) {
      if (isExtraTrace && log.isTraceEnabled()) {
        log.trace("I evict "+i);
      }
      // Attribute values are evicted through the Collection overload, which recurses the same way.
      if (i instanceof AbstractHasAttributes) {
        evictObjects(sesWrapper, ((AbstractHasAttributes)i).getAttributes().values());
      }
      sesWrapper.getSession().evict(i);
    }
  }

  // Collection form of the same eviction, used for lists and attribute value collections.
  private void evictObjects(SessionWrapper sesWrapper, Collection<?> objects) {
    if (objects == null) {
      return;
    }

    for (Object i : objects) {
      if (isExtraTrace && log.isTraceEnabled()) {
        log.trace("I evict "+i);
      }
      if (i instanceof AbstractHasAttributes) {
        evictObjects(sesWrapper, ((AbstractHasAttributes)i).getAttributes().values());
      }
      sesWrapper.getSession().evict(i);
    }
  }

  // Returns a list in which BaseObject elements are replaced by their duplicate() and other
  // elements are kept as they are, preserving order. A null input list returns newList, which is
  // null when called from evictOrDuplicate.
  private <E extends IBaseObject> List<E> duplicate(List<E> baseObjects, List<E> newList) {
    if (baseObjects == null) {
      return newList;
    }
    if (newList == null) {
      newList = new ArrayList<E>(baseObjects.size());
    }

    // Elements are appended through a raw List view, because duplicate() is typed as BaseObject,
    // not as E.
    for (IBaseObject i : baseObjects) {
      if (i instanceof BaseObject) {
        // duplicate to get complete properties and attributes
        if (isExtraTrace && log.isTraceEnabled()) {
          log.trace("I duplicate "+i);
        }
        ((List)newList).add(((BaseObject)i).duplicate()); // duplicate BaseObject in IBaseObject to get attributes
      } else {
        // do nothing
        ((List)newList).add(i);
      }
    }
    return newList;
  }

  // Returns duplicate() of a BaseObject, or the argument unchanged for any other type, including
  // null.
  private <E extends IBaseObject> E duplicate(E baseObject) {
    if (baseObject instanceof BaseObject) {
      if (isExtraTrace && log.isTraceEnabled()) {
        log.trace("I duplicate "+baseObject);
      }
      return (E)((BaseObject)baseObject).duplicate(); // duplicate BaseObject in IBaseObject to get attributes
    } else {
      // do nothing
      return baseObject;
    }
  }

  // A null attribute fails the instanceof check and is returned as null.
  private <E extends AttributeImpl> E duplicate(E attribute) {
    if (attribute instanceof AttributeImpl) {
      if (isExtraTrace && log.isTraceEnabled()) {
        log.trace("I duplicate "+attribute);
      }
      return (E)attribute.duplicate();
    } else {
      // do nothing
      return attribute;
    }
  }

  // When the thread has a transaction id, duplicates are returned and the session's instances stay
  // attached; otherwise the instances themselves are evicted and returned.
  private <E extends IBaseObject> List<E> evictOrDuplicate(SessionWrapper sesWrapper, List<E> baseObjects) {
    if (HibernatePersistenceProvider.SessionWrapper.getTxId() != null) {
      return duplicate(baseObjects, null);
    } else {
      evictObjects(sesWrapper, baseObjects);
      return baseObjects;
    }
  }
  
  // Single-object form; a null object yields null on both paths.
  private <E extends IBaseObject> E evictOrDuplicate(SessionWrapper sesWrapper, E baseObject) {
    if (HibernatePersistenceProvider.SessionWrapper.getTxId() != null) {
      return duplicate(baseObject);
    } else {
      evictObjects(sesWrapper, baseObject);
      return baseObject;
    }
  }

  // Evicts the entities in a query result: BaseObjects with their attributes, lone attributes, and
  // entities inside Object[] projection rows through recursion. Scalars are ignored.
  private void evictForFindByQuery(SessionWrapper sesWrapper, List<?> result) {
    // Conclude - BaseObject and Attribute need to be evicted
    for (Object i : result) {
      if (i instanceof BaseObject) {
        evictObjects(sesWrapper, (BaseObject)i);
      } else if (i instanceof AttributeImpl) {
        evictObjects(sesWrapper, (AttributeImpl)i);
      } else if (i instanceof Object[]) {
        List<?> list = Arrays.asList((Object[])i);
        evictForFindByQuery(sesWrapper, (List<?>)list); // recursive call
      }
    }    
  }
  
  // Builds a new result list in the same order: BaseObjects and attributes are duplicated,
  // projection rows are rebuilt as new Object[] arrays of processed columns, and scalars are kept.
  // Example: a row [User, "x"] becomes a new array holding a duplicate of the User and "x".
  private <E> List<E> duplicateForFindByQuery(List<E> result) {
    List<E> newList = new ArrayList<E>();
    // Conclude - BaseObject and Attribute need to be duplicated
    for (Object i : result) {
      if (i instanceof BaseObject) {
        newList.add((E)duplicate((BaseObject)i));
      } else if (i instanceof AttributeImpl) {
        newList.add((E)duplicate((AttributeImpl)i));
      } else if (i instanceof Object[]) {
        // Each row is rebuilt as a fresh array rather than modified in place.
        List<?> list = Arrays.asList((Object[])i);
        list = (List<?>)duplicateForFindByQuery(list); // recursive call
        newList.add((E)list.toArray());
      } else {
        newList.add((E)i);
      }
    }
    return newList;
  }
  
  /*
   * Within a transaction the results are duplicated, otherwise they are evicted from the session
   */
  private <E> List<E> evictOrDuplicateForFindByQuery(SessionWrapper sesWrapper, List<E> result) {
    // Same txId rule as evictOrDuplicate, applied to results that may contain projection rows.
    if (HibernatePersistenceProvider.SessionWrapper.getTxId() != null) {
      return duplicateForFindByQuery(result);
    } else {
      // Evict BaseObject and Attribute before returning
      evictForFindByQuery(sesWrapper, result);
      return result;
    }
  }
  
  // Query caching is on unless persistence.query.cache is set to false.
  public static boolean isCacheable(Map<?, ?> params) {
    return MapUtil.getPropertyAsBoolean(params, "persistence.query.cache", true);
  }
  
  
  //=============================================================================================================================================================
  // For JMX Data
  //
  //=============================================================================================================================================================
  
  
  /**
   * retrieve Hibernate Statistics
   * For JMX only
   * 
   */
  public Map<String, String> getStatistics() {
    // A fresh map for each call; the unmodifiable view returned at the end keeps callers from
    // changing it.
    Map<String, String> statisticsMap = new HashMap<String, String>();
    Statistics statistics = sessionFactory.getStatistics();
    if (statistics != null) {
      statisticsMap.put(HIBERNATE_STATISTICS_ENABLED, String.valueOf(statistics.isStatisticsEnabled()));
      // The open session count is the difference between Hibernate's opened and closed counters.
      // Example: 120 opened and 117 closed reports "3".
      long sessionOpened = statistics.getSessionOpenCount();
      long sessionClosed = statistics.getSessionCloseCount();
      statisticsMap.put(HIBERNATE_SESSION_COUNT, "" + (sessionOpened - sessionClosed)); 
      
      // retrieve secondlevel cache set 
      SecondLevelCacheStatistics ob2ndLvlCache = statistics.getSecondLevelCacheStatistics("com.galtenex.am.infra.BaseObject");
      // Each cache region is looked up by entity class name; a region that does not exist gives
      // null and its three entries are left out.
      if (ob2ndLvlCache != null) {
        statisticsMap.put("hibernate.baseobject.cache.elementInMemory", String.valueOf(ob2ndLvlCache.getElementCountInMemory())); 
        statisticsMap.put("hibernate.baseobject.cache.hitCount", String.valueOf(ob2ndLvlCache.getHitCount())); 
        statisticsMap.put("hibernate.baseobject.cache.missCount", String.valueOf(ob2ndLvlCache.getMissCount())); 
      }
      
      SecondLevelCacheStatistics at2ndLvlCache = statistics.getSecondLevelCacheStatistics("com.galtenex.am.infra.Attribute");
      if (at2ndLvlCache != null) {
        statisticsMap.put("hibernate.attr.cache.elementInMemory", String.valueOf(at2ndLvlCache.getElementCountInMemory())); 
        statisticsMap.put("hibernate.attr.cache.hitCount", String.valueOf(at2ndLvlCache.getHitCount())); 
        statisticsMap.put("hibernate.attr.cache.missCount", String.valueOf(at2ndLvlCache.getMissCount()));
      }
      
      SecondLevelCacheStatistics rel2ndLvlCache = statistics.getSecondLevelCacheStatistics("com.galtenex.am.core.impl.TwoWayRelation");
      if (rel2ndLvlCache != null) {
        statisticsMap.put("hibernate.relation2.cache.elementInMemory", String.valueOf(rel2ndLvlCache.getElementCountInMemory())); 
        statisticsMap.put("hibernate.relation2.cache.hitCount", String.valueOf(rel2ndLvlCache.getHitCount()));
        statisticsMap.put("hibernate.relation2.cache.missCount", String.valueOf(rel2ndLvlCache.getMissCount()));
      }
      
    } // end if
      
    // Callers get a read-only view; puts on it throw UnsupportedOperationException.
    return Collections.unmodifiableMap(statisticsMap);
  }

  // Callback registered through SessionWrapper.addRollbackListener. It is invoked after a
  // transaction is closed without a commit and after thread state is cleared, and any exception it
  // throws is logged, not propagated.
  public interface IRollbackListener {
    void onRollback();
  }
}
