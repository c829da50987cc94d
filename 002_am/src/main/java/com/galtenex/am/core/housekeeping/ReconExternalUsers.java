/*
 * Reconciles external users with a producer/consumer pipeline: producers fill a bounded tracked
 * queue of String items that consumer threads drain. housekeep starts the consumers and then the
 * producers, waits on a latch until the producers have counted it down, tells each consumer to
 * stop, and then waits on a second latch for the consumers to finish.
 */
package com.galtenex.am.core.housekeeping;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class ReconExternalUsers extends AbstractHousekeepingFunction
{
	private static final Logger log = IHousekeepingFunction.Helper.getLogger(ReconExternalUsers.class);

	/**
	 * Capacity given to the single queue that all producers and consumers share.
	 */
	private int queueCapacity = 1000;
	/**
	 * These counts size both the lists and the latches, so each latch opens only after that many
	 * countdowns.
	 */
	private int numOfProducers = 1;
	private int numOfConsumers = 3;

	@Override
	public void housekeep()
	{
		TrackedLinkedBlockingQueue<String> inputQueue = new TrackedLinkedBlockingQueue<String>(queueCapacity);
		CountDownLatch producerLatch = new CountDownLatch(numOfProducers);
		List<ProducerForUserRecon<String>> producers = new ArrayList<ProducerForUserRecon<String>>(numOfProducers);
		// Create producer instances
		for (int i = 0; i < numOfProducers; i++)
		{
			producers.add(createProducer(this, inputQueue, producerLatch));
		}

		CountDownLatch consumerLatch = new CountDownLatch(numOfConsumers);
		List<ConsumerForUserRecon<String>> consumers = new ArrayList<ConsumerForUserRecon<String>>(numOfConsumers);
		// Create consumer instances
		for (int i = 0; i < numOfConsumers; i++)
		{
			consumers.add(createConsumer(this, inputQueue, consumerLatch));
		}

		List<Thread> consumerThreads = new ArrayList<Thread>(numOfConsumers);
		// Start all consumers
		for (int index = 0; index < consumers.size(); index++)
		{
			Thread t = new Thread(consumers.get(index), "AM ReconConsumer-" + index);
			consumerThreads.add(t);
			t.start();
		}

		List<Thread> producerThreads = new ArrayList<Thread>(numOfProducers);
		// Start all producers
		for (int index = 0; index < producers.size(); index++)
		{
			Thread t = new Thread(producers.get(index), "AM ReconProducer-" + index);
			producerThreads.add(t);
			t.start();
		}

		try
		{
			// Wait until all producers are finished
			producerLatch.await();
		}
		catch (InterruptedException e)
		{
			log.error("Interrupted while waiting for producer latch, stopping consumers", e);
		}

		// Once the producers are done, tell all consumers to stop
		for (ConsumerForUserRecon<?> c : consumers)
		{
			c.stop();
		}

		// Wait until consumers are finished
		try
		{
			consumerLatch.await();
		}
		catch (InterruptedException e)
		{
			log.error("Interrupted while waiting for consumer latch", e);
		}
	}

	/**
	 * Protected factory hooks that a subclass can override to supply other producer or consumer
	 * types sharing the same queue and latch.
	 */
	protected ProducerForUserRecon<String> createProducer(AbstractHousekeepingFunction housekeepingFunc,
			TrackedLinkedBlockingQueue<String> buffer, CountDownLatch latch)
	{
		return new UserReconUUIDProducer(housekeepingFunc, buffer, latch);
	}

	protected ConsumerForUserRecon<String> createConsumer(AbstractHousekeepingFunction housekeepingFunc,
			TrackedLinkedBlockingQueue<String> buffer, CountDownLatch latch)
	{
		return new UserReconConsumer(housekeepingFunc, buffer, latch);
	}
}
