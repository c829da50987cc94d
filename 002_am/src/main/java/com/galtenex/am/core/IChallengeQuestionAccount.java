/*
 * Declares a user's stored answer to one challenge question, keyed by the question UUID, with
 * answer checks that can ignore case, a count of wrong answers and conversion to a transfer
 * object.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.ChallengeQuestionAccountTO;

public interface IChallengeQuestionAccount {

	public String getChallengeQuestionUUID();

	public void setChallengeQuestionUUID(String challengeQuestionUUID);

	public void setAnswer(String answer);

	public boolean hasAnswer();

	public boolean isCorrectAnswer(String answer, boolean caseSensitive);

	public int getBadAnswerCount();

	public void setBadAnswerCount(int badAnswerCount);

	public void increaseBadAnswerCount();

	public ChallengeQuestionAccountTO toChallengeQuestionAccountTO();

}
