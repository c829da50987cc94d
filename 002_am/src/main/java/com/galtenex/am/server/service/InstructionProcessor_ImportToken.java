package com.galtenex.am.server.service;

import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Every call throws MethodNotSupported, and none of the arguments are read.
 */
public class InstructionProcessor_ImportToken implements InstructionProcessor {

	@Override
	public ResultTO process(IServerContext cx, String sessionToken,
			InstructionBean instruction, Map<String, String> params)
			throws BaseException {
		throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
	}

}
