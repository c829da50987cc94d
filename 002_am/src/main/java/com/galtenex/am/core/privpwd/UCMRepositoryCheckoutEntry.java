/*
 * Queries and replaces UCMCheckoutEntry rows through Hibernate. The two lookups build the HQL text
 * and a positional parameter list together, appending each clause and its parameter in the same
 * order so that index i of the list binds the i-th ?. The update method compares the stored
 * entries of one credential with a new list, then deletes or saves the difference inside the
 * caller's transaction. Sessions opened here are read-only wrappers from UCMRepositoryHelper,
 * closed in finally blocks.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository operations on UCM checkout entries
 */
public class UCMRepositoryCheckoutEntry {

    private Logger logger = Logger.getLogger(UCMRepositoryCheckoutEntry.class);
    private IServerContext context;

    public UCMRepositoryCheckoutEntry( IServerContext context ){        
        this.context = context;
        if (this.context == null)  this.context = J2seServerContext.getInstance();
    }
    
    /**
     * Each non-null filter collection becomes one parenthesized OR group, and the groups are
     * joined with AND. A null or empty collection adds no condition, and with no conditions every
     * entry is returned.
     */
    public List<UCMCheckoutEntry> getCheckoutEntries(
        ISession session,
        Collection<String> credentialUUID,
        Collection<String> requesterUUIDsFilter,
        Collection<String> workflowRequestUUIDsFilter,
        Collection<String> gatewayCredUUIDsFilter
        ) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        StringBuffer sb = new StringBuffer("from UCMCheckoutEntry e ");
        try {
            List<Object> queryParams = new ArrayList<Object>();
            boolean orClause = false;

            if (credentialUUID != null) {
                boolean orClauseInner = false;
                for (String uuid : credentialUUID) {
                    // orClause records that a where clause exists, and orClauseInner that the
                    // current group already has a term. Example: credentials [a,b] and requester
                    // [r] give where (e.credentialUUID = ? or e.credentialUUID = ?) and (
                    // e.requestorUUID = ?) with parameters a, b, r.
                    if (orClause) sb.append(orClauseInner ? " or " : " and (");
                    sb.append(orClause ? " e.credentialUUID = ? " :  " where (e.credentialUUID = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(uuid);
                }
                // The group is closed only if it got at least one term, which keeps the
                // parentheses balanced when the collection is empty.
                if (orClauseInner) sb.append(")");
            }

            if (requesterUUIDsFilter != null) {
                boolean orClauseInner = false;
                for (String uuid : requesterUUIDsFilter) {
                    if (orClause) sb.append(orClauseInner ? " or " : " and (");
                    sb.append(orClause ? " e.requestorUUID = ? " :  " where (e.requestorUUID = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(uuid);
                }
                if (orClauseInner) sb.append(")");
            }

            if (workflowRequestUUIDsFilter != null) {
                boolean orClauseInner = false;
                for (String target : workflowRequestUUIDsFilter) {
                    if (orClause) sb.append(orClauseInner ? " or " : " and (");
                    sb.append(orClause ? " e.lockingRequest = ? " :  " where (e.lockingRequest = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(target);
                }
                if (orClauseInner) sb.append(")");
            }

            if (gatewayCredUUIDsFilter != null) {
                boolean orClauseInner = false;
                for (String uuid : gatewayCredUUIDsFilter) {
                    if (orClause) sb.append(orClauseInner ? " or " : " and (");
                    sb.append(orClause ? " e.attrJson = ? " :  " where (e.attrJson = ? ");
                    orClauseInner = true;
                    orClause = true;
                    // attrJson is matched against the JSON string built from the gateway
                    // credential uuid, so the stored text must equal that serialization exactly.
                    queryParams.add(UCMCheckoutEntry.toJSONObject(uuid).toString());
                }
                if (orClauseInner) sb.append(")");
            }

            logger.trace("listCheckoutEntries [" + sb.toString() + "], params=" + queryParams);

            // The session is opened read-only only after the query text is built; if building
            // fails, sw stays null, which closeSessionWrapper accepts.
            sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sb.toString());

            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }

            return query.list();
        } finally {
            UCMRepositoryHelper.closeSessionWrapper(sw);
        }
    }    

