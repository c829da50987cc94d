/*
 * Runs CSV-driven import or export jobs, each on its own thread, and reports how they end. Each
 * public run method builds or receives a CsvSource and hands it to startNewJob. startNewJob picks
 * a processor factory from the params, wraps everything in a Runner and starts a thread. Sync
 * variants join that thread, while async ones register the job in the EhCacheJobRepository so
 * queryJob and terminateJob can find it by id later. The Runner drives the engine, records
 * completion or termination, progress and result on the shared Job, and closes the source.
 * checkExceptions then rethrows any failure recorded on a terminated job.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.EhCacheJobRepository;
import com.galtenex.am.core.impl.Job;
import com.galtenex.am.dto.bean.JobTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.uix.CsvLineProcessor;
import com.galtenex.am.util.uix.CsvLineProcessor.Context;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSink;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSource;
import com.galtenex.am.util.uix.CsvLineProcessor.Engine;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessingException;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessorFactory;
import com.galtenex.am.util.uix.CsvLineProcessor.RowListener;
import com.galtenex.am.util.uix.ExportProcessorFactoryInfraEdition;
import com.galtenex.am.util.uix.ImportProcessorFactoryInfraEdition;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * CSV based provisioning adapter for running provisioning job.
 */
public class CSVBasedProvisioningService {

    private static final Logger log = LogManager.getLogger(CSVBasedProvisioningService.class);

    /**
     * Server context taken from the J2seServerContext singleton; startNewJob accepts it being null
     * and then uses a fixed server id prefix.
     */
    private IServerContext ctx;

    public CSVBasedProvisioningService() {
        this.ctx = J2seServerContext.getInstance();
    }

    /**
     * Checks job status and throws exception if terminated on exception. Throws
     * maintaining hierarchy of exception. Processing exception is never thrown
     * outside.
     */
    private void checkExceptions(Job job) throws BaseException {
        // Only a job in Terminated status carries a failure to report; for async starts this check
        // runs right after the thread is started, so it reports only failures already recorded by
        // then.
        if (job.getStatus() != JobTO.Status.Terminated) {
            return;
        }

        // BaseException and BaseRuntimeException are rethrown as they are, so callers can still
        // catch the specific subclass; any other recorded exception is wrapped in
        // UpdateException.OtherReasons, and a terminated job with no exception returns quietly.
        if (job.getException() instanceof BaseException) {
            BaseException be = (BaseException) job.getException();
            throw be;
        }
        if (job.getException() instanceof BaseRuntimeException) {
            throw (BaseRuntimeException) job.getException();
        }
        if (job.getException() != null) {
            throw new UpdateException.OtherReasons("Runtime exception: " + job.getException(),
                    job.getException());
        }
    }

    public Job runJobSync(ISession session,
                    CsvSource src,
                    CsvSink sink,
                    Map<String, String> params)
                                    throws BaseException {
        // Blocks until the job thread ends, so checkExceptions sees the final status and any
        // failure is thrown here.
        Job job = startNewJob(session, false, src, sink, params);
        checkExceptions(job);
        return job;
    }

    public Job runJobSync(ISession session,
                    String[][] csvData,
                    CsvSink sink,
                    Map<String, String> params)
                                    throws BaseException {
        // The in-memory rows are wrapped as a source; from here on it behaves like the CsvSource
        // variant.
        CsvSource src = CsvLineProcessor.getCsvSource(csvData);
        Job job = startNewJob(session, false, src, sink, params);
        checkExceptions(job);
        return job;
    }

    /**
     * @return the started job
     */
    public Job runJobAsync(ISession session,
                    CsvSource src,
                    CsvSink sink,
                    Map<String, String> params)
                                    throws BaseException {
        // Returns as soon as the thread is started; the caller follows status and progress through
        // queryJob with the job id.
        Job job = startNewJob(session, true, src, sink, params);
        checkExceptions(job);
        return job;
    }

    /**
     * @return the started job
     */
    public Job runJobAsync(ISession session,
                    String[][] csvData,
                    CsvSink sink,
                    Map<String, String> params)
                                    throws BaseException {
        CsvSource src = CsvLineProcessor.getCsvSource(csvData);
        Job job = startNewJob(session, true, src, sink, params);
        checkExceptions(job);
        return job;
    }

    public Job runJobAsync(ISession session,
                    String fileFormat,
                    byte[] csvFile,
                    CsvSink sink,
                    Map<String, String> params)
                                    throws BaseException {
        // the file content is not parsed; the job runs without a source
        CsvSource src = null;
        // With a null source the Runner skips closing it in its cleanup.
        Job job = startNewJob(session, true, src, sink, params);
        checkExceptions(job);
        return job;
    }

    public Job queryJob(ISession session,
                    String jobId,
                    Map<String, String> params)
                                    throws BaseException {
        // Only async jobs are put in the repository, so the id of a sync job, or of one already
        // ended through terminateJob, is reported as not found.
        Job job = EhCacheJobRepository.getInstance().get(jobId);
        if (job == null) {
            throw new QueryException.ObjectNotFound("Job not found for id=" + jobId);
        }
        return job;
    }

    public Job terminateJob(ISession session, String jobId, Map<String, String> params)
            throws BaseException {
        Job job = EhCacheJobRepository.getInstance().get(jobId);
        if (job == null) {
            throw new QueryException.ObjectNotFound("Job not found for id=" + jobId);
        }
        // Removed before terminating, so later queryJob or terminateJob calls for this id throw
        // ObjectNotFound.
        EhCacheJobRepository.getInstance().remove(job);
        // Terminates with no message and no exception but keeps the current result, so
        // checkExceptions would see a terminated job without a failure and return quietly.
        job.terminate(null, null, job.getResult());
        return job;
    }

