/*
 * Checks that query evaluations and record writes are aggregated by the monitoring collectors.
 * Query timings are grouped per record type, and write outcomes are grouped per process node and
 * also counted in a shared summary. The collectors are beans shared across the whole run, so each
 * test keys its data by a random uuid and measures the summary as a change, not as an absolute
 * count.
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.torneno.record.persist.monitoring.RecordOperationsAggregatedData;
import com.torneno.record.persist.monitoring.RecordOperationsAggregatedDataCollector;
import com.torneno.record.persist.monitoring.RecordOperationsPerformanceLog;
import com.torneno.record.query.monitoring.QueryRecordTypeAggregateData;
import com.torneno.record.query.monitoring.QueryRecordTypeAggregateDataCollector;
import com.torneno.record.query.monitoring.QueryRecordTypeEvaluationLoggingData;
import com.torneno.record.query.monitoring.QueryRecordTypePerformanceLoggingService;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordWriteContext;

/** Job 28: query-record-type performance logging and record write monitoring, aggregated per record type and node. */
class QueryAndWriteMonitoringTest {

  /** Each query evaluation is counted, with its times, under its record type. */
  @Test
  void queryEvaluationsAreAggregatedPerRecordType() {
    // A random uuid gives this test its own row in the shared collector.
    String recordType = UUID.randomUUID().toString();
    QueryRecordTypePerformanceLoggingService service = bean(QueryRecordTypePerformanceLoggingService.class);
    // Two evaluations taking 10 and 30 yield count 2, minimum 10 and maximum 30.
    for (long time : new long[] {10, 30}) {
      service.recordEvaluationData(new QueryRecordTypeEvaluationLoggingData.QueryRecordTypeEvaluationLoggingDataBuilder()
          .totalTime(time).recordTypeUuid(recordType).designObjectUuid("ui").queryUuid(UUID.randomUUID().toString()).build());
    }
    QueryRecordTypeAggregateData data = bean(QueryRecordTypeAggregateDataCollector.class).getDetailsData().get(recordType);
    assertEquals(2L, ((Number) data.getValueForColumn("TOTAL_COUNT")).longValue());
    assertEquals(10L, ((Number) data.getValueForColumn("TOTAL_MIN")).longValue());
    assertEquals(30L, ((Number) data.getValueForColumn("TOTAL_MAX")).longValue());
  }

  /** Writes from a process node are counted per node with their failures; writes from functions only in the summary. */
  @Test
  void recordWritesAreAggregatedPerProcessNode() {
    String node = UUID.randomUUID().toString();
    RecordOperationsPerformanceLog log = bean(RecordOperationsPerformanceLog.class);
    // This context names a write from a process node, carrying a model name, a node name and the
    // node id used to find the row later.
    RecordWriteContext fromNode = new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS, "Model", "Write?", node);
    log.recordData(fromNode, new MutableMetrics(), true);
    // The two calls differ only in their outcome flag, and the row is expected to count one of
    // them as a failure.
    log.recordData(fromNode, new MutableMetrics(), false);
    RecordOperationsAggregatedDataCollector collector = bean(RecordOperationsAggregatedDataCollector.class);
    // The summary is shared with every other write in the run, so it is read here and compared as
    // before + 1 later.
    long summaryBefore = ((Number) collector.getSummaryData().getValueForColumn("TOTAL_COUNT")).longValue();
    // A delete with no model, node name or node id must show up only in the summary, not in any
    // per-node row.
    log.recordData(new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_DELETE_RECORDS, null, null, null),
        new MutableMetrics(), true);

    // The detail keys are composite, so the row is found by a key that contains the node id.
    RecordOperationsAggregatedData perNode = collector.getDetailsData().entrySet().stream()
        .filter(e -> e.getKey().contains(node)).map(java.util.Map.Entry::getValue).findFirst().orElseThrow();
    assertEquals("Write", perNode.getValueForColumn("OPERATION_TYPE"));
    assertEquals("Write?", perNode.getValueForColumn("NODE_NAME"));
    assertEquals(2L, ((Number) perNode.getValueForColumn("TOTAL_COUNT")).longValue());
    assertEquals(1L, ((Number) perNode.getValueForColumn("FAILURE_COUNT")).longValue());
    // Only the delete is added after the snapshot, so the summary grows by exactly one.
    assertEquals(summaryBefore + 1, ((Number) collector.getSummaryData().getValueForColumn("TOTAL_COUNT")).longValue());
  }
}
