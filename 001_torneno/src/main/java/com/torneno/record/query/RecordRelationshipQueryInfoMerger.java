package com.torneno.record.query;

import java.util.Set;

public interface RecordRelationshipQueryInfoMerger {
  /**
   * The result is a Set, so a query info string that repeats appears only once.
   */
  default Set<String> mergeQueryInfosForRecordType(final DiscoveryQueryInfoProvider discoveryQueryInfoProvider, final String recordTypeUuid) {
    return mergeQueryInfosForRecordType(discoveryQueryInfoProvider, recordTypeUuid, false, false);
  }

  /**
   * omitRelationshipReferences leaves out the bare reference of a relationship with nothing below
   * it; shortCircuitRepeatCircles skips a relationship that repeats a self-referencing path.
   */
  Set<String> mergeQueryInfosForRecordType(DiscoveryQueryInfoProvider discoveryQueryInfoProvider, String recordTypeUuid,
      boolean omitRelationshipReferences, boolean shortCircuitRepeatCircles);
}
