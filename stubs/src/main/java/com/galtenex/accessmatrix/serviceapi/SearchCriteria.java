// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): what a search
// of the old server looks for; no condition finds everything.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.common.QueryExpr;

public class SearchCriteria {

	private QueryExpr queryExpr;

	public void setQueryExpr(QueryExpr queryExpr) {
		this.queryExpr = queryExpr;
	}

	public QueryExpr getQueryExpr() {
		return queryExpr;
	}
}
