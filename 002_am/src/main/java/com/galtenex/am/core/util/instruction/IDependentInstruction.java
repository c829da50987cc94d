/*
 * Contract for a dependent instruction: applies one child bean to its top-level instruction.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.dto.bean.InstructionBean;

public interface IDependentInstruction {

	public void exec(ITopLevelInstruction top, InstructionBean bean);
	
}
