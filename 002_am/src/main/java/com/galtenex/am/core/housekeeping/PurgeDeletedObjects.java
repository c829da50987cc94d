/*
 * Removes every DeletedObject row whose modifiedTime is older than the policy's deleted-objects
 * age limit, or is null, along with rows in other tables keyed by those objects' UUIDs, all in one
 * transaction. The method builds one shared HQL filter and embeds it as a sub-select in each
 * dependent delete. It binds the single cutoff date to every placeholder and runs the deletes in a
 * fixed order. A failure wraps the exception, and the wrapper is closed without the commit being
 * reached.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class PurgeDeletedObjects extends AbstractHousekeepingFunction {
    private static final Logger log = 
        IHousekeepingFunction.Helper.getLogger(PurgeDeletedObjects.class);
  
    public PurgeDeletedObjects() {}
  
    public void housekeep() {
    
        log.info("Purge deleted objects");
    
        IHousekeepingPolicy policy = task.getPolicy();
        long now = new Date().getTime();
        // The cutoff is now minus the policy's day count in milliseconds. Multiplying by the long
        // literal 86400000L makes the product a long, so large day counts do not wrap as int; for
        // example, 30 days gives 2,592,000,000 ms before now.
        Date minDate = new Date(
            now - (policy.getDeletedObjectsMaxDays().intValue() * 86400000L));
    
        // Shared filter reused by every query below. It holds exactly one positional placeholder,
        // so queryParams carries only the cutoff date. Rows with a null modifiedTime are always
        // selected.
        StringBuffer queryString = new StringBuffer(" from DeletedObject d");
        queryString.append(" where modifiedTime < ? or modifiedTime is null ");
        List queryParams = new ArrayList();
        queryParams.add(minDate);

        StringBuffer queryAttribute = new StringBuffer(
            "delete from Attribute t where t.UUID in");	
        queryAttribute.append(
	    " (select d.UUID " + queryString.toString() + ") ");
	
        // The relation delete embeds the filter twice, once for each side of the relation, so this
        // query has two placeholders instead of one.
        StringBuffer queryRelation = new StringBuffer(
            "delete from TwoWayRelation r where");
        queryRelation.append(
            " r.object1UUID in (select d.UUID " + queryString + " )");
        queryRelation.append(
            " or r.object2UUID in(select d.UUID " + queryString + ")");
        
        StringBuffer deleteSecondaryAccounts = new StringBuffer(
            "delete from SecondaryAccount s where s.UUID in ");
        deleteSecondaryAccounts.append("(select d.UUID ")
            .append(queryString.toString())
            .append(") ");
        
        StringBuffer deleteUserAuthStates = new StringBuffer(
            "delete from UserAuthState s where s.userUUID in ");
        deleteUserAuthStates.append("(select d.UUID ")
            .append(queryString.toString())
            .append(") ");
        
        StringBuffer deleteTokenAuthStates = new StringBuffer(
            "delete from TokenAuthState s where s.tokenUUID in ");
        deleteTokenAuthStates.append("(select d.UUID ")
            .append(queryString.toString())
            .append(") ");
        
        StringBuffer deleteImpersonationRules = new StringBuffer(
            "delete from ImpersonationRule s where s.impersonatedUUID in ")
                .append("(select d.UUID ")
                .append(queryString.toString())
                .append(") ");
        
        StringBuffer deleteImpersonationRules2 = new StringBuffer(
            "delete from ImpersonationRule$TargetObject s where s.impersonatedUUID in ")
                .append("(select d.UUID ")
                .append(queryString.toString())
                .append(") ");
        
        // All deletes share this one session wrapper, so they commit or fail together.
        HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper();
        try {
            Session session = wrapper.getSession();
        
            // Purge attributes
            Query query = session.createQuery(queryAttribute.toString());
            // Binds queryParams in order from position 0; with one parameter, this sets only
            // position 0.
            int j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            // executeUpdate returns the number of rows removed, which is only logged.
            int count = query.executeUpdate();
            log.info(count + " attributes purged");

            // Purge relations; the sub-query appears twice, so the parameters are bound twice
            query = session.createQuery(queryRelation.toString());
            // j keeps counting across both passes, so the cutoff date fills positions 0 and 1 of
            // the two sub-selects.
            j = 0;
            for(int i=0;i<2;i++) {
                for(int n=0;n<queryParams.size();n++) {
                    query.setParameter(j++, queryParams.get(n));
                }
            }
            count = query.executeUpdate();
            log.info(count + " relations purged");

            // Purge SecondaryAccounts
            query = session.createQuery(deleteSecondaryAccounts.toString());
            j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            count = query.executeUpdate();
            log.info(count + " SecondaryAccounts purged");
        
            // Purge UserAuthStates
            query = session.createQuery(deleteUserAuthStates.toString());
            j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            count = query.executeUpdate();
            log.info(count + " UserAuthStates purged");
        
            // Purge TokenAuthStates
            query = session.createQuery(deleteTokenAuthStates.toString());
            j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            count = query.executeUpdate();
            log.info(count + " TokenAuthStates purged");
        
            // Purge ImpersonationRules
            query = session.createQuery(deleteImpersonationRules.toString());
            j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            count = query.executeUpdate();
            log.info(count + " ImpersonationRules purged");
        
            // Purge ImpersonationRuleTargetObjects
            query = session.createQuery(deleteImpersonationRules2.toString());
            j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            count = query.executeUpdate();
            log.info(count + " ImpersonationRule$TargetObjects purged");
        
            // Purge deleted objects
            query = session.createQuery("delete " + queryString.toString());
            // DeletedObject rows are removed last because every earlier sub-select reads them;
            // removing them first would leave the dependent deletes matching nothing.
            j = 0;
            for(Iterator iter = queryParams.iterator();iter.hasNext();) {
                query.setParameter(j++, iter.next());
            }
            count = query.executeUpdate();
            log.info(count + " deleted objects purged");
            
            // Reached only after all eight deletes have succeeded.
            wrapper.commit();
        }
        catch(Exception e) {
            // Any failure, including from the Hibernate calls, is rethrown as an unchecked
            // SystemException.JavaRuntimeException with the cause attached.
            throw new SystemException.JavaRuntimeException(
                "Exception while performing housekeeping task", e);
        }
        finally {
            // Runs on both success and failure, so the session is released either way.
            wrapper.close();
        }
    }
    
}
