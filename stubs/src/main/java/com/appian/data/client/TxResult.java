// Replacement for the data service client.
package com.appian.data.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result of a write. "txId" is the transaction id;
 * "ids", "resolvedIds" and "resolvedUuids" are parallel lists that map the temporary (negative)
 * ids of the write to the ids and uuids they were given.
 */
public class TxResult {
  private final Map<String, Object> result;

  public TxResult(Map<String, Object> result) {
    this.result = Collections.unmodifiableMap(result);
  }

  public Object get(String key) {
    return result.get(key);
  }

  public Long getTxId() {
    return (Long) result.get("txId");
  }

  @SuppressWarnings("unchecked")
  public Long getResolvedId(long tempId) {
    int i = index(tempId);
    return i < 0 ? null : ((List<Long>) result.get("resolvedIds")).get(i);
  }

  @SuppressWarnings("unchecked")
  public String getResolvedUuid(long tempId) {
    int i = index(tempId);
    return i < 0 ? null : ((List<String>) result.get("resolvedUuids")).get(i);
  }

  @SuppressWarnings("unchecked")
  private int index(long tempId) {
    List<Long> ids = (List<Long>) result.get("ids");
    return ids == null ? -1 : ids.indexOf(tempId);
  }

  @Override
  public String toString() {
    return result.toString();
  }
}
