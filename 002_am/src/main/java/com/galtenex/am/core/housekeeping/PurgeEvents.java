/*
 * Deletes Event rows reported before the audit age cutoff, and the ChangeEntry rows tied to them,
 * server by server and in id windows so each transaction stays bounded. For each server, one
 * session first counts the old events and finds their smallest id. The code then walks successive
 * id windows from that id, opening a new session per window, deleting change entries before events
 * and committing each window on its own. An exception stops the run and is rethrown wrapped, while
 * windows already committed stay deleted.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.IServer;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class PurgeEvents extends AbstractHousekeepingFunction {
    private static final Logger log = 
        IHousekeepingFunction.Helper.getLogger(PurgeEvents.class);

    public PurgeEvents() {}
    
    public void housekeep() {
        log.info("Purge events");

        IHousekeepingPolicy policy = task.getPolicy();
        long now = new Date().getTime();
        Date minDate = new Date(now - (policy.getPurgeAuditsMaxDays().intValue() * 86400000L));
        // A zero setting is mapped to one, so the loop count division never divides by zero and
        // the windows still advance.
        int recordPerTrans = policy.getRecordsPerTransaction().intValue() == 0 ?
            1 : policy.getRecordsPerTransaction().intValue();

        // Every Server object is processed in turn, and each query is filtered by that server's
        // integer id.
        List<IServer> listServer = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
        Iterator<IServer> iter = listServer.iterator();
        
        while (iter.hasNext()) {
            IServer server = iter.next();
            int serverIdInt = server.getIdInteger();
            long recordCount = 0;
            long minId = 0;
            long loop = 0;
            
            PersistenceManager pm = (PersistenceManager) J2seServerContext.getInstance().getPersistenceManager();
            
            HibernatePersistenceProvider.SessionWrapper wrapper =
                pm.getSessionWrapper(task.isSimulation(), null);
            try {
                Session session = wrapper.getSession();
                Query query = session
                    .createQuery("select count(id) from Event where reportedTime < ? and serverId = ?");
                query.setParameter(0, minDate);
                query.setParameter(1, serverIdInt);

                List list = query.list();
                // The count may come back null or as some numeric type; converting through
                // toString turns either into a long, and null becomes 0.
                recordCount = list.get(0) == null ? 0L : Long.valueOf(list.get(0).toString()).longValue();

                log.info(recordPerTrans + " records per transaction, of " + recordCount);

                // min id
                query = session.createQuery("select min(id) from Event where reportedTime < ? and serverId = ?");
                query.setParameter(0, minDate);
                query.setParameter(1, serverIdInt);

                list = query.list();
                // With no matching events, minId stays 0 and the windows start at id 0.
                minId = list.get(0) == null ? 0L : Long.valueOf(list.get(0).toString()).longValue();

                // For example, 2500 old events at 1000 per transaction gives loop 2, and the for
                // loop below runs loop + 1 = 3 windows.
                loop = recordCount / recordPerTrans;
            }
            catch (Exception e) {
                throw new SystemException.JavaRuntimeException(
                    "Exception while performing housekeeping task", e);
            }
            finally {
                wrapper.close();
            }
            
            long mn = minId;
            // Window bounds are inclusive, so the first window is [minId, minId + recordPerTrans].
            long rsize = mn + recordPerTrans;
            try {
                for (int i = 0; i < loop + 1; i++) {
                    wrapper = ((PersistenceManager) J2seServerContext.getInstance().getPersistenceManager())
                        .getSessionWrapper(task.isSimulation(), null);
                    try {
                        Session session = wrapper.getSession();

                        // * serverId is always provided.
                        String queryEvents =
                            " from Event ev where (id >= ? and id <= ?) and (reportedTime < ?) and (serverId = ?)";
                        // This query holds five placeholders: four from the event filter plus
                        // ch.eventServerId. It runs before the event delete because its sub-select
                        // reads the events in the window.
                        String queryChangeLog = " delete from ChangeEntry ch " +
                            "where ch.eventId in (select ev.id " + queryEvents + ") and ch.eventServerId = ?";

                        List listParams = new ArrayList();
                        listParams.add(mn);
                        listParams.add(rsize);
                        listParams.add(minDate);
                        listParams.add(serverIdInt);

                        Query query = session.createQuery(queryChangeLog);
                        int j = 0;
                        for (Iterator it = listParams.iterator(); it.hasNext();) {
                            query.setParameter(j++, it.next());
                        }
                        // Binds the fifth placeholder, the change entry's server id, after the
                        // four filter values.
                        query.setParameter(j++, serverIdInt);
                        int count = query.executeUpdate();
                        log.info(count + " ChangeEntries purged");

                        // Purge events
                        query = session.createQuery("delete " + queryEvents);
                        j = 0;
                        for (Iterator it = listParams.iterator(); it.hasNext();) {
                            query.setParameter(j++, it.next());
                        }
                        count = query.executeUpdate();
                        log.info(count + " Events data purged");

                        // Each window commits in its own transaction.
                        wrapper.commit();
                        if (log.isDebugEnabled())
                            log.debug("Commit range=" + mn + " - " + rsize + "; deleted=" + count);
                    }
                    finally {
                        // The session is closed even if the window fails; the outer catch then
                        // wraps the exception and stops any remaining servers.
                        wrapper.close();
                    }
                    
                    // The next window starts just past the previous upper bound. With minId 100
                    // and 1000 per transaction, the windows are [100,1100], [1101,2100] and
                    // [2101,3100].
                    mn = rsize + 1;
                    rsize += recordPerTrans;
                }
            }
            catch (Exception e) {
                throw new SystemException.JavaRuntimeException(
                    "Exception while performing housekeeping task", e);
            }
        }
    }
}
