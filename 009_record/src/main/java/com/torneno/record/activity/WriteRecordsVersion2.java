/*
 * Writes records like its parent but decides what needs writing and which fields to drop through
 * ChangeTrackingHelper, and reshapes the outputs after the write. Outputs are the caller's input
 * maps, matched to the write results where needed and given new hidden attributes with the current
 * version.
 */
package com.torneno.record.activity;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.mutate.ChangeTrackingHelper;
import com.torneno.record.service.mutate.RecordWriteService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Differences from version 1: Sets the version hidden attribute in the updated
 * records
 */
public class WriteRecordsVersion2 extends WriteRecordsVersion1 {

  public WriteRecordsVersion2(RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
    super(recordWriteService, recordWriteMetricsLogger);
  }

  /**
   * Delegates to ChangeTrackingHelper instead of using the parent's rule.
   */
  @Override
  boolean needsWriting(SupportsReadOnlyReplicatedRecordType recordType, RecordMap recordMap) {
    return ChangeTrackingHelper.needsWriting(recordType, recordMap);
  }

  @Override
  Map<String, Value> removeUnneededFields(SupportsReadOnlyReplicatedRecordType recordType, RecordMap recordMap, Session session) {
    return ChangeTrackingHelper.removeUnneededFields(recordType, recordMap, session);
  }

  /**
   * With no inputs, the write results are returned unchanged; otherwise the outputs follow the
   * input order, not the order of the write results.
   */
  @Override
  List<RecordMap> prepareRecordMapOutputs(Optional<RecordUpdateServiceResult> recordUpdateServiceResult, List<RecordMap> writeResultUpserts, List<RecordMap> inputRecordMaps,
      Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
    if (inputRecordMaps.isEmpty()) {
      return writeResultUpserts;
    }

    // The first map's identifier key is applied to every input, so all inputs are expected to
    // share one key.
    String identifierKey = inputRecordMaps.get(0).getIdentifierKey();
    return inputRecordMaps.stream()
        .map(inputRecordMap -> addIdentifierKeyToInputRecordMap(inputRecordMap, writeResultUpserts, identifierKey))
        .filter(Objects::nonNull) // Filter out input records whose identifier values weren't found in the write results
        .map(recordMap -> recordMap.withHiddenAttributes(getUpdatedHiddenAttributes(recordMap))) // Updates the hidden attributes
                                                                                                 // with the current version
        .collect(Collectors.toList());
  }

  /**
   * An input whose identifier value is null is matched to the first write result with an equal
   * "writeUuid" hidden attribute, and it takes that result's identifier value under identifierKey.
   * When no result matches, null is returned and the caller's filter drops that input. Inputs that
   * already have an identifier are returned as they are.
   */
  private RecordMap addIdentifierKeyToInputRecordMap(RecordMap inputRecordMap, List<RecordMap> writeResultUpserts, String identifierKey) {
    if (inputRecordMap.getIdentifierValue().isNull()) {
      return writeResultUpserts.stream()
          .filter(recordMap -> inputRecordMap.getHiddenAttribute("writeUuid").equals(recordMap.getHiddenAttribute("writeUuid")))
          .findFirst()
          .map(foundMap -> (RecordMap) inputRecordMap.set(identifierKey, foundMap.getIdentifierValue()))
          .orElse(null);
    }
    return inputRecordMap;
  }

  private ImmutableDictionary getUpdatedHiddenAttributes(RecordMap recordMap) {
    // The dictionary holds only the "V" version and the record's "recordType"; other hidden
    // attributes such as "writeUuid" are not carried into it.
    return ImmutableDictionary.of("V", HiddenAttributes.CURRENT_VERSION_VALUE, "recordType", recordMap.getHiddenAttribute("recordType"));
  }
}
