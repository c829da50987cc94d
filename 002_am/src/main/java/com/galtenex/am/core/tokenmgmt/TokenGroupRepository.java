package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * 
 * The repository for TokenGroup objects
 * 
 *
 */
public class TokenGroupRepository {

	static IQueryService qs = J2seServerContext.getInstance().getQueryService();

	static IUpdateService us = J2seServerContext.getInstance().getUpdateService();
	static IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
	
	private static final GenericRepository gr = new GenericRepository();
	
	private static final Logger logger = Logger.getLogger(TokenGroupRepository.class);
	
	private final static TokenGroupRepository instance = new TokenGroupRepository();

	private TokenGroupRepository() {
	}
	/**Retrieves the token group repository instance
	 * 
	 * @return
	 */
	public static TokenGroupRepository getInstance(){
		return instance;
	}
	public TokenGroup findTokenGroupByUUID(ISession session, String uuid, boolean makeComplete) {
		return (TokenGroup) gr.findObjectByUUID(session, uuid, makeComplete, null);
	}

	public TokenGroup findTokenGroupById(ISession session, String id, boolean makeComplete) {
		return (TokenGroup)gr.findObjectByIdClass(session, null, id,EnumConstant.ObjectClass.TokenGroup, makeComplete, null);

	}
	
	/**Retrieves the token group according to token group search query 
	 * @param session - the user session
	 * @param criteria - the search query
	 * @param makeComplete
	 * @return
	 */
	public Collection<TokenGroup> findTokenGroupsByCriteria(ISession session, Criterion criteria,
			boolean makeComplete) {
		// The null second argument is passed straight to the generic repository, which matches
		// what the id lookup above passes.
		Collection<? extends IBaseObject> list = gr.findObjectsByCriteria(session, null,
				criteria, EnumConstant.ObjectClass.TokenGroup, makeComplete, true,null);
		return TypeUtil.castBaseObjects(list, TokenGroup.class, true);
	}
	/**
	 * All groups are saved in one save call; an empty varargs array saves an empty collection.
	 */
	public IWorkflowRequest addTokenGroups(ISession session, TokenGroup... tokenGroups) {
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(tokenGroups.length);
		for (TokenGroup tokenGroup : tokenGroups) {
			saveables.add(tokenGroup);
		}
		Result result = gr.save(session, saveables);
		return result.getWorkflowRequest();
	}
	/**Delete a token group
	 * 
	 * @param session - the user session
	 * @param tokenGroup - the token group to be deleted
	 * @return The workflow request
	 */
	public IWorkflowRequest deleteTokenGroup(ISession session, TokenGroup tokenGroup) {
		// Delete and save return the workflow request from the result, which callers receive
		// instead of a direct outcome.
		Result result = gr.delete(session, tokenGroup);

		return result.getWorkflowRequest();
	}
	
	/**Save a token group
	 * 
	 * @param session - the user session
	 * @param tokenGroup - the token group to be saved
	 * @return The workflow request
	 */
	public IWorkflowRequest saveTokenGroup(ISession session, TokenGroup tokenGroup) {
		Result result = gr.save(session, tokenGroup);
		return result.getWorkflowRequest();
	}

}
