/*
 * Builds MySQL queries with the shared LIMIT/OFFSET paging, quoting identifiers in backticks, so
 * name becomes `name`.
 */
package com.torneno.record.data.sourceloaders.rdbms;

class MySqlQueryBuilder extends CommonSqlQueryBuilderBase {

  public MySqlQueryBuilder(QueryType queryType) {
    super(queryType);
  }

  @Override
  public String addQuotesAround(final String str) {
    return String.format("`%s`", str);
  }
}
