package com.torneno.record.data.sourceloaders.rdbms;

import com.torneno.record.data.query.PagingCursor;

/**
 * Query Builder for DB2, which does not use NULLS FIRST or NULLS LAST modifiers.
 *
 * To account for this, when a sort field has a non-default null sort direction, the following SQL is added before it in the sort clause:
 * CASE WHEN <fieldA> IS NULL THEN 0 ELSE 1 END <sortDirection> ,
 */
class Db2QueryBuilder extends CommonSqlQueryBuilderBase {

  public Db2QueryBuilder(QueryType queryType) {
    super(queryType);
  }

  @Override
  protected String formatSortField(final PagingCursor.SingleFieldSort sort) {
    StringBuilder sortClause = new StringBuilder();
    // The 0/1 null flag sorts before the field, ascending for nulls first and descending for nulls
    // last, whatever the field's own direction.
    if (!PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.DEFAULT.equals(sort.getNullSortDirection())) {
      // The trailing comma separates the flag from the field's own sort term.
      sortClause.append(String.format("CASE WHEN %s IS NULL THEN 0 ELSE 1 END %s", addQuotesAround(sort.getFieldName()),
          PagingCursor.SingleFieldSort.NULL_SORT_DIRECTION.NULLS_FIRST.equals(sort.getNullSortDirection()) ? "ASC" : "DESC")).append(",");
    }
    sortClause.append(super.formatSortField(sort));
    return sortClause.toString();
  }
}
