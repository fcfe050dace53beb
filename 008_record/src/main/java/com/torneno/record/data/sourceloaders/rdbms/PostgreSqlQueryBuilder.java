/*
 * Builds PostgreSQL queries with the shared LIMIT/OFFSET paging, adding NULLS FIRST or NULLS LAST
 * to a sort field when its null direction is not the default.
 */
package com.torneno.record.data.sourceloaders.rdbms;

import com.torneno.record.data.query.PagingCursor;

/**
 * An {@link RdbmsQueryBuilder} which supports Postgres syntax.
 */
class PostgreSqlQueryBuilder extends CommonSqlQueryBuilderBase {

  public PostgreSqlQueryBuilder(QueryType queryType) {
    super(queryType);
  }

  @Override
  protected String formatSortField(final PagingCursor.SingleFieldSort sort) {
    StringBuilder sortClause = new StringBuilder(super.formatSortField(sort));
    // DEFAULT appends nothing and leaves null placement to the database; any other value except
    // NULLS_FIRST produces LAST.
    if (!PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.DEFAULT.equals(sort.getNullSortDirection())) {
      sortClause.append(" ").append("NULLS").append(" ")
          .append(PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.NULLS_FIRST.equals(sort.getNullSortDirection()) ? "FIRST" : "LAST");
    }
    return sortClause.toString();
  }
}
