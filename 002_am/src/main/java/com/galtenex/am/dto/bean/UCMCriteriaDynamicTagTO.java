package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * Criteria on the dynamic tags of a credential: the safes and the connectors (target resources)
 * it may belong to.
 */
public class UCMCriteriaDynamicTagTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	private UCMCriteriaTO safeUuid;

	private UCMCriteriaTO connectorUuid;

	/**
	 * Leaves both criteria null; there are no setters, so either may be null when read.
	 */
	public UCMCriteriaDynamicTagTO() {
	}

	/**
	 * Neither argument is checked for null.
	 */
	public UCMCriteriaDynamicTagTO(UCMCriteriaTO safeUuid, UCMCriteriaTO connectorUuid) {
		this.safeUuid = safeUuid;
		this.connectorUuid = connectorUuid;
	}

	public UCMCriteriaTO getSafeUuid() {
		return safeUuid;
	}

	public UCMCriteriaTO getConnectorUuid() {
		return connectorUuid;
	}
}
