package com.torneno.record.data.sourceloaders.rdbms;

/**
 * Error thrown when the query builder is not configured correctly, so then the builder is not able to generate a SQL query.
 */
public class QueryBuilderConfigException extends RuntimeException {
  /**
   * This is unchecked, so builder methods can throw it without declaring it.
   */
  public QueryBuilderConfigException(final String msg) {
    super(msg);
  }
}
