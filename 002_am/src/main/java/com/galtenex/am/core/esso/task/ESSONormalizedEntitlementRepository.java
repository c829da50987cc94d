/*
 * Reads, counts, inserts and deletes rows of the ESSONormalizedEntitlement table through HQL, and
 * also reads user UUIDs, attribute rows and object ids. Most methods open their own session
 * wrapper from the update service, cast to PersistenceManager. They run one statement, commit, and
 * close the wrapper in a finally block, so each call is its own transaction and no Hibernate
 * session is shared between calls. queryAllAttributefromNormalizedEntitlementDB instead goes
 * through the query service with the server session. The only state the methods share is the
 * server context given at construction.
 */
package com.galtenex.am.core.esso.task;

import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class ESSONormalizedEntitlementRepository
{
    private static final  Logger log = LogManager.getLogger(ESSONormalizedEntitlementRepository.class);
    public static final String PARAM_CheckAttributeVersion = "CheckAttributeVersion";
    private IServerContext serverContext;
    protected String packageName = null;

    public ESSONormalizedEntitlementRepository(IServerContext context)
    {
        this.serverContext = context;
    }

    /**
     * Returns each distinct userUUID in the entitlement table. An exception from opening, querying
     * or committing propagates after the wrapper is closed. If opening fails, sw stays null, which
     * the finally check covers.
     */
    public List<String> queryAllUsersFromTempTable()
    {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<String> uuidList = null;
        try {
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            uuidList = sw.getSession().createQuery("select distinct userUUID from ESSONormalizedEntitlement").list();
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return uuidList;
    }

    /**
     * Lists the UUID of every User object, without distinct. Duplicates are kept.
     */
    public List<String> queryAllUsersFromAmObjectTable() {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<String> uuidList = null;
        try {
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            uuidList = sw.getSession().createQuery("select UUID from User").list();
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return uuidList;
    }

    /**
     * Returns the given entitlement cast to ISaveable and does not use either session or params.
     * The cast throws ClassCastException if the runtime type does not implement ISaveable.
     */
    public ISaveable create(ISession amSession, Session hSession, ESSONormalizedEntitlement attr, Map params)
    {
        return (ISaveable) attr;
    }
    
    /**
     * Deletes every row through an HQL bulk delete in its own session and commits.
     */
    public void truncateData()
    {
        // The wrapper is opened before the try, so a failure while opening propagates without
        // reaching the finally block.
        HibernatePersistenceProvider.SessionWrapper sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
        
        try
        {
        	sw.getSession().createQuery("delete from ESSONormalizedEntitlement").executeUpdate();
        	sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
    }

    /**
     * Deletes every row whose userUUID equals any entry of x with one OR-joined HQL statement, and
     * returns that statement's text so the caller can log it. For ["a","b"] the text is "delete
     * from ESSONormalizedEntitlement where  userUUID= 'a' or userUUID= 'b'". The service passes
     * only non-empty batches of at most 20.
     */
    public String deleteBatchData(List<String> x)
    {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        String query = null;
        
        try
        {
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            StringBuilder sb = new StringBuilder();
            int len = x.size();
            sb.append("delete from ESSONormalizedEntitlement where ");
            for(int i = 0; i < len; i++ )
            {
            	sb.append(" userUUID= '");
            	sb.append(x.get(i));
            	// Only the last UUID closes its quote without a trailing "or", so the statement
            	// ends on a complete condition.
            	if(i == len - 1)
            	{
            		sb.append("'"); 
            	}
            	else
            	{
            		sb.append("' or");
            	}
            	
            }
            
            query = sb.toString();
        	sw.getSession().createQuery(query).executeUpdate();
        	sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
        return query;
    }
    
    public int queryNumberfromNormalizedEntitlementDB()
    {
        int ret = 0;
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try
        {
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            // count(*) comes back as a Long. iterate().next() takes the single result row, and
            // intValue narrows it to int.
            ret = ((Long)sw.getSession().createQuery("select count(*) from ESSONormalizedEntitlement").iterate().next()).intValue();
            sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }

        return ret;
    }

    public List<ESSONormalizedEntitlement>  queryAllAttributefromNormalizedEntitlementDB()
    {
    	try
    	{
    		// Uses the query service with the server session rather than its own wrapper, and
    		// passes an empty parameter list because the query has no parameters.
    		return this.serverContext.getQueryService().findByQuery(this.serverContext.getServerSession(), "from ESSONormalizedEntitlement ",Arrays.asList(new Object[0]), null);
    	}
    	finally
        {
    	}     

    }

    /**
     * Finds rows matching both appUserId and appId, which are bound as named parameters.
     */
    public List<?> queryEEFromTempTableByProfileApp(String appUserId, String appID)
    {
        String QueryString = null;
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<?> ret;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("from ESSONormalizedEntitlement where appUserId=:appUserId");
            sb.append(" and appId=:appId");
            QueryString = sb.toString();
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            ret = sw.getSession().createQuery(QueryString).setParameter("appUserId", appUserId).setParameter("appId", appID).list();
            sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
        return ret;
    }

    /**
     * Same lookup as queryEEFromTempTableByProfileApp, but matches on userId instead of appUserId.
     */
    public List<?> queryESSONormalizedEntitlementFromTempTable(String userID, String appID)

    {
        String QueryString = null;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("from ESSONormalizedEntitlement where userId=:userId");
            sb.append(" and appId=:appId");
            QueryString = sb.toString();
        }
        catch(Exception e)
        {
            // If building the text ever failed, QueryString would stay null and the second try
            // would receive a null query.
            log.debug("Exception occured when combine string, msg=" + e.getMessage(), e);
        }

        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<?> ret;
        try
        {
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            ret = sw.getSession().createQuery(QueryString).setParameter("userId", userID).setParameter("appId", appID).list();
            sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
        return ret;
    }

    /**
     * Loads Attribute rows for one UUID whose name matches the LIKE pattern. In that pattern "_"
     * matches any single character and "%" matches any run of characters.
     */
    public List<?> queryUsersFromAttributeTable(String userUUID)
    {
        String QueryString = null;
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<?> attList;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("from Attribute where name like '_ESSOAttributeStorage%' and UUID=:uuid");
            QueryString = sb.toString();

            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            attList = sw.getSession().createQuery(QueryString).setParameter("uuid", userUUID).list();
            sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
        return attList;
    }

    /**
     * Returns the id of the BaseObject with the given UUID, or null when none matches. Hibernate's
     * uniqueResult throws if more than one row matches.
     */
    public Object queryIDFromObjectTable(String appUUID)
    {
        String QueryString = null;
        HibernatePersistenceProvider.SessionWrapper sw = null;
        Object attr;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("select id from BaseObject where UUID=:uuid");
            QueryString = sb.toString();
            sw = ((PersistenceManager)this.serverContext.getUpdateService()).getSessionWrapper(false, null);
            attr = sw.getSession().createQuery(QueryString).setParameter("uuid", appUUID).uniqueResult();
            sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
        return attr;

    }

    /**
     * Saves one entitlement in its own session and commit, so rows saved before a later failure
     * stay stored.
     */
    public void save(ESSONormalizedEntitlement attr)
    {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try
        {
            sw = ((PersistenceManager)serverContext.getUpdateService()).getSessionWrapper(false, null);
            sw.getSession().save(attr);

            sw.commit();
        }
        finally
        {
            if(sw!= null)
            {
                sw.close();
            }
        }
    }

}
