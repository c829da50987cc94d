/*
 * Declares a single operation that turns one instruction bean into a result.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Processes a single instruction bean.
 */
public interface InstructionProcessor {

    /**
     * Receives the raw session token rather than a session, together with the server context and
     * free-form parameters.
     */
    public ResultTO process(IServerContext ctx,
                    String sessionToken,
                    InstructionBean instruction,
                    Map<String, String> parameters)
                                    throws BaseException;

}
