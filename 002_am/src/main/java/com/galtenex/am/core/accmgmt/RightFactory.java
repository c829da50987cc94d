/*
 * Singleton factory that builds a Right, sets its admin operation from the given OpIdTO and
 * returns it as IRight.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.dto.bean.AdminOperationTO;

public class RightFactory {

	private static final RightFactory factory = new RightFactory();

	private RightFactory() {
	}

	public static RightFactory getInstance() {
		return factory;
	}

	public IRight createRight(AdminOperationTO.OpIdTO op) {
		Right r = new Right();
		r.setAdminOperation(op);
		return r;
	}
}
