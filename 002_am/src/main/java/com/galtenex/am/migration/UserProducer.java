/*
 * Supplies Principal records to workers. Each query call takes up to ten principal IDs from the ID
 * queue shared with other producers and loads them with one IN search through the principal
 * service. isDone reports completion once the shared ID queue is empty.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Principal;
import com.galtenex.accessmatrix.base.common.PrincipalCollection;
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

/**
 * The Producer. Responsible to produce the Principal details using paging from AM4 database.
 */
public class UserProducer extends AbstractProducer<BlockingQueue<String>, Principal> {
    private static final Logger log = LogManager.getLogger(UserProducer.class);

    /**
     * <p>Constructor for UserProducer.</p>
     *
     * @param migrationCtx a {@link com.galtenex.am.migration.MigrationContext} object.
     * @param queryParams a {@link java.util.concurrent.BlockingQueue} object.
     * @param buffer a {@link BlockingQueue} object.
     */
    public UserProducer(MigrationContext migrationCtx,
            BlockingQueue<String> queryParams, BlockingQueue<Principal> buffer) {
        super(migrationCtx, queryParams, buffer);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDone() {
        return queryParams.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    protected Collection<Principal> query() throws Exception {
        List<String> prnIdToQuery = new ArrayList<>(10);
        // poll never blocks, so if the queue runs low or other producers take the last IDs, this
        // batch is smaller; with 25 remaining IDs and one producer, batches are 10, 10 and 5.
        for (int i = 0; i < 10; i++) {
            String prnId = queryParams.poll();
            if (prnId == null)
                break;
            prnIdToQuery.add(prnId);
        }
        return queryAM4(prnIdToQuery);
    }

    private Collection<Principal> queryAM4(Collection<String> prnIdsToQuery) throws Exception {
        // The ID queue can empty between isDone and query, giving an empty batch that returns an
        // empty list with no search.
        if (prnIdsToQuery.isEmpty())
            return Collections.emptyList();
        // stringJoin gets ',' and a single quote; the result in parentheses becomes the value of
        // the prn_id IN expression.
        String inExpr = "(" + TypeUtil.stringJoin(prnIdsToQuery, ',', '\'') + ")";
        QueryExpr qe = new QueryExpr("prn_id", "IN", inExpr);
        SearchCriteria sc = new SearchCriteria();
        sc.setQueryExpr(qe);
        log.info("Querying principals...");
        SearchResult sr = ms.getPrincipalService().findByCriteria(sc);
        PrincipalCollection col = (PrincipalCollection) (Object) sr.getCollection();
        List<Principal> result = new LinkedList<>();
        // The collection is iterated untyped, and each element is cast to Principal into a new
        // list.
        for (Object i : col) {
            result.add((Principal) i);
        }
        return result;
    }
}
