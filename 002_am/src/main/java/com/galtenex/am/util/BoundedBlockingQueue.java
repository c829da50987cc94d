package com.galtenex.am.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue whose plain offer() waits for free space, up to a fixed time, instead of
 * failing at once. A ThreadPoolExecutor built on it makes submit() block the caller while the
 * queue is full, and reject the task only when no space frees up within that time.
 */
public class BoundedBlockingQueue<E> extends ArrayBlockingQueue<E> {

    private static final long serialVersionUID = 1L;

    private final long offerTimeoutMillis;

    /**
     * @param capacity the most elements the queue holds
     * @param offerTimeoutMillis how long offer(E) waits for space, in milliseconds
     */
    public BoundedBlockingQueue(int capacity, long offerTimeoutMillis) {
        super(capacity);
        this.offerTimeoutMillis = offerTimeoutMillis;
    }

    /**
     * @return false when the queue stayed full for the whole wait, or the wait was interrupted
     *         (the interrupt status is kept)
     */
    @Override
    public boolean offer(E e) {
        try {
            // Waits up to offerTimeoutMillis for space instead of returning false at once.
            return offer(e, offerTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that the InterruptedException cleared, so the thread
            // still sees it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
