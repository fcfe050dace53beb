/*
 * Exercises the query performance monitor end to end. Query metadata is built by hand and passed
 * to the monitoring enqueuer, which writes rows in the background. The tests then poll
 * sys!getQuerySummaries, filtered on a per-test trace id, until the rows show up. Because every
 * test uses its own random trace id, rows from other tests never match its filters. Details are
 * then read through sys!getQueryDetails, the details DAO, the clean-up service and the product
 * metrics collector.
 */
package com.torneno.record.queryperformancemonitor;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.torneno.common.monitoring.Metric;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.query.RecordQuerySource;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.Steps;
import com.torneno.record.query.AbstractQueryParameters;
import com.torneno.record.query.Evaluate;
import com.torneno.record.queryperformancemonitor.entities.RecordQuerySummary;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.torneno.record.queryperformancemonitor.service.QueryMonitorCleanupService;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringEnqueuer;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMetadata;
import com.torneno.record.queryperformancemonitor.service.RecordQueryOrigin;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.type.cdt.value.PagingInfo;
import com.torneno.type.cdt.value.RecordQuery;

/** Jobs 33-36: the query performance monitor, from recording a query to the monitor's grid and details. */
class QueryPerformanceMonitorTest {
  /**
   * Expression text for the summaries grid: paging from the first row with a batch size bound to
   * fv!batch, and the filters map bound to fv!filters.
   */
  static final String SUMMARIES = "sys!getQuerySummaries(pagingInfo: type!{" + Type.NAMESPACE
      + "}PagingInfo(startIndex: 1, batchSize: fv!batch), filters: fv!filters)";

  /** A query run from a design object, as the query executor hands it to the monitor. */
  static RecordQueryMetadata designQuery(String traceId, long startTime, String rtUuid, Value<?> recordQuery) {
    // Delegates to query with the origin fixed to design.
    return query(RecordQueryOrigin.DESIGN, traceId, startTime, rtUuid, recordQuery);
  }

  /**
   * Builds the metadata the monitor receives for one query, with the given origin, trace id, start
   * time and record type uuid.
   */
  static RecordQueryMetadata query(RecordQueryOrigin origin, String traceId, long startTime, String rtUuid, Value<?> recordQuery) {
    // The third argument, 42, is what later comes back as the row's executionTime, and the user is
    // always "Administrator".
    RecordQuerySummary summary = new RecordQuerySummary(UUID.randomUUID().toString(), startTime, 42, 3, null,
        "Administrator", traceId, "top-ui", "current-ui", rtUuid, RecordQuerySource.QUERY_RECORD_TYPE.getSourceString(),
        null) {
      // The origin is supplied by overriding the getter, since the summary is built without it.
      @Override
      public RecordQueryOrigin getQueryOrigin() {
        return origin;
      }
    };
    // The query parameters are an anonymous subclass whose instance initializer sets the record
    // type uuid and the query value directly.
    return new RecordQueryMetadata(summary, new AbstractQueryParameters() {
      {
        this.recordTypeUuid = rtUuid;
        this.query = recordQuery;
      }
    });
  }

  /** sys!getQuerySummaries filtered on the trace id; answers its DataSubset record. */
  static Record summaries(String traceId, int batchSize) throws Exception {
    // Filters on the exact trace id, so only rows recorded by the calling test are counted.
    Value<?> result = Evaluate.asAdmin(SUMMARIES, "batch", Type.INTEGER.valueOf(batchSize),
        "filters", Type.MAP.valueOf(ImmutableDictionary.of("traceIdExact", Type.STRING.valueOf(traceId))));
    // The evaluation result is a dictionary, and the page record is taken from its "data" entry.
    return (Record) ((ImmutableDictionary) result.getValue()).getAtKey("data");
  }

  /**
   * totalCount counts every matching row, not only the rows on the page.
   */
  static long total(Record page) {
    return ((Number) page.get("totalCount")).longValue();
  }

