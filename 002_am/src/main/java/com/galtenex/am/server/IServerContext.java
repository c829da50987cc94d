package com.galtenex.am.server;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IBulkJobService;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IKeyProviderHandler;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.accmgmt.ServerAuthzContext;
import com.galtenex.am.core.auth.ILoginHandler;
import com.galtenex.am.core.auth.ILookupHandler;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.CacheManager;

/**
 * Interface IServerContext.
 */
public interface IServerContext extends IServiceContext {

    /**
     * Gets the server user.
     *
     * @return the server user
     */
    IUser getServerUser();

    /**
     * Gets the Server ID.
     *
     * @return the Server ID
     */
    String getServerId();

    /**
     * Get server's home directory.
     *
     * @return the home directory
     */
    String getHomeDir();

    /**
     * Get persistence service instance.
     *
     * @return the persistence service instance
     */
    IPersistenceProvider getPersistenceManager();

    /**
     * Gets the plugin manager.
     *
     * @return the plugin manager
     */
    PluginManager getPluginManager();

    /**
     * Get server plugin directory.
     *
     * @return the plugin dir
     */
    String getPluginDir();

    /**
     * Get server work directory.
     *
     * @return the work dir
     */
    String getWorkDir();

    /**
     * Get basic domain attributes.
     *
     * @return the basic domain attributes
     */
    IDomain getBasicDomain();

    /**
     * Get Domain.
     *
     * @return domain
     */
    IDomain getDomain();

    /**
     * Get local server record.
     *
     * @return local server record
     */
    IServer getCompleteServer();

    /**
     * Get server's current local time in milliseconds.
     * 
     * @return server's current local time in milliseconds.
     */
    long getServerCurrentLocalTimeMillis();

    /**
     * Get server's current local time.
     *
     * @return server's current local time.
     */
    Date getServerCurrentLocalTime();

    /**
     * Server is now started?
     *
     * @return true, if is server started
     */
    boolean isServerStarted();

    /**
     * Can this server run or handle the function based on this server
     * property and the function input.
     *
     * @param serverId SRVR_ID of any server records in server table
     * @return true if it can run on this server
     */
    boolean canRunOnThisServer(String serverId);

    /**
     * Add login module handler to login handler module list.
     */
    void addLoginModuleHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Remove login module handler from login handler module list.
     *
     * @return true, if removed successfully
     */
    boolean removeLoginModuleHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Add lookup module handler to lookup module list.
     */
    void addLookupModuleHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Remove lookup module handler from lookup module list.
     *
     * @return true, if removed successfully
     */
    boolean removeLookupModuleHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Adds the user store handler to user store handler module list.
     */
    void addUserStoreHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Remove user store handler from user store handler module list.
     *
     * @return true, if removed successfully
     */
    boolean removeUserStoreHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Get class of module handler based on object class and module handler class name.
     *
     * @param objectClass the object class.
     * @param moduleHandlerClassName the module handler class name.
     * @return class object
     */
    Class<? extends IModuleHandler> getHandlerClass(EnumConstant.ObjectClass objectClass, String moduleHandlerClassName);

    /**
     * Get a registered class of baseClazz with specified short classname.
     *
     * @param <E> Requested class type ensuring checked out classes are of the
     *            right type.
     * @param baseClazz Requested class, i.e ILoginHandler.class
     * @param shortClassName Short classname of the class to be checked out
     * @return Class
     */
    <E> Class<? extends E> getRegisteredClass(Class<E> baseClazz, String shortClassName);

    /**
     * Get a Set of registered classes shortnames for baseClass.
     *
     * @param <E> Requested class type.
     * @return Set of short class names
     */
    <E> Set<String> getRegisteredClassShortNames(Class<E> baseClass);

    /**
     * Register a extended implementation of the baseClazz.<br>
     *
     * @param <E> Requested class type ensuring registered classes are of the
     *            right type.
     * @param registeredClass Requested class
     */
    <E> void addRegisteredClass(Class<E> baseClazz, Class<? extends E> registeredClass);

    /**
     * Remove a registered extended implementation of the baseClazz.
     *
     * @param <E> Requested class/mHandler type.
     * @return True if removed successfully
     */
    <E> boolean removeRegisteredClass(Class<E> baseClazz, Class<? extends E> registeredClass);

    /**
     * Add a timer task.
     */
    boolean addTimerTask(IScheduledTask iScheduledTask, Properties calendarProps, String cronSchedule);

    /**
     * Remove a timer task.
     */
    boolean removeTimerTask(IScheduledTask iTimer);

    /**
     * Gets the server session.
     * 
     * @return the server session
     */
    ISession getServerSession();

    /**
     * Get a login handler from this server.
     * 
     * @param loginHandlerName the login handler name
     * 
     * @return the login handler
     * 
     * @throws QueryException.ObjectNotFound If the loginHandlerName is invalid
     */

