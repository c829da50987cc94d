// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): the principal
// service of the old server, searching the in-memory directory's principals.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.common.PrincipalCollection;
import com.galtenex.accessmatrix.base.dataset.Directory;

public class PrincipalService {

	private final MainService ms;

	PrincipalService(MainService ms) {
		this.ms = ms;
	}

	public SearchResult findByCriteria(SearchCriteria criteria) throws ServiceException {
		PrincipalCollection col = new PrincipalCollection();
		col.addAll(Directory.filter(ms.directory().getPrincipals(), MainService.condition(criteria), null));
		return new SearchResult(col);
	}
}
