/*
 * Reads the structure of a relational source found by a data source key and answers sync-time
 * questions about it: which tables and synonyms exist, which fields a table has with their key,
 * unique, foreign-key and index flags and allowed record field types, how many rows match a
 * filter, and which sequences can generate record ids. Construction resolves the DataSource,
 * builds a JdbcTemplate with the configured query timeout and opens one connection to capture
 * RdbmsMetadata, which later drives RdbmsQueryBuilder. JDBC metadata calls open their own
 * connection and read it through the nested MetaData snapshot, while SQL queries go through the
 * shared JdbcTemplate. Two feature toggles gate Oracle synonym lookups and the connection network
 * timeout, and SQLExceptions caught in the public methods are rethrown as AppianRuntimeException.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.portable.Type;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.SqlTypeToRecordSourceConverter;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder;
import com.torneno.record.fields.InterchangeableRecordFieldTypes;
import com.torneno.record.fields.RecordFieldTypeMapping;
import com.torneno.record.sources.InterchangeableTypesDocumentFilter;
import com.torneno.record.sources.RecordFieldTypeMapper;
import com.torneno.record.sources.schema.SourceRecordIdGenerator;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.schema.rdbms.RdbmsSourceField;
import com.torneno.record.sources.schema.rdbms.RdbmsSourceTable;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Implementation of system connector for RDBMS data sources.
 */
public final class RdbmsConnector implements RdbmsSourceSystemConnector {

  private static final Logger LOG = Logger.getLogger(RdbmsConnector.class);

  /**
   * Map keys used by getIndexedColumnNames and read back in getFields; the two map entries hold
   * different column sets, so the keys must stay distinct.
   */
  public static final String UNIQUE_COLUMNS_KEY = "UNIQUE_COLUMNS";
  public static final String ROLLING_SYNC_INDEXED_COLUMNS_KEY = "ROLLING_SYNC_INDEXED_COLUMNS_KEY";

  private final SqlTypeToRecordSourceConverter typeConverter;
  private final String dataSourceKey;
  private final DataSource dataSource;
  private final RdbmsMetadata rdbmsMetadata;
  private final JdbcTemplate jdbcTemplate;
  private final SyncConfig syncConfig;
  private final FeatureToggleClient featureToggleClient;
  /**
   * Handed to Connection.setNetworkTimeout, which runs timeout handling on it; used only when the
   * network timeout toggle is on.
   */
  private final Executor networkTimeoutExecutor;
  private final InterchangeableTypesDocumentFilter interchangeableTypesDocumentFilter;

