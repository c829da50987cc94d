/*
 * Wraps a core challenge-question object behind read-only accessors, converting lazily and caching
 * the result in the inherited $to field. A bean is either filled from a core object through
 * setFrom or left empty. Each getter calls convertChallengeQuestion, which reuses $to when it
 * already holds the core type and otherwise rebuilds one from toMap(). Static helpers map whole
 * arrays in either direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class ChallengeQuestion extends DataTransferObject {

	public ChallengeQuestion() {
	}

	public ChallengeQuestion(com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion convertChallengeQuestion() {
		// Once $to holds the core type, every later call returns that same instance, so the map
		// round-trip happens at most once per bean.
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion)
			return (com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion) this.$to;
		final Map map = this.toMap();
		this.$to = new com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion();
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion[] convertChallengeQuestions(
			ChallengeQuestion[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion[] rv = new com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertChallengeQuestion();
		return rv;
	}

	public static ChallengeQuestion[] readChallengeQuestions(com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion[] value) {
		if (value == null)
			return null;
		final ChallengeQuestion[] rv = new ChallengeQuestion[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new ChallengeQuestion(value[r]);
		return rv;
	}

	public String getUUID() {
		return this.convertChallengeQuestion().getUUID();
	}

	public int getQuestionNumber() {
		return this.convertChallengeQuestion().getQuestionNumber();
	}

	public String getQuestion() {
		return this.convertChallengeQuestion().getQuestion();
	}

	public boolean isMandatory() {
		return this.convertChallengeQuestion().isMandatory();
	}

	public boolean isInUse() {
		return this.convertChallengeQuestion().isInUse();
	}
}
