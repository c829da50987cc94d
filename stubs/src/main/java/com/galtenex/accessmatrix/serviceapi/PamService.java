// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.serviceapi): the PAM
// service of the old server, looking up the in-memory directory's PAM registries.
package com.galtenex.accessmatrix.serviceapi;

import com.galtenex.accessmatrix.base.common.PamRegistry;
import com.galtenex.accessmatrix.base.dataset.Directory;

import java.util.List;

public class PamService {

	private final MainService ms;

	PamService(MainService ms) {
		this.ms = ms;
	}

	/**
	 * The registry of that name; null when there is none.
	 */
	public PamRegistry findPamRegsByRegName(String regName) throws ServiceException {
		List<PamRegistry> found = Directory.filter(ms.directory().getPamRegistries(),
				MainService.columnEquals("reg_name"), new Object[] { regName });
		return found.isEmpty() ? null : found.get(0);
	}
}
