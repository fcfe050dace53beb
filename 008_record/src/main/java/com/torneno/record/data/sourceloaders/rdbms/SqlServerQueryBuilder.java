/*
 * Adapts the shared builder to SQL Server by quoting names in square brackets and paging with TOP
 * or OFFSET/FETCH instead of a trailing limit clause.
 */
package com.torneno.record.data.sourceloaders.rdbms;

import com.torneno.common.query.LogicalExpression;
import com.torneno.record.data.query.PagingCursor;

import java.util.List;

public class SqlServerQueryBuilder extends RdbmsQueryBuilder<SqlServerQueryBuilder> {
  public SqlServerQueryBuilder(QueryType queryType) {
    this.queryType = queryType;
  }

  @Override
  public String addQuotesAround(String str) {
    return String.format("[%s]", str);
  }

  @Override
  protected void buildPagingQuery() {
    // TOP carries the page size, so the row limit sits right after SELECT rather than at the end.
    queryStringBuilder.append(String.format("SELECT TOP %d %s", this.limit, String.join(",", getQuotedColumns())));

    queryStringBuilder.append(String.format(" FROM %s", getQuotedTableNameIfRequired(this.table)));

    LogicalExpression<?> newLogicalExpression =
        addLastSeenSortValueToLogicalExpression(logicalExpression, sort, lastSeenSortValue);
    if (newLogicalExpression != null) {
      queryStringBuilder.append(" WHERE ");
      buildCriteria(newLogicalExpression);
    }
    addSortClauseToQueryIfAvailable();
  }

  @Override
  protected void buildMultiSortPagingQuery() {
    queryStringBuilder.append("SELECT ");
    // TOP is used only when no offset is given, since it cannot express a starting row.
    if (this.limit != null && this.offSet == null) {
      queryStringBuilder.append(String.format("TOP %d ", this.limit));
    }

    queryStringBuilder.append(String.join(",", getQuotedColumns()));
    queryStringBuilder.append(String.format(" FROM %s", getQuotedTableNameIfRequired(this.table)));

    List<PagingCursor.SingleFieldSort> sorts = multiSort.getSorts();

    addLastSeenSortValuesToWhereClause(sorts);
    addOrderByClause(sorts);

    // With both set, e.g. limit 10 and offset 20, the query ends with OFFSET 20 ROWS FETCH NEXT 10
    // ROWS ONLY after the ORDER BY.
    if (this.limit != null && this.offSet != null) {
      queryStringBuilder.append(String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY", this.offSet, this.limit));
    }
  }
}
