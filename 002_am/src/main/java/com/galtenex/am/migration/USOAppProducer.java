/*
 * Supplies application Obj records to workers. Each query call takes up to ten object IDs from the
 * shared ID queue and fetches them together through the application service with one IN search.
 * Several producers drain the same ID queue, and isDone reports completion once that queue is
 * empty.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.ObjCollection;
import com.galtenex.accessmatrix.base.common.QueryExpr;
import com.galtenex.accessmatrix.serviceapi.SearchCriteria;
import com.galtenex.accessmatrix.serviceapi.SearchResult;
import com.galtenex.am.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class USOAppProducer extends AbstractProducer<BlockingQueue<String>, Obj> {
    private static final Logger log = LogManager.getLogger(USOAppProducer.class);

    /**
     * <p>Constructor for USOAppProducer.</p>
     *
     * @param migrationCtx a MigrationContext object.
     * @param queryParams a {@link BlockingQueue} object.
     * @param buffer a {@link BlockingQueue} object.
     */
    public USOAppProducer(MigrationContext migrationCtx,
            BlockingQueue<String> queryParams, BlockingQueue<Obj> buffer) {
        super(migrationCtx, queryParams, buffer);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDone() {
        return queryParams.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    protected Collection<Obj> query() throws Exception {
        List<String> objIdToQuery = new ArrayList<>(10);
        // poll does not block, so a batch is shorter when the queue runs low or another producer
        // empties it first; with 23 IDs left and one producer, batches are 10, 10 and 3.
        for (int i = 0; i < 10; i++) {
            String objId = queryParams.poll();
            if (objId == null)
                break;
            objIdToQuery.add(objId);
        }
        return queryAM4(objIdToQuery);
    }

    private Collection<Obj> queryAM4(Collection<String> objIdsToQuery) throws Exception {
        // An empty batch, possible when the queue ran out between isDone and query, returns an
        // empty list without searching.
        if (objIdsToQuery.isEmpty())
            return Collections.emptyList();
        // stringJoin gets ',' and a single quote; the result, wrapped in parentheses, becomes the
        // value of the obj_id IN expression.
        String inExpr = "(" + TypeUtil.stringJoin(objIdsToQuery, ',', '\'') + ")";
        QueryExpr qe = new QueryExpr("obj_id", "IN", inExpr);
        SearchCriteria sc = new SearchCriteria();
        sc.setQueryExpr(qe);
        log.info("Querying USO application...");
        SearchResult sr = ms.getApplicationService().findByCriteria(sc);
        ObjCollection col = (ObjCollection) (Object) sr.getCollection();
        List<Obj> result = new LinkedList<>();
        // Elements come back untyped and are cast one by one into a new list.
        for (Object i : col) {
            result.add((Obj) i);
        }
        return result;
    }
}
