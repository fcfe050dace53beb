/*
 * Runs the consuming side of a bulk load on the calling thread. It blocks on the queue until a
 * submission marks the end, then completes the write service, so every queued write is checked
 * before the row count is returned.
 */
package com.torneno.record.data.write;

import java.util.concurrent.BlockingQueue;

/**
 * The write side of a bulk load: takes the batches that the read side hands over through the
 * queue and passes them to the write service, until a submission says no more data follows.
 */
public class WriteConsumer {
  private final AdsWriteService writeService;
  private final BlockingQueue<WriteSubmission> queue;

  public WriteConsumer(AdsWriteService writeService, BlockingQueue<WriteSubmission> queue) {
    this.writeService = writeService;
    this.queue = queue;
  }

  /**
   * Consumes submissions until the last one, waits for the writes to complete and returns the
   * number of rows synced. A submission without a batch only ends the load.
   */
  public int consume() throws Exception {
    WriteSubmission submission;
    do {
      // Blocks until a submission arrives; without a final submission this call never returns.
      submission = queue.take();
      if (submission.batchResult() != null) {
        writeService.execute(submission);
      }
    } while (submission.isMoreDataAvailable());
    writeService.complete();
    return writeService.getNumRowsSynced();
  }
}
