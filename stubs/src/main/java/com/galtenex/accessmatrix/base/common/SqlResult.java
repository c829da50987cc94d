// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the rows of an SQL query, read
// forward with next() and by 1-based column index.
package com.galtenex.accessmatrix.base.common;

import java.util.List;

public class SqlResult {

	private final List<Object[]> rows;
	private int current = -1;

	public SqlResult(List<Object[]> rows) {
		this.rows = rows;
	}

	public boolean next() {
		if (current + 1 < rows.size()) {
			current++;
			return true;
		}
		current = rows.size();
		return false;
	}

	/**
	 * The value of the column as text; null for SQL NULL.
	 */
	public String getString(int column) {
		if (current < 0 || current >= rows.size()) {
			throw new IllegalStateException("No current row");
		}
		Object v = rows.get(current)[column - 1];
		return v == null ? null : String.valueOf(v);
	}
}
