/*
 * Writes batches of record upserts and deletes to a relational database inside one Spring-managed
 * transaction, running every upsert before any delete and rolling the batch back on a runtime
 * failure. Each upsert becomes a map from column name to value and is then updated or inserted. An
 * insert without an id gets one from a sequence or from the database's generated keys, and the new
 * id is stored back on the upsert. Deletes are grouped into consecutive runs of one record type
 * and sent as chunked DELETE statements. Pessimistic locking failures are counted in the metrics
 * and retried after a sleep up to a configured limit, while other runtime failures are logged and
 * translated.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.data.persist.SourceDataWriter;
import com.torneno.record.data.persist.SourceRowUpsertInfo;
import com.torneno.record.data.persist.SourceTableDeleteInfo;
import com.torneno.record.data.persist.SourceTableUpsertInfo;
import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.record.data.persist.error.TriggerReorderingException;
import com.torneno.record.data.persist.rdbms.RdbmsPersistOperationMaker;
import com.torneno.record.data.persist.rdbms.SqlOperation;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.persist.RecordWritesLog;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * SQL text comes from RdbmsPersistOperationMaker, and row values are passed to JDBC separately as
 * bind arguments.
 */
@SuppressFBWarnings("SQL_INJECTION_SPRING_JDBC")
public class RdbmsDataWriter implements SourceDataWriter {

  /**
   * Shared writes log: each upsert, delete and SQL statement is recorded here before it runs, and
   * upserts and deletes are tagged with the node uuid from the context.
   */
  private static final RecordWritesLog WRITES_LOG = RecordWritesLog.getInstance();

  private static final LoggerProvider LOG = LoggerProvider.get(RdbmsDataWriter.class);

  /**
   * Maximum number of ids bound into one DELETE statement; 2500 deletes for one table become three
   * statements of 1000, 1000 and 500 ids.
   */
  @VisibleForTesting
  static final int DELETE_CHUNK_SIZE = 1000;

  private final DataSource dataSource;
  private final RecordWriteContext context;
  private final RdbmsPersistOperationMaker rdbmsPersistOperationMaker;
  private final DatabaseType databaseType;
  private final JdbcTemplate jdbcTemplate;
  /**
   * Called once per auto-increment insert, so each statement gets its own key holder.
   */
  private final Supplier<KeyHolder> keyHolderSupplier;
  private final SourceExceptionTranslator sourceExceptionTranslator;
  private final SyncConfig syncConfig;

  /*package protected*/
  RdbmsDataWriter(
    RdbmsSourceSystemConnector rdbmsConnector,
    RecordWriteContext context,
    JdbcTemplate jdbcTemplate,
    Supplier<KeyHolder> keyHolderSupplier,
    SourceExceptionTranslator sourceExceptionTranslator,
    SyncConfig syncConfig
  ) {
    // The data source, operation maker and database type all come from the connector; the type
    // read from its metadata drives key retrieval and the Oracle-specific prepared statement.
    this.dataSource = rdbmsConnector.getDataSource();
    this.context = context;
    RdbmsMetadata rdbmsMetadata = rdbmsConnector.getRdbmsMetadata();
    this.rdbmsPersistOperationMaker = RdbmsPersistOperationMaker.createMaker(rdbmsMetadata);
    this.databaseType = rdbmsMetadata.getDatabaseType();
    this.jdbcTemplate = jdbcTemplate;
    this.keyHolderSupplier = keyHolderSupplier;
    this.sourceExceptionTranslator = sourceExceptionTranslator;
    this.syncConfig = syncConfig;
  }

  @Override
  public String getSourceName() {
    // For example, POSTGRESQL gives "postgresql".
    return databaseType.name().toLowerCase();
  }

