/*
 * Defines policy hooks that run before and after login attempts, password verification, password
 * change, password reset and account enabling. Each hook returns an EvalResult that says whether
 * the action is allowed. The core contract covers login only. The other hooks sit in nested
 * interfaces that a handler may also implement. EvalResultWithoutSideEffects holds login account
 * changes as pending values until applyChanges writes them to a LoginAccount.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Map;

public interface ILoginPolicyHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions {

	/**
	 * Mutable result shared by every hook; fields are public and set directly by the handler.
	 */
	public class EvalResult {
		
		public IResponse	response;

		/**
		 * Defaults to false, so a handler that never sets it denies the action.
		 */
		public boolean allowed = false;

		public String remark;

		public String reason;

		/**
		 * if not user store found, set to 0<br>
		 * else user account found, equal to log account bad login count.<br>
		 * (ILoginHandler may add 1 to bad login count)
		 */
		public int badLoginCount = 0;

	}

	/**
	 * Runs before credentials are checked; userId and remoteAddr are the login attempt's values.
	 */
	public EvalResult evaluateBeforeLogin(ILoginPolicy loginPolicy,
			ISession conditionSession, ILoginModule loginModule,
			String userId, String remoteAddr, Map<String, String> options)
			throws QueryException;

	public EvalResult evaluateAfterLoginSucceeded(ILoginPolicy loginPolicy,
			ISession conditionSession, ILoginModule loginModule,
			String userId, String remoteAddr, Map<String, String> options)
			throws QueryException;

	/**
	 * Receives the authentication error that made the login fail.
	 */
	public EvalResult evaluateAfterLoginFailed(AuthenticationException error,
			ILoginPolicy loginPolicy, ISession conditionSession,
			ILoginModule loginModule, String userId, String remoteAddr,
			Map<String, String> options) throws QueryException;

	/**
	 * Records account changes without touching the account, so evaluating a policy alone changes
	 * nothing until applyChanges is called.
	 */
	public class EvalResultWithoutSideEffects extends EvalResult {

		/**
		 * Null means no change is pending for this counter.
		 */
		private Integer laBadLoginCount = null;

		/**
		 * Also null until set, since object fields default to null.
		 */
		private Integer laBadLoginCountForChgPwd;
		
		private EnumConstant.ObjectStatus laStatus = null;
		
		// reason for the status change, applied together with laStatus
		private int laStatusChgReason ;

		/**
		 * Stores the pending value and copies it into the inherited badLoginCount, so readers of
		 * the plain EvalResult see it at once.
		 */
		public void setLoginAccountBadLoginCount(int badLoginCount) {
			laBadLoginCount = badLoginCount;
			this.badLoginCount = badLoginCount;
		}

		/**
		 * Also overwrites the inherited badLoginCount, so whichever of the two counter setters
		 * runs last decides that field.
		 */
		public void setLoginAccountBadLoginCountForChgPwd(
				int badLoginCountForChgPwd) {
			laBadLoginCountForChgPwd = badLoginCountForChgPwd;
			this.badLoginCount = badLoginCountForChgPwd;
		}

		/**
		 * Status and reason are recorded together; the reason is an int with no unset state, so it
		 * is only applied when a status is pending.
		 */
		public void setLoginAccountStatus(EnumConstant.ObjectStatus status,int reason) {
			laStatus = status;
			laStatusChgReason = reason;
		}

		/**
		 * Writes each pending value to the account and counts the writes. For example, with only
		 * the bad login count and the status set, it makes two calls and returns 2. With nothing
		 * set it returns 0 and leaves the account untouched. Pending values are not cleared, so a
		 * second call writes them again.
		 */
		public final int applyChanges(LoginAccount loginAccount) {

			int count = 0;
			if (laBadLoginCount != null) {
				loginAccount.setBadLoginCount(laBadLoginCount);
				count += 1;
			}
			
			if (laBadLoginCountForChgPwd != null) {
				loginAccount.setBadLoginCountForChangePwd(laBadLoginCountForChgPwd);
				count += 1;
			}
			
			if (laStatus != null) {
				loginAccount.setStatus(laStatus,laStatusChgReason);
				count += 1;
			}

			return count;
		}

	}

	/**
	 * Optional hook a handler may implement to judge a password reset; it receives the user
	 * instead of a session.
	 */
	public interface ResetPasswordWithoutForceChangePassword {

		public EvalResult evaluateBeforeResetPassword(
				ILoginPolicy loginPolicy, ILoginModule loginModule,
				IUser user, Map<String, String> options)
				throws AuthenticationException;
	}

	/**
	 * Optional hook run before an account is enabled; it also receives the current login account.
	 */
	public interface EnableAccountWithoutResetPassword {

		public EvalResult evaluateBeforeEnableAccount(
				ILoginPolicy loginPolicy, ILoginModule loginModule,
				IUser user, ILoginAccount loginAccount,
				Map<String, String> options) throws AuthenticationException;

	}

	/**
	 * Optional before, success and failure hooks around checking a user's old password.
	 */
	public interface VerifyPasswordHandler {

		public EvalResult evaluateBeforeVerifyPassword(ILoginPolicy policy,
				IUser user, ILoginModule loginModule, String userId,
				String oldPassword, Map<String, String> options)
				throws QueryException;

		public EvalResult evaluateAfterVerifyPasswordSucceeded(
				ILoginPolicy policy, IUser user, ILoginModule loginModule,
				String userId, String oldPassword, Map<String, String> options)
				throws QueryException;

		public EvalResult evaluateAfterVerifyPasswordFailed(
				AuthenticationException exp, ILoginPolicy policy,
				IUser user, ILoginModule loginModule, String userId,
				String oldPassword, Map<String, String> options)
				throws QueryException;

	}

	/**
	 * These hooks return the side-effect-free result, whose recorded account changes take effect
	 * only through applyChanges.
	 */
	public interface EvaluateOnChangePassword {

		public EvalResultWithoutSideEffects evaluateBeforeChangePassword(
				ILoginPolicy loginPolicy, ILoginModule loginModule,
				IUser user, ILoginAccount loginAccount,
				Map<String, String> options) throws AuthenticationException;

		public EvalResultWithoutSideEffects evaluateAfterChangePasswordFailed(
				ILoginPolicy loginPolicy, ILoginModule loginModule,
				IUser user, ILoginAccount loginAccount,
				AuthenticationException e, Map<String, String> options)
				throws AuthenticationException;

		public EvalResultWithoutSideEffects evaluateAfterChangePasswordSucceeded(
				ILoginPolicy loginPolicy, ILoginModule loginModule,
				IUser user, ILoginAccount loginAccount,
				Map<String, String> options) throws AuthenticationException;

	}

}
