/*
 * Thread factory that names each thread with a fixed prefix plus the next value of a counter
 * passed in by the caller, so factories sharing one AtomicInteger number their threads in a single
 * sequence.
 */
package com.galtenex.am.core.privpwd;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class UCMThreadFactory implements ThreadFactory{
	
	private String threadId = null;
	private AtomicInteger atomicInteger = null;
	
	public UCMThreadFactory(String threadId, AtomicInteger atomicInteger){
		this.threadId = threadId;
		this.atomicInteger = atomicInteger;
	}
	
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, threadId + "-" + atomicInteger.incrementAndGet());
	}
	
}
