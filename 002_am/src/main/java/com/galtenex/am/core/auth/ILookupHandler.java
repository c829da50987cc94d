/*
 * Lookup handler contract joining the module handler and lookup feature, with a segment id
 * parameter key and an extended variant.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.Map;

public interface ILookupHandler extends IModuleHandler, IModuleFeature.ILookup {

	public static final String	PARAM_SEGMENT_ID	= "segmentId";

	/**
	 * lookupEx also receives an ICredential alongside the user id and returns a LookupResult.
	 */
	public interface ILookupHandlerEx extends ILookupHandler {

		public LookupResult lookupEx(String userId, ICredential credential,
				Map<String, String> options) throws AuthenticationException;

	}

}
