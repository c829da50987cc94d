/*
 * Purges Token rows whose current status matches a policy rule and has stayed that way longer than
 * the rule's period in months. The code first loads candidate tokens with an OR query over the
 * rule statuses, then checks each token's last status-history entry against the matching rules.
 * The selected UUIDs are split into batches, and each batch runs in its own transaction that
 * deletes relations, attributes and token auth states before the tokens themselves. The calendar
 * and millis fields carry the run's start time from housekeep into the per-token age checks.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.dto.bean.PurgeHardwareTokenRules;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class PurgeHardwareTokens extends AbstractHousekeepingFunction {
    private static final Logger logger =
        IHousekeepingFunction.Helper.getLogger(PurgeHardwareTokens.class);
    
    /**
     * Shared with getTokenUUID. housekeep must set millis and the calendar before that call, and
     * the calendar is reset to millis after each rule check, so every comparison measures back
     * from the same instant.
     */
    private Calendar calendar = Calendar.getInstance();
    private long millis = 0;
    
    public PurgeHardwareTokens() {}
    
    @Override
    public void housekeep() {
        IHousekeepingPolicy pol = task.getPolicy();
        PurgeHardwareTokenRules hr = pol.getPurgeHardwareTokenRules();
        // With no rules object, a null list or an empty list, the method logs and returns without
        // touching the database.
        if (hr == null || hr.getRules() == null || hr.getRules().isEmpty()) {
            logger.info("Criteria or rules is not defined");
            return;
        }
        List<PurgeHardwareTokenRules.Rule> rules = hr.getRules();
        millis = System.currentTimeMillis();
        calendar.setTimeInMillis(millis);
        
        // 1. search for tokens using rules
        List<Object> queryParams = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder();
        sb.append("from Token t where ");
        // The index starts at 1, so "or " is added after every clause except the last. For two
        // rules this gives "from Token t where t.status = ? or t.status = ? ", with the statuses
        // bound in rule order.
        for (int i = 1; i <= rules.size(); i++) {
            PurgeHardwareTokenRules.Rule r = rules.get(i - 1);
            queryParams.add(r.getStatus());
            
            sb.append("t.status = ? ");
            if (i < rules.size()) {
                sb.append("or ");
            }
        }

        List<Token> tokens = getTokens(sb.toString(), queryParams);
        
        // 2. Select the tokens that meet the rules required only
        List<String> uuids = getTokenUUID(tokens, rules);
        
        // 3. Delete related records (TwoWayRelation, Attributes, TokenAuthState)
        // and the tokens, in batches
        if (uuids.size() > 0) {
            
            int recPerBatch = pol.getDeletedTokensPerBatch();
            // Batch count is the ceiling of size divided by records per batch. For example, 25
            // UUIDs at 10 per batch gives 2, and the remainder of 5 raises it to 3; 5 UUIDs gives
            // 0, which is raised to 1.
            int batchSize = uuids.size() / recPerBatch == 0 ? 1 : uuids.size() / recPerBatch;
            if (uuids.size() > recPerBatch && uuids.size() % recPerBatch > 0) {
                batchSize++;
            }
            
            logger.info("Batch size: " + batchSize + ", records per batch: " + recPerBatch);

            int idx = 0;
            for (int i = 0; i < batchSize; i++) {
                List<String> u = new ArrayList<String>();
                
                int j = 0;
                // idx persists across batches, so each batch continues where the previous one
                // stopped; 25 UUIDs split into batches of 10, 10 and 5.
                for (; j < recPerBatch && idx < uuids.size(); idx++, j++) {
                    u.add(uuids.get(idx));
                }
                
                // Each batch gets its own wrapper and commit, so batches already committed stay
                // deleted if a later one throws. Tokens are deleted last, after their dependent
                // rows.
                HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper();
                try {
                    deleteRelations(wrapper, u);
                    deleteAttributes(wrapper, u);
                    deleteTokenAuthState(wrapper, u);
                    deleteObjects(wrapper, u);

                    wrapper.commit();
                    
                    logger.info("Batch " + i + " committed");
                }
                catch (Exception e) {
                    // The cause is rethrown wrapped with its own message, which ends the remaining
                    // batches.
                    throw new SystemException.JavaRuntimeException(e.getMessage(), e);
                }
                finally {
                    if (wrapper != null)
                        wrapper.close();
                }
            }
        }
    }
    
    /**
     * Runs the HQL with positional parameters bound in list order from 0, on its own wrapper
     * obtained with getSessionWrapper(true). The wrapper is closed in finally, and any failure is
     * rethrown wrapped.
     */
    private List<Token> getTokens(String queryString, List<Object> queryParams) {
        if (logger.isDebugEnabled()) {
            logger.debug("Query: " + queryString);
            logger.debug("Params: " + queryParams);
        }
        
        HibernatePersistenceProvider.SessionWrapper wrapper = null;
        try {
            wrapper = getSessionWrapper(true);
            Session session = wrapper.getSession();
            
            Query query = session.createQuery(queryString);
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            
            List<Token> result = query.list();
            if (logger.isDebugEnabled()) {
                logger.debug("Result: " + result.size());
                logger.debug("Result: " + (result == null ? "Null" : result.size()));
            }
            
            return result;
            
        }
        catch (Exception e) {
            throw new SystemException.JavaRuntimeException(e.getMessage(), e);
        }
        finally {
            if (wrapper != null)
                wrapper.close();
        }
    }
    
    /**
     * Loads each token's complete object, skips tokens with no status history, and treats the last
     * history entry as the current status. For every rule with that status, the calendar moves
     * back by the period in months; a positive period is negated, so 6 and -6 both mean six months
     * back. The token is selected if the status time is strictly earlier than that point.
     */
    private List<String> getTokenUUID(
        List<Token> tokens, List<PurgeHardwareTokenRules.Rule> rules) {
  
        List<String> uuids = new ArrayList<String>();
        for (Token token : tokens) {
            token = (Token) QueryUtil.getCompleteObject(token);
            List<StatusHistoryTO> lsh = token.getStatusHistories();
            if (lsh == null || lsh.isEmpty()) {
                continue;
            }
            
            StatusHistoryTO lastSh = lsh.get(lsh.size() - 1);
            for (PurgeHardwareTokenRules.Rule r : rules) {
                if (lastSh.getStatus() == r.getStatus()) {
                    int period = r.getPeriod() > 0 ? -r.getPeriod() : r.getPeriod();
                    calendar.add(Calendar.MONTH, period);
                    if (lastSh.getTime().getTime() < calendar.getTimeInMillis()) {
                        uuids.add(token.getUUID());
                    }
                    // Restores the calendar to the run's start time, so the next rule or token is
                    // not shifted further back.
                    calendar.setTimeInMillis(millis);
                }
            }
        }
        
        return uuids;
    }
    
    /**
     * Deletes TwoWayRelation rows whose object1UUID is in the batch. The IN list text comes from
     * QueryHelper.buildInQuery, and the query is logged only at debug level with fewer than 10
     * UUIDs.
     */
    private void deleteRelations(HibernatePersistenceProvider.SessionWrapper wrapper, List<String> uuids) {
        String uuidJoin = QueryHelper.buildInQuery(uuids);
        StringBuilder sb = new StringBuilder(
            "delete from TwoWayRelation r where r.object1UUID in ");
        sb.append(uuidJoin);
        
        Session session = wrapper.getSession();
        Query query = session.createQuery(sb.toString());
        
        boolean d = logger.isDebugEnabled();
        if (uuids.size() < 10) {
            if (d) {
                logger.debug("Query: " + sb.toString());
            }
        }
        else if (d) {
            logger.debug("Query string is not logged, too long");
        }
        
        long start = System.currentTimeMillis();
        int result = query.executeUpdate();
        long e = System.currentTimeMillis() - start;
        
        logger.info(result + " relations deleted [" + e + " ms]");
    }
    
    /**
     * Uses the same pattern as deleteRelations, matching Attribute rows on their UUID.
     */
    private void deleteAttributes(HibernatePersistenceProvider.SessionWrapper wrapper, List<String> uuids) {
        String uuidJoin = QueryHelper.buildInQuery(uuids);
        StringBuilder sb = new StringBuilder(
            "delete from Attribute a where a.UUID in ");
        sb.append(uuidJoin);
        
        Session session = wrapper.getSession();
        Query query = session.createQuery(sb.toString());
        
        boolean d = logger.isDebugEnabled();
        if (uuids.size() < 10) {
            if (d) {
                logger.debug("Query: " + sb.toString());
            }
        }
        else if (d) {
            logger.debug("Query string is not logged, too long");
        }
        
        long start = System.currentTimeMillis();
        int result = query.executeUpdate();
        long e = System.currentTimeMillis() - start;
        
        logger.info(result + " attributes deleted [" + e + " ms]");
    }
    
    /**
     * Deletes auth-state rows keyed by tokenUUID. At 10 or more UUIDs it logs nothing at debug
     * level.
     */
    private void deleteTokenAuthState(HibernatePersistenceProvider.SessionWrapper wrapper, List<String> listUUID) {
        String strUUIDs = QueryHelper.buildInQuery(listUUID);
        StringBuilder sb = new StringBuilder(
            "delete from TokenAuthState s where s.tokenUUID in");
        sb.append(strUUIDs);
        Session hSession = wrapper.getSession();
        Query query = hSession.createQuery(sb.toString());
        if (listUUID.size() < 10) {
            if (logger.isDebugEnabled()) {
                logger.debug("Query string=" + sb.toString());
            }
        }
        long time1 = System.currentTimeMillis();
        int i = query.executeUpdate();
        long time2 = System.currentTimeMillis();
        long time3 = time2 - time1;
        logger.info(i + " TokenAuthState deleted (" + time3 + "ms)");
    }
    
    /**
     * Removes the Token rows themselves, in the same transaction as the dependent deletes that run
     * before it.
     */
    private void deleteObjects(HibernatePersistenceProvider.SessionWrapper wrapper, List<String> uuids) {
        String uuidJoin = QueryHelper.buildInQuery(uuids);
        StringBuilder sb = new StringBuilder(
            "delete from Token t where t.UUID in ");
        sb.append(uuidJoin);
        
        Session session = wrapper.getSession();
        Query query = session.createQuery(sb.toString());
        
        boolean d = logger.isDebugEnabled();
        if (uuids.size() < 10) {
            if (d) {
                logger.debug("Query string: " + sb.toString());
            }
        }
        else if (d) {
            logger.debug("Query string is not logged, too long");
        }
        
        long start = System.currentTimeMillis();
        int result = query.executeUpdate();
        long e = System.currentTimeMillis() - start;
        
        logger.info(result + " tokens deleted [" + e + " ms]");
    }
}
