/*
 * Assigns tokens to a user: init turns the instruction into a CmdAssignToken through
 * TokenAssignmentInstruction, commit saves that command with a new GenericRepository, and
 * isHandled lets TokenAssignmentInstruction claim the nested instructions it uses.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.tokenmgmt.CmdAssignToken;
import com.galtenex.am.core.tokenmgmt.TokenAssignmentInstruction;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;

public class TI_TokenAssignmentInstructionForUser extends AbstractTopLevelInstruction
		implements ITopLevelInstruction.HandlesDependentInstruction {

	private CmdAssignToken cmd;
	private ResultTO result;

	@Override
	void init(InstructionBean bean) {
		this.cmd = TokenAssignmentInstruction.newInstance(bean).prepareCmd(getParams());
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		GenericRepository gr = new GenericRepository();
		Result r = gr.save(getSession(), cmd);
		// If save returns null, or before commit, result stays null; an AuthenticationException
		// from the conversion is rethrown as JavaRuntimeException with its message.
		if (r != null)
			try {
				result = r.toResultTO();
			} catch (AuthenticationException e) {
				throw new SystemException.JavaRuntimeException(e.getMessage(), e);
			}
	}

	@Override
	public void execute() {
	}

	@Override
	public Object getObject() {
		// Returns the prepared command, not a token or a user.
		return cmd;
	}

	@Override
	public ResultTO getResult() {
		return result;
	}

	@Override
	public boolean isHandled(InstructionBean b) {
		return TokenAssignmentInstruction.isHandled(b);
	}
}
