/*
 * A base class for background tasks that split their work across a thread pool. taskRun asks the
 * subclass's preProcess for the work items and splits them into batches. It runs each batch
 * through the subclass's process on a fixed pool of getMaxThreadPool threads, waits up to
 * getThreadPoolTimeout milliseconds, then calls postProcess. The counter aI is shared by every
 * batch and handed to postProcess, so subclasses can tally results across threads. How items are
 * batched depends on the type of the first item.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.server.IScheduledTask;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public abstract class UCMBackgroundTask implements IUCMBackgroundTask {

    private Logger logger = Logger.getLogger(UCMBackgroundTask.class);

    @Override
    public void taskRun(IScheduledTask.IExecutionContext context) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMBackgroundTask.taskRun");

        logger.info("Initializing variable");

        long startTime = System.currentTimeMillis();
        StringWriter stringWriter = new StringWriter();
        // Computed before any work as the context's actual execution time plus getPeriod().
        Date nextExecutionTime = new Date(getNextExecTime(context));
        // An AtomicInteger because every pool thread may update it at the same time.
        AtomicInteger aI = new AtomicInteger(0);

        logger.info("preProcess started");
        List<?> objects = preProcess(context, startTime, stringWriter, nextExecutionTime);
        logger.info("preProcess successfully");

        // With no objects, no pool is created, but postProcess still runs.
        if (objects == null || objects.size() <= 0) {
            logger.info("Object is not found");
        } else {
            List<List<?>> objCollections = new ArrayList<>();

            // The whole list is judged by its first element, and the cast is unchecked.
            if (objects.get(0) instanceof UCMCredentialTO) {
                List<UCMCredentialTO> credentialTOs = (List<UCMCredentialTO>) objects;

                logger.info("Grouping credentials");
                /* Grouping credentials with its Target Rsc UUID */
                Comparator<UCMCredentialTO> comp = new Comparator<UCMCredentialTO>() {
                    @Override
                    public int compare(UCMCredentialTO o1, UCMCredentialTO o2) {
                        // Sorted in descending order of target resource UUID, so credentials of
                        // the same resource end up next to each other.
                        return o2.getTargetResourceUUID().compareTo(o1.getTargetResourceUUID());
                    }
                };

                Collections.sort(credentialTOs, comp);

                List<UCMCredentialTO> listParts = new ArrayList<>();
                // The walk starts a new batch whenever the UUID differs from the previous
                // element's. Example: sorted UUIDs [c, c, a] give batches [c, c] and [a].
                UCMCredentialTO credComp = credentialTOs.iterator().next();

                for (UCMCredentialTO cred : credentialTOs) {
                    if (cred.getTargetResourceUUID().equals(credComp.getTargetResourceUUID())) {
                        listParts.add(cred);
                    } else {
                        objCollections.add(listParts);
                        listParts = new ArrayList<>();
                        listParts.add(cred);
                    }

                    credComp = cred;
                }

                // The last open batch is added after the loop.
                objCollections.add(listParts);
                logger.info("Grouping credentials successful");
            } else if (objects.get(0) instanceof IBaseObject) {
                // Each base object becomes its own single-item batch.
                for (int nI = 0; nI < objects.size(); nI++) {
                    List<IBaseObject> obj = new ArrayList<>();
                    obj.add((IBaseObject) objects.get(nI));
                    objCollections.add(obj);
                }
            } else {
                // Integer division: 30 items give 30 / 5 = 6, which is more than 5. The list is
                // then cut into [0,5), [5,10), [10,15), [15,20) and [20,30), the last slice taking
                // the rest. 29 items or fewer stay as one batch. The slices are subList views of
                // the original list.
                if (objects.size() / 5 > 5) {
                    for (int i = 0; i < 5; i++) {
                        List<?> object = objects.subList(i * 5, (i == 4) ? objects.size() : (i * 5) + 5);
                        objCollections.add(object);
                    }
                } else {
                    objCollections.add(objects);
                }
            }

            logger.info("Thread pool starts");

            // This counter goes only to UCMThreadFactory and is separate from aI.
            AtomicInteger atomicInteger = new AtomicInteger(0);

            ExecutorService executorService = Executors.newFixedThreadPool(
                getMaxThreadPool(), new UCMThreadFactory(taskGetId() + " Thread Pool", atomicInteger));

            for (final List<?> objTos : objCollections) {
                executorService.submit(new Threading(objTos, aI));
            }

            // shutdown stops new submissions; batches already submitted keep running.
            executorService.shutdown();

            try {
                // If the batches do not finish within the timeout, shutdownNow interrupts them.
                // postProcess runs either way.
                if (!executorService.awaitTermination(getThreadPoolTimeout(), TimeUnit.MILLISECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (Exception e) {
                // An interrupted wait is only logged, and the pool is not forced to stop.
                logger.error("Failed to stop thread pool for task : " + taskGetId() + ". Message : " +
                             e.getLocalizedMessage());
            }

            logger.info("Thread pool stops");
        }

        logger.info("starting postProcess");

        // Measured after the pool has finished or timed out, before postProcess runs.
        long elapsedTime = System.currentTimeMillis() - startTime;
        postProcess(context, startTime, elapsedTime, stringWriter, nextExecutionTime, aI);

        logger.info("postProcess successful");
        ml.exit();
    }

    public abstract List<?> preProcess(IScheduledTask.IExecutionContext context, long startTime, StringWriter stringWriter, Date nextExecutionTime);

    public abstract void process(List<?> object, AtomicInteger aI);

    public abstract void postProcess(IScheduledTask.IExecutionContext context, long startTime, long elapsedTime, StringWriter stringWriter, Date nextExecutionTime, AtomicInteger aI);

    public abstract int getMaxThreadPool();

    public abstract long getThreadPoolTimeout();

    private long getNextExecTime(IScheduledTask.IExecutionContext context) {
        long actual = context.getActualExecutionTime();
        long longPeriod = this.getPeriod();
        return actual + longPeriod;
    }

    /**
     * A non-static inner class, so each batch can call the enclosing task's process and logger.
     */
    class Threading implements Runnable {
        private List<?> objects;
        private AtomicInteger aI;

        public Threading(List<?> objects, AtomicInteger aI) {
            this.objects = objects;
            this.aI = aI;
        }

        @Override
        public void run() {
            MethodLogger ml = MethodLogger.enter(logger, "UCMBackgroundTask.Threading.run");

            // With submit, an exception thrown by process is kept in the discarded Future rather
            // than thrown here, and ml.exit is not reached.
            process(objects, aI);

            ml.exit();
        }

    }
}
