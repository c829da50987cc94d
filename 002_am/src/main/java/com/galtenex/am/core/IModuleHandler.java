/*
 * Base for module handlers; initialize receives the server context and the module base object.
 */
package com.galtenex.am.core;

import com.galtenex.am.server.IServerContext;

public interface IModuleHandler {
	public void initialize(IServerContext context, IBaseObject module);
}
