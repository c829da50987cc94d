/*
 * Runs knowledge-based login with challenge questions, where authenticate is called once per
 * answer and either returns after enough correct answers or throws an exception that carries the
 * next question or a denial. Progress within a login lives in the transient session attribute
 * ChallengeQuestionStatus, a JSON map from question UUID to status. generateChallenge reads that
 * map to skip questions already answered or failed and to count successes. Each answer also
 * updates and saves the user's stored bad-answer count for that question, and that count drives
 * the per-question and total failure limits that initialize loads from the SSF policy.
 * changePassword stores a new answer for one question and resets its bad-answer count.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IChallengeQuestionAccount;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.ChallengeQuestion;
import com.galtenex.am.core.impl.ChallengeQuestionRepository;
import com.galtenex.am.core.impl.SSFPolicy;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login Module for KBA (Knowledge Based Authentication) using challenge questions.
 */
public class QAndAKBALogin implements ILoginHandler, IModuleFeature.IGenerateChallenge, IModuleFeature.IChangePassword
{

	private static final Logger      logger                        = Logger.getLogger(QAndAKBALogin.class);

	/**
	 * Key under which the question UUID travels in challenge attributes and in the
	 * disabled-question event; PARAM_ChallengeQuestionUUID has the same value, so both name one
	 * attribute.
	 */
	private static final String      EVENT_FIELD_CHALLENGEQUESTIONUUID   	  = "ChallengeQuestionUUID";
	private static final String      PARAM_ChallengeQuestionUUID             = "ChallengeQuestionUUID";

	private IServerContext                  serverContext;
	private LoginModule                        completeModule;

	/**
	 * Limits copied from the SSF policy by loadPolicies; they stay 0 until initialize has run.
	 */
	private int                             minNumOfResponses;
	private int                             maxFailurePerChallengeQuestion;
	private int                             maxFailureAllChallengeQuestions;
	private boolean                         isCaseSensitive = false;

	/**
	 * Name of the login module attribute whose value is the UUID of the SSF policy object.
	 */
	public static final String              ATTR_SSFPolicy = "SSFPolicy";


