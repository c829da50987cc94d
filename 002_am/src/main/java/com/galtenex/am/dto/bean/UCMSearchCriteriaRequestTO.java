package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.criteria.LikeExpression;

/**
 * The Transfer Object used to convert the criteria
 * used in the SQL where condition to UCM API call.
 */
public class UCMSearchCriteriaRequestTO extends UCMSearchCriteriaTO {

	/**
	 * Fixed serial version for this serializable transfer object; changing it breaks
	 * deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each field holds one criterion or null. A setter replaces any earlier criterion for that
	 * field instead of combining them, and a getter returns null until its setter has been called.
	 */
	private UCMCriteriaTO uuid;
	private UCMCriteriaTO title;
	private UCMCriteriaTO approverUuid;
	private UCMCriteriaTO approverLevel;

	private UCMCriteriaTO safeUuid;
	private UCMCriteriaTO safeId;
	private UCMCriteriaTO connectorUuid;
	private UCMCriteriaTO connectorId;
	private UCMCriteriaTO connectorType;

	private UCMCriteriaTO credentialUuid;
	private UCMCriteriaTO credentialId;
	private UCMCriteriaTO credentialType;

	private UCMCriteriaTO requesterUuid;
	private UCMCriteriaTO requesterId;
	private UCMCriteriaTO requesterGroupUuid;
	private UCMCriteriaTO requesterGroupId;

	private UCMCriteriaTO state;
	private UCMCriteriaTO requiredApprovalLevel;
	private UCMCriteriaTO currentApprovalLevel;

	/**
	 * Quick search is kept as its own type rather than a UCMCriteriaTO, so it carries no column
	 * name, operator or match mode of its own here.
	 */
	private UCMCriteriaQuickSearchRequestTO quickSearch;
	private UCMCriteriaTO isNewRequest;


	/**
	 * Constructor
	 */
	public UCMSearchCriteriaRequestTO() { }

	/**
	 * @return the uuid
	 */
	public UCMCriteriaTO getUuid() {
		return uuid;
	}
	/**
	 * @param operator
	 * @param uuid the uuid to set
	 */
	public void setUuid(OPERATOR operator, Object uuid) {
		// The column name passed first is what the UCM side filters on. Several unrelated fields
		// below pass the same name ("UUID2", "id"), so only the field that holds the criterion
		// tells them apart. Code that reads these criteria must go through the specific getter,
		// not the column name.
		this.uuid = new UCMCriteriaTO("UUID", operator,
				LikeExpression.MatchMode.exact, uuid);
	}
	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(Object uuid) {
		// Convenience overload: an exact equality match on the given value.
		setUuid(OPERATOR.equal, uuid);
	}

	/**
	 * @return the title
	 */
	public UCMCriteriaTO getTitle() {
		return title;
	}
	/**
	 * @param operator
	 * @param title the title to set
	 */
	public void setTitle(OPERATOR operator, LikeExpression.MatchMode mode, Object title) {
		// Title is one of the few criteria that let the caller choose the match mode, so it can be
		// used for partial text matches. Most other setters force an exact match.
		this.title = new UCMCriteriaTO("title", operator, mode, title);
	}

	/**
	 * @return the approverUuid
	 */
	public UCMCriteriaTO getApproverUuid() {
		return approverUuid;
	}
	/**
	 * @param operator
	 * @param approverUuid the approverUuid to set
	 */
	public void setApproverUuid(OPERATOR operator, Object approverUuid) {
		// Stored under the shared column name "UUID2", the same name used for the credential,
		// requester and requester group criteria.
		this.approverUuid = new UCMCriteriaTO("UUID2", operator,
				LikeExpression.MatchMode.exact, approverUuid);
	}
	/**
	 * @param approverUuid the approverUuid to set
	 */
	public void setApproverUuid(Object approverUuid) {
		setApproverUuid(OPERATOR.equal, approverUuid);
	}

