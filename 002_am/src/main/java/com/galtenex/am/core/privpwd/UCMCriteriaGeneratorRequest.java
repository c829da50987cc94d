/*
 * Builds the filter text for a search over password requests. Condition fragments are appended to
 * a caller's StringBuffer, and bind values go into a shared params list. genCriteria runs the
 * per-field filters in a fixed order. The credential-relation filter nests subqueries:
 * request–credential relation rows are matched through their UUID2 against role-assignment
 * relations and against credentials, and credentials are in turn narrowed by safe and connector
 * subqueries. Each subquery builder returns an empty string when none of its filters apply, and
 * callers drop empty subqueries, so an unused branch adds no condition.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCriteriaQuickSearchRequestTO;
import com.galtenex.am.dto.bean.UCMCriteriaTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.criteria.LikeExpression;

import java.util.List;

/**
 * The criteria passed to either constructor must be a UCMSearchCriteriaRequestTO, because every
 * getter used here goes through the cast in getCriteria.
 */
public class UCMCriteriaGeneratorRequest extends UCMCriteriaGenerator {

	public UCMCriteriaGeneratorRequest(UCMSearchCriteriaTO criteria) {
		// "UCMRequestTO" becomes mainTable, the prefix genCriteriaIsNew writes before both
		// compared columns and the alias handed to the quick-search sub-generator.
		super(criteria, "UCMRequestTO");
	}

	/**
	 * Constructor with parameters
	 *
	 * @param criteria
	 * @param mainTable
	 */
	public UCMCriteriaGeneratorRequest(UCMSearchCriteriaTO criteria, String mainTable) {
		super(criteria, mainTable);
	}

	/**
	 * Generate criteria. Keep order of criteria
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteria(StringBuffer sqlCriteria, List<Object> params) {
		// Fragments are appended in this order, and any values the calls add to params follow the
		// same order, so moving a call moves both together; genCriteriaIsNew takes no params
		// because it compares two columns rather than a column and a value.
		genCriteriaUuid(sqlCriteria, params);
		genCriteriaTitle(sqlCriteria, params);
		genCriteriaState(sqlCriteria, params);
		genCriteriaIsNew(sqlCriteria);
		genCriteriaRequiredApprovalLevel(sqlCriteria, params);
		genCriteriaCurrentApprovalLevel(sqlCriteria, params);
		genCriteriaRequestCredentialRelation(sqlCriteria, params);
		genCriteriaQuickSearch(sqlCriteria, params);
	}

	/**
	 * Generate criteria for the request UUID.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaUuid(StringBuffer sqlCriteria, List<Object> params) {
		genCriteria(sqlCriteria, params, getCriteria().getUuid());
	}

	/**
	 * Generate criteria for the request title.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaTitle(StringBuffer sqlCriteria, List<Object> params) {
		genCriteria(sqlCriteria, params, getCriteria().getTitle());
	}

	/**
	 * Generate criteria for the request state.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaState(StringBuffer sqlCriteria, List<Object> params) {
		genCriteria(sqlCriteria, params, getCriteria().getState());
	}

	/**
	 * Generate criteria comparing two columns of the main table for new requests.
	 * 
	 * @param sqlCriteria
	 */
	public void genCriteriaIsNew(StringBuffer sqlCriteria) {
		// Both the field and the value are concatenated into the text as column names instead of
		// being bound. For example, field "created" and value "updated" give
		// "UCMRequestTO.created", then the operator's text, then "UCMRequestTO.updated ".
		UCMCriteriaTO criteria = getCriteria().getIsNewRequest();

		if (criteria != null) {
			Object value = criteria.getValue();
			String field = criteria.getField();
			// The check runs only when a value is present; a name such as "a.b" or "x;y" raises
			// IllegalArgumentException before anything is appended.
			if (value != null && (!isPropertyName(field) || !isPropertyName(String.valueOf(value)))) {
				throw new IllegalArgumentException("Invalid property name in criteria");
			}
			if (prepareCriteria(value, sqlCriteria)) {
				UCMSearchCriteriaTO.OPERATOR operator = criteria.getOperator();
				sqlCriteria.append(mainTable + "." + field + operator.getOperator() + mainTable + "." + value + " ");
			}
		}
	}