  @Override
  @SneakyThrows
  public void write(List<RecordDataUpsert> upserts, List<RecordDataDelete> deletes, MutableMetrics metrics) {
    try {
      // Each call builds a new transaction manager over the connector's data source, so the
      // upserts and deletes of one call commit or roll back together.
      TransactionTemplate transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
      transactionTemplate.execute((transactionStatus) -> {
        try {
          performUpserts(upserts);
          performDeletes(deletes, metrics);
          return null;
        } catch (RuntimeException e) {
          // The transaction is marked rollback-only before rethrowing, so upserts already run in
          // this batch are not committed.
          transactionStatus.setRollbackOnly();
          throw e;
        }
      });
    } catch (PessimisticLockingFailureException e) {
      // The count in the shared metrics is raised before retryWrite reads it, and that count
      // decides when retrying stops.
      metrics.incrementDeadlockCount();
      retryWrite(upserts, deletes, metrics, e);
    } catch (RuntimeException e) {
      LOG.nonSensitive().warn(e, RdbmsDataWriterLoggingString.UNABLE_TO_WRITE_RECORDS);
      // Exceptions that are already RecordSourceWriteException, such as sequence failures, pass
      // through unchanged, and any other exception is converted by the translator. An exception
      // rethrown from retryWrite leaves through the catch block above and is not translated here.
      throw (e instanceof RecordSourceWriteException) ? e : sourceExceptionTranslator.translateSourceException(e);
    }
  }

  private void performUpsert(RecordDataUpsert recordDataUpsert) {

    // Logged before the sentinel check, so a rejected upsert still appears in the writes log.
    WRITES_LOG.logUpsert(recordDataUpsert, context.getNodeUuid());

    // If any field value equals the foreign-key autogen sentinel, no SQL runs for this row, and
    // the exception rolls back the whole batch in write's transaction.
    if (recordDataUpsert.getFieldUuidToValue().containsValue(RecordDataUpsert.FK_FIELD_AUTOGEN_ID_SENTINEL_VALUE)) {
      throw new TriggerReorderingException();
    }

    Object recordId = recordDataUpsert.getRecordIdValueAsObject();
    SourceRowUpsertInfo sourceRowInfo = createSourceRowInfo(recordDataUpsert);

    //Assumes insert that has non-null id is a new record (needs ID copied back)
    //Assume all other record ops are updates (fall back to insert if not found)
    if (recordDataUpsert.isInsert()) {
      insert(recordDataUpsert, sourceRowInfo, recordId);
    } else {
      // A non-insert tries UPDATE first; an update count of zero means no row matched, so the same
      // row is inserted instead.
      boolean updateSuccess = update(sourceRowInfo);
      if (!updateSuccess) {
        insert(recordDataUpsert, sourceRowInfo, recordId);
      }
    }
  }

  /**
   * The path depends on the record id: with an id the prepared insert runs as built, and without
   * one the id comes from a sequence or from generated keys.
   */
  private void insert(RecordDataUpsert recordDataUpsert, SourceRowUpsertInfo sourceRowInfo, Object recordId) {
    SqlOperation insert = rdbmsPersistOperationMaker.insert(sourceRowInfo);

    if (recordId == null) {

      if (shouldUseSequence(sourceRowInfo)) {
        insertUsingSequence(recordDataUpsert, sourceRowInfo);
      } else {
        insertWithAutoIncrementedRecordId(recordDataUpsert, insert);
      }
    } else {
      WRITES_LOG.logSqlStatement(insert.getSql(), insert.getValues());
      int updateCount = jdbcTemplate.update(insert.getSql(), insert.getValues().toArray());

      // Zero affected rows is treated as a failed insert and aborts the batch.
      if (updateCount == 0) {
        throw new SourceDataWriterException("Failed to insert record with fields: " + recordDataUpsert.getFieldUuidToValue());
      }
    }
  }

