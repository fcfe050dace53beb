/*
 * Opens a tracing span when Quartz is about to run a job and closes it once the job has run or
 * been vetoed. The span passes between callbacks through the job execution context's data map, so
 * jobToBeExecuted must store it before either finishing callback reads it back.
 */
package com.torneno.record;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.annotations.VisibleForTesting;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;

/**
 * This is a JobListener that is used to handle tracing for all quartz jobs and closes spans after a job has been executed or vetoed
 */
class TracingJobListener extends JobListenerSupport {
    @VisibleForTesting
    static final String SPAN_NAME = "QuartzJob";

    @VisibleForTesting
    static final String ASYNC_SPAN_KEY = CloseableSpan.class.getName();

    private final SafeTracer tracer;

    TracingJobListener(SafeTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public String getName() {
        return "Tracing Job Listener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        CloseableSpan closeableSpan = tracer.createCloseableSpan(SPAN_NAME);
        context.put(ASYNC_SPAN_KEY, closeableSpan);
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        finish(context);
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        finish(context);
    }

    private void finish(JobExecutionContext context) {
        try {
            ((CloseableSpan) context.get(ASYNC_SPAN_KEY)).close();
        } catch (Exception e) {
            // Any failure while closing, including an absent span entry, is printed and swallowed,
            // so it never reaches Quartz or the job's outcome.
            e.printStackTrace();
        }
    }
}