	/**
	 * Accepts only a non-empty string that forms one Java identifier: "attr1Char16" passes, "1abc"
	 * fails on its first character, "a b" fails at the space, and null or "" return false.
	 */
	private static boolean isPropertyName(String name) {
		if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Generate criteria for the required approval level.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaRequiredApprovalLevel(StringBuffer sqlCriteria, List<Object> params) {
		genCriteria(sqlCriteria, params, getCriteria().getRequiredApprovalLevel());
	}

	/**
	 * Generate criteria for the current approval level.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaCurrentApprovalLevel(StringBuffer sqlCriteria, List<Object> params) {
		genCriteria(sqlCriteria, params, getCriteria().getCurrentApprovalLevel());
	}

	/**
	 * Generate criteria restricting requests through their credential relations.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaRequestCredentialRelation(StringBuffer sqlCriteria, List<Object> params) {

		// Empty when no credential, safe, connector, approver or requester filter was given, in
		// which case no condition is added at all.
		String tmp = genQueryRequestCredentialRelation(params);

		if ((tmp != null) && (!tmp.isEmpty())) {

			// Tests the request's own UUID against the UUID1 column selected by the relation
			// subquery.
			String subQuery = genCriteriaWithInSubQuery(UCMSearchCriteriaTO.OPERATOR.equal, "UUID", tmp);
			if (prepareCriteria(subQuery, sqlCriteria)) {
				sqlCriteria.append(subQuery);
			}
		}

	}

	/**
	 * Generate criteria for the quick search on title and reason.
	 * 
	 * @param sqlCriteria
	 * @param params
	 */
	public void genCriteriaQuickSearch(StringBuffer sqlCriteria, List<Object> params) {
		Object value = getCriteria().getQuickSearch();
		// A quick-search object of any other type adds nothing.
		if ((value != null) && (value instanceof UCMCriteriaQuickSearchRequestTO)) {
			UCMCriteriaQuickSearchRequestTO criteria = (UCMCriteriaQuickSearchRequestTO) value;
			StringBuffer sqlSub = new StringBuffer();

			UCMCriteriaTO title = criteria.getTitle();

			// The sub-generator has empty criteria and serves only for its prepareCriteria calls
			// on sqlSub, carrying the quick search's own logic operator rather than the outer one.
			UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
			UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(
					searchCriteriaSub, mainTable);
			criteriaGeneratorSub.setLogicOperator(String.valueOf(criteria.getLogicOperator().name()));
			if ((title != null) && (criteriaGeneratorSub.prepareCriteria(title.getValue(), sqlSub))) {
				UCMSearchCriteriaTO.OPERATOR operator = title.getOperator();
				String field = title.getField();
				// The title always uses the anywhere match mode, whatever match mode the title
				// criteria hold, and is rendered against mainTable by this generator.
				sqlSub.append(genCriteria(operator, LikeExpression.MatchMode.anywhere, field, title.getValue(), params));
			}

			UCMCriteriaTO reason = criteria.getReason();
			if ((reason != null) && (criteriaGeneratorSub.prepareCriteria(reason.getValue(), sqlSub))) {
				// Get UCMRequestTO UUIDs from relation
				String subQuery = genQueryQuickSearchInRelation(params, reason);
				sqlSub.append(genCriteriaWithInSubQuery(UCMSearchCriteriaTO.OPERATOR.equal, "UUID", subQuery));
			}

			// The quick search contributes one parenthesised group, preceded by the outer
			// logicOperator only when earlier criteria already wrote text; if neither title nor
			// reason produced text, nothing is added.
			if (sqlSub.length() > 0) {
				if (sqlCriteria.length() > 0) {
					sqlCriteria.append(logicOperator + " ");
				}
				sqlCriteria.append("("+sqlSub.toString() + ") ");
			}
		}
	}

	/**
	 * Returns "select ReqRelation.UUID1 from UCMRelationTO ReqRelation where " followed by the
	 * reason filter, or "" when that filter produced no text.
	 */
	private String genQueryQuickSearchInRelation(List<Object> params, UCMCriteriaTO crit) {
		StringBuffer sqlSub = new StringBuffer( "select ReqRelation.UUID1 from UCMRelationTO ReqRelation ");

		StringBuffer sqlCriteriaSub = new StringBuffer();

		genQueryFilter("ReqRelation", crit, sqlCriteriaSub, params);

		return (sqlCriteriaSub.length() > 0) ? sqlSub.append("where ").append(
				sqlCriteriaSub.toString()).toString() : "";
	}

	/**
	 * Casts the inherited criteria field; a constructor argument of another UCMSearchCriteriaTO
	 * type fails here with a ClassCastException on first use.
	 */
	private UCMSearchCriteriaRequestTO getCriteria() {
		return (UCMSearchCriteriaRequestTO) criteria;
	}

	private String genQueryRequestCredentialRelation(List<Object> params) {
		StringBuffer sqlSub = new StringBuffer( "select ReqCredRelation.UUID1 from UCMRelationTO ReqCredRelation ");

		StringBuffer sqlCriteriaSub = new StringBuffer();

		genQueryFilterRequestCredentialUuid(sqlCriteriaSub, params);
		genQueryFilterAssignmentRelation(sqlCriteriaSub, params);
		genQueryFilterRequestCredentialRelation(sqlCriteriaSub, params);
		// The relation-type flag is added only after some real filter exists; added
		// unconditionally, it would make the subquery non-empty and limit results to requests
		// having any credential relation.
		if (sqlCriteriaSub.length() > 0) {
			genQueryFilterRequestCredentialRelationFlag(sqlCriteriaSub, params);
		}

		return (sqlCriteriaSub.length() > 0) ? sqlSub.append("where ").append(
				sqlCriteriaSub.toString()).toString() : "";

	}

	private void genQueryFilterRequestCredentialUuid(StringBuffer sqlCriteria, List<Object> params) {
		UCMCriteriaTO criteria = getCriteria().getCredentialUuid();
		genQueryFilterRequestCredentialRelation(criteria, sqlCriteria, params);
	}

	/**
	 * The assignment subquery becomes a condition on ReqCredRelation.UUID2, so a request matches
	 * through a relation row whose other end is in that subquery's result.
	 */
	private void genQueryFilterAssignmentRelation(StringBuffer sqlCriteria, List<Object> params) {
		String sqlCriteriaSub = genQueryAssignmentRelation(params);
		genQueryFilterRequestCredentialRelationWithSubQuery(sqlCriteriaSub, sqlCriteria, params);
	}

	/**
	 * Same as the assignment filter, but UUID2 is tested against the credential subquery.
	 */
	private void genQueryFilterRequestCredentialRelation(StringBuffer sqlCriteria, List<Object> params) {
		String sqlCriteriaSub = genQueryCredential(params);
		genQueryFilterRequestCredentialRelationWithSubQuery(sqlCriteriaSub, sqlCriteria, params);
	}

	/**
	 * Limits ReqCredRelation rows to the relation type UCMRelationTO.REL_REQCRED, compared
	 * exactly.
	 */
	private void genQueryFilterRequestCredentialRelationFlag(StringBuffer sqlCriteria, List<Object> params) {
		UCMCriteriaTO criteria = new UCMCriteriaTO("relation",
				UCMSearchCriteriaTO.OPERATOR.equal,
				LikeExpression.MatchMode.exact,
				Integer.valueOf(UCMRelationTO.REL_REQCRED));

		genQueryFilterRequestCredentialRelation(criteria, sqlCriteria, params);
	}


	/**
	 * Overload of the no-criteria genQueryFilterRequestCredentialRelation above; the argument list
	 * decides which one runs.
	 */
	private void genQueryFilterRequestCredentialRelation(UCMCriteriaTO criteria, StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilter("ReqCredRelation", criteria, sqlCriteria, params);
	}

	private void genQueryFilterRequestCredentialRelationWithSubQuery(String subQuery, StringBuffer sqlCriteria, List<Object> params) {
		// Unlike genQueryFilterWithSubQuery, the sub-generator here gets no logic operator copied
		// from the request criteria.
		if (subQuery.length() > 0) {
			UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
			UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(searchCriteriaSub, "ReqCredRelation");
			if (criteriaGeneratorSub.prepareCriteria(subQuery, sqlCriteria)) {
				sqlCriteria.append(criteriaGeneratorSub.genCriteriaWithInSubQuery(UCMSearchCriteriaTO.OPERATOR.equal, "UUID2", subQuery));
			}
		}
	}

	/**
	 * Selects AssignmentRelation.UUID1 for the approver and requester filters and adds the
	 * REL_ROLEASSG flag under the same empty-guard as genQueryRequestCredentialRelation.
	 */
	private String genQueryAssignmentRelation(List<Object> params) {
		StringBuffer sqlSub = new StringBuffer( "select AssignmentRelation.UUID1 from UCMRelationTO AssignmentRelation ");
		StringBuffer sqlCriteriaSub = new StringBuffer();

		genQueryFilterApproverRelation(sqlCriteriaSub, params);
		genQueryFilterRequesterRelation(sqlCriteriaSub, params);
		if (sqlCriteriaSub.length() > 0) {
			genQueryFilterAssignmentRelationFlag(sqlCriteriaSub, params);
		}

		return (sqlCriteriaSub.length() > 0) ? sqlSub.append("where ").append(sqlCriteriaSub.toString()).toString() : "";
	}

	private void genQueryFilterApproverRelation(StringBuffer sqlCriteria, List<Object> params) {
		UCMSearchCriteriaTO searchCriteriaApprover = new UCMSearchCriteriaTO();
		UCMCriteriaGenerator criteriaGeneratorApprover = new UCMCriteriaGenerator(
				searchCriteriaApprover, "AssignmentRelation");

		StringBuffer sqlSubApprover = new StringBuffer();

		UCMCriteriaTO approverUuid = getCriteria().getApproverUuid();
		// The approver UUID is rendered twice, once per role branch, so params receives values in
		// text order: UUID, Approver role, level, UUID, Custodian role.
		if (approverUuid != null) {
			criteriaGeneratorApprover.genCriteria(sqlSubApprover, params, approverUuid);
			UCMCriteriaTO role = new UCMCriteriaTO("attr1Char16",
					UCMSearchCriteriaTO.OPERATOR.equal,
					LikeExpression.MatchMode.exact,
					IUCMConstant.Role.Approver.name());
			criteriaGeneratorApprover.genCriteria(sqlSubApprover, params, role);
			UCMCriteriaTO approverLevel = getCriteria().getApproverLevel();
			criteriaGeneratorApprover.genCriteria(sqlSubApprover, params, approverLevel);
			// Each branch is wrapped in parentheses before the two are combined, so the or cannot
			// mix with the operators inside either branch.
			sqlSubApprover.insert(0, "(").append(")");

			StringBuffer sqlSubCustodian = new StringBuffer();
			criteriaGeneratorApprover.genCriteria(sqlSubCustodian, params, approverUuid);
			role = new UCMCriteriaTO("attr1Char16",
					UCMSearchCriteriaTO.OPERATOR.equal,
					LikeExpression.MatchMode.exact,
					IUCMConstant.Role.Custodian.name());
			criteriaGeneratorApprover.genCriteria(sqlSubCustodian, params, role);
			sqlSubCustodian.insert(0, "(").append(")");

			// (Approver and ApproverLevel) or Custodian
			sqlSubApprover.insert(0, "(").append(" or ").append(sqlSubCustodian.toString()).append(") ");
			// The whole approver group is appended to the shared buffer as a single fragment.
			if (criteriaGeneratorApprover.prepareCriteria(sqlSubApprover.toString(), sqlCriteria)) {
				sqlCriteria.append(sqlSubApprover.toString());
			}
		}
	}

	/**
	 * The requester UUID and the Requester role go through genQueryFilter on AssignmentRelation,
	 * so they are joined like any other clause with the request criteria's logic operator and get
	 * no extra parentheses.
	 */
	private void genQueryFilterRequesterRelation(StringBuffer sqlCriteria, List<Object> params) {
		UCMCriteriaTO requesterUuid = getCriteria().getRequesterUuid();
		if (requesterUuid != null) {
			genQueryFilterAssignmentRelation(requesterUuid, sqlCriteria, params);
			UCMCriteriaTO criteria = new UCMCriteriaTO("attr1Char16",
					UCMSearchCriteriaTO.OPERATOR.equal,
					LikeExpression.MatchMode.exact,
					IUCMConstant.Role.Requester.name());
			genQueryFilterAssignmentRelation(criteria, sqlCriteria, params);
		}
	}


	/**
	 * Limits AssignmentRelation rows to the relation type UCMRelationTO.REL_ROLEASSG.
	 */
	private void genQueryFilterAssignmentRelationFlag(StringBuffer sqlCriteria,
			List<Object> params) {
		UCMCriteriaTO criteria = new UCMCriteriaTO("relation",
				UCMSearchCriteriaTO.OPERATOR.equal,
				LikeExpression.MatchMode.exact,
				Integer.valueOf(UCMRelationTO.REL_ROLEASSG));

		genQueryFilterAssignmentRelation(criteria, sqlCriteria, params);

	}


	private void genQueryFilterAssignmentRelation(UCMCriteriaTO criteria, StringBuffer sqlCriteria,
			List<Object> params) {
		genQueryFilter("AssignmentRelation", criteria, sqlCriteria, params);
	}

	/**
	 * Credential id, safe UUID and connector UUID are compared directly on UCMCredential. Safe id
	 * and connector id or type are first resolved through their own subqueries and then matched
	 * against safeUUID and targetResourceUUID.
	 */
	private String genQueryCredential(List<Object> params) {
		StringBuffer sqlSub = new StringBuffer( "select UCMCredential.UUID from UCMCredentialTO UCMCredential ");
		StringBuffer sqlCriteriaSub = new StringBuffer();

		genQueryFilterCredentialId(sqlCriteriaSub, params);
		genQuerySafeUuid(sqlCriteriaSub, params);
		genQueryConnectorUuid(sqlCriteriaSub, params);
		genQueryFilterSafe(sqlCriteriaSub, params);
		genQueryFilterConnector(sqlCriteriaSub, params);

		return (sqlCriteriaSub.length() > 0) ? sqlSub.append("where ").append(
				sqlCriteriaSub.toString()).toString() : "";

	}

	private void genQuerySafeUuid(StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilterCredential(getCriteria().getSafeUuid(), sqlCriteria, params);
	}

	private void genQueryConnectorUuid(StringBuffer sqlCriteriaSub, List<Object> params) {
		genQueryFilterCredential(getCriteria().getConnectorUuid(), sqlCriteriaSub, params);
	}


	private void genQueryFilterConnector(StringBuffer sqlCriteriaSub, List<Object> params) {
		String subQuery = genQueryConnector(params);
		genQueryFilterCredentialWithSubQuery("targetResourceUUID", subQuery, sqlCriteriaSub, params);
	}


	private void genQueryFilterSafe(StringBuffer sqlCriteriaSub, List<Object> params) {
		String subQuery = genQuerySafe(params);
		genQueryFilterCredentialWithSubQuery("safeUUID", subQuery, sqlCriteriaSub, params);
	}

	private void genQueryFilterCredentialId(StringBuffer sqlCriteriaSub, List<Object> params) {
		genQueryFilterCredential(getCriteria().getCredentialId(), sqlCriteriaSub, params);
	}

	private void genQueryFilterCredential(UCMCriteriaTO criteria, StringBuffer sqlCriteriaSub, List<Object> params) {
		genQueryFilter("UCMCredential", criteria, sqlCriteriaSub, params);
	}

	private void genQueryFilterCredentialWithSubQuery(String field, String subQuery, StringBuffer sqlCriteriaSub,
			List<Object> params) {
		genQueryFilterWithSubQuery("UCMCredential", field, subQuery, sqlCriteriaSub, params);
	}

	/**
	 * Returns "" when neither connector id nor connector type was given, and
	 * genQueryFilterWithSubQuery then skips it.
	 */
	private String genQueryConnector(List<Object> params) {
		StringBuffer sqlSub = new StringBuffer( "select connector.UUID from PasswordTargetResource connector ");
		StringBuffer sqlCriteriaSub = new StringBuffer();

		genQueryFilterConnectorId(sqlCriteriaSub, params);
		genQueryFilterConnectorType(sqlCriteriaSub, params);

		return (sqlCriteriaSub.length() > 0) ? sqlSub.append("where ").append(
				sqlCriteriaSub.toString()).toString() : "";
	}

	/**
	 * Overload of the no-criteria genQueryFilterConnector; this one renders a single criterion
	 * against the alias "connector".
	 */
	private void genQueryFilterConnector(UCMCriteriaTO criteria, StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilter("connector", criteria, sqlCriteria, params);
	}

	private void genQueryFilterConnectorId(StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilterConnector(getCriteria().getConnectorId(), sqlCriteria, params);
	}

	private void genQueryFilterConnectorType(StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilterConnector(getCriteria().getConnectorType(), sqlCriteria, params);
	}

	/**
	 * Returns "" when no safe id was given, so the safe condition is then skipped.
	 */
	private String genQuerySafe(List<Object> params) {
		StringBuffer sqlSub = new StringBuffer( "select safe.UUID from PasswordSafe safe ");
		StringBuffer sqlCriteriaSub = new StringBuffer();

		genQueryFilterSafeId(sqlCriteriaSub, params);

		return (sqlCriteriaSub.length() > 0) ? sqlSub.append("where ").append(
				sqlCriteriaSub.toString()).toString() : "";
	}

	/**
	 * Overload of the no-criteria genQueryFilterSafe; this one renders a single criterion against
	 * the alias "safe".
	 */
	private void genQueryFilterSafe(UCMCriteriaTO criteria, StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilter("safe", criteria, sqlCriteria, params);
	}

	private void genQueryFilterSafeId(StringBuffer sqlCriteria, List<Object> params) {
		genQueryFilterSafe(getCriteria().getSafeId(), sqlCriteria, params);
	}

	/**
	 * Skips null criteria and null values. Otherwise it renders one clause through a fresh
	 * generator that is bound to tableAlias and carries the request criteria's logic operator,
	 * using the criterion's own operator, match mode and field.
	 */
	private void genQueryFilter(String tableAlias, UCMCriteriaTO criteria, StringBuffer sqlCriteria,
			List<Object> params) {
		if (criteria != null) {
			Object value = criteria.getValue();
			if (value != null) {
				UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
				searchCriteriaSub.setLogicOperator(getCriteria().getLogicOperator());
				UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(
						searchCriteriaSub, tableAlias);
				if (criteriaGeneratorSub.prepareCriteria(value, sqlCriteria)) {
					sqlCriteria.append(criteriaGeneratorSub.genCriteria(criteria.getOperator(), criteria.getMatchMode(), criteria.getField(), value, params));
				}
			}
		}
	}

	/**
	 * A null or empty subquery adds nothing; otherwise the given column of tableAlias is tested
	 * against the subquery through a fresh generator that carries the request criteria's logic
	 * operator.
	 */
	private void genQueryFilterWithSubQuery(String tableAlias, String field, String subQuery, StringBuffer sqlCriteriaSub,
			List<Object> params) {
		if ((subQuery != null) && (!subQuery.isEmpty())) {
			UCMSearchCriteriaTO searchCriteriaSub = new UCMSearchCriteriaTO();
			searchCriteriaSub.setLogicOperator(getCriteria().getLogicOperator());
			UCMCriteriaGenerator criteriaGeneratorSub = new UCMCriteriaGenerator(
					searchCriteriaSub, tableAlias);
			if (criteriaGeneratorSub.prepareCriteria(subQuery, sqlCriteriaSub)) {
				sqlCriteriaSub.append(criteriaGeneratorSub.genCriteriaWithInSubQuery(UCMSearchCriteriaTO.OPERATOR.equal, field, subQuery));
			}
		}
	}

}