  /** Records the queries through the monitor's enqueuer and waits until all of them are written. */
  static Record record(RecordQueryMetadata... queries) throws Exception {
    for (RecordQueryMetadata query : queries) {
      bean(QueryMonitoringEnqueuer.class).enqueue(query);
    }
    // Polling uses the first query's trace id, so every query passed in must share it.
    String trace = queries[0].getSummary().getTraceId();
    // Polls up to 100 times, 100 ms apart (about 10 seconds), and stops once the total reaches the
    // number of queries enqueued. If the rows never arrive it returns anyway, and the caller's
    // assertions fail.
    for (int i = 0; i < 100 && total(summaries(trace, 10)) < queries.length; i++) {
      Thread.sleep(100);
    }
    return summaries(trace, 10);
  }

  static String trace() {
    return UUID.randomUUID().toString();
  }

  /** Jobs 33 and 35: a recorded query is buffered, written, and listed by sys!getQuerySummaries. */
  @Test
  void recordedQueryIsWrittenAndListed() throws Exception {
    // A design query with no stored record query, which is enough for the summary row.
    RecordQueryMetadata query = designQuery(trace(), System.currentTimeMillis(), "rt-uuid", null);
    Record page = record(query);
    assertEquals(1L, total(page));
    // The page's identifiers are the query uuids given in the summaries.
    assertArrayEquals(new Object[] {query.getSummary().getQueryUuid()}, (Object[]) page.get("identifiers"));
    Record row = (Record) ((Object[]) page.get("data"))[0];
    assertEquals(42, ((Number) row.get("executionTime")).intValue());
    assertEquals("rt-uuid", row.get("recordTypeUuid"));
  }

  /** Job 33: two queries that differ only in their search criteria keep their own details. */
  @Test
  void searchCriteriaKeepQueryDetailsApart() throws Exception {
    String trace = trace();
    RecordQueryMetadata plain = designQuery(trace, System.currentTimeMillis(), "rt-searched", null);
    // Reuses a fresh summary one millisecond later. The parameters carry the same record type uuid
    // but add search criteria instead of a query, so only the search term differs from the plain
    // query.
    RecordQueryMetadata searched = new RecordQueryMetadata(designQuery(trace, System.currentTimeMillis() + 1, "rt-searched", null)
        .getSummary(), new AbstractQueryParameters() {
          {
            this.recordTypeUuid = "rt-searched";
            this.searchCriteria = Type.DICTIONARY.valueOf(Dictionary.of(Map.of("searchTerm", Type.STRING.valueOf("red"))));
          }
        });
    Object[] rows = (Object[]) record(plain, searched).get("data");
    // Differing search criteria must give each row its own details id rather than a shared one.
    assertNotEquals(((Record) rows[0]).get("queryDetailsId"), ((Record) rows[1]).get("queryDetailsId"));
  }

  /** Job 35: the grid pages its rows while the total counts every match of the filters. */
  @Test
  void summariesArePagedAndCountedInFull() throws Exception {
    String trace = trace();
    long now = System.currentTimeMillis();
    // Three queries are recorded under one trace, with start times 1 ms apart.
    record(designQuery(trace, now, "a", null), designQuery(trace, now + 1, "b", null), designQuery(trace, now + 2, "c", null));
    // A batch size of 2 returns two rows, while totalCount still reports all three.
    Record page = summaries(trace, 2);
    assertEquals(3L, total(page));
    assertEquals(2, ((Object[]) page.get("data")).length);
  }

  /**
   * Job 33: queries from outside design wait for the scheduled write, five minutes apart, but each
   * time the buffer goes over its limit (500) it is written early, and the collector counts it.
   */
  @Test
  void everyBufferOverItsLimitIsWrittenEarly() throws Exception {
    // The metric can be absent before any buffer has gone over its limit, so null counts as zero.
    Metric written = ProductMetricsAggregatedDataCollector.getCollector().getAggregatedData()
        .get("queryPerformanceMonitor.scheduledWriteService.bufferSizeLimitReachedRowsWritten");
    long before = written == null ? 0 : written.getCount();
    for (int batch = 0; batch < 2; batch++) {
      String trace = trace();
      long now = System.currentTimeMillis();
      // 501 rows is one more than the limit of 500, so each batch triggers exactly one early
      // write.
      for (int i = 0; i < 501; i++) {
        bean(QueryMonitoringEnqueuer.class).enqueue(query(RecordQueryOrigin.OTHER, trace, now + i, "runtime", null));
      }
      // Polls up to 300 times, 100 ms apart (about 30 seconds), for all 501 rows of this batch to
      // be written.
      for (int i = 0; i < 300 && total(summaries(trace, 1)) < 501; i++) {
        Thread.sleep(100);
      }
      assertEquals(501L, total(summaries(trace, 1)));
    }
    // Two batches over the limit must raise the counter by exactly 2 from its value before the
    // test.
    assertEquals(before + 2, ProductMetricsAggregatedDataCollector.getCollector().getAggregatedData()
        .get("queryPerformanceMonitor.scheduledWriteService.bufferSizeLimitReachedRowsWritten").getCount());
  }

