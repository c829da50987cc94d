/*
 * Defines an editable tag that converts itself to a DynamicCredTagTO and, given a server context,
 * yields a handler whose Criterion filters credentials by this tag.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.dto.bean.DynamicCredTagTO;
import com.galtenex.am.server.IServerContext;

public interface IDynamicCredTag extends IEditableBaseObject {

	public DynamicCredTagTO toDynamicCredTagTO();
	
	/**
	 * Obtain a IFilterByCredentialTagHandler for this tag
	 */
	public IFilterByCredentialTagHandler getHandler(IServerContext serverContext);


}
