/*
 * Holds one challenge-question record in a JSON object: the question UUID, SSHA hashes of the
 * answer as given and upper-cased, and a count of bad answers. setAnswer stores only the two
 * hashes, made with the salt given at construction. isCorrectAnswer hashes the candidate the same
 * way and compares it with the case-sensitive or upper-case hash. setJSON can swap in another JSON
 * object. The transfer object carries only the UUID and the bad count.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IChallengeQuestionAccount;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.pwdbasic.BasicPasswordAlgorithm;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.ChallengeQuestionAccountTO;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal wrapper around the JSON object that stores info for challenge
 * question, answer and bad count
 * 
 */
public class ChallengeQuestionAccount implements IWrappedJSONObject, IChallengeQuestionAccount, IsSerializable, IHasTO
{

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so the JSON state is not part of Java serialization, while the salt is.
	 */
	private transient JSONObject json;

	/**
	 * Fixed for the object's lifetime. Answer checks compare hash strings, so they depend on
	 * hashing the candidate with this same salt.
	 */
	private final byte[] salt;
	static Logger logger = Logger.getLogger(ChallengeQuestionAccount.class);
	public ChallengeQuestionAccount(byte[] salt)
	{
		super();
		this.json = new JSONObject();
		this.salt = salt;
	}

	public ChallengeQuestionAccount(String challengeQuestionUUID, byte[] salt)
	{
		super();
		this.json = new JSONObject();
		setChallengeQuestionUUID(challengeQuestionUUID);
		this.salt = salt;
	}

	private static final BasicPasswordAlgorithm.Scheme hashScheme = BasicPasswordAlgorithm.Scheme.SSHA;

	private static final String ATTR_ChallengeQuestionUUID = "ChallengeQuestionUUID";
	private static final String ATTR_Answer_HashValue = "Answer_HashValue";
	private static final String ATTR_Answer_Upper_HashValue = "Answer_Upper_HashValue";
	private static final String ATTR_BadAnswerCount = "BadAnswerCount";


	@Override
	public JSONObject getJSON()
	{
		return json;
	}

	@Override
	public void setJSON(JSONObject jsonObject)
	{
		this.json = jsonObject;
	}

	@Override
	public String getChallengeQuestionUUID()
	{
		try
		{
			// getString throws when the key is missing; this is logged at debug level and null is
			// returned.
			return json.getString(ATTR_ChallengeQuestionUUID);
		}
		catch (JSONException e)
		{
			logger.debug("Exception is thrown when getChallengeQuestionUUID", e);
		}
		return null;
	}

	@Override
	public void setChallengeQuestionUUID(String uuid)
	{
		JSONUtil.put(json, ATTR_ChallengeQuestionUUID, uuid);
	}

	@Override
	public void setAnswer(String answer)
	{
		// The answer must be non-null because it is upper-cased. Storing both hashes allows a
		// case-insensitive check without keeping the clear answer.
		JSONUtil.put(json, ATTR_Answer_HashValue, getHashValue(answer));
		JSONUtil.put(json, ATTR_Answer_Upper_HashValue, getHashValue(answer.toUpperCase()));
	}

	@Override
	public boolean isCorrectAnswer(final String answer, boolean isCaseSensitive)
	{
		try
		{
			// If the stored answer is "Paris", the candidate "PARIS" passes the case-insensitive
			// check because both upper-case to the same string, but it fails the case-sensitive
			// check.
			if (isCaseSensitive)
			{
				final String correctAnswer_hashValue = json.getString(ATTR_Answer_HashValue);
				final String tempAnswer_hashValue = getHashValue(answer);
				return tempAnswer_hashValue.equals(correctAnswer_hashValue);
			}
			else
			{
				final String correctAnswer_hashValue = json.getString(ATTR_Answer_Upper_HashValue);
				final String tempAnswer_hashValue = getHashValue(answer.toUpperCase());
				return tempAnswer_hashValue.equals(correctAnswer_hashValue);
			}

		}
		catch (JSONException e)
		{
			logger.debug("Exception is thrown when check isCorrectAnswer", e);
			return false;
		}
		catch (Throwable e)
		{
			logger.debug("Exception is thrown when check isCorrectAnswer", e);
			return false;
		}
	}

	@Override
	public int getBadAnswerCount()
	{
		// optInt gives 0 when the counter has never been written.
		return json.optInt(ATTR_BadAnswerCount);
	}

	@Override
	public void setBadAnswerCount(int count)
	{
		JSONUtil.put(json, ATTR_BadAnswerCount, count);
	}

	@Override
	public void increaseBadAnswerCount()
	{
		// A read followed by a write, so each call raises the stored count by one.
		this.setBadAnswerCount(getBadAnswerCount() + 1);
	}

	public String getHashValue(String answer)
	{
		return BasicPasswordAlgorithm.getInstance().toPasswordHash(hashScheme, null, answer, this.salt);
	}

	@Override
	public boolean hasAnswer()
	{
		// optString gives an empty string when no answer hash is stored, so the result is then
		// false.
		String correctAnswer_hashValue = json.optString(ATTR_Answer_HashValue);
		return !TypeUtil.stringEmpty(correctAnswer_hashValue, false);
	}
	
	@Override
	public void merge(ITransferObject to) {
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
	}

	@Override
	public ITransferObject toTO()
	{
		return toChallengeQuestionAccountTO();
	}

	@Override
	public ChallengeQuestionAccountTO toChallengeQuestionAccountTO()
	{
		// Only the question UUID and the bad count are exported; the answer hashes stay inside
		// this object.
		return new ChallengeQuestionAccountTO(this.getChallengeQuestionUUID(), this.getBadAnswerCount());
	}
}
