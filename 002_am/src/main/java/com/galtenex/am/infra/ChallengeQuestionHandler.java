/*
 * Saves challenge questions through the shared base-object handling. Before that, it gives each
 * new question an integer id one greater than the highest idInteger already stored.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.ChallengeQuestion;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class ChallengeQuestionHandler extends BaseObjectHandler {
	private static final Logger log = LogManager.getLogger(ChallengeQuestionHandler.class);

	public ChallengeQuestionHandler(final HibernatePersistenceProvider hpProvider) {
		super(hpProvider);
	}

	public void save(ISession amSession, Session session, ISaveable object, Map params) {
		if (object == null || !(object instanceof ChallengeQuestion)) {
			throw new IllegalArgumentException("Invalid object, object=" + object
					+ ". Object should be an instance of ChallengeQuestion");
		}

		final ChallengeQuestion question = (ChallengeQuestion) object;

		// Only a question with a negative version that also reports isNew gets an id, so existing
		// questions keep theirs. Example: if the highest stored id is 7, the new question gets 8;
		// if none are stored, it gets 1.
		if (question.getVersion() < 0 && question.isNew()) {
			// Set the id integer.
			final int newIdInteger = getMaxChallengeQuestionIdInteger(session) + 1;
			question.setIdInteger(newIdInteger);

			log.info("Assign ChallengeQuestion id integer " + newIdInteger + " to new ChallengeQuestion " + question);
		}

		// 对ChallengeQuestion的修改操作应用于BaseObject.
		super.save(amSession, session, object, params);
	}

	public String getHandledObject() {
		return EnumConstant.ObjectClass.ChallengeQuestion.name();
	}

	private int getMaxChallengeQuestionIdInteger(final Session session) {
		final List<?> result = session.createQuery("select MAX(idInteger) from ChallengeQuestion").list();
		// MAX yields one row holding null when no questions exist, so a null result and an empty
		// list both count as 0.
		return result.size() > 0 && result.get(0) != null ? ((Integer) result.get(0)).intValue() : 0;
	}
}
