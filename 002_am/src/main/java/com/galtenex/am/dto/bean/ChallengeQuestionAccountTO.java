/*
 * Tracks one account's state for a challenge question: which question it is, how many wrong
 * answers have been given so far, and a pending answer with a flag saying whether one was
 * supplied.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class ChallengeQuestionAccountTO implements ITransferObject {
	private static final long serialVersionUID = 1L;
	@Property
	private String challengeQuestionUUID;
	@Property
	private int badAnswerCount;
	@Property
	private boolean isSetAnswer = false;
	@Property
	private String answer;
	
	public ChallengeQuestionAccountTO() {
	}
	
	public ChallengeQuestionAccountTO(String challengeQuestionUUID,
			int badAnswerCount) {
		super();
		this.challengeQuestionUUID = challengeQuestionUUID;
		this.badAnswerCount = badAnswerCount;
	}

	public String getChallengeQuestionUUID() {
		return this.challengeQuestionUUID;
	}

	public int getBadAnswerCount() {
		return badAnswerCount;
	}
	
	public String getAnswer() {
		return answer;
	}

	/**
	 * Any answer, even null, raises the flag. cancelSetAnswer lowers the flag but keeps the stored
	 * answer, so getAnswer still returns the old value afterwards.
	 */
	public void setAnswer(String answer) {
		this.answer = answer;
		this.isSetAnswer = true;
	}
	
	public void cancelSetAnswer() {
		this.isSetAnswer = false;
	}
	public boolean isSetAnswer() {
		return isSetAnswer;
	}
}
