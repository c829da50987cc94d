/*
 * Links a credential tag object to a handler registered in the server context. It also converts
 * the tag into its transfer object.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.DynamicCredTagTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;

import org.apache.log4j.Logger;

public class DynamicCredTag extends BaseObject implements IDynamicCredTag {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DynamicCredTag.class);

	@Override
	public IFilterByCredentialTagHandler getHandler(IServerContext cx) {
		// The handler is found by this object's class and id. If the registered handler is not an
		// IFilterByCredentialTagHandler, the cast throws ClassCastException.
		return (IFilterByCredentialTagHandler) cx.getModuleHandler(
				getObjectClass(), getId());
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.DynamicCredTag;
	}

	@Override
	public DynamicCredTagTO toDynamicCredTagTO() {
		return new DynamicCredTagTO(toBaseObjectTO());
	}
}
