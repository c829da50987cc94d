package com.galtenex.am.core.housekeeping;

import com.galtenex.am.dto.exception.SystemException;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Producer that fills a bounded buffer with inputs for consumers until done,
 * then marks the last offer and counts down the latch.
 */
public abstract class ProducerForUserRecon<V> implements Runnable {
    /**
     * Fills a shared bounded buffer until isDone() returns true, then marks the last offer so
     * consumers know to stop.
     */
    private static final Logger log=LogManager.getLogger(ProducerForUserRecon.class) ;
    private final TrackedLinkedBlockingQueue<V> buffer;
    private final CountDownLatch latch;
    private final AbstractHousekeepingFunction housekeepingFunc;
    
    public ProducerForUserRecon( AbstractHousekeepingFunction housekeepingFunc , TrackedLinkedBlockingQueue<V> buffer, CountDownLatch latch)
    { 
        this.buffer=buffer;
        this.latch=latch;
        this.housekeepingFunc= housekeepingFunc ;
    }
        
    @Override
    public void run() {
        try {
            while(!isDone()) {
                final Collection<V> values;
                try {
                    values=produce();
                 } catch(Throwable t) {
                        throw new SystemException.JavaRuntimeException("Failed to produce inputs",t);
                 }
                // A null batch is skipped and the loop asks isDone() again, so produce() may
                // return null while it still has nothing to give.
                if(values==null) continue;
                putIntoBuffer(values);
            }
            log.info("Producer: done");
            // Reached only after a normal finish; if production fails the last offer is never
            // marked.
            buffer.markLastOffer();
        } catch(Throwable t) {
            log.error("Exception occured, msg="+t.getMessage(), t);
            return;
        } finally {
            // Counts down whether production succeeded or failed, so a thread waiting on the latch
            // is always released.
            latch.countDown();
        }
    }
    
    private void putIntoBuffer( final Collection<V> values) {
        if(log.isDebugEnabled()) log.debug("Putting into buffer, size="+values.size());
        int count=0; final int size=values.size();
        for(V i:values) {
            count++;
            if(log.isTraceEnabled()) {
                log.trace("Putting into buffer, #"+count+" of "+size);
            }
             
            try {
                int retries=0;
                // Waits up to 60 seconds per attempt and retries with no limit while consumers
                // stay behind; only an interrupt ends the wait.
                while(!buffer.offer(i, 60L, TimeUnit.SECONDS)) {
                    retries++;
                    if(log.isTraceEnabled()) {
                        log.trace("Queue is full for too long, retrying #"+retries);
                    }
                }
            } catch(InterruptedException e) {
                throw new SystemException.JavaRuntimeException("Exception when putting UUID into queue",e);
            }
        }
        if(log.isDebugEnabled()) log.debug("Buffer remaining capacity="+buffer.remainingCapacity());
    }
    
    /**
     * @return a collection of inputs for consumer, may go over the capacity (correspondingly slows
     *         the putting) or may be less (the consumer may be slow). If n inputs needed then produce n inputs.
     */
    protected abstract Collection<V> produce();
    
    protected abstract boolean isDone();
    
}
