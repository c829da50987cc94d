package com.galtenex.am.server;

import com.galtenex.am.core.IServer;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LoggingConfiguration;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic Server Service Interface (SPI).
 *
 */
public interface IServerService {

    /**
     * Get registered active handlers.
     *
     * @param type class type.
     * @param excludeDisabledServers whether to exclude disabled servers.
     * @param attrsToComply
     * @return String[] registered handlers.
     * @throws QueryException
     */
    String[] getRegisteredHandlers(EnumConstant.ObjectClass type, boolean excludeDisabledServers,
            Set<String> attrsToComply) throws QueryException;

    /**
     * Get server by Id.
     *
     * @param id SRVR_ID.
     * @return the server
     */
    IServer getCompleteServerById(String id);

    /**
     * Get server by Id.
     *
     * @param id SRVR_ID.
     * @return the server
     */
    IServer getCompleteServerByIdInteger(int id);

    /**
     * Get the complete server by server context.
     *
     * @param serverContext the server context.
     * @return IServer.
     */
    IServer getCompleteServer(IServerContext serverContext);

    /**
     * Test the connectivity of user store
     *
     * @param userStore the user store
     * @throws SystemException.JavaRuntimeException the java runtime exception
     */
    void testUserStoreConnection(IUserStore userStore) throws SystemException.JavaRuntimeException;

    /**
     * Fetch DN of User-stores from context
     *
     * @param userStore the user store
     * @return the list
     * @throws SystemException.JavaRuntimeException the java runtime exception
     */
    String[] fetchDNs(IUserStore userStore) throws SystemException.JavaRuntimeException;

    /**
     * Preview sql.
     *
     * @param userStore the user store
     * @return the map
     */
    Map<String, String> previewSQL(IUserStore userStore);

    /**
     * Fetches the logging configurations.
     * 
     * @param context ContextBag
     * @return the logging configurations
     */
    public Map<String, LoggingConfiguration> getLoggingConfigurations(Map<String, String> context);

    /**
     * Sets the logging configurations.
     * 
     * 
     * @param prop LoggingConfiguration to be set
     * @param context ContextBag
     * 
     */

    public void setLoggingConfigurations(Map<String, LoggingConfiguration> prop, Map<String, String> context);

    /**
     * Test ldap users.
     *
     * @param userStore the user store
     * @param userType the user type
     * @param criterion the criterion
     * @param searchInfo the search info
     * @return the list< map< string, string>>
     */
    List<Map<String, String>> testLdapUsers(IUserStore userStore, EnumConstant.ObjectClass userType,
            Criterion criterion, Map<String, String> searchInfo);
}