    /**
     * Get a list of {@code UCMCheckoutEntry} filtered by the given credential,
     * workflow request and requester, where set
     * 
     * @param session
     * @param credential
     * @param workflowRequestUUIDFilter
     * @param requester
     * @return List<UCMCheckoutEntry>
     */
    public List<UCMCheckoutEntry> getCheckoutEntries(Session session, UCMCredentialTO credential, 
            String workflowRequestUUIDFilter, IUser requester)  {
    	
    	// Non-null filters are joined with AND; for example, setting credential and requester
    	// gives "where credentialUUID = ? and requestorUUID = ?".
    	List <Object> listParams = new ArrayList<Object>();
        
	    boolean andClause = false;
	    StringBuffer sb = new StringBuffer("from UCMCheckoutEntry e ");

	    if (credential != null) {
	    	sb.append( andClause ? "and " : "where ");
	    	sb.append("credentialUUID = ? ");
	        listParams.add(credential.getUUID());
	        andClause = true;
	    }
	    
	    if (workflowRequestUUIDFilter != null) {
	    	sb.append( andClause ? "and " : "where ");
            sb.append("lockingRequest = ? ");
            listParams.add(workflowRequestUUIDFilter);
            andClause = true;
        }
	    
	    if (requester != null) {
	    	sb.append( andClause ? "and " : "where ");
	        sb.append("requestorUUID = ? ");
	        listParams.add(requester.getUUID());
	        andClause = true;
        }

	    HibernatePersistenceProvider.SessionWrapper new_sw = null;
        try {

            // A session passed by the caller is used as given; only a wrapper opened here is
            // closed in finally, and new_sw stays null otherwise.
            if (session == null) {
                new_sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
                session = new_sw.getSession();
            }

            logger.trace("listCheckoutEntries: " + sb + "\nparams: " + listParams);

            Query query = session.createQuery(sb.toString());

            for (int i=0; i<listParams.size(); i++) {
                query.setParameter(i, listParams.get(i));
            }

            List<UCMCheckoutEntry> entries = new ArrayList<UCMCheckoutEntry>();
            entries = query.list();
            logger.debug("listCheckoutEntries size: " + entries.size());

            return entries;

        } finally {
            UCMRepositoryHelper.closeSessionWrapper(new_sw);
        }
    }    
    
    /**
     * Deletes old checkout entries and adds new (if any).
     * NB: don't commit transaction
     * 
     * @param session
     * @param credential
     * @param newEntries
     */

    void updateCheckoutEntries(
        Session session,
        IUCMCredential credential,
        List<UCMCheckoutEntry> newEntries
        ) {
        // credential must be non-null, since its id is read for logging before anything else.
        MethodLogger ml = MethodLogger.enter(
                logger, "ucmRepo.updateCheckoutEntries",
                "credId=" + credential.getId(),
                "entriesSize=" + (newEntries == null ? 0 : newEntries.size())
                );

        Query query = session.createQuery("from UCMCheckoutEntry e where e.credentialUUID = ?");
        query.setParameter(0, credential.getUUID());

        List<UCMCheckoutEntry> oldEntries = query.list();

        // A null or empty new list deletes every stored entry for the credential.
        if ( (newEntries == null) || (newEntries != null && newEntries.isEmpty()) ) {

            // delete all from old entries.
            for(UCMCheckoutEntry entry : oldEntries) {
                session.delete(entry);
            }
        } else {

            // Remove old ones that are not needed anymore.
            List<UCMCheckoutEntry> removedList = new ArrayList<UCMCheckoutEntry>(oldEntries);
            // removeAll relies on UCMCheckoutEntry.equals. Example: stored {A,B} and new {B,C}
            // delete A and save C, leaving B untouched.
            removedList.removeAll(newEntries);

            for(UCMCheckoutEntry removedEntry : removedList) {
                session.delete(removedEntry);
            }

            List<UCMCheckoutEntry> addedList = new ArrayList<UCMCheckoutEntry>(newEntries);
            addedList.removeAll(oldEntries);

            // Insert the new ones.
            for(UCMCheckoutEntry addedEntry : addedList) {
                // Nothing is committed here; the caller's transaction decides when these deletes
                // and saves take effect.
                session.saveOrUpdate(addedEntry);
            }
        }

        ml.exit();
    }
}
