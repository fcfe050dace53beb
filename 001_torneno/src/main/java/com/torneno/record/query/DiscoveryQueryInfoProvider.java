package com.torneno.record.query;

import java.util.Set;

/**
 * Data provider to retrieve discovery query info.
 */
public interface DiscoveryQueryInfoProvider {

  Set<String> getFieldQueryInfos(String recordTypeUuid);

  Set<DiscoveryRelationshipData> getRecordRelationshipData(String recordTypeUuid);

  /**
   * Relationship entries carry an isValid flag, so check it before using the query info.
   */
  interface DiscoveryRelationshipData {
    String getQueryInfo();
    /** The record type whose relationship this is. */
    String getBaseRecordTypeUuid();
    String getTargetRecordTypeUuid();
    boolean isValid();
  }
}