	/**
	 * @return the approverLevel
	 */
	public UCMCriteriaTO getApproverLevel() {
		return approverLevel;
	}
	/**
	 * @param approverLevel the approverLevel to set
	 */
	public void setApproverLevel(int approverLevel) {
		// Always an exact equality match against the integer column "attr1Int". There is no
		// operator overload, so range comparisons on approver level cannot be built through this
		// class.
		this.approverLevel = new UCMCriteriaTO("attr1Int",
			OPERATOR.equal, LikeExpression.MatchMode.exact, approverLevel);
	}

	/**
	 * @return the safeUuid
	 */
	public UCMCriteriaTO getSafeUuid() {
		return safeUuid;
	}
	/**
	 * @param operator
	 * @param safeUuid the safeUuid to set
	 */
	public void setSafeUuid(OPERATOR operator, Object safeUuid) {
		// Exact match only. The operator still lets the caller ask for inequality or an ordered
		// comparison.
		this.safeUuid = new UCMCriteriaTO("safeUUID",
			operator, LikeExpression.MatchMode.exact, safeUuid);
	}
	/**
	 * @param safeUuid the safeUuid to set
	 */
	public void setSafeUuid(Object safeUuid) {
		setSafeUuid(OPERATOR.equal, safeUuid);
	}
	/**
	 * @return the safeId
	 */
	public UCMCriteriaTO getSafeId() {
		return safeId;
	}
	/**
	 * @param operator
	 * @param safeId the safeId to set
	 */
	public void setSafeId(OPERATOR operator, LikeExpression.MatchMode mode, Object safeId) {
		// Shares the column name "id" with the connector and credential id criteria. Only the
		// holding field tells them apart.
		this.safeId = new UCMCriteriaTO("id", operator, mode, safeId);
	}

	/**
	 * @return the connectorUuid
	 */
	public UCMCriteriaTO getConnectorUuid() {
		return connectorUuid;
	}
	/**
	 * @param operator
	 * @param connectorUuid the connectorUuid to set
	 */
	public void setConnectorUuid(OPERATOR operator, Object connectorUuid) {
		// The connector is matched through the column "targetResourceUUID".
		this.connectorUuid = new UCMCriteriaTO("targetResourceUUID",
			operator, LikeExpression.MatchMode.exact, connectorUuid);
	}
	/**
	 * @param connectorUuid the connectorUuid to set
	 */
	public void setConnectorUuid(Object connectorUuid) {
		setConnectorUuid(OPERATOR.equal, connectorUuid);
	}
	/**
	 * @return the connectorId
	 */
	public UCMCriteriaTO getConnectorId() {
		return connectorId;
	}
	/**
	 * @param operator
	 * @param connectorId the connectorId to set
	 */
	public void setConnectorId(OPERATOR operator, LikeExpression.MatchMode mode, Object connectorId) {
		// The caller chooses the match mode, so a partial match on "id" is possible here, unlike
		// the uuid setters.
		this.connectorId = new UCMCriteriaTO("id", operator, mode, connectorId);
	}
	/**
	 * @return the connectorType
	 */
	public UCMCriteriaTO getConnectorType() {
		return connectorType;
	}
	/**
	 * @param operator
	 * @param connectorType the connectorType to set
	 */
	public void setConnectorType(OPERATOR operator, Object connectorType) {
		// Connector type is matched against the column "handlerClass" by exact value.
		this.connectorType = new UCMCriteriaTO("handlerClass",
			operator, LikeExpression.MatchMode.exact, connectorType);
	}
	/**
	 * @param connectorType the connectorType to set
	 */
	public void setConnectorType(Object connectorType) {
		setConnectorType(OPERATOR.equal, connectorType);
	}

