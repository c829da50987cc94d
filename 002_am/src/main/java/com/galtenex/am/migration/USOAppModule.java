/*
 * Builds the producers and workers for migrating applications. It reads the ID of every unmarked
 * object of type 'S', ordered by name, into one ID queue shared by all producers. Producers and
 * workers are linked through a single bounded queue of Obj records: producers turn batches of IDs
 * into Obj records, and workers consume them.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.SqlResult;
import com.galtenex.accessmatrix.serviceapi.MainService;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.BoundedBlockingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class USOAppModule extends AbstractMigrationModule {
    private static final Logger log = LogManager.getLogger(USOAppModule.class);
    /** {@inheritDoc} */
    @Override
    protected ProducersMigrationWorkers prepareProducersAndWorkers(int numOfProducers,
            int numOfConsumers) {
        MainService ms = null;
        // The MainService opened here serves only this ID query and is closed in the finally block
        // whether or not setup succeeds; any failure is rethrown wrapped as a runtime exception.
        try {
            ms = Helper.createValidMainService(serviceFactory, migrationCtx);
            SqlResult queryResult = Helper.querySqlUsingMs(ms,
                    "select obj_id from objects where obj_type='S' AND (mark_flag is NULL or mark_flag='') order by obj_name", new Object[0]);
            // All IDs are loaded before any producer is created, so the logged count is the full
            // number of applications.
            BlockingQueue<String> objIds = new LinkedBlockingQueue<>();
            while(queryResult.next()) {
                objIds.add(queryResult.getString(1));
            }
            log.info("There are " + objIds.size() + " apps to be migrated");
            BoundedBlockingQueue<Obj> queue = new BoundedBlockingQueue<>(50, 60000L);
            List<USOAppProducer> producers = new ArrayList<>(numOfProducers);
            List<USOAppWorker> consumers = new ArrayList<>(numOfConsumers);
            for (int i = 0; i < numOfProducers; i++) {
                USOAppProducer p = new USOAppProducer(migrationCtx, objIds, queue);
                producers.add(p);
            }
            for (int i = 0; i < numOfConsumers; i++) {
                USOAppWorker c = new USOAppWorker(migrationCtx, queue);
                consumers.add(c);
            }
            return new ProducersMigrationWorkers(producers, consumers);
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(
                    "Exception during migration, this=" + this, e);
        } finally {
            Helper.closeMainService(ms);
        }
    }

}
