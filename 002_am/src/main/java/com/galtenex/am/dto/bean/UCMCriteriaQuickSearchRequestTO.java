package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.criteria.LikeExpression;

/**
 * Quick search of requests: the text is looked for in the title of a request or in the reason of
 * its requester; either match is enough.
 */
public class UCMCriteriaQuickSearchRequestTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	private UCMCriteriaTO title;

	/**
	 * The reason is held by the request's relation (UCMRelationTO) in attr5Char1024.
	 */
	private UCMCriteriaTO reason;

	/**
	 * Leaves both criteria null; only the string constructor fills them.
	 */
	public UCMCriteriaQuickSearchRequestTO() {
	}

	public UCMCriteriaQuickSearchRequestTO(String quickSearch) {
		// The same text goes into both criteria with match mode anywhere, so a hit anywhere inside
		// either field counts. The field names are plain strings, so a renamed property is not
		// caught at compile time.
		this.title = new UCMCriteriaTO("title", UCMSearchCriteriaTO.OPERATOR.like,
				LikeExpression.MatchMode.anywhere, quickSearch);
		this.reason = new UCMCriteriaTO("attr5Char1024", UCMSearchCriteriaTO.OPERATOR.like,
				LikeExpression.MatchMode.anywhere, quickSearch);
	}

	public UCMCriteriaTO getTitle() {
		return title;
	}

	public UCMCriteriaTO getReason() {
		return reason;
	}

	/**
	 * The title and reason criteria are joined with or.
	 */
	public UCMSearchCriteriaTO.LOGIC_OPERATOR getLogicOperator() {
		return UCMSearchCriteriaTO.LOGIC_OPERATOR.or;
	}
}
