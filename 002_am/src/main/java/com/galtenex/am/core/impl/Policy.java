/*
 * A server-side policy object that reports itself as ObjectClass.Policy, converts itself into a
 * PolicyTO for transfer, and obtains an editable copy through the server's update service. Merging
 * and the rest of the state handling come from BaseObject.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PolicyTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

public class Policy extends BaseObject implements IEditablePolicy, IsSerializable, IHasTO {
	private static final long serialVersionUID = 1L;
	public static final String className = "com.galtenex.am.core.impl.Policy";

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Policy;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public IEditablePolicy edit() {
		// Uses the J2seServerContext singleton and its server session rather than a caller's
		// session, and casts the update service's result to IEditablePolicy.
		BaseServerContext cx = J2seServerContext.getInstance();
		return (IEditablePolicy) cx.getUpdateService().edit(cx.getServerSession(), this, null);
	}

	@Override
	public PolicyTO toPolicyTO() {
		// The cast holds because toBaseObjectTO below always returns a PolicyTO.
		return (PolicyTO) toBaseObjectTO();
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		return new PolicyTO(super.toBaseObjectTO());
	}

	@Override
	public void merge(ITransferObject to) {
		super.merge(to);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Produces text such as "Policy: u1/p1", with ", handler=H" appended only when a handler
		// class is set.
		buf.append(getObjectClass() + ": " + getUUID() + "/").append(getId());

		if (getHandlerClass() != null) {
			buf.append(", handler=" + getHandlerClass());
		}
		return buf.toString();
	}
}
