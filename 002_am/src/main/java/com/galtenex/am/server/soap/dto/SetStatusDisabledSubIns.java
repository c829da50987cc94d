/*
 * Carries no data; toBean() yields a setStatusDisabled instruction bean with no parameters.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.InstructionBean;

public class SetStatusDisabledSubIns extends SubInstruction
{
	@Override
	public InstructionBean toBean()
	{
		InstructionBean b = new InstructionBean();
		b.setName("setStatusDisabled");
		return b;
	}
}