	/**
	 * completeModule must be set before loadPolicies, which reads the policy UUID from it; a
	 * module that is not a LoginModule fails the cast.
	 */
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module)
	{
		this.serverContext = serverContext;
		completeModule = (LoginModule)module;
		loadPolicies(serverContext);

		logger.info("QAndAKBALogin initialized");
	}

	private void loadPolicies(IServerContext serverContext) {
		String ssfPolicyUUID = completeModule.getAttributeBaseObjectValueUUID(ATTR_SSFPolicy);
		// Without a policy in the cached repository the handler has no limits, so initialization
		// stops with a SystemException.
		SSFPolicy policy = (SSFPolicy)serverContext.getCachedObjectRepository().getObjectByUUID(ssfPolicyUUID);
		if (policy != null) {
			this.minNumOfResponses = policy.getAttributeIntegerValueWithDefault("MinNumOfResponses");
			this.maxFailurePerChallengeQuestion = policy.getAttributeIntegerValueWithDefault("MaxFailurePerChallengeQuestion");
			this.maxFailureAllChallengeQuestions = policy.getAttributeIntegerValueWithDefault("MaxFailureAllChallengeQuestions");
			this.isCaseSensitive = policy.getAttributeBooleanValueWithDefault("CaseSensitivityFlag");
		} else {
			throw new SystemException("SSF Policy is not set in Login Module " + completeModule.getId());
		}
	}

	/**
	 * Returns the next question to ask, or null when no usable question is left or enough correct
	 * answers are already recorded. Candidates are the user's question accounts minus every UUID
	 * marked success or fail in the session status. A UUID passed in params is used whenever the
	 * cache holds it; otherwise the first available mandatory question wins, then the first in-use
	 * one.
	 */
	@Override
	public Challenge generateChallenge(SessionContext sessionContext, String[] seeds, Map<String, String> params) throws AuthenticationException {

		// Reloads the full user by the session user's UUID so the question accounts read below are
		// complete.
		User completeUser = (User)UserRepository.findCompleteUserByUUID(serverContext.getServerSession(), sessionContext.getUser().getUUID());

		Challenge challenge = null;

		List<String> notUsableQuestions = getNotUsableChallengeQuestionUUIDs(sessionContext);

		List<String> availableQuestions = new ArrayList<String>();
		for (IChallengeQuestionAccount account : completeUser.getChallengeQuestionAccounts()) {
			availableQuestions.add(account.getChallengeQuestionUUID());
		}
		// Example: accounts A, B and C with status {A:2, B:-1} leave only C available.
		availableQuestions.removeAll(notUsableQuestions); 

		// if all questions are unavailable, return null 
		if (availableQuestions.size()== 0) {
			return null;
		}

		// Once the success count reaches minNumOfResponses no question is issued and null is
		// returned.
		if (getSuccessfulResponseCount(sessionContext) < minNumOfResponses) {
			ChallengeQuestion question = null;
			String cuuid = params == null ? null : params.get(PARAM_ChallengeQuestionUUID);
			if (cuuid != null) {
				question = (ChallengeQuestion)ChallengeQuestionRepository.getInstance().getCachedChallengeQuestion(cuuid);
			}

			if (question == null) {
				for (String uuid : availableQuestions) {
					ChallengeQuestion tempQ = (ChallengeQuestion)ChallengeQuestionRepository.getInstance().getCachedChallengeQuestion(uuid);
					if (tempQ != null && tempQ.isMandatory()) {
						question = tempQ;
						break;
					}
				}

				if (question == null) {
					for (String uuid : availableQuestions) {
						ChallengeQuestion tempQ = (ChallengeQuestion)ChallengeQuestionRepository.getInstance().getCachedChallengeQuestion(uuid);
						if (tempQ != null && tempQ.isInUse()) {
							question = tempQ;
							break;
						}
					}
				}
			}

			if (question == null) {
				return null; 
			}

			challenge = new Challenge();
			challenge.setMessage(question.getQuestion());
			challenge.setAttribute(PARAM_ChallengeQuestionUUID, question.getUUID());
			challenge.setAttribute("Question", question.getQuestion());
			challenge.setAttribute("MandatoryFlag", question.isMandatory());
			challenge.setAttribute("InUseFlag", question.isInUse());
			challenge.setAttribute("CaseSensitivityFlag", this.isCaseSensitive);
			// Example: with minNumOfResponses 3 and one success recorded, the client sees 2.
			challenge.setAttribute("NumOfRemainingResponses", minNumOfResponses - getSuccessfulResponseCount(sessionContext));
			// Echoes the current status JSON to the client, which returns it with its answer;
			// authenticate reads it back from the answered challenge.
			challenge.setAttribute("ChallengeQuestionStatus", (String)sessionContext.getTransientAttribute("ChallengeQuestionStatus"));
		} else {
			challenge = null;
		}

		return challenge;
	}


	/**
	 * A credential whose challenge has no question UUID starts the flow; one with a UUID is
	 * checked against the stored answer. Results reach the caller through exceptions:
	 * ChallengeResponse carries the next question, VerificationFailed carries a retry or a
	 * replacement question after a wrong answer, and DeniedByPolicy ends the attempt. A normal
	 * return means minNumOfResponses correct answers were given.
	 */
	@Override
	public void authenticate(SessionContext sessionContext, ICredential pwdContext, Map<String, String> params) throws com.galtenex.am.dto.exception.AuthenticationException {
		Preconditions.ensureParametersNotNull(sessionContext);			

		// With a minimum of zero or less, generateChallenge would never issue a question, so the
		// policy is rejected.
		if (minNumOfResponses <= 0) {
			throw new AuthenticationException.DeniedByPolicy("Policy is not setup correctly, min Num Of Responses should be greater than 0.");
		}

		Password challengeQuestionAnswer=pwdContext.getPassword();

		// ChallengeQuestionStatus is carried in the answered challenge and copied into the transient attribute.
		// It is a JSON object mapping each challenge question UUID to its status (success or fail).
		// A null value means no question has been answered yet.
		String attr = (challengeQuestionAnswer != null && challengeQuestionAnswer.getChallenge() != null) ? challengeQuestionAnswer.getChallenge().getAttribute("ChallengeQuestionStatus") : null;
		// Replaces the session status with the value the client sent back; on a first call this is
		// null.
		sessionContext.setTransientAttribute("ChallengeQuestionStatus", attr);
		String challengeQuestionUUID = (challengeQuestionAnswer != null && challengeQuestionAnswer.getChallenge() != null) ? challengeQuestionAnswer.getChallenge().getAttribute(EVENT_FIELD_CHALLENGEQUESTIONUUID) : null;

		User completeUser=(User)sessionContext.getUser();

		// Start of the flow: the status is rebuilt from scratch, seeded only from the persisted
		// bad-answer counts.
		if(challengeQuestionUUID==null)
		{
			ChallengeQuestionStatus status = new ChallengeQuestionStatus(null);

			//disable questions where user fails more than allowed post count
			for (IChallengeQuestionAccount acct : completeUser.getChallengeQuestionAccounts()) {
				int badAnswerCount = acct.getBadAnswerCount();
				// Example: with a limit of 3, an account already holding 3 bad answers is marked
				// fail and is never offered.
				if (badAnswerCount >= maxFailurePerChallengeQuestion) {
					status.putChallengeQuestionStatus(acct.getChallengeQuestionUUID(), ChallengeQuestionStatus.STATUS_Fail);
				}
			}
			sessionContext.setTransientAttribute("ChallengeQuestionStatus", status.toString());

			// Checked before any question is issued, so a user already at the total limit is
			// denied immediately.
			if(completeUser.getChallengeQuestionTotalBadAnswerCount()>=this.maxFailureAllChallengeQuestions)
			{
				throw new AuthenticationException.DeniedByPolicy("Maximum tryout exceeded.");
			}

			Challenge challenge=this.generateChallenge(sessionContext, null,null);
			if(challenge==null)
			{
				throw new AuthenticationException.DeniedByPolicy("Challenge question not setup or not enough challenge question.");
			}

			// The first question goes back as a ChallengeResponse exception, not as a return
			// value.
			throw new AuthenticationException.ChallengeResponse(challenge.toChallengeTO());
		}

		// Compares the clear answer with the stored one, honouring the policy's case-sensitivity
		// flag.
		boolean result=completeUser.isCorrectAnswer(challengeQuestionUUID,challengeQuestionAnswer.getClearValue(), this.isCaseSensitive);

		// The persisted count and the session status are updated before the limit checks below, so
		// those checks see this answer.
		this.updateChallengeQuestionStatus(sessionContext,completeUser, challengeQuestionUUID, result);

		if(!result)
		{
			int totalFailure = completeUser.getChallengeQuestionTotalBadAnswerCount();
			if (totalFailure >= this.maxFailureAllChallengeQuestions) {
				throw new AuthenticationException.DeniedByPolicy("Maximum tryout exceeded.");
			}

			// The per-question limit is reached, and updateChallengeQuestionStatus has already
			// marked this question as failed, so generateChallenge picks a different one. Example:
			// with a limit of 3, the third wrong answer drops the question.
			if (completeUser.getChallengeQuestionBadAnswerCount(challengeQuestionUUID) >= this.maxFailurePerChallengeQuestion) {
				Challenge challenge = generateChallenge(sessionContext, null,null);
				if (challenge == null) {
					throw new AuthenticationException.DeniedByPolicy("Maximum tryout exceeded.");
				}

				throw new AuthenticationException.VerificationFailed(challenge.toChallengeTO());
			} else {
				// ask the same question again
				params = new HashMap<String, String>();
				params.put(PARAM_ChallengeQuestionUUID, challengeQuestionUUID);
				Challenge challenge = this.generateChallenge(sessionContext, null, params);
				if (challenge == null) {
					throw new AuthenticationException.DeniedByPolicy("Maximum tryout exceeded.");
				}

				throw new AuthenticationException.VerificationFailed(challenge.toChallengeTO());
			}
		}

		// Example: with minNumOfResponses 2, the second correct answer ends authentication with a
		// normal return.
		if(this.getSuccessfulResponseCount(sessionContext)>=this.minNumOfResponses)
		{
			return;
		}

		// More correct answers are needed; null here means the user has no usable question left.
		Challenge challenge=this.generateChallenge(sessionContext, null,null);
		if(challenge==null)
		{
			throw new AuthenticationException.DeniedByPolicy("Maximum tryout exceeded.");
		}

		throw new AuthenticationException.ChallengeResponse(challenge.toChallengeTO());
	}

	/**
	 * Both a question UUID in the new password's challenge and a non-empty answer are required,
	 * and an unknown UUID raises ObjectNotFound. The answer is set from the clear value, the
	 * question's bad-answer count is reset to 0, and the user is saved through a repository built
	 * on its own user store.
	 */
	@Override
	public void changePassword(com.galtenex.am.core.ISession userSession, com.galtenex.am.core.IUser user, com.galtenex.am.dto.Password oldPassword, com.galtenex.am.dto.Password newPasssword, Map<String, String> params) throws AuthenticationException {
		String questionUUID = (newPasssword.getChallenge() != null) ? newPasssword.getChallenge().getAttribute(PARAM_ChallengeQuestionUUID) : null;
		if (TypeUtil.stringEmpty(questionUUID, true)) {
			throw new AuthenticationException.OtherReasons("Challenge object containing ChallengeQuestionUUID has to be specified");
		}
		Preconditions.checkEmptyString(newPasssword.getClearValue(), true, "Answer has to be specified");
		IChallengeQuestion question = ChallengeQuestionRepository.getInstance().getCachedChallengeQuestion(questionUUID);
		if (question == null) {
			throw new QueryException.ObjectNotFound("Question with UUID=" + questionUUID + " cannot be found");
		}
		IEditableUser eUser = user.edit();
		((User)eUser).setChallengeQuestionAnswer(question.getUUID(), newPasssword.getClearValue());
		((User)eUser).setChallengeQuestionBadAnswerCount(question.getUUID(), 0);
		(new com.galtenex.am.core.impl.UserRepository(eUser.getUserStore())).saveEditablePrincipal(serverContext.getServerSession(), eUser);
	}

	/*********************************************/
	//
	//Attribute Definitions
	//
	/*********************************************/
	public static final com.galtenex.am.core.impl.AttributeDefinition DEF_SSFPOLICY = (new com.galtenex.am.core.impl.AttributeDefinition(ATTR_SSFPolicy, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)).setObjectClassChoiceList(EnumConstant.ObjectClass.SSFPolicy);
	/**
	 * SSFPolicy is the only attribute this handler declares: a base-object reference limited to
	 * objects of class SSFPolicy.
	 */
	public static final IAttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
		DEF_SSFPOLICY
	};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = com.galtenex.am.core.impl.AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}


	/**
	 * @param sessionContext
	 * @param completeUser
	 * @param challengeQuestionUUID
	 * @param isCorrectAnswer - whether the question is answer correctly.
	 */
	private void updateChallengeQuestionStatus(SessionContext sessionContext,User completeUser,String challengeQuestionUUID,boolean isCorrectAnswer) 
	{
		int badAnswerCount = 0;
		// The incremented or reset count is saved first, then read back so the limit check uses
		// the stored value.
		completeUser=updateUserBadAnswerCount(sessionContext, completeUser, challengeQuestionUUID, isCorrectAnswer);
		badAnswerCount = completeUser.getChallengeQuestionBadAnswerCount(challengeQuestionUUID);

		ChallengeQuestionStatus status = getChallengeQuestionStatus(sessionContext);
		if (isCorrectAnswer) {
			status.putChallengeQuestionStatus(challengeQuestionUUID, ChallengeQuestionStatus.STATUS_Success);
		} else {
			// A wrong answer is recorded in the session status only on reaching the per-question
			// limit; below it the question stays eligible for a retry.
			if (badAnswerCount >= this.maxFailurePerChallengeQuestion) {
				ISession s = null;
				if (sessionContext.getSession() != null) {
					s = sessionContext.getSession();
				}
				// Reports the question as disabled, attaching the session when there is one, with
				// an INCONCLUSIVE result.
				IEvent event = new Event(null, 
						EnumConstant.EventCategoryTO.Authentication, 
						EnumConstant.EventType.Authentication.SSFQuestionDisabled,
						"SSF Question Disabled, uuid=" + challengeQuestionUUID,
						completeUser,
						completeUser, 
						s != null ? com.galtenex.am.core.util.TypeUtil.listSingleValue(s) : null);
				event.setField(EVENT_FIELD_CHALLENGEQUESTIONUUID, challengeQuestionUUID);
				event.setResult(EventResult.INCONCLUSIVE);
				
				J2seServerContext.getInstance().getEventService().reportEvent(event);
				status.putChallengeQuestionStatus(challengeQuestionUUID, ChallengeQuestionStatus.STATUS_Fail);
			}
		}
		// Each read parses a fresh copy, so changes reach the session only when written back here.
		sessionContext.setTransientAttribute("ChallengeQuestionStatus", status.toString());
	}
	/**
	 * @param sessionContext
	 * @param completeUser
	 * @param challengeQuestionUUID
	 * @param isCorrectAnswer - resets the bad answer count when true, increases it otherwise
	 * @return the updated user
	 */
	private User updateUserBadAnswerCount(SessionContext sessionContext,User completeUser,String challengeQuestionUUID,boolean isCorrectAnswer) 
	{
		// The user is put into edit mode before the setters and saved immediately, so bad counts
		// persist across logins; the start of authenticate relies on this to skip exhausted
		// questions.
		completeUser.edit();
		if(isCorrectAnswer) {
			completeUser.setChallengeQuestionBadAnswerCount(challengeQuestionUUID, 0);
		} else {
			completeUser.increaseChallengeQuestionBadAnswerCount(challengeQuestionUUID);
		}
		(new com.galtenex.am.core.impl.UserRepository(completeUser.getUserStore())).saveEditablePrincipal(serverContext.getServerSession(), completeUser);
		return completeUser;
	}

	private ChallengeQuestionStatus getChallengeQuestionStatus(SessionContext sessionContext)
	{
		String stringValue = (String)sessionContext.getTransientAttribute("ChallengeQuestionStatus");
		return new ChallengeQuestionStatus(stringValue);
	}

	private int getSuccessfulResponseCount(SessionContext sessionContext)
	{
		ChallengeQuestionStatus status = getChallengeQuestionStatus(sessionContext);
		return status.getSuccessfulResponseCount();
	}

	private List<String> getNotUsableChallengeQuestionUUIDs(SessionContext sessionContext)
	{
		ChallengeQuestionStatus status = getChallengeQuestionStatus(sessionContext);
		return status.getNotUsableChallengeQuestionUUIDs();
	}


	/**
	 * Wraps the session status JSON, whose keys are question UUIDs and whose values are
	 * STATUS_Success (2) or STATUS_Fail (-1).
	 */
	class ChallengeQuestionStatus
	{
		JSONObject json;
		public static final int STATUS_Success = 2;
		public static final int STATUS_Fail = -1;
		@SuppressWarnings("unused")
		public static final int STAUS_InitialValue = 0;

		/**
		 * Null text yields an empty map, meaning nothing has been answered yet; malformed text
		 * raises a runtime SystemException.
		 */
		public ChallengeQuestionStatus(String jsonValue) {
			try {
				if (jsonValue == null) {
					this.json = new JSONObject();
				} else {
					this.json = new JSONObject(jsonValue);
				}
			} catch (JSONException e) {
				throw new SystemException.JavaRuntimeException("Failed to parse JSONObject, msg=" + e.getMessage(), e);
			}
		}

		public int getSuccessfulResponseCount() {
			int count = 0;

			Iterator it = json.keys();
			while (it.hasNext()) {
				String key = (String)it.next();
				// A value that is not an integer is logged and treated as 0, which counts as
				// neither success nor fail.
				int status = 0;
				try {
					status = json.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (status == STATUS_Success) {
					count++;
				}
			}
			return count;			
		}

		public List<String> getNotUsableChallengeQuestionUUIDs() {
			List<String> uuids = new ArrayList<String>();

			Iterator it = json.keys();
			while (it.hasNext()) {
				String key = (String)it.next();
				int status = 0;
				try {
					status = json.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Both outcomes remove a question from the candidates, so a question that was
				// answered correctly is never asked twice in one login.
				if (status == STATUS_Success || status == STATUS_Fail) {
					uuids.add(key);
				}
			}
			return uuids;
		}

		/**
		 * Returns only the questions marked fail, without those marked success.
		 */
		public List<String> getFailedChallengeQuestionUUIDs() {
			List<String> uuids = new ArrayList<String>();

			Iterator it = json.keys();
			while (it.hasNext()) {
				String key = (String)it.next();
				int status = 0;
				try {
					status = json.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (status == STATUS_Fail) {
					uuids.add(key);
				}
			}
			return uuids;
		}

		public void putChallengeQuestionStatus(String challengeQuestionUUID, int status) {
			try {
				// A second put for the same UUID replaces the earlier status.
				this.json.put(challengeQuestionUUID, status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			return json == null ? null : json.toString();
		}
	}

}