    ILoginHandler getLoginHandler(String loginHandlerName) throws QueryException.ObjectNotFound;

    /**
     * Get a lookup handler from this server.
     * 
     * @param lookupHandlerName the lookup handler name
     * 
     * @return the lookup handler
     * 
     * @throws QueryException.ObjectNotFound If the LookupHandlerName is an invalid
     */
    ILookupHandler getLookupHandler(String lookupHandlerName) throws QueryException.ObjectNotFound;

    /**
     * Gets the user store handler from this server
     * 
     * @param userStoreHandlerName the user store handler name
     * 
     * @return the user store handler
     * 
     * @throws QueryException.ObjectNotFound If the UserStoreHandlerName is an invalid
     */
    IUserStoreHandler getUserStoreHandler(String userStoreHandlerName) throws QueryException.ObjectNotFound;

    /**
     * Gets the cached object repository from this server
     * 
     * @return the cached object repository
     */
    CachedObjectRepository getCachedObjectRepository();

    /**
     * Registers a handler class for the given object class; removeHandlerClass undoes it for the
     * same class and object class pair.
     */
    void addHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass, EnumConstant.ObjectClass objectClass,
            Class<? extends IModuleHandler> baseClassLesserThanBaseClazz);

    /**
     * Removes the handler class of given objectClass.
     * 
     * @param moduleHandlerClass the module handler class
     * @param objectClass the object class
     * @return true, if successful
     */
    boolean removeHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass, EnumConstant.ObjectClass objectClass);

    /**
     * Add key provider handler list.
     * 
     * @param moduleHandlerClass KeyProvider
     */
    void addKeyProviderHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Remove key provider handler list.
     * 
     * @param moduleHandlerClass KeyProvider
     * @return true if the keyprovider exists and removed.
     */
    boolean removeKeyProviderHandlerClass(Class<? extends IModuleHandler> moduleHandlerClass);

    /**
     * Returns the active key provider.
     * 
     * @return the active key provider handler
     */
    IKeyProviderHandler getActiveKeyProviderHandler();

    /**
     * Gets the module handler by module type and name.
     * 
     * @param type KeyProviderHandler, LoginHandler, LookupHandler or
     *            Userstore.
     * @param moduleHandlerClassId: Moduleclasspath
     * @return KeyProviderHandler, LoginHandler, LookupHandler or Userstore
     *         instance.
     * @throws QueryException.ObjectNotFound
     */
    IModuleHandler getModuleHandler(EnumConstant.ObjectClass type, String moduleHandlerClassId)
            throws QueryException.ObjectNotFound;

    /**
     * Gets the module handler by module class id, type and name.
     * 
     * @param moduleHandlerClassId: Moduleclasspath
     * @param type KeyProviderHandler, LoginHandler, LookupHandler or
     *            Userstore.
     * @param mHandlerName name of the mHandler to checkout
     * @return KeyProviderHandler, LoginHandler, LookupHandler or Userstore
     *         instance.
     * @throws QueryException.ObjectNotFound
     */
    IModuleHandler getModuleHandlerEx(String moduleHandlerClassId, EnumConstant.ObjectClass type, String mHandlerName)
            throws QueryException.ObjectNotFound;

    /**
     * Manually load the registered custom handlers.
     */
    void loadRegisteredCustomHandlers();

    /**
     * Is UCM Enabled
     * 
     * @return true or false
     */

    boolean isUCMEnabled();

    /**
     * Is USO Enabled
     * 
     * @return true or false
     */
    boolean isUSOEnabled();

    /**
     * Is UAM Enabled
     * 
     * @return true or false
     */
    boolean isUAMEnabeld();

    /**
     * Is server fully started.
     * 
     * @return true, if started.
     */
    public boolean isStarted();

    /**
     * Gets the attribute definitions from template.
     * 
     * @param objectClass
     * @param template
     * @return the attribute definitions
     */
    Map<String, IAttributeDefinition> getAttributeDefinitionsFromTemplate(EnumConstant.ObjectClass objectClass,
            String template);

    /**
     * Adds the definitions of one template. They are read back through
     * getAttributeDefinitionsFromTemplate and listed by getAttributeTemplateNames.
     */
    void addAttributeDefinitionsFromTemplate(IAttributeTemplate source);

    /**
     * Gets the attribute template names of an object class.
     * 
     * @param objectClass the object class
     * @return the template names
     */
    Set<String> getAttributeTemplateNames(EnumConstant.ObjectClass objectClass);

    /**
     * EHCache manager of this server.
     */
    CacheManager getCacheManager();

    ServerAuthzContext getServerAuthzContext();

    /**
     * Get bulk job service implementation.
     * 
     * @return an implementation of {@link IBulkJobService}.
     */
    IBulkJobService getBulkJobService();
}
