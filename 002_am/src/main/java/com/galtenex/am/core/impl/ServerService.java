/*
 * Lists which handler classes can be picked for an object class, runs single tasks against user
 * stores, looks up servers, and keeps a set of log4j logger settings. Each user-store task gets a
 * handler, makes one call on it, and stops it in a finally block. Where a handler is created here,
 * stop is reached only once construction and initialize have succeeded. The logging map is static,
 * so every instance shares it; it is filled once when the class loads and matched to the loggers
 * that already exist. After that, setLoggingConfigurations edits its entries in place.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature.IUniqueInstance;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.LoggingConfigConstant.DefaultLoggingConfig;
import com.galtenex.am.dto.bean.LoggingConfiguration;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.infra.LdapUserStore;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.IServerService;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerService implements IServerService {
    private static final Logger log = LogManager.getLogger(ServerService.class);
    /**
     * Keyed by logger name and shared by all instances. getLoggingConfigurations returns this same
     * map, so callers see, and can change, the stored LoggingConfiguration objects.
     */
    private static final Map<String,LoggingConfiguration> config = new HashMap<String,LoggingConfiguration>();

    /**
     * Used only for the handler class map and the query service; the other methods go through the
     * J2seServerContext singleton instead.
     */
    private final IServerContext serverContext;

    public ServerService(final IServerContext serverContext){
        this.serverContext = serverContext;
    }

    /**
     * Retrieves the registered handler classes for the given object class (duplicate handlers within the server are not considered)
     */
    private Map<String,Class<? extends IModuleHandler>> getHandlerClassMap(final ObjectClass objectClass){
        // The context must be a BaseServerContext, or the cast throws ClassCastException.
        return ((BaseServerContext)serverContext).getHandlerClassMap(objectClass,null);
    }

    /**
     * Returns list of class name of registered handler that is available (unique-instance handlers only when they do not have an instance yet)
     *
     * @param objectClass               object class for which list of class name of registered handler is needed
     * @param isForCreation             flag whether the returned handler list is for creation of new instance of object
     * @param excludedHandlerNames      handler names to leave out of the result
     * @return                          list of class name of registered handler
     */
    @Override
    public String[] getRegisteredHandlers(final ObjectClass objectClass, boolean isForCreation, Set<String> excludedHandlerNames) throws QueryException {
        // A null set means nothing is excluded, so the loop below never has to check for null.
        if(excludedHandlerNames == null) excludedHandlerNames = Collections.emptySet();

        final Map<String,Class<? extends IModuleHandler>> handlerMap = getHandlerClassMap(objectClass);
        final Set<String> result = new HashSet<String>();
        // During creation, unique-instance handlers wait here until the KeyProvider query shows
        // whether they already have an instance.
        List<String> uniqueHandlers = new LinkedList<String>();
        for(Map.Entry<String,Class<? extends IModuleHandler>> i : handlerMap.entrySet()){
            if(excludedHandlerNames.contains(i.getKey())) continue;
            // When isForCreation is false, unique-instance handlers go straight into the result
            // with no query.
            if((isForCreation) && (IUniqueInstance.class.isAssignableFrom(i.getValue())))
                uniqueHandlers.add(i.getKey());
            else
                result.add(i.getKey());
        }

        if(!uniqueHandlers.isEmpty()){
            // Builds one IN placeholder per held-back name and counts KeyProvider rows per
            // handlerClass. For example, held-back [A, B] with the row (A, 1) leaves only B, so
            // only B is added.
            final List<Object[]> qr = this.serverContext.getQueryService().findByQuery(serverContext.getServerSession(),
                                                                                       "select handlerClass, count(*) from KeyProvider where handlerClass in " + QueryUtil.buildParameterizedInExpr(uniqueHandlers.size()) + " group by handlerClass",
                                                                                       uniqueHandlers,null);
            if(qr != null){
                for(Object[] i : qr){
                    final String handlerClass = (String) i[0];
                    final Number count = (Number) i[1];
                    if((count != null) && (count.longValue() > 0)){
                        // Names are map keys, so each appears once in the list and a single remove
                        // takes it out fully.
                        uniqueHandlers.remove(handlerClass);
                    }
                }
            }
            result.addAll(uniqueHandlers);
        }

        // The HashSet has already removed duplicates; its order is arbitrary until the sort below.
        final String[] resultArray = result.toArray(new String[result.size()]);
        // Sorting ignores case, so {"b", "A", "c"} comes back as ["A", "b", "c"].
        Arrays.sort(resultArray,String.CASE_INSENSITIVE_ORDER);
        return resultArray;
    }

    @Override
    public void testUserStoreConnection(final IUserStore userStore) throws JavaRuntimeException {
        // Raw map of handler name to class, used to check that the store's handler is registered
        // before creating it.
        final Map handlerClassMap = getHandlerClassMap(ObjectClass.UserStore);

        final String handlerClassString = userStore.getHandlerClass();
        // A blank handler name is rejected before lookup, so the user gets a clear message instead
        // of a failed map lookup.
        if(TypeUtil.stringEmpty(handlerClassString,true))
            throw new JavaRuntimeException("Failed to test connection because UserStore handler is not specified. Please set the handler and try again");

        // A name that is not registered for UserStore gives null here and is reported as not
        // found.
        final Class handlerClass = (Class) handlerClassMap.get(handlerClassString);
        if(handlerClass == null)
            throw new JavaRuntimeException("Failed to test connection because handler " + handlerClassString + " cannot be found. Please make sure that the server/plugin has properly registered this handler");

        IUserStoreHandler handler = null;
        try {
            // Needs a public no-argument constructor. A failure here or in initialize is wrapped
            // with the cause, and stop is never reached.
            handler = (IUserStoreHandler) handlerClass.newInstance();
            handler.initialize(J2seServerContext.getInstance(),userStore);
        } catch (Exception e) {
            throw new JavaRuntimeException("Failed to test connection because creating new instance of the handler failed, msg=" + e.getMessage(),e);
        }

        try {
            // The test's outcome, including any exception, goes to the caller. The finally block
            // still stops the handler, and a failure in stop is only logged so it cannot hide that
            // outcome.
            handler.testConnection(null);
        } finally {
            try {
                handler.stop();
            } catch (Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Failed to shutdown user store used for test connection, msg=" + e.getMessage(),e);
                else
                    log.info("Failed to shutdown user store used for test connection (set log to debug to see stack trace), msg=" + e.getMessage());
            }
        }
    }

    @Override
    public String[] fetchDNs(final IUserStore userStore) throws JavaRuntimeException {
        final String handlerClassString = userStore.getHandlerClass();
        if(TypeUtil.stringEmpty(handlerClassString,true))
            throw new JavaRuntimeException("Failed to fetch base DNs because UserStore handler is not specified. Please set the handler and try again");

        // The handler comes from the singleton context, not from newInstance, and is stopped after
        // this single call.
        final IUserStoreHandler handler = (IUserStoreHandler) J2seServerContext.getInstance().getModuleHandler(userStore,false);

        try {
            final Result result = handler.executeExtendedAction("fetchDN",null,null);
            // A null Result gives null. Any other actual result must be a String[], or the cast
            // throws ClassCastException.
            return (String[])(result != null ? result.getActualResult() : null);
        } finally {
            try {
                handler.stop();
            } catch (Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Failed to shutdown user store used for fetching base DNs, msg=" + e.getMessage(),e);
                else
                    log.info("Failed to shutdown user store used for fetching base DNs (set log to debug to see stack trace), msg=" + e.getMessage());
            }
        }
    }

    @Override
    public Map<String,String> previewSQL(IUserStore userStore) {
        final String handlerClassString = userStore.getHandlerClass();
        if(TypeUtil.stringEmpty(handlerClassString,true))
            throw new JavaRuntimeException("Failed to preview SQL because UserStore handler is not specified");

        // Follows the same pattern as fetchDNs: get the handler, make one extended-action call,
        // stop it in finally.
        final IUserStoreHandler handler = (IUserStoreHandler) J2seServerContext.getInstance().getModuleHandler(userStore,false);

        try {
            final Result result = handler.executeExtendedAction("PreviewSQL",null,null);
            // Unchecked cast: the map's key and value types are not checked here, so a wrong type
            // shows up only where the caller reads the entries.
            return (Map<String,String>)(result != null ? result.getActualResult() : null);
        } finally {
            try {
                handler.stop();
            } catch (Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Failed to shutdown user store used for fetching base DNs, msg=" + e.getMessage(),e);
                else
                    log.info("Failed to shutdown user store used for fetching base DNs (set log to debug to see stack trace), msg=" + e.getMessage());
            }
        }
    }

    @Override
    public IServer getCompleteServer(final IServerContext context) {
        // The context argument is not used; the server always comes from the J2seServerContext
        // singleton.
        return J2seServerContext.getInstance().getCompleteServer();
    }

    /**
     * Returns complete {@link IServer server} instance
     *
     * @param serverId ID of the server
     * @return Complete instance of the server
     */
    @Override
    public IServer getCompleteServerById(final String serverId) {
        // The lookup runs under the singleton's server session.
        return ServerRepository.getInstance().findCompleteServerById(J2seServerContext.getInstance().getServerSession(),serverId);
    }

    /**
     * Returns complete {@link IServer server} instance
     *
     * @param serverIdInteger integer representation of ID of the server
     * @return Complete instance of the server
     */
    @Override
    public IServer getCompleteServerByIdInteger(final int serverIdInteger) {
        return ServerRepository.getInstance().findCompleteServerByIdInteger(serverIdInteger);
    }

    /**
     * Retrieves logging configuration
     *
     * @param params extra parameters for retrieving loggers
     * @return map containing logging configuration
     */
    @Override
    public Map<String, LoggingConfiguration> getLoggingConfigurations(Map<String, String> params) {
        // Returns the live static map, not a copy.
        return config;
    }

    /**
     * Sets new logging configuration
     *
     * @param configuration map containing new logging configuration
     * @param params        extra parameters for setting loggers
     */
    @Override
    public void setLoggingConfigurations(Map<String, LoggingConfiguration> configuration, Map<String, String> params) {
        // Walks only the keys already held. Input entries with other keys are ignored, and a held
        // key missing from the input stays unchanged.
        for (String key : config.keySet()) {
            LoggingConfiguration tempConfig = configuration.get(key);
            if (tempConfig != null) {
                // change actual log level according to input
                for (DefaultLoggingConfig defaultConfig : DefaultLoggingConfig.values()) {
                    // Prefix match: an input logger name "a.b" selects defaults named "a.b" and
                    // "a.b.c", and each selected logger is changed.
                    if (defaultConfig.getLoggerName().startsWith(tempConfig.getLoggerName())) {
                        changeLogLevel(defaultConfig, tempConfig);
                    }
                }

                // also set the new configuration
                LoggingConfiguration storedConfig = config.get(key);
                // Only the enabled flag is saved in the stored entry; the input's additivity
                // changes the live logger but is not stored here.
                storedConfig.setEnabled(tempConfig.isEnabled());
            }
        }
    }

    /**
     * Applies an enabled flag to one log4j logger. Enabled sets the level from the default config,
     * not from the input, and falls back to DEBUG if that level cannot be parsed. Disabled sets
     * WARN. In both branches the input's additivity is applied afterwards.
     */
    private void changeLogLevel(DefaultLoggingConfig defaultConfig, LoggingConfiguration newConfig) {
        // getLogger creates the logger if it does not exist yet, so this never gets null.
        Logger logger = Logger.getLogger(defaultConfig.getLoggerName());
        if (newConfig.isEnabled()) {
            logger.setLevel(Level.toLevel(defaultConfig.getLevel(), Level.DEBUG));

            // A logger with no appenders of its own gets the appenders of the "com.galtenex"
            // logger. This keeps output working when additivity is turned off. Appenders are
            // shared instances and are added only once, while the logger has none.
            if (!logger.getAllAppenders().hasMoreElements()) {
                Logger amLogger = Logger.getLogger("com.galtenex");
                Enumeration<Appender> amAppenders = amLogger.getAllAppenders();
                while (amAppenders.hasMoreElements()) {
                    Appender appender = amAppenders.nextElement();
                    logger.addAppender(appender);
                }
            }
        } else {
            // Disabling lowers output to WARN, not OFF, so warnings and errors from this logger
            // are still written.
            logger.setLevel(Level.WARN);
        }

        // modify additivity
        logger.setAdditivity(newConfig.getAdditivity());
    }

    /**
     * Connect to LDAP User Store to list and get basic info about the user store
     *
     * @param userStore   containing user store configuration
     * @param objectClass the type of objects to list (users or groups)
     * @param criteria    search criteria for the listed objects
     * @param params      extra parameters
     * @return List of object base information
     */
    @Override
    public List<Map<String, String>> testLdapUsers(IUserStore userStore, ObjectClass objectClass, Criterion criteria, Map<String, String> params) {
        final String handlerName = userStore.getHandlerClass();
        // A missing handler throws NullPointerException before the try, so this case is not
        // wrapped in JavaRuntimeException.
        final Class<? extends IModuleHandler> handlerClass = J2seServerContext.getInstance().getHandlerClass(ObjectClass.UserStore, handlerName);
        if (handlerClass == null) throw new NullPointerException("Ldap user store handler is null");

        LdapUserStore handler = null;
        try {
            List<Map<String, String>> baseObjectMapList = new ArrayList<Map<String, String>>();
            // The handler must be an LdapUserStore; any other class throws ClassCastException,
            // which the catch below wraps.
            handler = (LdapUserStore) handlerClass.newInstance();
            handler.initialize(J2seServerContext.getInstance(), userStore);

            ISession session = J2seServerContext.getInstance().getServerSession();

            IBaseObject[] baseObjects = handler.listObjects(session, objectClass, criteria, params);
            // An empty result must be an empty array; null is turned into an exception, which is
            // then wrapped with this message.
            if (baseObjects == null) throw new NullPointerException(objectClass.name() + " not found");

            String gtSign = "> ";
            for (int i = 0; i < baseObjects.length; i++) {
                // Each listed object is replaced in the array by its complete form, because the DN
                // and attributes read below may not be filled in on listed objects.
                baseObjects[i] = handler.getCompleteObject(session, baseObjects[i], null, params);

                Map<String, String> baseObjectMap = new HashMap<String, String>();
                baseObjectMap.put("uuid", baseObjects[i].getUUID());
                baseObjectMap.put("id", baseObjects[i].getId());
                baseObjectMap.put("name", baseObjects[i].getName());
                baseObjectMap.put("dn", baseObjects[i].getDN());
                baseObjectMap.put("objectClass", baseObjects[i].getObjectClass().name());
                if (baseObjects[i].getObjectClass() == ObjectClass.User) {
                    User user = (User) baseObjects[i];
                    List<String> groupsId = new ArrayList<String>();

                    // Membership is the IDs of the user's groups, joined by TypeUtil.stringJoin.
                    IGroup[] groups = handler.getGroups(session, baseObjects[i], null);
                    for (IGroup group : groups) {
                        groupsId.add(group.getId());
                    }
                    baseObjectMap.put("membership", TypeUtil.stringJoin(groupsId));
                    baseObjectMap.put("email", user.getAttributeStringValue("email"));
                    baseObjectMap.put("mobile", user.getAttributeStringValue("mobile"));
                    baseObjectMap.put("status", user.getAttributeStringValue("externalStatus"));
                } else if (baseObjects[i].getObjectClass() == ObjectClass.Group) {
                    Group group = (Group) baseObjects[i];

                    // fetch one member more than the limit to detect whether the limit is exceeded
                    Map<String, String> groupSearchParams = new HashMap<String, String>();
                    // Asks for one member more than the limit so an overflow can be detected. For
                    // example, with limit 50 the request is for 51 members.
                    groupSearchParams.put("persistence.query.limit", String.valueOf(TypeUtil.parseInt(params.get("persistence.query.limit"), 0) + 1));
                    IBaseObject[] groups = handler.getMembers(session, group, groupSearchParams);

                    // Continuing that example, 51 returned members give "> 50", while 30 give
                    // "30".
                    if (groups.length > TypeUtil.parseInt(params.get("persistence.query.limit"), 0))
                        baseObjectMap.put("membership", gtSign + params.get("persistence.query.limit"));
                    else
                        baseObjectMap.put("membership", String.valueOf(groups.length));
                }

                baseObjectMapList.add(baseObjectMap);
            }
            return baseObjectMapList;
        } catch (Exception e) {
            // Every exception inside the try, including the casts and null checks above, reaches
            // the caller as JavaRuntimeException with the original as its cause.
            throw new JavaRuntimeException(e.getMessage(), e);
        } finally {
            // Stops the handler only if it was created; a failure in stop here is not caught.
            if (handler != null) handler.stop();
        }
    }

    static {
        // Each entry starts disabled, with its logger name, default level and two message keys;
        // the loop below may enable it.
        config.put(DefaultLoggingConfig.LOCAL_ASA_SERVICE.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.LOCAL_ASA_SERVICE.getLoggerName(), DefaultLoggingConfig.LOCAL_ASA_SERVICE.getLevel(), false, "Lbl_LogUSORequests", "Rem_LogUSORequests"));
        config.put(DefaultLoggingConfig.HIBERNATE_SQL.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.HIBERNATE_SQL.getLoggerName(), DefaultLoggingConfig.HIBERNATE_SQL.getLevel(), false, "Lbl_LogHibernateSQL", "Rem_LogHibernateSQL"));
        config.put(DefaultLoggingConfig.HIBERNATE_TYPE.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.HIBERNATE_TYPE.getLoggerName(), DefaultLoggingConfig.HIBERNATE_TYPE.getLevel(), false, "Lbl_LogHibernateType", "Rem_LogHibernateType"));
        config.put(DefaultLoggingConfig.XML_RPC_SERVICE.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.XML_RPC_SERVICE.getLoggerName(), DefaultLoggingConfig.XML_RPC_SERVICE.getLevel(), false, "Lbl_LogXmlRpcServices", "Rem_LogXmlRpcServices"));
        config.put(DefaultLoggingConfig.E2EE_SESSION_REPOISTORY.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.E2EE_SESSION_REPOISTORY.getLoggerName(), DefaultLoggingConfig.E2EE_SESSION_REPOISTORY.getLevel(), false, "Lbl_LogE2EESessionRepository", "Rem_LogE2EESessionRepository"));
        config.put(DefaultLoggingConfig.MEMORY_TOKEN_STORE.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.MEMORY_TOKEN_STORE.getLoggerName(), DefaultLoggingConfig.MEMORY_TOKEN_STORE.getLevel(), false, "Lbl_MemoryTokenStore", "Rem_MemoryTokenStore"));
        config.put(DefaultLoggingConfig.SESSION_TOKEN.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.SESSION_TOKEN.getLoggerName(), DefaultLoggingConfig.SESSION_TOKEN.getLevel(), false, "Lbl_SessionToken", "Rem_SessionToken"));
        config.put(DefaultLoggingConfig.LDAP_INFO.getLoggerName(), new LoggingConfiguration(DefaultLoggingConfig.LDAP_INFO.getLoggerName(), DefaultLoggingConfig.LDAP_INFO.getLevel(), false, "Lbl_LdapSearch", "Rem_LdapSearch"));

        // check all the logger if level is defined to DEBUG, then modify according to it
        for (String key : config.keySet()) {
            LoggingConfiguration configuration = config.get(key);
            // LogManager.exists returns only loggers that already exist, so this reads settings
            // made before this class loaded without creating new loggers.
            Logger logger = LogManager.exists(configuration.getLoggerName());
            if (logger != null) {
                // A level set at or below DEBUG marks the entry enabled and records that level.
                // For example, TRACE (5000) is at most DEBUG (10000), so the entry shows enabled
                // with "TRACE".
                if (logger.getLevel() != null && logger.getLevel() != Level.OFF && logger.getLevel().toInt() <= Level.DEBUG.toInt()) {
                    configuration.setEnabled(true);
                    configuration.setLevel(logger.getLevel().toString());
                }
            } else {
                // A logger that does not exist yet is created and turned OFF, so it stays silent
                // until it is enabled.
                logger = Logger.getLogger(configuration.getLoggerName());
                logger.setLevel(Level.OFF);
            }
            // Writes each entry's final state to the log at INFO level.
            log.info(configuration);
        }
    }
}
