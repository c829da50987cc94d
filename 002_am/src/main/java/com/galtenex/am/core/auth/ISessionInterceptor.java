package com.galtenex.am.core.auth;

public interface ISessionInterceptor {

	/**
	 * Results use one of these two decision codes; code and reason are meaningful only on DENY.
	 */
	public static final int DECISION_ALLOW = 1;

	public static final int DECISION_DENY = 2;

	public class Result {

		public int decision;

		/** if decision DENY, this is error code */
		public int code;

		/** if decision DENY, this is the reason, else null */
		public String reason;

	}

	/**
	 * Called when a session is authenticated; DENY returns a code and reason explaining the
	 * refusal.
	 */
	public Result onAuthenticated(Session session);

	public Result onRefresh(Session session);

	public Result onVerify(Session session);

	public void onInvalidated(Session session);

}
