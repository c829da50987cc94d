package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Top level instructions extends this
 */
public abstract class AbstractTopLevelInstruction implements ITopLevelInstruction {
	
	/**
	 * Context is only set by the final init(cx, session, bean, params); before that call, every
	 * getter returns null.
	 */
	private IServerContext cx;
	private ISession session;
	private Map<String,String> params;
		
	
	/**
	 * Should never need to override this
	 * Override the abstract init method to do custom initialization
	 */
	@Override
	public final void init(IServerContext cx, ISession session, InstructionBean bean, Map<String,String> params) {
		this.cx = cx;
		this.session = session;
		this.params = params;
		// Runs last, so a subclass init(bean) can already use getServerContext(), getSession() and
		// getParams().
		init(bean);
	}

	/**
	 * Implement this to do any custom init you need, from the supplied InstructionBean.
	 */
	 abstract void init(InstructionBean bean) ;
	
	@Override
	public final IServerContext getServerContext() {
		return cx;
	}

	@Override
	public final ISession getSession() {
		return session;
	}

	@Override
	public final Map<String,String> getParams() {
		return params;
	}

}