  public RdbmsConnector(
      DataSourceLookup dataSourceLookup,
      SqlTypeToRecordSourceConverter typeConverter,
      String dataSourceKey,
      SyncConfig syncConfig,
      FeatureToggleClient featureToggleClient) {
    // The public path builds a cached pool of daemon threads, so idle timeout threads never keep
    // the JVM alive; the JdbcTemplate is made from the resolved DataSource.
    this(dataSourceLookup, typeConverter, dataSourceKey, JdbcTemplate::new, syncConfig, featureToggleClient,
        Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat("connection-network-timeout-%d").build()));
  }

  /**
   * Order matters here: dataSourceKey must be set before dataSource() reads it, syncConfig before
   * getQueryTimeoutSeconds() reads it, and dataSource, networkTimeoutExecutor and
   * featureToggleClient before the first connection is opened.
   */
  @VisibleForTesting
  RdbmsConnector(DataSourceLookup dataSourceLookup,
                 SqlTypeToRecordSourceConverter typeConverter,
                 String dataSourceKey,
                 Function<DataSource, JdbcTemplate> jdbcTemplateSupplier,
                 SyncConfig syncConfig,
                 FeatureToggleClient featureToggleClient,
                 Executor networkTimeoutExecutor) {
    this.typeConverter = typeConverter;
    this.dataSourceKey = dataSourceKey;
    this.dataSource = dataSource(dataSourceLookup);
    this.syncConfig = syncConfig;
    this.jdbcTemplate = jdbcTemplateSupplier.apply(this.dataSource);
    // Applies to every query run through jdbcTemplate, such as row counts, sequence lists and
    // synonym lookups, but not to the DatabaseMetaData calls made on raw connections.
    this.jdbcTemplate.setQueryTimeout(getQueryTimeoutSeconds());
    this.networkTimeoutExecutor = networkTimeoutExecutor;
    this.featureToggleClient = featureToggleClient;
    this.interchangeableTypesDocumentFilter = new InterchangeableTypesDocumentFilter(featureToggleClient);

    // Constructing the connector requires a reachable database; RdbmsMetadata is captured once
    // here and reused by every query builder, so it reflects the database as seen at construction.
    try (Connection connection = getConnectionWithSetTimeout()) {
      this.rdbmsMetadata = new RdbmsMetadata(connection.getMetaData());
    } catch (SQLException e) {
      throw connectionException(e);
    }
  }

  @Override
  public boolean doesTableExist(String tableOrSynonymName) {
    try (Connection connection = getConnectionWithSetTimeout()) {
      MetaData metaData = newMetaData(connection);
      return getSourceTable(metaData, tableOrSynonymName).isPresent();
    } catch (SQLException e) {
      throw connectionException(e);
    }
  }

  @Override
  public List<RdbmsSourceTable> getTables() {
    try (Connection connection = getConnectionWithSetTimeout()) {
      MetaData metaData = newMetaData(connection);
      List<RdbmsSourceTable> sourceTables = new ArrayList<>();

      // The "%" pattern lists every object of type TABLE in the connection's catalog and escaped
      // schema; views and other types are not returned.
      try (ResultSet tableResults = metaData.jdbcMetadata.getTables(metaData.catalog, metaData.schemaPattern, "%",
          new String[] { "TABLE" })) {
        while (tableResults.next()) {
          // Plain tables carry no synonym target, only their name and the connection's schema.
          sourceTables.add(
              new RdbmsSourceTable(
                  tableResults.getString("TABLE_NAME"),
                  null,
                  metaData.schema));
        }
      }

      LOG.debug(String.format("Retrieved %d RDBMS tables", sourceTables.size()));

      /*
       * Only if ae.records-data-sync.synonymsForOracle is enabled, add additional table synonyms.
       */
      if (this.synonymsForOracleFeatureToggleEnabled()) {
        List<RdbmsSourceTable> synonyms = getAllTableSynonyms();
        LOG.debug(String.format("Retrieved %d Oracle table synonyms", synonyms.size()));
        sourceTables.addAll(synonyms);
      }

      /*
       * Remove duplicate table names, keeping one entry per name by precedence.
       */
      List<RdbmsSourceTable> distinctTables = sourceTables.stream()
          .collect(Collectors.toMap(
              SourceTable::getName,
              table -> table,
              sourceTablePrecedencePicker))
          .values().stream()
          .sorted((table1, table2) -> table1.getName().compareToIgnoreCase(table2.getName()))
          .collect(Collectors.toList());

      // Counts entries dropped by the merge, e.g. 12 gathered and 10 distinct logs 2 duplicates.
      int tableCountDiff = sourceTables.size() - distinctTables.size();
      if (tableCountDiff > 0) {
        LOG.debug(String.format("DatabaseMetaData returned %d duplicate table names", tableCountDiff));
      }

      return distinctTables;
    } catch (SQLException e) {
      throw connectionException(e);
    }
  }

  @Override
  public List<RdbmsSourceField> getFields(String tableOrSynonymName) {
    try (Connection connection = getConnectionWithSetTimeout()) {
      // The first lookup uses the connection's own schema; a missing table or synonym becomes a
      // connection error carrying the "Table not found" message.
      RdbmsSourceTable table = getSourceTable(new MetaData(connection, tableOrSynonymName), tableOrSynonymName)
          .orElseThrow(() -> connectionException(String.format("Table not found: %s", tableOrSynonymName)));

      MetaData metaData;
      // All later key, index and column lookups read from this MetaData, so for a synonym they
      // describe the target table in its own schema.
      if (table.isSynonym()) {
        // if this is a synonym, must use the tableSchemaName of the table.
        metaData = new MetaData(connection, table.getSynonymTargetTableName(), table.getTableSchemaName());
      } else {
        metaData = new MetaData(connection, tableOrSynonymName);
      }

      // Key and index sets are gathered before the column scan so each column is flagged by set
      // membership; a column can be primary key, unique and rolling-sync compatible at once.
      Set<String> primaryKeyColumnNames = getPrimaryKeyColumnNames(metaData);
      Map<String, Set<String>> indexedColumnNamesMap = getIndexedColumnNames(metaData, primaryKeyColumnNames);
      Set<String> uniqueColumnNames = indexedColumnNamesMap.getOrDefault(UNIQUE_COLUMNS_KEY, Collections.emptySet());
      Set<String> rollingSyncCompatibleNames = indexedColumnNamesMap.getOrDefault(ROLLING_SYNC_INDEXED_COLUMNS_KEY, Collections.emptySet());
      Set<String> fkColumnNames = getForeignKeyColumnNames(metaData);
      // Extra interchangeable type mappings depend only on the database type of the metadata
      // snapshot.
      Map<Long, InterchangeableRecordFieldTypes> additionalInterchangeableRecordFieldTypes = getAdditionalInterchangeableRecordFieldTypes(metaData.databaseType);

      List<RdbmsSourceField> columns = new ArrayList<>();
      // Table and schema patterns are escaped, so underscores or percent signs in names match
      // literally; "%" takes every column.
      try (ResultSet columnResults = metaData.jdbcMetadata.getColumns(metaData.catalog, metaData.schemaPattern, metaData.tableNamePattern, "%")) {
        while (columnResults.next()) {
          String columnName = columnResults.getString("COLUMN_NAME");
          int columnSqlType = columnResults.getInt("DATA_TYPE");
          int columnScale = columnResults.getInt("DECIMAL_DIGITS");
          boolean isPrimaryKey = primaryKeyColumnNames.contains(columnName);
          boolean isUnique = uniqueColumnNames.contains(columnName);
          boolean rollingSyncSupportedIndex = rollingSyncCompatibleNames.contains(columnName);
          boolean isForeignKey = fkColumnNames.contains(columnName);
          // The converter sees DATA_TYPE, DECIMAL_DIGITS and COLUMN_SIZE; a null result means the
          // SQL type has no record type, and the column is left out of the returned list.
          SqlTypeToRecordSourceConverter.RecordSourceInfo recordSourceInfo =
              this.typeConverter.getRecordSourceFromSqlType(columnSqlType, columnScale, columnResults.getInt("COLUMN_SIZE"));

          /*
            If recordSourceInfo is null, we will not create this column.
          */
          if (recordSourceInfo != null) {
            Type<?> recommendedType = recordSourceInfo.getRecommendedType();
            String columnSqlTypeName = recordSourceInfo.getColumnSqlTypeName();

            RecordFieldTypeMapping recordFieldTypeMapping =
                RecordFieldTypeMapper.forType(recommendedType.getTypeId(), additionalInterchangeableRecordFieldTypes);
            // Allowed alternative field types are filtered by whether the column is a primary key,
            // so the same SQL type can offer different choices on key and non-key columns.
            List<Long> interchangeableTypeIds = this.interchangeableTypesDocumentFilter.filterDocumentType(recordFieldTypeMapping, isPrimaryKey);

            columns.add(new RdbmsSourceField(
                columnName,
                columnSqlType,
                columnSqlTypeName,
                isPrimaryKey,
                isUnique,
                isForeignKey,
                rollingSyncSupportedIndex,
                interchangeableTypeIds,
                recommendedType.getTypeId()));
          }
        }
      }

      return columns;
    } catch (SQLException e) {
      throw connectionException(e);
    }
  }
  @Override
  public int getNumRows(String tableName) {
    // A null filter leaves the count query without filter conditions, counting all rows.
    return getNumRows(tableName, null);
  }

  @Override
  public int getNumRows(String tableName, LogicalExpression<?> evaluatedSourceFilter) {
    RdbmsQueryBuilder<?> builder =
        RdbmsQueryBuilder.builder(this.getRdbmsMetadata(), RdbmsQueryBuilder.QueryType.AGGREGATION_QUERY);
    builder.table(tableName).count();

    if (evaluatedSourceFilter != null) {
      builder.logicalExpression(evaluatedSourceFilter);
    }

    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = builder.build();
    // Runs the builder's SQL with its bound arguments under the JdbcTemplate query timeout; a null
    // count is reported as a data load error naming the data source key.
    Integer numRows = jdbcTemplate.queryForObject(sourceQuery.getQuery(), Integer.class, sourceQuery.getQueryArgs());
    if (numRows == null) {
      throw new RecordTypeDataLoadService.RecordDataLoaderException("Error retrieving numberOfRows from RDBMS dataSource: " + this.dataSourceKey);
    }

    return numRows;
  }


  @Override
  public Map<Long, InterchangeableRecordFieldTypes> getAdditionalInterchangeableRecordFieldTypes() {
    try {
      // The database type comes from the metadata captured at construction, so this makes no new
      // connection.
      DatabaseType databaseType = this.getDatabaseType();
      return getAdditionalInterchangeableRecordFieldTypes(databaseType);
    } catch (SQLException e) {
      throw connectionException(e);
    }
  }

  @Override
  public boolean supportsFieldCaching() {
    return true;
  }

  @Override
  public String getDataSourceKey() {
    return this.dataSourceKey;
  }

  @Override
  public boolean supportsRecordIdGeneration() {
    // True only when the query builder has a sequence listing query for this database type;
    // getRecordIdGenerators returns an empty list in the other case.
    return RdbmsQueryBuilder.builder(this.getRdbmsMetadata(), RdbmsQueryBuilder.QueryType.DEFAULT)
        .getSequenceListQuery()
        .isPresent();
  }

  @Override
  @SuppressFBWarnings({"SQL_INJECTION_SPRING_JDBC","SQL_INJECTION_JDBC"})
  public List<SourceRecordIdGenerator> getRecordIdGenerators() {
    // Only the catalog and schema strings are kept from this MetaData, so the connection can be
    // closed before the sequence queries run through jdbcTemplate.
    MetaData metaData;

    try (Connection connection = this.dataSource.getConnection()) {
      metaData = new MetaData(connection);
    } catch (SQLException e) {
      throw connectionException(e);
    }

    // A HashSet merges sequence names and sequence synonym names, so the returned list has no
    // fixed order.
    Set<SourceRecordIdGenerator> recordIdGenerators = new HashSet<>();

    Optional<RdbmsQueryBuilder.SequenceListQuery> sequenceListQueryOpt =
        RdbmsQueryBuilder.builder(this.getRdbmsMetadata(), RdbmsQueryBuilder.QueryType.DEFAULT)
            .getSequenceListQuery();
    if (!sequenceListQueryOpt.isPresent()) {
      return Collections.emptyList();
    }
    try {
      RdbmsQueryBuilder.SequenceListQuery sequenceListQuery = sequenceListQueryOpt.get();
      // The builder says whether sequences are listed per catalog or per schema; that value is
      // bound as the query's single argument.
      String sequenceListArg = sequenceListQuery.getNamespace() == RdbmsQueryBuilder.QueryNamespace.CATALOG
          ? metaData.catalog : metaData.schema;
      List<SourceRecordIdGenerator> generators =
          jdbcTemplate.queryForList(sequenceListQuery.getSql(), sequenceListArg).stream()
              .map(row -> new SourceRecordIdGenerator((String) row.get("name")))
              .distinct()
              .collect(Collectors.toList());

      recordIdGenerators.addAll(generators);

      /*
       * Only if ae.records-data-sync.synonymsForOracle is enabled, get sequence synonyms.
       */
      if (this.synonymsForOracleFeatureToggleEnabled()) {
        List<SourceRecordIdGenerator> synonyms = this.getAllSequenceSynonyms(jdbcTemplate);
        LOG.debug(String.format("Retrieved %d Oracle sequence synonyms", synonyms.size()));
        recordIdGenerators.addAll(synonyms);
      }
      return new ArrayList<>(recordIdGenerators);
    } catch (RuntimeException e) {
      throw connectionException(e);
    }
  }

  @SuppressFBWarnings({"SQL_INJECTION_SPRING_JDBC","SQL_INJECTION_JDBC"})
  private List<SourceRecordIdGenerator> getAllSequenceSynonyms(JdbcTemplate jdbcTemplate) {
    // Reads the synonym_name column of each row; returns an empty list when the builder has no
    // sequence synonym query for this database.
    Optional<RdbmsQueryBuilder.SynonymQuery> synonymQueryOptional =
        RdbmsQueryBuilder
            .builder(this.getRdbmsMetadata(), RdbmsQueryBuilder.QueryType.DEFAULT)
            .getSequenceSynonymsQuery();

    if (synonymQueryOptional.isPresent()) {
      RdbmsQueryBuilder.SynonymQuery query = synonymQueryOptional.get();
      return jdbcTemplate.queryForList(query.getSql())
          .stream()
          .map(row -> new SourceRecordIdGenerator((String) row.get("synonym_name")))
          .distinct()
          .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public DataSource getDataSource() {
    return this.dataSource;
  }

  @Override
  public DatabaseType getDatabaseType() throws SQLException {
    return this.getRdbmsMetadata().getDatabaseType();
  }

  @Override
  public RdbmsMetadata getRdbmsMetadata() {
    return rdbmsMetadata;
  }

  @Override
  public int getQueryTimeoutSeconds() {
    return this.syncConfig.getRdbmsQueryTimeoutSeconds();
  }

  /**
   * Opens and closes its own connection, so it can classify any DataSource without building a
   * connector.
   */
  public static DatabaseType getDatabaseType(DataSource ds) throws SQLException {
    try (Connection connection = ds.getConnection()) {
      return getDatabaseTypeFromDatabaseMetadata(connection.getMetaData());
    }
  }

  /**
   * A null schema is only logged, and only when the driver says schemas are used in table
   * definitions; callers continue with the null schema.
   */
  private static MetaData newMetaData(Connection connection) throws SQLException {
    MetaData metaData = new MetaData(connection);
    if (metaData.schema == null && metaData.jdbcMetadata.supportsSchemasInTableDefinitions()) {
      LOG.debug("JDBC Connection returned a null schema");
    }
    return metaData;
  }

  /**
   * The name is passed as the table pattern without escaping, and any first match counts; the
   * synonym lookup runs only after no table matched, so a table wins over a synonym of the same
   * name.
   */
  private Optional<RdbmsSourceTable> getSourceTable(MetaData metaData, String tableOrSynonymName) throws SQLException {
    try (ResultSet tableResults =
        metaData.jdbcMetadata.getTables(
                metaData.catalog,
                metaData.schemaPattern,
                tableOrSynonymName,
                new String[] { "TABLE" })) {
      if (tableResults.next()) {
        return Optional.of(new RdbmsSourceTable(tableOrSynonymName, null, metaData.schema));
      }
    }

    if (this.synonymsForOracleFeatureToggleEnabled()) {
      return getSingleTableSynonym(tableOrSynonymName);
    }
    return Optional.empty();
  }

  @SuppressFBWarnings({"SQL_INJECTION_SPRING_JDBC","SQL_INJECTION_JDBC"})
  private Optional<RdbmsSourceTable> getSingleTableSynonym(String synonymName) {
    RdbmsQueryBuilder<?> builder =
        RdbmsQueryBuilder.builder(this.getRdbmsMetadata(), RdbmsQueryBuilder.QueryType.DEFAULT);
    Optional<RdbmsQueryBuilder.SynonymQuery> synonymQueryOptional = builder.getSingleTableSynonymQuery();

    if (synonymQueryOptional.isPresent()) {
      SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(synonymQueryOptional.get().getSql(), synonymName);

      if (sqlRowSet.next()) {
        String tableName = sqlRowSet.getString("table_name");
        String tableSchemaName = sqlRowSet.getString("table_schema");
        String synonymSchemaName = sqlRowSet.getString("synonym_schema");

        return Optional.of(
            new RdbmsSourceTable(
                synonymName,
                null,
                tableSchemaName,
                tableName,
                synonymSchemaName));
      }
    }
    return Optional.empty();
  }

  @SuppressFBWarnings({"SQL_INJECTION_SPRING_JDBC","SQL_INJECTION_JDBC"})
  private List<RdbmsSourceTable> getAllTableSynonyms() {
    List<RdbmsSourceTable> synonyms = new ArrayList<>();
    RdbmsQueryBuilder<?> builder =
        RdbmsQueryBuilder.builder(this.getRdbmsMetadata(), RdbmsQueryBuilder.QueryType.DEFAULT);
    Optional<RdbmsQueryBuilder.SynonymQuery> synonymQueryOptional = builder.getAllTableSynonymsQuery();

    if (synonymQueryOptional.isPresent()) {
      SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(synonymQueryOptional.get().getSql());
      while (sqlRowSet.next()) {
        String tableName = sqlRowSet.getString("table_name");
        String tableSchemaName = sqlRowSet.getString("table_schema");
        String synonymName = sqlRowSet.getString("synonym_name");
        String synonymSchemaName = sqlRowSet.getString("synonym_schema");
        synonyms.add(new RdbmsSourceTable(synonymName, null, tableSchemaName, tableName, synonymSchemaName));
      }
    }

    return synonyms;
  }

  private Map<Long, InterchangeableRecordFieldTypes> getAdditionalInterchangeableRecordFieldTypes(DatabaseType databaseType) {
    return InterchangeableRecordFieldTypes.additionalMappingsForDbType(databaseType);
  }

  private static DatabaseType getDatabaseTypeFromDatabaseMetadata(DatabaseMetaData databaseMetaData)
      throws SQLException {
    return DatabaseType.getDatabaseType(
        databaseMetaData.getDatabaseProductName(),
        databaseMetaData.getDriverName());
  }

  /**
   * Both an absent lookup result and any runtime failure of the lookup are reported as
   * RDBMS_DATA_SOURCE_NOT_FOUND with the key.
   */
  private DataSource dataSource(DataSourceLookup dataSourceLookup) {
    try {
      return dataSourceLookup.get(this.dataSourceKey)
          .orElseThrow(() -> new RuntimeException("Datasource not found."));
    } catch (RuntimeException e) {
      throw new AppianRuntimeException(
          e,
          ErrorCode.RDBMS_DATA_SOURCE_NOT_FOUND,
          new Object[] { this.dataSourceKey });
    }
  }

  /**
   * Builds two column sets from one getIndexInfo scan: UNIQUE_COLUMNS holds columns that alone
   * form a unique index, and ROLLING_SYNC_INDEXED_COLUMNS_KEY holds columns of indexes, unique or
   * not, that pass the rolling sync rule. Per JDBC, rows come ordered by ordinal position within
   * each index, which the rules below rely on.
   */
  private Map<String, Set<String>> getIndexedColumnNames(
      MetaData metaData,
      Set<String> primaryKeyColumnNames)
      throws SQLException {
    Map<String, List<String>> indexNameToColumns = new HashMap<>();
    Map<String, List<String>> uniqueIndexNameToColumns = new HashMap<>();

    String tableNameToQuery = metaData.tableName;
    boolean isOracle = this.getDatabaseType().equals(DatabaseType.ORACLE);
    // On Oracle the table name is quoted by the query builder and approximate statistics are
    // allowed, the last getIndexInfo argument.
    if (isOracle) {
      tableNameToQuery = RdbmsQueryBuilder.builder(
          this.getRdbmsMetadata(),
          RdbmsQueryBuilder.QueryType.DEFAULT).addQuotesAround(metaData.tableName);
    }

    try (ResultSet tableIndexInfo = metaData.jdbcMetadata.getIndexInfo(metaData.catalog, metaData.schema, tableNameToQuery, false, isOracle)) {
      while (tableIndexInfo.next()) {
        String indexName = tableIndexInfo.getString("INDEX_NAME");
        String columnName = tableIndexInfo.getString("COLUMN_NAME");
        boolean nonUnique = tableIndexInfo.getBoolean("NON_UNIQUE");
        // Rows with a blank index or column name are skipped, such as table statistics rows, which
        // have no index name.
        if (StringUtils.isNotBlank(indexName) && StringUtils.isNotBlank(columnName)) {
          indexNameToColumns.putIfAbsent(indexName, new ArrayList<>());
          indexNameToColumns.get(indexName).add(columnName);

          if (!nonUnique) {
            /*
             * columns of unique indexes, grouped by index name
             */
            uniqueIndexNameToColumns.putIfAbsent(indexName, new ArrayList<>());
            uniqueIndexNameToColumns.get(indexName).add(columnName);
          }
        }
      }
    }

    Map<String, Set<String>> indexColumnsMap = new HashMap<>();
    // Example: a unique index on (EMAIL) marks EMAIL unique, while a unique index on (A, B) marks
    // neither A nor B.
    indexColumnsMap.put(
        UNIQUE_COLUMNS_KEY,
        uniqueIndexNameToColumns.values().stream()
            .filter(columns -> columns.size() == 1)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet()));

    Function<List<String>, Boolean> indexSupportsRollingSyncFunction;

    /*
    In SQL Server only single-column indexes are considered for rolling sync; composite indexes are not.
    Elsewhere, a two-column index whose second column is a primary key column qualifies.
     */
    if (this.getDatabaseType().equals(DatabaseType.SQLSERVER)) {
      indexSupportsRollingSyncFunction = (columns) -> columns.size() == 1;
    } else {
      // Example outside SQL Server: an index on (UPDATED_AT, ID) with ID in the primary key adds
      // both UPDATED_AT and ID; an index on (UPDATED_AT) alone qualifies nowhere but SQL Server.
      indexSupportsRollingSyncFunction =
          (columns) -> columns.size() == 2 && primaryKeyColumnNames.contains(columns.get(1));
    }

    indexColumnsMap.put(
        ROLLING_SYNC_INDEXED_COLUMNS_KEY,
        indexNameToColumns.values().stream()
            .filter(indexSupportsRollingSyncFunction::apply)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet()));

    return indexColumnsMap;
  }

  /**
   * Oracle reads foreign keys from its data dictionary by table name; other databases use JDBC
   * imported keys for the catalog, schema and table.
   */
  private Set<String> getForeignKeyColumnNames(MetaData metaData) throws SQLException {
    if (metaData.databaseType.equals(DatabaseType.ORACLE)) {
      return getForeignKeyColumnNamesOracle(metaData.tableName);
    }

    return getForeignKeyColumnNamesNonOracle(metaData);
  }

  private Set<String> getForeignKeyColumnNamesNonOracle(MetaData metaData) throws SQLException {
    Set<String> foreignKeyColumnNames = new HashSet<>();

    ResultSet importedKeys =
        metaData.jdbcMetadata.getImportedKeys(
            metaData.catalog,
            metaData.schema,
            metaData.tableName);

    while (importedKeys.next()) {
      foreignKeyColumnNames.add(importedKeys.getString("FKCOLUMN_NAME"));
    }

    return foreignKeyColumnNames;
  }

  @SuppressFBWarnings("SQL_INJECTION_SPRING_JDBC")
  private Set<String> getForeignKeyColumnNamesOracle(String tableName) {
    Set<String> foreignKeyColumnNames = new HashSet<>();

    // CONSTRAINT_TYPE 'R' selects referential constraints; the USER_ views cover only tables owned
    // by the connected user, and the table name is bound as given, so its case must match the
    // dictionary.
    SqlRowSet importedKeys =
        jdbcTemplate.queryForRowSet(
            "SELECT COLS.COLUMN_NAME AS FKCOLUMN_NAME FROM USER_CONSTRAINTS CONS LEFT JOIN USER_CONS_COLUMNS COLS ON COLS.CONSTRAINT_NAME = CONS.CONSTRAINT_NAME WHERE CONS.CONSTRAINT_TYPE = 'R' AND CONS.TABLE_NAME = ?",
            tableName);

    while (importedKeys.next()) {
      foreignKeyColumnNames.add(importedKeys.getString("FKCOLUMN_NAME"));
    }

    return foreignKeyColumnNames;
  }

  /**
   * Uses the exact schema and table name, not the escaped patterns, since getPrimaryKeys takes
   * names, not patterns.
   */
  private Set<String> getPrimaryKeyColumnNames(MetaData metaData) throws SQLException {
    Set<String> primaryKeyColumnNames = new HashSet<>();
    try (ResultSet primaryKeyResults = metaData.jdbcMetadata.getPrimaryKeys(metaData.catalog, metaData.schema, metaData.tableName)
    ) {
      while (primaryKeyResults.next()) {
        primaryKeyColumnNames.add(primaryKeyResults.getString("COLUMN_NAME"));
      }
    }
    return primaryKeyColumnNames;
  }

  private Connection getConnectionWithSetTimeout() throws SQLException {
    Connection connection = dataSource.getConnection();

    // A failure to set the timeout is only logged and the connection is still returned, so a
    // driver without network timeout support does not block metadata reads.
    if (this.connectorNetworkTimeoutFeatureToggleEnabled()) {
      try {
        connection.setNetworkTimeout(networkTimeoutExecutor, syncConfig.getSyncRdbmsConnectionNetworkTimeoutMilliseconds());
      } catch (SQLException e) {
        LOG.debug("Could not set network timeout on connection", e);
      }
    }

    return connection;
  }

  /**
   * The error arguments are the DataSource's string form and the cause's message.
   */
  private AppianRuntimeException connectionException(Exception e) {
    return new AppianRuntimeException(
        e,
        ErrorCode.RDBMS_DATA_SOURCE_CONNECTION_ERROR,
        new Object[] { this.dataSource.toString(), e.getMessage() });
  }

  private AppianRuntimeException connectionException(String message) {
    return new AppianRuntimeException(
        ErrorCode.RDBMS_DATA_SOURCE_CONNECTION_ERROR,
        new Object[] { this.dataSource.toString(), message });
  }

  // when we get a collision in the source table set, pick the following order:
  // 1. table over synonym
  // 2. non-public synonym over public synonym
  private static final BinaryOperator<RdbmsSourceTable> sourceTablePrecedencePicker = (table1, table2) -> {
    if (table1.isSynonym() && table2.isSynonym()) {
      if (!table1.isPublicSynonym()) {
        return table1;
      } else {
        return table2;
      }
    }

    return table1.isSynonym() ? table2 : table1;
  };

  private boolean synonymsForOracleFeatureToggleEnabled() {
    return this.featureToggleClient.isFeatureEnabled("ae.records-data-sync.synonymsForOracle");
  }

  private boolean connectorNetworkTimeoutFeatureToggleEnabled() {
    return this.featureToggleClient.isFeatureEnabled("ae.record-access-management.set-rdbms-connector-network-timeout");
  }

  public interface DataSourceLookup {
    Optional<DataSource> get(String dataSourceKey);
  }

  /**
   * Snapshot of one connection's catalog, schema and target table, with wildcard-escaped patterns
   * for the JDBC metadata calls that take patterns and raw names for those that take exact names.
   */
  private static class MetaData {

    final DatabaseMetaData jdbcMetadata;
    final DatabaseType databaseType;
    final String catalog;
    final String schema;
    final String schemaPattern;
    final String tableName;
    final String tableNamePattern;

    MetaData(Connection connection, String tableName) throws java.sql.SQLException {
      this(connection, tableName, null);
    }

    MetaData(Connection connection, String tableName, String tableSchema) throws java.sql.SQLException {
      this.jdbcMetadata = connection.getMetaData();
      this.databaseType = getDatabaseTypeFromDatabaseMetadata(jdbcMetadata);
      this.catalog = connection.getCatalog();
      // A given schema overrides the connection's schema; getFields uses this for a synonym's
      // target table.
      this.schema = tableSchema == null ? connection.getSchema() : tableSchema;
      this.schemaPattern = RdbmsConnectorStringUtil.escapeSqlWildcards(jdbcMetadata, this.schema);
      this.tableName = tableName;
      this.tableNamePattern = RdbmsConnectorStringUtil.escapeSqlWildcards(jdbcMetadata, tableName);
    }

    MetaData(Connection connection) throws SQLException {
      // Used when only catalog and schema are needed, so no table is named.
      this(connection, null);
    }
  }

}
