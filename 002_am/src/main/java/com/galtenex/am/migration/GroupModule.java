/*
 * Prepares the group migration. It first reads from AM4 the ids of all groups whose mark_flag is
 * null or empty, ordered by group name, into an unbounded queue. It then builds the requested
 * number of GroupProducers, which share that id queue, and GroupWorkers, which share one bounded
 * group buffer. The MainService used for the id query is closed before the threads run, and each
 * thread later opens its own.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Group;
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

public class GroupModule extends AbstractMigrationModule {

	private static final Logger log = LogManager.getLogger(GroupModule.class);

	@Override
	protected ProducersMigrationWorkers prepareProducersAndWorkers(int numOfProducers, int numOfConsumers) {
		MainService ms = null;
		try {
			ms = Helper.createValidMainService(serviceFactory, migrationCtx);
			SqlResult queryResult = Helper.querySqlUsingMs(ms, "select grp_id from groups where mark_flag is NULL or mark_flag='' order by grp_name" , null);

			// Filled completely before any producer starts, so a producer's isDone check only
			// needs to see this queue empty.
			BlockingQueue<String> grpInfos = new LinkedBlockingQueue<String>();
			while (queryResult.next()) {
				grpInfos.add(queryResult.getString(1));
			}
			log.info("There are " + grpInfos.size() + " groups to be migrated");

			// Carries fetched groups from producers to workers; its bound keeps producers from
			// reading far ahead of the workers.
			BoundedBlockingQueue<Group> queue = new BoundedBlockingQueue<Group>(50, 5000L);

			List<GroupProducer> producers = new ArrayList<GroupProducer>(numOfProducers);
			List<GroupWorker> consumers = new ArrayList<GroupWorker>(numOfConsumers);

			for (int i = 0; i < numOfProducers; ++i) {
				// Every producer gets the same id queue, and poll removes each id, so each group
				// is fetched by one producer only.
				GroupProducer p = new GroupProducer(migrationCtx, grpInfos, queue);
				producers.add(p);
			}

			for (int i = 0; i < numOfConsumers; ++i) {
				GroupWorker c = new GroupWorker(migrationCtx, queue);
				consumers.add(c);
			}

			return new ProducersMigrationWorkers(producers, consumers);
		} catch (Exception e) {
			// The finally block still closes the MainService after this wrapping exception is
			// thrown.
			throw new SystemException.JavaRuntimeException("Exception during migration, this=" + this, e);
		} finally {
			Helper.closeMainService(ms);
		}
	}
}
