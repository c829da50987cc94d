/*
 * Builds the producers and workers for migrating principals. Every unmarked principal ID, ordered
 * by login ID, is read into one ID queue shared by all producers. Producers and workers are linked
 * through a single bounded queue of Principal records: producers fetch principals in batches of
 * IDs, and workers consume them.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Principal;
import com.galtenex.accessmatrix.base.common.SqlResult;
import com.galtenex.accessmatrix.serviceapi.MainService;
import com.galtenex.am.util.BoundedBlockingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>UserModule class.</p>
 */
public class UserModule extends AbstractMigrationModule {

    private static final Logger log = LogManager.getLogger(UserModule.class);

    /**
     * <p>prepareProducersAndWorkers.</p>
     *
     * @param numOfProducers a int.
     * @param numOfWorkers a int.
     * @return a {@link ProducersMigrationWorkers} object.
     */
    @Override
    protected ProducersMigrationWorkers prepareProducersAndWorkers(
            int numOfProducers, int numOfWorkers) {
        MainService ms = null;
        // This MainService is used only for the ID query and is closed in finally, including when
        // setup fails; failures are rethrown as MigrationException with this module in the
        // message.
        try {
            ms = Helper.createValidMainService(serviceFactory, migrationCtx);
            SqlResult queryResult = Helper.querySqlUsingMs(ms,
                    "select prn_id from principals where mark_flag is NULL or mark_flag='' order by prn_login_id", null);
            // The whole ID list is read before producers start, so the logged count covers all
            // principals and producers only ever drain the queue.
            BlockingQueue<String> prnInfos = new LinkedBlockingQueue<>();
            while(queryResult.next()) {
                prnInfos.add(queryResult.getString(1));
            }
            log.info("There are " + prnInfos.size() + " principals to be migrated");
            BoundedBlockingQueue<Principal> queue =
                    new BoundedBlockingQueue<>(
                            50,
                            500L);
            List<UserProducer> producers = new ArrayList<>(numOfProducers);
            List<UserWorker> consumers = new ArrayList<>(numOfWorkers);
            // Zero producers or workers yields an empty list for that side.
            for (int i = 0; i < numOfProducers; i++) {
                UserProducer p = new UserProducer(migrationCtx, prnInfos, queue);
                producers.add(p);
            }
            for (int i = 0; i < numOfWorkers; i++) {
                UserWorker c = new UserWorker(migrationCtx, queue);
                consumers.add(c);
            }
            return new ProducersMigrationWorkers(producers, consumers);
        } catch (Exception e) {
            throw new MigrationException("Exception during migration, this=" + this, e);
        } finally {
            Helper.closeMainService(ms);
        }
    }

}
