// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.dataset): the access
// to the old server's data that an administrator connection holds, over the in-memory directory.
package com.galtenex.accessmatrix.base.dataset;

public class DataManager {

	private final Directory directory;
	private final SqlDataset sqlDataset;

	public DataManager(Directory directory) {
		this.directory = directory;
		this.sqlDataset = new SqlDataset(directory);
	}

	public SqlDataset getSqlDataset() {
		return sqlDataset;
	}

	public Directory getDirectory() {
		return directory;
	}
}
