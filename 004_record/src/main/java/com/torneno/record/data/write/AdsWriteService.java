package com.torneno.record.data.write;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public interface AdsWriteService {

  long ADS_WRITE_THREAD_TIMEOUT_SECONDS = 180L;

  void execute(WriteSubmission writeSubmission) throws Exception;

  void complete() throws InterruptedException;

  int getNumRowsSynced();

  void shutdown();

  /**
   * A shared method to use for shutting down the executor service for AdsWriteService implementations
   */
  default void shutdown(ExecutorService adsWriteExecutorService) {
    // Stops new tasks, then waits up to ADS_WRITE_THREAD_TIMEOUT_SECONDS (180) for running ones.
    adsWriteExecutorService.shutdown();
    try {
      adsWriteExecutorService.awaitTermination(ADS_WRITE_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      //leave interrupt flagged so callers can see it
      Thread.currentThread().interrupt();
      return;
    } finally {
      // Runs after a timeout, an interrupt or a normal finish, cancelling any tasks still running.
      adsWriteExecutorService.shutdownNow();
    }
  }
}
