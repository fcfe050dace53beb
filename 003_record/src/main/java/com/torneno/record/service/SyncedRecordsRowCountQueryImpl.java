/*
 * Counts the rows stored for each synced record type. It builds one grouped count query per type
 * against that type's live table and runs each query as admin through the data client. Results go
 * into a map ordered by record type id. A type whose query fails or returns no rows is left out
 * instead of failing the whole call. After all queries run, the elapsed time and the summed count
 * are reported to the metrics logger.
 */
package com.torneno.record.service;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.RecordTypeUniqueIdentifier;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordCountsLogger;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class SyncedRecordsRowCountQueryImpl implements SyncedRecordsRowCountQuery {

  private static final LoggerProvider LOG = LoggerProvider.get(SyncedRecordsRowCountQueryImpl.class);

  @VisibleForTesting
  static final String ROW_COUNT_ALIAS = "row_count";

  private final DataClient dataClient;
  private final RecordCountsLogger recordCountsLogger;
  private final SpringSecurityContext springSecurityContext;

  public SyncedRecordsRowCountQueryImpl(
      DataClient dataClient,
      RecordCountsLogger recordCountsLogger,
      SpringSecurityContext springSecurityContext) {
    this.dataClient = dataClient;
    this.recordCountsLogger = recordCountsLogger;
    this.springSecurityContext = springSecurityContext;
  }

  @Override
  public Map<SupportsReadOnlyReplicatedRecordType, Integer> countSyncedRecordRows(
      List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes) {
    // An empty input returns early, so no timing or count metrics are recorded for it.
    if (recordTypes.isEmpty()) {
      return Map.of();
    }

    final Stopwatch stopwatch = Stopwatch.createStarted();
    // Keyed by id through a comparator, so two record type objects with the same id share one
    // entry and the later query replaces the earlier one.
    Map<SupportsReadOnlyReplicatedRecordType, Query> queriesByRecordType = treeMap();
    for (SupportsReadOnlyReplicatedRecordType recordType : recordTypes) {
      final TableRef tableRef = AdsSyncTableRefs.getLiveTableRefForRecordType(recordType.getUuid());
      // The count targets the column of the record id source field on the live sync table.
      final ColumnRef idColumnRef = ColumnRef.of(recordType.getRecordIdSourceField().getUuid());
      // Groups.all puts every row into one group, so the result is read as a single row whose
      // row_count column holds the count.
      final Query query = Query.target(tableRef)
          .group(Query.Groups.all())
          .project(ROW_COUNT_ALIAS, Query.Projection.target(Query.Function.count(idColumnRef)));
      queriesByRecordType.put(recordType, query);
    }

    Map<SupportsReadOnlyReplicatedRecordType, Integer> rowCountsByRecordType =
        executeRowCountQueries(queriesByRecordType);

    // The elapsed time covers building and running all the queries, including any that failed.
    final long queryResponseTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
    // Only types that returned a count are summed. For example, counts of 10 and 25 plus one
    // failed type report a total of 35.
    final int queryTotalCount = rowCountsByRecordType
        .values()
        .stream()
        .reduce(0, Integer::sum);
    recordCountsLogger.logReplicaRowCountQueryResponseTime(queryResponseTime);
    recordCountsLogger.incrementReplicaRowCountQueryTotalCount(queryTotalCount);

    return rowCountsByRecordType;
  }

  private Map<SupportsReadOnlyReplicatedRecordType, Integer> executeRowCountQueries(
      Map<SupportsReadOnlyReplicatedRecordType, Query> queries) {
    Map<SupportsReadOnlyReplicatedRecordType, Integer> rowCountsByRecordType = treeMap();

    // Each query runs on its own so a failing record type doesn't drop the counts of the others
    for (Map.Entry<SupportsReadOnlyReplicatedRecordType, Query> entry : queries.entrySet()) {
      SupportsReadOnlyReplicatedRecordType recordType = entry.getKey();
      Query query = entry.getValue();

      try {
        Integer rowCount = executeRowCountQuery(query);
        // A null count leaves the type out of the result map instead of recording zero.
        if (rowCount != null) {
          rowCountsByRecordType.put(recordType, rowCount);
        }
      } catch (Exception e) {
        // The exception is logged at debug level with the type's UUID and then swallowed, so that
        // type simply has no entry.
        LOG.nonSensitive().debug(
            e,
            SyncedRecordsRowCountQueryLoggingString.ERROR_QUERYING_ADS,
            recordType.getUuid());
      }
    }

    return rowCountsByRecordType;
  }

  private Integer executeRowCountQuery(Query query) {
    List<Map<String, Object>> result = springSecurityContext.runAsAdmin(() ->
        dataClient.query(query).execute());
    // No rows maps to null, which the caller treats as no count. Otherwise the first row's count,
    // read as a Long, is narrowed with intValue.
    return result.isEmpty() ? null : ((Long) result.get(0).get(ROW_COUNT_ALIAS)).intValue();
  }

  private static <T> TreeMap<SupportsReadOnlyReplicatedRecordType, T> treeMap() {
    // Orders and deduplicates record types by their numeric id, so the types themselves do not
    // need to be comparable.
    return new TreeMap<>(Comparator.comparing(RecordTypeUniqueIdentifier::getId));
  }
}
