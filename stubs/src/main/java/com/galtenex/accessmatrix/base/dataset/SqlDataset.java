// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.dataset): runs SQL
// queries with '?' parameters on the old server's data, here the in-memory directory's tables
// (see Sql for what is read).
package com.galtenex.accessmatrix.base.dataset;

import com.galtenex.accessmatrix.base.common.SqlResult;

import java.sql.SQLException;

public class SqlDataset {

	private final Directory directory;

	public SqlDataset(Directory directory) {
		this.directory = directory;
	}

	/**
	 * Runs a SELECT. The transaction is not used (the data are in memory); startRow rows are
	 * skipped and at most maxRows returned, 0 meaning all.
	 */
	public SqlResult executePSSql(Object transaction, String sql, Object[] params, long startRow, long maxRows)
			throws SQLException {
		Sql.Select select = Sql.parseSelect(sql);
		return new SqlResult(Sql.execute(select, directory.getTable(select.table), params, startRow, maxRows));
	}
}
