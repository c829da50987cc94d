package com.galtenex.am.core.housekeeping;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>
 * ConsumerForUserRecon class, for user recon enqueuing.
 * 
 * @param <V> value type of the queue/buffer
 */
public abstract class ConsumerForUserRecon<V> implements Runnable {

	/** a static log4j logger for this class */
	private static final Logger log = LogManager.getLogger(ConsumerForUserRecon.class);

	protected abstract void process(V value);	
	protected abstract void finish();
	
	 /**
     * This interface specifies a method verify() to be implemented by subclasses on need.
     * 
     * @param <V> value type which to be verified on process() by this implemented class otherwise identical 
     * with ConsumerForUserRecon.<V>
     */
    public interface Verificator<V> {
        void verify(V value);
    }

    private final TrackedLinkedBlockingQueue<V> buffer;
    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    private final CountDownLatch latch;
    private final AbstractHousekeepingFunction housekeepingFunc;
    
    /**
     * @param houseKeepingFunc AbstractHousekeepingFunction instance
     * @param buffer the buffer or queue
     * @param latch counted down once this consumer has finished running
     */
    public ConsumerForUserRecon(AbstractHousekeepingFunction houseKeepingFunc, TrackedLinkedBlockingQueue<V> buffer, CountDownLatch latch) {
        this.buffer = buffer;
        this.latch = latch;
        this.housekeepingFunc = houseKeepingFunc;
    }
    
    /**
     * Whether process or verify fails, the error is only logged, so one bad value never stops the
     * consumer loop.
     */
    protected void runInternal(V value, String valueString) {
        try {
            process(value);

            // Verification runs after the value has been processed, if the subclass supports it
            if (this instanceof Verificator) {
                @SuppressWarnings("unchecked")
                Verificator<V> verificator = (Verificator<V>) this;
                verificator.verify(value);
            }
        }
        catch (Throwable t) {
            try {
                log.error("Error on " + valueString + ", writing it to failure log", t);
            }
            catch (Throwable t2) {
                log.error("Failed to write failure: " + valueString, t2);
            }
        }
        finally {
            // Always remove the value from the tracked queue, also on failure
            buffer.removeTrackedValue(value);
        }
    }

    @Override
    public void run() {
        try {
            // After stop() the loop still keeps running until the buffer is empty, so values
            // queued before stopping are processed.
            while (!isStopped.get() || !buffer.isEmpty()) {
                V value = consumeFromBuffer();
                String valueString = String.valueOf(value);
                // A null value means the five-second poll timed out or was interrupted, and the
                // loop just checks its condition again.
                if (value != null) {
                    runInternal(value, valueString);
                }
            }

            log.info("is stopped, finishing...");
            finish();
        }
        catch (Throwable t) {
            log.error("Exception occured, msg=" + t.getMessage(), t);
        }
        finally {
            // The latch is counted down on every exit path, including when finish() throws, so a
            // thread waiting on it is always released.
            latch.countDown();
        }
    }
    
    private V consumeFromBuffer() {
        V value = null;
        try {
            // Wait a bit to make sure that some items have been queued in the buffer,
            // so that it won't be very easy to reach the end of buffer queue and to
            // quit before buffer has been filled with new items
            value = buffer.poll(5000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            // The interrupt flag is not restored here, so the loop goes on polling afterwards.
            log.warn("Interrupted, msg=" + e.getMessage(), e);
        }
        return value;
    }
    
    public void stop() {
        // This only sets a flag; the consumer notices it after the current poll returns, which can
        // take up to five seconds.
        isStopped.set(true);
    }

}
