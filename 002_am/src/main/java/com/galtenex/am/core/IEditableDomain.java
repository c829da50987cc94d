package com.galtenex.am.core;

/**
 * Had to move cache-settings here but should not really be
 * here because domain is not a real cache, it just contains
 * info about cache-settings ("policies")
 * In IDM way this holds various policies of different object classes: Authn, Session, etc.
 */
public interface IEditableDomain extends IEditableBaseObject, IDomain {

	/**
	 * Session settings apply across the domain. The two timeouts are given in seconds.
	 */
	public void setSessionCacheSize(int sessionCacheSize);

	public void setSessionIdleTimeoutInSeconds(int idleTimeoutInSeconds);

	public void setSessionLifeTimeInSeconds(int lifetimeInSeconds);

	/**
	 * Sets the query limit, an int that caps how many results a query in this domain may return.
	 */
	public void setQueryLimit(int queryLimit);

	/**
	 * Sets whether token batches are preloaded; may be null.
	 */
	public void setTokenBatchPreloaded(String tokenBatchPreloaded);
}
