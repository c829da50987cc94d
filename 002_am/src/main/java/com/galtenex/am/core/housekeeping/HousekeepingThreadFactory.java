/*
 * Names each new thread threadId-N, where N comes from the given counter. Factories sharing one
 * AtomicInteger therefore continue one sequence, and the first thread from a fresh counter gets
 * suffix -1.
 */
package com.galtenex.am.core.housekeeping;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HousekeepingThreadFactory implements ThreadFactory {
	private String threadId;
	private AtomicInteger atomicInteger;
	public HousekeepingThreadFactory(String threadId, AtomicInteger atomicInteger) {
		super();
		this.threadId = threadId;
		this.atomicInteger = atomicInteger;
	}
	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, threadId +"-"+ atomicInteger.incrementAndGet());
	}
}
