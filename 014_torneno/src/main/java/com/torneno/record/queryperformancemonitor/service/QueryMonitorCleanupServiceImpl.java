/*
 * Trims query performance monitor storage in three passes that cleanUpQueryPerformanceData runs in
 * order. The first removes summaries older than the configured number of retained days, the second
 * removes the oldest summaries above the configured row limit, and the third removes detail rows
 * left without a summary. The detail pass runs last, so details orphaned by the two summary passes
 * are removed in the same run. Both summary passes share performBatchDeletion, which asks a
 * supplied function for batches of summary UUIDs and deletes them until an empty batch comes back.
 * Each pass runs inside a debug tracing span and logs its total.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorCustomPropertyConfig;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryDao;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryMonitorCleanupServiceImpl implements QueryMonitorCleanupService {
  private final static Logger LOG = LoggerFactory.getLogger(QueryMonitorCleanupServiceImpl.class);

  private final RecordQueryDetailsDao recordQueryDetailsDao;
  private final RecordQuerySummaryDao recordQuerySummaryDao;
  private final QueryPerformanceMonitorCustomPropertyConfig queryPerformanceMonitorCustomPropertyConfig;
  private final SafeTracer tracer;

  @SuppressFBWarnings(
          value = "EI_EXPOSE_REP2",
          justification = "recordQuerySummaryDao and recordQueryDetailsDao are not being mutated here"
  )
  public QueryMonitorCleanupServiceImpl(final RecordQuerySummaryDao recordQuerySummaryDao,
                                        final RecordQueryDetailsDao recordQueryDetailsDao,
                                        final QueryPerformanceMonitorCustomPropertyConfig queryPerformanceMonitorCustomPropertyConfig,
                                        final SafeTracer tracer) {
    this.recordQueryDetailsDao = recordQueryDetailsDao;
    this.recordQuerySummaryDao = recordQuerySummaryDao;
    this.queryPerformanceMonitorCustomPropertyConfig = queryPerformanceMonitorCustomPropertyConfig;
    this.tracer = tracer;
  }

  public void cleanUpQueryPerformanceData() {
    deleteSummariesOlderThanDaysRetained();
    deleteSummariesOverRowLimit();
    deleteOrphanedDetails();
  }

  private void deleteSummariesOlderThanDaysRetained() {
    try (final CloseableSpan span = tracer.createDebugCloseableSpan(
            "QueryMonitorCleanupService#deleteSummariesOlderThanDaysRetained"
    )) {
      final int numberOfDaysRetained = queryPerformanceMonitorCustomPropertyConfig
              .getQueryPerformanceMonitorNumberOfDaysRetained();

      LOG.info("Starting cleanup of QPM data older than {} days.", numberOfDaysRetained);

      // The cutoff is computed once, so rows that age past it while the loop runs are left for the
      // next cleanup. For example, with 30 days retained, only rows whose start time is more than
      // 30 days before now are selected.
      final long earliestStartTimeMs = Instant.now()
              .minus(numberOfDaysRetained, ChronoUnit.DAYS)
              .toEpochMilli();

      // The running total is unused here: deleted rows no longer match the query, so each call
      // fetches the next batch of remaining old summaries.
      final IntFunction<List<String>> getUuidsToDeleteFunction = (totalDeletedCount) ->
              recordQuerySummaryDao.getBatchOlderThanStartTime(
                      earliestStartTimeMs,
                      queryPerformanceMonitorCustomPropertyConfig.getQueryPerformanceMonitorDeleteBatchSize()
              );

      final int deletedCount = performBatchDeletion(getUuidsToDeleteFunction);

      LOG.info(
              "Deleted {} rows of query performance monitoring summaries with a startTime beyond {} days",
              deletedCount,
              numberOfDaysRetained
      );
    }
  }

  private void deleteSummariesOverRowLimit() {
    try (final CloseableSpan span = tracer.createDebugCloseableSpan(
            "QueryMonitorCleanupService#deleteSummariesOverRowLimit"
    )) {
      final int rowLimit = queryPerformanceMonitorCustomPropertyConfig.getQueryPerformanceMonitorQuerySummaryRowLimit();
      final int batchSize = queryPerformanceMonitorCustomPropertyConfig.getQueryPerformanceMonitorDeleteBatchSize();

      LOG.info("Starting cleanup of QPM data over the row limit of {}", rowLimit);

      // The count is taken once, before any deletion, so rows added during the loop do not count
      // toward the excess.
      final long currentQuerySummaryRowCount = recordQuerySummaryDao.count();

      if (currentQuerySummaryRowCount > rowLimit) {
        IntFunction<List<String>> getUuidsToDeleteFunction = (totalDeletedCount) -> {
          // Caps each request at the rows still over the limit. Example: 1050 rows, a limit of
          // 1000 and a batch size of 20 give requests of 20, 20, 10 and then 0, and the loop stops
          // once the DAO returns an empty list.
          final long numRowsToDelete = currentQuerySummaryRowCount - rowLimit;
          // Math.toIntExact narrows the long result back to int; the value never exceeds
          // batchSize.
          final int minBatchSize = Math.toIntExact(Math.min(batchSize, numRowsToDelete - totalDeletedCount));

          return recordQuerySummaryDao.getBatchOfOldestQueries(minBatchSize);
        };

        final int deletedCount = performBatchDeletion(getUuidsToDeleteFunction);

        LOG.info("Deleted {} rows of query performance monitoring summaries over the row limit", deletedCount);
      } else {
        LOG.info("No query summaries to delete over the row limit");
      }
    }
  }

  private void deleteOrphanedDetails() {
    try (final CloseableSpan span = tracer.createDebugCloseableSpan("QueryMonitorCleanupService#deleteOrphanedDetails")) {
      final int batchSize = queryPerformanceMonitorCustomPropertyConfig
              .getQueryPerformanceMonitorDeleteBatchSize();

      LOG.info("Starting cleanup of QPM data for orphaned query details");

      int totalDeletedCount = 0;

      boolean isLastBatch = false;
      while (!isLastBatch) {
        LOG.debug("Fetching batch of orphaned query detail IDs to delete...");

        final List<Long> orphanedDetailIdsToDelete = recordQueryDetailsDao.getOrphanedDetailIds(batchSize);

        LOG.debug("Fetched {} orphaned query detail IDs to delete", orphanedDetailIdsToDelete.size());
        LOG.debug("Starting delete of query detail IDs batch...");

        recordQueryDetailsDao.delete(new HashSet<>(orphanedDetailIdsToDelete));

        LOG.debug("Deleted query detail ID batch");

        final int deletedCount = orphanedDetailIdsToDelete.size();

        // A batch shorter than the batch size means no orphaned ids remain, which saves a final
        // empty fetch, while a full batch triggers another round. For example, with a batch size
        // of 500, batches of 500 and 120 delete 620 rows in two rounds.
        isLastBatch = deletedCount == 0 || deletedCount < batchSize;
        totalDeletedCount += deletedCount;
      }

      LOG.info("Deleted {} rows of query performance monitoring details without a RecordQuerySummary", totalDeletedCount);
    }
  }

  private int performBatchDeletion(final IntFunction<List<String>> getUuidsToDeleteFunction) {
    boolean moreDataToDelete = true;
    int totalDeletedCount = 0;

    while (moreDataToDelete) {
      LOG.debug("Fetching batch of UUIDs to delete...");

      // The function receives the total deleted so far, which lets the row-limit pass size its
      // next request.
      final List<String> querySummaryUuidsToDelete = getUuidsToDeleteFunction.apply(totalDeletedCount);

      LOG.debug("Fetched {} UUIDs to delete", querySummaryUuidsToDelete.size());
      LOG.debug("Starting delete of batch...");

      recordQuerySummaryDao.delete(new HashSet<>(querySummaryUuidsToDelete));

      LOG.debug("Deleted batch");
      totalDeletedCount += querySummaryUuidsToDelete.size();

      // Only an empty batch ends the loop, so the last round always fetches once more and passes
      // an empty set to delete.
      moreDataToDelete = !querySummaryUuidsToDelete.isEmpty();
    }

    return totalDeletedCount;
  }
}
