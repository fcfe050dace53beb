/*
 * Creates one RecordMapBuilderForValue per record type UUID given.
 */
package com.torneno.core.data.recordmap;

/** Makes builders of new record maps. */
public class RecordMapFactory {
  public RecordMapBuilderForValue createValueBuilder(String recordTypeUuid) {
    return new RecordMapBuilderForValue(recordTypeUuid);
  }
}
