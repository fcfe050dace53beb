/*
 * Logs record write activity through one shared logger from LoggerProvider: prepared SQL with its
 * bound values, upserts, deletes, input and event counts, and activity execution. Each structured
 * method first checks the trace or debug level, so format strings are built only when output will
 * be written. Record-specific data such as IDs and SQL values goes through the sensitive channel,
 * and counts and type UUIDs go through the non-sensitive one. Callers obtain it only through
 * getInstance.
 */
package com.torneno.record.persist;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.service.mutate.RecordWriteContext;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class RecordWritesLog {

  private static final LoggerProvider WRITES_LOG = LoggerProvider.get(RecordWritesLog.class);

  /**
   * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
   */
  private static final RecordWritesLog INSTANCE = new RecordWritesLog();

  /**
   * Filled in with String.format, so nodeUuid "n1" gives the prefix "[node UUID=n1] - ".
   */
  private static final String NODE_UUID_LOG_BLOCK = "[node UUID=%s] - ";

  private RecordWritesLog() {

  }

  public static RecordWritesLog getInstance() {
    return INSTANCE;
  }

  public void logSqlStatement(final String sql,
      final Collection<?> values) {
    if (WRITES_LOG.isTraceEnabled()) {
      final String formatString = "Prepared statement: \"%s\"%n"
          + "\tValues: (%s)";
      WRITES_LOG.sensitive().trace(String.format(formatString,
          sql,
          values.stream()
              .map(value -> (value != null
                  ? value.toString()
                  : "NULL"))
              .collect(Collectors.joining(","))));
    }
  }

  public void logUpsert(RecordDataUpsert upsert,
      String nodeUuid) {
    if (WRITES_LOG.isDebugEnabled()) {
      WRITES_LOG.sensitive()
          .debug(String.format("%s %s: Upsert [ID=%s] for record type [UUID=%s] %n"
              + "\tchanged field uuids: [%s]",
              String.format(NODE_UUID_LOG_BLOCK, nodeUuid),
              (upsert.isInsert() ? "INSERT" : "UPDATE"),
              getRecordIdValue(upsert.getRecordIdValueAsValue()),
              upsert.getRecordType()
                  .getUuid(),
              String.join(",", upsert.getFieldUuidToValue().keySet())));
    }
  }

  public void logDelete(RecordDataDelete delete,
      String nodeUuid) {
    if (WRITES_LOG.isDebugEnabled()) {
      WRITES_LOG.sensitive()
          .debug(String.format("%s Delete [ID=%s] for record type [UUID=%s]",
              String.format(NODE_UUID_LOG_BLOCK, nodeUuid),
              getRecordIdValue(delete.getIdFieldValue()),
              delete.getRecordType().getUuid()));
    }
  }

  public void logInputMaps(final List<RecordMap> inputMaps) {
    // The empty check protects get(0); only the first map's record type UUID is logged, so a list
    // mixing types reports only the first one.
    if (WRITES_LOG.isDebugEnabled() && !inputMaps.isEmpty()) {
      WRITES_LOG.nonSensitive()
          .debug(String.format("# input record maps [record type UUID=%s]: %d",
              inputMaps.get(0).getRecordTypeUuid(),
              inputMaps.size()));
    }
  }

  public void logEventsGenerated(final List<RecordMap> eventRecordMaps) {
    if (WRITES_LOG.isDebugEnabled() && !eventRecordMaps.isEmpty()) {
      WRITES_LOG.nonSensitive()
          .debug(String.format("%d events [event record type UUID=%s] generated for input maps",
              eventRecordMaps.size(),
              eventRecordMaps.get(0).getRecordTypeUuid()));
    }
  }

  public void logActivityExecution(RecordWriteContext context) {
    if (WRITES_LOG.isDebugEnabled()) {
      WRITES_LOG.nonSensitive()
          .debug(String.format("%s Executing %s",
              String.format(NODE_UUID_LOG_BLOCK, context.getNodeUuid()),
              context.getSourceWriteOrigin()
                  .getName()));
    }
  }

  /**
   * These debug and warn overloads, unlike the structured methods above, do no level check of
   * their own and always use the non-sensitive channel.
   */
  public void debug(final String message) {
    WRITES_LOG.nonSensitive()
        .debug(message);
  }

  public void debug(final String message,
      final Throwable t) {
    WRITES_LOG.nonSensitive()
        .debug(message, t);
  }

  public void warn(final String message) {
    WRITES_LOG.nonSensitive()
        .warn(message);
  }

  public void warn(final String message,
      final Throwable t) {
    WRITES_LOG.nonSensitive()
        .warn(message, t);
  }

  /**
   * Reports the non-sensitive channel's debug level, while the structured methods above check
   * WRITES_LOG directly.
   */
  public boolean isDebugEnabled() {
    return WRITES_LOG.nonSensitive()
        .isDebugEnabled();
  }

  /**
   * Value.isNull settles the null case, so a null-valued ID logs as NULL instead of through its
   * toString.
   */
  private static String getRecordIdValue(Value<?> value) {
    return Value.isNull(value) ? "NULL" : value.toString();
  }
}
