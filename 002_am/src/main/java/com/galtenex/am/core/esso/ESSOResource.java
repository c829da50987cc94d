/*
 * Wraps the generic transfer object from BaseObject in an ESSOResourceTO, and toESSOResourceTO
 * returns that same object by casting it.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ESSOResourceTO;
import com.galtenex.am.infra.BaseObject;

public class ESSOResource extends BaseObject implements IESSOResource
{

	private static final long serialVersionUID = 1L;
	
	@Override
	public ESSOResourceTO toESSOResourceTO() {
		return (ESSOResourceTO) toBaseObjectTO();
	}
	
	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO to = super.toBaseObjectTO();
		return new ESSOResourceTO(to);
	}
}
