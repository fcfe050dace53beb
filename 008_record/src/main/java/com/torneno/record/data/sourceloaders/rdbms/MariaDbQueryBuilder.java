/*
 * Builds MariaDB queries through the shared LIMIT/OFFSET paging, changing identifier quoting to
 * backticks and supplying a sequence list query.
 */
package com.torneno.record.data.sourceloaders.rdbms;

import java.util.Optional;

/**
 * An {@link RdbmsQueryBuilder} which supports MariaDB syntax.
 */
class MariaDbQueryBuilder extends CommonSqlQueryBuilderBase {

  public MariaDbQueryBuilder(QueryType queryType) {
    super(queryType);
  }

  @Override
  public String addQuotesAround(final String str) {
    return String.format("`%s`", str);
  }

  @Override
  public Optional<SequenceListQuery> getSequenceListQuery() {
    // Sequence names are read from information_schema.tables and aliased as name, with the single
    // parameter matched against table_schema.
    return Optional.of(new SequenceListQuery(String.format(
        "select table_name %s from information_schema.tables where table_schema=? and table_type='SEQUENCE'",
        "name"), QueryNamespace.CATALOG));
  }
}
