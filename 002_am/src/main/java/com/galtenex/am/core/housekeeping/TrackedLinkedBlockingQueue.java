package com.galtenex.am.core.housekeeping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * 
 * This implementation can determine if all offered values have been polled and processed or NOT.
 * 
 */
public class TrackedLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {
	private static final long serialVersionUID		= 1L;

	private final Set<E>		trackedValues;
	private final AtomicBoolean	isLastOffer			= new AtomicBoolean(false);
	private final ReentrantReadWriteLock	pollLock	= new ReentrantReadWriteLock();

	public TrackedLinkedBlockingQueue(int capacity) {
		super(capacity);
		trackedValues = Collections.synchronizedSet(new HashSet<E>());
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		// After markLastOffer, offers return false without reaching the queue, so nothing can be
		// added once the producer has declared its last offer.
		return !isLastOffer.get() && super.offer(e, timeout, unit);
	}

	@Override
	public boolean offer(E e) {
		return !isLastOffer.get() && super.offer(e);
	}

	@Override
	public E poll() {
		pollLock.readLock().lock();
		try {
			final E value = super.poll();
			if (value != null) {
				// A value becomes tracked the moment it leaves the queue, so it is never absent from
				// both the queue and the tracked set while it is still being processed.
				trackedValues.add(value);
			}
			return value;
		} finally {
			pollLock.readLock().unlock();
		}
	}

	/**
	 * Method to poll the first value from the tracked queue.
	 */
	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		pollLock.readLock().lock();
		try {
			final E value = super.poll(timeout, unit);
			if (value != null) {
				trackedValues.add(value);
			}
			return value;
		} finally {
			pollLock.readLock().unlock();
		}
	}

	/**
	 * Method to remove the successfully processed value from the tracked queue.
	 * 
	 * @param value the value to be removed from the tracked values..
	 * @return boolean
	 */
	public boolean removeTrackedValue(E value) {
		// Only the first removal of a value returns true; values are held in a set, so duplicates
		// of the same value share one tracking entry.
		return trackedValues.remove(value);
	}

	public Collection<E> getTrackedValues() {
		// create a copy of the tracked values.
		return new ArrayList<E>(trackedValues);
	}

	public void markLastOffer() {
		isLastOffer.set(true);
	}

	/**
	 * Method to determined whether all the uuid record have been polled and processed.
	 * 
	 * @return boolean
	 */
	public boolean isAllProcessed() {
		// All three checks must hold: a queue that is empty only for now still reports false until
		// the last offer is marked and every polled value has been removed.
		pollLock.writeLock().lock();
		try {
			return isLastOffer.get() && trackedValues.isEmpty() && isEmpty();
		} finally {
			pollLock.writeLock().unlock();
		}
	}
}
