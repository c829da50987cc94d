/*
 * Collects optional credential search filters, each held as a criteria object pairing a fixed
 * field name with a caller's operator, match mode and value. Every setter builds a new object and
 * replaces the previous one, so a second call for the same filter overrides the first. Most
 * setters fix the match mode to exact; id, description and userId take it from the caller.
 * accessPolicy and dynamicTag bundle several criteria into one composite object.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;

public class UCMSearchCriteriaCredentialTO extends UCMSearchCriteriaTO {

	private static final long serialVersionUID = 1L;
	/**
	 * Each field below stays null until its setter runs.
	 */
	private UCMCriteriaTO state;
	private UCMCriteriaTO type;
	private UCMCriteriaTO id;
	private UCMCriteriaTO description;
	private UCMCriteriaTO usageMode;
	private UCMCriteriaTO status;
	private UCMCriteriaTO connectorUuid;
	private UCMCriteriaAccessPolicyTO accessPolicy;
	private UCMCriteriaDynamicTagTO dynamicTag;
	private UCMCriteriaTO staticTag;
	private UCMCriteriaTO safeUuid;
	private UCMCriteriaTO uuid;
	private UCMCriteriaTO userId;
	private UCMCriteriaTO requestUuid;
	private UCMCriteriaTO dynamicTagUuid;
	private UCMCriteriaTO quickSearch;

	public UCMCriteriaTO getState() {
		return state;
	}

	public void setState(final OPERATOR operator, final Object value) {
		this.state = new UCMCriteriaTO("intWorkflowState", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getType() {
		return type;
	}

	/**
	 * Filters on the field named "class" with exact matching.
	 */
	public void setType(final OPERATOR operator, final Object value) {
		this.type = new UCMCriteriaTO("class", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getId() {
		return id;
	}

	/**
	 * The caller's matchMode passes through unchanged, so only id, description and userId can use
	 * a match mode other than exact.
	 */
	public void setId(final OPERATOR operator, final MatchMode matchMode, final Object value) {
		this.id = new UCMCriteriaTO("id", operator, matchMode, value);
	}

	public UCMCriteriaTO getDescription() {
		return description;
	}

	public void setDescription(final OPERATOR operator, final MatchMode matchMode, final Object value) {
		this.description = new UCMCriteriaTO("description", operator, matchMode, value);
	}

	public UCMCriteriaTO getUsageMode() {
		return usageMode;
	}

	public void setUsageMode(final OPERATOR operator, final Object value) {
		this.usageMode = new UCMCriteriaTO("intUsageMode", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getStatus() {
		return status;
	}

	public void setStatus(final OPERATOR operator, final Object value) {
		this.status = new UCMCriteriaTO("status", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getConnectorUuid() {
		return connectorUuid;
	}

	public void setConnectorUuid(final OPERATOR operator, final Object value) {
		this.connectorUuid = new UCMCriteriaTO("targetResourceUUID", operator, MatchMode.exact, value);
	}

	public UCMCriteriaAccessPolicyTO getAccessPolicy() {
		return accessPolicy;
	}

	/**
	 * Always builds all three sub-criteria, even when a value is null. It matches the requester on
	 * "UUID", the safe on "safeUUID" and the connector on "targetResourceUUID", each with exact
	 * matching.
	 */
	public void setAccessPolicy(final OPERATOR operatorRequester, final Object requester, final OPERATOR operatorSafe, final Object safe, final OPERATOR operatorConnector, final Object connector) {
		UCMCriteriaTO criteriaRequester = new UCMCriteriaTO("UUID", operatorRequester, MatchMode.exact, requester);
		UCMCriteriaTO criteriaDynamicTagSafe = new UCMCriteriaTO("safeUUID", operatorSafe, MatchMode.exact, safe);
		UCMCriteriaTO criteriaDynamicTagConnector = new UCMCriteriaTO("targetResourceUUID", operatorConnector, MatchMode.exact, connector);
		this.accessPolicy = new UCMCriteriaAccessPolicyTO(criteriaRequester, criteriaDynamicTagSafe, criteriaDynamicTagConnector);
	}

	public UCMCriteriaDynamicTagTO getDynamicTag() {
		return dynamicTag;
	}

	/**
	 * Unlike setAccessPolicy, a null safe or connector leaves that part null and ignores its
	 * operator. For example, setDynamicTag(op, s, op2, null) yields a composite holding only the
	 * "safeUUID" part.
	 */
	public void setDynamicTag(final OPERATOR operatorSafe, final Object safe, final OPERATOR operatorConnector, final Object connector) {
		UCMCriteriaTO dynamicTagSafe = (safe == null) ? null : new UCMCriteriaTO("safeUUID", operatorSafe, MatchMode.exact, safe);
		UCMCriteriaTO dynamicTagConnector = (connector == null) ? null : new UCMCriteriaTO("targetResourceUUID", operatorConnector, MatchMode.exact, connector);
		this.dynamicTag = new UCMCriteriaDynamicTagTO(dynamicTagSafe, dynamicTagConnector);
	}

	public UCMCriteriaTO getStaticTag() {
		return staticTag;
	}

	/**
	 * staticTag, uuid and requestUuid all target the field name "UUID" but live in separate
	 * fields, so setting one leaves the others unchanged.
	 */
	public void setStaticTag(final OPERATOR operator, final Object value) {
		this.staticTag = new UCMCriteriaTO("UUID", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getSafeUuid() {
		return safeUuid;
	}

	public void setSafeUuid(final OPERATOR operator, final Object value) {
		this.safeUuid = new UCMCriteriaTO("safeUUID", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getUuid() {
		return uuid;
	}

	public void setUuid(final OPERATOR operator, final Object value) {
		this.uuid = new UCMCriteriaTO("UUID", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getUserId() {
		return userId;
	}

	public void setUserId(final OPERATOR operator, final MatchMode matchMode, final Object value) {
		this.userId = new UCMCriteriaTO("userId", operator, matchMode, value);
	}

	public UCMCriteriaTO getRequestUuid() {
		return requestUuid;
	}

	public void setRequestUuid(final OPERATOR operator, final Object value) {
	  this.requestUuid = new UCMCriteriaTO("UUID", operator, MatchMode.exact, value);
  }
	
	public UCMCriteriaTO getDynamicTagUuid() {
		return dynamicTagUuid;
	}

	/**
	 * Targets the field name "$DynamicTag" with exact matching and is kept apart from the
	 * composite dynamicTag filter built by setDynamicTag.
	 */
	public void setDynamicTagUuid(final OPERATOR operator, final Object value) {
		this.dynamicTagUuid = new UCMCriteriaTO("$DynamicTag", operator, MatchMode.exact, value);
	}

	public UCMCriteriaTO getQuickSearch() {
		return quickSearch;
	}

	/**
	 * The operator is always equal and the match mode always exact; only the value comes from the
	 * caller.
	 */
	public void setQuickSearch(final String value) {
		this.quickSearch = new UCMCriteriaTO("quickSearch", UCMSearchCriteriaTO.OPERATOR.equal, MatchMode.exact,
				value);
	}
}
