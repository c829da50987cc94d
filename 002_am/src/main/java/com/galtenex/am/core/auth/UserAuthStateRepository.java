/*
 * Stores, loads and deletes UserAuthState records through Hibernate sessions taken from the server
 * context's persistence manager. Each public call opens its own session wrapper, does its work,
 * commits if it writes, and closes the wrapper in a finally block, so no session is shared between
 * calls. Writes look up the stored row by its three-part key (user UUID, type, auth UUID) before
 * merging or deleting. Reads build an HQL query from whichever criteria are non-null. Login-event
 * and password-history helpers are thin wrappers over these queries using fixed type values.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.StaleObjectStateException;

/**
 * Repository of {@link UserAuthState}.
 *
 */
public class UserAuthStateRepository
{
	private static final long serialVersionUID = 1L;

	/**
	 * Server context that supplies the persistence manager; it is set once in the constructor and
	 * every operation goes through it.
	 */
	private IServerContext cx;
    private static Logger logger = Logger.getLogger(UserAuthStateRepository.class);
	
    /**
     * Write paths pass readOnly false and queries pass true; every caller in this class passes
     * null for txnId and params.
     */
    private HibernatePersistenceProvider.SessionWrapper getPerstMgrSessionWrapper(boolean readOnly, String txnId, Map<String, String> params)
    {
    	return ((PersistenceManager)cx.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
    }
	
    /**
     * Never returns normally: a BaseException is wrapped in JavaRuntimeException, a
     * BaseRuntimeException is rethrown unchanged, and anything else is logged and then wrapped.
     */
    private void handleException(String remark, Throwable e)
    {
        if (e instanceof BaseException)
	    	throw new SystemException.JavaRuntimeException(remark, e);
        else if (e instanceof BaseRuntimeException)
	    	throw (BaseRuntimeException)e;
        else
        {
        	logger.error(remark + ": unexpected exception", e);
        	throw new SystemException.JavaRuntimeException(remark, e);
        }
    }

	public UserAuthStateRepository(IServerContext c)
    {
		cx = c;
	}
	
	/**
	 * Builds a fresh UserAuthState holding only the user UUID, type and auth UUID, which serves as
	 * the identifier for Session.get.
	 */
	static Serializable getPrimaryKey(UserAuthState state)
	{
		UserAuthState pk = new UserAuthState();
		pk.setUserUUID(state.getUserUUID());
		pk.setType(state.getType());
		pk.setAuthUUID(state.getAuthUUID());
		return pk;
	}
	
	/**
	 * Uses no flags, so records that are not found are skipped without error.
	 */
	public void delete(List<UserAuthState> states)
    {
		delete(states, 0);
	}
	
	public void delete(UserAuthState state)
	{
		ArrayList<UserAuthState> states = new ArrayList<UserAuthState>();
		states.add(state);
		delete(states);
	}
	
	/**
	 * Bit for deletionFlags: when set, a record with no stored row raises ObjectNotFound instead
	 * of being skipped.
	 */
	public static final int DELETION_FLAG_ENSURE_EXISTS = 1;
	
	public void delete(List<UserAuthState> states, int deletionFlags)
    {
		HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(false, null, null);
		try
        {
			for (UserAuthState state : states)
			{
				// Each entry is reloaded by key so that the persistent instance, not the caller's
				// copy, is deleted.
				UserAuthState edited = (UserAuthState)sw.getSession().get(UserAuthState.class, getPrimaryKey(state));
				if (edited == null)
				{
					if ((deletionFlags & DELETION_FLAG_ENSURE_EXISTS) != 0)
						throw new UpdateException.ObjectNotFound("UserAuthState " + state.getUserUUID() + ' ' + state.getType() + ' ' +
																 state.getAuthUUID());
					else
						continue;
				}
				
		        edited.setLastModifiedDate(new Date());
		        sw.getSession().delete(edited);
			}

			// A single commit runs after the whole loop, so an exception on any entry means the
			// commit is never reached for the batch.
			sw.commit();
        }
        catch (Exception e)
        {
        	handleException("delete", e);
        }
        finally
        {
            if (sw != null)
            	sw.close();
        }
    }
	
	public void save(UserAuthState state)
	{
		ArrayList<UserAuthState> l = new ArrayList<UserAuthState>();
		l.add(state);
		save(l);
	}
	
	public void save(List<UserAuthState> states)
    {
		HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(false, null, null);
		try
        {
			for (UserAuthState state : states)
			{
				// If a row with the same key exists, the incoming values are copied onto it with
				// setFrom; otherwise the caller's object itself becomes the persisted instance.
				UserAuthState edited = (UserAuthState)sw.getSession().get(UserAuthState.class, getPrimaryKey(state));
				if (edited == null)
					edited = state;
				else
					edited.setFrom(state);
				
		        edited.setLastModifiedDate(new Date());
		        sw.getSession().saveOrUpdate(edited);
		        if (logger.isDebugEnabled())
		        	logger.debug("---ustsave " + state.getType() + ' ' + state.getAuthUUID() + ' ' + state.getStatus() + ' ' + state.getOtherAttrs());
			}
	        
	        sw.commit();
        }
        catch (StaleObjectStateException e)
        {
        	  logger.warn("Failed to save, may due to concurrent logout requests from USO client/agent " + e.getMessage());
        }
        catch (Exception e)
        {
        	handleException("save", e);
        }
        finally
        {
            if (sw != null)
            	sw.close();
        }
    }

	/**
	 * Returns null when nothing matches and throws TooManyObjectsFound when more than one row
	 * matches.
	 */
	public UserAuthState findUserAuthState(String userUUID, String type, String authUUID)
	{
		List<UserAuthState> ss = findUserAuthStates(userUUID, type, authUUID);
		if (ss.size() > 1)
	    	throw new QueryException.TooManyObjectsFound("userUUID=" + userUUID + " type=" + type + " authUUID=" + authUUID);
		if (ss.size() == 0)
			return null;
		return ss.get(0);
	}
	
	/**
	 * Optional extra filters; a null field is ignored, status_eq is an equality test and the _ge
	 * dates are inclusive lower bounds.
	 */
	public static class SearchParms
    {
		public String status_eq;
		public Date endDate_ge;
		public Date lastPasswordChangedDate_ge;
	}
	
	public List<UserAuthState> findUserAuthStates(String userUUID, String type, String authUUID)
	{
		return findUserAuthStates(userUUID, type, authUUID, null);
	}
	
	public List<UserAuthState> findUserAuthStates(String userUUID, String type, String authUUID, SearchParms sp)
	{
		HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(true, null, null);
		
		// Each clause is prefixed with " and" only when qparms already holds a value. For example,
		// with userUUID null, type "PWD" and authUUID "a1", the query becomes "from UserAuthState
		// where type=? and authUUID=?" with parameters [PWD, a1].
		StringBuffer sql = new StringBuffer("from UserAuthState where");
		ArrayList<Object> qparms = new ArrayList<Object>();

		if (userUUID != null)
    	{
	    	sql.append(" userUUID=?");
	    	qparms.add(userUUID);
    	}
		
		if (type != null)
    	{
			if (qparms.size() > 0)
	    		sql.append(" and");
	    	sql.append(" type=?");
	    	qparms.add(type);
    	}
		
		if (authUUID != null)
    	{
			if (qparms.size() > 0)
	    		sql.append(" and");
	    	sql.append(" authUUID=?");
	    	qparms.add(authUUID);
    	}
		
		if (sp != null)
		{
			if (sp.status_eq != null)
	    	{
				if (qparms.size() > 0)
		    		sql.append(" and");
		    	sql.append(" status=?");
		    	qparms.add(sp.status_eq);
	    	}
			
			if (sp.endDate_ge != null)
	    	{
				if (qparms.size() > 0)
		    		sql.append(" and");
		    	sql.append(" endDate>=?");
		    	qparms.add(sp.endDate_ge);
	    	}
			
			if (sp.lastPasswordChangedDate_ge != null)
	    	{
				if (qparms.size() > 0)
		    		sql.append(" and");
		    	sql.append(" lastPasswordChangedDate>=?");
		    	qparms.add(sp.lastPasswordChangedDate_ge);
	    	}
		}

        try
        {
            Query q = sw.getSession().createQuery(sql.toString());
            
            q.setCacheable(true);
        	
            // Positional parameters are bound by index in the same order their placeholders were
            // appended, so the clause order and the qparms order must stay aligned.
            for (int i = 0; i < qparms.size(); i++)
            	q.setParameter(i, qparms.get(i));
        	
        	logger.trace("findUserAuthStates sql=" + sql + ", params=" + qparms);
            
            List ll = q.list();
            return ll;
        }
        catch (Exception e)
        {
        	handleException("getUserAuthStates", e);
        	// handleException always throws, so this return is there only to satisfy the compiler.
        	return null;
        }
        finally
        {
            if (sw != null)
            	sw.close();
        }
	}
	
	/**
	 * Find the login events recorded for the given user and login module.
	 * @param userUUID UUID of the user.
	 * @param authUUID UUID of the login module.
	 */
	public List<IUser.LoginEvent> findLoginEvents(String userUUID, String authUUID)
	{
		// Login events are kept in records of type "HR"; every matching record may expand into
		// several events, all of which are concatenated.
		List<UserAuthState> ss = findUserAuthStates(userUUID, "HR", authUUID);
		List<IUser.LoginEvent> ee = new ArrayList<IUser.LoginEvent>();
		for (UserAuthState s : ss)
			ee.addAll(s.toLoginEvents());
		return ee;
	}
	
	public LoginModulePasswordHistory getPasswordHistory(IUser u, ILoginModule m)
	{
		// Only the first "PWD" record is used, with no check for duplicates; null means there is
		// no history yet.
		List<UserAuthState> ss = findUserAuthStates(u.getUUID(), "PWD", m.getUUID());
		if (ss.size() > 0)
	    	return new LoginModulePasswordHistory(ss.get(0));
		else
			return null;
	}
	
	public void savePasswordHistory(LoginModulePasswordHistory pwd)
	{
		List<UserAuthState> l = new ArrayList<UserAuthState>();
		// Goes through save, so an existing history row with the same key is updated in place
		// rather than duplicated.
		l.add(pwd.toUserAuthState());
		save(l);
	}
}
