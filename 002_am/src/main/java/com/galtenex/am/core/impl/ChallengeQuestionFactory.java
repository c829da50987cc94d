package com.galtenex.am.core.impl;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

/**
 * A singleton factory for creating new challenge question
 * 
 */
public class ChallengeQuestionFactory
{

	final private static ChallengeQuestionFactory instance = new ChallengeQuestionFactory();

	/**
	 * Default singleton private constructor.
	 */
	private ChallengeQuestionFactory()
	{
	}

	public static ChallengeQuestionFactory getInstance()
	{
		return instance;
	}

	/**
	 * Create new challenge question.
	 * 
	 * @param params
	 *            initialization parameter
	 * @return {@link ChallengeQuestion}
	 * @throws UpdateException
	 *             if error occurs
	 */
	public ChallengeQuestion createChallengeQuestion(ISession session, Map params) throws UpdateException
	{
		// Only the session is null-checked; params go unchecked to the update service.
		Preconditions.ensureParametersNotNull(session);
		// The update service creates the object, and the result is cast to the concrete
		// ChallengeQuestion class.
		return (ChallengeQuestion) J2seServerContext.getInstance().getUpdateService().create(session, EnumConstant.ObjectClass.ChallengeQuestion, params);
	}
}
