package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Instructions are used to process requests containing hierarchical information.
 * 
 * TopLevelInstructions are used as main point of decoding the request, and may collect "sub commands" from dependent instructions.
 */
public interface ITopLevelInstruction {
	
	/**
	 * This is implemented for you - the abstract base implementation calls the implementation method init(bean)
	 * 
	 * @param cx
	 * @param session
	 * @param bean the root node for this instruction
	 * @param params optional params - for instance you might supply a "simulation" flag
	 */
	public void init(IServerContext cx, ISession session, InstructionBean bean, Map<String, String> params);

	public IServerContext getServerContext();
	public ISession getSession();
	/**
	 * The object being built or changed; dependent instructions cast it to the type they expect.
	 */
	public Object getObject();
	/**
	 * Optional params
	 */
	public Map<String, String> getParams();
	
	/**
	 * Performs all processing up to the point where we actually commit.
	 */
	public void execute() throws BaseException;

	/**
	 * If something goes wrong we just throw an exception, ie. do not attempt to rollback here.
	 * The caller shall invoke cancel if this method fails.
	 */
	public void commit() throws BaseException;
	
	/**
	 * Called by the engine whenever processing did not reach a successful commit, including
	 * failures in init or execute.
	 */
	public void cancel();

	/**
	 * Optional sub cmds
	 */
	public static interface SupportsSubCommands {
		public void add(ICommand cmd);
	}
	
	/**
	 * Optional - for top level instructions that handle sub instructions on their own
	 *
	 */
	public static interface HandlesDependentInstruction {
		/**
		 * Returning true means the engine skips its own lookup for that dependent instruction.
		 */
		public boolean isHandled(InstructionBean bean); 
	}
	
	/**
	 * @return null if there is no result to return
	 */
	public ResultTO getResult();
	
}
