package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A repository layer for system  challenge question that interacts with the underlying storage 
 * and manages access to the persistence store.
 * 
 */
public class ChallengeQuestionRepository
{
	/**
	 * These services are captured once when the class loads, so the global context must be ready
	 * before first use.
	 */
	static IQueryService qs = J2seServerContext.getInstance().getQueryService();
	static IUpdateService us = J2seServerContext.getInstance().getUpdateService();
	static IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
	static IServerContext serverContext = J2seServerContext.getInstance();
	
	// a default instance
	private final static GenericRepository gr = new GenericRepository();

	private final static ChallengeQuestionRepository instance = new ChallengeQuestionRepository();

	public static ChallengeQuestionRepository getInstance()
	{
		return instance;
	}

	/**
	 * Find challenge question object with specified uuid.
	 *
	 * @param uuid
	 *            the UUID of the desired challenge questions
	 * @param params
	 *            parameters needed for retrieving the challenge questions
	 * @return the desired challenge questions
	 */
	public IChallengeQuestion findCompleteChallengeQuestionByUUID(ISession session, String uuid, Map<String,String> params)
	{
		// Lookup is by UUID alone, so another object class with that UUID fails at the cast.
		return (IChallengeQuestion) gr.findObjectByUUID(session, uuid, true, params);
	}

	/**
	 * Return a collection of filtered challenge questions.
	 *
	 *
	 * @param session
	 *            {@link ISession}
	 * @param criteria
	 *            the criteria the challenge questions must satisfy
	 * @param makeComplete
	 *            flag indicating whether to make the result complete
	 * @param params
	 *            parameters needed for retrieving the challenge questions
	 *
	 * @return challenge questions if make Complete is true--the result are fill with specified
	 *         attributes, otherwise will return only the UUID.
	 */
	public Collection<IChallengeQuestion> findChallengeQuestionsByCriteria(ISession session, Criterion criteria, boolean makeComplete, Map<String,String> params)
	{
		// The result is filtered to the ChallengeQuestion class and then cast to the interface.
		Collection<? extends IBaseObject> list = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.ChallengeQuestion, makeComplete, true, params);
		return TypeUtil.castBaseObjects(list, IChallengeQuestion.class, true);
	}

	/**
	 * Add the challenge questions into the underlying storage.
	 * 
	 * @param challengeQuestions
	 *            the challenge questions to be added
	 * @return a workflow request for adding the challenge questions
	 */
	public IWorkflowRequest addChallengeQuestions(ISession session, IChallengeQuestion... challengeQuestions)
	{
		// All questions are saved in one call and share a single workflow request.
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(challengeQuestions.length);
		for (IChallengeQuestion q : challengeQuestions)
		{
			saveables.add(q);
		}
		Result result = gr.save(session, saveables);
		// The workflow request is returned unchanged from the save result.
		return result.getWorkflowRequest();
	}


	/**
	 * Get challenge question from cache.
	 *
	 * @param uuid
	 *            the UUID of the challenge  question
	 * @return the challenge question found
	 */
	public IChallengeQuestion getCachedChallengeQuestion(String uuid)
	{
		// Reads the cache only, with no session or authorization check.
		return (IChallengeQuestion) serverContext.getCachedObjectRepository().getObjectByUUID(uuid);
	}
	/**
	 * Create new challenge questions w/ workflow
	 * 
	 * @param challengeQuestion
	 *            the challenge question to be added
	 */
	public IWorkflowRequest addChallengeQuestion(ISession session, IChallengeQuestion challengeQuestion)
	{
		return addChallengeQuestions(session, challengeQuestion);
	}

	/**
	 * Save the challenge question after editing w/ workflow
	 * 
	 * @param challengeQuestion
	 *            the challenge question to be saved
	 */
	public IWorkflowRequest saveEditableChallengeQuestion(ISession session, IChallengeQuestion challengeQuestion)
	{
		Result result = gr.save(session, challengeQuestion);
		return result.getWorkflowRequest();
	}

	
	/**
	 * Delete the challenge question.
	 * 
	 * @param challengeQuestion
	 *            the challenge question to be deleted
	 * @return a workflow request for deleting the challenge question
	 */
	public IWorkflowRequest deleteChallengeQuestion(ISession session, IChallengeQuestion challengeQuestion)
	{
		// The delete goes through the same generic repository and returns its workflow request.
		Result result = gr.delete(session, challengeQuestion);
		return result.getWorkflowRequest();
	}
}
