/*
 * Builds option maps for reads and writes of a record type, identified by id.
 */
package com.torneno.record.query;

import java.util.Map;

public interface AdsQueryOptionsGenerator {
  Map<String,Object> generateOptionsForRead(Long recordTypeId, String recordActionUuid);
  Map<String,Object> generateOptionsForWrite(Long recordTypeId);
}