  /**
   * True only when the id column value is null, the table names an id generator, and the dialect
   * supports sequences; otherwise a null-id insert uses generated keys.
   */
  private boolean shouldUseSequence(SourceRowUpsertInfo rowInfo) {
    SourceTableUpsertInfo tableInfo = rowInfo.getSourceTableUpsertInfo();
    Map<String, Object> columnNameToValue = rowInfo.getColumnNameToValue();
    return columnNameToValue.get(tableInfo.getRecordIdSourceFieldName()) == null
      && StringUtils.isNotEmpty(tableInfo.getRecordIdGeneratorUuid())
      //When databases don't support sequences, generating records via sequences is not possible
      && rdbmsPersistOperationMaker.supportsSequences();
  }

  private void insertUsingSequence(RecordDataUpsert recordDataUpsert, SourceRowUpsertInfo sourceRowInfo) {
    // The next sequence value is fetched first, and then a new insert is built that includes it.
    SqlOperation sqlOperation = rdbmsPersistOperationMaker.nextSequence(sourceRowInfo.getSourceTableUpsertInfo().getRecordIdGeneratorUuid());
    Integer generatedId;
    try {
      Number sequenceValue = jdbcTemplate.queryForObject(
        sqlOperation.getSql(),
        Number.class);
      if (null == sequenceValue) {
        throw new RuntimeException("Error retrieving sequence value; null value returned");
      }
      // intValue narrows the sequence value, so generated ids must fit in a Java int.
      generatedId = sequenceValue.intValue();
    } catch (Exception e) {
      // Any failure, including the null result above, becomes a sequence-not-available error
      // naming the generator uuid, and write rethrows it without translation.
      throw new RecordSourceWriteException(e, ErrorCode.RECORD_MUTATION_SEQUENCE_NOT_AVAILABLE, sourceRowInfo.getSourceTableUpsertInfo().getRecordIdGeneratorUuid());
    }

    // The column map is copied, so the id is added without changing the original row info.
    Map<String, Object> updatedColumnNameToValue = new HashMap<>(sourceRowInfo.getColumnNameToValue());
    updatedColumnNameToValue.put(recordDataUpsert.getRecordIdSourceFieldName(), generatedId);
    SqlOperation insert = rdbmsPersistOperationMaker.insert(new SourceRowUpsertInfo(recordDataUpsert, updatedColumnNameToValue));
    WRITES_LOG.logSqlStatement(insert.getSql(), insert.getValues());
    int updateCount = jdbcTemplate.update(insert.getSql(), insert.getValues().toArray());

    if (updateCount == 0) {
      throw new SourceDataWriterException("Failed to insert record: " + recordDataUpsert.getFieldUuidToValue());
    }
    // The generated id is handed back to the upsert as an INTEGER value.
    recordDataUpsert.setGeneratedIdValue(Type.INTEGER.valueOf(generatedId));
  }

  private void insertWithAutoIncrementedRecordId(RecordDataUpsert recordDataUpsert, SqlOperation insert) {
    KeyHolder keyHolder = keyHolderSupplier.get();
    WRITES_LOG.logSqlStatement(insert.getSql(), insert.getValues());
    int updateCount = jdbcTemplate.update(new PreparedStatementCreator() {
      @SuppressFBWarnings({"SQL_INJECTION_JDBC", "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE"})
      @Override
      public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
        PreparedStatement ps;
        // Oracle is asked to return the named id column, quoted by the dialect; other databases
        // use RETURN_GENERATED_KEYS.
        if (databaseType == DatabaseType.ORACLE) {
          ps = connection.prepareStatement(insert.getSql(), new String[]{rdbmsPersistOperationMaker.quoteName(recordDataUpsert.getRecordIdSourceFieldName())});
        } else {
          ps = connection.prepareStatement(insert.getSql(), Statement.RETURN_GENERATED_KEYS);
        }
        // Values are bound in the order the operation maker produced them.
        new ArgumentPreparedStatementSetter(insert.getValues().toArray()).setValues(ps);
        return ps;
      }
    }, keyHolder);
    Number generatedId = deriveGeneratedId(recordDataUpsert.getRecordIdSourceFieldName(), keyHolder);