	/**
	 * @return the credentialUuid
	 */
	public UCMCriteriaTO getCredentialUuid() {
		return credentialUuid;
	}
	/**
	 * @param operator
	 * @param credentialUuid the credentialUuid to set
	 */
	public void setCredentialUuid(OPERATOR operator, Object credentialUuid) {
		// Uses the shared column name "UUID2", like the approver and requester uuid criteria.
		this.credentialUuid = new UCMCriteriaTO("UUID2", operator,
				LikeExpression.MatchMode.exact, credentialUuid);
	}
	/**
	 * @param credentialUuid the credentialUuid to set
	 */
	public void setCredentialUuid(Object credentialUuid) {
		setCredentialUuid(OPERATOR.equal, credentialUuid);
	}
	/**
	 * @return the credentialId
	 */
	public UCMCriteriaTO getCredentialId() {
		return credentialId;
	}
	/**
	 * @param operator
	 * @param credentialId the credentialId to set
	 */
	public void setCredentialId(OPERATOR operator, LikeExpression.MatchMode mode, Object credentialId) {
		this.credentialId = new UCMCriteriaTO("id", operator, mode, credentialId);
	}
	/**
	 * @return the credentialType
	 */
	public UCMCriteriaTO getCredentialType() {
		return credentialType;
	}
	/**
	 * @param operator
	 * @param credentialType the credentialType to set
	 */
	public void setCredentialType(OPERATOR operator, Object credentialType) {
		// Credential type is matched on the column "objectClass". There is no single-argument
		// overload for this criterion.
		this.credentialType = new UCMCriteriaTO("objectClass",
			operator, LikeExpression.MatchMode.exact, credentialType);
	}

	/**
	 * @return the requesterUuid
	 */
	public UCMCriteriaTO getRequesterUuid() {
		return requesterUuid;
	}
	/**
	 * @param operator
	 * @param requesterUuid the requesterUuid to set
	 */
	public void setRequesterUuid(OPERATOR operator, Object requesterUuid) {
		// Requester criteria also use "UUID2". Setting both a requester and an approver uuid gives
		// two criteria on the same column name.
		this.requesterUuid = new UCMCriteriaTO("UUID2", operator,
			LikeExpression.MatchMode.exact, requesterUuid);
	}
	/**
	 * @param requesterUuid the requesterUuid to set
	 */
	public void setRequesterUuid(Object requesterUuid) {
		setRequesterUuid(OPERATOR.equal, requesterUuid);
	}
	/**
	 * @return the requesterId
	 */
	public UCMCriteriaTO getRequesterId() {
		return requesterId;
	}
	/**
	 * @param operator
	 * @param requesterId the requesterId to set
	 */
	public void setRequesterId(OPERATOR operator, LikeExpression.MatchMode mode, Object requesterId) {
		// Requester id uses column "UUID2" with a caller-chosen match mode, not a separate id
		// column.
		this.requesterId = new UCMCriteriaTO("UUID2", operator,	mode, requesterId);
	}

	/**
	 * @return the requesterGroupUuid
	 */
	public UCMCriteriaTO getRequesterGroupUuid() {
		return requesterGroupUuid;
	}
	/**
	 * @param operator
	 * @param rGrpUuid the rGrpUuid to set
	 */
	public void setRequesterGroupUuid(OPERATOR operator, Object rGrpUuid) {
		// Requester group uuid also targets "UUID2", with an exact match.
		this.requesterGroupUuid = new UCMCriteriaTO("UUID2", operator,
				LikeExpression.MatchMode.exact, rGrpUuid);
	}
	/**
	 * @param requesterGroupUuid the requesterGroupUuid to set
	 */
	public void setRequesterGroupUuid(Object requesterGroupUuid) {
		setRequesterGroupUuid(OPERATOR.equal, requesterGroupUuid);
	}
	/**
	 * @return the requesterGroupId
	 */
	public UCMCriteriaTO getRequesterGroupId() {
		return requesterGroupId;
	}
	/**
	 * @param operator
	 * @param requesterGroupId the requesterGroupId to set
	 */
	public void setRequesterGroupId(OPERATOR operator, LikeExpression.MatchMode mode, Object requesterGroupId) {
		// Requester group id also targets "UUID2", with a caller-chosen match mode.
		this.requesterGroupId = new UCMCriteriaTO("UUID2", operator, mode, requesterGroupId);
	}
	/**
	 * @return the state
	 */
	public UCMCriteriaTO getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(OPERATOR operator, Object state) {
		// State is matched against the integer column "intWorkflowState". The value is passed
		// through unchanged, so the caller must supply a value of the type that column expects.
		this.state = new UCMCriteriaTO("intWorkflowState",
			operator, LikeExpression.MatchMode.exact, state);

	}
	/**
	 * @param state the state to set
	 */
	public void setState(Object state) {
		setState(OPERATOR.equal, state);
	}

