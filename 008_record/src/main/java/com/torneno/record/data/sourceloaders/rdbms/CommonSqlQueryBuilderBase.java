/*
 * Builds the two paging query shapes shared by the builders that page with LIMIT and OFFSET,
 * appending SQL to the inherited queryStringBuilder. The single-sort path writes the select, an
 * optional WHERE from the expression that merges the filter with the last-seen sort value, the
 * sort clause and LIMIT. The multi-sort path writes WHERE and ORDER BY through the inherited
 * helpers, then LIMIT and OFFSET.
 */
package com.torneno.record.data.sourceloaders.rdbms;

import com.torneno.common.query.LogicalExpression;
import com.torneno.record.data.query.PagingCursor;

import java.util.List;

/**
 * An {@link RdbmsQueryBuilder} with paging functionality shared between the builders using LIMIT/OFFSET syntax.
 */
public abstract class CommonSqlQueryBuilderBase extends RdbmsQueryBuilder<CommonSqlQueryBuilderBase> {

  public CommonSqlQueryBuilderBase(QueryType queryType) {
    this.queryType = queryType;
  }

  @Override
  protected void buildPagingQuery() {
    queryStringBuilder.append(getSelectFrom());
    LogicalExpression<?> newLogicalExpression = addLastSeenSortValueToLogicalExpression(this.logicalExpression, this.sort, this.lastSeenSortValue);
    // WHERE is only written when a non-null expression comes back, so a query with no criteria
    // stays a bare select.
    if (newLogicalExpression != null) {
      queryStringBuilder.append(" WHERE ");
      buildCriteria(newLogicalExpression);
    }
    addSortClauseToQueryIfAvailable();
    if (this.limit != null) {
      queryStringBuilder.append(" LIMIT ").append(this.limit);
    }
  }

  @Override
  protected void buildMultiSortPagingQuery() {
    queryStringBuilder.append(getSelectFrom());

    // add where clause
    final List<PagingCursor.SingleFieldSort> sorts = this.multiSort.getSorts();
    addLastSeenSortValuesToWhereClause(sorts);

    // add order by
    addOrderByClause(sorts);
    if (this.limit != null) {
      queryStringBuilder.append(" LIMIT ").append(this.limit);
    }

    // A null or zero offset adds no OFFSET clause; for example, offSet 0 with limit 50 ends in
    // LIMIT 50.
    if (this.offSet != null && this.offSet > 0) {
      queryStringBuilder.append(" OFFSET ").append(this.offSet);
    }
  }
}