    // The missing key is checked before the update count, so an insert that returned no key
    // reports that cause.
    if (generatedId == null) {
      throw new SourceDataWriterException("Failed to insert record because primary key was not generated: "
        + recordDataUpsert.getFieldUuidToValue());
    }

    if (updateCount == 0) {
      throw new SourceDataWriterException("Inserting record failed silently for "
        + recordDataUpsert.getFieldUuidToValue());
    }

    recordDataUpsert.setGeneratedIdValue(Type.INTEGER.valueOf(generatedId.intValue()));
  }

  private Number deriveGeneratedId(String sourceFieldName, KeyHolder keyHolder) {
    // The listed non-PostgreSQL databases return a single generated key read with getKey.
    // PostgreSQL returns the inserted row's columns as keys, so the id is picked by its column
    // name, and any unlisted type throws.
    switch (this.databaseType) {
      case AURORA_MYSQL:
      case MYSQL:
      case MARIADB:
      case ORACLE:
      case SQLSERVER:
      case DB2:
        return keyHolder.getKey();
      case POSTGRESQL:
        Map<String, Object> keys = keyHolder.getKeys();
        if (keys == null) {
          throw new SourceDataWriterException("Invalid KeyHolder object supplied");
        }
        return (Number) keys.get(sourceFieldName);
      default:
        throw new UnsupportedOperationException("Unsupported database type: " + databaseType);
    }
  }

  private boolean update(SourceRowUpsertInfo sourceRowInfo) {
    SqlOperation update = rdbmsPersistOperationMaker.update(sourceRowInfo);

    WRITES_LOG.logSqlStatement(update.getSql(), update.getValues());
    int updateCount = jdbcTemplate.update(update.getSql(), update.getValues().toArray());
    // True when at least one row was changed.
    return updateCount > 0;
  }

  private SourceRowUpsertInfo createSourceRowInfo(RecordDataUpsert recordDataUpsert) {

    // Maps uuid to field definition over source and custom fields; Collectors.toMap throws
    // IllegalStateException if two fields share a uuid.
    Map<String, ReadOnlyRecordSourceField> uuidToFields = recordDataUpsert.getRecordType()
        .getSourceConfiguration()
        .getSourceAndCustomFieldsReadOnly()
        .stream()
        .collect(Collectors.toMap(ReadOnlyRecordSourceField::getUuid, Function.identity()));

    Map<String, Value> fieldUuidToValue = recordDataUpsert.getFieldUuidToValue();

    // LinkedHashMap keeps the columns in the order the upsert's field uuids are iterated.
    Map<String, Object> sourceFieldNameToJavaValue = new LinkedHashMap<>();
    fieldUuidToValue.keySet().forEach(key -> {
      //Verifies that the field is either a regular field or a custom source field.
      //Prevents failures on application-driven fields by ignoring them.
      if (uuidToFields.containsKey(key)) {
        Value value = fieldUuidToValue.get(key);
        // The key is the source column name, and the value is converted to a JDBC object by the
        // dialect.
        sourceFieldNameToJavaValue.put(uuidToFields.get(key).getSourceFieldName(), rdbmsPersistOperationMaker.jdbcValue(value));
      }
    });

    return new SourceRowUpsertInfo(recordDataUpsert, sourceFieldNameToJavaValue);
  }

  private void performUpserts(List<RecordDataUpsert> upserts) {
    // Runs in list order, so an earlier upsert is written before a later one in the same
    // transaction.
    upserts.forEach(this::performUpsert);
  }

  private void performDeletes(List<RecordDataDelete> deletes, MutableMetrics metrics) {
    // An empty list issues no SQL.
    if (deletes.isEmpty()) {
      return;
    }
    List<List<RecordDataDelete>> deletesByRecordType = groupDeletesByRecordTypePreservingOrder(deletes);

    for (List<RecordDataDelete> deletesForTable : deletesByRecordType) {
      List<SqlOperation> sqlDeletes = chunkSqlDeletes(deletesForTable);

      sqlDeletes.forEach(sqlDelete -> {
        // Each chunk's affected row count is added to the metrics, so ids with no matching row add
        // nothing.
        int deleteCount = jdbcTemplate.update(sqlDelete.getSql(), sqlDelete.getValues().toArray());
        metrics.incrementDeletes(deleteCount);
      });
    }
  }

  /**
   * Splits the list into runs of consecutive deletes with the same record type uuid, keeping
   * order. Types A, A, B, A give [A, A], [B], [A], so one type can produce several groups.
   */
  private List<List<RecordDataDelete>> groupDeletesByRecordTypePreservingOrder(List<RecordDataDelete> deletes) {
    List<List<RecordDataDelete>> orderedDeletes = new ArrayList<>();
    String currentRecordTypeUuid = "";
    List<RecordDataDelete> currentList = null;
    for (RecordDataDelete recordDataDelete : deletes) {
      if (!recordDataDelete.getRecordType().getUuid().equals(currentRecordTypeUuid)) {
        currentList = new ArrayList<>();
        currentRecordTypeUuid = recordDataDelete.getRecordType().getUuid();
        orderedDeletes.add(currentList);
      }
      currentList.add(recordDataDelete);
    }
    return orderedDeletes;
  }

  private List<SqlOperation> chunkSqlDeletes(List<RecordDataDelete> deletesForTable) {
    // Every delete in the group is logged and its id converted to a JDBC value before any
    // statement is built.
    List<Object> idsForTable = deletesForTable.stream()
        .map((recordDataDelete) -> {
          WRITES_LOG.logDelete(recordDataDelete, context.getNodeUuid());
          return rdbmsPersistOperationMaker.jdbcValue(recordDataDelete.getIdFieldValue());
        })
        .collect(Collectors.toList());
    return chunkIds(idsForTable).stream()
        .map(idChunk -> {
          // Table info comes from the group's first delete, which holds for every chunk because
          // each group has one record type.
          SqlOperation sqlDelete = rdbmsPersistOperationMaker.delete((SourceTableDeleteInfo) deletesForTable.get(0), idChunk);
          WRITES_LOG.logSqlStatement(sqlDelete.getSql(), sqlDelete.getValues());
          return sqlDelete;
        })
        .collect(Collectors.toList());
  }

  private static List<List<Object>> chunkIds(List<Object> ids) {
    // Lists.partition gives consecutive sublists of at most DELETE_CHUNK_SIZE ids, and the last
    // one may be shorter.
    return Lists.partition(ids, DELETE_CHUNK_SIZE);
  }

  private void retryWrite(List<RecordDataUpsert> upserts, List<RecordDataDelete> deletes, MutableMetrics metrics, PessimisticLockingFailureException e) {
    // Retrying stops once the count minus one equals the limit. If the count starts at zero and
    // the limit is 3, deadlocks 1 to 3 each retry, and the fourth gives 4 - 1 = 3 and rethrows, so
    // three retries run.
    if (metrics.getDeadlockCount() - 1 == syncConfig.getDeadlockRetryLimit()) {
      LOG.nonSensitive().warn(e, RdbmsDataWriterLoggingString.UNABLE_TO_WRITE_RECORDS);
      throw e;
    }
    try {
      TimeUnit.MILLISECONDS.sleep(syncConfig.getDeadlockRetrySleepDuration());
    } catch (InterruptedException interruptedException) {
      LOG.nonSensitive().debug(RdbmsDataWriterLoggingString.INTERRUPTED_DURING_RETRY);
      Thread.currentThread().interrupt();
    }
    LOG.nonSensitive().warn(e, RdbmsDataWriterLoggingString.RETRY_AFTER_DEADLOCK_EXCEPTION);
    // Reruns the whole batch in a new transaction after the failed one has rolled back.
    this.write(upserts, deletes, metrics);
  }

}