    /**
     * If the job is sync then this method will wait for completion of job, else
     * this method will return immediately after executing the job in separate
     * thread. Async jobs are registered in the job repository.
     */
    private Job startNewJob(ISession session,
                    boolean async,
                    CsvSource source,
                    CsvSink sink,
                    Map<String, String> params)
                                    throws BaseException {

        Job job = new Job();
        String serverId = "SIMULAT";
        if (ctx != null) {
            serverId = ctx.getServerId();
        }
        // The id is the server id, a dash and the current time in milliseconds; for example,
        // server id S1 at 12345 ms gives S1-12345. The same id also names the thread.
        job.setId(serverId + '-' + System.currentTimeMillis());
        /* Modify ProcessorFactoryInfraEdition in case of modifying factory. */
        try {
            // Import is the default; only params factory=ExportFactory selects the export factory,
            // and a null params map keeps import.
            ProcessorFactory factory = new ImportProcessorFactoryInfraEdition();
            if (params != null && "ExportFactory".equals(params.get("factory"))) {
                factory = new ExportProcessorFactoryInfraEdition();
            }
            // Building the Runner initialises the factory and the engine, so a ProcessingException
            // or IOException from setup surfaces here, before any thread runs.
            Runner runner = new Runner(session, job, factory, source, sink, params);
            Thread thread = new Thread(runner, "Prov:" + job.getId());
            // The job is marked started with its thread before the thread runs, so the Runner's
            // complete or terminate calls come after start.
            job.start(thread, job.getId());
            log.info("-startNewJob " + job.getId());
            if (async) {
                // Registering before thread.start lets a caller find the job even if it finishes
                // at once.
                EhCacheJobRepository.getInstance().put(job);
            }
            thread.start();
            log.info("-startNewJob thread started " + thread.getName());
            if (!async) {
                try {
                    // If this wait is interrupted, the stack trace is printed and the job is
                    // returned while its thread may still be running.
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return job;
        } catch (ProcessingException e) {
            e.printStackTrace();
            // The cause of a ProcessingException is unwrapped. BaseException and
            // BaseRuntimeException keep their type, and other causes are wrapped with the
            // processing message. With no cause, the ProcessingException itself becomes the
            // wrapped cause.
            if (e.getCause() instanceof BaseException) {
                throw ((BaseException) e.getCause());
            }
            if (e.getCause() instanceof BaseRuntimeException) {
                throw ((BaseRuntimeException) e.getCause());
            }
            if (e.getCause() != null) {
                throw new SystemException.JavaRuntimeException("ProcessingException: " +
                                e.getMessage(), e.getCause());
            }
            throw new SystemException.JavaRuntimeException("ProcessingException: " + e.getMessage(),
                            e);
        } catch (Exception e) {
            // Any other setup failure, such as an IOException from the Runner constructor or a
            // runtime exception, is wrapped in SystemException.JavaRuntimeException.
            e.printStackTrace();
            throw new SystemException.JavaRuntimeException("Exception", e);
        }
    }

    /**
     * Executes one job on its own thread and listens to the engine's row events to keep the job's
     * progress current.
     */
    private static class Runner implements Runnable, RowListener {

        private Job job;
        CsvSource src;
        ProcessorFactory factory;
        Context context;
        Engine engine;

        private Runner(ISession session,
                        Job job,
                        ProcessorFactory factory,
                        CsvSource source,
                        CsvSink sink,
                        Map<String, String> params)
                                        throws IOException, ProcessingException {
            this.job = job;
            this.src = source;
            this.factory = factory;
            // The factory is bound to source and sink before engine.init receives it.
            this.factory.init(source, sink);
            this.context = new Context();
            this.context.session = session;
            engine = new Engine();
            // Simulation mode is on only when params maps simulation to exactly true; the flag is
            // set before init.
            engine.setSimulation(params != null && "true".equals(params.get("simulation")));
            engine.init(this.factory, this.context, source, params);
            // Registers itself so rowProcessed can update progress while process runs.
            engine.setRowListener(this);
        }

        public void run() {
            try {
                engine.process(context);
                log.info("-runner finis ... " + engine);
                // complete is reached only when process returns normally. A failure instead
                // terminates the job with a message, the exception and no result, which
                // checkExceptions later rethrows.
                job.complete(null);
            } catch (InterruptedException e) {
                e.printStackTrace();
                job.terminate("interrupted: " + e.getClass() + ": " + e.getMessage(), e, null);
            } catch (Exception e) {
                e.printStackTrace();
                job.terminate("exception: " + e.getClass() + ": " + e.getMessage(), e, null);
            } finally {
                // Runs after complete or terminate, so a result gathered before a failure is still
                // stored on the job.
                if (context.result != null) {
                    job.setResult(context.result);
                }
                // The source is closed here on every path. A null source, as from the byte array
                // variant, is skipped, and a close failure is only printed.
                if (src != null) {
                    try {
                        src.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Row reads and row exceptions are ignored; only processed rows change the job.
         */
        public void rowRead(int index, String[] row) {
        }

        public void rowProcessed(int index, String[] row) {
            if (job != null) {
                // Progress is an integer percentage: row 5 of 20 gives 100*5/20 = 25. Multiplying
                // first keeps small ratios from truncating to zero.
                job.setProgress(100 * index / src.getRowCount());
            }
            System.out.println(
                            "-rowProc " + index + " " + job + " status=" + job.getStatus() + " prog=" +
                                            job.getProgress());
        }

        public void rowException(int index, String[] row, ProcessingException e) {
        }
    }
}
