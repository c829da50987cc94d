/*
 * Reads, saves and deletes TokenAuthState rows, each identified by token UUID, function id and
 * auth mode, through Hibernate. Each public method opens its own session wrapper from the server
 * context's persistence manager: read-only for queries, writable for saves and deletes, which
 * commit once after processing the whole list. The wrapper is closed in a finally block whatever
 * the outcome. Domain exceptions pass through unchanged, and any other failure is logged and
 * wrapped in SystemException.JavaRuntimeException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class TokenAuthStateRepository {
	private static Logger logger = Logger.getLogger(TokenAuthStateRepository.class);

	/**
	 * Casts the context's persistence manager to PersistenceManager to obtain a session wrapper;
	 * every caller here passes a null txnId and null params.
	 */
	private HibernatePersistenceProvider.SessionWrapper getPerstMgrSessionWrapper(boolean readOnly, String txnId, Map<String, String> params) {
		return  (((PersistenceManager) cx.getPersistenceManager())).getSessionWrapper(readOnly, txnId, params);
	}

	/**
	 * Always throws, so callers' code after the call is not reached on failure; BaseException and
	 * BaseRuntimeException are rethrown as they are, and only other throwables are logged with the
	 * remark and wrapped.
	 */
	private void handleException(String remark, Throwable e) throws BaseException {
		if (e instanceof BaseException) {
			throw (BaseException) e;
		} else if (e instanceof BaseRuntimeException) {
			throw (BaseRuntimeException) e;
		} else {
			logger.error(remark + ": unexpected exception", e);
			throw new SystemException.JavaRuntimeException(remark, e);
		}
	}
	/**
	 * Builds a bare TokenAuthState holding only the three key fields; Session.get uses it as the
	 * identifier, so the entity's identity is exactly those three values.
	 */
	private static Serializable getPrimaryKey (TokenAuthState s) {
		TokenAuthState pk = new TokenAuthState();
		pk.setTokenUUID(s.getTokenUUID());
		pk.setFuncId(s.getFuncId());
		pk.setAuthMode(s.getAuthMode());
		return pk;
	}

	private IServerContext cx;

	public TokenAuthStateRepository(IServerContext serverContext) {
		this.cx = serverContext;
	}
	
	/**
	 * No match returns null and more than one match throws TooManyObjectsFound; because a null
	 * funcId or authMode drops that filter, passing null there can raise the too-many error.
	 */
	public TokenAuthState getTokenAuthState(String tokenUUID,String funcId,String authMode) throws BaseException{
		List<TokenAuthState> list = getTokenAuthStates(tokenUUID,funcId,authMode);
		if (list.size()>1) throw new QueryException.TooManyObjectsFound("for tokenUUID="+tokenUUID + " funcId="+funcId+" authMode="+authMode);
		if (list.size()==0) return null;
		return list.get(0);
	}
	public List<TokenAuthState> getTokenAuthStates(String tokenUUID,String funcId,String authMode) throws BaseException{
		HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(true, null, null);
		// Conditions are appended only for non-null arguments, and the binding index below
		// advances in the same order, so each positional parameter lines up; with funcId null and
		// authMode set, the query ends "tokenUUID=? and authMode=?", binding tokenUUID at 0 and
		// authMode at 1.
		StringBuffer sql = new StringBuffer("from TokenAuthState where tokenUUID=?");
		if (funcId!=null) sql.append(" and funcId=?");
		if (authMode!=null) sql.append(" and authMode=?");
		try {
			Query q = sw.getSession().createQuery(sql.toString());
			int i = 0;
			q.setString(i++, tokenUUID);
			if (funcId!=null) q.setString(i++, funcId);
			if (authMode!=null) q.setString(i++, authMode);
			return (List<TokenAuthState>) q.list();
		} catch (Exception e) {
			handleException("getStates", e);
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
		return null;
	}
	public void delete(List<TokenAuthState> states) throws BaseException {
		HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(false, null, null);
		try {
			// Each state is reloaded by its key before deleting; one missing row throws
			// ObjectNotFound and skips the commit for the whole list.
			for (TokenAuthState s : states) {
				TokenAuthState edited = (TokenAuthState) sw.getSession().get(TokenAuthState.class, getPrimaryKey(s));
				if (edited == null) {
					throw new UpdateException.ObjectNotFound("TokenAuthState tokenUUID="+s.getTokenUUID()+" funcId="+s.getFuncId()+" authMode="+s.getAuthMode());
				}
				edited.setLastModifiedDate(new Date());
				sw.getSession().delete(edited);
			}
			sw.commit();
		} catch (Exception e) {
			handleException("delete", e);
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
	}
	
	public void save(List<TokenAuthState> states) throws BaseException{
		// A null token makes isNew false, so every state is looked up before saving.
		save(null,states);
	}
	public void save(IToken token,List<TokenAuthState> states) throws BaseException {
		HibernatePersistenceProvider.SessionWrapper sw = getPerstMgrSessionWrapper(false, null, null);
		try {
			// Only a Token that reports isNew skips the database lookup, so each state is then
			// saved as passed.
			boolean isNew = (token instanceof Token) && ((Token)token).isNew();
			for (TokenAuthState s : states) {
				TokenAuthState edited = null;
				if (!isNew) {
					edited = (TokenAuthState) sw.getSession().get(TokenAuthState.class, getPrimaryKey(s));
				}
				// When no stored row exists, the caller's object itself is saved; otherwise its
				// fields are copied onto the loaded instance, so the session never holds two
				// objects for one key.
				if (edited == null) {
					edited = s;
				} else {
					edited.setFrom(s);
				}
				edited.setLastModifiedDate(new Date());
				sw.getSession().saveOrUpdate(edited);
			}
			sw.commit();
		} catch (Exception e) {
			handleException("save", e);
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
	}
	
}
