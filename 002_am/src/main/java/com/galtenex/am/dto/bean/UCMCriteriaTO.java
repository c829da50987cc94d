package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.criteria.LikeExpression;

/**
 * One UCM search criterion: the field searched, how it is compared and the value compared with.
 */
public class UCMCriteriaTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the searched field (column).
	 */
	private String field;

	private UCMSearchCriteriaTO.OPERATOR operator;

	/**
	 * Used when the operator is like.
	 */
	private LikeExpression.MatchMode matchMode;

	/**
	 * A single value or an array of values.
	 */
	private Object value;

	/**
	 * Leaves every part null.
	 */
	public UCMCriteriaTO() {
	}

	/**
	 * Stores the arguments as given. An array value is not copied, so later changes to that array
	 * show through getValue.
	 */
	public UCMCriteriaTO(String field, UCMSearchCriteriaTO.OPERATOR operator, LikeExpression.MatchMode matchMode,
			Object value) {
		this.field = field;
		this.operator = operator;
		this.matchMode = matchMode;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public UCMSearchCriteriaTO.OPERATOR getOperator() {
		return operator;
	}

	public LikeExpression.MatchMode getMatchMode() {
		return matchMode;
	}

	public Object getValue() {
		return value;
	}
}
