// Replacement for the data service client.
package com.appian.data.client;

import java.util.List;
import java.util.Map;

/** The reading part of the client. */
public interface QueryOnlyDataClient {
  List<Map<String, Object>> query(Query query);

  List<Map<String, Object>> query(Query query, Map<String, ?> options);
}