	/**
	 * @return the requiredApprovalLevel
	 */
	public UCMCriteriaTO getRequiredApprovalLevel() {
		return requiredApprovalLevel;
	}
	/**
	 * @param operator
	 * @param requiredApprovalLevel the requiredApprovalLevel to set
	 */
	public void setRequiredApprovalLevel(OPERATOR operator, Object requiredApprovalLevel) {
		// The column name is plural ("requiredApprovalLevels"), unlike the field name.
		this.requiredApprovalLevel = new UCMCriteriaTO(
			"requiredApprovalLevels", operator,	LikeExpression.MatchMode.exact, requiredApprovalLevel);
	}
	/**
	 * @param requiredApprovalLevel the requiredApprovalLevel to set
	 */
	public void setRequiredApprovalLevel(Object requiredApprovalLevel) {
		setRequiredApprovalLevel(OPERATOR.equal, requiredApprovalLevel);
	}

	/**
	 * @return the currentApprovalLevel
	 */
	public UCMCriteriaTO getCurrentApprovalLevel() {
		return currentApprovalLevel;
	}
	/**
	 * @param operator
	 * @param currentApprovalLevel the currentApprovalLevel to set
	 */
	public void setCurrentApprovalLevel(OPERATOR operator, Object currentApprovalLevel) {
		// Exact match on "currentApprovalLevel". Pairing this with requiredApprovalLevel lets a
		// search compare progress with the required level.
		this.currentApprovalLevel = new UCMCriteriaTO("currentApprovalLevel", 
				operator, LikeExpression.MatchMode.exact, currentApprovalLevel);
	}
	/**
	 * @param currentApprovalLevel the currentApprovalLevel to set
	 */
	public void setCurrentApprovalLevel(Object currentApprovalLevel) {
		setCurrentApprovalLevel(OPERATOR.equal, currentApprovalLevel);
	}

	/**
	 * @return the quickSearch
	 */
	public UCMCriteriaQuickSearchRequestTO getQuickSearch() {
		return quickSearch;
	}
	/**
	 * @param quickSearch the quickSearch to set
	 */
	public void setQuickSearch(String quickSearch) {
		// The raw quick search text is wrapped as given. A null or empty string is passed straight
		// to the wrapper.
		this.quickSearch = new UCMCriteriaQuickSearchRequestTO(quickSearch);
	}

	/**
	 * @return the isNewRequest
	 */
	public UCMCriteriaTO getIsNewRequest() {
		return isNewRequest;
	}
	/**
	 * @param isNew whether to match new requests or non-new requests
	 */
	public void setIsNewRequest(boolean isNew) {
		// true selects equality and false selects inequality. The other operators are never used
		// for this criterion.
		OPERATOR operator =	isNew ? OPERATOR.equal : OPERATOR.notEqual;
		// The value is the literal string "lastModifierUUID", not a uuid. The criterion therefore
		// relates the creatorUUID column to that name, and its meaning depends on how the consumer
		// reads this value.
		this.isNewRequest = new UCMCriteriaTO("creatorUUID", operator,
			LikeExpression.MatchMode.exact, "lastModifierUUID");
	}
}
