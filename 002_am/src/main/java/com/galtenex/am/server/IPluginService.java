package com.galtenex.am.server;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.exception.BaseException;

/**
 * Plugin Service Interface.
 * 
 */
public interface IPluginService extends IPlugin {

    /**
     * Execute Service Operation.
     * 
     * @param serverContext ServerContext.
     * @param session ISession.
     * @param args arguments.
     * @return Object
     * @throws BaseException.
     */
    Object execute(IServerContext serverContext, ISession session, Object[] args) throws BaseException;

}
