package com.galtenex.am.core;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.BulkJobContext;
import com.galtenex.am.server.IServerContext;

/**
 * Job handler interface definition.
 *
 */
public interface IBulkJobHandler {

    /**
     * Execute the job thru the bulk job context.
     *
     * @param context the bulk job context
     */
    public void execute(final BulkJobContext context);

    /**
     * Check authorization.
     *
     * @param serverContext IServerContext
     * @param session ISession
     * @param bulkJob IBulkJob
     */
    public void checkAuthorization(final IServerContext serverContext, ISession session, IBulkJob bulkJob);

    /**
     * Get job result. The concrete <code>IBulkJobHandler</code> may interpret the job result stored
     * in JobResult and returns proper transfer objects. Client can fetch the transfer objects
     * from the server by calling <code>IBulkJobService.queryBulkJobResult</code> method.
     *
     * @param serverContext IServerContext
     * @param session ISession
     * @param bulkJob IBulkJob
     * @return the result
     */
    public ITransferObject getResult(final IServerContext serverContext, ISession session, IBulkJob bulkJob);

}
