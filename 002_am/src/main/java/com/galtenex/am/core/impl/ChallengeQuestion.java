/*
 * Wraps a base object of the ChallengeQuestion class and keeps the question text, mandatory flag
 * and in-use flag in the attributes "Question", "MandatoryFlag" and "InUseFlag". validate queries,
 * through the global J2SE server context session, for any other question with the same text. The
 * object converts to a full ChallengeQuestionTO or a compact
 * ChallengeQuestionTO.ChallengeQuestion. merge writes an incoming ChallengeQuestionTO back into
 * the attributes.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

/**
 * The system challenge question wrapper 
 */
public class ChallengeQuestion extends BaseObject implements IChallengeQuestion, IValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return ATTRIBUTE_DEFINITIONS;
	}
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
    {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

	@Override
	public EnumConstant.ObjectClass getObjectClass()
	{
		return EnumConstant.ObjectClass.ChallengeQuestion;
	}

	public String getClassName()
	{
		return ChallengeQuestion.class.getName();
	}
	
	@Override
	public IChallengeQuestion edit()
	{
		BaseServerContext cx = J2seServerContext.getInstance();
		// Uses the server session of the global server context rather than a caller's session.
		return (IChallengeQuestion)getUpdateService().edit(cx.getServerSession(), this, null);
	}

	public String getQuestion()
	{
        return getAttributeStringValueWithDefault("Question");
	}

	public void setQuestion(String question)
	{
		setAttribute("Question", question);
	}

	public boolean isMandatory()
	{
		return getAttributeBooleanValueWithDefault("MandatoryFlag");
	}

	public void setMandatory(boolean mandatory)
	{
		setAttribute("MandatoryFlag", mandatory);
	}

	@Override
	public boolean isInUse()
	{
        return getAttributeBooleanValueWithDefault("InUseFlag");
	}

	public void setInUse(boolean inUse)
	{
        setAttribute("InUseFlag", inUse);
	}

	/**
	 * Check duplicate question in system
	 */
	@Override
	public void validate()
	{
		IBaseObject[] objs = null;
		Conjunction criteria = Restrictions.conjunction();
		// Matches the same question text on a different UUID, so the object never conflicts with
		// itself. For example, re-saving an edited question whose text is unchanged passes.
		criteria.add(Restrictions.eq("attr_Question", getAttributeStringValue("Question")));
		criteria.add(Restrictions.ne("UUID", this.getUUID()));
		BaseServerContext cx = J2seServerContext.getInstance();
		objs = getQueryService().listObjects(cx.getServerSession(),EnumConstant.ObjectClass.ChallengeQuestion,criteria,null);
		// Any match fails validation; a null or empty result passes.
		if(objs!=null&&objs.length>0)
			throw new DataValidationException("duplicate questions are not allowed.");
	}

	@Override
	public ChallengeQuestionTO toChallengeQuestionTO()
	{
		BaseObjectTO bto = super.toBaseObjectTO();
		String question = null;
		boolean mandatory = false;
		boolean inUse = false;
		// An incomplete object gives a null question and false for both flags.
		if(isComplete())
		{
			question = getQuestion();
			mandatory = isMandatory();
			inUse = isInUse();				
		}

		return new ChallengeQuestionTO(bto,question, mandatory,inUse);
	}

	@Override
	public BaseObjectTO toBaseObjectTO()
	{
		return toChallengeQuestionTO();
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects)
	{
		// Anything other than a ChallengeQuestionTO, including null, is rejected before
		// super.merge, so nothing is partly merged.
		if (!(to instanceof ChallengeQuestionTO)) {
			throw new IllegalArgumentException("Expects " + ChallengeQuestionTO.class.getName() + ", not " + (to != null ? to.getClass().getName() : null));
		}
		// The base fields are merged first, then the three question attributes are overwritten
		// from the transfer object.
		super.merge(to, params, cachedObjects);
		ChallengeQuestionTO challengeQuestionTO = (ChallengeQuestionTO)to;
		setQuestion(challengeQuestionTO.getQuestion());
		setMandatory(challengeQuestionTO.isMandatory());
		setInUse(challengeQuestionTO.isInUse());
	}

	@Override
	public ChallengeQuestionTO.ChallengeQuestion toSimpleChallengeQuestion()
	{
		// Unlike toChallengeQuestionTO, this reads the values without checking isComplete.
		return new ChallengeQuestionTO.ChallengeQuestion(getUUID(), getIdInteger(),
				 getQuestion(), isMandatory(),isInUse());
	}

}
