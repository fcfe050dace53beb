/*
 * Reads one relational table in pages using keyset paging. Each page query asks for rows that come
 * after the last-seen values of the ordered sort columns, and the values of those columns in the
 * last returned row become the next cursor. Queries are built by RdbmsQueryBuilder against the
 * table parsed from the source URN and can be narrowed by the source filter, which is evaluated
 * once in the constructor. They run through a JdbcTemplate whose fetch size is set to the page
 * limit. Every result list passes through coerceValuesToTargetType, which rewrites Float and
 * BigDecimal driver values in place. Preview methods add offset, subquery and count queries on top
 * of the same builder and coercion path.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import static com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder.QueryType.AGGREGATION_QUERY;
import static com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder.QueryType.MULTI_SORT_PAGING_QUERY;
import static com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder.QueryType.VALUES_QUERY;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.systemconnector.shared.ExceptionHandlingByIdSourceDataReader;
import com.torneno.type.cdt.value.SortInfo;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This {@link SequentialSourceDataReader} uses paging query (MULTI_SORT_PAGING_QUERY) to read data from
 * RDBMS table. Paging view is based on multi field sort lasSeenSortValues which in conjunction with select query, page size is used to
 * read next set of rows. After reading set of rows we do coercion of values for each data type.
 */
@SuppressFBWarnings({"SQL_INJECTION_SPRING_JDBC", "SQL_INJECTION_JDBC"})
public class RdbmsDataReader extends ExceptionHandlingByIdSourceDataReader
  implements SequentialSourceDataReader<PagingCursor<PagingCursor.MultiFieldSort>>, PreviewSourceDataReader {

  // Table name parsed from the URN held in the record source's source UUID; every builder from
  // createQueryBuilder targets it.
  protected final String tableName;
  protected final RdbmsExceptionTranslator rdbmsExceptionTranslator;
  protected final ReadOnlyRecordSource recordSource;
  protected final RdbmsMetadata rdbmsMetadata;
  protected final JdbcTemplate jdbcTemplate;
  protected final ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider;
  protected SyncFilterExpressionEvaluator syncFilterExpressionEvaluator = null;
  // Ordered map from sort column to ascending flag. Its key order decides the order in which
  // last-seen values are pulled from the last row of a page. Keys are only ever added, never
  // removed, so the map builds up across calls on the same reader.
  protected LinkedHashMap<String, Boolean> sortFieldsAndDirection = new LinkedHashMap<>();

  // Evaluated once at construction; it is null when evaluation yields nothing, and builders then
  // receive null.
  protected LogicalExpression<?> sourceFilter;
  // Optional cursor given at construction; when non-null, getInitialCursor returns it instead of
  // building a fresh one.
  private PagingCursor<PagingCursor.MultiFieldSort> cursor;

  // intValue on a BigDecimal drops the fraction, so 3.7 becomes 3.
  private static final Function TO_INTEGER_FN = (Object val) -> ((Number) val).intValue();
  // Any nonzero number maps to true, so 2 gives true and 0 gives false.
  static final Function TO_BOOLEAN_FN = (Object val) -> ((Number) val).intValue() != 0;
  // Keyed by the record field's target type, with GROUP sharing the integer conversion. BigDecimal
  // values of fields whose type is absent from this map are left as they are.
  private static final Map<Type, Function<Object, Object>> BIG_DECIMAL_COERCION_FNS = ImmutableMap.of(
    Type.INTEGER, TO_INTEGER_FN,
    Type.GROUP, TO_INTEGER_FN,
    Type.BOOLEAN, TO_BOOLEAN_FN,
    Type.DOUBLE, (Function<Object, Object>) (val) -> ((Number) val).doubleValue()
  );

  // Applied in list order, float widening first and BigDecimal conversion second; each function
  // edits the rows and returns the same list.
  private static final List<BiFunction<List<Map<String, Object>>,
    ReadOnlyRecordSource, List<Map<String, Object>>>> coercionFunctions = Lists.newArrayList(
    (page, recordSource) -> coerceFloatToDouble(page, recordSource),
    (page, recordSource) -> coerceBigDecimalValuesToTargetType(page, recordSource));

  // JDBC type names compared with each field's source type string to pick the columns for float
  // widening.
  private static final List<String> sourceFieldTypesToCoerceForFloats = Lists.newArrayList(
      JDBCType.REAL.toString(),
      JDBCType.FLOAT.toString(),
      JDBCType.DOUBLE.toString());

  // Builds the JdbcTemplate from the connector's data source and delegates to the package-visible
  // constructor.
  public RdbmsDataReader(ReadOnlyRecordSource recordSource, RdbmsSourceSystemConnector rdbmsConnector,
                         RdbmsExceptionTranslator rdbmsExceptionTranslator,
                         SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
                         ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                         PagingCursor<PagingCursor.MultiFieldSort> cursor) {
    this(recordSource, rdbmsConnector, new AppianJdbcTemplate(rdbmsConnector.getDataSource()),
      rdbmsExceptionTranslator, syncFilterExpressionEvaluator, replicaLoadTargetFieldsProvider, cursor);
  }

  // Package-visible so a caller in the package can supply its own JdbcTemplate. Any setup failure,
  // such as a bad URN or a failing filter evaluation, is rethrown through the exception
  // translator.
  RdbmsDataReader(ReadOnlyRecordSource recordSource, RdbmsSourceSystemConnector rdbmsConnector, JdbcTemplate jdbcTemplate,
                  RdbmsExceptionTranslator rdbmsExceptionTranslator,
                  SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
                  ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                  PagingCursor<PagingCursor.MultiFieldSort> cursor) {
    super(rdbmsExceptionTranslator);
    // Assigned before the try so that getSourceExceptionTranslator, used in the catch block,
    // already returns a non-null translator.
    this.rdbmsExceptionTranslator = rdbmsExceptionTranslator;
    try {
      this.recordSource = recordSource;
      this.jdbcTemplate = jdbcTemplate;
      // The timeout applies to every query run through this template.
      this.jdbcTemplate.setQueryTimeout(rdbmsConnector.getQueryTimeoutSeconds());

      RdbmsSourceTableUrn rdbmsSourceTableUrn = RdbmsSourceTableUrn.parse(recordSource.getSourceUuid());
      this.tableName = rdbmsSourceTableUrn.getTableName();
      this.rdbmsMetadata = rdbmsConnector.getRdbmsMetadata();
      this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
      this.sourceFilter = syncFilterExpressionEvaluator.evaluateSourceFilter(Expression.of(recordSource.getSourceFilterExpr(),
        recordSource.getExpressionTransformationState())).orElse(null);
      this.replicaLoadTargetFieldsProvider = replicaLoadTargetFieldsProvider;
      this.cursor = cursor;
    } catch (Exception e) {
      throw getSourceExceptionTranslator().translateSourceException(e);
    }
  }

  public String getTableName() {
    return tableName;
  }

  public SyncFilterExpressionEvaluator getSourceFilterExpressionEvaluator() {
    return syncFilterExpressionEvaluator;
  }

  @Override
  public PagingCursor<PagingCursor.MultiFieldSort> getInitialCursor() {
    // Without a supplied cursor, the id column is registered first so the new sort includes it,
    // and the default empty last-seen values make the first page start at the top.
    if (cursor == null) {
      String recordIdSourceFieldName = getRecordIdSourceFieldName();
      addIdColumnAsMandatorySort(recordIdSourceFieldName, true);

      PagingCursor.MultiFieldSort sort = new PagingCursor.MultiFieldSort(sortFieldsAndDirection,
        getNullSortDirection());
      return new PagingCursor<>(sort, getInitialLastSeenSortValues(sort));
    }
    // A supplied cursor is returned unchanged, but the id column is still registered so readNext
    // extracts a last-seen value for it.
    addIdColumnAsMandatorySort(getRecordIdSourceFieldName(), true);
    return cursor;
  }

  protected PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION getNullSortDirection() {
    return PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.DEFAULT;
  }

  // Runs one keyset page query with the source filter, starting after the cursor's last-seen
  // values. The returned cursor keeps the same sort object.
  @Override
  public BatchWithCursor<PagingCursor<PagingCursor.MultiFieldSort>> readNext(
    PagingCursor<PagingCursor.MultiFieldSort> cursor, int limit) {
    PagingCursor.MultiFieldSort sort = cursor.getSort();

    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = createQueryBuilder(true, MULTI_SORT_PAGING_QUERY)
      .columns(getSourceNames())
      .lastSeenSortValues(cursor.getLastSeenSortValues())
      .multiSort(sort)
      .limit(limit)
      .build();
    // Fetch size equals the limit, so the driver can pull the whole page in one fetch.
    jdbcTemplate.setFetchSize(limit);
    List<Map<String, Object>> page = jdbcTemplate.queryForList(sourceQuery.getQuery(), sourceQuery.getQueryArgs());

    List<Object> lastSeenSortValues = Collections.emptyList();
    // An empty page yields empty last-seen values for the next cursor.
    if (!page.isEmpty()) {
      Map<String, Object> pageFields = page.get(page.size() - 1);
      // Last-seen values follow the keys of sortFieldsAndDirection, not the columns of the
      // cursor's sort.
      lastSeenSortValues = this.sortFieldsAndDirection.keySet()
        .stream()
        .map(pageFields::get)
        .collect(Collectors.toList());
    }
    PagingCursor<PagingCursor.MultiFieldSort> nextCursor = new PagingCursor<>(sort, lastSeenSortValues);
    // More data is reported only when the page is exactly full. With limit 100, 100 rows give true
    // and 40 give false, so a table of exactly 200 rows needs a third, empty read.
    boolean isMoreDataAvailable = limit == page.size();
    return new BatchWithCursor<>(coerceValuesToTargetType(page, recordSource), isMoreDataAvailable, nextCursor);
  }

///  Used By Preview

  @Override
  public BatchWithCursor<PagingCursor<PagingCursor.MultiFieldSort>> readNext(
    PagingCursor<PagingCursor.MultiFieldSort> cursor, int limit, int previewGridLimit){

    //  helper for read starting from the Pagecursor's start index

    PagingCursor.MultiFieldSort sort = cursor.getSort();
    // The inner query orders only by record id, ascending.
    List<PagingCursor.SingleFieldSort> sorts = Arrays.asList(new PagingCursor.SingleFieldSort(getRecordIdSourceFieldName(), true));

    // Registering the id column makes the last-seen extraction below include it.
    if (!sortFieldsAndDirection.containsKey(getRecordIdSourceFieldName())) {
      sortFieldsAndDirection.put(getRecordIdSourceFieldName(), true);
    }

    // The inner query takes at most previewGridLimit rows in id order, with the source filter
    // applied.
    RdbmsQueryBuilder subQueryBuilder = createQueryBuilder(true, MULTI_SORT_PAGING_QUERY)
            .columns(getSourceNames())
            .multiSort(new PagingCursor.MultiFieldSort(sorts))
            .limit(previewGridLimit) ;

    // The outer query applies the cursor's sort, last-seen values and limit, and uses the cursor's
    // start index as its offset. For example, previewGridLimit 1000, start index 50 and limit 25
    // asks for 25 rows after skipping 50 within those inner rows.
    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = createQueryBuilder(true, RdbmsQueryBuilder.QueryType.QUERY_WITH_SUBQUERY)
            .subQuerySecondaryType(MULTI_SORT_PAGING_QUERY)
            .subQuery(subQueryBuilder)
            .columns(getSourceNames())
            .lastSeenSortValues(cursor.getLastSeenSortValues())
            .multiSort(sort)
            .limit(limit)
            .offSet(cursor.getStartIndex())
            .build();

    jdbcTemplate.setFetchSize(limit);
    List<Map<String, Object>> page = jdbcTemplate.queryForList(sourceQuery.getQuery(), sourceQuery.getQueryArgs());

    List<Object> lastSeenSortValues = Collections.emptyList();
    if (!page.isEmpty()) {
      Map<String, Object> pageFields = page.get(page.size() - 1);
      lastSeenSortValues = this.sortFieldsAndDirection.keySet()
        .stream()
        .map(pageFields::get)
        .collect(Collectors.toList());
    }
    PagingCursor<PagingCursor.MultiFieldSort> nextCursor = new PagingCursor<>(sort, lastSeenSortValues);
    // Same full-page rule as the sequential readNext: a page shorter than the limit means no more
    // data.
    boolean isMoreDataAvailable = limit == page.size();
    return new BatchWithCursor<>(coerceValuesToTargetType(page, recordSource), isMoreDataAvailable, nextCursor);
  }

  public SourceExceptionTranslator getSourceExceptionTranslator() {
    return rdbmsExceptionTranslator;
  }

  // Fetches all target columns for the rows whose record id is in rowIds, with the source filter
  // applied.
  public Batch readInnerAllColumns(Set<Object> rowIds) {
    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = createQueryBuilder(true, VALUES_QUERY)
      .columns(getSourceNames())
      .values(getRecordIdSourceFieldName(), rowIds)
      .build();
    List<Map<String, Object>> page = jdbcTemplate.queryForList(sourceQuery.getQuery(), sourceQuery.getQueryArgs());
    return new Batch(coerceValuesToTargetType(page, recordSource));
  }

  public Batch readInnerSpecifiedColumns(List<String> selectColumns, String matchColumn, Set<Object> values) {
    // The source filter is not applied here; rows are matched only on matchColumn being in values.
    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = createQueryBuilder(false, VALUES_QUERY)
      .columns(selectColumns)
      .values(matchColumn, values)
      .build();
    List<Map<String, Object>> page = jdbcTemplate.queryForList(sourceQuery.getQuery(), sourceQuery.getQueryArgs());
    return new Batch(coerceValuesToTargetType(page, recordSource));
  }

  public String getSourceName() {
    // Database type enum name in lower case.
    return rdbmsMetadata.getDatabaseType().name().toLowerCase();
  }

  // Chains coercionFunctions over the page; the rows are edited in place and the same list is
  // returned.
  static List<Map<String, Object>> coerceValuesToTargetType(List<Map<String, Object>> page, ReadOnlyRecordSource recordSource) {
    List<Map<String, Object>> result = page;
    for (BiFunction<List<Map<String, Object>>, ReadOnlyRecordSource, List<Map<String, Object>>> coerceValue : coercionFunctions) {
      result = coerceValue.apply(result, recordSource);
    }
    return result;
  }

  // Only source fields whose record type has an entry in BIG_DECIMAL_COERCION_FNS are touched.
  // Within those, only values that are BigDecimal instances are replaced, so nulls and other types
  // stay as read.
  private static List<Map<String, Object>> coerceBigDecimalValuesToTargetType(List<Map<String, Object>> page,
                                                               ReadOnlyRecordSource recordSource) {
    recordSource.getSourceFieldsReadOnly().stream()
      .map(field -> new AbstractMap.SimpleEntry<>(field.getSourceFieldName(), Type.getType(field.getType())))
      .filter(fieldNameToType -> {
        Object fieldType = fieldNameToType.getValue();
        return BIG_DECIMAL_COERCION_FNS.containsKey(fieldType);
      })
      .forEach(fieldNameToType ->
        page.stream()
          .filter(row -> row.get(fieldNameToType.getKey()) instanceof BigDecimal)
          .forEach(row -> {
            BigDecimal value = (BigDecimal) row.get(fieldNameToType.getKey());
            Object coercedValue = BIG_DECIMAL_COERCION_FNS.get(fieldNameToType.getValue()).apply(value);
            // Writes back into the row map, so the rows returned by queryForList must be mutable.
            row.put(fieldNameToType.getKey(), coercedValue);
          }));
    return page;
  }

  private static List<Map<String, Object>> coerceFloatToDouble(List<Map<String, Object>> page,
                                                               ReadOnlyRecordSource recordSource) {

    // Draws on source and custom fields, a wider set than the BigDecimal step, which reads source
    // fields only.
    List<String> sourceFieldNames = recordSource.getSourceAndCustomFieldsReadOnly().stream()
            .filter(fieldCfg -> sourceFieldTypesToCoerceForFloats.contains(fieldCfg.getSourceFieldType()))
            .map(fieldCfg -> fieldCfg.getSourceFieldName())
            .collect(Collectors.toList());

    for(Map<String, Object> row : page) {
      for(String key : sourceFieldNames) {
        // instanceof is false for null, so null values are skipped.
        if(row.get(key) instanceof Float) {
          Float value = (Float) row.get(key);
          Double coercedValue = value.doubleValue();
          row.put(key, coercedValue);
        }
      }
    }

    return page;
  }

  // First page from the initial cursor, with no offset.
  public Batch readPreview(int batchSize) {
    PagingCursor<PagingCursor.MultiFieldSort> cursor = getInitialCursor();
    return readNext(cursor, batchSize);
  }

  // A caller sort is used unless its field is null, or it is the record id ascending (matched
  // case-insensitively). For example, name descending builds a single-field cursor on name, while
  // id ascending falls back to getInitialCursor.
  public Batch readPreview(int startIndex, int batchSize, int limit, SortInfo sortInfo, int previewGridLimit) {

    PagingCursor<PagingCursor.MultiFieldSort> cursor;

    if (sortInfo.getField() != null && (!sortInfo.getField().equalsIgnoreCase(getRecordIdSourceFieldName()) || !sortInfo.isAscending())) {

      List<PagingCursor.SingleFieldSort> sorts = Arrays.asList(new PagingCursor.SingleFieldSort(sortInfo.getField(), sortInfo.isAscending()));

      // Registering the sort field makes last-seen extraction in readNext include its value.
      if (!sortFieldsAndDirection.containsKey(sortInfo.getField())) {
        sortFieldsAndDirection.put(sortInfo.getField(), sortInfo.isAscending());
      }

      // This sort, built from the whole map with NULLS_FIRST, is only passed to
      // getInitialLastSeenSortValues; the cursor itself sorts on the single caller field.
      PagingCursor.MultiFieldSort sort = new PagingCursor.MultiFieldSort(sortFieldsAndDirection, PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.NULLS_FIRST);

      cursor =new PagingCursor<PagingCursor.MultiFieldSort>(new PagingCursor.MultiFieldSort(sorts), getInitialLastSeenSortValues(sort));
    } else{
      cursor = getInitialCursor();
    }
    // batchSize becomes both the cursor's batch size and the query limit in readNext.
    cursor.setStartIndex(startIndex);
    cursor.setBatchSize(batchSize);
    return readNext(cursor, batchSize, previewGridLimit);
  }

  // Counts the rows that pass the stored source filter; a null count result is reported as 0.
  public int readPreviewTotalCount(int limit) {
    RdbmsQueryBuilder<?> builder = RdbmsQueryBuilder.builder(rdbmsMetadata, AGGREGATION_QUERY)
            .table(tableName)
            .logicalExpression(sourceFilter)
            .count();

    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = builder.build();
    Integer totalCountResult = jdbcTemplate.queryForObject(sourceQuery.getQuery(), Integer.class, sourceQuery.getQueryArgs());
    return totalCountResult != null ? totalCountResult : 0;
  }

  // Works like the sequential readNext from the initial cursor. The stored source filter is
  // swapped for one evaluated from the given expression, and if that evaluation is empty, no
  // filter is set.
  public Batch readPreview(int limit, String logicalExpression){

    PagingCursor<PagingCursor.MultiFieldSort> cursor = getInitialCursor();
    PagingCursor.MultiFieldSort sort = cursor.getSort();

    RdbmsQueryBuilder.RdbmsSourceQuery sourceQuery = createQueryBuilder(false, MULTI_SORT_PAGING_QUERY)
            .columns(getSourceNames())
            .lastSeenSortValues(cursor.getLastSeenSortValues())
            .multiSort(sort)
            .limit(limit)
            .logicalExpression(getSourceFilterExpressionEvaluator().evaluateSourceFilter(Expression.of(logicalExpression,
                    recordSource.getExpressionTransformationState())).orElse(null))
            .build();

    jdbcTemplate.setFetchSize(limit);
    List<Map<String, Object>> page = jdbcTemplate.queryForList(sourceQuery.getQuery(), sourceQuery.getQueryArgs());

    List<Object> lastSeenSortValues = Collections.emptyList();
    if (!page.isEmpty()) {
      Map<String, Object> pageFields = page.get(page.size() - 1);
      lastSeenSortValues = this.sortFieldsAndDirection.keySet()
              .stream()
              .map(pageFields::get)
              .collect(Collectors.toList());
    }
    PagingCursor<PagingCursor.MultiFieldSort> nextCursor = new PagingCursor<>(sort, lastSeenSortValues);
    boolean isMoreDataAvailable = limit == page.size();
    return new BatchWithCursor<>(coerceValuesToTargetType(page, recordSource), isMoreDataAvailable, nextCursor);
  }

  // With useSourceFilter false, no filter is set on the builder, so callers may set their own.
  protected RdbmsQueryBuilder<?> createQueryBuilder(boolean useSourceFilter, RdbmsQueryBuilder.QueryType queryType) {
    RdbmsQueryBuilder<?> builder = RdbmsQueryBuilder.builder(rdbmsMetadata, queryType).table(tableName);
    if (useSourceFilter) {
      builder.logicalExpression(this.sourceFilter);
    }
    return builder;
  }

  // Default of empty values starts paging at the first row; subclasses can override it to seed a
  // start position.
  protected List<Object> getInitialLastSeenSortValues(PagingCursor.MultiFieldSort sort) {
    return Collections.emptyList();
  }

  // An existing entry keeps its direction and position, so the first insertion fixes where the
  // column sits in the sort order.
  protected void addIdColumnAsMandatorySort(String recordIdSourceFieldName, boolean isAscending) {
    if (!sortFieldsAndDirection.containsKey(recordIdSourceFieldName)) {
      sortFieldsAndDirection.put(recordIdSourceFieldName, isAscending);
    }
  }

  protected String getRecordIdSourceFieldName() {
    return this.recordSource.getRecordIdSourceFieldName();
  }

  private List<String> getSourceNames() {
    return replicaLoadTargetFieldsProvider.getSourceFieldNames(false);
  }
}
