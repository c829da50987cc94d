package com.galtenex.am.dto.bean;

/**
 * Criteria of an access policy: the requesters, and the safes and connectors of the dynamic tags
 * they may use.
 */
public class UCMCriteriaAccessPolicyTO extends UCMCriteriaDynamicTagTO {

	private static final long serialVersionUID = 1L;

	private UCMCriteriaTO requesterUuid;

	public UCMCriteriaAccessPolicyTO() {
	}

	/**
	 * Requester comes first; safe and connector criteria go to the superclass, which is
	 * constructed before requesterUuid is set.
	 */
	public UCMCriteriaAccessPolicyTO(UCMCriteriaTO requesterUuid, UCMCriteriaTO safeUuid, UCMCriteriaTO connectorUuid) {
		super(safeUuid, connectorUuid);
		this.requesterUuid = requesterUuid;
	}

	public UCMCriteriaTO getRequesterUuid() {
		return requesterUuid;
	}
}
