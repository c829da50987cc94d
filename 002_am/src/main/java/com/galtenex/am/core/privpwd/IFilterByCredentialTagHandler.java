package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.criteria.Criterion;

/**
 * Turns a credential tag into a query criterion for filtering credentials.
 */
public interface IFilterByCredentialTagHandler {

	/** Generate Criterion suitable for tag based credential filtering */
	public Criterion getCriterion();

}
