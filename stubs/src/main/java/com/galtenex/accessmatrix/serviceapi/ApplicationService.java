// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): the
// application service of the old server, searching the in-memory directory's objects.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.ObjCollection;
import com.galtenex.accessmatrix.base.dataset.Directory;

import java.util.List;

public class ApplicationService {

	private final MainService ms;

	ApplicationService(MainService ms) {
		this.ms = ms;
	}

	public SearchResult findByCriteria(SearchCriteria criteria) throws ServiceException {
		ObjCollection col = new ObjCollection();
		col.addAll(Directory.filter(ms.directory().getObjects(), MainService.condition(criteria), null));
		return new SearchResult(col);
	}

	/**
	 * The object of that id; null when there is none.
	 */
	public Obj findByObjId(String objId) throws ServiceException {
		List<Obj> found = Directory.filter(ms.directory().getObjects(), MainService.columnEquals("obj_id"),
				new Object[] { objId });
		return found.isEmpty() ? null : found.get(0);
	}
}
