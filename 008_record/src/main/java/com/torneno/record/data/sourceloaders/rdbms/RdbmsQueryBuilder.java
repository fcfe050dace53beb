/*
 * Builds parameterized SQL SELECT text and its ordered argument list from fluently set fields.
 * Setters only store state; build() asks the chosen QueryType to validate that state, resets the
 * shared string buffer and argument list, then runs one build method that appends SQL and pushes
 * each bound value into queryArgs in the same order as its '?' placeholder. Filter criteria come
 * from a LogicalExpression rendered by the inherited buildCriteria, which calls back into the
 * operator methods here. Dialects differ by overriding quoting, the alias keyword, paging and the
 * optional metadata queries, and builder() picks the subclass from the database type.
 */
package com.torneno.record.data.sourceloaders.rdbms;

import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.sourceloaders.QueryBuilderBase;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Tool to build RDBMS queries in a fluent way.
 * <p>
 * After the query is configured with the fluent build-up, {@link #build()} validates the configuration against the
 * chosen {@link QueryType} and then builds the query accordingly.
 * <p>
 * Subclasses of this base class exist for each supported database. The db metadata is used by
 * {@link RdbmsQueryBuilder#builder(RdbmsMetadata, QueryType)} to pick the matching builder.
 */
public abstract class RdbmsQueryBuilder<T extends RdbmsQueryBuilder<T>> extends QueryBuilderBase {
  public static final String ALL_COLUMNS_INDICATOR = "*";
  private static final String ALIAS_INDICATOR = " AS";
  public static final String NULLS = "NULLS";
  public static final String FIRST = "FIRST";
  public static final String LAST = "LAST";

  protected String table;
  protected List<String> columns = new ArrayList<>();
  protected PagingCursor.SingleFieldSort sort;
  protected Integer limit;
  protected Integer offSet;
  /**
   * Cursor position for single-sort paging: the sort value of the last row already returned, which
   * paging builders merge with sort into the WHERE clause.
   */
  protected Object lastSeenSortValue;
  /**
   * IN-list values for columnName, used by the values and default queries; each value becomes one
   * bound argument.
   */
  protected Set<Object> values;
  protected String columnName;
  protected List<Object> queryArgs;
  protected LogicalExpression<?> logicalExpression;
  protected QueryType queryType = QueryType.DEFAULT;
  /**
   * Maps each aggregate function to its column or "*"; being a map, each function can appear only
   * once per query.
   */
  protected Map<AGGREGATE_FUNCTION, String> aggregations = new HashMap<>();
  protected RdbmsQueryBuilder<T> subQuery;
  protected QueryType subQuerySecondaryType;
  protected List<String> groupingColumns = new ArrayList<>();
  protected PagingCursor.MultiFieldSort multiSort;
  /**
   * Defaults to an empty list so the multi-sort check can call isEmpty directly; an empty list
   * means no cursor position is applied.
   */
  protected List<Object> lastSeenSortValues = Collections.emptyList();

  /**
   * Holds SQL text for listing sequences together with whether the result is scoped by catalog or
   * by schema.
   */
  public static class SequenceListQuery {
    public static final String SEQUENCE_NAME_COLUMN_ALIAS = "name";

    private final String sql;
    private final QueryNamespace namespace;

    SequenceListQuery(String sql, QueryNamespace namespace) {
      this.sql = sql;
      this.namespace = namespace;
    }

    public String getSql() {
      return sql;
    }

    public QueryNamespace getNamespace() {
      return namespace;
    }
  }

  public enum QueryNamespace {
    CATALOG, SCHEMA
  }

  /**
   * Holds SQL text for synonym lookups; the alias constants name the result columns that text is
   * written to expose.
   */
  public static class SynonymQuery {
    public static final String SYNONYM_SCHEMA_COLUMN_ALIAS = "synonym_schema";
    public static final String SYNONYM_NAME_COLUMN_ALIAS = "synonym_name";
    public static final String TABLE_SCHEMA_COLUMN_ALIAS = "table_schema";
    public static final String TABLE_NAME_COLUMN_ALIAS = "table_name";

    private final String sql;

    public SynonymQuery(String sql) {
      this.sql = sql;
    }

    public String getSql() {
      return sql;
    }
  }

  /**
   * Each constant checks the builder's fields for its query shape, then calls the matching build
   * method; validation runs before anything is appended, so a rejected configuration throws
   * QueryBuilderConfigException and produces no SQL.
   */
  public enum QueryType {
    PAGING_QUERY() {
      protected void validate(RdbmsQueryBuilder<?> queryBuilder) {
        if (MapUtils.isNotEmpty(queryBuilder.aggregations) || CollectionUtils.isNotEmpty(queryBuilder.groupingColumns)) {
          throw new QueryBuilderConfigException("Aggregations and groupingColumns are not expected for paging queries.");
        }
        if (queryBuilder.sort == null) {
          throw new QueryBuilderConfigException("Paging queries must have a sort specified.");
        }
      }

      @Override
      protected void build(RdbmsQueryBuilder<?> queryBuilder) {
        queryBuilder.buildPagingQuery();
      }
    },
    VALUES_QUERY() {
      protected void validate(RdbmsQueryBuilder<?> queryBuilder) {
        if (MapUtils.isNotEmpty(queryBuilder.aggregations) || CollectionUtils.isNotEmpty(queryBuilder.groupingColumns)) {
          throw new QueryBuilderConfigException("Aggregations and groupingColumns are not expected for values query.");
        }
      }

      @Override
      protected void build(RdbmsQueryBuilder<?> queryBuilder) {
        queryBuilder.buildValuesQuery();
      }
    },
    MULTI_SORT_PAGING_QUERY() {
      protected void validate(RdbmsQueryBuilder<?> queryBuilder) {
        if (MapUtils.isNotEmpty(queryBuilder.aggregations) || CollectionUtils.isNotEmpty(queryBuilder.groupingColumns)) {
          throw new QueryBuilderConfigException("Aggregations and groupingColumns are not expected for paging queries.");
        }
        if ((queryBuilder.multiSort == null || CollectionUtils.isEmpty(queryBuilder.multiSort.getSorts()))) {
          throw new QueryBuilderConfigException("Paging queries with multi-sort must have a valid multiSort specified.");
        }
        // An empty list means the first page; otherwise one value is needed per sort, e.g. sorts
        // on name and id need exactly two values.
        if (!queryBuilder.lastSeenSortValues.isEmpty() && queryBuilder.multiSort.getSorts().size() != queryBuilder.lastSeenSortValues
            .size()) {
          throw new QueryBuilderConfigException("When lastSeenSortValues are specified for paging queries,"
              + "the number of lastSeenSortValues must match the number of sorts.");
        }
        if (queryBuilder.multiSort.getSorts().size() > 2) {
          throw new QueryBuilderConfigException("Multi-Sort queries support a maximum of two sorts.");
        }
      }

      @Override
      protected void build(RdbmsQueryBuilder<?> queryBuilder) {
        queryBuilder.buildMultiSortPagingQuery();
      }
    },
    AGGREGATION_QUERY() {
      protected void validate(RdbmsQueryBuilder<?> queryBuilder) {
        if (MapUtils.isEmpty(queryBuilder.aggregations)) {
          throw new QueryBuilderConfigException("A non-empty aggregations map needs to be specified.");
        }
        // Every plainly selected column must also be a grouping column; e.g. columns [a] with
        // groupingColumns [b] throws.
        if (!CollectionUtils.isEmpty(queryBuilder.columns)) {
          if (CollectionUtils.isEmpty(queryBuilder.groupingColumns)) {
            throw new QueryBuilderConfigException("All non-aggregated columns should be a part of GROUP BY clause.");
          }
          for (Object column : queryBuilder.columns) {
            if (!queryBuilder.groupingColumns.contains(column)) {
              throw new QueryBuilderConfigException("All non-aggregated columns should be a part of GROUP BY clause.");
            }
          }
        }
        if (queryBuilder.sort != null || queryBuilder.limit != null) {
          throw new QueryBuilderConfigException("Aggregate queries do not support SORT or LIMIT.");
        }
      }

      @Override
      protected void build(RdbmsQueryBuilder<?> queryBuilder) {
        queryBuilder.buildAggregationQuery();
      }
    },
    QUERY_WITH_SUBQUERY() {
      protected void validate(RdbmsQueryBuilder<?> queryBuilder) {
        if (queryBuilder.subQuerySecondaryType == null) {
          throw new QueryBuilderConfigException("Sub-queries need subQuerySecondaryType to be set.");
        }
      }

      @Override
      protected void build(RdbmsQueryBuilder<?> queryBuilder) {
        queryBuilder.buildQueryWithSubquery();
      }

      // Here the table is the parenthesized inner SQL plus an alias, so quoting it would break the
      // FROM clause; this also holds while the secondary type builds, because quoting consults the
      // outer queryType field.
      @Override
      protected boolean shouldAddQuotesAroundTables() {
        return false;
      }
    },
    DEFAULT() {
      protected void validate(RdbmsQueryBuilder<?> queryBuilder) {
        //NOOP
      }

      @Override
      protected void build(RdbmsQueryBuilder<?> queryBuilder) {
        queryBuilder.buildDefaultQuery();
      }
    };

    protected boolean shouldAddQuotesAroundTables() {
      return true;
    }

    protected abstract void validate(RdbmsQueryBuilder<?> queryBuilder);

    protected abstract void build(RdbmsQueryBuilder<?> queryBuilder);
  }

  public enum AGGREGATE_FUNCTION {
    MIN, COUNT, MAX;
  }

  /**
   * Pairs SQL text with its positional arguments; getQueryArgs returns a copy of the array, so
   * callers cannot change the stored one.
   */
  public static class RdbmsSourceQuery {
    private final String query;
    private final Object[] queryArgs;

    RdbmsSourceQuery(String query, Object[] queryArgs) {
      this.query = query;
      this.queryArgs = queryArgs;
    }

    public String getQuery() {
      return query;
    }

    public Object[] getQueryArgs() {
      return queryArgs.clone();
    }
  }

  /**
   * Each setter returns this cast to T so chains keep the subclass type; the unchecked cast holds
   * when the subclass binds T to itself, as SqlServerQueryBuilder does.
   */
  public T table(String table) {
    this.table = table;
    return (T) this;
  }

  public T columns(List<String> columns) {
    this.columns = columns;
    return (T) this;
  }

  public T logicalExpression(LogicalExpression<?> logicalExpression) {
    this.logicalExpression = logicalExpression;
    return (T) this;
  }

  /**
   * Replaces any earlier aggregations with a single COUNT(*) and switches the query type, so
   * build() produces "SELECT COUNT(*) FROM ..." plus any criteria.
   */
  public T count() {
    Map<AGGREGATE_FUNCTION, String> aggregateFunctions = new HashMap<>();
    this.queryType = QueryType.AGGREGATION_QUERY;
    aggregateFunctions.put(AGGREGATE_FUNCTION.COUNT, ALL_COLUMNS_INDICATOR);
    this.aggregations = aggregateFunctions;
    return (T) this;
  }

  public T sort(PagingCursor.SingleFieldSort sort) {
    this.sort = sort;
    return (T) this;
  }

  public T limit(Integer limit) {
    this.limit = limit;
    return (T) this;
  }

  public T offSet(Integer offSet) {
    this.offSet = offSet;
    return (T) this;
  }

  public T lastSeenSortValue(Object lastSeenSortValue) {
    this.lastSeenSortValue = lastSeenSortValue;
    return (T) this;
  }

  public T values(String columnName, Set<Object> values) {
    this.columnName = columnName;
    this.values = values;
    return (T) this;
  }

  public T aggregations(Map<AGGREGATE_FUNCTION, String> aggregations) {
    this.aggregations = aggregations;
    return (T) this;
  }

  public T groupingColumns(List<String> groupingColumns) {
    this.groupingColumns = groupingColumns;
    return (T) this;
  }

  /**
   * The inner builder keeps its own queryType and is validated and built separately when the outer
   * query builds.
   */
  public T subQuery(RdbmsQueryBuilder<T> subQuery) {
    this.subQuery = subQuery;
    return (T) this;
  }

  public T subQuerySecondaryType(QueryType subQuerySecondaryType) {
    this.subQuerySecondaryType = subQuerySecondaryType;
    return (T) this;
  }

  public T multiSort(PagingCursor.MultiFieldSort multiSort) {
    this.multiSort = multiSort;
    return (T) this;
  }

  public T lastSeenSortValues(List<Object> lastSeenSortValues) {
    this.lastSeenSortValues = lastSeenSortValues;
    return (T) this;
  }

  /**
   * Returns empty here; a subclass can override this and the three methods below to supply dialect
   * SQL.
   */
  public Optional<SequenceListQuery> getSequenceListQuery() {
    return Optional.empty();
  }

  public Optional<SynonymQuery> getSequenceSynonymsQuery() {
    return Optional.empty();
  }

  public Optional<SynonymQuery> getAllTableSynonymsQuery() {
    return Optional.empty();
  }

  public Optional<SynonymQuery> getSingleTableSynonymQuery() {
    return Optional.empty();
  }

  /**
   * E.g. columns [id, name] and table t give SELECT "id","name" FROM "t" with the default quoting.
   */
  protected String getSelectFrom() {
    return String.format("SELECT %s FROM %s", String.join(",", getQuotedColumns()), getQuotedTableNameIfRequired(table));
  }

  /**
   * E.g. (MAX, "age") gives MAX("age"), while (COUNT, "*") gives COUNT(*), since "*" must stay
   * unquoted.
   */
  private String constructAggregationColumnsForSelect(Map.Entry<AGGREGATE_FUNCTION, String> aggregateFunctionStringEntry) {
    String column = aggregateFunctionStringEntry.getValue();

    if (!ALL_COLUMNS_INDICATOR.equals(column)) {
      column = addQuotesAround(column);
    }

    return aggregateFunctionStringEntry.getKey().name().concat(wrapInParenthesis(column));
  }

  protected String getQuotedTableNameIfRequired(String table) {
    return queryType.shouldAddQuotesAroundTables() ? addQuotesAround(table) : table;
  }

  /**
   * Validation runs first; the buffer and argument list are then recreated, so a builder can be
   * built more than once and a subquery's build leaves the outer lists alone.
   */
  public RdbmsSourceQuery build() {
    queryType.validate(this);

    this.queryStringBuilder = new StringBuilder();
    this.queryArgs = new ArrayList<>();

    queryType.build(this);

    return new RdbmsSourceQuery(queryStringBuilder.toString(), queryArgs.toArray());
  }

  protected abstract void buildPagingQuery();

  protected abstract void buildMultiSortPagingQuery();

  /**
   * With no values the clause is WHERE FALSE, giving no rows instead of an empty IN (), and the
   * logical expression is skipped since it could not add rows.
   */
  protected void buildValuesQuery() {
    queryStringBuilder.append(getSelectFrom());

    queryStringBuilder.append(" WHERE ");

    if (CollectionUtils.isEmpty(this.values)) {
      queryStringBuilder.append("FALSE");
    } else {
      queryStringBuilder.append(addQuotesAround(this.columnName));
      queryStringBuilder.append(" IN (");

      buildInClausePlaceholders(this.values);

      queryStringBuilder.append(")");

      if (logicalExpression != null) {
        queryStringBuilder.append(" AND ");
        queryStringBuilder.append("(");
        buildCriteria(this.logicalExpression);
        queryStringBuilder.append(")");
      }
    }
  }

  /**
   * Here empty values mean no restriction: (1 = 1) keeps the WHERE keyword valid so the criteria
   * can always follow with AND.
   */
  protected void buildDefaultQuery() {
    queryStringBuilder.append(getSelectFrom());

    queryStringBuilder.append(" WHERE ");

    if (!CollectionUtils.isEmpty(this.values)) {
      queryStringBuilder.append(addQuotesAround(this.columnName));
      queryStringBuilder.append(" IN (");

      buildInClausePlaceholders(this.values);

      queryStringBuilder.append(")");
    } else {
      queryStringBuilder.append("(1 = 1)");
    }

    if (logicalExpression != null) {
      queryStringBuilder.append(" AND ");
      queryStringBuilder.append("(");
      buildCriteria(this.logicalExpression);
      queryStringBuilder.append(")");
    }
  }

  /**
   * Wraps the built inner query as a derived table named SubSetData, then lets the secondary type
   * build the outer query against it.
   */
  protected void buildQueryWithSubquery() {
    RdbmsSourceQuery builtSubQuery = this.subQuery.build();
    this.table = "(" + builtSubQuery.query + ")" + getAliasIndicator() + " SubSetData";
    this.subQuerySecondaryType.build(this);
    // The inner placeholders sit in the FROM clause, ahead of any the outer query adds, so its
    // arguments go first to keep positions aligned.
    queryArgs = Stream.concat(Arrays.asList(builtSubQuery.queryArgs).stream(), queryArgs.stream())
        .collect(Collectors.toList());
  }

  /**
   * E.g. groupingColumns [a] with {COUNT: "*"} on table t gives SELECT "a",COUNT(*) FROM "t"
   * followed by any WHERE criteria and then GROUP BY "a".
   */
  protected void buildAggregationQuery() {
    String groupingColumnsForSelect = "";
    String groupBy = "";
    String seperator = "";

    if (!CollectionUtils.isEmpty(groupingColumns)) {
      groupingColumnsForSelect = String.join(",", getQuotedColumns(groupingColumns));
      seperator = ",";
      groupBy = " GROUP BY ";
    }

    // Column order follows the map's iteration order, which a HashMap does not define.
    String aggregateColumns = aggregations.entrySet().stream()
        .map(this::constructAggregationColumnsForSelect)
        .collect(Collectors.joining(","));

    queryStringBuilder.append(String.format("SELECT %s%s%s FROM %s", groupingColumnsForSelect, seperator,
        aggregateColumns, getQuotedTableNameIfRequired(table)));

    buildCriteriaFilter(this);
    // GROUP BY comes after the WHERE clause; without grouping columns both strings are empty, so
    // nothing is appended.
    queryStringBuilder.append(groupBy).append(groupingColumnsForSelect);
  }

  private static void buildCriteriaFilter(RdbmsQueryBuilder<?> rdbmsQueryBuilder) {
    if (rdbmsQueryBuilder.logicalExpression != null) {
      rdbmsQueryBuilder.queryStringBuilder.append(" WHERE ");
      rdbmsQueryBuilder.buildCriteria(rdbmsQueryBuilder.logicalExpression);
    }
  }

  /**
   * Both MySQL variants share one builder, and only the Oracle builder receives the metadata; any
   * other type throws IllegalArgumentException.
   */
  public static RdbmsQueryBuilder<?> builder(RdbmsMetadata rdbmsMetadata, QueryType queryType) {
    DatabaseType databaseType = rdbmsMetadata.getDatabaseType();
    switch (databaseType) {
      case AURORA_MYSQL:
      case MYSQL:
        return new MySqlQueryBuilder(queryType);
      case DB2:
        return new Db2QueryBuilder(queryType);
      case ORACLE:
        return new OracleQueryBuilder(rdbmsMetadata, queryType);
      case SQLSERVER:
        return new SqlServerQueryBuilder(queryType);
      case POSTGRESQL:
        return new PostgreSqlQueryBuilder(queryType);
      case MARIADB:
        return new MariaDbQueryBuilder(queryType);
      default:
        throw new IllegalArgumentException("Unsupported database type: " + databaseType);
    }
  }

  protected String formatSortField(PagingCursor.SingleFieldSort sort) {
    return String.format("%s %s", addQuotesAround(sort.getFieldName()), getSortDirectionAsString(sort));
  }

  /**
   * Default quoting wraps the name in double quotes; dialects override this to change quoting
   * everywhere it is used.
   */
  public String addQuotesAround(String str) {
    return String.format("\"%s\"", str);
  }

  private String wrapInParenthesis(String str) {
    return String.format("(%s)", str);
  }

  protected List<String> getQuotedColumns() {
    return getQuotedColumns(this.columns);
  }

  private List<String> getQuotedColumns(List<String> columnList) {
    return columnList.stream().map(this::addQuotesAround).collect(Collectors.toList());
  }

  protected String getNotEqualsOperator() {
    return "<>";
  }

  /**
   * Appends one '?' per value, comma-separated, and adds the values to queryArgs in iteration
   * order; an empty collection appends nothing.
   */
  protected void buildInClausePlaceholders(Collection<?> inValues) {
    List<String> placeholder = new ArrayList<>();
    for (Object value : inValues) {
      placeholder.add("?");
      queryArgs.add(value);
    }
    queryStringBuilder.append(String.join(",", placeholder));
  }

  /**
   * E.g. field age with operator ">" appends "age" > ? and binds the filter value.
   */
  protected void buildSimpleComparisionOperator(Filter<?> filter, String operator) {
    queryStringBuilder.append(String.format("%s %s ?", addQuotesAround(filter.getField()), operator));
    queryArgs.add(filter.getValue());
  }

  /**
   * The filter value must be a List with at least two elements, lower bound first; both bounds are
   * inclusive.
   */
  protected void buildBetweenOperator(Filter<?> filter) {
    String fieldName = addQuotesAround(filter.getField());
    List<?> betweenValues = (List<?>) filter.getValue();

    queryStringBuilder.append(String.format("(%s >= ? AND %s <= ?)", fieldName, fieldName));
    queryArgs.add(betweenValues.get(0));
    queryArgs.add(betweenValues.get(1));
  }

  protected void buildInOperator(Filter<?> filter, boolean not) {
    queryStringBuilder.append(String.format("%s %s (", addQuotesAround(filter.getField()), not ? "NOT IN" : "IN"));
    List<?> inValues = (List<?>) filter.getValue();
    buildInClausePlaceholders(inValues);
    queryStringBuilder.append(")");
  }

  protected void buildIsNullOperator(Filter<?> filter) {
    queryStringBuilder.append(String.format("%s IS NULL", addQuotesAround(filter.getField())));
  }

  protected void buildIsNotNullOperator(Filter<?> filter) {
    queryStringBuilder.append(String.format("%s IS NOT NULL", addQuotesAround(filter.getField())));
  }

  /**
   * endsWith puts '%' before the value and startsWith puts it after, e.g. "ab" with startsWith
   * binds "ab%" and with both binds "%ab%".
   */
  protected void buildLikeOperator(Filter<?> filter, boolean not, boolean startsWith, boolean endsWith) {
    queryStringBuilder.append(String.format("%s %s ?", addQuotesAround(filter.getField()), not ? "NOT LIKE" : "LIKE"));
    String filterValue = String.format("%s%s%s", endsWith ? "%" : "", filter.getValue(), startsWith ? "%" : "");

    queryArgs.add(filterValue);
  }

  protected String formatMultiSortFields(List<PagingCursor.SingleFieldSort> sorts) {
    return sorts.stream().map(this::formatSortField).collect(Collectors.joining(","));
  }

  protected void addSortClauseToQueryIfAvailable() {
    if (sort != null) {
      queryStringBuilder.append(" ORDER BY ");
      queryStringBuilder.append(formatSortField(sort));
    }
  }

  /**
   * The inherited helper merges the existing criteria with the cursor values per sort; a null
   * result means neither exists, so no WHERE is written.
   */
  protected void addLastSeenSortValuesToWhereClause(List<PagingCursor.SingleFieldSort> sorts) {
    LogicalExpression<?> lastSeenSortValuesLogicalExpression =
        addLastSeenSortValuesToLogicalExpression(logicalExpression, sorts, lastSeenSortValues);
    if (lastSeenSortValuesLogicalExpression != null) {
      queryStringBuilder.append(" WHERE ");
      buildCriteria(lastSeenSortValuesLogicalExpression);
    }
  }

  /**
   * Null sorts add no ORDER BY; otherwise fields are joined in list order, e.g. "a" ASC,"b" DESC.
   */
  protected void addOrderByClause(List<PagingCursor.SingleFieldSort> sorts) {
    if (sorts != null) {
      queryStringBuilder.append(" ORDER BY ");
      queryStringBuilder.append(formatMultiSortFields(sorts));
    }
  }

  protected static String getSortDirectionAsString(PagingCursor.SingleFieldSort sort) {
    return sort.isAscending() ? "ASC" : "DESC";
  }

  /**
   * Returned with a leading space so it can be placed directly after the closing parenthesis of a
   * subquery.
   */
  protected String getAliasIndicator() {
    return ALIAS_INDICATOR;
  }

}
