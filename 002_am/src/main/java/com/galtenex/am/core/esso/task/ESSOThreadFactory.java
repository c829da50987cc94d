/*
 * Names each new thread threadId-n, where n is the shared counter after incrementing. A counter
 * starting at 0 yields threadId-1, threadId-2 and so on.
 */
package com.galtenex.am.core.esso.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ESSOThreadFactory implements ThreadFactory {
	private String threadId;
	private AtomicInteger atomicInteger;
	public ESSOThreadFactory(String threadId, AtomicInteger atomicInteger) {
		super();
		this.threadId = threadId;
		this.atomicInteger = atomicInteger;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable,threadId+"-"+atomicInteger.incrementAndGet());
	}

}
