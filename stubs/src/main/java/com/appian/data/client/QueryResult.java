// Replacement for the data service client.
package com.appian.data.client;

import java.util.HashMap;
import java.util.Map;

/** The rows of several named queries, by query name. */
public final class QueryResult extends HashMap<String, Object> {
  public QueryResult(Map<String, ?> results) {
    super(results);
  }
}