  /** Job 36: the stored query comes back from sys!getQueryDetails as a!queryRecordType expression text. */
  @Test
  void storedQueryIsShownAsExpressionText() throws Exception {
    // A real record type is created, so the details can render its reference in the expression
    // text.
    long recordTypeId = Steps.newRecordType("srcType=None");
    String rtUuid = Steps.asAdmin(() -> bean(ReplicatedRecordTypeLookup.class).getById_readOnly(recordTypeId)).getUuid();
    RecordQuery query = new RecordQuery();
    PagingInfo paging = new PagingInfo();
    paging.setStartIndex(1);
    paging.setBatchSize(5);
    query.setPagingInfo(paging);
    // The stored query has only paging info (start 1, batch 5), and the row's details id is kept
    // for the lookup.
    Record row = (Record) ((Object[]) record(designQuery(trace(), System.currentTimeMillis(), rtUuid, query.toValue()))
        .get("data"))[0];
    // The details id is passed as a string and the source names the queryRecordType_v1 form.
    Value<?> details = Evaluate.asAdmin("sys!getQueryDetails(queryDetailsId: fv!id, querySource: \"queryRecordType_v1\")",
        "id", Type.STRING.valueOf(String.valueOf(row.get("queryDetailsId"))));
    // The expected text is the query rendered as an a!queryRecordType call, with two-space
    // indentation and nested a!pagingInfo arguments.
    assertEquals("a!queryRecordType(\n  recordType: 'recordType!{" + rtUuid + "}Order',\n"
        + "  pagingInfo: a!pagingInfo(\n    startIndex: 1,\n    batchSize: 5\n  )\n)",
        ((ImmutableDictionary) details.getValue()).getAtKey("syntaxString"));
  }

  /** Job 36: a query source that the monitor does not know is an error, not an empty answer. */
  @Test
  void unknownQuerySourceIsRejected() {
    // The details id "1" is irrelevant here; the unknown source alone must make evaluation throw.
    assertThrows(Exception.class, () -> Evaluate.asAdmin(
        "sys!getQueryDetails(queryDetailsId: \"1\", querySource: \"noSuchSource\")"));
  }

  /** Job 34: clean-up removes the summaries older than the days retained, and their details, and keeps the rest. */
  @Test
  void cleanUpRemovesRowsOlderThanRetention() throws Exception {
    String trace = trace();
    long now = System.currentTimeMillis();
    // One query starts 31 days ago and one now, and both fall under the same trace id.
    Record page = record(designQuery(trace, now - Duration.ofDays(31).toMillis(), "old", null),
        designQuery(trace, now, "new", null));
    assertEquals(2L, total(page));
    Object[] rows = (Object[]) page.get("data");
    // The order of the two rows is not assumed, so the old row is picked out by its record type
    // uuid.
    Record old = (Record) ("old".equals(((Record) rows[0]).get("recordTypeUuid")) ? rows[0] : rows[1]);
    Long oldDetailsId = ((Number) old.get("queryDetailsId")).longValue();

    Steps.asAdmin(() -> {
      // Runs the clean-up as admin; the lambda returns null only because asAdmin expects a result.
      bean(QueryMonitorCleanupService.class).cleanUpQueryPerformanceData();
      return null;
    });

    // Re-reads the grid directly rather than through record, which would wait for rows that should
    // no longer exist.
    page = summaries(trace, 10);
    assertEquals(1L, total(page));
    assertEquals("new", ((Record) ((Object[]) page.get("data"))[0]).get("recordTypeUuid"));
    // The old summary's details row must be gone as well, so the DAO finds nothing for its id.
    assertNull(Steps.asAdmin(() -> bean(RecordQueryDetailsDao.class).get(oldDetailsId)));
  }
}
