// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): one condition of a search,
// a column, an operator and the operand as SQL text, e.g. ("grp_id", "IN", "('a','b')").
package com.galtenex.accessmatrix.base.common;

public class QueryExpr {

	private final String column;
	private final String operator;
	private final String value;

	public QueryExpr(String column, String operator, String value) {
		this.column = column;
		this.operator = operator;
		this.value = value;
	}

	/**
	 * The condition as SQL text, e.g. "grp_id IN ('a','b')".
	 */
	public String toSql() {
		return column + " " + operator + " " + value;
	}

	@Override
	public String toString() {
		return toSql();
	}
}
