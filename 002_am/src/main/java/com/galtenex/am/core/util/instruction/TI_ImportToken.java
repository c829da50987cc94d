package com.galtenex.am.core.util.instruction;

import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.SystemException;

public class TI_ImportToken extends AbstractTopLevelInstruction
{
	private ResultTO result;
	private InstructionBean instruction;

	@Override
	void init(InstructionBean bean)
	{
		this.instruction = bean;		
	}

	@Override
	public void cancel()
	{

	}

	/**
	 * Importing tokens through this instruction always fails, so getResult never gets past null.
	 */
	@Override
	public void commit()
	{
		throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
	}

	@Override
	public void execute()
	{

	}

	@Override
	public Object getObject()
	{
		return null;
	}
	
	@Override
	public ResultTO getResult()
	{
		return this.result;
	}

}
