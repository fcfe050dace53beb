package com.torneno.record.query;

import java.util.Set;

public interface RecordRelationshipQueryInfoMerger {
  /**
   * The result is a Set, so a query info string that repeats appears only once.
   */
  Set<String> mergeQueryInfosForRecordType(final DiscoveryQueryInfoProvider discoveryQueryInfoProvider, final String recordTypeUuid);
}
