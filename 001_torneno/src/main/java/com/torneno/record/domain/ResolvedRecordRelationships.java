package com.torneno.record.domain;

import java.util.List;
import java.util.Map;

/**
 * This is a class to hold multiple consecutive RecordRelationshipInfos
 */
public class ResolvedRecordRelationships {
  /**
   * This is a list representing a relationship path
   */
  private final List<RecordRelationshipInfo> relationshipInfoPath;

  /**
   * This is a map of relationship uuids to RecordRelationshipInfos.
   */
  private final Map<String, RecordRelationshipInfo> relationshipInfosByUuids;

  /**
   * Both collections are kept as given, without copying, so later caller changes show through.
   */
  public ResolvedRecordRelationships(List<RecordRelationshipInfo> relationshipInfoPath,
                                     Map<String, RecordRelationshipInfo> relationshipInfosByUuids) {
    this.relationshipInfoPath = relationshipInfoPath;
    this.relationshipInfosByUuids = relationshipInfosByUuids;
  }

  public List<RecordRelationshipInfo> getRelationshipInfoPath() {
    return relationshipInfoPath;
  }

  public RecordRelationshipInfo getRelationshipInfo(String relationshipUuid) {
    // Returns null for a relationship UUID not in the map.
    return relationshipInfosByUuids.get(relationshipUuid);
  }


}
