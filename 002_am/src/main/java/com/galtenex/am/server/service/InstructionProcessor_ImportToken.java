/*
 * Passes the ImportToken instruction and params unchanged to InstructionEngine, using a session
 * restored from the session token, and returns the engine's result as is.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.instruction.InstructionEngine;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Runs the ImportToken instruction as the instruction engine does (TI_ImportToken).
 */
public class InstructionProcessor_ImportToken implements InstructionProcessor {

	@Override
	public ResultTO process(IServerContext cx, String sessionToken,
			InstructionBean instruction, Map<String, String> params)
			throws BaseException {
		// A new engine is built for each call, so no per-instance engine state carries over
		// between imports.
		return new InstructionEngine().process(Session.restore(sessionToken), instruction, params);
	}

}
