// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): the group
// service of the old server, searching the in-memory directory's groups.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.GroupCollection;
import com.galtenex.accessmatrix.base.dataset.Directory;

import java.util.List;

public class GroupService {

	private final MainService ms;

	GroupService(MainService ms) {
		this.ms = ms;
	}

	public SearchResult findByCriteria(SearchCriteria criteria) throws ServiceException {
		GroupCollection col = new GroupCollection();
		col.addAll(Directory.filter(ms.directory().getGroups(), MainService.condition(criteria), null));
		return new SearchResult(col);
	}

	/**
	 * The group of that id; null when there is none.
	 */
	public Group findByGrpId(String grpId) throws ServiceException {
		List<Group> found = Directory.filter(ms.directory().getGroups(), MainService.columnEquals("grp_id"),
				new Object[] { grpId });
		return found.isEmpty() ? null : found.get(0);
	}
}
