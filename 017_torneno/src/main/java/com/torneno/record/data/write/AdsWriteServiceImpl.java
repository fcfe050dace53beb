/*
 * Separates reading from writing with one daemon thread: execute queues a batch and returns, while
 * complete waits for all queued writes and then runs the completion hook. Writer failures stay in
 * their futures until the next execute or complete rethrows the first one found. The row counter
 * grows only after a batch is fully written, so it may lag behind submitted batches until complete
 * returns.
 */
package com.torneno.record.data.write;

import com.appian.data.client.AdsConstraintException;
import com.appian.data.client.AdsException;
import com.appian.data.client.AdsPermissionException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.AdsSecurityPolicyException;
import com.appian.data.client.AdsUserInputException;
import com.torneno.record.data.sourceloaders.RetryListener;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the batches of a sync on a thread of its own, in order, so that reading the next batch
 * goes on while one is written. A batch whose write fails with a passing data service error (not
 * one about the input, constraints, permissions or size) is tried again, as often as the sync
 * retry settings allow and with their growing delay; the retry listener hears of each try. The first failure that is not retried fails the following execute
 * or complete.
 */
public class AdsWriteServiceImpl implements AdsWriteService {

  /** Writes one batch of rows (keyed by record field uuid) to the target. */
  @FunctionalInterface
  public interface BatchWriter {
    void write(List<Map<String, Object>> rows);
  }

  /** What completes the writes once every batch is written (such as finalizing a bulk load). */
  @FunctionalInterface
  public interface Completion {
    void complete() throws InterruptedException;
  }

  private final BatchWriter batchWriter;
  private final Completion completion;
  private final RetryListener retryListener;
  private final RecordDataSyncRetryConfiguration retryConfig;
  /**
   * One thread keeps batches written in submission order, and as a daemon it does not hold the JVM
   * open.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ads-write-%d").build());
  /**
   * Used only from the calling side, in execute and throwFirstFailure, never from the writer
   * thread.
   */
  private final List<Future<?>> writes = new ArrayList<>();
  /**
   * Atomic because the writer thread updates it while the caller may read it.
   */
  private final AtomicInteger numRowsSynced = new AtomicInteger();

  public AdsWriteServiceImpl(BatchWriter batchWriter, Completion completion, RetryListener retryListener,
      RecordDataSyncRetryConfiguration retryConfig) {
    this.batchWriter = batchWriter;
    this.completion = completion;
    this.retryListener = retryListener;
    this.retryConfig = retryConfig;
  }

  @Override
  public void execute(WriteSubmission writeSubmission) throws Exception {
    // Checks only writes that have finished, without blocking, so an earlier failure stops the
    // sync before more batches are queued.
    throwFirstFailure(false);
    List<Map<String, Object>> rows = writeSubmission.batchResult().getRows();
    if (rows.isEmpty()) {
      return;
    }
    writes.add(executor.submit(() -> {
      writeWithRetries(rows);
      numRowsSynced.addAndGet(rows.size());
      return null;
    }));
  }

  @Override
  public void complete() throws InterruptedException {
    // Blocks on every queued write in order, so the completion, such as a binge finalize, runs
    // only after every batch succeeded.
    throwFirstFailure(true);
    completion.complete();
  }

  @Override
  public int getNumRowsSynced() {
    return numRowsSynced.get();
  }

  @Override
  public void shutdown() {
    shutdown(executor);
  }

  private void writeWithRetries(List<Map<String, Object>> rows) throws InterruptedException {
    // The delay grows geometrically; an initial delay of 2 s and a ratio of 1.5 give sleeps of
    // 2000, 3000 and 4500 ms.
    long delayMs = retryConfig.getBatchRetryInitialDelaySeconds() * 1000L;
    for (int retry = 0; ; retry++) {
      try {
        batchWriter.write(rows);
        if (retry > 0) {
          retryListener.retrySucceeded(false);
        }
        return;
      } catch (AdsException e) {
        if (retry > 0) {
          retryListener.retryFailed(false);
        }
        // retry counts the failed tries so far, so a maximum retry count of 3 allows four writes
        // in total before the error is thrown.
        if (!isPassing(e) || retry >= retryConfig.getMaxBatchRetryCount()) {
          if (retry > 0) {
            retryListener.maxRetriesExceeded(false);
          }
          throw e;
        }
        // Sleeping holds up the single writer thread, so later batches wait; an interrupt ends the
        // retries with an InterruptedException.
        Thread.sleep(delayMs);
        delayMs = (long) (delayMs * retryConfig.getBackoffRatio());
      }
    }
  }

  private static boolean isPassing(AdsException e) {
    return !(e instanceof AdsUserInputException || e instanceof AdsConstraintException
        || e instanceof AdsPermissionException || e instanceof AdsSecurityPolicyException
        || e instanceof AdsRequestTooLargeException);
  }

  /**
   * Throws the failure of the first write that failed, and forgets the writes that succeeded; with
   * all, waits for every write first.
   */
  private void throwFirstFailure(boolean all) throws InterruptedException {
    // Succeeded futures are removed so later checks skip them. A failing future is left in place,
    // so the same failure is thrown again on the next call.
    for (Iterator<Future<?>> it = writes.iterator(); it.hasNext(); ) {
      Future<?> write = it.next();
      if (!all && !write.isDone()) {
        continue;
      }
      try {
        write.get();
        it.remove();
      } catch (ExecutionException e) {
        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
            : new IllegalStateException("Writing a sync batch failed", e.getCause());
      }
    }
  }
}
