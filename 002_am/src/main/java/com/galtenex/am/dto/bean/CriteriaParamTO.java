package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.criteria.LikeExpression;

/**
 * <code>CriteriaParamTO</code> represents information collected in a criteria-based search.
 *
 */
public class CriteriaParamTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	private String keyword;

	private LikeExpression.MatchMode matchMode;

	public CriteriaParamTO() {}

	/**
	 * Construct a <code>CriteriaParamTO</code> object with keyword and
	 * matching mode.
	 * @param keyword
	 * @param matchMode
	 */
	public CriteriaParamTO(String keyword, LikeExpression.MatchMode matchMode) {
		this.keyword = keyword;
		this.matchMode = matchMode;
	}

	/**
	 * These private setters do nothing, so a value can be set only through the constructor.
	 */
	private void setKeyword(String keyword) {}

	public String getKeyword() {
		return keyword;
	}

	private void setMatchMode(LikeExpression.MatchMode matchMode) {}

	public LikeExpression.MatchMode getMatchMode() {
		return matchMode;
	}
}
