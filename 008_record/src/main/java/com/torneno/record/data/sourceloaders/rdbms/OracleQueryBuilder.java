/*
 * Builds Oracle queries, paging by ordering rows inside a subquery and limiting the outer select
 * with rownum, because rownum is assigned before ORDER BY at the same query level. Multi-sort
 * queries put OFFSET ... FETCH NEXT inside the subquery when both limit and offset are set, and
 * use the outer rownum filter when only a limit is set. Metadata queries for sequences and
 * synonyms are also produced here. For these, the major version from RdbmsMetadata decides whether
 * Oracle-maintained objects are filtered out.
 */
package com.torneno.record.data.sourceloaders.rdbms;

import com.torneno.common.query.LogicalExpression;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsMetadata;

import java.util.List;
import java.util.Optional;

/**
 * Query builder for Oracle, which pages by wrapping the ordered query in a subquery and limiting it with rownum.
 */
public class OracleQueryBuilder extends RdbmsQueryBuilder<OracleQueryBuilder> {
  /**
   * Used only to read the major version that decides the ORACLE_MAINTAINED filter.
   */
  private final RdbmsMetadata rdbmsMetadata;

  public OracleQueryBuilder(RdbmsMetadata rdbmsMetadata, QueryType queryType) {
    this.rdbmsMetadata = rdbmsMetadata;
    this.queryType = queryType;
  }

  @Override
  protected void buildPagingQuery() {
    String quotedColumns = String.join(",", getQuotedColumns());
    // The inner and outer select list the same quoted columns, so the rownum-limited outer query
    // returns exactly the inner query's columns.
    queryStringBuilder.append(String.format("SELECT %s FROM (SELECT %s FROM %s", quotedColumns, quotedColumns, getQuotedTableNameIfRequired(this.table)));

    LogicalExpression<?> newLogicalExpression = addLastSeenSortValueToLogicalExpression(this.logicalExpression, this.sort, this.lastSeenSortValue);
    if (newLogicalExpression != null) {
      queryStringBuilder.append(" WHERE ");
      buildCriteria(newLogicalExpression);
    }
    if (this.sort != null) {
      queryStringBuilder.append(String.format(" ORDER BY %s", formatSortField(this.sort)));
    }
    // The strict comparison against limit plus one caps the rows at the limit; for example, limit
    // 50 gives rownum < 51.
    queryStringBuilder.append(") WHERE rownum < ");
    queryStringBuilder.append(this.limit + 1);
  }

  @Override
  protected void buildMultiSortPagingQuery() {
    // The rows are ordered in a subquery so that the rownum limit is applied after sorting
    String quotedColumns = String.join(",", getQuotedColumns());
    queryStringBuilder.append(String.format("SELECT %s FROM (SELECT %s FROM %s", quotedColumns, quotedColumns, getQuotedTableNameIfRequired(this.table)));

    final List<PagingCursor.SingleFieldSort> sorts = this.multiSort.getSorts();
    addLastSeenSortValuesToWhereClause(sorts);
    addOrderByClause(sorts);
    // With both values set, the window is cut inside the ordered subquery; for example, offset 100
    // and limit 50 gives OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY, and no rownum filter follows.
    if (this.limit != null && this.offSet != null) {
      queryStringBuilder.append(String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY", this.offSet, this.limit));
    }
    // The subquery is closed on every path, so the outer select is valid even when no limit is
    // set.
    queryStringBuilder.append(")");

    // add limit without offset
    if (this.limit != null && this.offSet == null) {
      // Reached only with a limit and no offset; an offset without a limit adds neither an offset
      // nor a row cap.
      queryStringBuilder.append(" WHERE ").append("rownum < ");
      queryStringBuilder.append(this.limit + 1);
    }
  }

  @Override
  public Optional<SequenceListQuery> getSequenceListQuery() {
    // Sequences are listed by owner, so the single parameter is matched against sequence_owner,
    // and each result is aliased as name.
    return Optional.of(new SequenceListQuery(String.format("select sequence_name %s from all_sequences where sequence_owner=?",
        "name"), QueryNamespace.SCHEMA));
  }

  @Override
  public Optional<SynonymQuery> getSequenceSynonymsQuery() {
    // Lists synonyms whose target is a sequence. The join on ALL_OBJECTS keeps only SYNONYM
    // objects, and the version-dependent maintained filter is appended last.
    return Optional.of(new SynonymQuery(String.format(
        "SELECT syn.synonym_name AS %s FROM ALL_OBJECTS obj "
            + "INNER JOIN ALL_SYNONYMS syn ON (obj.object_name = syn.synonym_name AND obj.owner = syn.owner) "
            + "INNER JOIN ALL_SEQUENCES sequences ON syn.table_name = sequences.sequence_name "
            + "WHERE obj.object_type = 'SYNONYM'" + getOracleMaintainedSql(),
        "synonym_name")));
  }

  @Override
  public Optional<SynonymQuery> getAllTableSynonymsQuery() {
    return getTableSynonymQuery(false);
  }

  @Override
  public Optional<SynonymQuery> getSingleTableSynonymQuery() {
    return getTableSynonymQuery(true);
  }

  /**
   * Both variants return table_schema, table_name, synonym_schema and synonym_name. The single
   * form adds one parameter for the synonym name, placed before the maintained filter.
   */
  private Optional<SynonymQuery> getTableSynonymQuery(boolean singleSynonym) {
    String getSynonymSql = String.format(
        "SELECT tables.owner AS %s, syn.table_name AS %s, syn.owner AS %s,syn.synonym_name AS %s FROM ALL_OBJECTS obj "
            + "INNER JOIN ALL_SYNONYMS syn ON (obj.object_name = syn.synonym_name AND obj.owner = syn.owner) "
            + "INNER JOIN ALL_TABLES tables ON (syn.table_name = tables.table_name AND syn.table_owner = tables.owner) "
            + "WHERE obj.object_type = 'SYNONYM'" + (singleSynonym ? " AND syn.synonym_name = ?" : "") + getOracleMaintainedSql(),
        "table_schema", "table_name", "synonym_schema",
        "synonym_name");
    return Optional.of(new SynonymQuery(getSynonymSql));
  }

  private String getOracleMaintainedSql() {
    // The filter is added only from major version 12 upward; version 11 gets an empty string and
    // no filter.
    return rdbmsMetadata.getMajorVersion() > 11 ? " AND obj.ORACLE_MAINTAINED = 'N'" : "";
  }

  @Override
  protected String getAliasIndicator() {
    return "";
  }

  @Override
  protected String formatSortField(PagingCursor.SingleFieldSort sort) {
    StringBuilder sortClause = new StringBuilder(super.formatSortField(sort));
    // Null placement is appended after the base formatting; any non-default value other than
    // NULLS_FIRST yields NULLS LAST.
    if (!PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.DEFAULT.equals(sort.getNullSortDirection())) {
      sortClause.append(" ").append("NULLS").append(" ")
          .append(PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.NULLS_FIRST.equals(sort.getNullSortDirection()) ? "FIRST" : "LAST");
    }
    return sortClause.toString();
  }
}
